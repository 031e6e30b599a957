/*
 * Checks the landing page's conversation list for a user whose account already exists on the
 * server. Before each launch Ann is registered from a second client, which stands for her other
 * device. One test has Bob and Carol write before she logs in; after a reopen, it checks order,
 * unread counts, and the stored sync tokens. The other test removes Bob's conversation with a
 * long-press. It expects the list to empty, the local thread to be hidden, a thread-change notice
 * to reach her other client, and the server's thread to be marked hidden.
 */
package com.ixbeto.glideapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.glideapp.model.GlideThread;
import com.ixbeto.protocol.Gsdo;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import glideserver.GlideClient;
import glideserver.GlideServer;

/**
 * The landing page's conversation list, on the phone of a user (Ann) who had an account before: the threads
 * and messages others sent her come from the server, newest first with their unread counts, and a long-press
 * action changes a thread here and on the server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversationsTest {
    /**
     * Also used by BlocklistTest, which registers Ann under the same number.
     */
    public static final String PHONE = "+12015550123";
    /** Ann logs in on this phone with her known number. */
    public static final String LOGIN = "type:registration_phone_input=2015550123;click:Next;click:Yes, that's right;sms"
            + ";click:login_as_continue;click:Skip";

    private GlideServer server;
    private AppDriver driver;
    /** Ann on her other device. */
    private GlideClient ann;
    private String annId;

    @Before
    public void start() throws Exception {
        // Ann must exist on the server before the app launches, or LOGIN would not reach its
        // login-as step.
        server = PhoneAppStart.startServer();
        ann = server.newClient();
        annId = ann.register(PHONE, "Ann", "Lee");
        driver = new AppDriver().launch();
    }

    @After
    public void stop() {
        ann.close();
        server.stop();
    }

    @Test
    public void threadsFromTheServerAreListedNewestFirstWithUnreadCounts() throws Exception {
        GlideClient bob = server.newClient();
        bob.register("+12015550188", "Bob", "Smith");
        String bobThread = bob.createThread(null, annId);
        bob.sendText(bobThread, "Hi Ann");
        bob.sendText(bobThread, "See you at 5");
        GlideClient carol = server.newClient();
        carol.register("+12015550177", "Carol", "Jones");
        // Carol writes after Bob, so her thread is the newest and must be listed first.
        carol.sendText(carol.createThread(null, annId), "Lunch?");

        driver.steps(LOGIN, server);
        assertEquals(LandingPageActivity.class, driver.current().getClass());
        // she leaves the app and comes back to it: the thread sync runs (and each thread's history sync)
        driver.steps("reopen", server);
        assertTrue(driver.screenText(), driver.awaitText("Bob Smith: See you at 5", 30000));

        String screen = driver.screenText();
        // Expected order: Carol with 1 unread, then Bob with 2, matching how many messages each
        // sent.
        assertTrue(screen, screen.contains("Carol Jones\nCarol Jones: Lunch?\n1\nBob Smith\nBob Smith: See you at 5\n2\n"));
        assertFalse(SharedPrefsManager.getInstance().getThreadSyncToken().isEmpty());
        GlideThread thread = Diablo1DatabaseHelper.getInstance().getThread(bobThread);
        assertFalse("history synced", thread.getSyncToken().isEmpty());
        assertEquals(Integer.valueOf(2), Diablo1DatabaseHelper.getInstance().getUnreadCount(bobThread));
    }

    @Test
    public void removingAConversationHidesItHereAndOnTheServer() throws Exception {
        // Ann logs in first here, so Bob's message reaches the app while it is running.
        driver.steps(LOGIN, server);
        GlideClient bob = server.newClient();
        bob.register("+12015550188", "Bob", "Smith");
        String bobThread = bob.createThread(null, annId);
        bob.sendText(bobThread, "Hi Ann");
        assertTrue(driver.screenText(), driver.awaitText("Bob Smith: Hi Ann", 5000));
        // Ann's other client opens its sync before the removal, so the thread-change notice can
        // reach it.
        ann.openSync();

        // The same label is clicked twice: once in the long-press menu and once to confirm.
        driver.steps("longpress:Bob Smith;click:Remove from conversations;click:Remove from conversations", server);

        assertTrue(driver.screenText(), driver.awaitText(app(R.string.landing_conversations_empty), 10000));
        assertTrue(Diablo1DatabaseHelper.getInstance().getThread(bobThread).getHidden());
        // her other device is told, and the server keeps the thread hidden for her
        Gsdo.GSDO change = ann.nextGsdo(5000);
        // Other notices are skipped until one has type 18 with thread action 9. Each read waits up
        // to 5000 ms, and a null read ends the loop so the assertion below fails.
        while (change != null && !(change.getType() == 18 && change.getThreadChange().getAction() == 9)) {
            change = ann.nextGsdo(5000);
        }
        assertNotNull("thread hidden (9) told to her other device", change);
        assertEquals(bobThread, change.getThreadChange().getStrThreadId());
        // The server's own view of Ann's threads is checked by thread id.
        JSONArray threads = ann.userSync().getJSONArray("threads");
        JSONObject hidden = null;
        for (int i = 0; i < threads.length(); i++) {
            if (threads.getJSONObject(i).getString("threadId").equals(bobThread)) {
                hidden = threads.getJSONObject(i);
            }
        }
        assertTrue(hidden.getBoolean("isHidden"));
    }

    private static String app(int resId) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(resId);
    }
}
