package com.ixbeto.glideapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import glideserver.GlideClient;
import glideserver.GlideServer;

/**
 * The shoutout (the landing page's "Shoutout": ShoutoutPreDialog, ShoutoutFragment, MulticastService): Ann's
 * address book holds Bob and Carl, both users; the video she records goes to the friends she picks, each in their
 * one-to-one conversation with her.
 */
@RunWith(RobolectricTestRunner.class)
public class ShoutoutTest {
    static final String BOB = "+12015550188";
    static final String CARL = "+12015550177";
    static final String RECORD = "click:Next;click:Continue;click:Start;wait:2000;click:Stop";

    private GlideServer server;
    private AppDriver driver;
    private GlideClient bob;
    private GlideClient carl;

    @Before
    public void start() throws Exception {
        server = PhoneAppStart.startServer();
        driver = new AppDriver().launch();
        bob = driver.peer(server, BOB, "Bob Smith");
        carl = driver.peer(server, CARL, "Carl Diaz");
        driver.steps("type:registration_phone_input=2015550123;click:Next;click:Yes, that's right;sms;contact:Bobby=" + BOB
                + ";contact:Carl Diaz=" + CARL + ";type:edit_profile_first_name=Ann;click:Save;click:OK;click:Allow access;allow;"
                + "wait:2000;click:Shoutout", server);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theFriendPickedGetsTheVideoInTheirConversation() throws Exception {
        // the first row's action button: Bobby
        driver.steps("click:action_button;" + RECORD, server);

        JSONObject message = awaitVideo(bob);
        assertEquals(2, threadOf(bob, message).getJSONArray("users").length());
        assertArrayEquals(ChatWithBob.awaitStoredClip(server, driver, message.getString("videoUrl")), bob.fetchClip(message.getString("videoUrl")));
        driver.waitFor(1000);
        assertNull(videoOf(carl));
    }

    @Test
    public void withNobodyPickedItGoesToAllFriends() throws Exception {
        driver.steps(RECORD, server);

        assertEquals(awaitVideo(bob).getString("videoUrl"), awaitVideo(carl).getString("videoUrl"));
    }

    /** The video message from Ann in this user's threads, or null. */
    private static JSONObject videoOf(GlideClient peer) throws Exception {
        JSONArray messages = peer.userSync().getJSONArray("messages");
        for (int m = 0; m < messages.length(); m++) {
            JSONObject message = messages.getJSONObject(m);
            if ("video".equals(message.optString("type")) && !peer.glideId().equals(message.optString("senderId"))) {
                return message;
            }
        }
        return null;
    }

    private JSONObject awaitVideo(GlideClient peer) throws Exception {
        for (int i = 0; i < 60; i++) {
            JSONObject message = videoOf(peer);
            if (message != null) {
                return message;
            }
            driver.waitFor(250);
        }
        throw new AssertionError("no shoutout reached " + peer.glideId());
    }

    private static JSONObject threadOf(GlideClient peer, JSONObject message) throws Exception {
        JSONArray threads = peer.userSync().getJSONArray("threads");
        for (int t = 0; t < threads.length(); t++) {
            if (threads.getJSONObject(t).getString("threadId").equals(message.getString("threadId"))) {
                return threads.getJSONObject(t);
            }
        }
        throw new AssertionError("no thread " + message.getString("threadId"));
    }
}
