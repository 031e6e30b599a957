/*
 * Holds geofence builder state: the constructor starts each of the six fields at a fixed value,
 * either null, zero, Long.MIN_VALUE or -1.
 */
package com.google.android.gms.location;

public final class Geofence$Builder {
    private long expirationTime;
    private short regionType;

    private int responsiveness;
    private int transitionTypes;
    private int loiteringDelay;

    private String requestId;

    public Geofence$Builder() {
        this.requestId = null;
        this.transitionTypes = 0;
        this.expirationTime = Long.MIN_VALUE;
        this.regionType = (short) -1;
        this.responsiveness = 0;
        this.loiteringDelay = -1;
    }
}
