/*
 * Streams media between this device and a remote node over Wearable channels, and reports progress
 * and errors to a listener. startPlaying starts a worker thread that opens a channel with a
 * request path, waits for the first bytes, then copies each read into the player's packet buffer
 * and hands it to the player's rxdm for processing. startRecording starts a worker that waits for
 * a local file to appear and forwards its bytes, as they arrive, to the channel output stream.
 * Incoming messages and channel-close callbacks can stop the current activity through resetState.
 * mCurrentState is shared by the caller thread and the workers: starts proceed only from 0, stop
 * methods move it to 3, and each worker sets it back to 0 when it returns.
 */
package renlario.client.wear.playback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import renlario.client.RenlarioSDK;
import renlario.client.MFAPlayer;
import renlario.client.application.MediaClip;
import renlario.client.application.RecordingManager;
import renlario.client.wear.MFAWUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Also serves as the message listener that each worker registers with MFAWUtils.addMessageListener
 * under the current mediaId and removes again before it returns.
 */
public class WearableChannel implements MessageClient.OnMessageReceivedListener {

    private Context context = null;
    private Handler handler = null;
    /**
     * The listener is held weakly, so every notify method checks get() for null and silently drops
     * the event once the listener has been collected.
     */
    WeakReference<Listener> listenerRef = null;
    /**
     * Target node for openChannel and for the stop message that stopPlaying sends.
     */
    private String nodeId = "";
    /**
     * Kept after a session ends, so startPlaying can compare it with a new request and skip
     * restarting the same media.
     */
    private String mediaId = "";
    /**
     * Holds the recording path after startRecording has stripped its first 7 characters; the
     * recording worker polls this path.
     */
    private String filePath = "";
    private boolean isLive = false;
    private boolean hasSpeaker = false;
    /**
     * Replaced on each openChannel call; the two streams below belong to whichever channel is
     * current.
     */
    private ChannelClient.Channel channel = null;
    private InputStream channelInputStream = null;
    private OutputStream channelOutputStream = null;

    private Thread playbackThread = null;
    /**
     * Starts true and is volatile, so the worker sees stopPlaying's write without a lock;
     * startPlaying clears it before it starts the worker.
     */
    private volatile boolean stopPlaybackRequested = true;
    /**
     * True while the playback worker runs; stopPlaying uses it together with isAlive to decide
     * whether to close the input and join.
     */
    private volatile boolean playbackActive = false;
    /**
     * Set by startPlaying and cleared by the playback worker when it finishes.
     */
    private MFAPlayer mPlayer = null;

    private Thread recordingThread = null;
    /**
     * Same role as stopPlaybackRequested, but for the recording worker and stopRecording.
     */
    private volatile boolean stopRecordingRequested = true;
    private volatile boolean recordingActive = false;

    /**
     * Kept in a field rather than a local so that stopRecording can close it from another thread
     * and end a blocked read.
     */
    private InputStream fileInputStream = null;
    /**
     * Clip taken from RecordingManager when recording starts; it is released through
     * releaseRecordingResources, which the worker and stopRecording may both call.
     */
    private MediaClip recordingHandle = null;
    /**
     * Guards only recordingHandle, so the check-release-null sequence in releaseRecordingResources
     * runs as one step.
     */
    private final Object lock = new Object();

    // 0 = initial, 1 = playing, 2 = recording, 3 = stopping
    private byte mCurrentState = 0;

    public WearableChannel(Context context, Handler handler, Listener listener) {
        new Handler(Looper.getMainLooper());
        MFAWUtils.printDebug("inside MFAWWearableChannel::MFAWWearableChannel");
        this.context = context;
        this.handler = handler;
        listenerRef = new WeakReference<Listener>(listener);
        // Read once per instance; it chooses the suffix of the playback request path.
        hasSpeaker = MFAWUtils.wearHasSpeaker();
    }

    // ----------------------------------------------------------------------
    public interface Listener extends MFAWUtils.ErrorListener {
        void onReadyForPlayer();
        /**
         * Receives the two big-endian ints decoded from a type-0 message.
         */
        void onDataReceived(int dataPacketsCounter, int dataPacketsALimit);
        /**
         * Sent when the playback read loop ends after at least one byte has been received.
         */
        void onEOS();
    }

    // ----------------------------------------------------------------------
    private class PlaybackThread implements Runnable {
        /**
         * Running total for this run; at the end, zero means the channel never delivered data and
         * error 18 is reported instead of EOS.
         */
        private int bytesReceived = 0;

        @Override
        public void run() {
            Log.d("MFAWWearableChannel", "inside MFAWWearableChannelPlayback::MFAWWearableChannelPlaybackThread::run");
            // Set first so that a stopPlaying call arriving while the channel is still opening
            // sees an active worker.
            playbackActive = true;

            MFAWUtils.addMessageListener(WearableChannel.this, mediaId);

            boolean closeStreams = false;

            // open channel to receive data
            String textToSend = (isLive ? "getlivefvm=" : "getfvm=") + mediaId
                    + (hasSpeaker ? "=getfvm_end" : "=remote_player_getfvm_end");
            // openChannel can block for the close of an old channel and for up to 10 seconds on
            // the open, and it reports its own critical error on failure.
            closeStreams = !openChannel(textToSend);

            if (!closeStreams) {
                closeStreams = !openChannelInputStream();
            }

            // No error is sent here because openChannel or openChannelInputStream has already
            // reported one; the static setState is used so that a stopPlaying holding the monitor
            // does not block this exit.
            if (closeStreams) {
                playbackActive = false;
                MFAWUtils.removeMessageListener(WearableChannel.this, mediaId);
                setState(WearableChannel.this, (byte) 0);
                Log.w("MFAW", "inside MFAWWearableChannelPlayback::MFAWWearableChannelPlaybackThread::run - early exit #1");
                return;
            }

            // Without a player there is nowhere to put the data, so the channel input is closed
            // and code 37 is reported before leaving.
            if (mPlayer == null) { // if player was destroyed before we could do this action
                playbackActive = false;
                MFAWUtils.printDebug("Player was destroyed --->>> no reason for our existence");
                MFAWUtils.removeMessageListener(WearableChannel.this, mediaId);
                WearableChannel.this.notifyCriticalError((byte) 37);

                // closing channel input stream...
                closeInputStream();

                setState(WearableChannel.this, (byte) 0);
                Log.w("MFAW", "inside MFAWWearableChannelPlayback::MFAWWearableChannelPlaybackThread::run - early exit #2");
                return;
            }

            // printing the player state
            switch (mPlayer.getPlayerState()) {
                case 0:
                    MFAWUtils.printDebug("Player State = PLAYER_STATE_NOT_INITIALIZED");
                    break;
                case 1:
                    MFAWUtils.printDebug("player state = PLAYER_STATE_PREPARING");
                    break;
                case 2:
                    MFAWUtils.printDebug("player state = PLAYER_STATE_PREPARED");
                    break;
                case 3:
                    MFAWUtils.printDebug("player state = PLAYER_STATE_PLAYING");
                    break;
                case 6:
                    MFAWUtils.printDebug("player state = PLAYER_STATE_PAUSED");
                    break;
                case 4:
                    MFAWUtils.printDebug("player state = PLAYER_STATE_STOPPED");
                    break;
                case 16:
                    MFAWUtils.printDebug("player state = PLAYER_STATE_PLAYABLE");
                    break;
                case 7:
                    MFAWUtils.printDebug("player state = PLAYER_STATE_VIEW_SURFACE_CREATED");
                    break;
                case 8:
                    MFAWUtils.printDebug("player state = PLAYER_STATE_VIEW_SURFACE_CHANGED");
                    break;
                case 9:
                    MFAWUtils.printDebug("player state = PLAYER_STATE_VIEW_SURFACE_DESTROYED");
                    break;
                default:
                    break;
            }
            // Every received chunk is copied into this buffer; a null buffer ends the run the same
            // way as a missing player.
            ByteBuffer packetBuffer = mPlayer.getPacketBufferForWearableChannel();
            if (packetBuffer == null) {
                playbackActive = false;
                MFAWUtils.printDebug("Player was destroyed --->>> no reason for our existence");
                MFAWUtils.removeMessageListener(WearableChannel.this, mediaId);
                WearableChannel.this.notifyCriticalError((byte) 37);

                // closing channel input stream...
                closeInputStream();

                setState(WearableChannel.this, (byte) 0);
                Log.w("MFAW", "inside MFAWWearableChannelPlayback::MFAWWearableChannelPlaybackThread::run - early exit #3");
                return;
            }

            int bytesRead;
            int zeroBytesReceived = 0;
            boolean startedPlaying = false;
            // Bytes left unconsumed in packetBuffer by the last processPacketBuffer call; the next
            // read is limited to 65536 minus this, so leftover and new data together never exceed
            // 65536.
            int numOfBytesInPacketBuffer = 0;
            byte[] byteBuffer = new byte[65536];
            long before, after;

            // wait for the first data from the handheld
            while (!stopPlaybackRequested) {
                before = SystemClock.elapsedRealtime();
                try {
                    if (channelInputStream.available() > 0) {
                        zeroBytesReceived = 0;
                        break;
                    }
                    if (zeroBytesReceived >= 400) {
                        MFAWUtils.printDebug("inside MFAWWearableChannelPlayback::MFAWWearableChannelPlaybackThread::run - no response from handheld, aborting, zeroBytesReceived = " + zeroBytesReceived);
                        WearableChannel.this.notifyCriticalError((byte) 38);
                        stopPlaybackRequested = true;
                        break;
                    }
                    zeroBytesReceived++;
                    SystemClock.sleep(25L);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    break;
                }

                after = SystemClock.elapsedRealtime();
                if (after - before < 10) {
                    SystemClock.sleep(Math.min(after - before, 10));
                }
            }

            // Each pass either processes data and continues, waits idle and continues, or finishes
            // the stream; every other path reaches the break at the bottom.
            while (!stopPlaybackRequested) {
                try {
                    // get data packet
                    before = SystemClock.elapsedRealtime();

                    // Example: with 1000 leftover bytes the read asks for at most 64536 bytes.
                    bytesRead = channelInputStream.read(byteBuffer, 0, 65536 - numOfBytesInPacketBuffer);
                    if (bytesRead > 0) {
                        bytesReceived += (bytesRead > 0) ? bytesRead : 0;
                        MFAWUtils.printDebug(String.format("inside MFAWWearableChannelPlayback::MFAWWearableChannelPlaybackThread::run received %d bytes", bytesRead));

                        // Data read after a stop request, or with no player, is dropped rather
                        // than buffered.
                        if (!stopPlaybackRequested && mPlayer != null) {
                            // New bytes are written right after the leftover, so the buffer holds
                            // leftover plus new data from its start.
                            packetBuffer.position(numOfBytesInPacketBuffer);
                            packetBuffer.put(byteBuffer, 0, bytesRead);

                            if (mPlayer == null) {
                                Log.e("MFAWWearableChannel", "Player was destroyed --->>> no reason for our existence");
                                WearableChannel.this.notifyCriticalError((byte) 37);
                                break;
                            }

                            // A local copy means the state check and processPacketBuffer use the
                            // same object even if mPlayer is cleared meanwhile.
                            MFAPlayer player = mPlayer;
                            if (player.rxdm != null && player.getPlayerState() > 0) {
                                // Passes the total bytes now in the buffer (for example, 1000
                                // leftover + 4000 read = 5000) and gets back how many remain for
                                // the next round, or -1.
                                numOfBytesInPacketBuffer = player.rxdm.processPacketBuffer(numOfBytesInPacketBuffer + bytesRead);
                            } else {
                                // No rxdm, or player state 0, is handled exactly like a -1 from
                                // processPacketBuffer.
                                numOfBytesInPacketBuffer = -1;
                            }

                            if (numOfBytesInPacketBuffer == -1) {
                                Log.e("MFAWWearableChannel", "Player was destroyed --->>> no reason for our existence");
                                WearableChannel.this.notifyCriticalError((byte) 37);
                                break;
                            }

                            // Sent once per worker run, after the first chunk is processed
                            // successfully.
                            if (!startedPlaying) {
                                startedPlaying = true;
                                WearableChannel.this.notifyReadyForPlayer();
                            }
                        }

                        // When the iteration took under 10 ms, the thread sleeps for about the
                        // same time again; for example, a 4 ms pass sleeps another 4 ms.
                        after = SystemClock.elapsedRealtime();
                        if (after - before < 10) {
                            SystemClock.sleep(Math.min(after - before, 10));
                        }
                        // Any data resets the idle counter, so the idle limit below counts only
                        // consecutive empty reads.
                        zeroBytesReceived = 0;
                        continue;
                    }

                    // A read of 0 or -1 lands here; the loop waits up to 1000 empty reads 25 ms
                    // apart (about 25 seconds) unless the player reports EOS or is gone, in which
                    // case the stream is finished at once.
                    if (zeroBytesReceived < 1000 && mPlayer != null && !mPlayer.isEOS()) {
                        zeroBytesReceived++;
                        SystemClock.sleep(25L);
                        continue;
                    }

                    MFAWUtils.printDebug(String.format("inside MFAWWearableChannelPlayback::MFAWWearableChannelPlaybackThread::run zeroBytesReceived = %d, breaking", zeroBytesReceived));
                    // Non-critical 18 if nothing ever arrived, otherwise end of stream.
                    if (bytesReceived <= 0) {
                        WearableChannel.this.notifyError((byte) 18);
                        MFAWUtils.printDebug("inside MFAWWearableChannelPlayback::MFAWWearableChannelPlaybackThread::run - sending NON_CRITICAL_ERROR_CHANNEL_DISCONNECTED");
                    } else {
                        WearableChannel.notifyEndOfStream(WearableChannel.this);
                        MFAWUtils.printDebug("inside MFAWWearableChannelPlayback::MFAWWearableChannelPlaybackThread::run - sending EOS");
                    }
                } catch (IOException e) {
                    Log.e("MFAW", "inside MFAWWearableChannelPlayback::MFAWWearableChannelPlaybackThread::run IOException");
                    WearableChannel.this.notifyCriticalError((byte) 36);
                    e.printStackTrace();
                }
                // Reached after EOS, error or exception, so the read loop runs until one of these
                // happens or a stop is requested.
                break;
            }

            playbackActive = false;
            MFAWUtils.printDebug("inside MFAWWearableChannelPlayback::MFAWWearableChannelPlaybackThread::run - before mPlayer.releasePacketBufferForWearableChannel()");
            // Gives the packet buffer back to the player before the reference is dropped below.
            mPlayer.releasePacketBufferForWearableChannel();
            MFAWUtils.printDebug("inside MFAWWearableChannelPlayback::MFAWWearableChannelPlaybackThread::run - after mPlayer.releasePacketBufferForWearableChannel()");

            MFAWUtils.removeMessageListener(WearableChannel.this, mediaId);

            // Cleared so that a later startPlaying must pass a player again.
            mPlayer = null;

            // Sets state 0 even when stopPlaying already did, and covers the case where
            // stopPlaying's join timed out and left the state at 3.
            setState(WearableChannel.this, (byte) 0);

            Log.d("MFAWWearableChannel", "inside MFAWWearableChannelPlayback::MFAWWearableChannelPlaybackThread::run - exit");
        }
    }

    // ----------------------------------------------------------------------
    private class RecordingThread implements Runnable {
        @Override
        public void run() {
            Log.d("MFAWWearableChannel", "inside MFAWWearableChannel::MFAWWearableChannelRecordingThread::run, mCurrentState = " + stateName(mCurrentState) + " fileName = " + filePath);
            recordingActive = true;

            MFAWUtils.addMessageListener(WearableChannel.this, mediaId);

            boolean closeStreams = false;

            // open the channel to the handheld
            closeStreams = !openChannel("postfvm=" + mediaId + "=postfvm_end");

            // open the output stream the recorded data is written to
            if (!closeStreams) {
                closeStreams = !openChannelOutputStream();
            }

            // Reports 41 here in addition to any error that openChannel or openChannelOutputStream
            // already sent.
            if (closeStreams) {
                recordingActive = false;
                releaseRecordingResources(); // release recording media clip object
                setState(WearableChannel.this, (byte) 0);
                MFAWUtils.removeMessageListener(WearableChannel.this, mediaId);
                WearableChannel.this.notifyCriticalError((byte) 41);
                Log.w("MFAWWearableChannel", "inside MFAWWearableChannel::MFAWWearableChannelRecordingThread::run - early exit #1");
                return;
            }

            int zeroBytesReceived = 0;
            byte[] byteBuffer = new byte[65536];
            long before, after;

            try {
                File file = new File(filePath);
                // Polls every 10 ms until the file exists and is readable; there is no time limit,
                // only the stop flag ends the wait.
                while (!stopRecordingRequested && (!file.exists() || !file.canRead())) {
                    SystemClock.sleep(10L);
                    file = new File(filePath);
                }

                // A stop before the file appeared ends the session with code 36 and closes the
                // channel output already opened.
                if (stopRecordingRequested) {
                    recordingActive = false;
                    releaseRecordingResources(); // release recording media clip object
                    setState(WearableChannel.this, (byte) 0);
                    MFAWUtils.removeMessageListener(WearableChannel.this, mediaId);
                    closeOutputStream();
                    WearableChannel.this.notifyCriticalError((byte) 36);
                    Log.w("MFAWWearableChannel", "inside MFAWWearableChannel::MFAWWearableChannelRecordingThread::run - early exit #2");
                    return;
                }

                fileInputStream = new FileInputStream(file);

                // Follows the file as it grows: sends whatever is available, ends after a stop
                // once nothing is left, and otherwise gives up after 400 empty polls 25 ms apart
                // (about 10 seconds).
                while (true) {
                    // After a stop, remaining bytes are still sent, so the file is drained before
                    // the worker exits.
                    if (stopRecordingRequested && fileInputStream.available() <= 0) {
                        MFAWUtils.printDebug("inside MFAWWearableChannel::MFAWWearableChannelRecordingThread::run - Done Reading File");
                        break;
                    }

                    if (fileInputStream.available() > 0) {
                        zeroBytesReceived = 0;
                        before = SystemClock.elapsedRealtime();
                        int bytesRead = fileInputStream.read(byteBuffer, 0, 65536);
                        if (bytesRead > 0) {
                            channelOutputStream.write(byteBuffer, 0, bytesRead);
                            after = SystemClock.elapsedRealtime();
                            // A pass that took under 2 ms sleeps 1 ms so the loop does not spin on
                            // a fast file.
                            if (after - before < 2) {
                                SystemClock.sleep(1L);
                            }
                        }
                    } else if (zeroBytesReceived < 400) {
                        zeroBytesReceived++;
                        SystemClock.sleep(25L);
                    } else {
                        MFAWUtils.printDebug(String.format("inside MFAWWearableChannel::MFAWWearableChannelRecordingThread::run zeroBytesReceived = %d, breaking", zeroBytesReceived));
                        MFAWUtils.printDebug("inside MFAWWearableChannel::MFAWWearableChannelRecordingThread::run - Done Reading File");
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                MFAWUtils.printDebug("inside MFAWWearableChannel::MFAWWearableChannelRecordingThread::run - Exception !!!");
                WearableChannel.this.notifyCriticalError((byte) 45);
            }

            // closing channel output stream...
            closeOutputStream();

            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                    fileInputStream = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            recordingActive = false;

            MFAWUtils.removeMessageListener(WearableChannel.this, mediaId);

            releaseRecordingResources(); // release recording media clip object

            setState(WearableChannel.this, (byte) 0);

            Log.d("MFAWWearableChannel", "inside MFAWWearableChannel::MFAWWearableChannelRecordingThread::run - exit");
        }
    }

    // ----------------------------------------------------------------------
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // The first byte selects the message type; an empty payload makes this index throw
        // ArrayIndexOutOfBoundsException.
        byte messageCode = messageEvent.getData()[0];

        MFAWUtils.printDebug("inside MFAWWearableChannel::onMessageReceived messageCode = " + messageCode);

        switch (messageCode) {
            // Layout: [0][counter 4 bytes][limit 4 bytes]; for example, {0, 0,0,0,5, 0,0,0,20}
            // gives counter 5 and limit 20.
            case 0: // data received
                byte[] dataPacketsCounterTemp = new byte[4]; // int
                byte[] dataPacketsLimitTemp = new byte[4]; // int

                System.arraycopy(messageEvent.getData(), 1, dataPacketsCounterTemp, 0, 4); // offset is 1 because messageCode is first element
                System.arraycopy(messageEvent.getData(), 1 + 4, dataPacketsLimitTemp, 0, 4); // offset is 1 + 4 bytes because messageCode is first element and integer counter

                // ByteBuffer reads big-endian by default, so bytes 0,0,1,0 give 256.
                int dataPacketsCounter = java.nio.ByteBuffer.wrap(dataPacketsCounterTemp).getInt(0);
                int dataPacketsALimit = java.nio.ByteBuffer.wrap(dataPacketsLimitTemp).getInt(0);

                // Delivered inline when already on the handler's looper; otherwise it is posted as
                // an EventDispatchTask to that handler.
                if (handler.getLooper().equals(Looper.myLooper())) {
                    if (listenerRef != null && listenerRef.get() != null) {
                        listenerRef.get().onDataReceived(dataPacketsCounter, dataPacketsALimit);
                    }
                } else {
                    handler.post(new EventDispatchTask(this, dataPacketsCounter, dataPacketsALimit));
                }
                break;

            case 16: // error
                // Byte 1 is passed through as the listener's error code.
                notifyError(messageEvent.getData()[1]); // offset is 1 because messageCode is first element
                break;

            case 32: // critical error
                notifyCriticalError(messageEvent.getData()[1]); // offset is 1 because messageCode is first element
                // A critical error from the remote side also stops whatever this side is doing.
                resetState();
                break;

            default:
                // Unknown message types are reported as non-critical code 19.
                notifyError((byte) 19);
                break;
        }
    }

    // ----------------------------------------------------------------------
    private synchronized void resetState() {
        MFAWUtils.printDebug("inside MFAWWearableChannel::resetStateMachineAccordingToCurrentState, mCurrentState = " + stateName(mCurrentState));
        if (mCurrentState == 1) {
            stopPlaying();
        } else if (mCurrentState == 2) {
            stopRecording();
        }
    }

    // ----------------------------------------------------------------------
    private ChannelClient.ChannelCallback channelCallback =
            new ChannelClient.ChannelCallback() {
                @Override
                public void onChannelOpened(@NonNull ChannelClient.Channel channel) {
                    MFAWUtils.printDebug("inside MFAWWearableChannel::onChannelOpened");
                }

                @Override
                public void onChannelClosed(@NonNull ChannelClient.Channel channel, int closeReason, int appSpecificErrorCode) {
                    MFAWUtils.printDebug("inside MFAWWearableChannel::onChannelClosed");
                    MFAWUtils.printCloseReason(closeReason);
                    // Only close reasons 1 and 2 stop the current activity; every other reason is
                    // just logged.
                    if (closeReason == 1 || closeReason == 2) {
                        resetState();
                    }
                }

                @Override
                public void onInputClosed(@NonNull ChannelClient.Channel channel, int closeReason, int appSpecificErrorCode) {
                    MFAWUtils.printDebug("inside MFAWWearableChannel::onInputClosed");
                    MFAWUtils.printCloseReason(closeReason);
                }

                @Override
                public void onOutputClosed(@NonNull ChannelClient.Channel channel, int closeReason, int appSpecificErrorCode) {
                    MFAWUtils.printDebug("inside MFAWWearableChannel::onOutputClosed");
                    MFAWUtils.printCloseReason(closeReason);
                }
            };

    // -----------------------------------------------------------
    public void startPlaying(String nodeId, String mediaId, boolean isLive, MFAPlayer player) {
        Log.d("MFAWWearableChannel", "inside MFAWWearableChannel::startPlaying, mCurrentState = " + stateName(mCurrentState));
        if (mCurrentState != 0) {
            MFAWUtils.printDebug("inside MFAWWearableChannel::startPlaying - can't play, in the middle of something");
            notifyError((byte) 17);
            return;
        }

        // Same media already running in the given player: nothing is restarted and the state stays
        // 0, only the listener is told the player is ready.
        if (this.mediaId.equals(mediaId) && player.rxdm != null && player.rxdm.isRunning()) {
            notifyReadyForPlayer();
            return;
        }

        // The state is set before the worker starts, so the worker's final setState(0) always
        // comes after it.
        setState((byte) 1);
        this.mediaId = mediaId;
        this.isLive = isLive;
        mPlayer = player;
        this.nodeId = nodeId;
        // Cleared before the thread starts; otherwise both worker loops would be skipped at once.
        stopPlaybackRequested = false;
        playbackThread = new Thread(new PlaybackThread(), "MFAWWearableChannelPlaybackThread");
        playbackThread.start();
    }

    // -----------------------------------------------------------
    public synchronized void stopPlaying() {
        Log.d("MFAWWearableChannel", "inside MFAWWearableChannel::stopPlaying, mCurrentState = " + stateName(mCurrentState));
        if (mCurrentState != 1) {
            MFAWUtils.printDebug("inside MFAWWearableChannel::stopPlaying --->>> not playing");
            return;
        }

        // Posted at the front of the handler queue so the one-byte stop message (value 1) is sent
        // ahead of events already queued.
        handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                // send stop playing message...
                byte[] data = new byte[1];
                data[0] = 1;
                MFAWUtils.sendMessage(context, nodeId, mediaId, data);
            }
        });

        // State 3 makes startPlaying and startRecording refuse with error 17 until teardown
        // finishes.
        setState((byte) 3);

        stopPlaybackRequested = true;

        // Stops the player side as well, under the same conditions the worker uses before calling
        // processPacketBuffer.
        if (mPlayer != null && mPlayer.rxdm != null && mPlayer.getPlayerState() > 0) {
            mPlayer.rxdm.stopPlayback();
        }

        // Closing the input stream is meant to end a worker blocked in available() or read; the
        // join then waits at most 500 ms.
        if (playbackThread != null && (playbackActive || playbackThread.isAlive())) {
            MFAWUtils.printDebug("inside MFAWWearableChannel::closeChannelInputStream");
            if (channelInputStream != null) {
                try {
                    channelInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                MFAWUtils.printDebug("inside MFAWWearableChannel::stopPlaying - before join");
                playbackThread.join(500); // giving the thread half a second to stop...
                MFAWUtils.printDebug("inside MFAWWearableChannel::stopPlaying - after join");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The state returns to initial only if the thread has exited. A thread still alive after
        // the join sets state 0 itself when it exits.
        if (playbackThread == null || !playbackThread.isAlive()) {
            setState((byte) 0);
        }
    }

    // -----------------------------------------------------------
    public void startRecording(String nodeId, String mediaId, String filePath) {
        Log.d("MFAWWearableChannel", "inside MFAWWearableChannel::startRecording, mCurrentState = " + stateName(mCurrentState));
        MediaClip clip = RecordingManager.getInstance().currentClip;

        if (mCurrentState != 0) {
            MFAWUtils.printDebug("inside MFAWWearableChannel::startRecording - can't record, in the middle of something");
            notifyError((byte) 17);
            // The clip is not released when it is the one the current recording already holds, so
            // that recording's own cleanup releases it.
            if (clip != null && clip != recordingHandle) {
                RenlarioSDK.getInstance().releaseMediaClip(clip);
            }
            return;
        }
        recordingHandle = clip;

        // strip the 7-character URI scheme prefix
        if (!TextUtils.isEmpty(filePath) && filePath.length() > 7) {
            this.filePath = filePath.substring(7);
        } else {
            this.filePath = "";
        }

        // Rejected without changing state: the clip is released and code 45 is reported.
        if (TextUtils.isEmpty(this.filePath)) {
            releaseRecordingResources(); // release recording media clip object
            notifyCriticalError((byte) 45);
            Log.w("MFAWWearableChannel", "inside MFAWWearableChannel::startRecording() - can't record - file full path is empty !");
            return;
        }

        setState((byte) 2);
        this.mediaId = mediaId;
        this.nodeId = nodeId;
        stopRecordingRequested = false;
        recordingThread = new Thread(new RecordingThread(), "MFAWWearableChannelRecordingThread");
        recordingThread.start();
    }

    // -----------------------------------------------------------
    public synchronized void stopRecording() {
        MFAWUtils.printDebug("inside MFAWWearableChannel::stopRecording, mCurrentState = " + stateName(mCurrentState));
        if (mCurrentState != 2) {
            MFAWUtils.printDebug("inside MFAWWearableChannel::stopRecording --->>> not recording");
            return;
        }

        setState((byte) 3);

        stopRecordingRequested = true;

        if (recordingThread != null && (recordingActive || recordingThread.isAlive())) {
            try {
                MFAWUtils.printDebug("inside MFAWWearableChannel::stopRecording - before join");
                recordingThread.join(500); // giving the thread half a second to stop...
                MFAWUtils.printDebug("inside MFAWWearableChannel::stopRecording - after join");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // After 500 ms the thread may still be blocked on the file or the channel. Closing
            // those streams makes its read or write fail, and the second join waits another 500 ms.
            if (recordingThread != null && recordingActive) {
                MFAWUtils.printDebug("inside MFAWWearableChannel::stopRecording - after join --->>> still stuck, killing FileInputStream");

                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                OutputStream out = channelOutputStream;
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    MFAWUtils.printDebug("inside MFAWWearableChannel::stopRecording - before second join");
                    recordingThread.join(500); // giving the thread another half second to exit after its streams were closed
                    MFAWUtils.printDebug("inside MFAWWearableChannel::stopRecording - after second join");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Released even if the worker is still alive; since releaseRecordingResources nulls the
        // handle under lock, the worker's own later call finds nothing left to release.
        releaseRecordingResources(); // release recording media clip object

        // A thread still alive after the second join sets state 0 itself when it exits.
        if (recordingThread == null || !recordingThread.isAlive()) {
            setState((byte) 0);
        }
    }

    // -----------------------------------------------------------
    public void stop() {
        MFAWUtils.printDebug("inside MFAWWearableChannel::stop, mCurrentState = " + stateName(mCurrentState));
        resetState();
    }

    // -----------------------------------------------------------
    // setState is synchronized, so it's thread safe
    private synchronized void setState(byte newState) {
        Log.d("MFAWWearableChannel", "inside MFAWWearableChannel::setState_synchronized, mCurrentState = " + stateName(mCurrentState) + ", new state = " + stateName(newState));
        mCurrentState = newState;
    }

    // -----------------------------------------------------------
    // unsynchronized state change used by the worker threads
    private static void setState(WearableChannel channel, byte newState) {
        Log.d("MFAWWearableChannel", "inside MFAWWearableChannel::setState, mCurrentState = " + channel.stateName(channel.mCurrentState) + ", new state = " + channel.stateName(newState));
        channel.mCurrentState = newState;
    }

    // -----------------------------------------------------------
    private String stateName(int state) {
        switch (state) {
            case 0:
                return "INITIAL_STATE";
            case 1:
                return "PLAYING_STATE";
            case 2:
                return "RECORDING_STATE";
            case 3:
                return "STOPPING_STATE";
            default:
                return "UNKNOWN_STATE";
        }
    }

    // -----------------------------------------------------------
    // releases any previous channel and opens a new one to the node
    private boolean openChannel(String path) {
        MFAWUtils.printDebug("inside MFAWWearableChannel::openChannel, mCurrentState = " + stateName(mCurrentState));
        MFAWUtils.printDebug("inside MFAWWearableChannel::releaseChannel");
        if (channel != null) {
            closeInputStream();
            closeOutputStream();
            ChannelClient.Channel oldChannel = channel;
            Task<Void> closeTask = Wearable.getChannelClient(context).close(oldChannel);
            try {
                MFAWUtils.printDebug("inside MFAWUtils::closeChannel, channel = " + oldChannel);
                Tasks.await(closeTask);
                MFAWUtils.printDebug("inside MFAWUtils::closeChannel (after), channel = " + oldChannel);
            } catch (ExecutionException | InterruptedException e) {
                // the old channel is dropped either way
            }
        }
        // Cleared before the open, so a failed open never leaves the old closed channel in the
        // field.
        channel = null;

        ChannelClient.Channel openedChannel = null;
        Task<ChannelClient.Channel> openTask = Wearable.getChannelClient(context).openChannel(nodeId, path);
        try {
            // A timeout, failure or interrupt all leave openedChannel null and are handled below
            // as a failed open.
            openedChannel = Tasks.await(openTask, 10L, TimeUnit.SECONDS);
            if (openedChannel != null) {
                MFAWUtils.printDebug("inside MFAWUtils::openChannel, channel = " + openedChannel);
            }
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            // treated below as a failed open
        }
        channel = openedChannel;

        if (openedChannel == null) {
            notifyCriticalError((byte) 40);
            Log.e("MFAW", "inside MFAWWearableChannel::openChannel --->>> Failed to open a channel");
            return false;
        }

        MFAWUtils.printDebug("inside MFAWWearableChannel::openChannel");
        // Options bind the channel callbacks to the handler's looper, the same thread listener
        // events use.
        Wearable.WearableOptions options = new Wearable.WearableOptions.Builder().setLooper(handler.getLooper())
                .build();
        // Registered only after a successful open, for the channel stored in the field.
        Wearable.getChannelClient(context, options).registerChannelCallback(channel, channelCallback);
        return true;
    }

    // -----------------------------------------------------------
    private boolean openChannelInputStream() {
        MFAWUtils.printDebug("inside MFAWWearableChannel::openChannelInputStream");
        // Playback reads from this stream; a null result reports code 41 and returns false.
        channelInputStream = MFAWUtils.getChannelInputStream(context, channel);
        if (channelInputStream == null) {
            notifyCriticalError((byte) 41);
            Log.e("MFAW", "Failed to open mChannelInputStream");
            return false;
        }
        return true;
    }

    // -----------------------------------------------------------
    private boolean openChannelOutputStream() {
        MFAWUtils.printDebug("inside MFAWWearableChannel::openChannelOutputStream");
        // Recording writes to this stream; a null result reports code 41 and returns false.
        channelOutputStream = MFAWUtils.getChannelOutputStream(context, channel);
        if (channelOutputStream == null) {
            notifyCriticalError((byte) 41);
            Log.e("MFAW", "Failed to open mChannelOutputStream");
            return false;
        }
        return true;
    }

    // -----------------------------------------------------------
    private void closeInputStream() {
        MFAWUtils.printDebug("inside MFAWWearableChannel::releaseChannelInputStream");
        MFAWUtils.printDebug("inside MFAWWearableChannel::closeChannelInputStream");
        if (channelInputStream != null) {
            try {
                channelInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Set to null even when close throws, so later calls never reuse a stream that failed to
        // close.
        channelInputStream = null;
    }

    // -----------------------------------------------------------
    private void closeOutputStream() {
        MFAWUtils.printDebug("inside MFAWWearableChannel::releaseChannelOutputStream");
        MFAWUtils.printDebug("inside MFAWWearableChannel::closeChannelOutputStream");
        if (channelOutputStream != null) {
            try {
                channelOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Set to null even when close throws, as in closeInputStream.
        channelOutputStream = null;
    }

    // -----------------------------------------------------------
    private void releaseRecordingResources() {
        synchronized (lock) {
            MFAWUtils.printDebug("inside MFAWWearableChannelPlayback::releaseRecordingResources");
            // The null check and the reset run under lock, so concurrent calls release a given
            // handle only once.
            if (recordingHandle != null) {
                RenlarioSDK renlarioFactory = RenlarioSDK.getInstance();
                renlarioFactory.releaseMediaClip(recordingHandle);
                recordingHandle = null;
            }
        }
    }

    // -----------------------------------------------------------
    private void notifyError(final byte errorCode) {
        // Same dispatch pattern as the other notify methods: inline on the handler's looper,
        // posted otherwise; errorCode is final so the posted Runnable can capture it.
        if (handler.getLooper().equals(Looper.myLooper())) {
            if (listenerRef != null && listenerRef.get() != null) {
                listenerRef.get().onError(errorCode);
            }
        } else {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The weak reference is read again when the task runs, so a listener
                            // collected in the meantime receives nothing.
                            if (listenerRef != null && listenerRef.get() != null) {
                                listenerRef.get().onError(errorCode);
                            }
                        }
                    });
        }
    }

    // -----------------------------------------------------------
    private void notifyCriticalError(final byte errorCode) {
        // Same dispatch as notifyError, but calls onCriticalError.
        if (handler.getLooper().equals(Looper.myLooper())) {
            if (listenerRef != null && listenerRef.get() != null) {
                listenerRef.get().onCriticalError(errorCode);
            }
        } else {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (listenerRef != null && listenerRef.get() != null) {
                                listenerRef.get().onCriticalError(errorCode);
                            }
                        }
                    });
        }
    }

    // -----------------------------------------------------------
    private void notifyReadyForPlayer() {
        // Same dispatch as notifyError, but calls onReadyForPlayer.
        if (handler.getLooper().equals(Looper.myLooper())) {
            if (listenerRef != null && listenerRef.get() != null) {
                listenerRef.get().onReadyForPlayer();
            }
        } else {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (listenerRef != null && listenerRef.get() != null) {
                                listenerRef.get().onReadyForPlayer();
                            }
                        }
                    });
        }
    }

    // -----------------------------------------------------------
    private static void notifyEndOfStream(WearableChannel channel) {
        // Static and takes the channel explicitly; off the looper it posts an EndOfStreamTask for
        // the channel instead of calling onEOS directly.
        if (channel.handler.getLooper().equals(Looper.myLooper())) {
            if (channel.listenerRef != null && channel.listenerRef.get() != null) {
                channel.listenerRef.get().onEOS();
            }
        } else {
            channel.handler.post(new EndOfStreamTask(channel));
        }
    }
}
