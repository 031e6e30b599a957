/*
 * Each test starts the server, registers Ann on the phone, adds Bob as a peer who writes once,
 * then starts the watch process, so every test begins with a thread showing one unread message.
 * Watch steps go through PairedWatch with the phone driver, phone steps through AppDriver with the
 * server, and Bob's side is read through a GlideClient.
 */
package com.ixbeto.glideapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicLong;

import glideserver.ClipFile;

import glideserver.GlideClient;
import glideserver.GlideServer;

/**
 * The watch app next to the phone app (two processes joined by the Wearable Data Layer stand-in): Ann registered
 * on the phone, and Bob wrote to her before the watch starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneWithWatch.class)
public class WatchTest {
    /**
     * Step string that registers Ann on the phone, shared with FriendsTest.
     */
    private static final String ANN = FriendsTest.REGISTER;

    private GlideServer server;
    private AppDriver phone;
    private PairedWatch watch;
    private GlideClient bob;

    @Before
    public void start() throws Exception {
        server = PhoneAppStart.startServer();
        phone = new AppDriver().launch().steps(ANN, server);
        bob = phone.peer(server, "+12015550188", "Bob Smith");
        phone.steps("peer-send:+12015550188=Hi Ann, it's Bob", server);
        // The watch starts last, after Bob's first message, so its first list already shows the
        // count 1.
        watch = PairedWatch.start(phone);
    }

    @After
    public void stop() {
        // The watch is stopped before the server, using the phone driver.
        watch.stop(phone);
        server.stop();
    }

    /**
     * The list the phone holds (fetchAllThreads, /threadList) with its unread count, and a new message; the
     * conversation opened from the list shows its messages.
     */
    @Test
    public void watchListsThePhonesThreadsAndTheirNewMessages() {
        watch.step("expect:Bob Smith (1)", phone);
        phone.steps("peer-send:+12015550188=Are you there?", server);
        // A second message from Bob raises the unread count to 2, and the list on the watch must
        // follow.
        watch.step("expect:Bob Smith (2)", phone);
        watch.step("click:Bob Smith (2)", phone);
        watch.step("expect:Are you there?", phone);
    }

    /**
     * Away from the watch app, Bob's next message comes as a watch notification (/notification/ item); its reply
     * action's text (here one of its canned choices, reply_choices) goes to the phone (sendTextMessage/), which sends
     * it to Bob as Ann's message.
     */
    @Test
    public void textReplyFromTheWatchReachesThePeer() throws Exception {
        watch.step("expect:Bob Smith (1)", phone);
        // Leaving the watch app makes Bob's next message arrive as a notification that reply: can
        // answer.
        watch.step("home", phone);
        phone.steps("peer-send:+12015550188=Are you there?", server);
        watch.step("reply:Thanks!", phone);
        assertBobReceives("Thanks!");
    }

    /**
     * A video message tapped in the conversation plays on the watch, streamed by the phone's HandheldChannel
     * over a channel; the watch has no speaker, so its sound plays on the phone, all of it.
     */
    @Test
    public void videoMessagePlaysOnTheWatchThroughThePhone() throws Exception {
        AtomicLong played = new AtomicLong();
        // Sums the bytes written to every AudioTrack in this process, which is the phone's, where
        // the sound plays.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        phone.steps("peer-send-video:+12015550188", server);
        JSONArray messages = bob.userSync().getJSONArray("messages");
        // Bob's own last synced message is the video he just sent; its clip's audio byte count is
        // what the phone should play.
        ClipFile.Counts clip = ClipFile.scan(server.storedClip(messages.getJSONObject(messages.length() - 1).getString("videoUrl")));
        watch.step("expect:Bob Smith (2)", phone);
        watch.step("click:Bob Smith (2)", phone);
        watch.step("tap:Bob Smith", phone);
        // Waits up to 120 × 250 ms = 30 s of phone time, stopping as soon as all audio bytes are
        // played.
        for (int i = 0; i < 120 && played.get() < clip.audioBytes; i++) {
            phone.waitFor(250);
        }
        // Exactly equal: all of the clip's audio is played, and no more.
        assertEquals(clip.audioBytes, played.get());
    }

    /**
     * Bob's picture tapped in the conversation opens IncomingPictureScreen, which shows it: the phone, asked for
     * it (fetchThumbnail/), loads it into its cache at the asked size and sends it.
     */
    @Test
    public void pictureMessageShowsOnTheWatch() {
        phone.steps("peer-send-picture:+12015550188", server);
        watch.step("expect:Bob Smith (2)", phone);
        watch.step("click:Bob Smith (2)", phone);
        watch.step("tap:Bob Smith", phone);
        watch.step("expect:[IncomingPictureScreen]", phone);
        // The picture has arrived once the loading text is gone.
        watch.step("gone:Loading", phone);
    }

    /** Bob's thread with Ann shows text (20 s at most). */
    private void assertBobReceives(String text) throws Exception {
        // Bob opens his thread with Ann by her glide id to read its history.
        String thread = bob.createThread(null, server.glideIdOfPhone("+12015550123"));
        String history = "";
        // Polls the history every 500 ms, letting the phone run meanwhile, until it contains the
        // text or 20 s of wall time pass; the final assertion prints the last history on failure.
        for (long end = System.currentTimeMillis() + 20000; !history.contains(text) && System.currentTimeMillis() < end; ) {
            phone.waitFor(500);
            history = bob.post("/thread/history", "threadId", thread).toString();
        }
        assertTrue(history, history.contains(text));
    }
}
