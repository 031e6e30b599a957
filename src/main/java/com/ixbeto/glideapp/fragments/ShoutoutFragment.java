/*
 * Runs the shoutout broadcast screen: it inflates a layout with top and bottom bars, an
 * instructions popup, a countdown label and a preview container, and registers with VideoManager
 * from onCreateView until onDestroy. onResume sizes the preview through getPreviewSize and
 * readyToOpenBroadcastPreview, then opens the broadcast preview at once or after a layout pass
 * gives a positive size. Broadcaster state callbacks drive the UI: entering broadcasting starts
 * the countdown and records the session uid, and stopping builds a shoutout message from the
 * stored clip data and hands it to MulticastService. Clip details reach applyClipDetails from
 * several callbacks and are kept only for the active uid. The back key and the start preview
 * button both go through onBackPressed, which first dismisses the instructions.
 */
package com.ixbeto.glideapp.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.LandingPageActivity;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.interfaces.BroadcasterListener;
import com.ixbeto.glideapp.interfaces.IBroadcastFragment;
import com.ixbeto.glideapp.interfaces.VideoMessageSenderInterface;
import com.ixbeto.glideapp.managers.BroadcasterManager;
import com.ixbeto.glideapp.managers.MulticastService;
import com.ixbeto.glideapp.managers.VideoManager;
import com.ixbeto.glideapp.model.GlideMessage;

import renlario.client.protocol.responsecontainers.ResponseObject_ClipDetails;

public class ShoutoutFragment extends Fragment implements BroadcasterListener, IBroadcastFragment, VideoMessageSenderInterface
{
	private final boolean shoutoutEnabled;

	// shoutout message data
	//
	public String videoMessageData = null;
	/**
	 * These fields are filled by applyClipDetails for the active uid, read in the stopping state
	 * to build the shoutout message, and reset to null or zero by cancelMessageSending.
	 */
	public String thumbnailUrl = null;
	public int videoHeight = 0;
	public int videoWidth = 0;

	// UI references
	//
	View fragmentView = null;
	private View startBroadcastBtn = null;
	private RelativeLayout previewContainer = null;

	private RelativeLayout topBar = null;
	private RelativeLayout bottomBar = null;

	private LinearLayout instructionsLayout = null;
	private FrameLayout instructionsFrame = null;
	private Button instructionsButton = null;

	TextView countdownText = null;

	TextView instructionView = null;
	private TextView statusText = null;

	/**
	 * Configured in onCreateView as a rounded, nearly opaque white rectangle, and applied to
	 * instructionView once readyToOpenBroadcastPreview has a usable size.
	 */
	private GradientDrawable backgroundDrawable = new GradientDrawable();


	View startPreviewButton = null;
	View previewOverlay;

	/**
	 * Built in onCreateView, started when the broadcaster reaches the broadcasting state and
	 * cancelled when it reaches the stopping state.
	 */
	CountDownTimer countDownTimer = null;

	/**
	 * previewSize caches either the measured estimate or the session size from startSession;
	 * previewSizeKnown marks it as final so getPreviewSize reuses it instead of measuring again,
	 * and displayFrame is a reusable Rect filled during that measurement.
	 */
	@SuppressWarnings("deprecation")
    private Point previewSize = null;
	private Rect displayFrame = new Rect();
	private boolean previewSizeKnown = false;
	/**
	 * Set from the session details when broadcasting starts; applyClipDetails drops details for
	 * any other uid, and isSessionActive reports whether it is non-null.
	 */
	String activeUid = null;



	/**
	 * The framework recreates fragments through a public no-argument constructor, so state is set
	 * here rather than passed in.
	 */
	public ShoutoutFragment()
	{
		super();
		shoutoutEnabled = false;
	}

	/**
	 * Does nothing unless activeUid is set and equals the details' uid. Message data and thumbnail
	 * are each taken only when non-empty, and either one also refreshes the video dimensions, so a
	 * later update with empty fields keeps the earlier values.
	 */
	public final void applyClipDetails(ResponseObject_ClipDetails clipDetails)
	{
		if (clipDetails == null)
		{
			// A null argument is only logged; the stored fields stay as they were.
			Utils.log("ShoutoutFragment", "sendVideoMessage() ahhh got null clipdetails", 4);
		}
		else if (activeUid != null && clipDetails.m_uid.equals(activeUid))
		{
			if (!TextUtils.isEmpty(clipDetails.m_videoMsgData))
			{
				videoMessageData = clipDetails.m_videoMsgData;
				videoHeight = clipDetails.m_videoHeight;
				videoWidth = clipDetails.m_videoWidth;
			}

			if (!TextUtils.isEmpty(clipDetails.getThumbnailUrl(2, false)))
			{
				thumbnailUrl = clipDetails.getThumbnailUrl(2, false);
				videoHeight = clipDetails.m_videoHeight;
				videoWidth = clipDetails.m_videoWidth;
			}

			Utils.log("ShoutoutFragment", "setShoutoutClipDetails()" +
				"uid = " + clipDetails.m_uid + " " +
				"\nvideoMsgData = " + clipDetails.m_videoMsgData + " " +
				"\nvideoWidth = " + clipDetails.m_videoWidth + "  videoHeight = " + clipDetails.m_videoHeight + " " +
				"\nThumbnailUrl = " + clipDetails.getThumbnailUrl(2, false),
				1);
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Utils.log("ShoutoutFragment", "onCreateView()", 0);
		
		// Inflated with a null root, so the view is attached by the fragment machinery rather than
		// here.
		fragmentView = inflater.inflate(R.layout.videoconference_shoutout_fragment, null);

		// Paired with removeListener in onDestroy.
		VideoManager.getInstance().addListener(this);
		
		statusText = (TextView) fragmentView.findViewById(R.id.videoconference_status_text);

		bottomBar = (RelativeLayout) fragmentView.findViewById(R.id.videoconference_shoutout_slider_layout);
		topBar = (RelativeLayout) fragmentView.findViewById(R.id.videoconference_shoutout_top_bar);

		//
		// Instruction popup
		//
		instructionsFrame = (FrameLayout) fragmentView.findViewById(R.id.videoconference_instructions_frame);

		instructionsLayout = (LinearLayout) fragmentView.findViewById(R.id.instructions_shoutout_list_layout);
		instructionsLayout.setOnClickListener(onInstructionsClickListener);

		instructionsButton = (Button) fragmentView.findViewById(R.id.instructions_shoutout_continue_button);
		instructionsButton.setOnClickListener(onInstructionsClickListener);

		instructionView = (TextView) fragmentView.findViewById(R.id.videoconference_instructions_text);

		backgroundDrawable.setCornerRadius(20f);
		backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
		backgroundDrawable.setColor(Color.WHITE);
		backgroundDrawable.setAlpha(240);

		countdownText = (TextView) fragmentView.findViewById(R.id.videoconference_shoutout_countdown_timer);


		// Example: if the shoutout length is 30 seconds, the timer runs for 30,800 ms with ticks
		// every 1,000 ms, so ticks land near 30,800, 29,800 and so on down to about 800 ms,
		// showing 0:30 first and 0:00 last; without the extra 800 ms the first tick falls just
		// under 30,000 and shows 0:29.
		long millisecondsRemaining = SystemInfo.getShoutoutSeconds(GlideApplication.applicationContext)*1000;
		final long countDownInterval = 1000;
		final long extraTime = 800;
		countDownTimer = new CountDownTimer(millisecondsRemaining+extraTime, countDownInterval)
		{
			@Override
			public void onTick(long millisUntilFinished)
			{
				setCountDownText(millisUntilFinished);
			}

			@Override
			public void onFinish()
			{
				// The label stays hidden until setCountDownText makes it visible on the next run.
				countdownText.setVisibility(View.GONE);
			}
		};

		//
		// The start preview button acts like the back key.
		//
		startPreviewButton = (View) fragmentView.findViewById(R.id.start_preview_button);
		previewOverlay = fragmentView.findViewById(R.id.videoconference_preview_overlay);
		// Because this goes through onBackPressed, a first tap while the instructions are showing
		// only closes them.
		startPreviewButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onBackPressed();
			}
		});

		return fragmentView;
	}



	@Override
	public void onStart()
	{
		Utils.log("ShoutoutFragment", "onStart()", 0);
		super.onStart();


	}

	@Override
	public void onResume()
	{
		Utils.log("ShoutoutFragment", "onResume()", 0);
		super.onResume();

		// This call also recomputes and caches the preview size and resizes the instruction text
		// as a side effect.
		if (readyToOpenBroadcastPreview())
		{
			Utils.log("ShoutoutFragment", "onResume() got a good broadcast preview size :)", 1);
			openBroadcastPreview();
		}
		else
		{
			// wait for a layout pass that gives the preview a usable size
			fragmentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@SuppressWarnings("deprecation")
				@SuppressLint("NewApi")
				@Override
				public void onGlobalLayout()
				{
					// The listener stays registered through every layout pass that yields no
					// usable size and removes itself on the first good one, so this path opens the
					// preview only once.
					if (readyToOpenBroadcastPreview())
					{
						Utils.log("ShoutoutFragment", "onGlobalLayout() got a good size :)", 1);

						// remove the OnGlobalLayoutListener so we don't get called multiple times
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						{
							fragmentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
						else
						{
							// removeOnGlobalLayoutListener exists only from Jelly Bean; older
							// releases offer just this spelling.
							fragmentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}


						openBroadcastPreview();
					}
					else
					{
						Utils.log("ShoutoutFragment", "onGlobalLayout() got a BAD size :(", 1);
					}
				}
			});
		}
	}

	@Override
	public void onPause()
	{
		Utils.log("ShoutoutFragment", "onPause()", 0);
		super.onPause();
	}

	@Override
	public void onStop()
	{
		Utils.log("ShoutoutFragment", "onStop()", 0);
		super.onStop();
	}
	
	@Override
	public void onDestroy()
	{
		// Unregisters the listener added in onCreateView so VideoManager no longer calls back into
		// this fragment.
		VideoManager.getInstance().removeListener(this);
		
		super.onDestroy();
	}
	
	
	/**
	 * Returns true only when the popup was visible and has just been hidden, also resetting the
	 * status text to waiting; onBackPressed uses the result to consume a back press.
	 */
	final boolean closeInstructions()
	{
		boolean didCloseWindow = false;
		if(instructionsFrame != null && instructionsFrame.getVisibility() != View.GONE)
		{
			instructionsFrame.setVisibility(View.GONE);
			statusText.setText(R.string.videconference_status_waiting);
			didCloseWindow = true;
		}
		return didCloseWindow;
	}

	private View.OnClickListener onInstructionsClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			Utils.log("ShoutoutFragment", "mOnboardingShoutoutInstructionsListener()", 0);
			closeInstructions();
		}
	};


	/**
	 * Formats milliseconds as minutes:seconds, padding only the seconds. Example: 75,400 ms gives
	 * 1 minute and a 15,400 ms remainder, so "1:15"; 5,900 ms gives "0:05".
	 */
	private void setCountDownText(long millisecondsRemaining)
	{
		if (countdownText == null)
		{
			Utils.log("ShoutoutFragment", "setCountDownText() mUiCountDownText is null with " + millisecondsRemaining + " millisec left to go :/", 3);
		}
		else
		{
			final long millisecondsPerMinute = 60*1000;
			String minutesString = (millisecondsRemaining/millisecondsPerMinute) + ":";
			long seconds = (millisecondsRemaining%millisecondsPerMinute);
			String secondsString = (seconds/1000)+"";
			if(secondsString.length() == 1)
			{
				secondsString = "0"+secondsString;
			}
			countdownText.setText(minutesString+secondsString);	
		}
		
		countdownText.setVisibility(View.VISIBLE);
	}
	
	/** 
	 * Call this on UI thread when size might be known.
	 * 
	 * @return True if bounds are good and we can finish setting up the broadcast preview.
	 */
	final boolean readyToOpenBroadcastPreview()
	{
		boolean success = true;
		Utils.log("ShoutoutFragment", "readyToOpenBroadcastPreview()", 0);
		// The size counts as ready only after previewSizeKnown has been set, either by positive
		// bar heights in getPreviewSize or by startSession, and both dimensions are positive.
		previewSize = getPreviewSize();
		if (previewSizeKnown && previewSize.x > 0 && previewSize.y > 0)
		{
			Utils.log("ShoutoutFragment", "readyToOpenBroadcastPreview() got: X="+previewSize.x+" ,Y="+previewSize.y, 2);
			if (instructionView != null)
			{
				RelativeLayout.LayoutParams newLayoutParams = new RelativeLayout.LayoutParams(instructionView.getLayoutParams());
				// Values are in pixels: the text box is 140 px narrower than the preview, so a
				// preview 810 px wide gives a 670 px box, centered above the bottom slider bar
				// with an extra 60 px bottom margin.
				newLayoutParams.width = previewSize.x - (2*70);
				newLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				newLayoutParams.addRule(RelativeLayout.ABOVE, R.id.videoconference_shoutout_slider_layout);
				newLayoutParams.setMargins(10, 10, 10, 10 + 60);
				instructionView.setPadding(5, 5, 5, 5);
				instructionView.setLayoutParams(newLayoutParams);
				// setBackground is available from Jelly Bean; earlier releases need
				// setBackgroundDrawable.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
					instructionView.setBackground(backgroundDrawable);
				}
				else
				{
					instructionView.setBackgroundDrawable(backgroundDrawable);
				}
				
			}
		}
		else
		{
			success = false;
		}
		return success;
	}
	
	/**
	 * Checks VideoManager first, so the repeated calls from onResume, the layout listener and
	 * startSession do not reopen a preview that is already open.
	 */
	static void openBroadcastPreview()
	{
		if (!VideoManager.getInstance().isBroadcastPreviewOpen())
		{
			Utils.log("ShoutoutFragment", "openBroadcastPreview() opening the broadcast preview because it isn't open", 0);
			VideoManager.getInstance().openBroadcastPreview(false);
		}
	}


	
	/**
	 * Guards the lazy view lookups against being called before onCreateView has inflated the
	 * layout.
	 */
	private boolean hasFragmentView()
	{
		boolean success = true;
		if (fragmentView == null)
		{
			Utils.log("ShoutoutFragment", "mUiFragmentView is null... ahhh!!", 4);
			success = false;
		}
		return success;
	}

	/**
	 * Each case label names the numeric state it handles; states 1, 5 and 6 only log. UI work is
	 * posted to fragmentView so it runs on the UI thread, which requires onCreateView to have run
	 * first.
	 */
	@Override
	public final void onBroadcasterState(int state)
	{
		switch (state)
		{
			case 0: // idle
				fragmentView.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Idle shows the start preview button and its overlay; the waiting state
						// below hides them with INVISIBLE, which keeps their space in the layout.
						startPreviewButton.setVisibility(View.VISIBLE);
						previewOverlay.setVisibility(View.VISIBLE);
					}
				});

				Utils.log("ShoutoutFragment", "onBroadcasterState() idle", 1);
				break;

			case 3: // broadcasting
				Utils.log("ShoutoutFragment", "onBroadcasterState() broadcasting", 1);
				fragmentView.post(new Runnable()
				{
					@Override
					public void run()
					{
						instructionView.setVisibility(View.GONE);
						countDownTimer.start();

						// activeUid is set before applyClipDetails so that the uid check inside it
						// accepts the current session's details.
						ResponseObject_ClipDetails clipDetails = VideoManager.getInstance().getBroadcastActivity().getActiveSessionDetails();
						if (clipDetails != null)
						{
							activeUid = clipDetails.m_uid;
							applyClipDetails(clipDetails);
						}
					}
				});
				break;

			case 1: // preview
				Utils.log("ShoutoutFragment", "onBroadcasterState() preview", 1);
				break;

			case 4: // stopping
				Utils.log("ShoutoutFragment", "onBroadcasterState() stopping", 1);
				fragmentView.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Stops the countdown and leaves the screen first, then builds the
						// shoutout from whatever data applyClipDetails stored during the session.
						countDownTimer.cancel();
						countdownText.setVisibility(View.GONE);

						onBackPressed();

						// If we made local shoutout data, send it to be multicast.
						//
						GlideMessage clip = Diablo1DatabaseHelper.getInstance().createShoutoutMessage(videoMessageData, thumbnailUrl, videoHeight, videoWidth);
						if (clip != null)
						{
							if (MulticastService.DEBUG)
							{
								Utils.log("ShoutoutFragment", "startMulticastShoutoutFlow() made the shoutout message: \n    " + clip.toString(), 2);
							}

							// The message is queued and its id recorded under the local temporary
							// shoutout key before the service is started through an Intent on the
							// application context.
							MulticastService.addMessage(clip);
							MulticastService.setLocalTempId("_localTemp_shoutout", clip.getMessageId());

							Intent intent = new Intent(GlideApplication.applicationContext, MulticastService.class);
							GlideApplication.applicationContext.startService(intent);
						}
						else
						{
							Utils.log("ShoutoutFragment", "startMulticastShoutoutFlow() failed because we tried to send a null GlideMessage", 4);
						}
					}
				});

				break;

			case 6: // error
				Utils.log("ShoutoutFragment", "onBroadcasterState() error", 1);
				break;

			case 2: // waiting to broadcast
				fragmentView.post(new Runnable()
				{
					@Override
					public void run()
					{
						startPreviewButton.setVisibility(View.INVISIBLE);
						previewOverlay.setVisibility(View.INVISIBLE);
					}
				});

				Utils.log("ShoutoutFragment", "onBroadcasterState() waitingToBroadcast", 1);
				break;

			case 5: // unavailable
				Utils.log("ShoutoutFragment", "onBroadcasterState() unavailable", 1);
				break;
			default:
			{
				Utils.log("ShoutoutFragment", "onBroadcasterState() UNKOWN " + state, 4);
				break;
			}

		}
	}

	@Override
	public final RelativeLayout getPreviewContainer()
	{
		Utils.log("ShoutoutFragment", "getPreviewContainer()", 0);
		// Looked up lazily and cached; this returns null while the fragment view does not exist.
		if (previewContainer == null)
		{
			if (hasFragmentView())
			{
				previewContainer = (RelativeLayout) fragmentView.findViewById(R.id.videoconference_preview_container_shoutout);
			}
		}

		return previewContainer;
	}

	/**
	 * This method estimates the size of the preview. This method uses the Fragment view to find the top and bottom
	 * bars. It gets the visible display frame of the broadcast window and subtracts the top and bottom bar heights
	 * from it to get the estimated height of the preview. It assumes 3/4 aspect ratio so it can get the width.
	 * It returns NULL when there is no broadcast activity.
	 *
	 * @return A Point that has the estimated height and width of the preview rectangle, or null.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public final android.graphics.Point getPreviewSize()
	{
		Utils.log("ShoutoutFragment", "getPreviewSize()", 0);

		// Three paths: null when there is no broadcast activity, the cached size once it is known,
		// or a fresh estimate from the visible window height.
		Point previewSize = null;
		if (VideoManager.getInstance().getBroadcastActivity() == null)
		{
			previewSize = null;
		}
		else if (previewSizeKnown && this.previewSize != null && this.previewSize.x > 0 && this.previewSize.y > 0)
		{
			// The size is known, just reuse the old size.
			//
			previewSize = this.previewSize;
		}
		else
		{
			// We might be able to make a guess at the preview size if the top and bottom bars are in appropriate sizes.
			//
			int topBarHeight = topBar.getHeight();
			int bottomBarHeight = bottomBar.getHeight();
			// The estimate is stored even when a bar still has zero height, but previewSizeKnown
			// stays false, so the next call measures again.
			if (topBarHeight > 0 && bottomBarHeight > 0)
			{
				// When the top and bottom bars are defined, we're done.
				// We can estimate the size of the broadcast screen by looking at the screen size, subtracting off the
				// size of the top and bottom bars, and applying a 3/4 scaling.
				//
				previewSizeKnown = true;
			}

			VideoManager.getInstance().getBroadcastActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(displayFrame);

			// Return the sizes.
			//
			int height = displayFrame.height() - topBarHeight - bottomBarHeight;
			// Example: a visible frame 1,920 px tall with bars of 120 and 240 px gives a height of
			// 1,560 and a width of round(1,560 × 0.75) = 1,170.
			int width = Math.round(height * 0.75f);
			previewSize = new Point(width, height);
			this.previewSize = previewSize;
		}

		return previewSize;
	}

	/**
	 * Called whenever new upload progress is received.
	 *
	 * @param progressPercent The percent complete the upload is.
	 */
	@Override
	public final void onUploadProgress(int progressPercent)
	{
		if (progressPercent >= 100)
		{
			// Posted to the application's UI handler so the toast is shown from that handler's
			// thread whatever thread reports the progress.
			GlideApplication.getUiHandler().post(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(GlideApplication.applicationContext,
						GlideApplication.applicationContext.getString(R.string.upload_complete),
						Toast.LENGTH_SHORT).show();
				}
			});
		}
		Utils.log("ShoutoutFragment", "gotCurrentUploadDetails() " + progressPercent, 0);
	}

	@Override
	public final void setOnStartPreviewClick(View.OnClickListener listener)
	{
		Utils.log("ShoutoutFragment", "setOnStartPreviewClick()", 0);
	}

	@Override
	public final void setStartPreviewBtnState(int state)
	{
		Utils.log("ShoutoutFragment", "setStartPreviewBtnState() " + state, 0);
	}

	@Override
	public final View getStartBroadcastBtn()
	{
		Utils.log("ShoutoutFragment", "getStartBroadcastBtn()", 0);
		// Looked up lazily and cached, like getPreviewContainer.
		if (startBroadcastBtn == null)
		{
			if (hasFragmentView())
			{
				startBroadcastBtn = fragmentView.findViewById(R.id.start_broadcast2_button);
			}
		}
		return startBroadcastBtn;
	}

	@Override
	public final VideoMessageSenderInterface getVideoMessageSender()
	{
		return this;
	}

	@Override
	public final boolean onKeyDown(int keyCode)
	{
		Utils.log("ShoutoutFragment", "onKeyDown() " + keyCode, 0);
		// Only the back key triggers an action, but true is returned for every key code, so the
		// caller treats every key as handled.
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			break;
		}
		
		return true;
	}

	/**
	 * Two steps: a press that closes the instructions stops there. Otherwise a recorder in state 1
	 * is reset, and the host activity finishes if the broadcast activity agrees; if not, the
	 * landing page is brought forward with the goToOnboarding extra.
	 */
	final void onBackPressed()
	{
		if (closeInstructions())
		{
			Utils.log("ShoutoutFragment", "onBackPressed() returning early because we closed shoutout instruction", 1);
		}
		else
		{
			if (VideoManager.getInstance().getRecorder().getState()==1)
			{
				VideoManager.getInstance().getRecorder().reset();
			}

			if (VideoManager.getInstance().getBroadcastActivity().requestToFinishActivity())
			{
				getActivity().finish();
			}
			else
			{
				Intent intent = new Intent(getActivity(), LandingPageActivity.class);
				intent.putExtra("goToOnboarding", true);
				// REORDER_TO_FRONT moves an existing landing page instance to the top of the task
				// instead of stacking a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		}
	}

	@Override
	public final void sendVideoMessage(ResponseObject_ClipDetails clipDetails)
	{
		Utils.log("ShoutoutFragment", "sendVideoMessage()", 0);
		// Goes through the same uid check as onClipDetailsReceived.
		applyClipDetails(clipDetails);
	}

	@Override
	public final void addToWaitingList(String videoUploadUuid)
	{
		Utils.log("ShoutoutFragment", "addToWaitingList() - uid = " + (TextUtils.isEmpty(videoUploadUuid) ? "null/empty" : videoUploadUuid), 0);
	}

	@Override
	public final boolean removeFromWaitingList(String videoUploadUuid)
	{
		Utils.log("ShoutoutFragment", "removeFromWaitingList() - uid = " + (TextUtils.isEmpty(videoUploadUuid) ? "null/empty" : videoUploadUuid), 0);
		return false;
	}

	@Override
	public final void onClipDetailsReceived(ResponseObject_ClipDetails clipDetails)
	{
		Utils.log("ShoutoutFragment", "onClipDetailsReceive()", 0);
		applyClipDetails(clipDetails);
	}

	@Override
	public final RelativeLayout getContainer()
	{
		return getPreviewContainer();
	}

	@Override
	public final void onBroadcastStarted()
	{
		// Runs the same path as a broadcasting state report, starting the countdown and capturing
		// the session uid.
		onBroadcasterState(3);
	}

	@Override
	public final void startSession(int width, int height, String sessionName, BroadcasterManager.SessionData sessionData)
	{
		Utils.log("ShoutoutFragment", "startSession() " + sessionName + " " + width + "x" + height, 0);
		// Non-positive dimensions keep the earlier estimate; the preview is opened in either case.
		if (width > 0 && height > 0)
		{
			previewSize = new Point(width, height);
			previewSizeKnown = true;
		}
		openBroadcastPreview();
	}

	@Override
	public final boolean isSessionActive(int id)
	{
		// The id argument is not consulted; a session counts as active while activeUid is set.
		return activeUid != null;
	}

	@Override
	public final VideoMessageSenderInterface getVideoSender()
	{
		return getVideoMessageSender();
	}

	@Override
	public final Point getScreenSize()
	{
		return getPreviewSize();
	}

	@Override
	public final void hideControls()
	{
		if (topBar != null)
		{
			topBar.setVisibility(View.GONE);
		}
		if (bottomBar != null)
		{
			bottomBar.setVisibility(View.GONE);
		}
	}

	@Override
	public final boolean cancelMessageSending(ResponseObject_ClipDetails clipDetails)
	{
		Utils.log("ShoutoutFragment", "cancelMessageSending()", 0);
		// With activeUid cleared, applyClipDetails ignores any further details until the next
		// broadcasting state sets a uid again.
		videoMessageData = null;
		thumbnailUrl = null;
		activeUid = null;
		videoHeight = 0;
		videoWidth = 0;

		return false;
	}
}
