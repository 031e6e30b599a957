/*
 * Coordinates a singleton set of message players. play() resumes the current player when it
 * already holds the same clip, or reuses a background player already loading the requested clip,
 * or else creates a new one. A replaced player that was still loading moves to the background
 * list, and any other is released. Screens report what they show through setActive,
 * setVideoPlaying, reset and onPlayerFinished. Player callbacks for control markers and stored
 * files pause or finish background downloads. Access to backgroundPlayers is synchronized on the
 * manager. FlixSdkPlayerStats is independent: it gathers one message's buffering timings and logs
 * them as a single event.
 */
package com.ixbeto.glideapp.managers;

import android.text.TextUtils;
import android.util.SparseArray;

import androidx.collection.ArrayMap;

import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.logger.BasicStatistics;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;
import com.ixbeto.glideapp.model.BasicVideoItem;
import com.ixbeto.glideapp.model.GlideMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Runs the message players. Each clip gets its own GlidePlayer; the one playing the clip on screen
 * is the current player. A player that is no longer current but still fetching its clip is a
 * background player until its clip is stored or fails, when it is released.
 */
public class GlidePlayerManager {

    /**
     * Names of the player's event codes, for the log.
     */
    static final SparseArray<String> eventNames = new SparseArray<>();

    static {
        // Keys are the numeric codes players report. SparseArray.get returns null for a code that
        // is not listed.
        eventNames.put(105, "INCOMING_CLIP_INFO_BROADCASTER_DATA_TIME_OUT");
        eventNames.put(101, "INCOMING_CLIP_INFO_BROKENSTREAM");
        eventNames.put(103, "INCOMING_CLIP_INFO_CONNECTED");
        eventNames.put(104, "INCOMING_CLIP_INFO_DISCONNECTED");
        eventNames.put(100, "INCOMING_CLIP_INFO_EOS");
        eventNames.put(102, "INCOMING_CLIP_INFO_NETWORK_ERROR");
        eventNames.put(106, "INCOMING_CLIP_INFO_STORED_FILE_NOT_FOUND");
        eventNames.put(107, "INCOMING_CLIP_INFO_OUT_OF_MEMORY_OCCURRED");
        eventNames.put(109, "INCOMING_CLIP_INFO_EXTERNAL_MEMORY_UNMOUNTED");
        eventNames.put(110, "INCOMING_CLIP_INFO_EXTERNAL_MEMORY_RUNNING_LOW");
        eventNames.put(113, "INCOMING_CLIP_INFO_FILE_STORED");
        eventNames.put(1014, "INCOMING_CLIP_INFO_CONTROL_MARKER_REACHED");
        eventNames.put(0, "PLAYER_STATE_NOT_INITIALIZED");
        eventNames.put(1, "PLAYER_STATE_PREPARING");
        eventNames.put(2, "PLAYER_STATE_PREPARED");
        eventNames.put(3, "PLAYER_STATE_PLAYING");
        eventNames.put(4, "PLAYER_STATE_STOPPED");
        eventNames.put(5, "PLAYER_STATE_STALLED");
        eventNames.put(6, "PLAYER_STATE_PAUSED");
        eventNames.put(7, "PLAYER_STATE_VIEW_SURFACE_CREATED");
        eventNames.put(8, "PLAYER_STATE_VIEW_SURFACE_CHANGED");
        eventNames.put(9, "PLAYER_STATE_VIEW_SURFACE_DESTROYED");
        eventNames.put(16, "PLAYER_STATE_PLAYABLE");
    }

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final GlidePlayerManager instance = new GlidePlayerManager();

    /**
     * Tokens of clips being fetched for export (FVMExportManager), until they are stored.
     */
    private static final Set<String> fetchingClips = Collections.synchronizedSet(new HashSet<String>());

    private GlidePlayer currentPlayer = null;
    private final ArrayList<GlidePlayer> backgroundPlayers = new ArrayList<>();
    /**
     * Kept past reset and release, so retry can replay it.
     */
    private BasicVideoItem lastItem = null;
    /**
     * Written by play, setVideoPlaying and setActive. setActive compares against it to decide
     * whether to stop.
     */
    private String currentVideoKey = null;
    private String lastPlayedVideoKey = null;
    /**
     * Only used to tag the onPlayStarted log line.
     */
    private String openedVideoId = null;
    private boolean videoPlaying = false;
    /**
     * Starts as 3, the inline mode, and is applied to every player this manager creates or reuses.
     */
    private int playerMode = 3;

    private GlidePlayerManager() {
    }

    public static GlidePlayerManager getInstance() {
        return instance;
    }

    /**
     * Null and empty tokens are ignored, and repeated tokens collapse into one set entry.
     */
    public static void registerFetchingClip(String msgToken) {
        if (!TextUtils.isEmpty(msgToken)) {
            fetchingClips.add(msgToken);
        }
    }

    /**
     * Plays an item. The current clip resumes when the item is the same; otherwise the current
     * player is released and a new player is started for the item.
     */
    public void play(BasicVideoItem item) {
        // An item without an identifier is ignored, and lastItem keeps the previous item.
        if (item == null || TextUtils.isEmpty(item.getVideoIdentifier())) {
            return;
        }
        // Recorded before any branch, so retry replays this item even when the call only resumed
        // playback.
        lastItem = item;
        // Resumes only for the same video key and a state other than 0 (NOT_INITIALIZED) or 4
        // (STOPPED). For example, a paused player in state 6 resumes, while a stopped one is
        // replaced.
        if (currentPlayer != null && currentPlayer.getCurrentVideo() != null
                && item.getVideoKey() != null && item.getVideoKey().equals(currentPlayer.getCurrentVideo().getVideoKey())
                && currentPlayer.getPlayerState() != 0 && currentPlayer.getPlayerState() != 4) {
            currentPlayer.play();
            return;
        }
        // Searched before the old current player can join the list, so this call never takes back
        // the player it is replacing.
        GlidePlayer player = takeBackgroundPlayer(item);
        if (currentPlayer != null) {
            GlidePlayer old = currentPlayer;
            // Cleared before the old player is moved or released, so getCurrentPlayer never
            // returns it after this point.
            currentPlayer = null;
            int state = old.getPlayerState();
            // States 1, 2 and 16 are PREPARING, PREPARED and PLAYABLE in eventNames.
            if (old.getCurrentVideo() != null && (state == 1 || state == 2 || state == 16)) {
                // a clip that was still loading and never started goes on loading in the
                // background, so it starts at once if it is asked for again
                synchronized (this) {
                    backgroundPlayers.add(old);
                }
            } else {
                old.release();
            }
        }
        if (player == null) {
            player = new GlidePlayer();
        }
        currentPlayer = player;
        currentVideoKey = item.getVideoKey();
        // Also applied to a reused background player, because the mode may have changed while that
        // player was loading.
        player.setScalingMode(playerMode);
        player.setCurrentVideo(item);
        player.play();
    }

    /**
     * Compares the item's identifier with each player's token, then removes and returns the first
     * match. Returns null when nothing matches.
     */
    private synchronized GlidePlayer takeBackgroundPlayer(BasicVideoItem item) {
        Iterator<GlidePlayer> it = backgroundPlayers.iterator();
        while (it.hasNext()) {
            GlidePlayer player = it.next();
            if (player.getCurrentVideo() != null && item.getVideoIdentifier().equals(player.getVideoToken())) {
                it.remove();
                return player;
            }
        }
        return null;
    }

    public GlidePlayer getCurrentPlayer() {
        return currentPlayer;
    }

    /**
     * The current player, made when there is none yet.
     */
    public GlidePlayer getPlayer() {
        // A player made here has no clip and is not in the background list. A later play() for a
        // new item replaces it.
        if (currentPlayer == null) {
            currentPlayer = new GlidePlayer();
            currentPlayer.setScalingMode(playerMode);
        }
        return currentPlayer;
    }

    public String getCurrentVideoKey() {
        return currentVideoKey;
    }

    public BasicVideoItem getCurrentVideoItem() {
        // Null when there is no player, or after reset has cleared the player's item.
        return currentPlayer == null ? null : currentPlayer.getCurrentVideo();
    }

    public String getCurrentMsgToken() {
        return currentPlayer == null ? null : currentPlayer.getVideoToken();
    }

    /**
     * Releases a background player that plays this item, when its clip is done or failed.
     */
    public synchronized void releaseBackgroundPlayer(BasicVideoItem item) {
        // A null item releases every background player. Otherwise a player matches either by
        // holding the same item object or by having a token equal to the item's identifier.
        Iterator<GlidePlayer> it = backgroundPlayers.iterator();
        while (it.hasNext()) {
            GlidePlayer player = it.next();
            if (item == null || player.getCurrentVideo() == item
                    || (player.getVideoToken() != null && player.getVideoToken().equals(item.getVideoIdentifier()))) {
                it.remove();
                player.stopAndCleanBgDownload();
            }
        }
    }

    public void setVideoPlaying(boolean playing, String videoKey) {
        videoPlaying = playing;
        if (videoKey != null) {
            currentVideoKey = videoKey;
        }
        // When playback stops, or there is no key, VideoManager is given an empty string instead
        // of a key.
        VideoManager.getInstance().setCurrentlyPlaying(playing && currentVideoKey != null ? currentVideoKey : "");
    }

    public boolean isPlaying() {
        // Requires both the flag and a player, so release(), which clears both, always reads as
        // not playing.
        return videoPlaying && currentPlayer != null;
    }

    public boolean isBuffering() {
        return currentPlayer != null && currentPlayer.isStalledFor(0);
    }

    public boolean isPrepared() {
        // True only in state 2, PREPARED. A player already playing (state 3) returns false.
        return currentPlayer != null && currentPlayer.getPlayerState() == 2;
    }

    /**
     * 1 full screen, 3 inline; it is the players' scaling mode.
     */
    public void setPlayerMode(int mode) {
        // Stored so that players made later get the same mode.
        playerMode = mode;
        if (currentPlayer != null) {
            currentPlayer.setScalingMode(mode);
        }
    }

    /**
     * A screen tells whether the clip with this key is still shown; when it isn't (or when no key
     * is given) the current playback stops.
     */
    public void setActive(boolean active, String videoKey) {
        // Marking a clip active only updates the key; it never starts playback.
        if (active) {
            if (videoKey != null) {
                currentVideoKey = videoKey;
            }
        } else if (videoKey == null || videoKey.equals(currentVideoKey)) {
            reset();
        }
    }

    /**
     * Stops the current playback and lets go of its item; the player itself is kept.
     */
    public void reset() {
        if (currentPlayer != null) {
            // The player is stopped and its item dropped, but the player stays current, so
            // getPlayer() reuses it. Its null item also lets onPlayerFinished release it.
            currentPlayer.stopIfPlaying();
            currentPlayer.clearCurrentVideo();
        }
        setVideoPlaying(false, null);
    }

    /**
     * Releases every player.
     */
    public synchronized void release() {
        // After this, getPlayer() has to build a fresh player.
        if (currentPlayer != null) {
            currentPlayer.release();
            currentPlayer = null;
        }
        for (GlidePlayer player : backgroundPlayers) {
            player.release();
        }
        backgroundPlayers.clear();
        setVideoPlaying(false, null);
    }

    /**
     * Plays the last requested item again on a new player.
     */
    public void retry() {
        BasicVideoItem item = lastItem;
        if (item != null) {
            // The old player is released first, so play() cannot resume it and cannot move it to
            // the background. The item then goes to a matching background player or a new one.
            if (currentPlayer != null) {
                GlidePlayer old = currentPlayer;
                currentPlayer = null;
                old.release();
            }
            play(item);
        }
    }

    /**
     * Frees the current player's clip (for an export of the same clip).
     */
    public void stopPlayback() {
        if (currentPlayer != null) {
            GlidePlayer player = currentPlayer;
            currentPlayer = null;
            // The player is dropped from currentPlayer without going into the background list.
            player.stopAndCleanBgDownload();
        }
        setVideoPlaying(false, null);
    }

    /**
     * A background player has fetched the first part of its clip; it stops fetching until the clip
     * is played.
     */
    public synchronized void onControlMarkerReached(String videoId) {
        // Only background players are paused; the current player keeps fetching.
        for (GlidePlayer player : backgroundPlayers) {
            if (videoId != null && videoId.equals(player.getVideoToken())) {
                player.pauseDownload();
            }
        }
    }

    public void onVideoOpened(String videoId) {
        openedVideoId = videoId;
        Utils.log("GlidePlayerManager", "onVideoOpened() " + videoId, 1);
    }

    /**
     * The current clip is now stored on the device.
     */
    public void onVideoFileStored() {
        // Removes only the current player's token. A token registered for any other clip stays in
        // the set.
        String token = getCurrentMsgToken();
        if (token != null) {
            fetchingClips.remove(token);
        }
    }

    public void saveLastPlayedVideoKey(String videoKey) {
        lastPlayedVideoKey = videoKey;
    }

    public void onPlayStarted(String videoId) {
        // Appends " (opened)" when the id equals the last id given to onVideoOpened.
        Utils.log("GlidePlayerManager", "onPlayStarted() " + videoId + (videoId != null && videoId.equals(openedVideoId) ? " (opened)" : ""), 1);
    }

    /**
     * The current player is done with its clip; its engine is released.
     */
    public void onPlayerFinished() {
        GlidePlayer player = currentPlayer;
        // Releases only a player whose item was already cleared, for example by reset. A player
        // still holding an item stays current.
        if (player != null && player.getCurrentVideo() == null) {
            currentPlayer = null;
            player.release();
        }
        setVideoPlaying(false, null);
    }

    /**
     * Buffering samples of one played message, reported once when its playback stops. Values are
     * kept in ms and reported in seconds.
     */
    public static class FlixSdkPlayerStats {
        private final ArrayList<Long> bufferDurations = new ArrayList<>(5);
        private final ArrayList<Long> timeBetweenBuffers = new ArrayList<>(5);
        private final GlideMessage message;
        private final long recToPlayDelay;
        private long lastBufferEventTime = 0;

        public FlixSdkPlayerStats(GlideMessage message) {
            // The delay from recording is measured once, when the stats object is created, in ms.
            this.recToPlayDelay = SystemInfo.getServerTime() - message.getRecordedTime();
            this.message = message.copy();
        }

        public GlideMessage getMessage() {
            return message;
        }

        public void onBufferingStarted() {
            long now = System.currentTimeMillis();
            // A lastBufferEventTime of 0 means no buffering was seen yet, so the first start
            // records no gap.
            if (lastBufferEventTime != 0) {
                timeBetweenBuffers.add(now - lastBufferEventTime);
            }
            lastBufferEventTime = now;
        }

        public void onPlaybackIssue() {
            if (lastBufferEventTime != 0) {
                // Measured from the latest buffering start, which is not moved here, so gaps run
                // from start to start. For example, a start at 1000, an issue at 1400 and the next
                // start at 5000 record a duration of 400 and a gap of 4000.
                bufferDurations.add(System.currentTimeMillis() - lastBufferEventTime);
            }
        }

        /**
         * Nothing is reported when no buffering ended.
         */
        public void submit() {
            if (bufferDurations.isEmpty()) {
                return;
            }
            // The capacity of 12 matches the twelve entries put below.
            ArrayMap<String, Object> data = new ArrayMap<>(12);
            data.put("messageId", message.getMessageId());
            // Milliseconds become seconds, so 2500 ms is reported as 2.5.
            data.put("deltaRecToPlay", recToPlayDelay / 1000.0d);
            data.put("fwToken", message.getFwToken());
            BasicStatistics buffers = new BasicStatistics(bufferDurations);
            // With only one buffering start there are no gaps, so every timeBetweenBuffer value is
            // reported as 0.
            BasicStatistics gaps = new BasicStatistics(timeBetweenBuffers);
            data.put("bufferTimeMax", buffers.getMax() / 1000.0d);
            data.put("bufferTimeMin", buffers.getMin() / 1000.0d);
            data.put("bufferTimeAverage", buffers.getAverage() / 1000.0d);
            data.put("bufferTimeStdev", buffers.getStdev() / 1000.0d);
            // The count is passed through as is, without the seconds conversion.
            data.put("bufferTimeCount", buffers.getCount());
            data.put("timeBetweenBufferMax", gaps.getMax() / 1000.0d);
            data.put("timeBetweenBufferMin", gaps.getMin() / 1000.0d);
            data.put("timeBetweenBufferAverage", gaps.getAverage() / 1000.0d);
            data.put("timeBetweenBufferStdev", gaps.getStdev() / 1000.0d);
            GlideLogger.getInstance().logSdkEvent(GlideLoggerConsts.sdk_events.SDK_EVENTS_200000_BUFFERING, data);
        }
    }
}
