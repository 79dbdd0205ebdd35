package com.wonderkiln.camerakit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for CameraKit (com.wonderkiln.camerakit), which no registry serves here. A plain
 * stand-in for the camera device: while started it shows a plain frame, and captureImage() hands
 * the listener's onPictureTaken a JPEG of that plain frame, the size of the view.
 */
public class CameraView extends View {

  private static final int FRAME_COLOR = Color.DKGRAY;

  private CameraListener cameraListener;
  private int jpegQuality = 100;
  private boolean started;

  public CameraView(Context context) {
    super(context);
  }

  public CameraView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /** Quality of the JPEG, 0-100. */
  public void setJpegQuality(int jpegQuality) {
    this.jpegQuality = jpegQuality;
  }

  /** The frame is already the size of the view, so there is nothing to crop. */
  public void setCropOutput(boolean cropOutput) {
  }

  /** A plain frame needs no permission mode. */
  public void setPermissions(int permissions) {
  }

  /** Every capture method gives the same plain frame. */
  public void setMethod(int method) {
  }

  public void setCameraListener(CameraListener cameraListener) {
    this.cameraListener = cameraListener;
  }

  public void start() {
    started = true;
    invalidate();
  }

  public void stop() {
    started = false;
    invalidate();
  }

  /** Takes a picture when the camera is started; the listener gets it on the calling thread. */
  public void captureImage() {
    if (!started || cameraListener == null) {
      return;
    }
    // A view not laid out yet still gives a frame, of one pixel.
    Bitmap frame = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1),
        Bitmap.Config.ARGB_8888);
    frame.eraseColor(FRAME_COLOR);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    frame.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out);
    cameraListener.onPictureTaken(out.toByteArray());
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (started) {
      canvas.drawColor(FRAME_COLOR);
    }
  }
}
