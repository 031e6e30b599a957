/*
 * Models an audio-only chat playback item on top of VideoItem. It reports itself as neither video
 * nor looping and has no player container, so the progress display and play state live in an
 * AudioViewHolder instead of in container views. The holder is kept only through a weak reference
 * and can vanish at any time, so every holder access checks for null first. startProgressBar waits
 * until NO_FLICKER_TIME ms after startTime by re-posting positionUpdater on the main-thread
 * handler. hideProgressBar cancels that pending post.
 */
package com.ixbeto.glideapp.model;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.chatHistory.AudioViewHolder;
import com.ixbeto.glideapp.chatHistory.PlayableViewHolder;
import com.ixbeto.glideapp.ui.Snackbar;

import java.lang.ref.WeakReference;

public class AudioItem extends VideoItem {
    public static final String TAG = "AudioItem";
    /**
     * Delay in milliseconds, measured from startTime, before progress is shown.
     */
    public final static long NO_FLICKER_TIME = 500;

    @Override
    public boolean isVideo() {
        return false;
    }

    /**
     * Re-runs startProgressBar once the no-flicker delay has passed; hideProgressBar removes it
     * so a stopped item never shows progress.
     */
    Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            startProgressBar();
        }
    };

    @Override
    public boolean isLooping() {
        return false;
    }

    @Override
    public AudioViewHolder getHolder() {
        // Because holderRef is weak, the holder may already have been collected; both cases yield
        // null.
        if (holderRef == null || holderRef.get() == null) {
            return null;
        }
        // bindHolder accepts any PlayableViewHolder, but this cast throws ClassCastException
        // unless an AudioViewHolder was bound.
        return ((AudioViewHolder) holderRef.get());
    }

    public AudioItem(GlideMessage message, PlayableViewHolder holder, RelativeLayout relativeLayout) {
        super(message, holder, relativeLayout);
    }

    @Override
    public ProgressBar getSeekBar() {
        if (holderRef == null || holderRef.get() == null || holderRef.get().progressBar == null) {
            return null;
        } else {
            // Besides returning the holder's bar, this makes it visible and brings it to front, so
            // even a null check through this getter shows the bar.
            ProgressBar seekBar = holderRef.get().progressBar;
            seekBar.bringToFront();
            seekBar.setVisibility(View.VISIBLE);
            return seekBar;
        }
    }

    /**
     * Update the holder
     *
     * @param holder the view holder, or null to clear it
     */
    @Override
    public void bindHolder(PlayableViewHolder holder) {
        if (holder == null) {
            this.holderRef = null;
        } else {
            // A weak reference, so this item does not keep a recycled holder alive.
            this.holderRef = new WeakReference<PlayableViewHolder>(holder);
        }
    }

    /**
     * Stops the audio progress timer
     */
    @Override
    public void hideProgressBar() {
        // Cancelling first stops a pending delayed start from showing progress again after it is
        // hidden.
        this.handler.removeCallbacks(positionUpdater);
        AudioViewHolder holder = getHolder();
        if (holder != null) {
            holder.progressVisible = false;
            holder.updateViews();
        }
    }

    /**
     * shows the controls for the audio
     */
    @Override
    public void showControls() {
        // Unlike the base showControls, this never touches the container, which is null for audio.
        if (thumbnail != null) {
            updateHolderOverlay();
        }
    }

    /**
     * stops the audio, hides the seek bar and marks the holder as stopped
     */
    @Override
    public void stop() {
        stopPlayback();
        if (getSeekBar() != null)
            getSeekBar().setVisibility(View.GONE);
        AudioViewHolder holder = getHolder();
        if (holder != null) {
            holder.playingState = PlayableViewHolder.PlayingState.Stopped;
            holder.updateViews();
        }
    }

    @Override
    protected RelativeLayout getContainer() {
        // Audio has no player container; callers such as startProgressBar in the base class stop
        // on null.
        return null;
    }

    @Override
    public RelativeLayout getPlayerContainer() {
        return null;
    }

    @Override
    public void onPlaybackError(int err) {
        boolean handled = false;
        // Only codes 3, 6 and 7 show the snackbar and mark the item not playing; any other code is
        // ignored.
        if (err == 3) {
            handled = true;
        }
        if (err == 6) {
            handled = true;
        }
        if (err == 7) {
            handled = true;
        }
        if (handled) {
            Snackbar.make(null, R.string.common_could_not_fetch_audio, 2000).show();
            setPlaying(false);
        }
    }

    /**
     * shows the progress once NO_FLICKER_TIME has passed since the audio started
     */
    @Override
    public void startProgressBar() {
        long now = SystemInfo.currentTimeMillis();
        // Example: started 200 ms ago, so positionUpdater reruns in 300 ms; on that run 500 ms
        // have passed and the else branch shows progress.
        long timeSinceStart = now - startTime;
        if (timeSinceStart < NO_FLICKER_TIME) {
            handler.postDelayed(positionUpdater, NO_FLICKER_TIME - timeSinceStart);
        } else {
            // Removes any earlier post that is still pending, so the display is not refreshed
            // twice.
            handler.removeCallbacks(positionUpdater);
            AudioViewHolder holder = getHolder();
            if (holder != null) {
                holder.progressVisible = true;
                // A Stopped holder moves to Paused once progress is visible; Playing and Paused
                // are left as they are.
                if (holder.playingState == PlayableViewHolder.PlayingState.Stopped) {
                    holder.playingState = PlayableViewHolder.PlayingState.Paused;
                }
                holder.updateViews();
            }
        }
    }
}
