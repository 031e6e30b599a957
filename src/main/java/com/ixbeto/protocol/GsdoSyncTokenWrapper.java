/*
 * Exposes the sync token of a GSDO, returning null only when the wrapper was built without one.
 */
package com.ixbeto.protocol;

/**
 * Read-only view over the sync-token part of a GSDO (type 112).
 */
public class GsdoSyncTokenWrapper {

    private Gsdo.GSDO gsdo = null;

    public GsdoSyncTokenWrapper(Gsdo.GSDO gsdo) {
        this.gsdo = gsdo;
    }

    public String getToken() {
        if (gsdo == null) {
            return null;
        }
        return gsdo.getSyncToken().getToken();
    }
}
