/*
 * Binds a video message row in the chat history to its tap areas, stop, expand and progress views,
 * and switches their visibility by viewState and the inherited playingState. A tap on either tap
 * area starts playback through VideoManager unless the row is already playing or the device is
 * offline. updateViews first lets the base class update, then applies the states listed in the
 * comment above it.
 */
package com.ixbeto.glideapp.chatHistory;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.VideoManager;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.VideoItem;

public class VideoViewHolder extends PlayableViewHolder {

	View primaryTapArea;
	View secondaryTapArea;

	View stopButton;
	View expandButton;

	LinearLayout controlsLayout;
	View progressIndicator;


	/**
	 * Shared by both tap areas. In state 2 a tap is ignored, and offline shows a snackbar without
	 * changing state; state 1 moves to 2 before play is asked for, and play is skipped if there is
	 * no video item.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if ( viewState == 2 ) {
				//do nothing already playing
				return;
			} else if ( Utils.isOffline() ) {
				Utils.showSnackbar();
				return;
			}

			if ( viewState == 1) {
				viewState = 2;
			}

			VideoItem video = getVideoItem();

			if ( video != null ) {
				VideoManager.getInstance().play(video);
			}
		}
	};

	public VideoViewHolder(Context context, GlideMessage item, ViewGroup videoContainer) {
		super(context, item, videoContainer);

		controlsLayout = (LinearLayout) itemView.findViewById(R.id.video_buttons);


		primaryTapArea = itemView.findViewById(R.id.tap_area_center);
		primaryTapArea.setOnClickListener(clickListener);

		secondaryTapArea = itemView.findViewById(R.id.tap_area_right);
		secondaryTapArea.setOnClickListener(clickListener);

		stopButton = itemView.findViewById(R.id.buttonClose);
		expandButton = itemView.findViewById(R.id.buttonOpenInPopOver);

		progressIndicator = itemView.findViewById(R.id.progressBar);


	}

	/*
	view states:
	  -2  everything hidden
	   1  tap areas visible, ready to play
	   2  playing: progress bar, stop and expand buttons visible
	   3  loading: only the loading view is shown
	  */
	@Override
	public void updateViews() {
		super.updateViews();


		// While playback is not stopped, or the row is loading (state 3), the controls and
		// progress bar are hidden; the loading view is shown only in state 3 and otherwise left as
		// it was.
		if (playingState != PlayingState.Stopped ||
				viewState == 3 ) {

			controlsLayout.setVisibility(View.GONE);
			progressIndicator.setVisibility(View.GONE);

			if ( viewState == 3 ) {
				loadingView.setVisibility(View.VISIBLE);
			}

			return;
		}

		// Reached only when stopped and not loading, so the loading view is hidden before the
		// per-state layout.
		loadingView.setVisibility(View.GONE);

		// Any viewState other than -2, 1 or 2 leaves every view as it was.
		switch ( viewState ) {
			case -2:
				controlsLayout.setVisibility(View.GONE);
				progressIndicator.setVisibility(View.GONE);

				primaryTapArea.setVisibility(View.GONE);
				secondaryTapArea.setVisibility(View.GONE);

				stopButton.setVisibility(View.GONE);
				expandButton.setVisibility(View.GONE);

				overlayView.setVisibility(View.GONE);

				break;
			case 1:

				controlsLayout.setVisibility(View.VISIBLE);
				progressIndicator.setVisibility(View.GONE);

				primaryTapArea.setVisibility(View.VISIBLE);
				secondaryTapArea.setVisibility(View.VISIBLE);

				stopButton.setVisibility(View.GONE);
				expandButton.setVisibility(View.GONE);

				overlayView.setVisibility(View.GONE);

				break;
			case 2:
				controlsLayout.setVisibility(View.VISIBLE);
				progressIndicator.setVisibility(View.VISIBLE);

				primaryTapArea.setVisibility(View.GONE);
				secondaryTapArea.setVisibility(View.GONE);

				stopButton.setVisibility(View.VISIBLE);
				expandButton.setVisibility(View.VISIBLE);

				overlayView.setVisibility(View.GONE);



		}

	}
}
