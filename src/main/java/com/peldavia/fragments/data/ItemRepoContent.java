package com.peldavia.fragments.data;

/**
 * The folders and files shown in the repository's list.
 */
public class ItemRepoContent {

    public static class Item {
        public final int id;
        public final String name;
        public final boolean isFolder;
        public final int pages;
        public final String type;

        public Item(int id, String name, boolean isFolder, int pages, String type) {
            this.id = id;
            this.name = name;
            this.isFolder = isFolder;
            this.pages = pages;
            this.type = type;
        }
    }
}
