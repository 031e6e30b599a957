/*
 * Drives a camera through the android.hardware.Camera API. It discovers cameras and caches their
 * capabilities in SharedPreferences, then opens one with the requested preview, picture and
 * frame-rate setup. Once a camera is open it serves preview frames, focus, zoom, flash, colour
 * effects and still pictures. Nearly every operation is posted as a Runnable to cameraHandler, so
 * camera calls run one at a time in queue order, and results and errors go back through the notify
 * methods or tasks posted to mainHandler. loadCameraList must have filled cameraList before
 * openCamera or any per-id query runs, and openCamera must come before preview, focus and zoom
 * calls, which only log or do nothing when no camera is open.
 */
package renlario.client.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.util.Pair;
import android.view.WindowManager;

import renlario.client.application.AppSettings;
import renlario.client.application.Utils;
import renlario.client.util.CameraSize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds at most one open Camera in the camera field; every path that frees it goes through
 * releaseCamera, which also resets the per-session state.
 */
public class CameraController2 extends CameraBackend {

    /**
     * Null whenever no camera is open; set only by openCamera's task and cleared by releaseCamera,
     * yet read directly on the caller's thread by getZoom, takePicture and
     * isVideoSnapshotSupported.
     */
    Camera camera;
    /**
     * One-entry area list reused for every tap: focus overwrites the rect of element 0 in place
     * and passes the same list to setFocusAreas, so the weight stays 1.
     */
    private List<Camera.Area> focusAreas = new ArrayList<>(Arrays.asList(new Camera.Area(new Rect(), 1)));
    /**
     * Same one-entry reuse as focusAreas, handed to setMeteringAreas.
     */
    private List<Camera.Area> meteringAreas = new ArrayList<>(Arrays.asList(new Camera.Area(new Rect(), 1)));
    /**
     * Facing of the open camera as its descriptor reports it; 1 is treated as front and 0 as back,
     * and the value selects the mirrored orientation formula and the zoom limit.
     */
    int cameraFacing;
    /**
     * Screen rotation in degrees (0, 90, 180 or 270) recorded by setCameraDisplayOrientation and
     * returned by getDisplayRotation.
     */
    private int displayDegrees;
    /**
     * Null until saveCameraList runs; every per-id lookup walks it, so queries made before loading
     * throw NullPointerException.
     */
    private List<CameraCapabilities> cameraList = null;
    /**
     * -1 means no orientation has been computed for the current session; releaseCamera restores
     * it.
     */
    private int displayOrientation = -1;
    /**
     * Volatile because release sets it from the caller's thread while the zoom loops poll it to
     * stop early; nothing in this class sets it back to false.
     */
    volatile boolean closing = false;
    /**
     * True once startPreview has run for the open camera; it keeps startPreviewWithTexture from
     * restarting preview when only the texture changes.
     */
    private boolean previewStarted = false;
    /**
     * Camera colour-effect string; setColorEffect writes it even with no camera open, so the
     * choice is applied by applyParameters on the next open.
     */
    private String colorEffect = "none";
    /**
     * isFlashOn treats any value other than off as on; releaseCamera resets it to off.
     */
    String flashMode = "off";
    /**
     * Byte arrays lent to the camera for buffered preview frames; sized and refilled by
     * setPreviewCallback and emptied by clearPreviewBuffers.
     */
    public ArrayList<byte[]> previewBuffers = new ArrayList<>();
    /**
     * Desired frame count per counting window; zero or below disables exposure steering, and only
     * the exposure-compensation-mode branch of applyParameters sets it.
     */
    private int exposureTarget = -1;
    // steps the exposure compensation towards the configured target once per counting window
    private Utils.RateCounter exposureCallback = new Utils.RateCounter() {
        @Override
        public void onWindowRollover() {
            // With no target configured the compensation is left untouched.
            if (CameraController2.this.exposureTarget <= 0) {
                return;
            }
            Camera.Parameters p = CameraController2.this.camera.getParameters();
            int lastCount = getLastCount();
            // Fewer frames than the target lowers compensation by one step, floored at the
            // camera's minimum; more frames raise it by one but never above 0. Example: target 30,
            // last count 24 and compensation 0 give -1, and a later count of 33 brings it back to
            // 0.
            if (lastCount < CameraController2.this.exposureTarget) {
                p.setExposureCompensation(Math.max(p.getExposureCompensation() - 1, p.getMinExposureCompensation()));
            } else if (lastCount > CameraController2.this.exposureTarget) {
                p.setExposureCompensation(Math.min(p.getExposureCompensation() + 1, 0));
            }
            CameraController2.this.camera.setParameters(p);
        }
    };

    /**
     * Builds one Parameters object from the camera's current settings, applies preview format,
     * colour effect, sizes, antibanding, focus mode and the optional CameraParameters overrides,
     * and pushes everything in a single setParameters call at the end, so a value the device
     * rejects surfaces there as one exception for the caller. cc.camera must already be open.
     */
    static void applyParameters(CameraController2 cc, int previewWidth, int previewHeight, CameraSize pictureSize, int di, int previewFormat, CameraParameters cp) {
        Camera.Parameters parameters = cc.camera.getParameters();
        parameters.setPreviewFormat(previewFormat);
        if (cc.colorEffect != null) {
            parameters.setColorEffect(cc.colorEffect);
        }
        parameters.setPreviewSize(previewWidth, previewHeight);
        parameters.setPictureSize(pictureSize.getWidth(), pictureSize.getHeight());
        // When usePreviewSizeForPictures is set, the picture size just assigned is replaced by the
        // preview size.
        if (usePreviewSizeForPictures) {
            parameters.setPictureSize(previewWidth, previewHeight);
        }
        // The 50 Hz mode is requested only if the device lists it, and getSupportedAntibanding may
        // return null.
        if (antibandingEnabled && ShaderUtils.isIlToken(AppSettings.getInstance().regionCode)) {
            List<String> modes = parameters.getSupportedAntibanding();
            if (modes != null && modes.contains("50hz")) {
                parameters.setAntibanding("50hz");
            }
        }
        // Prefers continuous-video focus, falls back to auto, and otherwise keeps the device
        // default.
        if (parameters.getSupportedFocusModes().contains("continuous-video")) {
            parameters.setFocusMode("continuous-video");
        } else if (parameters.getSupportedFocusModes().contains("auto")) {
            parameters.setFocusMode("auto");
        }
        if (cp != null) {
            // Locks auto white balance only when cp.mirrored is true; false leaves the lock as the
            // device has it.
            if (parameters.isAutoWhiteBalanceLockSupported() && cp.mirrored) {
                parameters.setAutoWhiteBalanceLock(cp.mirrored);
            }
            // cp.colorEffect picks how cp.previewSize is read: fixedmode takes element 0 as one
            // frame rate, rangemode takes elements 0 and 1 as a min/max range, and
            // exposure-compensation-mode takes element 0 as the exposure target.
            if (cp.previewSize[0] > 0 && cp.colorEffect.equals("fixedmode")) {
                int framerate = cp.previewSize[0];
                List<Integer> fpsSupported = parameters.getSupportedPreviewFrameRates();
                if (fpsSupported != null && fpsSupported.contains(Integer.valueOf(framerate))) {
                    parameters.setPreviewFrameRate(framerate);
                }
            } else if (cp.previewSize[0] > 0 && cp.colorEffect.equals("rangemode")) {
                int[] range = cp.previewSize;
                List<int[]> rangeValues = parameters.getSupportedPreviewFpsRange();
                // Camera1 expresses fps ranges in frames per second times 1000, so 15,30 becomes
                // 15000,30000, which must match a supported pair exactly.
                int[] scaledRange = {range[0] * 1000, range[1] * 1000};
                // arrays have to be compared by content, List.contains only matches the same instance
                boolean rangeSupported = false;
                for (int[] supportedRange : rangeValues) {
                    if (Arrays.equals(supportedRange, scaledRange)) {
                        rangeSupported = true;
                        break;
                    }
                }
                // An unsupported range is skipped silently, and a rejected one is only logged, so
                // the remaining parameters are still applied.
                if (rangeSupported) {
                    Log.v("k", "Setting FPS to " + scaledRange[0] + "," + scaledRange[1]);
                    try {
                        parameters.setPreviewFpsRange(scaledRange[0], scaledRange[1]);
                    } catch (RuntimeException e1) {
                        Log.e("k", "Invalid FPS range? (" + range[0] + "," + range[1] + ")", e1);
                    }
                }
            } else if (cp.colorEffect.equals("exposure-compensation-mode")) {
                cc.exposureTarget = cp.previewSize[0];
            }
            // Raw key/value pairs are written last, so they override anything set above under the
            // same key.
            for (Pair<String, String> p : cp.sizePairs) {
                parameters.set((String) p.first, (String) p.second);
            }
        }
        cc.camera.setParameters(parameters);
    }

    /**
     * Counts cameras up front; the capability list itself comes later from loadCameraList.
     */
    public CameraController2(Context context) {
        this.context = context;
        this.cameraCount = Camera.getNumberOfCameras();
    }

    /**
     * Always reports true; availability is not probed.
     */
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void release() {
        this.closing = true;
        this.cameraHandler.removeCallbacksAndMessages(null);
        this.cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                CameraController2.this.releaseCamera();
            }
        });
    }

    /**
     * Publishes the descriptor list and reports the ids as strings, in the same order, through
     * notifyCameraListLoaded.
     */
    private void saveCameraList(List<CameraCapabilities> descriptors) {
        List<String> simpleCamIds = new ArrayList<>(descriptors.size());
        for (CameraCapabilities descriptor : descriptors) {
            simpleCamIds.add(descriptor.getIdAsString());
        }
        this.cameraList = descriptors;
        this.notifyCameraListLoaded(null, simpleCamIds);
    }

    /**
     * Linear search by string id; returns null for an unknown id, so the per-id queries below
     * throw NullPointerException for such ids.
     */
    private CameraCapabilities findCameraDescriptor(String id) {
        for (CameraCapabilities descriptor : this.cameraList) {
            if (descriptor.getIdAsString().equals(id)) {
                return descriptor;
            }
        }
        return null;
    }

    @Override
    public void openCamera(final String id, final SurfaceTexture surface, final int previewWidth, final int previewHeight, final CameraSize pictureSize, final int di, final int previewFormat, final CameraParameters cp) {
        this.cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (CameraController2.this.camera == null) {
                        Log.d("k", "open() - opening camera " + id);
                        long timeStart = System.currentTimeMillis();
                        // Integer.valueOf throws NumberFormatException for ids that are not
                        // decimal numbers; the outer catch turns that into an open error.
                        CameraController2.this.camera = Camera.open(Integer.valueOf(id).intValue());
                        long timeEnd = System.currentTimeMillis();
                        Log.d("k", "open() - opening camera took " + (timeEnd - timeStart) + "ms");
                    } else {
                        // A held camera is kept and reconfigured, so a second openCamera call does
                        // not reopen the device.
                        Log.d("k", "open() - camera already opened, re-using it and just starting preview");
                    }
                    // Parameters go in before the orientation; applyParameters also refreshes
                    // exposureTarget for this session when the exposure mode is chosen.
                    CameraController2.applyParameters(CameraController2.this, previewWidth, previewHeight, pictureSize, di, previewFormat, cp);
                    CameraCapabilities descriptor = CameraController2.this.findCameraDescriptor(id);
                    // cameraFacing must be set before the orientation step, which uses the
                    // mirrored formula for front cameras, and it later drives the zoom limit.
                    CameraController2.this.cameraFacing = descriptor.getFacing();
                    CameraController2.setCameraDisplayOrientation(CameraController2.this, descriptor.getOrientation(), CameraController2.this.cameraFacing);
                    CameraController2.this.camera.setDisplayOrientation(CameraController2.this.displayOrientation);
                    // the preview texture is attached later through startPreview(SurfaceTexture)
                    SurfaceTexture previewSurface = null;
                    if (previewSurface == null) {
                        Log.d("k", "Preview surface is null, this is fine for now...");
                    } else {
                        CameraController2.this.camera.setPreviewTexture(previewSurface);
                        CameraController2.this.previewStarted = true;
                    }
                    // Listeners hear about the open before any preview start.
                    CameraController2.this.notifyCameraOpened(null);
                    // previewStarted can already be true here for a reused camera whose preview
                    // was running, in which case preview is started again and reported.
                    if (CameraController2.this.previewStarted) {
                        try {
                            CameraController2.this.camera.startPreview();
                        } catch (Exception e) {
                            Log.e("k", "startPreview - Got an exception while starting camera preview! (within open())", e);
                            // Rethrown so the outer catch frees the camera and reports an open
                            // error rather than a preview error.
                            throw e;
                        }
                        CameraController2.this.notifyPreviewStarted(null);
                    }
                } catch (Exception e2) {
                    Log.e("k", "open() - Exception opening camera " + id + "!", e2);
                    // The camera is released before the error is posted, so a retry starts from a
                    // closed state.
                    CameraController2.this.releaseCamera();
                    CameraBackend eventHandler = CameraController2.this;
                    if (eventHandler.listener != null) {
                        eventHandler.mainHandler.post(new CameraOpenErrorTask(eventHandler, e2));
                    }
                }
            }
        });
    }

    @Override
    public void closeCamera() {
        this.cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                CameraController2.this.releaseCamera();
                CameraBackend eventHandler = CameraController2.this;
                if (eventHandler.listener != null) {
                    eventHandler.mainHandler.post(new CameraErrorTask(eventHandler, null));
                }
            }
        });
    }

    /**
     * Every caller invokes this from a task on cameraHandler. The buffered frame callback is
     * detached before preview stops and the camera is released. A failure in those calls is only
     * logged; buffers, previewStarted, displayOrientation and flashMode are reset whether or not
     * they succeeded.
     */
    private void releaseCamera() {
        try {
            if (this.camera != null) {
                this.camera.setPreviewCallbackWithBuffer(null);
                this.camera.stopPreview();
                this.camera.release();
                this.camera = null;
            }
        } catch (Exception e2) {
            Log.e("k", "Can't free camera resources?!", e2);
        }
        clearPreviewBuffers();
        this.previewStarted = false;
        this.displayOrientation = -1;
        this.flashMode = "off";
    }

    /**
     * Drops the list's references to every preview buffer so the arrays can be collected, then
     * requests a collection with System.gc().
     */
    private void clearPreviewBuffers() {
        try {
            while (!this.previewBuffers.isEmpty()) {
                this.previewBuffers.remove(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.previewBuffers.clear();
        System.gc();
    }

    @Override
    public void startPreviewWithTexture(final SurfaceTexture surface) {
        this.cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (CameraController2.this.camera != null) {
                        Log.d("k", "startPreviewWithTexture() - Setting preview texture " + surface + " mIsPreviewTextureSet = " + CameraController2.this.previewStarted);
                        CameraController2.this.camera.setPreviewTexture(surface);
                        if (!CameraController2.this.previewStarted) {
                            try {
                                CameraController2.this.camera.startPreview();
                            } catch (Exception e) {
                                Log.e("k", "startPreview - Got an exception while starting camera preview! (within startPreviewWithTexture)", e);
                                // Rethrown so the outer handler frees the camera and reports the
                                // failure.
                                throw e;
                            }
                            CameraController2.this.notifyPreviewStarted(null);
                            CameraController2.this.previewStarted = true;
                        }
                    } else {
                        Log.w("k", "startPreviewWithTexture() - Camera is null when texture was received!");
                    }
                } catch (Exception e2) {
                    Log.e("k", "startPreviewWithTexture() - Exception setting preview texture to camera!", e2);
                    CameraController2.this.releaseCamera();
                    CameraBackend eventHandler = CameraController2.this;
                    if (eventHandler.listener != null) {
                        eventHandler.mainHandler.post(new PreviewStartErrorTask(eventHandler, e2));
                    }
                }
            }
        });
    }

    @Override
    public void focus(final Rect focus, final Rect metering, final CameraBackend.FocusCallback focusCallback) {
        this.cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (CameraController2.this.camera != null) {
                        Camera.Parameters parameters = CameraController2.this.camera.getParameters();
                        // Camera1 expects area rects in its -1000..1000 coordinate space, and the
                        // rects are passed through without conversion into element 0 of the shared
                        // lists.
                        CameraController2.applyFocusArea(CameraController2.this, CameraController2.this.focusAreas, focus);
                        CameraController2.applyFocusArea(CameraController2.this, CameraController2.this.meteringAreas, metering);
                        parameters.setFocusAreas(CameraController2.this.focusAreas);
                        parameters.setMeteringAreas(CameraController2.this.meteringAreas);
                        if (parameters.getSupportedFocusModes().contains("auto")) {
                            parameters.setFocusMode("auto");
                        }
                        CameraController2.this.camera.setParameters(parameters);
                        CameraController2.this.camera.autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean success, Camera camera) {
                                // cancelAutoFocus runs only after success; either way the switch
                                // back to continuous-video is queued and the result reported.
                                if (success) {
                                    camera.cancelAutoFocus();
                                }
                                CameraController2 cameraController2 = CameraController2.this;
                                CameraBackend.FocusMode focusMode = CameraBackend.FocusMode.CONTINUOUS_VIDEO;
                                cameraController2.cameraHandler.post(new FocusModeTask(cameraController2, focusMode));
                                focusCallback.onFocusComplete(success);
                            }
                        });
                        return;
                    }
                    Log.w("k", "cameraFocus() - camera is null?");
                } catch (Exception e) {
                    Log.e("k", "cameraFocus() - exception ", e);
                    CameraController2 cameraController22 = CameraController2.this;
                    CameraBackend.FocusMode focusMode2 = CameraBackend.FocusMode.CONTINUOUS_VIDEO;
                    cameraController22.cameraHandler.post(new FocusModeTask(cameraController22, focusMode2));
                    focusCallback.onFocusComplete(false);
                }
            }
        });
    }

    /**
     * Replaces the rect of the first area in place; the weight and any further elements are kept,
     * and the caller's list object is what changes.
     */
    static void applyFocusArea(CameraController2 cc, List<Camera.Area> focusAreas, Rect focus) {
        if (focusAreas == null) {
            focusAreas = new ArrayList<>();
            focusAreas.add(new Camera.Area(new Rect(), 1));
        }
        ((Camera.Area) focusAreas.get(0)).rect = focus;
    }

    @Override
    public void setZoom(float scale) {
        this.cameraHandler.post(new SmoothZoomTask(this, scale));
    }

    @Override
    public void doubleTapZoom() {
        this.cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                if (CameraController2.this.camera != null) {
                    Camera.Parameters parameters = CameraController2.this.camera.getParameters();
                    if (parameters.isZoomSupported()) {
                        List<Integer> ratios = parameters.getZoomRatios();
                        // Zoom ratios are percentages indexed by zoom step, so 100 means 1.0x; the
                        // index from getAdjustedMaxZoom caps how far the table is used.
                        float maxZoom = ((float) ((Integer) ratios.get(CameraCapabilities.getAdjustedMaxZoom(parameters, CameraController2.this.cameraFacing))).intValue()) / 100.0f;
                        float currentZoom = ((float) ((Integer) ratios.get(parameters.getZoom())).intValue()) / 100.0f;
                        float zoomStep = 0.1f;
                        if (currentZoom > 1.0f) {
                            zoomStep = -0.1f;
                        }
                        while (1.0f <= currentZoom && currentZoom <= maxZoom) {
                            // Stops early once release has set closing.
                            if (CameraController2.this.closing) {
                                return;
                            }
                            currentZoom += zoomStep;
                            CameraController2.this.cameraHandler.post(new SmoothZoomTask(CameraController2.this, currentZoom));
                            try {
                                Thread.sleep(3);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public float getZoom() {
        if (this.camera == null) {
            return 0.0f;
        }
        Camera.Parameters parameters = this.camera.getParameters();
        return parameters.isZoomSupported() ? ((float) ((Integer) parameters.getZoomRatios().get(parameters.getZoom())).intValue()) / 100.0f : 0.0f;
    }

    @Override
    public void setColorEffect(final int colorEffect) {
        this.cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                selectColorEffect();
                try {
                    if (CameraController2.this.camera != null) {
                        Camera.Parameters parameters = CameraController2.this.camera.getParameters();
                        parameters.setColorEffect(CameraController2.this.colorEffect);
                        CameraController2.this.camera.setParameters(parameters);
                    }
                } catch (Exception e) {
                    CameraBackend eventHandler = CameraController2.this;
                    if (eventHandler.listener != null) {
                        eventHandler.mainHandler.post(new ColorEffectErrorTask(eventHandler, e));
                    }
                }
            }

            private void selectColorEffect() {
                switch (colorEffect) {
                    case 1:
                        CameraController2.this.colorEffect = "mono";
                        return;
                    case 2:
                        CameraController2.this.colorEffect = "negative";
                        return;
                    case 3:
                        CameraController2.this.colorEffect = "solarize";
                        return;
                    case 4:
                        CameraController2.this.colorEffect = "sepia";
                        return;
                    case 5:
                        CameraController2.this.colorEffect = "posterize";
                        return;
                    case 6:
                        CameraController2.this.colorEffect = "whiteboard";
                        return;
                    case 7:
                        CameraController2.this.colorEffect = "blackboard";
                        return;
                    case 8:
                        CameraController2.this.colorEffect = "aqua";
                        return;
                    default:
                        CameraController2.this.colorEffect = "none";
                        return;
                }
            }
        });
    }

    @Override
    public int getColorEffect() {
        if ("mono".equals(this.colorEffect)) {
            return 1;
        }
        if ("negative".equals(this.colorEffect)) {
            return 2;
        }
        if ("solarize".equals(this.colorEffect)) {
            return 3;
        }
        if ("sepia".equals(this.colorEffect)) {
            return 4;
        }
        if ("posterize".equals(this.colorEffect)) {
            return 5;
        }
        if ("whiteboard".equals(this.colorEffect)) {
            return 6;
        }
        if ("blackboard".equals(this.colorEffect)) {
            return 7;
        }
        return "aqua".equals(this.colorEffect) ? 8 : 0;
    }

    @Override
    public boolean isFocusOnTapSupported(String cameraId) {
        return findCameraDescriptor(cameraId).hasAutoFocus();
    }

    @Override
    public boolean isDigitalZoomSupported(String cameraId) {
        return findCameraDescriptor(cameraId).isDigitalZoomSupported();
    }

    @Override
    public List<CameraSize> getSupportedVideoSizes(String cameraId) {
        return findCameraDescriptor(cameraId).getPreviewSizes();
    }

    @Override
    public List<CameraSize> getSupportedPictureSizes(String cameraId) {
        return findCameraDescriptor(cameraId).getPictureSizes();
    }

    @Override
    public List<Integer> getSupportedOutputFormats(String cameraId) {
        return findCameraDescriptor(cameraId).getOutputFormats();
    }

    @Override
    public List<String> getSupportedColorEffects(String cameraId) {
        return findCameraDescriptor(cameraId).getColorEffects();
    }

    @Override
    public boolean isColorEffectsSupported(String cameraId) {
        return findCameraDescriptor(cameraId).hasBasicColorEffects();
    }

    @Override
    public float getMaxZoom(String cameraId) {
        return findCameraDescriptor(cameraId).getMaxDigitalZoom();
    }

    @Override
    public boolean isVideoSnapshotSupported(String cameraId) {
        Camera openCamera = this.camera;
        try {
            return openCamera != null && openCamera.getParameters().isVideoSnapshotSupported();
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public boolean isContinuousFlashSupported(String cameraId) {
        return findCameraDescriptor(cameraId).isContinuousFlash();
    }

    @Override
    public void loadCameraList() {
        if (this.cameraList != null && !this.cameraList.isEmpty()) {
            Log.w("k", "loadCameraList() - Camera list already loaded and yet we were called again?!");
        } else {
            // CAMERA1_LIST holds the camera count and its metadata; each camera's capabilities
            // live in a separate preferences file named CAMERA1_INFO_ followed by its index.
            final SharedPreferences md = this.context.getSharedPreferences("CAMERA1_LIST", 0);
            // Only the count key is checked, so a cache written under a different SDK level is
            // still used as is.
            if (md.contains("CAMERA_LIST_NUMBER_OF_CAMERAS")) {
                Log.v("k", "loadCameraList() - found camera info in shared prefs, loading it now...");
                int numberOfCameras = md.getInt("CAMERA_LIST_NUMBER_OF_CAMERAS", 0);
                List<CameraCapabilities> descriptors = new ArrayList<>(numberOfCameras);
                for (int i = 0; i < numberOfCameras; i++) {
                    descriptors.add(CameraCapabilities.fromPreferences(this.context.getSharedPreferences("CAMERA1_INFO_" + i, 0)));
                }
                this.saveCameraList(descriptors);
                return;
            }
            Log.v("k", "loadCameraList() - No shared prefs? open all cameras and get it once");
            this.cameraHandler.post(new Runnable() {
                @Override
                public void run() {
                    List<CameraCapabilities> descriptors = null;
                    Log.v("k", "loadCameraList() - loading camera info in background");
                    try {
                        // Opening every camera can fail when another app holds one; any exception
                        // ends the load with an error and caches nothing.
                        descriptors = CameraController2.loadCameraDescriptors(CameraController2.this);
                    } catch (Exception e) {
                        Log.e("k", "loadCameraList() - Can't open camera! probably used by another application?", e);
                        CameraBackend eventHandler = CameraController2.this;
                        if (eventHandler.listener != null) {
                            eventHandler.mainHandler.post(new CameraListErrorTask(eventHandler, e, null));
                        }
                        return;
                    }
                    if (descriptors.isEmpty()) {
                        Log.e("k", "loadCameraList() - Can't get camera descriptors?!");
                        CameraBackend eventHandler2 = CameraController2.this;
                        Exception exc2 = new Exception("Can't get camera descriptors?!");
                        if (eventHandler2.listener != null) {
                            eventHandler2.mainHandler.post(new CameraListErrorTask(eventHandler2, exc2, null));
                        }
                        return;
                    }
                    // Per-camera entries are handed over before the count, and the count key is
                    // what marks the cache as present on the next load.
                    for (int i = 0; i < descriptors.size(); i++) {
                        SharedPreferences.Editor editor = CameraController2.this.context.getSharedPreferences("CAMERA1_INFO_" + i, 0).edit();
                        ((CameraCapabilities) descriptors.get(i)).saveTo(editor);
                    }
                    SharedPreferences.Editor editor = md.edit();
                    editor.putInt("CAMERA_LIST_NUMBER_OF_CAMERAS", descriptors.size());
                    editor.putInt("CAMERA_LIST_SDK_LEVEL", Build.VERSION.SDK_INT);
                    editor.putString("CAMERA_LIST_FW_VERSION", "10.361301");
                    // commit writes synchronously, blocking this task until the file is written.
                    editor.commit();
                    CameraController2.this.saveCameraList(descriptors);
                }
            });
        }
    }

    /**
     * Opens each camera index in turn, snapshots its CameraInfo and Parameters into a
     * CameraCapabilities, and releases it before the next, so at most one device is held at a
     * time. Any failure releases the camera being probed and is rethrown, so the caller gets
     * either the full list or an exception.
     */
    static List<CameraCapabilities> loadCameraDescriptors(CameraController2 cc) {
        List<CameraCapabilities> tmpCameraList = new ArrayList<>();
        int camnums = Camera.getNumberOfCameras();
        for (int cam_id = 0; cam_id < camnums; cam_id++) {
            Camera camera = null;
            try {
                Camera.CameraInfo camInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(cam_id, camInfo);
                long timeStart = System.currentTimeMillis();
                camera = Camera.open(cam_id);
                long timeEnd = System.currentTimeMillis();
                Log.v("k", "loadCameraDescriptors open camera took " + (timeEnd - timeStart) + "ms");
                tmpCameraList.add(new CameraCapabilities(cam_id, camInfo, camera.getParameters()));
            } catch (Throwable th) {
                // free a camera that was already opened, then let the caller see the failure
                if (camera != null) {
                    camera.release();
                }
                throw th;
            }
            camera.release();
        }
        return tmpCameraList;
    }

    @Override
    public boolean isFlashOn() {
        return !this.flashMode.equals("off");
    }

    @Override
    public void startFlash() {
        this.cameraHandler.post(new FlashModeTask(this, "torch"));
    }

    @Override
    public void stopFlash() {
        this.cameraHandler.post(new FlashModeTask(this, "off"));
    }

    @Override
    public boolean takePicture() {
        if (this.camera == null) {
            Log.e("k", "takePicture() - mCamera == null");
            return false;
        }
        this.cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (CameraController2.this.camera != null) {
                        CameraController2.this.camera.takePicture(new Camera.ShutterCallback() {
                            @Override
                            public void onShutter() {
                            }
                        }, null, new Camera.PictureCallback() {
                            @Override
                            public void onPictureTaken(byte[] data, Camera camera) {
                                Camera.Size pictureSize = camera.getParameters().getPictureSize();
                                if (CameraController2.this.camera != null) {
                                    // Camera1 stops preview after a capture, so preview is
                                    // restarted before the result is reported.
                                    CameraController2.this.camera.startPreview();
                                }
                                CameraController2.this.notifyPictureTaken(null, data, pictureSize.width, pictureSize.height);
                            }
                        });
                    }
                } catch (Exception e) {
                    CameraBackend eventHandler = CameraController2.this;
                    if (eventHandler.listener != null) {
                        eventHandler.mainHandler.post(new PictureTakenTask(eventHandler, e, null, -1, -1));
                    }
                }
            }
        });
        return true;
    }

    @Override
    public String getBackCameraId() {
        if (this.cameraList == null) {
            Log.w("k", "getBackCameraId() - Camera list not initialized yet!");
            return null;
        }
        for (CameraCapabilities descriptor : this.cameraList) {
            if (descriptor.getFacing() == 0) {
                return descriptor.getIdAsString();
            }
        }
        return null;
    }

    @Override
    public String getFrontCameraId() {
        if (this.cameraList == null) {
            Log.w("k", "getFrontCameraId() - Camera list not initialized yet!");
            return null;
        }
        for (CameraCapabilities descriptor : this.cameraList) {
            if (descriptor.getFacing() == 1) {
                return descriptor.getIdAsString();
            }
        }
        return null;
    }

    @Override
    public boolean isFrontFacing(String cameraId) {
        return findCameraDescriptor(cameraId).getFacing() == 1;
    }

    /**
     * Converts the display rotation index 0 to 3 into degrees and combines it with the sensor
     * orientation into the value given to Camera.setDisplayOrientation. Back camera: (orientation
     * - degrees + 360) % 360, so sensor 90 with rotation 1 (90 degrees) gives 0. Front camera: the
     * sum is taken and then negated, so sensor 270 with rotation 0 gives 270 and then 90.
     */
    static void setCameraDisplayOrientation(CameraController2 cameraController2, int cameraOrientation, int cameraFacing) {
        int degrees = 0;
        int rotation = ((WindowManager) cameraController2.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        if (rotation != 0) {
            if (rotation == 1) {
                degrees = 90;
            } else if (rotation == 2) {
                degrees = 180;
            } else if (rotation == 3) {
                degrees = 270;
            }
        }
        int result;
        if (cameraFacing == 1) {
            // front cameras are mirrored, so the rotation is applied the other way round
            result = (cameraOrientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = ((cameraOrientation - degrees) + 360) % 360;
        }
        Log.v("k", "cameraFacing = " + (cameraFacing == 1 ? "FRONT" : "BACK"));
        Log.v("k", "cameraOrientation = " + cameraOrientation);
        Log.v("k", "rotation = " + rotation);
        Log.v("k", "degrees = " + degrees);
        Log.d("k", "cameraDisplayOrientation = " + result);
        cameraController2.displayOrientation = result;
        cameraController2.displayDegrees = degrees;
    }

    @Override
    public int getDisplayOrientation() {
        return this.displayOrientation;
    }

    @Override
    public int getDisplayRotation() {
        return this.displayDegrees;
    }

    public int getExposureCompensation() {
        // Returns the frame count the exposure counter last reported, not the camera's
        // compensation value.
        return this.exposureCallback.getLastCount();
    }

    @Override
    public void setPreviewCallback(final CameraBackend.CameraCallback callback) {
        this.cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (CameraController2.this.camera == null) {
                        Log.e("k", "setPreviewCallback() - Camera is null when trying to set preview callback!");
                        return;
                    }
                    if (callback == null) {
                        CameraController2.this.camera.setPreviewCallbackWithBuffer(null);
                        CameraController2.this.clearPreviewBuffers();
                        return;
                    }
                    Camera.Parameters parameters = CameraController2.this.camera.getParameters();
                    int[] fpsRange = new int[2];
                    parameters.getPreviewFpsRange(fpsRange);
                    int i = 0;
                    // Buffer count follows the top of the current fps range: one more than the
                    // larger bound in fps, capped at 31, divided by 6 and rounded up, never below
                    // 5. A 15000..30000 range gives 31 and then 6 buffers; a 7000..15000 range
                    // gives 16, then 3, raised to 5.
                    int largestMaxFps = Math.min((Math.max(fpsRange[0] / 1000, fpsRange[1] / 1000) + 1), 31);
                    double neededBuffers = Math.ceil((double) largestMaxFps / 6.0d);
                    if (neededBuffers < 5.0d) {
                        neededBuffers = 5.0d;
                    }
                    int bitsPerPixel = ImageFormat.getBitsPerPixel(parameters.getPreviewFormat());
                    Camera.Size previewSize = parameters.getPreviewSize();
                    // Frame size in bytes from the preview size and format; 1280x720 at 12 bits
                    // per pixel gives 1,382,400.
                    int previewBufferSize = ((previewSize.width * previewSize.height) * bitsPerPixel) / 8;
                    boolean useBuffer = true;
                    int i2;
                    // With enough buffers already, they are reused unless the first is smaller
                    // than a frame, in which case all are freed and reallocated at the new size.
                    if (CameraController2.this.previewBuffers.size() >= ((int) neededBuffers)) {
                        if (((byte[]) CameraController2.this.previewBuffers.get(0)).length < previewBufferSize) {
                            CameraController2.this.clearPreviewBuffers();
                            for (i2 = 0; i2 < ((int) neededBuffers); i2++) {
                                try {
                                    CameraController2.this.previewBuffers.add(new byte[previewBufferSize]);
                                } catch (OutOfMemoryError e) {
                                    Log.e("k", "OOM while allocating preview buffers (2)", e);
                                    CameraController2.this.clearPreviewBuffers();
                                    useBuffer = false;
                                    break;
                                }
                            }
                        }
                    } else {
                        try {
                            // Otherwise only the shortfall is added; with 2 existing and 6 needed,
                            // 4 new arrays are allocated.
                            neededBuffers -= (double) CameraController2.this.previewBuffers.size();
                            i2 = (int) neededBuffers;
                            int allocated = 0;
                            while (allocated < i2) {
                                CameraController2.this.previewBuffers.add(new byte[previewBufferSize]);
                                allocated++;
                            }
                        } catch (OutOfMemoryError e2) {
                            Log.e("k", "OOM while allocating preview buffers (1)", e2);
                            CameraController2.this.clearPreviewBuffers();
                            useBuffer = false;
                        }
                    }
                    // When false, frames come through the unbuffered path and are not handed back
                    // to the camera.
                    final boolean returnBuffers = useBuffer;
                    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
                        @Override
                        public void onPreviewFrame(byte[] frame, Camera camera) {
                            callback.onFrame(frame);
                            if (returnBuffers) {
                                camera.addCallbackBuffer(frame);
                            }
                            // Every frame ticks the counter whose window rollover steers exposure.
                            CameraController2.this.exposureCallback.tick();
                        }
                    };
                    // Every buffer in the list is queued before the callback is installed, so the
                    // camera has arrays to fill from the first frame.
                    if (useBuffer) {
                        while (i < CameraController2.this.previewBuffers.size()) {
                            CameraController2.this.camera.addCallbackBuffer((byte[]) CameraController2.this.previewBuffers.get(i));
                            i++;
                        }
                        CameraController2.this.camera.setPreviewCallbackWithBuffer(previewCallback);
                        return;
                    }
                    Log.w("k", "Using fallback camera preview!");
                    CameraController2.this.camera.setPreviewCallback(previewCallback);
                } catch (Exception e22) {
                    Log.e("k", "n_setPreviewCallback() - got an exception!", e22);
                    e22.printStackTrace();
                }
            }
        });
    }
}
