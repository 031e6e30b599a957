/*
 * Drives one camera through the camera2 API. It lists the cameras and caches their descriptors in
 * shared preferences. It opens a device and builds a capture session from a preview surface, a
 * frame reader and a JPEG still reader, then keeps a repeating request whose builder the zoom,
 * flash, effect and focus setters edit in place. Control moves through callbacks: openCamera leads
 * to onOpened, startPreviewWithTexture creates the session, and onConfigured builds the repeating
 * request and reports that the preview started. Results pass through captureCallback, which
 * finishes auto-exposure settling, steps exposure compensation toward a target frame rate and
 * completes tap-to-focus, while reports and errors are posted to mainHandler as tasks.
 */
package renlario.client.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaActionSound;
import android.os.Build;
import android.util.Log;
import android.util.Range;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import renlario.client.application.AppSettings;
import renlario.client.util.CameraSize;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Camera controller implementation based on the camera2 API.
 */
@RequiresApi
public class Camera2Controller extends CameraBackend {

    /**
     * Receives the asynchronous outcome of cameraManager.openCamera on cameraHandler. The device
     * is usable only after onOpened stores it, so startPreviewWithTexture and the setters that
     * check cameraDevice must wait for that point.
     */
    private final CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            Log.d(TAG, "openCamera() - onOpened() :)");

            // Stored before the notification so that any call made in response, such as starting
            // the preview, already finds a non-null device.
            cameraDevice = camera;
            notifyCameraOpened((Exception) null);
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            Log.d(TAG, "openCamera() - onDisconnected()");

            // Closes the session, device and readers and nulls them, so later setters see a null
            // device and return early. The failure reaches the listener only as a task posted to
            // the main thread, and is dropped when no listener is set.
            releaseResources();
            Exception e = new Exception("Camera disconnected!");
            if (listener != null) {
                mainHandler.post(new CameraErrorTask(Camera2Controller.this, e));
            }
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int err) {
            // The switch only chooses a log message; every error code, known or not, then takes
            // the same release-and-report path below.
            switch (err) {
                case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                    Log.e(TAG, "openCamera() - onError(): ERROR_CAMERA_IN_USE");
                    break;
                case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                    Log.e(TAG, "openCamera() - onError(): ERROR_MAX_CAMERAS_IN_USE");
                    break;
                case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                    Log.e(TAG, "openCamera() - onError(): ERROR_CAMERA_DISABLED");
                    break;
                case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                    Log.e(TAG, "openCamera() - onError(): ERROR_CAMERA_DEVICE");
                    break;
                case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                    Log.e(TAG, "openCamera() - onError(): ERROR_CAMERA_SERVICE");
                    break;
                default:
                    Log.e(TAG, "openCamera() - onError() unknown error?! #" + err);
                    break;
            }

            releaseResources();
            Exception e = new Exception("Camera error #" + err);
            if (listener != null) {
                mainHandler.post(new CameraErrorTask(Camera2Controller.this, e));
            }
        }

        @Override
        public void onClosed(@NonNull CameraDevice camera) {
            Log.d(TAG, "openCamera() - onClosed");
            super.onClosed(camera);

            // Releasing again after the device has closed finds every field already null and does
            // nothing more. resetState then clears the per-open zoom, crop, exposure, image-info
            // and flash state so the next openCamera starts fresh.
            releaseResources();
            resetState();
        }
    };

    /**
     * Receives the result of the createCaptureSession call made by startPreview. A session
     * configured after the device was released is not stored, so setters never pick it up.
     */
    private final CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
            if (cameraDevice == null) {
                Log.w(TAG, "openCamera() - onConfigured, but camera device is null!");
                return;
            }

            Log.d(TAG, "openCamera() - onConfigured! :)");
            // The session must be stored before configurePreviewRequest runs, because that method
            // creates its builder from captureSession and startRepeatingRequest returns early
            // while the field is null.
            captureSession = session;

            try {
                // A CameraAccessException while building or issuing the repeating request tears
                // everything down and reports a preview start error instead of a successful start.
                configurePreviewRequest(Camera2Controller.this);
                notifyPreviewStarted((Exception) null);
            } catch (CameraAccessException e) {
                e.printStackTrace();
                releaseResources();
                if (listener != null) {
                    mainHandler.post(new PreviewStartErrorTask(Camera2Controller.this, e));
                }
            }
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
            Log.w(TAG, "openCamera() - onConfigureFailed! :(");
            // Frees the device and readers as well as the session, then reports the failure
            // through the same task type that onConfigured uses for exceptions.
            releaseResources();
            Exception e = new Exception("Camera configure failed!");
            if (listener != null) {
                mainHandler.post(new PreviewStartErrorTask(Camera2Controller.this, e));
            }
        }
    };

    /**
     * Watches the results of the repeating preview request and of the focus capture requests. It
     * can edit requestBuilder and reissue the repeating request, so the settings it changes take
     * effect on later frames, not on the result that caused them.
     */
    private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);

            if (result == null) {
                Log.w(TAG, "onCaptureCompleted() - null result?!");
                return;
            }

            // SENSOR_FRAME_DURATION is in nanoseconds; a missing value stores 0, which
            // getFrameRate reports as 0 fps.
            Long frameDurationValue = result.get(CaptureResult.SENSOR_FRAME_DURATION);
            mFrameDuration = (frameDurationValue == null) ? 0 : frameDurationValue;

            // Records whether any step below changed requestBuilder, so the repeating request is
            // reissued at most once per result.
            boolean needsApply = false;

            // Start performing Auto-Exposure convergence operations if it hasn't
            // converged already
            if (!aeConverged) {
                // Start timer...
                if (aeStartTime == 0) {
                    // The timer starts at the first result after an open or reset; aeStartTime 0
                    // means not started, and resetState restores that value.
                    aeStartTime = System.currentTimeMillis();
                }

                long timeSinceAutoExposureStart = System.currentTimeMillis() - aeStartTime;
                Integer value = result.get(CaptureResult.CONTROL_AE_STATE);
                // A device that reports no AE state counts as converged at once, so the settling
                // step is not held back by the timeout.
                int exposureState = (value == null) ? CaptureResult.CONTROL_AE_STATE_CONVERGED : value;

                // 0: Inactive, 1: Searching, 2: Converged
                if (exposureState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                    aeConverged = true;
                    Log.v(TAG, "onCaptureCompleted - Auto-Exposure converged! (took " + timeSinceAutoExposureStart + "ms)");
                } else if (timeSinceAutoExposureStart > 1000) {
                    // We give up
                    aeConverged = true;
                    // After 1000 ms without convergence the code stops waiting. Example: AE is
                    // still searching 1001 ms after the first result, so aeConverged becomes true
                    // and the settings below are applied anyway.
                    Log.v(TAG, "onCaptureCompleted - Auto-Exposure timed-out! we assume it converged.");
                }

                // Runs only on the single result where aeConverged flips to true, because the
                // enclosing block is skipped afterwards until resetState clears the flag. A
                // mirrored setting locks white balance at its settled value, and an exposureIndex
                // other than -1 is written as SENSOR_SENSITIVITY.
                if (aeConverged && cameraSetting != null) {

                    if (cameraSetting.mirrored) {
                        requestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, Boolean.TRUE);
                        needsApply = true;
                    }
                    if (cameraSetting.exposureIndex != -1) {
                        requestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, cameraSetting.exposureIndex);

                        needsApply = true;
                    }
                }
            }

            // Active only after applyCameraSettings stored a positive target in
            // exposure-compensation mode; the initial -1 keeps it off. currentFps holds the
            // CONTROL_AE_EXPOSURE_COMPENSATION value reported in the result.
            if (mExposureCompensationTarget > 0) {
                int currentFps = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);

                // Steps only once the result shows the value last requested, so each step waits
                // until the previous one appears in results. It goes down by one while the
                // measured rate is below target and above the range's lower bound, and up by one
                // while the rate is above target and the value is below 0. Example: target 30,
                // rate 24, value 0, lower bound -12 gives -1; rate 33 with value -2 gives -1. The
                // value never rises above 0.
                if (currentFps == exposureCompensation) {
                    int camFps = getFrameRate();

                    if (camFps < mExposureCompensationTarget && currentFps > cameraDescriptor.getExposureCompensationRange().getLower()) {
                        exposureCompensation = currentFps - 1;
                        needsApply = true;
                    } else if (camFps > mExposureCompensationTarget && currentFps < 0) {
                        exposureCompensation = currentFps + 1;
                        needsApply = true;
                    }

                    // needsApply may also have been set by the auto-exposure block, in which case
                    // the unchanged compensation value is simply written again.
                    if (needsApply) {
                        requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureCompensation);
                    }
                }
            }

            // A single setRepeatingRequest call carries every change gathered above.
            if (needsApply) {
                startRepeatingRequest();
            }

            // The AF state is read on every result but only matters while a focus() call is
            // pending.
            int afState = result.get(CaptureResult.CONTROL_AF_STATE);

            // handle auto focus, if it's pending for us
            if (focusPending && (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED)) {
                // Either locked state ends the scan: FOCUSED_LOCKED reports success and
                // NOT_FOCUSED_LOCKED reports failure. Clearing focusPending first stops later
                // results in the same locked state from firing the callback again.
                focusPending = false;
                focusCallback.onFocusComplete((afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED) || (afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED));
                focusCallback = null;

                // Cancel the AF trigger and return it to idle so it does not stay locked
                triggerAutofocus();
            }
        }

        // Sends a single CANCEL capture and then a single IDLE capture so the lens leaves the
        // locked state, then restarts the repeating request with the trigger at IDLE. Capture
        // failures are only logged, and nothing is sent when there is no session.
        private void triggerAutofocus() {
            if (captureSession != null) {
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                try {
                    captureSession.capture(requestBuilder.build(), captureCallback, cameraHandler);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }

                // Setting the trigger back to IDLE after the CANCEL capture stops later requests
                // from this builder from cancelling focus again.
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);

                try {
                    captureSession.capture(requestBuilder.build(), captureCallback, cameraHandler);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }

                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                startRepeatingRequest();
            }
        }
    };

    private final static String TAG = "h";
    /**
     * Preferences file that records how many camera descriptors are cached; each descriptor lives
     * in its own file named by its index.
     */
    private final static String PREFS_NAME = "CAMERA2_LIST";
    /**
     * Effect lists per lens facing, shared by all instances and filled lazily by
     * initColorEffectLists; null when that facing was not found.
     */
    private static List<Integer> backColorEffects;
    private static List<Integer> frontColorEffects;
    /**
     * Null until loadCameraList finishes; findCamera and the front and back id lookups iterate it,
     * so they need the list to be loaded.
     */
    private List<CameraParameters2> cameraList = null;
    /**
     * Descriptor of the opened camera, set by openCamera and cleared by resetState; zoom and
     * exposure compensation read their limits from it.
     */
    private CameraParameters2 cameraDescriptor;
    private CameraManager cameraManager;
    private CameraDevice cameraDevice;
    private ImageReader frameReader;
    private ImageReader stillReader;
    private CameraCaptureSession captureSession;
    /**
     * Builder of the repeating preview request, created anew in configurePreviewRequest. Setters
     * change fields on it and reissue it, and focus temporarily sets its AF trigger.
     */
    private CaptureRequest.Builder requestBuilder;
    /**
     * Digital zoom factor; 1 means the full active array.
     */
    private float zoom = 1F;
    /**
     * Crop for the current zoom in active-array coordinates, reused by takePicture so stills match
     * the preview; null until setZoom computes one.
     */
    private Rect cropRegion = null;
    /**
     * -1 until openCamera computes the orientation.
     */
    private int displayOrientation = -1;
    private int videoWidth;
    private int videoHeight;
    private CameraSize pictureSize;
    private int previewFormat;
    /**
     * Frame consumer; volatile because setPreviewCallback sets it while the frame reader listener
     * reads it on cameraHandler.
     */
    private volatile CameraCallback imageListener = null;
    private int cameraFacing;
    /**
     * Effect, flash and AF mode are remembered so each newly built preview or still request starts
     * from the current choice.
     */
    private int colorEffect = CaptureResult.CONTROL_EFFECT_MODE_OFF;
    private int flashMode = CaptureResult.FLASH_MODE_OFF;
    private int afMode = CaptureResult.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
    private int degrees;
    private MeteringRectangle[] afRegions;
    private MeteringRectangle[] aeRegions;
    /**
     * True from a successful focus trigger capture until captureCallback sees a locked AF state.
     */
    private boolean focusPending = false;
    /**
     * Set by the constructor from the device model and hardware strings; focus() uses them to
     * preset the AF trigger.
     */
    private boolean samsungAfQuirk = false;
    private boolean qualcommAfQuirk = false;
    private FocusCallback focusCallback = null;
    /**
     * Whether AE settling has finished since the last reset; once true, captureCallback skips the
     * settling block.
     */
    private boolean aeConverged = false;
    /**
     * Only a positive value turns on the compensation stepping in captureCallback; -1 leaves it
     * off.
     */
    private int mExposureCompensationTarget = -1;                   // To know which FPS V2 should try to hit (when supported)

    private long aeStartTime = 0;   //if != 0, we are waiting for AE convergence
    /**
     * Last compensation value written to requestBuilder; captureCallback checks results against it
     * before taking another step.
     */
    private int exposureCompensation;
    /**
     * Nanoseconds per frame from the latest result; 0 when unknown or after closeCamera.
     */
    private long mFrameDuration = 0;
    private int frameRate;
    /**
     * Whether the current listener has received image info; setPreviewCallback and resetState
     * clear it so the next frame reports the info again.
     */
    private volatile boolean imageInfoDelivered = false;
    /**
     * Plane layout of preview frames, loaded from preferences by openCamera and then confirmed or
     * replaced from the first frame.
     */
    private volatile ImageInfo imageInfo = null;
    private Surface previewSurface;
    /**
     * Created on the first takePicture and kept for later calls.
     */
    private MediaActionSound shutterSound;              // Use framework to play a shutter sound
    /**
     * Settings passed to openCamera; applied to every new preview and still request and consulted
     * once AE settles.
     */
    private CameraParameters cameraSetting;

    /********************************************************************************************************************************
     *       Constructor
     ********************************************************************************************************************************/
    public Camera2Controller(Context context) {
        // Only counts the cameras; descriptors are loaded later by loadCameraList. A failure while
        // listing ids leaves cameraCount at 0.
        this.context = context;
        cameraManager = (CameraManager) this.context.getSystemService(Context.CAMERA_SERVICE);

        String[] cameraIds = null;
        try {
            cameraIds = cameraManager.getCameraIdList();
        } catch (Throwable e) {
            Log.e(TAG, "Can't access camera list?", e);
        }
        cameraCount = (cameraIds == null) ? 0 : cameraIds.length;

        // Lower-cased with spaces removed so the model and hardware checks ignore case and
        // spacing.
        String model = Build.MODEL.toLowerCase(Locale.US).replace(" ", "");
        String hardware = Build.HARDWARE.toLowerCase(Locale.US).replace(" ", "");

        // On models matching this prefix the hardware string picks exactly one quirk: a match on
        // the checked token after the replace sets qualcommAfQuirk, and no match sets
        // samsungAfQuirk. On other models both stay false.
        if (model.contains("sm-g93")) {
            boolean contains = hardware.replace("qual", "q").contains("qcom");
            qualcommAfQuirk = contains;
            samsungAfQuirk = !contains;
        }
    }

    /**
     * Builds the repeating preview request on the configured session and starts it. Though static,
     * it works entirely on the given controller's fields and needs captureSession set, which
     * onConfigured does just before calling it. Steps run in a fixed order: base modes,
     * antibanding, surface target, then the caller's settings, so later writes override earlier
     * ones.
     */
    static void configurePreviewRequest(Camera2Controller controller) throws CameraAccessException {
        Log.v(TAG, "configurePreviewRequest()");

        if (controller.cameraDevice == null) {
            Log.w(TAG, "configurePreviewRequest() - camera device is null!");
            return;
        }

        // The frame reader surface is not added here; only setPreviewCallback adds or removes it,
        // on the builder that exists at that time.
        controller.requestBuilder = controller.captureSession.getDevice().createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
        controller.requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, controller.afMode);
        controller.requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        controller.requestBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, controller.colorEffect);
        controller.requestBuilder.set(CaptureRequest.FLASH_MODE, controller.flashMode);
        // Must run after the builder exists because it writes to it; applyCameraSettings
        // afterwards can override its antibanding choice with OFF.
        controller.applyAntibanding();

        if (controller.previewSurface != null) {
            controller.requestBuilder.addTarget(controller.previewSurface);
        }

        // VIDEO mode lets the frame-rate range or exposure-compensation target from the settings
        // apply to this request.
        controller.applyCameraSettings(controller.requestBuilder, controller.cameraSetting, CaptureMode.VIDEO);
        controller.startRepeatingRequest();
    }

    /**
     * True only on API 22 and up, when the combined level from getHardwareLevel is known and is
     * not LEGACY; a null level counts as unsupported.
     */
    protected static boolean isHardwareLevelSupported(@NonNull Context context) {
        boolean retVal = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Integer val = getHardwareLevel(context);
            if (val != null) {
                retVal = (val != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
            }
        }
        return retVal;
    }

    /**
     * Release camera resources, such as ImageReaders, CaptureSession and camera device
     */
    private synchronized void releaseResources() {
        // Synchronized because it runs from camera callbacks and posted tasks on cameraHandler and
        // directly from the openCamera and startPreview failure paths. Each object is closed once
        // and its field nulled, so a second call does nothing. The session is closed before the
        // device that owns it, and an exception stops the remaining steps and is only logged.
        try {
            // Close the capture session first
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }

            // then referenced objects
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }

            if (frameReader != null) {
                frameReader.close();
                frameReader = null;
            }

            if (stillReader != null) {
                stillReader.close();
                stillReader = null;
            }

        } catch (Exception e) {
            Log.e(TAG, "Can't free camera resources?!", e);
        }
    }

    /**
     * Forces 50 Hz antibanding only when antibanding is enabled, ShaderUtils.isIlToken accepts the
     * stored region code and the opened camera lists that mode; otherwise the template default
     * stays. It looks up characteristics by the open device's id, so it needs cameraDevice.
     */
    private void applyAntibanding() {
        if (antibandingEnabled) {
            AppSettings settings = AppSettings.getInstance();

            if (ShaderUtils.isIlToken(settings.regionCode)) {
                try {
                    CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraDevice.getId());

                    if (cameraCharacteristics != null) {
                        for (int i : cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES)) {
                            if (i == CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_50HZ)
                                requestBuilder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_50HZ);
                        }
                    }

                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reissues requestBuilder as the repeating request with captureCallback. The session is read
     * once into a local so the null check and the call use the same object even if release clears
     * the field in between. Failures, including the IllegalStateException a closed session throws,
     * are only logged.
     */
    private void startRepeatingRequest() {
        CameraCaptureSession session = captureSession;
        if (session == null) {
            return;
        }

        try {
            session.setRepeatingRequest(requestBuilder.build(), captureCallback, cameraHandler);
        } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
            e.printStackTrace();
            Log.e(TAG, "Failed setting repeating request: " + requestBuilder, e);
        }
    }

    /**
     * True on API 21 and up when either the front or the back effect list passes the count check
     * of exactly 4. The lists are fetched lazily, and the fetch runs again whenever both are still
     * null.
     */
    protected static boolean isColorEffectsSupported(@NonNull Context context) {
        boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (frontColorEffects == null && backColorEffects == null) {
                Camera2Controller.initColorEffectLists(context);
            }

            boolean frontColorEffectsOk = CameraParameters2.countSupportedValues(frontColorEffects) == 4;
            boolean backColorEffectsOk = CameraParameters2.countSupportedValues(backColorEffects) == 4;

            result = (frontColorEffectsOk || backColorEffectsOk);
            Log.v(TAG, "isCameraTwoColorEffectsSupported - isColorEffectsSupported = " + result);
        } else {
            Log.e(TAG, "isCameraTwoColorEffectsSupported - Called on a PRE-LOLLIPOP version?!");
        }

        return result;
    }

    @Override
    public int getDisplayRotation() {
        // Display rotation in degrees captured at the last openCamera.
        return degrees;
    }

    @Override
    public void stopFlash() {
        setFlashMode(CaptureResult.FLASH_MODE_OFF);
    }

    @Override
    public boolean isFrontFacing(String cameraId) {
        // Callers must pass an id from the loaded list; findCamera returns null for other ids and
        // this line dereferences the result.
        return (findCamera(cameraId).getFacing() == CameraCharacteristics.LENS_FACING_FRONT);
    }

    @Override
    public float getZoom() {
        return zoom;
    }

    @Override
    public void startFlash() {
        // Torch keeps the flash lit continuously instead of firing once.
        setFlashMode(CaptureResult.FLASH_MODE_TORCH);
    }

    /**
     * Sends one still capture with the current effect, flash, zoom crop and settings; the JPEG
     * arrives separately through stillReader's listener. Returns true once the request is
     * submitted, and false when no device is open or building or submitting throws
     * CameraAccessException, so true does not mean a picture was produced.
     */
    @Override
    public boolean takePicture() {
        Log.v(TAG, "takePicture()");

        if (cameraDevice == null) {
            Log.w(TAG, "takePicture() - camera device is null!");
            return false;
        }

        // Add the android shutter sound to the app.
        if (shutterSound == null) {
            // Created and loaded once and reused, so later calls skip loading.
            shutterSound = new MediaActionSound();
            shutterSound.load(MediaActionSound.SHUTTER_CLICK);
        }

        try {
            // A separate still builder, independent of requestBuilder, so the capture leaves the
            // repeating preview request unchanged.
            CaptureRequest.Builder stillRequestBuilder = captureSession.getDevice().createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            stillRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            stillRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            stillRequestBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, colorEffect);
            stillRequestBuilder.set(CaptureRequest.FLASH_MODE, flashMode);

            // Both targets must be among the surfaces declared in createCaptureSession, which
            // startPreview does.
            if (previewSurface != null) {
                stillRequestBuilder.addTarget(previewSurface);
            }

            if (stillReader != null) {
                stillRequestBuilder.addTarget(stillReader.getSurface());
            }

            // Reusing the preview crop makes the still match the zoom shown on screen.
            if (cropRegion != null) {
                stillRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
            }

            // STILL mode skips the frame-rate and exposure-compensation branches of
            // applyCameraSettings.
            applyCameraSettings(stillRequestBuilder, cameraSetting, CaptureMode.STILL);

            // Completion is only logged; a failure is reported as a picture task carrying the
            // error and no data.
            captureSession.capture(stillRequestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);
                    Log.v(TAG, "Still image onCaptureCompleted!");
                }

                @Override
                public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
                    super.onCaptureFailed(session, request, failure);
                    Log.v(TAG, "Still image onCaptureFailed!");
                    RuntimeException e = new RuntimeException("Camera2 capture failure (error " + failure.getReason() + ")");
                    if (listener != null) {
                        mainHandler.post(new PictureTakenTask(Camera2Controller.this, e, null, -1, -1));
                    }
                }

                @Override
                public void onCaptureStarted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, long timestamp, long framenumber) {
                    super.onCaptureStarted(session, request, timestamp, framenumber);
                    Log.v(TAG, "Still image onCaptureStarted!");
                    // Plays the shutter click when the capture starts.
                    shutterSound.play(MediaActionSound.SHUTTER_CLICK);
                }
            }, cameraHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "Can't create capture request for still capture", e);
            e.printStackTrace();

            return false;
        }

        return true;
    }

    @Override
    public String getFrontCameraId() {
        // Returns the first front-facing camera in list order, or null when there is none; needs
        // loadCameraList to have run.
        for (CameraParameters2 camera : cameraList) {
            if (camera.getFacing() == CameraCharacteristics.LENS_FACING_FRONT) {
                return camera.getCameraId();
            }
        }
        return null;
    }

    @Override
    public boolean isColorEffectsSupported(String cameraId) {
        return findCamera(cameraId).supportsColorEffects();
    }

    /**
     * Fills cameraList once, either from the preferences cache or by querying CameraManager and
     * then writing that cache. On failure a CameraListErrorTask is posted when a listener exists;
     * on success setCameraList notifies with the ids.
     */
    @Override
    public void loadCameraList() {
        if (cameraList != null && !cameraList.isEmpty()) {
            // A second call with a loaded list only logs, so the listener is not notified again.
            Log.w(TAG, "loadCameraList() - Camera list already loaded and yet we were called again?!");
        } else {
            SharedPreferences cameraListPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            // Check if we have shared preferences of CameraInfo
            if (cameraListPrefs.contains("CAMERA_LIST_NUMBER_OF_CAMERAS")) {
                // The count key marks the cache; it is written after the per-camera files are
                // filled, so its presence means descriptors were saved before.
                Log.v(TAG, "loadCameraList() - found camera info in shared prefs, loading it now...");

                int numberOfCameras = cameraListPrefs.getInt("CAMERA_LIST_NUMBER_OF_CAMERAS", 0);
                List<CameraParameters2> newCameraList = new ArrayList<>(numberOfCameras);
                for (int i = 0; i < numberOfCameras; i++) {
                    // Each camera's descriptor is read from its own file named by its index, the
                    // same names used when saving.
                    SharedPreferences prefs = context.getSharedPreferences("CAMERA2_INFO_" + i, Context.MODE_PRIVATE);
                    CameraParameters2 parameters = CameraParameters2.fromPreferences(prefs);
                    newCameraList.add(parameters);
                }

                // Finally when cameraList is completed, we invoke the callback method onCameraList
                setCameraList(newCameraList);

            } else {
                Log.v(TAG, "loadCameraList() - No shared prefs? get it once");
                Log.v(TAG, "loadCameraList() - loading camera info in background");

                List<CameraParameters2> cameraList;

                try {
                    // queryCameraList logs and skips failures for individual cameras, so an empty
                    // list is possible and is handled next.
                    cameraList = queryCameraList();
                } catch (Exception e) {
                    Log.e(TAG, "loadCameraList() - Can't open camera! probably used by another application?", e);

                    if (listener != null) {
                        mainHandler.post(new CameraListErrorTask(this, e, null));
                    }
                    return;
                }

                if (cameraList.isEmpty()) {
                    Log.e(TAG, "loadCameraList() - Can't get camera descriptors?!");

                    Exception e = new Exception("Can't get camera descriptors?!");
                    if (listener != null) {
                        mainHandler.post(new CameraListErrorTask(this, e, null));
                    }
                    return;
                }

                for (int i = 0; i < cameraList.size(); i++) {
                    // Index i becomes the file name, so the cache keeps the order of
                    // getCameraIdList.
                    SharedPreferences prefs = context.getSharedPreferences("CAMERA2_INFO_" + i, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    CameraParameters2 params = cameraList.get(i);
                    params.saveToPreferences(editor);
                }

                SharedPreferences.Editor editor = cameraListPrefs.edit();
                editor.putInt("CAMERA_LIST_NUMBER_OF_CAMERAS", cameraList.size());
                editor.putInt("CAMERA_LIST_SDK_LEVEL", Build.VERSION.SDK_INT);
                editor.putString("CAMERA_LIST_FW_VERSION", "10.361301");
                // commit writes the count file synchronously before setCameraList notifies the
                // listener.
                editor.commit();

                setCameraList(cameraList);
            }
        }
    }

    public boolean isAeConverged() {
        return aeConverged;
    }

    /**
     * Maps the camera2 effect constant back to the index scheme of setColorEffect: 1 MONO, 2
     * NEGATIVE, 3 SOLARIZE, 4 SEPIA, 5 POSTERIZE, 6 WHITEBOARD, 7 BLACKBOARD, 8 AQUA, and 0 for
     * OFF or anything else. The two switches are inverses, so setColorEffect(5) reads back 5.
     */
    @Override
    public int getColorEffect() {
        switch (colorEffect) {
            case CaptureRequest.CONTROL_EFFECT_MODE_AQUA:
                return 8;
            case CaptureRequest.CONTROL_EFFECT_MODE_BLACKBOARD:
                return 7;
            case CaptureRequest.CONTROL_EFFECT_MODE_MONO:
                return 1;
            case CaptureRequest.CONTROL_EFFECT_MODE_NEGATIVE:
                return 2;
            case CaptureRequest.CONTROL_EFFECT_MODE_POSTERIZE:
                return 5;
            case CaptureRequest.CONTROL_EFFECT_MODE_SEPIA:
                return 4;
            case CaptureRequest.CONTROL_EFFECT_MODE_SOLARIZE:
                return 3;
            case CaptureRequest.CONTROL_EFFECT_MODE_WHITEBOARD:
                return 6;
            default:
                return 0;
        }
    }

    @Override
    public boolean isFlashOn() {
        // Any mode other than OFF, torch or single, counts as on.
        return flashMode != CaptureRequest.FLASH_MODE_OFF;
    }

    /**
     * Linear search by id over cameraList; returns null when no entry matches and needs the list
     * loaded.
     */
    private CameraParameters2 findCamera(String cameraId) {
        for (CameraParameters2 parameters : cameraList) {
            if (parameters.getCameraId().equals(cameraId)) {
                return parameters;
            }
        }

        return null;
    }

    /********************************************************************************************************************************
     *       This static method fetches all camera-two effects supported by each camera
     ********************************************************************************************************************************/
    private static void initColorEffectLists(@NonNull Context context) {
        // Takes the effect arrays of the first back-facing and the first front-facing camera and
        // stops once both are found. A camera whose characteristics fail, or that has no facing
        // value to unbox, is skipped by the inner catch. The static lists are assigned only when
        // an array was found, so a missing facing keeps its list null.
        int[] backColorEffects = null;
        int[] frontColorEffects = null;
        boolean backDone = false;
        boolean frontDone = false;

        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            Log.w(TAG, "initCameraTwoEffectLists - No camera service?");
            return;
        }

        try {
            for (String cameraId : manager.getCameraIdList()) {
                try {
                    CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(cameraId);

                    // Note that we assume that a particular kind of camera
                    // (front/back), either has none or ALL modes supported!
                    if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK && !backDone) {
                        backDone = true;
                        backColorEffects = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS);
                    } else if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT && !frontDone) {
                        frontDone = true;
                        frontColorEffects = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS);
                    }

                    if (backDone && frontDone) {
                        break;
                    }

                } catch (Throwable e) {
                    Log.e(TAG, "initCameraTwoEffectLists - Exception accessing camera characteristics", e);
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "initCameraTwoEffectLists - Exception accessing cameras", e);
        }

        if (backColorEffects != null) {
            Camera2Controller.backColorEffects = new ArrayList<>(backColorEffects.length);
            for (int i = 0; i < backColorEffects.length; i++) {
                Camera2Controller.backColorEffects.add(backColorEffects[i]);
            }
        }

        if (frontColorEffects != null) {
            Camera2Controller.frontColorEffects = new ArrayList<>(frontColorEffects.length);
            for (int i = 0; i < frontColorEffects.length; i++) {
                Camera2Controller.frontColorEffects.add(frontColorEffects[i]);
            }
        }
    }

    @Override
    public boolean isContinuousFlashSupported(String cameraId) {
        return findCamera(cameraId).isContinuousFlash();
    }

    @Override
    public boolean isFocusOnTapSupported(String cameraId) {
        return findCamera(cameraId).supportsAutoFocus();
    }

    @Override
    public boolean isDigitalZoomSupported(String cameraId) {
        return findCamera(cameraId).isZoomSupported();
    }

    /**
     * Combines the hardware levels of the first back and first front camera. With one facing found
     * its level is used; with both, LEGACY wins if either is LEGACY, otherwise the smaller
     * constant does. LEGACY needs its own check because its constant 2 is not the lowest: FULL 1
     * with LIMITED 0 gives 0, LIMITED, and a plain minimum would hide LEGACY. Returns null below
     * API 21, without a camera service, or when no camera could be read.
     */
    protected static Integer getHardwareLevel(@NonNull Context context) {
        Integer hardwareLevel = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if (manager == null) {
                Log.w(TAG, "getCameraSupportedHardwareLevel - No camera service?");
                return null;
            }

            Integer complBack = null;
            Integer complFront = null;

            try {
                for (String cameraId : manager.getCameraIdList()) {
                    try {
                        CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(cameraId);

                        if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK && complBack == null) {
                            complBack = cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                        } else if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT && complFront == null) {
                            complFront = cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                        }

                        if (complFront != null && complBack != null) {
                            break;
                        }

                    } catch (Throwable e) {
                        Log.e(TAG, "getCameraSupportedHardwareLevel - Exception accessing camera characteristics", e);
                    }
                }

                if (complFront == null) {
                    hardwareLevel = complBack;
                } else if (complBack == null) {
                    hardwareLevel = complFront;
                } else if (complBack == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
                        || complFront == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    hardwareLevel = CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
                } else {
                    // if we have both
                    hardwareLevel = Math.min(complBack, complFront);
                }

            } catch (Throwable e) {
                Log.e(TAG, "getCameraSupportedHardwareLevel - Exception accessing cameras", e);
            }
        }

        return hardwareLevel;
    }

    /**
     * May still be the value loaded from preferences by openCamera before any frame arrived.
     */
    @Override
    public ImageInfo getCameraInfo() {
        return imageInfo;
    }

    /**
     * Converts the last frame duration in nanoseconds to whole frames per second, truncating.
     * Example: 33,333,333 ns gives 1,000,000,000 / 33,333,333 = 30, and 41,666,666 ns gives 24. A
     * duration of 0 returns 0 instead of dividing by zero.
     */
    public int getFrameRate() {
        long frameDuration = mFrameDuration;
        return (frameDuration != 0) ?
                (int) (1000000000 / frameDuration) : 0;
    }

    @Override
    public int getDisplayOrientation() {
        // Orientation computed by openCamera from the sensor orientation and display rotation; -1
        // before any open.
        return displayOrientation;
    }

    @Override
    public boolean isVideoSnapshotSupported(String cameraId) {
        // Reports the same autofocus capability as isFocusOnTapSupported.
        return findCamera(cameraId).supportsAutoFocus();
    }

    /**
     * Video sizes are the camera's preview sizes.
     */
    @Override
    public List<CameraSize> getSupportedVideoSizes(String cameraId) {
        return findCamera(cameraId).getPreviewSizes();
    }

    /**
     * Returns the list of camera effects (as strings) supported on the devices cameras
     *
     * @param context Application context
     * @param front   if true, front camera will be used
     * @return a list of constant strings
     */
    protected static List<String> getColorEffectIds(@NonNull Context context, boolean front) {
        // Returns the effect constants of the chosen facing as decimal strings; null below API 21
        // or when that facing has no list. Uses the same lazy fill as isColorEffectsSupported.
        List<String> result = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (frontColorEffects == null && backColorEffects == null) {
                Camera2Controller.initColorEffectLists(context);
            }

            List<Integer> colorEffects = front ? frontColorEffects : backColorEffects;
            if (colorEffects != null) {
                result = new ArrayList<>(colorEffects.size());
                for (Integer effect : colorEffects) {
                    result.add("" + effect);
                }
            }

        } else {
            Log.e(TAG, "isCameraTwoColorEffectsSupported - Called on a PRE-LOLLIPOP version?!");
        }

        return result;
    }

    @Override
    public String getBackCameraId() {
        // Returns the first back-facing camera in list order, or null; needs the list loaded.
        for (CameraParameters2 camera : cameraList) {
            if (camera.getFacing() == CameraCharacteristics.LENS_FACING_BACK) {
                return camera.getCameraId();
            }
        }
        return null;
    }

    @Override
    public List<CameraSize> getSupportedPictureSizes(String cameraId) {
        return findCamera(cameraId).getPictureSizes();
    }

    /**
     * Clears per-open state after the device closes or an open fails, so the next open restarts AE
     * settling, re-reads image info, and starts unzoomed with the flash off.
     */
    private void resetState() {
        cameraDescriptor = null;
        zoom = 1F;
        cropRegion = null;
        aeConverged = false;
        imageInfo = null;
        imageInfoDelivered = false;
        aeStartTime = 0;
        displayOrientation = -1;
        flashMode = CaptureResult.FLASH_MODE_OFF;
    }

    /**
     * Toggles between no zoom and the camera's maximum digital zoom; any zoom other than exactly
     * 1, including values set through setZoom, goes back to 1.
     */
    @Override
    public void doubleTapZoom() {
        if (cameraDescriptor == null) {
            Log.w(TAG, "doubleTapZoom() - mCameraDescriptor is null!");
            return;
        }

        setZoom(zoom == 1 ? cameraDescriptor.getMaxDigitalZoom() : 1);
    }

    /**
     * Must follow openCamera and its onOpened callback, because startPreview uses the stored
     * sizes, format and device.
     */
    @Override
    public void startPreviewWithTexture(SurfaceTexture surfaceTexture) {
        if (surfaceTexture == null) {
            Log.e(TAG, "startPreviewWithTexture called with an empty surface texture?!");
            return;
        }

        startPreview(surfaceTexture);
    }

    @Override
    public List<String> getSupportedColorEffects(String cameraId) {
        return findCamera(cameraId).getColorEffectNames();
    }

    @Override
    public List<Integer> getSupportedOutputFormats(String cameraId) {
        return findCamera(cameraId).getOutputFormats();
    }

    /**
     * The chosen effect is stored even without an open device, so the next preview or still
     * request picks it up; a live builder is updated and reissued at once. Index 0 or any value
     * outside 1 to 8 turns effects off.
     */
    @Override
    public void setColorEffect(int index) {
        switch (index) {
            case 1:
                colorEffect = CaptureRequest.CONTROL_EFFECT_MODE_MONO;
                break;
            case 2:
                colorEffect = CaptureRequest.CONTROL_EFFECT_MODE_NEGATIVE;
                break;
            case 3:
                colorEffect = CaptureRequest.CONTROL_EFFECT_MODE_SOLARIZE;
                break;
            case 4:
                colorEffect = CaptureRequest.CONTROL_EFFECT_MODE_SEPIA;
                break;
            case 5:
                colorEffect = CaptureRequest.CONTROL_EFFECT_MODE_POSTERIZE;
                break;
            case 6:
                colorEffect = CaptureRequest.CONTROL_EFFECT_MODE_WHITEBOARD;
                break;
            case 7:
                colorEffect = CaptureRequest.CONTROL_EFFECT_MODE_BLACKBOARD;
                break;
            case 8:
                colorEffect = CaptureRequest.CONTROL_EFFECT_MODE_AQUA;
                break;
            default:
                colorEffect = CaptureRequest.CONTROL_EFFECT_MODE_OFF;
                break;
        }

        if (cameraDevice == null) {
            Log.w(TAG, "setColorEffect() - camera device is null!");
        } else if (requestBuilder != null) {
            requestBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, colorEffect);
            startRepeatingRequest();
        }
    }

    /**
     * Creates the preview surface and both readers, then asks the device for a session with those
     * three surfaces; outputs must be declared when the session is created, so the readers exist
     * before the call. The result arrives in sessionStateCallback, and both reader listeners run
     * on cameraHandler. A CameraAccessException, IllegalArgumentException or SecurityException
     * releases everything and reports a preview start error.
     */
    private void startPreview(SurfaceTexture surfaceTexture) {
        try {
            previewSurface = new Surface(surfaceTexture);

            Log.v(TAG, "mVideoWidth: " + videoWidth + " mVideoHeight: " + videoHeight
                    + " mVideoColorFormat: " + previewFormat
                    + " ImageFormat.getBitsPerPixel(mVideoColorFormat): "
                    + ImageFormat.getBitsPerPixel(previewFormat));

            // JPEG reader for still pictures, sized to the requested picture size
            stillReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(), ImageFormat.JPEG, 1);
            // Turns each JPEG result into a byte array: plane 0 holds the whole compressed image,
            // its remaining bytes are copied, and the image is closed before notifying, so the
            // one-slot reader can accept the next capture.
            stillReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    Image image = reader.acquireNextImage();

                    // A null image is reported as a failed picture rather than dropped.
                    if (image == null) {
                        RuntimeException e = new RuntimeException("Can't grab image!");
                        if (listener != null) {
                            mainHandler.post(new PictureTakenTask(Camera2Controller.this, e, null, -1, -1));
                        }
                        return;
                    }

                    int pictureWidth = image.getWidth();
                    int pictureHeight = image.getHeight();

                    Log.v(TAG, "StillImageReader Received " + image.getPlanes().length + " planes"
                            + ". image.getFormat(): " + image.getFormat()
                            + " image.getCropRect()=" + image.getCropRect()
                            + " pictureWidth = " + pictureWidth
                            + " pictureHeight = " + pictureHeight);

                    for (Image.Plane plane : image.getPlanes()) {
                        Log.v(TAG, "StillImageReader plane " + plane.getBuffer().remaining()
                                + " plane.getPixelStride(): " + plane.getPixelStride()
                                + " plane.getRowStride(): " + plane.getRowStride());
                    }

                    ByteBuffer buffer0 = image.getPlanes()[0].getBuffer();
                    byte[] data = new byte[buffer0.remaining()];
                    buffer0.get(data);
                    image.close();
                    notifyPictureTaken(null, data, pictureWidth, pictureHeight);
                }
            }, cameraHandler);

            // Separate reader for the preview frames
            frameReader = ImageReader.newInstance(videoWidth, videoHeight, previewFormat, 1);
            // Copies each preview frame into one reused byte array and passes it to imageListener,
            // sending image info first, once per listener. The array is allocated on the first
            // frame and overwritten by every later one, so a consumer that keeps the data must
            // copy it before the next frame.
            frameReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {

                // Sized from the first frame and never resized afterwards.
                private byte[] yuvBuffer;

                @Override
                public void onImageAvailable(ImageReader reader) {
                    if (reader == null) {
                        Log.w(TAG, "onImageAvailable - null reader?");
                        return;
                    }
                    // With maxImages 1 the frame must be closed before another can be acquired,
                    // which happens below once the bytes are copied.
                    Image image = reader.acquireNextImage();

                    if (image == null) {
                        Log.w(TAG, "onImageAvailable - no image available?");
                        return;
                    }

                    if (yuvBuffer == null) {
                        Log.v(TAG, "Received " + image.getPlanes().length + " planes"
                                + ". image.getFormat(): " + image.getFormat()
                                + " image.getCropRect()=" + image.getCropRect());

                        for (Image.Plane plane : image.getPlanes()) {
                            Log.v(TAG, "plane " + plane.getBuffer().remaining()
                                    + " plane.getPixelStride(): " + plane.getPixelStride()
                                    + " plane.getRowStride(): " + plane.getRowStride());
                        }

                        int sizeNeeded;

                        // For three planes with a chroma pixel stride of 2, the size is the Y
                        // plane plus the V plane plus one byte. Example: a Y plane of 307200 bytes
                        // and a V plane of 153599 give 307200 + 153599 + 1 = 460800. Any other
                        // layout sums all planes.
                        if ((image.getPlanes().length == 3) && (image.getPlanes()[1].getPixelStride() == 2)) {
                            int yBufferSize = image.getPlanes()[0].getBuffer().remaining();
                            int uBufferSize = image.getPlanes()[2].getBuffer().remaining();
                            int vBufferSize = uBufferSize + 1;

                            // Add the buffer sizes
                            sizeNeeded = yBufferSize + vBufferSize;
                        } else {
                            // Add the buffer sizes
                            sizeNeeded = 0;

                            for (Image.Plane plane : image.getPlanes()) {
                                sizeNeeded += plane.getBuffer().remaining();
                            }
                        }

                        yuvBuffer = new byte[sizeNeeded];
                    }

                    ByteBuffer buffer0 = image.getPlanes()[0].getBuffer();
                    int yBufferSize = buffer0.remaining();
                    ByteBuffer buffer1 = image.getPlanes()[1].getBuffer();
                    int uBufferSize = buffer1.remaining();
                    ByteBuffer buffer2 = image.getPlanes()[2].getBuffer();
                    int vBufferSize = buffer2.remaining();

                    // With stride 2 the array gets Y first, then a single byte from the U buffer,
                    // then the whole V buffer, which fills exactly the size computed on the first
                    // frame. Otherwise the three planes are concatenated in the order Y, U, V.
                    if (image.getPlanes()[1].getPixelStride() == 2) {
                        buffer0.get(yuvBuffer, 0, yBufferSize);     // Y
                        buffer1.get(yuvBuffer, yBufferSize, 1);    // Add 1 byte of the U byte-buffer
                        buffer2.get(yuvBuffer, yBufferSize + 1, vBufferSize);
                    } else {
                        buffer0.get(yuvBuffer, 0, yBufferSize);
                        buffer1.get(yuvBuffer, yBufferSize, uBufferSize);
                        buffer2.get(yuvBuffer, yBufferSize + uBufferSize, vBufferSize);
                    }

                    ImageInfo newImageInfo = null;

                    // This is where we get the image-info line up
                    if (!imageInfoDelivered) {
                        // Built only while the current listener still needs image info. The UV
                        // plane size gets the same plus-one adjustment as the copy, so it matches
                        // the bytes actually placed after Y.
                        if (image.getPlanes().length > 1) {
                            newImageInfo = new ImageInfo(image.getWidth(), image.getHeight(), image.getFormat(),
                                    image.getPlanes()[0].getRowStride(),
                                    image.getPlanes()[1].getRowStride(),
                                    image.getPlanes()[1].getPixelStride(),
                                    yBufferSize,
                                    (image.getPlanes()[1].getPixelStride() == 2) ? uBufferSize + 1 : uBufferSize);
                        } else {
                            Log.e(TAG, "onImageAvailable() - Expecting at least 2 planes! (got " + image.getPlanes().length + ")");
                        }
                    }

                    // Closed before the callbacks run, since every needed value is now in
                    // yuvBuffer and newImageInfo.
                    image.close();

                    if (imageListener != null) {
                        // On the first frame for this listener, the measured layout is compared
                        // with the one openCamera loaded from preferences. It is stored under the
                        // same size-and-format key when it is new or differs, and delivered before
                        // any frame; equal info skips the write.
                        if (!imageInfoDelivered) {
                            imageInfoDelivered = true;

                            if (newImageInfo == null) {
                                Log.e(TAG, "onGotImageInfo - Got null image information!");
                            }

                            boolean areDifferent = false;
                            if (newImageInfo == null) {
                                Log.e(TAG, "onGotImageInfo - Got null image information! shouldn't happen!");
                            } else if (imageInfo == null) {
                                Log.v(TAG, "onGotImageInfo - nice flow - didn't have image info and just got it!");
                                areDifferent = true;
                            } else if (newImageInfo.equals(imageInfo)) {
                                Log.v(TAG, "onGotImageInfo - Got same image info as current (serialized) one");
                                areDifferent = false;
                            } else {
                                Log.e(TAG, "onGotImageInfo - got different imageInfo?! shouldn't happen! (had " + imageInfo + ", got " + newImageInfo + ")");
                                areDifferent = true;
                            }

                            // A null measurement replaces the loaded info with null, and
                            // onImageInfo is then not called.
                            imageInfo = newImageInfo;

                            if (imageInfo != null) {
                                Log.v(TAG, "Got image info: rowStrideY=" + imageInfo.rowStrideY
                                        + " rowStrideUV=" + imageInfo.rowStrideUV
                                        + " pixelStrideUV=" + imageInfo.pixelStrideUV
                                        + " planeSizeY=" + imageInfo.planeSizeY
                                        + " planeSizeUV=" + imageInfo.planeSizeUV);

                                if (areDifferent) {
                                    SharedPreferences imageInfoPrefs = context.getSharedPreferences("IMAGEINFO_" + videoWidth + "_" + videoHeight + "_" + previewFormat, Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = imageInfoPrefs.edit();
                                    imageInfo.saveTo(editor);
                                }

                                imageListener.onImageInfo(imageInfo);
                            }
                        }

                        // Every frame, the first included, goes to onFrame after any image info;
                        // without a listener the frame is read and discarded.
                        imageListener.onFrame(yuvBuffer);
                    }
                }
            }, cameraHandler);

            // The session lists the preview, frame reader and still reader surfaces; later
            // requests may target only these.
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, frameReader.getSurface(), stillReader.getSurface()), sessionStateCallback, cameraHandler);
        } catch (CameraAccessException | IllegalArgumentException | SecurityException e) {
            Log.e(TAG, "createCaptureSession() - got Exception ", e);
            e.printStackTrace();
            releaseResources();
            if (listener != null) {
                mainHandler.post(new PreviewStartErrorTask(this, e));
            }
        }
    }

    /**
     * Drops every pending message and callback on cameraHandler, then queues releaseResources
     * there so the close runs on that handler's thread.
     */
    @Override
    public void release() {
        cameraHandler.removeCallbacksAndMessages(null);
        cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                releaseResources();
            }
        });
    }

    /**
     * Builds one descriptor per camera id, in list order. Cameras whose characteristics fail are
     * logged and left out, and a failure listing ids returns whatever was collected, which can be
     * empty.
     */
    private List<CameraParameters2> queryCameraList() throws Exception {
        List<CameraParameters2> parametersList = new ArrayList<>();

        try {

            for (String id : cameraManager.getCameraIdList()) {
                try {
                    CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(id);

                    parametersList.add(new CameraParameters2(id, cameraCharacteristics));
                } catch (Throwable e) {
                    Log.e(TAG, "queryCameraList - Exception accessing camera characteristics", e);
                }
            }

        } catch (Throwable e) {
            Log.e(TAG, "queryCameraList - Exception accessing camera list", e);
        }

        return parametersList;
    }

    /**
     * Requires an open device; stores the mode so later preview and still requests reuse it,
     * writes it to the live builder and reissues the repeating request.
     */
    private void setFlashMode(int flashMode) {
        if (cameraDevice == null) {
            Log.w(TAG, "setFlashMode() - camera device is null!");
            return;
        }

        this.flashMode = flashMode;
        requestBuilder.set(CaptureRequest.FLASH_MODE, this.flashMode);
        startRepeatingRequest();
    }

    /**
     * Crops the sensor's active array around its center by the zoom factor, rounding the crop size
     * down to a multiple of 4. Example: a 4000x3000 array at zoom 3 gives 1333, padded to 1461,
     * minus 1461 & 3 = 1 and the padding, so 1332; the height gives 1000, and the crop is (1334,
     * 1000, 2666, 2000). Zoom 1 keeps the full array, and the crop is kept for takePicture.
     */
    @Override
    public void setZoom(float val) {
        if (cameraDevice == null) {
            Log.w(TAG, "zoom() - camera device is null!");
            return;
        }

        // Stored before the array check, so getZoom and doubleTapZoom see the factor even when no
        // crop is produced.
        zoom = val;

        Rect mSensorSize = cameraDescriptor.getActiveArraySize();
        if (mSensorSize != null) {
            float ratio = zoom;

            int width = mSensorSize.width();
            int height = mSensorSize.height();

            int padding = 128;
            int xPadded = (int) (width / ratio) + padding;
            int yPadded = (int) (height / ratio) + padding;

            // The crop size needs to be a multiple of 4 otherwise we get cropping issues
            int xMax = xPadded - (xPadded & 3) - padding;
            int yMax = yPadded - (yPadded & 3) - padding;

            cropRegion = new Rect((width - xMax) / 2, (height - yMax) / 2, (width + xMax) / 2, (height + yMax) / 2);
            requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
        }

        startRepeatingRequest();
    }

    @Override
    public float getMaxZoom(String cameraId) {
        return findCamera(cameraId).getMaxDigitalZoom();
    }

    /**
     * Sets one AF and one AE metering region, each with weight 1000, activates them through the
     * repeating request, then fires a single AF START capture. The builder's trigger then returns
     * to IDLE so repeating requests do not restart the scan, and focusPending and the callback
     * wait for captureCallback to see a locked AF state. If the capture cannot be sent, the
     * callback is neither stored nor called.
     */
    @Override
    public void focus(Rect focusArea, Rect acRegion, FocusCallback callback) {
        if (cameraDevice == null) {
            Log.w(TAG, "cameraFocus() - camera device is null!");
            return;
        }

        // Device-specific AF trigger state before setting the new regions
        if (samsungAfQuirk || qualcommAfQuirk) {
            // The builder's trigger is preset before the regions change, to START for
            // samsungAfQuirk and to IDLE for qualcommAfQuirk; it rides along on the repeating
            // request issued below.
            if (samsungAfQuirk) {
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            } else {
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            }
        }

        afRegions = new MeteringRectangle[1];
        afRegions[0] = new MeteringRectangle(focusArea, 1000);

        aeRegions = new MeteringRectangle[1];
        aeRegions[0] = new MeteringRectangle(acRegion, 1000);

        requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, afRegions);
        requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, aeRegions);

        startRepeatingRequest();

        // START goes out in a one-off capture so that only one request carries the trigger.
        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);

        try {
            captureSession.capture(requestBuilder.build(), captureCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return;
        }

        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
        focusPending = true;
        focusCallback = callback;
    }

    /**
     * Records everything startPreview needs, computes the display orientation, loads any cached
     * image info, then opens the device asynchronously. Success continues in
     * deviceStateCallback.onOpened, and exceptions thrown while starting the open release, reset
     * and post a CameraErrorTask. The id must be in the loaded list, since its descriptor is
     * dereferenced at once.
     */
    @Override
    public void openCamera(String cameraId, SurfaceTexture st, int width, int height, CameraSize pictureSize, int frameRate, int previewColorFormat, CameraParameters parameters) {
        Log.d(TAG, "openCamera() - cameraId=" + cameraId
                + " surfaceTexture=" + null
                + " width=" + width
                + " height=" + height
                + " picture size=" + pictureSize
                + " frameRate=" + frameRate
                + " previewColorFormat=" + previewColorFormat);

        cameraDescriptor = findCamera(cameraId);
        cameraFacing = cameraDescriptor.getFacing();
        this.frameRate = frameRate;

        List<Range<Integer>> fps = cameraDescriptor.getFrameRateRanges();
        frameRate = this.frameRate;
        if (fps == null || fps.size() == 0) {
            Log.e(TAG, "getFrameRateMinMax() - no fps range found");
        } else {
            Range<Integer> selectedFpsRange = null;
            for (Range<Integer> range : fps) {

                // If we found a range that matches *exactly*, use it.
                if (range.getLower() == frameRate && frameRate == range.getUpper()) {
                    selectedFpsRange = range;
                    break;
                }
            }

            if (selectedFpsRange == null) {
                selectedFpsRange = fps.get(0);

                for (Range<Integer> range : fps) {
                    // see if frame rate is within this range
                    if (range.getLower() <= frameRate && frameRate <= range.getUpper()) {
                        selectedFpsRange = range;
                        break;
                    }
                }
            }
        }

        previewFormat = previewColorFormat;

        int cameraOrientation = cameraDescriptor.getOrientation();
        displayOrientation = cameraOrientation;

        int cameraFacing = this.cameraFacing;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        int degrees = 0;

        // Turns the display's Surface rotation constant into degrees; any other value leaves 0.
        switch(rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        int result;
        // Front cameras add the display rotation and then mirror the result, while back cameras
        // subtract it. Examples: a front sensor at 270 with rotation 0 gives 270, then (360 - 270)
        // % 360 = 90; a back sensor at 90 with rotation 90 gives (90 - 90 + 360) % 360 = 0. The
        // +360 keeps the remainder non-negative.
        if (cameraFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            result = (cameraOrientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (cameraOrientation - degrees + 360) % 360;
        }
        Log.v(TAG, "cameraFacing = " + ((cameraFacing == CameraCharacteristics.LENS_FACING_FRONT) ? "FRONT" : "BACK"));
        Log.v(TAG, "cameraOrientation = " + cameraOrientation);
        Log.v(TAG, "rotation = " + rotation);
        Log.v(TAG, "degrees = " + degrees);
        Log.d(TAG, "cameraDisplayOrientation = " + result);

        displayOrientation = result;
        this.degrees = degrees;

        videoWidth = width;
        videoHeight = height;
        this.pictureSize = pictureSize;
        cameraSetting = parameters;

        // Check if we have already calculated the image info for this particular configuration
        SharedPreferences imageInfoPrefs = context.getSharedPreferences("IMAGEINFO_" + videoWidth + "_" + videoHeight + "_" + previewFormat, Context.MODE_PRIVATE);
        // The key joins width, height and preview format; the frame listener writes under the same
        // key when the first frame shows a new or different layout.
        imageInfo = ImageInfo.fromPreferences(imageInfoPrefs);

        try {
            cameraManager.openCamera(cameraId, deviceStateCallback, cameraHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "openCamera() - got CameraAccessException ", e);
            e.printStackTrace();
            releaseResources();
            resetState();
            if (listener != null) {
                mainHandler.post(new CameraErrorTask(this, e));
            }
        } catch (IllegalArgumentException | SecurityException e) {
            Log.e(TAG, "openCamera() - got Exception ", e);
            e.printStackTrace();
            releaseResources();
            resetState();
            if (listener != null) {
                mainHandler.post(new CameraErrorTask(this, e));
            }
        }
    }

    /**
     * Zeroes the frame duration at once so getFrameRate reads 0, then releases on cameraHandler
     * and reports the close through a CameraErrorTask carrying no exception.
     */
    @Override
    public void closeCamera() {
        mFrameDuration = 0;

        cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                releaseResources();
                if (listener != null) {
                    mainHandler.post(new CameraErrorTask(Camera2Controller.this, null));
                }
            }
        });
    }

    /**
     * Swaps the frame consumer and makes the next frame deliver image info again. The frame reader
     * surface is part of the repeating request only while a callback is set; if there is no reader
     * or builder yet, only the fields change.
     */
    @Override
    public void setPreviewCallback(CameraCallback callback) {
        imageInfoDelivered = false;
        imageListener = callback;

        if (frameReader != null && requestBuilder != null) {
            if (callback == null) {
                requestBuilder.removeTarget(frameReader.getSurface());
            } else {
                requestBuilder.addTarget(frameReader.getSurface());
            }
            startRepeatingRequest();
        }
    }

    /**
     * Publishes the list and passes only the ids, in list order, to notifyCameraListLoaded.
     */
    private void setCameraList(List<CameraParameters2> cameraList) {
        ArrayList<String> ids = new ArrayList<>(cameraList.size());
        for (CameraParameters2 parameters : cameraList) {
            ids.add(parameters.getCameraId());
        }

        this.cameraList = cameraList;
        notifyCameraListLoaded(null, ids);
    }

    /**
     * Applies the caller's settings to a request builder; null settings change nothing. In VIDEO
     * mode the colorEffect string picks a frame-rate mode: rangemode with a positive
     * previewSize[0] sets the AE target range [previewSize[0], previewSize[1]],
     * exposure-compensation-mode stores previewSize[0] as the target for captureCallback and
     * restarts compensation at 0, and fixedmode is only logged.
     */
    private void applyCameraSettings(@NonNull CaptureRequest.Builder builder, CameraParameters parameters, CaptureMode mode) {
        if (parameters != null) {
            if (mode.equals(CaptureMode.VIDEO)) {
                if (parameters.previewSize[0] > 0 && parameters.colorEffect.equals("rangemode")) {
                    builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(parameters.previewSize[0], parameters.previewSize[1]));
                } else if (parameters.colorEffect.equals("exposure-compensation-mode")) {
                    mExposureCompensationTarget = parameters.previewSize[0];
                    exposureCompensation = 0;
                    builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
                } else if (parameters.colorEffect.equals("fixedmode")) {
                    Log.w(TAG, "setCameraConfigurations() " + parameters.colorEffect + " is not supported on camera2");
                }
            }

            // A focusIndex other than -1 is written as EDGE_MODE; an "edge" entry below still
            // overrides it with OFF because that write comes later.
            if (parameters.focusIndex != -1) {
                builder.set(CaptureRequest.EDGE_MODE, parameters.focusIndex);
                Log.d(TAG, "setCameraConfigurations() EDGE_MODE was set to " + parameters.focusIndex);
            }

            // Each listed name switches one processing feature off, and unknown names are ignored.
            // An "antibanding" entry overrides the 50 Hz choice of applyAntibanding, since this
            // runs afterwards.
            for (String supportedEffect : parameters.supportedEffects) {
                switch (supportedEffect) {
                    case "awb":
                        builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF);
                        break;
                    case "edge":
                        builder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_OFF);
                        Log.d(TAG, "setCameraConfigurations() EDGE_MODE was set to EDGE_MODE_OFF");
                        break;
                    case "aberration":
                        builder.set(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE, CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_OFF);
                        break;
                    case "antibanding":
                        builder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_OFF);
                        break;
                    case "statfacedetect":
                        builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF);
                        break;
                    case "statshadingmap":
                        builder.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_OFF);
                        break;
                    case "shading":
                        builder.set(CaptureRequest.SHADING_MODE, 0);
                        break;
                    case "hotpixel":
                        builder.set(CaptureRequest.HOT_PIXEL_MODE, 0);
                        break;
                    case "stathotpixel":
                        builder.set(CaptureRequest.STATISTICS_HOT_PIXEL_MAP_MODE, Boolean.FALSE);
                        break;
                    case "noise":
                        builder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_OFF);
                        break;
                    case "dis":
                        builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
                        break;
                }
            }
        }
    }

    /**
     * Selects which parts of applyCameraSettings apply: only VIDEO uses the frame-rate branch.
     */
    private enum CaptureMode {
        STILL, VIDEO
    }
}
