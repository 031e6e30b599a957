/*
 * Watches an AudioTrack's position callbacks for an MFAAudioPlayer. When the notification marker
 * is reached, the player's callback reports state 3 and the receiver's audio queue is empty, it
 * pauses a still-playing track and reports starvation once for that playing run. Periodic
 * notifications only log the track's position details.
 */
package renlario.client;

import android.media.AudioTrack;
import android.util.Log;

class PlaybackMarkerListener implements AudioTrack.OnPlaybackPositionUpdateListener {

    /**
     * Shared player whose callback, receiver, track and isPlaying flag are read and written
     * directly from these audio callbacks.
     */
    final MFAAudioPlayer audioPlayer;

    PlaybackMarkerListener(MFAAudioPlayer audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    @Override
    public void onMarkerReached(AudioTrack track) {
        try {
            if (audioPlayer.callback != null && audioPlayer.receiver != null) {
                if (audioPlayer.callback.getPlayerState() == 3 && audioPlayer.receiver.getAudioQueueSize() <= 0) {
                    // The track is paused only when it reports play state 3, the same check the
                    // periodic handler uses before logging.
                    if (audioPlayer.audioTrack != null && audioPlayer.audioTrack.getPlayState() == 3) {
                        audioPlayer.audioTrack.pause();
                    }

                    // isPlaying guards the starvation report, so repeated markers during one stall
                    // report it once, until something sets the flag true again.
                    if (audioPlayer.isPlaying) {
                        audioPlayer.callback.onPlayerStarvation();
                        if (audioPlayer.callback.getPlayerState() == 5) {
                            RenlarioSDK.getInstance().reportEvent(audioPlayer.buildEventMap(306007));
                        }

                        audioPlayer.isPlaying = false;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from the player or SDK calls is printed and swallowed, so the audio
            // callback thread never sees it.
            e.printStackTrace();
        }
    }

    @Override
    public void onPeriodicNotification(AudioTrack track) {
        if (audioPlayer.audioTrack != null && audioPlayer.audioTrack.getPlayState() == 3) {
            try {
                Log.i("MFAAudioPlayer status", "[onPeriodicNotification] state: " + audioPlayer.audioTrack.getState() + ", playback state: " + audioPlayer.audioTrack.getPlayState() +
                        ", current position: " + audioPlayer.audioTrack.getPlaybackHeadPosition() + ", period: " + audioPlayer.audioTrack.getPositionNotificationPeriod() + ", marker at: " + audioPlayer.audioTrack.getNotificationMarkerPosition());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
