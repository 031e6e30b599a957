/*
 * Exposes a GSDO's premium expiry.
 */
package com.ixbeto.protocol;

/**
 * Read-only view over the premium part of a GSDO (type 50).
 */
public class GsdoUpdatePremiumWrapper {

    private Gsdo.GSDO gsdo = null;

    public GsdoUpdatePremiumWrapper(Gsdo.GSDO gsdo) {
        this.gsdo = gsdo;
    }

    /**
     * The premium expiry in epoch ms as the server sent it; 0 when premium ended or there is no
     * GSDO.
     */
    public long getPremiumTtl() {
        // A missing GSDO and ended premium both read as 0, so a 0 alone doesn't say which of the
        // two happened.
        if (gsdo == null) {
            return 0;
        }
        return gsdo.getUpdatePremium().getPremiumTtl();
    }
}
