/*
 * Reads the block-list update from the GSDO it holds; with no GSDO, isBlocked is false and
 * getUserIds returns null.
 */
package com.ixbeto.protocol;

import java.util.ArrayList;

/**
 * Read-only view over the block-list part of a GSDO (type 20): the users that were blocked or
 * unblocked.
 */
public class GsdoBlockListUpdateWrapper {

    private Gsdo.GSDO gsdo = null;

    public GsdoBlockListUpdateWrapper(Gsdo.GSDO gsdo) {
        this.gsdo = gsdo;
    }

    public boolean isBlocked() {
        return gsdo != null && gsdo.getBlockListUpdate().getBlocked();
    }

    public ArrayList<String> getUserIds() {
        if (gsdo == null) {
            return null;
        }
        // Copies the ids into a new ArrayList, so the caller can change the list without touching
        // the GSDO.
        return new ArrayList<String>(gsdo.getBlockListUpdate().getUserIdsList());
    }
}
