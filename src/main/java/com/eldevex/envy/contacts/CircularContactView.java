/*
 * Draws an avatar as an oval background with an ImageView and a centred TextView stacked over it,
 * both filling the view. Each setter chooses what shows: a photo clipped to a circle on a clear
 * background, a drawable resource on a coloured circle, or text on a coloured circle. The oval
 * stretches to the view's bounds, so a view that is not square shows an ellipse.
 */
package com.eldevex.envy.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A contact's avatar: either the photo cut to a circle, or a coloured circle with a letter or a
 * drawable on it. Give it a square size in the layout.
 */
public class CircularContactView extends FrameLayout {

    /**
     * This one drawable is the background in every mode, and the setters change only its fill
     * colour.
     */
    private final GradientDrawable mCircle = new GradientDrawable();
    private final ImageView mImageView;
    private final TextView mTextView;

    public CircularContactView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCircle.setShape(GradientDrawable.OVAL);
        mCircle.setColor(Color.TRANSPARENT);
        setBackground(mCircle);

        mImageView = new ImageView(context);
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mTextView = new TextView(context);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        addView(mTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public TextView getTextView() {
        return mTextView;
    }

    public void setImageBitmap(Bitmap bitmap) {
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        drawable.setCircular(true);
        mImageView.setImageDrawable(drawable);
        mTextView.setVisibility(GONE);
        // The fill is cleared so that a colour left by an earlier letter or icon does not show
        // behind or around the round photo.
        mCircle.setColor(Color.TRANSPARENT);
    }

    public void setImageResource(int drawableRes, int backgroundColor) {
        mImageView.setImageResource(drawableRes);
        // The text layer is hidden, so a letter from an earlier call does not draw over the icon.
        mTextView.setVisibility(GONE);
        mCircle.setColor(backgroundColor);
    }

    public void setTextAndBackgroundColor(String text, int backgroundColor) {
        // The image is cleared so that a photo or icon from an earlier call does not cover the
        // text.
        mImageView.setImageDrawable(null);
        mTextView.setText(text);
        mTextView.setVisibility(VISIBLE);
        mCircle.setColor(backgroundColor);
    }
}
