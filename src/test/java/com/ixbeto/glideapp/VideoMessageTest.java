/*
 * Records two seconds of video in the chat that ChatWithBob sets up and waits for the message from
 * the app user. It then scans the clip the server stored and compares it with the bytes the peer
 * downloads.
 */
package com.ixbeto.glideapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import glideserver.ClipFile;

/** Recording a video message in the chat: the clip uploads while it is recorded, the server stores it, Bob gets it. */
@RunWith(RobolectricTestRunner.class)
public class VideoMessageTest extends ChatWithBob {

    @Test
    public void recordedVideoMessageIsStoredAndBobGetsIt() throws Exception {
        driver.step("record:2000", server);

        JSONObject message = awaitFromAnn("video");
        byte[] clip = awaitStoredClip(message.getString("videoUrl"));
        ClipFile.Counts counts = ClipFile.scan(clip);
        // From a 2000 ms recording it expects at least 15 packets per stream, and 1200 ms or more
        // per stream. ended must be set, so a clip cut off mid-upload fails.
        assertTrue(counts.toString(), counts.ended && counts.videoPackets >= 15 && counts.audioPackets >= 15);
        assertTrue(counts.toString(), counts.lastVideoMs >= 1200 && counts.lastAudioMs >= 1200);
        assertEquals(640, counts.width);
        // Byte-for-byte equal, so the peer downloads exactly the clip the server stored.
        assertArrayEquals(clip, bob.fetchClip(message.getString("videoUrl")));
    }
}
