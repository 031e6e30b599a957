/*
 * Manages two encoders for clip recording. Packets from videoEncoder, fed through inputSurface,
 * are drained synchronously into the current MediaClip. An optional mp4Encoder, fed through
 * outputSurface, is drained on its own HandlerThread. canRecord decides from PlaybackFlags whether
 * frames count. recordFrameTimestamp throttles clip times to the frame interval and queues them,
 * and drainMp4Encoder gives each new encoder frame the next queued time. releaseEncoder is refused
 * while running and deferred while rendering, in which case drainVideoEncoder or refreshClipTime
 * finishes it later.
 */
package renlario.client;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import renlario.client.application.MediaClip;
import renlario.client.application.RecordingManager;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VideoRecorder extends VideoRecorder2 {
    private static final String TAG = VideoRecorder.class.getName();

    private VideoEncoder videoEncoder;
    private Surface inputSurface;
    /**
     * Set by canRecord; switches drain timeouts from 4 s to 0.5 s.
     */
    private boolean isStarted = false;

    /**
     * While set, releaseEncoder only sets destroyPending.
     */
    private boolean rendering = false;
    private double currentTimestamp = -1;
    private volatile boolean destroyPending = false;

    private byte[] configPacket = null;

    private Surface outputSurface;
    private VideoEncoder mp4Encoder;
    private boolean notRecording = true;
    private HandlerThread renderThread;
    private Handler handler;
    /**
     * Clip times from recordFrameTimestamp, consumed in order by drainMp4Encoder.
     */
    private ConcurrentLinkedQueue<Double> timestamps = new ConcurrentLinkedQueue<Double>();
    /**
     * 1000 divided by the rate given to startEncoder; while it is 0, every positive timestamp is
     * admitted.
     */
    private double frameIntervalMs = 0;
    private int frameCount = 0;
    private double lastTimestamp = 0;

    // variables for mp4 encoding
    private int width = 0;
    private int height = 0;
    private int frameRate = 0;
    private int bitrate = 0;

    /**
     * Takes the input surface at once, so the encoder must be configured and not yet started.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public VideoRecorder(String name, int encodedWidth, int encodedHeight, VideoEncoder encoder, int bitRate, boolean limitOneAVC, int avcProfile, int avcLevel, CameraPreviewListener cameraPreviewListener) throws Exception {
        super(name,encodedWidth, encodedHeight, encodedWidth, encodedHeight,
                bitRate, limitOneAVC, 35, 2, avcProfile, avcLevel, cameraPreviewListener);
        videoEncoder = encoder;
        inputSurface = encoder.getInputSurface();
    }

    /**
     * Returns false unless isFileVersionError is set. Otherwise it sets end-of-stream and
     * isStarted, then requires in-progress, bufferedSeconds above 0, a broken session, a running
     * recorder and a videoEncoder.
     */
    private boolean canRecord() {
        if(!PlaybackFlags.instance.isFileVersionError()){
            return false;
        }else if(!isStarted || !PlaybackFlags.instance.isEndOfStream()) {
            PlaybackFlags.instance.setEndOfStream(true);
            isStarted = true;
        }

        if(PlaybackFlags.instance.isInProgress() && !(PlaybackFlags.instance.bufferedSeconds <= 0) &&
                PlaybackFlags.instance.isBrokenSession() && isRunning() && videoEncoder != null) {
            return true;
        }

        return false;
    }

    public byte[] getConfigPacket() {
        if (videoEncoder != null) {
            return videoEncoder.getConfigPacket();
        }
        return null;
    }

    /**
     * Latches rendering and the clip time for the next drainVideoEncoder; without a positive clip
     * time, rendering is cleared and any deferred release runs here.
     */
    public void refreshClipTime() {
        rendering = canRecord();
        if(rendering) {
            MediaClip clip = RecordingManager.getInstance().currentClip;
            double clipTime = clip != null && clip.nativeClip != null ? clip.nativeClip.getRecordingTimestamp() : -1;
            if(clipTime > 0) {
                currentTimestamp = clipTime;
            } else {
                rendering = false;
                if (destroyPending) {
                    destroyPending = false;
                    releaseEncoder();
                }
            }
        }
    }

    @Override
    public Surface getInputSurface() {
        return inputSurface;
    }

    /**
     * Running is cleared first so releaseEncoder is not refused. Dropping the handler before
     * quitting stops drainAsync from posting, and the join lets queued drains finish before the
     * encoders are destroyed.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void stop() {
        setRunning(false);
        PlaybackFlags.instance.setEndOfStream(false);
        PlaybackFlags.instance.setFileVersionError(false);
        PlaybackFlags.instance.finishInProgress();

        if (renderThread != null) {
            handler = null;
            renderThread.quitSafely();
            try {
                renderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            renderThread = null;
        }

        releaseEncoder();
    }

    /**
     * The -1 arguments mean there is no previous encoder timestamp or clip time yet.
     */
    public void drainAsync() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    drainMp4Encoder(-1, -1);
                }
            });
        }
    }

    public void recordFrameTimestamp() {
        // refresh
        notRecording = !canRecord();
        if (notRecording) {
            return;
        }

        // get timestamp
        MediaClip clip = RecordingManager.getInstance().currentClip;
        double ts = (clip != null && clip.nativeClip != null) ? clip.nativeClip.getRecordingTimestamp() : -1;

        // Keeps times increasing: at 30 fps, with last 100 and ts 100, the value becomes 116.67.
        if (ts <= lastTimestamp) {
            ts = lastTimestamp + frameIntervalMs / 2;
        }

        // record if the average interval reaches frameIntervalMs
        double clipFrameRate = 0;
        // Admits a frame only if the average spacing since 0 is at least one interval: after 30
        // frames, ts 1000 gives 33.33 and passes, while ts 990 gives 33.0 and is dropped. The
        // frameCount check avoids dividing by zero.
        if (frameCount == 0 ||  ts / frameCount >= frameIntervalMs) {
            frameCount++;
            clipFrameRate = ts;
            lastTimestamp = ts;
        }

        if (clipFrameRate > 0) {
            // queue it for the mp4 encoder output
            timestamps.add(clipFrameRate);
        }
        else {
            notRecording = true;
        }
    }

    /**
     * If startEncoder already ran, mp4Encoder is started on the render thread; otherwise
     * startEncoder starts it when isRunning is true.
     */
    @Override
    public synchronized void start() {
        setRunning(true);
        resetState();

        videoEncoder.codec.start();
        if(handler != null) {
            if(mp4Encoder != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mp4Encoder.codec.start();
                    }
                });
            }
        }
    }

    public boolean isRecording(){
        return !notRecording;
    }

    public synchronized void drainVideoEncoder() {
        if(videoEncoder == null){
            Log.e(TAG, "onFVMFrameRendered: fvm encoder does not exist");
        }else {
            // Ten slots match the batch size at which pullEncodedData keeps a buffer pending.
            ByteBuffer[] outputBuffers = new ByteBuffer[10];
            int[] bufferOffsets = new int[10];
            int[] bufferSizes = new int[10];
            long[] timestamps = new long[10];
            double[] clipTimes = new double[10];
            boolean[] keyFrames = new boolean[10];
            boolean[] endOfFrames = new boolean[10];
            int encodeCount = videoEncoder.pullEncodedData(outputBuffers, bufferOffsets, bufferSizes, timestamps, keyFrames, endOfFrames, isStarted ? 500000 : 4000000);
            if (!isStarted && encodeCount <= 0) {
                Log.e(TAG, "No video received for 4 seconds!");
                if (listener.get() != null) {
                    listener.get().onVideoTimeout();
                }
            } else if (encodeCount <= 0) {
                Log.e(TAG, "onFVMFrameRendered: encoded data missing for frame at TS:" + currentTimestamp);
            } else {
                // Every packet gets the clip time latched by refreshClipTime, stopping at the
                // first non-positive encoder timestamp.
                for (int i = 0; i < encodeCount; i++) {
                    if (timestamps[i] <= 0)
                        break;
                    clipTimes[i] = currentTimestamp;     //The correct index. timestamp is a video stream specific number
                }

                RecordingManager recordingManager = RecordingManager.getInstance();
                synchronized (recordingManager) {
                    MediaClip currentClip = recordingManager.currentClip;
                    if (currentClip != null) {
                        currentClip.onEncodedVideoDataArrived(encodeCount, outputBuffers, bufferOffsets, bufferSizes, clipTimes, keyFrames, endOfFrames);
                        recordingManager.markActive(recordingManager.currentClip);
                    }
                }

                // Buffers are released only after the clip has consumed them; the recursion picks
                // up a pending buffer left by a full batch.
                videoEncoder.releaseOutputBuffers();
                //Need to double check, after release samples more could be available here
                if (videoEncoder.hasPendingBuffers()) {
                    drainVideoEncoder();
                }
            }
        }

        // Ends the rendering window, so a release requested during the drain runs now.
        rendering = false;

        if (destroyPending) {
            destroyPending = false;
            releaseEncoder();
        }
    }

    public Surface getOutputSurface()
    {
        return outputSurface;
    }

    public boolean isRendering() {
        return rendering;
    }

    @Override
    public String getCodecName()
    {
        return videoEncoder != null && videoEncoder.codec != null ? videoEncoder.codec.getName() : "not-available";
    }

    /**
     * Keeps the size and rates for addVideoFrame and takes the input surface before any start. At
     * 30 fps, frameIntervalMs is 33.33.
     */
    @TargetApi(18)
    public void startEncoder(int encodedWidth, int encodedHeight, int encodedRate, int bitRate, VideoEncoder videoEncoder)
    {
        width = encodedWidth;
        height = encodedHeight;
        frameRate = encodedRate;
        bitrate = bitRate;
        mp4Encoder = videoEncoder;

        outputSurface = mp4Encoder.getInputSurface();

        renderThread = new HandlerThread("MP4RecordingThread");
        renderThread.start();
        handler = new Handler(renderThread.getLooper());

        frameIntervalMs = (double) 1000 / encodedRate;

        if(isRunning()) {
            mp4Encoder.codec.start();
        }
    }

    /**
     * Once running is false and rendering is clear, the superclass release runs, and both encoders
     * are destroyed with their surfaces cleared.
     */
    @Override
    public synchronized void releaseEncoder() {
        if(isRunning()){
            Log.e(TAG, "destroyEncoder: cannot destroy encoder when VideoRecorder is running");
            return;
        }
        else if (rendering){
            destroyPending = true;
            return;
        }

        super.releaseEncoder();

        if (videoEncoder != null){
            videoEncoder.destroy();
            videoEncoder = null;
            inputSurface = null;
        }

        if(mp4Encoder != null){
            mp4Encoder.destroy();
            mp4Encoder = null;
            outputSurface = null;
        }
    }

    /**
     * Runs on the render thread. timestamp and ts carry state across the recursion, so a frame
     * split over two batches keeps one clip time.
     */
    private void drainMp4Encoder(long timestamp, double ts)
    {
        if(mp4Encoder == null){
            Log.e(TAG, "_onMP4FrameRendered: mMP4VideoEncoder does not exist");
        }
        else{
            timestamp = (timestamp <= 0 ? -1 : timestamp);
            ts = (ts > 0 ? ts : -1);
            ByteBuffer[] outputBuffers = new ByteBuffer[10];
            int[] bufferOffsets = new int[10];
            int[] bufferSizes = new int[10];
            long[] timestamps = new long[10];
            double[] clipTimes = new double[10];
            boolean[] keyFrames = new boolean[10];
            boolean[] endOfFrames = new boolean[10];
            int encodeCount = mp4Encoder.pullEncodedData(outputBuffers, bufferOffsets, bufferSizes, timestamps, keyFrames, endOfFrames, isStarted ? 500000 : 4000000);
            if(encodeCount <= 0){
                Log.e(TAG, "onMP4FrameRendered: mp4 pull encoded data timeout");
            } else {
                for (int i = 0; i < encodeCount; i++) {
                    if (timestamps[i] <= 0)
                        break;

                    // A new encoder time takes the next queued clip time, and repeats reuse it:
                    // encoder times 5000, 5000 and 38000 with a queue of 100 and 133 give 100, 100
                    // and 133.
                    if (timestamps[i] != timestamp && !this.timestamps.isEmpty()) {
                        timestamp = timestamps[i];
                        ts = this.timestamps.poll();
                        clipTimes[i] = ts;     //The correct index. timestamp is a video stream specific number
                    } else {
                        clipTimes[i] = ts;     //The correct index. timestamp is a video stream specific number
                    }
                }

                // The first drain reports the stream parameters and SPS/PPS to RecordingManager
                // once; later drains only refresh the local copy.
                if (configPacket == null) {
                    configPacket = mp4Encoder.getConfigPacket();
                    RecordingManager.getInstance().addVideoFrame(width, height, frameRate, bitrate, configPacket, configPacket.length);
                } else {
                    configPacket = mp4Encoder.getConfigPacket();
                }

                RecordingManager recordingManager = RecordingManager.getInstance();
                synchronized (recordingManager) {
                    MediaClip currentClip = recordingManager.currentClip;
                    if (currentClip != null) {
                        currentClip.nativeClip.addMp4Frames(encodeCount, outputBuffers, bufferOffsets, bufferSizes, clipTimes, keyFrames, endOfFrames);
                        recordingManager.markActive(recordingManager.currentClip);
                    }
                }
                //Need to double check, after release samples more could be available here
                mp4Encoder.releaseOutputBuffers();
                if (mp4Encoder.hasPendingBuffers()) {
                    drainMp4Encoder(timestamp, ts);
                }
            }
        }
    }
}
