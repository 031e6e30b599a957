package com.ixbeto.glideapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The watch app's process: WearMainApp from the watch's manifest on a round 240dp watch screen, its launcher
 * ThreadListActivity, then the steps it is given, printing the screen after each and writing target/watch-app.png
 * at the end. Alone (mvn -q test -Dtest=WatchApp) it plays -Dsteps with no phone in reach; WatchAppStart starts it
 * as a second process joined to the phone's (system property wearable.connect), and hands it steps over a loopback
 * line (watch.control=PORT): one step a line, answered with "ok" or "error: ..." once the watch is quiet again.
 */
@RunWith(WatchTestRunner.class)
@Config(qualifiers = "w240dp-h240dp-round-watch-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchApp {
    @Test
    public void start() throws Exception {
        AppDriver driver = new AppDriver().launch();
        System.out.println("== watch screen\n" + driver.screenText());
        String control = System.getProperty("watch.control");
        if (control == null) {
            driver.steps(System.getProperty("steps", ""), null);
            System.out.println("== watch screen\n" + driver.screenText());
        } else {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(control))) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
                String step;
                while ((step = in.readLine()) != null && !step.equals("quit")) {
                    try {
                        driver.step(step, null);
                        System.out.println("== watch after " + step + "\n" + driver.screenText());
                        out.println("ok");
                    } catch (RuntimeException | AssertionError e) {
                        out.println("error: " + String.valueOf(e.getMessage()).replace('\n', ' '));
                    }
                }
            }
        }
        File png = driver.screenshot(new File("target/watch-app.png"));
        System.out.println("== watch screenshot " + png.getAbsolutePath());
    }
}
