// Stand-in for the Inneractive ad SDK (ads, not served): no ad network is reached; it only tracks whether the SDK was set up.
package com.inneractive.api.ads.sdk;

import android.content.Context;

public class InneractiveAdManager {

    private static Context appContext;
    private static int logLevel;

    public static void initialize(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void destroy() {
        appContext = null;
    }

    static boolean isInitialized() {
        return appContext != null;
    }
}
