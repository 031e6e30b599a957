/*
 * Launches the app, records how many AppsFlyer and Appboy entries exist before Discover, and then
 * asserts only on the entries added after those marks. Entries made by registration and by opening
 * the chat therefore can neither satisfy nor spoil the checks. The server is stopped after each
 * test.
 */
package com.ixbeto.glideapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.appboy.Appboy;
import com.appsflyer.AppsFlyerLib;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import glideserver.GlideServer;

/**
 * The analytics calls reach their stand-ins with the events the code sends: the app's start tracks the launch
 * (AppsFlyer), Discover (from a chat's menu) opens an Appboy session, joining it and its first search are AppsFlyer events; Appboy drops
 * the join's event, which is not among the names AnalyticsAppboy accepts.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private GlideServer server;

    @Test
    public void discoverJoinReachesAppsFlyerAndAppboy() throws Exception {
        server = PhoneAppStart.startServer();
        AppDriver driver = new AppDriver().launch();
        // The launch event is checked right after launch, before any step runs.
        assertTrue(AppsFlyerLib.trackedEvents().contains("launch"));
        // Marks where Discover's entries begin in AppsFlyer's list.
        int flyer = AppsFlyerLib.trackedEvents().size();
        driver.steps("type:registration_phone_input=2015550123;click:Next;click:Yes, that's right;sms;"
                + "type:edit_profile_first_name=Ann;click:Save;click:OK;click:Skip;location:40.7411,-73.9897;"
                + "peer:+12015550199=Bob Smith;peer-send:+12015550199=hello Ann;wait:1500;click:Bob Smith", server);
        // The mark for Appboy's log is taken only once the chat is open, so a session opened by
        // Discover falls after it.
        int appboy = Appboy.getInstance(driver.current()).logged().size();

        driver.steps("click:Discover;click:Turn on Discover;allow;click:Turn on Discover;click:Got it;click:preview_image;photo;"
                + "click:Use photo;click:Female;date:date_picker=1995-03-01;click:Done;click:Start discovering;wait:1000", server);

        List<String> tracked = AppsFlyerLib.trackedEvents();
        // containsAll ignores order and other entries; both Discover events only need to appear
        // somewhere after the mark.
        assertTrue(tracked.toString(), tracked.subList(flyer, tracked.size()).containsAll(
                List.of("did_JOIN_TO_DISCOVER", "did_DISCOVER_SEARCH")));
        List<String> logged = Appboy.getInstance(driver.current()).logged();
        List<String> discover = logged.subList(appboy, logged.size());
        assertTrue(logged.toString(), discover.contains("session opened"));
        // Only the part after the mark is searched, so an earlier entry with the same name could
        // not fail this check.
        assertFalse(logged.toString(), discover.contains("event:eventDiscover_ProfileCreated"));
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }
}
