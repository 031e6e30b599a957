/*
 * Resets static state by reflection, so each Robolectric test sees what a new process would. start
 * clears the instance field of each listed singleton, giving two of them a new object through
 * their no-argument constructor. It then points the notification service's context at the current
 * application and rebuilds its channels, clears the Play services client field, and clears the SMS
 * service's alarm service and next run. Finally it clears the signed-in user and the session
 * flags. A missing field or constructor fails at once with IllegalStateException.
 */
package com.ixbeto.glideapp;

import com.inneractive.api.ads.sdk.InneractiveAdManager;
import com.ixbeto.glideapp.Utils.ContactsDatabaseHelper;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.managers.GlideNotificationManager;
import com.ixbeto.glideapp.managers.GlideNotificationService;
import com.ixbeto.glideapp.managers.GlideWebSocketManager;
import com.ixbeto.glideapp.managers.GlobalAdsManager;
import com.ixbeto.glideapp.managers.PremiumManager;
import com.ixbeto.glideapp.managers.GlideSmsService;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.glideapp.managers.SmsBroadcastReceiver;
import com.ixbeto.glideapp.model.QueuedNotificationManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * Tests share one JVM, and Robolectric keeps the app's static singletons from one test to the next. Each test
 * starts the app as a new process would have it (PhoneAppStart.startServer() calls start() first): the singletons
 * that hold the stored settings, the databases, the server session, the live connections and the queued
 * notifications, premium and ads are dropped (they are made again, for this test's application, on first use), and so are the
 * signed-in user and this launch's flags.
 */
public final class FreshProcess {
    /**
     * The class has no instances; only the static start is used.
     */
    private FreshProcess() {
    }

    public static void start() {
        // Each class must declare a static field named instance; otherwise start throws
        // IllegalStateException naming the class.
        for (Class<?> singleton : new Class<?>[]{SharedPrefsManager.class, Diablo1DatabaseHelper.class,
                ContactsDatabaseHelper.class, GlideVolleyServer.class, GlideWebSocketManager.class,
                GlideNotificationManager.class, QueuedNotificationManager.class, PremiumManager.class,
                GlobalAdsManager.class, SmsBroadcastReceiver.class}) {
            try {
                Field instance = singleton.getDeclaredField("instance");
                instance.setAccessible(true);
                Object fresh = null;
                // For these two a new instance, built through the no-argument constructor,
                // replaces the old one instead of null.
                if (singleton == QueuedNotificationManager.class || singleton == PremiumManager.class) {
                    // made when the class loads: a new, empty queue
                    Constructor<?> constructor = singleton.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    fresh = constructor.newInstance();
                }
                // The field is static, so the target object is null; a null value leaves the
                // object to be made again on first use.
                instance.set(null, fresh);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(singleton.getName(), e);
            }
        }
        // Turns the ad SDK's test no-fill setting off, so a previous test's setting doesn't carry
        // over.
        InneractiveAdManager.setNoFillForTest(false);
        try {
            // the notification service keeps the context of the application it was first loaded in
            Field context = GlideNotificationService.class.getDeclaredField("context");
            context.setAccessible(true);
            // Set before createNotificationChannels, so the channels are made through the current
            // application's context.
            context.set(null, GlideApplication.appContext);
            // GlideApplication.onCreate made the channels through the old context: made again for this application
            GlideNotificationService.createNotificationChannels();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        try {
            // Play services' client (GoogleApiManager, process-wide) runs on a thread of the previous test's process
            Field apiManager = Class.forName("com.google.android.gms.common.api.internal.GoogleApiManager").getDeclaredField("zad");
            apiManager.setAccessible(true);
            apiManager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        try {
            // the invite SMS service keeps the alarm service of the application it first ran in, and its next run
            Field alarms = GlideSmsService.class.getDeclaredField("alarmManager");
            alarms.setAccessible(true);
            alarms.set(null, null);
            Field nextRun = GlideSmsService.class.getDeclaredField("nextScheduledRunMs");
            nextRun.setAccessible(true);
            // 0 clears the stored next-run time.
            nextRun.setLong(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The signed-in user and the per-launch flags live in GlideApplication's statics, outside
        // the singleton list.
        GlideApplication.setMyUser(null);
        GlideApplication.sessionFlags.clear();
    }
}
