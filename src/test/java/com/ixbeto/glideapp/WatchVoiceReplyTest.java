/*
 * Sets up the same phone, Ann, Bob and watch as WatchTest, with the watch's clock shadow, then
 * records a voice reply on the watch and checks that Bob receives it as Ann's audio message whose
 * stored clip lasts as long as the recording. The check reads Bob's synced messages until one of
 * type audio from Ann appears, then scans its stored clip.
 */
package com.ixbeto.glideapp;

import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import glideserver.ClipFile;
import glideserver.GlideClient;
import glideserver.GlideServer;

/**
 * WatchTest's phone and watch, the phone with the watch's clock (devices.ShadowWatchClock), as WatchAppStart's: its
 * channel waits for the watch's stream as long as it says (Robolectric's clock lets that wait pass at once).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneWithWatch.class, shadows = devices.ShadowWatchClock.class)
public class WatchVoiceReplyTest {
    private GlideServer server;
    private AppDriver phone;
    private PairedWatch watch;
    private GlideClient bob;

    @Before
    public void start() throws Exception {
        server = PhoneAppStart.startServer();
        phone = new AppDriver().launch().steps(FriendsTest.REGISTER, server);
        bob = phone.peer(server, "+12015550188", "Bob Smith");
        phone.steps("peer-send:+12015550188=Hi Ann, it's Bob", server);
        watch = PairedWatch.start(phone);
    }

    @After
    public void stop() {
        watch.stop(phone);
        server.stop();
    }

    /**
     * A voice reply recorded on the watch from the notification of Bob's next message ("Send live audio" opens
     * AudioRecordingScreen; it records after the microphone permission, from its next start; the user speaks
     * for 3 s of the watch's clock and taps stop) streams into the phone's clip (postfvm), which the phone uploads and
     * sends as Ann's voice message: Bob gets it, its stored clip as long as the recording ran, not the SDK's longest.
     */
    @Test
    public void voiceReplyFromTheWatchReachesThePeer() throws Exception {
        watch.step("expect:Bob Smith (1)", phone);
        watch.step("home", phone);
        phone.steps("peer-send:+12015550188=Are you there?", server);
        // The first "Send live audio" asks for the microphone; after "allow" the screen is left
        // and opened again so recording starts, then 3000 ms of speech, stop, and a wait until the
        // recording screen closes.
        for (String step : new String[] {"notification-action:Are you there?>Send live audio", "allow", "home",
                "notification-action:Are you there?>Send live audio", "speak:3000", "click:StopButton", "gone:[AudioRecordingScreen]"}) {
            watch.step(step, phone);
        }
        String annId = server.glideIdOfPhone("+12015550123");
        byte[] clip = null;
        // Polls at most 120 times, 250 ms apart, keeping the last audio message from Ann found in
        // each sync.
        for (int i = 0; i < 120 && clip == null; i++) {
            phone.waitFor(250);
            JSONArray messages = bob.userSync().getJSONArray("messages");
            for (int m = 0; m < messages.length(); m++) {
                JSONObject message = messages.getJSONObject(m);
                if ("audio".equals(message.optString("type")) && annId.equals(message.optString("senderId"))) {
                    // The clip is fetched from the server by the message's videoUrl, the field
                    // used for voice clips too.
                    clip = server.storedClip(message.optString("videoUrl"));
                }
            }
        }
        assertTrue("Bob got no stored voice message of Ann's", clip != null);
        ClipFile.Counts counts = ClipFile.scan(clip);
        // A 3 s recording must yield a finished clip whose last audio is at 3000 ms or later but
        // under 30000, so a clip that ran on to a far longer limit fails.
        assertTrue(counts.toString(), counts.ended && counts.lastAudioMs >= 3000 && counts.lastAudioMs < 30000);
    }
}
