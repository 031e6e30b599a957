/*
 * Wraps one protobuf-over-WebSocket connection of a given numeric type and schedules its connects,
 * disconnects and keep-alive pings. init stores the host, port, SSL flag and token and creates the
 * socket object. startWebSocket then opens it unless it is already connected or connecting, and
 * starts a repeating ping. scheduleConnect and scheduleDisconnect coordinate through three
 * volatile flags so that a repeat request does not queue a duplicate Runnable on the application
 * handler, and those Runnables hand the real work to the manager. Each send method builds a GCDO
 * envelope with a typed payload and version 6 and writes its bytes through the socket.
 */
package com.ixbeto.network;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.GlideWebSocketManager;
import com.ixbeto.protocol.Gcdo;
import com.ixbeto.protocol.GlideWebSocketListener;
import com.ixbeto.protocol.ProtobufAdapter;
import com.google.protobuf.ByteString;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

public class WebSocketWrapper {
    /**
     * Source-retained marker for the int socket type, discarded at compile time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface WebsocketType{}

    private static final String TAG = "WebSocketWrapper";


    /**
     * Null until init succeeds. Methods that use it either check for null or are guarded: sendPing
     * by isConnected and startWebSocket by mInitialized.
     */
    private GlideWebSocket mSocket = null;

    /**
     * Identifies this socket to the manager in every reconnect check and callback.
     */
    private final @WebsocketType int mWebSocketType;

    private String mAuthToken = null;
    private String mHost = null;
    private int mPort = 0;
    private boolean mUseSsl = false;

    /**
     * Set only by a successful init; startWebSocket refuses to run before it.
     */
    private boolean mInitialized = false;

    /**
     * Only records the type; init creates the socket later.
     */
    public WebSocketWrapper(int type)
    {
        mWebSocketType = type;

    }

    /**
     * Closes the socket directly, without touching the scheduling flags; does nothing before init.
     */
    public void disconnectSocket()
    {
        if ( mSocket != null ) {
            mSocket.closeSocket();
        }
    }

    /**
     * While connected, re-posts itself on the wrapper's own handler every wsPingIntervalSec
     * seconds (default 30, so 30,000 ms). The interval is read on each run. Once isConnected is
     * false it stops rescheduling, and only startWebSocket posts it again.
     */
    private final Runnable mPingRunnable = new Runnable() {
        @Override
        public void run() {
            if ( isConnected() ) {
                sendPing();
                long d = SystemInfo.getLongParam("wsPingIntervalSec", 30L) * 1000L;
                handler.postDelayed(this, d);
            }
        }
    };

    /**
     * Clears both connect flags first so a new connect can be scheduled, then asks the manager
     * whether reconnecting is still allowed. If it is not, it reports a disconnect instead.
     */
    private final Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            connectScheduled = false;
            connectDelayed = false;
            if (GlideWebSocketManager.getInstance().isReconnectAllowed(mWebSocketType)) {
                GlideWebSocketManager.getInstance().connectToWebSocket(mWebSocketType);
            } else {
                GlideWebSocketManager.getInstance().onSocketDisconnected(mWebSocketType);
            }
        }
    };

    /**
     * Clears its flag before notifying the manager, so another disconnect can be scheduled from
     * then on.
     */
    private final Runnable disconnectRunnable = new Runnable() {
        @Override
        public void run() {
            disconnectScheduled = false;
            GlideWebSocketManager.getInstance().onSocketDisconnected(mWebSocketType);
        }
    };

    /**
     * connectScheduled means a connect Runnable is pending, connectDelayed means that connect was
     * posted with a delay, and disconnectScheduled means a disconnect Runnable is pending. The
     * schedule methods set them under the object lock, and the Runnables clear them on the handler
     * thread.
     */
    private volatile boolean connectScheduled = false;
    private volatile boolean connectDelayed = false;
    private volatile boolean disconnectScheduled = false;

    /**
     * A separate handler on the application handler's looper, used only for pings. Its
     * removeCallbacks therefore cannot cancel the connect or disconnect Runnables posted to the
     * application handler.
     */
    private Handler handler = new Handler(GlideApplication.getHandler().getLooper());

    /**
     * Any pending disconnect is cancelled first. If reconnecting is allowed, a pending delayed
     * connect is replaced by the new request, while a pending immediate connect is kept and false
     * is returned. For example, a connect delayed 5000 ms followed by scheduleConnect(0) cancels
     * the delayed one, posts an immediate one and returns true; a second scheduleConnect(0) before
     * that runs returns false. When reconnecting is not allowed, nothing is posted and the result
     * is false.
     */
    public synchronized boolean scheduleConnect(long delayMillis, boolean resetConnectAttempts) {

        if (resetConnectAttempts && mSocket != null) {
            mSocket.resetConnectAttempts();
        }
        if (disconnectScheduled) {
            GlideApplication.getHandler().removeCallbacks(disconnectRunnable);
            disconnectScheduled = false;
        }
        if (GlideWebSocketManager.getInstance().isReconnectAllowed(mWebSocketType)) {
            // Drop a pending delayed connect so it can be scheduled again
            if (connectDelayed) {
                GlideApplication.getHandler().removeCallbacks(connectRunnable);
                connectDelayed = false;
                connectScheduled = false;
            }
            if (connectScheduled) {
                return false;
            }
            if (delayMillis <= 0) {
                GlideApplication.getHandler().post(connectRunnable);
            } else {
                GlideApplication.getHandler().postDelayed(connectRunnable, delayMillis);
                connectDelayed = true;
            }
            connectScheduled = true;
            return true;
        }

        return false;
    }

    /**
     * Cancels any pending connect, immediate or delayed, then posts a single disconnect Runnable
     * unless one is already pending.
     */
    public synchronized void scheduleDisconnect() {
        if (connectScheduled || connectDelayed) {
            GlideApplication.getHandler().removeCallbacks(connectRunnable); // cancel the connect
            connectScheduled = false;
            connectDelayed = false;
        }
        if (disconnectScheduled) {
            return;
        }
        disconnectScheduled = true;
        GlideApplication.getHandler().post(disconnectRunnable);
    }

    /**
     * Rejects a null context, an empty host or token, or a non-positive port without changing any
     * state. On success it replaces mSocket with a new GlideWebSocket wrapping a new
     * ProtobufAdapter for the listener.
     */
    public boolean init(Context ctx, String host, int port, boolean useSsl, String authToken, GlideWebSocketListener wsListener)
    {
        if ( ctx == null ||  TextUtils.isEmpty(host) || port <= 0 || TextUtils.isEmpty(authToken)  )
        {
            Utils.log(TAG,"init() - invalid params , mWebSocketType = " + mWebSocketType,3);
            return false;
        }

        mHost = host;
        mPort = port;
        mUseSsl = useSsl;
        mAuthToken = authToken;
        mSocket = new GlideWebSocket(new ProtobufAdapter(wsListener), mWebSocketType);

        mInitialized = true;

        return true;
    }



    public boolean isConnected() {
        return mSocket !=  null && mSocket.isConnected() ;
    }

    public boolean isConnecting() {
        return mSocket != null && mSocket.getState() == GlideWebSocket.SocketState.CONNECTING;
    }


    /**
     * Does not close anything: it asks the socket to reconnect if needed, and skips this when
     * Utils reports the device offline or before init.
     */
    public void closeSocket()
    {
        if ( mSocket != null  && !Utils.isOffline() )
        {
            mSocket.reconnectToServerIfNeeded();
        }
    }

    /**
     * Returns false without sending for a null session, and also when no socket exists. A null
     * userList is sent as an empty list. The timestamp is set as the sequence only when positive,
     * and it is cast to int, so larger values keep only their low 32 bits.
     */
    public boolean sendAcquaintanceStatus(UUID session, @Nullable Collection<String> userList, long ts)
    {
        if ( session == null ) {
            return false;
        }

        Gcdo.GcdoRequestAcquaintanceStatus.Builder req = Gcdo.GcdoRequestAcquaintanceStatus.newBuilder();
        req.setActionId(ByteString.copyFrom(Utils.uuidToBytes(session)));
        if ( userList != null ) {
            req.addAllUserIds(userList);
        }
        else {
            req.addAllUserIds(Collections.<String>emptyList());
        }

        if ( ts > 0 ) {
            req.setSequence((int) ts);
        }

        Gcdo.GcdoRequestAcquaintanceStatus statusReq = req.build();

        Gcdo.GCDO.Builder gdoCmd =  Gcdo.GCDO.newBuilder();
        gdoCmd.setRequestAcquaintanceStatus(statusReq);
        gdoCmd.setType(Gcdo.GCDOType.REQUEST_ACQUAINTANCE_STATUS.getNumber());

        int protoType = 6;
        gdoCmd.setVersion(protoType);
        byte[] message = gdoCmd.build().toByteArray();

        boolean result = false;
        if ( mSocket != null) {
            result = mSocket.sendData(message);
        }

        return result;
    }

    /**
     * Sends without checking the connection state. When a socket exists, it resets the socket's
     * read-byte counter after the send, whatever the send returned.
     */
    public void sendAckConfirmationToken( long token)
    {
        Gcdo.GcdoAcknowledgeConfirmationToken.Builder tokenObj = Gcdo.GcdoAcknowledgeConfirmationToken.newBuilder();
        tokenObj.setToken(token);

        Gcdo.GcdoAcknowledgeConfirmationToken ackToken = tokenObj.build();

        Gcdo.GCDO.Builder gdoCmd =  Gcdo.GCDO.newBuilder();
        gdoCmd.setAckConfirmationToken(ackToken);
        gdoCmd.setType(Gcdo.GCDOType.ACK_CONFIRMATION_TOKEN.getNumber());

        int protoType = 6;
        gdoCmd.setVersion(protoType);
        byte[] message = gdoCmd.build().toByteArray();

        if( mSocket != null) {
            mSocket.sendData(message);
            mSocket.resetBytesRead();
        }
    }

    /**
     * Does nothing unless connected, so calls made while connecting are dropped.
     */
    public void sendPing()
    {
        if ( isConnected() ) {
            mSocket.sendKeepAlive();
        }
    }


    /**
     * Returns false for a non-positive activity or an empty list. usersList must not be null,
     * since isEmpty is called on it.
     */
    public boolean sendPresenceActivityUpdate(int activity, long timeStamp, String organization, String channel, Collection<String> usersList)
    {
        if ( activity <= 0 || usersList.isEmpty() ) return  false;
        int statusType;
        int statusGroup;

        // Values 12-15 map onto 6-9 in group 1; 6-9 themselves belong to group 2
        switch (activity)
        {

            case 12:
                statusType = 6; statusGroup = 1; break;

            case 13:
                statusType = 7; statusGroup = 1; break;

            case 14:
                statusType = 8; statusGroup = 1; break;

            case 15:
                statusType = 9; statusGroup = 1; break;



            case 6:
            case 7:
            case 8:
            case 9:
                statusType = activity;  statusGroup = 2; break;

            default:
                // Any other activity is sent unchanged with no presence event type, because -1
                // skips setPresenceEventType below. For example, 13 sends type 7 in group 1, 7
                // sends type 7 in group 2, and 20 sends type 20 with no group.
                statusGroup = -1; statusType = activity; break;
        }

        Gcdo.GcdoPresenceActivityUpdate.Builder status = Gcdo.GcdoPresenceActivityUpdate.newBuilder();
        status.setActivityType(statusType);
        // timeStamp is narrowed to int, keeping only its low 32 bits.
        status.setActivityTime((int)timeStamp);

        // A null or empty organization or channel leaves that field unset in the message.
        if ( !TextUtils.isEmpty(organization) ) {
            status.setActivityTitle(organization);
        }

        if ( !TextUtils.isEmpty(channel) ) {
            status.setActivityStatus(channel);
        }

        if ( statusGroup != -1 ) {
            status.setPresenceEventType(statusGroup);
        }

        status.addAllUserIds(usersList);

        Gcdo.GcdoPresenceActivityUpdate req = status.build();

        Gcdo.GCDO.Builder gdoCmd =  Gcdo.GCDO.newBuilder();
        gdoCmd.setPresenceActivityUpdate(req);
        gdoCmd.setType(Gcdo.GCDOType.PRESENCE_ACTIVITY_UPDATE.getNumber());

        int protoType = 6;
        gdoCmd.setVersion(protoType);

        byte[] message = gdoCmd.build().toByteArray();

        boolean result = false;
        if ( mSocket != null) {
            result = mSocket.sendData(message);
        }

        return result;

    }


    /**
     * Returns false before init, when any stored parameter is invalid, or when offline. A socket
     * already connected or connecting is left alone and counts as success; otherwise the state
     * returned by connect decides. On success any pending ping is removed and one is posted a full
     * interval later, so repeated calls do not stack ping loops.
     */
    public boolean startWebSocket()
    {
        GlideWebSocket.SocketState result;
        if ( TextUtils.isEmpty(mHost ) || mPort <= 0 || TextUtils.isEmpty(mAuthToken) || !mInitialized  )
        {
            Utils.log(TAG,"startWebSocket() - socket parameters were not init ...",3);
            return false;
        }


        if ( Utils.isOffline() )
        {
            return false;
        }


        GlideWebSocket.SocketState socketState = mSocket.getState();

        if ( socketState == GlideWebSocket.SocketState.CONNECTED || socketState == GlideWebSocket.SocketState.CONNECTING ) {
            result = socketState;
        }
        else {
            result = mSocket.connect(mHost, mPort,mUseSsl,mAuthToken);
        }

        boolean isOk = ( result == GlideWebSocket.SocketState.CONNECTING || result == GlideWebSocket.SocketState.CONNECTED );

        if ( isOk )
        {
            handler.removeCallbacks(mPingRunnable);

            long d = SystemInfo.getLongParam("wsPingIntervalSec", 30L) * 1000L;
            handler.postDelayed(mPingRunnable, d);

        }

        return isOk;
    }

    /**
     * Returns false for a null or empty list without sending, and also when no socket exists;
     * otherwise it returns the send result.
     */
    public boolean sendUpdateAcquaintanceList(UUID session, Collection<String> acquaintances )
    {

        if ( acquaintances == null || acquaintances.isEmpty() ) return  false;

        Gcdo.GcdoUpdateAcquaintanceList.Builder updateRequest = Gcdo.GcdoUpdateAcquaintanceList.newBuilder();
        updateRequest.setActionId(ByteString.copyFrom(Utils.uuidToBytes(session)));
        updateRequest.addAllAcquaintances(acquaintances);
        Gcdo.GcdoUpdateAcquaintanceList updateAcquaintenceList = updateRequest.build();

        Gcdo.GCDO.Builder gdoCmd =  Gcdo.GCDO.newBuilder();
        gdoCmd.setUpdateAcquaintanceList(updateAcquaintenceList);
        gdoCmd.setType(Gcdo.GCDOType.UPDATE_ACQUAINTANCE_LIST.getNumber());

        int protoType = 6;
        gdoCmd.setVersion(protoType);

        byte[] message = gdoCmd.build().toByteArray();

        boolean result = false;
        if ( mSocket != null) {
            result = mSocket.sendData(message);
        }

        return result;
    }

}
