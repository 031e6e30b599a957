/*
 * Drives a recorded video message through the share flow and checks the file exported to the
 * gallery. The test records a clip and waits for the sent message and its stored clip through
 * inherited helpers. share then taps the row's controls through openShareMenu and tapShare, and
 * polls the driver's outgoing intents for a chooser that wraps an ACTION_SEND of the expected MIME
 * type. assertExported queries the returned URI and compares the entry's display name, folder,
 * pending flag and size on disk with the message's stored timestamp and a minimum. The helpers are
 * static so other tests can reuse them with their own driver and server.
 */
package com.ixbeto.glideapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import glideserver.GlideServer;

/**
 * A message's share button exports it to an MP4 (FVMExportManager, RenlarioSDK.convertFVM2MP4 through the
 * platform's encoders and muxer), saves it in the gallery and hands the file to the share chooser. (One test a
 * class: a second recording in the same process doesn't go out.)
 */
@RunWith(RobolectricTestRunner.class)
public class ExportTest extends ChatWithBob {

    @Test
    public void videoMessageIsSharedAsMp4() throws Exception {
        // Records for 2000 ms. The message is then awaited by its "video" type, and its videoUrl
        // is used to wait until the server holds the clip, so sharing starts only once the media
        // link exists.
        driver.step("record:2000", server);
        JSONObject message = awaitFromAnn("video");
        awaitStoredClip(message.getString("videoUrl"));
        Uri shared = share(driver, server, "video/mp4");
        // the clip's raw frames and PCM pass the encoders whole: the file holds both tracks' samples
        assertExported(shared, message, ".mp4", "Movies/Streamly Videos", 640 * 480);
    }

    /** Taps the row's share control, then its share button; returns the file the chooser got. */
    static Uri share(AppDriver driver, GlideServer server, String type) {
        tapShare(driver, server);
        // Polls up to 40 times with 250 ms waits, about 10 s in all, because the export runs
        // before the chooser is sent.
        for (int i = 0; i < 40; i++) {
            List<Intent> outside = driver.outside();
            if (!outside.isEmpty()) {
                // Takes the last outgoing intent, so earlier ones from the same run don't match.
                // It must be a chooser whose inner intent is a SEND of the given type carrying the
                // file in EXTRA_STREAM.
                Intent chooser = outside.get(outside.size() - 1);
                assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
                Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(Intent.ACTION_SEND, send.getAction());
                assertEquals(type, send.getType());
                Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
                assertNotNull(stream);
                return stream;
            }
            driver.waitFor(250);
        }
        // Attaches the screen text, so a failed export shows what the app displayed instead.
        throw new AssertionError("nothing was shared:\n" + driver.screenText());
    }

    /** Taps the row's share control (shown once the message has its media link), its share button, then "Share". */
    static void tapShare(AppDriver driver, GlideServer server) {
        openShareMenu(driver, server);
        driver.step("click:Share", server);
    }

    /** Taps the row's share control, then its share button: the share menu (HistoryQuickAction) opens. */
    static void openShareMenu(AppDriver driver, GlideServer server) {
        // Retries the expand click when it fails, for attempts 0 to 3 (four in all), and rethrows
        // the fourth failure's AssertionError.
        for (int i = 0; ; i++) {
            try {
                driver.step("click:share_item_expand", server);
                break;
            } catch (AssertionError e) {
                if (i == 3) {
                    throw e;
                }
            }
        }
        driver.step("click:share_item_share", server);
    }

    /** The gallery's entry is named after the time the message was made, to the minute: FOLDER/yyyy-MM-dd HH-mm.EXT. */
    static void assertExported(Uri shared, JSONObject message, String extension, String folder, long minBytes)
            throws Exception {
        // Builds the expected name from the timestamp stored in the app's database under the
        // message's id.
        long made = Diablo1DatabaseHelper.getInstance().getMessage(message.getString("messageId")).getTimestamp();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(shared, null, null, null, null)) {
            // Checks the cursor's last row; an empty cursor fails here.
            assertTrue(c.moveToLast());
            // A timestamp at 14:05:37 local time gives a name ending in "14-05.mp4": seconds are
            // dropped, and the JVM's default time zone applies.
            assertEquals(new SimpleDateFormat("yyyy-MM-dd HH-mm").format(new Date(made)) + extension,
                    c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertEquals(folder, c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            // An IS_PENDING of 0 means the entry was published, not left pending.
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)));
            File file = new File(c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
            // The size check is strict (greater than minBytes), and the failure message carries
            // the path and the length.
            assertTrue(file + " " + file.length(), file.length() > minBytes);
        }
    }
}
