/*
 * Records a voice message in the Bob chat, waits until the server has stored its clip, then shares
 * it through ExportTest's helper and checks the exported file against the message, its .m4a name
 * and its gallery folder.
 */
package com.ixbeto.glideapp;

import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A voice message's share button exports it to an .m4a (audio track only) in the gallery and shares the file. */
@RunWith(RobolectricTestRunner.class)
public class VoiceExportTest extends ChatWithBob {

    @Test
    public void voiceMessageIsSharedAsM4a() throws Exception {
        driver.step("talk:1500", server);
        JSONObject message = awaitFromAnn("audio");
        awaitStoredClip(message.getString("videoUrl"));
        Uri shared = ExportTest.share(driver, server, "audio/mp4");
        ExportTest.assertExported(shared, message, ".m4a", "Music/Streamly Voice Messages", 20000);
    }
}
