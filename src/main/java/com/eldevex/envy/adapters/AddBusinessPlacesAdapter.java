package com.eldevex.envy.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.eldevex.envy.R;
import com.eldevex.envy.models.GooglePlaceEntity;

import java.util.List;

/**
 * Suggestion rows for the business name field of AddBusinessStep1. The server already matched the
 * places to the typed name, so the filter keeps every row. Each row is tagged with its place.
 */
public class AddBusinessPlacesAdapter extends BaseAdapter implements Filterable {

    private LayoutInflater mInflater;
    private List<GooglePlaceEntity> mData;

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

    public AddBusinessPlacesAdapter(LayoutInflater inflater) {
        mInflater = inflater;
    }

    /**
     * Null shows no rows.
     */
    public void setData(List<GooglePlaceEntity> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData != null ? mData.size() : 0;
    }

    @Override
    public GooglePlaceEntity getItem(int position) {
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
        GooglePlaceEntity place = getItem(position);
        TextView title = (TextView) convertView.findViewById(R.id.title);
        // The vicinity is added after a comma when the place has one.
        if (place.getVicinity().length() > 0) {
            title.setText(place.getName() + ", " + place.getVicinity());
        } else {
            title.setText(place.getName());
        }
        convertView.setTag(place);
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }
}
