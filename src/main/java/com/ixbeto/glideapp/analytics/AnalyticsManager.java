/*
 * Holds no state and does nothing; its constructor ignores the activity.
 */
package com.ixbeto.glideapp.analytics;

import android.app.Activity;

public class AnalyticsManager {
    public AnalyticsManager(Activity activity) {
    }
}
