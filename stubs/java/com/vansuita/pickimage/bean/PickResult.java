package com.vansuita.pickimage.bean;

import android.graphics.Bitmap;

/**
 * Stand-in for the PickImage library (com.vansuita.pickimage), which no registry serves here.
 * The outcome of a pick: the decoded picture and a readable JPEG file of it, or the error.
 */
public class PickResult {

  private final Bitmap bitmap;
  private final String path;
  private final Exception error;

  public PickResult(Bitmap bitmap, String path, Exception error) {
    this.bitmap = bitmap;
    this.path = path;
    this.error = error;
  }

  public Bitmap getBitmap() {
    return bitmap;
  }

  public String getPath() {
    return path;
  }

  /** Null when the pick succeeded. */
  public Exception getError() {
    return error;
  }
}
