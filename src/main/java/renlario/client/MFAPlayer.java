package renlario.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.collection.ArrayMap;

import com.SolsaTia.SolsaTiaI;
import com.SolsaTia.SolsaTiaRXDM;

import renlario.client.application.AppSettings;
import renlario.client.application.Utils;
import renlario.client.protocol.responsecontainers.ResponseObject_IncomingClipInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays one message clip: the receiver/decoder SolsaTiaRXDM fetches the clip into the clip
 * cache, MFAAudioPlayer plays its audio, MFAIncomingSurfaceView shows its frames, and
 * PlayerStateMachine keeps the state. Every state change and receiver event reaches the host
 * through onIncomingClipEvent: the player states (0-9, 16) and the clip events (100 end of stream,
 * 101 broken stream, 102 network error, 103 connected, 104 disconnected, 105 data timeout, 106
 * file not found, 111 stall ended, 112 session type, ...).
 */
public class MFAPlayer {
    private static final String TAG = "MFAPlayer";
    private static final AtomicInteger playerCounter = new AtomicInteger(0);
    private static volatile MFAPlayer currentPlayer = null;

    public enum StreamType {
        LIVE, STORED, ARCHIVED, OLD
    }

    public enum StreamSource {
        StreamSource_TCP, StreamSource_ExternalPersistent
    }

    /** Read by SolsaTiaRXDM when it is created: release() then deletes the cached clip. */
    public boolean deleteClipOnRelease = false;
    public SolsaTiaRXDM rxdm = null;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String eventPrefix;
    private final PlayerStateMachine stateMachine;
    private MFAAudioPlayer audioPlayer = null;
    private MFAIncomingSurfaceView playerView = null;
    private BroadcastReceiver eventReceiver = null;
    private ByteBuffer packetBuffer = null;

    private String msgToken = null;
    private StreamType streamType = StreamType.STORED;
    private StreamSource streamSource = StreamSource.StreamSource_TCP;
    private String clipFolder = null;
    private String fileFullPath = "";
    private volatile boolean endOfStream = false;
    private boolean pausedByLifecycle = false;
    private int scalingMode = 3;
    private int jitterBufferMs = 0;
    private int receiveTimeOutSec = 0;
    private int receiveAvDataTimeOutSec = 0;
    private int timeStampMarkMs = 0;

    public MFAPlayer(Context context) {
        this(context, false);
    }

    public MFAPlayer(Context context, boolean deleteClipOnRelease) {
        this.context = context.getApplicationContext();
        this.deleteClipOnRelease = deleteClipOnRelease;
        this.eventPrefix = "MFAPlayer" + playerCounter.incrementAndGet() + "_";
        this.stateMachine = new PlayerStateMachine(this.context, eventPrefix);
        registerEventReceiver();
    }

    /**
     * Called with every player and clip event; hosts override it.
     */
    public void onIncomingClipEvent(int sessionId, ResponseObject_IncomingClipInfo clipInfo) {
    }

    private void postEvent(final int event, final int eventInfo) {
        final ResponseObject_IncomingClipInfo info = new ResponseObject_IncomingClipInfo();
        info.mEvent = event;
        info.mEventInfo = eventInfo;
        if (event == 100) {
            endOfStream = true;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onIncomingClipEvent(0, info);
            }
        });
    }

    /**
     * The state machine and the audio player announce their events as broadcasts named with this
     * player's prefix; they come back here as clip events.
     */
    private void registerEventReceiver() {
        final String[] actions = {
                "INCOMING_CLIP_INFO_VIDEO_PREPARED", "FLIX_INCOMING_VIDEO_PLAYING", "FLIX_INCOMING_VIDEO_STOPPED",
                "FLIX_INCOMING_VIDEO_STALLED", "FLIX_INCOMING_VIDEO_PAUSED", "FLIX_INCOMING_VIDEO_PLAYABLE",
                "FLIX_INCOMING_VIDEO_STALLED_ENDED", "FLIX_DISCONNECT_CC", "FLIX_INCOMING_VIDEO_BROKEN_SESSION",
                "FLIX_INCOMING_VIDEO_NETWORK_ERROR", "FLIX_INCOMING_VIDEO_CHANNEL_CONNECTED",
                "FLIX_INCOMING_VIDEO_CHANNEL_DISCONNECTED", "FLIX_INCOMING_VIDEO_DATA_TIMEOUT"};
        final int[] events = {2, 3, 4, 5, 6, 16, 111, 100, 101, 102, 103, 104, 105};
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(eventPrefix + action);
        }
        eventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                for (int i = 0; i < actions.length; i++) {
                    if ((eventPrefix + actions[i]).equals(action)) {
                        int info = intent.getByteExtra("STOP_CODE", (byte) 0);
                        if (events[i] == 100) {
                            info = intent.getIntExtra("DISCONNECT_CODE", 0);
                        }
                        postEvent(events[i], info);
                        return;
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(eventReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(eventReceiver, filter);
        }
    }

    /**
     * Takes the message token ("ip;port;session id;...") or a clip file uri, and works out where
     * the clip is cached. Returns false for a token that names no clip.
     */
    public boolean setMsgToken(String token, StreamType type, StreamSource source, boolean lowLatency,
                               boolean loop, boolean muted, boolean fromStart) {
        if (TextUtils.isEmpty(token) || !Utils.isExternalStorageReady()) {
            return false;
        }
        String folder = Utils.getFolderName(token);
        if (TextUtils.isEmpty(folder)) {
            Log.w(TAG, "setMsgToken() - no clip in token " + token);
            return false;
        }
        msgToken = token;
        streamType = type;
        streamSource = source;
        clipFolder = folder;
        fileFullPath = AppSettings.storagePath + folder + "/" + folder + ".fvm";
        endOfStream = false;
        stateMachine.cacheState = isClipComplete(fileFullPath) ? SolsaTiaI.CacheState.FullCached : SolsaTiaI.CacheState.NotCached;
        RenlarioSDK.getInstance().addPlayerToMap(token, this);
        return true;
    }

    public View getPlayerView(String token) {
        if (token == null || !token.equals(msgToken)) {
            return null;
        }
        if (playerView == null) {
            playerView = new MFAIncomingSurfaceView(context);
        }
        playerView.player = this;
        return playerView;
    }

    /**
     * Opens the clip in the receiver and starts the audio and video threads. False when the
     * receiver is not available (libMFAGL not loaded) or cannot open the clip.
     */
    public boolean prepare() {
        if (TextUtils.isEmpty(msgToken)) {
            return false;
        }
        if (rxdm == null) {
            try {
                rxdm = new SolsaTiaRXDM(this);
            } catch (Throwable t) {
                Log.e(TAG, "prepare() - the native receiver is not available", t);
                RenlarioSDK.getInstance().logMessage(TAG, "prepare() - native receiver not available: " + t, false);
                return false;
            }
            rxdm.clipFolder = clipFolder + ".inf";
        }
        stateMachine.onPrepareStarted();
        postEvent(1, 0);
        String[] tokens = msgToken.split(";");
        String url = "";
        if (streamSource == StreamSource.StreamSource_TCP && tokens.length > 2) {
            url = tokens[SolsaTiaI.EFlixMessageToken.eFlixMessageTokenLiveServerIPv4.getValue()] + ":"
                    + tokens[SolsaTiaI.EFlixMessageToken.eFlixMessageTokenLiveServerPort.getValue()] + "/"
                    + tokens[SolsaTiaI.EFlixMessageToken.eFlixMessageTokenSessionID.getValue()];
        }
        boolean opened;
        try {
            opened = rxdm.open(fileFullPath, url, 0, null, null, false, null, null, context.getPackageName(),
                    clipFolder, 0, null, jitterBufferMs, false, streamType == StreamType.LIVE, null, 0, false,
                    true, false, false);
        } catch (Throwable t) {
            Log.e(TAG, "prepare() - open failed", t);
            opened = false;
        }
        if (!opened) {
            stateMachine.onPlayerDestroyed();
            postEvent(0, 0);
            return false;
        }
        audioPlayer = new MFAAudioPlayer(context, stateMachine, rxdm, this, eventPrefix);
        audioPlayer.setPreloadThreshold(jitterBufferMs);
        audioPlayer.initAudioTrack();
        audioPlayer.startDecodeThread();
        if (playerView != null) {
            playerView.start();
        }
        stateMachine.onPlayerPrepared();
        if (rxdm.isReady()) {
            stateMachine.onPlayerPlayable();
        }
        return true;
    }

    /**
     * Starts or resumes playback, preparing the clip first when it was not; playback runs once the
     * receiver has enough data (see checkPlaybackStart).
     */
    public boolean play() {
        int state = getPlayerState();
        if (state == 0 && prepare()) {
            // a clip that was not prepared (fetched ahead) is opened now
            state = getPlayerState();
        }
        if (rxdm == null || state == 0 || state == 1 || state == 4) {
            return false;
        }
        currentPlayer = this;
        rxdm.setPaused(false);
        if (state == 6) {
            stateMachine.onPlayerPlaying();
        } else if (state == 2 || state == 16) {
            // buffering until checkPlaybackStart finds the receiver ready
            stateMachine.onPlayerStarvation();
            checkPlaybackStart();
        }
        return true;
    }

    /**
     * Called by the audio thread while buffering: starts playing once the receiver is ready.
     */
    public void checkPlaybackStart() {
        SolsaTiaRXDM receiver = rxdm;
        if (receiver != null && getPlayerState() == 5 && receiver.isReady()) {
            if (playerView != null) {
                playerView.flush();
            }
            stateMachine.onPlayerPlaying();
        }
    }

    public boolean pause() {
        int state = getPlayerState();
        if (rxdm == null || (state != 3 && state != 5 && state != 16)) {
            return false;
        }
        rxdm.setPaused(true);
        stateMachine.onPause();
        return true;
    }

    public void stop() {
        int state = getPlayerState();
        if (state == 0 || state == 4) {
            return;
        }
        if (rxdm != null) {
            rxdm.stopPlayback();
        }
        if (audioPlayer != null) {
            audioPlayer.stopDecodeThread();
        }
        if (playerView != null) {
            playerView.reset();
        }
        stateMachine.gotEndOfStream2(0);
        if (state == 6) {
            // a paused player lets starvation pass, so it leaves the pause for the stop to take
            stateMachine.onPlayerPrepared();
        }
        stateMachine.onPlayerStarvation();
    }

    public void destroyPlayerEngine() {
        stop();
        if (audioPlayer != null) {
            audioPlayer.stopDecodeThread();
            audioPlayer = null;
        }
        if (playerView != null) {
            playerView.reset();
            playerView.player = null;
        }
        if (rxdm != null) {
            rxdm.release();
            rxdm = null;
        }
        stateMachine.onPlayerDestroyed();
        if (eventReceiver != null) {
            try {
                context.unregisterReceiver(eventReceiver);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "destroyPlayerEngine() - receiver was not registered");
            }
            eventReceiver = null;
        }
        if (currentPlayer == this) {
            currentPlayer = null;
        }
    }

    /**
     * @param positionMs position from the start of the clip
     */
    public boolean seekTo(int positionMs) {
        if (audioPlayer == null || positionMs < 0 || positionMs / 1000.0 > getMaxSeekPosition()) {
            return false;
        }
        boolean seeked = audioPlayer.seekTo(positionMs);
        if (seeked && playerView != null) {
            playerView.canSeek(positionMs);
        }
        return seeked;
    }

    public int getPlayerState() {
        return stateMachine.getPlayerState();
    }

    /** Seconds played. */
    public double getCurrentPosition() {
        return audioPlayer != null ? audioPlayer.getPlaybackPositionMs() / 1000.0 : 0;
    }

    /** Length of the whole clip, in seconds. */
    public double getVideoClipDuration() {
        SolsaTiaRXDM receiver = rxdm;
        return receiver != null ? receiver.getDuration() : 0;
    }

    /** Seconds of the clip received so far. */
    public double getReceivedClipDuration() {
        SolsaTiaRXDM receiver = rxdm;
        return receiver != null ? receiver.getReceivedDurationMs() / 1000.0 : 0;
    }

    /** The furthest position, in seconds, that can be sought to: what has been received. */
    public double getMaxSeekPosition() {
        return stateMachine.cacheState == SolsaTiaI.CacheState.FullCached ? getVideoClipDuration() : getReceivedClipDuration();
    }

    public void setScalingMode(int scalingMode) {
        this.scalingMode = scalingMode;
    }

    public int getScalingMode() {
        return scalingMode;
    }

    /** Milliseconds of audio kept ahead of the playback position before playing on. */
    public void setJitterBufferDuration(int milliseconds) {
        jitterBufferMs = milliseconds;
        if (audioPlayer != null) {
            audioPlayer.setPreloadThreshold(milliseconds);
        }
    }

    public void setReceiveTimeOut(int seconds) {
        receiveTimeOutSec = seconds;
    }

    public void setReceiveAVDataTimeOut(int seconds) {
        receiveAvDataTimeOutSec = seconds;
    }

    public void setNotifyOnTimeStampMark_ms(int milliseconds) {
        timeStampMarkMs = milliseconds;
    }

    public RenlarioSDK.eCacheState getCacheState() {
        return stateMachine.cacheState == SolsaTiaI.CacheState.FullCached
                ? RenlarioSDK.eCacheState.FullCached : RenlarioSDK.eCacheState.NotCached;
    }

    /** Where the clip of the current token is cached; "" without a token. */
    public String getComputedFileFullPath() {
        return fileFullPath;
    }

    public String getMsgToken() {
        return msgToken;
    }

    public StreamType getStreamType() {
        return streamType;
    }

    /** The player that was last started. */
    public boolean isCurrentPlayer() {
        return currentPlayer == this;
    }

    public void onPause() {
        pausedByLifecycle = pause();
    }

    public void onResume() {
        if (pausedByLifecycle) {
            pausedByLifecycle = false;
            play();
        }
    }

    public boolean isEOS() {
        return endOfStream;
    }

    /**
     * The buffer the watch link fills with received packets (SolsaTiaRXDM.processPacketBuffer).
     */
    public synchronized ByteBuffer getPacketBufferForWearableChannel() {
        if (rxdm == null) {
            return null;
        }
        if (packetBuffer == null) {
            packetBuffer = ByteBuffer.allocateDirect(65536);
        }
        return packetBuffer;
    }

    public synchronized void releasePacketBufferForWearableChannel() {
        packetBuffer = null;
    }

    /** Surface events of the player view (7 created, 8 changed, 9 destroyed). */
    public void sendUiMessage(int message) {
        postEvent(message, 0);
    }

    /** Callback of the native receiver. */
    public void handleIncomingEvent(int eventId) {
        switch (eventId) {
            case 1001:
                postEvent(103, 0);
                break;
            case 1002:
                postEvent(104, 0);
                break;
            case 1003:
                stateMachine.gotNetworkError2();
                break;
            case 1004:
                stateMachine.gotAvDataTimeOut();
                break;
            case 1005:
                stateMachine.cacheState = SolsaTiaI.CacheState.FullCached;
                stateMachine.gotNothingToDownload();
                break;
            case 1006:
                stateMachine.gotFileVersionError2();
                break;
            case 1007:
                postEvent(106, 0);
                break;
            case 1011:
            case 1012:
            case 1013:
            case 1014:
                stateMachine.gotMarkerEvent(eventId);
                break;
            default:
                postEvent(eventId, 0);
                break;
        }
    }

    /** Callback of the native receiver with a log line. */
    public void handleIncomingEventLog(int eventId, String message) {
        Log.i(TAG, "event " + eventId + ": " + message);
        RenlarioSDK.getInstance().logMessage(TAG, "event " + eventId + ": " + message, false);
    }

    public ArrayMap<String, String> createEventMap(int action, String cause, int eventInfo) {
        ArrayMap<String, String> map = RenlarioSDK.getInstance().createEventMap(action);
        String sessionId = extractSessionIdFromVideoToken(msgToken);
        map.put("SID", sessionId != null ? sessionId : "UNKNOWN");
        if (cause != null) {
            map.put("CAUSE", cause);
        }
        if (eventInfo != 0) {
            map.put("EVENT_INFO", String.valueOf(eventInfo));
        }
        return map;
    }

    public static String extractSessionIdFromVideoToken(String token) {
        if (TextUtils.isEmpty(token)) {
            return null;
        }
        String[] tokens = token.split(";");
        int index = SolsaTiaI.EFlixMessageToken.eFlixMessageTokenSessionID.getValue();
        return tokens.length > index ? tokens[index] : null;
    }

    /**
     * Asks the video server the message token names ("ip;port;session id;...") whether it holds
     * the session's clip: "GET sid offset" from past the clip's end is answered "OK" and ended at
     * once for a stored clip, "NONE" for a clip it doesn't know; one still uploading gets no end
     * within the wait.
     */
    public static boolean isClipStoredOnS3Server(String token) {
        String[] fields = TextUtils.isEmpty(token) ? new String[0] : token.split(";");
        if (fields.length <= SolsaTiaI.EFlixMessageToken.eFlixMessageTokenSessionID.getValue()) {
            return false;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(fields[0], Integer.parseInt(fields[1])), 10000);
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(("GET " + fields[2] + " " + Long.MAX_VALUE + "\n").getBytes(StandardCharsets.US_ASCII));
            InputStream in = socket.getInputStream();
            StringBuilder answer = new StringBuilder();
            int c;
            while ((c = in.read()) >= 0 && c != '\n') {
                answer.append((char) c);
            }
            return answer.toString().trim().equals("OK") && in.read() < 0;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static boolean isClipComplete(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        if (!file.isFile() || file.length() < 10) {
            return false;
        }
        RandomAccessFile in = null;
        try {
            in = new RandomAccessFile(file, "r");
            byte[] tail = new byte[10];
            in.seek(file.length() - tail.length);
            in.readFully(tail);
            // '$', type 0xFF, size 2, marker 1 or 2, reason
            return tail[0] == '$' && tail[1] == (byte) 0xFF && tail[7] == 2 && (tail[8] == 1 || tail[8] == 2);
        } catch (IOException e) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
