package com.ixbeto.glideapp.Utils;

import android.content.Context;
import android.widget.Toast;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;

/**
 * Developer mode: switched on by tapping the version line in About seven times in a row.
 */
public class GlideDevUtils {
    private static final String PREFS_NAME = "DEV_PREFS_NAME";
    private static final String KEY_DEV_MODE = "KEY_DEV_MODE_ENABLED";
    private static final int TAPS_TO_ENABLE = 7;
    private static final long MAX_TAP_GAP_MS = 1500;

    private static int tapCount = 0;
    private static long lastTapMs = 0;

    private GlideDevUtils() {
    }

    public static boolean isDevModeEnabled() {
        return GlideApplication.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_DEV_MODE, false);
    }

    public static synchronized void onVersionClicked() {
        if (isDevModeEnabled()) {
            return;
        }
        final long now = System.currentTimeMillis();
        tapCount = (now - lastTapMs <= MAX_TAP_GAP_MS) ? tapCount + 1 : 1;
        lastTapMs = now;
        if (tapCount >= TAPS_TO_ENABLE) {
            tapCount = 0;
            GlideApplication.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().putBoolean(KEY_DEV_MODE, true).apply();
            Utils.log("GlideDevUtils", "developer mode enabled", 2);
            Toast.makeText(GlideApplication.appContext, R.string.dev_mode_enabled, Toast.LENGTH_SHORT).show();
        }
    }
}
