/* Stand-in for the document server's client SDK, which can't be had: only the members the app calls. */
package com.peldavia.sdk.api.clients.communication;

public class GetWorkflowImage_Response {
    private final byte[] icon;

    public GetWorkflowImage_Response(byte[] icon) {
        this.icon = icon;
    }

    public byte[] getIcon() { return icon; }
}
