/*
 * Image view whose height always equals its width, so it is laid out as a square sized by its
 * width.
 */
package com.eldevex.envy.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        // Keeps the width the superclass measured and discards its height, so height constraints
        // from the layout are ignored.
        setMeasuredDimension(width, width);

    }
}
