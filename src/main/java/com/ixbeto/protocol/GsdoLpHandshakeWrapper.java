/*
 * Reads the connection id and the handshake info from the GSDO it holds; with no GSDO these are -1
 * and null.
 */
package com.ixbeto.protocol;

/**
 * Read-only view over the long-poll handshake part of a GSDO (type 128).
 */
public class GsdoLpHandshakeWrapper {

    private Gsdo.GSDO gsdo = null;

    public GsdoLpHandshakeWrapper(Gsdo.GSDO gsdo) {
        this.gsdo = gsdo;
    }

    public long getConnectionId() {
        if (gsdo == null) {
            return -1;
        }
        // Read fresh from the GSDO on every call, with nothing cached.
        return gsdo.getLpHandshake().getConnectionId();
    }

    public String getHandshakeInfo() {
        if (gsdo == null) {
            return null;
        }
        return gsdo.getLpHandshake().getHandshakeInfo();
    }
}
