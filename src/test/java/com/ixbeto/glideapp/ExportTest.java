package com.ixbeto.glideapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.util.List;

/**
 * A message's share button exports it to an MP4 (FVMExportManager, RenlarioSDK.convertFVM2MP4 through the
 * platform's encoders and muxer), saves it in the gallery and hands the file to the share chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportTest extends ChatWithBob {

    @Test
    public void videoMessageIsSharedAsMp4() throws Exception {
        driver.step("record:2000", server);
        awaitStoredClip(awaitFromAnn("video").getString("videoUrl"));
        Uri shared = share("video/mp4");
        // the clip's raw frames and PCM pass the encoders whole: the file holds both tracks' samples
        assertExported(shared, ".mp4", "Movies/Streamly Videos", 640 * 480);
    }

    @Test
    public void voiceMessageIsSharedAsM4a() throws Exception {
        driver.step("talk:1500", server);
        awaitStoredClip(awaitFromAnn("audio").getString("videoUrl"));
        Uri shared = share("audio/mp4");
        assertExported(shared, ".m4a", "Music/Streamly Voice Messages", 20000);
    }

    @Test
    public void failedConversionIsReportedAndNothingIsSaved() throws Exception {
        driver.step("record:2000", server);
        awaitStoredClip(awaitFromAnn("video").getString("videoUrl"));
        // a phone whose encoders take no whole frame: the conversion fails
        ShadowMediaCodec.clearCodecs();
        driver.steps("wait:1000;click:share_item_expand;click:share_item_share", server);
        assertTrue(driver.screenText(), driver.awaitText("Failed save video", 10000));
        assertTrue(driver.outside().isEmpty());
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    /** Taps the row's share control, then its share button; returns the file the chooser got. */
    private Uri share(String type) {
        driver.steps("wait:1000;click:share_item_expand;click:share_item_share", server);
        for (int i = 0; i < 40; i++) {
            List<Intent> outside = driver.outside();
            if (!outside.isEmpty()) {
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
        throw new AssertionError("nothing was shared:\n" + driver.screenText());
    }

    private void assertExported(Uri shared, String extension, String folder, long minBytes) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(shared, null, null, null, null)) {
            assertTrue(c.moveToLast());
            String name = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
            assertTrue(name, name.endsWith(extension));
            assertEquals(folder, c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)));
            File file = new File(c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
            assertTrue(file + " " + file.length(), file.length() > minBytes);
        }
    }
}
