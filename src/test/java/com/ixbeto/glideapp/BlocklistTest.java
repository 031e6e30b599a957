/*
 * Checks blocking and unblocking a sender from the conversation list, running in a process of its
 * own. Before the app launches, the test starts a server and registers Ann from a separate client,
 * so the LOGIN steps log into an existing account. Bob then writes, Ann blocks him with a
 * long-press, and the list must become empty. The test draws the Profile tab to a PNG, unblocks
 * Bob from the settings blocklist, and checks the local user and thread flags. The @After method
 * closes Ann's client before stopping the server.
 */
package com.ixbeto.glideapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import glideserver.GlideClient;
import glideserver.GlideServer;

/**
 * Blocking from the conversation list (in a process of its own, as ConversationsTest's syncs would run on into it):
 * the conversation leaves the list, the Profile tab draws, and the blocklist unblocks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlocklistTest {
    private GlideServer server;
    private AppDriver driver;
    private GlideClient ann;
    private String annId;

    @Before
    public void start() throws Exception {
        // Ann is registered before launch because ConversationsTest.LOGIN expects a known number
        // and continues as that account.
        server = PhoneAppStart.startServer();
        ann = server.newClient();
        annId = ann.register(ConversationsTest.PHONE, "Ann", "Lee");
        driver = new AppDriver().launch();
    }

    @After
    public void stop() {
        ann.close();
        server.stop();
    }

    @Test
    public void blockedUserLeavesTheListAndIsUnblockedFromTheBlocklist() throws Exception {
        driver.steps(ConversationsTest.LOGIN, server);
        GlideClient bob = server.newClient();
        String bobId = bob.register("+12015550188", "Bob", "Smith");
        bob.sendText(bob.createThread(null, annId), "Hi Ann");
        // The screen text is the failure message, so a timeout shows what was actually drawn.
        assertTrue(driver.screenText(), driver.awaitText("Bob Smith: Hi Ann", 5000));

        // The 1 s wait lets the block go through before the test polls for the empty-list text.
        driver.steps("longpress:Bob Smith;click:Block;wait:1000", server);
        assertTrue(driver.screenText(), driver.awaitText(app(R.string.landing_conversations_empty), 10000));

        // her Profile tab, drawn (she has no picture), then the blocklist from its settings
        driver.steps("click:Profile", server).screenshot(new File("target/profile-tab.png"));
        driver.steps("click:Settings;click:settings_blocklist;click:" + app(R.string.unblock), server);
        // The expected confirmation is the app's string formatted with Bob's first name, so it
        // follows the app's resources.
        assertTrue(driver.screenText(), driver.awaitText(
                org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.you_unblocked_mobile, "Bob"), 5000));
        // Unblocking must clear both the user's blocked flag and the thread's hidden flag; the
        // thread is looked up by Bob's Glide id.
        assertFalse(Diablo1DatabaseHelper.getInstance().getUserByGlideId(bobId).getIsBlocked());
        assertFalse(Diablo1DatabaseHelper.getInstance().getThreadByGlideId(bobId).getHidden());
    }

    /**
     * Resolves a string resource through the Robolectric application, so the assertions use the
     * same text the app shows.
     */
    private static String app(int resId) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(resId);
    }
}
