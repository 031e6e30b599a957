/*
 * Counts every byte written to Robolectric's audio tracks and checks playback against the audio
 * byte count of the clip the server stored. The voice message is played first and the counter is
 * then reset, so the video's total holds only bytes written after it was tapped. The row's
 * thumbnail is checked against the stored clip's width and its pixel colours.
 */
package com.ixbeto.glideapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicLong;

import glideserver.ClipFile;

/**
 * A video message Bob sends reaches the open chat with its thumbnail (the clip's first frame); tapping it plays it,
 * all of its sound to the speaker. Bob's voice message before it is played first, so the player lets go of an audio
 * row when it changes clips.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayMessageTest extends ChatWithBob {

    @Test
    public void receivedVideoMessagePlaysItsSound() throws Exception {
        AtomicLong played = new AtomicLong();
        // One listener for all tracks, summing each buffer's length, so the count spans both clips
        // until it is reset.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        play(receive("peer-send-audio:" + BOB), played);
        played.set(0);
        ClipFile.Counts video = receive("peer-send-video:" + BOB);

        // the row's thumbnail is the first frame: the clip's size, its bright and dark bars
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) driver.find("preview_image")).getDrawable()).getBitmap();
        assertEquals(video.width, thumbnail.getWidth());
        // Pixel (10,10) must be more than 80 greener than pixel (50,10), i.e. a bright bar left of
        // a dark one.
        assertTrue(Color.green(thumbnail.getPixel(10, 10)) - Color.green(thumbnail.getPixel(50, 10)) > 80);
        play(video, played);
    }

    /** Bob sends the message; the clip the server stored. */
    private ClipFile.Counts receive(String send) throws Exception {
        driver.step(send, server);
        driver.waitFor(1500);
        JSONArray messages = bob.userSync().getJSONArray("messages");
        // The newest message in the sync is the one just sent. Its videoUrl keys the server's
        // stored copy, which ClipFile.scan measures.
        return ClipFile.scan(server.storedClip(messages.getJSONObject(messages.length() - 1).getString("videoUrl")));
    }

    /** Tapping the newest message plays all of its clip's sound. */
    private void play(ClipFile.Counts clip, AtomicLong played) {
        driver.step("play", server);
        // Polls for up to 60 × 250 ms = 15 s, stopping as soon as the count reaches the clip's.
        // assertEquals also fails if more was played than the clip holds.
        for (int i = 0; i < 60 && played.get() < clip.audioBytes; i++) {
            driver.waitFor(250);
        }
        assertEquals(clip.audioBytes, played.get());
    }
}
