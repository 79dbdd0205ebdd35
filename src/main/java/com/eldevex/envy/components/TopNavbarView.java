/*
 * Provides a top bar built from the top_navbar_view layout. After the constructors inflate it, its
 * back button, logo, title and QA label are reached through findViewById. setup then configures
 * the back button and either a see-through bar or a title in place of the logo. updateBackImage
 * swaps only the back icon.
 */
package com.eldevex.envy.components;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldevex.envy.BuildConfig;
import com.eldevex.envy.R;

public class TopNavbarView extends FrameLayout {

    public TopNavbarView(@NonNull Context context) {
        super(context);
        init ();
    }

    public TopNavbarView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init ();
    }

    public TopNavbarView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init ();
    }


    private void init (){
        final float navbarHeight = getResources().getDimension(R.dimen.top_navbar_height);
        // Inflated without a parent, then added with full width and the top_navbar_height
        // dimension as its height.
        View navbarView = inflate(getContext(), R.layout.top_navbar_view, null);

        addView(navbarView, LayoutParams.MATCH_PARENT, (int)navbarHeight);

        // The QA label is shown only in a build flavor whose name contains "qa".
        if (BuildConfig.FLAVOR.toLowerCase().contains("qa")) {
            findViewById(R.id.top_navbar_qa_label).setVisibility(View.VISIBLE);
        }

    }
    /**
     * With clear set, the background turns transparent and the logo, title and QA label are
     * hidden, and the title argument is ignored. Otherwise a non-empty title replaces the logo,
     * and a null or empty title leaves both as they are. Neither branch restores views that an
     * earlier clear call hid.
     */
    public void setup (String title, @DrawableRes int backButtonImage, OnClickListener backButtonEvent, boolean clear){
        final ImageView backButton = (ImageView) findViewById(R.id.top_navbar_back);
        backButton.setImageResource(backButtonImage);
        backButton.setOnClickListener(backButtonEvent);

        if(clear){
            findViewById(R.id.background).setBackgroundColor(Color.TRANSPARENT);
            findViewById(R.id.top_navbar_logo).setVisibility(View.GONE);
            findViewById(R.id.top_navbar_title).setVisibility(View.GONE);

            if (BuildConfig.FLAVOR.toLowerCase().contains("qa")) {
                findViewById(R.id.top_navbar_qa_label).setVisibility(GONE);
            }


        } else {
            if(title != null && title.length() > 0) {
                findViewById(R.id.top_navbar_logo).setVisibility(View.GONE);
                final TextView titleText = (TextView) findViewById(R.id.top_navbar_title);
                titleText.setText(title);
                titleText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Keeps the click listener set by setup.
     */
    public  void updateBackImage (@DrawableRes int backButtonImage){
        final ImageView backButton = (ImageView) findViewById(R.id.top_navbar_back);
        backButton.setImageResource(backButtonImage);
    }

}
