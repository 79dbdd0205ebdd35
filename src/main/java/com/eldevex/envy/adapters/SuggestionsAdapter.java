/*
 * Base adapter for dropdown suggestions whose rows the caller supplies through setData, while
 * subclasses only turn an item into its label. getView fills a shared row layout with that label
 * and tags the row with the item itself, so a click handler can read the entity back from the
 * view.
 */
package com.eldevex.envy.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.eldevex.envy.R;
import java.util.List;

/**
 * Suggestion rows for a field of the add-business steps. The server already matched the rows to
 * the typed text, so the filter keeps every row. Each row is tagged with its entity.
 */
public abstract class SuggestionsAdapter<T> extends BaseAdapter implements Filterable {

    private LayoutInflater mInflater;
    private List<T> mData;

    private Filter mFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Hands back the current list unchanged and counts null as zero rows, so a filter pass
            // never drops or reorders suggestions.
            results.values = mData;
            results.count = mData != null ? mData.size() : 0;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Publishing only redraws the rows, because the filter never builds a new list.
            notifyDataSetChanged();
        }
    };

    public SuggestionsAdapter(LayoutInflater inflater) {
        mInflater = inflater;
    }

    /**
     * Null shows no rows.
     */
    public void setData(List<T> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData != null ? mData.size() : 0;
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, and its title and tag are overwritten below, so it
        // keeps nothing from its earlier item.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.add_business_list_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.title)).setText(label(getItem(position)));
        convertView.setTag(getItem(position));
        return convertView;
    }

    protected abstract String label(T item);

    @Override
    public Filter getFilter() {
        return mFilter;
    }
}
