/*
 * Rewrites the websocket URL's scheme in the constructor and keeps the latest SSL handshake
 * failure for getSslException, which returns null until one is reported.
 */
package com.ixbeto.network;

import android.net.Uri;

import com.koushikdutta.async.AsyncSSLException;
import com.koushikdutta.async.http.AsyncHttpRequest;

/**
 * The websocket upgrade request (a GET) that keeps the SSL handshake failure, if any, for the
 * connect callback's log.
 */
public class GlideAsyncWebSocketRequest extends AsyncHttpRequest {

    private AsyncSSLException sslException = null;

    public GlideAsyncWebSocketRequest(String url) {
        // The HTTP client connects ws:// and wss:// URLs through their http:// and https:// forms.
        super(Uri.parse(url.replace("ws://", "http://").replace("wss://", "https://")), "GET");
    }

    @Override
    public void onHandshakeException(AsyncSSLException e) {
        sslException = e;
    }

    public AsyncSSLException getSslException() {
        return sslException;
    }
}
