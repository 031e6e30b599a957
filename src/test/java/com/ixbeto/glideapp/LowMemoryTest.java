/*
 * Launches the app, plays the driver's lowmemory step, checks the low-memory screen and its texts,
 * then checks that Close returns to the screen shown before.
 */
package com.ixbeto.glideapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import glideserver.GlideServer;

/** Memory runs low while a screen is up: the low-memory screen shows its texts, and its button closes it. */
@RunWith(RobolectricTestRunner.class)
public class LowMemoryTest {
    private GlideServer server;

    @After
    public void stop() {
        // server is null when startServer threw; the guard keeps teardown from hiding that
        // failure.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void lowMemoryScreenShowsAndCloses() throws Exception {
        server = PhoneAppStart.startServer();
        AppDriver driver = new AppDriver().launch();
        // Keeps the class of the first screen, so the return after Close can be checked by class.
        Class<?> before = driver.current().getClass();

        driver.step("lowmemory", server);
        assertEquals(LowMemoryActivity.class, driver.current().getClass());
        String text = driver.screenText();
        // Checks both pieces of text; the full screen text is shown on failure.
        assertTrue(text, text.contains("Low on memory") && text.contains("running low on memory"));

        driver.step("click:Close", server);
        assertEquals(before, driver.current().getClass());
    }
}
