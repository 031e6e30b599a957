/*
 * Hands out a GSDO's user-poll message whole, or null when the wrapper was built without a GSDO.
 */
package com.ixbeto.protocol;

/**
 * Read-only view over the user-poll part of a GSDO (type 21): the multicast messages waiting for
 * this user.
 */
public class GsdoUserPollWrapper {

    private Gsdo.GSDO gsdo = null;

    public GsdoUserPollWrapper(Gsdo.GSDO gsdo) {
        this.gsdo = gsdo;
    }

    public Gsdo.GsdoUserPoll getPoll() {
        if (gsdo == null) {
            return null;
        }
        return gsdo.getUserPoll();
    }
}
