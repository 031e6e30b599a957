/*
 * Records a video message and a voice message offline, checks that the peer's sync holds no video
 * or audio message yet, then goes online. It checks that both messages arrive and that their
 * stored clips' last timestamps reach the given thresholds.
 */
package com.ixbeto.glideapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import glideserver.ClipFile;

/**
 * Video and voice messages recorded with no network: the SDK keeps their clips, uploads them once the network is
 * back (a saved clip opened again keeps its timestamps), and Bob gets both messages.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineRecordingTest extends ChatWithBob {

    @Test
    public void messagesRecordedOfflineReachBobWhenOnline() throws Exception {
        // Records 2000 ms of video, waits, talks for 1500 ms and waits again, all while offline.
        driver.steps("offline;record:2000;wait:2000;talk:1500;wait:3000", server);
        JSONArray messages = bob.userSync().getJSONArray("messages");
        for (int m = 0; m < messages.length(); m++) {
            // Fails on any message whose type is exactly video or audio; other types are allowed.
            assertFalse(messages.getJSONObject(m).toString(), messages.getJSONObject(m).optString("type").matches("video|audio"));
        }

        driver.step("online", server);
        // The thresholds sit below the recorded lengths (1200 of 2000 ms, 900 of 1500 ms), leaving
        // a margin while still requiring most of each clip's time span.
        assertTrue(ClipFile.scan(awaitStoredClip(awaitFromAnn("video").getString("videoUrl"))).lastVideoMs >= 1200);
        assertTrue(ClipFile.scan(awaitStoredClip(awaitFromAnn("audio").getString("videoUrl"))).lastAudioMs >= 900);
    }
}
