/*
 * Shows in-app notifications for incoming messages and thread invitations on the walkie-talkie
 * screen. displayBubbleNotification picks tap type 0, a grey bubble that plays inline, or type 1,
 * a yellow GlideNotification that opens BroadcastActivity. displayNotification draws either kind
 * and turns a grey bubble into a yellow one through displayYellowNotification when the fragment's
 * list or the window containers cannot be used. Message taps reach handleNotificationTap, which
 * either plays inline through the fragment or stops playback, marks the message and launches
 * BroadcastActivity through startWalkieTalkieActivity.
 */
package com.ixbeto.glideapp.chatHistory;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.ixbeto.glideapp.BroadcastActivity;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.PendingChatsActivity;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.fragments.WalkieTalkieFragment;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;
import com.ixbeto.glideapp.logger.KinesisMessageTransactions409NotificationDisplayType;
import com.ixbeto.glideapp.managers.VideoManager;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.GlideNotification;
import com.ixbeto.glideapp.model.GlideThread;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.model.ThreadInfo;
import com.ixbeto.glideapp.ui.WalkieTalkieUiBuilder;

    public class HistoryNotificationsHelper {
        /**
         * Both containers are looked up once and then kept for the life of this helper; nothing
         * here clears them.
         */
        private ViewGroup bubbleContainer = null;
        private ViewGroup bottomContainer = null;

        /**
         * Needs VideoManager to hold a BroadcastActivity; a null one fails with a
         * NullPointerException when the activity is started.
         */
        final void startWalkieTalkieActivity(String threadId, String messageId) {

            Intent walkieTalkieintent = new Intent(VideoManager.getInstance().getBroadcastActivity(), BroadcastActivity.class);
            walkieTalkieintent.putExtra("activity_mode", 71);
            walkieTalkieintent.putExtra("INTENT_SOURCE", 4);
            // A null thread or message id leaves that extra out of the intent.
            if (threadId != null)
                walkieTalkieintent.putExtra("selected_thread_id", threadId);
            if (messageId != null)
                walkieTalkieintent.putExtra("message_to_open", messageId);
            VideoManager.getInstance().getBroadcastActivity().startActivity(walkieTalkieintent);
        }

        /**
         * Uses the grey bubble when the message belongs to the open conversation, otherwise the yellow notification
         */
        public void displayBubbleNotification(final GlideMessage message, final GlideUser gUser, ThreadInfo threadInfo, @NonNull final WalkieTalkieFragment fragment) {

            Utils.log("HistoryNotificationsHelper", "displayBubbleNotification() grey", 0);

            // check if we can show the grey bubble
            // must be a BroadcastActivity, plus match the conversation list
            // tap types: 0 = grey bubble that plays inline, 1 = yellow notification that opens walkie talkie
            final int tapType;
            Activity activity = GlideApplication.getCurrentActivity();
            // Grey needs thread info naming the message's own thread and a current activity that
            // is a BroadcastActivity not finishing; any null, mismatch or other activity gives
            // yellow.
            if (threadInfo != null && threadInfo.getGlideThread() != null && message.getThreadId().equals(threadInfo.getGlideThread().getThreadId()) && activity instanceof BroadcastActivity && ! activity.isFinishing()) {
                tapType = 0;
            }
            else {
                Utils.log("HistoryNotificationsHelper", "displayBubbleNotification() switching/falling back to Yellow", 3);
                tapType = 1;
            }

            // For type 0, displayNotification builds its own tap listener, so this callback is
            // only used on the yellow path.
            displayNotification(message, tapType, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.log("HistoryNotificationsHelper", "displayBubbleNotification() Tapped type: " + tapType + ", calling playMessageInline with: " + message.toString(), 1);
                    handleNotificationTap(tapType, message, fragment);
                }
            }, gUser, fragment);
        }

        /**
         * each is the tap type; values other than 0 and 1 show nothing.
         */
        public void displayNotification(@NonNull GlideMessage message, int each, View.OnClickListener callback, GlideUser gUser, @NonNull WalkieTalkieFragment fragment) {

            // GREY notifications
            if (each == 0) {

                // If the fragment is detached or its history list is missing, the message goes to
                // displayYellowNotification, which calls back here with type 1, so this branch is
                // not re-entered.
                if (!fragment.isAdded() || fragment.historyListWrapper == null || fragment.historyListWrapper.listView == null) {

                    // This should upgrade us to a yellow if we are not showing a bubble
                    Utils.log("HistoryNotificationsHelper", "displayNotification() converting from BUBBLE to YELLOW because NULLZ: " + message, 5);
                    displayYellowNotification(message, fragment);
                    return;
                }

                // Messages that are not relevant are dropped with no yellow fallback.
                if (!message.isRelevant()) {

                    Utils.log("HistoryNotificationsHelper", "displayNotification() not showing because not relevant: " + message, 5);
                    return;
                }

                final GlideMessage glideMessage = message;

                // A grey bubble tap always plays inline, whatever callback was passed in.
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Utils.log("HistoryNotificationsHelper", "displayNotification() Tapped, calling playMessageInline with: " + glideMessage.toString(), 1);
                        handleNotificationTap(0, glideMessage, fragment);
                    }
                };

                // With the conversation list visible the bubble goes into the extent view,
                // otherwise into the bottom container.
                boolean isConversationListVisible = (fragment.isConversationListVisible());
                ViewGroup container = null;

                // the containers are looked up in the window decor view once and cached
                try {

                    if (isConversationListVisible) {

                        // The first lookup stores the found view, even a null one, and later calls
                        // reuse it.
                        if (null == bubbleContainer) {
                            bubbleContainer = fragment.getActivity().getWindow().getDecorView().findViewById(R.id.extent);
                        }
                        container = bubbleContainer;
                    } else {

                        if (null == bottomContainer) {
                            bottomContainer = fragment.getActivity().getWindow().getDecorView().findViewById(R.id.wt_bottom_container);
                        }

                        // The cast needs the bottom container to carry FrameLayout parameters;
                        // gravity is forced to BOTTOM on every call.
                        ViewGroup.LayoutParams layoutParams = bottomContainer.getLayoutParams();

                        // set the LayoutParams
                        ((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.BOTTOM;

                        container = bottomContainer;
                    }

                } catch (IllegalStateException e) {
                    // fall back to the yellow notification
                    Utils.log("HistoryNotificationsHelper", "displayNotification: " + Log.getStackTraceString(e), 5);
                    // An IllegalStateException during the container lookup turns the grey bubble
                    // into a yellow notification.
                    displayYellowNotification(message, fragment);
                    return;
                }

                // With no container found nothing is shown at all, not even the yellow fallback.
                if (container == null) {

                    Utils.log("HistoryNotificationsHelper", "displayNotification() not showing because no " + isConversationListVisible + " container: " + message, 5);

                    return;
                }

                // move bubbles for message input if we have one.
                int yOffset = 0;
                // The offset lifts the bubble above the input view, e.g. getScreenSize()[0] of
                // 1920 with input Y 1700 gives 220.
                if (fragment.getMessageInputView().isVisible()) {
                    yOffset = Utils.getScreenSize()[0] - fragment.getMessageInputY();
                }

                WalkieTalkieUiBuilder.showBubbleNotification(GlideApplication.applicationContext, container, message, gUser, onClickListener, isConversationListVisible, yOffset);
            } else if (each == 1) {

                // This is the yellow one that launches walkie talkie.
                GlideNotification glideNotification = new GlideNotification(fragment.notificationHost);
                // The yellow notification lives in the fragment's notificationHost, and the
                // caller's callback receives its tap.
                glideNotification.setMessage(message);
                glideNotification.setOnClickListener(callback);
                glideNotification.show();
            }
        }

        /**
         * This is the yellow one that launches walkie talkie, or the pending chats screen for a pending chat.
         */
        public void displayYellowNotification(GlideMessage message, WalkieTalkieFragment fragment) {

            // No user is passed on this path, and the tap target is decided when the notification
            // is tapped, not when it is shown.
            Utils.log("HistoryNotificationsHelper", "display yellow notification, message id=" + message.getMessageId(), 2);

            final GlideMessage finalMessage = message;
            displayNotification(message, 1, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // pending chats have a unique intent
                    GlideThread glideThread = Diablo1DatabaseHelper.getInstance().getThread(finalMessage.getThreadId());
                    // A thread missing from the database counts as not pending and opens the
                    // walkie-talkie screen.
                    if (glideThread != null && glideThread.hasPendingTag()) {

                        BroadcastActivity activity = VideoManager.getInstance().getBroadcastActivity();
                        activity.startActivity(PendingChatsActivity.createIntent(null));
                    } else {

                        handleNotificationTap(1, finalMessage, fragment);
                    }
                }
            }, null, fragment);
        }

        public void displayThreadNotification(final GlideThread thread, final WalkieTalkieFragment fragment) {

            // Without a BroadcastActivity nothing is shown and only a log line is written.
            if (VideoManager.getInstance().getBroadcastActivity() != null) {

                // Threads muted in settings show nothing but still log a displayed event typed as
                // ignored from settings.
                if (thread.getNotificationState() != GlideThread.GlideThreadNotificationState.PLAY_SOUND_AND_SHOW_NOTIFICATION) {
                    GlideLogger.getInstance().logNotificationEvent(GlideLoggerConsts.kinesis_message_transactions.KINESIS_MESSAGE_TRANSACTIONS_403_CLIENT_DISPLAYED_MESSAGE_NOTIFICATION_ANDROID_ONLY.getCode(), null, null, 0.0, thread.getThreadId(), thread.getGlideIdOfInvitor(),
                            KinesisMessageTransactions409NotificationDisplayType.IGNORED_FROM_SETTINGS);
                    return;
                }

                // The notification is built and shown on the activity's UI thread, so this method
                // can be called from other threads.
                VideoManager.getInstance().getBroadcastActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GlideNotification glideNotification = new GlideNotification(fragment.notificationHost);
                        // The text uses the thread title when it is non-empty and a generic group
                        // string otherwise, next to the inviter looked up in the database.
                        glideNotification.setInvitation(Diablo1DatabaseHelper.getInstance().getUser(thread.getGlideIdOfInvitor()), (!TextUtils.isEmpty(thread.getTitle()) ? GlideApplication.applicationContext.getString(R.string.notification_sticker_someone_in_group, thread.getTitle()) :
                                GlideApplication.applicationContext.getString(R.string.notification_sticker_group)), thread.getThreadId());
                        glideNotification.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                Utils.log("HistoryNotificationsHelper", "onClick(), intent to WalkieTalkieActivity", 2);
                                // The activity is looked up again at tap time, so a tap after it
                                // is gone only logs.
                                if (VideoManager.getInstance().getBroadcastActivity() == null) {
                                    Utils.log("HistoryNotificationsHelper", "walkieTalkieActivity is null?!", 3);
                                    return;
                                }

                                // Pending threads open the pending chats screen; others open
                                // walkie-talkie on the thread without a message to open.
                                if (thread.hasPendingTag()) {
                                    BroadcastActivity activity = VideoManager.getInstance().getBroadcastActivity();
                                    activity.startActivity(PendingChatsActivity.createIntent(null));
                                } else {
                                    startWalkieTalkieActivity(thread.getThreadId(), null);
                                }
                            }
                        });
                        glideNotification.show();
                    }
                });
            } else {
                Utils.log("HistoryNotificationsHelper", "walkieTalkieActivity is null?!", 3);
                return;
            }
        }

        public void removeNotificationView() {

            // Needs VideoManager to hold a BroadcastActivity; only the root's direct children are
            // searched.
            ViewGroup rootView = VideoManager.getInstance().getBroadcastActivity().getRootViewGroup();

            if (rootView == null) {
                return;
            }

            int count = rootView.getChildCount();
            int viewId = 2131296431;
            View notificationView = null;

            // Only the first child with the matching id is removed; a second match or a deeper
            // descendant is left in place.
            for(int loop = 0; loop < count; loop++) {
                View child = rootView.getChildAt(loop);
                if (child.getId() == viewId) {
                    notificationView = child;
                    break;
                }
            }

            if (notificationView != null) {
                rootView.removeView(notificationView);
            }
        }

        /**
         * Handle the UI for whether a notification has been tapped.
         */
        public void handleNotificationTap(int notificationTapType, final @NonNull GlideMessage finalMessage, @NonNull final WalkieTalkieFragment fragment) {

            // This is the yellow one that launches walkie talkie.
            if (notificationTapType == 1) {
                // Playback is stopped and the message is marked in the playback manager before the
                // launch, so walkie-talkie opens on that message; tap types other than 0 and 1 do
                // nothing.
                fragment.stopPlaying();

                VideoManager.getInstance().getPlaybackManager().markMessageToOpen(true, finalMessage.getMessageId());

                Utils.log("HistoryNotificationsHelper", "displayYellowNotification(), intent to WalkieTalkieActivity", 2);
                startWalkieTalkieActivity(finalMessage.getThreadId(), finalMessage.getMessageId());
            } else if (notificationTapType == 0) {
                // Type 0 stays on the current screen and plays the message in the fragment.
                fragment.playMessageInline(finalMessage);
            }

        }
    }
