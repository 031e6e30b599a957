/*
 * Coordinates playback of video messages through a single MFAPlayer and keeps the current item's
 * views, seek bar, status overlays and read receipts in step with it. A play request goes through
 * requestVideoToPlay and startOrQueue to play(), which asks the player for a video view, wires it
 * into the item and starts playback. Player events come back through onIncomingClipEvent. Each
 * event is time-stamped in eventTimes, handled by code, and then passed to onPlayerStateChanged.
 * Those timestamps drive the timeout and stall checks. Only one item is current at a time and at
 * most one more waits in pendingItem. Most view work is posted to the main handler, while cache
 * and read-status bookkeeping run on the database handler.
 */
package com.ixbeto.glideapp.managers;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.ixbeto.common.GlideWearUtils;
import com.ixbeto.glideapp.BroadcastActivity;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.AppInfo;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideAsyncTask;
import com.ixbeto.glideapp.Utils.GlideErrorListener;
import com.ixbeto.glideapp.Utils.GlideListener;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.ImageCacheManager;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.fragments.WalkieTalkieFragment;
import com.ixbeto.glideapp.logger.BasicStatistics;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;
import com.ixbeto.glideapp.logger.KinesisMessageTransactions409NotificationDisplayType;
import com.ixbeto.glideapp.model.BasicVideoItem;
import com.ixbeto.glideapp.model.CachedVideoMessagesFiles;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.GlideThread;
import com.ixbeto.glideapp.model.VideoItem;
import com.ixbeto.glideapp.ui.Snackbar;

import renlario.client.RenlarioSDK;
import renlario.client.MFAPlayer;
import renlario.client.protocol.responsecontainers.ResponseObject_IncomingClipInfo;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Owns one player instance for its whole life. It also listens to the current item's seek bar once
 * the player reports event code 8.
 */
public class PlayerManager implements SeekBar.OnSeekBarChangeListener {
    // Trims the cached clips once more than 25 of them are stored.
    static Runnable cachedClipCleaner = new Runnable() {
        @Override
        public final void run() {
            // The count comes from the database, not from the file system, so each successful file
            // deletion lowers it by one locally instead of querying again.
            long count = Diablo1DatabaseHelper.getInstance().getCachedFilesCount();
            if (count > 25) {
                // Clips are removed in the order getAllCachedFiles returns them. A database row is
                // deleted only when its file deletion succeeded, and only then does the count
                // drop.
                for (CachedVideoMessagesFiles cachedVideoMessagesFiles : Diablo1DatabaseHelper.getInstance().getAllCachedFiles()) {
                    if (renlario.client.application.Utils.deleteCachedClipByMessageDataURI(cachedVideoMessagesFiles.getDataUri())) {
                        Diablo1DatabaseHelper.getInstance().deleteCachedFiles(cachedVideoMessagesFiles);
                        count--;
                        // The loop stops once the count falls below 25. For example, a count of 27
                        // leads to three successful deletions (26, 25, 24) before it breaks.
                        if (count < 25) {
                            break;
                        }
                    }
                }
            }
        }
    };
    /**
     * Counts event 107 reports over the life of this manager. It is zeroed only in the
     * constructor.
     */
    int outOfMemoryCount = 0;
    /**
     * Stays null if the MFAPlayer constructor throws. Most methods below call it without a null
     * check.
     */
    MFAPlayer player = null;
    SimpleDateFormat timeFormat = new SimpleDateFormat("m:ss");
    /**
     * Message id of the item whose video view play() last set up. startOrQueue and
     * requestVideoToPlay compare it to decide between resuming a paused clip and resetting the
     * session.
     */
    private String currentMessageId = "";
    /**
     * The item being played. A new one is adopted only while this is null, so a replacement must
     * first be cleared by finishCurrentItem or clearCurrentItem.
     */
    BasicVideoItem currentItem = null;
    /**
     * Holds at most one waiting item. A later replace request overwrites it, and finishCurrentItem
     * starts it once the current item is cleared.
     */
    BasicVideoItem pendingItem = null;
    /**
     * Set when play() succeeds, and reset to -1 after event 3 logs the loading time, so that time
     * is logged once per start.
     */
    long playStartTime = 0;
    /**
     * Used by the video view's click listener to ignore taps that come less than 1000 ms after the
     * last full-screen toggle.
     */
    long lastClickTime = 0;
    /**
     * Throttles user seeks in onProgressChanged to at most one every 400 ms.
     */
    long lastSeekTime = 0;
    /**
     * True while the user drags the seek bar. progressUpdater then only reschedules itself and
     * leaves the bar alone.
     */
    boolean tracking = false;
    /**
     * Last position sampled by progressUpdater. It is reported as the played length when the
     * player stops.
     */
    double playbackPosition = 0;
    /**
     * Buffering statistics for the message now playing. The stop event hands them to the
     * background handler and clears this field, so the next successful play() builds a new one.
     */
    FlixSdkPlayerStats flixStats = null;
    // Time at which each player event was last received, keyed by event code.
    SparseArray<Long> eventTimes = new SparseArray<>();
    /**
     * Response to sendIsWatching. It is only logged, with a placeholder text when the response is
     * null.
     */
    GlideListener watchingListener = new GlideListener() {
        @Override
        public final void onResponse(Object obj) {
            JSONObject jSONObject = (JSONObject) obj;
            StringBuilder sb = new StringBuilder();
            sb.append("mIsWatchingListener() we got back: ");
            sb.append(jSONObject == null ? "NULL_RESPONSE" : jSONObject.toString());
            Utils.log("PlayerManager", sb.toString(), 0);
        }
    };
    /**
     * Failure of sendIsWatching. It is only logged, with the stack trace of the Volley error.
     */
    GlideErrorListener watchingErrorListener = new GlideErrorListener() {
        @Override
        public final void onErrorResponse(VolleyError volleyError) {
            StringBuilder sb = new StringBuilder();
            sb.append("mIsWatchingErrorListener() we got back: ");
            sb.append(volleyError == null ? "NULL_RESPONSE" : Log.getStackTraceString(volleyError));
            Utils.log("PlayerManager", sb.toString(), 0);
        }
    };
    /**
     * Polls the player every 100 ms on the main handler and maps position and received duration
     * onto the seek bar's primary and secondary progress. The loop ends by itself when the player,
     * the current item or its seek bar is gone. The restart points first remove any pending copy,
     * so only one loop runs.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // While dragging, the bar is left to the user, but polling continues so updates resume
            // when tracking ends.
            if (PlayerManager.this.tracking) {
                GlideApplication.getMainHandler().postDelayed(this, 100L);
            } else if (PlayerManager.this.player != null && PlayerManager.this.currentItem != null && PlayerManager.this.currentItem.getSeekBar() != null) {
                double currentPosition = PlayerManager.this.player.getCurrentPosition();
                PlayerManager.this.playbackPosition = currentPosition;
                double videoClipDuration = PlayerManager.this.player.getVideoClipDuration();
                int progress = 0;
                // States 0 and 1 (labelled NOT_INITIALIZED and PREPARING in eventNames) reset both
                // bars to zero instead of computing a position.
                if (PlayerManager.this.player.getPlayerState() != 1 && PlayerManager.this.player.getPlayerState() != 0) {
                    // An unfinished live clip has no final length. Its scale is the current clip
                    // length plus 5 s, so the bar never reaches the end. For example, position 10
                    // s with 15 s received gives 10 / 20, which is 50.
                    if (PlayerManager.this.currentItem.isLive() && !PlayerManager.this.currentItem.isComplete) {
                        GlideApplication.applicationContext.getString(2131296730);
                        PlayerManager.this.currentItem.liveDuration = 5.0d + videoClipDuration;
                        progress = (int) ((100.0d * currentPosition) / PlayerManager.this.currentItem.liveDuration);
                        int progressDelta = progress - PlayerManager.this.currentItem.getSeekBar().getProgress();
                        // A drop of exactly one point is ignored, so the growing live scale does
                        // not make the bar twitch backwards.
                        if (-2 < progressDelta && progressDelta < 0) {
                            progress = PlayerManager.this.currentItem.getSeekBar().getProgress();
                        }
                    } else if (videoClipDuration > 0.0d) {
                        // Past the first 0.3 s, the position is shifted forward by 0.3 s before
                        // scaling. For example, 5 s of a 10 s clip shows 53, not 50.
                        progress = currentPosition <= 0.3d ? (int) ((100.0d * currentPosition) / videoClipDuration) : (int) ((100.0d * (0.3d + currentPosition)) / videoClipDuration);
                    }
                } else {
                    progress = 0;
                    PlayerManager.this.currentItem.getSeekBar().setSecondaryProgress(0);
                }
                PlayerManager.this.timeFormat.format(new Date(((int) currentPosition) * 1000L)).toString();
                PlayerManager.this.currentItem.getSeekBar().setProgress(progress);
                // Once event 100 marks the item complete, the buffered portion is shown as full.
                if (PlayerManager.this.currentItem.isComplete) {
                    PlayerManager.this.currentItem.getSeekBar().setSecondaryProgress(100);
                } else {
                    double receivedClipDuration = PlayerManager.this.player.getReceivedClipDuration();
                    if (receivedClipDuration > 0.0d) {
                        // Uses the same scale as the primary bar: clip length plus 5 s for
                        // unfinished live items. For example, 8 s received of a 10 s clip gives
                        // 80.
                        int secondaryProgress = (int) ((100.0d * receivedClipDuration) / ((PlayerManager.this.currentItem.isLive() && !PlayerManager.this.currentItem.isComplete) ? 5.0d + videoClipDuration : videoClipDuration));
                        int secondaryProgress2 = secondaryProgress - PlayerManager.this.currentItem.getSeekBar().getSecondaryProgress();
                        // The secondary bar moves up at any increase but moves down only when the
                        // drop is more than 3 points. For example, a current 82 and a new 80 leave
                        // the bar at 82.
                        if (secondaryProgress2 < -3 || secondaryProgress2 > 0) {
                            PlayerManager.this.currentItem.getSeekBar().setSecondaryProgress(secondaryProgress);
                        }
                    }
                }
                GlideApplication.getMainHandler().postDelayed(this, 100L);
            }
        }
    };
    /**
     * Posted 3000 ms after play() asks for a view and after each event 5. It decides which status
     * overlay to show when playback has not begun. Events 3, 16 and 104 cancel it, as do the
     * timeout checks.
     */
    protected Runnable playTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Only video items are checked. Nothing happens when the player already reports state
            // 16 or 3, or when an error is already on screen.
            if (PlayerManager.this.currentItem != null && (PlayerManager.this.currentItem instanceof VideoItem) && PlayerManager.this.player.getPlayerState() != 16 && PlayerManager.this.player.getPlayerState() != 3 && !PlayerManager.this.currentItem.isShowingError()) {
                if (isPlayerConnected()) {
                    // A connected player that has received event 105 gets status 1. A connected
                    // live item is left alone to keep waiting. All other cases, including a
                    // disconnected player, get status 2.
                    if (((Long) PlayerManager.this.eventTimes.get(105, 0L)).longValue() > 0) {
                        PlayerManager.this.currentItem.showStatus(1);
                        return;
                    }
                    if (PlayerManager.this.currentItem.isLive()) {
                        return;
                    }
                }
                PlayerManager.this.currentItem.showStatus(2);
            }
        }
    };
    long lastStateChangeTime = 0;
    /**
     * Main-thread handler used for the timeout runnable and for posting UI work from player
     * events.
     */
    Handler mHandler = GlideApplication.getMainHandler();
    /**
     * Event and state codes mapped to names for logging only. Keys 0 and 1 are put twice, so the
     * later names replace the earlier ones in the table.
     */
    SparseArray<String> eventNames = new SparseArray<>();

    /**
     * Hard-key hook: the volume-up key stops everything.
     */
    public final void handleKey(int keyCode) {
        // 24 is the volume-up key code
        if (keyCode == 24) {
            stopAll();
        }
    }

    /**
     * Reports a stall only when event 2 arrived at least 3000 ms ago and event 5 has been received
     * no earlier than the latest event 16 and event 3. For example, events 2 at t=0 and 5 at
     * t=4000 with no 3 or 16 yield true at t=5000.
     */
    protected final boolean isBufferStalled(int thresholdMs) {
        long longValue = this.eventTimes.get(2, -1L).longValue();
        if (longValue == -1 || System.currentTimeMillis() - longValue < 3000) {
            return false;
        }
        long longValue2 = this.eventTimes.get(5, -1L).longValue();
        return longValue2 != -1 && longValue2 >= this.eventTimes.get(16, 0L).longValue() && longValue2 >= this.eventTimes.get(3, 0L).longValue();
    }

    /**
     * Builds the name table, creates the player with its event callback, and then applies fixed
     * playback settings. Every later method assumes this player exists.
     */
    public PlayerManager() {
        this.eventNames.put(105, "INCOMING_CLIP_INFO_BROADCASTER_DATA_TIME_OUT");
        this.eventNames.put(101, "INCOMING_CLIP_INFO_BROKENSTREAM");
        this.eventNames.put(103, "INCOMING_CLIP_INFO_CONNECTED");
        this.eventNames.put(104, "INCOMING_CLIP_INFO_DISCONNECTED");
        this.eventNames.put(100, "INCOMING_CLIP_INFO_EOS");
        this.eventNames.put(1, "INCOMING_CLIP_INFO_EVENT");
        this.eventNames.put(102, "INCOMING_CLIP_INFO_NETWORK_ERROR");
        this.eventNames.put(106, "INCOMING_CLIP_INFO_STORED_FILE_NOT_FOUND");
        this.eventNames.put(0, "PLAYER_STATE_EVENT");
        this.eventNames.put(0, "PLAYER_STATE_NOT_INITIALIZED");
        this.eventNames.put(6, "PLAYER_STATE_PAUSED");
        this.eventNames.put(3, "PLAYER_STATE_PLAYING");
        this.eventNames.put(2, "PLAYER_STATE_PREPARED");
        this.eventNames.put(1, "PLAYER_STATE_PREPARING");
        this.eventNames.put(5, "PLAYER_STATE_STALLED");
        this.eventNames.put(4, "PLAYER_STATE_STOPPED");
        this.eventNames.put(7, "PLAYER_STATE_VIEW_SURFACE_CREATED");
        this.eventNames.put(8, "PLAYER_STATE_VIEW_SURFACE_CHANGED");
        this.eventNames.put(9, "PLAYER_STATE_VIEW_SURFACE_DESTROYED");
        this.eventNames.put(16, "PLAYER_STATE_PLAYABLE");
        try {
            this.outOfMemoryCount = 0;
            // The player reports all clip and state events through this overridden callback. The
            // anonymous subclass is the only place events enter this class.
            this.player = new MFAPlayer(GlideApplication.applicationContext, false) {
                @Override
                public void onIncomingClipEvent(int i, ResponseObject_IncomingClipInfo responseObject_IncomingClipInfo) {
                    // The arrival time is stored before dispatch, so the checks inside the switch
                    // see the current event as received.
                    PlayerManager.this.eventTimes.put(responseObject_IncomingClipInfo.mEvent, Long.valueOf(System.currentTimeMillis()));
                    Utils.log("PlayerManager", "Player Event : " + responseObject_IncomingClipInfo.mEvent + " - " + PlayerManager.this.eventNames.get(responseObject_IncomingClipInfo.mEvent), 2);
                    switch (responseObject_IncomingClipInfo.mEvent) {
                        case 3:
                            // Whole seconds from play() to the first event 3. For example, 2500 ms
                            // is logged as 2 Sec.
                            if (PlayerManager.this.playStartTime != -1) {
                                Utils.log("PlayerManager", "loading time = " + ((int) (((float) (System.currentTimeMillis() - PlayerManager.this.playStartTime)) / 1000.0f)) + " Sec", 2);
                                PlayerManager.this.playStartTime = -1L;
                            }
                            if (PlayerManager.this.currentItem != null) {
                                PlayerManager.this.currentItem.setIsPlaying(true);
                            }
                            // Playback began, so the pending timeout must not later cover the
                            // video with a status overlay.
                            PlayerManager.this.mHandler.removeCallbacks(PlayerManager.this.playTimeoutRunnable);
                            if (PlayerManager.this.currentItem != null) {
                                PlayerManager.this.currentItem.onPlaybackStarted();
                                break;
                            }
                            break;
                        case 4:
                            // The stats object is detached before reporting, so a new play()
                            // builds a fresh one. The report itself runs on the background
                            // handler.
                            if (PlayerManager.this.flixStats != null) {
                                final FlixSdkPlayerStats flixSdkPlayerStats = PlayerManager.this.flixStats;
                                PlayerManager.this.flixStats = null;
                                GlideApplication.getBackgroundHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        flixSdkPlayerStats.reportStats();
                                    }
                                });
                            }
                            // Event 101 recorded before the stop means the stream broke, so status
                            // 5 is shown.
                            if (PlayerManager.this.currentItem != null && ((Long) PlayerManager.this.eventTimes.get(101, 0L)).longValue() > 0) {
                                PlayerManager.this.currentItem.showStatus(5);
                            }
                            // The item is captured so the delayed check does nothing if another
                            // item became current during the 200 ms wait.
                            final BasicVideoItem basicVideoItem = PlayerManager.this.currentItem;
                            PlayerManager.this.mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (basicVideoItem != PlayerManager.this.currentItem) {
                                        return;
                                    }
                                    // Event 102 recorded before the stop shows status 3 and clears
                                    // the currently-playing marker. The item is finished unless an
                                    // error overlay is on screen.
                                    if (PlayerManager.this.currentItem != null && ((Long) PlayerManager.this.eventTimes.get(102, 0L)).longValue() > 0) {
                                        PlayerManager.this.currentItem.showStatus(3);
                                        VideoManager.getInstance().setCurrentlyPlaying("");
                                    }
                                    if (PlayerManager.this.currentItem == null || !PlayerManager.this.currentItem.isShowingError()) {
                                        PlayerManager.this.finishCurrentItem();
                                    }
                                }
                            }, 200L);
                            break;
                        case 5:
                            // Opens a buffering interval that event 111 closes.
                            if (PlayerManager.this.flixStats != null) {
                                PlayerManager.this.flixStats.onBufferStart();
                            }
                            if (PlayerManager.this.currentItem != null) {
                                // Rebuffering re-arms the 3000 ms timeout, so a stall that lasts
                                // shows a status.
                                PlayerManager.this.mHandler.postDelayed(PlayerManager.this.playTimeoutRunnable, 3000L);
                                break;
                            }
                            break;
                        case 6:
                            if (PlayerManager.this.currentItem != null) {
                                PlayerManager.this.currentItem.setIsPlaying(false);
                                break;
                            }
                            break;
                        case 7:
                        case 8:
                            // Surface events re-lay the full-screen controls and pick scaling mode
                            // 1 for full screen, else 3.
                            PlayerManager.this.layoutControls();
                            if (PlayerManager.this.currentItem != null) {
                                setScalingMode(PlayerManager.this.currentItem.isFullScreen() ? 1 : 3);
                                break;
                            }
                            break;
                        case 16:
                            PlayerManager.this.mHandler.removeCallbacks(PlayerManager.this.playTimeoutRunnable);
                            if (PlayerManager.this.currentItem != null) {
                                PlayerManager.this.currentItem.onPlaybackStarted();
                                break;
                            }
                            break;
                        case 100:
                            // Event 100 marks the item complete only when it has video data. From
                            // then on progressUpdater shows the secondary bar as full.
                            if (PlayerManager.this.currentItem != null && !TextUtils.isEmpty(PlayerManager.this.currentItem.getVideoData())) {
                                PlayerManager.this.currentItem.isComplete = true;
                                break;
                            }
                            break;
                        case 101:
                            // A broken stream is shown only once the player is in state 4 or 0.
                            // Otherwise the stop handler shows it on event 4.
                            if (PlayerManager.this.currentItem != null && (PlayerManager.this.player.getPlayerState() == 4 || PlayerManager.this.player.getPlayerState() == 0)) {
                                PlayerManager.this.currentItem.showStatus(5);
                                break;
                            }
                            break;
                        case 102:
                            PlayerManager.this.mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (PlayerManager.this.currentItem != null) {
                                        PlayerManager.this.currentItem.showStatus(3);
                                    }
                                }
                            });
                            break;
                        default:
                            break;
                        case 104:
                            if (PlayerManager.this.currentItem != null && PlayerManager.this.isBufferStalled(3000)) {
                                PlayerManager.this.mHandler.removeCallbacks(PlayerManager.this.playTimeoutRunnable);
                                PlayerManager.this.currentItem.showStatus(2);
                                break;
                            }
                            break;
                        case 105:
                            PlayerManager.this.checkPlaybackTimeout();
                            break;
                        case 106:
                            if (PlayerManager.this.currentItem != null) {
                                Utils.log("PlayerManager", " INCOMING_CLIP_INFO_STORED_FILE_NOT_FOUND msg data =" + PlayerManager.this.currentItem.getVideoData(), 4);
                                break;
                            }
                            break;
                        case 107:
                            if (PlayerManager.this.currentItem != null) {
                                Utils.log("PlayerManager", "INCOMING_CLIP_INFO_OUT_OF_MEMORY_OCCURRED on video clip:" + PlayerManager.this.currentItem.getVideoData(), 4);
                            } else {
                                Utils.log("PlayerManager", "INCOMING_CLIP_INFO_OUT_OF_MEMORY_OCCURRED - mVideoData is null", 4);
                            }
                            PlayerManager.this.outOfMemoryCount++;
                            // The fourth report and every later one trigger a fatal-issue report.
                            // A runnable posted on the main thread then resets the session and
                            // throws, which ends the app.
                            if (PlayerManager.this.outOfMemoryCount > 3) {
                                Utils.log("PlayerManager", "INCOMING_CLIP_INFO_OUT_OF_MEMORY_OCCURRED - stoping the player Video Player Retries = " + PlayerManager.this.outOfMemoryCount, 4);
                                AppInfo.reportFatalIssue(GlideApplication.applicationContext, "player failed to play video due to Out-Of-Memory Error!", null, "INCOMING_CLIP_INFO_OUT_OF_MEMORY_OCCURRED - stoping the player Video Player Retries = " + PlayerManager.this.outOfMemoryCount);
                                PlayerManager.this.mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        PlayerManager.this.resetSession();
                                        throw new RuntimeException("System has run out of memory - exiting Glide");
                                    }
                                });
                                break;
                            }
                            break;
                        case 109:
                            Utils.log("PlayerManager", "we got INCOMING_CLIP_INFO_EXTERNAL_MEMORY_UNMOUNTED ... ", 4);
                            PlayerManager.this.mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (VideoManager.getInstance().getBroadcastActivity() != null) {
                                        Snackbar.make(VideoManager.getInstance().getBroadcastActivity(), R.string.message_external_media_being_used, 3500L).show();
                                    }
                                }
                            });
                            break;
                        case 110:
                            Utils.log("PlayerManager", "we got INCOMING_CLIP_INFO_EXTERNAL_MEMORY_RUNNING_LOW ... ", 4);
                            PlayerManager.this.mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (VideoManager.getInstance().getBroadcastActivity() != null) {
                                        Snackbar.make(VideoManager.getInstance().getBroadcastActivity(), R.string.message_external_running_low_disk_space, 3500L).show();
                                    }
                                }
                            });
                            break;
                        case 111:
                            if (PlayerManager.this.flixStats != null) {
                                PlayerManager.this.flixStats.onBufferStop();
                                break;
                            }
                            break;
                        case 112:
                            // Only applies when the event info equals the audio session code. An
                            // image view replaces the video for audio-only messages.
                            if (RenlarioSDK.SessionType.AUDIO.getCode() == responseObject_IncomingClipInfo.mEventInfo && PlayerManager.this.currentItem != null) {
                                int dimensionPixelSize = GlideApplication.applicationContext.getResources().getDimensionPixelSize(R.dimen.video_preview_audio_width);
                                int dimensionPixelSize2 = GlideApplication.applicationContext.getResources().getDimensionPixelSize(R.dimen.video_preview_audio_height);
                                String imageUrl = PlayerManager.this.currentItem.getMessage().getImageUrl();
                                // The message image is loaded at the audio preview size and
                                // overlaid with the audio icon once per item. The result is kept
                                // in audioBitmap, and the plain icon is used when no image can be
                                // loaded.
                                Bitmap bitmap = ImageCacheManager.getInstance().getBitmap(imageUrl, dimensionPixelSize, dimensionPixelSize2, 1);
                                PlayerManager.this.currentItem.audioView = new ImageView(GlideApplication.applicationContext);
                                PlayerManager.this.currentItem.audioView.setTag("incoming_view");
                                if (PlayerManager.this.currentItem.audioBitmap == null && bitmap != null) {
                                    PlayerManager.this.currentItem.audioBitmap = GlideWearUtils.overlay(bitmap, BitmapFactory.decodeResource(GlideApplication.applicationContext.getResources(), R.drawable.audio_icon));
                                }
                                if (PlayerManager.this.currentItem.audioBitmap != null) {
                                    PlayerManager.this.currentItem.audioView.setImageBitmap(PlayerManager.this.currentItem.audioBitmap);
                                } else {
                                    PlayerManager.this.currentItem.audioView.setImageDrawable(GlideApplication.applicationContext.getResources().getDrawable(R.drawable.audio_icon));
                                }
                                PlayerManager.this.currentItem.showAudioView();
                                break;
                            }
                            break;
                    }
                    // Called for every event, including the clip-info codes at and above 100,
                    // which onPlayerStateChanged ignores apart from time-stamping and logging.
                    PlayerManager.this.onPlayerStateChanged(responseObject_IncomingClipInfo.mEvent);
                }
            };
        } catch (Exception e) {
            Utils.log("PlayerManager", "Can't create MFAPlayer?", 4);
            Utils.log("PlayerManager", Log.getStackTraceString(e), 4);
        }
        // Scaling mode 1 is chosen for a full-screen current item, else mode 3, matching the
        // choice made on surface events.
        if (this.currentItem != null && this.currentItem.isFullScreen()) {
            this.player.setScalingMode(1);
        } else {
            this.player.setScalingMode(3);
        }
        this.player.setJitterBufferDuration(2000);
        this.player.setReceiveTimeOut(6);
        this.player.setReceiveAVDataTimeOut(1);
    }

    /**
     * Second pass over the same code after the event-specific handling. It manages the loading
     * spinner, presence, the progress loop and playback logging.
     */
    private void onPlayerStateChanged(int state) {
        this.lastStateChangeTime = System.currentTimeMillis();
        switch (state) {
            // Codes 1 and 5 show the loading spinner.
            case 1:
            case 5:
                if (this.currentItem != null) {
                    this.currentItem.showLoading();
                }
                break;
            case 3:
                if (this.currentItem == null) {
                    return;
                }
                this.currentItem.hideLoading();
                // While a thread is open in the walkie-talkie fragment, presence 7 is set for it.
                // Codes 4 and 6 clear presence only if it is still 7.
                if (VideoManager.getInstance().getWalkieTalkieFragment() != null && VideoManager.getInstance().getWalkieTalkieFragment().activeThread != null) {
                    PresenceManager.getInstance().setPresence((short) 7, VideoManager.getInstance().getWalkieTalkieFragment().activeThread.getThreadId());
                }
                // The progress loop is removed before posting, so repeated play events never start
                // a second loop.
                GlideApplication.getMainHandler().removeCallbacks(this.progressUpdater);
                GlideApplication.getMainHandler().post(this.progressUpdater);
                break;
            case 4:
                if (PresenceManager.getInstance().getPresence() == 7) {
                    PresenceManager.getInstance().setPresence((short) -1, null);
                }
                // Logs the played-message transaction with the last sampled position before
                // VideoManager is told playback stopped.
                if (this.player != null && this.currentItem != null && this.currentItem.getMessage() != null) {
                    GlideMessage message = this.currentItem.getMessage();
                    GlideLogger.getInstance().logMessageTransaction(GlideLoggerConsts.kinesis_message_transactions.KINESIS_MESSAGE_TRANSACTIONS_411_CLIENT_PLAYED_VIDEO_MESSAGE.getValue(),
                            message.getMessageId(), message.getType(), this.playbackPosition, message.getThreadId(), message.getSenderId(),
                            KinesisMessageTransactions409NotificationDisplayType.NONE);
                }
                VideoManager.getInstance().onPlaybackStopped();
                GlideApplication.getMainHandler().removeCallbacks(this.progressUpdater);
                break;
            case 6:
                if (PresenceManager.getInstance().getPresence() == 7) {
                    PresenceManager.getInstance().setPresence((short) -1, null);
                }
                GlideApplication.getMainHandler().removeCallbacks(this.progressUpdater);
                if (this.currentItem != null) {
                    this.currentItem.hideLoading();
                }
                break;
            case 7:
                // A surface created while the player is not yet in state 3, 2, 6 or 16 shows the
                // spinner.
                if (this.currentItem != null && this.player.getPlayerState() != 3 && this.player.getPlayerState() != 2
                        && this.player.getPlayerState() != 6 && this.player.getPlayerState() != 16) {
                    this.currentItem.showLoading();
                }
                break;
            case 8:
                if (this.currentItem != null && this.currentItem.getSeekBar() != null) {
                    // The seek bar listener is attached on surface change, because the bar belongs
                    // to the item's freshly set-up views.
                    this.currentItem.getSeekBar().setOnSeekBarChangeListener(this);
                    GlideApplication.getMainHandler().removeCallbacks(this.progressUpdater);
                    GlideApplication.getMainHandler().post(this.progressUpdater);
                }
                break;
            default:
                break;
        }
        Utils.log("PlayerManager", "state changed to " + this.eventNames.get(state), 2);
    }

    /**
     * Run on event 105. It shows status 4 when event 106 was seen and almost nothing was received
     * (under 0.01). Otherwise it shows status 1 when isBufferStalled reports a stall.
     */
    protected final void checkPlaybackTimeout() {
        if (this.currentItem != null && this.eventTimes.get(106, 0L).longValue() > 0 && this.player.getReceivedClipDuration() < 0.01d) {
            this.mHandler.removeCallbacks(this.playTimeoutRunnable);
            this.currentItem.showStatus(4);
        } else if (this.currentItem != null && isBufferStalled(3000)) {
            this.mHandler.removeCallbacks(this.playTimeoutRunnable);
            this.currentItem.showStatus(1);
        }
        // Non-live items, and the case with no current item, are stopped on the main thread. A
        // live item keeps waiting for data.
        if (this.currentItem == null || !this.currentItem.isLive()) {
            this.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    PlayerManager.this.stopPlayer();
                }
            });
        }
    }

    /**
     * Deferred to the main handler. The item is cleared only if it is still the one captured here,
     * so a newer item is never released by an older finish.
     */
    public final void finishCurrentItem() {
        final BasicVideoItem basicVideoItem = this.currentItem;
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (basicVideoItem == PlayerManager.this.currentItem) {
                    PlayerManager.this.clearCurrentItem();
                }
                // The waiting item is started with replace set. If another item is still current,
                // startOrQueue just puts it back in pendingItem.
                if (PlayerManager.this.pendingItem != null) {
                    BasicVideoItem basicVideoItem2 = PlayerManager.this.pendingItem;
                    PlayerManager.this.pendingItem = null;
                    PlayerManager.this.startOrQueue(basicVideoItem2, true);
                }
            }
        });
    }

    /**
     * Stops an active player. When the player is already in state 0 or 4, the current item is
     * finished directly instead.
     */
    final void resetSession() {
        Utils.log("PlayerManager", "resetCurrentSession()", 2);
        if (this.player.getPlayerState() != 0 && this.player.getPlayerState() != 4) {
            this.player.stop();
        } else if (this.currentItem != null) {
            finishCurrentItem();
        }
    }

    final void clearCurrentItem() {
        if (this.currentItem != null) {
            this.currentItem.release();
            this.currentItem = null;
        }
    }

    /**
     * Calls stop only when the player is not in state 0 or 4.
     */
    public final void stopPlayer() {
        if (this.player.getPlayerState() != 0 && this.player.getPlayerState() != 4) {
            this.player.stop();
        }
    }

    /**
     * Starts or resumes the current item. Without an item it resets the session. An uncached item
     * while offline gets status 6 instead of playing.
     */
    private void play() {
        if (this.currentItem == null) {
            resetSession();
        } else if (!this.currentItem.isCached && Utils.isOffline()) {
            this.currentItem.showStatus(6);
            VideoManager.getInstance().setCurrentlyPlaying("");
        } else {
            try {
                Utils.log("PlayerManager", "start to play message : " + this.currentItem.getVideoData(), 2);
                // A paused player (state 6) already owns its view and is just resumed by play()
                // below. Any other state builds and wires a new video view first.
                if (this.player.getPlayerState() != 6) {
                    View view = null;
                    if (this.currentItem != null && !TextUtils.isEmpty(this.currentItem.getVideoData())) {
                        // Asking the player for a view starts a 3000 ms timeout that
                        // playTimeoutRunnable resolves if playback never begins.
                        view = this.player.getMsgView(this.currentItem.getVideoData(), this.currentItem.isLive(), false);
                        this.mHandler.postDelayed(this.playTimeoutRunnable, 3000L);
                    }
                    if (view == null) {
                        if (this.currentItem != null && this.currentItem.getPreviewView() != null) {
                            view = this.currentItem.getPreviewView();
                        } else {
                            if (this.currentItem != null && !TextUtils.isEmpty(this.currentItem.getVideoData())) {
                                // When no view can be had, the item's preview view is used.
                                // Without one, the error text depends on whether the SDK reports
                                // this clip as already active. The session is then reset and
                                // play() returns.
                                if (RenlarioSDK.getInstance().isPlayerActive(this.currentItem.getVideoData())) {
                                    String string = GlideApplication.applicationContext.getString(R.string.message_could_not_fetch_preview_already_fetching);
                                    showPreviewError(this.currentItem, string);
                                    AppInfo.reportDevInfoWithLogs(GlideApplication.applicationContext, "failed to get preview for video - video is already being played on wear device", true, null, this.currentItem.toString());
                                } else {
                                    String string2 = GlideApplication.applicationContext.getString(R.string.message_could_not_fetch_preview);
                                    showPreviewError(this.currentItem, string2);
                                    AppInfo.reportDevInfoWithLogs(GlideApplication.applicationContext, "failed to get preview for video", true, null, this.currentItem.toString());
                                }
                            }
                            resetSession();
                        }
                    }
                    if (view == null) {
                        return;
                    }
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {
                            if (PlayerManager.this.currentItem != null && (PlayerManager.this.currentItem instanceof VideoItem)) {
                                VideoItem videoItem = (VideoItem) PlayerManager.this.currentItem;
                                // Taps less than 1000 ms after the last toggle are ignored.
                                if (PlayerManager.this.lastClickTime != 0 && System.currentTimeMillis() - PlayerManager.this.lastClickTime < 1000) {
                                    return;
                                }
                                boolean isFullScreen = videoItem.isFullScreen();
                                WalkieTalkieFragment fragment = VideoManager.getInstance().getWalkieTalkieFragment();
                                if (fragment != null && fragment.isActive()) {
                                    // Going back from full screen reveals the controls bar, while
                                    // entering full screen hides it.
                                    if (isFullScreen) {
                                        fragment.controlsBar.reveal();
                                    } else {
                                        fragment.controlsBar.hide();
                                    }
                                }
                                // fragment is read here even when it was inactive above.
                                if (fragment != null) {
                                    videoItem.relayout(fragment.getContentView());
                                }
                                videoItem.setFullScreen(!isFullScreen);
                                PlayerManager.this.lastClickTime = System.currentTimeMillis();
                            }
                        }
                    });
                    view.setTag("incoming_view");
                    // Records which message owns the player so a later request for the same
                    // message can resume a pause instead of restarting.
                    this.currentMessageId = this.currentItem.getMessageId();
                    this.currentItem.setVideoView(view);
                    GlideApplication.getMainHandler().removeCallbacks(this.progressUpdater);
                    GlideApplication.getMainHandler().post(this.progressUpdater);
                }
                boolean played = this.player.play();
                // Each started clip is marked in the cache table whether or not play() succeeded.
                scheduleCacheCheck(this.currentItem.getVideoData());
                if (!played) {
                    if (this.currentItem != null) {
                        // On failure the clip is removed from the SDK's player map, and the item
                        // is released on the main thread so a later request can start fresh.
                        RenlarioSDK.getInstance().removePlayerFromMap(this.currentItem.getVideoData());
                    }
                    this.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (PlayerManager.this.currentItem != null) {
                                PlayerManager.this.currentItem.release();
                                PlayerManager.this.currentItem = null;
                            }
                        }
                    });
                } else {
                    this.playStartTime = System.currentTimeMillis();
                    try {
                        if (this.currentItem instanceof VideoItem) {
                            BasicVideoItem basicVideoItem = this.currentItem;
                            // A new stats object is made only for video items whose message
                            // differs from the one already tracked, so a resume keeps adding to
                            // the same statistics.
                            if (basicVideoItem.getMessage() != null && (this.flixStats == null || !basicVideoItem.getMessage().getMessageId().equals(this.flixStats.message.getMessageId()))) {
                                this.flixStats = new FlixSdkPlayerStats(basicVideoItem.getMessage());
                            }
                        }
                    } catch (Exception e) {
                        Utils.log("PlayerManager", "FlixSdkPlayerStats encountered an exception: " + Log.getStackTraceString(e), 5);
                    }
                }
            } catch (Exception e2) {
                Utils.log("PlayerManager", "play video encounter error\n" + Log.getStackTraceString(e2), 4);
                AppInfo.reportDevInfoWithLogs(GlideApplication.applicationContext, "player crashed", true, null, Log.getStackTraceString(e2));
            }
        }
    }

    /**
     * Runs on the database handler. A known clip only has its entry touched, while a new one is
     * added and the cleaner is scheduled.
     */
    public static void scheduleCacheCheck(final String videoData) {
        final Handler handler = GlideApplication.getDatabaseHandler();
        handler.post(new Runnable() {
            @Override
            public final void run() {
                CachedVideoMessagesFiles cachedFiles = Diablo1DatabaseHelper.getInstance().getCachedFiles(videoData);
                if (cachedFiles != null) {
                    Diablo1DatabaseHelper.getInstance().touchCachedFiles(cachedFiles);
                } else {
                    Diablo1DatabaseHelper.getInstance().addCachedFiles(videoData);
                    // Removing before posting collapses bursts of new clips into one cleaner run
                    // 30000 ms after the last one.
                    handler.removeCallbacks(cachedClipCleaner);
                    handler.postDelayed(cachedClipCleaner, 30000L);
                }
            }
        });
    }

    /**
     * Entry point for playing an item. It resets the session when needed, applies the cache state,
     * starts or queues the item, and for unread video messages sends the watching signal and
     * updates the adapter.
     */
    public final void requestVideoToPlay(VideoManager videoManager, BasicVideoItem basicVideoItem, boolean replaceCurrent) {
        View view;
        BroadcastActivity activity = VideoManager.getInstance().getBroadcastActivity();
        // Video items are not started while the broadcast activity is finishing. Items with empty
        // video data are ignored.
        if (activity != null && activity.isFinishing() && (basicVideoItem instanceof VideoItem)) {
            Utils.log("PlayerManager", "requestVideoToPlay() canceled since activity is finishing", 5);
        } else if (!TextUtils.isEmpty(basicVideoItem.getVideoData())) {
            int playerState = this.player.getPlayerState();
            // Resets when replacing a clip that is not paused, or when the message differs from
            // the one last set up. At first currentMessageId is empty, so a request for any
            // non-empty message id resets.
            if ((replaceCurrent && playerState != 6) || !this.currentMessageId.equals(basicVideoItem.getMessageId())) {
                resetSession();
            }
            CachedVideoMessagesFiles cachedFiles = Diablo1DatabaseHelper.getInstance().getCachedFiles(basicVideoItem.getVideoData());
            if (cachedFiles != null) {
                // A cached clip is treated as complete, so its buffered bar is full and play()
                // does not refuse it offline.
                basicVideoItem.isCached = true;
                basicVideoItem.isComplete = true;
                Diablo1DatabaseHelper.getInstance().touchCachedFiles(cachedFiles);
            }
            // Zero is View.VISIBLE. The hint is hidden as soon as playback is requested.
            if (VideoManager.getInstance().getWalkieTalkieFragment() != null && (view = VideoManager.getInstance().getWalkieTalkieFragment().getHintView()) != null && view.getVisibility() == 0) {
                view.setVisibility(View.GONE);
            }
            startOrQueue(basicVideoItem, replaceCurrent);
            if ((basicVideoItem instanceof VideoItem) && basicVideoItem.getMessage() != null) {
                // A negative read status means unread. Only then are the watching request and the
                // adapter's read update made.
                if (basicVideoItem.getMessage().getReadStatus().intValue() < 0) {
                    requestIsWatching(basicVideoItem.getMessage());
                    if (VideoManager.getInstance().getWalkieTalkieFragment() != null && VideoManager.getInstance().getWalkieTalkieFragment().getMessagesController() != null && VideoManager.getInstance().getWalkieTalkieFragment().getMessagesController().messagesAdapter != null) {
                        VideoManager.getInstance().getWalkieTalkieFragment().getMessagesController().messagesAdapter.onMessageRead(basicVideoItem.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Runs on the database handler. Only an unread message is processed: the watching request is
     * made and its status is set to 1.
     */
    public final void markMessageRead(final GlideMessage glideMessage) {
        GlideApplication.getDatabaseHandler().post(new Runnable() {
            @Override
            public void run() {
                if (glideMessage.getReadStatus().intValue() < 0) {
                    requestIsWatching(glideMessage);
                    // The receipt is sent only when the status update succeeded and the message
                    // asks for a receipt.
                    if (Diablo1DatabaseHelper.getInstance().setMessageStatus(glideMessage, 1) && glideMessage.shouldSendReadReceipt()) {
                        ArrayList<String> messageIds = new ArrayList<>();
                        messageIds.add(glideMessage.getMessageId());
                        String threadId = glideMessage.getThreadId();
                        GlideThread thread = Diablo1DatabaseHelper.getInstance().getThread(glideMessage.getThreadId());
                        // A thread that is found and is not one-to-one stops here, before the
                        // unread count is refreshed. A missing thread is treated like a one-to-one
                        // thread.
                        if (thread != null && !thread.isOneToOne()) {
                            Utils.log("PlayerManager", "flushReadMessagesToServer() this is a group chat... we won't add read messages to the list to send to server", 4);
                            return;
                        }
                        GlideApplication.setUnreadCount(threadId, Diablo1DatabaseHelper.getInstance().getUnreadCount(threadId));
                        GlideVolleyServer.getInstance().markMessagesAsRead(messageIds, true, new GlideListener() {
                            @Override
                            public final void onResponse(Object obj) {
                                JSONObject jSONObject = (JSONObject) obj;
                                Utils.log("PlayerManager", "GlideListener.onResponse() flushReadMessagesToServer() mark messages as read", 2);
                                if (GlideVolleyServer.DEBUG) {
                                    Utils.log("PlayerManager", "GlideListener.onResponse() flushReadMessagesToServer() mark messages as read" + (jSONObject == null ? "null response" : jSONObject.toString()), 1);
                                }
                            }
                        }, new GlideErrorListener() {
                            @Override
                            public final void onErrorResponse(VolleyError volleyError) {
                                Utils.log("PlayerManager", "GlideListener.onErrorResponse() flushReadMessagesToServer() mark messages as read" + Log.getStackTraceString(volleyError), 4);
                            }
                        });
                    }
                }
            }
        });
    }

    final void requestIsWatching(GlideMessage glideMessage) {
        // Server time is read on the calling thread when the request is made, not when the
        // background work runs.
        final long serverTime = SystemInfo.getServerTime();
        new GlideAsyncTask() {
            GlideMessage watchedMessage;

            @Override
            protected final Object doInBackground(Object[] params) {
                GlideMessage[] glideMessageArr = (GlideMessage[]) params;
                boolean shouldSend = false;
                if (glideMessageArr == null || glideMessageArr.length == 0 || glideMessageArr[0] == null) {
                    return false;
                }
                this.watchedMessage = glideMessageArr[0];
                if (!this.watchedMessage.getStatus().equals(5) && serverTime - this.watchedMessage.getCreatedTime() > 90000) {
                    GlideMessage lastMessage = Diablo1DatabaseHelper.getInstance().getLastMessage(this.watchedMessage.getThreadId());
                    // A thread type of "unknown" is resolved from the database before the
                    // one-to-one test.
                    if (this.watchedMessage.getThreadType().equals("unknown")) {
                        Utils.log("PlayerManager", "requestVideoToPlay() ahhh we're forced to make a db request... " + this.watchedMessage.toString(), 0);
                        GlideThread thread = Diablo1DatabaseHelper.getInstance().getThread(this.watchedMessage.getThreadId());
                        if (thread != null) {
                            this.watchedMessage.setThreadType(thread.getType());
                        }
                    }
                    if (lastMessage != null && lastMessage.getMessageId().equals(this.watchedMessage.getMessageId()) && this.watchedMessage.getThreadType().equals("oneToOne") && !lastMessage.getSenderId().equals(GlideApplication.getMyUserId())) {
                        shouldSend = true;
                    } else if (lastMessage != null) {
                        Utils.log("PlayerManager", "requestVideoToPlay() is NOT making an isWatching req because of: " + this.watchedMessage.toString() + " does not equal lastMsg on thread of: " + lastMessage.toString() + " serverTime: " + serverTime, 0);
                    } else {
                        Utils.log("PlayerManager", "requestVideoToPlay() is NOT making an isWatching req because of: " + this.watchedMessage.toString() + " does not equal lastMsg on thread of NULL MESSAGE serverTime: " + serverTime, 4);
                    }
                } else {
                    Utils.log("PlayerManager", "requestVideoToPlay() is NOT making an isWatching req because of: " + this.watchedMessage.toString() + " serverTime: " + serverTime, 0);
                }
                return Boolean.valueOf(shouldSend);
            }

            @Override
            protected final void onPostExecute(Object obj) {
                Boolean bool = (Boolean) obj;
                super.onPostExecute(bool);
                if (bool.booleanValue()) {
                    Utils.log("PlayerManager", "requestVideoToPlay() making an isWatching req because of: " + this.watchedMessage.toString() + " serverTime: " + serverTime, 1);
                    GlideVolleyServer.getInstance().sendIsWatching(this.watchedMessage.getThreadId(), this.watchedMessage.getSenderId(), PlayerManager.this.watchingListener, PlayerManager.this.watchingErrorListener);
                }
            }
        }.executeOnExecutor(GlideAsyncTask.THREAD_POOL_EXECUTOR, new GlideMessage[]{glideMessage});
    }

    /**
     * Resumes a paused clip of the same message, or adopts the item when none is current.
     * Otherwise it queues the item only if replaceCurrent is set, and drops it when the flag is
     * clear.
     */
    private void startOrQueue(BasicVideoItem basicVideoItem, boolean replaceCurrent) {
        if (basicVideoItem.getVideoData() == null) {
            return;
        }
        if (this.currentItem != null && this.player.getPlayerState() == 6 && this.currentMessageId.equals(basicVideoItem.getMessageId())) {
            play();
        } else if (this.currentItem == null) {
            this.currentItem = basicVideoItem;
            this.currentItem.playRequestTime = SystemInfo.getServerTime();
            // Event times from the previous clip are cleared so the timeout and stall checks judge
            // only the new clip.
            this.eventTimes.clear();
            play();
        } else if (replaceCurrent) {
            this.pendingItem = basicVideoItem;
        }
    }

    public final BasicVideoItem getCurrentItem() {
        return this.currentItem;
    }

    public final BasicVideoItem getPendingItem() {
        return this.pendingItem;
    }

    /**
     * Clears the pending item first so finishing the current one cannot start it. When the player
     * is active or an item is held, it resets and releases immediately.
     */
    public final void stopAll() {
        VideoManager.getInstance().setCurrentlyPlaying("");
        this.pendingItem = null;
        if (!isIdle() || this.currentItem != null) {
            resetSession();
            // Clearing right away makes any finish posted by resetSession find a different current
            // item and do nothing.
            clearCurrentItem();
        }
        Utils.log("PlayerManager", "stopAll()", 2);
    }

    public final boolean isCurrentFullScreen() {
        return this.currentItem != null && this.currentItem.isFullScreen();
    }

    /**
     * Pauses only when the given item has the same video data as the current one and the player is
     * not in state 4.
     */
    public final void pauseIfPlaying(BasicVideoItem basicVideoItem) {
        if (this.currentItem != null && this.player.getPlayerState() != 4 && basicVideoItem.getVideoData().equals(this.currentItem.getVideoData())) {
            this.player.pause();
        }
    }

    private static void showPreviewError(BasicVideoItem basicVideoItem, String message) {
        if (VideoManager.getInstance().getBroadcastActivity() != null) {
            Snackbar.make(VideoManager.getInstance().getBroadcastActivity(), message, 3500L).show();
            Utils.log("PlayerManager", message + " video url = " + (basicVideoItem == null ? "" : basicVideoItem.getVideoData()), 4);
        }
    }

    public final void updateCurrentItem() {
        if (this.currentItem != null) {
            this.currentItem.refresh();
        }
    }

    public final boolean isPlaying() {
        if (this.player == null || this.currentItem == null) {
            return false;
        }
        // States 3, 2, 1 and 5 count as playing. A paused player (6) does not.
        return this.player.getPlayerState() == 3 || this.player.getPlayerState() == 2 || this.player.getPlayerState() == 1 || this.player.getPlayerState() == 5;
    }

    public final boolean isIdle() {
        // Idle means no player, or a player in state 0 or 4.
        return this.player == null || this.player.getPlayerState() == 0 || this.player.getPlayerState() == 4;
    }

    /**
     * Applies a new token for a message while something is playing. The current item is restarted
     * only if the stream changed, and a matching pending item just takes the new token.
     */
    public final void updateMessageUrl(GlideMessage glideMessage) {
        String newData = glideMessage.getFwToken();
        if (TextUtils.isEmpty(newData) || !isPlaying()) {
            return;
        }
        if (this.currentItem != null && this.currentItem.getMessage() != null && this.currentItem.getMessageId().equals(glideMessage.getMessageId())) {
            // While another item waits, the current one's token is left untouched.
            if (this.pendingItem != null) {
                return;
            }
            String[] split = this.currentItem.getVideoData().split(";");
            String[] split2 = newData.split(";");
            // the stream changed unless the first three fields are the same
            boolean z;
            // Fewer than three fields on either side counts as a changed stream. For example,
            // "a;b;c;d" and "a;b;c;e" share the first three fields, so only the token is replaced.
            if (split.length < 3 || split2.length < 3) {
                z = true;
            } else {
                z = false;
                for (int i = 0; i < 3; i++) {
                    if (!split[i].equals(split2[i])) {
                        z = true;
                        break;
                    }
                }
            }
            if (z) {
                // A changed stream stops the player and marks the item uncached. startOrQueue then
                // queues the still-current item as pending, unless the player reports state 6 for
                // the same message, in which case it resumes.
                stopPlayer();
                this.currentItem.getMessage().setFwToken(newData);
                this.currentItem.isCached = false;
                startOrQueue(this.currentItem, true);
            } else {
                this.currentItem.getMessage().setFwToken(newData);
            }
        }
        if (this.pendingItem != null && this.pendingItem.getMessage() != null && this.pendingItem.getMessageId().equals(glideMessage.getMessageId())) {
            this.pendingItem.getMessage().setFwToken(newData);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek, and at most once every 400 ms.
        if (!fromUser || System.currentTimeMillis() - this.lastSeekTime <= 400) {
            return;
        }
        this.lastSeekTime = System.currentTimeMillis();
        // Converts percent to milliseconds of the clip. For example, 25 on a 20 s clip seeks to
        // 5000.
        this.player.seekTo((int) (this.player.getVideoClipDuration() * progress / 100.0d * 1000.0d));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the progress loop so it cannot overwrite the bar while it is being dragged.
        GlideApplication.getMainHandler().removeCallbacks(this.progressUpdater);
        this.tracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        this.tracking = false;
        if (this.player == null || this.currentItem == null || this.currentItem.getSeekBar() == null) {
            return;
        }
        // The final seek uses the furthest seekable position rather than the clip length. For
        // example, max 40 and bar 50 seek to 20 s and set the bar to 50. A failed or impossible
        // seek sets the bar to 0.
        double maxSeekPosition = this.player.getMaxSeekPosition();
        int i = 0;
        if (maxSeekPosition > 0.0d) {
            int progress = (int) (maxSeekPosition / 100.0d * seekBar.getProgress());
            if (this.player.seekTo(progress * 1000)) {
                i = (int) ((progress * 100) / maxSeekPosition);
            }
        }
        this.currentItem.getSeekBar().setProgress(i);
        // Restarts the progress loop stopped when tracking began.
        GlideApplication.getMainHandler().post(this.progressUpdater);
    }

    /**
     * Positions the name, time, info bar and the item's controls around the letterbox band of a
     * full-screen video item. It does nothing for other items or without the walkie-talkie
     * fragment.
     */
    public final void layoutControls() {
        if (this.currentItem == null || !this.currentItem.isFullScreen() || !(this.currentItem instanceof VideoItem) || VideoManager.getInstance().getWalkieTalkieFragment() == null) {
            return;
        }
        VideoItem videoItem = (VideoItem) this.currentItem;
        TextView textView = (TextView) VideoManager.getInstance().getWalkieTalkieFragment().getContentView().findViewById(R.id.preview_info);
        TextView textView2 = (TextView) VideoManager.getInstance().getWalkieTalkieFragment().getContentView().findViewById(R.id.time_text);
        View infoBar = VideoManager.getInstance().getWalkieTalkieFragment().getContentView().findViewById(R.id.video_info_bar);
        int[] screenSize = Utils.getScreenSize();
        // The band is half the space left when the screen's second dimension is divided by the
        // aspect ratio. For example, sizes 1920 and 1080 with aspect 0.75 give 1440 and a band of
        // 240, which is never negative.
        int videoWidth = (int) (screenSize[1] / videoItem.getAspectRatio());
        int max = Math.max((screenSize[0] - videoWidth) / 2, 0);
        // The name label sits in the band, above the action bar inset and 10 dp of spacing. The
        // label's top margin is only changed when a band exists.
        int topMargin = (int) (((int) (max - GlideApplication.applicationContext.getResources().getDimensionPixelSize(R.dimen.abc_action_bar_content_inset_material) - Utils.dpToPx(5.0f))) - Utils.dpToPx(5.0f));
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
        if (max > 0) {
            layoutParams.setMargins(layoutParams.leftMargin, topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
        }
        textView.setText(Diablo1DatabaseHelper.getInstance().getUser(videoItem.message.getSenderId()).getFullName(GlideApplication.applicationContext));
        textView.setVisibility(View.VISIBLE);
        textView.bringToFront();
        long messageTime = videoItem.message.getCreatedTime();
        // The info bar is shown only for incoming video messages whose play request came within
        // 17000 of creation.
        if (!this.currentItem.getMessage().isOutgoing() && this.currentItem.getMessage().getType().equals("video") && this.currentItem.playRequestTime - messageTime <= 17000) {
            infoBar.setVisibility(View.VISIBLE);
        } else {
            infoBar.setVisibility(View.GONE);
        }
        textView2.setText(Utils.getRelativeTimeSpan(messageTime, 0L, 16384));
        textView2.setVisibility(View.VISIBLE);
        textView2.bringToFront();
        final SeekBar seekBar = this.currentItem.getSeekBar();
        // A seek bar not yet measured cannot be placed. A one-shot layout listener removes itself
        // and repeats the whole layout.
        if (seekBar.getHeight() == 0) {
            // lay out again once the seek bar has been measured
            seekBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                @SuppressLint({"NewApi"})
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT < 16) {
                        seekBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        seekBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    layoutControls();
                }
            });
        } else {
            RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) this.currentItem.getSeekBar().getLayoutParams();
            RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) this.currentItem.getBottomControls().getLayoutParams();
            int seekBarLeftMargin = -(int) Utils.dpToPx(10.0f);
            int seekBarRightMargin = (int) Utils.dpToPx(2.0f);
            int height = this.currentItem.getBottomControls().getHeight() / 2;
            int height2 = this.currentItem.getSeekBar().getHeight() / 2;
            RelativeLayout.LayoutParams layoutParams4 = (RelativeLayout.LayoutParams) this.currentItem.getTopControls().getLayoutParams();
            // When the band is shorter than the seek bar, the bottom controls rest at the band and
            // the bar is centered on their middle. Otherwise the controls end at the band's edge.
            if (max < this.currentItem.getSeekBar().getHeight()) {
                layoutParams2.setMargins(seekBarLeftMargin, 0, seekBarRightMargin, height + max - height2);
                layoutParams3.setMargins(0, 0, 0, max);
            } else {
                layoutParams2.setMargins(seekBarLeftMargin, 0, seekBarRightMargin, max - height - height2);
                layoutParams3.setMargins(0, 0, 0, max - this.currentItem.getBottomControls().getHeight());
            }
            int margin = (int) Utils.dpToPx(16.0f);
            // Top controls are inset 16 dp from the side and sit 16 dp below the band.
            layoutParams4.setMargins(margin, max + margin, 0, 0);
            this.currentItem.getSeekBar().setLayoutParams(layoutParams2);
            this.currentItem.getBottomControls().setLayoutParams(layoutParams3);
            this.currentItem.getTopControls().setLayoutParams(layoutParams4);
            this.currentItem.getSeekBar().bringToFront();
            this.currentItem.getBottomControls().bringToFront();
            this.currentItem.getTopControls().bringToFront();
        }
    }

    /**
     * Connected means event 103 was received later than event 104. With neither recorded, both
     * read 0 and the result is false.
     */
    public final boolean isPlayerConnected() {
        long longValue = this.eventTimes.get(103, 0L).longValue();
        long longValue2 = this.eventTimes.get(104, 0L).longValue();
        Utils.log("PlayerManager", "isPlayerConnected()  timeConnected = " + longValue + ", timeDisconnected = " + longValue2, 5);
        return longValue >= 0 && longValue > longValue2;
    }

    /**
     * Collects buffering intervals for one message from events 5 and 111, then logs them as one
     * buffering event when the player stops.
     */
    public static class FlixSdkPlayerStats {
        private final ArrayList<Long> bufferDurations;
        private final ArrayList<Long> timeBetweenBuffers;
        GlideMessage message;
        private long recToPlayDelay;

        public FlixSdkPlayerStats(GlideMessage message) {
            this.message = null;
            this.recToPlayDelay = 0L;
            this.bufferDurations = new ArrayList<>(5);
            this.timeBetweenBuffers = new ArrayList<>(5);
            Utils.log("GlideLogger", "FlixSdkPlayerStats()" + message.toString(), 0);
            // Delay from recording to playback, reported later in seconds.
            this.recToPlayDelay = SystemInfo.getServerTime() - message.getRecordedTime();
            this.message = message.copy();
        }

        public final void reportStats() {
            // Nothing is logged unless at least one buffering interval was completed.
            if (this.bufferDurations.isEmpty()) {
                return;
            }
            ArrayMap<String, Object> arrayMap = new ArrayMap<>(12);
            arrayMap.put("messageId", this.message.getMessageId());
            // All durations are gathered in milliseconds and divided by 1000 to report seconds.
            arrayMap.put("deltaRecToPlay", Double.valueOf(this.recToPlayDelay / 1000.0d));
            arrayMap.put("fwToken", this.message.getFwToken());
            BasicStatistics basicStatistics = new BasicStatistics(this.bufferDurations);
            BasicStatistics basicStatistics2 = new BasicStatistics(this.timeBetweenBuffers);
            arrayMap.put("bufferTimeMax", Double.valueOf(basicStatistics.getMax() / 1000.0d));
            arrayMap.put("bufferTimeMin", Double.valueOf(basicStatistics.getMin() / 1000.0d));
            arrayMap.put("bufferTimeAverage", Double.valueOf(basicStatistics.getAverage() / 1000.0d));
            arrayMap.put("bufferTimeStdev", Double.valueOf(basicStatistics.getStdev() / 1000.0d));
            arrayMap.put("bufferTimeCount", Integer.valueOf(basicStatistics.getCount()));
            arrayMap.put("timeBetweenBufferMax", Double.valueOf(basicStatistics2.getMax() / 1000.0d));
            arrayMap.put("timeBetweenBufferMin", Double.valueOf(basicStatistics2.getMin() / 1000.0d));
            arrayMap.put("timeBetweenBufferAverage", Double.valueOf(basicStatistics2.getAverage() / 1000.0d));
            arrayMap.put("timeBetweenBufferStdev", Double.valueOf(basicStatistics2.getStdev() / 1000.0d));
            GlideLogger.getInstance().logSdkEvent(GlideLoggerConsts.sdk_events.SDK_EVENTS_200000_BUFFERING, arrayMap);
        }

        /**
         * Time of the most recent buffer start. Stops do not update it, so gaps are measured from
         * start to start.
         */
        private long lastBufferEventTime = 0;

        /**
         * Records the gap since the previous start. For example, starts at t=1000 and t=4000 add
         * 3000, and the first start adds nothing.
         */
        public final void onBufferStart() {
            long currentTimeMillis = System.currentTimeMillis();
            if (this.lastBufferEventTime != 0) {
                this.timeBetweenBuffers.add(currentTimeMillis - this.lastBufferEventTime);
            }
            this.lastBufferEventTime = currentTimeMillis;
            Utils.log("GlideLogger", "reportBufferStart()" + this.timeBetweenBuffers.size(), 2);
        }

        /**
         * Records the time since the last start as a buffering duration. For example, a start at
         * t=1000 and a stop at t=1600 add 600. A stop before any start adds nothing.
         */
        public final void onBufferStop() {
            long currentTimeMillis = System.currentTimeMillis();
            if (this.lastBufferEventTime != 0) {
                this.bufferDurations.add(currentTimeMillis - this.lastBufferEventTime);
            }
            Utils.log("GlideLogger", "reportBufferStop()" + this.bufferDurations.size(), 3);
        }
    }

    interface OnInitializationFinish {
    }
}
