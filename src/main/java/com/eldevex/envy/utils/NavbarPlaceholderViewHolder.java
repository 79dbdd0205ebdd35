/*
 * A plain ViewHolder that only wraps the given item view.
 */
package com.eldevex.envy.utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class NavbarPlaceholderViewHolder extends RecyclerView.ViewHolder {
    public NavbarPlaceholderViewHolder(View itemView) {
        super(itemView);
    }
}
