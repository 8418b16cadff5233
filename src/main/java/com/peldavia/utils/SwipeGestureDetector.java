/*
 * Recognises left flings by their start and end positions alone; the velocity arguments are
 * ignored.
 */
package com.peldavia.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Reports a left swipe: onFling returns true for a fling that moves mostly leftwards, far enough.
 */
public class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
    private static final int SWIPE_MIN_DISTANCE = 120;

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Positive only for leftward moves: x going from 300 to 150 gives 150, which is over 120,
        // and the fling passes if the vertical drift stays under 150.
        float dx = e1.getX() - e2.getX();
        return dx > SWIPE_MIN_DISTANCE && dx > Math.abs(e1.getY() - e2.getY());
    }
}
