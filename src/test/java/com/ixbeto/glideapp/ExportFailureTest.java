/*
 * Checks the two export failures a user can hit when sharing a recorded video: a conversion that
 * fails and a clip that cannot be fetched. Ann records a 2 s clip to Bob, and the test waits for
 * the message and the stored clip. It first removes every codec, then deletes both the local copy
 * and the server copy, and shares after each step. assertReported watches the message bars shown
 * during the share. It also checks that nothing left the app, that MediaStore has no videos, and
 * that the cache holds no .mp4 files. Both cases run in one test because the recording can be made
 * only once per process.
 */
package com.ixbeto.glideapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import renlario.client.application.AppSettings;
import renlario.client.application.Utils;

/**
 * The failures FVMExportManager reports: the user sees the failure's message, and nothing is saved or shared. (One
 * recording a process, so both cases share it.)
 */
@RunWith(RobolectricTestRunner.class)
public class ExportFailureTest extends ChatWithBob {

    @Test
    public void failedExportsAreReportedAndNothingIsSaved() throws Exception {
        // Recording for 2000 ms sends Ann's clip; its token comes from Bob's sync, and the test
        // waits until the server holds the whole clip.
        driver.step("record:2000", server);
        JSONObject message = awaitFromAnn("video");
        String token = message.getString("videoUrl");
        awaitStoredClip(token);

        // a phone whose encoders take no whole frame: the conversion fails
        ShadowMediaCodec.clearCodecs();
        assertReported("Failed save video");

        // the clip is neither in the phone's cache nor on the video server (the SDK's user deleted it): its fetch fails
        deleteRecursively(new File(AppSettings.storagePath + Utils.getFolderName(token)));
        // The third ';'-separated field of the token is the session id. The delete is made as the
        // SDK's user, and the server must answer error 0.
        try (InputStream in = new URL(server.sdkUrl() + "/delete?username=" + AppSettings.getInstance().username
                + "&session_id=" + token.split(";")[2]).openStream()) {
            assertEquals("{\"error\":0}", new String(in.readAllBytes()).trim());
        }
        assertReported("File not found");
    }

    /** Shares the message; its failure's message shows (however briefly), and nothing was shared or saved. */
    private void assertReported(String failure) {
        // The watcher is attached before the share, so a bar that appears and vanishes within one
        // step is still recorded.
        List<String> shown = watchMessageBars(driver.current());
        ExportTest.tapShare(driver, server);
        // The test waits up to 80 × 250 ms of driver time for the failure text.
        for (int i = 0; i < 80 && !shown.contains(failure); i++) {
            driver.waitFor(250);
        }
        assertTrue(shown + "\n" + driver.screenText(), shown.contains(failure));
        // An empty outside() list shows that nothing was handed to another app.
        assertTrue(driver.outside().isEmpty());
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        // Any .mp4 left in the app's cache directory would mean a partial export was kept.
        assertEquals(0, RuntimeEnvironment.getApplication().getCacheDir().list((dir, name) -> name.endsWith(".mp4")).length);
    }

    /**
     * The texts of the message bars (ui.Snackbar) the screen shows from now on. A bar stays 2 s of the phone's clock,
     * which the driver's steps run faster than the machine's: it may come and go within a step.
     */
    static List<String> watchMessageBars(Activity screen) {
        // Every TextView added to the screen's content frame is recorded, and removals are
        // ignored, so the list keeps every text seen. The listener replaces any hierarchy listener
        // already set on that frame.
        List<String> shown = new ArrayList<>();
        ((ViewGroup) screen.findViewById(android.R.id.content)).setOnHierarchyChangeListener(
                new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(View parent, View child) {
                        if (child instanceof TextView) {
                            shown.add(((TextView) child).getText().toString());
                        }
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {
                    }
                });
        return shown;
    }

    /**
     * Children are deleted before their folder because File.delete fails on a non-empty directory;
     * every delete is asserted.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        assertTrue(file.toString(), file.delete());
    }
}
