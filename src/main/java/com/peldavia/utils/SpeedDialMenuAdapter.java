/*
 * Abstract source of speed-dial items: subclasses report how many items there are, build each
 * item's icon and label by position, and answer taps and the menu's display choices, while only
 * the background colour has a default.
 */
package com.peldavia.utils;

import android.content.Context;
import android.graphics.Color;

/**
 * The items of a speed-dial menu: each an icon and a label on a round background of its colour.
 */
public abstract class SpeedDialMenuAdapter {

    /**
     * Plain holder that getViews fills for one position: a drawable resource id and the label
     * text.
     */
    public static class MenuItem {
        public int iconDrawableId;
        public String labelString;
    }

    protected abstract int getCount();

    protected abstract MenuItem getViews(Context context, int position);

    protected int getBackgroundColour(int position) {
        return Color.GRAY;
    }

    /**
     * Called when item position is tapped; true closes the menu.
     */
    protected abstract boolean onMenuItemClick(int position);

    /**
     * True turns the button's icon while the menu is open.
     */
    protected abstract boolean rotateFab();

    /**
     * True gives the button's taps to the menu alone; false (click mode) hands each tap to the
     * button's click listener as well. Either way a tap opens or closes the menu.
     */
    protected abstract boolean isEnabled();
}
