/*
 * Defines the abstract camera backend that CameraController drives. create() picks the concrete
 * backend, and each backend owns a dedicated handler thread for camera work. Results reach a
 * single CameraBackendListener through tasks posted to the main looper. Subclasses implement the
 * camera operations and call the protected notify methods. The listener must be set with
 * setListener before those calls, because each notify checks for it at call time and drops the
 * event when it is absent. Preview frames go to a CameraCallback, and focus results to a
 * FocusCallback.
 */
package renlario.client.camera;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import renlario.client.util.CameraSize;

import java.util.List;

/**
 * A camera API behind CameraController: CameraController2 (android.hardware.Camera) or
 * Camera2Controller (camera2). Camera work runs on the camera thread (cameraHandler); results go to
 * the listener on the main thread (mainHandler).
 */
public abstract class CameraBackend {

    /** Use the 50 Hz antibanding where the region asks for it. */
    static boolean antibandingEnabled = true;
    /** Take still pictures at the preview size instead of the chosen picture size. */
    static boolean usePreviewSizeForPictures = false;

    protected Context context;
    protected int cameraCount = 0;
    protected CameraBackendListener listener = null;
    /**
     * Each backend starts its own HandlerThread in the constructor, so every instance created adds
     * a thread; release() is the call that drops work still queued on it.
     */
    protected final Handler cameraHandler;
    /**
     * Bound to the main looper, so notifications run on the main thread whichever thread did the
     * camera work.
     */
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface CameraBackendListener {
        void onCameraListLoaded(Exception e, List<String> cameraIds);

        void onCameraOpened(Exception e);

        void onPreviewStarted(Exception e);

        void onCameraClosed(Exception e);

        void onCameraPictureTaken(Exception e, byte[] data, int width, int height);

        void onCameraColorEffect(Exception e);

        void onCameraFlashMode(Exception e);
    }

    /** Receives the preview frames. */
    public interface CameraCallback {
        /** The plane layout of the frames, before the first frame (camera2). */
        void onImageInfo(ImageInfo image);

        /**
         * Receives each preview frame's bytes, laid out as onImageInfo or getCameraInfo describe
         * where the backend reports a layout.
         */
        void onFrame(byte[] data);
    }

    public interface FocusCallback {
        void onFocusComplete(boolean success);
    }

    public enum FocusMode {
        CONTINUOUS_VIDEO, AUTO, EDOF, MACRO, VIDEO, PICTURE
    }

    /**
     * The thread is started before getLooper() is called, because only a started thread yields a
     * looper to build the handler on.
     */
    protected CameraBackend() {
        HandlerThread thread = new HandlerThread("CameraThread");
        thread.start();
        cameraHandler = new Handler(thread.getLooper());
    }

    /**
     * The camera2 backend where the device's cameras support it well enough, the Camera1 one
     * otherwise.
     */
    public static CameraBackend create(Context context) {
        if (CameraController.isCamera2Supported(context)) {
            return new Camera2Controller(context);
        }
        return new CameraController2(context);
    }

    public void setListener(CameraBackendListener listener) {
        this.listener = listener;
    }

    /** The plane layout of the frames; only camera2 reports one. */
    public ImageInfo getCameraInfo() {
        // The base default; a backend that knows its plane layout overrides this.
        return null;
    }

    protected void notifyCameraListLoaded(Exception e, List<String> cameraIds) {
        // The listener is checked when notifying, not when the posted task runs, so events raised
        // while no listener is set are dropped.
        if (listener != null) {
            mainHandler.post(new CameraListErrorTask(this, e, cameraIds));
        }
    }

    protected void notifyCameraOpened(Exception e) {
        if (listener != null) {
            mainHandler.post(new CameraOpenErrorTask(this, e));
        }
    }

    protected void notifyPreviewStarted(Exception e) {
        if (listener != null) {
            mainHandler.post(new PreviewStartErrorTask(this, e));
        }
    }

    protected void notifyPictureTaken(Exception e, byte[] data, int width, int height) {
        if (listener != null) {
            mainHandler.post(new PictureTakenTask(this, e, data, width, height));
        }
    }

    public abstract void loadCameraList();

    public abstract String getFrontCameraId();

    public abstract String getBackCameraId();

    public abstract boolean isFrontFacing(String cameraId);

    public abstract void openCamera(String cameraId, SurfaceTexture surfaceTexture, int previewWidth, int previewHeight,
                                    CameraSize pictureSize, int frameRate, int previewFormat, CameraParameters parameters);

    public abstract void startPreviewWithTexture(SurfaceTexture surfaceTexture);

    public abstract void closeCamera();

    /** Closes the camera and drops the camera work still queued. */
    public abstract void release();

    public abstract void setPreviewCallback(CameraCallback callback);

    public abstract List<CameraSize> getSupportedVideoSizes(String cameraId);

    public abstract List<CameraSize> getSupportedPictureSizes(String cameraId);

    public abstract List<Integer> getSupportedOutputFormats(String cameraId);

    public abstract List<String> getSupportedColorEffects(String cameraId);

    public abstract boolean isColorEffectsSupported(String cameraId);

    public abstract boolean isContinuousFlashSupported(String cameraId);

    public abstract boolean isDigitalZoomSupported(String cameraId);

    public abstract boolean isFocusOnTapSupported(String cameraId);

    public abstract boolean isVideoSnapshotSupported(String cameraId);

    public abstract float getMaxZoom(String cameraId);

    public abstract float getZoom();

    public abstract void setZoom(float ratio);

    /** Zooms to the maximum, or back to 1 when zoomed. */
    public abstract void doubleTapZoom();

    public abstract void focus(Rect focusArea, Rect meteringArea, FocusCallback callback);

    public abstract void startFlash();

    public abstract void stopFlash();

    public abstract boolean isFlashOn();

    /** 0 none, 1 mono, 2 negative, 3 solarize, 4 sepia, 5 posterize, 6 whiteboard, 7 blackboard, 8 aqua. */
    public abstract int getColorEffect();

    public abstract void setColorEffect(int colorEffect);

    public abstract boolean takePicture();

    /** Rotation of the preview on the display, -1 before a camera is open. */
    public abstract int getDisplayOrientation();

    /** The display's rotation in degrees. */
    public abstract int getDisplayRotation();
}
