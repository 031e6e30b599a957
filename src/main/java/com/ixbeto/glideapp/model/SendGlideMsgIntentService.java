/*
 * Starts requests to the paired node on a worker thread and waits for each send to finish. Each
 * static helper encodes one request as an Intent action of the form "verb/argument", sometimes
 * with extras, and starts this IntentService with appContext. onHandleIntent then runs the queued
 * intents one at a time. Capability changes are applied locally. Every other action is sent
 * through GlideConnection using the action as the message path, but only when a capable node is
 * connected. fetchAvatar and fetchThumbnail share AppSettings.expiryTimes with
 * WearDataListenerService, which removes an entry when the matching image reply arrives.
 */
package com.ixbeto.glideapp.model;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import androidx.core.app.NotificationManagerCompat;
import android.support.wearable.activity.ConfirmationActivity;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;

import renlario.client.MainApp;

import com.ixbeto.common.GlideThread;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SendGlideMsgIntentService extends IntentService {

    private final static String TAG = SendGlideMsgIntentService.class.getSimpleName();
    /**
     * Read once when the class is initialised; every static helper starts the service through this
     * context, not through a caller's context.
     */
    public static Context appContext = MainApp.getAppContext();

    public SendGlideMsgIntentService() {
        super(TAG);
    }

    /**
     * m is written into the path as decimal text, so m=1500 gives "fetchAllThreads/1500". The
     * fallback used when no node is connected does not read m.
     */
    public static void fetchAllThreads(long m)
    {
        Intent intent = new Intent(appContext, SendGlideMsgIntentService.class);
        intent.setAction("fetchAllThreads/" + Long.toString(m));
        appContext.startService(intent);
    }

    /**
     * The capability name is appended as is; onHandleIntent strips the prefix and registers it
     * locally without needing a connected node.
     */
    public static void addCapability(String capability)
    {
        Intent intent = new Intent(appContext, SendGlideMsgIntentService.class);
        intent.setAction("addCapability/" + capability);
        appContext.startService(intent);
    }

    public static void removeCapability(String capability)
    {
        Intent intent = new Intent(appContext, SendGlideMsgIntentService.class);
        intent.setAction("removeCapability/" + capability);
        appContext.startService(intent);
    }

    public static void requestSntpSyncTime() {
        Intent intent = new Intent(appContext, SendGlideMsgIntentService.class);
        // The argument part is empty, so the node receives just the verb and no payload.
        intent.setAction("reqSntpSyncTime/");
        appContext.startService(intent);
    }

    public static void notifyHandheldAudioPlayerStateChanged(byte on_or_off){
        Intent intent = new Intent(appContext,SendGlideMsgIntentService.class);
        intent.setAction("handheldAudioPlayerStateChanged/");
        // The byte becomes the one-byte payload built in onHandleIntent; if the extra is missing,
        // the payload is 0.
        intent.putExtra("handheld_audio_player_action", on_or_off);
        appContext.startService(intent);
    }

    public static void sendTextMessage(String threadId, String message) {
        Intent intent = new Intent(appContext, SendGlideMsgIntentService.class);
        intent.setAction("sendTextMessage/" + threadId);
        // The thread id travels in the path, and the text travels in this extra; onHandleIntent
        // turns it into bytes with the platform default charset.
        intent.putExtra("extra.MESSAGE_CONTENT", message);
        appContext.startService(intent);
    }

    public static void startPlayingClip(String msgId, String videoUrl, long recordedAt) {
        Intent intent = new Intent(appContext, SendGlideMsgIntentService.class);
        intent.setAction("startPlayingClip/");
        DataMap bundle = new DataMap();
        bundle.putString("messageId", msgId);
        bundle.putString("videoUrl", videoUrl);
        bundle.putLong("time", recordedAt);
        // An Intent cannot carry a DataMap, so it travels as a Bundle; onHandleIntent rebuilds the
        // DataMap and serialises it as the payload.
        intent.putExtra("bundle", bundle.toBundle());
        appContext.startService(intent);
    }

    public static void stopAudioClip() {
        Intent intent = new Intent(appContext, SendGlideMsgIntentService.class);
        intent.setAction("stopAudioClip/");
        appContext.startService(intent);
    }

    public static void stoppedPlayingClip() {
        Intent intent = new Intent(appContext, SendGlideMsgIntentService.class);
        intent.setAction("stoppedPlayingClip/");
        appContext.startService(intent);
    }

    public static void fetchAvatar(String senderId)
    {
        if (TextUtils.isEmpty(senderId)) return;

        AppSettings appSettings = AppSettings.getInstance();
        // Throttle: the expiry is stamped before the intent is started, so repeated calls inside
        // the window send nothing. A call at t=1000 ms stores 21000, and WearDataListenerService
        // removes the entry when the image arrives.
        if(appSettings.shouldFetch(senderId)) {
            // don't request the same avatar again for the next 20 seconds
            long currentTime = System.currentTimeMillis();
            appSettings.expiryTimes.put(senderId, currentTime + 20000L);

            Intent intent = new Intent(appContext, SendGlideMsgIntentService.class);
            intent.setAction("fetchAvatar/"+ senderId);
            appContext.startService(intent);
        }
    }

    /**
     * Unlike fetchAvatar and fetchThumbnail, this is not throttled, so every call with a non-empty
     * id starts a request.
     */
    public static void fetchThread(String senderId)
    {
        if(TextUtils.isEmpty(senderId)) {
            return;
        }

        Intent intent = new Intent(appContext, SendGlideMsgIntentService.class);
        intent.setAction("fetchThread/" + senderId);
        appContext.startService(intent);
    }


    public static void fetchThumbnail(String messageId)
    {
        if(TextUtils.isEmpty(messageId)) {
            return;
        }

        AppSettings appSettings = AppSettings.getInstance();
        if(appSettings.shouldFetch(messageId)) {
            // don't request the same thumbnail again for the next 20 seconds
            long currentTime = System.currentTimeMillis();
            appSettings.expiryTimes.put(messageId, currentTime + 20000L);

            Intent intent = new Intent(appContext, SendGlideMsgIntentService.class);
            intent.setAction("fetchThumbnail/"+ messageId);
            appContext.startService(intent);
        }
    }
    /**
     * The action prefix selects the branch, and everything after the first slash-terminated verb
     * is the argument.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v(TAG, "onHandleIntent() - " + intent);

        if (intent != null) {
            final String action = intent.getAction();
            Log.v(TAG, "onHandleIntent() - action=" + action);

            // Capability changes touch only this device's capability registry, so they run even
            // when no node is reachable.
            if (action.startsWith("addCapability/")) {
                String capability = action.substring("addCapability/".length());
                Wearable.getCapabilityClient(appContext).addLocalCapability(capability);
            } else if (action.startsWith("removeCapability/")) {
                String capability = action.substring("removeCapability/".length());
                Wearable.getCapabilityClient(appContext).removeLocalCapability(capability);
            } else {
                final GlideConnection glideConnection = GlideConnection.getInstance();
                if (glideConnection.hasCapableNode()) {
                    // Actions not listed below, such as the fetch requests, are sent with a null
                    // payload.
                    byte[] data = null;

                    if (action.startsWith("sendTextMessage/")) {
                        data = intent.getStringExtra("extra.MESSAGE_CONTENT").getBytes();
                    } else if (action.startsWith("startPlayingClip/")) {
                        DataMap bundle =
                                DataMap.fromBundle(intent.getBundleExtra("bundle"));
                        data = bundle.toByteArray();
                    } else if (action.startsWith("handheldAudioPlayerStateChanged/")) {
                        data = new byte[1];
                        data[0] = intent.getByteExtra("handheld_audio_player_action", (byte) 0);
                    }

                    // sends the action with its payload to the node
                    final Task<Integer> sendMessageTask = glideConnection.sendMessage(action, data, null);

                    // A null task means no send was attempted, so neither the wait nor the
                    // openOnPhone handling runs.
                    if (sendMessageTask != null) {
                        // Blocks this worker thread for up to 5 seconds. All three exceptions are
                        // caught so the next queued intent is still handled.
                        try {

                            // Now we have to wait for the result of the send operation, or
                            // timeout after certain time:
                            Tasks.await(sendMessageTask, 5, TimeUnit.SECONDS);

                            // Once the operation completes, log whether it succeeded:
                            if (sendMessageTask.isSuccessful())
                                Log.v(TAG, "onHandleIntent() - success sending message!");
                            else
                                Log.w(TAG, "onHandleIntent() - failure sending message!");

                        } catch (ExecutionException exception) {
                            // ignored
                        } catch (InterruptedException exception) {
                            // ignored
                        } catch (TimeoutException exception) {
                            // ignored
                        }
                        // Comes from the "Open on phone" notification action. The confirmation and
                        // the dismissal run after the wait whether or not the send succeeded.
                        if (action.startsWith("openOnPhone/")){
                            Intent confirmationIntent = new Intent(this, ConfirmationActivity.class);
                            // Starting an activity from a service context needs a new task.
                            confirmationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            confirmationIntent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE,
                                    ConfirmationActivity.OPEN_ON_PHONE_ANIMATION);
                            startActivity(confirmationIntent);

                            // dismiss the notification on the watch
                            int requestCode = intent.getIntExtra("extra_request_code", -1);
                            Log.v(TAG, "requestCode = " + requestCode);
                            // The notification was posted with the request code as its id. If the
                            // extra is absent, -1 is cancelled.
                            NotificationManagerCompat.from(this).cancel(requestCode);
                        }
                    } else {
                        Log.w(TAG, "onHandleIntent() - failure sending message! (task is null)");
                    }
                } else {
                    // With no capable node, only fetchAllThreads gets a fallback; every other
                    // action is dropped after this log line.
                    Log.w(TAG, "No nodes with ACCESS_GLIDE_SERVER capability?");
                    if(action.startsWith("fetchAllThreads/")){
                        // The time is taken before loading and is stored as the list's
                        // modification time.
                        Date lastModified = new Date();
                        List<GlideThread> threadList = AppSettings.getInstance().getNodeDataClient().loadThreadList(lastModified);
                        if(threadList!=null){
                            Log.w(TAG, "Thread list loaded just fine from node :) "+ threadList.size() + " threads parsed");
                            AppSettings.getInstance().setThreadList(threadList, lastModified.getTime(), true);
                        } else {
                            Log.w(TAG, "Couldn't load thread list from node!");
                        }
                    }
                }
            }
        }
    }
}
