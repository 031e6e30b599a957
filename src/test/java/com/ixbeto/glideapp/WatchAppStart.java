/*
 * Starts the local server and the phone app, then plays the steps property in order, routing each
 * step by its prefix to the phone or to the watch process. The watch is started lazily, so a run
 * without watch steps never spawns it.
 */
package com.ixbeto.glideapp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import glideserver.GlideServer;

/**
 * Starts the phone app (with the server replacement, on a phone paired with a watch) and the watch app (a second
 * process, see PairedWatch, at the first watch step), joined by the Wearable Data Layer stand-in, and plays
 * -Dsteps: a step "watch:STEP" on the watch, any other on the phone (see README). Writes target/phone-app.png and
 * target/watch-app.png.
 *   mvn -q test -Dtest=WatchAppStart -Dsteps="...;watch:click:Bob Smith"
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
@Config(application = PhoneWithWatch.class, shadows = devices.ShadowWatchClock.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchAppStart {
    private GlideServer server;
    private PairedWatch watch;
    private AppDriver phone;

    /**
     * Stops the watch, which needs the phone driver, before the server; both are null-checked
     * since start may fail before setting them, and the watch exists only after a watch step.
     */
    @After
    public void stop() {
        if (watch != null) {
            watch.stop(phone);
        }
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void start() throws Exception {
        server = PhoneAppStart.startServer();
        phone = new AppDriver().launch();
        System.out.println("== screen\n" + phone.screenText());
        for (String step : System.getProperty("steps", "").split(";")) {
            step = step.trim();
            if (step.startsWith("watch:")) {
                if (watch == null) {
                    watch = PairedWatch.start(phone);
                }
                // Index 6 drops the "watch:" prefix before the step goes to the watch.
                watch.step(step.substring(6), phone);
            } else if (!step.isEmpty()) {
                phone.step(step, server);
                // Each phone step's resulting screen is printed so a run can be followed step by
                // step.
                System.out.println("== after " + step + "\n" + phone.screenText());
            }
        }
        System.out.println("== screenshot " + phone.screenshot(new File("target/phone-app.png")).getAbsolutePath());
    }
}
