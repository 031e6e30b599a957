/*
 * Handles install-referrer broadcasts by moving the work onto the application's background
 * handler. There, each referrer is logged as an attribution event, stored in shared preferences
 * (which hasReferrer reads back), and, when it is non-empty, reported to the server through
 * callbacks that only write to the log. The two static fields hold the last logged referrer and
 * when it was logged. All receiver instances in the process share them, and they throttle repeated
 * attribution events.
 */
package com.ixbeto.glideapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.android.volley.VolleyError;
import com.ixbeto.glideapp.Utils.GlideErrorListener;
import com.ixbeto.glideapp.Utils.GlideListener;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.NetworkUtils;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;
import com.ixbeto.glideapp.managers.SharedPrefsManager;

import org.json.JSONObject;

public class InstallReferrerReceiver extends BroadcastReceiver {

    /**
     * Starts at 0, so the first referrer is always logged, because any current time minus 0 is far
     * above 60000 ms.
     */
    private static long lastReferrerTime = 0L;
    /**
     * Compared against each new referrer. A different value is logged at once, even inside the
     * one-minute window.
     */
    private static String lastReferrer = "";

    /**
     * True once an install referrer has been received and stored.
     */
    public static boolean hasReferrer() {
        return !TextUtils.isEmpty(SharedPrefsManager.getInstance().getInstallReferrer());
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Broadcasts without a "referrer" extra are ignored entirely: nothing is logged, stored or
        // reported.
        if (intent != null && intent.hasExtra("referrer")) {
            // The posted runnable reads the final intent and the static throttle fields. It runs
            // later on the background handler, not on the broadcast thread.
            GlideApplication.getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    // A present but null extra becomes "". That empty value is still stored,
                    // hasReferrer then reports false, and no server report is sent.
                    String referrer = (intent.getStringExtra("referrer") == null) ? "" : intent.getStringExtra("referrer");
                    long now = System.currentTimeMillis();
                    // Skip logging the same referrer again within a minute
                    if (now - lastReferrerTime >= 60000 || !lastReferrer.equals(referrer)) {
                        lastReferrerTime = now;
                        lastReferrer = referrer;
                        ArrayMap<String, Object> customValues = new ArrayMap<String, Object>(1);
                        customValues.put("referrerSource", referrer);
                        GlideLogger.getInstance().logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_110010_ATTRIBUTION, -1, customValues);
                    }
                    // Stored on every broadcast, even when the event log was skipped. A later
                    // empty referrer therefore overwrites an earlier non-empty one.
                    SharedPrefsManager.getInstance().setInstallReferrer(referrer);
                    if (!TextUtils.isEmpty(referrer)) {
                        GlideListener listener = new GlideListener() {
                            @Override
                            public void onSuccess(final JSONObject jsonObject) {
                                Utils.log("InstallReferrerReceiver", "reportInstall success", Log.VERBOSE);
                            }
                        };
                        GlideErrorListener error = new GlideErrorListener() {
                            @Override
                            public void onError(final VolleyError volleyError) {
                                String error = NetworkUtils.describeVolleyError(volleyError);
                                Utils.log("InstallReferrerReceiver", error, Log.WARN);
                            }
                        };
                        GlideVolleyServer.getInstance().reportInstall(referrer, listener, error);
                    }
                }
            });
            // Runs right after posting, on the receiving thread, independently of when the
            // background runnable executes.
            Utils.describeIntent("InstallReferrerReceiver", "onReceive()", intent, true);
        }
    }

}
