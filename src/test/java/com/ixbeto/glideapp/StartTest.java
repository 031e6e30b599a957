/*
 * Each test starts from a user who registered and was relaunched once, set up in @Before. The
 * tests then relaunch under different conditions using steps: nosession clears the stored session,
 * while offline and online switch the network. They assert which activity is current and how the
 * stored session id changes: it is kept with a session, replaced after a background login, and
 * left empty while offline.
 */
package com.ixbeto.glideapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.TextUtils;

import com.ixbeto.glideapp.managers.SharedPrefsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import glideserver.GlideServer;

/**
 * The start gate (GlideLoginActivity) for a user who registered and opens the app again: with a session straight to
 * the landing page, without one a login in the background first, and offline the "no network" dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** A new user registers, then opens the app again: the first run's onboarding (invite prompt skipped). */
    private static final String REGISTERED = "type:registration_phone_input=2015550177;click:Next;click:Yes, that's right"
            + ";sms;type:edit_profile_first_name=Ann;click:Save;click:OK;click:Skip;relaunch;click:Skip";

    private GlideServer server;
    private AppDriver driver;
    private SharedPrefsManager prefs;

    @Before
    public void start() throws Exception {
        server = PhoneAppStart.startServer();
        prefs = SharedPrefsManager.getInstance();
        // Registration, profile, invite prompt and one relaunch, so every test starts as a
        // registered user on the landing page.
        driver = new AppDriver().launch().steps(REGISTERED, server);
        assertTrue(driver.screenText(), driver.awaitScreen(LandingPageActivity.class, 10000));
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void returningUserGoesToLandingPageWithSessionAndLogsInWithout() {
        String sid = prefs.getMyGlideSid();
        driver.relaunch();
        assertEquals(LandingPageActivity.class, driver.current().getClass());
        // The same sid means no new login happened.
        assertEquals(sid, prefs.getMyGlideSid());
        List<Intent> opened = driver.opened();
        // The second-to-last activity opened is the start gate; the last is the landing page it
        // forwarded to.
        assertEquals(GlideLoginActivity.class.getName(), opened.get(opened.size() - 2).getComponent().getClassName());

        long contactsSynced = prefs.getContactListDateLastSync();
        // Clearing the session before the relaunch forces the gate to log in again.
        driver.steps("nosession;relaunch", server);
        assertTrue(driver.screenText(), driver.awaitScreen(LandingPageActivity.class, 10000));
        assertFalse(TextUtils.isEmpty(prefs.getMyGlideSid()));
        assertNotEquals(sid, prefs.getMyGlideSid());
        // PostLogin ran after the login: the contact list was synced again with the new session
        assertTrue(prefs.getContactListDateLastSync() > contactsSynced);
    }

    @Test
    public void offlineLoginShowsNoNetworkDialogUntilReconnected() {
        driver.steps("nosession;offline;relaunch", server);
        // The app stays on the gate because the login cannot complete offline, and no session is
        // stored.
        assertEquals(GlideLoginActivity.class, driver.current().getClass());
        String noNetwork = RuntimeEnvironment.getApplication().getString(R.string.no_network_dialog_title);
        assertTrue(driver.screenText(), driver.screenText().contains(noNetwork));
        assertTrue(TextUtils.isEmpty(prefs.getMyGlideSid()));

        // With the network back, Try again in the dialog retries the login.
        driver.steps("online;click:Try again", server);
        assertTrue(driver.screenText(), driver.awaitScreen(LandingPageActivity.class, 10000));
        assertFalse(TextUtils.isEmpty(prefs.getMyGlideSid()));
    }
}
