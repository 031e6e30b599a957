/*
 * Drives a camera backend through a state machine of CameraState values, so each request from the
 * app (load list, start preview, switch, take picture, zoom, focus, flash, close) is checked
 * against the current state and then forwarded, deferred or refused with a log. Requests start
 * work on the backend, which answers through the listener callbacks onCameraListLoaded,
 * onCameraOpened, onPreviewStarted, onCameraClosed and onCameraPictureTaken; these advance the
 * state and resume work held in the startPreviewPending, switchPending and sizesPending flags. The
 * expected order is loadCameraList, then updateCameraConfig and startPreview, with the preview
 * surface handed in through startPreviewWithTexture either before or after the camera opens. Front
 * and back recording and still sizes are chosen in computeResolutions, and openCamera derives the
 * smaller display size from them. Progress is reported to the app as CameraPreviewListener
 * notifications.
 */
package renlario.client.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import renlario.client.AvcEncoderCapabilities;
import renlario.client.CameraPreviewListener;
import renlario.client.MainApp;
import renlario.client.application.AppSettings;
import renlario.client.util.CameraSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/***************************************************************
 * This class is responsible to control the camera backend instance *
 * It handles callbacks from the backend and starts actions when need to
 ***************************************************************/
public class CameraController implements CameraBackend.CameraBackendListener {
    /**
     * Both flags are set once, in the static block, from the device model string; isNexus9 makes a
     * camera switch save and clear the color effect before closing and restore it once the other
     * camera's preview has started.
     */
    private static final boolean useNexus9Workaround;
    private static final boolean isNexus9 ;


    private Context appContext;
    private CameraBackend cameraBackend;
    private CameraPreviewListener previewListener;
    /**
     * Volatile so that the callbacks and unsynchronized methods read the latest value; every
     * transition goes through changeState so it is logged.
     */
    private volatile CameraState cameraState = CameraState.UNINITIALIZED;
    /**
     * Minimum video size from updateCameraConfig; a change to either value reruns
     * computeResolutions, and openCamera uses both as the lower bound when shrinking the preview
     * to the display size.
     */
    private int minWidth;
    private int minHeight;
    /**
     * Passed unchanged to the backend on every openCamera.
     */
    private int maxFrameRate;
    /**
     * Chosen in onCameraListLoaded from the selected camera's output formats; getVideoColorFormat
     * hands out NV21 instead until the list is ready.
     */
    private int videoColorFormat;

    /**
     * True from switchCamera until onPreviewStarted of the other camera, or until a failed close
     * or release clears it; while it is set, further switchCamera calls are ignored and
     * onCameraClosed opens the other camera instead of settling in INITIALIZED.
     */
    private boolean switchPending = false;
    private int savedColorEffect = 0; // Cache color effect when stopping preview, see comments in switchCamera
    /**
     * Runs exactly once, in onPreviewStarted, after the switched-to camera's preview has started.
     */
    private Runnable switchCallback = null;
    /**
     * Records a startPreview that arrived while the list was loading or the camera was closing;
     * onCameraListLoaded or onCameraClosed then calls openCamera and clears it.
     */
    private boolean startPreviewPending = false;
    /**
     * Set through setOpenCallback and run once after the next successful open, then dropped.
     */
    private Runnable pendingOpenCallback;
    /**
     * Set when updateCameraConfig changes the minimum size before the camera list exists, because
     * computeResolutions needs the backend's camera ids; onCameraListLoaded runs it later.
     */
    private boolean sizesPending = false;
    /**
     * Defaults that openCamera overwrites with the selected side's recording size and the derived
     * display size.
     */
    private int previewWidth = 640;
    private int previewHeight = 480;
    private int displayWidth = 640;
    private int displayHeight = 480;
    /**
     * Filled by updateCameraConfig and passed to the backend for whichever side openCamera opens;
     * null until a matching config arrives.
     */
    private CameraParameters frontConfig;
    private CameraParameters backConfig;
    /**
     * Ids reported by the backend in onCameraListLoaded; cameraIndex points into it and stays -1
     * until selectCamera picks an entry.
     */
    private List<String> cameraIds = null;
    private int cameraIndex = -1;
    private String currentCameraId = null;
    /**
     * Set by selectCamera from the backend's facing report; decides which of each front/back field
     * pair openCamera uses and which side a switch goes to.
     */
    private boolean usingFrontCamera = true;
    /**
     * True only when computeResolutions found front and back recording sizes that are equal,
     * double or half of each other.
     */
    private boolean midRecordingSwitchAllowed = false;

    /**
     * Kept so a camera that opens after the surface arrives can start its preview at once in
     * onCameraOpened; cleared when that surface is destroyed.
     */
    private SurfaceTexture surfaceTexture;

    // front/back camera info
    private int frontCameraIndex = -1;
    /**
     * Positions of the backend's front and back ids in cameraIds, -1 when the backend reports no
     * id for that side; switching selects the other index.
     */
    private int backCameraIndex = -1;

    /**
     * Still sizes are chosen with the aspect ratio of the same side's recording size, so they stay
     * null while that recording size is null.
     */
    private CameraSize frontStillSize;
    private CameraSize backStillSize;
    private CameraSize frontRecordingSize;
    private CameraSize backRecordingSize;

    /**
     * Reset to MHQ when the stored mode is blocked or can't be applied; qualityModeResetPending
     * makes the next openCamera push the mode to AppSettings and recompute sizes before opening.
     */
    private String videoQualityMode = "MHQ"; //should always be initialized to MHQ
    private boolean qualityModeResetPending = false;

    static {
        // Evaluated once per process when the class loads, so the result is fixed for every
        // instance.
        isNexus9 = Build.MODEL.equalsIgnoreCase("Nexus 9");
        useNexus9Workaround = isNexus9;
    }

    /**
     * Creates the backend and registers this object as its listener, so the backend's results
     * arrive in the callback methods below; the state starts UNINITIALIZED and only loadCameraList
     * moves it on.
     */
    public CameraController(Context appContext) {
        this.appContext = appContext;
        cameraBackend = CameraBackend.create(appContext);
        cameraBackend.setListener(this);
    }

    /**
     * Needs a loaded camera list and a valid cameraIndex; callers reach it from INITIALIZED, from
     * onCameraListLoaded or from onCameraClosed. The result arrives later in onCameraOpened.
     */
    private void openCamera() {

        // A labeled block so the double failure can leave with break, keeping the existing
        // AppSettings configuration and minimum sizes while still opening the camera; the break
        // also skips clearing qualityModeResetPending, so the next open tries again.
        applyQualityMode:
        if (qualityModeResetPending) { // apply the pending video quality mode before opening the camera
            // If the requested mode can't be applied, MHQ is tried next and becomes the stored
            // mode.
            if (!AppSettings.getInstance().setVideoQualityMode(videoQualityMode)) {
                Log.e("b", "setVideoQualityMode() - Failed to set Quality mode - switching back to default configuration");
                videoQualityMode = "MHQ";
                if (!AppSettings.getInstance().setVideoQualityMode(videoQualityMode)) {
                    Log.e("b", "setVideoQualityMode() - Failed to set Quality mode - using existing!");
                    // keep the existing configuration
                    break applyQualityMode;
                }
            }

            AppSettings.VideoQualityMode vqm = AppSettings.getInstance().getCurrentVideoQualityMode();
            int currentResolutionWidth = AppSettings.getInstance().getVideoWidth();
            int currentResolutionHeight = AppSettings.getInstance().getVideoHeight();

            // The larger of the saved maximum and the mode's own rate wins; with no current mode
            // the mode adds 0, so a saved 24 against a mode rate of 30 gives 30.
            int currentMaxFps = Math.max(
                    AppSettings.getInstance().getMaxFps(),
                    vqm == null ? 0 : vqm.fps);

            //make sure current resolution matches the minimum resolution of the new VQM. If not replace with VQM minimal resolution
            if (vqm != null) {
                // Only widths are compared: 640x480 under a 1280x720 mode becomes 1280x720, while
                // 1280x480 against the same mode is kept unchanged.
                if (currentResolutionWidth < vqm.width) { // in theory if the width is smaller then height is also smaller
                    currentResolutionWidth = vqm.width;
                    currentResolutionHeight = vqm.height;
                }
            }

            // Resolutions are only recomputed here when the minimum size actually differs from the
            // stored one.
            updateCameraConfig(currentResolutionWidth, currentResolutionHeight, currentMaxFps, AppSettings.getInstance().getNativeVideoModes());
            qualityModeResetPending = false;
        }

        Log.d("b", "Opening camera #" + cameraIndex + " (" + cameraIds.get(cameraIndex) + ")");
        // A side with no video sizes has no recording size to open with: reported as a failed start.
        if ((usingFrontCamera ? frontRecordingSize : backRecordingSize) == null) {
            changeState(CameraState.INITIALIZED);
            if (previewListener != null) {
                previewListener.onPreviewNotificationReceived(1004, 106);
            }
            return;
        }
        // The state must be OPENING before the backend call, since onCameraOpened rejects a result
        // arriving in any other state.
        changeState(CameraState.OPENING);
        // The preview runs at the chosen recording size of the selected side.
        previewWidth = usingFrontCamera ? frontRecordingSize.getWidth() : backRecordingSize.getWidth();
        previewHeight = usingFrontCamera ? frontRecordingSize.getHeight() : backRecordingSize.getHeight();

        // Largest integer divisor that keeps the display size at or above the minimum size
        double factor = 1;
        // Finds the largest whole divisor keeping both sides at or above the minimum: 1280x720
        // with minimum 320x240 passes at 2 (640x360) and 3 (426.7x240) but fails at 4 (180 < 240),
        // so the factor is 3; a minimum larger than the preview leaves it at 1.
        while ((((double) previewWidth) / (factor + 1.0)) >= minWidth && (((double) previewHeight) / (factor + 1.0)) >= minHeight) {
            factor += 1.0;
        }

        // The casts truncate, so 1280 / 3 gives a display width of 426.
        displayWidth = (int) (((double) previewWidth) / factor);
        displayHeight = (int) (((double) previewHeight) / factor);


        // The config and still size match the side being opened; a side without a config passes
        // null.
        CameraParameters params = (usingFrontCamera ? frontConfig : backConfig);
        CameraSize stillSize = usingFrontCamera ? frontStillSize : backStillSize;
        cameraBackend.openCamera(cameraIds.get(cameraIndex), null, previewWidth, previewHeight,
                stillSize, maxFrameRate, videoColorFormat, params);
    }

    /**
     * Every public guard below relies on this count of cameras reported by the backend.
     */
    private boolean hasCameras() {
        return cameraBackend.cameraCount > 0;
    }

    /**
     * Needs the backend's front and back ids, so it only runs once the camera list is ready (from
     * updateCameraConfig or onCameraListLoaded); its results are read by openCamera and
     * isMidRecordingSwitchAllowed.
     */
    private void computeResolutions() {
        String frontCameraId = cameraBackend.getFrontCameraId();
        String backCameraId = cameraBackend.getBackCameraId();

        // Pick a recording resolution for the front and back camera.
        // When both cameras are available, prefer a front size whose same, double or half size
        // is also supported by the back camera; otherwise choose the best size for each camera.

        // Target frame size
        int targetWidth = 1, targetHeight = 1;
        // The target starts at the minimum size and is doubled in each direction when its area is
        // below 640x480: a 320x240 minimum (76800) becomes 640x480, while 1280x720 stays as it is.
        targetWidth *= minWidth;
        targetHeight *= minHeight;
        if (targetWidth * targetHeight < 640 * 480)  // below 480p
        {
            targetWidth *= 2;
            targetHeight *= 2;
        }
        final int targetArea = targetWidth * targetHeight;
        // Aspect ratio used to rank candidates, e.g. 640x480 gives 1.333.
        final double targetRatio = targetWidth * 1.0 / targetHeight;

        // Get recording resolutions
        List<CameraSize> front = TextUtils.isEmpty(frontCameraId) ? null : cameraBackend.getSupportedVideoSizes(frontCameraId);
        // An empty or null id counts as a missing side and yields a null list.
        List<CameraSize> back = TextUtils.isEmpty(backCameraId) ? null : cameraBackend.getSupportedVideoSizes(backCameraId);

        // Select recording resolutions
        List<CameraSize> matchedResolutions = null;
        // With neither list, both sizes become null and openCamera later reports a failed start
        // for either side.
        if (back == null && front == null) {
            Log.w("b", "Can't get both front and back camera resolutions!!");
            matchedResolutions = new ArrayList<CameraSize>(2);
            matchedResolutions.add(null);
            matchedResolutions.add(null);
            midRecordingSwitchAllowed = false;
        } else if (back == null) {
            matchedResolutions = new ArrayList<CameraSize>(2);
            matchedResolutions.add(SizeChooser.chooseBestSize(front, targetArea, targetRatio, false));
            matchedResolutions.add(null);
            midRecordingSwitchAllowed = false;
        } else if (front == null) {
            matchedResolutions = new ArrayList<CameraSize>(2);
            matchedResolutions.add(null);
            matchedResolutions.add(SizeChooser.chooseBestSize(back, targetArea, targetRatio, false));
            midRecordingSwitchAllowed = false;
        } else { /** Both front and back are not null, search for a similar size on both cameras if possible */

            // Maps each front size to the back size that pairs with it.
            HashMap<CameraSize, CameraSize> matchedResolutionsMap = new HashMap<CameraSize, CameraSize>(front.size());

            for (CameraSize frontSize : front) { //for each front resolution
                // Look for the same, double or half size on the back camera
                CameraSize frontSizeX2 = new CameraSize(frontSize.getWidth() * 2, frontSize.getHeight() * 2); //double the size, for example 640x480 -> 1280x960
                CameraSize frontSizeByHalf = new CameraSize(frontSize.getWidth() / 2, frontSize.getHeight() / 2); //half the size, for example 640x480 -> 320x240

                // Matching prefers the same size, then double, then half, compared with CameraSize
                // equality through List.contains; integer division rounds halves down, so 175x143
                // looks for 87x71.
                if (back.contains(frontSize)) {
                    matchedResolutionsMap.put(frontSize, frontSize);
                } else if (back.contains(frontSizeX2)) {
                    matchedResolutionsMap.put(frontSize, frontSizeX2);
                } else if (back.contains(frontSizeByHalf)) {
                    matchedResolutionsMap.put(frontSize, frontSizeByHalf);
                }
            }

            if (matchedResolutionsMap.isEmpty()) { //no match
                Log.d("b", "No matching resolution found, mid-recording switch won't be allowed!");
            } else {
                // The best front size is picked only among paired sizes, and its back partner
                // comes from the map, keeping the two sides in step for a mid-recording switch.
                CameraSize frontSize = SizeChooser.chooseBestSize(new ArrayList<CameraSize>(matchedResolutionsMap.keySet()), targetArea, targetRatio, false);
                matchedResolutions = new ArrayList<CameraSize>(2);
                matchedResolutions.add(frontSize);
                matchedResolutions.add(matchedResolutionsMap.get(frontSize));
            }

            // With no pair, each side gets its own best size independently.
            if (matchedResolutions == null) {
                matchedResolutions = new ArrayList<CameraSize>(2);
                matchedResolutions.add(SizeChooser.chooseBestSize(front, targetArea, targetRatio, false));
                matchedResolutions.add(SizeChooser.chooseBestSize(back, targetArea, targetRatio, false));
                midRecordingSwitchAllowed = false;
            } else {
                midRecordingSwitchAllowed = true; //front and back camera use matching sizes
            }
        }
        // Index 0 always holds the front size and index 1 the back size in every branch above.
        frontRecordingSize = matchedResolutions.get(0);
        backRecordingSize = matchedResolutions.get(1);
        Log.v("b", "mFrontCameraRecordingResolution: " + frontRecordingSize);
        Log.v("b", "mBackCameraRecordingResolution: " + backRecordingSize);

        // Get still image resolutions
        int imageTargetArea = AppSettings.getInstance().stillImageSize.getWidth() * AppSettings.getInstance().stillImageSize.getHeight();
        // A null id or a missing recording size for that side skips this, since the ratio
        // needs the recording size.
        if (frontCameraId != null && frontRecordingSize != null) {
            // The ratio comes from the recording size, so a 1280x720 recording asks for a still
            // size near 1.778.
            frontStillSize = SizeChooser.chooseBestSize(
                    cameraBackend.getSupportedPictureSizes(frontCameraId), imageTargetArea,
                    (double) frontRecordingSize.getWidth() / frontRecordingSize.getHeight(), true);
        }
        if (backCameraId != null && backRecordingSize != null) {
            backStillSize = SizeChooser.chooseBestSize(cameraBackend.getSupportedPictureSizes(backCameraId), imageTargetArea,
                    (double) backRecordingSize.getWidth() / backRecordingSize.getHeight(), true);
        }
        Log.v("b", "mFrontCameraStillImageResolution: " + frontStillSize);
        Log.v("b", "mBackCameraStillImageResolution: " + backStillSize);
    }

    /********************************************************************************************************
     * APIs for camera-related actions, called from outside this class
     *******************************************************************************************************/

    public synchronized float getCurrentDigitalZoom() {
        // Like the other guarded queries, it logs and returns a neutral default instead of
        // throwing when no camera exists or the state doesn't fit.
        if (!hasCameras()) { // This should not be the case
            Log.i("b", "getCurrentDigitalZoom() - no cameras are available!");
            return 0f;
        }
        if (cameraState != CameraState.PREVIEW_STARTED) {
            Log.w("b", "getCurrentDigitalZoom() called when camera preview isn't started! (" + cameraState.name() + ")");
            return 0f;
        }
        // Current zoom is only read while the preview runs; other states return 0.
        return cameraBackend.getZoom();
    }

    public boolean isUsingLegacyCamera() {
        // True when the backend is a CameraController2 instance.
        return cameraBackend instanceof CameraController2;
    }

    public synchronized float getMaxDigitalZoom() {
        if (!hasCameras()) { // This should not be the case
            Log.i("b", "getMaxDigitalZoom() - no cameras are available!");
            return 1f;
        }
        // Unlike the current zoom, the maximum only needs the list, so it can be asked while the
        // camera is closed.
        if (!cameraState.isListReady()) {
            Log.e("b", "getMaxDigitalZoom() - Can't get max digital zoom since camera list is still loading, returning 1.0");
            return 1f;
        }
        // Answered for the currently selected camera id.
        return cameraBackend.getMaxZoom(cameraIds.get(cameraIndex));
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    /**
     * Flash needs isOpen, so it is refused while opening, closing or taking a picture.
     */
    public synchronized void startVideoFlash() {
        if (!hasCameras()) { // This should not be the case
            Log.i("b", "startVideoFlash() - no cameras are available!");
            return;
        }
        if (!cameraState.isListReady()) {
            Log.e("b", "startVideoFlash() - Can't start flash since camera list is still loading, returning");
            return;
        }
        if (!cameraState.isOpen()) {
            Log.e("b", "startVideoFlash() - Can't start flash since camera isn't open, returning");
            return;
        }
        cameraBackend.startFlash();
    }

    /**
     * Not synchronized; it reads the value set in onCameraListLoaded, or NV21 before the list is
     * ready.
     */
    public int getVideoColorFormat() {
        if (!hasCameras()) { // This should not be the case
            Log.i("b", "getVideoColorFormat() - no cameras are available!");
            return ImageFormat.NV21;
        }
        if (!cameraState.isListReady()) {
            Log.e("b", "getVideoColorFormat() - Can't get video color format since camera list is still loading, returning default NV21");
            return ImageFormat.NV21;
        }
        return videoColorFormat;
    }

    public synchronized int getColorEffect() {
        if (!hasCameras()) { // This should not be the case
            Log.i("b", "getColorEffect() - no cameras are available!");
            return 0;
        }
        if (!cameraState.isListReady()) {
            Log.e("b", "getColorEffect() - Can't get current color effect since camera list is still loading, returning none");
            return 0;
        }
        // Reads the backend's current effect; the state only needs a loaded list.
        return cameraBackend.getColorEffect();
    }

    /**
     * From OPENED or PREVIEW_STARTED the switch runs in three steps: close here, open the other
     * side in onCameraClosed, then finish in onPreviewStarted, where the callback runs. From
     * INITIALIZED only the selection changes, and the callback is not run.
     */
    public synchronized void switchCamera(Runnable onOpenCallback) {
        Log.v("b", "switchCamera()");
        if (!hasCameras()) { // This should not be the case
            Log.i("b", "switchCamera() - no cameras are available!");
            return;
        }
        if (!cameraState.isListReady()) {
            Log.e("b", "switchCamera called when camera list is still loading?!");
            return;
        }
        if (switchPending) {
            Log.d("b", "switchCamera() - we have a switch camera pending we should ignore this call");
            return;
        }

        Log.d("b", "Camera controller switching from camera #" + cameraIndex + " (" + cameraIds.get(cameraIndex) + ")");
        if (cameraState == CameraState.PREVIEW_STARTED ||
                cameraState == CameraState.OPENED) {
            // The state and flags are set before closeCamera so that onCameraClosed, however soon
            // it arrives, sees the switch.
            changeState(CameraState.CLOSING);
            switchPending = true;
            // Cleared because onCameraClosed checks startPreviewPending first and would otherwise
            // reopen the same camera instead of switching.
            startPreviewPending = false;
            switchCallback = onOpenCallback;

            // On Nexus 9, save the color effect and clear it before closing the camera;
            // it is restored once the preview of the other camera has started
            if (isNexus9) {
                // getColorEffect only needs a loaded list, so it still works in CLOSING; the
                // nested synchronized call reenters the lock this thread already holds.
                savedColorEffect = getColorEffect();
                if (savedColorEffect != 0) {
                    setColorEffect(0);
                }
            }
            cameraBackend.closeCamera();
        } else if (cameraState == CameraState.INITIALIZED) {
            // Camera isn't open, just select the other camera
            selectCamera(usingFrontCamera ? backCameraIndex : frontCameraIndex);
            // cameraIndex now names the other side, unless that side's index was -1, in which case
            // selectCamera left the selection unchanged.
            Log.d("b", "Camera controller switching to camera #" + cameraIndex + " (" + cameraIds.get(cameraIndex) + ")");
        } else if (cameraState == CameraState.TAKING_PICTURE) {
            // The request is dropped rather than deferred, and its callback is never run.
            Log.d("b", "switchCamera(), politely igonre the switch as we in TAKING_PICTURE state");
        } else {
            reportWrongState("switchCamera", CameraState.INITIALIZED, CameraState.OPENED, CameraState.PREVIEW_STARTED);
        }
    }

    public int getCameraApiVersion() {
        // Reports 2 for a Camera2Controller backend and 1 for any other.
        return cameraBackend instanceof Camera2Controller ? 2 : 1;
    }

    public int getMaxZoomLevel() {
        // Returns the backend's display rotation value.
        return cameraBackend.getDisplayRotation();
    }

    public synchronized int getNumberOfCameras() {
        return cameraBackend.cameraCount;
    }

    public synchronized CameraState getState() {
        return cameraState;
    }

    /**
     * The state moves to TAKING_PICTURE before the backend call; onCameraPictureTaken moves it
     * back to PREVIEW_STARTED.
     */
    public synchronized boolean takePicture() {
        if (!hasCameras()) { // This should not be the case
            Log.i("b", "takePicture() - no cameras are available!");
            return false;
        }
        if (cameraState != CameraState.PREVIEW_STARTED) {
            Log.w("b", "takePicture() called when camera preview isn't started! (" + cameraState.name() + ")");
            return false;
        }

        changeState(CameraState.TAKING_PICTURE);
        return cameraBackend.takePicture();
    }

    public synchronized void doubleTapZoom() {
        if (!hasCameras()) { // This should not be the case
            Log.i("b", "doubleTapZoom() - no cameras are available!");
            return;
        }
        // Like zoom and focus, this only acts while the preview is running.
        if (cameraState != CameraState.PREVIEW_STARTED) {
            Log.w("b", "doubleTapZoom() called when camera preview isn't started! (" + cameraState.name() + ")");
            return;
        }

        cameraBackend.doubleTapZoom();
    }

    public synchronized boolean isCameraActive() {
        // True from OPENING through TAKING_PICTURE.
        return cameraState.isActive();
    }

    public synchronized boolean isColorEffectsSupported() {
        if (!hasCameras()) { // This should not be the case
            Log.i("b", "isColorEffectsSupported() - no cameras are available!");
            return false;
        }
        if (!cameraState.isListReady()) {
            Log.e("b", "isColorEffectsSupported() - Can't get supported color effect list since camera list is still loading, returning false");
            return false;
        }
        // First asks the backend about the selected camera id.
        boolean colorEffectsSupported = cameraBackend.isColorEffectsSupported(cameraIds.get(cameraIndex));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                !colorEffectsSupported &&
                (cameraBackend instanceof CameraController2)) {
            // The legacy camera reports no color effects, ask the Camera2 API instead
            colorEffectsSupported = Camera2Controller.isColorEffectsSupported(MainApp.getAppContext());
        }
        return colorEffectsSupported;
    }

    public int getSensorOrientation() {
        return cameraBackend.getDisplayOrientation();
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public ImageInfo getCameraInfo() {
        return cameraBackend.getCameraInfo();
    }

    public boolean canSnapshotDuringVideo() {
        // Uses currentCameraId, which stays null until the list has loaded and a camera was
        // selected.
        return cameraBackend.isVideoSnapshotSupported(currentCameraId);
    }

    public synchronized String getVideoQualityMode() {
        return videoQualityMode;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    public boolean isUsingCamera2() {
        return cameraBackend instanceof Camera2Controller;
    }

    public synchronized boolean isCameraFocusOnTapSupported() {
        if (!hasCameras()) { // This should not be the case
            Log.i("b", "isCameraFocusOnTapSupported() - no cameras are available!");
            return false;
        }
        if (!cameraState.isListReady()) {
            Log.e("b", "isCameraFocusOnTapSupported() - Can't get focus on tap support since camera list is still loading, returning false");
            return false;
        }
        return cameraBackend.isFocusOnTapSupported(cameraIds.get(cameraIndex));
    }

    public synchronized boolean isFrontCamera() {
        // Returns false before the list is ready, even though usingFrontCamera starts as true.
        if (!cameraState.isListReady()) {
            Log.e("b", "isFrontCamera() - Can't get is front camera since camera list is still loading, returning false");
            return false;
        }
        return usingFrontCamera;
    }

    public synchronized boolean isPreviewStarted() {
        return cameraState == CameraState.PREVIEW_STARTED;
    }

    public synchronized boolean isCameraListLoaded() {
        return cameraState.isListReady();
    }

    public synchronized void stopVideoFlash() {
        if (!hasCameras()) { // This should not be the case
            Log.i("b", "stopVideoFlash() - no cameras are available!");
            return;
        }
        if (!cameraState.isListReady()) {
            Log.e("b", "stopVideoFlash() - Can't stop flash since camera list is still loading, returning");
            return;
        }
        if (!cameraState.isOpen()) {
            Log.e("b", "stopVideoFlash() - Can't stop flash since camera isn't open, returning");
            return;
        }
        cameraBackend.stopFlash();
    }

    public synchronized boolean isDigitalZoomSupported() {
        if (!hasCameras()) { // This should not be the case
            Log.i("b", "isDigitalZoomSupported() - no cameras are available!");
            return false;
        }
        if (!cameraState.isListReady()) {
            Log.e("b", "isDigitalZoomSupported() - Can't get digital zoom support since camera list is still loading, returning false");
            return false;
        }
        // Answered for the currently selected camera id.
        return cameraBackend.isDigitalZoomSupported(cameraIds.get(cameraIndex));
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public synchronized boolean isContinuousFlashSupported() {
        if (!hasCameras()) { // This should not be the case
            Log.i("b", "isContinuousFlashSupported() - no cameras are available!");
            return false;
        }
        if (!cameraState.isListReady()) {
            Log.e("b", "isContinuousFlashSupported() - Can't get flash support since camera list is still loading, returning false");
            return false;
        }
        return cameraBackend.isContinuousFlashSupported(cameraIds.get(cameraIndex));
    }

    public void restartPreview() {
        // Treats the stored surface as destroyed: it is cleared and an active camera is closed;
        // onCameraClosed then settles in INITIALIZED, so the preview only returns after a new
        // startPreviewWithTexture and startPreview.
        onSurfaceTextureDestroyed(surfaceTexture);
    }

    /**
     * Valid only from UNINITIALIZED, which it is again after a failed load; the result arrives in
     * onCameraListLoaded.
     */
    public synchronized void loadCameraList() {
        if (!hasCameras()) { // This should not be the case
            Log.i("b", "loadCameraList() - no cameras are available!");
            return;
        }
        if (cameraState != CameraState.UNINITIALIZED) {
            reportWrongState("loadCameraList", CameraState.UNINITIALIZED);
            return;
        }

        changeState(CameraState.LOADING_CAMERA_LIST);
        cameraBackend.loadCameraList();
    }

    /**
     * Performs the same steps as closeCamera: drops a pending start, moves to CLOSING and asks the
     * backend to close; onCameraClosed finishes the transition.
     */
    public synchronized void emergencyCloseCamera() {
        Log.v("b", "emergencyCloseCamera()");
        if (!hasCameras()) { // This should not be the case
            Log.i("b", "emergencyCloseCamera() - no cameras are available!");
            return;
        }
        if (!cameraState.isActive()) {
            reportWrongState("emergencyCloseCamera",
                    CameraState.OPENING,
                    CameraState.OPENED,
                    CameraState.PREVIEW_STARTED,
                    CameraState.TAKING_PICTURE);
            return;
        }
        // Cleared so onCameraClosed settles in INITIALIZED instead of reopening.
        startPreviewPending = false;

        changeState(CameraState.CLOSING);
        cameraBackend.closeCamera();
    }

    public int getCameraDisplayRotation() {
        return cameraBackend.getDisplayRotation();
    }

    public void setPreviewListener(CameraPreviewListener previewListener) {
        // Not synchronized; a null listener simply disables notifications everywhere.
        this.previewListener = previewListener;
    }

    public synchronized boolean isVideoFlashOn() {
        if (!hasCameras()) { // This should not be the case
            Log.i("b", "isVideoFlashOn() - no cameras are available! returning false");
            return false;
        }
        if (!cameraState.isListReady()) {
            Log.e("b", "isVideoFlashOn() - Can't get flash since camera list is still loading, returning false");
            return false;
        }
        // An OPENING camera or one taking a picture counts as flash off.
        if (!cameraState.isOpen()) {
            Log.v("b", "isVideoFlashOn() - asked about flash when camera isn't open, returning false");
            return false;
        }
        return cameraBackend.isFlashOn();
    }

    public synchronized boolean isMidRecordingSwitchAllowed() {
        return midRecordingSwitchAllowed;
    }

    /**
     * A change to either minimum triggers computeResolutions, at once if the list is ready and
     * otherwise deferred through sizesPending; passing the same size twice recomputes nothing. The
     * frame rate is always replaced.
     */
    public synchronized void updateCameraConfig(int minWidth, int minHeight, int maxFps, List<CameraParameters> configs) {
        boolean resolutionChanged = false;
        if (this.minWidth != minWidth) {
            this.minWidth = minWidth;
            resolutionChanged = true;
        }
        if (this.minHeight != minHeight) {
            this.minHeight = minHeight;
            resolutionChanged = true;
        }
        this.maxFrameRate = maxFps;

        // Each config with zoomEnabled set becomes frontConfig and every other one becomes
        // backConfig; with several of one kind the last wins, and an empty list leaves both
        // unchanged.
        for (CameraParameters config : configs) {
            if (config.zoomEnabled) {
                frontConfig = config;
            } else {
                backConfig = config;
            }
        }

        if (resolutionChanged) {
            if (cameraState.isListReady()) {
                computeResolutions();
            } else {
                sizesPending = true;
            }
        }
    }

    /**
     * Backend's answer to startPreviewWithTexture; it runs outside the lock. A failure returns to
     * INITIALIZED and reports a failed start.
     */
    public void onPreviewStarted(Exception e) {
        Log.v("b", "onPreviewStarted " + (e != null ? e.getMessage() : ""));
        if (e != null) {
            Log.e("b", "Couldn't start preview?!", e);
            changeState(CameraState.INITIALIZED);
            if (previewListener != null) {
                previewListener.onPreviewNotificationReceived(1004, 106);
            }
            return;
        }
        // A late result after a close or release is logged and ignored.
        if (cameraState != CameraState.OPENED) {
            reportWrongState("onPreviewStarted", CameraState.OPENED);
            return;
        }

        // The state changes before the switch callback runs, so the callback can already use zoom,
        // focus and other preview-only calls.
        changeState(CameraState.PREVIEW_STARTED);

        // This completes a switch started in switchCamera. The callback runs once and is then
        // cleared.
        if (switchPending) {
            switchPending = false;

            // Restore the color effect saved in switchCamera
            if (isNexus9 && savedColorEffect != 0) {
                // Reapplies the effect saved in switchCamera to the camera now running, and resets
                // the saved value so it is applied only once.
                setColorEffect(savedColorEffect);
                savedColorEffect = 0;
            }

            if (switchCallback != null) {
                switchCallback.run();
                switchCallback = null;
            }
        }

        if (previewListener != null) {
            previewListener.onPreviewNotificationReceived(1004, 125);
        }
    }

    /**
     * Accepted only while the preview runs; in other states the callback is not stored.
     */
    public synchronized void setPreviewCallback(CameraBackend.CameraCallback callback) {
        if (!hasCameras()) { // This should not be the case
            Log.i("b", "setPreviewCallback() - no cameras are available!");
            return;
        }
        if (cameraState != CameraState.PREVIEW_STARTED) {
            Log.w("b", "setPreviewCallback() called when camera preview isn't started! (" + cameraState.name() + ")");
            return;
        }
        cameraBackend.setPreviewCallback(callback);
    }

    public synchronized List<String> getSupportedColorEffects(boolean front) {
        if (!hasCameras()) { // This should not be the case
            Log.i("b", "getSupportedColorEffects() - no cameras are available!");
            return null;
        }
        if (!cameraState.isListReady()) {
            Log.e("b", "getSupportedColorEffects() - Can't get supported color effect list since camera list is still loading, returning null");
            return null;
        }

        // Answers for the requested side regardless of which camera is selected, and returns null
        // when that side has no index.
        if ((front && frontCameraIndex == -1) || (!front && backCameraIndex == -1)) {
            Log.e("b", "getSupportedColorEffects() - Can't get supported color effect list for " + (front ? "front" : "back") + " camera, returning null");
            return null;
        }

        return cameraBackend.getSupportedColorEffects(cameraIds.get(front ? frontCameraIndex : backCameraIndex));
    }

    /**
     * Reached from startPreviewWithTexture and onCameraOpened; whichever of camera and surface
     * arrives second starts the preview.
     */
    private void startPreviewWithTextureHelper(SurfaceTexture surfaceTexture) {
        if (!hasCameras()) { // This should not be the case
            Log.i("b", "startPreviewWithTextureHelper() - no cameras are available!");
            return;
        }
        if (cameraState == CameraState.OPENED) {
            // Camera is open, just start preview
            Log.d("b", "startPreviewWithTextureHelper - Camera opened and we have a surface ready, setting it!");
            // onPreviewStarted reports the outcome.
            cameraBackend.startPreviewWithTexture(surfaceTexture);
        } else {
            // Camera will be started after opening it
            Log.d("b", "startPreviewWithTextureHelper(" + cameraState + ") - SurfaceTexture is ready, but camera isn't open. Not an error, can happen if texture is prepared before camera.");
        }
    }

    /**
     * First settles the video quality mode, which openCamera applies through
     * qualityModeResetPending, then acts according to the state.
     */
    public synchronized void startPreview(String newVideoQualityMode) {
        //check video quality mode change
        if (!videoQualityMode.equalsIgnoreCase("MHQ")) {
            if (AppSettings.getInstance().isVideoQualityModeBlocked(videoQualityMode)) { //last used mode is not allowed -> switch back to high quality mode
                Log.w("b", "Camera controller startPreview() - last used video quality is blocked or not supported - we will reset to default ");
                videoQualityMode = "MHQ";
                qualityModeResetPending = true;
            }
        }

        // If video is allowed, there is an encoder available, the mode is not blocked or unsupported - we switch to the new mode
        if (AppSettings.getInstance().isVideoAllowed() && AvcEncoderCapabilities.hasAvcEncoder) {
            if (!AppSettings.getInstance().isVideoQualityModeBlocked(newVideoQualityMode) && !videoQualityMode.equalsIgnoreCase(newVideoQualityMode)) {
                videoQualityMode = newVideoQualityMode;
                qualityModeResetPending = true;
            }
        }


        Log.d("b", "Camera controller startPreview() actual videoQualityMode = " + videoQualityMode);

        // The mode update above happens even when no camera exists.
        if (!hasCameras()) { // This should not be the case
            Log.i("b", "startPreview() - no cameras are available!");
            return;
        }
        switch (cameraState) {
            // Nothing is deferred here; the list has to be loaded through loadCameraList before a
            // later startPreview can open the camera.
            case UNINITIALIZED:
                Log.w("b", "startPreview called when camera list is not available! (and not loading)");
                if (previewListener != null) {
                    previewListener.onPreviewNotificationReceived(1004, 106);
                }
                break;
            case LOADING_CAMERA_LIST:
                Log.d("b", "startPreview called when camera list is still loading. Waiting for it to start preview...");
                // onCameraListLoaded opens the camera once the list arrives.
                startPreviewPending = true;
                break;
            case INITIALIZED:
                // With the list ready and no camera open, this opens straight away.
                openCamera();
                break;
            case CLOSING: // Once camera is done closing (see onCameraClosed), start preview
                startPreviewPending = true;
                break;
            case OPENING:
            case PREVIEW_STARTED:
                Log.w("b", "startPreview() called when camera is already opening/in preview (" + cameraState.name() + ")");
                break;
            case OPENED:
                Log.d("b", "startPreview() called when camera is already open");
                break;
            case TAKING_PICTURE:
                Log.w("b", "startPreview() should not be called in this state (" + cameraState.name() + ")");
                break;
            default:
                Log.w("b", "startPreview() called with an unexpected state?! (" + cameraState.name() + ")");
        }
    }

    public synchronized void setCameraZoom(float ratio) {
        if (!hasCameras()) { // This should not be the case
            Log.i("b", "cameraZoom() - no cameras are available!");
            return;
        }

        if (cameraState != CameraState.PREVIEW_STARTED) {
            Log.w("b", "cameraZoom() called when camera preview isn't started! (" + cameraState.name() + ")");
            return;
        }
        // Applied only while the preview runs; other states drop the request.
        cameraBackend.setZoom(ratio);
    }

    public synchronized void cameraFocus(Rect focusArea, Rect meteringArea, CameraBackend.FocusCallback callback) {
        if (!hasCameras()) { // This should not be the case
            Log.i("b", "cameraFocus() - no cameras are available!");
            return;
        }
        if (cameraState != CameraState.PREVIEW_STARTED) {
            Log.w("b", "cameraFocus() called when camera preview isn't started! (" + cameraState.name() + ")");
            return;
        }

        // The backend reports the focus result through the given callback.
        cameraBackend.focus(focusArea, meteringArea, callback);
    }

    /**
     * Joins the allowed states with commas, e.g. "INITIALIZED, OPENED, PREVIEW_STARTED", and logs
     * them with the current state.
     */
    private void reportWrongState(String operation, CameraState... allowed) {
        StringBuffer allowedStates = new StringBuffer();
        for (int i = 0; i < allowed.length; i++) {
            allowedStates.append(allowed[i].name());
            if (i < allowed.length - 1) {
                allowedStates.append(", ");
            }
        }
        Log.e("b", "Wrong state at " + operation + "()! current=" + cameraState.name() + " allowed=[" + allowedStates.toString() + "]");
    }

    /**
     * The single place that moves the state, so every transition is logged with its old and new
     * value.
     */
    private void changeState(CameraState newState) {
        Log.d("b", "Camera State changed " + cameraState.name() + " -> " + newState.name());
        cameraState = newState;
    }

    /**
     * An id missing from the list maps to 0, the first camera; -1 is never returned from here.
     */
    private int findCameraIndex(String cameraId) {
        for (int i = 0; i < cameraIds.size(); i++) {
            if (cameraIds.get(i).equals(cameraId)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * From the camera backend listener interface
     */
    @Override
    public void onCameraListLoaded(Exception e, List<String> cameras) {
        // Backend's answer to loadCameraList, with the ids or an error; a failure goes through
        // onCameraListLoadingFailed back to UNINITIALIZED.
        Log.v("b", "onCameraListLoaded " + (e != null ? e.getMessage() : ""));
        if (e != null) {
            onCameraListLoadingFailed(e, "Couldn't load camera list!");
            return;
        }

        // Stored first because findCameraIndex and selectCamera read it.
        cameraIds = cameras;

        boolean foundCamera = false;

        String frontCameraId = cameraBackend.getFrontCameraId();
        if (frontCameraId != null) {
            frontCameraIndex = findCameraIndex(frontCameraId);
        }
        String backCameraId = cameraBackend.getBackCameraId();
        if (backCameraId != null) {
            backCameraIndex = findCameraIndex(backCameraId);
        }

        // The front camera is preferred when both sides exist.
        if (frontCameraIndex != -1 || backCameraIndex != -1) {
            selectCamera(frontCameraIndex != -1 ? frontCameraIndex : backCameraIndex);
            foundCamera = true;

            // The deferred size computation runs now that the backend's ids are known.
            if (sizesPending) {
                sizesPending = false;
                computeResolutions();
            }
        } else {
            Log.e("b", "Can't use any camera?! (frontCameraId = " + frontCameraId +
                    ", backCameraId = " + backCameraId + ", mFrontCameraIndex = " + frontCameraIndex +
                    ", mBackCameraIndex = " + backCameraIndex + ")");
        }

        if (!foundCamera) {
            // e is null on this path, so only the message is logged with it.
            onCameraListLoadingFailed(e, "Couldn't select camera!");
            return;
        }

        // Pick the video color format from the formats of the selected camera
        List<Integer> outputFormats = cameraBackend.getSupportedOutputFormats(currentCameraId);
        // Preference order is YUV_420_888, then NV21, then YV12.
        if (outputFormats.contains(ImageFormat.YUV_420_888)) {
            videoColorFormat = ImageFormat.YUV_420_888;
        } else if (outputFormats.contains(ImageFormat.NV21)) {
            videoColorFormat = ImageFormat.NV21;
        } else if (outputFormats.contains(ImageFormat.YV12)) {
            videoColorFormat = ImageFormat.YV12;
        } else {
            // Fall back to NV21
            Log.e("b", "No supported output format?! Let's try NV21...");
            videoColorFormat = ImageFormat.NV21;
        }
        Log.v("b", "mVideoColorFormat: " + videoColorFormat);

        // The state is checked only after the fields are filled; if it changed during loading, the
        // ids and sizes are still stored but no transition or pending open happens.
        if (cameraState != CameraState.LOADING_CAMERA_LIST) {
            reportWrongState("onCameraListLoaded", CameraState.LOADING_CAMERA_LIST);
            return;
        }

        // INITIALIZED is set before the notification and before a pending open, which needs this
        // state in place before OPENING.
        changeState(CameraState.INITIALIZED);
        if (previewListener != null) {
            previewListener.onPreviewNotificationReceived(1004, 134);
        } else {
            Log.w("b", "onCameraListLoaded - No notification callback?!");
        }

        if (startPreviewPending) {
            startPreviewPending = false;
            Log.d("b", "Camera list loaded, start preview was pending, so opening camera now.");
            openCamera();
        }
    }

    /**
     * Backend's answer to every closeCamera call. The listener is notified first in every case; an
     * error drops all pending work and returns to INITIALIZED, and otherwise the flags decide
     * between reopening, switching or resting.
     */
    @Override
    public void onCameraClosed(Exception e) {
        Log.v("b", "onCameraClosed " + (e != null ? e.getMessage() : ""));
        if (previewListener != null) {
            previewListener.onPreviewNotificationReceived(1004, 136);
        }
        if (e != null) {
            Log.e("b", "Couldn't close camera?!", e);
            startPreviewPending = false;
            switchPending = false;
            changeState(CameraState.INITIALIZED);
            return;
        }

        // A startPreview that arrives while a switch is closing sets this flag, so the same camera
        // reopens; switchPending then stays set until onPreviewStarted clears it.
        if (startPreviewPending) {
            startPreviewPending = false;
            Log.d("b", "Camera closed, start preview was pending, so opening camera now.");
            openCamera();
        } else if (switchPending) {
            // Picks the opposite side of the camera that just closed, then opens it.
            selectCamera(usingFrontCamera ? backCameraIndex : frontCameraIndex);
            Log.d("b", "Camera controller switching to camera #" + cameraIndex + " (" + cameraIds.get(cameraIndex) + ")");
            openCamera();
        } else {
            changeState(CameraState.INITIALIZED);
        }
    }

    /**
     * Backend's answer to openCamera. A failure returns to INITIALIZED and reports a failed start;
     * success moves to OPENED, starts the preview if a surface is stored and runs the open
     * callback once.
     */
    public void onCameraOpened(Exception e) {
        Log.v("b", "onCameraOpened " + (e != null ? e.getMessage() : ""));

        if (e != null) {
            Log.e("b", "Couldn't open camera?!", e);
            changeState(CameraState.INITIALIZED);
            if (previewListener != null) {
                previewListener.onPreviewNotificationReceived(1004, 106);
            }
            return;
        }
        if (cameraState != CameraState.OPENING) {
            reportWrongState("onCameraOpened", CameraState.OPENING);
            return;
        }

        changeState(CameraState.OPENED);
        // The surface arrived before the camera; otherwise startPreviewWithTexture starts the
        // preview when it comes.
        if (surfaceTexture != null) {
            Log.d("b", "onCameraOpened - Camera opened and has surface, setting it! " + surfaceTexture);
            startPreviewWithTextureHelper(surfaceTexture);
        } else {
            Log.d("b", "Camera opened, but no surface...");
        }

        // Runs after the preview was requested, not after it started.
        if (pendingOpenCallback != null) {
            pendingOpenCallback.run();
            pendingOpenCallback = null;
        }
    }

    /**
     * The listener gets the data even after an error or in a wrong state, so data may be null; the
     * state only returns to PREVIEW_STARTED from TAKING_PICTURE.
     */
    @Override
    public void onCameraPictureTaken(Exception e, byte[] data, int width, int height) {
        Log.d("b", "OnCameraPictureTaken " + (e != null ? e.getMessage() : "") + " data = " + (data != null ? data.length : "null"));
        if (cameraState != CameraState.TAKING_PICTURE) {
            reportWrongState("OnCameraPictureTaken", CameraState.TAKING_PICTURE);
        } else {
            changeState(CameraState.PREVIEW_STARTED);
        }

        if (previewListener != null) {
            previewListener.onPictureTakenNotificationReceived(data, width, height);
        }
    }

    /**
     * Returns to UNINITIALIZED, so loadCameraList can be called again.
     */
    private void onCameraListLoadingFailed(Exception e, String logMsg) {
        // A pending start is dropped because there is no list to open from.
        startPreviewPending = false;
        Log.e("b", logMsg, e);
        changeState(CameraState.UNINITIALIZED);
        if (previewListener != null) {
            previewListener.onPreviewNotificationReceived(1004, 135);
        } else {
            Log.w("b", "onCameraListLoadingFailed - No notification callback?!");
        }
    }

    /**
     * Not synchronized. The surface is stored first so a camera opening later finds it; the helper
     * starts the preview at once only when the camera is already OPENED.
     */
    public void startPreviewWithTexture(SurfaceTexture surfaceTexture) {
        Log.v("b", "startPreviewWithTexture  SurfaceTexture=" + surfaceTexture);
        this.surfaceTexture = surfaceTexture;

        startPreviewWithTextureHelper(surfaceTexture);

        if (previewListener != null) {
            previewListener.onPreviewNotificationReceived(1004, 122);
        }
    }

    /**
     * An index of -1 leaves the selection unchanged; the facing comes from the backend rather than
     * from comparing with frontCameraIndex.
     */
    private void selectCamera(int index) {
        if (index != -1) {
            cameraIndex = index;
            currentCameraId = cameraIds.get(cameraIndex);
            usingFrontCamera = cameraBackend.isFrontFacing(currentCameraId);
        }
    }

    public static Integer getDefaultCameraId(Context context) {
        // Returns Camera2Controller's hardware level on Lollipop and later, otherwise null.
        Integer hardwareLevel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            hardwareLevel = Camera2Controller.getHardwareLevel(context);
        }
        return hardwareLevel;
    }

    public static boolean isCamera2Supported(Context context) {
        // Before Lollipop this always returns false without touching the camera service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        return Camera2Controller.isHardwareLevelSupported(context);
    }

    public static List<String> getCameraIdsForFacing(Context context, boolean front) {
        List<String> cameraIds = null;
        // Returns Camera2Controller's id list for the given facing on Lollipop and later,
        // otherwise null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cameraIds = Camera2Controller.getColorEffectIds(context, front);
        }
        return cameraIds;
    }

    /**
     * Applies a color effect: 0 none, 1 mono, 2 negative, 3 solarize, 4 sepia, 5 posterize, 6
     * whiteboard, 7 blackboard, 8 aqua.
     */
    public synchronized void setColorEffect(int colorEffect) {
        // No state check beyond having cameras; the backend reports failures through
        // onCameraColorEffect.
        if (!hasCameras()) { // This should not be the case
            Log.i("b", "setColorEffect() - no cameras are available!");
            return;
        }
        cameraBackend.setColorEffect(colorEffect);
    }

    @Override
    public void onCameraColorEffect(Exception e) {
        // Failures are only logged; the state and any saved effect stay as they are.
        Log.e("b", "Couldn't set color effect?!", e);
    }

    @Override
    public void onCameraFlashMode(Exception e) {
        Log.e("b", "Couldn't set flash mode?!", e);
    }

    /**
     * Closes the camera; onCameraClosed follows.
     */
    public synchronized void closeCamera() {
        // Only an active camera can be closed; CLOSING, INITIALIZED and earlier states are refused
        // with a log.
        if (!cameraState.isActive()) {
            reportWrongState("closeCamera", CameraState.OPENING, CameraState.OPENED, CameraState.PREVIEW_STARTED, CameraState.TAKING_PICTURE);
            return;
        }
        // Cleared so onCameraClosed settles in INITIALIZED instead of reopening.
        startPreviewPending = false;
        changeState(CameraState.CLOSING);
        cameraBackend.closeCamera();
    }

    /**
     * Releases the camera for good; the controller is not used afterwards.
     */
    public synchronized void release() {
        // Both flags are cleared before the backend is released, so an onCameraClosed that still
        // arrives can neither reopen nor switch.
        startPreviewPending = false;
        switchPending = false;
        cameraBackend.release();
        changeState(CameraState.UNINITIALIZED);
    }

    public void setOpenCallback(Runnable runnable) {
        // A later call replaces an earlier callback that hasn't run yet.
        pendingOpenCallback = runnable;
    }

    public void onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.v("b", "onSurfaceTextureDestroyed (camera state = " + cameraState + ")");

        // Only the stored surface is cleared; destroying another surface leaves it in place.
        if (surfaceTexture == surface) {
            surfaceTexture = null;
            Log.v("b", "onSurfaceTextureDestroyed " + surface);
        }

        // The notification below is sent on every path, even without cameras.
        if (!hasCameras()) { // This should not be the case
            Log.i("b", "onSurfaceTextureDestroyed() - no cameras are available!");
            // Continue to post notification
        } else if (!cameraState.isActive()) {
            Log.w("b", "onSurfaceTextureDestroyed - Already closing or closed, ignoring (current state = " + cameraState.name() + ")");
        } else {
            // A pending start is dropped so the camera does not reopen without a surface.
            startPreviewPending = false;
            changeState(CameraState.CLOSING);
            cameraBackend.closeCamera();
        }

        if (previewListener != null) {
            previewListener.onPreviewNotificationReceived(1004, 124);
        }
    }

    /**
     * Normal lifecycle is UNINITIALIZED, then LOADING_CAMERA_LIST, INITIALIZED, OPENING, OPENED
     * and PREVIEW_STARTED, with TAKING_PICTURE returning to PREVIEW_STARTED; CLOSING leads back to
     * INITIALIZED or, for a switch or pending start, on to OPENING.
     */
    public enum CameraState {
        UNINITIALIZED,
        LOADING_CAMERA_LIST,
        INITIALIZED,
        OPENING,
        OPENED,
        PREVIEW_STARTED,
        TAKING_PICTURE,
        CLOSING;

        /**
         * Excludes OPENING and TAKING_PICTURE, so flash calls are refused during those states.
         */
        public boolean isOpen() {
            return this == OPENED || this == PREVIEW_STARTED;
        }

        /**
         * States in which the backend holds or is acquiring a camera; only these can be closed.
         */
        public boolean isActive() {
            return this == OPENING || this == OPENED || this == PREVIEW_STARTED || this == TAKING_PICTURE;
        }

        /**
         * True from INITIALIZED onward, including CLOSING, so list-based queries keep working
         * while a camera closes.
         */
        public boolean isListReady() {
            return this != UNINITIALIZED && this != LOADING_CAMERA_LIST;
        }
    }
}
