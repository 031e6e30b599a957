/*
 * Checks premium in three ways. The first is PremiumManager's rule on stored expiry values alone.
 * The second is the expiry the server holds reaching the app at login and being cleared at a later
 * start. The third is a store purchase that the app reports and the server verifies. The
 * end-to-end tests read the stored expiry through premiumTtl and use driver.settle or polling,
 * since the app receives these values in the background.
 */
package com.ixbeto.glideapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixbeto.glideapp.managers.PremiumManager;
import com.ixbeto.glideapp.managers.SharedPrefsManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import devices.PlayBilling;
import glideserver.GlideServer;

/**
 * Premium: the expiry the server holds reaches the app at login; the purchase from the Profile tab's offer ends
 * unpaid at the store stand-in's purchase screen; a purchase that the store holds is verified by the server, which
 * grants premium.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    private GlideServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /** The stored expiry: any expiry counts as premium (isPremium), a past one is expired; 0 is neither and resets the trial watch. */
    @Test
    public void expiryRule() {
        // No server is started here; the checks use only PremiumManager and the stored
        // preferences.
        FreshProcess.start();
        PremiumManager premium = PremiumManager.getInstance();
        // One day before now: 24 * 3600 * 1000 = 86,400,000 ms, which still fits in an int.
        premium.updatePremiumTtl(System.currentTimeMillis() - 24 * 3600 * 1000);
        assertTrue(premium.isPremium());
        assertTrue(premium.isPremiumExpired());
        premium.updatePremiumTtl(0);
        assertFalse(premium.isPremium());
        assertFalse(premium.isPremiumExpired());
        assertEquals(-1, SharedPrefsManager.getInstance().getNumHistoryPurchases());
    }

    /**
     * The stored expiry in milliseconds, the value the tests compare with the server's. It is 0
     * while none is stored, which the purchase test polls on.
     */
    private static long premiumTtl() {
        return SharedPrefsManager.getInstance().getTimestampForResource(RuntimeEnvironment.getApplication());
    }

    @Test
    public void premiumExpiryHeldByServerReachesAppAtLoginAndItsEndAtNextStart() throws Exception {
        server = PhoneAppStart.startServer();
        // The peer step registers the number as a user first, so glideIdOfPhone finds it and the
        // expiry is set before the app logs in with that number.
        AppDriver driver = new AppDriver().launch().steps("peer:+12015550123=Ann Lee", server);
        String glideId = server.glideIdOfPhone("+12015550123");
        // 30 days ahead. The 30L makes the product a long, because 30 * 24 * 3600 * 1000 =
        // 2,592,000,000 would overflow an int.
        long until = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        server.setPremiumUntil(glideId, until);

        driver.steps("type:registration_phone_input=2015550123;click:Next;click:Yes, that's right;sms;click:Continue;click:Skip", server);
        assertTrue(driver.screenText(), driver.awaitScreen(LandingPageActivity.class, 10000));
        // The exact value the server holds is stored unchanged.
        assertEquals(until, premiumTtl());
        driver.steps("click:Profile", server);
        assertTrue(driver.screenText(), driver.screenText().contains("Manage plan"));

        // premium ended on the server while the app was closed: the landing page's start learns it
        server.setPremiumUntil(glideId, 0);
        driver.steps("relaunch;click:Skip", server);
        assertTrue(driver.awaitScreen(LandingPageActivity.class, 10000));
        // settle lets the landing page's background work finish before the stored value is read.
        driver.settle();
        assertEquals(0, premiumTtl());
        assertFalse(PremiumManager.getInstance().isPremium());
    }

    @Test
    public void purchaseEndsUnpaidUntilTheStoreHoldsOneThatTheServerVerifies() throws Exception {
        server = PhoneAppStart.startServer();
        AppDriver driver = new AppDriver().launch().steps("type:registration_phone_input=2015550124;click:Next;click:Yes, that's right"
                + ";sms;type:edit_profile_first_name=Ann;click:Save;click:OK;click:Skip;click:Profile;click:Try ad-free for free", server);
        assertTrue(driver.screenText(), driver.screenText().contains("Start a 7-day free trial"));
        driver.steps("click:TryPremiumButton", server);
        // the store's purchase screen opened (the user backed out of it)
        assertEquals("com.android.vending", driver.outside().get(driver.outside().size() - 1).getComponent().getPackageName());
        assertFalse(driver.screenText(), driver.screenText().contains("Start a 7-day free trial"));
        assertTrue(driver.screenText(), driver.screenText().contains("Try ad-free for free"));
        assertFalse(PremiumManager.getInstance().isPremium());

        // the user buys at the store (for this user), and the store tells the app that its purchases changed
        JSONObject bought = PlayBilling.buy("subscription_remove_ads_3_months", GlideApplication.getInstance().getGlideId());
        long purchaseTime = bought.getLong("purchaseTime");
        // Polls on wall time for up to 10 s until an expiry is stored.
        long end = System.currentTimeMillis() + 10000;
        while (premiumTtl() == 0 && System.currentTimeMillis() < end) {
            driver.settle();
        }
        // The expected expiry is the purchase time plus three calendar months, so months of
        // different lengths give different spans rather than a fixed number of days.
        Calendar until = Calendar.getInstance();
        until.setTimeInMillis(purchaseTime);
        until.add(Calendar.MONTH, 3);
        assertEquals(until.getTimeInMillis(), premiumTtl());
        // The stored order id shows the app reported this very purchase.
        assertEquals(bought.getString("orderId"), SharedPrefsManager.getInstance().getLastReportedOrderId());
        driver.settle();
        assertTrue(driver.screenText(), driver.screenText().contains("Manage plan"));
    }
}
