package com.poliveira.apps.parallaxlistview;

import android.view.View;

/**
 * Stand-in for the parallaxlistview library (com.poliveira.apps.parallaxlistview), which no
 * registry serves here. Only the listener interface: told how far a parallax list has scrolled.
 */
public interface ParallaxScrollEvent {
  void onScroll(double percentage, double offset, View view);
}
