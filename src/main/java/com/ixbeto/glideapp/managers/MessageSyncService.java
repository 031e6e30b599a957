/*
 * Keeps user data synced with the server. A "schedule_sync" intent sets a four-hour alarm that
 * starts the service again with the same extra. Each run decides whether to call userSync from the
 * time since the last sync and from the force or network-change extras, and ConnectionUpdater
 * supplies the network-change starts. performUserSync holds the worker thread while the request is
 * out. The response is parsed on GlideAsyncTask.SERIAL_EXECUTOR, and the error listener ends the
 * wait by setting syncDone.
 */
package com.ixbeto.glideapp.managers;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.VolleyError;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.GlideAsyncTask;
import com.ixbeto.glideapp.Utils.GlideErrorListener;
import com.ixbeto.glideapp.Utils.GlideListener;
import com.ixbeto.glideapp.Utils.GlideRequest;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;

import org.json.JSONObject;

public class MessageSyncService extends IntentService {
    private static boolean forceSync;
    /**
     * The response is handed to a task on the serial executor instead of being parsed inside the
     * listener; a null response is passed on to parseUserSync as it is.
     */
    private final GlideListener responseListener = new GlideListener() {
        @Override
        public final void onResponse(Object response) {
            final JSONObject jsonResponse = (JSONObject) response;
            Utils.log("MessageSyncService", "GlideListener.onResponse() userSync()", 2);
            if (GlideVolleyServer.verboseLogging) {
                Utils.log("MessageSyncService", "GlideListener.onResponse() userSync()" + (jsonResponse == null ? "null response" : jsonResponse.toString()), 1);
            }
            new GlideAsyncTask() {
                @Override
                protected final Object doInBackground(Object[] params) {
                    long start = System.nanoTime();
                    Diablo1DatabaseHelper.getInstance().parseUserSync(jsonResponse);
                    Utils.logTiming(start, "MessageSyncService.mRequestSystemSyncListener().SERIAL_EXECUTOR");
                    return null;
                }
            }.executeOnExecutor(GlideAsyncTask.SERIAL_EXECUTOR, new Void[0]);
        }
    };
    /**
     * On failure, clears GlideRequest.userSyncInProgress and sets syncDone, which ends the wait
     * loop in performUserSync.
     */
    private final GlideErrorListener errorListener = new GlideErrorListener() {
        @Override
        public final void onErrorResponse(VolleyError volleyError) {
            Utils.log("MessageSyncService", "GlideListener.onErrorResponse() userSync()" + Log.getStackTraceString(volleyError), 4);
            GlideRequest.userSyncInProgress.set(false);
            MessageSyncService.this.syncDone = true;
        }
    };
    /**
     * Written by performUserSync and the error listener, and read by the wait loop on the worker
     * thread.
     */
    boolean syncDone = false;

    /**
     * Receives connectivity broadcasts. When the device is connected, it starts the service with
     * FLAG_NETWORK_CONNECTION_CHANGED, and onHandleIntent then applies its seven-minute rule.
     */
    public static class ConnectionUpdater extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Utils.isNetworkConnected(context)) {
                Intent serviceIntent = new Intent(GlideApplication.applicationContext, MessageSyncService.class);
                serviceIntent.putExtra("FLAG_NETWORK_CONNECTION_CHANGED", true);
                GlideApplication.applicationContext.startService(serviceIntent);
            }
        }
    }

    public MessageSyncService() {
        super("MessageSyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean isTimeToSync;
        boolean shouldSync = true;
        // The alarm is set again before the account check, so the four-hour chain keeps going even
        // while there is no account.
        if (intent.getBooleanExtra("schedule_sync", false)) {
            AlarmManager sMSScheduler = (AlarmManager) getSystemService("alarm");
            if (sMSScheduler != null) {
                Intent serviceIntent = new Intent(this, MessageSyncService.class);
                serviceIntent.putExtra("schedule_sync", true);
                // The same request code 0 with FLAG_UPDATE_CURRENT reuses and updates the existing
                // pending intent.
                PendingIntent pendingIntent = PendingIntent.getService(this, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // A one-shot alarm four hours ahead; its intent carries schedule_sync again, so
                // each run it starts sets the next one.
                sMSScheduler.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 4 * 3600000, pendingIntent);
            }
        }
        if (!GlideApplication.hasAccount()) {
            Utils.log("MessageSyncService", "MessageSyncService.onHandleIntent() We don't yet have an account so we won't parse. \n", 1);
            return;
        }
        long currentTimeMillis = SystemInfo.getCurrentTime();
        // A static field that each run overwrites, so a value from an earlier intent never carries
        // over.
        forceSync = intent.getBooleanExtra("force_sync", false);
        Utils.log("MessageSyncService", "seconds since last user/sync: " + ((currentTimeMillis - SharedPrefsManager.getInstance().getUserSyncLastGet()) / 1000), 0);
        if (intent.getBooleanExtra("FLAG_NETWORK_CONNECTION_CHANGED", false)) {
            // A network change replaces force_sync. With the last sync 5 minutes (300000 ms) ago,
            // forceSync becomes false; at 8 minutes (480000 ms) it becomes true, since 420000 ms
            // is seven minutes.
            forceSync = currentTimeMillis - SharedPrefsManager.getInstance().getUserSyncLastGet() > 420000;
            Utils.log("MessageSyncService", "perform userSync() FLAG_NETWORK_CONNECTION_CHANGED: " + forceSync, 3);
        }
        if (currentTimeMillis - SharedPrefsManager.getInstance().getUserSyncLastGet() > 4 * 3600000) {
            isTimeToSync = true;
        } else {
            isTimeToSync = false;
        }
        // A sync runs when forced or when the last one is over four hours old; otherwise nothing
        // is sent.
        if (!forceSync && !isTimeToSync) {
            shouldSync = false;
        }
        if (shouldSync) {
            performUserSync();
            Utils.log("MessageSyncService", "perform userSync(), forceSync = " + forceSync + ", isTooOld = " + isTimeToSync, 2);
        }
    }

    private void performUserSync() {
        // Reset before the request, so a syncDone left true by an earlier failure does not end
        // this wait at once.
        this.syncDone = false;
        GlideVolleyServer.getInstance().userSync(this.responseListener, this.errorListener);
        long startTime = System.currentTimeMillis();
        // Keep the worker thread alive for up to 30 seconds, or until the request fails
        while (!this.syncDone) {
            // The 30000 ms cap limits the wait when syncDone stays false. Returning ends
            // onHandleIntent, and the IntentService moves to its next intent or stops.
            if (System.currentTimeMillis() - startTime >= 30000) {
                return;
            }
            synchronized (this) {
                try {
                    // wait needs this object's monitor, so it runs in the synchronized block; each
                    // wait lasts at most 500 ms before syncDone and the time limit are checked
                    // again.
                    wait(500);
                } catch (Exception e) {
                }
                notifyAll();
            }
        }
    }
}
