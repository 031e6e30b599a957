package com.google.android.gms.wearable;

/** Stand-in for Play services' Wearable Data Layer (see DataLayer): the bytes to be put under a path. */
public class PutDataRequest {
    final String path;
    final byte[] data;
    boolean urgent;

    PutDataRequest(String path, byte[] data) {
        this.path = path;
        this.data = data;
    }

    /** Urgent items go to the other node at once; the stand-in sends every item at once. */
    public PutDataRequest setUrgent() {
        urgent = true;
        return this;
    }
}
