/* Stand-in for the document server's client SDK, which can't be had: only the members the app calls. */
package com.peldavia.sdk.api.repository.communication;

public class RepositoryObject {
    private int id;
    private String name;
    private boolean isFolder;
    private int pages;
    private int type;

    public RepositoryObject(int id, String name, boolean isFolder, int pages, int type) {
        this.id = id;
        this.name = name;
        this.isFolder = isFolder;
        this.pages = pages;
        this.type = type;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public boolean getIsFolder() { return isFolder; }
    public void setIsFolder(boolean isFolder) { this.isFolder = isFolder; }
    public int getPages() { return pages; }
    public int getType() { return type; }
}
