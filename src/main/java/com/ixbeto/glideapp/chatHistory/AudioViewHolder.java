/*
 * Shows an audio message row in the chat history on top of PlayableViewHolder, whose views and
 * state flags it uses. Tapping the status icon, the status text or the play button plays the row's
 * playable item through the VideoManager singleton, or shows a snackbar when offline.
 * updateIndicators derives each indicator's visibility and alpha from the shared flags
 * indicatorsState, playingState, inRecording, isBuffering, isPlayingLive and isMyMessage.
 * resetState puts those flags back to defaults, so the flags must be set again before the next
 * updateIndicators call.
 */
package com.ixbeto.glideapp.chatHistory;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.VideoManager;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.VideoItem;

    public class AudioViewHolder extends PlayableViewHolder {

        /**
         * While true, the mic ring is active, both playback buttons are hidden, the content view
         * is transparent and, on own messages, the recording indicator is opaque.
         */
        public boolean inRecording;
        TextView statusText;
        ImageView statusIcon;



        public AudioViewHolder(Context context, GlideMessage message, ViewGroup container) {

            super(context, message, container);

            // resetState sets this back to false, so a reset after construction drops the value
            // read from the message here.
            isMyMessage = message.isMine();

            statusText = rootView.findViewById(R.id.status_text);
            statusIcon = rootView.findViewById(R.id.status_icon);

            // One listener is shared by all three views, so they behave the same; offline taps
            // return before reaching VideoManager.
            View.OnClickListener tapListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (Utils.isOffline()) {
                        Utils.showSnackbar();
                        return;
                    }

                    VideoManager.getInstance().play(getPlayableItem());
                }
            };

            statusIcon.setOnClickListener(tapListener);
            statusText.setOnClickListener(tapListener);
            // The row's play button, which VideoItem's retry clicks to restart playback, plays the same way.
            playButton.setOnClickListener(tapListener);
        }

        /**
         * Example: not buffering, not recording, playing live, someone else's message, Playing
         * gives true; the same state on one's own message gives false, and any buffering gives
         * false.
         */
        private boolean isPlayingVisible() {
            return !isBuffering && (inRecording || (isPlayingLive  && !isMyMessage && playingState == PlayingState.Playing));
        }

        @Override
        public void bindVideoItem(VideoItem videoItem) {

            super.bindVideoItem(videoItem);

            // Runs after the base binding so the play/pause button reflects whether this item can
            // be played.
            playPauseButton.setIsPlayable(videoItem.isPlayable());
        }

        @Override
        public void resetState() {

            // 3: all playback indicators visible
            indicatorsState = 3;
            // Every flag that updateIndicators reads is reset here, including isMyMessage.
            playingState = PlayingState.Stopped;
            isPlayingLive = false;
            isMyMessage = false;
            isBuffering = false;
            inRecording = false;
        }

        @Override
        public void updateIndicators() {

            super.updateIndicators();

            // The ring may carry no animation, hence the null checks; it is restarted while active
            // and cancelled only if it has not already ended.
            Animation rotation = micRing.getAnimation();

            // refresh the mics to be sure they look up to date
            if (isPlayingVisible()) {
                if (null != rotation) {
                    rotation.start();
                }
                micIcon.setAlpha(1.0f);
                micRing.setAlpha(1.0f);
                micRing.setVisibility(View.VISIBLE);

            } else {
                if (null != rotation && ! rotation.hasEnded()) {
                    rotation.cancel();
                }
                micIcon.setAlpha(0.6f);
                micRing.setVisibility(View.GONE);
                micRing.setAlpha(0.0f);
            }

            // Any state other than 3 hides every playback view and returns early, showing the
            // status text only for 1 and 2 and the icon only for 1.
            if (indicatorsState != 3) {
                // playback indicators are hidden until the audio is ready
                stoppedIndicator.setVisibility(View.GONE);
                playPauseButton.setVisibility(View.GONE);
                progressIndicator.setVisibility(View.GONE);
                idleIndicator.setVisibility(View.GONE);
                // infoText and recordingIndicator are null-checked here before being touched.
                if (infoText != null) {
                    infoText.setVisibility(View.GONE);
                }
                if (recordingIndicator !=  null) {
                    recordingIndicator.setAlpha(0.0f);
                }
                contentView.setAlpha(0.0f);
                bufferingIndicator.setVisibility(View.GONE);

                // 1: queuing, 2: buffering
                if (indicatorsState == 1) {
                    statusText.setText(R.string.audio_status_queuing);
                    statusIcon.setVisibility(View.VISIBLE);
                    statusText.setVisibility(View.VISIBLE);
                }
                else if (indicatorsState == 2) {
                    statusText.setText(R.string.audio_status_buffering);
                    statusIcon.setVisibility(View.GONE);
                    statusText.setVisibility(View.VISIBLE);
                }
                else {
                    statusText.setVisibility(View.GONE);
                    statusIcon.setVisibility(View.GONE);
                }
                return;
            }

            // From here indicatorsState is 3, so the queuing and buffering status views stay
            // hidden.
            statusText.setVisibility(View.GONE);
            statusIcon.setVisibility(View.GONE);
            // Recording hides both controls, Stopped shows only the stopped indicator, and any
            // other state shows play/pause with its playing or paused look.
            if (inRecording) {
                stoppedIndicator.setVisibility(View.GONE);
                playPauseButton.setVisibility(View.GONE);
            }
            else if (playingState == PlayingState.Stopped) {
                playPauseButton.setVisibility(View.GONE);
                stoppedIndicator.setVisibility(View.VISIBLE);
            }
            else {
                playPauseButton.setVisibility(View.VISIBLE);
                stoppedIndicator.setVisibility(View.GONE);
                if (playingState == PlayingState.Playing) {
                    playPauseButton.setIsPlaying(true);
                }
                else {
                    playPauseButton.setIsPlaying(false);
                }
            }

            // Progress shows while recording or while in any state other than Stopped.
            if (inRecording || playingState != PlayingState.Stopped) {
                progressIndicator.setVisibility(View.VISIBLE);
            }
            else {
                progressIndicator.setVisibility(View.GONE);
            }

            // Example: Paused, not buffering and not recording leaves isPlayingVisible false, so
            // the idle indicator shows.
            if ((isBuffering && playingState == PlayingState.Playing) || isPlayingVisible()) {
                idleIndicator.setVisibility(View.GONE);
            }
            else {
                idleIndicator.setVisibility(View.VISIBLE);
            }

            // Only own messages touch infoText and the recording indicator; infoText is hidden
            // outside recording and left as it was during recording.
            if (isMyMessage) {
                if (!inRecording) {
                    infoText.setVisibility(View.GONE);
                }
                recordingIndicator.setAlpha(inRecording ? 1.0f : 0.0f);
            }

            // The content is hidden during recording so the recording indicator stands in for it.
            contentView.setAlpha(inRecording ? 0.0f : 1.0f);

            // Buffering only shows while Playing; isPlayingVisible is false whenever isBuffering
            // is set, so the mic ring is hidden at the same time.
            bufferingIndicator.setVisibility((isBuffering && playingState == PlayingState.Playing) ? View.VISIBLE : View.GONE);
        }

        @Override
        public String toString() {

            // Lists the state flags on one line that ends with a newline.
            StringBuilder sb = new StringBuilder();
            sb.append(" playingState = ");
            sb.append(playingState);
            sb.append(", isPlayingLive = ");
            sb.append(isPlayingLive);
            sb.append(", isMyMessage = ");
            sb.append(isMyMessage);
            sb.append(", isInRecording = ");
            sb.append(inRecording);
            sb.append(", isBuffering = ");
            sb.append(isBuffering);
            sb.append("\n");

            return sb.toString();
        }
    }
