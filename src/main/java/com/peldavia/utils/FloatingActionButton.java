package com.peldavia.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The repository's speed-dial button.
 */
public class FloatingActionButton extends FrameLayout {

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIcon(int drawableId) {
    }

    public void setBackgroundColour(int colour) {
    }

    public void show() {
    }

    public void hide() {
    }

    public void setMenuAdapter(SpeedDialMenuAdapter adapter) {
    }
}
