package com.ixbeto.glideapp.Utils;

// Stand-in for the LiveRamp audience report (an analytics upload, not rebuilt): scheduling only logs.

/**
 * Would send the user's stored demographics to the LiveRamp audience service.
 */
public class LiveRampReporter {

    private LiveRampReporter() {
    }

    public static void scheduleReport() {
        Utils.log("LiveRampReporter", "scheduleReport(): the audience upload is not part of this build", 1);
    }
}
