/*
 * Runs a second JVM that plays the watch side of a test, and talks to it over a loopback control
 * socket. The constructor opens the socket on a free port and builds the child's command line from
 * this JVM's arguments and class path, plus the phone's Data Layer port and the control port. It
 * starts the child under JUnitCore with WatchApp and spawns two daemon threads: one copies the
 * child's output, and the other accepts the single control connection, publishes the writer,
 * queues "ready" and then queues each reply line. start waits for "ready", step sends a line and
 * waits for "ok", and stop sends "quit" and waits for the process to end; every wait keeps the
 * phone running through waitFor.
 */
package com.ixbeto.glideapp;

import android.content.Context;

import com.google.android.gms.wearable.DataLayer;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The watch next to the phone: the watch app (WatchApp) started as a second process, its Data Layer node joined
 * to the phone's over loopback, and a control line to hand it steps. The phone's app keeps running (its driver
 * lets its main looper and services run) while the watch works.
 */
public class PairedWatch {
    private final Process process;
    private final ServerSocket control;
    /**
     * Filled only by the reader thread and drained only by await, so replies are taken in the
     * order the watch sent them.
     */
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    /**
     * volatile because the reader thread sets it after accept and the test thread reads it; it
     * stays null until the watch connects.
     */
    private volatile PrintWriter out;

    private PairedWatch(Context phone) throws IOException {
        // Port 0 picks a free port, and the backlog is 1 because only the watch connects; the
        // socket listens only on the loopback interface.
        control = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            // Agent and heap options are not copied: the child runs without this JVM's agents and
            // gets its own 2 GB heap below.
            if (!arg.startsWith("-agentlib") && !arg.startsWith("-javaagent") && !arg.startsWith("-Xmx")) {
                command.add(arg);
            }
        }
        command.add("-Xmx2g");
        if (System.getProperty("robolectric.logging") != null) {
            command.add("-Drobolectric.logging=" + System.getProperty("robolectric.logging"));
        }
        // The child gets the phone's Data Layer port and the control port as system properties.
        command.add("-Dwearable.connect=" + DataLayer.port(phone));
        command.add("-Dwatch.control=" + control.getLocalPort());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("org.junit.runner.JUnitCore");
        command.add(WatchApp.class.getName());
        // Merges stderr into stdout, so the one echo thread drains both streams.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // the watch's output (its screens) goes to the test's output
        Thread echo = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    System.out.println(line);
                }
            } catch (IOException ignored) {
            }
        }, "PairedWatchOutput");
        echo.setDaemon(true);
        echo.start();
        Thread reader = new Thread(() -> {
            try (Socket socket = control.accept()) {
                // out is set before "ready" is queued, so once start sees "ready", step can write.
                out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
                replies.add("ready");
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    replies.add(line);
                }
            } catch (IOException e) {
                // A socket failure is queued as a reply, so the waiting caller gets its text
                // instead of a timeout.
                replies.add("error: " + e);
            }
        }, "PairedWatch");
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts the watch and waits (the phone running) until its launcher screen is up. */
    public static PairedWatch start(AppDriver phone) throws IOException {
        PairedWatch watch = new PairedWatch(RuntimeEnvironment.getApplication());
        String ready = watch.await(phone, 180);
        // Anything other than "ready" (an error line, the exit message or the timeout text) fails
        // start with that text.
        if (!"ready".equals(ready)) {
            throw new IllegalStateException("the watch app did not start: " + ready);
        }
        return watch;
    }

    /**
     * Returns the next reply, or a text saying the process ended or time ran out. The 50 ms poll
     * and the 100 ms phone wait alternate, so the phone keeps running; 120 s puts the end 120000
     * ms away.
     */
    private String await(AppDriver phone, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            try {
                String reply = replies.poll(50, TimeUnit.MILLISECONDS);
                if (reply != null) {
                    return reply;
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and leaves the loop, which then returns the timeout
                // text.
                Thread.currentThread().interrupt();
                break;
            }
            if (!process.isAlive()) {
                return "the watch process ended (" + process.exitValue() + ")";
            }
            phone.waitFor(100);
        }
        return "no answer from the watch in " + seconds + " s";
    }

    /** Plays one step on the watch (AppDriver's step words), the phone running meanwhile. */
    public void step(String step, AppDriver phone) {
        // Each step takes exactly one reply line; a reply left over from an earlier step would be
        // read here instead.
        out.println(step);
        String reply = await(phone, 120);
        if (!"ok".equals(reply)) {
            throw new AssertionError("watch step " + step + ": " + reply);
        }
    }

    /** The watch writes its screenshot and ends. */
    public void stop(AppDriver phone) {
        // out is null if the watch never connected; then only the wait and destroy follow.
        if (out != null) {
            out.println("quit");
        }
        long end = System.currentTimeMillis() + 60000;
        // Gives the watch up to 60 s to finish on its own, with the phone running meanwhile.
        // destroy then ends it if it is still alive, and closing the server socket releases the
        // port.
        while (process.isAlive() && System.currentTimeMillis() < end) {
            phone.waitFor(100);
        }
        process.destroy();
        try {
            control.close();
        } catch (IOException ignored) {
        }
    }
}
