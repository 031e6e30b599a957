/*
 * Drives a camera preview whose frames pass through a SurfaceConfigSink: the camera draws into the
 * sink's input SurfaceTexture, and the sink redraws frames into registered targets such as the
 * on-screen view and an encoder's input surface. createEncoder builds a VideoRecorder with its
 * frame listener and attaches it as a target; startMp4Recording does the same for a second
 * recorder using the dual quality settings. A camera switch sets stopRequested so both listeners
 * stop rendering until updateEncoderOrientation clears it. startPreview marks a restart pending,
 * and the camera texture is reattached once a surface is ready.
 */
package renlario.client;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import renlario.client.application.AppSettings;
import renlario.client.camera.CameraController;
import renlario.client.camera.CameraView;
import renlario.client.render.SurfaceConfigSink;

public class VideoRecordPreview extends CameraPreview implements SurfaceConfigSink.PreviewFrameListener {
    /**
     * Owns the camera input texture and the list of draw targets; released and nulled in destroy.
     */
    private SurfaceConfigSink nativeRecorder;

    /**
     * Read once here and read again in startPreview, so settings changed later apply only from
     * the next preview start.
     */
    private int videoWidth = AppSettings.getInstance().getVideoWidth();

    private int videoHeight = AppSettings.getInstance().getVideoHeight();

    /**
     * Frame listeners for the encoder target and the dual-quality target, kept so the same objects
     * can later be passed to removeTarget.
     */
    private SurfaceConfigSink.FrameListener encoderCallback = null;
    private SurfaceConfigSink.FrameListener previewCallback = null;

    /**
     * While true, both listeners' isReadyToRender return false, so no frames reach the encoders
     * during a camera switch.
     */
    private boolean stopRequested = false;

    /**
     * Set by startPreview and cleared when the camera texture is attached, either here or when a
     * surface becomes available.
     */
    private boolean restartPending = false;

    public VideoRecordPreview(Context context, CameraController camera, CameraPreviewListener listener) {
        super(context, camera, listener);

        // Only with Camera2 does the sink get a provider, which hands it the camera's max zoom
        // level through getRotation; otherwise it receives null.
        SurfaceConfigSink.RotationProvider zoomLevelSource = null;

        if (this.camera.isUsingCamera2()) {
            zoomLevelSource = new SurfaceConfigSink.RotationProvider() {
                @Override
                public int getRotation() {
                    return VideoRecordPreview.this.camera.getMaxZoomLevel();
                }
            };
        }

        nativeRecorder = new SurfaceConfigSink(zoomLevelSource,this);
        // Mirroring follows the current camera and is reapplied after switches and whenever the
        // input texture is requested.
        nativeRecorder.setMirrorEnabled(this.camera.isFrontCamera());
    }

    protected boolean hasSurfaceTexture() {
        // Ready only when the sink has also created its input texture, not just the base class's
        // texture.
        return super.hasSurfaceTexture() && nativeRecorder.getInputSurfaceTexture() != null;
    }

    @Override
    public void destroy() {
        super.destroy();

        if (nativeRecorder != null) {
            nativeRecorder.release();

            nativeRecorder = null;
        }
    }

    public int getCameraIndex() {
        return this.nativeRecorder.getSensorRotation();
    }

    public int getCameraRotation() {
        return videoWidth;
    }

    public void restartPendingRecording() {
        // Uses only the base check, unlike hasSurfaceTexture, so the sink's input texture is not
        // required here.
        if (restartPending && super.hasSurfaceTexture()) {
            restartPending = false;
            setCameraPreviewTexture();
        }
    }

    public void clearCameraCallback() {
        if (recorder != null) {
            // Removes only the latest listener objects; each assignment in createEncoder or
            // startMp4Recording replaces the previous reference.
            nativeRecorder.removeTarget(encoderCallback);
            nativeRecorder.removeTarget(previewCallback);
        }
    }

    public int getDisplayOrientation() {
        return videoHeight;
    }

    public void startMp4Recording() {
        if (recorder != null) {
            AppSettings.VideoQualityMode qualityMode = AppSettings.getInstance().getDualVideoQuality();

            // With no dual quality configured, no second recording is started.
            if (qualityMode == null) return;

            int finalfps = qualityMode.fps;

            // A non-positive frame rate falls back to 15 fps.
            if ((finalfps = qualityMode.fps) <= 0) {
                finalfps = 15;
            }

            AppSettings.getInstance();
            AppSettings.getInstance();
            // The mode's bitrate fills the argument that createEncoder fills with
            // getDualVideoQualities, and its rotation the orientation argument.
            int finaliFrameInt = qualityMode.bitrate;
            int finalorientation = qualityMode.rotation;
            VideoEncoder encoder = VideoEncoder.create(qualityMode.width, qualityMode.height, finalfps, 2130708361, 0, 66, 32, finaliFrameInt, finalorientation, null, null, null);
            // This is our custom Video Recorder
            final VideoRecorder videoRecorder = (VideoRecorder) this.recorder;
            // The encoder is handed to the recorder before any frames are targeted at its output
            // surface.
            videoRecorder.startEncoder(qualityMode.width, qualityMode.height, finalfps, finaliFrameInt, encoder);
            // Drains asynchronously on release and stamps each ready frame; pixel reads are
            // ignored for this target.
            previewCallback = new SurfaceConfigSink.FrameListener() {
                @Override
                public void onReleased() {
                    videoRecorder.drainAsync();
                }

                @Override
                public void onPixelsRead(byte[] frameData, int offset, int length) {
                }

                @Override
                public void onFrameReady() {
                    videoRecorder.recordFrameTimestamp();
                }

                // Frames are drawn only while no stop was requested and the recorder is recording
                @Override
                public boolean isReadyToRender() {
                    return !stopRequested && videoRecorder.isRecording();
                }
            };

            // Registered at the mode's own size, independent of the preview size.
            nativeRecorder.addTarget(qualityMode.width, qualityMode.height,
                    videoRecorder.getOutputSurface(), getInitialVideoOrientation(),
                    false, previewCallback);
        }
    }

    public boolean isOrientationReady() {
        return camera.isPreviewStarted();
    }

    // Starts drawing into the recorder's input surface, if it has one
    public void setCameraCallback() {
        if (recorder != null) {
            Surface encoderSurface = recorder.getInputSurface();

            if (encoderSurface != null) {
                // encoderCallback must already be set, which createEncoder ensures by building it
                // before calling this.
                nativeRecorder.addTarget(recorder.getDestWidth(), recorder.getDestHeight(), encoderSurface,
                        getInitialVideoOrientation(), false, encoderCallback);
            }
        }
    }

    // Stops drawing frames and hands the restart task to the camera
    public boolean requestPreviewRestart() {
        // Frames stop at once; rendering resumes only after updateEncoderOrientation clears the
        // flag.
        stopRequested = true;
        camera.switchCamera(new UpdateTask(this));

        return true;
    }

    public boolean isNativeRunning() {
        return nativeRecorder.isRunning();
    }

    public String getNativeStatus() {
        return nativeRecorder.getRendererName();
    }

    public void resetNative() {
        nativeRecorder.resetRenderer();
    }

    public byte[] getThumbnail() {
        if (recorder != null) {
            return ((VideoRecorder) recorder).getConfigPacket();
        }
        return null;
    }

    @Override
    protected void updateEncoderOrientation() {
        super.updateEncoderOrientation();

        // The mirror setting is read again because the switch may have changed between front and
        // back cameras.
        nativeRecorder.setMirrorEnabled(camera.isFrontCamera());

        stopRequested = false;
    }

    @Override
    public void onSurfaceAvailable(CameraView view) {
        // Nothing is attached until the sink has its input texture.
        if (nativeRecorder.getInputSurfaceTexture() != null) {
            // a restart is pending
            if (restartPending) {
                restartPending = false;
                setCameraPreviewTexture();
            }
            // otherwise draw to the view's surface
            else {
                nativeRecorder.addTarget(view.getWidth(), view.getHeight(), view.getSurfaceTexture(),
                        -1, true, null);
            }
        }
    }

    protected SurfaceTexture getInputSurfaceTexture(CameraView view) {
        Log.d("renlario.client.f", new StringBuilder(64)
                .append("getInputSurfaceTexture: ")
                .append(camera.getPreviewWidth())
                .append('x')
                .append(camera.getPreviewHeight())
                .toString());

        // Prepares the sink for the camera's preview size before handing its texture to the
        // camera, so the camera draws into the sink rather than into the view; the view is then
        // registered again as a target at its own size.
        nativeRecorder.setMirrorEnabled(camera.isFrontCamera());
        nativeRecorder.setOutputSize(camera.getPreviewWidth(), camera.getPreviewHeight());

        SurfaceTexture surfaceTexture = nativeRecorder.getInputSurfaceTexture();

        surfaceTexture.setDefaultBufferSize(camera.getPreviewWidth(), camera.getPreviewHeight());

        onSurfaceSizeChanged(view, view.getWidth(), view.getHeight());

        return surfaceTexture;
    }

    @TargetApi(21)
    protected void createEncoder(int initialOrientation) throws Exception {
        if (recorder == null) {
            int finalfps;
            // Frame rate from settings, falling back to 15 when not positive.
            if (AppSettings.getInstance().getVideoFps() <= 0) {
                finalfps = 15;
            } else {
                finalfps = AppSettings.getInstance().getVideoFps();
            }

            AppSettings.getInstance();

            int finaliFrameInt;
            AppSettings.getInstance();

            finaliFrameInt = AppSettings.getInstance().getDualVideoQualities();

            VideoEncoder videoEncoder;
            // A failure here is reported only while the first-recording state is Unknown, after
            // which that state is marked failed; the exception is rethrown in every case.
            try {
                videoEncoder = VideoEncoder.create(videoWidth, videoHeight, finalfps, 2130708361, 0, 66, 32, finaliFrameInt, initialOrientation, null, null, null);
            } catch (IllegalStateException isexc) {
                if (AppSettings.getInstance().getFirstRecordingState().equals(AppSettings.FirstRecordingState.Unknown)) {
                    RenlarioSDK.getInstance().reportIssue("prepareNativeVideoRecorder - uncaught IllegalStateException on createVideoEncoder - fallbackToOldPreview",
                            new StringBuilder().append("Stack Trace: ")
                                    .append(Log.getStackTraceString(isexc)).toString(),
                            true);
                    AppSettings.getInstance().checkFirstRecordingFailed();
                }
                throw isexc;
            }

            final String fqMode = camera.getVideoQualityMode();

            // A null encoder marks this quality mode as blocked for hardware encoding before
            // failing.
            if (videoEncoder == null) {
                // add this device to the list of blocked devices
                AppSettings.getInstance().addHardwareEncBlockedDevice(fqMode);
                throw new IllegalStateException("No hardware video encoder available for " + fqMode);
            }

            // The config packet is computed against the sink before the recorder exists;
            // getThumbnail later returns the recorder's config packet.
            videoEncoder.calculateConfigPacket(nativeRecorder);

            final VideoRecorder newRecorder = new VideoRecorder(fqMode, videoWidth, videoHeight, videoEncoder, finalfps,
                            true, initialOrientation, getInitialVideoOrientation(),
                            listenerRef != null ? listenerRef.get() : null);

            encoderCallback = new SurfaceConfigSink.FrameListener() {
                @Override
                public void onReleased() {
                    newRecorder.drainVideoEncoder();
                }

                @Override
                public void onPixelsRead(byte[] frameData, int offset, int length) {
                    // Freeze frames are forwarded with the recorder's destination size, only while
                    // a listener is still available.
                    if (listenerRef != null) {
                        CameraPreviewListener fListener = listenerRef.get();

                        if (fListener != null) {
                            fListener.onFreezeFrameReceived(frameData, newRecorder.getDestWidth(), newRecorder.getDestHeight());
                        }
                    }
                }

                @Override
                public void onFrameReady() {
                    newRecorder.refreshClipTime();

                    // Requests a single freeze frame per wait: waitingForCamera is cleared right
                    // after asking the sink.
                    if (waitingForCamera && camera.canSnapshotDuringVideo()) {
                        nativeRecorder.requestFreezeFrame(encoderCallback);
                        waitingForCamera = false;
                    }
                }

                // Frames are drawn only while no stop was requested and the recorder is rendering
                @Override
                public boolean isReadyToRender() {
                    return !stopRequested && newRecorder.isRendering();
                }
            };

            // recorder and encoderCallback are both set before setCameraCallback, which reads
            // both.
            recorder = newRecorder;

            setCameraCallback();
        }
    }

    public void setOutputFile(String filePath) {
        nativeRecorder.setOutputFile(filePath);
    }

    public void onSurfaceSizeChanged(CameraView view, int width, int height) {
        // Removes the view's texture first so a resize does not leave it registered twice, then
        // adds it again at the new size.
        nativeRecorder.removeTarget(view.getSurfaceTexture());

        SurfaceTexture surfaceTexture = view.getSurfaceTexture();

        surfaceTexture.setDefaultBufferSize(width, height);

        nativeRecorder.addTarget(width, height, surfaceTexture, -1, true, null);
    }

    public void onSurfaceDestroyed(CameraView view) {
        nativeRecorder.removeTarget(view.getSurfaceTexture());
    }

    public void startPreview(String newBucket) {
        super.startPreview(newBucket);

        // Dimensions are refreshed after the base start, and the pending flag lets the next
        // available surface or restartPendingRecording reattach the camera texture.
        videoWidth = AppSettings.getInstance().getVideoWidth();
        videoHeight = AppSettings.getInstance().getVideoHeight();

        restartPending = true;
    }
}
