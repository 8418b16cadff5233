/* Stand-in for the document server's client SDK, which can't be had: only the members the app calls. */
package com.peldavia.sdk.api.repository.communication;

public class RepositoryFile extends RepositoryObject {
    public RepositoryFile(int id, String name, int pages, int type) {
        super(id, name, false, pages, type);
    }
}
