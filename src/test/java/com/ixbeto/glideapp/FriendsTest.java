/*
 * Checks the Friends tab's search and add-by-PIN against a local server. Before each test the
 * server starts, the app launches, REGISTER is played and a peer with a known PIN is put on the
 * server; after each test the server stops. One test searches for the PIN, sees the peer listed,
 * adds by PIN, and checks the local friends list and the success toast. The other checks that a
 * two-letter term shows no global result, and that an unknown PIN shows the error toast and adds
 * nobody. isFriend reads the app's database directly.
 */
package com.ixbeto.glideapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.model.GlideUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import glideserver.GlideServer;

/**
 * The Friends tab of the landing page: its search entry opens SearchFriendsActivity, whose global search finds
 * users on the server and whose footer adds a friend by PIN (IntentListenerActivity, /friend/add).
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    /**
     * Full registration: phone, confirmation, SMS code, first name, save, confirm, skip. Other
     * tests reuse it.
     */
    static final String REGISTER = "type:registration_phone_input=2015550123;click:Next;click:Yes, that's right;sms;"
            + "type:edit_profile_first_name=Ann;click:Save;click:OK;click:Skip";

    private GlideServer server;
    private AppDriver driver;

    @Before
    public void start() throws Exception {
        server = PhoneAppStart.startServer();
        driver = new AppDriver().launch();
        driver.steps(REGISTER + ";peer:+12015550188=Bob Smith;peer-pin:+12015550188=bobpin", server);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Matches "first last", joined by one space, against each friend stored in the app's database.
     */
    private boolean isFriend(String name) {
        for (GlideUser user : Diablo1DatabaseHelper.getInstance().getFriends()) {
            if (name.equals(user.getNameFirst() + " " + user.getNameLast())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void searchFromTheFriendsTabAndAddByPin() {
        driver.steps("click:Friends;click:friends_search;type:search_src_text=bobpin;click:Search everyone for \"bobpin\"", server);
        assertEquals(SearchFriendsActivity.class, driver.current().getClass());
        // Waits up to 5 s for the server's result; the screen text is shown on failure.
        assertTrue(driver.screenText(), driver.awaitText("Bob Smith", 5000));

        // The 3.5 s wait lets the add finish and its screen close before the checks.
        driver.steps("click:Add \"bobpin\" by PIN;wait:3500", server);

        assertTrue(isFriend("Bob Smith"));
        assertEquals(LandingPageActivity.class, driver.current().getClass());
        // the add screen has closed: its message comes as a toast
        assertTrue(ShadowToast.showedToast("Bob Smith" + driver.current().getString(R.string.add_friend_success)));
    }

    @Test
    public void shortTermsStayLocalAndAnUnknownPinAddsNobody() {
        driver.steps("click:Friends;click:friends_search;type:search_src_text=bo;click:Search everyone for \"bo\"", server);
        // under three letters the global search is not sent (the server would find "Bob Smith" for "bo")
        driver.waitFor(1000);
        assertFalse(driver.screenText(), driver.screenText().contains("Bob Smith"));

        driver.steps("type:search_src_text=zzz999;click:Search everyone for \"zzz999\";click:Add \"zzz999\" by PIN;wait:3500", server);
        // the add screen has closed: its message comes as a toast
        assertEquals(driver.current().getString(R.string.add_friend_error), ShadowToast.getTextOfLatestToast());
        assertFalse(isFriend("Bob Smith"));
    }
}
