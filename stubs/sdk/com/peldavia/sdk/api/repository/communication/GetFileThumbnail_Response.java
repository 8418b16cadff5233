/* Stand-in for the document server's client SDK, which can't be had: only the members the app calls. */
package com.peldavia.sdk.api.repository.communication;

public class GetFileThumbnail_Response {
    private byte[] data;

    public GetFileThumbnail_Response(byte[] data) {
        this.data = data;
    }

    public byte[] getData() { return data; }
}
