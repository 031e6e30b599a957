/*
 * Sends a picture from the gallery in the chat that ChatWithBob sets up. It waits for the picture
 * message from the app user, then downloads the thumbnail from its URL and checks the bytes.
 */
package com.ixbeto.glideapp;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;

/** A picture picked from the view finder's photos menu is confirmed, uploaded and sent; Bob's message shows it. */
@RunWith(RobolectricTestRunner.class)
public class PictureMessageTest extends ChatWithBob {

    @Test
    public void pictureFromTheGalleryIsUploadedAndSent() throws Exception {
        driver.steps("click:toggleImageView;click:photos_button;photo;click:button_send", server);

        JSONObject message = awaitFromAnn("picture");
        byte[] picture;
        try (InputStream in = new URL(message.getString("thumbnailUrl")).openStream()) {
            picture = in.readAllBytes();
        }
        // 0xFF 0xD8 opens every JPEG. Masking turns the signed bytes -1 and -40 into 255 and 216
        // for the comparison, and more than 100 bytes rules out an empty body.
        assertTrue(picture.length > 100 && (picture[0] & 0xFF) == 0xFF && (picture[1] & 0xFF) == 0xD8);
    }
}
