/*
 * Turns the phone player's clip events into channel state and then forwards each one to the watch.
 * A prepared event sets playerReady and wakes the thread waiting in the channel, and a playable
 * event asks the channel for a playback check stamped with the elapsed-realtime clock. The
 * end-of-cache event sets eofReached, which the channel's other code reads.
 */
package renlario.client.wear.handheld;

import android.content.Context;
import android.os.SystemClock;

import renlario.client.MFAPlayer;
import renlario.client.protocol.responsecontainers.ResponseObject_IncomingClipInfo;

/**
 * The phone's player for a clip the watch asked for: it fetches the clip into the cache that the
 * channel streams to the watch, passes its events on to the watch, and plays the clip on the
 * phone when the watch has no speaker.
 */
class HandheldPlayer extends MFAPlayer {
    private final HandheldChannel channel;

    HandheldPlayer(HandheldChannel channel, Context context) {
        super(context);
        this.channel = channel;
    }

    @Override
    public void onIncomingClipEvent(int sessionId, ResponseObject_IncomingClipInfo clipInfo) {
        switch (clipInfo.mEvent) {
            case 2: // prepared: the sending thread waits for this
                channel.playerReady = true;
                // The flag is set before the notify, so the woken thread finds playerReady true
                // when it checks again.
                HandheldChannel.internalNotify(channel);
                break;
            case 16: // playable: played here when the watch has no speaker
                channel.schedulePlaybackCheck(SystemClock.elapsedRealtime());
                break;
            case 100: // the whole clip is in the cache
                channel.eofReached = true;
                break;
            default:
                break;
        }
        // This runs for every event, the handled codes and unknown ones alike, so the watch sees
        // the player's full event stream.
        HandheldChannel.sendPlayerEventToWearable(channel, clipInfo.mEvent, clipInfo.mEventInfo);
    }
}
