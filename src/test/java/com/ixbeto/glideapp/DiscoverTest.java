package com.ixbeto.glideapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixbeto.glideapp.managers.SharedPrefsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import glideserver.GlideServer;

/**
 * Discover from the landing page: the join tab (photo, gender, birthday with its age check), the preview, and the
 * card pager with the peers who joined Discover near the phone's location.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {
    private GlideServer server;
    private AppDriver driver;

    @Before
    public void openDiscover() throws Exception {
        server = PhoneAppStart.startServer();
        driver = new AppDriver().launch().steps("type:registration_phone_input=2015550123;click:Next;click:Yes, that's right;sms;"
                + "type:edit_profile_first_name=Ann;click:Save;click:OK;click:Skip;location:40.7411,-73.9897;"
                + "peer:+12015550188=Bob Smith;peer-discover:+12015550188=m,1990-05-01,40.7484,-73.9857;"
                + "click:Discover;click:Got it;click:preview_image;photo;click:Use photo;click:Female", server);
        assertEquals(DiscoverActivity.class, driver.current().getClass());
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void joinAndSeeThePeerNearby() {
        driver.steps("date:date_picker=1995-03-01;click:Done", server);
        assertTrue(driver.screenText(), driver.screenText().contains("Female, "));
        assertTrue(SharedPrefsManager.getInstance().isAppUserJoinedToDiscover());

        driver.steps("click:Start discovering;click:Turn on Discover;allow;wait:1000", server);
        String screen = driver.screenText();
        assertTrue(screen, screen.contains("Bob Smith") && screen.contains("Male, "));
        assertFalse(screen, screen.contains("Distance unknown"));

        // the filter shows women only: Bob's card goes; back leaves the filter, then Discover
        driver.steps("click:Filter;click:Female;back", server);
        assertFalse(driver.screenText(), driver.screenText().contains("Bob Smith"));
        driver.steps("back", server);
        assertEquals(LandingPageActivity.class, driver.current().getClass());
    }

    @Test
    public void underThirteenIsRefused() {
        driver.steps("date:date_picker=2020-03-01;click:Done", server);
        String tooYoung = RuntimeEnvironment.getApplication().getString(R.string.too_young_alert);
        assertTrue(driver.screenText(), driver.screenText().contains(tooYoung));
        assertFalse(SharedPrefsManager.getInstance().isAppUserJoinedToDiscover());
    }
}
