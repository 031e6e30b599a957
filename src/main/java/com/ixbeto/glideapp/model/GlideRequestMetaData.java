/*
 * Holds an immutable requester and url pair whose only behaviour is toString, which prints both
 * fields as given, including null ones as "null".
 */
package com.ixbeto.glideapp.model;

/**
 * Who an image request is for (a glide id or the screen asking) and its url, for the logs.
 */
public class GlideRequestMetaData {

    private final String requester;
    private final String url;

    public GlideRequestMetaData(String requester, String url) {
        this.requester = requester;
        this.url = url;
    }

    @Override
    public String toString() {
        return "GlideRequestMetaData{requester='" + requester + "', url='" + url + "'}";
    }
}
