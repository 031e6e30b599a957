/*
 * Splits each incoming path at its first slash into a kind, which keeps the slash, and an
 * argument, then switches on the kind. Most kinds hand their work to other services. sendText and
 * startClip both build a LOCAL message of the app user's through newMessage, store it and notify
 * observers, but only sendText passes it on to the sender at once. The HandheldChannel is looked
 * up once per message and may be null, and then the player kinds do nothing.
 */
package com.ixbeto.glideapp.wear;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.ixbeto.glideapp.GlideApplication;
import com.android.volley.VolleyError;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideErrorListener;
import com.ixbeto.glideapp.Utils.GlideListener;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.WearBlockingActivity;
import com.ixbeto.glideapp.managers.VideoMsgSender;
import com.ixbeto.glideapp.model.GlideMessage;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import renlario.client.RenlarioSDK;
import renlario.client.wear.MFAWManager;
import renlario.client.wear.handheld.HandheldChannel;

/**
 * The phone's side of the watch's requests (SendGlideMsgIntentService and the watch's screens send them as
 * "kind/argument" message paths): each path goes to the code that does its work, WearDataIntentService for what
 * goes back to the watch (thread list, avatars and thumbnails, the answer to a recording), HandheldChannel for the
 * phone's player of the watch's clip, and the message sender for a reply.
 */
public class WearMessageListenerService extends WearableListenerService {
    private static final String TAG = WearMessageListenerService.class.getSimpleName();

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        String path = messageEvent.getPath();
        Log.v(TAG, "onMessageReceived " + path + " from " + messageEvent.getSourceNodeId());
        int slash = path.indexOf('/');
        // For example "sendTextMessage/42" gives the kind "sendTextMessage/" and the argument
        // "42". A path with no slash keeps its whole text as the kind, which matches no case
        // because every case ends in a slash, so it reaches the default.
        String kind = slash < 0 ? path : path.substring(0, slash + 1);
        String argument = slash < 0 ? "" : path.substring(slash + 1);
        byte[] data = messageEvent.getData();
        HandheldChannel player = MFAWManager.getInstance().getHandheldChannel();
        switch (kind) {
            case "fetchAllThreads/":
            case "fetchThread/":
                // the thread list data item holds the thread too
                WearDataIntentService.startUpdateThreads(WearDataIntentService.DELIVERY_METHOD.DATA_API);
                break;
            case "fetchAvatar/":
            case "fetchThumbnail/":
                // The whole path goes on, argument included, together with the id of the node that
                // asked.
                WearDataIntentService.startActionWithNode(path, messageEvent.getSourceNodeId());
                break;
            case "reqSntpSyncTime/":
                // the phone's clock as the payload, the server's offset from it in the path
                WearWatchManager.getInstance().sendMessage("reqSntpSyncTime/" + SystemInfo.getServerTimeOffset(),
                        Long.toString(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8), null);
                break;
            case "sendTextMessage/":
                // The payload is the reply's text and the argument is its thread id; a missing
                // payload becomes an empty text, which sendText refuses.
                sendText(argument, data == null ? "" : new String(data));
                break;
            case "startAudioClip/":
                // While the phone is blocking for the watch, the || skips startClip, so no
                // recording starts and the watch gets a decline; otherwise a null result from
                // startClip also declines.
                if (GlideApplication.isBlockingOnWearableDevice() || startClip(argument) == null) {
                    WearDataIntentService.startDeclineStartAudioClip(messageEvent.getSourceNodeId());
                } else {
                    // Starting an activity from a service needs FLAG_ACTIVITY_NEW_TASK, and the
                    // confirm goes to the watch only after the blocking screen has been started.
                    startActivity(new Intent(this, WearBlockingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    WearDataIntentService.startConfirmStartAudioClip(messageEvent.getSourceNodeId());
                }
                break;
            case "stopAudioClip/":
                // Ends the blocking activity that was started for the watch's recording.
                GlideApplication.stopBlockingActivityOnWearableDevice();
                break;
            case "startPlayingClip/":
                // The payload is a serialized DataMap whose "messageId" entry names the watched
                // message. A missing payload or id skips the server call, and either result of the
                // call is only logged.
                String messageId = data == null ? null : DataMap.fromByteArray(data).getString("messageId");
                if (!TextUtils.isEmpty(messageId)) {
                    GlideVolleyServer.getInstance().markMessagesAsRead(Collections.singletonList(messageId), true,
                            new GlideListener() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    Log.v(TAG, "watched message marked read");
                                }
                            }, new GlideErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.w(TAG, "mark read failed: " + error);
                                }
                            });
                }
                break;
            case "stoppedPlayingClip/":
                if (player != null) {
                    player.stopHandheldAudioPlayer();
                }
                break;
            case "handheldAudioPlayerStateChanged/":
                // the watch's player: 2 stopped, 3 paused, else playing again
                byte state = data != null && data.length > 0 ? data[0] : 0;
                if (player != null) {
                    if (state == 2) {
                        player.stopHandheldAudioPlayer();
                    } else if (state == 3) {
                        player.pausePlayer();
                    } else {
                        player.resumePlayer();
                    }
                }
                break;
            case "openOnPhone/":
                // This is null when the package has no launcher activity, and then nothing opens.
                Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
                if (launch != null) {
                    startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                break;
            default:
                Log.w(TAG, "onMessageReceived - unknown path " + path);
        }
    }

    /** The watch's text reply, sent to the thread as the app user's text message. */
    static GlideMessage sendText(String threadId, String text) {
        // Returns null, and sends nothing, for an empty thread id, an empty text or a thread the
        // database doesn't hold.
        if (TextUtils.isEmpty(threadId) || TextUtils.isEmpty(text)
                || Diablo1DatabaseHelper.getInstance().getThread(threadId) == null) {
            Log.w(TAG, "sendText - no thread " + threadId + " or no text");
            return null;
        }
        // The message is stored and observers are notified before it goes to the sender.
        GlideMessage message = newMessage(threadId, "text");
        message.setContent(text);
        Diablo1DatabaseHelper.getInstance().updateMessage(message);
        Diablo1DatabaseHelper.getInstance().notifyDataChanged();
        VideoMsgSender.getInstance().sendMessage(message, null);
        return message;
    }

    /**
     * The watch records a voice reply to the thread: the SDK starts a clip without the phone's own capture, which
     * the watch's packets fill (HandheldChannel writes them into RecordingManager's current clip), and the voice
     * message waits in the thread (LOCAL, with the clip's uid) until the clip's upload starts, when
     * RenlarioSDKManager sends it with the clip's media token. Null when no clip can start.
     */
    static GlideMessage startClip(String threadId) {
        if (TextUtils.isEmpty(threadId) || Diablo1DatabaseHelper.getInstance().getThread(threadId) == null) {
            Log.w(TAG, "startClip - no thread " + threadId);
            return null;
        }
        // A null uid means the SDK started no clip, so nothing is tracked or stored.
        String uid = GlideApplication.getSdk().startRecording(RenlarioSDK.SessionType.AUDIO, false);
        if (uid == null) {
            return null;
        }
        // The uid is tracked before the message that carries it is stored.
        GlideApplication.getRenlarioSDKManager().trackUuid(uid);
        GlideMessage message = newMessage(threadId, "audio");
        message.setFlixUUID(uid);
        Diablo1DatabaseHelper.getInstance().updateMessage(message);
        Diablo1DatabaseHelper.getInstance().notifyDataChanged();
        return message;
    }

    /** A new message of the app user's in the thread (LOCAL, not sent yet). */
    private static GlideMessage newMessage(String threadId, String type) {
        // One timestamp serves as both the created and the recorded time, and a fresh random UUID
        // becomes the message id.
        long now = SystemInfo.getCurrentTime();
        GlideMessage message = new GlideMessage();
        message.setMessageId(UUID.randomUUID().toString());
        message.setType(type);
        message.setThreadIdOfParent(threadId);
        message.setGlideIdOfAuthor(GlideApplication.getMyGlideId());
        message.setDateCreatedMs(now);
        message.setDateRecordedMs(now);
        message.setReadStatus(1);
        message.setStatus(Diablo1DatabaseHelper.Status.LOCAL);
        return message;
    }
}
