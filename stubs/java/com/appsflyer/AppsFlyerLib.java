// Stand-in for the AppsFlyer SDK (install attribution and analytics upload; the served versions have another API): tracking calls are written to the log only.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {

    private static String appsFlyerKey;

    public static void setAppsFlyerKey(String key) {
        appsFlyerKey = key;
    }

    public static void sendTracking(Context context) {
        Log.d("AppsFlyerLib", "sendTracking key set: " + (appsFlyerKey != null));
    }

    public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
        Log.d("AppsFlyerLib", "sendTrackingWithEvent " + eventName + " " + eventValue);
    }
}
