package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for Play services' Wearable Data Layer (see DataLayer): messages to the other node. */
public class MessageClient {
    public static final int FILTER_LITERAL = 0;
    public static final int FILTER_PREFIX = 1;
    /** Play services' status code for a node that is not connected. */
    static final int TARGET_NODE_NOT_CONNECTED = 4000;

    private final DataLayer layer;

    MessageClient(DataLayer layer) {
        this.layer = layer;
    }

    public interface OnMessageReceivedListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    /** The message's request id once it went to the node; fails when the node isn't connected. */
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        int requestId = layer.isPeer(nodeId) ? layer.sendMessage(path, data) : -1;
        if (requestId < 0) {
            return Tasks.forException(new ApiException(new Status(TARGET_NODE_NOT_CONNECTED, "target node not connected: " + nodeId)));
        }
        return Tasks.forResult(requestId);
    }

    /** Listens to the messages whose path is the uri's path (FILTER_LITERAL) or starts with it (FILTER_PREFIX). */
    public Task<Void> addListener(OnMessageReceivedListener listener, Uri uri, int filterType) {
        synchronized (layer.messageListeners) {
            // Only the uri's path is used here, so its scheme and host are ignored; Play services
            // also matches the host, which may be a node id, or * for any node.
            layer.messageListeners.add(new Registration(listener, uri.getPath(), filterType == FILTER_PREFIX));
        }
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
        boolean removed = false;
        synchronized (layer.messageListeners) {
            for (int i = layer.messageListeners.size() - 1; i >= 0; i--) {
                if (layer.messageListeners.get(i).listener == listener) {
                    layer.messageListeners.remove(i);
                    removed = true;
                }
            }
        }
        return Tasks.forResult(removed);
    }

    static final class Registration {
        final OnMessageReceivedListener listener;
        final String path;
        final boolean prefix;

        Registration(OnMessageReceivedListener listener, String path, boolean prefix) {
            this.listener = listener;
            this.path = strip(path);
            this.prefix = prefix;
        }

        boolean matches(String messagePath) {
            String p = strip(messagePath);
            return prefix ? p.startsWith(path) : p.equals(path);
        }

        private static String strip(String path) {
            return path == null ? "" : path.startsWith("/") ? path.substring(1) : path;
        }
    }
}
