/*
 * Queues work that pushes phone-side state to a paired watch through the Wearable APIs, then runs
 * it in the background. The static start helpers build an Intent whose action is a prefix plus an
 * optional suffix (a thread id, a notification date or an image id), add extras and enqueue it.
 * onHandleWork then dispatches on that prefix. Short signals, single-thread updates and images go
 * out as messages through the WearWatchManager singleton, which has to be connected. The thread
 * list and notifications are written as data items through putDataItem, and dismissals delete data
 * items. buildThreadListDataMap flattens database threads and their recent messages into one
 * DataMap.
 */
package com.ixbeto.glideapp.wear;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.AppInfo;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideImageLoader;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.ImageCacheManager;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.GlideThread;
import com.ixbeto.glideapp.model.GlideUser;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class WearDataIntentService extends JobIntentService  {

    /**
     * Constants ending in "/" are action prefixes followed by a suffix; onHandleWork tests them
     * with startsWith in a fixed order, so an action is handled by the first prefix it begins
     * with.
     */
    private static final String CONFIRM_START_AUDIO_CLIP = "confirmStartAudioClip/";
    private static final String DECLINE_START_AUDIO_CLIP = "declineStartAudioClip/";
    private static final String NEW_MESSAGE_UPDATE = "newMessageUpdate/";
    /**
     * Used both as an action and as the data item path, so the list action writes to exactly this
     * path.
     */
    public static final String THREAD_LIST_PATH = "/threadList";
    /**
     * Notification data items live at this prefix plus a date value, and the dismiss-all branch
     * deletes everything under it.
     */
    public static final String NOTIFICATION_PATH_PREFIX = "/notification/";
    public static final String DISMISS_NOTIFICATION_ACTION = "/dismissNotification/";
    /**
     * This does not begin with DISMISS_NOTIFICATION_ACTION because "s" follows "Notification"
     * where that constant has "/", so the two dismiss actions cannot be confused.
     */
    public static final String DISMISS_NOTIFICATIONS_ACTION = "/dismissNotifications";
    private static final String UPDATE_THREAD_PREFIX = "updateThread/";
    private static final String USER_SIGNED_IN_PREFIX = "userSignedIn/";
    private static final String FETCH_AVATAR_PREFIX = "fetchAvatar/";
    private static final String FETCH_THUMBNAIL_PREFIX = "fetchThumbnail/";

    private static final String logTag = WearDataIntentService.class.getSimpleName();

    /**
     * Captured once when the class is initialized; every static helper builds its intents with it.
     */
    static Context context = GlideApplication.appContext;

    @Override
    protected void onHandleWork(Intent intent) {
        Log.v(logTag, "onHandleIntent " + intent);

        if(intent == null) {
            Log.e(logTag, "onHandleIntent - Intent is null?!");
            return;
        }

        final String action = intent.getAction();
        Log.v(logTag, "action: " + action);
        // Falls back to ANY when the extra is absent; the value is only logged in this method.
        DELIVERY_METHOD deliveryMethod = intent.hasExtra("delivery_method") ?
                (DELIVERY_METHOD) intent.getSerializableExtra("delivery_method") : DELIVERY_METHOD.ANY;
        Log.v(logTag, "deliveryMethod: " + deliveryMethod);
        // Replies with the bare prefix as the message path and no payload, so no suffix or node id
        // is forwarded to the watch.
        if (action.startsWith(CONFIRM_START_AUDIO_CLIP)) {
            if(!WearWatchManager.getInstance().isConnected()) {
                Log.w(logTag, "Not connected to wear! (action=" + action + ")");
            } else {
                WearWatchManager.getInstance().sendMessage(CONFIRM_START_AUDIO_CLIP, null, null);
            }
        } else if (action.startsWith(DECLINE_START_AUDIO_CLIP)) {
            if(!WearWatchManager.getInstance().isConnected()) {
                Log.w(logTag, "Not connected to wear! (action=" + action + ")");
            } else {
                WearWatchManager.getInstance().sendMessage(DECLINE_START_AUDIO_CLIP, null, null);
            }
        } else if (action.startsWith(NEW_MESSAGE_UPDATE)) {
            // Requires the watch app to be visible, not just a connected node; the text is sent as
            // bytes in the platform default charset.
            if(WearWatchManager.getInstance().isWearAppReady()) {
                String newMsg = intent.getStringExtra("msg");

                WearWatchManager.getInstance().sendMessage(NEW_MESSAGE_UPDATE,
                        newMsg.getBytes(), null);
            }
        } else if (action.startsWith(UPDATE_THREAD_PREFIX)) {
            // The bundle is the thread DataMap from startUpdateThread, turned back into a DataMap
            // and sent as bytes on the bare prefix path, without the thread id suffix.
            Bundle bundle = intent.getBundleExtra("bundle");
            if (bundle == null) {
                Log.e(logTag, "onHandleIntent ACTION_UPDATE_THREAD - bundle is null?!");
                return;
            }
            Log.v(logTag, "onHandleIntent ACTION_UPDATE_THREAD - got bundle " + bundle.size());
            DataMap dataMap = DataMap.fromBundle(bundle);
            if(!WearWatchManager.getInstance().isConnected()) {
                Log.w(logTag, "Not connected to wear! (action=" + action + ")");
            } else {
                WearWatchManager.getInstance().sendMessage(UPDATE_THREAD_PREFIX,
                        dataMap.toByteArray(), null);
            }

            // This runs whether or not the message above was sent, so the stored thread list is
            // refreshed even when no node is connected.
            DataMap threads = buildThreadListDataMap();
            // This put is non-urgent. buildThreadListDataMap returns null when there are no
            // threads, and putDataItem then only logs.
            putDataItem(THREAD_LIST_PATH, threads, false);
        } else if (action.startsWith(DISMISS_NOTIFICATIONS_ACTION)) {
            // With FILTER_PREFIX, every data item whose path starts with "/notification/" is
            // removed by this single call.
            Uri dataItemUri =
                    new Uri.Builder()
                            .scheme("wear")
                            .path(NOTIFICATION_PATH_PREFIX)
                            .build();
            Log.v(logTag, "DeleteDataItemsResult: dataItemUri = " + dataItemUri);
            Wearable.getDataClient(context).deleteDataItems(dataItemUri, DataClient.FILTER_PREFIX);
        } else if (action.startsWith(DISMISS_NOTIFICATION_ACTION)) {
            // The suffix after the action is the notification tag; for example
            // "/dismissNotification/42" gives "42" and deletes exactly "/notification/42", because
            // the default filter matches the full path literally.
            String tag = action.substring(DISMISS_NOTIFICATION_ACTION.length());
            Uri dataItemUri =
                    new Uri.Builder()
                            .scheme("wear")
                            .path(NOTIFICATION_PATH_PREFIX + tag)
                            .build();
            Log.v(logTag, "DeleteDataItemsResult: dataItemUri = " + dataItemUri);
            Wearable.getDataClient(context).deleteDataItems(dataItemUri);
        } else if (action.startsWith(NOTIFICATION_PATH_PREFIX)) {
            // The action itself, "/notification/<date>", becomes the data item path, and the write
            // is urgent.
            Bundle bundle = intent.getBundleExtra("bundle");
            if (bundle == null) {
                Log.e(logTag, "onHandleIntent NOTIFICATION_PATH - bundle is null?!");
                return;
            }
            Log.v(logTag, "onHandleIntent NOTIFICATION_PATH - got bundle " + bundle.size());
            DataMap dataMap = DataMap.fromBundle(bundle);
            putDataItem(action, dataMap, true);
        } else if (action.startsWith(THREAD_LIST_PATH)) {

            // Unlike the update-thread branch, this write is urgent and is skipped entirely when
            // there are no threads.
            DataMap threads = buildThreadListDataMap();
            if (threads != null) {
                putDataItem(action, threads, true);
            } else {
                Log.w(logTag, "onHandleIntent THREAD_LIST_PATH - threadlist is null... not updating THREAD_LIST_PATH");
            }
        } else if (action.startsWith(USER_SIGNED_IN_PREFIX)) {
            if(!WearWatchManager.getInstance().isConnected()) {
                Log.w(logTag, "Not connected to wear! (action=" + action + ")");
            } else {
                WearWatchManager.getInstance().sendMessage(USER_SIGNED_IN_PREFIX, null, null);
            }
        } else if ((action.startsWith(FETCH_AVATAR_PREFIX) || action.startsWith(FETCH_THUMBNAIL_PREFIX))) {

            if(!WearWatchManager.getInstance().isConnected()) {
                Log.w(logTag, "Not connected to wear! (action=" + action + ")");
            } else {

                // Avatars are square at the notification avatar size and compressed at quality 80.
                // Message thumbnails use the thumbnail width and height at quality 50.
                int width;
                int height;
                String id;
                boolean isMessage;
                int quality;
                if (action.startsWith(FETCH_AVATAR_PREFIX)) {
                    isMessage = false;
                    id = action.substring(FETCH_AVATAR_PREFIX.length());
                    width = getResources().getDimensionPixelSize(R.dimen.avatar_size_notification);
                    height = getResources().getDimensionPixelSize(R.dimen.avatar_size_notification);
                    quality = 80;
                } else {
                    isMessage = true;
                    id = action.substring(FETCH_THUMBNAIL_PREFIX.length());
                    width = getResources().getDimensionPixelSize(R.dimen.notification_thumbnail_width);
                    height = getResources().getDimensionPixelSize(R.dimen.notification_thumbnail_height);
                    quality = 50;
                }

                // The fourth argument is 1 for thumbnails and 0 for avatars; loadIntoCache stores
                // thumbnails with the same 1, so a later retry reads the entry it wrote.
                Bitmap loadedBitmap = ImageCacheManager.getInstance().getResizedBitmap(id,
                        width,
                        height,
                        isMessage ? 1 : 0);
                if (loadedBitmap != null) {
                    Bitmap bitmap = Utils.scaleBitmapDown(loadedBitmap, 400);

                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                    byte[] bytes = out.toByteArray();

                    // The reply path is the full action including the id suffix, so the watch can
                    // match the image to the request it sent.
                    WearWatchManager.getInstance().sendMessage(action,
                            bytes, null);
                } else {
                    Log.w(logTag, "onHandleIntent - " + action + ", but can't find bitmap in cache!");
                    // An avatar miss gets no reply. A thumbnail miss is fetched, cached and then
                    // retried as the same action with the requesting node id.
                    if (isMessage) {
                        // a picture nothing showed at this size yet: loaded into the cache, then answered
                        loadIntoCache(id, width, height, action, intent.getStringExtra("extra.NODE_ID"));
                    }
                }
            }
        }
        Log.v(logTag, "onHandleIntent - done");
    }

    /**
     * The image loader fetches the message's image at this size on the main thread; the thumbnail cache keeps it
     * under the key getResizedBitmap reads, and the fetch request runs again to send it.
     */
    private static void loadIntoCache(final String url, final int width, final int height, final String action,
                                      final String nodeId) {
        // The image loader is used from the main thread via the main handler, while onHandleWork
        // runs on a background worker.
        GlideApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                GlideVolleyServer.getInstance().getImageLoader().get(url, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        // Volley's ImageLoader calls onResponse at once with a null bitmap when
                        // the image is not cached, and again once it has loaded; only the second
                        // call stores and retries.
                        if (response.getBitmap() == null) {
                            return;
                        }
                        // The key is built from the same url, width, height and 1 that
                        // getResizedBitmap uses, so the re-enqueued action finds the bitmap on its
                        // next pass.
                        ImageCacheManager.getInstance().storeBitmap(GlideImageLoader.getCacheKey(url, width, height, 1),
                                response.getBitmap(), 1, true);
                        startActionWithNode(action, nodeId);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure nothing is retried, so the watch never receives a reply for
                        // this thumbnail.
                        Log.w(logTag, "loadIntoCache - " + url + " failed: " + error);
                    }
                }, width, height);
            }
        });
    }

    /**
     * Requests a full, urgent rewrite of the thread list data item.
     */
    public static void startUpdateThreads(DELIVERY_METHOD deliveryMethod) {
        Log.v(logTag, "startActionUpdateThreads");
        Intent intent = new Intent(context, WearDataIntentService.class);
        intent.setAction(WearDataIntentService.THREAD_LIST_PATH);
        intent.putExtra("delivery_method", deliveryMethod);
        enqueue(intent);
    }

    private static void enqueue(Intent intent) {
        // Every request uses job id 1234, since JobIntentService requires one consistent id for
        // all work enqueued for the same service class.
        JobIntentService.enqueueWork(context, new ComponentName(context, WearDataIntentService.class), 1234, intent);
    }

    public static void startUpdateThread(String glideId, DataMap threadDataMap) {
        Log.v(logTag, "startActionUpdateThread " + glideId + " dataMap = "+ threadDataMap);
        Intent intent = new Intent(context, WearDataIntentService.class);
        // The thread id becomes the action suffix, but the update-thread branch sends only the
        // bare prefix.
        intent.setAction(UPDATE_THREAD_PREFIX + glideId);
        intent.putExtra("delivery_method", WearDataIntentService.DELIVERY_METHOD.MESSAGE_API);
        intent.putExtra("bundle", threadDataMap.toBundle());
        enqueue(intent);
    }

    public static void startSendNewMsgUpdate(String msg) {
        Log.v(logTag, "startActionSendNewMsgUpdate " + msg);
        // Null or empty text is rejected here, before anything is queued.
        if(TextUtils.isEmpty(msg)) {
            Log.e(logTag, "startActionSendNewMsgUpdate was called with empty Glide Message?!");
            return;
        }

        Intent intent = new Intent(context, WearDataIntentService.class);
        intent.setAction(NEW_MESSAGE_UPDATE);
        intent.putExtra("delivery_method", WearDataIntentService.DELIVERY_METHOD.MESSAGE_API);
        intent.putExtra("msg", msg);
        enqueue(intent);
    }

    public static void startNotifyUserSignedIn() {
        Log.v(logTag, "startActionNotifyUserSignedIn");
        Intent intent = new Intent(context, WearDataIntentService.class);
        intent.setAction(USER_SIGNED_IN_PREFIX);
        intent.putExtra("delivery_method", WearDataIntentService.DELIVERY_METHOD.ANY);
        enqueue(intent);
    }

    public static void startDeclineStartAudioClip(String sourceNodeId) {
        Log.v(logTag, "startActionDeclineStartAudioClip " + sourceNodeId);
        startActionWithNode(DECLINE_START_AUDIO_CLIP, sourceNodeId);
    }

    public static void startConfirmStartAudioClip(String sourceNodeId) {
        Log.v(logTag, "startActionConfirmStartAudioClip " + sourceNodeId);
        startActionWithNode(CONFIRM_START_AUDIO_CLIP, sourceNodeId);
    }

    /**
     * The node id extra is added only when it is non-empty; onHandleWork reads it only in the
     * thumbnail retry path.
     */
    public static void startActionWithNode(String action, String sourceNodeId){
        Intent intent = new Intent(context, WearDataIntentService.class);
        intent.setAction(action);
        if (!TextUtils.isEmpty(sourceNodeId)) {
            intent.putExtra("extra.NODE_ID", sourceNodeId);
        }
        intent.putExtra("delivery_method", WearDataIntentService.DELIVERY_METHOD.MESSAGE_API);
        enqueue(intent);
    }

    /**
     * The same notificationDate passed to startCreateNotification must be used here to remove the
     * matching item.
     */
    public static void startDismissNotification(int notificationDate) {
        Log.v(logTag, "startActionDismissNotification " + notificationDate);
        Intent intent = new Intent(context, WearDataIntentService.class);
        intent.setAction(WearDataIntentService.DISMISS_NOTIFICATION_ACTION + notificationDate);
        intent.putExtra("delivery_method", WearDataIntentService.DELIVERY_METHOD.ANY);
        enqueue(intent);
    }

    public static void startCreateNotification(int notificationDate, DataMap dataMap) {
        Log.v(logTag, "startActionCreateNotification " + dataMap);
        Intent intent = new Intent(context, WearDataIntentService.class);
        intent.setAction(WearDataIntentService.NOTIFICATION_PATH_PREFIX + notificationDate);
        intent.putExtra("delivery_method", WearDataIntentService.DELIVERY_METHOD.ANY);
        intent.putExtra("bundle", dataMap.toBundle());
        enqueue(intent);
    }

    /**
     * Returns null when the database returns no threads. Otherwise returns a header with the build
     * time and row count, plus one block per thread from glideThread.toDataMap(i).
     */
    private DataMap buildThreadListDataMap() {
        DataMap threads = null;
        // The arguments (10, 1, false) are passed through unchanged to the database helper.
        ArrayList<GlideThread> glideThreadsList = Diablo1DatabaseHelper.getInstance().getThreads(10, 1, false);
        if (glideThreadsList.size() > 0) {
            threads = new DataMap();
            threads.putLong("threadListDate", System.currentTimeMillis());
            // The size counts every returned row, including rows that are skipped below for a
            // missing thread id.
            threads.putInt("threadListSize", glideThreadsList.size());
            for (int i = 0; i < glideThreadsList.size(); ++i) {
                GlideThread oldThread = glideThreadsList.get(i);

                // A null thread or an empty id is logged and skipped, which leaves its index i
                // unused in the DataMap.
                String glideId = oldThread != null ? oldThread.getThreadId() : null;
                if (TextUtils.isEmpty(glideId)) {
                    Log.e(logTag, "no thread or threadId? " + oldThread);
                } else {
                    com.ixbeto.common.GlideThread glideThread = new com.ixbeto.common.GlideThread(glideId,
                            oldThread.getDisplayTitle(),
                            !oldThread.isRead(),
                            oldThread.getDateLastUpdatedMs(),
                            oldThread.getImageUrl(),
                            oldThread.getUnreadCount());

                    // Messages are read with limit 10 and the thread's clear time, so messages
                    // from before a clear-all are left out.
                    List<GlideMessage> glideMessages = Diablo1DatabaseHelper.getInstance().getMessages(glideId, 10,
                            oldThread.getDateLastClearedAllMessagesMs());
                    if (!glideMessages.isEmpty()) {
                        glideThread.messages = new ArrayList<>(glideMessages.size());
                        for (GlideMessage oldMsg : glideMessages) {
                            // The name stays empty for the user's own messages and for users
                            // missing from the database.
                            String displayName = "";
                            // Video, picture and text messages carry the photo URL for pictures
                            // and the raw content for the others, along with the video fields.
                            if (oldMsg != null && ("video".equals(oldMsg.getType()) ||
                                    "picture".equals(oldMsg.getType()) ||
                                    "text".equals(oldMsg.getType()))) {
                                if(!oldMsg.isMine()) {
                                    GlideUser glideUser = Diablo1DatabaseHelper.getInstance().getUser(oldMsg.getUserId());
                                    if (glideUser != null) {
                                        displayName = glideUser.getFullName(GlideApplication.appContext);
                                    }
                                }

                                com.ixbeto.common.GlideMessage msg = new com.ixbeto.common.GlideMessage(
                                        oldMsg.getMessageId(), // messageId
                                        oldMsg.getType(), // type
                                        oldMsg.getState(), // state
                                        oldMsg.isPicture() ? oldMsg.getPhotoUrl(GlideMessage.PhotoUrlType.DEFAULT) : oldMsg.getContent(),
                                        oldMsg.getThumbnailUrl(),
                                        oldMsg.getCreateDate(), //createDate
                                        oldMsg.getLastUpdate(), //lastUpdate
                                        oldMsg.getTo(),
                                        oldMsg.getFrom(),
                                        displayName,
                                        oldMsg.isMine());
                                msg.videoUrl = oldMsg.getVideoUrl();
                                msg.recordedAt = oldMsg.getRecordedAt();
                                msg.duration = oldMsg.getDuration();

                                // Inserting at index 0 reverses the database order; for example, a
                                // query result [m3, m2, m1] becomes [m1, m2, m3].
                                glideThread.messages.add(0, msg);
                            } else if (oldMsg != null && ("name".equals(oldMsg.getType()) ||
                                    "system".equals(oldMsg.getType()))) {
                                // Name-change and system messages become text-only entries with
                                // empty URL fields.
                                String displayText = null;

                                if ("name".equals(oldMsg.getType())) {
                                    if (!oldMsg.isMine()) {
                                        GlideUser glideUser = Diablo1DatabaseHelper.getInstance().getUser(oldMsg.getUserId());
                                        if (glideUser != null)
                                            displayName = glideUser.getFullName(GlideApplication.appContext);

                                    } else {
                                        // this should be us
                                        displayName = GlideApplication.getSelfUser().getFullName(GlideApplication.appContext);
                                    }
                                    // displayName is the other user's full name, the self user's
                                    // full name when the message is the user's own, or empty when
                                    // the user is not found.
                                    displayText = oldMsg.getNameChangeText(displayName);
                                } else {
                                    // State "accepted" uses glide_accepted with an empty name.
                                    // "active" uses glide_active, and any other state uses
                                    // glide_ended. The name is the user's short name, or the "you"
                                    // string when the user is unknown.
                                    GlideUser glideUser = Diablo1DatabaseHelper.getInstance().getUser(oldMsg.getUserId());
                                    String remoteUserName="";
                                    int stringResId;
                                    if (oldMsg.getState().equals("accepted"))
                                        stringResId = R.string.glide_accepted;
                                    else if (oldMsg.getState().equals("active")){
                                        remoteUserName = glideUser == null ? GlideApplication.appContext.getString(R.string.you) : glideUser.getShortDisplayName(GlideApplication.appContext);
                                        stringResId = R.string.glide_active;
                                    }
                                    else {
                                        remoteUserName = glideUser == null ? GlideApplication.appContext.getString(R.string.you) : glideUser.getShortDisplayName(GlideApplication.appContext);
                                        stringResId = R.string.glide_ended;
                                    }
                                    displayText = GlideApplication.appContext.getString(stringResId, remoteUserName);
                                }

                                // An entry with empty display text is dropped rather than sent as
                                // a blank line.
                                if (!TextUtils.isEmpty(displayText)) {
                                    com.ixbeto.common.GlideMessage msg = new com.ixbeto.common.GlideMessage(
                                            oldMsg.getMessageId(), // messageId
                                            oldMsg.getType(), // type
                                            displayText, // text
                                            "",
                                            "",
                                            oldMsg.getCreateDate(), //createDate
                                            oldMsg.getLastUpdate(), //lastUpdate
                                            oldMsg.getTo(),
                                            oldMsg.getFrom(),
                                            displayName,
                                            oldMsg.isMine());

                                    glideThread.messages.add(0, msg);
                                }
                            }
                        } // for
                    }
                    // The loop index i is passed so that each thread's block is built for its own
                    // position.
                    threads.putAll(glideThread.toDataMap(i));
                }
            } // for
        }
        return threads;
    }

    @Nullable
    private Task<DataItem> putDataItem(String action, DataMap dataMap, boolean isUrgent) {
        PutDataMapRequest putDataMapReq = PutDataMapRequest.create(action);
        if(dataMap != null) {
            putDataMapReq.getDataMap().putAll(dataMap);
            PutDataRequest request = null;
            try {
                request = putDataMapReq.asPutDataRequest();
            } catch (IllegalArgumentException e) {
                Log.w(logTag, "putDataItem - asPutDataRequest failed - UTF-16 issue?", e);
                for (String key : dataMap.keySet()) {
                    Object o = dataMap.get(key);
                    if(o instanceof String) {
                        try {
                            byte[] b = ((String)o).getBytes();
                            String UTF8str = new String(b, "UTF-8");
                            putDataMapReq.getDataMap().putString(key, UTF8str);
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
                try {
                    request = putDataMapReq.asPutDataRequest();
                } catch (IllegalArgumentException e1) {
                    Log.e(logTag, "Sanitizing to UTF-8 didn't help!", e1);
                    // Both versions of every key are logged and a developer report is filed before
                    // giving up on this write.
                    for (String key : dataMap.keySet()) {
                        Log.w(logTag, "before: " + key + ": " + dataMap.get(key));
                        Log.w(logTag, "after: " + key + ": " + putDataMapReq.getDataMap().get(key));
                    }
                    AppInfo.reportDevInfoWithLogs(context, "Unpaired surrogate", true, null, null);
                    return null;
                }
            }

            if(isUrgent) {
                // Urgent requests are synced to the watch right away instead of waiting for
                // batched delivery.
                request.setUrgent();
            }
            return Wearable.getDataClient(context)
                    .putDataItem(request);
        } else {
            Log.e(logTag, "Got null dataMap?!");
        }
        return null;
    }

    /**
     * Passed as a Serializable intent extra under "delivery_method".
     */
    public enum DELIVERY_METHOD {MESSAGE_API, DATA_API, ANY}
}
