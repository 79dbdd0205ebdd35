/*
 * Shows an image loaded from a URL through Glide and adds custom scaling, an optional filled
 * background, an elliptical clip and a centered placeholder. setImage starts the load. When the
 * load succeeds, the listener records the URL and calls postScale. onMeasure also calls postScale,
 * so the custom scale applies once both a drawable and a measured size exist. onMeasure also
 * rebuilds the clip path from the measured size. onDraw paints the background, then either the
 * placeholder (while no drawable is set) or the clip, before the normal image drawing.
 */
package com.eldevex.envy.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.eldevex.envy.R;
import com.eldevex.envy.singleton.dataSingleton;

public class GlideImageView  extends AppCompatImageView {

	/**
	 * Custom scale modes, read from the scale_type attribute or set through setScaleType(int).
	 * postScale turns them into a platform ScaleType or an image matrix, and SCALE_NONE leaves the
	 * view's own scale type in place.
	 */
	public static final int SCALE_NONE = 0;
	public static final int SCALE_FITXY = 1;
	public static final int SCALE_CENTER_FIT = 2;
	public static final int SCALE_CENTER_CROP = 3;
	public static final int SCALE_CENTER_INSIDE = 4;
	public static final int SCALE_HORIZONTAL = 5;
	public static final int SCALE_VERTICAL= 6;
	public static final int SCALE_START_CROP= 7;
	public static final int SCALE_TYPE_LOGO= 8;
	public static final int SCALE_CENTER= 9;


	/**
	 * Called after each load attempt started by setImage, whether it succeeded or failed, so the
	 * callback cannot tell the two apart.
	 */
	public interface PicassoImageViewListener {
		void onLoadImageLoadCompleted();
	}

	private PicassoImageViewListener mLoadListener;

	public void setLoadListener(PicassoImageViewListener listener) {
		mLoadListener = listener;
	}


	private ImageTarget mTarget;
	private Drawable mLoadingDrawable;

    private Path clipPath = new Path ();//clip path used when drawing as an oval
    private RectF viewRect = new RectF();//view的绘制区域

	/**
	 * Placeholder resource id; 0 means no placeholder.
	 */
	private int defaultImageLoadId = 0;

	/**
	 * Custom mode that postScale reads on every measure and every successful load.
	 */
	protected int scale_type = SCALE_NONE;//defaults to this

	public GlideImageView(Context context) {
		super(context);
		init();
	}

	public GlideImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GlideImageView, 0, 0);
        // If the scale_type attribute of the GlideImageView styleable is absent, the type stays
        // SCALE_NONE.
        this.scale_type = a.getInteger(R.styleable.GlideImageView_scale_type, SCALE_NONE);
        a.recycle();
		init();
	}

	public GlideImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GlideImageView, 0, 0);
        this.scale_type = a.getInteger(R.styleable.GlideImageView_scale_type, SCALE_NONE);
        a.recycle();
		init();
	}

	/**
	 * Stores the custom mode and at once applies the three modes that map straight onto a platform
	 * ScaleType. The other modes take effect only when postScale next runs after a load or
	 * measure.
	 */
	public void setScaleType(int scale_type){
		this.scale_type = scale_type;

		switch(scale_type) {
			case GlideImageView.SCALE_CENTER_INSIDE:
				setScaleType(ScaleType.CENTER_INSIDE);
				break;
			case GlideImageView.SCALE_CENTER_CROP:
				setScaleType(ScaleType.CENTER_CROP);
				break;
			case GlideImageView.SCALE_CENTER_FIT:
				setScaleType(ScaleType.FIT_CENTER);
				break;
		}
	}

	/**
	 * Loads the placeholder that onDraw shows while the view has no image; 0 removes it. Returns
	 * this so calls can be chained.
	 */
	public GlideImageView setDefaultImage(int id) {
		defaultImageLoadId = id;
		if(id == 0) {
			mLoadingDrawable = null;
		} else {
			mLoadingDrawable = ContextCompat.getDrawable(getContext(), defaultImageLoadId);
		}
		return this;
	}

    private boolean drawAsOval = false;
    public  void setDrawAsOval (boolean asOval){
        drawAsOval = asOval;
    }

    private  Paint paintBackground = null;
    /**
     * Turns on a filled background of the given color, painted under the image. It is a circle
     * when drawAsOval is set and a full rectangle otherwise; clear turns it off again.
     */
    public  void drawBackground (int color){
        paintBackground = new Paint(Paint.FILTER_BITMAP_FLAG);
        paintBackground.setStyle(Paint.Style.FILL);
        paintBackground.setColor(color);
    }


	/**
	 * Both mCurrentUrl and mImageLoaded are set only after a successful load, so a URL that failed
	 * is requested again on the next call.
	 */
	private String mCurrentUrl = "";
	private boolean mImageLoaded = false;
	private String mUrlToLoad = "";

	public void setImage(String url){
        setImage (url, false);
    }
    public void setImage(String url, boolean allowGif) {
		// A null or empty URL clears the view instead of loading.
		if(url == null || url.length() == 0) {
			clear();
			return;
		}

		// Skips a repeat request for the URL already shown, but only while that image is still set
		// on the view.
		if(url.equals(mCurrentUrl) && mImageLoaded && getDrawable() != null) {
			return;
		}

		try{
			mImageLoaded = false;
            // The signature ties Glide's cache key to the singleton's lastTimeImageChanged value,
            // so after that value changes a URL no longer matches its earlier cached result.
            RequestOptions options = new RequestOptions()
                    .centerInside()
                    .optionalFitCenter()
                    .signature(new ObjectKey(dataSingleton.getInstance().lastTimeImageChanged));

            // The new image cross-fades in over 500 ms.
            Glide.with(getContext())
                    .asDrawable()
                    .apply(options)
                    .load(url)
                    .transition(DrawableTransitionOptions.withCrossFade(500))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            if (mLoadListener != null) {
                                mLoadListener.onLoadImageLoadCompleted();
                            }
                            // Returning false leaves Glide to handle the failure in its usual way.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // The URL is recorded only on success, and postScale then reapplies
                            // the custom mode.
                            mImageLoaded = true;
                            mCurrentUrl = url;
                            postScale();
                            if (mLoadListener != null) {
                                mLoadListener.onLoadImageLoadCompleted();
                            }
                            // Returning false lets Glide set the drawable on this view itself.
                            return false;
                        }
                    })
                    .into(this);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}


	protected void postScale() {
		// Scaling needs a custom mode, a drawable and a measured size, so without all three it
		// waits for the next measure or load.
		if(this.scale_type == SCALE_NONE || getDrawable() == null ||
				this.getMeasuredWidth() == 0 || this.getMeasuredHeight() == 0) {
			return;
		}

		// Scales uniformly so the image covers the view. If the view is relatively taller than the
		// image, it scales by height and centers horizontally, cropping both sides. Otherwise it
		// scales by width and keeps the top edge, cropping only the bottom. Example: a 200x100
		// view and a 100x100 image give 100*100 < 200*100, so scale 2 makes the image 200x200,
		// top-aligned. A 100x200 view gives scale 2 and dx (100 - 200) * 0.5 = -50.
		if (this.scale_type ==  SCALE_START_CROP) {
			Matrix matrix = getImageMatrix();
			float scale;
			float dx = 0, dy = 0;
			int drawableWidth = getDrawable().getIntrinsicWidth();
			int drawableHeight = getDrawable().getIntrinsicHeight();
			if (this.getMeasuredHeight() * drawableWidth > this.getMeasuredWidth() * drawableHeight) {
				scale = (float) this.getMeasuredHeight() / (float) drawableHeight;
				dx = (this.getMeasuredWidth() - drawableWidth * scale) * 0.5f;
			} else {
				scale = (float) this.getMeasuredWidth() / (float) drawableWidth;
			}
			matrix.setScale(scale, scale);
			matrix.postTranslate(Math.round(dx), Math.round(dy));
			setImageMatrix(matrix);
			setScaleType(ScaleType.MATRIX);
		} else if (this.scale_type == SCALE_CENTER) {
			int intrinsicWidth = getDrawable().getIntrinsicWidth();
			int intrinsicHeight = getDrawable().getIntrinsicHeight();
			int availableWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
			int availableHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
			if (intrinsicWidth > availableWidth || intrinsicHeight > availableHeight) {
				setScaleType(ScaleType.CENTER_INSIDE);
			} else {
				Matrix matrix = getImageMatrix();
				float dx = 0;
				float dy = 0;
				dx = (availableWidth - intrinsicWidth) / 2;
				dy = (availableHeight - intrinsicHeight) / 2;
				matrix.setTranslate(Math.round(dx), Math.round(dy));
				setImageMatrix(matrix);
				setScaleType(ScaleType.MATRIX);
			}

		}else if (this.scale_type ==  SCALE_FITXY) {
			setScaleType(ScaleType.FIT_XY);
		}else if (this.scale_type ==  SCALE_CENTER_CROP) {
			setScaleType(ScaleType.CENTER_CROP);
		} else if (this.scale_type ==  SCALE_CENTER_INSIDE) {
			setScaleType(ScaleType.CENTER_INSIDE);
		} else if (this.scale_type ==  SCALE_CENTER_FIT) {
			setScaleType(ScaleType.FIT_CENTER);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(clipPath == null){
            clipPath = new Path();
        }
		if(viewRect == null){
            viewRect = new RectF();
        }
        // Corner radii of half the width and half the height turn the rounded rectangle into an
        // ellipse that fills the measured view.
        viewRect.top = 0;
        viewRect.left = 0;
        viewRect.right = getMeasuredWidth();
        viewRect.bottom = getMeasuredHeight();
        clipPath.reset();
        clipPath.addRoundRect(viewRect, getMeasuredWidth()/2, getMeasuredHeight()/2, Path.Direction.CW);

        // Sizes are known now, so the custom scale can be applied.
        postScale();
	}

    @Override
    protected void onDraw (Canvas canvas){

        // The background circle is centered, and its diameter equals the shorter canvas side.
        if(paintBackground != null && drawAsOval){
            int width = canvas.getWidth();
            int height = canvas.getHeight();
            int r = Math.min(width, height);
            int mX = width / 2;
            int mY = height / 2;

            canvas.drawCircle(mX, mY, (r / 2), paintBackground);
        } else if (paintBackground != null) {
            canvas.drawRect(0,0,canvas.getWidth(),canvas.getHeight(), paintBackground);
        }

        // The placeholder is drawn only while no image is set. Example: a 300x200 canvas and a
        // 150x150 drawable give offset 25 and bounds (75, 25, 225, 175).
        if(mLoadingDrawable != null && getDrawable() == null) {
            int w = canvas.getWidth();
            int h = canvas.getHeight();
            int cX = w/2;
            int cY = h/2;
            // Each side is clamped to the canvas. The bounds are then a square centered on the
            // canvas, whose side is the clamped size along the shorter axis.
            int drawableWidth =  Math.min(w, mLoadingDrawable.getIntrinsicWidth());
            int drawableHeight = Math.min(h, mLoadingDrawable.getIntrinsicHeight());
            if(w > h) {
                int offset = (h - drawableHeight) / 2;
                mLoadingDrawable.setBounds(cX - cY + offset, offset, cX + cY - offset, h - offset);
            } else {
                int offset = (w - drawableWidth) / 2;
                mLoadingDrawable.setBounds(offset, cY - cX + offset, w - offset, cY + cX - offset);
            }
            mLoadingDrawable.draw(canvas);
        } else if (drawAsOval && clipPath != null) {
            canvas.clipPath(clipPath);
        }

        super.onDraw(canvas);
    }

    /**
     * Also resets the oval and background settings and cancels a load still under way. Removing
     * the drawable lets the placeholder show again.
     */
    public void clear() {
		drawAsOval = false;
        paintBackground = null;
        Glide.with(getContext()).clear(this);
        setImageResource(0);
    }

	private class ImageTarget extends SimpleTarget<Bitmap> {
		@Override
		public void onLoadFailed(@Nullable Drawable errorDrawable) {
		}
		@Override
		public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> glideAnimation) {
		}
	}

	private void init() {
		// Draws in software, where Canvas.clipPath is supported, so the oval clip in onDraw takes
		// effect.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mTarget = new ImageTarget();
		if(defaultImageLoadId != 0) {
			mLoadingDrawable = ContextCompat.getDrawable(getContext(), defaultImageLoadId);
		}
		if(mUrlToLoad != null && mUrlToLoad.length() > 0) {
			setImage(mUrlToLoad);
			mUrlToLoad = "";
		}
	}
}
