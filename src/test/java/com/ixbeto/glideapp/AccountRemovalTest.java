/*
 * Registers a user through the app against a local server, then removes the app's accounts as the
 * phone's settings would. It checks three results: the app is back on registration, the stored
 * session id is empty, and no account of the app's type is left. Each test starts its own server,
 * and the @After method stops it.
 */
package com.ixbeto.glideapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.text.TextUtils;

import com.ixbeto.glideapp.auth.RegistrationActivity;
import com.ixbeto.glideapp.managers.SharedPrefsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import glideserver.GlideServer;

/** The app's account removed in the phone's settings (AccountRemovalReceiver): the app logs out and starts over. */
@RunWith(RobolectricTestRunner.class)
public class AccountRemovalTest {
    private GlideServer server;

    @After
    public void stop() {
        // server is still null if startServer threw, so there is nothing to stop.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void removedAccountLogsOutToRegistration() throws Exception {
        server = PhoneAppStart.startServer();
        AppDriver driver = new AppDriver().launch().steps(FriendsTest.REGISTER, server);
        assertTrue(driver.awaitScreen(LandingPageActivity.class, 10000));

        driver.steps("removeaccount", server);
        assertTrue(driver.screenText(), driver.awaitScreen(RegistrationActivity.class, 10000));
        // TextUtils.isEmpty accepts both null and "", so either form of a cleared session id
        // passes.
        assertTrue(TextUtils.isEmpty(SharedPrefsManager.getInstance().getMyGlideSid()));
        String accountType = RuntimeEnvironment.getApplication().getString(R.string.account_type);
        assertEquals(0, AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(accountType).length);
    }
}
