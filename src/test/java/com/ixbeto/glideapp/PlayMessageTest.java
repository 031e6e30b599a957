package com.ixbeto.glideapp;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicLong;

import glideserver.ClipFile;

/**
 * A video message Bob sends reaches the open chat; tapping it plays it, all of its sound to the speaker. Bob's voice
 * message before it is played first, so the player lets go of an audio row when it changes clips.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayMessageTest extends ChatWithBob {

    @Test
    public void receivedVideoMessagePlaysItsSound() throws Exception {
        AtomicLong played = new AtomicLong();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        sendAndPlay("peer-send-audio:" + BOB, played);
        played.set(0);
        sendAndPlay("peer-send-video:" + BOB, played);
    }

    /** Bob sends the message; tapping it plays all of its clip's sound. */
    private void sendAndPlay(String send, AtomicLong played) throws Exception {
        driver.step(send, server);
        driver.waitFor(1500);
        JSONArray messages = bob.userSync().getJSONArray("messages");
        ClipFile.Counts clip = ClipFile.scan(server.storedClip(messages.getJSONObject(messages.length() - 1).getString("videoUrl")));

        driver.step("play", server);
        for (int i = 0; i < 60 && played.get() < clip.audioBytes; i++) {
            driver.waitFor(250);
        }
        assertEquals(clip.audioBytes, played.get());
    }
}
