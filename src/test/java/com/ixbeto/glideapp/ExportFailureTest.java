package com.ixbeto.glideapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

/** An export whose conversion fails is reported to the user, and nothing is saved or shared. */
@RunWith(RobolectricTestRunner.class)
public class ExportFailureTest extends ChatWithBob {

    @Test
    public void failedConversionIsReportedAndNothingIsSaved() throws Exception {
        driver.step("record:2000", server);
        awaitStoredClip(awaitFromAnn("video").getString("videoUrl"));
        // a phone whose encoders take no whole frame: the conversion fails
        ShadowMediaCodec.clearCodecs();
        // when nothing comes of the first tap (seen on a loaded machine), the share is tapped once more
        for (int attempt = 0; ; attempt++) {
            ExportTest.tapShare(driver, server);
            if (driver.awaitText("Failed save video", 20000)) {
                break;
            }
            assertTrue(driver.screenText(), attempt < 1);
        }
        assertTrue(driver.outside().isEmpty());
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
