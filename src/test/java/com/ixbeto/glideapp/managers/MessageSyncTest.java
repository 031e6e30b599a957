/*
 * After login the app goes to the home screen, and the peer sends a message whose id is read from
 * the push the server queued; that push is never delivered. One hour of clock later the message is
 * still absent. After three more hours, four in total, the periodic user sync must have stored it.
 */
package com.ixbeto.glideapp.managers;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * MessageSyncService starts with the app (its 4-hour schedule's first call): while the app is in the background with
 * no live channel, a message Bob sends arrives with the user sync 4 hours of the phone's clock later.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageSyncTest extends AnnWithPush {
    @Test
    public void theUserSyncBringsWhatCameMeanwhileEveryFourHours() throws Exception {
        driver.steps("home", server);
        String threadId = bob.createThread(null, GlideApplication.getMyGlideId());
        bob.sendText(threadId, "Hi Ann");
        // The last pushOutbox entry is the push for this message, and its j body names the
        // messageId.
        String messageId = new JSONObject(server.pushOutbox().get(server.pushOutbox().size() - 1).data.get("j")).getString("messageId");
        // 3,600,000 ms is one hour, short of the four-hour schedule.
        driver.passClock(3600_000L);
        assertNull(Diablo1DatabaseHelper.getInstance().getMessage(messageId));

        // 1 + 3 = 4 hours, which reaches the next scheduled sync.
        driver.passClock(3 * 3600_000L);

        assertNotNull("the 4-hour user sync brought it", Diablo1DatabaseHelper.getInstance().getMessage(messageId));
    }
}
