/*
 * Eager singleton that holds the chat screen's activity and walkie-talkie fragment and shares them
 * with its inner helpers, which read that state through the outer instance at call time. Recorder
 * starts and stops SDK recordings and stores the pending LOCAL message. ImageSender stores and
 * uploads pictures. SessionController and PreviewController pass view-finder changes to the
 * fragment, PlaybackManager and VideoSession track what plays, and EventDispatcher fans SDK clip
 * events out to registered broadcast listeners. With no chat registered, starts return false and
 * screen updates are skipped.
 */
package com.ixbeto.glideapp.managers;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.ixbeto.glideapp.BroadcastActivity;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.S3Uploader;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.fragments.WalkieTalkieFragment;
import com.ixbeto.glideapp.interfaces.BroadcasterListener;
import com.ixbeto.glideapp.interfaces.IVideoManager;
import com.ixbeto.glideapp.interfaces.VideoMessageSenderInterface;
import com.ixbeto.glideapp.model.BasicVideoItem;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.ThreadInfo;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import renlario.client.RenlarioSDK;
import renlario.client.application.RecordingManager;
import renlario.client.protocol.responsecontainers.ResponseObject_ClipDetails;
import renlario.client.protocol.responsecontainers.ResponseObject_UploadStatus;

/**
 * The hub between the chat screen (BroadcastActivity with its WalkieTalkieFragment), the recorder
 * of the video SDK and the message players (GlidePlayerManager). The chat screen registers itself
 * here while it is shown.
 */
public class VideoManager implements IVideoManager {

    private static final String TAG = "VideoManager";

    private static final VideoManager instance = new VideoManager();

    /**
     * Null while no chat is shown; Recorder.start and ImageSender.sendImage then refuse and return
     * false.
     */
    private BroadcastActivity broadcastActivity = null;
    private WalkieTalkieFragment walkieTalkieFragment = null;
    private ImagePreviewListener imagePreviewListener = null;
    /**
     * Kept non-null by setCurrentlyPlaying and onPlaybackStopped; empty means no clip key is
     * playing.
     */
    private String currentlyPlaying = "";
    /**
     * Set by openBroadcastPreview; while true, a call without restart is skipped.
     */
    private boolean broadcastPreviewOpen = false;

    private final Recorder recorder = new Recorder();
    private final SessionController sessionController = new SessionController();
    private final PreviewController previewController = new PreviewController();
    private final PlaybackManager playbackManager = new PlaybackManager();
    private final VideoSession videoSession = new VideoSession();
    private final ImageSender imageSender = new ImageSender();
    private final EventDispatcher listener = new EventDispatcher();
    /**
     * Copy-on-write, so the loops in openBroadcastPreview and dispatchEvent walk a snapshot, and a
     * listener may add or remove itself during a callback without a
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<BroadcasterListener> broadcasterListeners = new CopyOnWriteArrayList<>();

    private VideoManager() {
    }

    public static VideoManager getInstance() {
        return instance;
    }

    // ---- the chat screen

    public void setBroadcastActivity(BroadcastActivity activity) {
        broadcastActivity = activity;
    }

    public BroadcastActivity getBroadcastActivity() {
        return broadcastActivity;
    }

    public void setWalkieTalkieFragment(WalkieTalkieFragment fragment) {
        // Any different fragment, null included, resets the expand flag, so shouldReportExpand
        // gives true once more in the next chat; setting the same fragment again keeps the flag.
        if (fragment != walkieTalkieFragment) {
            sessionController.expandReported = false;
        }
        walkieTalkieFragment = fragment;
    }

    public WalkieTalkieFragment getWalkieTalkieFragment() {
        return walkieTalkieFragment;
    }

    /**
     * The chat screen's root view, for snackbars; null while no chat is shown.
     */
    public View getRootView() {
        return broadcastActivity == null ? null : broadcastActivity.getRootViewGroup();
    }

    // ---- playback

    public GlidePlayerManager getPlayerManager() {
        return GlidePlayerManager.getInstance();
    }

    /**
     * The player of the clip on screen (made when there is none yet).
     */
    public GlidePlayer getPlayer() {
        return GlidePlayerManager.getInstance().getPlayer();
    }

    public void play(BasicVideoItem item) {
        if (item == null) {
            return;
        }
        // Runs before playback starts, so a message waiting to be opened is no longer pending once
        // its own clip is asked to play.
        playbackManager.onPlayRequested(item.getVideoKey());
        GlidePlayerManager.getInstance().play(item);
    }

    public void setCurrentlyPlaying(String videoKey) {
        // Null is stored as "" so the field stays non-null.
        currentlyPlaying = videoKey == null ? "" : videoKey;
    }

    /**
     * The clip that stopped no longer plays; the chat list shows it stopped.
     */
    public void onPlaybackStopped() {
        currentlyPlaying = "";
        if (walkieTalkieFragment != null) {
            walkieTalkieFragment.refreshPlayerState();
        }
    }

    public PlaybackManager getPlaybackManager() {
        return playbackManager;
    }

    public VideoSession getVideoSession() {
        return videoSession;
    }

    // ---- recording

    public Recorder getRecorder() {
        return recorder;
    }

    public SessionController getSessionController() {
        return sessionController;
    }

    public PreviewController getPreviewController() {
        return previewController;
    }

    // ---- pictures

    public void setImagePreviewListener(ImagePreviewListener imagePreviewListener) {
        this.imagePreviewListener = imagePreviewListener;
    }

    public ImagePreviewListener getImagePreviewListener() {
        return imagePreviewListener;
    }

    public ImageSender getImageSender() {
        return imageSender;
    }

    // ---- broadcast (shoutout)

    public void addListener(BroadcasterListener broadcasterListener) {
        // Null and duplicates are ignored, so each listener hears each event once.
        if (broadcasterListener != null && !broadcasterListeners.contains(broadcasterListener)) {
            broadcasterListeners.add(broadcasterListener);
        }
    }

    public void removeListener(BroadcasterListener broadcasterListener) {
        broadcasterListeners.remove(broadcasterListener);
    }

    /**
     * Hands the video SDK's clip events on to the registered broadcast screens.
     */
    public EventDispatcher getListener() {
        return listener;
    }

    public boolean isBroadcastPreviewOpen() {
        return broadcastPreviewOpen;
    }

    /**
     * Opens the camera preview of a broadcast; the broadcast screens are told they are in preview
     * (broadcaster state 1).
     *
     * @param restart open it again even when it is open already
     */
    public void openBroadcastPreview(boolean restart) {
        if (broadcastPreviewOpen && !restart) {
            return;
        }
        broadcastPreviewOpen = true;
        // Only listeners that are also VideoMessageSenderInterface get state 1; others stay
        // registered but are skipped. For example, with restart true an already open preview sends
        // state 1 again.
        for (BroadcasterListener broadcasterListener : broadcasterListeners) {
            if (broadcasterListener instanceof VideoMessageSenderInterface) {
                ((VideoMessageSenderInterface) broadcasterListener).onBroadcasterState(1);
            }
        }
    }

    public interface ImagePreviewListener {
        void onImageDismissed();
    }

    /**
     * Passes the SDK's clip events to the broadcast screens: upload progress (112) and the details
     * of a recorded clip.
     */
    public class EventDispatcher {
        public void dispatchEvent(int type, Object data) {
            for (BroadcasterListener broadcasterListener : broadcasterListeners) {
                if (!(broadcasterListener instanceof VideoMessageSenderInterface)) {
                    continue;
                }
                VideoMessageSenderInterface sender = (VideoMessageSenderInterface) broadcasterListener;
                // Type 112 with upload-status data gives the clip's upload percent; clip-details
                // data goes on whatever the type; every other pairing is dropped.
                if (type == 112 && data instanceof ResponseObject_UploadStatus) {
                    sender.onUploadProgress(((ResponseObject_UploadStatus) data).mCurrClipPercentUploaded);
                } else if (data instanceof ResponseObject_ClipDetails) {
                    sender.onClipDetailsReceived((ResponseObject_ClipDetails) data);
                }
            }
        }
    }

    /**
     * The video SDK's recorder, as the chat screen sees it: state 0 idle, 1 a recorded clip is
     * prepared (not sent yet), 2 recording.
     */
    public class Recorder {

        public boolean isRecording() {
            return RecordingManager.getInstance().isRecording();
        }

        public int getState() {
            // Recording is checked first, so 2 wins even when a prepared clip also exists.
            if (isRecording()) {
                return 2;
            }
            // Preview-provider state 206 maps to 1; any other value maps to 0.
            return GlideApplication.getPreviewProvider().getRecorderState() == 206 ? 1 : 0;
        }

        /**
         * Starts recording a message of this kind (VIDEO or AUDIO) in the chat on screen: the SDK
         * starts a clip, and the message waits in the chat (LOCAL, with the clip's uid) until its
         * upload starts, when RenlarioSDKManager sends it with the clip's media token. False when
         * nothing could start.
         */
        public boolean start(RenlarioSDK.SessionType type) {
            ThreadInfo threadInfo = broadcastActivity == null ? null : broadcastActivity.getThreadInfo();
            // Refuses with no chat, a chat without a thread id, or a recording already running, so
            // only one message is pending at a time.
            if (threadInfo == null || TextUtils.isEmpty(threadInfo.threadId) || isRecording()) {
                Utils.log(TAG, "start() no chat to record for, or recording already", Log.WARN);
                return false;
            }
            String uid = GlideApplication.getSdk().startRecording(type);
            // A null uid means the SDK started nothing, so no message is stored.
            if (uid == null) {
                return false;
            }
            // The uid is tracked before the message is stored, so the SDK manager can link the
            // clip's upload to the message that carries the same uid.
            GlideApplication.getRenlarioSDKManager().trackUuid(uid);
            long now = SystemInfo.getCurrentTime();
            GlideMessage message = new GlideMessage();
            // A fresh random id, because the message exists only locally until it is sent.
            message.setMessageId(UUID.randomUUID().toString());
            message.setType(type == RenlarioSDK.SessionType.AUDIO ? "audio" : "video");
            message.setThreadIdOfParent(threadInfo.threadId);
            message.setGlideIdOfAuthor(GlideApplication.getMyGlideId());
            message.setFlixUUID(uid);
            // Creation and recording time share one clock reading.
            message.setDateCreatedMs(now);
            message.setDateRecordedMs(now);
            // Read status 1 because the author is this user; LOCAL marks it as not sent yet.
            message.setReadStatus(1);
            message.setStatus(Diablo1DatabaseHelper.Status.LOCAL);
            Diablo1DatabaseHelper.getInstance().updateMessage(message);
            // Lists are told to reload so the pending message shows at once.
            Diablo1DatabaseHelper.getInstance().notifyDataChanged();
            if (walkieTalkieFragment != null) {
                // The fragment is told only after the message is stored, so it finds the message
                // when it refreshes.
                walkieTalkieFragment.onClipReady();
            }
            return true;
        }

        /**
         * Ends the recording; its message goes out once the clip's upload starts.
         */
        public boolean stop() {
            return GlideApplication.getSdk().stopRecording();
        }

        /**
         * Drops a prepared clip.
         */
        public void reset() {
            GlideApplication.getPreviewProvider().clearPreparedVideoRecording();
        }

        /**
         * Applies the camera filter at this position of the filters list.
         */
        public void setFilter(int index) {
            String[] filters = GlideApplication.appContext.getResources().getStringArray(R.array.filters);
            // Out-of-range positions are ignored: with five filters, index 5 or -1 changes
            // nothing.
            if (index < 0 || index >= filters.length) {
                return;
            }
            GlideApplication.getPreviewProvider().setFilter(filters[index]);
        }
    }

    /**
     * The view finder of the chat screen while a message is recorded.
     */
    public class SessionController {
        private boolean viewFinderFullScreen = false;
        /**
         * Package-private so the outer setWalkieTalkieFragment can reset it per chat.
         */
        boolean expandReported = false;

        /**
         * True while a message is being recorded.
         */
        public boolean isPlaying() {
            return recorder.isRecording();
        }

        /**
         * The recording reached its longest allowed length and is stopped.
         */
        public void onTimerFinished() {
            // Does nothing unless recording. The stop goes through the fragment so its controls
            // update with it; with no fragment the recorder is stopped directly.
            if (recorder.isRecording()) {
                Utils.log(TAG, "onTimerFinished() stopping the recording", Log.INFO);
                if (walkieTalkieFragment != null) {
                    walkieTalkieFragment.stopRecording();
                } else {
                    recorder.stop();
                }
            }
        }

        public void setViewFinderFullScreen(boolean fullScreen) {
            viewFinderFullScreen = fullScreen;
        }

        /**
         * The view finder keeps its size while recording.
         */
        public boolean isExpandBlocked() {
            return isPlaying();
        }

        /**
         * True only for the first expand in a chat.
         */
        public boolean shouldReportExpand() {
            // For example, the first expand after a chat is set returns true and every later one
            // false, until a different fragment is set.
            if (expandReported) {
                return false;
            }
            expandReported = true;
            return true;
        }

        public void onViewFinderCollapsed() {
            // Clears the full-screen flag too, so it cannot stay set after a collapse.
            viewFinderFullScreen = false;
            if (walkieTalkieFragment != null) {
                walkieTalkieFragment.setViewFinderCollapsed(true);
            }
        }
    }

    /**
     * The camera preview of the chat screen.
     */
    public class PreviewController {
        public void onViewFinderExpanded() {
            if (walkieTalkieFragment != null) {
                walkieTalkieFragment.setViewFinderCollapsed(false);
            }
        }
    }

    /**
     * Remembers the message a chat is being opened on, and stops what plays meanwhile.
     */
    public class PlaybackManager {
        private String messageToOpen = null;

        public void markMessageToOpen(boolean open, String messageId) {
            // Opening remembers the id and resets the player, so nothing keeps playing while the
            // chat opens on that message.
            if (open) {
                messageToOpen = messageId;
                GlidePlayerManager.getInstance().reset();
            } else if (messageId == null || messageId.equals(messageToOpen)) {
                messageToOpen = null;
            }
        }

        void onPlayRequested(String videoKey) {
            // Playing the remembered message uses up the mark; other keys and null leave it.
            if (videoKey != null && videoKey.equals(messageToOpen)) {
                messageToOpen = null;
            }
        }
    }

    /**
     * A video session is active while a message is recorded or played.
     */
    public class VideoSession {
        public boolean isActive() {
            // Active if the SDK records, the player plays, or a clip key is still set; any one is
            // enough.
            return recorder.isRecording() || GlidePlayerManager.getInstance().isPlaying() || !TextUtils.isEmpty(currentlyPlaying);
        }
    }

    /**
     * Sends a picture to the chat on screen: the message is stored at once, the picture is
     * uploaded, and the message is sent with the picture's address.
     */
    public class ImageSender {
        public boolean sendImage(Uri imageUri, Bitmap bitmap) {
            ThreadInfo threadInfo = broadcastActivity == null ? null : broadcastActivity.getThreadInfo();
            // The bitmap and a chat thread are required; the uri is optional.
            if (bitmap == null || threadInfo == null || TextUtils.isEmpty(threadInfo.threadId)) {
                Utils.log(TAG, "sendImage() no picture or no chat to send it to", Log.WARN);
                return false;
            }
            final GlideMessage message = new GlideMessage();
            message.setMessageId(UUID.randomUUID().toString());
            message.setType("picture");
            message.setThreadIdOfParent(threadInfo.threadId);
            message.setGlideIdOfAuthor(GlideApplication.getMyGlideId());
            // The local uri, or "" without one, serves as the thumbnail until the upload returns
            // the remote address.
            message.setThumbUrl(imageUri == null ? "" : imageUri.toString());
            message.setDateCreatedMs(SystemInfo.getCurrentTime());
            message.setReadStatus(1);
            message.setStatus(Diablo1DatabaseHelper.Status.LOCAL);
            // Stored before the upload starts, so the picture shows in the chat while it uploads.
            Diablo1DatabaseHelper.getInstance().updateMessage(message);
            Diablo1DatabaseHelper.getInstance().notifyDataChanged();
            new S3Uploader().uploadImage(bitmap, new S3Uploader.onUploadComplete() {
                @Override
                public void onComplete(String url) {
                    // An empty or null address counts as a failed upload: the message is stored as
                    // INCOMPLETE and never sent.
                    if (TextUtils.isEmpty(url)) {
                        Utils.log(TAG, "sendImage() upload failed for " + message.getMessageId(), Log.WARN);
                        message.setStatus(Diablo1DatabaseHelper.Status.INCOMPLETE);
                        Diablo1DatabaseHelper.getInstance().updateMessage(message);
                        return;
                    }
                    // The local thumbnail address is replaced by the uploaded one before sending,
                    // so the sent message points at the uploaded picture.
                    message.setThumbUrl(url);
                    VideoMsgSender.getInstance().sendMessage(message, null);
                }
            });
            // True only means the message was stored and the upload began; the send result comes
            // later in the callback.
            return true;
        }
    }
}
