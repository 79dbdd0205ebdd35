package com.vansuita.pickimage.enums;

/**
 * Stand-in for the PickImage library (com.vansuita.pickimage), which no registry serves here.
 * Where a picture comes from. The stand-in only picks from the gallery.
 */
public enum EPickType {
  GALLERY
}
