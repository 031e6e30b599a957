/*
 * Base playback item that ties a video key to a RelativeLayout container and to the shared player
 * from VideoManager. It stacks overlay views in that container: the thumbnail, the incoming video
 * view, a spinner ProgressBar and a seek bar, plus a play/pause button and error text found in the
 * root view. Their order is kept by repeated bringToFront calls. attachView, showControls and
 * startProgressBar build up the display, while stop and setFinished take it down and tell stop
 * listeners. Subclasses override the hooks that return defaults here, such as hasMessage,
 * getMessage, getContainer and onPlaybackError.
 */
package com.ixbeto.glideapp.model;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.VideoManager;
import com.ixbeto.glideapp.ui.PlayPauseButton;

import java.util.ArrayList;

public class BasicVideoItem {
	public static final String TAG = "BasicVideoItem";
	/**
	 * Created lazily by startProgressBar and reused afterwards.
	 */
	protected ProgressBar progressBar = null;
	/**
	 * Stays null until the first addStopListener call.
	 */
	protected ArrayList<onVideoStopedListener> stopListeners = null;
	protected View view;

	public interface onVideoStopedListener {
		void onStopped(BasicVideoItem item);
	}
	private RelativeLayout container;
	/**
	 * Milliseconds; isNearEnd compares it with the message timestamp.
	 */
	public long startTime;

	public boolean hidden = false;
	protected PlayPauseButton playPauseButton;

	protected SeekBar seekBar = null;
	public double progress = 0.0;
	public boolean autoplay = false;
	private String videoKey;
	private TextView textView = null;
	public byte playState = 0;
	public ImageView thumbnail = null;
	public Bitmap frame = null;

	protected boolean playable = false;
	/** Set when the clip has been played to its end. */
	protected boolean finished = false;
	/** Thumbnail with the audio badge, shown instead of the picture while an audio clip plays. */
	public Bitmap audioThumbnail = null;
	public ImageView audioThumbnailView = null;
	/**
	 * Bound to the main looper, so posted work always runs on the UI thread whatever thread posts
	 * it.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper());


	public BasicVideoItem() {
		super();
	}

	public BasicVideoItem(String key, RelativeLayout pContainer) {
		videoKey = key;
		container = pContainer;
	}

	public void hideProgressBar() {
		if (progressBar == null) {
			return;
		}
		progressBar.setVisibility(View.GONE);
	}

	public void showControls() {
		if (thumbnail != null) {
			// The thumbnail is detached from any parent and re-added so it fills the container;
			// this path requires a non-null container.
			if (thumbnail.getParent() != null) {
				((ViewGroup) thumbnail.getParent()).removeView(thumbnail);
			}
			getContainer().removeView(thumbnail);
			thumbnail.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
			thumbnail.setVisibility(View.VISIBLE);
			getContainer().addView(thumbnail);
			getContainer().bringChildToFront(thumbnail);
		}
		if (playPauseButton == null) {
			initViews();
		}

		// Uses whether the shared player is playing anything, whereas initViews also checks that
		// this item is the current video.
		if (VideoManager.getInstance().getPlayer().isPlaying()) {
			playPauseButton.setIsPlaying(true);
		} else {
			playPauseButton.setIsPlaying(false);
		}

		playPauseButton.setVisibility(View.VISIBLE);
		playPauseButton.setIsPlayable(playable);
		playPauseButton.bringToFront();
		if (textView != null && textView.getVisibility() == View.VISIBLE) {
			textView.bringToFront();
		}
		if (view != null) {
			view.setVisibility(View.VISIBLE);
			view.setAlpha(1f);
		}
		// Raised last, so the thumbnail ends up above the button and the video view.
		if (thumbnail != null) {
			thumbnail.bringToFront();
		}
	}

	public TextView getTextView() {
		if (textView == null) {
			initViews();
		}
		return textView;
	}

	public PlayPauseButton getPlayPauseButton() {
		if (playPauseButton == null) {
			initViews();
		}
		return playPauseButton;
	}

	protected RelativeLayout getContainer() {
		return container;
	}

	public View getView() {
		return view;
	}

	public String getVideoKey() {
		return videoKey;
	}

	public boolean hasMessage() {
		return false;
	}

	public boolean isVideo() {
		return true;
	}

	public GlideMessage getMessage() {
		return null;
	}

	public RelativeLayout getPlayerContainer() {
		return getContainer();
	}

	public ProgressBar getSeekBar() {
		if (seekBar == null) {
			// Looked up in the container once; each call then shows it, raises it and resets max
			// to 100, so progress is a percentage.
			seekBar = (SeekBar) getContainer().findViewById(R.id.seekbar);
		}
		seekBar.setVisibility(View.VISIBLE);
		seekBar.bringToFront();
		seekBar.setMax(100);
		return seekBar;
	}

	public String getVideoIdentifier() {
		return videoKey;
	}

	public void initViews() {
		// Looked up from the root view, so these views are shared by the whole screen; each call
		// rebinds the button's listener to this item.
		textView = (TextView) getContainer().getRootView().findViewById(R.id.player_errortext);
		playPauseButton = (PlayPauseButton) getContainer().getRootView().findViewById(R.id.play_pause_button);
		playPauseButton.setIsPlayable(playable);
		playPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (playPauseButton.isPlaying()) {
					// The button switches to not playing only if the player reports the pause
					// succeeded; play always sets it to playing.
					if (VideoManager.getInstance().getPlayer().pauseVideo(BasicVideoItem.this)) {
						playPauseButton.setIsPlaying(false);
					}
				} else {
					VideoManager.getInstance().play(BasicVideoItem.this);
					playPauseButton.setIsPlaying(true);
				}
				v.bringToFront();
			}
		});

		// Shown as playing only when the player is running and this item is its current video.
		if (VideoManager.getInstance().getPlayer().isPlaying() && VideoManager.getInstance().getPlayer().getCurrentVideo() == this) {
			playPauseButton.setIsPlaying(true);
		} else {
			playPauseButton.setIsPlaying(false);
		}
	}

	public void invalidateView() {
		if (view != null)
			view.invalidate();
	}

	public boolean isLooping() {
		return false;
	}

	public boolean isNearEnd() {
		if (!hasMessage() || getMessage() == null) {
			return false;
		}
		// offset of the start time from the message time, accepted within (-1000, 17000] ms
		long positionTime = (startTime) - getMessage().getTimestamp();
		// Example: startTime 5000 ms after the timestamp gives positionTime 5000, in range, so
		// true for an incomplete message; exactly -1000 gives 0 > 0, false; 17000 is still
		// included.
		return !getMessage().isComplete() && positionTime + 1000 > 0 && positionTime <= 17000;
	}

	public void onPlaybackError(int err) {
	}

	public boolean isPlayable() {
		return playable;
	}

	public void onVisibilityChanged(boolean b) {
	}

	public void onReset() {
	}

	public void onRelease() {
	}

	/** Called on each progress update, for subclasses that show a caption over the clip. */
	public void onSetCaption() {
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
		// Finishing forces not-playing and hides the spinner; setFinished(false) only clears the
		// flag.
		if (finished) {
			setPlaying(false);
			hideProgressBar();
		}
	}

	/** Shows audioThumbnailView over the whole player container. */
	public void showAudioThumbnail() {
		if (audioThumbnailView == null || getContainer() == null) {
			return;
		}
		// A view under another parent is moved here; one already in this container is not added
		// again.
		if (audioThumbnailView.getParent() != null && audioThumbnailView.getParent() != getContainer()) {
			((ViewGroup) audioThumbnailView.getParent()).removeView(audioThumbnailView);
		}
		if (audioThumbnailView.getParent() == null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			audioThumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			getContainer().addView(audioThumbnailView, params);
		}
		audioThumbnailView.setVisibility(View.VISIBLE);
		audioThumbnailView.bringToFront();
		// The button stays above the audio thumbnail so it can still be tapped.
		if (playPauseButton != null) {
			playPauseButton.bringToFront();
		}
	}

	public void stop() {
		if (playPauseButton != null)
			playPauseButton.setVisibility(View.GONE);
		if (seekBar != null)
			seekBar.setVisibility(View.INVISIBLE);
		if (view != null && getContainer() != null)
			getContainer().removeView(view);
		if (seekBar != null)
			seekBar.setVisibility(View.GONE);
        // Cleared after removal so invalidateView and showControls no longer touch the old view.
        view = null;
		hideProgressBar();
		if (stopListeners != null) {
			// Listeners are told in the order they were added, after all views are hidden.
			for(onVideoStopedListener i : stopListeners) {
				i.onStopped(this);
			}
		}
	}


	public void attachView(final View v) {
		// The 30 ms delay defers attaching; by then the player may have moved on, so the item's
		// key is checked again.
		handler.postDelayed (new Runnable() {
			@Override
			public void run() {
				BasicVideoItem playingItem = VideoManager.getInstance().getPlayer().getCurrentVideo();
				// Keys are compared ignoring case; if another item is playing, the view is dropped
				// and never attached.
				if (playingItem == null || !playingItem.getVideoKey().equalsIgnoreCase(getVideoKey())) {
					Utils.log(TAG, "setIncomingView() getCurrentPlayingItem() is null or we are not playing this video item", 4);
					return;
				}

				view = v;
				view.setVisibility(View.VISIBLE);
				view.bringToFront();
				if (thumbnail != null) thumbnail.bringToFront();
				RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				viewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				// The view is moved only when it is not already a child of this container.
				if (view.getParent() == null || view.getParent() != getContainer()) {
					if (view.getParent() != null) {
						((ViewGroup) view.getParent()).removeView(view);
					}
					getContainer().removeView(view);
					getContainer().addView(view, viewParams);
				}
				getContainer().setVisibility(View.VISIBLE);
				// Called last so the thumbnail and button are restacked above the newly added
				// view.
				showControls();
			}
		}, 30);
	}

	public void setPlayable(boolean playable) {
		this.playable = playable;
		// The flag is kept so a button created later in initViews gets it too.
		if (playPauseButton != null)
			playPauseButton.setIsPlayable(playable);
	}

	public void setPlaying(boolean b) {
		if (playPauseButton != null)
			playPauseButton.setIsPlaying(b);
	}

	public void addStopListener(onVideoStopedListener l) {
		if (stopListeners == null)
			stopListeners = new ArrayList<>();
		// Duplicates, judged by equals, are ignored, so a listener is told once per stop.
		if (!stopListeners.contains(l))
			stopListeners.add(l);
	}

	public void startProgressBar() {
		// Returns early when there is no player container, as for AudioItem.
		if (getPlayerContainer() == null) {
			Utils.log(TAG, "startProgressBar() getPlayerContainer() == null", 4);
			return;
		}

		if (progressBar == null) {
			// The spinner is built once, centered, sized to its content and made non-interactive;
			// later calls only make it visible again.
			progressBar = new ProgressBar(getPlayerContainer().getContext());
			RelativeLayout.LayoutParams pBarViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			progressBar.setEnabled(false);
			progressBar.setClickable(false);
			progressBar.setOnTouchListener(null);
			pBarViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			getPlayerContainer().addView(progressBar, pBarViewParams);
		} else {
			progressBar.setVisibility(View.VISIBLE);
		}

		progressBar.bringToFront();
		progressBar.invalidate();
	}
}
