/*
 * Serves requests from a paired watch over Wearable channels, where the path of each opened
 * channel chooses the work. A GET path prepares a player for the named session and streams the
 * file that player writes out to the watch, while a POST path reads length-framed packets from the
 * watch into the current recording clip. A byte state machine (initial, waiting, executing GET,
 * executing POST, stopping) lets only one request run at a time. A channel that opens while busy
 * triggers a reset of the running request and is queued on the handler, where it waits up to five
 * seconds for the waiting state. Each request runs on its own thread, which listens for messages
 * on its session path, opens the channel stream, and on exit releases the stream and returns the
 * state to waiting. Failures are reported to the watch as two-byte messages and, for a lost
 * stream, to a weakly held critical-error listener.
 */
package renlario.client.wear.handheld;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import renlario.client.RenlarioSDK;
import renlario.client.MFAPlayer;
import renlario.client.application.RecordingManager;
import renlario.client.protocol.packets.ExtendedHeaderPacket;
import renlario.client.wear.MFAWUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * Implements the message listener so that a message on the current session path can abort the
 * running request; the worker threads add and remove this object as a listener for that session.
 */
public class HandheldChannel implements MessageClient.OnMessageReceivedListener {
    Context context = null;
    /**
     * Looper thread for channel callbacks, resets, deferred opens, error messages and player
     * setup; the player handler is built on the same looper.
     */
    private Handler handler = null;
    /**
     * Node of the channel serving the current request and target of error messages; cleared when a
     * GET request finishes normally.
     */
    String nodeId = "";
    /**
     * Session parsed from the channel path and also the message path matched in onMessageReceived;
     * set to null when a GET request is refused and to "" when a GET request completes.
     */
    String session = "";
    private Thread receiveThread = null;
    /**
     * Starts true; parseAndExecuteRequest clears it just before starting the receive thread and
     * stopReceiving sets it again.
     */
    private volatile boolean stopReceiving = true;
    /**
     * True while the receive thread's body runs; stopReceiving uses it to decide whether the input
     * stream must be closed to free the thread.
     */
    private volatile boolean receiving = false;
    private Thread sendThread = null;
    /**
     * Cleared before each player prepare; the send loop ends on an idle poll once this is set and
     * every byte of the file has been sent.
     */
    volatile boolean eofReached = false;
    /**
     * Held weakly so this object does not keep the listener reachable; postCriticalError skips the
     * call once the reference is cleared.
     */
    WeakReference<MFAWUtils.CriticalErrorListener> callbackRef = null;
    /**
     * Starts true; cleared before the send thread starts and set again by stopSending, and the
     * send thread checks it at each step.
     */
    private volatile boolean stopSending = true;
    /**
     * True while the send thread runs; stopSending reads it to decide whether to close both
     * streams after its first join.
     */
    private volatile boolean sendingActive = false;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Channel serving the current request; onChannelClosed compares against it so a close of any
     * other channel is ignored.
     */
    private ChannelClient.Channel channel = null;
    private ChannelClient.ChannelCallback channelCallback = null;
    /**
     * LIVE for a getlivefvm= path, STORED otherwise; passed to the player with the session.
     */
    private MFAPlayer.StreamType streamType = MFAPlayer.StreamType.STORED;
    /**
     * Kept in a field so that stopSending can close it from another thread to break a stuck send
     * loop.
     */
    private InputStream fileInputStream = null;
    private MFAPlayer.StreamSource streamSource = MFAPlayer.StreamSource.StreamSource_TCP;
    private MFAPlayer player = null;
    /**
     * Created in preparePlayer on the handler's looper; destroyPlayer clears its queued work and
     * drops it.
     */
    Handler playerHandler = null;
    private View playerView = null;
    /**
     * Volatile so the worker threads, the handler thread and blockUntilCanStart all see each
     * change without locking.
     */
    private volatile byte state = INITIAL_STATE;
    /**
     * Cleared when player setup fails; preparePlayer reports success only if this is true once its
     * wait ends.
     */
    volatile boolean playerReady = false;
    /**
     * Set from the remote_player suffix; keeps the player alive in a non-forced destroyPlayer and
     * enables playbackCheckTask.
     */
    private boolean remotePlayback = false;
    /**
     * Monitor for blockUntilCanStart's timed waits; the send thread notifies it as it exits.
     */
    private final Object stateLock = new Object();

    /**
     * Guards pendingOpenTask, which is replaced from the channel callback.
     */
    final private Object channelLock = new Object();
    /**
     * At most one deferred open is kept; a newer open removes the older one from the handler queue
     * before posting its own.
     */
    private BlockUntilCanRunRunnable pendingOpenTask = null;

    /**
     * Stores the handler and listener, builds the channel callback, registers it, and only then
     * leaves the initial state for waiting.
     */
    public HandheldChannel(Context context, Handler handler, MFAWUtils.CriticalErrorListener callback) {
        Log.v(TAG, "inside MFAWHandheldChannel::MFAWHandheldChannel");
        this.handler = handler;
        this.context = context;
        callbackRef = new WeakReference<>(callback);

        channelCallback = new ChannelClient.ChannelCallback() {
            @Override
            public void onInputClosed(@NonNull ChannelClient.Channel channel, int i, int i1) {
                Log.d(TAG, "inside MFAWHandheldChannel::onInputClosed");
                MFAWUtils.printCloseReason(i);
            }

            @Override
            public void onOutputClosed(@NonNull ChannelClient.Channel channel, int i, int i1) {
                Log.d(TAG, "inside MFAWHandheldChannel::onOutputClosed");
                MFAWUtils.printCloseReason(i);
            }

            @Override
            public void onChannelClosed(@NonNull ChannelClient.Channel channel, int closeReason,
                                        int i1) {
                Log.d(TAG, "inside MFAWHandheldChannel::onChannelClosed");
                MFAWUtils.printCloseReason(closeReason);
                // A close that arrives with no current channel, or for another channel, is dropped
                // so it cannot stop the request now running.
                if (HandheldChannel.this.channel == null) {
                    Log.d(TAG, "inside MFAWHandheldChannel::onChannelClosed mChannel already null, ignoring");
                    return;
                }
                if (!HandheldChannel.this.channel.equals(channel)) {
                    Log.w(TAG, "inside MFAWHandheldChannel::onChannelClosed mChannel != channel, ignoring");
                    return;
                }

                Log.d(TAG, "inside MFAWHandheldChannel::onChannelClosed mChannel == channel, resetting state machine (if needed)");
                // remote close or disconnect
                if (closeReason == 2 ||
                        closeReason == 1) {
                    resetStateMachine();
                }
            }

            @Override
            public void onChannelOpened(@NonNull ChannelClient.Channel channel) {
                Log.d(TAG, new StringBuilder("inside MFAWHandheldChannel::onChannelOpened mCurrentState = ")
                        .append(stateName(state)).append(" channel=").append(channel)
                        .toString());

                // When idle, the new channel is adopted on the callback thread and its path parsed
                // at once.
                if (state == WAITING_FOR_CHANNEL_STATE) {
                    HandheldChannel.this.channel = channel;
                    nodeId = HandheldChannel.this.channel.getNodeId();
                    if(!parseAndExecuteRequest(HandheldChannel.this, channel.getPath())) {
                        Log.e(TAG, "inside MFAWHandheldChannel::onChannelOpened, parseAndExecuteRequest failed!");
                    }
                } else {
                    // While busy, the running request is told to stop unless it is already
                    // stopping, and the open is deferred.
                    if (state != STOPPING_STATE) {
                        resetStateMachine();
                    }

                    // The deferred open is posted after the reset task on the same handler, so it
                    // runs only once the reset has run; it then blocks the handler thread while it
                    // waits.
                    synchronized (channelLock) {
                        if(pendingOpenTask != null) {
                            handler.removeCallbacks(pendingOpenTask);
                            pendingOpenTask = null;
                        }
                        pendingOpenTask = new BlockUntilCanRunRunnable(channel);
                        handler.post(pendingOpenTask);
                    }
                }
            }
        };

        MFAWUtils.printDebug("inside MFAWHandheldChannel::MFAWHandheldChannel");
        // Built with the handler's looper so channel callbacks are delivered on that thread.
        ChannelClient channelClient = Wearable.getChannelClient(this.context,
                new Wearable.WearableOptions.Builder()
                        .setLooper(this.handler.getLooper())
                        .build());
        channelClient.registerChannelCallback(channelCallback);
        setState(WAITING_FOR_CHANNEL_STATE);
    }

    private static final String TAG = "MFAWHandheldChannel";

    static final private byte INITIAL_STATE = 0;
    static final private byte WAITING_FOR_CHANNEL_STATE = 1;
    static final private byte EXECUTING_GET_REQUEST_STATE = 2;
    static final private byte EXECUTING_POST_REQUEST_STATE = 3;
    static final private byte STOPPING_STATE = 4;

    /**
     * Gives readable names for log lines; any value outside the five states yields UNKNOWN_STATE.
     */
    static private String stateName(int state) {
        switch (state) {
            case INITIAL_STATE: return "INITIAL_STATE";
            case WAITING_FOR_CHANNEL_STATE: return "WAITING_FOR_CHANNEL_STATE";
            case EXECUTING_GET_REQUEST_STATE: return "EXECUTING_GET_REQUEST_STATE";
            case EXECUTING_POST_REQUEST_STATE: return "EXECUTING_POST_REQUEST_STATE";
            case STOPPING_STATE: return "STOPPING_STATE";
        }
        return "UNKNOWN_STATE";
    }

    /**
     * The posted task reads the state when it runs, not when it is posted, so if the request has
     * already ended and returned to waiting, nothing is stopped. The stop methods join the worker
     * threads, so the handler thread blocks meanwhile.
     */
    private void resetStateMachine() {
        Log.d(TAG, new StringBuilder("inside MFAWHandheldChannel::resetStateMachineAccordingToCurrentState, mCurrentState = ")
                .append(stateName(state)).toString());

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state == EXECUTING_GET_REQUEST_STATE) {
                    HandheldChannel.stopSending(HandheldChannel.this);
                } else if (state == EXECUTING_POST_REQUEST_STATE) {
                    HandheldChannel.stopReceiving(HandheldChannel.this);
                }
            }
        });
    }

    /**
     * The first data byte is read before any check, so each message must carry at least one byte.
     */
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        byte messageCode = messageEvent.getData()[0];

        Log.v(TAG,
                "inside MFAWHandheldChannel::onMessageReceived messageCode = " + messageCode);

        // Null here means the last GET request was refused in parseAndExecuteRequest.
        if (session == null) {
            Log.d(TAG,
                    "inside MFAWHandheldChannel::onMessageReceived mSession already null, ignoring");
            return;
        }

        if (!messageEvent.getPath().equals(session)) {
            Log.w(TAG,
                    "inside MFAWHandheldChannel::onMessageReceived mSession != path, ignoring");
            return;
        }

        Log.d(TAG,
                "inside MFAWHandheldChannel::onMessageReceived mSession == path, resetting state machine (if needed)");

        // Only code 1 resets; any other code on the matching path is only logged.
        if (messageCode == 1) {
            resetStateMachine();
        }
    }

    /**
     * Holds a channel that opened while a request was running. On the handler thread it waits for
     * the waiting state, then adopts the channel and parses its path; after a timeout it closes
     * the channel instead.
     */
    private class BlockUntilCanRunRunnable implements Runnable {
        private ChannelClient.Channel channel = null;

        public BlockUntilCanRunRunnable(ChannelClient.Channel channel) {
            this.channel = channel;
        }

        @Override
        public void run() {
            if (blockUntilCanStart(HandheldChannel.this)) {
                HandheldChannel.this.channel = this.channel;
                nodeId = HandheldChannel.this.channel.getNodeId();
                // The runnable drops its own reference once the outer object owns the channel; the
                // timeout branch closes the channel only while this field still holds it.
                this.channel = null;
                if (!parseAndExecuteRequest(HandheldChannel.this, HandheldChannel.this.channel.getPath())) {
                    Log.e(TAG, "inside MFAWHandheldChannel::BlockUntilCanRunRunnable::run, after blockUntilCanStart(), parseAndExecuteRequest failed!");
                }
            } else {
                Log.e(TAG, new StringBuilder("inside MFAWHandheldChannel::BlockUntilCanRunRunnable::run, waited too long - can't start, exiting. mCurrentState = ")
                        .append(stateName(state))
                        .toString());
                if(this.channel != null) {
                    ChannelClient channelClient =
                            Wearable.getChannelClient(context,
                                    new Wearable.WearableOptions.Builder()
                                            .setLooper(handler.getLooper())
                                            .build());
                    channelClient.close(this.channel);
                    this.channel = null;
                }
            }
        }
    }

    /**
     * Returns true at once in the waiting state. Otherwise it waits on stateLock in 20 ms slices,
     * so a state change made without a notify, as the receive thread makes, is still seen within
     * about 20 ms. It gives up after more than 5000 ms; for example, if the state turns to waiting
     * after 1300 ms, the next check ends the loop and it returns true. Interrupts are logged and
     * the wait goes on.
     */
    static boolean blockUntilCanStart(HandheldChannel channel) {
        Log.d(TAG, new StringBuilder("inside MFAWHandheldChannel::blockUntilCanStart, mCurrentState = ")
                .append(stateName(channel.state)).toString());

        if (channel.state != WAITING_FOR_CHANNEL_STATE) {
            synchronized (channel.stateLock) {
                long start = SystemClock.elapsedRealtime();
                boolean breakFlag = false;
                while(channel.state != WAITING_FOR_CHANNEL_STATE && !breakFlag) {
                    try {
                        channel.stateLock.wait(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if((SystemClock.elapsedRealtime() - start) > 5000L) {
                        breakFlag = true;
                    }
                }
            }
            // The state is checked again after the loop, so the answer comes from the state and
            // not from the timeout flag.
            if (channel.state != WAITING_FOR_CHANNEL_STATE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Worker for a POST request: reads framed packets from the channel into the current recording
     * clip until a disconnect packet, a stop with no data left, about 10 s of silence, a bad
     * length or an I/O error.
     */
    private class ReceiveThread implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "inside MFAWHandheldChannel::MFAWHandheldChannelReceiveThread::run");
            // Set first so that a concurrent stopReceiving sees the thread as busy and closes the
            // stream if the join times out.
            receiving = true;

            // With no clip there is nowhere to put packets: error 45 is sent and the state returns
            // to waiting before any stream is opened.
            if (RecordingManager.getInstance().currentClip == null) {
                receiving = false;
                sendErrorEvent(true, (byte) 45);
                setState((byte) WAITING_FOR_CHANNEL_STATE);
                Log.e(TAG, "inside MFAWHandheldChannel::MFAWHandheldChannelReceiveThread::run - early exit #0");
                return;
            }

            // Lets a code-1 message on this session stop the transfer while it runs.
            MFAWUtils.addMessageListener(HandheldChannel.this, session);

            if(!openChannelInputStream(HandheldChannel.this)) {
                receiving = false;
                sendErrorEvent(true, (byte) 41);
                MFAWUtils.removeMessageListener(HandheldChannel.this, session);
                setState((byte) WAITING_FOR_CHANNEL_STATE);
                Log.e(TAG, "inside MFAWHandheldChannel::MFAWHandheldChannelReceiveThread::run - early exit #1");
                return;
            }

            int bytesReceived;
            // Each packet has an 8-byte header, read whole before its payload.
            int header = 8;
            boolean receivedBytes = false;
            int timesNoBytesReceived = 0;
            int bytesToReceive = 0;
            boolean gotDisconnect = false;
            // Holds header and payload together, so the largest payload accepted is 65536 - 8 =
            // 65528 bytes.
            byte buffer[] = new byte[65536];

            try {
                // After a stop request the loop keeps going while bytes remain, so data already
                // buffered is still delivered.
                while ((!stopReceiving) || (inputStream.available() > 0)) {
                    long begin = SystemClock.elapsedRealtime();

                    // The header is read only once at least 8 bytes are available.
                    if (inputStream.available() >= header) {
                        if ((bytesReceived = inputStream.read(buffer, 0, header)) == header) {
                            // Payload length: short at offset 2, or int at offset 4 when the short is 0
                            int preDataLength = ByteBuffer.wrap(buffer, 2, 2).getShort();
                            if (preDataLength == 0) {
                                preDataLength = ByteBuffer.wrap(buffer, 4, 4).getInt();
                            }
                            // getShort is signed, so a short of 0x8000 or more gives a negative
                            // length and is rejected. A short of 16 gives 16 payload bytes, while
                            // a short of 0 followed by an int of 70000 exceeds 65528 and ends the
                            // loop.
                            if (preDataLength < 0 || preDataLength > buffer.length - header) {
                                Log.e(TAG, "inside MFAWHandheldChannel::MFAWHandheldChannelReceiveThread::run invalid payload length " + preDataLength + ", breaking");
                                break;
                            }

                            bytesToReceive = preDataLength;
                            // The payload goes into the buffer right after the header, at offset
                            // 8, so header and payload form one contiguous packet.
                            int bytesReceivedData = 0;
                            int bytesReceivedLoop;

                            while (((!stopReceiving) || (inputStream.available() > 0)) && (bytesReceivedData < bytesToReceive)) {
                                bytesReceivedLoop = inputStream.read(buffer,
                                        bytesReceived + bytesReceivedData, bytesToReceive - bytesReceivedData);

                                // End of stream stops the payload read; the count then falls short
                                // and the packet is dropped below.
                                if (bytesReceivedLoop < 0) {
                                    break;
                                }

                                bytesReceivedData += bytesReceivedLoop;

                                // A zero-byte read adds nothing to bytesReceivedData; the short
                                // sleep avoids spinning while waiting for data.
                                if (bytesReceivedLoop <= 0) {
                                    SystemClock.sleep(1);
                                }
                            } // while bytes to read

                            // Only a complete packet goes to the clip; for a 16-byte payload the
                            // packet spans 8 + 16 = 24 bytes.
                            if (bytesReceivedData == bytesToReceive) {
                                // Read done

                                ReceivedPacket packet =
                                        new ReceivedPacket(buffer, bytesReceived + bytesToReceive);

                                boolean isDisconnect = packet.isDisconnectPacket();

                                // The clip is checked again for each packet; if it has become
                                // null, receiving ends.
                                if (RecordingManager.getInstance().currentClip == null) {
                                    Log.e(TAG, "RecordManager.getInstance().mRecordingClip is null?!");
                                    break;
                                }
                                RecordingManager.getInstance().currentClip.handlePacket(packet, isDisconnect);

                                if (!receivedBytes) receivedBytes = true;
                                MFAWUtils.printDebug(String.format("inside MFAWHandheldChannel::MFAWHandheldChannelReceiveThread::run received %d bytes", bytesReceived + bytesToReceive));

                                // A disconnect packet ends the loop even if more bytes are
                                // waiting.
                                if (isDisconnect) {
                                    Log.d(TAG,
                                            "inside MFAWHandheldChannel::MFAWHandheldChannelReceiveThread::run received Disconnect Packet");
                                    gotDisconnect = true;
                                    break;
                                }
                            }
                        }

                        // Throttles fast iterations: if one took under 2 ms, the thread sleeps 1
                        // ms.
                        if (SystemClock.elapsedRealtime() - begin < 2) {
                            SystemClock.sleep(1);
                        }
                        timesNoBytesReceived = 0;
                    } else {
                        // Counts polls with fewer than 8 bytes available; 400 polls 25 ms apart,
                        // about 10 s of silence, end the loop, and any header resets the count.
                        if (timesNoBytesReceived == 400) {
                            Log.w(TAG, String.format("inside MFAWHandheldChannel::MFAWHandheldChannelReceiveThread::run zeroBytesReceived = %d, breaking", timesNoBytesReceived));
                            break;
                        }
                        timesNoBytesReceived++;
                        SystemClock.sleep(25);
                    }
                }
            } catch (IOException e) {
                // An IOException, such as when stopReceiving closes the stream, ends the loop and
                // falls through to the cleanup below.
                Log.e(TAG, "inside MFAWHandheldChannel::MFAWHandheldChannelReceiveThread::run IOException", e);
                e.printStackTrace();
            }

            // If data arrived but no disconnect packet did, a synthetic disconnect packet is
            // handed to the clip and critical error 45 goes to the listener; from this thread
            // postCriticalError posts it to the handler.
            if (receivedBytes && !gotDisconnect) {
                if (RecordingManager.getInstance().currentClip != null) {
                    Log.e(TAG, "inside MFAWHandheldChannel::MFAWHandheldChannelReceiveThread::run - got no disconnect packet --->>> adding it !!!");
                    ExtendedHeaderPacket disconnectPacket =
                            (ExtendedHeaderPacket) ExtendedHeaderPacket.create((byte) -1, (byte) 0);
                    RecordingManager.getInstance().currentClip.handlePacket(disconnectPacket, true);
                }

                postCriticalError(HandheldChannel.this, (byte) 45);
            }

            // the watch's clip has ended: the phone's recording of it ends too (its upload completes)
            if (RecordingManager.getInstance().currentClip != null) {
                RenlarioSDK.getInstance().releaseMediaClip(RecordingManager.getInstance().currentClip);
            }

            receiving = false;
            // The state goes back to waiting only after the session is unregistered and the stream
            // released, so a queued open does not have its stream or listener released.
            MFAWUtils.removeMessageListener(HandheldChannel.this, session);
            releaseChannelInputStream(HandheldChannel.this);
            setState((byte) WAITING_FOR_CHANNEL_STATE);

            Log.d(TAG, "inside MFAWHandheldChannel::MFAWHandheldChannelReceiveThread::run - exit");
        }
    }

    /**
     * Accepts getfvm= or getlivefvm= paths ending in =getfvm_end or =remote_player_getfvm_end, and
     * postfvm= paths ending in =postfvm_end. It returns false only when a GET request is refused.
     * Any other path, including a GET prefix with an unknown suffix, starts nothing, leaves the
     * state unchanged and still returns true.
     */
    static boolean parseAndExecuteRequest(HandheldChannel channel, String path) {
        boolean parsedCorrectly = true;

        Log.v(TAG, "inside MFAWHandheldChannel::parseAndExecuteRequest, path is " + path);

        if (path.startsWith("getfvm=") || path.startsWith("getlivefvm=")) {
            if (path.endsWith("=getfvm_end") || path.endsWith("=remote_player_getfvm_end")) {
                channel.remotePlayback = path.endsWith("=remote_player_getfvm_end");
                channel.streamType = path.startsWith("getlivefvm=") ? MFAPlayer.StreamType.LIVE : MFAPlayer.StreamType.STORED;
                // Every occurrence of each marker is removed. For example
                // "getlivefvm=abc=remote_player_getfvm_end" gives session "abc", LIVE and remote
                // playback; "=getfvm_end" does not match inside the remote suffix because an
                // underscore, not "=", precedes getfvm_end there.
                channel.session = path.replace("getfvm=", "")
                        .replace("getlivefvm=", "")
                        .replace("=getfvm_end", "")
                        .replace("=remote_player_getfvm_end", "");
                Log.d(TAG,
                        new StringBuilder("MFAWHandheldChannel::parseAndExecuteRequest startTXSession mSession is ")
                                .append(channel.session)
                                .append(" mStreamType = ")
                                .append(channel.streamType)
                                .toString());

                // A remote request is refused with 44 while any player is active, and any request
                // with 43 while this session's player is active. sendErrorEvent captures the
                // session before it is set to null, so the refusal still reaches that session's
                // path.
                if (channel.remotePlayback
                        && RenlarioSDK.getInstance().isAnyPlayerActive()) {
                    Log.d(TAG,
                            new StringBuilder("MFAWHandheldChannel::Handheld is currently playing session:")
                                    .append(channel.session)
                                    .toString());
                    channel.sendErrorEvent(true, (byte) 44);
                    channel.session = null;
                    parsedCorrectly = false;
                } else if (RenlarioSDK.getInstance().isPlayerActive(channel.session)) {
                    Log.d(TAG,
                            new StringBuilder("MFAWHandheldChannel::Handheld is currently playing the session:")
                                    .append(channel.session)
                                    .toString());
                    channel.sendErrorEvent(true, (byte) 43);
                    channel.session = null;
                    parsedCorrectly = false;
                } else {
                    // The state and the cleared stop flag are set before the thread starts, so the
                    // thread never sees a stale stop from the previous request.
                    channel.setStateSynchronized(EXECUTING_GET_REQUEST_STATE);
                    channel.stopSending = false;
                    channel.sendThread = new Thread(channel.new SendThread(), "MFAWHandheldChannelSendThread");
                    channel.sendThread.start();
                }
            }
        } else if (path.startsWith("postfvm=") && path.endsWith("=postfvm_end")) {
            channel.session = path.replace("postfvm=", "")
                    .replace("=postfvm_end", "");
            Log.d(TAG,
                    new StringBuilder("MFAWHandheldChannel::parseAndExecuteRequest startRXSession mSession is ")
                            .append(channel.session)
                            .toString());
            // Same order as for GET: state and flag first, then the thread.
            channel.setStateSynchronized(EXECUTING_POST_REQUEST_STATE);
            channel.stopReceiving = false;
            channel.receiveThread =
                    new Thread(channel.new ReceiveThread(), "MFAWHandheldChannelReceiveThread");
            channel.receiveThread.start();
        }

        return parsedCorrectly;
    }

    /**
     * Worker for a GET request: prepares a player for the session, opens the channel output
     * stream, waits for the player's file to become readable, then copies the file to the watch
     * until a stop, about 10 s without new bytes, or the end of a finished file.
     */
    private class SendThread implements Runnable {
        @Override
        public void run() {
            Log.v(TAG, new StringBuilder("inside MFAWHandheldChannel::MFAWHandheldChannelSendThread::run ")
                    .append(session)
                    .toString());
            boolean playerPrepared = false;
            sendingActive = true;
            MFAWUtils.addMessageListener(HandheldChannel.this, session);
            // Repeats the refusal checks from parseAndExecuteRequest; when either holds, no player
            // is prepared and the failure branch at the end reports the error.
            if (shouldPlayAsRemotePlayer() && RenlarioSDK.getInstance().isAnyPlayerActive()) {
                Log.w(TAG, "shouldPlayAsRemotePlayer() && RenlarioSDK.getInstance().isAnyPlayerActive() - error");
            } else if (!RenlarioSDK.getInstance().isPlayerActive(session)) {
                playerPrepared = preparePlayer();
                Log.v(TAG, "playerPrepared = " + playerPrepared);
            } else {
                Log.w(TAG, "RenlarioSDK.getInstance().isPlayerActive(mSession) - error");
            }

            // Streaming starts only if the player is ready, no stop came in while it was prepared,
            // and the state is still executing GET.
            if (playerPrepared && !stopSending && (state == EXECUTING_GET_REQUEST_STATE)) {
                if(HandheldChannel.openChannelOutputStream(HandheldChannel.this)) {
                    int totalRead = 0;
                    int timesNoBytesReceived = 0;
                    int fileLen;
                    int bufferLen = 65536;
                    File file = null;
                    byte[] buffer = new byte[bufferLen];

                    long begin;

                    try {
                        String fileFullPath = player.getComputedFileFullPath();
                        // An empty file path sends error 34 and cleans up; this exit notifies
                        // stateLock itself because the return skips the notify at the end.
                        if (fileFullPath.isEmpty()) {
                            sendingActive = false;
                            sendErrorEvent(true, (byte) 34);
                            MFAWUtils.removeMessageListener(HandheldChannel.this, session);
                            HandheldChannel.releaseChannelOutputStream(HandheldChannel.this);
                            channel = null;
                            destroyPlayer(true);
                            Log.w(TAG, "inside MFAWHandheldChannel::MFAWHandheldChannelSendThread::run - early exit #3");
                            setState((byte) WAITING_FOR_CHANNEL_STATE);
                            synchronized (stateLock) {
                                stateLock.notify();
                            }
                            return;
                        }
                        file = new File(player.getComputedFileFullPath());
                        // Polls every 10 ms until the file exists and is readable, or a stop is
                        // requested.
                        while((stopSending == false) && ((file.exists() == false) || (file.canRead() == false))) {
                            SystemClock.sleep(10);
                            file = new File(fileFullPath);
                        }
                        if(stopSending) {
                            HandheldChannel.releaseChannelOutputStream(HandheldChannel.this);
                            channel = null;
                            MFAWUtils.removeMessageListener(HandheldChannel.this, session);
                            destroyPlayer(true);
                            setState((byte) WAITING_FOR_CHANNEL_STATE);
                            Log.w(TAG, "inside MFAWHandheldChannel::MFAWHandheldChannelSendThread::run - early exit #4");
                            synchronized (stateLock) {
                                stateLock.notify();
                            }
                            return;
                        }
                        fileInputStream = new FileInputStream(file);
                        long startTime = SystemClock.elapsedRealtime();

                        // A read that returns no bytes counts as an idle poll and reading is tried
                        // again, so bytes the player adds to the file later are still sent.
                        while(!stopSending) {
                            begin = SystemClock.elapsedRealtime();

                            if ((fileLen = fileInputStream.read(buffer, 0, bufferLen)) > 0) {
                                if(fileLen > 0 && !stopSending) {
                                    MFAWUtils.printDebug(String.format("inside MFAWHandheldChannel::MFAWHandheldChannelSendThread::run - Sending %d bytes", fileLen));
                                    outputStream.write(buffer, 0, fileLen);
                                    outputStream.flush();

                                    if ((SystemClock.elapsedRealtime() - begin) < 2) {
                                        SystemClock.sleep(1);
                                    }

                                    totalRead += fileLen;

                                }
                                timesNoBytesReceived = 0;
                            } else {
                                // 400 idle polls 25 ms apart, about 10 s with no new bytes, end
                                // the transfer.
                                if (timesNoBytesReceived == 400) {
                                    Log.w(TAG, String.format("inside MFAWHandheldChannel::MFAWHandheldChannelSendThread::run zeroBytesReceived = %d, breaking", timesNoBytesReceived));
                                    break;
                                }
                                timesNoBytesReceived++;
                                SystemClock.sleep(25);

                                // Ends early once eofReached is set and everything is sent; for a
                                // file of 120000 bytes with totalRead 120000, the first idle poll
                                // after the flag breaks the loop.
                                if (eofReached && file.length() <= totalRead) {
                                    Log.w(TAG,
                                            String.format("inside MFAWHandheldChannel::MFAWHandheldChannelSendThread::run totalSent = %d, file.length() = %d, breaking!",
                                            totalRead, file.length()));
                                    break;
                                }
                            }
                        }

                        // Sending nothing reports error 39, and the player is then destroyed by
                        // force below.
                        if(totalRead == 0) {
                            sendErrorEvent(true, (byte) 39);
                            Log.e(TAG, "inside MFAWHandheldChannel::MFAWHandheldChannelSendThread::run - Done - NOTHING WAS SENT !!!");
                        } else {
                            Log.v(TAG, "inside MFAWHandheldChannel::MFAWHandheldChannelSendThread::run - Done Reading File "
                                    + totalRead + " took: " + (SystemClock.elapsedRealtime() -  startTime));
                        }
                    } catch (IOException ioex) {
                        Log.e(TAG, new StringBuilder("inside MFAWHandheldChannel::MFAWHandheldChannelSendThread - IOException:")
                                .append(Log.getStackTraceString(ioex)).toString());
                    } catch (Exception ex) {
                        Log.e(TAG, new StringBuilder("inside MFAWHandheldChannel::MFAWHandheldChannelSendThread - Exception:")
                                .append(Log.getStackTraceString(ex)).toString());
                    }

                    // The stream is closed and the field nulled here, so stopSending no longer
                    // sees it as open.
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        fileInputStream = null;
                    }

                    sendingActive = false;
                    MFAWUtils.removeMessageListener(HandheldChannel.this, session);
                    // The destroy is forced only when nothing was sent; after a successful
                    // remote-playback transfer the player is kept for playback.
                    destroyPlayer((totalRead == 0));

                    HandheldChannel.releaseChannelOutputStream(HandheldChannel.this);
                    // Only this normal finish clears session and nodeId; the early exits leave
                    // them set.
                    session = "";
                    nodeId = "";
                    channel = null;
                    setState((byte) WAITING_FOR_CHANNEL_STATE);
                    Log.d(TAG, "inside MFAWHandheldChannel::MFAWHandheldChannelSendThread::run - exit");
                } else {
                    sendingActive = false;
                    // The channel output stream could not be opened, so error 41 is sent.
                    sendErrorEvent(true, (byte) 41);
                    Log.w(TAG, "inside MFAWHandheldChannel::MFAWHandheldChannelSendThread::run --->>> Failed to open a stream");
                    MFAWUtils.removeMessageListener(HandheldChannel.this, session);
                    channel = null;
                    destroyPlayer(true);
                    setState((byte) WAITING_FOR_CHANNEL_STATE);
                    Log.w(TAG, "inside MFAWHandheldChannel::MFAWHandheldChannelSendThread::run - early exit #2");
                }
            } else {
                if (stopSending) {
                    Log.e(TAG, "MFAWHandheldChannel - CRITICAL_ERROR_HANDHELD_FAILED_TO_INITIALIZE_PLAYER - mStopSendingThread == true");
                }
                if (state != EXECUTING_GET_REQUEST_STATE) {
                    Log.e(TAG, new StringBuilder("MFAWHandheldChannel - CRITICAL_ERROR_HANDHELD_FAILED_TO_INITIALIZE_PLAYER - mCurrentState != EXECUTING_GET_REQUEST_STATE , mCurrentState = ")
                            .append(stateName(state)).toString());
                }
                if (!playerPrepared) {
                    Log.e(TAG, "MFAWHandheldChannel - CRITICAL_ERROR_HANDHELD_FAILED_TO_INITIALIZE_PLAYER - preparePlayer() Failed!!!");
                }

                sendingActive = false;
                // Picks the error: 44 if a remote request met an active player, 43 if this
                // session's player was active, 33 otherwise.
                if (!playerPrepared && shouldPlayAsRemotePlayer()
                        && RenlarioSDK.getInstance().isAnyPlayerActive()) {
                    sendErrorEvent(true, (byte) 44);
                } else if (!playerPrepared && RenlarioSDK.getInstance().isPlayerActive(session)) {
                    sendErrorEvent(true, (byte) 43);
                } else {
                    sendErrorEvent(true, (byte) 33);
                }

                Log.w(TAG, "inside MFAWHandheldChannel::MFAWHandheldChannelSendThread::run --->>> Failed to prepare player or stopped while preparing player");
                MFAWUtils.removeMessageListener(HandheldChannel.this, session);
                channel = null;
                destroyPlayer(true);
                setState((byte) WAITING_FOR_CHANNEL_STATE);
                Log.w(TAG, "inside MFAWHandheldChannel::MFAWHandheldChannelSendThread::run - early exit #1");
            }
            // Can start receiving a new request
            synchronized (stateLock) {
                // Wakes a deferred open waiting in blockUntilCanStart so it need not wait out its
                // next 20 ms slice.
                stateLock.notify();
            }
        }
    }

    /**
     * Notifies on this object's own monitor, which preparePlayer waits on; a failed player setup
     * on the handler uses it to end that wait early.
     */
    static void internalNotify(HandheldChannel channel) {
        synchronized(channel) {
            MFAWUtils.printDebug("inside MFAWHandheldChannel::internalNotify");
            channel.notify();
        }
    }

    /**
     * Runs on the send thread holding this object's monitor. It destroys any old player, creates a
     * new one, and posts its setup to the handler thread. wait(10000) then releases the monitor
     * and waits up to 10 s for a notify, and playerReady decides the result.
     */
    private boolean preparePlayer() {
        synchronized (this) {
            Log.v(TAG, "inside MFAWHandheldChannel::preparePlayer Thread ID = " + Thread.currentThread().getId());
            boolean playerPrepared = false;
            long start = 0;

            Log.d(TAG, "inside MFAWHandheldChannel::createNewPlayer");

            try {
                synchronized (HandheldChannel.this) {
                    destroyPlayer(true);
                }

                playerHandler = new Handler(handler.getLooper());

                // Player settings: a jitter buffer of 2000 and timeouts of 6 and 1, in units the
                // player defines.
                player = new HandheldPlayer(this, context);
                player.setJitterBufferDuration(2000);
                player.setReceiveTimeOut(6);
                player.setReceiveAVDataTimeOut(1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The view is fetched only after setMsgToken succeeds; without a view, or if
                    // prepare fails, the player is removed from the SDK map, marked not ready, and
                    // the waiting thread is woken.
                    if (player.setMsgToken(session, streamType, streamSource, false, false, false, false)) {
                        playerView = player.getPlayerView(session);
                    }

                    // Cleared before each prepare so a flag left by the previous stream cannot end
                    // this transfer early.
                    eofReached = false;
                    if ((playerView != null) && player.prepare()) {
                        playerView.setVisibility(View.INVISIBLE);
                    } else {
                        RenlarioSDK.getInstance().removePlayerFromMap(session, player);
                        playerReady = false;
                        internalNotify(HandheldChannel.this);
                    }
                }
            });

            try {
                start = SystemClock.elapsedRealtime();
                MFAWUtils.printDebug("inside MFAWHandheldChannel::preparePlayer waiting for player response");
                // Without a notify within 10000 ms the wait times out and playerReady alone
                // decides.
                wait(10000);
                MFAWUtils.printDebug("inside MFAWHandheldChannel::preparePlayer Done waiting for player response waited for "
                        + (SystemClock.elapsedRealtime() - start) + " milliseconds");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.v(TAG, "inside MFAWHandheldChannel::preparePlayer DONE waiting for player response");
            if (playerReady) {
                playerPrepared = true;
            } else {
                Log.w(TAG, "inside MFAWHandheldChannel::preparePlayer player not ready, destroying it");
                synchronized (this) {
                    destroyPlayer(true);
                }
            }
            return playerPrepared;
        }
    }

    /**
     * Does nothing without a player. A non-forced call keeps a remote-playback player. Otherwise
     * it clears the player handler's queue, stops the player and its engine, removes it from the
     * SDK map under its message token, and drops it.
     */
    private void destroyPlayer(boolean isForcedDestroy) {
        Log.d(TAG, "inside MFAWHandheldChannel::destroyPlayer , isForcedDestroy = " + isForcedDestroy);
        if (player != null) {
            if (remotePlayback && !isForcedDestroy) {
                Log.d(TAG, "inside MFAWHandheldChannel::destroyPlayer - MFAPlayer is playing on remote mode - we can not destroy it yet.");
            } else {
                if (playerHandler != null) {
                    playerHandler.removeCallbacksAndMessages(null);
                    playerHandler = null;
                }

                player.stop();
                player.destroyPlayerEngine();

                Log.d(TAG, "inside MFAWHandheldChannel::destroyPlayer --->>> safe to destroying MFAPlayer");

                RenlarioSDK.getInstance().removePlayerFromMap(player.getMsgToken(), player);
                player = null;
            }
        }
    }

    /**
     * Posts the event so it is sent from the handler thread rather than from the caller's.
     */
    static void sendPlayerEventToWearable(final HandheldChannel channel, final int eventType, final int event) {
        Log.v(TAG,
                "inside MFAWHandheldChannel::sendPlayerEventToWearable eventType = " + eventType + " event = " + event);

        channel.handler.post(new PlayerEventTask(channel, eventType, event));
    }

    /**
     * Acts only in the POST state: it marks stopping, sets the flag and joins the receive thread
     * for up to 500 ms. If the thread still reports receiving, it closes the input stream to free
     * the thread and then joins with no timeout. If the thread was already gone, it resets the
     * state to waiting itself, since no thread remains to do it.
     */
    static void stopReceiving(HandheldChannel channel) {
        synchronized(channel) {
            Log.d(TAG, "inside MFAWHandheldChannel::stopReceiving");
            if(channel.state == EXECUTING_POST_REQUEST_STATE) {
                channel.setStateSynchronized(STOPPING_STATE);
                channel.stopReceiving = true;

                if (channel.receiveThread != null && (channel.receiving || channel.receiveThread.isAlive())) {
                    try {
                        MFAWUtils.printDebug("inside MFAWHandheldChannel::stopReceiving - before join");
                        channel.receiveThread.join(500);
                        MFAWUtils.printDebug("inside MFAWHandheldChannel::stopReceiving - after join");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (channel.receiveThread != null && channel.receiving) {
                        MFAWUtils.printDebug("inside MFAWHandheldChannel::stopReceiving - still stuck --->>> killing mChannelInputStream");
                        closeChannelInputStream(channel);

                        // Wait again
                        try {
                            MFAWUtils.printDebug("inside MFAWHandheldChannel::stopReceiving - before second join");
                            channel.receiveThread.join();
                            MFAWUtils.printDebug("inside MFAWHandheldChannel::stopReceiving - after second join");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.w(TAG, "inside MFAWHandheldChannel::stopReceiving - thread already dead, resetting state");
                    channel.setStateSynchronized(WAITING_FOR_CHANNEL_STATE);
                }
            } else {
                Log.e(TAG, "inside MFAWHandheldChannel::stopReceiving --->>> We are not receiving right now");
            }
        }
    }

    /**
     * Acts only in the GET state and cancels any pending playback check first. After a 500 ms join
     * it closes the file and channel streams only if the file stream is open, then joins with no
     * timeout. Otherwise it returns and the thread exits at its next stopSending check.
     */
    static void stopSending(HandheldChannel channel) {
        synchronized(channel) {
            Log.d(TAG, "inside MFAWHandheldChannel::stopSending");
            if(channel.state == EXECUTING_GET_REQUEST_STATE) {
                channel.handler.removeCallbacks(channel.playbackCheckTask);
                channel.setStateSynchronized(STOPPING_STATE);
                channel.stopSending = true;

                if (channel.sendThread != null && (channel.sendingActive || channel.sendThread.isAlive())) {

                    try {
                        MFAWUtils.printDebug("inside MFAWHandheldChannel::stopSending - before join");
                        channel.sendThread.join(500);
                        MFAWUtils.printDebug("inside MFAWHandheldChannel::stopSending - after join");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (channel.sendThread != null && channel.sendingActive && channel.fileInputStream != null) {
                        try {
                            MFAWUtils.printDebug("inside MFAWHandheldChannel::stopSending - still stuck --->>> killing both streams");
                            channel.fileInputStream.close();
                            closeChannelOutputStream(channel);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Wait again
                        try {
                            MFAWUtils.printDebug("inside MFAWHandheldChannel::stopSending - before second join");
                            channel.sendThread.join();
                            MFAWUtils.printDebug("inside MFAWHandheldChannel::stopSending - after second join");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.w(TAG, "inside MFAWHandheldChannel::stopSending - thread already dead, resetting state");
                    channel.setStateSynchronized(WAITING_FOR_CHANNEL_STATE);
                }
            } else {
                Log.e(TAG, "inside MFAWHandheldChannel::stopSending --->>> We are not sending right now");
            }
        }
    }

    /**
     * Starts a remote-playback player whose state reads 16; any other state, or no player, leaves
     * it unchanged.
     */
    private Runnable playbackCheckTask = new Runnable() {
        @Override
        public void run() {
            int playerState = -1;

            if (player != null) {
                playerState = player.getPlayerState();
            }
            if ((player != null)
                    && remotePlayback && (playerState == 16)) {
                player.play();
            }
        }
    };

    /**
     * Forces destruction even of a remote-playback player and cancels any scheduled playback check
     * first.
     */
    public synchronized void stopHandheldAudioPlayer() {
        Log.d(TAG, "inside MFAWHandheldChannel::stopHandheldAudioPlayer - destroying player");
        handler.removeCallbacks(playbackCheckTask);
        destroyPlayer(true);
    }

    /**
     * Pauses only when a player exists and its state is none of 0, 4 and 6.
     */
    public void pausePlayer() {
        if (player != null && player.getPlayerState() != 0 && player.getPlayerState() != 4
                && player.getPlayerState() != 6) {
            player.pause();
        }
    }

    /**
     * Resumes only when a player exists and its state is 6.
     */
    public void resumePlayer() {
        if (player != null && player.getPlayerState() == 6) {
            player.play();
        }
    }

    public boolean shouldPlayAsRemotePlayer() {
        return player != null && remotePlayback;
    }

    /**
     * Takes an absolute SystemClock.elapsedRealtime time and turns it into a delay; at a clock of
     * 10000, a time of 10750 gives 750 ms and 9000 clamps to 0.
     */
    public void schedulePlaybackCheck(long when) {
        if ((player != null) && remotePlayback) {
            when -= SystemClock.elapsedRealtime();
            if (when < 0) {
                when = 0;
            }
            handler.postDelayed(playbackCheckTask, when);
        }
    }

    /**
     * True only while a POST request runs; a request being stopped already reads false.
     */
    public boolean isReceiving() {
        return (state == EXECUTING_POST_REQUEST_STATE);
    }

    /**
     * Used by the parser and the stop methods. The worker threads use the unlocked setState,
     * because this one would block on the monitor that stopSending and stopReceiving hold while
     * they join those threads.
     */
    private synchronized void setStateSynchronized(byte state) {
        Log.d(TAG, "inside MFAWHandheldChannel::setState_synchronized, mCurrentState = "
                + stateName(this.state) + ", new state = " + stateName(state));
        this.state = state;
    }

    private void setState(byte state) {
        Log.d(TAG, new StringBuilder("inside MFAWHandheldChannel::setState, mCurrentState = ")
                .append(stateName(this.state)).append(", new state = ")
                .append(stateName(state)).toString());
        this.state = state;
    }

    /**
     * Closes the stream and drops the reference so the next request opens its own.
     */
    static void releaseChannelInputStream(HandheldChannel channel) {
        Log.v(TAG, "inside MFAWHandheldChannel::releaseChannelInputStream");
        closeChannelInputStream(channel);
        channel.inputStream = null;
    }

    static void releaseChannelOutputStream(HandheldChannel channel) {
        Log.v(TAG, "inside MFAWHandheldChannel::releaseChannelOutputStream");
        closeChannelOutputStream(channel);
        channel.outputStream = null;
    }

    /**
     * Needs the channel field to be set; returns whether MFAWUtils gave a stream for it.
     */
    static boolean openChannelInputStream(HandheldChannel channel) {
        Log.v(TAG,
                new StringBuilder("inside MFAWHandheldChannel::openChannelInputStream, mCurrentState = ")
                        .append(stateName(channel.state))
                        .toString());

        channel.inputStream = MFAWUtils.getChannelInputStream(channel.context, channel.channel);
        if(channel.inputStream != null) {
            return true;
        }

        Log.e(TAG, "Failed to open Channel InputStream");
        return false;
    }

    /**
     * Closes but keeps the reference, which lets stopReceiving interrupt the receive thread's I/O
     * while that thread still holds the field.
     */
    static void closeChannelInputStream(HandheldChannel channel) {
        Log.v(TAG, "inside MFAWHandheldChannel::closeChannelInputStream");

        if(channel.inputStream != null) {
            try {
                channel.inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs the channel field to be set; returns whether MFAWUtils gave a stream for it.
     */
    static boolean openChannelOutputStream(HandheldChannel channel) {
        Log.v(TAG,
                new StringBuilder("inside MFAWHandheldChannel::openChannelOutputStream, mCurrentState = ")
                        .append(stateName(channel.state))
                        .toString());

        channel.outputStream = MFAWUtils.getChannelOutputStream(channel.context, channel.channel);
        if(channel.outputStream != null) {
            return true;
        }

        Log.e(TAG, "Failed to open Channel OutputStream");
        return false;
    }

    /**
     * Closes but keeps the reference; releaseChannelOutputStream drops it.
     */
    static void closeChannelOutputStream(HandheldChannel channel) {
        Log.v(TAG, "inside MFAWHandheldChannel::closeChannelOutputStream");

        if(channel.outputStream != null) {
            try {
                channel.outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Captures nodeId and session now, before callers reset them, then sends a two-byte message
     * from the handler thread; a critical error 41 goes out as {32, 41}.
     */
    private void sendErrorEvent(boolean isCritical, byte errorCode) {
        Log.w(TAG,
                new StringBuilder("inside MFAWHandheldChannel::sendErrorEventToWearable is critical : ")
                        .append(isCritical).append(" error = ").append(errorCode)
                        .toString());

        final String targetNodeId = nodeId;
        final String targetSession = session;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // first byte: 32 for a critical error, 16 otherwise
                MFAWUtils.sendMessage(context, targetNodeId, targetSession, new byte[]{isCritical ?
                        (byte) 32 : (byte) 16, errorCode});
            }
        });
    }

    /**
     * On the handler thread it calls the listener directly; any other thread posts a
     * CriticalErrorTask instead. Nothing happens once the listener reference is cleared.
     */
    static void postCriticalError(final HandheldChannel mfawHandheldChannel, final byte errorCode) {
        if(mfawHandheldChannel.handler.getLooper().equals(Looper.myLooper()) == true) {
            if (mfawHandheldChannel.callbackRef != null && mfawHandheldChannel.callbackRef.get() != null) {
                mfawHandheldChannel.callbackRef.get().onCriticalError(errorCode);
            }
        } else {
            mfawHandheldChannel.handler.post(new CriticalErrorTask(mfawHandheldChannel, errorCode));
        }
    }

}
