/* Stand-in for the document server's client SDK, which can't be had: only the members the app calls. */
package com.peldavia.sdk.api.clients.communication;

public class ItemList {
    private final String value;

    public ItemList(String value) {
        this.value = value;
    }

    public String getValue() { return value; }
}
