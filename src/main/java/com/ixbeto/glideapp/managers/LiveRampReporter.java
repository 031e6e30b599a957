/*
 * Debounces a profile analytics report. Each scheduleReport call cancels the pending runnable on
 * the background handler and posts it again a minute out, so only the last of several quick calls
 * runs. It logs only if a birthday is stored when it finally runs.
 */
package com.ixbeto.glideapp.managers;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.logger.GlideLogger;

/**
 * Reports the user's profile data (birthday) once it is stored, as an analytics event. The report
 * goes out a minute later, so several profile changes in a row make one report.
 */
public class LiveRampReporter {

    private static final Runnable reportRunnable = new Runnable() {
        @Override
        public void run() {
            if (SharedPrefsManager.getInstance().hasBirthday()) {
                GlideLogger.getInstance().logLiveRampReported();
            }
        }
    };

    private LiveRampReporter() {
    }

    public static void scheduleReport() {
        GlideApplication.getBackgroundHandler().removeCallbacks(reportRunnable);
        GlideApplication.getBackgroundHandler().postDelayed(reportRunnable, 60 * 1000L);
    }
}
