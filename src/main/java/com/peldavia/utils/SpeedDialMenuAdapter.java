package com.peldavia.utils;

import android.content.Context;

/**
 * The items of a speed-dial menu.
 */
public abstract class SpeedDialMenuAdapter {

    public static class MenuItem {
        public int iconDrawableId;
        public String labelString;
    }

    protected abstract int getCount();

    protected abstract MenuItem getViews(Context context, int position);

    protected int getBackgroundColour(int position) {
        return 0;
    }

    protected abstract boolean onMenuItemClick(int position);

    protected abstract boolean rotateFab();

    protected abstract boolean isEnabled();
}
