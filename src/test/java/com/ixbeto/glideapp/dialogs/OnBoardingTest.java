/*
 * Drives a fresh install through registration against a local server, then checks the screens that
 * follow the first relaunch. The step string ends with a relaunch, so the invite screen is
 * expected on the second start. The test notes how many intents were opened before clicking Skip,
 * so that only the intents Skip caused are inspected. Exactly two screens must open, one of them
 * the video screen carrying the server config's video URL, and the flow must end on the landing
 * page. A final relaunch checks that the sequence is shown only once.
 */
package com.ixbeto.glideapp.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ixbeto.glideapp.AppDriver;
import com.ixbeto.glideapp.FlixShadowboxActivity;
import com.ixbeto.glideapp.InviteActivity;
import com.ixbeto.glideapp.LandingPageActivity;
import com.ixbeto.glideapp.PhoneAppStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import glideserver.GlideServer;

/** The first run after registering: the invite prompt, then the onboarding video the server's config names. */
@RunWith(RobolectricTestRunner.class)
public class OnBoardingTest {
    private GlideServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void firstRunShowsInvitePromptAndVideoThenLandingPage() throws Exception {
        server = PhoneAppStart.startServer();
        AppDriver driver = new AppDriver().launch().steps("type:registration_phone_input=2015550188;click:Next"
                + ";click:Yes, that's right;sms;type:edit_profile_first_name=Ann;click:Save;click:OK;click:Skip;relaunch", server);

        assertTrue(driver.screenText(), driver.awaitScreen(InviteActivity.class, 10000));
        assertTrue(driver.screenText(), driver.screenText().contains("Invite your friends"));
        // Marks where the intent log stands before Skip, so the subList below sees only what Skip
        // opened.
        int before = driver.opened().size();
        driver.click("Skip");

        List<String> screens = new ArrayList<>();
        Intent video = null;
        for (Intent intent : driver.opened().subList(before, driver.opened().size())) {
            screens.add(intent.getComponent().getClassName());
            if (intent.getComponent().getClassName().equals(FlixShadowboxActivity.class.getName())) {
                video = intent;
            }
        }
        // Two intents are expected, the video screen and one other; the list's text is the failure
        // message, so an unexpected screen is named in the report.
        assertEquals(screens.toString(), 2, screens.size());
        // The URL must pass from the server config to the video screen unchanged, under this extra
        // key.
        assertEquals(server.config().get("onboardingVideoUrl"), video.getStringExtra("ACTION_ADD_IN_APP_EXTRA"));
        assertTrue(driver.awaitScreen(LandingPageActivity.class, 10000));

        // once per run: the next start goes straight to the landing page
        driver.relaunch();
        assertEquals(LandingPageActivity.class, driver.current().getClass());
    }
}
