/*
 * Runs the app against a local server through registration, or through login for a premium user,
 * and inspects two places. One is the conversations screen's banner container, checked by its
 * visibility and its children. The other is a chat's in-thread ad, which counts as present only
 * while its close button shows. Server state that the app reads at sign-in or launch, such as the
 * premium expiry, the banner version and the no-fill switch, is set before the steps that make the
 * app read it.
 */
package com.ixbeto.glideapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.inneractive.api.ads.sdk.InneractiveAdManager;
import com.inneractive.api.ads.sdk.InneractiveAdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import glideserver.GlideServer;

/**
 * Ads for users without premium: the global banner below the conversations (the server's config turns it on; the
 * Facebook request fails here, so the next network, Inneractive, fills it) and the in-thread ad after a message is
 * recorded; none for premium users.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static final String REGISTER = FriendsTest.REGISTER;
    /**
     * Signs in with a number that the test first registers on the server as a peer, so this flow
     * meets an existing user rather than a new one.
     */
    private static final String LOGIN = "type:registration_phone_input=2015550123;click:Next;click:Yes, that's right;sms;"
            + "click:Continue;click:Skip";
    /**
     * The peer must exist and send a message before its chat can be opened by name. The 1.5 s wait
     * gives that message time to reach the app's list.
     */
    private static final String CHAT_WITH_BOB = "peer:+12015550199=Bob Smith;peer-send:+12015550199=hello Ann;wait:1500;"
            + "click:Bob Smith";

    private GlideServer server;
    private AppDriver driver;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    private ViewGroup conversationsBanner() {
        // Settles first, so the banner's ad requests have finished before its container is read.
        driver.settle();
        return (ViewGroup) driver.current().findViewById(R.id.ads_container);
    }

    private static View inThreadAd(Activity chat) {
        View close = chat.findViewById(R.id.close_button);
        // A close button that is missing or not shown counts as no ad and gives null.
        return close != null && close.isShown() ? close : null;
    }

    @Test
    public void bannerBelowConversationsAndInThreadAdAfterRecording() throws Exception {
        server = PhoneAppStart.startServer();
        driver = new AppDriver().launch().steps(REGISTER, server);
        ViewGroup banner = conversationsBanner();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.findViewById(1983) instanceof InneractiveAdView);
        // The ad's label must appear as a line of its own in the screen text, so the newlines on
        // both sides are part of the match.
        assertTrue(driver.screenText(), driver.screenText().contains("\nAd\n"));

        driver.steps(CHAT_WITH_BOB + ";record:1500;wait:1000", server);
        View close = inThreadAd(driver.current());
        assertNotNull(driver.screenText(), close);
        driver.steps("click:close_button", server);
        assertNull(inThreadAd(driver.current()));
    }

    @Test
    public void premiumUserSeesNoAds() throws Exception {
        server = PhoneAppStart.startServer();
        driver = new AppDriver().launch().steps("peer:+12015550123=Ann Lee", server);
        // Premium lasts one day from now, that is 24 × 3600 × 1000 ms. It is set before LOGIN, so
        // the app already sees it when it signs in.
        server.setPremiumUntil(server.glideIdOfPhone("+12015550123"), System.currentTimeMillis() + 24L * 3600 * 1000);
        driver.steps(LOGIN, server);
        ViewGroup banner = conversationsBanner();
        // The banner passes if it is either hidden or empty; premium only has to keep an ad from
        // showing.
        assertTrue(banner.getVisibility() != View.VISIBLE || banner.getChildCount() == 0);

        driver.steps(CHAT_WITH_BOB + ";record:1500;wait:1000", server);
        assertNull(inThreadAd(driver.current()));
    }

    /** show_global_banner is compared with the app's version name as text: a server value below it hides the banner. */
    @Test
    public void bannerHiddenForAppVersionsAboveTheServersBannerVersion() throws Exception {
        server = PhoneAppStart.startServer();
        server.config().put("show_global_banner", "Glide.v10.361.302");
        driver = new AppDriver().launch().steps(REGISTER, server);
        assertEquals(View.GONE, conversationsBanner().getVisibility());
    }

    /** Neither network fills the banner (Facebook fails, Inneractive has no fill): the space stays empty. */
    @Test
    public void noFillLeavesTheBannerEmpty() throws Exception {
        server = PhoneAppStart.startServer();
        // Set before launch, so the banner's first request already gets no fill.
        InneractiveAdManager.setNoFillForTest(true);
        driver = new AppDriver().launch().steps(REGISTER, server);
        ViewGroup banner = conversationsBanner();
        assertEquals(View.GONE, banner.getVisibility());
        assertNull(banner.findViewById(1983));
    }
}
