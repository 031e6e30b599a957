package com.google.android.gms.wearable;

import java.io.Serializable;

/** Stand-in for Play services' Wearable Data Layer (see DataLayer): a blob a DataMap carries (its bytes travel with it). */
public class Asset implements Serializable {
    final byte[] data;

    private Asset(byte[] data) {
        this.data = data;
    }

    public static Asset createFromBytes(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("Asset data cannot be null");
        }
        return new Asset(data);
    }
}
