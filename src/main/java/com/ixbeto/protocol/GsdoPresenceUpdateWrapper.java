/*
 * Gives null-tolerant read access to a GSDO's presence fields; each getter goes through
 * presence(), so a missing GSDO yields the default instance's values rather than an exception.
 */
package com.ixbeto.protocol;

/**
 * Read-only view over the presence part of a GSDO (type 48).
 */
public class GsdoPresenceUpdateWrapper {

    private Gsdo.GSDO gsdo = null;

    public GsdoPresenceUpdateWrapper(Gsdo.GSDO gsdo) {
        this.gsdo = gsdo;
    }

    private Gsdo.GsdoPresenceUpdate presence() {
        return gsdo == null ? Gsdo.GsdoPresenceUpdate.getDefaultInstance() : gsdo.getPresenceUpdate();
    }

    /**
     * -1 marks a wrapper built without a GSDO, so callers can tell that case apart from a GSDO
     * carrying the default action.
     */
    public int getAction() {
        if (gsdo == null) {
            return -1;
        }
        return presence().getAction();
    }

    public long getExpirationSec() {
        return presence().getExpirationSec();
    }

    public long getLastTimestampSec() {
        return presence().getLastTimestampSec();
    }

    public String getUserId() {
        return presence().getUserId();
    }

    public String getThreadId() {
        return presence().getThreadId();
    }

    public int getChatType() {
        return presence().getChatType();
    }

    /**
     * Only the user id and the action go into the text; a missing GSDO gives a fixed label
     * instead.
     */
    public String toString() {
        if (gsdo == null)
            return "Empty Data Object";

        return "GsdoPresenceUpdateWrapper - UserId: " + getUserId() + " Action: " + getAction();
    }
}
