package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for Android-Image-Cropper (com.theartofdev.edmodo.cropper), which no registry serves
 * here. Shows the bitmap fitted into the view with a crop window over it, at first the middle 80%
 * of each side. The user drags the window around inside the picture; getCroppedImage() returns
 * the part of the bitmap under it.
 */
public class CropImageView extends View {

  private static final float WINDOW_SIZE = 0.8f;

  private Bitmap bitmap;
  /** The crop window, in bitmap pixels. */
  private final RectF window = new RectF();
  private final Paint shade = new Paint();
  private final Paint border = new Paint();
  private float lastX, lastY;

  public CropImageView(Context context) {
    super(context);
    init();
  }

  public CropImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    shade.setColor(Color.argb(136, 0, 0, 0));
    border.setColor(Color.WHITE);
    border.setStyle(Paint.Style.STROKE);
    border.setStrokeWidth(3f);
  }

  public void setImageBitmap(Bitmap bitmap) {
    this.bitmap = bitmap;
    if (bitmap != null) {
      float w = bitmap.getWidth() * WINDOW_SIZE;
      float h = bitmap.getHeight() * WINDOW_SIZE;
      float left = (bitmap.getWidth() - w) / 2;
      float top = (bitmap.getHeight() - h) / 2;
      window.set(left, top, left + w, top + h);
    }
    invalidate();
  }

  /** The part of the bitmap under the crop window, or null when there is no bitmap. */
  public Bitmap getCroppedImage() {
    if (bitmap == null) {
      return null;
    }
    Rect r = new Rect();
    window.round(r);
    return Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
  }

  /** Bitmap pixels to view pixels, fitting the bitmap into the view. */
  private float scale() {
    return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (bitmap == null) {
      return;
    }
    float s = scale();
    float dx = (getWidth() - bitmap.getWidth() * s) / 2;
    float dy = (getHeight() - bitmap.getHeight() * s) / 2;
    RectF image = new RectF(dx, dy, dx + bitmap.getWidth() * s, dy + bitmap.getHeight() * s);
    RectF crop = new RectF(dx + window.left * s, dy + window.top * s,
        dx + window.right * s, dy + window.bottom * s);
    canvas.drawBitmap(bitmap, null, image, null);
    canvas.drawRect(image.left, image.top, image.right, crop.top, shade);
    canvas.drawRect(image.left, crop.bottom, image.right, image.bottom, shade);
    canvas.drawRect(image.left, crop.top, crop.left, crop.bottom, shade);
    canvas.drawRect(crop.right, crop.top, image.right, crop.bottom, shade);
    canvas.drawRect(crop, border);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (bitmap == null) {
      return false;
    }
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        lastX = event.getX();
        lastY = event.getY();
        return true;
      case MotionEvent.ACTION_MOVE:
        float s = scale();
        // The window moves with the finger but stays inside the picture.
        float moveX = Math.max(-window.left,
            Math.min((event.getX() - lastX) / s, bitmap.getWidth() - window.right));
        float moveY = Math.max(-window.top,
            Math.min((event.getY() - lastY) / s, bitmap.getHeight() - window.bottom));
        window.offset(moveX, moveY);
        lastX = event.getX();
        lastY = event.getY();
        invalidate();
        return true;
    }
    return super.onTouchEvent(event);
  }
}
