/*
 * Shows one conversation's messages in a HistoryListView and records video and audio messages from
 * a view finder placed as the list's footer. onActivityCreated and onNewIntent take the ThreadInfo
 * from BroadcastActivity. setThreadInfo builds a fresh HistoryAdapter, and loadMessages reads the
 * database on the background handler, sorts the messages by creation time and hands them to
 * showMessages on the main handler, which drops results for a thread that is no longer current.
 * While resumed, the fragment is registered with GlideNotificationManager, so changes to this
 * thread trigger a reload. It is also registered with VideoManager, which is how player and
 * recorder callbacks and other helpers reach it. recordingType drives the buttons, the view
 * finder, the Discover menu item (through onStateChanged) and the in-thread ad shown after a
 * recording.
 */
package com.ixbeto.glideapp.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.ixbeto.glideapp.BroadcastActivity;
import com.ixbeto.glideapp.DiscoverActivity;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideErrorListener;
import com.ixbeto.glideapp.Utils.GlideListener;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.HistoryAdapter;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.interfaces.MessagesObserver;
import com.ixbeto.glideapp.interfaces.WalkieTalkieInterface;
import com.ixbeto.glideapp.managers.GlideNotificationManager;
import com.ixbeto.glideapp.managers.GlidePlayer;
import com.ixbeto.glideapp.managers.PremiumManager;
import com.ixbeto.glideapp.managers.VideoManager;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.GlideThread;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.model.ThreadInfo;
import com.ixbeto.glideapp.model.VideoItem;
import com.ixbeto.glideapp.ui.HistoryListView;
import com.ixbeto.glideapp.ui.HistoryQuickAction;
import com.ixbeto.glideapp.ui.InThreadAdLayer;
import com.ixbeto.glideapp.ui.Snackbar;
import com.ixbeto.glideapp.ui.ViewFinder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

import renlario.client.RenlarioSDK;

/**
 * The chat panel of BroadcastActivity: the conversation's messages from the database in a
 * HistoryListView, refreshed when messages of this thread arrive, plus the state the players and
 * the history helpers read (full screen, view finder, notification host). Its menu in the chat's
 * toolbar (WalkieTalkieInterface, handed over by BroadcastActivity) opens Discover.
 */
public class WalkieTalkieFragment extends Fragment implements MessagesObserver, WalkieTalkieInterface {

    private static final String TAG = "WalkieTalkieFragment";
    /**
     * Upper bound on messages read per load; passed to getMessages together with the thread's
     * clear time.
     */
    private static final int MESSAGE_LIMIT = 100;

    /**
     * Called when the view finder has finished entering or leaving full screen.
     */
    public interface FullScreenCallbacks {
        void onFullScreenEntered();

        void onFullScreenExited();
    }

    /**
     * The message list with its adapter; state is 1 while the list scrolls, 0 otherwise.
     */
    public static class ChatPanel {
        /**
         * Set in onCreateView and set back to null in onDestroyView; the adapter is replaced on
         * every setThreadInfo.
         */
        public HistoryListView listView;
        public HistoryAdapter adapter;
        /**
         * Written by the list's scroll listener and read by shouldCancelClickEvent.
         */
        public int state = 0;

        public void scrollTo(GlideMessage message, boolean smooth) {
            if (listView == null || adapter == null || message == null) {
                return;
            }
            // A message the adapter does not hold gives -1 and is ignored.
            int position = adapter.getPositionOf(message.getMessageId());
            if (position > -1) {
                if (smooth) {
                    listView.smoothScrollToPosition(position);
                } else {
                    listView.setSelection(position);
                }
            }
        }

        public int getCount() {
            // Zero before any thread has been set.
            return adapter == null ? 0 : adapter.getCount();
        }

        public void setListInteractive(boolean interactive) {
            if (listView != null) {
                // Turns off both scrolling and touch handling on the list.
                listView.setListScrollEnabled(interactive);
                listView.setEnabled(interactive);
            }
        }
    }

    /**
     * The conversation this panel shows: the thread id and, for a one-to-one chat, the other
     * user's glide id.
     */
    public static class Chat {
        /**
         * Thread id from ThreadInfo. It may be empty, which loadMessages treats as nothing to
         * load. userId is null for groups.
         */
        public final String id;
        public final String userId;

        Chat(String id, String userId) {
            this.id = id;
            this.userId = userId;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * The message input under the list; not visible when the chat has none.
     */
    public static class MessageInput {
        final View view;

        MessageInput(View view) {
            this.view = view;
        }

        public boolean isVisible() {
            // Needs the view itself to be VISIBLE and isShown(), so a hidden ancestor also counts
            // as not visible; a null view is never visible.
            return view != null && view.getVisibility() == View.VISIBLE && view.isShown();
        }
    }

    /**
     * Video playback in this chat is enabled once the chat has a server thread.
     */
    public static class VideoSettings {
        private final boolean enabled;

        VideoSettings(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * All four ChatPanel fields refer to the same object, so an update through any of them is seen
     * through all; assigning a new object to one field does not change the others.
     */
    public ChatPanel chatPanel = new ChatPanel();
    public ChatPanel listWrapper = chatPanel;
    public ChatPanel historyListWrapper = chatPanel;
    public ChatPanel listHolder = chatPanel;

    public ThreadInfo threadInfo = null;
    /**
     * activeChat and conversation are set to the same Chat in setThreadInfo.
     */
    public Chat activeChat = null;
    public Chat conversation = null;

    /**
     * Hidden while the view finder is in full screen and shown again when it leaves.
     */
    public ViewGroup notificationHost = null;
    /**
     * Recording controls; set by the recording UI, null while the chat has none.
     */
    public View viewfinderView = null;
    public View liveButton = null;
    public View snapshotButton = null;
    /**
     * After onCreateView, broadcastButton and liveButton both refer to recordButton.
     */
    public View broadcastButton = null;

    /**
     * Entering full screen hides the notification host; exiting shows it again and redraws the
     * message rows.
     */
    public FullScreenCallbacks fullScreenCallbacks = new FullScreenCallbacks() {
        @Override
        public void onFullScreenEntered() {
            if (notificationHost != null) {
                notificationHost.setVisibility(View.GONE);
            }
        }

        @Override
        public void onFullScreenExited() {
            if (notificationHost != null) {
                notificationHost.setVisibility(View.VISIBLE);
            }
            refreshPlayerState();
        }
    };

    private View contentView = null;
    private RelativeLayout fullScreenContainer = null;
    private ViewFinder viewFinder = null;
    /** The in-thread ad over the history, made on its first showing. */
    private InThreadAdLayer inThreadAd = null;
    private Button recordButton = null;
    private Button talkButton = null;
    /** The kind of message being recorded here, or null. */
    private RenlarioSDK.SessionType recordingType = null;
    /**
     * Built with no view and never replaced here, so isVisible() is false and getMessageInputY
     * measures the list instead.
     */
    private MessageInput messageInput = new MessageInput(null);
    /**
     * Set by onViewFinderTapped and setViewFinderCollapsed and reported by isPreviewActive.
     */
    private boolean previewActive = false;
    /** The recording state last handed to onStateChanged. */
    private int menuState = 0;
    /**
     * Set by onFullScreenStateChangeBegin; while true, isConversationListVisible returns false.
     */
    private boolean fullScreen = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_walkie_talkie, container, false);
        notificationHost = (ViewGroup) contentView.findViewById(R.id.wt_notification_host);
        fullScreenContainer = (RelativeLayout) contentView.findViewById(R.id.wt_fullscreen_container);

        chatPanel.listView = (HistoryListView) contentView.findViewById(R.id.history_list);
        // The empty view appears whenever the adapter has no rows.
        chatPanel.listView.setEmptyView(contentView.findViewById(R.id.wt_empty));
        chatPanel.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any state other than idle, whether dragging or flinging, counts as scrolling.
                chatPanel.state = scrollState == SCROLL_STATE_IDLE ? 0 : 1;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // a long press on a message offers its actions (share, delete, report, ...)
        chatPanel.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View row, int position, long id) {
                GlideMessage message = chatPanel.adapter == null ? null : chatPanel.adapter.getMessageAt(position);
                // The static menuOpen flag stops a second menu from opening on top of the first;
                // returning false leaves the long press unconsumed.
                if (message == null || HistoryQuickAction.menuOpen || getActivity() == null) {
                    return false;
                }
                Bundle args = new Bundle();
                args.putString("messageId", message.getMessageId());
                HistoryQuickAction actions = new HistoryQuickAction();
                actions.setupWith(args, new WeakReference<>(row));
                // The row stays disabled while its menu is open. It is passed in a WeakReference,
                // so the menu does not keep the row alive.
                row.setEnabled(false);
                HistoryQuickAction.menuOpen = true;
                actions.show(getActivity().getSupportFragmentManager(), "HistoryQuickAction");
                return true;
            }
        });

        // the camera's view finder closes the list; the bottom bar records video (tap to start and
        // to stop) and audio (held while talking)
        viewFinder = new ViewFinder(getActivity());
        // Added as a non-selectable footer, so the view finder always sits after the last message.
        chatPanel.listView.addFooterView(viewFinder.rootView, null, false);
        viewfinderView = viewFinder.rootView;
        recordButton = (Button) contentView.findViewById(R.id.record_button);
        talkButton = (Button) contentView.findViewById(R.id.talk_button);
        broadcastButton = recordButton;
        liveButton = recordButton;
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRecordClicked();
            }
        });
        talkButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Press starts an audio message. Release or cancel stops a recording only when it
                // is audio, so a video recording is never ended by this button. Every event is
                // consumed, so the button's normal click never fires.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setPressed(true);
                        startRecording(RenlarioSDK.SessionType.AUDIO);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setPressed(false);
                        if (recordingType == RenlarioSDK.SessionType.AUDIO) {
                            stopRecording();
                        }
                        return true;
                    default:
                        return true;
                }
            }
        });
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The thread is loaded only now, because refreshCurrentThread needs the host to be a
        // BroadcastActivity.
        refreshCurrentThread();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume but cleared only in onDestroyView, so a paused fragment can
        // still receive player and recorder callbacks.
        VideoManager.getInstance().setWalkieTalkieFragment(this);
        GlideNotificationManager.getInstance(getActivity()).addObserver(this);
        // the camera preview shows in the view finder while the chat is on screen
        View preview = GlideApplication.getSdk().getPreview(getActivity());
        // The preview is moved only when it is not already in the container. A view can have only
        // one parent, so it is removed from its old parent first. Index 0 places it beneath the
        // view finder's other children.
        if (preview != null && preview.getParent() != viewFinder.containerLayout) {
            if (preview.getParent() instanceof ViewGroup) {
                ((ViewGroup) preview.getParent()).removeView(preview);
            }
            viewFinder.containerLayout.addView(preview, 0, new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        GlideApplication.getSdk().onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        GlideNotificationManager.getInstance(getActivity()).removeObserver(this);
        // Leaving the screen ends any recording in progress.
        if (recordingType != null) {
            stopRecording();
        }
        GlideApplication.getSdk().onPause();
    }

    /**
     * The record button: the first tap starts a video message, the next one stops it.
     */
    final void onRecordClicked() {
        // While an audio message is being recorded, a tap on this button does nothing.
        if (recordingType == RenlarioSDK.SessionType.VIDEO) {
            stopRecording();
        } else if (recordingType == null) {
            startRecording(RenlarioSDK.SessionType.VIDEO);
        }
    }

    /**
     * Starts a message of this kind in this chat; a video one takes the view finder to full
     * screen with its timer.
     */
    final void startRecording(RenlarioSDK.SessionType type) {
        // Only one recording runs at a time; a second start is ignored.
        if (recordingType != null) {
            return;
        }
        // If the recorder refuses, a snackbar is shown for 2.5 seconds and no state changes.
        if (!VideoManager.getInstance().getRecorder().start(type)) {
            Snackbar.makeFromRes(getActivity(), R.string.recording_failed, 2500L).show();
            return;
        }
        recordingType = type;
        // During a video recording the record button becomes stop and talk is disabled; during an
        // audio recording the record button is disabled.
        if (type == RenlarioSDK.SessionType.VIDEO) {
            recordButton.setText(R.string.record_stop);
            talkButton.setEnabled(false);
        } else {
            recordButton.setEnabled(false);
        }
        // Passes 3 to the view finder and to onStateChanged, which hides Discover.
        viewFinder.onSessionStateChanged(3, type);
        onStateChanged(3);
    }

    /**
     * Ends the recording; the message goes out once its clip uploads.
     */
    public void stopRecording() {
        // recordingType is cleared before anything else, so a call made while stopping, or a
        // second call, sees no recording.
        RenlarioSDK.SessionType type = recordingType;
        recordingType = null;
        // The recorder is stopped only if still running, since it may already have ended the clip
        // itself.
        if (VideoManager.getInstance().getRecorder().isRecording()) {
            VideoManager.getInstance().getRecorder().stop();
        }
        if (type != null && viewFinder != null) {
            // The view finder gets 4 and then 0, and the menu state goes back to 0, which shows
            // Discover again.
            viewFinder.onSessionStateChanged(4, type);
            viewFinder.onSessionStateChanged(0, type);
            onStateChanged(0);
        }
        // Buttons are restored even when nothing was being recorded.
        if (recordButton != null) {
            recordButton.setText(R.string.record_video);
            recordButton.setEnabled(true);
            talkButton.setEnabled(true);
        }
        // The ad follows only a recording that was actually running.
        if (type != null) {
            showInThreadAd();
        }
    }

    /**
     * Once a message has been recorded in a one-to-one chat, a user without premium sees the
     * in-thread ad over the history: the chat's last message, a fact about the friend and an ad,
     * until the close button (or a touch) hides it.
     */
    final void showInThreadAd() {
        // Premium users, groups, threads without a server id and a fragment without its view all
        // skip the ad.
        if (PremiumManager.getInstance().isPremium() || contentView == null || threadInfo == null || threadInfo.isGroup()
                || TextUtils.isEmpty(threadInfo.threadId)) {
            return;
        }
        GlideUser friend = null;
        // Keeps the last user whose non-null glide id differs from the current user's, so a
        // one-to-one thread gives the other person.
        for (GlideUser user : threadInfo.getGlideUsers()) {
            if (user.getGlideId() != null && !user.getGlideId().equals(GlideApplication.getInstance().getGlideId())) {
                friend = user;
            }
        }
        GlideMessage lastMessage = Diablo1DatabaseHelper.getInstance().getLastMessage(threadInfo.threadId);
        // The ad needs both the chat's last message and the friend.
        if (lastMessage == null || friend == null) {
            return;
        }
        // The layer is created once and reused; its close button only hides it.
        if (inThreadAd == null) {
            inThreadAd = new InThreadAdLayer(getActivity());
            inThreadAd.setListener(new InThreadAdLayer.InThreadAdListener() {
                @Override
                public void onCloseClicked() {
                    inThreadAd.hideAd();
                }
            });
        }
        // A new ad is loaded every time the layer is shown.
        inThreadAd.loadAd();
        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Positioned above ad_front_view inside the host RelativeLayout.
        adParams.addRule(RelativeLayout.ABOVE, R.id.ad_front_view);
        inThreadAd.showAd((ViewGroup) contentView.findViewById(R.id.in_thread_ad_host), adParams,
                threadInfo.threadId, lastMessage, friend);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared only if this instance is still the registered one, so a newer fragment's
        // registration is not erased.
        if (VideoManager.getInstance().getWalkieTalkieFragment() == this) {
            VideoManager.getInstance().setWalkieTalkieFragment(null);
        }
        // Dropping these view references makes the null checks elsewhere skip view work until
        // onCreateView runs again.
        chatPanel.listView = null;
        inThreadAd = null;
        notificationHost = null;
        fullScreenContainer = null;
        contentView = null;
    }

    /**
     * The recording state (0 none, 3 recording, as the view finder takes it): Discover leaves the
     * chat, so its menu item shows only while nothing is recorded.
     */
    @Override
    public void onStateChanged(int state) {
        // Stored before invalidating, so onPrepareMenu reads the new state.
        menuState = state;
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public Boolean onCreateMenu(Menu menu) {
        if (getActivity() == null) {
            // Returns null rather than false when there is no activity.
            return null;
        }
        getActivity().getMenuInflater().inflate(R.menu.menu_walkie_talkie, menu);
        return true;
    }

    @Override
    public boolean onPrepareMenu(Menu menu) {
        MenuItem discover = menu.findItem(R.id.menu_discover);
        if (discover != null) {
            // Discover is visible only when menuState is 0, which is every state except recording.
            discover.setVisible(menuState == 0);
        }
        return true;
    }

    /**
     * Discover opens from the chat in its walkie-talkie mode (DiscoverActivity shows its list first).
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_discover && getActivity() != null) {
            // The extra is read by DiscoverActivity.
            startActivity(new Intent(getActivity(), DiscoverActivity.class)
                    .putExtra("MODE_DISCOVER_FROM_WALKIETALKIE", true));
            return true;
        }
        return false;
    }

    /**
     * The chat screen got a new intent: it shows the conversation that intent names.
     */
    @Override
    public void onNewIntent(Intent intent) {
        // The intent passed in is not read; refreshCurrentThread takes the thread from
        // BroadcastActivity's getThreadInfo().
        refreshCurrentThread();
    }

    /**
     * Takes the conversation from the host screen again and reloads its messages.
     */
    public void refreshCurrentThread() {
        // Only a BroadcastActivity host supplies the thread. A null ThreadInfo keeps the current
        // thread.
        if (getActivity() instanceof BroadcastActivity) {
            ThreadInfo info = ((BroadcastActivity) getActivity()).getThreadInfo();
            if (info != null) {
                setThreadInfo(info);
            }
        }
    }

    /**
     * A new thread was created for this conversation (group creation or users added).
     */
    public void notifyThreadCreated(ThreadInfo info) {
        setThreadInfo(info);
        if (getActivity() instanceof BroadcastActivity) {
            ((BroadcastActivity) getActivity()).refreshTitle();
        }
    }

    private void setThreadInfo(ThreadInfo info) {
        threadInfo = info;
        ArrayList<String> userIds = info.getUserGlideIds();
        // For example, a one-to-one chat with the single id "a" gives userId "a"; a group, or a
        // thread with two ids, gives null.
        String userId = !info.isGroup() && userIds.size() == 1 ? userIds.get(0) : null;
        activeChat = new Chat(info.threadId, userId);
        conversation = activeChat;
        // A fresh adapter for each thread, created only while the list exists.
        if (chatPanel.listView != null && getActivity() != null) {
            chatPanel.adapter = new HistoryAdapter(getActivity(), info);
            chatPanel.listView.setAdapter(chatPanel.adapter);
        }
        loadMessages();
    }

    /**
     * Reads the latest messages of the thread on the background handler and shows them oldest
     * first; then opens the message the intent asked for (message_to_open).
     */
    final void loadMessages() {
        // Captured so the background read and showMessages both refer to the thread as it was when
        // the load was asked for.
        final ThreadInfo info = threadInfo;
        if (info == null || TextUtils.isEmpty(info.threadId)) {
            return;
        }
        GlideApplication.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                GlideThread thread = info.getGlideThread();
                // The thread's last clear time, or 0 if there is none, is passed as the cutoff for
                // the database read.
                Long cleared = thread != null ? thread.getDateLastClearedAllMessagesMs() : null;
                // Copied into a new ArrayList so it can be sorted here.
                final List<GlideMessage> messages = new ArrayList<>(Diablo1DatabaseHelper.getInstance()
                        .getMessages(info.threadId, MESSAGE_LIMIT, cleared != null ? cleared : 0L));
                Collections.sort(messages, new Comparator<GlideMessage>() {
                    @Override
                    public int compare(GlideMessage m1, GlideMessage m2) {
                        // A missing creation date counts as 0 and sorts first: times 200, null and
                        // 100 come out as null, 100, 200.
                        long t1 = m1.getDateCreatedMs() != null ? m1.getDateCreatedMs() : 0L;
                        long t2 = m2.getDateCreatedMs() != null ? m2.getDateCreatedMs() : 0L;
                        // Compares the values directly instead of subtracting, which could
                        // overflow when the long difference is cast to int.
                        return t1 < t2 ? -1 : (t1 == t2 ? 0 : 1);
                    }
                });
                GlideApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        showMessages(info, messages);
                    }
                });
            }
        });
    }

    final void showMessages(ThreadInfo info, List<GlideMessage> messages) {
        final HistoryAdapter adapter = chatPanel.adapter;
        // Drops the result if the thread changed while loading, the adapter is missing, or the
        // fragment is no longer added.
        if (info != threadInfo || adapter == null || !isAdded()) {
            return;
        }
        // openRequestedMessage runs only after the adapter has taken the messages.
        adapter.loadOlderMessages(messages, new Runnable() {
            @Override
            public void run() {
                openRequestedMessage();
            }
        });
        adapter.refreshAdapter();
    }

    final void openRequestedMessage() {
        if (getActivity() == null) {
            return;
        }
        // The extra is removed once read, so later reloads do not open the same message again.
        String messageId = getActivity().getIntent().getStringExtra("message_to_open");
        if (!TextUtils.isEmpty(messageId)) {
            getActivity().getIntent().removeExtra("message_to_open");
            GlideMessage message = Diablo1DatabaseHelper.getInstance().getMessage(messageId);
            if (message != null) {
                playMessageInline(message);
            }
        }
    }

    /**
     * A message or thread changed: reloads when it belongs to this conversation.
     */
    @Override
    public void onMessagesChanged(Object data) {
        String threadId = null;
        // Any other kind of data is ignored.
        if (data instanceof GlideMessage) {
            threadId = ((GlideMessage) data).getThreadId();
        } else if (data instanceof GlideThread) {
            threadId = ((GlideThread) data).getThreadId();
        }
        if (threadInfo != null && threadId != null && threadId.equals(threadInfo.threadId)) {
            // Posted to the main handler because notifications may arrive on other threads, and
            // loadMessages reads threadInfo.
            GlideApplication.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    loadMessages();
                }
            });
        }
    }

    /**
     * Shows the message in the list and plays it there.
     */
    public void playMessageInline(GlideMessage message) {
        HistoryAdapter adapter = chatPanel.adapter;
        if (adapter == null || chatPanel.listView == null) {
            return;
        }
        // A message not yet in the adapter is not opened.
        int position = adapter.getPositionOf(message.getMessageId());
        if (position > -1) {
            chatPanel.listView.setSelection(position);
            adapter.onMessageSelected(adapter.getItem(position), 0, true);
        }
    }

    public void stopPlaying() {
        // GlidePlayer comes from VideoManager; there may be none.
        GlidePlayer player = VideoManager.getInstance().getPlayer();
        if (player != null) {
            player.stopIfPlaying();
        }
    }

    /**
     * A recorded clip is ready: its message is in the database now.
     */
    public void onClipReady() {
        // the recorder may have ended the clip itself (its length limit, a failure)
        if (recordingType != null && !VideoManager.getInstance().getRecorder().isRecording()) {
            stopRecording();
        }
        // Reloads so the new message appears in the list.
        loadMessages();
    }

    public void onPlaybackCompleted() {
        refreshPlayerState();
    }

    public void onVideoStopped(VideoItem video) {
        // Marks the player entry for this video's key as inactive before the rows are redrawn.
        VideoManager.getInstance().getPlayerManager().setActive(false, video.getVideoKey());
        refreshPlayerState();
    }

    public void refreshPlayerState() {
        if (chatPanel.adapter != null) {
            // Redraws every row so the play state shown matches the player.
            chatPanel.adapter.notifyDataSetChanged();
        }
    }

    public HistoryAdapter getHistoryAdapter() {
        return chatPanel.adapter;
    }

    public View getContentView() {
        return contentView;
    }

    public View getAvatarsView() {
        return contentView;
    }

    public RelativeLayout getFullScreenContainer() {
        return fullScreenContainer;
    }

    public boolean isConversationListVisible() {
        // False while detached, in full screen, before the list exists, or when the list or one of
        // its ancestors is hidden.
        return isAdded() && !fullScreen && chatPanel.listView != null && chatPanel.listView.isShown();
    }

    public MessageInput getMessageInputView() {
        return messageInput;
    }

    /**
     * Top of the message input on the screen; the bottom of the list when there is no input.
     */
    public int getMessageInputY() {
        int[] location = new int[2];
        // The input's top is used when it is visible; otherwise the list's bottom. With neither, a
        // value from Utils.getScreenSize() is returned.
        View view = messageInput.isVisible() ? messageInput.view : chatPanel.listView;
        if (view == null) {
            return Utils.getScreenSize()[0];
        }
        view.getLocationOnScreen(location);
        // For example, a list whose top is at y 300 and whose height is 1200 gives 1500.
        return messageInput.isVisible() ? location[1] : location[1] + view.getHeight();
    }

    public VideoSettings getVideoSettings() {
        // Enabled only when the ThreadInfo carries a GlideThread; a new object is built on every
        // call.
        return new VideoSettings(threadInfo != null && threadInfo.getGlideThread() != null);
    }

    public boolean isPreviewActive() {
        return previewActive;
    }

    public void onViewFinderTapped(boolean expand) {
        previewActive = expand;
        // The view finder is toggled only when its current state differs from the one requested.
        if (viewFinder != null && expand != viewFinder.isFullScreen()) {
            viewFinder.toggleFullScreen();
        }
    }

    public void setViewFinderCollapsed(boolean collapsed) {
        previewActive = !collapsed;
    }

    /**
     * Hides the screen's toolbar while the view finder is in full screen.
     */
    public void onFullScreenStateChangeBegin(boolean isFullScreen) {
        // Stored first so isConversationListVisible reflects the change right away.
        fullScreen = isFullScreen;
        if (getActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                if (isFullScreen) {
                    actionBar.hide();
                } else {
                    actionBar.show();
                }
            }
        }
    }

    public void setBottomPadding(int padding) {
        if (chatPanel.listView != null) {
            // With clipToPadding off, rows can scroll into the padded area instead of being cut
            // off at it.
            chatPanel.listView.setClipToPadding(false);
            chatPanel.listView.setPadding(chatPanel.listView.getPaddingLeft(), chatPanel.listView.getPaddingTop(),
                    chatPanel.listView.getPaddingRight(), padding);
        }
    }

    /**
     * Taps are dropped while the list scrolls.
     */
    public boolean shouldCancelClickEvent(View view) {
        // The view argument is not used; only the list's scroll state matters.
        return chatPanel.state == 1;
    }

    public int getFullScreenHeight() {
        // The height is 0 before the first layout, so the screen size is used then.
        if (contentView != null && contentView.getHeight() > 0) {
            return contentView.getHeight();
        }
        return Utils.getScreenSize()[1];
    }

    /**
     * Edits the text of a text message, locally and on the server.
     */
    public void editMessage(final GlideMessage message) {
        // Only messages of type "text" can be edited.
        if (getActivity() == null || message == null || !"text".equals(message.getType())) {
            return;
        }
        final EditText input = new EditText(getActivity());
        input.setText(message.getContent());
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.edit_message_title)
                .setView(input)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = input.getText().toString().trim();
                        // Empty text or unchanged text changes nothing.
                        if (TextUtils.isEmpty(text) || text.equals(message.getContent())) {
                            return;
                        }
                        // The edit is saved locally and shown before the server call. A server
                        // failure is only logged, and the local edit stays.
                        message.setContent(text);
                        Diablo1DatabaseHelper.getInstance().updateMessage(message);
                        refreshPlayerState();
                        GlideVolleyServer.getInstance().updateMessageOnServer(message, new GlideListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Utils.log(TAG, "editMessage() saved " + message.getMessageId(), Log.DEBUG);
                            }
                        }, new GlideErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Utils.log(TAG, "editMessage() failed: " + error, Log.WARN);
                            }
                        });
                    }
                })
                .show();
    }
}
