package com.ixbeto.glideapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import glideserver.ClipFile;

/** Holding the talk button records a voice message: the server stores its sound only, and Bob gets it. */
@RunWith(RobolectricTestRunner.class)
public class VoiceMessageTest extends ChatWithBob {

    @Test
    public void voiceMessageIsStoredAsSound() throws Exception {
        driver.step("talk:1500", server);

        JSONObject message = awaitFromAnn("audio");
        ClipFile.Counts counts = ClipFile.scan(awaitStoredClip(message.getString("videoUrl")));
        assertTrue(counts.toString(), counts.ended && counts.audioPackets >= 10 && counts.lastAudioMs >= 900);
        assertEquals(0, counts.videoPackets);
    }
}
