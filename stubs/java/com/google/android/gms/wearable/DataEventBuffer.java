package com.google.android.gms.wearable;

import java.util.Iterator;
import java.util.List;

/** Stand-in for Play services' Wearable Data Layer (see DataLayer): the data events handed to a listener. */
public class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> events;

    DataEventBuffer(List<DataEvent> events) {
        this.events = events;
    }

    public int getCount() {
        return events.size();
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }

    /**
     * Does nothing here; Play services' release frees the buffer's data.
     */
    public void release() {
    }

    @Override
    public String toString() {
        return "DataEventBuffer" + events;
    }
}
