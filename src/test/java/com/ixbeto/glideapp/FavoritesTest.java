/*
 * Registers the user, has a peer send a message and plays a favorite step for it. It then drops
 * the session and relaunches, opens Favorites from the Profile tab, and checks that the list shows
 * the sender's name and the message text.
 */
package com.ixbeto.glideapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import glideserver.GlideServer;

/**
 * Favorites reach the phone through the favorites sync at login (PostLogin.syncFavorites, /favorites/sync, favorite
 * actions): a message Ann marked on another device is listed in FavoritesActivity (Profile tab, Favorites).
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    private GlideServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aFavoriteFromAnotherDeviceIsListedAfterLogin() throws Exception {
        server = PhoneAppStart.startServer();
        AppDriver driver = new AppDriver().launch();
        // nosession and relaunch come after the favorite step, so the list shown afterwards comes
        // from the login that follows.
        driver.steps(FriendsTest.REGISTER + ";peer:+12015550188=Bob Smith;peer-send:+12015550188=Meet at 5;wait:1000;"
                + "favorite:Meet at 5;nosession;relaunch;click:Skip;click:Profile;click:button_favorites", server);

        assertEquals(FavoritesActivity.class, driver.current().getClass());
        // Checks both the sender's name, followed by its separator, and the message text in the
        // screen text.
        assertTrue(driver.screenText(), driver.screenText().contains("Bob Smith · ") && driver.screenText().contains("Meet at 5"));
    }
}
