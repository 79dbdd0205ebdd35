/*
 * A deprecated RecyclerView item decoration whose getItemOffsets starts from the offsets set by
 * the base class.
 */
package com.eldevex.envy.utils;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

@Deprecated
public class NavbarPlaceholderItemDecorator extends RecyclerView.ItemDecoration
{
    public NavbarPlaceholderItemDecorator() {
        super();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // A null parent leaves the base offsets as they are.
        if (parent == null)
            return;

        // For a view that is no longer bound, getChildAdapterPosition returns
        // RecyclerView.NO_POSITION (-1), so that view never passes the first-item check.
        int itemPosition = parent.getChildAdapterPosition(view);
        if (parent.getLayoutManager() instanceof LinearLayoutManager && itemPosition == 0) {
        }
        else if (parent.getLayoutManager() instanceof GridLayoutManager) {
            int itemsPerRow = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        }
    }
}
