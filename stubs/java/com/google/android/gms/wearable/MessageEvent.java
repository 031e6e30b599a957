package com.google.android.gms.wearable;

/** Stand-in for Play services' Wearable Data Layer (see DataLayer): a message another node sent. */
public interface MessageEvent {
    String getPath();

    byte[] getData();

    String getSourceNodeId();

    int getRequestId();
}
