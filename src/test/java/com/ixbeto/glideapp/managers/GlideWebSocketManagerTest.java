/*
 * Each test registers two users on a local server, logs the first in through the UI, and has the
 * second create a thread with her. It then waits up to 5 s for both the sync socket and the
 * presence socket. The tests set how the server answers and read the results from
 * SharedPrefsManager, where ban dates are absolute times in ms. Messages and presence must show in
 * the list text. A 405 on the socket bans it for about a day while long polling still delivers. A
 * 400 on long polls is overcome once the thread sync is done. A 503 or 413 with retry seconds sets
 * a ban ending no later than those seconds. An ended session forces a new session id and a
 * reconnect.
 */
package com.ixbeto.glideapp.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ixbeto.glideapp.AppDriver;
import com.ixbeto.glideapp.ConversationsTest;
import com.ixbeto.glideapp.PhoneAppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import glideserver.GlideClient;
import glideserver.GlideServer;

/**
 * The live channels after Ann logged in on this phone: what another user does reaches her conversation list over
 * the sync and presence websockets, and the server's refusals move the app to HTTP long polling, keep a channel
 * off for as long as they say, or make it renew its session.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlideWebSocketManagerTest {
    /**
     * 86,400,000 ms, the length of the 405 ban checked below.
     */
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;

    private GlideServer server;
    private AppDriver driver;
    private GlideClient bob;
    private String annId;
    private String thread;

    @Before
    public void start() throws Exception {
        server = PhoneAppStart.startServer();
        annId = server.newClient().register(ConversationsTest.PHONE, "Ann", "Lee");
        driver = new AppDriver().launch().steps(ConversationsTest.LOGIN, server);
        bob = server.newClient();
        bob.register("+12015550188", "Bob", "Smith");
        thread = bob.createThread(null, annId);
        // after login the sync and presence websockets open
        long until = System.currentTimeMillis() + 5000;
        // The loop waits instead of asserting, so the tests that refuse connections can still
        // start; the first test asserts the connection itself.
        while (!(manager().isSocketConnected(1) && manager().isPresenceSocketConnected()) && System.currentTimeMillis() < until) {
            driver.waitFor(100);
        }
    }

    @After
    public void stop() {
        server.stop();
    }

    private GlideWebSocketManager manager() {
        return GlideWebSocketManager.getInstance();
    }

    @Test
    public void messagesAndPresenceOfAnotherUserShowUpLive() throws Exception {
        assertTrue(manager().isSocketConnected(1));
        assertTrue(manager().isPresenceSocketConnected());

        bob.sendText(thread, "Hi Ann");
        // The list text shows sender and text, then the unread count: 1 here, and 2 after the
        // second message.
        assertTrue(driver.screenText(), driver.awaitText("Bob Smith: Hi Ann\n1\n", 5000));
        bob.sendText(thread, "Still there?");
        assertTrue(driver.screenText(), driver.awaitText("Bob Smith: Still there?\n2\n", 5000));

        // Bob records a video for her: the presence update reaches PresenceManager and the list
        bob.presenceAction(4, thread, 30, annId);
        assertTrue(driver.screenText(), driver.awaitText("Recording a video\u2026", 5000));
        assertEquals(4, PresenceManager.getInstance().getPresence(bob.glideId(), thread));
    }

    @Test
    public void aBannedSocketGivesWayToLongPolling() throws Exception {
        // The arguments are the status to answer with and the retry seconds, here none.
        server.refuseSockets(405, 0);
        long until = System.currentTimeMillis() + 15000;
        while (SharedPrefsManager.getInstance().getHttpWsSyncBannedDate() == 0 && System.currentTimeMillis() < until) {
            driver.waitFor(200);
        }
        // 405: no sync websocket for a day
        long banLeft = SharedPrefsManager.getInstance().getHttpWsSyncBannedDate() - System.currentTimeMillis();
        // The ban must end between one minute short of a day and a full day from now; for example,
        // a ban set 2 s earlier leaves 86,398,000 ms, which passes.
        assertTrue("ban left " + banLeft, banLeft > DAY_MS - 60000 && banLeft <= DAY_MS);
        assertFalse(manager().isSocketConnected(1));

        bob.sendText(thread, "Over long polling");
        assertTrue(driver.screenText(), driver.awaitText("Bob Smith: Over long polling", 15000));
        assertFalse(manager().isSocketConnected(1));
    }

    @Test
    public void longPollingResumesAfterBadRequests() throws Exception {
        // Long polls are refused first, so the fallback from the refused socket meets the 400 at
        // once.
        server.refuseLongPolls(400, 0);
        server.refuseSockets(405, 0);
        // the long polls it falls back to are answered with 400 until the thread sync after login is done
        long until = System.currentTimeMillis() + 30000;
        // Waits for both conditions: a socket ban date and a finished thread sync.
        while ((SharedPrefsManager.getInstance().getHttpWsSyncBannedDate() == 0
                || SharedPrefsManager.getInstance().getThreadsLastSync() == 0) && System.currentTimeMillis() < until) {
            driver.waitFor(200);
        }
        assertNotEquals(0, SharedPrefsManager.getInstance().getThreadsLastSync());
        // A status of 0 turns the refusal off.
        server.refuseLongPolls(0, 0);

        bob.sendText(thread, "After the bad requests");
        assertTrue(driver.screenText(), driver.awaitText("Bob Smith: After the bad requests", 40000));
        assertFalse(manager().isSocketConnected(1));
    }

    @Test
    public void retryAfterKeepsAChannelOffForThatLong() throws Exception {
        // A 503 refusal carrying a 90 s retry.
        server.refuseSockets(503, 90);
        long until = System.currentTimeMillis() + 15000;
        while (SharedPrefsManager.getInstance().getHttpWsSyncBannedDate() == 0 && System.currentTimeMillis() < until) {
            driver.waitFor(200);
        }
        long socketBanLeft = SharedPrefsManager.getInstance().getHttpWsSyncBannedDate() - System.currentTimeMillis();
        // More than 60 s and at most 90 s of the 90 s window must remain.
        assertTrue("socket ban left " + socketBanLeft, socketBanLeft > 60000 && socketBanLeft <= 90000);

        // the long poll it falls back to is refused too
        server.refuseLongPolls(413, 120);
        // a long poll already waiting on the server is answered only after its hold (25 s), the next one is refused
        until = System.currentTimeMillis() + 40000;
        while (SharedPrefsManager.getInstance().getHttpLpSyncBannedDate() == 0 && System.currentTimeMillis() < until) {
            driver.waitFor(200);
        }
        long longPollBanLeft = SharedPrefsManager.getInstance().getHttpLpSyncBannedDate() - System.currentTimeMillis();
        // The long-poll ban must end within 90 to 120 s from now; for example, 118,000 ms left two
        // seconds after it was set passes.
        assertTrue("long poll ban left " + longPollBanLeft, longPollBanLeft > 90000 && longPollBanLeft <= 120000);
        // With the long-poll ban set, the manager must report that sync long polling is not to be
        // used.
        assertFalse(manager().shouldUseSyncLongPoll());
    }

    @Test
    public void anEndedSessionIsRenewedAndTheChannelsComeBack() throws Exception {
        // The session id before the sessions end, compared below to detect the renewal.
        String sid = SharedPrefsManager.getInstance().getMyGlideSid();
        server.endSessions(annId);

        // the socket is closed and refused (401): the app verifies its session, logs in again and reconnects
        long until = System.currentTimeMillis() + 20000;
        // Loops until the session id has changed and the socket is connected again, or 20 s pass.
        while ((sid.equals(SharedPrefsManager.getInstance().getMyGlideSid()) || !manager().isSocketConnected(1))
                && System.currentTimeMillis() < until) {
            driver.waitFor(200);
        }
        assertNotEquals(sid, SharedPrefsManager.getInstance().getMyGlideSid());
        assertTrue(manager().isSocketConnected(1));

        bob.sendText(thread, "Welcome back");
        assertTrue(driver.screenText(), driver.awaitText("Bob Smith: Welcome back", 10000));
    }
}
