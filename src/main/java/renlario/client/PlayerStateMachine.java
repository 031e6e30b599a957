/*
 * Tracks a player's state as an integer code and turns player and network events into broadcasts
 * whose actions begin with intentPrefix. Error events set flags and broadcast at once, but they
 * change the state only on a later onPlayerStarvation, which moves to stopped (4) or stalled (5).
 * onPrepareStarted and onPlayerDestroyed clear the flags. isPlaybackHealthy and isDownloadActive
 * read the flags, the state and cacheState together. With a null context, each event still updates
 * its state or flags but sends no broadcast.
 */
package renlario.client;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.SolsaTia.SolsaTiaI;

import java.util.concurrent.atomic.AtomicInteger;

public class PlayerStateMachine
{
    private boolean gotEndOfStream = false;
    private boolean gotBrokenSession = false;
    /**
     * Public, so outside code can read or set it directly, unlike the other flags.
     */
    public boolean gotNetworkError = false;
    private boolean gotFileVersionError = false;
    private boolean gotAvDataTimeOut = false;
    // 0 none, 1 preparing, 2 prepared, 3 playing, 4 stopped, 5 stalled, 6 paused, 16 playable
    private AtomicInteger playerState = new AtomicInteger(0);
    private Context context = null;
    /**
     * When set to FullCached, network errors and data timeouts are ignored and isDownloadActive
     * returns false. No method here resets it.
     */
    public SolsaTiaI.CacheState cacheState = SolsaTiaI.CacheState.NotCached;
    /**
     * Prepended to every broadcast action. A null prefix becomes the text "null" through string
     * concatenation.
     */
    private String intentPrefix = null;

    public PlayerStateMachine(Context context, String intentPrefix) {
        playerState.set(0);
        this.context = context;
        this.intentPrefix = intentPrefix;
    }

    /**
     * Clears the terminal error flags so a new prepare starts healthy. gotAvDataTimeOut is left as
     * it is here; only onPlayerDestroyed clears it.
     */
    public void onPrepareStarted() {
        Log.v("MFAPlayerStateMachine", "onPrepareStarted");
        gotEndOfStream = false;
        gotBrokenSession = false;
        gotNetworkError = false;
        gotFileVersionError = false;

        playerState.set(1);
    }

    public void onPlayerPrepared() {
        Log.v("MFAPlayerStateMachine", "onPlayerPrepared");

        playerState.set(2);

        if (context != null) {
            context.sendBroadcast(new Intent(intentPrefix + "INCOMING_CLIP_INFO_VIDEO_PREPARED"));
        }
    }

    public void onPlayerPlaying() {
        Log.v("MFAPlayerStateMachine", "onPlayerPlaying");

        // STALLED_ENDED goes out only when leaving the stalled state, and always before PLAYING.
        if (playerState.get() == 5) {
            if (context != null) {
                context.sendBroadcast(new Intent(intentPrefix + "FLIX_INCOMING_VIDEO_STALLED_ENDED"));
            }
        }
        playerState.set(3);
        if (context != null) {
            context.sendBroadcast(new Intent(intentPrefix + "FLIX_INCOMING_VIDEO_PLAYING"));
        }
    }

    public void onPlayerPlayable() {
        Log.v("MFAPlayerStateMachine", "onPlayerPlayable");
        // Set whatever the previous state was, including stopped.
        playerState.set(16);

        if (context != null) {
            context.sendBroadcast(new Intent(intentPrefix + "FLIX_INCOMING_VIDEO_PLAYABLE"));
        }
    }

    public void onPlayerDestroyed() {
        Log.v("MFAPlayerStateMachine", "onPlayerDestroyed()");
        playerState.set(0);
        gotEndOfStream = false;
        gotBrokenSession = false;
        gotNetworkError = false;
        gotAvDataTimeOut = false;
        gotFileVersionError = false;
    }

    public void onPlayerStarvation() {
        Log.v("MFAPlayerStateMachine", "onPlayerStarvation");

        // The order of these checks matters: starvation before prepare, or while paused, must not
        // turn into a stop or a stall.
        if (playerState.get() == 0) {
            Log.v("MFAPlayerStateMachine", "onPlayerStarvation() - while not initialized...");
            return;
        }

        if (playerState.get() == 6) {
            Log.v("MFAPlayerStateMachine", "onPlayerStarvation() - during Pause ...");
            return;
        }

        // Stops only once, because the state check blocks repeat broadcasts. STOP_CODE is 0 when
        // end of stream is set and -3 otherwise, so a network error together with end of stream
        // still sends 0.
        if ((gotNetworkError || gotEndOfStream || gotBrokenSession || gotFileVersionError) && playerState.get() != 4) {
            Log.v("MFAPlayerStateMachine", "PLAYER_STATE_STOPPED mGotNetworkError=" + gotNetworkError + ", mGotEndOfStream=" + gotEndOfStream + ", mGotBrokenSession=" + gotBrokenSession + ", mGotFileVersionError=" + gotFileVersionError);
            playerState.set(4);
            Log.v("MFAPlayerStateMachine", "mPlayerState = MFAPlayer.PLAYER_STATE_STOPPED");
            if (context != null) {
                context.sendBroadcast(new Intent(intentPrefix + "FLIX_INCOMING_VIDEO_STOPPED")
                          .putExtra("STOP_CODE", gotEndOfStream ? (byte) 0 : (byte) -3));
            }
            return;
        }

        // Repeated starvation while stalled, or after stopping, sends nothing more.
        if (playerState.get() != 5 && playerState.get() != 4) {
            Log.v("MFAPlayerStateMachine", "PLAYER_STATE_STALLED");
            playerState.set(5);
            Log.v("MFAPlayerStateMachine", "mPlayerState = MFAPlayer.PLAYER_STATE_STALLED");
            if (context != null) {
                context.sendBroadcast(new Intent(intentPrefix + "FLIX_INCOMING_VIDEO_STALLED"));
            }
        }
    }

    public void onPause() {
        Log.v("MFAPlayerStateMachine", "onPause()");

        playerState.set(6);

        if (context != null) {
            context.sendBroadcast(new Intent(intentPrefix + "FLIX_INCOMING_VIDEO_PAUSED"));
        }
    }

    /**
     * Sets a flag that neither onPlayerStarvation nor the health checks read; only toString
     * reports it. The broadcast is skipped once a network error has been seen.
     */
    public void gotAvDataTimeOut() {
        if (cacheState == SolsaTiaI.CacheState.FullCached)
            return;

        Log.v("MFAPlayerStateMachine", "GotAvDataTimeOut()");

        gotAvDataTimeOut = true;

        if (context != null && !gotNetworkError)
        {
            context.sendBroadcast(new Intent(intentPrefix + "FLIX_INCOMING_VIDEO_DATA_TIMEOUT"));
        }
    }

    /**
     * Also ignored when fully cached. The flag only takes effect on the next starvation, in
     * onPlayerStarvation.
     */
    public void gotNetworkError2() {
        if (cacheState == SolsaTiaI.CacheState.FullCached)
            return;

        Log.v("MFAPlayerStateMachine", "gotNetworkError()");

        gotNetworkError = true;

        if (context != null)
        {
            context.sendBroadcast(new Intent(intentPrefix + "FLIX_INCOMING_VIDEO_NETWORK_ERROR"));
        }
    }

    /**
     * Unlike the network error, this ignores cacheState. The disconnect code is passed through
     * unchanged as an extra.
     */
    public void gotEndOfStream2(int disconnectCode) {
        Log.v("MFAPlayerStateMachine", "gotEndOfStream()");

        gotEndOfStream = true;

        if (context != null) {
            context.sendBroadcast(new Intent(intentPrefix + "FLIX_DISCONNECT_CC")
                      .putExtra("DISCONNECT_CODE", disconnectCode));
        }
    }

    public void gotBrokenSession() {
        Log.v("MFAPlayerStateMachine", "gotBrokenSession");

        gotBrokenSession = true;

        if (context != null) {
            context.sendBroadcast(new Intent(intentPrefix + "FLIX_INCOMING_VIDEO_BROKEN_SESSION"));
        }
    }

    public void gotFileVersionError2() {
        Log.v("MFAPlayerStateMachine", "gotFileVersionError()");

        gotFileVersionError = true;

        if (context != null) {
            context.sendBroadcast(new Intent(intentPrefix + "FLIX_INCOMING_VIDEO_FILE_VERSION_ERROR"));
        }
    }

    /**
     * Broadcast only. No flag or state changes.
     */
    public void gotNothingToDownload() {
        Log.v("MFAPlayerStateMachine", "gotRXNothingToDownload()");

        if (context != null) {
            context.sendBroadcast(new Intent(intentPrefix + "FLIX_INCOMING_VIDEO_NO_FRAMES_TO_COMPLETE"));
        }
    }

    public void gotMediaShiftInfo(int media_shift) {
        Log.v("MFAPlayerStateMachine", "gotMediaShiftInfo");

        if (context != null) {
            Intent intent = new Intent(intentPrefix + "FLIX_INCOMING_MEDIA_STREAM_SHIFT");
            // The extra key is the same string as the action name without the prefix.
            intent.putExtra("FLIX_INCOMING_MEDIA_STREAM_SHIFT", media_shift);
            context.sendBroadcast(intent);
        }
    }

    public void gotMarkerEvent(int marker_pts) {
        Log.v("MFAPlayerStateMachine", "gotMarkerEvent");

        if (context != null) {
            Intent intent = new Intent(intentPrefix + "FLIX_INCOMING_MARKER_EVENT");
            intent.putExtra("FLIX_INCOMING_MARKER_EVENT", marker_pts);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Stalled, paused, playable and preparing states still count as healthy. Only the terminal
     * flags, stopped (4) and none (0) do not.
     */
    public boolean isPlaybackHealthy() {
        return !gotNetworkError
        && !gotEndOfStream
        && !gotBrokenSession
        && !gotFileVersionError
        && playerState.get() != 4
        && playerState.get() != 0;
    }

    /**
     * Unlike isPlaybackHealthy, a network error alone leaves this true, while a full cache makes
     * it false.
     */
    public boolean isDownloadActive() {
        return !(playerState.get() == 0 ||
            playerState.get() == 4 ||
            gotBrokenSession ||
            gotEndOfStream ||
            gotFileVersionError ||
            cacheState == SolsaTiaI.CacheState.FullCached);
    }

    public int getPlayerState() {
        return playerState.get();
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("MFAPlayerStateMachine{");
        stringBuilder.append("mGotEndOfStream=").append(gotEndOfStream);
        stringBuilder.append(", mGotBrokenSession=").append(gotBrokenSession);
        stringBuilder.append(", mGotNetworkError=").append(gotNetworkError);
        stringBuilder.append(", mGotFileVersionError=").append(gotFileVersionError);
        stringBuilder.append(", mGotAvDataTimeOut=").append(gotAvDataTimeOut);
        // Appends the AtomicInteger, whose text form is its current value.
        stringBuilder.append(", mPlayerState=").append(playerState);
        stringBuilder.append(", mCacheState=").append(cacheState);
        stringBuilder.append('}');
        return stringBuilder.toString();
    }
}
