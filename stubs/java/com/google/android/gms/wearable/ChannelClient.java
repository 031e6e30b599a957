package com.google.android.gms.wearable;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' Wearable Data Layer (see DataLayer): byte streams between the two nodes. Each side
 * of a channel has an output stream (its bytes go to the other side's input stream) and an input stream.
 */
public class ChannelClient {
    private final DataLayer layer;
    private final Looper looper;

    ChannelClient(DataLayer layer, Looper looper) {
        this.layer = layer;
        this.looper = looper != null ? looper : Looper.getMainLooper();
    }

    public interface Channel {
        String getNodeId();

        String getPath();
    }

    public abstract static class ChannelCallback {
        public static final int CLOSE_REASON_NORMAL = 0;
        public static final int CLOSE_REASON_DISCONNECTED = 1;
        public static final int CLOSE_REASON_REMOTE_CLOSE = 2;
        public static final int CLOSE_REASON_LOCAL_CLOSE = 3;

        public void onChannelOpened(Channel channel) {
        }

        public void onChannelClosed(Channel channel, int closeReason, int appSpecificErrorCode) {
        }

        public void onInputClosed(Channel channel, int closeReason, int appSpecificErrorCode) {
        }

        public void onOutputClosed(Channel channel, int closeReason, int appSpecificErrorCode) {
        }
    }

    /** Opens a channel to the node; the other side's callbacks hear onChannelOpened. */
    public Task<Channel> openChannel(String nodeId, String path) {
        if (!layer.isPeer(nodeId)) {
            return Tasks.forException(new ApiException(new Status(MessageClient.TARGET_NODE_NOT_CONNECTED, "target node not connected: " + nodeId)));
        }
        ChannelImpl channel = new ChannelImpl(layer, layer.newChannelToken(), nodeId, path);
        synchronized (layer.channels) {
            layer.channels.put(channel.token, channel);
        }
        if (!layer.send(DataLayer.OPEN, o -> {
            o.writeUTF(channel.token);
            o.writeUTF(path);
        })) {
            return Tasks.forException(new ApiException(new Status(MessageClient.TARGET_NODE_NOT_CONNECTED, "target node not connected: " + nodeId)));
        }
        return Tasks.forResult(channel);
    }

    public Task<Void> close(Channel channel) {
        ChannelImpl c = (ChannelImpl) channel;
        boolean open;
        synchronized (layer.channels) {
            open = layer.channels.remove(c.token) != null;
        }
        if (open) {
            layer.send(DataLayer.CLOSE, o -> o.writeUTF(c.token));
            c.closed(ChannelCallback.CLOSE_REASON_LOCAL_CLOSE);
        }
        return Tasks.forResult(null);
    }

    /**
     * Streams are the only way to move data here; the sendFile and receiveFile calls of the Play
     * services client have no counterpart in this stub.
     */
    public Task<InputStream> getInputStream(Channel channel) {
        return Tasks.forResult(((ChannelImpl) channel).input);
    }

    public Task<OutputStream> getOutputStream(Channel channel) {
        return Tasks.forResult(((ChannelImpl) channel).output);
    }

    /** Hears of every channel (the ones the other node opens too). */
    public Task<Void> registerChannelCallback(ChannelCallback callback) {
        return registerChannelCallback(null, callback);
    }

    /** Hears of this channel only. */
    public Task<Void> registerChannelCallback(Channel channel, ChannelCallback callback) {
        synchronized (layer.channelCallbacks) {
            layer.channelCallbacks.add(new Registration((ChannelImpl) channel, callback, new Handler(looper)));
        }
        return Tasks.forResult(null);
    }

    static final class Registration {
        final ChannelImpl channel;
        final ChannelCallback callback;
        final Handler handler;

        Registration(ChannelImpl channel, ChannelCallback callback, Handler handler) {
            this.channel = channel;
            this.callback = callback;
            this.handler = handler;
        }
    }

    interface Call {
        void on(ChannelCallback callback);
    }

    static final class ChannelImpl implements Channel {
        final DataLayer layer;
        final String token;
        final String nodeId;
        final String path;
        final Input input = new Input();
        final OutputStream output;

        ChannelImpl(DataLayer layer, String token, String nodeId, String path) {
            this.layer = layer;
            this.token = token;
            this.nodeId = nodeId;
            this.path = path;
            this.output = new OutputStream() {
                private boolean closed;

                @Override
                public void write(int b) throws IOException {
                    write(new byte[]{(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    if (closed) {
                        throw new IOException("channel output closed");
                    }
                    byte[] data = java.util.Arrays.copyOfRange(b, off, off + len);
                    if (!layer.send(DataLayer.DATA, o -> {
                        o.writeUTF(token);
                        DataLayer.writeBytes(o, data);
                    })) {
                        throw new IOException("node not connected");
                    }
                }

                @Override
                public void close() {
                    if (!closed) {
                        closed = true;
                        layer.send(DataLayer.EOF, o -> o.writeUTF(token));
                    }
                }
            };
        }

        @Override
        public String getNodeId() {
            return nodeId;
        }

        @Override
        public String getPath() {
            return path;
        }

        private void each(Call call) {
            List<Registration> registrations = new ArrayList<>();
            synchronized (layer.channelCallbacks) {
                for (Registration r : layer.channelCallbacks) {
                    if (r.channel == null || r.channel.token.equals(token)) {
                        registrations.add(r);
                    }
                }
            }
            for (Registration r : registrations) {
                r.handler.post(() -> call.on(r.callback));
            }
        }

        void opened() {
            each(c -> c.onChannelOpened(this));
        }

        void inputClosed(int reason) {
            input.end();
            each(c -> c.onInputClosed(this, reason, 0));
        }

        void closed(int reason) {
            input.end();
            each(c -> c.onChannelClosed(this, reason, 0));
            synchronized (layer.channelCallbacks) {
                layer.channelCallbacks.removeIf(r -> r.channel == this);
            }
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ChannelImpl && ((ChannelImpl) o).token.equals(token);
        }

        @Override
        public int hashCode() {
            return token.hashCode();
        }

        @Override
        public String toString() {
            return "Channel{" + token + ", " + path + "}";
        }
    }

    /** The bytes the other side wrote, in order; read blocks until some come or the input ends. */
    static final class Input extends InputStream {
        private final ArrayDeque<byte[]> chunks = new ArrayDeque<>();
        private byte[] current;
        private int pos;
        private boolean ended;

        synchronized void write(byte[] data) {
            if (data != null && data.length > 0) {
                chunks.add(data);
                notifyAll();
            }
        }

        synchronized void end() {
            ended = true;
            notifyAll();
        }

        @Override
        public synchronized int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            while (current == null || pos == current.length) {
                current = chunks.poll();
                pos = 0;
                if (current != null) {
                    break;
                }
                if (ended) {
                    return -1;
                }
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted");
                }
            }
            int n = Math.min(len, current.length - pos);
            System.arraycopy(current, pos, b, off, n);
            pos += n;
            return n;
        }

        @Override
        public synchronized int available() {
            int n = current == null ? 0 : current.length - pos;
            for (byte[] c : chunks) {
                n += c.length;
            }
            return n;
        }

        @Override
        public void close() {
            end();
        }
    }
}
