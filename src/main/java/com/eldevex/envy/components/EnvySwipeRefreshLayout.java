package com.eldevex.envy.components;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * The app's pull-to-refresh container, declared by class name in layouts (the followers list).
 * It behaves as the support library's SwipeRefreshLayout.
 */
public class EnvySwipeRefreshLayout extends SwipeRefreshLayout {

    public EnvySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
