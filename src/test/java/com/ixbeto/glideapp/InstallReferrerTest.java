/*
 * Launches the app against a local server, delivers an install referrer through the driver's step,
 * and checks that the referrer is stored in SharedPrefsManager and posted to /install/report.
 */
package com.ixbeto.glideapp;

import static org.junit.Assert.assertEquals;

import com.ixbeto.glideapp.managers.SharedPrefsManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import glideserver.GlideServer;

/** The Play Store's install referrer reaches InstallReferrerReceiver (manifest): kept, and reported to the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InstallReferrerTest {
    private GlideServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theReferrerIsKeptAndReported() throws Exception {
        server = PhoneAppStart.startServer();
        AppDriver driver = new AppDriver().launch();
        driver.steps("install-referrer:utm_source=friend_invite", server);

        assertEquals("utm_source=friend_invite", SharedPrefsManager.getInstance().getInstallReferrer());
        JSONObject reported = null;
        // The server records every request; the loop keeps the last one to /install/report, so
        // with repeated reports the latest body is checked.
        for (JSONObject report : server.reports()) {
            if (report.getString("path").equals("/install/report")) {
                reported = report;
            }
        }
        // The reported body must carry the same referrer string that was stored.
        assertEquals("utm_source=friend_invite", reported.getJSONObject("body").getString("referrer"));
    }
}
