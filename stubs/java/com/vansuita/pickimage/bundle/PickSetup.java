package com.vansuita.pickimage.bundle;

import com.vansuita.pickimage.enums.EPickType;

/**
 * Stand-in for the PickImage library (com.vansuita.pickimage), which no registry serves here.
 * The settings of a pick. The stand-in always picks from the gallery, so the chosen types change
 * nothing.
 */
public class PickSetup {

  public PickSetup setPickTypes(EPickType... pickTypes) {
    return this;
  }
}
