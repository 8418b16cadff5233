/*
 * A LinearLayout that stacks a menu above a 56dp round button and drives both from one click
 * handler installed in the constructor. A tap on the layout reaches that handler, which first
 * forwards it to the outside listener when allowed and then toggles the menu. The menu's rows come
 * from the SpeedDialMenuAdapter each time it opens, and an item click closes the menu only if the
 * adapter says so.
 */
package com.peldavia.utils;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The repository's speed-dial button: a round button that opens the menu of its adapter's items
 * above itself and closes it on the next tap. While the adapter is not enabled (the screen's click
 * mode) a tap is also handed to the listener set with setOnClickListener; an enabled adapter has
 * the tap to itself.
 */
public class FloatingActionButton extends LinearLayout {

    private final LinearLayout menu;
    private final ImageView button;
    private final GradientDrawable round = new GradientDrawable();
    /**
     * Pixels per dp: for example, on a screen with density 2.0 the 56dp button is 112 px wide.
     */
    private final float dp = getResources().getDisplayMetrics().density;
    private SpeedDialMenuAdapter adapter;
    private OnClickListener clickListener;

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END);
        menu = new LinearLayout(context);
        menu.setOrientation(VERTICAL);
        menu.setVisibility(GONE);
        addView(menu);
        round.setShape(GradientDrawable.OVAL);
        button = new ImageView(context);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setBackground(round);
        addView(button, new LayoutParams((int) (56 * dp), (int) (56 * dp)));
        // super is called because the overridden setOnClickListener below only stores the outside
        // listener, and the layout's own handler must stay installed.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: with no adapter, or one that is not enabled, the outside listener runs
                // first; with an enabled adapter only the menu toggles.
                if (clickListener != null && (adapter == null || !adapter.isEnabled())) {
                    clickListener.onClick(v);
                }
                // A tap closes an open menu even without an adapter, but with no adapter a closed
                // menu never opens.
                if (menu.getVisibility() == VISIBLE) {
                    closeMenu();
                } else if (adapter != null) {
                    openMenu();
                }
            }
        });
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        clickListener = listener;
    }

    public void setIcon(int drawableId) {
        button.setImageResource(drawableId);
    }

    public void setBackgroundColour(int colour) {
        round.setColor(colour);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        // Closing first means the menu and the button's rotation are already reset when the button
        // is shown again.
        closeMenu();
        setVisibility(GONE);
    }

    public void setMenuAdapter(SpeedDialMenuAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Builds the items anew each time, so the menu follows the adapter's current count. Item 0
     * sits next to the button.
     */
    private void openMenu() {
        // Old rows are removed so that repeated opens do not pile up items.
        menu.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            SpeedDialMenuAdapter.MenuItem item = adapter.getViews(getContext(), i);
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            row.setPadding(0, 0, (int) (8 * dp), (int) (16 * dp));
            TextView label = new TextView(getContext());
            label.setText(item.labelString);
            label.setPadding(0, 0, (int) (16 * dp), 0);
            row.addView(label);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(adapter.getBackgroundColour(i));
            ImageView icon = new ImageView(getContext());
            icon.setScaleType(ImageView.ScaleType.CENTER);
            icon.setImageResource(item.iconDrawableId);
            icon.setBackground(circle);
            row.addView(icon, new LayoutParams((int) (40 * dp), (int) (40 * dp)));
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter's return value decides whether the menu stays open after the
                    // item has run.
                    if (adapter.onMenuItemClick(position)) {
                        closeMenu();
                    }
                }
            });
            // Each new row is inserted on top, so with three items, item 0 ends up lowest and item
            // 2 highest.
            menu.addView(row, 0);
        }
        menu.setVisibility(VISIBLE);
        // Only the adapter decides on the 45-degree turn; closeMenu turns the button back to 0
        // either way.
        if (adapter.rotateFab()) {
            button.setRotation(45);
        }
    }

    private void closeMenu() {
        menu.setVisibility(GONE);
        button.setRotation(0);
    }
}
