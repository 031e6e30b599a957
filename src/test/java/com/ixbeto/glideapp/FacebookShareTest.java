/*
 * Records a video message, opens its share menu with ExportTest's helper and taps the Facebook
 * entry. It then checks that the last opened activity is the SDK's FacebookActivity and that the
 * message's link appears somewhere in its extras; holds searches them recursively, so the link is
 * found at the top level or inside a nested bundle.
 */
package com.ixbeto.glideapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A message shared to Facebook: the row's share button offers the share menu (HistoryQuickAction, ACTION_TYPE_SHARE);
 * "Share on Facebook" goes through the chat screen, a FacebookActivity (HistoryUtils.shareToFacebook, shareLink), to the
 * Facebook SDK's share dialog with the message's link.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookShareTest extends ChatWithBob {

    @Test
    public void aVideoMessageIsSharedToFacebook() throws Exception {
        driver.step("record:2000", server);
        // The message's videoUrl is the expected suffix.
        String link = awaitFromAnn("video").getString("videoUrl");
        // the system grants the manifest's network access at install (a normal permission; Robolectric grants none)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        ExportTest.openShareMenu(driver, server);
        driver.step("click:Share on Facebook", server);
        Intent facebook = driver.opened().get(driver.opened().size() - 1);
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());
        // Prints the extras on failure.
        assertTrue(facebook.getExtras().toString(), holds(facebook.getExtras(), link));
    }

    /** Whether the bundle, or one inside it, holds a text that ends with this value. */
    private static boolean holds(Bundle bundle, String value) {
        // Searches depth-first and returns true as soon as any nested bundle matches. Only String
        // values are compared, and by suffix, so a longer URL ending in the link also matches. An
        // empty bundle gives false.
        for (String key : bundle.keySet()) {
            Object v = bundle.get(key);
            if ((v instanceof String && ((String) v).endsWith(value)) || (v instanceof Bundle && holds((Bundle) v, value))) {
                return true;
            }
        }
        return false;
    }
}
