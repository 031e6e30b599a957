// Stand-in for the AppsFlyer SDK (install attribution and analytics upload; the served versions have another API): tracking calls are written to the log and kept in memory, nothing is uploaded.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppsFlyerLib {

    private static String appsFlyerKey;
    private static final List<String> tracked = new ArrayList<>();

    public static void setAppsFlyerKey(String key) {
        appsFlyerKey = key;
    }

    /**
     * Tracking is only written to the log and kept in memory, while the real library uploads it to
     * AppsFlyer.
     */
    public static void sendTracking(Context context) {
        Log.d("AppsFlyerLib", "sendTracking key set: " + (appsFlyerKey != null));
        keep("launch");
    }

    public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
        Log.d("AppsFlyerLib", "sendTrackingWithEvent " + eventName + " " + eventValue);
        keep(eventName);
    }

    private static synchronized void keep(String event) {
        tracked.add(event);
    }

    /** What was tracked so far ("launch" for sendTracking, else the event's name), oldest first. */
    public static synchronized List<String> trackedEvents() {
        return new ArrayList<>(tracked);
    }
}
