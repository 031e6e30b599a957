package com.google.android.gms.wearable;

/** Stand-in for Play services' Wearable Data Layer (see DataLayer): a data item that changed or was deleted. */
public interface DataEvent {
    int TYPE_CHANGED = 1;
    int TYPE_DELETED = 2;

    int getType();

    DataItem getDataItem();
}
