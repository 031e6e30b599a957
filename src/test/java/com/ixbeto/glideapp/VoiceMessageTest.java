/*
 * Runs a talk step in the Bob chat and reads back the stored clip of Ann's audio message to check
 * it holds sound only, then checks the controls shown on its row in the history list.
 */
package com.ixbeto.glideapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import glideserver.ClipFile;

/**
 * Holding the talk button records a voice message: the server stores its sound only, and Bob gets it. Its row shows
 * the play button and no queuing clock.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceMessageTest extends ChatWithBob {

    @Test
    public void voiceMessageIsStoredAsSound() throws Exception {
        driver.step("talk:1500", server);

        JSONObject message = awaitFromAnn("audio");
        ClipFile.Counts counts = ClipFile.scan(awaitStoredClip(message.getString("videoUrl")));
        // The clip must be finished and carry real sound: at least 10 audio packets, the last one
        // at 900 ms or later; the counts' text is the failure message.
        assertTrue(counts.toString(), counts.ended && counts.audioPackets >= 10 && counts.lastAudioMs >= 900);
        // No video packets at all, since a voice message stores sound only.
        assertEquals(0, counts.videoPackets);

        ViewGroup list = (ViewGroup) driver.find("history_list");
        View row = null;
        // Keeps the last child that has a status icon, so the lowest such row wins; if no row has
        // one, row stays null and the next line fails with a NullPointerException.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.status_icon) != null) {
                row = list.getChildAt(i);
            }
        }
        assertTrue(row.findViewById(R.id.video_play_button).isShown());
        assertFalse(row.findViewById(R.id.status_icon).isShown());
    }
}
