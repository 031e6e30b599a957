/*
 * Checks the profile editor's Facebook connect during registration against a local GlideServer.
 * Before each test a fresh server starts, network permission is granted, the app launches and
 * TO_PROFILE brings it to the profile editor; stop() then shuts the server down. The first test
 * checks that offline the connect opens nothing and logs nobody in, and that online the SDK token,
 * with the friends permission, reaches the server and registration can finish. The second finishes
 * registration first, adds a peer who connected Facebook, and checks the share prompt, the
 * Facebook-flagged contacts sync and the share dialog.
 */
package com.ixbeto.glideapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.provider.ContactsContract;

import com.facebook.AccessToken;
import com.ixbeto.glideapp.Utils.ContactsDatabaseHelper;
import com.ixbeto.glideapp.Utils.SharedVariables;
import com.ixbeto.glideapp.auth.EditProfileActivity;
import com.ixbeto.glideapp.managers.SharedPrefsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import glideserver.GlideServer;

/**
 * Registration's social connect: the profile editor (a FacebookActivity) logs in to Facebook through the SDK's login
 * dialog, sends the token to the server (/facebook/token) and asks Graph (the server replacement's Facebook stand-in)
 * for the user's friends; with a friend on the app the share-profile prompt shows.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {
    /**
     * Enters a phone number, confirms it and takes the SMS code, ending on the profile editor,
     * where both tests begin.
     */
    private static final String TO_PROFILE = "type:registration_phone_input=2015550123;click:Next;click:Yes, that's right;sms";
    private GlideServer server;
    private AppDriver driver;

    @Before
    public void start() throws Exception {
        server = PhoneAppStart.startServer();
        // the system grants the manifest's network access at install (a normal permission; Robolectric grants none)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        driver = new AppDriver().launch();
        driver.steps(TO_PROFILE, server);
    }

    @After
    public void stop() {
        // server is null when startServer threw, so teardown doesn't hide that failure behind a
        // NullPointerException.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void theProfileEditorsFacebookLoginSendsTheTokenToTheServer() throws Exception {
        // offline the login doesn't start (a snackbar tells the user)
        int opened = driver.opened().size();
        driver.steps("offline;click:Connect with Facebook", server);
        assertEquals(opened, driver.opened().size());
        assertFalse(FacebookActivity.isFacebookLoggedIn());

        driver.steps("online;click:Connect with Facebook;facebook-login", server);
        AccessToken token = AccessToken.getCurrentAccessToken();
        assertNotNull(token);
        assertTrue(token.getPermissions().contains("user_friends"));
        // Polls for up to 20 s, letting the app run through settle, until the server holds a token
        // for the phone.
        for (long end = System.currentTimeMillis() + 20000; server.facebookToken("+12015550123") == null
                && System.currentTimeMillis() < end; ) {
            driver.settle();
        }
        // no account yet: the server keeps it for the phone being registered
        assertEquals(token.getToken(), server.facebookToken("+12015550123"));
        // the friends were asked for (the three-day throttle starts); nobody else connected Facebook, so no share prompt
        assertTrue(SharedPrefsManager.getInstance().getFacebookDateLastFriendsGet() > 0);
        assertFalse(driver.screenText().contains("[dialog]"));
        // The user stays on the profile editor and can finish (name, save, confirm, skip),
        // reaching the landing page within 30 s.
        assertTrue(driver.current() instanceof EditProfileActivity);
        driver.steps("type:edit_profile_first_name=Ann;click:Save;click:OK;click:Skip", server);
        assertTrue(driver.awaitScreen(LandingPageActivity.class, 30000));
    }

    @Test
    public void aFacebookFriendOnTheAppBringsTheShareProfilePromptWhoseShareOpensTheShareDialog() throws Exception {
        // Finishes registration first, so Facebook is connected later from the Profile tab rather
        // than during registration.
        driver.steps("type:edit_profile_first_name=Ann;click:Save;click:OK;click:Skip;wait:2000", server);
        assertTrue(driver.awaitScreen(LandingPageActivity.class, 30000));
        // Registers a peer on the server and marks it as connected to Facebook before the login,
        // so the friends answer holds someone on the app.
        driver.steps("peer:+12015550199=Bob Smith;peer-facebook:+12015550199;click:Profile;click:profile_container;"
                + "click:Connect with Facebook;facebook-login", server);
        assertTrue(driver.awaitText("Share your PIN on Facebook so your friends can add you.", 20000));
        // The dialog's three buttons appear in this order in the screen text, separated by
        // newlines.
        assertTrue(driver.screenText().contains("No\nRemind me later\nShare"));
        // the friends' ids went to the Facebook-triggered contacts sync
        Account account = SharedVariables.getAccount(RuntimeEnvironment.getApplication());
        ShadowContentResolver.Status sync = null;
        // Re-reads the sync status on each pass until a request with SYNC_EXTRAS_IS_FACEBOOK set
        // appears or 20 s pass; an earlier non-Facebook sync for the same account doesn't end the
        // loop.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && (sync == null
                || !sync.syncExtras.getBoolean("SYNC_EXTRAS_IS_FACEBOOK")); driver.settle()) {
            sync = ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY);
        }
        assertTrue(sync.syncExtras.getBoolean("SYNC_EXTRAS_IS_FACEBOOK"));
        // Exactly one Facebook friend is stored: the peer added above.
        assertEquals(1, ContactsDatabaseHelper.getInstance().getFacebookDao().count());
        // Share: the PIN's link goes to the Facebook SDK's share dialog
        driver.steps("click:Share", server);
        // The last opened intent must target the SDK's FacebookActivity.
        assertEquals("com.facebook.FacebookActivity", driver.opened().get(driver.opened().size() - 1).getComponent().getClassName());
    }
}
