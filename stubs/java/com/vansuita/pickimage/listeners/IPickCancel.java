package com.vansuita.pickimage.listeners;

/**
 * Stand-in for the PickImage library (com.vansuita.pickimage), which no registry serves here.
 * Told when the user leaves the picker without a picture.
 */
public interface IPickCancel {
  void onCancelClick();
}
