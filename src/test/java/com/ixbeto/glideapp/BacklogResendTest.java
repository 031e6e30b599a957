/*
 * Checks that a message sent while the phone is offline is kept as unsent and is delivered once
 * the network returns, starting from the chat that ChatWithBob opens. The test switches the driver
 * offline, builds a text message by hand and sends it through VideoMsgSender. It then checks the
 * database's unsent-messages query and Bob's server sync before switching back online. The order
 * matters: the offline step must come before the send, and the online step only after the offline
 * checks.
 */
package com.ixbeto.glideapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.managers.VideoMsgSender;
import com.ixbeto.glideapp.model.GlideMessage;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/**
 * A message whose send can't reach the server (the phone has no network) stays unsent; BacklogService resends it once
 * the network is back.
 */
@RunWith(RobolectricTestRunner.class)
public class BacklogResendTest extends ChatWithBob {

    /** A send that can't reach the server leaves the message to BacklogService, which resends it when online. */
    @Test
    public void backlogResendsWhatFailedForNoNetwork() throws Exception {
        driver.step("offline", server);
        GlideMessage message = new GlideMessage();
        message.setMessageId(UUID.randomUUID().toString());
        message.setType("text");
        message.setContent("sent on the train");
        message.setThreadIdOfParent(threadId());
        message.setGlideIdOfAuthor(GlideApplication.getMyGlideId());
        message.setDateCreatedMs(SystemInfo.getCurrentTime());
        VideoMsgSender.getInstance().sendMessage(message, null);
        // The 6 s wait on the driver's clock lets the send attempt run and give up before the
        // unsent rows are counted.
        driver.waitFor(6000);

        // Exactly one unsent row means the hand-built message, and nothing else, is waiting for a
        // resend.
        assertEquals(1, Diablo1DatabaseHelper.getInstance().getUnsentMessagesQuery().list().size());
        assertFalse(bobHas("text", "sent on the train"));

        driver.step("online", server);
        // awaitFromAnn returns the first text in Bob's sync whose sender is not Bob, so Bob's own
        // "hello Ann" from the setup never matches here.
        assertEquals("sent on the train", awaitFromAnn("text").getString("content"));
        // After delivery the unsent query must be empty, so the resent message is no longer
        // counted.
        assertEquals(0, Diablo1DatabaseHelper.getInstance().getUnsentMessagesQuery().list().size());
    }

    private String threadId() {
        // Valid only while the current screen is BroadcastActivity, which ChatWithBob's setup
        // asserts before each test.
        return ((BroadcastActivity) driver.current()).getThreadInfo().threadId;
    }

    /**
     * The first argument is the type and the optional second is the content. With one argument any
     * content matches, so bobHas("text") is true for any text in Bob's sync.
     */
    private boolean bobHas(String... typeAndContent) throws Exception {
        JSONArray messages = bob.userSync().getJSONArray("messages");
        for (int m = 0; m < messages.length(); m++) {
            if (typeAndContent[0].equals(messages.getJSONObject(m).optString("type"))
                    && (typeAndContent.length == 1 || typeAndContent[1].equals(messages.getJSONObject(m).optString("content")))) {
                return true;
            }
        }
        return false;
    }
}
