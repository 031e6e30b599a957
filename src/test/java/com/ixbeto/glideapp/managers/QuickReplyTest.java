/*
 * A single step string sends a first message while the app is open, goes home, sends a second
 * message, delivers its push and taps the Reply action. The chat screen must show the message
 * text, and the notification text must be empty, so both the message notification and the summary
 * were removed.
 */
package com.ixbeto.glideapp.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixbeto.glideapp.BroadcastActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A pushed message's Reply action (QuickReplyActivity) opens the chat; its notification and the summary leave. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickReplyTest extends AnnWithPush {
    @Test
    public void replyFromTheNotificationOpensTheChat() {
        // The first message creates the thread while the app is open, so the second can arrive
        // only by push.
        driver.steps("peer-send:" + BOB + "=Hi Ann;home;peer-send:" + BOB + "=Are you there?;push;"
                + "notification-action:Are you there?>Reply", server);
        assertEquals(BroadcastActivity.class, driver.current().getClass());
        assertTrue(driver.screenText(), driver.screenText().contains("Are you there?"));
        assertEquals("", driver.notificationsText());
    }
}
