/*
 * Loads images into ImageViews with Glide, using the transparent drawable as the placeholder and a
 * 500 ms cross-fade; the two-argument overloads also use it as the error image. loadProfileImage
 * adds a signature built from dataSingleton.lastTimeImageChanged. Glide then treats the same URL
 * as a new cache entry whenever that value changes, so an updated profile picture is fetched
 * again.
 */
package com.eldevex.envy.utils;

import android.support.annotation.DrawableRes;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.eldevex.envy.R;
import com.eldevex.envy.singleton.dataSingleton;

public class GlideHelper {
    public static void load(String src, ImageView imageView) {
        load(src, imageView, R.drawable.transp);
    }

    public static void load(String src, ImageView imageView, @DrawableRes int errorResource) {
        // With no view or no context nothing is requested, and the view keeps whatever it already
        // shows.
        if (imageView == null || imageView.getContext() == null)
            return;

        Glide.with(imageView.getContext())
                .load(src)
                .apply(new RequestOptions()
                    .placeholder(R.drawable.transp)
                    .error(errorResource))
                .transition(DrawableTransitionOptions.withCrossFade(500))
                .into(imageView);
    }

    public static void loadProfileImage(String src, ImageView imageView) {
        loadProfileImage(src, imageView, R.drawable.transp);
    }

    public static void loadProfileImage(String src, ImageView imageView, @DrawableRes int errorResource) {
        if (imageView == null || imageView.getContext() == null)
            return;

        Glide.with(imageView.getContext())
                .load(src)
                .apply(new RequestOptions()
                    .placeholder(R.drawable.transp)
                    .error(errorResource)
                    .signature(new ObjectKey(dataSingleton.getInstance().lastTimeImageChanged)))
                .transition(DrawableTransitionOptions.withCrossFade(500))
                .into(imageView);
    }
}
