package com.google.android.gms.wearable;

/** Stand-in for Play services' Wearable Data Layer (see DataLayer): a device of the phone-watch pair. */
public interface Node {
    String getId();

    String getDisplayName();

    boolean isNearby();
}
