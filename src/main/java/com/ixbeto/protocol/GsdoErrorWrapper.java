/*
 * Answers questions about the error in the GSDO it holds. A missing GSDO counts as an error to
 * ignore, and as neither a session error nor a rate-app request.
 */
package com.ixbeto.protocol;

/**
 * Read-only view over the error part of a GSDO (type 1).
 */
public class GsdoErrorWrapper {

    private Gsdo.GSDO gsdo = null;

    public GsdoErrorWrapper(Gsdo.GSDO gsdo) {
        this.gsdo = gsdo;
    }

    public boolean shouldIgnore() {
        // With no GSDO this returns true, so callers skip it as they would an ignorable error.
        return gsdo == null || gsdo.getError().getIgnore();
    }

    public String getDescription() {
        if (gsdo == null) {
            return null;
        }
        return gsdo.getError().getDescription();
    }

    public boolean isSessionError() {
        return gsdo != null && gsdo.getError().getCode() == Gsdo.GsdoErrorCode.SESSION_ERROR;
    }

    public boolean isRateAppRequest() {
        return gsdo != null && gsdo.getError().getCode() == Gsdo.GsdoErrorCode.RATE_APP_REQUEST;
    }

    public String toString() {
        if (gsdo == null)
            return "Empty Data Object";

        // Uses the code's enum name and gets the description through getDescription.
        return "GsdoErrorWrapper - Code: " + gsdo.getError().getCode().name() + " Description: " + getDescription();
    }
}
