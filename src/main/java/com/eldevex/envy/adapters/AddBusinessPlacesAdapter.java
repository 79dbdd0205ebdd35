package com.eldevex.envy.adapters;

import android.view.LayoutInflater;

import com.eldevex.envy.models.GooglePlaceEntity;

/**
 * Suggestion rows for the business name field of AddBusinessStep1.
 */
public class AddBusinessPlacesAdapter extends SuggestionsAdapter<GooglePlaceEntity> {

    public AddBusinessPlacesAdapter(LayoutInflater inflater) {
        super(inflater);
    }

    /**
     * The vicinity is added after a comma when the place has one.
     */
    @Override
    protected String label(GooglePlaceEntity place) {
        return place.getVicinity().length() > 0 ? place.getName() + ", " + place.getVicinity() : place.getName();
    }
}
