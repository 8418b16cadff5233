/* Stand-in for the document server's client SDK, which can't be had: only the members the app calls. */
package com.peldavia.sdk.api.repository.communication;

public class RepositoryFolder extends RepositoryObject {
    public RepositoryFolder(int id, String name) {
        super(id, name, true, 0, -1);
    }
}
