/*
 * Bridges the scheduled SMS alarm to GlideSmsService and keeps the device awake across the
 * hand-off; a refused start is logged at level 5 and the alarm ends there.
 */
package com.ixbeto.glideapp.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixbeto.glideapp.Utils.Utils;

/**
 * Fired by the alarm that GlideSmsService.scheduleSmsService sets. It holds the SMS wake lock
 * until the service takes it over in onHandleIntent, and starts the service.
 */
public class SmsWakefulAlarm extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.log("SmsWakefulAlarm", "onReceive()", 2);
        // With the 60000 ms timeout, the lock this call takes is released by itself after one
        // minute at most.
        GlideSmsService.wakeLock.acquire(60000);
        try {
            context.startService(new Intent(context, GlideSmsService.class));
        } catch (IllegalStateException e) {
            // Android 8 and later refuse the start while the app is in the background
            Utils.log("SmsWakefulAlarm", "service not started: " + e.getMessage(), 5);
        }
    }
}
