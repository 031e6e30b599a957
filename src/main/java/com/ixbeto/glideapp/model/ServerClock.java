/*
 * Keeps two offsets in memory, one set when the phone's clock arrives and one when the phone
 * reports its server offset, and adds both to the watch clock on every read. Both start at zero,
 * so until the setters run, getServerTime returns plain watch time.
 */
package com.ixbeto.glideapp.model;

import android.os.SystemClock;
import android.util.Log;

/**
 * The watch's view of the server clock: the phone sends its own clock (reqSntpSyncTime/) and its
 * offset to the server, so server time = watch clock + (phone - watch) + (server - phone).
 */
public class ServerClock {

    private static final String TAG = ServerClock.class.getSimpleName();

    private static ServerClock instance;

    /** Phone clock minus watch clock, measured when the phone's time arrived. */
    private volatile long handheldDelta = 0;
    /** Server clock minus phone clock, as the phone knows it. */
    private volatile long serverTimeOffset = 0;

    /**
     * Lazily creates the one shared instance; synchronized so that threads calling at the same
     * moment get the same object.
     */
    public static synchronized ServerClock getInstance() {
        if (instance == null) {
            instance = new ServerClock();
        }
        return instance;
    }

    public void setHandheldTime(long handheldTime) {
        // Example: the phone sends 10,000 while the watch reads 9,800, so handheldDelta becomes
        // 200.
        handheldDelta = handheldTime - System.currentTimeMillis();
        Log.v(TAG, "setHandheldTime() - phone is " + handheldDelta + " ms ahead");
    }

    public void setServerTimeOffset(long offset) {
        serverTimeOffset = offset;
        Log.v(TAG, "setServerTimeOffset() - " + offset);
    }

    /** Server time in ms since the epoch. */
    public long getServerTime() {
        // Example: a watch clock of 9,900 with handheldDelta 200 and serverTimeOffset 50 gives
        // 10,150.
        return System.currentTimeMillis() + handheldDelta + serverTimeOffset;
    }

    /** What to add to SystemClock.elapsedRealtime() to get server time. */
    public long getOffset() {
        // Example: a server time of 10,150 with elapsedRealtime 3,000 gives an offset of 7,150.
        // elapsedRealtime counts from boot and is not moved by changes to the watch's wall clock.
        return getServerTime() - SystemClock.elapsedRealtime();
    }
}
