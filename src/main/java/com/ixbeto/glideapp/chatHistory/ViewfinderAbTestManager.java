/*
 * Holds static, process-wide state for the viewfinder tooltips of an A/B test: the group read from
 * SystemInfo, and counters read from SharedPrefsManager, each cached on first use with -1 meaning
 * not yet loaded. Mode changes, opens and resumes decide whether to schedule a preview, snapshot
 * or live-video tooltip, and each tip is offered while its counter is below 1. The live and
 * snapshot tip counters reuse the stored numbers of videos and snapshots sent, and the preview
 * counter reuses the viewfinder-open count. Tooltips posted to the background handler run 100 ms
 * later and check the fragment state again.
 */
package com.ixbeto.glideapp.chatHistory;

import android.view.View;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.fragments.WalkieTalkieFragment;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.glideapp.managers.VideoManager;
import com.ixbeto.glideapp.ui.ToolTip;

public class ViewfinderAbTestManager {

	private static int currentMode;

	/**
	 * -5 dp, and tooltipPreviewOffset repeats it; showPreviewTooltip negates it, so the preview
	 * tooltip is offset by +5 dp.
	 */
	private static final int tooltipYOffset = -Utils.dpToPxInt(5);
	private static final int tooltipPreviewOffset = tooltipYOffset;
	static final int liveTooltipOffset = Utils.dpToPxInt(13);
	public static int modeSnapshot = 1;
	public static int modeLiveVideo = 2;

	private static int snapshotTipCount = -1;
	private static int liveTipCount = -1;


	private static int defaultState = -1; // 1 = open, 2 = closed

	private static int previewShownCount = -1;
	public static int getDefaultState() {
		// Read once: "closed" maps to 2 and any other value, including the "open" default, maps to
		// 1.
		if (defaultState == -1) {
			String groupName = SystemInfo.getStringValue(
					"viewFinderDefaultState",
					"open"
			);
			defaultState = "closed".equals(groupName) ?
					2 :
					1;
		}

		return defaultState;
	}

	static int getPreviewShownCount() {
		if (previewShownCount == -1) {
			previewShownCount = SharedPrefsManager.getInstance().getVfOpenCount();
		}
		return previewShownCount;
	}

	static int getLiveTipCount() {
		if (liveTipCount == -1) {
			liveTipCount = SharedPrefsManager.getInstance().getNumberOfVideosSent();
		}
		return liveTipCount;
	}

	public static void setMode(int newState) {


		// currentMode starts at 0, so the first call with mode 1 or 2 always goes on.
		if (currentMode == newState) {
			return;
		}

		currentMode = newState;

		// The closed group gets the preview tooltip on a mode change; the open group gets the
		// live-video tip, and only while no live tip has been counted and the list has at most 3
		// rows.
		if (getDefaultState() == 2) {
			showPreviewTooltip();

		} else if (getDefaultState() == 1) {
		GlideApplication.getBackgroundHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				WalkieTalkieFragment fragment = VideoManager.getInstance().getWalkieTalkieFragment();
				if (fragment!= null  &&
						getLiveTipCount() <= 0		&&
						fragment.listWrapper.getCount() <= 3  &&
						!VideoManager.getInstance().getRecorder().isRecording() && // not recording

						fragment.viewfinderView != null    ) {

					ToolTip.create((View) fragment.liveButton.getParent(), R.string.live_video, "tap to send live ")
							.showWithOptions(0, liveTooltipOffset, true, 5 * 1000);

				}
			}
		}, 100);
		}
	}
	public static void showPreviewOnOpen() {
		if (getDefaultState() == 1) {
			showPreviewTooltip();
		}
	}
	public static void markSnapshotTipShown() {
		// Loads the stored count on first use; once it is above 0 nothing is written, otherwise 1
		// is stored so the snapshot tip gated on "< 1" is not offered again.
		if (snapshotTipCount == -1) {
			snapshotTipCount = SharedPrefsManager.getInstance().getNumberOfSnapshotsSent();
		}
		if (snapshotTipCount > 0) {
			return;
		}
		snapshotTipCount = 1;
		SharedPrefsManager.getInstance().setNumberOfSnapshotsSent(1);
	}
	public static void markLiveTipShown() {
		if (getLiveTipCount() > 0) {
			return;
		}
		liveTipCount = 1;
		SharedPrefsManager.getInstance().setNumberOfVideosSent(1);
	}
	public static void onModeSelected(int newMode) {

		// While the count is still -1 this branch runs and increments whatever is stored, so a
		// stored 0 becomes 1 and a stored 5 becomes 6.
		if (newMode == modeLiveVideo && previewShownCount < 1) {
			if (previewShownCount == -1) {
				previewShownCount = SharedPrefsManager.getInstance().getVfOpenCount();
			}
			previewShownCount++;
			SharedPrefsManager.getInstance().setVfOpenCount(previewShownCount);
		}


		if (VideoManager.getInstance().getWalkieTalkieFragment() == null) {
			return;
		}

		if (newMode == modeSnapshot) {
			if (snapshotTipCount == -1) {
				snapshotTipCount = SharedPrefsManager.getInstance().getNumberOfSnapshotsSent();
			}

			// When the snapshot tip is shown the method returns, so it never falls through to the
			// live-video tip.
			if (snapshotTipCount < 1 &&
					VideoManager.getInstance().getWalkieTalkieFragment().snapshotButton != null) {
				//do snap tip
				ToolTip.create((View) VideoManager.getInstance().getWalkieTalkieFragment().snapshotButton.getParent(),
						R.string.takePhotoTip, "Tap to send an instant snapshot ").showWithOptions(0, tooltipYOffset, true, 5 * 1000);
				return;

			}
		}
		if (newMode == modeLiveVideo && getLiveTipCount() < 1 &&
				VideoManager.getInstance().getWalkieTalkieFragment().liveButton != null) {
			//do video tip
			ToolTip.create((View) VideoManager.getInstance().getWalkieTalkieFragment().liveButton.getParent(),
					R.string.recordVideoTip, "Tap to send a live video ").showWithOptions(0, liveTooltipOffset, true, 5 * 1000);
		}
	}
	/**
	 * The user opened the viewfinder to full size: that counts as the preview having been shown,
	 * so the preview tip is not offered again. Logged with the A/B group (the default state).
	 */
	public static void reportViewFinderExpanded() {
		// Loads the stored count if needed, so a stored 0 becomes 1 here.
		if (getPreviewShownCount() < 1) {
			previewShownCount++;
			SharedPrefsManager.getInstance().setVfOpenCount(previewShownCount);
		}
		// The level 2 passed here is the value of Log.VERBOSE.
		Utils.log("ViewfinderAbTestManager", "viewfinder expanded, default state " + getDefaultState(), 2);
	}
	public static void showPreviewOnResume() {
		if (getDefaultState() == 1) {
			showPreviewTooltip();
		}
	}
	private static void showPreviewTooltip() {
		GlideApplication.getBackgroundHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				WalkieTalkieFragment fragment = VideoManager.getInstance().getWalkieTalkieFragment();

				// Needs no recording, a viewfinder, a preview count below 1 and an inactive
				// preview; in the closed group the list must also hold at most 3 rows.
				// defaultState is read directly because every caller has already called
				// getDefaultState.
				if (fragment != null &&
						(defaultState != 2 || fragment.listWrapper.getCount() <= 3) &&
						VideoManager.getInstance().getRecorder().isRecording() == false && // not recording
						fragment.viewfinderView != null &&
						(getPreviewShownCount() < 1)  &&
						!fragment.isPreviewActive()) {

					String debugTxt = "tap to preview. AB test mode: " + defaultState;

					// The open group (1) gets the viewfinder_open text, and any other group gets
					// viewfinder_closed.
					int resId = getDefaultState() == 1 ? R.string.viewfinder_open : R.string.viewfinder_closed;

					ToolTip.create(fragment.viewfinderView, resId, debugTxt)
							.showWithOptions(0, -tooltipPreviewOffset, true, 5 * 1000);
				}
			}
		}, 100);
	}
}
