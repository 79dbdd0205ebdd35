/*
 * Shows each CategoryEntity as a suggestion row labelled by its name. Row inflation, tagging and
 * the filter that keeps every row come from SuggestionsAdapter.
 */
package com.eldevex.envy.adapters;

import android.view.LayoutInflater;

import com.eldevex.envy.models.CategoryEntity;

/**
 * Category rows for the category field of AddBusinessStep6.
 */
public class AddBusinessCategoriesAdapter extends SuggestionsAdapter<CategoryEntity> {

    public AddBusinessCategoriesAdapter(LayoutInflater inflater) {
        super(inflater);
    }

    @Override
    protected String label(CategoryEntity category) {
        return category.getName();
    }
}
