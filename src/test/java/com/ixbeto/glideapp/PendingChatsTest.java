/*
 * Drives a chat request through to the chat. A peer sends a request, the app is reopened and left
 * on the notification settings screen, and a second message from that peer then arrives; clicking
 * its in-app notification must land on PendingChatsActivity with the request listed. Accept must
 * then open BroadcastActivity.
 */
package com.ixbeto.glideapp;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import glideserver.GlideServer;

/**
 * A chat request (a thread the server tags "pending" for the user) shows in PendingChatsActivity as its openers
 * show it: the in-app notification of a new message in that thread (here on the notification settings screen,
 * NotificationPreferencesActivity) opens the chat requests instead of the chat; Accept opens the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class PendingChatsTest {
    /**
     * The peer's phone number. The same string keys the peer, peer-request and peer-send steps, so
     * all of them act for one peer.
     */
    static final String EVE = "+12015550144";
    private GlideServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aChatRequestsNotificationOpensTheChatRequests() throws Exception {
        server = PhoneAppStart.startServer();
        AppDriver driver = new AppDriver().launch();
        // The request is sent before reopen. The later message is sent while the settings screen
        // is showing, so its notification belongs to a thread that already holds the request.
        driver.steps(FriendsTest.REGISTER + ";peer:" + EVE + "=Eve Stone;peer-request:" + EVE + "=Hey Ann, it's Eve;"
                + "reopen;wait:2000;click:Profile;click:Settings;click:settings_notifications;"
                + "peer-send:" + EVE + "=Are you there?;click:Are you there?", server);
        assertTrue(driver.screenText(), driver.awaitScreen(PendingChatsActivity.class, 20000));
        // The count of 2 is the request text plus the later message, both unread in that thread.
        assertTrue(driver.screenText(), driver.awaitText("Eve Stone\n2 new messages\nDecline\nAccept", 20000));

        driver.steps("click:Accept", server);
        assertTrue(driver.screenText(), driver.awaitScreen(BroadcastActivity.class, 20000));
    }
}
