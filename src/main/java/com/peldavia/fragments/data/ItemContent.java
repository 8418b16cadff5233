/*
 * Turns the server's workflow settings and FunctionsHandler's workflow images into the fixed items
 * the main screen's list binds, keeping the workflows' order.
 */
package com.peldavia.fragments.data;

import android.graphics.drawable.Drawable;

import com.peldavia.sdk.api.clients.communication.WorkflowSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The workflows shown in the main screen's list: id, name and icon.
 */
public class ItemContent {

    /**
     * One item a workflow, with the icon at the same position (a workflow past the icons gets none).
     */
    public static List<Item> fromWorkflows(List<WorkflowSettings> workflows, List<Drawable> icons) {
        List<Item> items = new ArrayList<Item>();
        for (int i = 0; i < workflows.size(); i++) {
            // The numeric id is kept as its decimal text. For example, workflows A, B and C with
            // two icons give C a null icon, and a null icon list gives no icon to any of them.
            items.add(new Item(String.valueOf(workflows.get(i).getId()), workflows.get(i).getName(),
                    icons != null && i < icons.size() ? icons.get(i) : null));
        }
        return items;
    }

    public static class Item {
        public final String id;
        public final String name;
        public final Drawable icon;

        public Item(String id, String name, Drawable icon) {
            this.id = id;
            this.name = name;
            this.icon = icon;
        }
    }
}
