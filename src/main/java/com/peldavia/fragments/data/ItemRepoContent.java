/*
 * Copies repository objects into fixed items for the repository list, keeping their order so that
 * list positions match the search results.
 */
package com.peldavia.fragments.data;

import com.peldavia.sdk.api.repository.communication.RepositoryObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The folders and files shown in the repository's list.
 */
public class ItemRepoContent {

    /**
     * One item for each repository object, in the same order; the type code becomes its decimal
     * text.
     */
    public static List<Item> fromObjects(List<RepositoryObject> objects) {
        List<Item> items = new ArrayList<>();
        for (RepositoryObject o : objects) {
            // Example: a type code of 3 is stored as "3"; the id, name, folder flag and page count
            // are copied unchanged.
            items.add(new Item(o.getId(), o.getName(), o.getIsFolder(), o.getPages(), String.valueOf(o.getType())));
        }
        return items;
    }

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
