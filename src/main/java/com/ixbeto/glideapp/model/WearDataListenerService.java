/*
 * Receives data-layer events and messages from the paired node and turns them into app state and
 * watch notifications. onDataChanged stores thread lists from "/threadList". For a changed item
 * under "/notification/<requestCode>", it records the message and posts a notification whose id is
 * that request code. When such an item is deleted, the notification with the same id is cancelled.
 * onMessageReceived handles clock sync, image replies that fill ThumbnailCache, thread and message
 * updates, and audio-clip answers that are re-broadcast inside the app. onCreate sets threadCache
 * and creates the notification channel, and both are used by the callbacks.
 */
package com.ixbeto.glideapp.model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.ixbeto.glideapp.AudioRecordingScreen;
import com.ixbeto.glideapp.CommTypeResolver;
import com.ixbeto.glideapp.IncomingVideoScreen;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.ReplyWithTextActivity;
import com.ixbeto.glideapp.ThreadActivity;
import com.ixbeto.glideapp.WearMainApp;
import com.ixbeto.glideapp.model.node.NodeDataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import com.ixbeto.common.GlideMessage;
import com.ixbeto.common.GlideThread;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class WearDataListenerService extends WearableListenerService {
    private static final String TAG = WearDataListenerService.class.getSimpleName();
    private static final String NOTIFICATION_CHANNEL_ID = "com.ixbeto.glideapp.ChannelWatchMessages";
    /**
     * Set in onCreate; onDataChanged uses it to parse thread lists and to store notification
     * items.
     */
    private NodeDataClient threadCache;

    /**
     * Builds the Speak, Reply, View thread and Open on phone actions, plus a Play action first for
     * video messages. All PendingIntents use requestCode, which is also the notification id, so
     * the launched screens can cancel this notification.
     */
    private void showNotification(int requestCode, String title, String msgType, String messageText,
                                  String threadId, String messageId, String videoUrl, String thumbnailUrl,
                                  long recordedAt, long createdAt, boolean isGroup, boolean isMyMessage) {
        String extraVoiceReplyKey = "extra_voice_reply";
        NotificationCompat.Action rPlayAction = null;
        if (msgType.equals("video")) {
            Intent playIntent = new Intent(this, IncomingVideoScreen.class);
            playIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            playIntent.putExtra("threadId", threadId);
            playIntent.putExtra("messageId", messageId);
            playIntent.putExtra("videoUrl", videoUrl);
            playIntent.putExtra("thumbnailUrl", thumbnailUrl);
            playIntent.putExtra("recordedAt", recordedAt);
            // The "duration" extra receives the createdAt parameter; onDataChanged passes the
            // message duration into that parameter.
            playIntent.putExtra("duration", createdAt);
            playIntent.putExtra("isMyMessage", isMyMessage);

            // FLAG_CANCEL_CURRENT replaces an earlier PendingIntent with the same request code and
            // target, so a re-posted notification carries fresh extras.
            PendingIntent playPendingIntent = PendingIntent.getActivity(this, requestCode, playIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Action.Builder playBuilder = new NotificationCompat.Action.Builder(R.drawable.ic_media_play, "Play",
                    playPendingIntent);
            NotificationCompat.Action.WearableExtender extender = new NotificationCompat.Action.WearableExtender();
            // Not offered while the watch is disconnected from its companion, because playback
            // depends on the phone.
            extender.setAvailableOffline(false);
            playBuilder.extend(extender);
            rPlayAction = playBuilder.build();
        }

        Intent recordIntent = new Intent(this, AudioRecordingScreen.class);
        recordIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        recordIntent.putExtra("id_", threadId);
        // Passed on so that the recording screen can dismiss this notification.
        recordIntent.putExtra("extra_request_code", requestCode);

        PendingIntent recordPendingIntent = PendingIntent.getActivity(this, requestCode, recordIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Action.Builder speakNowBuilder = new NotificationCompat.Action.Builder(R.drawable.ic_btn_speak_now, getResources().getString(R.string.send_live_audio),
                recordPendingIntent);
        NotificationCompat.Action.WearableExtender speakNowExtender = new NotificationCompat.Action.WearableExtender();
        speakNowExtender.setAvailableOffline(false);
        speakNowBuilder.extend(speakNowExtender);
        NotificationCompat.Action rSpeakNowAction = speakNowBuilder.build();

        String replyBtnLabel = getResources().getString(R.string.reply_label);

        List<String> replyChoices = CommTypeResolver.toList(getResources().getStringArray(R.array.reply_choices));

        // The reply text, whether spoken or picked from the preset choices, is delivered under the
        // key "extra_voice_reply".
        RemoteInput remoteInput = new RemoteInput.Builder(extraVoiceReplyKey)
                .setLabel(replyBtnLabel)
                .setChoices(replyChoices.toArray(new String[replyChoices.size()])).build();

        Intent replyIntent = new Intent(this, ReplyWithTextActivity.class);
        replyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        replyIntent.putExtra("extra_thread_id", threadId);
        replyIntent.putExtra("extra_request_code", requestCode);

        // Mutable because the system must fill the RemoteInput result into this intent; an
        // immutable one would reach the activity without the reply.
        PendingIntent replyPendingIntent = PendingIntent.getActivity(this, requestCode,
                replyIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

        NotificationCompat.Action.Builder replyActionBuilder =
                new NotificationCompat.Action.Builder(R.drawable.ic_full_reply, replyBtnLabel,
                        replyPendingIntent);
        replyActionBuilder.addRemoteInput(remoteInput);
        NotificationCompat.Action.WearableExtender extender = new NotificationCompat.Action.WearableExtender();
        extender.setAvailableOffline(false);
        replyActionBuilder.extend(extender);
        NotificationCompat.Action rReplyAction = replyActionBuilder.build();

        Intent viewThreadIntent = new Intent(this, ThreadActivity.class);
        viewThreadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        viewThreadIntent.putExtra("THREAD_ID", threadId);
        viewThreadIntent.putExtra("IS_FROM_NOTIFICATION", true);

        PendingIntent viewThreadPendingIntent = PendingIntent.getActivity(this, requestCode, viewThreadIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Action.Builder viewThreadActionBuilder =
                new NotificationCompat.Action.Builder(R.drawable.ic_view_thread, "View thread",
                        viewThreadPendingIntent);
        NotificationCompat.Action.WearableExtender viewThreadBuilder = new NotificationCompat.Action.WearableExtender();
        // The only action still offered while disconnected, since it opens a local screen.
        viewThreadBuilder.setAvailableOffline(true);
        viewThreadActionBuilder.extend(viewThreadBuilder);
        NotificationCompat.Action rViewThreadAction = viewThreadActionBuilder.build();

        // Handled by SendGlideMsgIntentService, which forwards the path to the node and then shows
        // the phone animation and cancels this notification.
        Intent openOnPhiInt = new Intent(this, SendGlideMsgIntentService.class);
        openOnPhiInt.setAction("openOnPhone/");
        openOnPhiInt.putExtra("extra_thread_id", threadId);
        openOnPhiInt.putExtra("extra_request_code", requestCode);

        PendingIntent openOnPhonePendingIntent = PendingIntent.getService(this, requestCode, openOnPhiInt, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Action.Builder openOnPhoneActionBuilder =
                new NotificationCompat.Action.Builder(R.drawable.ic_open_on_phone, "Open on phone",
                        openOnPhonePendingIntent);
        NotificationCompat.Action.WearableExtender openOnPhoneBuilder = new NotificationCompat.Action.WearableExtender();
        openOnPhoneBuilder.setAvailableOffline(false);
        openOnPhoneActionBuilder.extend(openOnPhoneBuilder);
        NotificationCompat.Action rOpenOnPhoneAction = openOnPhoneActionBuilder.build();

        // Image fallback order: the thread's own image (type 0), then for one-to-one threads the
        // avatar user's image, then a default drawable for a group or a friend.
        Bitmap thumbnail = ThumbnailCache.getInstance().getBitmap(threadId, 0);
        if (thumbnail == null && !isGroup) {
            GlideThread thread = AppSettings.getInstance().getThread(threadId);
            if(thread!=null && !TextUtils.isEmpty(thread.avatarUserId)) {
                thumbnail = ThumbnailCache.getInstance().getBitmap(thread.avatarUserId, 0);
            }
        }

        if (thumbnail == null) thumbnail = BitmapFactory.decodeResource(this.getResources(),
                (isGroup ? R.drawable.default_group : R.drawable.default_friend));

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        // PRIORITY_MAX applies before Android 8; from 8 on, the channel's IMPORTANCE_HIGH applies.
        // setDefaults(-1) turns on all default sound, vibration and light.
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher).setPriority(Notification.PRIORITY_MAX).
                setCategory("msg").
                setDefaults(-1).
                setColor(ContextCompat.getColor(this, R.color.glide_blue)).
                setContentTitle(title).
                setContentText((CharSequence) messageText).
                setLargeIcon(thumbnail);

        // Added first so that Play comes before the actions that every notification gets.
        if (rPlayAction != null) notificationBuilder.addAction(rPlayAction);

        Notification notification = notificationBuilder.addAction(rSpeakNowAction).
                addAction(rReplyAction).addAction(rViewThreadAction).
                addAction(rOpenOnPhoneAction).build();

        // The request code is the notification id, which lets a delete of
        // "/notification/<requestCode>" cancel it.
        NotificationManagerCompat.from(this).notify(requestCode, notification);
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Log.v(TAG, "onDataChanged! " + dataEvents);

        for (DataEvent event : dataEvents) {
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                String path = event.getDataItem().getUri().getPath();

                if (path.equals("/threadList")) {

                    // A null result means parsing failed, and the stored list is then left
                    // unchanged.
                    List<GlideThread> threadList = threadCache.parseThreadList(event.getDataItem());
                    // The item's "threadListDate" is stored as the list timestamp.
                    long timestamp = DataMapItem.fromDataItem(event.getDataItem()).getDataMap().getLong("threadListDate");
                    if (threadList != null) {
                        Log.d(TAG, "Thread list parsed just fine :) " + threadList.size() + " threads parsed");
                        AppSettings.getInstance().setThreadList(threadList, timestamp, true);

                    } else {
                        Log.w(TAG, "Couldn't parse thread list!");
                    }
                } else if (path.startsWith("/notification/") && !WearMainApp.isStarted()) {

                    DataMap map = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                    int requestCode = map.getInt("requestCode");
                    Log.d(TAG, "Got a request for showing notification! requestCode = " + requestCode);

                    String title = map.getString("title");
                    String msgType = map.getString("type");
                    String messageText = map.getString("content");
                    String threadId = map.getString("threadId");

                    String messageId = map.getString("messageId");
                    String videoUrl = map.getString("videoUrl");
                    String thumbnailUrl = map.getString("thumbnailUrl");
                    // DataMap returns 0 for a missing long key, so these fields are 0 when the
                    // phone did not send them.
                    Long recordedAt = map.getLong("recordedAt");
                    Long createdAt = map.getLong("createdAt");
                    Long duration = map.getLong("duration");

                    int hiddenMessageType = map.getInt("hiddenType");
                    String authorName = map.getString("authorName");
                    boolean isMyMessage = map.getBoolean("isMyMessage");
                    boolean isGroup = map.getBoolean("isGroup");
                    String threadName = map.getString("threadName");

                    // The raw item is stored under its thread before the parsed message is added
                    // to AppSettings.
                    threadCache.storeThreadItem(event.getDataItem(), threadId);
                    GlideMessage message = new GlideMessage(messageId, msgType, messageText, thumbnailUrl, videoUrl, recordedAt, createdAt,
                            duration, hiddenMessageType, authorName, isMyMessage);
                    AppSettings.getInstance().addMessage(message, threadId, threadName, isGroup);

                    // duration is passed in the createdAt slot, which showNotification forwards as
                    // the "duration" extra.
                    showNotification(requestCode, title, msgType, messageText, threadId, messageId, videoUrl,
                            thumbnailUrl, recordedAt, duration, isGroup, isMyMessage);
                }
            } else if (event.getType() == DataEvent.TYPE_DELETED) {
                Log.d(TAG, "Got a delete event!");
                String path = event.getDataItem().getUri().getPath();

                if (path.startsWith("/notification/")) {
                    Log.d(TAG, "Got a request for dismissing notification! (path = " + path + ")");
                    // The suffix should be the decimal request code: "/notification/42" cancels
                    // notification 42. A suffix that is not a number falls into the catch below,
                    // which cancels every notification from this app.
                    String requestCodeStr = path.substring("/notification/".length());
                    // now, cancel notification with id
                    NotificationManagerCompat nm = NotificationManagerCompat.from(this);

                    try {
                        int requestCode = Integer.valueOf(requestCodeStr);
                        nm.cancel(requestCode);
                    } catch (NumberFormatException nfe) {
                        Log.w(TAG, "We switched from (String) thread_id to (int) request_code. This might happen for older clients... Let's cancel all notifications.");
                        nm.cancelAll();
                    }

                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "WearDataListenerService is being created");
        // Must be set before any data callback, since onDataChanged dereferences it.
        threadCache = AppSettings.getInstance().getNodeDataClient();
        // Notification channels exist only from API 26; older versions use the builder's priority.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "WearDataListenerService is being destroyed");
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        String path = messageEvent.getPath();

        // The payload is the handheld time as UTF-8 decimal text, and the path suffix is the
        // server offset. With "reqSntpSyncTime/250" the offset becomes 250. An empty suffix leaves
        // the offset unchanged, and an unparseable suffix sets it to 0.
        if(path.startsWith("reqSntpSyncTime/")){
            String timeString = null;
            byte[] data = messageEvent.getData();
            if (data != null) {
                try {
                    timeString = new String(data, "UTF-8");
                    long handheldTime = Long.parseLong(timeString);
                    ServerClock.getInstance().setHandheldTime(handheldTime);

                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "ACTION_SNTP_SYNC_REQUEST_HANDHELD_TIME - UnsupportedEncodingException, Failed to parse handheld time");
                    return;
                }
            }

            String storedServerTimeOffest = path.substring("reqSntpSyncTime/".length());
            if(!TextUtils.isEmpty(storedServerTimeOffest)){
                long serverTimeOffset = 0;
                try {
                    serverTimeOffset = Long.parseLong(storedServerTimeOffest);
                } catch (NumberFormatException e){
                    Log.e(TAG, "ACTION_SNTP_SYNC_REQUEST_HANDHELD_TIME - Failed to parse Server Epoc Time - "+storedServerTimeOffest);
                }
                ServerClock.getInstance().setServerTimeOffset(serverTimeOffset);
            }
            return;
        }

        // Replies to fetchAvatar (type 0) and fetchThumbnail (type 1); the type selects the
        // ThumbnailCache slot.
        if (path.startsWith("fetchThumbnail/") || path.startsWith("fetchAvatar/")) {
            String id;
            int idType;
            if(path.startsWith("fetchAvatar/")){
                id = path.substring("fetchAvatar/".length());
                idType = 0;
            } else {
                id = path.substring("fetchThumbnail/".length());
                idType = 1;
            }


            Bitmap bitmap = null;
            byte[] data = messageEvent.getData();
            if (data != null) {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            }

            // The cache is filled only when there is an id and the bytes decode to a bitmap;
            // notifyDataChanged then lets the UI redraw.
            if (!TextUtils.isEmpty(id) && bitmap != null) {
                ThumbnailCache.getInstance().putBitmap(id, bitmap, idType);
                AppSettings.getInstance().notifyDataChanged();
            }

            AppSettings appSettings = AppSettings.getInstance();
            // Removed even when decoding failed, so the next fetch for this id is not held back by
            // the 20-second throttle.
            appSettings.expiryTimes.remove(id);

            return;
        }

        Intent broadcastIntent;
        // Only these two paths reach the broadcast below; every other branch returns first.
        if (path.startsWith("confirmStartAudioClip/")) {
            broadcastIntent = new Intent("confirmStartAudioClip/");
        } else if (path.startsWith("declineStartAudioClip/")) {
            broadcastIntent = new Intent("declineStartAudioClip/");
        } else if (path.startsWith("newMessageUpdate/")) {
            byte[] data = messageEvent.getData();
            if (data != null) {
                String messageId = null;
                try {
                    messageId = new String(data, "UTF-8");
                    AppSettings.getInstance().onNewMessageUpdate(messageId);

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            return;
        } else if (path.startsWith("userSignedIn/")) {
            AppSettings.getInstance().onUserSignedIn();
            return;
        } else if (path.startsWith("updateThread/")){
            // The payload is a serialised DataMap holding one thread.
            DataMap bundle = DataMap.fromByteArray(messageEvent.getData());
            GlideThread thread = GlideThread.fromDataMap(bundle, 0);
            AppSettings.getInstance().updateThread(thread);
            return;
        } else {
            // Unknown paths are ignored.
            return;
        }
        // only this app's recording screen listens for the answer
        broadcastIntent.setPackage(getPackageName());
        sendBroadcast(broadcastIntent);
    }

}
