package com.eldevex.envy.contacts;

import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.eldevex.envy.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for a PinnedHeaderListView: its items are split into sections by a SectionIndexer built
 * over the full list, and can be filtered with doFilter. While a filter query is active, the caller
 * hides the section headers (setHeaderViewVisible(false)), since the indexer's positions then no
 * longer match the rows. The pinned header layout shows the title in its header_text TextView.
 */
public abstract class SearchablePinnedHeaderListViewAdapter<T> extends BaseAdapter
        implements Filterable, SectionIndexer, AbsListView.OnScrollListener,
        PinnedHeaderListView.PinnedHeaderAdapter {

    private SectionIndexer mSectionIndexer;
    private boolean mHeaderViewVisible = true;
    // Null until a filter has run
    private List<T> mFilteredList;
    private Filter mFilter;

    public abstract CharSequence getSectionTitle(int sectionIndex);

    public abstract boolean doFilter(T item, CharSequence constraint);

    public abstract List<T> getOriginalList();

    public void setSectionIndexer(SectionIndexer sectionIndexer) {
        mSectionIndexer = sectionIndexer;
    }

    public void setHeaderViewVisible(boolean visible) {
        mHeaderViewVisible = visible;
        notifyDataSetChanged();
    }

    private List<T> getList() {
        return mFilteredList != null ? mFilteredList : getOriginalList();
    }

    @Override
    public int getCount() {
        return getList().size();
    }

    @Override
    public T getItem(int position) {
        return getList().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object[] getSections() {
        return mSectionIndexer.getSections();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return mSectionIndexer.getPositionForSection(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return mSectionIndexer.getSectionForPosition(position);
    }

    /**
     * Shows the section title in header if the row at position is the first of its section, and
     * the divider unless the row is the last of its section.
     */
    public void bindSectionHeader(TextView header, View divider, int position) {
        boolean first = false;
        boolean last = false;
        if (mHeaderViewVisible) {
            int section = getSectionForPosition(position);
            first = getPositionForSection(section) == position;
            last = getPositionForSection(section + 1) == position + 1;
            if (first) {
                header.setText(getSectionTitle(section));
            }
        }
        header.setVisibility(first ? View.VISIBLE : View.GONE);
        if (divider != null) {
            divider.setVisibility(last ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public int getPinnedHeaderState(int position) {
        if (!mHeaderViewVisible || position < 0 || getCount() == 0) {
            return PINNED_HEADER_GONE;
        }
        int section = getSectionForPosition(position);
        if (section + 1 < getSections().length && getPositionForSection(section + 1) == position + 1) {
            return PINNED_HEADER_PUSHED_UP;
        }
        return PINNED_HEADER_VISIBLE;
    }

    @Override
    public void configurePinnedHeader(View header, int position) {
        TextView title = (TextView) header.findViewById(R.id.header_text);
        title.setText(getSectionTitle(getSectionForPosition(position)));
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Keeps the items of the original list for which doFilter is true.
     */
    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    ArrayList<T> matches = new ArrayList<>();
                    for (T item : getOriginalList()) {
                        if (doFilter(item, constraint)) {
                            matches.add(item);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = matches;
                    results.count = matches.size();
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    mFilteredList = (List<T>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return mFilter;
    }
}
