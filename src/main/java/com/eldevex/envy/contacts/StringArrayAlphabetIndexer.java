package com.eldevex.envy.contacts;

import android.text.TextUtils;
import android.widget.SectionIndexer;

import java.util.ArrayList;

/**
 * Section index over a list of names that is already sorted by first letter. Each run of names
 * with the same first letter is one section, titled with that letter; names that are null or
 * empty are titled "#".
 */
public class StringArrayAlphabetIndexer implements SectionIndexer {

    private final AlphaBetSection[] mSections;
    private final int[] mSectionForPosition;

    /**
     * With ignoreCase, "adam" and "Alice" are in the same section "A".
     */
    public StringArrayAlphabetIndexer(String[] names, boolean ignoreCase) {
        ArrayList<AlphaBetSection> sections = new ArrayList<>();
        mSectionForPosition = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            String title = "#";
            if (!TextUtils.isEmpty(names[i])) {
                char letter = names[i].charAt(0);
                title = String.valueOf(ignoreCase ? Character.toUpperCase(letter) : letter);
            }
            if (sections.isEmpty() || !sections.get(sections.size() - 1).mName.equals(title)) {
                sections.add(new AlphaBetSection(title, i));
            }
            mSectionForPosition[i] = sections.size() - 1;
        }
        mSections = sections.toArray(new AlphaBetSection[sections.size()]);
    }

    @Override
    public Object[] getSections() {
        return mSections;
    }

    /**
     * Past the last section this is the number of names.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        if (sectionIndex >= mSections.length) {
            return mSectionForPosition.length;
        }
        return mSections[Math.max(sectionIndex, 0)].mPosition;
    }

    @Override
    public int getSectionForPosition(int position) {
        return mSectionForPosition[Math.max(0, Math.min(position, mSectionForPosition.length - 1))];
    }

    /**
     * A section: its title and the position of its first name.
     */
    public static class AlphaBetSection {

        private final String mName;
        private final int mPosition;

        AlphaBetSection(String name, int position) {
            mName = name;
            mPosition = position;
        }

        public String getName() {
            return mName;
        }
    }
}
