/*
 * Checks SMS invites from the Profile tab's "Share the app" screen. OPEN_INVITES adds an
 * address-book contact, registers, grants contacts access and opens the invite list; each test
 * starts its own server and launches the app before playing it. The first test invites the
 * contact, lets time pass, and reads the text from the SMS device shadow. It then waits for the
 * matching /sms/report and checks that the sent text carries the reported link. The second test
 * taps Invite twice and expects one SMS.
 */
package com.ixbeto.glideapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import devices.ShadowSmsDevice;
import glideserver.GlideServer;

/**
 * Inviting an address-book contact from the Profile tab's "Share the app" (InviteActivity): the invite is queued for
 * GlideSmsService, which has the server prepare its text (/sms/prepare), sends it through the phone's SmsManager and
 * reports it (/sms/report) once the phone says it is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {
    /**
     * Ends on the invite screen with the contact listed; access is granted with allow before the
     * Profile tab is opened.
     */
    static final String OPEN_INVITES = "contact:Carl Diaz=+12015550177;type:registration_phone_input=2015550123;"
            + "click:Next;click:Yes, that's right;sms;type:edit_profile_first_name=Ann;click:Save;click:OK;"
            + "click:Allow access;allow;wait:1000;click:Profile;click:Share the app";
    private GlideServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aContactIsInvitedBySms() throws Exception {
        server = PhoneAppStart.startServer();
        AppDriver driver = new AppDriver().launch();
        driver.steps(OPEN_INVITES, server);
        assertTrue(driver.screenText(), driver.screenText().contains("Carl Diaz\nInvite"));

        driver.steps("click:Invite;clock:5000", server);
        // Exactly one SMS must have gone out through the device shadow.
        List<String> sent = ShadowSmsDevice.sent();
        assertEquals(1, sent.size());
        // the report goes out when the phone says the text is sent; the server's answer comes a moment later
        JSONObject report = null;
        // Polls for up to 20 s, settling the app on each pass, and keeps only a report whose body
        // names the invited number.
        for (long end = System.currentTimeMillis() + 20000; report == null && System.currentTimeMillis() < end; driver.settle()) {
            for (JSONObject each : server.reports()) {
                if (each.getString("path").equals("/sms/report")
                        && each.getJSONObject("body").getString("number").equals("+12015550177")) {
                    report = each.getJSONObject("body");
                }
            }
        }
        assertTrue(server.reports().toString(), report != null);
        // the server's text holds ${link}; the SMS carries the invite's link in its place
        String link = report.getString("link");
        assertTrue(link, link.contains("/invite/"));
        // The sent entry is the number, a colon, then the text; the whole string is compared, so
        // the link must sit exactly at the end with the rest unchanged.
        assertEquals("+12015550177: Ann invites you to a video chat: " + link, sent.get(0));
    }

    @Test
    public void aNumberWithAnInviteWaitingGetsNoSecond() throws Exception {
        server = PhoneAppStart.startServer();
        AppDriver driver = new AppDriver().launch();
        // Both taps come before the clock step, so they fall on a number with an invite already
        // waiting; only one SMS may go out.
        driver.steps(OPEN_INVITES + ";click:Invite;click:Invite;clock:5000", server);
        assertEquals(1, ShadowSmsDevice.sent().size());
    }
}
