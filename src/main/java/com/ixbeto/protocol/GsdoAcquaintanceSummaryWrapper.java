/*
 * Holds one GSDO and reads its acquaintance summary again on each call; with no GSDO, both getters
 * return null.
 */
package com.ixbeto.protocol;

import com.google.protobuf.ByteString;
import com.ixbeto.glideapp.Utils.Utils;

import java.util.List;
import java.util.UUID;

/**
 * Read-only view over the acquaintance-summary part of a GSDO (type 49): the presence of the
 * users asked for by one acquaintance-status request.
 */
public class GsdoAcquaintanceSummaryWrapper {

    private Gsdo.GSDO gsdo = null;

    public GsdoAcquaintanceSummaryWrapper(Gsdo.GSDO gsdo) {
        this.gsdo = gsdo;
    }

    /**
     * The id of the request this answers; null when it is missing.
     */
    public UUID getRequestId() {
        if (gsdo == null) {
            return null;
        }
        ByteString b = gsdo.getAcquaintanceSummary().getActionId();
        // The id must be exactly 16 bytes, the size of a UUID, and any other length gives null
        // instead of a partial or padded UUID.
        if (b == null || b.size() != 16) {
            return null;
        }
        return Utils.bytesToUuid(b.toByteArray());
    }

    public List<Gsdo.GsdoAcquaintanceStatus> getAcquaintances() {
        if (gsdo == null) {
            return null;
        }
        // The list comes straight from the GSDO, with no copy made here.
        return gsdo.getAcquaintanceSummary().getAcquaintancesList();
    }
}
