package com.wonderkiln.camerakit;

/**
 * Stand-in for CameraKit (com.wonderkiln.camerakit), which no registry serves here.
 * Told by CameraView about what the camera produced; override what you need.
 */
public abstract class CameraListener {

  /** Gets the picture that CameraView.captureImage() took, as JPEG bytes. */
  public void onPictureTaken(byte[] jpeg) {
  }
}
