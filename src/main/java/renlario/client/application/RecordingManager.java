/*
 * Tracks the single clip being recorded, feeds it picture packets and video frames, and reports
 * its lifecycle to RenlarioSDK and AnalyticsManager. startNewClip builds a clip from a snapshot of
 * the session state but does not make it current; the caller assigns currentClip. The clip becomes
 * recording on its first picture (through markActive), and stopRecordCurrentClip ends it, builds
 * its details, and clears currentClip and recording. For PICTURES sessions, a timer on the main
 * looper is armed by restartAutoStop and pushed back by each new picture.
 */
package renlario.client.application;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.ArrayMap;

import renlario.client.RenlarioSDK;
import renlario.client.protocol.packets.DataPacket;
import renlario.client.protocol.packets.ExtendedHeaderPacket;
import renlario.client.protocol.packets.Packet;
import renlario.client.protocol.responsecontainers.ResponseObject_ClipDetails;

public class RecordingManager {
    /**
     * Public and set by callers. markActive only accepts this exact instance, and
     * stopRecordCurrentClip resets it to null.
     */
    public MediaClip currentClip;

    private static RecordingManager instance;
    /**
     * Becomes true only through markActive and returns to false only in stopRecordCurrentClip.
     */
    private boolean recording = false;
    public SessionState session = new SessionState();
    /**
     * Fixed source id stamped on every picture DataPacket. It is separate from the ssrc argument
     * that addVideoFrame passes through.
     */
    private final int ssrc = 305419896;

    private long lastStartTime = 0;
    /**
     * Pre-incremented in startNewClip, so from 0 the first clip gets index 1. setClipCounter can
     * restore a saved value.
     */
    private long clipCounter = 0;

    private final String TAG = RecordingManager.class.getSimpleName();

    private Handler handler = null;
    /**
     * Set only when restartAutoStop posts the timer, so addPictureBinaryRTPPacket re-posts it only
     * for armed PICTURES clips.
     */
    private boolean timerArmed = false;

    /**
     * Fires maxDuration seconds after the last arm. It only notifies analytics with status 121 for
     * a recording PICTURES clip and does not stop the clip itself.
     */
    private Runnable autoStopTask = new Runnable() {
        @Override
        public void run() {
            if (recording) {
                if (currentClip == null || currentClip.getSessionType() == null) {
                    return;
                }

                if (currentClip.getSessionType().equals(RenlarioSDK.SessionType.PICTURES)) {
                    AnalyticsManager.getInstance().notifyClipUpdate(currentClip, 121);
                }
            }
        }
    };

    public long getClipCounter() {
        return clipCounter;
    }

    private RecordingManager() {
        AppSettings.getMagicNumber();
        // Bound to the main looper, so autoStopTask runs on the main thread whichever thread arms
        // it.
        handler = new Handler(Looper.getMainLooper());
    }

    public void markActive(MediaClip mediaClip) {
        // Requires a clip that is not stopped and is the current clip. Repeated calls after the
        // first change nothing.
        if (mediaClip != null && !mediaClip.stopped.get() && mediaClip == currentClip && !recording) {
            recording = true;
        }
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Cancels any pending timer and restamps the current clip (end 0). It re-arms only for
     * PICTURES, e.g. a maxDuration of 30 gives 30000 ms.
     */
    public void restartAutoStop() {
        lastStartTime = System.currentTimeMillis();
        handler.removeCallbacks(autoStopTask);
        timerArmed = false;

        if (currentClip != null) {
            currentClip.setTimestamps(lastStartTime, 0);

            if (currentClip.getSessionType() != null
                    && currentClip.getSessionType().equals(RenlarioSDK.SessionType.PICTURES)) {
                long millis = currentClip.getMaxDuration() * 1000L; // ms
                handler.postDelayed(autoStopTask, millis);
                timerArmed = true;
            }
        }
    }

    /**
     * Lazy singleton. It is synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized RecordingManager getInstance() {
        if (instance == null) instance = new RecordingManager();
        return instance;
    }

    public MediaClip startNewClip(
            RenlarioSDK.SessionType sessionType, RenlarioSDK.SessionSubType sessionSubType,
            int role,
            boolean enableAudio, RenlarioSDK.EFlixRecordingDTKFMode mediaRecordingMode) {

        // One snapshot supplies both the clip's uuid and the state applied to it, so the two
        // always match.
        SessionState savedState = session.takeSnapshot();

        MediaClip clip = MediaClip.createWithLimits(
                savedState.getSessionUuid(),
                mediaRecordingMode,
                null,
                sessionType, sessionSubType, role, enableAudio);

        if (clip != null) {
            savedState.applyTo(clip);
        } else {
            Log.e(TAG, "startNewClip() - FAILED to create new MediaClip! ");
            // The failure event takes SID/UUID from currentClip, which is unrelated here, so both
            // are overwritten with the snapshot values below.
            ArrayMap<String, String> params =
                    getInstance().buildEventParams(305004, "We failed to generate new MediaClip");
            params.put("SID", savedState.getNextSessionId());
            params.put("UUID", savedState.getSessionUuid());
            RenlarioSDK.getInstance().reportEvent(params);
            // On failure the counter is not incremented, so indexes stay contiguous.
            return null;
        }

        clip.clipIndex = ++clipCounter;
        return clip;
    }

    public ResponseObject_ClipDetails stopRecordCurrentClip(byte reason) {
        // Cancelled before anything else so autoStopTask cannot fire for a clip that is being
        // stopped.
        handler.removeCallbacks(autoStopTask);
        timerArmed = false;

        if (currentClip == null) {
            Log.w(TAG, "stopRecordCurrentClip() - mRecordingClip is null - can't do much with it - right?");
            return null;
        } else {
            // The end event is sent only when requestStop returns false.
            if (!currentClip.requestStop(reason)) {
                sendClipEndEvent(currentClip, reason);
            }
        }

        // Moves the state from Unknown to FirstRecordingSucceeded only for non-empty VIDEO or
        // VIDEOONLY clips.
        if (AppSettings.getInstance().getFirstRecordingState().equals(AppSettings.FirstRecordingState.Unknown) &&
                !currentClip.isClipDataEmpty() && (
                currentClip.getSessionType().equals(RenlarioSDK.SessionType.VIDEO) ||
                        currentClip.getSessionType().equals(RenlarioSDK.SessionType.VIDEOONLY)
        )) {
            AppSettings.getInstance().setFirstRecordingState(
                    AppSettings.FirstRecordingState.FirstRecordingSucceeded);
        }

        // Captured while currentClip is still set, since it is cleared before returning.
        ResponseObject_ClipDetails clipDetails = currentClip.toClipDetails();

        if (AnalyticsManager.getInstance().getQueueSize() > 1) {
            // && binds tighter than ||, so the last term needs both a pending clip and a pending
            // size of 0. Any single true term starts the next upload.
            if (!RenlarioSDK.getInstance().isNetworkConnected() ||
                    !currentClip.isComplete() ||
                    TextUtils.isEmpty(currentClip.sessionID) ||
                    RenlarioSDK.getInstance().hasPendingClip(currentClip.getUid()) &&
                            RenlarioSDK.getInstance().getPendingClipSize(currentClip.getUid()) == 0
            ) {
                AnalyticsManager.getInstance().startNextUpload(true);
            }
        }

        if (currentClip != null && currentClip.nativeClip != null) {
            currentClip.nativeClip.finish();
        }
        // Built before currentClip is cleared, so the event carries the stopping clip's SID and
        // UUID.
        RenlarioSDK.getInstance().reportEvent(buildEventParams(301002, null));

        currentClip = null;
        recording = false;

        return clipDetails;
    }

    public synchronized void addPictureBinaryRTPPacket(MediaClip clip, byte[] buffer) {
        if (clip == null) {
            Log.e(TAG, "addPictureBinaryRTPPacket() - got null MediaClip Obj - Picture not added!");
            return;
        }

        // createdAt 0 means no start time, so no duration can be derived and the picture is
        // dropped.
        if (clip.createdAt == 0) {
            Log.e(TAG, "addPictureBinaryRTPPacket() - No sessionStartTime?! Picture not added!");
            return;
        }

        int sessionDuration = (int) (System.currentTimeMillis() - clip.createdAt);
        // Uses the picture count before the increment as the sequence number (the third picture
        // gets 2) and milliseconds since createdAt, truncated to int, as the time.
        Packet p = DataPacket.create((byte) 2, clip.numberOfPictures, sessionDuration, ssrc, true);

        clip.numberOfPictures++;

        ((DataPacket) p).fill(buffer, 0, buffer.length);

        clip.handlePacket(p, false);

        // The first picture of the current clip switches recording on.
        markActive(clip);

        // Re-posting moves the deadline to maxDuration seconds after this latest picture.
        if (timerArmed) {
            handler.removeCallbacks(autoStopTask);
            handler.postDelayed(autoStopTask, clip.getMaxDuration() * 1000L);
        }
    }

    public synchronized void sendClipEndEvent(MediaClip clip, byte reason) {
        if (clip != null) {
            // Extended header (type)
            ExtendedHeaderPacket p = (ExtendedHeaderPacket) ExtendedHeaderPacket.create((byte) -1, reason);
            clip.handlePacket(p, true);
            clip.lastUpdated = System.currentTimeMillis();
            clip.saveMetaData(true);
            // Only a clip with no data has its details sent straight away and is removed from the
            // analytics queue.
            if (clip.isClipDataEmpty()) {
                RenlarioSDK.getInstance().notifyClipDetails(clip.toClipDetails());

                AnalyticsManager.getInstance().removeClip(clip);
            }
        }
    }

    public void setClipCounter(long clipCounter) {
        this.clipCounter = clipCounter;
    }

    public void notifyClipFinished(MediaClip clip) {
        RenlarioSDK.getInstance().onClipFinished(clip.getUid());
    }

    /**
     * The clip passed its maximum duration: the host is told (117) and may stop recording.
     */
    public void notifyLimitReached() {
        // Read once into a local so the null check and getUid see the same clip.
        MediaClip clip = currentClip;
        RenlarioSDK.getInstance().notifyClipStatus(117, clip != null ? clip.getUid() : null);
    }

    /**
     * The clip writer found the clip's data corrupt: it is reported and the clip is finished.
     */
    public void reportCorruptClip(MediaClip clip) {
        Log.e(TAG, "reportCorruptClip() - " + clip.getUid());
        RenlarioSDK.getInstance().reportEvent(buildEventParams(305002, "CorruptData"));
        notifyClipFinished(clip);
    }

    /**
     * SID/UUID come from currentClip, or "UNKNOWN" when there is none. For example (301002, null)
     * with no clip gives {action=301002, SID=UNKNOWN, UUID=UNKNOWN}.
     */
    public ArrayMap<String, String> buildEventParams(int action, String cause) {
        ArrayMap<String, String> map = new ArrayMap<String, String>();

        map.put("action", String.valueOf(action));

        String title = "UNKNOWN", uuid = "UNKNOWN";

        if (currentClip != null) {
            title = currentClip.sessionID;
            uuid = currentClip.getUid();
        }

        map.put("SID", title);
        map.put("UUID", uuid);

        switch (action) {
            // CAUSE is added only for actions 305000 to 305004 and only when a cause is given.
            case 305000:
            case 305001:
            case 305002:
            case 305003:
            case 305004:
                // Set the cause when actions match required filter
                if (cause != null)
                    map.put("CAUSE", cause);
        }

        return map;
    }

    /**
     * Needs currentClip and its nativeClip to be set. Frames go to storagePath + folder + uid +
     * ".mp4", with the limit in milliseconds.
     */
    public boolean addVideoFrame(int ssrc, int data_type, int pts, int dts, byte[] buffer, int offset) {
        return currentClip.nativeClip.writeFrame(
                new StringBuilder(AppSettings.storagePath)
                        .append(currentClip.getFolderPath())
                        .append(currentClip.getUid())
                        .append(".mp4")
                        .toString(),
                currentClip.getMaxDuration() * 1000L, ssrc, data_type, pts, dts,
                buffer, offset);
    }
}
