/*
 * Checks that CacheCleanupService sorts cached clips by asking the video server whether it still
 * holds each one. Bob sends two videos; the second is then deleted on the SDK server, and both
 * tokens are registered as cached files. The job is scheduled, and the phone clock is advanced
 * until both files leave DELETE_STATE_UNKNOWN or 150 s of machine time pass. The held clip must
 * end in DELETE_STATE_STANDARD and the deleted one in DELETE_STATE_NEVER.
 */
package com.ixbeto.glideapp;

import static org.junit.Assert.assertEquals;

import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.managers.CacheCleanupService;
import com.ixbeto.glideapp.model.CachedVideoMessagesFiles;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;

/**
 * CacheCleanupService asks the video server about each cached clip of a message not yet watched: the clip the server
 * holds is marked for removal from the cache, the one its sender deleted from the server is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheCleanupTest extends ChatWithBob {

    @Test
    public void onlyClipsTheServerHoldsAreCleaned() throws Exception {
        // "back" leaves the chat before Bob sends twice, so his two videos are the last two
        // messages in his sync, older first.
        driver.steps("back;peer-send-video:" + BOB + ";peer-send-video:" + BOB, server);
        JSONArray messages = bob.userSync().getJSONArray("messages");
        String held = messages.getJSONObject(messages.length() - 2).getString("videoUrl");
        String deleted = messages.getJSONObject(messages.length() - 1).getString("videoUrl");
        awaitStoredClip(held);
        awaitStoredClip(deleted);
        // The third ';'-separated field of the token is the session id, and the delete call
        // removes the second clip on the server; reading one byte makes the request go through.
        try (InputStream in = new URL(server.sdkUrl() + "/delete?username=" + bob.glideId() + "&session_id="
                + deleted.split(";")[2]).openStream()) {
            in.read();
        }
        // Both tokens are entered as cached files so the cleanup job has rows to judge.
        Diablo1DatabaseHelper.getInstance().addCachedFiles(held);
        Diablo1DatabaseHelper.getInstance().addCachedFiles(deleted);

        CacheCleanupService.scheduleCleanup(GlideApplication.applicationContext);
        // the job's 60 s delay is counted by WorkManager on the machine's wall clock, which the phone's follows
        long end = System.currentTimeMillis() + 150000;
        while (System.currentTimeMillis() < end && (state(held) == CachedVideoMessagesFiles.DELETE_STATE_UNKNOWN
                || state(deleted) == CachedVideoMessagesFiles.DELETE_STATE_UNKNOWN)) {
            driver.passClock(2000);
        }

        assertEquals(CachedVideoMessagesFiles.DELETE_STATE_STANDARD, state(held));
        assertEquals(CachedVideoMessagesFiles.DELETE_STATE_NEVER, state(deleted));
    }

    /**
     * Reads the delete state of the cached-file row stored under this video token.
     */
    private static int state(String videoToken) {
        return Diablo1DatabaseHelper.getInstance().getCachedFiles(videoToken).getDeleteState();
    }
}
