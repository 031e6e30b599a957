/*
 * Checks Discover as reached from the chat's menu, on top of ChatWithBob's opened chat. The
 * @Before method sets the phone's location, adds Carl as a Discover user nearby, and walks the
 * turn-on flow up to the join tab with a photo and the Female choice. Each test then picks a
 * birthday. An adult joins and sees Carl and the filter, an under-13 date is refused, and with
 * more users the pager shows an ad card that disappears once the server grants premium.
 */
package com.ixbeto.glideapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.inneractive.api.ads.sdk.InneractiveInterstitialView;
import com.ixbeto.glideapp.managers.SharedPrefsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Discover from the chat's menu (its walkie-talkie mode): the list first, its "Turn on Discover" card (the location,
 * then the join tab), the join tab (photo, gender, birthday with its age check), the preview, and the card pager with
 * the peers who joined Discover near the phone's location, and its ad card. Carl, no friend of Ann's, joined Discover.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest extends ChatWithBob {

    @Before
    public void openDiscover() {
        // A peer-discover value holds gender, birth date, latitude and longitude. "Turn on
        // Discover" is clicked twice because the first click leads to the location permission
        // ("allow") and the second continues to the join tab.
        driver.steps("location:40.7411,-73.9897;peer:+12015550188=Carl Diaz;peer-discover:+12015550188=m,1990-05-01,40.7484,-73.9857;"
                + "click:Discover;click:Turn on Discover;allow;click:Turn on Discover;click:Got it;"
                + "click:preview_image;photo;click:Use photo;click:Female", server);
        assertEquals(DiscoverActivity.class, driver.current().getClass());
    }

    @Test
    public void joinAndSeeThePeerNearby() {
        // A 1995 birth date passes the age check, so Ann joins Discover.
        driver.steps("date:date_picker=1995-03-01;click:Done", server);
        assertTrue(driver.screenText(), driver.screenText().contains("Female, "));
        assertTrue(SharedPrefsManager.getInstance().isAppUserJoinedToDiscover());

        driver.steps("click:Start discovering;wait:1000", server);
        String screen = driver.screenText();
        assertTrue(screen, screen.contains("Carl Diaz") && screen.contains("Male, "));
        // Both locations are known, so Carl's card must show a distance.
        assertFalse(screen, screen.contains("Distance unknown"));

        // the filter shows women only: Carl's card goes; back leaves the filter, then Discover to the chat
        driver.steps("click:Filter;click:Female;back", server);
        assertFalse(driver.screenText(), driver.screenText().contains("Carl Diaz"));
        driver.steps("back", server);
        assertEquals(BroadcastActivity.class, driver.current().getClass());
    }

    @Test
    public void underThirteenIsRefused() {
        // A 2020 birth date makes the user under 13, which must bring the too_young_alert text and
        // leave her unjoined.
        driver.steps("date:date_picker=2020-03-01;click:Done", server);
        String tooYoung = RuntimeEnvironment.getApplication().getString(R.string.too_young_alert);
        assertTrue(driver.screenText(), driver.screenText().contains(tooYoung));
        assertFalse(SharedPrefsManager.getInstance().isAppUserJoinedToDiscover());
    }

    /**
     * A user without premium finds an ad card after every fifth user (the server's native_ad_platform_order names
     * Inneractive, whose stand-in fills it); once the server grants premium the pager holds none.
     */
    @Test
    public void adCardAfterFiveUsersUnlessPremium() {
        StringBuilder peers = new StringBuilder();
        // Four more users, each just north of the phone, give five in all with Carl. For i = 1 the
        // loop appends "peer:+12015550201=Peer1
        // Smith;peer-discover:+12015550201=m,1990-05-01,40.741,-73.98;".
        for (int i = 1; i <= 4; i++) {
            peers.append("peer:+1201555020").append(i).append("=Peer").append(i).append(" Smith;")
                    .append("peer-discover:+1201555020").append(i).append("=m,1990-05-01,40.74").append(i).append(",-73.98;");
        }
        // Five swipes from the first card land on the sixth position, right after five users.
        driver.steps(peers + "date:date_picker=1995-03-01;click:Done;click:Start discovering;wait:1000;"
                + "swipe:discover_pager;swipe:discover_pager;swipe:discover_pager;swipe:discover_pager;swipe:discover_pager", server);
        ViewPager pager = driver.current().findViewById(R.id.discover_pager);
        DiscoverCardFragmentAdapter cards = (DiscoverCardFragmentAdapter) pager.getAdapter();
        assertEquals(3, cards.getCardAt(pager.getCurrentItem()).getCardType());
        // The view with id 2017 inside the pager must be an Inneractive interstitial that is
        // actually shown.
        View ad = pager.findViewById(2017);
        assertTrue(driver.screenText(), ad instanceof InneractiveInterstitialView && ad.isShown());

        // Premium runs 24 h from now: 24 × 3600 × 1000 = 86,400,000 ms.
        server.setPremiumUntil(server.glideIdOfPhone("+12015550123"), System.currentTimeMillis() + 24L * 3600 * 1000);
        // The app is relaunched after the grant, and the test goes back through Bob's chat to
        // Discover, so the pager is built anew.
        driver.steps("relaunch;click:Skip;wait:1000;click:Bob Smith;click:Discover;wait:1000", server);
        pager = driver.current().findViewById(R.id.discover_pager);
        cards = (DiscoverCardFragmentAdapter) pager.getAdapter();
        // More than five cards means the pager reaches past the position where the ad stood
        // before, and none of the cards may be of type 3.
        assertTrue(driver.screenText(), cards.getCount() > 5);
        for (int i = 0; i < cards.getCount(); i++) {
            assertNotEquals(3, cards.getCardAt(i).getCardType());
        }
    }
}
