package com.eldevex.envy.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.eldevex.envy.R;
import com.eldevex.envy.models.CategoryEntity;

import java.util.List;

/**
 * Category rows for the category field of AddBusinessStep6. The server already matched the
 * categories to the typed text, so the filter keeps every row. Each row is tagged with its
 * category.
 */
public class AddBusinessCategoriesAdapter extends BaseAdapter implements Filterable {

    private LayoutInflater mInflater;
    private List<CategoryEntity> mData;

    private Filter mFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            results.values = mData;
            results.count = mData != null ? mData.size() : 0;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            notifyDataSetChanged();
        }
    };

    public AddBusinessCategoriesAdapter(LayoutInflater inflater) {
        mInflater = inflater;
    }

    /**
     * Null shows no rows.
     */
    public void setData(List<CategoryEntity> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData != null ? mData.size() : 0;
    }

    @Override
    public CategoryEntity getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.add_business_list_item, parent, false);
        }
        CategoryEntity category = getItem(position);
        ((TextView) convertView.findViewById(R.id.title)).setText(category.getName());
        convertView.setTag(category);
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }
}
