/*
 * Boots the app under Robolectric against a local GlideServer and replays the user steps given in
 * the steps system property. After each step it prints the screen text, notifications, intents
 * handed to other apps, toasts, on-device index entries, analytics events and SMS sent.
 * startServer is shared by the other tests: it starts the server, writes its URLs into the default
 * preferences and the video SDK's settings, and reports a validated Wi-Fi network and mounted
 * storage. It must run before AppDriver.launch so the app finds all of this at start. The
 * shown-counters keep each print to what appeared since the previous one.
 */
package com.ixbeto.glideapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.ixbeto.glideapp.Utils.Constants;
import com.appboy.Appboy;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.Indexable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import devices.Devices;
import devices.ShadowSmsDevice;
import com.facebook.FacebookSdk;

import glideserver.GlideServer;
import renlario.client.application.AppSettings;

/**
 * Starts the phone app under Robolectric as a user would: the server replacement on a loopback port, the app
 * pointed at it, the manifest's launcher activity, then the steps given in -Dsteps (see README). Prints the
 * texts of each screen and writes target/phone-app.png.
 *   mvn -q test -Dtest=PhoneAppStart [-Dsteps="type:registration_phone_input=2015550123;click:Next;sms;..."]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneAppStart {
    private GlideServer server;

    /** The server replacement started, the app pointed at it, and the device as a phone has it. */
    public static GlideServer startServer() throws Exception {
        FreshProcess.start();
        GlideServer server = GlideServer.start();
        // commit writes synchronously, unlike apply, so both URLs are stored before the caller
        // launches the app and it reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(Constants.PREF_SERVER_URL, server.baseUrl())
                .putString(Constants.PREF_REPORTS_URL, server.baseUrl() + "/reports").commit();
        ContentResolver.setMasterSyncAutomatically(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the phone's network reaches the internet (validated), as the system reports a working one
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Attaches the capabilities to whatever network is currently active, which is the network
        // the app gets back when it asks ConnectivityManager about the active one.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        // the phone's camera and microphone, and the video SDK pointed at its server (its "server_url" setting)
        Devices.install();
        // Facebook's servers are the server replacement's Facebook stand-in (Graph at graph.facebook.com:port)
        FacebookSdk.setFacebookDomain(server.facebookDomain());
        // The SDK's settings object is given its own URL from the server, and
        // saveAllSettings(true) persists it so the SDK reads the same value later.
        AppSettings.getInstance().serverUrl = server.sdkUrl();
        AppSettings.getInstance().saveAllSettings(true);
        return server;
    }

    @After
    public void stop() {
        // server stays null if startServer threw, so stop only what was started.
        if (server != null) {
            server.stop();
        }
    }

    /** The intent with its extras (and the intent a chooser carries). */
    private static String describe(Intent intent) {
        // A chooser carries its target in EXTRA_INTENT, so the recursion prints the chooser first,
        // then an indented "carrying" line for the target. An intent with no extras prints as its
        // toString alone.
        StringBuilder sb = new StringBuilder(intent.toString());
        if (intent.getExtras() != null && intent.getExtras().size() > 0) {
            sb.append(' ').append(intent.getExtras());
        }
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return inner == null ? sb.toString() : sb.append("\n   carrying ").append(describe(inner)).toString();
    }

    /**
     * How many entries of each list have already been printed; printKept starts each sublist at
     * these counts so every item prints once.
     */
    private int indexShown, appsFlyerShown, appboyShown, toastsShown;

    /**
     * Prints what the app showed or handed the stand-ins since the last print: its toasts, entries of the phone's
     * on-device search index (Firebase App Indexing) and the analytics events AppsFlyer and Appboy got.
     */
    private void printKept() {
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // Math.min keeps the sublist start in range if a list got shorter. For example, with 3
        // printed and a list now 1 long, it becomes subList(1, 1), which prints nothing instead of
        // throwing.
        for (Toast toast : toasts.subList(Math.min(toastsShown, toasts.size()), toasts.size())) {
            System.out.println("== toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        toastsShown = toasts.size();
        List<Indexable> index = FirebaseAppIndex.getInstance().indexed();
        for (Indexable item : index.subList(Math.min(indexShown, index.size()), index.size())) {
            System.out.println("== on-device index: " + item);
        }
        indexShown = index.size();
        List<String> tracked = AppsFlyerLib.trackedEvents();
        for (String event : tracked.subList(Math.min(appsFlyerShown, tracked.size()), tracked.size())) {
            System.out.println("== analytics: AppsFlyer " + event);
        }
        appsFlyerShown = tracked.size();
        List<String> logged = Appboy.getInstance(RuntimeEnvironment.getApplication()).logged();
        for (String event : logged.subList(Math.min(appboyShown, logged.size()), logged.size())) {
            System.out.println("== analytics: Appboy " + event);
        }
        appboyShown = logged.size();
    }

    @Test
    public void start() throws Exception {
        server = startServer();
        // the system grants the manifest's network access at install (a normal permission; Robolectric grants none)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        AppDriver driver = new AppDriver().launch();
        System.out.println("== screen\n" + driver.screenText());
        printKept();
        // With no property, "".split(";") yields one empty string, which the trim check skips, so
        // the run prints only the first screen and then takes the screenshot.
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            if (step.trim().isEmpty()) {
                continue;
            }
            // Sizes taken before the step, so the sublists below cover only what this step added.
            int shared = driver.outside().size();
            int texts = ShadowSmsDevice.sent().size();
            driver.step(step.trim(), server);
            System.out.println("== after " + step.trim() + "\n" + driver.screenText());
            String notifications = driver.notificationsText();
            if (!notifications.isEmpty()) {
                System.out.println("== notifications\n" + notifications);
            }
            // what the app handed to other apps (a share, the chooser, a web page)
            for (Intent intent : driver.outside().subList(shared, driver.outside().size())) {
                System.out.println("== to another app: " + describe(intent));
            }
            printKept();
            // the SMS the phone sent (its SmsManager)
            for (String sms : ShadowSmsDevice.sent().subList(texts, ShadowSmsDevice.sent().size())) {
                System.out.println("== SMS sent to " + sms);
            }
        }
        // The screenshot shows the screen after the last step, and the path printed is the one
        // screenshot returned.
        File png = driver.screenshot(new File("target/phone-app.png"));
        System.out.println("== screenshot " + png.getAbsolutePath());
    }
}
