/* Stand-in for the document server's client SDK, which can't be had: only the members the app calls. */
package com.peldavia.sdk.api.verification;

public enum ImageFormat {
    Jpg
}
