/*
 * Manages one WebSocket connection of a given type to a sync server and exchanges length-prefixed
 * binary messages over it. connect builds a ws or wss URL, opens it through the shared
 * AsyncHttpClient and registers data and close callbacks that report state to
 * GlideWebSocketManager. Incoming chunks are reassembled by onIncomingData into frames of a 2-byte
 * little-endian length followed by the payload, and each complete payload goes to the
 * ProtobufAdapter; sendData frames outgoing bytes the same way. The reassembly fields persist
 * across callbacks, so a frame split over several chunks resumes where it stopped. After a failed
 * connect or a close, reconnectToServerIfNeeded uses the last HTTP response code to verify the
 * session, postpone reconnection, or retry up to three times in a row.
 */
package com.ixbeto.network;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.AppInfo;
import com.ixbeto.glideapp.Utils.GlideRequest;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;
import com.ixbeto.glideapp.managers.GlideWebSocketManager;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.protocol.ProtobufAdapter;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpClientMiddleware;
import com.koushikdutta.async.http.Headers;
import com.koushikdutta.async.http.WebSocket;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class GlideWebSocket {
    /**
     * Only setState changes the state after construction, and only DISCONNECTED and CONNECTED are
     * reported to the manager.
     */
    public enum SocketState {DISCONNECTED, CONNECTING, CONNECTED}
    /**
     * Set to CONNECTING by connect and to CONNECTED or DISCONNECTED by the connect and close
     * callbacks; isConnected ignores it and asks the socket itself.
     */
    private SocketState state;
    /**
     * Replaced on every connect call; every get() on it blocks until the pending connection
     * attempt completes or fails.
     */
    private Future<WebSocket> connectFuture;
    /**
     * Passed to the manager in every callback and sent to the server in SocketTypeHeader, so the
     * manager can keep several sockets apart.
     */
    final int webSocketType;
    /**
     * Counts consecutive retries made by reconnectToServerIfNeeded; cleared on a successful
     * connect.
     */
    private int connectAttempts = 0;

    public String sessionToken = null;
    String endpointUrl = null;
    private int endpointPort = 443;
    private boolean secure = false;

    private ByteBufferList bb = new ByteBufferList();
    /**
     * Counts header and payload bytes consumed by onIncomingData; reconnectToServerIfNeeded clears
     * it before a retry only when it is below 100.
     */
    private int bytesRead = 0;

    /**
     * Wall-clock time at which the connect callback ran, used on close to compute the logged
     * session length.
     */
    long connectTimeMs = 0;

    /**
     * The constructor assigns DISCONNECTED directly, so the manager is not notified at
     * construction.
     */
    public GlideWebSocket(ProtobufAdapter protobufAdapter, int webSocketType) {
        state = SocketState.DISCONNECTED;
        this.protobufAdapter = protobufAdapter;
        this.webSocketType = webSocketType;
    }

    /**
     * The manager is notified before the field changes, and CONNECTING is stored without any
     * notification.
     */
    final void setState(SocketState state) {
        if (state == SocketState.DISCONNECTED) {
            GlideWebSocketManager.getInstance().onConnectionStateChanged(webSocketType, false);
        }
        else if (state == SocketState.CONNECTED) {
            GlideWebSocketManager.getInstance().onConnectionStateChanged(webSocketType, true);
        }
        this.state = state;
    }

    /**
     * get() waits for a pending connect to finish; an ExecutionException means the attempt failed
     * and there is no socket to close, so nothing is done.
     */
    public void closeSocket() {
        Utils.log("GlideWebSocket"," mWebSocketType = " + webSocketType + " , closeSocket() ", Log.VERBOSE);
        try {
            if (connectFuture != null && connectFuture.get() != null) {
                connectFuture.get().close();
            }
        } catch (InterruptedException ex1) {
            Utils.log("GlideWebSocket"," mWebSocketType = " + webSocketType + " , closeSocket() - InterruptedException - " + Log.getStackTraceString(ex1), Log.WARN);
        } catch (ExecutionException e) {
        } catch (CancellationException ce2) {
            Utils.log("GlideWebSocket"," mWebSocketType = " + webSocketType + " , closeSocket() - CancellationException - " + Log.getStackTraceString(ce2), Log.WARN);
        }
    }

    /**
     * Returns at once if the socket is already open; otherwise it starts an asynchronous connect
     * and returns the state as it stands then, normally CONNECTING.
     */
    public SocketState connect(String host, int port, boolean secure, String sessionToken) {
        if (isConnected()) {
            return state;
        }

        endpointUrl = host;
        endpointPort = port;
        this.secure = secure;
        this.sessionToken = sessionToken;

        setState(SocketState.CONNECTING);
        StringBuilder sb = new StringBuilder();

        String strProtocol = "ws://";
        if (secure) {
            strProtocol = "wss://";
        }
        sb.append(strProtocol);
        sb.append(endpointUrl);
        sb.append(":");
        sb.append(endpointPort);
        sb.append("/");

        // A TreeMap keeps the extra parameters sorted by key; presence=1 is combined with the
        // default parameters and the stored sid by GlideRequest.buildUrl.
        TreeMap<String, String> params = new TreeMap<>();
        params.put("presence", "1");
        String strSid = SharedPrefsManager.getInstance().getMyGlideSid();
        String strSyncUrl = GlideRequest.buildUrl(sb.toString(), GlideRequest.getDefaultParams(), params, strSid);

        AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();
        // This changes the process-wide default client, so the raised connection limit applies to
        // every user of that instance, not just this socket.
        client.getSocketMiddleware().setMaxConnectionCount(Integer.MAX_VALUE);

        final GlideAsyncWebSocketRequest request = new GlideAsyncWebSocketRequest(strSyncUrl);
        request.getHeaders().set("SocketTypeHeader", String.valueOf(webSocketType));
        // Passing a null protocol requests no WebSocket subprotocol; the callback runs once with
        // either an exception or an open socket.
        connectFuture = client.websocket(request, (String) null, new AsyncHttpClient.WebSocketConnectCallback() {

            @Override
            public void onCompleted(Exception exception, WebSocket webSocket) {
                GlideLoggerConsts.client_events event = GlideLoggerConsts.client_events.CLIENT_EVENTS_185000_CLIENT_SYNC_SERVER_CONNECT;

                // Set on both the success and failure paths, so the close callback always measures
                // from the latest attempt.
                connectTimeMs = System.currentTimeMillis();
                GlideApplication.getDownlinkMbps();

                final ArrayMap<String, Object> attributesClientConnect = new ArrayMap<>(4);
                attributesClientConnect.put("endpointUrl", endpointUrl);
                // The manager keeps the last response head per socket type; when it is null the
                // responseCode attribute is simply left out.
                AsyncHttpClientMiddleware.ResponseHead responseHead = GlideWebSocketManager.getInstance().getLastResponseHeader(webSocketType);
                if (responseHead != null) {
                    attributesClientConnect.put("responseCode", responseHead.code());
                }

                if (exception == null && webSocket != null) {
                    // the reconnect status is checked again once the response header is known
                    boolean reconnectAllowed = GlideWebSocketManager.getInstance().isReconnectAllowed(webSocketType);
                    // When reconnection is no longer allowed, the socket is closed through the
                    // manager, the state is not set to CONNECTED by this callback and no connect
                    // event is logged.
                    if (!reconnectAllowed) {
                        GlideWebSocketManager.getInstance().closeSocket(webSocketType);
                        return;
                    }

                    setState(SocketState.CONNECTED);

                    attributesClientConnect.put("success", 1);
                    GlideLogger.getInstance().logClientEventType(event, -1, attributesClientConnect);

                    // A successful connect gives later disconnections a fresh run of three
                    // retries.
                    GlideWebSocket.this.resetConnectAttempts();
                    webSocket.setDataCallback(new DataCallback() {
                        @Override
                        public void onDataAvailable(DataEmitter dataEmitter, ByteBufferList bb) {
                            // Permission is checked again for every incoming chunk; if it is
                            // denied, the socket is closed and the chunk is dropped unread.
                            boolean reconnectAllowed = GlideWebSocketManager.getInstance().isReconnectAllowed(webSocketType);
                            if (!reconnectAllowed) {
                                GlideWebSocketManager.getInstance().closeSocket(webSocketType);
                                return;
                            }

                            if (bb == null || !bb.hasRemaining()) {
                                return;
                            }
                            // onIncomingData is static, so the outer instance is passed
                            // explicitly; the parameter bb here shadows the field of the same
                            // name.
                            onIncomingData(GlideWebSocket.this, bb);
                        }
                    });
                    webSocket.setClosedCallback(new CompletedCallback() {
                        @Override
                        public void onCompleted(Exception e) {
                            final ArrayMap<String, Object> attributesClientDisonnect = new ArrayMap<>(4);
                            // Example: connected at 1,000,000 ms and closed at 1,090,000 ms gives
                            // sessionTimeMs = 90,000.
                            long sessionTimeMs = System.currentTimeMillis() - connectTimeMs;
                            attributesClientDisonnect.put("sessionTimeMs", sessionTimeMs);
                            if (e != null && !TextUtils.isEmpty(e.getMessage())) {
                                attributesClientDisonnect.put("errorDetails", e.getMessage());
                            }
                            attributesClientDisonnect.put("endpointUrl", endpointUrl);
                            GlideLogger.getInstance().logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_185001_CLIENT_SYNC_SERVER_DISCONNECT, -1, attributesClientDisonnect);

                            // DISCONNECTED is set before the reconnect decision so the manager
                            // learns of the drop even if no retry follows.
                            setState(SocketState.DISCONNECTED);
                            reconnectToServerIfNeeded();
                        }
                    });
                } else {
                    // Reached when the connect failed or produced no socket; the state goes
                    // straight back to DISCONNECTED.
                    setState(SocketState.DISCONNECTED);
                    Utils.log("GlideWebSocket"," mWebSocketType = " + webSocketType + " ,  WebSocketConnectCallback() - failed to connect" +
                            Log.getStackTraceString(exception), Log.WARN);
                    // Any SSL exception captured by the request is logged separately from the
                    // callback's own exception.
                    if (request.getSslException() != null) {
                        Utils.log("GlideWebSocketAsyncSSLException()", Log.getStackTraceString(request.getSslException()), Log.WARN);
                    }

                    attributesClientConnect.put("success", 0);
                    if (exception != null && !TextUtils.isEmpty(exception.getMessage())) {
                        attributesClientConnect.put("errorDetails", exception.getMessage());
                    }
                    GlideLogger.getInstance().logClientEventType(event, -1, attributesClientConnect);

                    // Failed connects go through the same retry and back-off rules as closed
                    // sessions.
                    reconnectToServerIfNeeded();
                }

            }
        });
        return state;
    }

    public SocketState getState() {
        return state;
    }

    /**
     * isDone is checked first so get() never blocks here; a failed or cancelled attempt yields
     * false.
     */
    public boolean isConnected() {
        boolean isConnected = false;

        try {
            if (connectFuture != null && !connectFuture.isCancelled() && connectFuture.isDone()) {
                if (connectFuture.get() != null) {
                    isConnected = connectFuture.get().isOpen();
                }
            }
        } catch (InterruptedException ex1) {
            Utils.log("GlideWebSocket","isConnected() - InterruptedException - " + Log.getStackTraceString(ex1), Log.WARN);
        } catch (ExecutionException e) {
        } catch (CancellationException ce2) {
            Utils.log("GlideWebSocket","isConnected() - CancellationException - " + Log.getStackTraceString(ce2), Log.WARN);
        }

        return isConnected;
    }

    /**
     * Starts at 8192 and grows to the largest frame length seen, never shrinking; the 16-bit
     * header caps it at 65535.
     */
    private int maxMessageLength = 8192;
    private byte[] messageBuffer = new byte[maxMessageLength];
    /**
     * headerFill counts header bytes collected (0 to 2); messageLength is -1 until both bytes
     * arrive; messageBytesRead counts payload bytes copied so far.
     */
    private byte[] headerBuffer = new byte[2];
    private int headerFill = 0;
    private int messageLength = -1;
    private int messageBytesRead = 0;
    /**
     * With a null adapter every non-empty frame is treated as a failed message and logged.
     */
    private ProtobufAdapter protobufAdapter = null;

    // Each message is a 2-byte little-endian length header followed by the payload
    static void onIncomingData(GlideWebSocket glideWebSocket, ByteBufferList bb) {
        // Each pass finishes at most one header or frame, so one chunk holding several frames is
        // processed in turn by this loop.
        while (bb.hasRemaining()){
            // Read Header
            while (glideWebSocket.headerFill < 2 && bb.hasRemaining()) {
                glideWebSocket.headerBuffer[glideWebSocket.headerFill++] = bb.get();
                ++glideWebSocket.bytesRead;
            }
            if (glideWebSocket.headerFill == 2) {
                // New message
                if (glideWebSocket.messageLength < 0) {
                    // Example: header bytes 0x05, 0x01 give (0x01 << 8) | 0x05 = 261 payload
                    // bytes; the & 0xFF masks stop negative bytes from sign-extending.
                    glideWebSocket.messageLength = ((glideWebSocket.headerBuffer[1]&0xFF)<<8 | glideWebSocket.headerBuffer[0]&0xFF);
                }

                // A longer frame replaces messageBuffer with a new array of exactly that length,
                // discarding the old contents.
                if (glideWebSocket.maxMessageLength < glideWebSocket.messageLength) {
                    Utils.log("GlideWebSocket", "WebSocketConnectCallback() - we got mGdoMsgLength bigger than max length - mGdoMsgLength = " + glideWebSocket.messageLength, Log.DEBUG);
                    glideWebSocket.maxMessageLength = glideWebSocket.messageLength;

                    try {
                        glideWebSocket.messageBuffer = new byte[glideWebSocket.maxMessageLength];
                    } catch (OutOfMemoryError e) {
                        Utils.log("GlideWebSocket", "onIncomingData - we got  OutOfMemoryError !!!", Log.WARN);
                        AppInfo.reportDevInfoWithLogs(GlideApplication.appContext, "GlideWebSocket::onIncomingData() - OutOfMemoryError", false, null, Log.getStackTraceString(e));
                        bb.recycle();
                        System.gc();
                        return;
                    }

                }

                if (glideWebSocket.messageLength > 0 && bb.hasRemaining()) {
                    // Copies only what this frame still needs. Example: length 261 with 200
                    // already read and 100 bytes remaining copies 61, leaving 39 bytes for the
                    // next header.
                    int maxRead = Math.min(glideWebSocket.messageLength - glideWebSocket.messageBytesRead, bb.remaining());
                    byte concat[] = new byte[maxRead];
                    bb.get(concat);
                    System.arraycopy(concat, 0, glideWebSocket.messageBuffer, glideWebSocket.messageBytesRead, concat.length);
                    glideWebSocket.messageBytesRead += maxRead;
                    glideWebSocket.bytesRead += maxRead;
                }

                // A zero-length frame is complete as soon as its header is read.
                if (glideWebSocket.messageBytesRead == glideWebSocket.messageLength) {
                    boolean handleMessageFailed = false;

                    // For an empty frame the manager is told only whether more bytes follow in
                    // this chunk.
                    if (glideWebSocket.messageLength == 0) {
                        // empty message, nothing to hand to the protobuf adapter
                        GlideWebSocketManager.getInstance().cancelSyncStartIfDisabled(glideWebSocket.webSocketType, bb.hasRemaining());
                    } else {
                        // When the buffer has grown beyond this frame, a trimmed copy is passed;
                        // when the sizes match, the shared buffer itself is passed, and the next
                        // frame overwrites it.
                        if(glideWebSocket.protobufAdapter == null
                                || (glideWebSocket.messageBuffer.length != glideWebSocket.messageLength
                                ? !glideWebSocket.protobufAdapter.handleIncomingGsdo(Arrays.copyOfRange(glideWebSocket.messageBuffer, 0, glideWebSocket.messageLength), glideWebSocket.messageLength, true)
                                : !glideWebSocket.protobufAdapter.handleIncomingGsdo(glideWebSocket.messageBuffer, glideWebSocket.messageLength, true))) {
                            handleMessageFailed = true;
                        }

                        if (handleMessageFailed) {
                            byte[] buf = glideWebSocket.messageBuffer;
                            int len = glideWebSocket.messageLength;

                            //Processing errors here
                            Utils.log("GlideWebSocket", "handleErrorOnIncomingData !!!!!!!!!!!!!", Log.WARN);
                            try {
                                // The failed payload is Base64-encoded without line breaks and
                                // logged with the session token and endpoint; any exception while
                                // doing so is only logged.
                                String strBase64 = Base64.encodeToString(Arrays.copyOfRange(buf, 0, len), Base64.NO_WRAP);

                                final ArrayMap<String, Object> attributesGsdoError = new ArrayMap<>(4);
                                attributesGsdoError.put("error", strBase64);
                                attributesGsdoError.put("sessionToken", glideWebSocket.sessionToken);
                                attributesGsdoError.put("syncEndPointUrl", glideWebSocket.endpointUrl);
                                attributesGsdoError.put("syncEndPointPort", glideWebSocket.endpointPort);
                                GlideLogger.getInstance().logSpecialError(GlideLoggerConsts.special_errors.SPECIAL_ERRORS_200100_BAD_GSDO, attributesGsdoError);

                            } catch (Exception e) {
                                Utils.log("GlideWebSocket", Log.getStackTraceString(e), Log.WARN);
                            }

                        }
                    }

                    // Resetting these three fields makes the next byte start a new header; the
                    // buffer itself is kept for reuse.
                    glideWebSocket.headerFill = 0;
                    glideWebSocket.messageLength = -1;
                    glideWebSocket.messageBytesRead = 0;
                } else {
                    // An incomplete frame keeps its header, length and byte count, so the next
                    // chunk continues copying at messageBytesRead.
                    if (bb.hasRemaining()) {
                        Utils.log("GlideWebSocket", "WebSocketConnectCallback() - how come we didn't get a full GDO and we have more incoming data ... ", Log.DEBUG);
                        AppInfo.reportDevInfoWithLogs(GlideApplication.appContext, "GlideWebSocket::onIncomingData() - we got incomplete GSDO with remaining data", false, null, null);
                    }
                }

                // Sleeps 2 ms on the callback thread after each pass that had a complete header.
                SystemClock.sleep(2);

            }
        }
    }

    /**
     * Called after a failed connect or a close; decides between verifying the session, a delayed
     * reconnect, an immediate retry or giving up.
     */
    public void reconnectToServerIfNeeded() {
        boolean reconnect = false;

        AsyncHttpClientMiddleware.ResponseHead responseHead = GlideWebSocketManager.getInstance().getLastResponseHeader(webSocketType);
        // The stored header is cleared right after reading so a later decision cannot act on a
        // stale response code.
        GlideWebSocketManager.getInstance().clearLastResponseHeader(webSocketType);

        if (responseHead != null) {
            int code = responseHead.code();
            // Authentication failures hand over to session verification instead of retrying here.
            if (code == 401 || code == 403) {
                GlideWebSocketManager.getInstance().verifySession();
                return;
            } else if (code == 405) {
                // A 405 postpones reconnection for 86,400,000 ms (24 hours) from now.
                GlideWebSocketManager.getInstance().setReconnectDelay(webSocketType, SystemInfo.getCurrentTimeMs() + 86400000L); //no reconnect for 24 hours (86400000 msecs)
                return;
            }
            else if (code == 413 || code == 503) {
                // Retry-After is read as whole seconds with 60 as the default; a non-numeric value
                // such as an HTTP date is logged and the default is kept. Example: "120" sets the
                // delay to now + 120,000 ms.
                long secondsTillNextAttempt = 60;
                Headers headers = responseHead.headers();
                if (headers != null) {
                    String strRetryAfter = responseHead.headers().get("retry-after");
                    if (!TextUtils.isEmpty(strRetryAfter)) {
                        try {
                            secondsTillNextAttempt = Integer.parseInt(strRetryAfter);
                        } catch (NumberFormatException ex) {
                            Utils.log("GlideWebSocket", " mWebSocketType = " + webSocketType + " , reconnectToServerIfNeeded() - we got NumberFormatException on 503 error - strRetryAfter = " + strRetryAfter, Log.WARN);
                        }
                    }
                }
                GlideWebSocketManager.getInstance().setReconnectDelay(webSocketType, secondsTillNextAttempt * 1000L + SystemInfo.getCurrentTimeMs());
                return;
            }
        }

        // Any other code, or no header, ends up here. Attempts 0, 1 and 2 each lead to a retry; at
        // 3 the counter resets and this call gives up, so the next failure starts a new run.
        if (GlideApplication.isOnline() && GlideWebSocketManager.getInstance().isReconnectAllowed(webSocketType)) {
            if (connectAttempts < 3) {
                ++connectAttempts;
                reconnect = true;
            } else {
                connectAttempts = 0;
            }
        }

        // Without a retry the manager is told directly that this socket type is disconnected.
        if (!reconnect) {
            GlideWebSocketManager.getInstance().onConnectionStateChanged(webSocketType, false);
        } else {
            // The count is cleared only when fewer than 100 bytes were received, so larger totals
            // carry over into the next session.
            if (bytesRead < 100) {
                bytesRead = 0;
            }

            // Math.max(3, 0) is always 3, so the retry is requested with a 3000 ms delay; if the
            // manager declines, the socket is reported disconnected.
            long retryDelaySec = Math.max(3, 0);
            boolean needToConnect = GlideWebSocketManager.getInstance().connectSafelyIfNeeded(webSocketType, retryDelaySec * 1000, false);
            if (!needToConnect) {
                GlideWebSocketManager.getInstance().onConnectionStateChanged(webSocketType, false);
            }
        }
    }

    public void resetBytesRead() {
        bytesRead = 0;
    }

    public void resetConnectAttempts() {
        connectAttempts = 0;
    }

    /**
     * Returns false for null or empty data, for a socket that is not open and for a failed
     * connect; get() blocks while a connect is still pending.
     */
    public boolean sendData(byte[] gcdoBuf) {
        if (gcdoBuf == null || gcdoBuf.length == 0) {
            Utils.log("GlideWebSocket", "sendGcdoToserver() - data is null or empty ...", Log.DEBUG);
            return false;
        }

        try {
            if (connectFuture == null ||
                    connectFuture.get() == null ||
                    !connectFuture.get().isOpen()) {
                return false;
            }
        } catch (InterruptedException ex1) {
            Utils.log("GlideWebSocket", "sendGcdoToserver() - InterruptedException - " + Log.getStackTraceString(ex1), Log.WARN);
            return false;
        } catch (ExecutionException e) {
            Utils.log("GlideWebSocket", "sendGcdoToserver() - ExecutionException - " + Log.getStackTraceString(e), Log.WARN);
            return false;
        } catch (CancellationException ce2) {
            Utils.log("GlideWebSocket", "sendGcdoToserver() - CancellationException - " + Log.getStackTraceString(ce2), Log.WARN);
            return false;
        }


        short gcdoBufLen = (short) (gcdoBuf.length & 0xFFFF);

        // 2-byte little-endian length header
        byte gcdoLenBuf[] = new byte[2];
        // Example: a 300-byte payload has length 0x012C, so the header is 0x2C then 0x01, the
        // order onIncomingData decodes.
        gcdoLenBuf[0] = (byte) (gcdoBufLen & 0x00FF);
        gcdoLenBuf[1] = (byte) ((gcdoBufLen & 0xFF00) >> 8);

        // The buffer holds the payload plus the 2 header bytes; resetting the position to 0 makes
        // the write start from the header.
        ByteBuffer bb = ByteBuffer.allocate((gcdoBufLen & 0xFFFF) + 2);
        bb.put(gcdoLenBuf);
        bb.put(gcdoBuf);
        bb = (ByteBuffer) bb.position(0);

        boolean success;
        try {
            // true only means write returned without an exception from get(); it says nothing
            // about delivery to the server.
            connectFuture.get().write(new ByteBufferList(bb));
            success = true;
        } catch (InterruptedException e) {
            Utils.log("GlideWebSocket","sendGcdoToserver() - InterruptedException on websocket write - " + Log.getStackTraceString(e), Log.WARN);

            success = false;
        } catch (ExecutionException e) {
            Utils.log("GlideWebSocket", "closeSosendGcdoToservercket() - ExecutionException on websocket write - " + Log.getStackTraceString(e), Log.WARN);

            success = false;
        }

        return success;
    }

    /**
     * Sends a ping with the payload keep_alive; get() may block on a pending connect, and
     * interruption or a failed connect is silently ignored.
     */
    public void sendKeepAlive() {
        if(connectFuture != null){
            try {
                connectFuture.get().ping("keep_alive");
            } catch (InterruptedException e) {
            } catch (ExecutionException e) {
            }
        }
    }

}
