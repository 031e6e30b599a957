/*
 * Checks the contacts sync as the driver runs it in place of Android's sync manager. The first
 * test registers Ann and adds Bob as a server user. It puts two address-book entries on the phone,
 * Bobby with Bob's number and Carl Diaz with a number no user has, grants contacts access, and
 * opens the Friends tab. Only Bobby must be linked to Bob's Glide id, Bob must be a friend, and a
 * block-list sync time must be recorded. The second test turns master sync off, reopens the app,
 * and expects the landing page to offer turning it back on. Each test starts its own server, which
 * @After stops.
 */
package com.ixbeto.glideapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;

import com.ixbeto.glideapp.Utils.ContactsDatabaseHelper;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.glideapp.model.contacts.GlideAddressbookContact;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import glideserver.GlideServer;

/**
 * The contacts sync as Android's sync manager runs it (the driver plays it): after registration with contacts
 * access, ContactsSyncAdapterService's adapter reads the address book, sends its numbers (/user/get), gets the
 * contact list (/contact/sync) and the block list; an address-book contact whose number the server knows is a friend.
 * With the phone's master sync off the landing page asks to turn it on (DialogRequestMasterSync).
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {
    /**
     * Shared by the peer step and the address-book contact "Bobby", which is what lets the sync
     * match them.
     */
    static final String BOB = "+12015550188";
    private GlideServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theSyncMatchesAnAddressBookContactToAUser() throws Exception {
        server = PhoneAppStart.startServer();
        AppDriver driver = new AppDriver().launch();
        // The steps register Ann, create Bob on the server, and add the two contacts. They then
        // save her profile, grant contacts access, and wait 2 s for the sync before opening
        // Friends.
        driver.steps("type:registration_phone_input=2015550123;click:Next;click:Yes, that's right;sms;"
                + "peer:" + BOB + "=Bob Smith;contact:Bobby=" + BOB + ";contact:Carl Diaz=+12015550177;"
                + "type:edit_profile_first_name=Ann;click:Save;click:OK;click:Allow access;allow;wait:2000;click:Friends", server);

        String bobId = server.glideIdOfPhone(BOB);
        GlideAddressbookContact bobby = ContactsDatabaseHelper.getInstance().getContactByNumber(BOB);
        // The match goes by number: Bobby gets Bob's Glide id, while Carl's number belongs to no
        // user, so his id stays null.
        assertEquals(bobId, bobby.getGlideId());
        assertNull(ContactsDatabaseHelper.getInstance().getContactByNumber("+12015550177").getGlideId());
        assertTrue(Diablo1DatabaseHelper.getInstance().getUserByGlideId(bobId).isFriend());
        // A positive last-sync time shows that the block list was fetched during the sync.
        assertTrue(SharedPrefsManager.getInstance().getUserBlocklistLastSync() > 0);
        // the Friends tab lists the address book (FriendsNABAdapter), by letter, each row with its invite action
        String screen = driver.screenText();
        // Rows are grouped under letter headers B then C, and each row shows Invite.
        assertTrue(screen, screen.contains("B\nBobby\nInvite\nC\nCarl Diaz\nInvite"));
    }

    @Test
    public void withMasterSyncOffTheLandingPageAsksToTurnItOn() throws Exception {
        server = PhoneAppStart.startServer();
        AppDriver driver = new AppDriver().launch();
        // Sync is switched off after registration, and the app is reopened so the landing page
        // checks it again on return.
        driver.steps(FriendsTest.REGISTER + ";syncoff;reopen", server);
        assertTrue(driver.screenText(), driver.screenText().contains("Sync is off"));

        driver.steps("click:Turn on sync", server);
        // The "Turn on sync" button must actually set Android's master sync back on.
        assertTrue(ContentResolver.getMasterSyncAutomatically());
    }
}
