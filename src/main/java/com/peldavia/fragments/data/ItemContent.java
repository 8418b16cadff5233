package com.peldavia.fragments.data;

/**
 * The workflows shown in the main screen's list.
 */
public class ItemContent {

    public static class Item {
        public final String id;

        public Item(String id) {
            this.id = id;
        }
    }
}
