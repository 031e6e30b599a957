/*
 * Calls PlayerStateMachine's event methods in playback order and checks both its numeric state and
 * the broadcasts it sends through the application, read back from Robolectric's record of sent
 * broadcasts. All actions carry the "P1_" prefix given to the constructor, which events() strips.
 * The tests depend on the order of calls, because each event's effect depends on the current
 * state.
 */
package renlario.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.SolsaTia.SolsaTiaI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A player's states and the events it announces: buffering, playing on, stopping at the end or on an error. */
@RunWith(RobolectricTestRunner.class)
public class PlayerStateMachineTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The constructor's second argument is put in front of every broadcast action, which is what
     * makes the actions comparable here once stripped.
     */
    private final PlayerStateMachine player = new PlayerStateMachine(app, "P1_");

    /** The events announced so far, without the prefix. */
    private List<String> events() {
        // Broadcasts are listed in the order they were sent, so the list below also checks event
        // order.
        List<String> events = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            events.add(intent.getAction().replace("P1_", ""));
        }
        return events;
    }

    @Test
    public void runningDryStallsUntilDataComesAndStopsOnceAtTheEnd() {
        player.onPrepareStarted();
        player.onPlayerPrepared();
        player.onPlayerPlaying();
        player.onPlayerStarvation();
        // A second starvation while already stalled adds no broadcast; the expected list has only
        // one STALLED.
        player.onPlayerStarvation();
        assertEquals(5, player.getPlayerState());
        // Resuming from a stall announces STALLED_ENDED before PLAYING.
        player.onPlayerPlaying();
        // The end of stream alone changes the state to 3 but sends nothing. DISCONNECT_CC and
        // STOPPED only appear with the starvation that follows.
        player.gotEndOfStream2(0);
        assertEquals(3, player.getPlayerState());
        player.onPlayerStarvation();
        // Starving again after stopping adds nothing, so the stop is announced once.
        player.onPlayerStarvation();

        assertEquals(4, player.getPlayerState());
        assertEquals(List.of("INCOMING_CLIP_INFO_VIDEO_PREPARED", "FLIX_INCOMING_VIDEO_PLAYING", "FLIX_INCOMING_VIDEO_STALLED",
                "FLIX_INCOMING_VIDEO_STALLED_ENDED", "FLIX_INCOMING_VIDEO_PLAYING", "FLIX_DISCONNECT_CC",
                "FLIX_INCOMING_VIDEO_STOPPED"), events());
        // Index 6 is the seventh and last broadcast, STOPPED. The default 9 only shows up if the
        // extra is missing.
        Intent stopped = shadowOf(app).getBroadcastIntents().get(6);
        assertEquals(0, stopped.getByteExtra("STOP_CODE", (byte) 9));
        // A normal end still leaves the playback marked unhealthy.
        assertFalse(player.isPlaybackHealthy());
    }

    @Test
    public void aPausedPlayerWaitsAndANetworkErrorStopsOnlyAClipNotCached() {
        player.onPrepareStarted();
        player.onPlayerPlaying();
        // No onPlayerPrepared here, so no PREPARED broadcast comes before the pause.
        player.onPause();
        player.onPlayerStarvation();
        // Starving while paused gives state 6, waiting, rather than the stalled state 5 seen in
        // the first test.
        assertEquals(6, player.getPlayerState());

        player.cacheState = SolsaTiaI.CacheState.FullCached;
        // With the clip fully cached, a network error keeps playback healthy.
        player.gotNetworkError2();
        assertTrue(player.isPlaybackHealthy());

        player.cacheState = SolsaTiaI.CacheState.NotCached;
        // Not cached: the error takes effect at the next starvation, which stops the player with
        // STOP_CODE -3 rather than the 0 of a normal end.
        player.gotNetworkError2();
        player.onPlayerPlaying();
        player.onPlayerStarvation();
        assertEquals(4, player.getPlayerState());
        Intent stopped = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("P1_FLIX_INCOMING_VIDEO_STOPPED", stopped.getAction());
        assertEquals(-3, stopped.getByteExtra("STOP_CODE", (byte) 9));

        // a new prepare starts healthy again
        player.onPrepareStarted();
        // This shows that onPrepareStarted clears the unhealthy mark left by the error.
        assertTrue(player.isPlaybackHealthy());
    }
}
