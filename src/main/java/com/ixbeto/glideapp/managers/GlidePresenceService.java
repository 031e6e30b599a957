/*
 * Runs periodic presence checks. scheduleAlarm sets an AlarmManager alarm that starts this
 * service. Each run flags that an update is needed when the last update is four hours old, and
 * sets presence to "readOnly" when the last presence time is six hours old. The static nextRunTime
 * lets repeated scheduleAlarm calls keep an earlier alarm instead of pushing it later.
 */
package com.ixbeto.glideapp.managers;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.IBinder;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;

public class GlidePresenceService extends IntentService {
    private static AlarmManager alarmManager = null;
    /**
     * Wall-clock time the current alarm was set for; 0 means none has been set in this process,
     * because the static starts over when the process restarts.
     */
    private static long nextRunTime = 0;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private static AlarmManager getAlarmManager() {
        if (alarmManager == null) {
            alarmManager = (AlarmManager) GlideApplication.applicationContext.getSystemService("alarm");
        }
        return alarmManager;
    }

    public GlidePresenceService(String name) {
        super(name);
        Utils.log("GlidePresenceService", "GlidePresenceService.GlidePresenceService()", 2);
    }

    /**
     * The system creates services through this no-argument constructor; the string names the
     * IntentService worker thread.
     */
    public GlidePresenceService() {
        super("GlidePresenceService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // 14400000 ms is four hours, so an update last done five hours ago sets the update-needed
        // flag.
        if (System.currentTimeMillis() - SystemInfo.getLastUpdateTime() >= 14400000) {
            SystemInfo.setUpdateNeeded(true);
        }
        // 21600000 ms is six hours, the same period the repeating alarm uses.
        if (SystemInfo.getCurrentTime() - PresenceManager.getInstance().getLastPresenceTime() >= 21600000) {
            PresenceManager.getInstance().setPresence("readOnly");
        }
    }

    public static void scheduleAlarm(long millis) {
        long now = System.currentTimeMillis();
        // Keep an already pending alarm if it fires within the requested delay
        if (nextRunTime != 0 && nextRunTime > now && nextRunTime <= now + millis) {
            return;
        }
        // Example: with an alarm due in 10 minutes, a 1-hour request returns early above, while a
        // 5-minute request reaches here and moves the alarm to now plus 5 minutes.
        nextRunTime = now + millis;
        Intent intent = new Intent(GlideApplication.applicationContext, GlidePresenceService.class);
        // FLAG_CANCEL_CURRENT: an earlier pending intent for this service is cancelled and replaced.
        PendingIntent pendingIntent = PendingIntent.getService(GlideApplication.applicationContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (getAlarmManager() == null) {
            Utils.log("GlidePresenceService", "scheduleSmsService() i don't have a scheduluer... this is weird.. let's get outta here", 5);
        } else {
            // Type 0 is RTC_WAKEUP, so the first run at nextRunTime can wake the device; later
            // runs repeat about every six hours with inexact timing.
            getAlarmManager().setInexactRepeating(0, nextRunTime, 21600000, pendingIntent);
        }
    }
}
