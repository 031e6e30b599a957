/*
 * Registers a user, opens the PIN sharing screen from the Profile tab and presses its three share
 * buttons in turn, checking what each one sends. The generic and Twitter buttons are read from
 * driver.outside(), the intents handed to other apps. The Facebook button is read from
 * driver.opened(), because the SDK's FacebookActivity is started as one of the app's own
 * activities. The expected link is built from the PIN stored in SharedPrefsManager, so it matches
 * whatever PIN the server assigned.
 */
package com.ixbeto.glideapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixbeto.glideapp.managers.SharedPrefsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import glideserver.GlideServer;

/** Profile tab, "Share my PIN": the PIN sharing screen shows the user's PIN and its buttons share the PIN's link. */
@RunWith(RobolectricTestRunner.class)
public class PinSharingTest {
    private GlideServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void shareButtonsSharePinLink() throws Exception {
        server = PhoneAppStart.startServer();
        // the system grants the manifest's network access at install (a normal permission; Robolectric grants none)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        AppDriver driver = new AppDriver().launch();
        driver.steps(FriendsTest.REGISTER, server);
        assertTrue(driver.awaitScreen(LandingPageActivity.class, 30000));
        driver.steps("click:Profile;click:Share my PIN", server);
        String pin = SharedPrefsManager.getInstance().getMyPin();
        assertTrue(driver.screenText(), driver.screenText().contains("PIN: "));
        String link = "https://chat.app.example/" + pin;

        driver.step("click:share_generic_button", server);
        Intent generic = last(driver);
        assertEquals(Intent.ACTION_SEND, generic.getAction());
        // Only the tail is checked, so any message text before the link is allowed.
        assertTrue(generic.getStringExtra(Intent.EXTRA_TEXT), generic.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));

        driver.steps("wait:600;click:share_on_twitter", server);
        Intent twitter = last(driver);
        assertEquals(Intent.ACTION_VIEW, twitter.getAction());
        // The link must appear unencoded after url= in the data URI that the Twitter button opens.
        assertTrue(twitter.getDataString(), twitter.getDataString().contains("url=" + link));

        driver.steps("wait:600;click:share_on_facebook", server);
        // the Facebook SDK's share dialog opens (its web feed dialog, the Facebook app not being installed) with the link
        Intent facebook = driver.opened().get(driver.opened().size() - 1);
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());
        // The dialog's parameters can sit in a nested bundle, so holds searches recursively.
        assertTrue(holds(facebook.getExtras(), link));
    }

    /** Whether the bundle, or one inside it, holds a text with this value. */
    private static boolean holds(android.os.Bundle bundle, String value) {
        for (String key : bundle.keySet()) {
            Object v = bundle.get(key);
            if (value.equals(v) || (v instanceof android.os.Bundle && holds((android.os.Bundle) v, value))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fails with "nothing was shared" rather than an index error when the button handed nothing
     * out. Otherwise it returns the newest outside intent, the one from the button just pressed.
     */
    private static Intent last(AppDriver driver) {
        List<Intent> outside = driver.outside();
        assertTrue("nothing was shared", !outside.isEmpty());
        return outside.get(outside.size() - 1);
    }
}
