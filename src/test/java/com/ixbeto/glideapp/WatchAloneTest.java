/*
 * Runs the watch app alone under WatchTestRunner with no phone connected. A text reply activity
 * must report failure instead of sending. Phone answers are fed straight to
 * WearDataListenerService.onMessageReceived as stub events, and the test then reads the singletons
 * they should change: ServerClock for the time answer, ThumbnailCache and AppSettings for the
 * avatar answer.
 */
package com.ixbeto.glideapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.wearable.activity.ConfirmationActivity;

import com.google.android.gms.wearable.MessageEvent;
import com.ixbeto.glideapp.model.AppSettings;
import com.ixbeto.glideapp.model.GlideConnection;
import com.ixbeto.glideapp.model.ServerClock;
import com.ixbeto.glideapp.model.ThumbnailCache;
import com.ixbeto.glideapp.model.WearDataListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** The watch app with no phone in reach, and how it reads the phone's answers (message paths). */
@RunWith(WatchTestRunner.class)
@Config(qualifiers = "w240dp-h240dp-round-watch-hdpi")
public class WatchAloneTest {

    /**
     * Builds a minimal MessageEvent that always reports node "phone" and request id 1, so only
     * path and bytes vary between answers.
     */
    private static MessageEvent message(String path, byte[] data) {
        return new MessageEvent() {
            @Override
            public String getPath() {
                return path;
            }

            @Override
            public byte[] getData() {
                return data;
            }

            @Override
            public String getSourceNodeId() {
                return "phone";
            }

            @Override
            public int getRequestId() {
                return 1;
            }
        };
    }

    /** Without the phone a text reply isn't sent: the confirmation says it failed. */
    @Test
    public void textReplyWithoutThePhoneFails() {
        assertTrue(!GlideConnection.getInstance().isConnected());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReplyWithTextActivity.class)
                .putExtra("extra_thread_id", "t1").putExtra("extra_text_to_send", "On my way");
        // Creating the activity is enough to attempt the send; the test passes no confirmation
        // extras, so the ones read next were put on the activity's intent by the app itself.
        ReplyWithTextActivity activity = Robolectric.buildActivity(ReplyWithTextActivity.class, intent).create().get();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_sending_failed),
                activity.getIntent().getStringExtra(ConfirmationActivity.EXTRA_MESSAGE));
        assertEquals(ConfirmationActivity.FAILURE_ANIMATION, activity.getIntent().getIntExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, -1));
        // While disconnected, sendMessage returns null rather than a pending send.
        assertNull(GlideConnection.getInstance().sendMessage("sendTextMessage/t1", null, null));
    }

    /**
     * The phone's answers: "reqSntpSyncTime/OFFSET" with the phone's clock as text, and "fetchAvatar/ID" with the
     * picture's bytes, which lands in the thumbnail cache under the id and lets the id be asked for again.
     */
    @Test
    public void phoneAnswersAreReadFromTheirPaths() {
        WearDataListenerService service = Robolectric.buildService(WearDataListenerService.class).create().get();
        // The phone's clock is set 60 s ahead of this process, so a reading that ignored the
        // answer would be far off.
        long phoneClock = System.currentTimeMillis() + 60000;
        service.onMessageReceived(message("reqSntpSyncTime/1500", Long.toString(phoneClock).getBytes(StandardCharsets.UTF_8)));
        long serverTime = ServerClock.getInstance().getServerTime();
        // The path's suffix is added to the phone's time: with now at T the answer says T+60000,
        // so the server time must be within 1 s of T+61500.
        assertTrue(serverTime + " vs " + phoneClock, Math.abs(serverTime - (phoneClock + 1500)) < 1000);

        // An unexpired entry, 20 s ahead, is put in for the url before its picture arrives.
        AppSettings.getInstance().expiryTimes.put("http://a/b.jpg", System.currentTimeMillis() + 20000);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real 8x8 JPEG, so the bytes can be decoded into a bitmap.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        service.onMessageReceived(message("fetchAvatar/http://a/b.jpg", jpeg.toByteArray()));
        assertNotNull(ThumbnailCache.getInstance().getBitmap("http://a/b.jpg", 0));
        // After the picture lands, shouldFetch reports true for the url despite the entry set
        // above.
        assertTrue(AppSettings.getInstance().shouldFetch("http://a/b.jpg"));
    }
}
