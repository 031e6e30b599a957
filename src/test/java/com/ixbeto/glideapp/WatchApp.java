/*
 * Drives the watch app from one test method, either playing a list of steps from a system property
 * or taking steps one line at a time from a controlling process over a loopback socket. start sets
 * up the fake devices and launches the app; step reads a step's prefix and either waits on the
 * screen text, moves the clock, answers a notification through reply, or hands it to AppDriver. In
 * control mode a reader thread fills a queue while the main thread keeps the app running between
 * steps and sends one answer line per step.
 */
package com.ixbeto.glideapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The watch app's process: WearMainApp from the watch's manifest on a round 240dp watch screen with a microphone, its
 * launcher ThreadListActivity, then the steps it is given, printing the screen after each and writing target/watch-app.png
 * at the end. Alone (mvn -q test -Dtest=WatchApp) it plays -Dsteps with no phone in reach; WatchAppStart starts it
 * as a second process joined to the phone's (system property wearable.connect), and hands it steps over a loopback
 * line (watch.control=PORT): one step a line, answered with "ok" or "error: ..." once the watch is quiet again.
 */
@RunWith(WatchTestRunner.class)
@Config(qualifiers = "w240dp-h240dp-round-watch-hdpi", shadows = devices.ShadowWatchClock.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchApp {
    @Test
    public void start() throws Exception {
        // the watch's storage, and its network: its Bluetooth link to the phone (no Wi-Fi of its own)
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_BLUETOOTH, 0, true, NetworkInfo.State.CONNECTED));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // its microphone, and its display, which draws a frame when its clock comes to it (an endless animation, such
        // as the recording screen's pulsing stop button, would otherwise push the clock on a frame at a time, as fast
        // as frames draw, and the microphone's recording with it)
        devices.Microphone.install();
        ShadowChoreographer.setPaused(true);
        AppDriver driver = new AppDriver().launch();
        System.out.println("== watch screen\n" + driver.screenText());
        // With watch.control unset, steps come from the steps property; otherwise they come over
        // the control socket until it closes.
        String control = System.getProperty("watch.control");
        if (control == null) {
            // Steps are split on ';', trimmed, and empty ones dropped: "a; ;b" plays a then b.
            for (String step : System.getProperty("steps", "").split(";")) {
                if (!step.trim().isEmpty()) {
                    step(driver, step.trim());
                }
            }
            System.out.println("== watch screen\n" + driver.screenText());
        } else {
            // The watch connects to the given port as a client; the controlling process is the one
            // listening.
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(control))) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                // Autoflush is on, so each answer line reaches the controller when println
                // returns.
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
                BlockingQueue<String> steps = new LinkedBlockingQueue<>();
                // Reading runs on its own thread so the main thread never blocks on the socket and
                // can keep the looper turning; end of stream and a read error both add "quit" to
                // end the loop.
                Thread reader = new Thread(() -> {
                    try {
                        String line;
                        while ((line = in.readLine()) != null) {
                            steps.add(line);
                        }
                    } catch (IOException ignored) {
                    }
                    steps.add("quit");
                }, "WatchControl");
                // Daemon, so a reader still blocked on the socket cannot keep the JVM alive.
                reader.setDaemon(true);
                reader.start();
                // between steps the watch keeps running (its main looper and services), as a watch does
                String step;
                // Waits at most 50 ms for a step; a "quit" line sent by the controller ends the
                // loop just as end of stream does.
                while (!"quit".equals(step = steps.poll(50, TimeUnit.MILLISECONDS))) {
                    // No step yet: let the watch run 100 ms before looking again.
                    if (step == null) {
                        driver.waitFor(100);
                        continue;
                    }
                    try {
                        step(driver, step);
                        System.out.println("== watch after " + step + "\n" + driver.screenText());
                        out.println("ok");
                    } catch (RuntimeException | AssertionError e) {
                        // String.valueOf turns a null message into "null", and newlines become
                        // spaces, so every answer is a single line.
                        out.println("error: " + String.valueOf(e.getMessage()).replace('\n', ' '));
                    }
                }
            }
        }
        // Both modes end with a screenshot of the screen as it stands.
        File png = driver.screenshot(new File("target/watch-app.png"));
        System.out.println("== watch screenshot " + png.getAbsolutePath());
    }

    /**
     * The watch's steps: AppDriver's, "expect:TEXT" (the watch runs until its screen shows TEXT, 20 s at most),
     * "gone:TEXT" (until its screen no longer shows TEXT) and "speak:MS" (the user speaks to the watch for MS of its
     * clock, the screen staying as it is).
     */
    private static void step(AppDriver driver, String step) {
        // The wait is measured in wall time, 20 s, checking the screen every 200 ms and letting
        // the watch run between checks.
        if (step.startsWith("expect:") || step.startsWith("gone:")) {
            boolean shown = step.startsWith("expect:");
            String text = step.substring(step.indexOf(':') + 1);
            long end = System.currentTimeMillis() + 20000;
            // shown is true for expect:, so it waits until the text appears; for gone: it waits
            // until contains turns false.
            while (driver.screenText().contains(text) != shown) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the watch " + (shown ? "does not show '" : "still shows '") + text + "': " + driver.screenText());
                }
                driver.waitFor(200);
            }
        } else if (step.startsWith("speak:")) {
            // Index 6 skips "speak:"; the clock moves on by the given ms with no input to the
            // screen.
            driver.passTime(Long.parseLong(step.substring(6)));
        } else if (step.startsWith("reply:")) {
            // reply: is handled here rather than by AppDriver.
            reply(driver, step.substring(6));
        } else {
            // Any other step goes to AppDriver with a null server, as this process starts none.
            driver.step(step, null);
        }
    }

    /**
     * The user answers the newest notification with its reply action (its remote input: a canned choice or what
     * the user said), as the watch's notification stream hands the answer to the action's intent.
     */
    private static void reply(AppDriver driver, String text) {
        Context app = RuntimeEnvironment.getApplication();
        List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Walks the list from its end and answers with the first action found that has a remote
        // input; notifications without one are skipped.
        for (int n = notifications.size() - 1; n >= 0; n--) {
            Notification.Action[] actions = notifications.get(n).actions;
            for (int i = 0; actions != null && i < actions.length; i++) {
                RemoteInput[] inputs = actions[i].getRemoteInputs();
                if (inputs != null && inputs.length > 0) {
                    Intent answer = new Intent();
                    Bundle results = new Bundle();
                    // The text goes under the first remote input's key only; other inputs of the
                    // same action get nothing.
                    results.putCharSequence(inputs[0].getResultKey(), text);
                    // Packs the results into the answer intent in the form
                    // RemoteInput.getResultsFromIntent reads back.
                    RemoteInput.addResultsToIntent(inputs, answer, results);
                    try {
                        // The answer intent is filled into the action's pending intent as it is
                        // sent.
                        actions[i].actionIntent.send(app, 0, answer);
                    } catch (PendingIntent.CanceledException e) {
                        // A canceled intent becomes a RuntimeException, so the control loop
                        // reports it as an error answer.
                        throw new IllegalStateException(e);
                    }
                    // Lets the watch finish handling the reply before the step is answered.
                    driver.settle();
                    return;
                }
            }
        }
        // Reached when no notification has an action with a remote input, including when there are
        // no notifications.
        throw new AssertionError("no notification to reply to on the watch");
    }
}
