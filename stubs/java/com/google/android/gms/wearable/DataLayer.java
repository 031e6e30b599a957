package com.google.android.gms.wearable;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Wearable Data Layer that Play services runs between a paired phone and watch (the served
 * play-services-wearable can't run on this JVM). Each program's process is one node; the two nodes are joined over
 * loopback TCP: the phone's node listens (system property wearable.port, 0 or unset: a free port, see port()), the
 * watch's node connects to it (wearable.connect=PORT). Over that link go each node's capabilities (its
 * android_wear_capabilities resource array and the ones it adds), messages, data items (a node's items are synced
 * to the other when they join) and channels. As the system does, a message or data event for which no live listener
 * of the app is registered goes to the WearableListenerService whose manifest intent filter matches it.
 */
public final class DataLayer {
    private static final String TAG = "DataLayer";
    static final String ACTION_MESSAGE_RECEIVED = "com.google.android.gms.wearable.MESSAGE_RECEIVED";
    static final String ACTION_DATA_CHANGED = "com.google.android.gms.wearable.DATA_CHANGED";
    static final byte HELLO = 1, CAPS = 2, MESSAGE = 3, PUT = 4, DELETE = 5, OPEN = 6, DATA = 7, EOF = 8, CLOSE = 9;

    private static DataLayer instance;
    private static final Set<Context> apps = Collections.newSetFromMap(new java.util.WeakHashMap<>());

    volatile Context context;
    final NodeImpl local;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<String> localCapabilities = new HashSet<>();
    private ServerSocket server;
    private Socket socket;
    private DataOutputStream out;
    private volatile NodeImpl peer;
    private volatile Set<String> peerCapabilities = Collections.emptySet();
    /** Data items by path: this node's own and the peer's (synced). */
    final Map<String, ItemImpl> items = new LinkedHashMap<>();
    final List<MessageClient.Registration> messageListeners = new ArrayList<>();
    final List<CapabilityClient.Registration> capabilityListeners = new ArrayList<>();
    final Map<String, ChannelClient.ChannelImpl> channels = new HashMap<>();
    final List<ChannelClient.Registration> channelCallbacks = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();

    private DataLayer(Context context) {
        this.context = context;
        String app = String.valueOf(context.getApplicationInfo().className);
        String name = app.substring(app.lastIndexOf('.') + 1);
        // The node id is the application class's simple name, a hyphen and the process id, and
        // that simple name is also the display name; Play services assigns node ids itself.
        local = new NodeImpl(name + "-" + ProcessHandle.current().pid(), name);
        int array = context.getResources().getIdentifier("android_wear_capabilities", "array", context.getPackageName());
        if (array != 0) {
            Collections.addAll(localCapabilities, context.getResources().getStringArray(array));
        }
        String connect = System.getProperty("wearable.connect");
        if (connect != null) {
            start(() -> {
                Socket s = null;
                // The watch's node retries every 200 ms while connecting fails with an
                // IOException, so either program may be started first.
                while (s == null) {
                    try {
                        s = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(connect));
                    } catch (IOException e) {
                        Thread.sleep(200);
                    }
                }
                serve(s);
            });
        } else {
            try {
                // Only one peer is served at a time, since serve blocks until its link ends before
                // the next accept; Play services lets a phone reach several nodes.
                server = new ServerSocket(Integer.getInteger("wearable.port", 0), 1, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                throw new IllegalStateException("the data layer can't listen", e);
            }
            start(() -> {
                while (true) {
                    serve(server.accept());
                }
            });
        }
    }

    /**
     * The node of this process. A test's next Application takes it over (the app's own statics may still hold the
     * one before, which stays on it): the data items of the app before are dropped.
     */
    static synchronized DataLayer get(Context context) {
        Context app = context.getApplicationContext();
        boolean fresh = apps.add(app);
        if (instance == null) {
            instance = new DataLayer(app);
        } else if (fresh) {
            instance.context = app;
            synchronized (instance.items) {
                instance.items.clear();
            }
        }
        return instance;
    }

    /** The loopback port the phone's node listens on (for the watch's wearable.connect). */
    public static int port(Context context) {
        return get(context).server.getLocalPort();
    }

    private interface Body {
        void run() throws Exception;
    }

    private static void start(Body body) {
        Thread t = new Thread(() -> {
            try {
                body.run();
            } catch (Exception e) {
                Log.w(TAG, "link ended: " + e);
            }
        }, "DataLayer");
        t.setDaemon(true);
        t.start();
    }

    /** One peer at a time: the node at the other end, until its link ends. */
    private void serve(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        synchronized (this) {
            socket = s;
            out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        }
        send(HELLO, o -> {
            o.writeUTF(local.id);
            o.writeUTF(local.name);
        });
        sendCapabilities();
        List<ItemImpl> own = new ArrayList<>();
        synchronized (items) {
            for (ItemImpl item : items.values()) {
                if (item.node.equals(local.id)) {
                    own.add(item);
                }
            }
        }
        for (ItemImpl item : own) {
            sendPut(item);
        }
        try {
            while (true) {
                receive(in);
            }
        } catch (IOException e) {
            Log.d(TAG, "peer gone: " + e);
        } finally {
            synchronized (this) {
                out = null;
                socket = null;
            }
            s.close();
            NodeImpl gone = peer;
            peer = null;
            Set<String> lost = peerCapabilities;
            peerCapabilities = Collections.emptySet();
            for (String capability : lost) {
                notifyCapability(capability);
            }
            List<ChannelClient.ChannelImpl> open;
            synchronized (channels) {
                open = new ArrayList<>(channels.values());
                channels.clear();
            }
            for (ChannelClient.ChannelImpl channel : open) {
                channel.closed(ChannelClient.ChannelCallback.CLOSE_REASON_DISCONNECTED);
            }
            Log.d(TAG, "disconnected from " + gone);
        }
    }

    private void receive(DataInputStream in) throws IOException {
        byte type = in.readByte();
        switch (type) {
            case HELLO:
                peer = new NodeImpl(in.readUTF(), in.readUTF());
                Log.d(TAG, local + " connected to " + peer);
                break;
            case CAPS: {
                int n = in.readInt();
                Set<String> caps = new HashSet<>();
                for (int i = 0; i < n; i++) {
                    caps.add(in.readUTF());
                }
                Set<String> changed = new HashSet<>(caps);
                changed.addAll(peerCapabilities);
                Set<String> same = new HashSet<>(caps);
                same.retainAll(peerCapabilities);
                changed.removeAll(same);
                peerCapabilities = caps;
                for (String capability : changed) {
                    notifyCapability(capability);
                }
                break;
            }
            case MESSAGE: {
                String path = in.readUTF();
                byte[] data = readBytes(in);
                int requestId = in.readInt();
                deliverMessage(new MessageEventImpl(path, data, peer.id, requestId));
                break;
            }
            case PUT: {
                ItemImpl item = new ItemImpl(in.readUTF(), in.readUTF(), readBytes(in));
                synchronized (items) {
                    items.put(item.path, item);
                }
                deliverData(item, DataEvent.TYPE_CHANGED);
                break;
            }
            case DELETE: {
                ItemImpl item;
                synchronized (items) {
                    item = items.remove(in.readUTF());
                }
                if (item != null) {
                    deliverData(item, DataEvent.TYPE_DELETED);
                }
                break;
            }
            case OPEN: {
                ChannelClient.ChannelImpl channel = new ChannelClient.ChannelImpl(this, in.readUTF(), peer.id, in.readUTF());
                synchronized (channels) {
                    channels.put(channel.token, channel);
                }
                channel.opened();
                break;
            }
            case DATA: {
                String token = in.readUTF();
                byte[] data = readBytes(in);
                ChannelClient.ChannelImpl channel = channel(token);
                if (channel != null) {
                    channel.input.write(data);
                }
                break;
            }
            case EOF: {
                ChannelClient.ChannelImpl channel = channel(in.readUTF());
                if (channel != null) {
                    channel.inputClosed(ChannelClient.ChannelCallback.CLOSE_REASON_NORMAL);
                }
                break;
            }
            case CLOSE: {
                ChannelClient.ChannelImpl channel;
                synchronized (channels) {
                    channel = channels.remove(in.readUTF());
                }
                if (channel != null) {
                    channel.closed(ChannelClient.ChannelCallback.CLOSE_REASON_REMOTE_CLOSE);
                }
                break;
            }
            default:
                throw new IOException("unknown frame " + type);
        }
    }

    private ChannelClient.ChannelImpl channel(String token) {
        synchronized (channels) {
            return channels.get(token);
        }
    }

    interface Writer {
        void write(DataOutputStream out) throws IOException;
    }

    /** Writes one frame to the peer; false when no peer is connected. */
    synchronized boolean send(byte type, Writer writer) {
        if (out == null) {
            return false;
        }
        try {
            out.writeByte(type);
            writer.write(out);
            out.flush();
            return true;
        } catch (IOException e) {
            Log.w(TAG, "send failed: " + e);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            return false;
        }
    }

    NodeImpl peer() {
        return peer;
    }

    boolean isPeer(String nodeId) {
        NodeImpl p = peer;
        return p != null && p.id.equals(nodeId);
    }

    // ---- capabilities

    void setCapability(String capability, boolean add) {
        synchronized (localCapabilities) {
            if (!(add ? localCapabilities.add(capability) : localCapabilities.remove(capability))) {
                return;
            }
        }
        sendCapabilities();
    }

    private void sendCapabilities() {
        List<String> caps;
        synchronized (localCapabilities) {
            caps = new ArrayList<>(localCapabilities);
        }
        send(CAPS, o -> {
            o.writeInt(caps.size());
            for (String c : caps) {
                o.writeUTF(c);
            }
        });
    }

    CapabilityInfo capability(String name) {
        Set<Node> nodes = new HashSet<>();
        NodeImpl p = peer;
        if (p != null && peerCapabilities.contains(name)) {
            nodes.add(p);
        }
        return new CapabilityInfoImpl(name, nodes);
    }

    private void notifyCapability(String capability) {
        CapabilityInfo info = capability(capability);
        Log.d(TAG, "capability " + capability + " on " + info.getNodes());
        List<CapabilityClient.Registration> listeners;
        synchronized (capabilityListeners) {
            listeners = new ArrayList<>(capabilityListeners);
        }
        for (CapabilityClient.Registration r : listeners) {
            if (r.capability.equals(capability)) {
                main.post(() -> r.listener.onCapabilityChanged(info));
            }
        }
    }

    // ---- messages

    int sendMessage(String path, byte[] data) {
        int requestId = ids.incrementAndGet();
        boolean sent = send(MESSAGE, o -> {
            o.writeUTF(path);
            writeBytes(o, data);
            o.writeInt(requestId);
        });
        return sent ? requestId : -1;
    }

    private void deliverMessage(MessageEventImpl event) {
        List<MessageClient.Registration> listeners = new ArrayList<>();
        synchronized (messageListeners) {
            for (MessageClient.Registration r : messageListeners) {
                if (r.matches(event.path)) {
                    listeners.add(r);
                }
            }
        }
        for (MessageClient.Registration r : listeners) {
            main.post(() -> r.listener.onMessageReceived(event));
        }
        Intent intent = new Intent(ACTION_MESSAGE_RECEIVED)
                .putExtra("path", event.path).putExtra("data", event.data)
                .putExtra("source", event.source).putExtra("requestId", event.requestId);
        toListenerService(intent, event.path);
    }

    // ---- data items

    ItemImpl put(PutDataRequest request) {
        ItemImpl item = new ItemImpl(local.id, request.path, request.data);
        synchronized (items) {
            items.put(item.path, item);
        }
        sendPut(item);
        return item;
    }

    private void sendPut(ItemImpl item) {
        send(PUT, o -> {
            o.writeUTF(item.node);
            o.writeUTF(item.path);
            writeBytes(o, item.data);
        });
    }

    int delete(String path, boolean prefix) {
        List<String> gone = new ArrayList<>();
        synchronized (items) {
            for (ItemImpl item : new ArrayList<>(items.values())) {
                if (item.node.equals(local.id) && (prefix ? item.path.startsWith(path) : item.path.equals(path))) {
                    items.remove(item.path);
                    gone.add(item.path);
                }
            }
        }
        for (String p : gone) {
            send(DELETE, o -> o.writeUTF(p));
        }
        return gone.size();
    }

    List<DataItem> find(String path, boolean prefix) {
        List<DataItem> found = new ArrayList<>();
        synchronized (items) {
            for (ItemImpl item : items.values()) {
                if (prefix ? item.path.startsWith(path) : item.path.equals(path)) {
                    found.add(item);
                }
            }
        }
        return found;
    }

    private void deliverData(ItemImpl item, int type) {
        Intent intent = new Intent(ACTION_DATA_CHANGED)
                .putExtra("node", item.node).putExtra("path", item.path).putExtra("data", item.data)
                .putExtra("type", type);
        toListenerService(intent, item.path);
    }

    /**
     * Starts the app's WearableListenerService whose intent filter takes the action for wear://NODE/PATH (as the
     * system binds it), handing the event on in the intent; without one the event is dropped.
     */
    private void toListenerService(Intent event, String path) {
        String source = event.hasExtra("source") ? event.getStringExtra("source") : event.getStringExtra("node");
        Intent query = new Intent(event.getAction(), Uri.parse("wear://" + source + (path.startsWith("/") ? "" : "/") + path))
                .setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
        if (services.isEmpty()) {
            Log.d(TAG, "no listener service for " + query.getData());
            return;
        }
        ResolveInfo info = services.get(0);
        event.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
        // The service is started with startService and gets the event in its intent, whereas Play
        // services binds the WearableListenerService.
        main.post(() -> context.startService(event));
    }

    static DataEventBuffer events(Intent intent) {
        ItemImpl item = new ItemImpl(intent.getStringExtra("node"), intent.getStringExtra("path"), intent.getByteArrayExtra("data"));
        int type = intent.getIntExtra("type", DataEvent.TYPE_CHANGED);
        List<DataEvent> events = new ArrayList<>();
        // Each data event reaches the service in its own buffer of one event, whereas Play
        // services may batch several changes into one DataEventBuffer.
        events.add(new DataEvent() {
            @Override
            public int getType() {
                return type;
            }

            @Override
            public DataItem getDataItem() {
                return item;
            }

            @Override
            public String toString() {
                return (type == TYPE_CHANGED ? "changed " : "deleted ") + item.getUri();
            }
        });
        return new DataEventBuffer(events);
    }

    static MessageEvent message(Intent intent) {
        return new MessageEventImpl(intent.getStringExtra("path"), intent.getByteArrayExtra("data"),
                intent.getStringExtra("source"), intent.getIntExtra("requestId", 0));
    }

    // ---- channels

    String newChannelToken() {
        return local.id + ":" + ids.incrementAndGet();
    }

    // ---- encoding

    static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(data == null ? -1 : data.length);
        if (data != null) {
            out.write(data);
        }
    }

    static byte[] readBytes(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        byte[] data = new byte[n];
        in.readFully(data);
        return data;
    }

    static void writeString(DataOutputStream out, String s) throws IOException {
        writeBytes(out, s == null ? null : s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    static String readString(DataInputStream in) throws IOException {
        byte[] b = readBytes(in);
        return b == null ? null : new String(b, java.nio.charset.StandardCharsets.UTF_8);
    }

    static final class NodeImpl implements Node {
        final String id;
        final String name;

        NodeImpl(String id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getDisplayName() {
            return name;
        }

        @Override
        public boolean isNearby() {
            // Always true in this stub; Play services reports whether the node is directly
            // connected.
            return true;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof NodeImpl && ((NodeImpl) o).id.equals(id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return "Node{" + name + ", " + id + "}";
        }
    }

    static final class CapabilityInfoImpl implements CapabilityInfo {
        private final String name;
        private final Set<Node> nodes;

        CapabilityInfoImpl(String name, Set<Node> nodes) {
            this.name = name;
            this.nodes = nodes;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Set<Node> getNodes() {
            return nodes;
        }
    }

    static final class MessageEventImpl implements MessageEvent {
        final String path;
        final byte[] data;
        final String source;
        final int requestId;

        MessageEventImpl(String path, byte[] data, String source, int requestId) {
            this.path = path;
            this.data = data;
            this.source = source;
            this.requestId = requestId;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public String getSourceNodeId() {
            return source;
        }

        @Override
        public int getRequestId() {
            return requestId;
        }
    }

    static final class ItemImpl implements DataItem {
        final String node;
        final String path;
        final byte[] data;

        ItemImpl(String node, String path, byte[] data) {
            this.node = node;
            this.path = path;
            this.data = data;
        }

        @Override
        public Uri getUri() {
            return new Uri.Builder().scheme("wear").authority(node).path(path).build();
        }

        @Override
        public byte[] getData() {
            return data;
        }
    }
}
