package com.vansuita.pickimage.listeners;

import com.vansuita.pickimage.bean.PickResult;

/**
 * Stand-in for the PickImage library (com.vansuita.pickimage), which no registry serves here.
 * Gets the picked picture, on the UI thread.
 */
public interface IPickResult {
  void onPickResult(PickResult r);
}
