/*
 * Wraps one SDK MFAPlayer bound to a single BasicVideoItem and turns the SDK's clip events into UI
 * updates, error callbacks, presence changes and calls back into GlidePlayerManager. Each event
 * arrives in onIncomingClipEvent, which stores a wall-clock timestamp per event code in
 * eventTimestamps, handles the code in a switch, and then hands it to the static handlePlayerEvent
 * for seek bar, spinner and presence work. The stall, connection and timeout checks (isStalledFor,
 * isPlayerConnected, handleBufferTimeout, bufferCheckTask) later read those timestamps. Only the
 * instance that GlidePlayerManager reports as current drives the UI; on several failure events any
 * other instance asks the manager to release it as a background player. The usual sequence is
 * setCurrentVideo, then play on the main thread (or resumeDownload to prefetch), ending with
 * release or stopAndCleanBgDownload, while progressUpdater and bufferCheckTask run on the main
 * handler.
 */
package com.ixbeto.glideapp.managers;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.AppInfo;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.ImageCacheManager;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.UiUtils;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.fragments.WalkieTalkieFragment;
import com.ixbeto.glideapp.helpers.GlideTimeFormatter;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;
import com.ixbeto.glideapp.logger.KinesisMessageTransactions409NotificationDisplayType;
import com.ixbeto.glideapp.model.BasicVideoItem;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.VideoItem;
import com.ixbeto.glideapp.ui.Snackbar;

import app.log.StringHelper;

import renlario.client.RenlarioSDK;
import renlario.client.MFAPlayer;
import renlario.client.protocol.responsecontainers.ResponseObject_IncomingClipInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements the seek bar listener so that handlePlayerEvent can register this instance on the
 * item's SeekBar; all three callbacks do nothing unless this is the current player.
 */
public class GlidePlayer implements SeekBar.OnSeekBarChangeListener {

    private static final String LOG_TAG = "GlidePlayer";

    /**
     * Counts out-of-memory events (code 107) for this player across plays; within this class it is
     * set to zero only in the constructor, and once it exceeds 3 the player is released and the
     * app is made to exit.
     */
    int oomRetryCount = 0;
    /**
     * The SDK player; release and stopAndCleanBgDownload set it to null, which is why many methods
     * check it for null before use.
     */
    MFAPlayer player = null;
    /**
     * Filled lazily by getSessionId from the current video token and then kept, even if
     * currentVideo is later replaced.
     */
    private String sessionId = null;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("m:ss");
    /**
     * The item this player is bound to; replaced by setCurrentVideo and cleared by
     * clearCurrentVideo or a failed play. Runnables posted for later compare the item they
     * captured with this field so they can skip work for a video that was already replaced.
     */
    BasicVideoItem currentVideo = null;
    /**
     * Set when play() succeeds; on event 3 the elapsed time is logged once and the value becomes
     * -1 so later 3 events do not log again.
     */
    long loadStartTime = 0;
    /**
     * Last accepted click on the preview view; clicks less than 1000 ms after it are ignored.
     */
    long lastClickTime = 0;
    /**
     * Last user-driven seek; onProgressChanged drops seeks that come within 400 ms of it.
     */
    long lastSeekTime = 0;
    /**
     * True while the user drags the seek bar; progressUpdater then only reschedules itself so it
     * does not move the thumb under the user's finger.
     */
    boolean isTrackingTouch = false;
    /**
     * Last position in seconds read by progressUpdater; event 4 reports it in the played-message
     * log and then resets it to 0.
     */
    double lastPosition = 0;
    /**
     * Created on a successful play of a VideoItem with a message and reused while the message id
     * stays the same; event 4 hands it to the worker thread and clears it.
     */
    GlidePlayerManager.FlixSdkPlayerStats playerStats = null;
    /**
     * Maps event code to the wall-clock millis of its latest arrival; cleared by setCurrentVideo
     * so the checks only see events for the current video. Slot 114 is overwritten with the clip
     * duration rather than a time and removed again on event 100.
     */
    SparseArray<Long> eventTimestamps = new SparseArray<>();
    Handler mainHandler = GlideApplication.getMainHandler();

    /**
     * Builds the SDK player as an anonymous subclass that overrides the clip event callback, then
     * applies scaling mode, jitter buffer and receive timeouts. If construction throws, the
     * exception is only logged and player stays null.
     */
    public GlidePlayer() {

        try {

            this.oomRetryCount = 0;

            // Every event goes through the same path: record the timestamp, run the matching case,
            // then call handlePlayerEvent; only case 110 on a background player leaves early, and
            // handlePlayerEvent would ignore that player anyway.
            player = new MFAPlayer(GlideApplication.appContext) {
                @Override
                public void onIncomingClipEvent(int sessionID, final ResponseObject_IncomingClipInfo clipInfo) {

                    // Recorded before the switch so that cases reading the map, such as the stall
                    // check in case 104, already see the current event.
                    eventTimestamps.put(clipInfo.mEvent, System.currentTimeMillis());

                    // The name comes from GlidePlayerManager.eventNames and may be missing for
                    // codes it does not list.
                    StringHelper.appendAndLog(new StringBuilder().append("Player Event : ").append(clipInfo.mEvent).append(" - "), GlidePlayerManager.eventNames.get(clipInfo.mEvent), LOG_TAG, 2);

                    // Codes not listed here skip straight to handlePlayerEvent.
                    switch (clipInfo.mEvent) {

                        // Stops playback; the current player then shows an error dialog whose
                        // positive button opens the app's store listing, while a background player
                        // is just released.
                        case 1016:
                            if (player != null) {
                                player.stop();
                            }

                            if (GlidePlayer.this.isCurrentPlayer()) {

                                // The dialog is posted to the main handler because dialogs must be
                                // built and shown on the main thread.
                                GlideApplication.getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {

                                        AlertDialog alertDialog = new AlertDialog.Builder(GlideApplication.getCurrentActivity()).create();
                                        alertDialog.setTitle(R.string.auth_error_title);
                                        String text = GlideApplication.appContext.getResources().getString(R.string.auth_error_text);
                                        alertDialog.setMessage(text);
                                        String negButtonText = GlideApplication.appContext.getResources().getString(R.string.auth_error_negbtn);
                                        // The neutral button only closes the dialog.
                                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, negButtonText,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                        String posButtonText = GlideApplication.appContext.getResources().getString(R.string.auth_error_posbtn);
                                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, posButtonText, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                String appPackageName = GlideApplication.appContext.getPackageName();
                                                // Tries the market: URI first; when no installed app
                                                // handles it, ActivityNotFoundException falls back
                                                // to the web listing URL.
                                                try {
                                                    GlideApplication.getCurrentActivity()
                                                            .startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                                } catch (ActivityNotFoundException anfe) {
                                                    GlideApplication.getCurrentActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                                }
                                            }
                                        });
                                        alertDialog.show();
                                    }
                                });

                            } else {
                                GlidePlayerManager.getInstance().releaseBackgroundPlayer(currentVideo);
                            }

                            break;

                        // First frames are flowing: log the load time once, mark the item as
                        // playing and cancel any pending buffer check.
                        case 3: {

                            if (loadStartTime != -1) {
                                // The elapsed millis are truncated to whole seconds, e.g. 2500 ms
                                // gives 2.5F and then 2.
                                int loadSeconds = (int) ((System.currentTimeMillis() - loadStartTime) / 1000F);
                                Utils.log(LOG_TAG, "loading time = " + loadSeconds + " Sec", 2);

                                loadStartTime = -1;
                            }

                            if (currentVideo != null) {
                                currentVideo.setPlaying(true);
                            }

                            // Cancels the check scheduled by preparePreviewView or by a buffering
                            // event, since playback is now under way.
                            mainHandler.removeCallbacks(bufferCheckTask);

                            if (currentVideo != null) {
                                currentVideo.onRelease();
                            }

                            if (player.getCacheState() == RenlarioSDK.eCacheState.FullCached) {
                                GlidePlayerManager.getInstance();
                            }
                            break;
                        }

                        // Playback ended: submit stats off the main thread, report an error if
                        // event 101 was seen, log the played message, then after 200 ms either
                        // stop a looping item or release this video.
                        case 4: {

                            if (playerStats != null) {

                                // The field is cleared before the post so one stats object is
                                // submitted once even if event 4 arrives again.
                                final GlidePlayerManager.FlixSdkPlayerStats stats = playerStats;
                                playerStats = null;

                                GlideApplication.getWorkerHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        stats.submit();
                                    }
                                });
                            }

                            if (currentVideo != null) {

                                if (GlidePlayer.this.isCurrentPlayer()) {

                                    // An event 101 seen since setCurrentVideo turns the end of
                                    // playback into error 5.
                                    if (eventTimestamps.get(101, (long) 0) > 0) {
                                        currentVideo.onPlaybackError(5);
                                    } else if ((currentVideo.getMessage() == null || currentVideo.getMessage().isHidden()
                                            || currentVideo.playState != 2)
                                            && currentVideo.getMessage() != null && !currentVideo.getMessage().isHidden()
                                            && currentVideo.playState == 3) {
                                        currentVideo.onPlaybackError(8);
                                    }
                                }

                                // Continues for the current player, or for a player whose video
                                // key matches the manager's current key.
                                if (GlidePlayer.this.isCurrentPlayer() || currentVideo.getVideoKey().equals(GlidePlayerManager.getInstance().getCurrentVideoKey())) {

                                    // Captured so the delayed runnable can tell whether another
                                    // video was bound in the meantime.
                                    final BasicVideoItem video = currentVideo;

                                    if (player != null && currentVideo.getMessage() != null) {

                                        GlideMessage message = currentVideo.getMessage();

                                        GlideLogger.getInstance().logNotificationEvent(
                                                GlideLoggerConsts.kinesis_message_transactions.KINESIS_MESSAGE_TRANSACTIONS_411_PLAYED_MESSAGE
                                                        .getCode(),
                                                message.getMessageId(), message.getLoggingType(), lastPosition, message.getThreadId(), message.getSenderId(),
                                                KinesisMessageTransactions409NotificationDisplayType.NONE);
                                    }

                                    // Reset so the next play reports its own position.
                                    lastPosition = 0;

                                    mainHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            // Another video was bound during the 200 ms delay, so
                                            // nothing here applies to it.
                                            if (video != currentVideo) {
                                                return;
                                            }

                                            // A non-zero event info on the end event is treated as
                                            // error 3 and the manager is told nothing is playing.
                                            if (GlidePlayer.this.isCurrentPlayer() && currentVideo != null && clipInfo.mEventInfo != 0) {
                                                currentVideo.onPlaybackError(3);
                                                GlidePlayerManager.getInstance().setVideoPlaying(false, null);
                                            }

                                            // A looping item stops the manager's current item;
                                            // otherwise releaseVideoLater clears this video and
                                            // notifies the manager.
                                            if (currentVideo != null && currentVideo.isLooping()) {
                                                if (GlidePlayerManager.getInstance().getCurrentVideoItem() != null) {
                                                    GlidePlayerManager.getInstance().getCurrentVideoItem().stop();
                                                }
                                            } else {
                                                GlidePlayer.this.releaseVideoLater();
                                            }
                                        }
                                    }, 200);
                                }
                            }
                            break;
                        }

                        // For the current player, cancels the buffer check and marks the item
                        // released and finished.
                        case 16: {

                            if (GlidePlayer.this.isCurrentPlayer()) {
                                mainHandler.removeCallbacks(bufferCheckTask);
                                if (currentVideo != null) {
                                    currentVideo.onRelease();
                                    currentVideo.setFinished(true);
                                }
                            }

                            break;
                        }

                        // Buffering began: tell the stats and check again in 3000 ms. Repeated
                        // events can queue several copies, but each removeCallbacks call drops all
                        // of them.
                        case 5: {

                            if (playerStats != null) {
                                playerStats.onBufferingStarted();
                            }

                            if (currentVideo != null) {
                                mainHandler.postDelayed(bufferCheckTask, 3000);
                            }
                            break;
                        }

                        // Cancels the buffer check and marks the item as not playing.
                        case 6: {

                            mainHandler.removeCallbacks(bufferCheckTask);

                            if (currentVideo != null) {
                                currentVideo.setPlaying(false);
                                currentVideo.onRelease();
                            }

                            break;
                        }

                        // Both codes re-run the overlay layout, which itself returns early unless
                        // this is the current player showing a video with a message.
                        case 7:
                        case 8: {
                            GlidePlayer.this.layoutOverlays();
                            break;
                        }

                        // A background player is released on this event; the current player only
                        // gets handlePlayerEvent.
                        case 102: {

                            if (!GlidePlayer.this.isCurrentPlayer()) {
                                GlidePlayerManager.getInstance().releaseBackgroundPlayer(currentVideo);
                            }

                            break;
                        }

                        // Only raises error 2 when this is the current player and
                        // isStalledFor(3000) holds. The timestamp stored for 104 also serves as
                        // the disconnect time in isPlayerConnected.
                        case 104: {

                            if (currentVideo != null && GlidePlayer.this.isCurrentPlayer() && GlidePlayer.this.isStalledFor(3000)) {
                                mainHandler.removeCallbacks(bufferCheckTask);
                                currentVideo.onPlaybackError(2);
                            }

                            break;
                        }

                        // The current player decides between errors 4 and 1 in
                        // handleBufferTimeout; a background player is released. bufferCheckTask
                        // also reads this code's timestamp.
                        case 105: {

                            if (GlidePlayer.this.isCurrentPlayer()) {
                                GlidePlayer.this.handleBufferTimeout();
                            } else {
                                GlidePlayerManager.getInstance().releaseBackgroundPlayer(currentVideo);
                            }

                            break;
                        }

                        // Logged as a stored file not found; the action code is reported before
                        // the null check so it is sent even with no current video.
                        // handleBufferTimeout and bufferCheckTask read this code's timestamp.
                        case 106: {

                            RenlarioSDKManager.getInstance().reportActionEvent(306011);

                            if (currentVideo == null) {
                                break;
                            }

                            Utils.log(LOG_TAG, " INCOMING_CLIP_INFO_STORED_FILE_NOT_FOUND msg data = " + currentVideo.getVideoIdentifier(),
                                    Log.INFO);

                            if (!GlidePlayer.this.isCurrentPlayer()) {
                                GlidePlayerManager.getInstance().releaseBackgroundPlayer(currentVideo);
                            }

                            break;
                        }

                        case 109: {

                            Utils.log(LOG_TAG, "we got INCOMING_CLIP_INFO_EXTERNAL_MEMORY_UNMOUNTED ... ", Log.INFO);

                            // Snackbars need the main thread and a root view; without a root view
                            // nothing is shown.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    VideoManager vidMens = VideoManager.getInstance();
                                    if (vidMens.getRootView() != null) {
                                        Snackbar.makeFromRes(vidMens.getRootView(), R.string.external_storage_unmounted, 3500L)
                                                .show();
                                    }
                                }
                            });
                            break;
                        }

                        // Uses return rather than break, so a background player also skips
                        // handlePlayerEvent, which would have ignored it anyway.
                        case 110: {

                            if (!GlidePlayer.this.isCurrentPlayer()) {
                                return;
                            }

                            Utils.log(LOG_TAG, "we got INCOMING_CLIP_INFO_EXTERNAL_MEMORY_RUNNING_LOW ... ", Log.INFO);

                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    VideoManager vidMens = VideoManager.getInstance();
                                    if (vidMens.getRootView() != null) {
                                        Snackbar.makeFromRes(vidMens.getRootView(), R.string.external_storage_running_low, 3500L)
                                                .show();
                                    }
                                }
                            });
                            break;
                        }

                        case 111: {

                            if (playerStats != null) {
                                playerStats.onPlaybackIssue();
                            }

                            break;
                        }

                        // Out-of-memory event: a background player is released at once; the
                        // current player counts the event and gives up after too many.
                        case 107: {

                            if (!GlidePlayer.this.isCurrentPlayer()) {
                                GlidePlayerManager.getInstance().releaseBackgroundPlayer(currentVideo);
                                break;
                            }

                            if (currentVideo != null) {
                                Utils.log(LOG_TAG, "INCOMING_CLIP_INFO_OUT_OF_MEMORY_OCCURRED on video clip:" +
                                        currentVideo.getVideoIdentifier(), Log.INFO);
                            } else {
                                Utils.log(LOG_TAG, "INCOMING_CLIP_INFO_OUT_OF_MEMORY_OCCURRED - mVideoData is null", Log.INFO);
                            }

                            // Counts across plays; the fourth event makes 4 > 3 and triggers the
                            // shutdown below.
                            oomRetryCount++;

                            if (oomRetryCount > 3) {
                                Utils.log(LOG_TAG,
                                        "INCOMING_CLIP_INFO_OUT_OF_MEMORY_OCCURRED - stopping the player Video Player Retries = "
                                                + oomRetryCount, Log.INFO);

                                AppInfo
                                        .reportDevInfoWithLogs(GlideApplication.appContext,
                                                "player failed to play video due to Out-Of-Memory Error!", false,
                                                null,
                                                "INCOMING_CLIP_INFO_OUT_OF_MEMORY_OCCURRED - stopping the player Video Player Retries = "
                                                        + oomRetryCount);

                                // Posted to the main thread: the player is released and the
                                // RuntimeException thrown there is uncaught, so the app process
                                // ends.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        GlidePlayer.this.release();
                                        throw new RuntimeException("System has run out of memory - exiting Glide");
                                    }
                                });
                            }

                            break;
                        }

                        // Forwards the video identifier to the manager; with no current video only
                        // a warning is logged.
                        case 1014: {

                            if (currentVideo != null) {
                                Utils.log(LOG_TAG,
                                        "we got INCOMING_CLIP_INFO_CONTROL_MARKER_REACHED - sid = "
                                                + currentVideo.getVideoIdentifier(), Log.INFO);

                                GlidePlayerManager.getInstance().onControlMarkerReached(currentVideo.getVideoIdentifier());

                            } else {
                                Utils.log(LOG_TAG, "we got INCOMING_CLIP_INFO_CONTROL_MARKER_REACHED - mVideoData is NULL ", Log.WARN);
                            }

                            break;
                        }

                        // Runs only for the current player when the event info equals the audio
                        // session type code and the item has a message; it shows a thumbnail with
                        // a badge in place of video.
                        case 112: {

                            if (GlidePlayer.this.isCurrentPlayer() &&
                                    RenlarioSDK.SessionType.AUDIO.getCode() == clipInfo.mEventInfo &&
                                    currentVideo != null && currentVideo.getMessage() != null) {

                                // Target size for the bitmap cache lookup; peekMemoryBitmap may
                                // return null, in which case only the badge drawable is shown.
                                int picWidth = GlideApplication.appContext.getResources().getDimensionPixelSize(R.dimen.video_preview_width);
                                int picHeight = GlideApplication.appContext.getResources().getDimensionPixelSize(R.dimen.video_preview_height);

                                String key = currentVideo.getMessage().getThumbnailKey();

                                ImageCacheManager mng = ImageCacheManager.getInstance();
                                Bitmap bmp = mng.peekMemoryBitmap(key, picWidth, picHeight, 1);

                                BasicVideoItem item = currentVideo;
                                ImageView oldView = item.audioThumbnailView;
                                // The previous thumbnail view is removed from its parent so
                                // repeated events do not stack views.
                                if (oldView != null && oldView.getParent() != null) {
                                    ((ViewGroup) item.audioThumbnailView.getParent()).removeView(item.audioThumbnailView);
                                }

                                item.audioThumbnailView = new ImageView(GlideApplication.appContext);
                                item.audioThumbnailView.setTag("incoming_view");

                                // Composed once per item and kept in audioThumbnail; later events
                                // reuse it.
                                if (item.audioThumbnail == null && bmp != null) {
                                    // draw the audio badge over the thumbnail
                                    Bitmap badge = BitmapFactory.decodeResource(GlideApplication.appContext.getResources(),
                                            2131231625);
                                    // The output bitmap matches the thumbnail's size and config.
                                    // The badge is stretched to those bounds on its own bitmap,
                                    // then the thumbnail is drawn and the badge on top, e.g. a
                                    // 200x150 thumbnail gets a 200x150 badge.
                                    Bitmap composed = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
                                    Canvas canvas = new Canvas(composed);
                                    RectF bounds = new RectF(0.0F, 0.0F, bmp.getWidth(), bmp.getHeight());
                                    Bitmap scaledBadge = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
                                    new Canvas(scaledBadge).drawBitmap(badge, null, bounds, null);
                                    canvas.drawBitmap(bmp, new Matrix(), null);
                                    canvas.drawBitmap(scaledBadge, 0.0F, 0.0F, null);
                                    item.audioThumbnail = composed;
                                }

                                Bitmap thumbnail = item.audioThumbnail;
                                if (thumbnail != null) {
                                    item.audioThumbnailView.setImageBitmap(thumbnail);
                                } else {
                                    item.audioThumbnailView.setImageDrawable(UiUtils.getDrawable(2131231625));
                                }

                                item.showAudioThumbnail();
                            }

                            break;
                        }

                        // Stores the clip duration, cast to long, in slot 114 in place of the
                        // timestamp; bufferCheckTask compares the player's duration with this
                        // value.
                        case 114: {

                            if (player != null) {

                                long timeout = (long) player.getVideoClipDuration();
                                eventTimestamps.put(114, timeout);
                            }

                            break;
                        }

                        // Marks the item for autoplay, copies the event info into playState as a
                        // byte, drops the stored duration in slot 114 and tells the manager the
                        // video opened.
                        case 100: {

                            if (currentVideo != null && !TextUtils.isEmpty(currentVideo.getVideoIdentifier())) {
                                currentVideo.autoplay = true;
                                currentVideo.playState = (byte) clipInfo.mEventInfo;

                                if (eventTimestamps.get(114, (long) 0) > 0) {
                                    eventTimestamps.remove(114);
                                }

                                GlidePlayerManager.getInstance().onVideoOpened(currentVideo.getVideoIdentifier());
                            }

                            break;
                        }

                        // For the current player, player state 4 or 0 gives error 5; otherwise a
                        // paused or stalled player gives error 1. A background player is released.
                        case 101: {

                            if (GlidePlayer.this.isCurrentPlayer()) {

                                if (currentVideo != null && (player.getPlayerState() == 4
                                        || player.getPlayerState() == 0)) {
                                    currentVideo.onPlaybackError(5);

                                } else if (currentVideo != null && (GlidePlayer.this.isPaused() || (GlidePlayer.this.isStalledFor(3000)))) {
                                    mainHandler.removeCallbacks(bufferCheckTask);
                                    currentVideo.onPlaybackError(1);
                                }
                            } else {
                                GlidePlayerManager.getInstance().releaseBackgroundPlayer(currentVideo);
                            }
                            break;
                        }

                        // The current player restores the message on a VideoItem and tells the
                        // manager the file was stored; a background player is released.
                        case 113: {

                            if (GlidePlayer.this.isCurrentPlayer()) {

                                if (currentVideo instanceof VideoItem) {
                                    ((VideoItem) currentVideo).restoreMessage();
                                }

                                GlidePlayerManager.getInstance().onVideoFileStored();

                            } else {
                                GlidePlayerManager.getInstance().releaseBackgroundPlayer(currentVideo);
                            }

                            break;
                        }
                    }

                    // Runs after every case that breaks, passing this instance so the static
                    // method can check whether it is current.
                    GlidePlayer.handlePlayerEvent(GlidePlayer.this, clipInfo.mEvent);
                }
            };

        } catch (Exception e) {
            Utils.log(LOG_TAG, "Can't create MFAPlayer?", Log.INFO);
            Utils.log(LOG_TAG, Log.getStackTraceString(e), Log.INFO);
        }

        // The scaling mode can be changed later through setScalingMode.
        if (currentVideo != null && currentVideo.isVideo()) {
            player.setScalingMode(1);
        } else {
            player.setScalingMode(3);
        }
        player.setJitterBufferDuration(2000);
        player.setReceiveTimeOut(6);
        player.setReceiveAVDataTimeOut(1);

    }

    /**
     * Runs every 100 ms on the main handler while scheduled and maps the player's position and
     * received duration onto the item's seek bar on a 0 to 100 scale.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            // While the user drags, only reschedule; onStopTrackingTouch seeks and restarts normal
            // updates.
            if (isTrackingTouch) {
                GlideApplication.getMainHandler().postDelayed(this, 100);
                return;
            }

            if (player != null && currentVideo != null && currentVideo.getSeekBar() != null) {

                double position = player.getCurrentPosition();
                lastPosition = position;
                double endOfClipDuration = player.getVideoClipDuration();

                int progress = 0;
                int secondaryProgress;

                // In states 1 and 0 the secondary bar is reset and the primary stays at 0.
                if (player.getPlayerState() == 1 ||
                        player.getPlayerState() == 0) {
                    currentVideo.getSeekBar().setSecondaryProgress(0);
                } else {

                    // A message that is not in autoplay gets its duration padded by 5. E.g.
                    // duration 10 and position 6 set progress to 15 and elapsedTime to 40; if the
                    // bar shows 41, delta is -1 and 41 is kept. Since the values are ints, only a
                    // one-step backward move is absorbed.
                    if (currentVideo.hasMessage() && !currentVideo.autoplay) {
                        GlideApplication.appContext.getString(R.string.waiting_for_message);
                        currentVideo.onSetCaption();
                        // while waiting for the message, pad the duration by 5 seconds
                        currentVideo.progress = endOfClipDuration + 5;
                        int elapsedTime = (int) (position * 100 / currentVideo.progress);
                        int delta = elapsedTime - currentVideo.getSeekBar().getProgress();

                        // on a small backward jump keep the same progress
                        if (-2 < delta && delta < 0) {
                            progress = currentVideo.getSeekBar().getProgress();
                        } else {
                            progress = elapsedTime;
                        }

                    } else if (endOfClipDuration > 0) {

                        // Past 0.3 s the position is pushed 0.3 s ahead, e.g. position 5 of 20 s
                        // gives 5.3 * 100 / 20 = 26, while position 0.2 gives 1.
                        if (position <= 0.3) {
                            progress = (int) (position * 100 / endOfClipDuration);
                        } else {
                            progress = (int) ((position + 0.3) * 100 / endOfClipDuration);
                        }
                    }
                }

                timeFormat.format(new Date((int) position * 1000L)).toString();
                currentVideo.onSetCaption();

                currentVideo.getSeekBar().setProgress(progress);

                // Autoplay shows the whole clip as received. When isPlayerActive is false the
                // method returns before the final post, so the 100 ms loop stops until play, event
                // 3, event 8 or onStopTrackingTouch posts it again.
                if (currentVideo.autoplay) {

                    currentVideo.getSeekBar().setSecondaryProgress(100);

                    if (!isPlayerActive()) {
                        return;
                    }

                } else {
                    // Without autoplay the secondary bar shows how much of the clip has been
                    // received.
                    double downloadedTime = player.getReceivedClipDuration();
                    if (downloadedTime > 0) {

                        // The same 5 second padding as the primary bar keeps both bars on one
                        // scale.
                        if (currentVideo.hasMessage() && !currentVideo.autoplay) {
                            // waiting for a new message: use the padded duration
                            endOfClipDuration += 5;
                        }

                        int downloadedProgress = (int) (downloadedTime * 100 / endOfClipDuration);

                        // Updates on any increase or on a drop of more than 3. E.g. with the bar
                        // at 50, a value of 48 is ignored while 46 is applied.
                        int delta = downloadedProgress - currentVideo.getSeekBar().getSecondaryProgress();

                        // filter out small variations in secondary progress
                        if (delta < -3 || delta > 0) {

                            secondaryProgress = downloadedProgress;
                            currentVideo.getSeekBar().setSecondaryProgress(secondaryProgress);

                        }
                    }
                }


            }

            // Reached also when the player, item or seek bar is missing, so polling continues
            // until one of the early returns stops it.
            GlideApplication.getMainHandler().postDelayed(this, 100);
        }
    };

    /**
     * UI side of the event handling; it acts only for the current player. The presence type is
     * read once before the switch so cases 4 and 6 can clear presence types 8 and 14.
     */
    static void handlePlayerEvent(final GlidePlayer player, final int event) {

        if (!player.isCurrentPlayer()) {
            return;
        }

        int presenceState = PresenceManager.getInstance().getPresenceType();

        switch (event) {

            // Shows the item's loading spinner.
            case 1:
            case 5: {

                if (player.currentVideo != null) {
                    player.currentVideo.startProgressBar();
                }
                break;
            }
            // Hides the spinner and tells the manager a video is playing, true only for a
            // VideoItem. With an open chat it sets presence 14 for an outgoing message or 8
            // otherwise, then restarts progressUpdater.
            case 3: {

                if (player.currentVideo == null) {
                    return;
                }

                player.currentVideo.hideProgressBar();

                GlidePlayerManager.getInstance()
                        .setVideoPlaying(player.currentVideo instanceof VideoItem, player.currentVideo.getVideoKey());
                if (VideoManager.getInstance().getWalkieTalkieFragment() != null && VideoManager.getInstance().getWalkieTalkieFragment().activeChat != null) {
                    if (player.currentVideo instanceof VideoItem) {
                        PresenceManager.getInstance()
                                .setPresence(player.currentVideo.getMessage().isOutgoing() ? 14
                                        : 8, VideoManager.getInstance().getWalkieTalkieFragment()
                                        .activeChat.getId());
                    }
                }

                // Removing before posting keeps a single update loop running.
                GlideApplication.getMainHandler().removeCallbacks(player.progressUpdater);
                GlideApplication.getMainHandler().post(player.progressUpdater);

                break;
            }

            // Clears the playing presence, tells VideoManager playback stopped and stops the
            // progress loop.
            case 4: {

                if (presenceState == 8 ||
                        presenceState == 14) {
                    PresenceManager.getInstance().setPresence(-1, null);
                }

                VideoManager.getInstance().onPlaybackStopped();

                GlideApplication.getMainHandler().removeCallbacks(player.progressUpdater);

                break;
            }
            // Clears the playing presence and tells the fragment playback completed; the progress
            // loop is stopped here only for autoplay items.
            case 6: {

                if (presenceState == 8 ||
                        presenceState == 14) {
                    PresenceManager.getInstance().setPresence(-1, null);
                }

                if (player.currentVideo != null && player.currentVideo.autoplay) {
                    GlideApplication.getMainHandler().removeCallbacks(player.progressUpdater);
                }

                if (VideoManager.getInstance().getWalkieTalkieFragment() != null) {
                    VideoManager.getInstance().getWalkieTalkieFragment().onPlaybackCompleted();
                }

                break;
            }

            // Shows the spinner unless the player is in one of states 3, 2, 6 or 16.
            case 7: {

                if (player.currentVideo != null && player.player.getPlayerState() != 3 &&
                        player.player.getPlayerState() != 2 &&
                        player.player.getPlayerState() != 6 &&
                        player.player.getPlayerState() != 16
                ) {
                    player.currentVideo.startProgressBar();
                }

                break;
            }

            // getSeekBar returns a ProgressBar, so the listener is attached only when it is really
            // a SeekBar; the progress loop is restarted either way.
            case 8: {

                if (player.currentVideo == null || player.currentVideo.getSeekBar() == null) {
                    break;
                }

                if (player.currentVideo.getSeekBar() instanceof SeekBar) {

                    SeekBar seekBar = (SeekBar) player.currentVideo.getSeekBar();
                    seekBar.setOnSeekBarChangeListener(player);

                }

                GlideApplication.getMainHandler().removeCallbacks(player.progressUpdater);
                GlideApplication.getMainHandler().post(player.progressUpdater);

                break;
            }
        }

        // Logs the event name when known, otherwise the raw code.
        Utils.log(LOG_TAG, new StringBuilder().append("state changed to ")
                .append((GlidePlayerManager.eventNames.get(event) == null) ? event : GlidePlayerManager.eventNames.get(event)).toString(), 2);
    }

    /**
     * Shows a 3500 ms snackbar and logs it with the item's identifier; it does nothing for a
     * background player or without a root view.
     */
    private void showMessage(BasicVideoItem vidItem, final String message) {

        if (!isCurrentPlayer()) {
            return;
        }

        if (VideoManager.getInstance().getRootView() == null) {
            return;
        }

        Snackbar
                .makeWithText(VideoManager.getInstance().getRootView(), message, 3500L)
                .show();

        StringBuilder logMsg = new StringBuilder().append(message);
        logMsg.append(" video url = ").append((vidItem == null) ? "" : vidItem.getVideoIdentifier());

        Utils.log(LOG_TAG, logMsg.toString(), Log.INFO);
    }

    /**
     * Needs a non-null currentVideo. In state 0 the item's token is handed to the SDK with its
     * stream type over TCP, and a false result yields null. In any other state the token step is
     * skipped and the view is returned directly.
     */
    private View preparePlayerView() {

        boolean resumeAllowed = true;

        if (player.getPlayerState() == 0) {

            SystemInfo.checkDeviceState();
            resumeAllowed = player.setMsgToken(currentVideo.getVideoIdentifier(), getStreamType(),
                    MFAPlayer.StreamSource.StreamSource_TCP, false, false, false, false);

        }

        return (resumeAllowed) ? player.getPlayerView(currentVideo.getVideoIdentifier()) : null;
    }

    /**
     * LIVE when the item has a message, otherwise STORED; an archived message overrides this with
     * ARCHIVED and, if not archived, an old one with OLD.
     */
    private MFAPlayer.StreamType getStreamType() {
        BasicVideoItem vidItem = currentVideo;

        MFAPlayer.StreamType streamType = vidItem.hasMessage() ?
                MFAPlayer.StreamType.LIVE : MFAPlayer.StreamType.STORED;

        GlideMessage message = vidItem.getMessage();
        if (message != null) {
            if (message.isArchived()) {
                streamType = MFAPlayer.StreamType.ARCHIVED;
            } else if (message.isOld()) {
                streamType = MFAPlayer.StreamType.OLD;
            }
        }

        return streamType;
    }

    /**
     * Identity comparison with the manager's current player; it is what decides whether this
     * instance drives the UI or is treated as a background player.
     */
    final boolean isCurrentPlayer() {
        return (this == GlidePlayerManager.getInstance().getCurrentPlayer());
    }

    /**
     * State 6 is also the state play() checks to skip preparing the view again.
     */
    public boolean isPlaying() {

        return (this.player != null && this.currentVideo != null && this.player.getPlayerState() ==
                6);
    }

    public boolean isPaused() {
        return (player != null) && (player.getPlayerState() == 5);
    }

    /**
     * True only when event 2 was seen at least `time` ms ago and event 5 was seen no earlier than
     * the latest 16 and 3. E.g. 2 at 0, 3 at 800, 5 at 1000, now 3500 with time 3000: 3500 >= 3000
     * and 1000 >= 800, so true; with 3 at 1200 it is false.
     */
    protected boolean isStalledFor(int time) {
        long times = eventTimestamps.get(2, (long) -1);

        if (times == -1) {
            return false;
        }

        long now = System.currentTimeMillis();
        long delta = now - times;

        if (delta < time) {
            return false;
        }

        times = eventTimestamps.get(5, (long) -1);
        if (times == -1) {
            return false;
        }

        // Missing 16 or 3 default to 0 and so never block the result.
        long times2 = eventTimestamps.get(16, (long) 0);
        if (times < times2) {
            return false;
        }
        times2 = eventTimestamps.get(3, (long) 0);
        if (times < times2) {
            return false;
        }

        return true;
    }

    /**
     * Connected when the latest 103 is later than the latest 104; with neither seen both are 0 and
     * the result is false.
     */
    public boolean isPlayerConnected() {
        long timeConnected = eventTimestamps.get(103, (long) 0);
        long timeDisconnected = eventTimestamps.get(104, (long) 0);
        Utils.log(LOG_TAG, "isPlayerConnected()  timeConnected = " + timeConnected + ", timeDisconnected = "
                + timeDisconnected, 5);
        if (timeConnected < 0) {
            return false;
        }
        return timeConnected > timeDisconnected;
    }

    /**
     * Active means one of states 3, 2, 1 or 5 with a video bound; state 6 is not included.
     */
    public boolean isPlayerActive() {
        if (player == null) {
            return false;
        }
        if (currentVideo == null) {
            return false;
        }
        return (player.getPlayerState() == 3 ||
                player.getPlayerState() == 2 ||
                player.getPlayerState() == 1 ||
                player.getPlayerState() == 5
        );
    }

    public boolean isFullScreen() {
        return (this.currentVideo != null && this.currentVideo.isVideo());

    }

    /**
     * Seeks only on user changes, at most once per 400 ms. E.g. a 40 s clip at progress 25 gives
     * 10 s, so seekTo(10000).
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        if (!isCurrentPlayer()) {
            return;
        }

        if (!fromUser) {
            return;
        }

        long currTime = System.currentTimeMillis();
        if (currTime - this.lastSeekTime <= 400) {
            return;
        }

        if (this.player == null) {
            Utils.log(LOG_TAG, "onProgressChanged() - Player was nullified - nothing to do here ", 3);
            return;
        }

        // Set only after the throttle and null checks pass, so rejected calls do not push the
        // window forward.
        lastSeekTime = currTime;

        double totalTime = player.getVideoClipDuration(); // total time in seconds
        double seekedPos = totalTime * progress / 100.0;
        double newPos = seekedPos * 1000.0;

        player.seekTo((int) newPos);

    }

    /**
     * Stops pending updates; the flag also covers posts made later by events 3 or 8 during the
     * drag.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

        if (!isCurrentPlayer()) {
            return;
        }

        GlideApplication.getMainHandler().removeCallbacks(this.progressUpdater);
        this.isTrackingTouch = true;
    }

    /**
     * Performs the final seek in whole seconds, e.g. a 37 s clip at 50 gives 18.5 s, truncated to
     * 18000. After a successful seek the bar is set from the real position, then the update loop
     * is restarted.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        if (!isCurrentPlayer()) {
            return;
        }

        isTrackingTouch = false;

        if (this.player != null && currentVideo != null && currentVideo.getSeekBar() != null) {

            double totalTime = player.getVideoClipDuration(); // total time in seconds

            if (totalTime > 0) {
                double percent = seekBar.getProgress();
                double seekedPos = totalTime / 100.0 * percent;
                int newPos = ((int) seekedPos) * 1000;

                if (player.seekTo(newPos)) {

                    int progress = (int) (100 * player.getCurrentPosition() / totalTime);
                    currentVideo.getSeekBar().setProgress(progress);
                }
            }

            GlideApplication.getMainHandler().post(this.progressUpdater);
        }
    }

    /**
     * Error 4 when event 106 was seen and almost nothing was received (under 0.01); otherwise
     * error 1 when stalled for 3 s or in state 2. In both cases the pending buffer check is
     * cancelled first.
     */
    protected void handleBufferTimeout() {

        if (!isCurrentPlayer()) {
            return;
        }

        if (currentVideo != null) {

            long timeouts = eventTimestamps.get(106, (long) 0);
            if (timeouts > 0 && player.getReceivedClipDuration() < 0.01) {
                mainHandler.removeCallbacks(bufferCheckTask);
                currentVideo.onPlaybackError(4);

            } else if (isStalledFor(3000) || (player.getPlayerState() == 2)) {
                //3 seconds buffering
                mainHandler.removeCallbacks(bufferCheckTask);
                currentVideo.onPlaybackError(1);
            }
        }
    }

    /**
     * Posted 3 s after preparePreviewView and again on each buffering start to decide which
     * playback error, if any, to raise. Non-current players, non-VideoItem items, states 16 and 3,
     * and looping items are skipped.
     */
    protected Runnable bufferCheckTask = new Runnable() {
        @Override
        public void run() {

            if (!isCurrentPlayer()) {
                return;
            }

            if (currentVideo == null || !(currentVideo instanceof VideoItem)) {
                return;
            }

            if (player.getPlayerState() == 16
                    || player.getPlayerState() == 3) {
                return;
            }

            if (currentVideo.isLooping()) {
                return;
            }

            if (isPlayerConnected()) {


                // Slot 114 holds the clip duration stored by event 114; if the duration has not
                // changed since, error 7 is raised. The double is compared exactly with the
                // truncated long, so 12.0 against 12 matches while 12.5 never does.
                long playerError = eventTimestamps.get(114, (long) 0);

                if (playerError > 0 && player.getVideoClipDuration() == eventTimestamps.get(
                        114, (long) 0).longValue()) {

                    currentVideo.onPlaybackError(7);
                    GlidePlayerManager.getInstance().setVideoPlaying(false, null);

                    return;
                }

                long buffError = eventTimestamps.get(105, (long) 0);

                // Connected, but event 105 was seen: error 1.
                if (buffError > 0) {
                    //the player was connected - but timeout was reached
                    currentVideo.onPlaybackError(1);
                } else {

                    // Items that carry a message get no further error from this branch.
                    if (!currentVideo.hasMessage()) {
                        long timeouts = eventTimestamps.get(106, (long) 0);
                        if (timeouts > 0) {
                            handleBufferTimeout();
                        } else {
                            currentVideo.onPlaybackError(2);
                        }

                    }
                }
            } else {

                // Not connected: event 106 leads to handleBufferTimeout, otherwise error 2.
                long timeouts = eventTimestamps.get(106, (long) 0);

                if (timeouts > 0) {
                    handleBufferTimeout();
                } else {
                    currentVideo.onPlaybackError(2);
                }
            }
        }
    };

    /**
     * Gets the SDK view for the current video, falling back to the item's own view. With neither,
     * it shows a failure message and reports it, releases the player and returns null. On success
     * it schedules the buffer check, installs the click handler and tags the view.
     */
    protected View preparePreviewView() {

        if (!isCurrentPlayer()) {
            return null;
        }

        View playView = preparePlayerView();

        if (playView == null) {
            if (currentVideo == null || currentVideo.getView() == null) {

                if (currentVideo != null && !TextUtils.isEmpty(currentVideo.getVideoIdentifier())) {
                    // Picks the message: another active player for the same identifier leads to
                    // the wear device message, anything else to the generic failure.
                    if (RenlarioSDK.getInstance().isPlayerActive(currentVideo.getVideoIdentifier())) {

                        String msg = GlideApplication.appContext.getString(R.string.wear_device_playing_video);
                        showMessage(currentVideo, msg);

                        AppInfo.reportDevInfoWithLogs(GlideApplication.appContext,
                                "failed to get preview for video - video is already being played on wear device",
                                true, null,
                                currentVideo.toString());
                    } else {
                        String msg = GlideApplication.appContext.getString(R.string.failed_to_get_preview);
                        showMessage(currentVideo, msg);

                        AppInfo.reportDevInfoWithLogs(GlideApplication.appContext, "failed to get preview for video", true, null,
                                currentVideo.toString());
                    }
                }

                // The player is released even when no message was shown because the identifier was
                // empty.
                release();

                return null;

            } else {
                playView = currentVideo.getView();
            }
        }

        mainHandler.postDelayed(bufferCheckTask, 3000); //check for buffer issue after 3 seconds.

        // Clicks act only on a VideoItem, at most once per second; each accepted click points the
        // item at the fragment's full screen container and changes its visibility.
        playView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (currentVideo == null || !(currentVideo instanceof VideoItem)) {
                    return;
                }

                VideoItem mBasicVideoItem = (VideoItem) currentVideo;

                if (GlidePlayer.this.lastClickTime != 0 &&
                        System.currentTimeMillis() - GlidePlayer.this.lastClickTime < 1000) {
                    // clicks are allowed once a second
                    return;
                }

                boolean isVideo = mBasicVideoItem.isVideo();

                WalkieTalkieFragment vidFrag = VideoManager.getInstance().getWalkieTalkieFragment();
                if (vidFrag != null) {
                    mBasicVideoItem.setPlayerContainer(vidFrag.getFullScreenContainer());
                }

                mBasicVideoItem.onVisibilityChanged(!isVideo);
                GlidePlayer.this.lastClickTime = System.currentTimeMillis();
            }
        });

        // Uses the same tag as the audio thumbnail view built in case 112.
        playView.setTag("incoming_view");

        return playView;
    }

    /**
     * Invalidates the item's view only for the current player.
     */
    public void refreshVideo() {

        if (!isCurrentPlayer()) {
            return;
        }

        if (currentVideo != null) {
            currentVideo.invalidateView();
        }
    }

    /**
     * Positions the sender name, time, seek bar, play button and time label around the video's
     * letterbox margin. It does nothing unless this is the current player showing a VideoItem
     * video with a message and a fragment.
     */
    public void layoutOverlays() {

        if (!isCurrentPlayer()) {
            return;
        }

        if (currentVideo == null) {
            return;
        }

        if (!currentVideo.isVideo()) {
            return;
        }

        if (currentVideo instanceof VideoItem == false) {
            return;
        }

        if (currentVideo.getMessage() == null) {
            return;
        }

        if (VideoManager.getInstance().getWalkieTalkieFragment() == null) {
            return;
        }

        final BasicVideoItem data = currentVideo;
        VideoItem mBasicVideoItem = (VideoItem) data;

        TextView textView = (TextView) VideoManager.getInstance().getWalkieTalkieFragment().getContentView().findViewById(R.id.photo_time);
        TextView txtViewTime = (TextView) VideoManager.getInstance().getWalkieTalkieFragment().getContentView().findViewById(R.id.photo_time2);
        View progress = VideoManager.getInstance().getWalkieTalkieFragment().getContentView().findViewById(R.id.progress);

        int[] screen = Utils.getScreenSize();
        int width = screen[0];
        int height = screen[1];

        // E.g. a 1080x1920 screen with aspect ratio 2.0 gives realHeight 960 and margin (1080 -
        // 960) / 2 = 60; with 1.6 it gives 1200 and the margin clamps to 0.
        int realHeight = (int) (height / mBasicVideoItem.getAspectRatio());
        int margin = (int) Math.max((width - realHeight) / 2, 0);

        // The name label sits above the margin by the controller bottom margin plus 5 dp,
        // subtracted twice.
        int marginTop = (int) (margin - GlideApplication.appContext.getResources().getDimensionPixelSize(R.dimen.controller_bottom_margin) -
                Utils.dpToPx(5.0F)) - Utils.dpToPxInt(5);

        RelativeLayout.LayoutParams layoutParamsTV = (RelativeLayout.LayoutParams) textView.getLayoutParams();
        // Without a margin the label keeps its current top margin.
        if (margin > 0) {
            layoutParamsTV.setMargins(layoutParamsTV.leftMargin, marginTop, layoutParamsTV.rightMargin, layoutParamsTV.bottomMargin);
        }
        textView.setText(Diablo1DatabaseHelper.getInstance().getContactById(mBasicVideoItem.message.getSenderId()).getFullName(GlideApplication.appContext));

        textView.setVisibility(View.VISIBLE);
        textView.bringToFront();

        long time = mBasicVideoItem.message.getCreatedTime();

        // Near the end of a message still in progress a spinner takes the place of the timestamp.
        if (currentVideo.isNearEnd() && currentVideo.getMessage().isInProgress()) {
            progress.setVisibility(View.VISIBLE);
            txtViewTime.setVisibility(View.GONE);
        } else {
            progress.setVisibility(View.GONE);
            txtViewTime.setText(GlideTimeFormatter.formatTime(time));
            txtViewTime.setVisibility(View.VISIBLE);
            txtViewTime.bringToFront();
        }

        final ProgressBar seekBar = currentVideo.getSeekBar();
        // A height of 0 means the seek bar has not been laid out yet, so the layout waits for the
        // next global layout pass.
        if (seekBar.getHeight() != 0) {

            int bottomMargin = margin;
            int leftMargin = -Utils.dpToPxInt(10);
            int rightMargin = Utils.dpToPxInt(2);

            RelativeLayout.LayoutParams layoutParamsSb = (RelativeLayout.LayoutParams) currentVideo.getSeekBar().getLayoutParams();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) currentVideo.getPlayPauseButton().getLayoutParams();

            int pb_h = currentVideo.getPlayPauseButton().getHeight() / 2;
            int sb_h = currentVideo.getSeekBar().getHeight() / 2;

            RelativeLayout.LayoutParams timeLeftLayoutParams = (RelativeLayout.LayoutParams) currentVideo.getTextView().getLayoutParams();

            // E.g. seek bar 40 px (sb_h 20), button 80 px (pb_h 40): with margin 30 the bar gets
            // bottom 30 + 40 - 20 = 50 and the button 30; with margin 60 the bar gets 0 and the
            // button 60 - 80 = -20.
            if (bottomMargin < currentVideo.getSeekBar().getHeight()) {
                layoutParamsSb.setMargins(leftMargin, 0, rightMargin, bottomMargin + pb_h - sb_h);
                params.setMargins(0, 0, 0, bottomMargin);
            } else {
                layoutParamsSb.setMargins(leftMargin, 0, rightMargin, bottomMargin - pb_h - sb_h);
                params.setMargins(0, 0, 0, bottomMargin - currentVideo.getPlayPauseButton()
                        .getHeight());
            }

            int playTimerMargin = Utils.dpToPxInt(16);
            // The time label goes 16 dp from the left and 16 dp below the margin at the top.
            timeLeftLayoutParams.setMargins(playTimerMargin, bottomMargin + playTimerMargin, 0, 0);

            currentVideo.getSeekBar().setLayoutParams(layoutParamsSb);
            currentVideo.getPlayPauseButton().setLayoutParams(params);
            currentVideo.getTextView().setLayoutParams(timeLeftLayoutParams);

            currentVideo.getSeekBar().bringToFront();
            currentVideo.getPlayPauseButton().bringToFront();
            currentVideo.getTextView().bringToFront();

        } else {

            seekBar.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @SuppressLint("NewApi")
                        @Override
                        public void onGlobalLayout() {

                            // Removed before calling layoutOverlays again so the listener runs
                            // once per deferral.
                            seekBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            layoutOverlays();
                        }
                    });

        }
    }

    /**
     * Must run on the main thread. A null video releases the player; a visible item while offline
     * gets error 6. Otherwise it prepares and attaches the view when not already in state 6,
     * starts playback, and on failure schedules cleanup.
     */
    public void play() {

        if (!Looper.getMainLooper().equals(Looper.myLooper())) {
            throw new RuntimeException("GlidePlayer - play() - has been called from non Ui thread...");
        }

        if (currentVideo == null) {
            release();
            return;
        }

        if (!currentVideo.hidden && Utils.isOffline()) {
            currentVideo.onPlaybackError(6);
            GlidePlayerManager.getInstance().setVideoPlaying(false, null);
            return;
        }

        try {

            Utils.log(LOG_TAG, "start to play message : " + currentVideo.getVideoIdentifier(), 2);

            // In state 6 the view and progress loop are already set up, so only play() is called
            // again.
            if (player.getPlayerState() != 6) {

                // A null result means preparePreviewView already reported and released, so nothing
                // more is done.
                View previewView = preparePreviewView();
                if (previewView == null) {
                    return;
                }

                GlidePlayerManager.getInstance().saveLastPlayedVideoKey(currentVideo.getVideoKey());


                currentVideo.attachView(previewView);

                GlideApplication.getMainHandler().removeCallbacks(progressUpdater);
                GlideApplication.getMainHandler().post(progressUpdater);
            }

            // play() clears the timestamp mark, while resumeDownload sets it to 10000.
            player.setNotifyOnTimeStampMark_ms(0);

            boolean played = player.play();

            // The manager is told playback started whether or not play() succeeded.
            GlidePlayerManager.getInstance().onPlayStarted(currentVideo.getVideoIdentifier());

            if (!played) {

                final BasicVideoItem vidData = currentVideo;

                // The map removal and reset run later on the main handler, and only reset if the
                // same video is still bound.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (vidData != null) {
                            RenlarioSDK.getInstance().removePlayerFromMap(vidData.getVideoIdentifier(), player);

                            //reset only if we did not start a new video while player is still under cleanup.
                            if (vidData == currentVideo) {
                                currentVideo.stop();
                                currentVideo = null;
                            }
                        }
                    }
                });

            } else {

                // Read by event 3 to log how long loading took.
                loadStartTime = System.currentTimeMillis();

                if (currentVideo instanceof VideoItem) {
                    GlidePlayerManager.getInstance().setVideoPlaying(true, currentVideo.getVideoKey());
                }

                try {

                    if (currentVideo instanceof VideoItem && currentVideo.getMessage() != null) {

                        // A new stats object is made only when there is none, it has no message,
                        // or the message id differs.
                        if (playerStats == null || playerStats.getMessage() == null ||
                                !currentVideo.getMessage().getMessageId().equals(playerStats.getMessage().getMessageId())) {

                            playerStats = new GlidePlayerManager.FlixSdkPlayerStats(currentVideo.getMessage());
                        }
                    }

                } catch (Exception e) {
                    Utils.log(LOG_TAG, "FlixSdkPlayerStats encountered an exception: " + Log.getStackTraceString(e), Log.WARN);
                }
            }

        } catch (Exception e) {
            StringHelper.appendExceptionAndLog(e, new StringBuilder().append("play video encounter error\n"), LOG_TAG, 4);
            AppInfo
                    .reportDevInfoWithLogs(GlideApplication.appContext, "player crashed", true, null, Log.getStackTraceString(e));
        }
    }


    /**
     * Stops a non-idle player; an idle one with a video schedules releaseVideoLater instead. The
     * SDK engine is then destroyed and player nulled, so this instance cannot play again.
     */
    public void release() {

        if (player != null && player.getPlayerState() != 0) {
            player.stop();
        } else {
            if (this.currentVideo != null) {
                releaseVideoLater();
            }
        }

        if (player != null) {
            player.destroyPlayerEngine();
        }

        player = null;
    }


    /**
     * Prefetches without showing: it does nothing when the player is gone or the item's stream
     * type differs from the one the player already has. Then it prepares the view and token and
     * sets the timestamp mark.
     */
    public void resumeDownload() {

        if (player == null) {
            Utils.log(LOG_TAG, "resumeDownload() - mPlayer is NULL ! - ???? how could it be ??? ", 3);
            return;
        }

        if (isStreamTypeChanged()) {
            Utils.log(LOG_TAG, "resumeDownload() - Stream Type Changed - we will not continue with the pre-fetch ", 3);
            return;
        }

        View view = preparePlayerView();

        if (view != null && player.prepare()) {
            player.setNotifyOnTimeStampMark_ms(10000);
        }
    }


    public void setScalingMode(final int scalingMode) {

        if (player != null) {
            player.setScalingMode(scalingMode);
            Utils.log(LOG_TAG, "setScalingMode() mode = " + scalingMode, 2);
        }

    }

    /**
     * The argument must be non-null. Stamping the start time and clearing eventTimestamps makes
     * every later check see only events for this video.
     */
    public void setCurrentVideo(BasicVideoItem mCurrentVideo) {
        this.currentVideo = mCurrentVideo;
        mCurrentVideo.startTime = SystemInfo.getCurrentTime();
        eventTimestamps.clear();
    }


    /**
     * Runs on the main handler; the video is cleared only if it is still the one captured here,
     * but the manager is notified whenever this is the current player.
     */
    public void releaseVideoLater() {

        final BasicVideoItem video = currentVideo;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                if (video == currentVideo) {
                    clearCurrentVideo();
                }

                if (isCurrentPlayer()) {
                    GlidePlayerManager.getInstance().onPlayerFinished();
                }
            }
        });
    }

    /**
     * The field is cleared before stop() is called, so anything reached from stop() already sees
     * no current video.
     */
    public void clearCurrentVideo() {

        if (currentVideo != null) {

            BasicVideoItem vid = currentVideo;

            currentVideo = null;

            vid.stop();

        }
    }

    /**
     * Stops the SDK player but keeps it and the bound video, unlike stopAndCleanBgDownload.
     */
    public void pauseDownload() {

        if (player != null) {
            player.stop();
        } else {
            Utils.log(LOG_TAG, "pauseDownload()  mPlayer is NULL !", 3);
        }
    }

    /**
     * A released player reports 0, the same state isIdle treats as idle.
     */
    public int getPlayerState() {
        if (player == null) {
            return 0;
        }
        return player.getPlayerState();
    }

    public BasicVideoItem getCurrentVideo() {
        return currentVideo;
    }

    public String getVideoToken() {
        return currentVideo != null ? currentVideo.getVideoIdentifier() : null;
    }

    interface OnInitializationFinish {
    }

    /**
     * Computed once from the video token and cached while non-empty.
     */
    public String getSessionId() {
        if (TextUtils.isEmpty(sessionId)) {
            if (currentVideo != null && !TextUtils.isEmpty(currentVideo.getVideoIdentifier())) {
                sessionId = MFAPlayer.extractSessionIdFromVideoToken(currentVideo.getVideoIdentifier());
            }
        }
        return sessionId;
    }

    public GlideMessage getCurrentMessage() {
        return currentVideo != null ? currentVideo.getMessage() : null;
    }

    /**
     * Never true for an idle or released player; otherwise compares the item's stream type with
     * the one the player holds.
     */
    public boolean isStreamTypeChanged() {
        if (getPlayerState() == 0) {
            return false;
        }
        return !getStreamType().equals(player.getStreamType());
    }

    /**
     * Stops only outside states 0 and 4, the states isIdle counts as idle.
     */
    public void stopIfPlaying() {

        if (this.player != null && this.player.getPlayerState() != 0 &&
                this.player.getPlayerState() != 4) {
            player.stop();
        }
    }

    public boolean isIdle() {

        return (player == null || player.getPlayerState() == 0
                || player.getPlayerState() == 4);
    }

    /**
     * Returns false when the token is empty or the message is for another video. Tokens count as
     * unchanged when their first three ';' fields match, e.g. "a;b;c;d" and "a;b;c;e"; "a;b" has
     * fewer than three fields and counts as changed.
     */
    public boolean onMessageUpdated(GlideMessage message) {

        String videoToken = message.getVideoToken();

        if (TextUtils.isEmpty(videoToken)) {
            return false;
        }

        if (this.currentVideo == null || this.currentVideo.getMessage() == null ||
                !this.currentVideo.getVideoKey().equals(message.getMessageId())) {
            return false;
        }

        String oldToken = this.currentVideo.getVideoIdentifier();

        boolean tokenChanged = false;

        String[] tokenParts = (oldToken == null) ? new String[0] : oldToken.split(";");
        String[] tokenParts2 = videoToken.split(";");

        if (tokenParts.length < 3 || tokenParts2.length < 3) {
            tokenChanged = true;
        } else {
            for (int i = 0; i < 3; i++) {
                if (!tokenParts[i].equals(tokenParts2[i])) {
                    tokenChanged = true;
                    break;
                }
            }
        }


        // Captured before stopIfPlaying so the later branch knows whether playback was running
        // before the stop.
        boolean isPlaying = this.player.getPlayerState() == 6;

        // With an inactive, non-playing player or an unchanged token, only the stored token is
        // updated.
        if ((!isPlayerActive() && !isPlaying) || !tokenChanged) {


            if (this.currentVideo.getMessage() != null) {
                this.currentVideo.getMessage().setVideoToken(videoToken);
            }

            return true;
        }

        stopIfPlaying();

        if (this.currentVideo.getMessage() != null) {
            this.currentVideo.getMessage().setVideoToken(videoToken);
        }

        // The item is made visible so that play() is not treated as a hidden item.
        this.currentVideo.hidden = false;

        if (!isPlaying && isCurrentPlayer()) {

            final BasicVideoItem video = this.currentVideo;

            if (video.getVideoIdentifier() == null) {
                return true;
            }

            // Plays again when the same key is in state 6, or rebinds and plays when the player
            // reached state 4.
            if (this.currentVideo != null && !TextUtils.isEmpty(this.currentVideo.getVideoKey())
                    && this.player.getPlayerState() == 6
                    && this.currentVideo.getVideoKey().equals(video.getVideoKey())) {

                play();
            } else if (this.currentVideo == null || this.player.getPlayerState() ==
                    4) {

                setCurrentVideo(video);
                play();
            }
        }

        return true;
    }

    /**
     * Pauses only when the given item has the same identifier as the bound one and the player is
     * not in state 4 or 1; the SDK's pause result is returned.
     */
    public boolean pauseVideo(BasicVideoItem video) {

        if (currentVideo == null) {
            return false;
        }

        if (player == null || player.getPlayerState() == 4 ||
                player.getPlayerState() == 1) {

            return false;
        }

        if (video.getVideoIdentifier().equals(currentVideo.getVideoIdentifier())) {
            return this.player.pause();
        }

        return false;
    }

    /**
     * Stops, destroys and unregisters the SDK player and drops it, but unlike release it leaves
     * currentVideo as is.
     */
    public void stopAndCleanBgDownload() {

        if (player != null) {

            player.stop();
            player.destroyPlayerEngine();
            RenlarioSDK.getInstance().removePlayerFromMap(getVideoToken(), player);
            player = null;
        } else {
            Utils.log(LOG_TAG, "stopAndCleanBgDownload()  mPlayer is NULL !", 3);
        }
    }
}
