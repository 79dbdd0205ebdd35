/*
 * Circular image view that loads a picture from a URL with Glide and skips reloading the image it
 * already shows. setImage clears the view on a null or empty URL. It returns early when the same
 * URL has loaded and a drawable is still set. Otherwise it starts a load whose listener records
 * the URL and a loaded flag on success. The cache signature comes from a shared timestamp, so
 * cached images are reused only while that value stays the same.
 */
package com.eldevex.envy.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.eldevex.envy.singleton.dataSingleton;

import de.hdodenhof.circleimageview.CircleImageView;

public class GlideCircleImageView extends CircleImageView {

    /**
     * Set only when a load succeeds, together with mImageLoaded; both feed the early-return check
     * in setImage.
     */
    private String mCurrentUrl = "";
    private boolean mImageLoaded = false;

    public GlideCircleImageView(Context context) {
        super(context);
    }

    public GlideCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GlideCircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /*
     * Sets an image using Glide
     */
    public void setImage(final String url){


        if(url == null || url.length() == 0){
            clear();
            return;
        }

        // clear leaves both fields untouched, so the getDrawable check is what makes a setImage
        // after clear load again.
        if(url.equals(mCurrentUrl) && mImageLoaded && getDrawable() != null){
            return;
        }

        try {
            // Reset before each load so a failed or cancelled load cannot satisfy the early return
            // later.
            mImageLoaded = false;
            // The signature invalidates the cache when the image changes
            Glide.with(this).asDrawable()
                    .apply(new RequestOptions().centerInside().optionalFitCenter()
                            .signature(new ObjectKey(dataSingleton.getInstance().lastTimeImageChanged))
                    )

                    .load(url).listener(new RequestListener<Drawable>() {
                @Override public boolean onLoadFailed(@Nullable GlideException e, Object model,
                        Target<Drawable> target, boolean isFirstResource) {
                    // Returning false hands the failure to Glide's default handling; the URL and
                    // flag stay unset.
                    return false;
                }

                @Override public boolean onResourceReady(Drawable resource, Object model,
                        Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    mImageLoaded = true;
                    mCurrentUrl = url;
                    // Returning false lets Glide still set the drawable on this view.
                    return false;
                }
            })
            // into() should always be last
            .into(this);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both dimensions, so the view measures as a square sized by
        // its width; an exact 100px width gives 100px height.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    public void clear(){
        // Cancels a load still under way, so its image cannot arrive after this.
        Glide.with(this).clear(this);
        // Resource id 0 leaves the view with no drawable, which the early-return check in setImage
        // relies on.
        setImageResource(0);
    }
}
