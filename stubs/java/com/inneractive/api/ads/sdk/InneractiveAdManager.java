// Stand-in for the Inneractive ad SDK (ads, not served): no ad network is reached; it tracks whether the SDK was set up
// and whether requests are filled (a placeholder ad) or end in no-fill (setNoFillForTest, a test's own call).
package com.inneractive.api.ads.sdk;

import android.content.Context;

public class InneractiveAdManager {

    private static Context appContext;
    private static int logLevel;
    private static boolean noFill;

    public static void initialize(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void destroy() {
        appContext = null;
    }

    /** Every request ends in NO_FILL while set (the error path a test drives). */
    public static void setNoFillForTest(boolean noFillForTest) {
        noFill = noFillForTest;
    }

    static boolean isFilling() {
        return !noFill;
    }

    static boolean isInitialized() {
        return appContext != null;
    }
}
