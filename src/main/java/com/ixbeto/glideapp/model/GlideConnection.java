/*
 * Keeps the single link from the watch to the phone through the Wearable data layer. initialize
 * must run first: it keeps the application context, makes the WearableChannel, listens for the
 * phone app's capability and asks which reachable nodes have it now. Every capability answer goes
 * through updatePhoneNode, which picks the phone node and stamps the connect time. Messages go to
 * that node through MessageClient, and playback and recording streams use the channel. Channel
 * events are passed to the screen that last started a stream, which is held weakly.
 */
package com.ixbeto.glideapp.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.ixbeto.glideapp.SdkResponseHandler;

import renlario.client.MFAPlayer;
import renlario.client.wear.IMFAWManagerListener;
import renlario.client.wear.playback.WearableChannel;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The watch's link to the phone: the phone node (the reachable node that has the phone app's
 * capability), messages to it, and the channel that streams a clip from the phone (playback
 * through the phone) or the clip being recorded here to the phone.
 */
public class GlideConnection implements CapabilityClient.OnCapabilityChangedListener, WearableChannel.Listener {

    private static final String TAG = GlideConnection.class.getSimpleName();

    /** Advertised by the phone app. */
    public static final String CAPABILITY_ACCESS_GLIDE_SERVER = "access_glide_server";

    private static GlideConnection instance;

    private Context context = null;
    /**
     * Volatile because capability callbacks and worker threads write it while other threads read
     * it. Methods copy it to a local before use, so a change in mid-call cannot switch the node.
     */
    private volatile Node phoneNode = null;
    /**
     * 0 until a node is first found. It comes from SystemClock.elapsedRealtime, so it counts from
     * boot and not from wall-clock time.
     */
    private volatile long connectTime = 0;
    private WearableChannel channel = null;
    /** The screen that hears of the channel's events (the player or the recorder). */
    private WeakReference<IMFAWManagerListener> streamListener = new WeakReference<>(null);

    /**
     * Made lazily under the class lock. Until initialize runs there is no context and no channel.
     */
    public static synchronized GlideConnection getInstance() {
        if (instance == null) {
            instance = new GlideConnection();
        }
        return instance;
    }

    private GlideConnection() {
    }

    public void initialize(Context context) {
        // The application context is kept instead of the caller's, so an activity passed in is not
        // held.
        this.context = context.getApplicationContext();
        // the channel's events go to screens, so they come on the main thread
        channel = new WearableChannel(this.context, new Handler(Looper.getMainLooper()), this);

        CapabilityClient capabilityClient = Wearable.getCapabilityClient(this.context);
        // The listener hears later changes and the query below gives the current nodes; both feed
        // updatePhoneNode.
        capabilityClient.addListener(this, CAPABILITY_ACCESS_GLIDE_SERVER);
        capabilityClient.getCapability(CAPABILITY_ACCESS_GLIDE_SERVER, CapabilityClient.FILTER_REACHABLE)
                .addOnSuccessListener(new OnSuccessListener<CapabilityInfo>() {
                    @Override
                    public void onSuccess(CapabilityInfo capabilityInfo) {
                        updatePhoneNode(capabilityInfo.getNodes());
                    }
                });
    }

    @Override
    public void onCapabilityChanged(@NonNull CapabilityInfo capabilityInfo) {
        updatePhoneNode(capabilityInfo.getNodes());
    }

    /** A nearby node is preferred; the node kept while it is still there. */
    private void updatePhoneNode(Set<Node> nodes) {
        Node chosen = null;
        // The held node wins if it is still listed; otherwise the first nearby node in iteration
        // order, else the first node. With no held node and nodes A (not nearby) then B (nearby),
        // A is taken first and then replaced by B.
        for (Node node : nodes) {
            if (node.equals(phoneNode)) {
                chosen = node;
                break;
            }
            if (chosen == null || (!chosen.isNearby() && node.isNearby())) {
                chosen = node;
            }
        }
        // An empty set leaves chosen null, which clears the phone node without changing
        // connectTime. The time changes only when a different node is picked.
        if (chosen != null && !chosen.equals(phoneNode)) {
            connectTime = SystemClock.elapsedRealtime();
        }
        Log.d(TAG, "phone node: " + chosen);
        phoneNode = chosen;
    }

    public boolean isConnected() {
        return phoneNode != null;
    }

    /**
     * Like isConnected, but without a known phone node it asks the data layer once more (it
     * blocks: for worker threads).
     */
    public boolean hasCapableNode() {
        // On the main thread this never blocks and just reports the held node. Before initialize
        // there is no context, so the query is skipped as well.
        if (phoneNode == null && context != null && Looper.myLooper() != Looper.getMainLooper()) {
            try {
                // Waits up to 5 seconds. A timeout, failure or interruption is logged, and the
                // answer falls back to whatever node is held.
                CapabilityInfo info = Tasks.await(Wearable.getCapabilityClient(context)
                        .getCapability(CAPABILITY_ACCESS_GLIDE_SERVER, CapabilityClient.FILTER_REACHABLE), 5, TimeUnit.SECONDS);
                updatePhoneNode(info.getNodes());
            } catch (Exception e) {
                Log.w(TAG, "hasCapableNode() - " + e);
            }
        }
        return phoneNode != null;
    }

    /** When (SystemClock.elapsedRealtime) the phone node was found. */
    public long getConnectTime() {
        return connectTime;
    }

    /**
     * Sends a message to the phone; the callback, if any, hears RESPONSE_OK once the phone got it,
     * else RESPONSE_FAILED. Null without a phone node.
     */
    public Task<Integer> sendMessage(String path, byte[] data, final SdkResponseHandler.ResponseListener callback) {
        // Read once, so the null check and the send use the same node.
        Node node = phoneNode;
        if (node == null || context == null) {
            Log.w(TAG, "sendMessage(" + path + ") - no phone node");
            // Without a node the callback hears RESPONSE_FAILED at once, on the calling thread,
            // and null is returned. Callers must check the task for null.
            if (callback != null) {
                callback.onResponseReceived(SdkResponseHandler.ResponseListener.RESPONSE_FAILED);
            }
            return null;
        }
        // The task's Integer is the data layer's request id for this message.
        Task<Integer> task = Wearable.getMessageClient(context).sendMessage(node.getId(), path, data);
        if (callback != null) {
            // When a callback is given, it hears exactly one result per send, for success or for
            // any failure.
            task.addOnCompleteListener(new OnCompleteListener<Integer>() {
                @Override
                public void onComplete(@NonNull Task<Integer> task) {
                    callback.onResponseReceived(task.isSuccessful()
                            ? SdkResponseHandler.ResponseListener.RESPONSE_OK
                            : SdkResponseHandler.ResponseListener.RESPONSE_FAILED);
                }
            });
        }
        return task;
    }

    /** Plays the clip through the phone: the phone streams it into the player. */
    public void playViaProxy(MFAPlayer player, String videoUrl, boolean isLive, IMFAWManagerListener listener) {
        // The listener is stored before the node check, so it becomes the target for channel
        // events even when playback cannot start.
        streamListener = new WeakReference<>(listener);
        Node node = phoneNode;
        if (node == null) {
            // Without a node the listener gets the critical error directly, not through the
            // channel.
            listener.onCriticalError((byte) 35);
            return;
        }
        // Relies on initialize having made the channel.
        channel.startPlaying(node.getId(), videoUrl, isLive, player);
    }

    public void stopStreaming() {
        // Does nothing until initialize has made the channel.
        if (channel != null) {
            channel.stopPlaying();
        }
    }

    /**
     * Streams the clip being recorded here (its file, as a file:// uri) to the phone under the
     * clip's id.
     */
    public boolean startAudioClip(String clipId, String fileUri, IMFAWManagerListener listener) {
        // As in playViaProxy, the new listener replaces the previous one before any check. False
        // is returned when there is no node or initialize has not run.
        streamListener = new WeakReference<>(listener);
        Node node = phoneNode;
        if (node == null || channel == null) {
            return false;
        }
        channel.startRecording(node.getId(), clipId, fileUri);
        return true;
    }

    public void stopAudioClip() {
        if (channel != null) {
            channel.stopRecording();
        }
    }

    // ---- the channel's events, for the screen that streams

    @Override
    public void onReadyForPlayer() {
        // The listener is held weakly, so a screen that has already been collected simply gets no
        // event.
        IMFAWManagerListener listener = streamListener.get();
        if (listener != null) {
            listener.onReadyForPlayer();
        }
    }

    /**
     * The phone's player events: the event code and its info. Codes under 100 are player states,
     * the others clip events.
     */
    @Override
    public void onDataReceived(int event, int eventInfo) {
        IMFAWManagerListener listener = streamListener.get();
        if (listener != null) {
            // Splits the code into a kind and the code itself: event 42 becomes (0, 42) and event
            // 150 becomes (1, 150).
            listener.onHandheldEvent(event < 100 ? 0 : 1, event);
        }
    }

    @Override
    public void onEOS() {
        IMFAWManagerListener listener = streamListener.get();
        if (listener != null) {
            listener.onEOS();
        }
    }

    @Override
    public void onError(byte errorCode) {
        IMFAWManagerListener listener = streamListener.get();
        if (listener != null) {
            listener.onError(errorCode);
        }
    }

    @Override
    public void onCriticalError(byte errorCode) {
        IMFAWManagerListener listener = streamListener.get();
        if (listener != null) {
            listener.onCriticalError(errorCode);
        }
    }
}
