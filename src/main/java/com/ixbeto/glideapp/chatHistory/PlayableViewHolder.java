/*
 * Extends MessageViewHolder's chat row for inline playback: public state fields that the bound
 * VideoItem writes, plus views found by id in the row. The constructor reuses the parent's view
 * lookups where they exist and finds the rest itself. bindVideoItem keeps the item for
 * getPlayableItem. After changing state, the item calls refreshState, which adjusts loading and
 * redraws through updateViews and updateIndicators; resetState returns the playback fields to
 * their starting values before the row is reused.
 */
package com.ixbeto.glideapp.chatHistory;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.MessageViewHolder;
import com.ixbeto.glideapp.model.VideoItem;

/**
 * A chat row whose message plays inline (video or audio): the row views of MessageViewHolder plus
 * the playback state that the bound item writes, and the indicators drawn from that state.
 */
public class PlayableViewHolder extends MessageViewHolder {

    public enum PlayingState {
        Playing, Paused, Stopped
    }

    /**
     * Starts as Stopped, the same value resetState restores; the end overlay is hidden whenever
     * the state is Stopped.
     */
    public PlayingState playingState = PlayingState.Stopped;
    public boolean progressVisible;
    public boolean loading;
    public boolean nearEnd;
    public boolean isBuffering;
    public boolean isMyMessage;
    public boolean isPlayingLive;
    /** 3: playback indicators shown; 1: queuing; 2: buffering. */
    public int indicatorsState = 3;
    /** -2: everything hidden; 1: ready to play; 2: playing; 3: loading. */
    public int viewState = 1;

    /** The inflated row (the same view under both names). */
    public View itemView;
    public View rootView;

    public RelativeLayout playerContainer;
    public View placeholderView;
    public ProgressBar progressBar;
    public View overlayView;
    public View endOverlay;
    public View contentView;
    public TextView infoText;
    public View micIcon;
    public View micRing;
    public View progressIndicator;
    public View bufferingIndicator;
    public View idleIndicator;
    public View recordingIndicator;
    public View stoppedIndicator;

    /**
     * Set only by bindVideoItem; until then getPlayableItem falls back to the parent's
     * getVideoItem.
     */
    private VideoItem playableItem;

    public PlayableViewHolder(Context context, GlideMessage message, ViewGroup container) {
        super(context, message, container);
        // Both names refer to the parent's inflated row view.
        itemView = parent;
        rootView = parent;

        // Rows where MessageViewHolder doesn't look these up hold them under the same ids.
        playerContainer = videoPlayer != null ? videoPlayer : (RelativeLayout) parent.findViewById(R.id.video_player);
        // The thumbnail, or the preview image when there is none; may stay null when the row has
        // neither.
        placeholderView = videoThumbnail != null ? videoThumbnail : previewImage;
        // The parent's baseSeekbar; updateIndicators shows or hides it from progressVisible.
        progressBar = baseSeekbar;
        overlayView = videoOverlay != null ? videoOverlay : parent.findViewById(R.id.video_overlay);
        // Filled only when the parent left loadingView null, so updateIndicators has a view to
        // toggle.
        if (loadingView == null) {
            loadingView = parent.findViewById(R.id.video_loading_placeholder);
        }

        // findViewById returns null for an id missing from this row's layout, so any of these
        // fields may be null.
        endOverlay = parent.findViewById(R.id.end_overlay);
        contentView = parent.findViewById(R.id.playable_content);
        infoText = parent.findViewById(R.id.info_text);
        micIcon = parent.findViewById(R.id.mic_icon);
        micRing = parent.findViewById(R.id.mic_ring);
        progressIndicator = parent.findViewById(R.id.progress_indicator);
        bufferingIndicator = parent.findViewById(R.id.buffering_indicator);
        idleIndicator = parent.findViewById(R.id.idle_indicator);
        recordingIndicator = parent.findViewById(R.id.recording_indicator);
        stoppedIndicator = parent.findViewById(R.id.stopped_indicator);

        // Set once from the constructor's message; resetState leaves it as it is.
        isMyMessage = message.isMine();
    }

    /**
     * Binds the item that plays in this row; getPlayableItem returns it.
     */
    @Override
    public void bindVideoItem(VideoItem videoItem) {
        // Stored before the parent binds, so getPlayableItem already returns it while the parent's
        // binding runs.
        playableItem = videoItem;
        super.bindVideoItem(videoItem);
    }

    /**
     * The item bound to this row, or the one tagged on its play button.
     */
    public VideoItem getPlayableItem() {
        return playableItem != null ? playableItem : getVideoItem();
    }

    /**
     * Back to a row that is stopped and ready to play, before it is reused for another item.
     */
    public void resetState() {
        // Every playback field goes back to its declared starting value; the view references and
        // isMyMessage are kept.
        playingState = PlayingState.Stopped;
        progressVisible = false;
        loading = false;
        nearEnd = false;
        isBuffering = false;
        isPlayingLive = false;
        indicatorsState = 3;
        viewState = 1;
    }

    /**
     * Shows the progress bar, the loading view and the end overlay as the state says.
     */
    public void updateIndicators() {
        if (progressBar != null) {
            // GONE rather than INVISIBLE, so a hidden view takes no space in the row's layout.
            progressBar.setVisibility(progressVisible ? View.VISIBLE : View.GONE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        if (endOverlay != null) {
            // Example: nearEnd true while Paused shows the overlay; once the state is Stopped it
            // hides, even if nearEnd is still true.
            endOverlay.setVisibility(nearEnd && playingState != PlayingState.Stopped ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Redraws the row from its state.
     */
    public void updateViews() {
        // Currently redraws only what updateIndicators covers.
        updateIndicators();
    }

    /**
     * Called by the bound item after it changed the state.
     */
    public void refreshState() {
        // Example: Playing with loading still true turns loading off, so the loading view is
        // hidden; any other state leaves loading as the item set it.
        if (playingState == PlayingState.Playing) {
            // Playing means the item got past its loading phase.
            loading = false;
        }
        updateViews();
    }
}
