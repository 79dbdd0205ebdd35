package com.eldevex.envy.helpers;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for a list row: a mostly horizontal fling calls onSwipeLeft or onSwipeRight, and
 * a single tap calls onPress. It takes the whole gesture, so the list's own item click does not
 * fire for the row; vertical moves are still taken over by the list for scrolling.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;
    // Shortest horizontal travel, in pixels, that counts as a swipe (50dp).
    private final float swipeDistance;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
        swipeDistance = 50 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    public void onPress() {
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        // Taking the down event is what lets the rest of the gesture reach this listener.
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onPress();
            return true;
        }

        /**
         * GestureDetector only calls this above the system's minimum fling speed. The fling counts
         * when it moved farther sideways than up or down, and at least swipeDistance.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null) {
                return false;
            }
            float dx = e2.getX() - e1.getX();
            float dy = e2.getY() - e1.getY();
            if (Math.abs(dx) <= Math.abs(dy) || Math.abs(dx) < swipeDistance) {
                return false;
            }
            if (dx > 0) {
                onSwipeRight();
            } else {
                onSwipeLeft();
            }
            return true;
        }
    }
}
