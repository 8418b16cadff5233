/*
 * Frame layout whose own GestureDetector turns horizontal flings into a translation of its topmost
 * child. Touches are intercepted only while the first child is visible, so rows with a hidden
 * action keep their normal touch handling.
 */
package com.peldavia.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A row that swipes aside to show an action. Its first child is the action, its last child the
 * row in front: a left fling slides the front aside by the action's width, a right fling or
 * reset() puts it back. A row whose action is not visible does not swipe.
 */
public class SwipeLayout extends FrameLayout {
    private final GestureDetector detector;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Mostly vertical flings return false and stay unconsumed; velocityX -2000 with
                // velocityY 500 passes this check.
                if (Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                // A negative velocityX moves the front left by the first child's width, and any
                // other horizontal fling puts it back at 0.
                getChildAt(getChildCount() - 1).setTranslationX(velocityX < 0 ? -getChildAt(0).getWidth() : 0);
                return true;
            }
        });
    }

    public void reset() {
        getChildAt(getChildCount() - 1).setTranslationX(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && skips the detector entirely while the action is hidden, so such a row never
        // intercepts.
        return getChildAt(0).getVisibility() == View.VISIBLE && detector.onTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return detector.onTouchEvent(ev) || super.onTouchEvent(ev);
    }
}
