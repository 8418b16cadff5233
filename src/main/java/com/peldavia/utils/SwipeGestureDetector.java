package com.peldavia.utils;

import android.view.GestureDetector;

/**
 * Reports a left swipe.
 */
public class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
}
