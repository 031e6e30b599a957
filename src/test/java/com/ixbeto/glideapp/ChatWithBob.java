/*
 * Sets up the chat that the chat tests start from, driving the app the way a user would. Before
 * each test, the method starts a server, launches the app, and runs FriendsTest's registration
 * steps. It then adds Bob as a peer phone, has him send "hello Ann", and opens his row, asserting
 * that BroadcastActivity is showing. After each test the server is stopped. The helpers poll Bob's
 * sync and the server's clip store on the driver's clock, so the app keeps working while they
 * wait.
 */
package com.ixbeto.glideapp;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import glideserver.GlideClient;
import glideserver.GlideServer;

/**
 * The start of the chat tests, as a user gets there: Ann registers from the launcher, Bob (another phone) writes to
 * her, she opens the chat from her conversation list (BroadcastActivity).
 */
abstract class ChatWithBob {
    /**
     * Bob's phone number; subclasses reuse it in their own peer steps.
     */
    static final String BOB = "+12015550199";

    GlideServer server;
    GlideClient bob;
    AppDriver driver;

    @Before
    public void openChat() throws Exception {
        server = PhoneAppStart.startServer();
        driver = new AppDriver().launch();
        driver.steps(FriendsTest.REGISTER, server);
        bob = driver.peer(server, BOB, "Bob Smith");
        // The 1.5 s wait lets Bob's message reach the conversation list before his row is clicked.
        driver.steps("peer-send:" + BOB + "=hello Ann;wait:1500;click:Bob Smith", server);
        assertEquals(BroadcastActivity.class, driver.current().getClass());
    }

    @After
    public void stop() {
        // The server is null only if the setup failed before starting it, and then there is
        // nothing to stop.
        if (server != null) {
            server.stop();
        }
    }

    /** Waits (the app working meanwhile) until Bob's view of his threads holds a message of Ann's of this type. */
    JSONObject awaitFromAnn(String type) throws Exception {
        // Up to 60 rounds of 250 ms, about 15 s of driver time, before the test fails.
        for (int i = 0; i < 60; i++) {
            JSONArray messages = bob.userSync().getJSONArray("messages");
            for (int m = 0; m < messages.length(); m++) {
                JSONObject message = messages.getJSONObject(m);
                // A message counts as Ann's when its senderId is not Bob's. The first match in
                // sync order is returned, so an earlier message of the same type would win.
                if (type.equals(message.optString("type")) && !bob.glideId().equals(message.optString("senderId"))) {
                    return message;
                }
            }
            driver.waitFor(250);
        }
        throw new AssertionError("Bob got no " + type + " message");
    }

    /** Waits until the server holds the whole clip the media token names. */
    byte[] awaitStoredClip(String videoToken) {
        return awaitStoredClip(server, driver, videoToken);
    }

    /**
     * Static so that tests outside this hierarchy can poll with their own server and driver. A
     * non-null storedClip ends the wait; after 60 empty polls of 250 ms an AssertionError is
     * thrown.
     */
    static byte[] awaitStoredClip(GlideServer server, AppDriver driver, String videoToken) {
        for (int i = 0; i < 60; i++) {
            byte[] clip = server.storedClip(videoToken);
            if (clip != null) {
                return clip;
            }
            driver.waitFor(250);
        }
        throw new AssertionError("the server stored no clip for " + videoToken);
    }
}
