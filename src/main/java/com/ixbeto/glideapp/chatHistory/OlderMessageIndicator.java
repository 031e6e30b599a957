/*
 * Shows and hides an overlay indicator that points from the chat history at a stored message, and
 * scrolls to that message when it is tapped. A check looks up the topmost visible row, queries the
 * database for a message in the same thread, stores it in olderMessage, and posts a show; a
 * delayed check only ever hides. The show, hide and check runnables share olderMessage and two
 * timestamps that throttle them at 400 ms. The history adapter must be set through
 * setHistoryAdapter before any check gets past isIndicatorBlocked.
 */
package com.ixbeto.glideapp.chatHistory;

import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.UiThread;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.HistoryAdapter;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.fragments.WalkieTalkieFragment;
import com.ixbeto.glideapp.managers.VideoManager;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.GlideThread;
import com.ixbeto.glideapp.model.ThreadInfo;
import com.ixbeto.glideapp.ui.WalkieTalkieUiBuilder;

import java.util.List;

public class OlderMessageIndicator {
	WalkieTalkieFragment fragment;
	HistoryAdapter historyAdapter;
	ThreadInfo threadInfo;
	/**
	 * Time of the last check that posted a show; 0 lets the next check run at once, which is why
	 * every abort path resets it.
	 */
	private long lastAttemptTime = 0;
	/**
	 * Set each time hideRunnable actually hides the indicator, so hides within 400 ms of the
	 * previous one are dropped.
	 */
	private long lastShownTime = 0;

	public OlderMessageIndicator(WalkieTalkieFragment fragment, ThreadInfo threadInfo) {
		this.threadInfo = threadInfo;
		this.fragment = fragment;
	}
	/**
	 * Returns true, which stops a check or show, if the fragment, its activity, list view, adapter
	 * or thread is missing, the activity is finishing, the fragment is not resumed, or the
	 * fragment's video settings are disabled.
	 */
	static boolean isIndicatorBlocked(OlderMessageIndicator indicator) {
		boolean retVal = true;

		if ( indicator.fragment == null ||
			 indicator.fragment.getActivity() == null ||
				 indicator.fragment.getActivity().isFinishing() ||
				!indicator.fragment.isResumed() ||
			indicator.historyAdapter == null ||
				indicator.fragment.listWrapper == null ||
				indicator.fragment.listWrapper.listView == null ||
				indicator.threadInfo == null ||
				indicator.threadInfo.getGlideThread() == null ||
						((indicator.fragment != null && indicator.fragment.getVideoSettings().isEnabled()) ) == false // blocked while the video settings are not enabled
		) {
			retVal = true;
		} else {
			retVal = false;
		}

		return retVal;
	}
	/**
	 * Scrolls straight to olderMessage if the adapter already holds it; otherwise loads earlier
	 * history from the database and scrolls once the adapter has taken the rows.
	 */
	private View.OnClickListener olderMessageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			GlideApplication.ensureInitialized();

			// Copied to a final local, so the load callback uses the message that was tapped even
			// if a later check replaces olderMessage.
			final GlideMessage message = olderMessage;

			int index = historyAdapter.indexOfMessage(message.getMessageId());
			if (index > -1) {
				 if ( fragment != null && fragment.listWrapper != null ) {
					fragment.listWrapper.scrollTo(message, true);
				}
			} else {
				Utils.log("OlderMessageIndicator_mRunnableOlderMessageIndicatorShowIfNeeded:onClick", "ELSE", Log.VERBOSE);

				// load the messages of the last 72 hours before the older message
				List<GlideMessage> messages = Diablo1DatabaseHelper.getInstance().queryMessages(
						message.getThreadId(),
						message.getTimestamp() - 259200000L,
						Long.MAX_VALUE,
						Integer.MAX_VALUE,
						false,
						false
				);

				// The query covers the older message's timestamp minus 259,200,000 ms (72 ×
				// 3,600,000) up to Long.MAX_VALUE, with no row limit; if it returns no rows,
				// nothing is highlighted or scrolled.
				if (messages.isEmpty()) {
					return;
				}

				// Set before the load and cleared in the callback whether or not the message turns
				// up.
				historyAdapter.setHighlightedId(message.getMessageId());

				// Runs after the adapter takes the loaded rows; the index is looked up again
				// because the rows have changed, and the adapter is refreshed so the cleared
				// highlight is redrawn.
				historyAdapter.loadOlderMessages(messages, new Runnable() {
					@Override
					public void run() {
						Utils.log("OlderMessageIndicator_mRunnableOlderMessageIndicatorShowIfNeeded:onClick", "in adapter runnable, running for: " + message, Log.VERBOSE);

						int index = historyAdapter.indexOfMessage(message.getMessageId());
						historyAdapter.setHighlightedId(null);
						if (index >= 0) {
							if ( fragment != null && fragment.listWrapper != null ) {
								fragment.listWrapper.scrollTo(message, true);
							}
						}

						if (historyAdapter != null) {
							historyAdapter.refreshAdapter();
						}
					}
				});
			}
		}
	};

	/**
	 * Posted only by checkRunnable after it has set olderMessage, and runs on the UI looper.
	 * Recording or a thread mismatch posts a hide instead; exceptions, including the
	 * IllegalStateException from a detached fragment, are logged.
	 */
	private Runnable showRunnable = new Runnable() {
		@Override
		public void run() {
			if (olderMessage == null || isIndicatorBlocked(OlderMessageIndicator.this)) {
				GlideApplication.ensureInitialized();
				// Resetting the throttle lets the next check run without waiting 400 ms.
				lastAttemptTime = 0;
				return;
			}

			if (fragment == null || !fragment.isAdded()) {
				return;
			}

			try {
				if (VideoManager.getInstance().getRecorder().isRecording()) {
					GlideApplication.ensureInitialized();
					lastAttemptTime = 0;
					uiHandler.post(hideRunnable);
					return;
				}

				//don't show if it belongs to different thread
				if (!threadInfo.getGlideThread().getThreadId().equals(olderMessage.getThreadId())) {
					lastAttemptTime = 0;
					uiHandler.post(hideRunnable);
					return;
				}

				ViewGroup container = getIndicatorContainer();
				if (container != null) {
					WalkieTalkieUiBuilder.showIndicator(GlideApplication.appContext, container, olderMessage, olderMessageClickListener);
				}
			} catch (Exception e) {
				Utils.log("OlderMessageIndicator_mOlderMessageIndicatorShowHelper", Log.getStackTraceString(e), Log.WARN);
			}
		}
	};
	/**
	 * Finds the message to point at and posts a show, or posts a hide. It is throttled: with
	 * lastAttemptTime at 1000 ms, a run at 1300 (300 ≤ 400) returns, and a run at 1401 proceeds.
	 * Each abort clears pending background work and resets the throttle.
	 */
	private Runnable checkRunnable = new Runnable() {
		@Override
		public void run() {

			//throttle
			if ( System.currentTimeMillis() - lastAttemptTime <= 400 ) {
				return;
			}

			if (isIndicatorBlocked(OlderMessageIndicator.this)) {
				GlideApplication.ensureInitialized();
				lastAttemptTime = 0;
				return;
			}

			if (VideoManager.getInstance().getRecorder().isRecording()) {
				GlideApplication.ensureInitialized();
				lastAttemptTime = 0;
				backgroundHandler.removeCallbacksAndMessages(null);
				uiHandler.post(hideRunnable);
				return;
			}

			try {

				// query a message that's newer than the message being displayed
				GlideMessage topMessage = getFirstVisibleMessage();

				if (topMessage == null) {
					GlideApplication.ensureInitialized();
					lastAttemptTime = 0;
					backgroundHandler.removeCallbacksAndMessages(null);
					uiHandler.post(hideRunnable);
					return;
				}
				List<GlideMessage> newerMessage;

				String threadId = topMessage.getThreadId();
				// Stays 0 when the thread is not found in the database, so the query gets no lower
				// bound from it.
				long dateLastClearedAllMessages = 0;

				GlideThread thread = Diablo1DatabaseHelper.getInstance().getThread(threadId);
				if (thread != null) {
					// The later of the clear time and the last message time; for example clear
					// 2000 and last message 5000 give 5000.
					dateLastClearedAllMessages = Math.max(
							thread.getDateLastClearedAllMessagesMs(),
							thread.getDateLastMessageMs()
					);
				}

				// Asks for one message, passing the thread's lower bound and the top row's
				// timestamp plus 1.
				newerMessage = Diablo1DatabaseHelper.getInstance().queryMessagesAfter(
						threadId,
						dateLastClearedAllMessages,
						topMessage.getTimestamp() + 1,
						1,
						true,
						true
				);
				if (newerMessage.isEmpty()) {
					lastAttemptTime = 0;

					backgroundHandler.removeCallbacksAndMessages(null);
					uiHandler.post(hideRunnable);
					return;
				}

				GlideMessage firstMessageInThread = newerMessage.get(0);
				// Keeps going only when the returned message is not newer than the top visible
				// row; otherwise the indicator is hidden.
				if (topMessage.getTimestamp() < firstMessageInThread.getTimestamp()) {
					lastAttemptTime = 0;

					backgroundHandler.removeCallbacksAndMessages(null);
					uiHandler.post(hideRunnable);
					return;
				}

				// Stored before the second blocked check, so a later show or delayed check sees it
				// even if this run stops here.
				olderMessage = firstMessageInThread;

				//check again, because the app might no longer be in the foreground
				if (isIndicatorBlocked(OlderMessageIndicator.this)) {
					lastAttemptTime = 0;
					return;
				}

				//throttle
				lastAttemptTime = System.currentTimeMillis();

				// Pending UI and background work is dropped so only this show
				// remains queued.
				uiHandler.removeCallbacksAndMessages(null);
				backgroundHandler.removeCallbacksAndMessages(null);
				// All pending UI work, including queued hides and delayed checks, was removed just
				// before, so this show is the only one left.
				uiHandler.post(showRunnable);

			} catch (Exception e) {
				Utils.log("OlderMessageIndicator_mRunnableOlderMessageIndicatorShowIfNeeded:background", Log.getStackTraceString(e), Log.WARN);
			}
		}
	};
	/**
	 * Hides by passing a null message and listener to showIndicator; runs on the UI looper and
	 * does nothing if the fragment is detached.
	 */
	private Runnable hideRunnable = new Runnable() {
		@UiThread
		@Override
		public void run() {
			if (fragment == null || !fragment.isAdded()) {
				return;
			}
			//throttle
			if ( System.currentTimeMillis() - lastShownTime <= 400 ) {
				return;
			}

			GlideApplication.ensureInitialized();

			try {
				ViewGroup container = getIndicatorContainer();
				if (container != null) {
					// Updated only when a container exists, so a failed lookup does not start the
					// 400 ms throttle.
					lastShownTime = System.currentTimeMillis();
					WalkieTalkieUiBuilder.showIndicator(GlideApplication.appContext, container, null, null);
				}
			} catch (IllegalStateException e) {
				Utils.log("OlderMessageIndicator", Log.getStackTraceString(e), Log.WARN);
			}
		}
	};
	private GlideMessage olderMessage = null;
	public Handler backgroundHandler = new Handler(GlideApplication.getBackgroundHandler().getLooper());
	public Handler uiHandler = new Handler(GlideApplication.getUiHandler().getLooper());
	/**
	 * Posts checkRunnable after 1500 ms whenever threadInfo is set, because onThreadChanged(null)
	 * takes its first branch.
	 */
	public Runnable checkPendingRunnable = new Runnable() {
		@Override
		public void run() {
			onThreadChanged(null);
		}
	};

	/**
	 * Can only hide, never show. It keeps the indicator when it is in the current thread and the
	 * top visible row is newer than olderMessage; for example olderMessage at 5000 and top row at
	 * 6000 keeps it, while a top row at 4000 hides it.
	 */
	private Runnable delayedCheckRunnable = new Runnable() {
		@Override
		public void run() {
			if (historyAdapter == null || fragment == null || fragment.listWrapper == null || fragment.listWrapper.listView == null) {
				return;
			}

			if (VideoManager.getInstance().getWalkieTalkieFragment() == null) {
				return;
			}
			// list wrapper in state 1: hide after a short delay
			if (fragment != null && fragment.listWrapper != null && fragment.listWrapper.state == 1) {
				// In list state 1 the hide is delayed by 100 ms rather than posted at once.
				uiHandler.postDelayed(hideRunnable, 100);
				return;
			}
			if (VideoManager.getInstance().getRecorder().isRecording()) {
				uiHandler.post(hideRunnable);
				return;
			}
			GlideMessage topMessage = getFirstVisibleMessage();

			if (topMessage == null) {
				uiHandler.post(hideRunnable);
				return;
			}
			if (threadInfo != null && olderMessage != null && threadInfo.getGlideThread() != null &&
					threadInfo.getGlideThread().getThreadId().equals(olderMessage.getThreadId())) {
				if (topMessage.getTimestamp() > olderMessage.getTimestamp()) {
					return;
				}
			}
			uiHandler.post(hideRunnable);
		}
	};
	// container of the indicator, looked up once from the activity's decor view
	private ViewGroup indicatorGroup = null;
	/**
	 * @return the indicator container, or null if there is no fragment
	 * @throws IllegalStateException
	 * if the fragment is no longer added
	 */
	public ViewGroup getIndicatorContainer() throws IllegalStateException {
		if ( fragment == null ) {
			return null;
		}

		if ( fragment.isAdded() == false ) {
			throw new IllegalStateException("cannot touch UI after fragment is detached");
		}

		//if indicator group is already present
		if ( indicatorGroup != null) {
			// Gravity is forced to TOP on every call, including when the cached group is returned;
			// the cast needs the container's parent to be a FrameLayout.
			FrameLayout.LayoutParams rel1 = (FrameLayout.LayoutParams) indicatorGroup.getLayoutParams();
			rel1.gravity = Gravity.TOP;

			return indicatorGroup;
		}

		View viewContainer = fragment.getActivity().getWindow().getDecorView();
		// Looked up once and cached in indicatorGroup; later calls reuse it.
		indicatorGroup = (ViewGroup) viewContainer.findViewById(R.id.reply_message_container);

		FrameLayout.LayoutParams rel1 = (FrameLayout.LayoutParams) indicatorGroup.getLayoutParams();
		rel1.gravity = Gravity.TOP;

		return indicatorGroup;
	}
	/**
	 * Returns null if the adapter or list is missing, or if neither the first visible row nor the
	 * one after it holds a message.
	 */
	public GlideMessage getFirstVisibleMessage() {
		if (historyAdapter == null || fragment == null || fragment.listWrapper == null || fragment.listWrapper.listView == null) {
			return null;
		}

		// get the topmost message in the currently displayed history
		// if the first visible row holds no message, try the next one
		int topmostVisibleMessageIndex = fragment.listWrapper.listView.getFirstVisiblePosition();
		GlideMessage topMessage = historyAdapter.getMessageAt(topmostVisibleMessageIndex);
		if (topMessage == null) {
			// Covers a first visible row that holds no message by looking one row further down;
			// only one extra row is tried.
			topMessage = historyAdapter.getMessageAt(topmostVisibleMessageIndex + 1);
		}

		return topMessage;
	}
	// cancels a pending delayed check and hides the indicator
	public void refresh() {
		uiHandler.removeCallbacks(delayedCheckRunnable);
		// The hide is still subject to the 400 ms throttle in hideRunnable.
		uiHandler.post(hideRunnable);
	}
	/**
	 * Replaces any pending delayed check; a delay of 0 or less posts it at once, while 500 runs it
	 * after 500 ms.
	 */
	public void scheduleCheck(long delayedCheckIntervalMs) {
		uiHandler.removeCallbacks(delayedCheckRunnable);

		if (delayedCheckIntervalMs <= 0) {
			uiHandler.post(delayedCheckRunnable);
			return;
		}
		uiHandler.postDelayed(delayedCheckRunnable, delayedCheckIntervalMs);
	}
	/**
	 * Schedules checkRunnable 1500 ms later when no outgoing info is given and threadInfo is set,
	 * or when both threads are known and their ids differ; otherwise does nothing.
	 */
	public void onThreadChanged(ThreadInfo outgoing) {
		if (outgoing == null && threadInfo != null ||
				(outgoing != null && outgoing.getGlideThread() != null && threadInfo != null && threadInfo.getGlideThread() != null &&
						!outgoing.getGlideThread().getThreadId().equals(threadInfo.getGlideThread().getThreadId()))) {

			// re-check the indicator a little later
			uiHandler.postDelayed(checkRunnable, 1500);
			return;
		}
	}
	public void scheduleShowCheck(){
		// Drops every pending UI callback, including queued shows, hides and delayed checks, so
		// the check posted next runs alone.
		uiHandler.removeCallbacksAndMessages ( null );
		uiHandler.post ( checkRunnable );
	}
	public void setHistoryAdapter(HistoryAdapter historyAdapter) {
		this.historyAdapter = historyAdapter;
	}
	public void setFragment(WalkieTalkieFragment fragment) {
		this.fragment = fragment;
	}
}
