package com.google.android.gms.wearable;

import android.net.Uri;

/** Stand-in for Play services' Wearable Data Layer (see DataLayer): a stored item, wear://NODE/PATH. */
public interface DataItem {
    Uri getUri();

    byte[] getData();
}
