/*
 * Uses the logged-in session from AnnWithPush. The peer creates a thread and sends a message,
 * which leaves the thread stored with INCOMPLETE status. fetchMissingThreads must then return true
 * and turn the thread COMPLETE, titled with the peer's name. Looking up an unknown id leaves
 * another incomplete thread, and with the server stopped the same fetch must return false.
 */
package com.ixbeto.glideapp.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * BacklogService's fetch of the threads only known by id (as a message pushed for an unknown thread leaves them):
 * Diablo1DatabaseHelper.fetchMissingThreads waits for the thread sync and returns its result, so that a failed fetch
 * makes the backlog retry.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BacklogFetchTest extends AnnWithPush {
    @Test
    public void aMissingThreadIsFetchedAndAFailedFetchIsReported() throws Exception {
        driver.steps("home", server);
        String threadId = bob.createThread(null, GlideApplication.getMyGlideId());
        bob.sendText(threadId, "Hi Ann");
        Diablo1DatabaseHelper db = Diablo1DatabaseHelper.getInstance();
        // getStatus returns a boxed value, so the expected value is boxed as well, making this an
        // object comparison.
        assertEquals(Integer.valueOf(Diablo1DatabaseHelper.Status.INCOMPLETE.getValue()), db.getThreadById(threadId).getStatus());

        assertTrue(fetchMissingThreads());
        assertEquals(Integer.valueOf(Diablo1DatabaseHelper.Status.COMPLETE.getValue()), db.getThread(threadId).getStatus());
        assertEquals("Bob Smith", db.getThread(threadId).getDisplayTitle());

        // the server can't be reached: the thread sync fails and waits for its retry, and so does the backlog
        db.getThreadById("a-thread-not-fetched-yet");
        server.stop();
        // Nulling the field keeps AnnWithPush's @After from stopping the server a second time.
        server = null;
        assertFalse(fetchMissingThreads());
    }

    /** BacklogService's call, on a worker thread, while the phone's clock runs (the thread sync waits 10 s first). */
    private boolean fetchMissingThreads() throws InterruptedException {
        AtomicBoolean result = new AtomicBoolean();
        // The blocking call runs on its own thread so this one can keep advancing the clock.
        Thread worker = new Thread(() -> result.set(Diablo1DatabaseHelper.getInstance().fetchMissingThreads(true)));
        worker.start();
        // Each pass advances the app clock by 1 s, so at least ten passes are needed to cover the
        // sync's 10 s wait.
        while (worker.isAlive()) {
            driver.passClock(1000);
        }
        // Stays false if the call threw, since the worker then never set the result.
        return result.get();
    }
}
