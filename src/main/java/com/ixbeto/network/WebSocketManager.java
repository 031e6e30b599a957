package com.ixbeto.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.protocol.GlideWebSocketListener;
import com.ixbeto.protocol.ProtobufAdapter;

/**
 * Process-wide singleton that holds connection parameters and forwards calls to the shared
 * GlideWebSocket.
 */
public class WebSocketManager {

    // persistent Socket Manager singleton object
    private static volatile WebSocketManager instance = null;
    // lock for a safe synchronized singleton instance creation
    private static final Object instanceLock = new Object();

    // the context passed to init
    private Context mContext = null;

    // the WebSocket holder object at the core of this all
    private GlideWebSocket socket = null;

    // the ProtoBuffer interface wrapper object
    private ProtobufAdapter protobufAdapter = null;

    // the WebSocket path used to start the Websocket handshake
    private String path = null;
    // the host name or IP where we should connect the socket
    private String host = null;
    // the port on which we should connect the socket
    private int port = 0;
    // set once init succeeds, passed on to the socket when connecting
    private boolean initialized = false;


    private WebSocketManager() {
        socket = GlideWebSocket.getInstance();
        protobufAdapter = ProtobufAdapter.getInstance();
    }

    public static WebSocketManager getInstance() {
        // Double-checked locking. The volatile field ensures other threads see a fully constructed
        // instance.
        if (instance == null) {
            final Object theLock = instanceLock;
            synchronized (theLock) {
                if (instance == null) {


                    instance = new WebSocketManager();
                }
            }
        }
        return instance;
    }

    /*
     * init stores the socket parameters and the listener.
     * @return true if the parameters were valid.
     */
    public final boolean init(Context context, String host, int port, boolean initialized,
                               String path, GlideWebSocketListener glideWebSocketListener) {
        // Needs a non-null context, non-empty host and path, a positive port and a non-null
        // listener. Otherwise nothing is stored and false is returned.
        boolean didInit = false;
        if (((context != null) &&
                (!TextUtils.isEmpty(host)) &&
                (port > 0) &&
                (!TextUtils.isEmpty(path)))) {

            if (glideWebSocketListener == null) {
                Utils.log("WebSocketManager", "init() - invalid params - GlideWebSocketListener is null", 3);
            } else {
                mContext = context;
                this.host = host;
                this.port = port;
                this.initialized = true;
                this.path = path;
                // The listener is set statically, so it applies to the shared ProtobufAdapter, not
                // just this manager.
                ProtobufAdapter.setListener(glideWebSocketListener);
                didInit = true;
            }

        } else {
            Utils.log("WebSocketManager", "init() - invalid params ", 3);
        }

        return didInit;
    }

    public final boolean startWebSocket() {
        boolean didStart = false;

        // These stay at their defaults until init succeeds, so starting before init only logs and
        // returns false.
        if (!TextUtils.isEmpty(host) &&
                (port > 0) &&
                !TextUtils.isEmpty(path)) {
            // Without an active connected network no connect is attempted and false is returned.
            if (hasConnectivity()) {
                GlideWebSocket.SocketState socketState = socket.connect(host, port,
                        initialized, path, 0);
                // A socket that is already connected also counts as started.
                if (socketState == GlideWebSocket.SocketState.CONNECTING
                        || socketState == GlideWebSocket.SocketState.CONNECTED) {
                    didStart = true;
                }
            }
        } else {
            Utils.log("WebSocketManager", "startWebSocket() - socket parameters were not init ...", 3);
        }
        return didStart;
    }

    /*
     * disconnect closes the WebSocket.
     */
    public final void disconnect() {
        socket.disconnect();
    }

    public final boolean isConnected() {
        return socket.isConnected();
    }

    public final boolean isConnecting() {
        return socket.getState() == GlideWebSocket.SocketState.CONNECTING;
    }

    public final void reconnect() {
        socket.reconnect();
    }

    public final void flush() {
        socket.flush();
    }

    private boolean hasConnectivity() {
        boolean haveConnectivity = false;
        // mContext is only set by a successful init.
        if (mContext == null) {
            Utils.log("WebSocketManager", "hasConnectivity() - missing Context ... ", 3);
        } else {
            ConnectivityManager manager =
                    (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo info = manager.getActiveNetworkInfo();

            // A null NetworkInfo means there is no active network.
            if (info != null) {
                haveConnectivity = info.getState() == NetworkInfo.State.CONNECTED;
            }
        }

        return haveConnectivity;
    }

}
