/*
 * Snapshots what one legacy-API camera supports, either read from its CameraInfo and Parameters by
 * the public constructor or restored from SharedPreferences by fromPreferences, so the
 * capabilities can be reused without querying the camera again. saveTo writes every field under
 * fixed keys, with each list stored as a count key plus indexed entries, and fromPreferences reads
 * the same keys back, so the two must change together. Query methods derive their answers from the
 * stored lists. Two fingerprint checks, computed once at class load, override the color-effect
 * answer for specific device builds.
 */
package renlario.client.camera;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import app.log.StringHelper;
import renlario.client.util.CameraSize;

import java.util.ArrayList;
import java.util.List;

public class CameraCapabilities {
    /**
     * Evaluated once when the class loads; a fingerprint-prefix match makes hasBasicColorEffects
     * report false whatever effects the camera lists.
     */
    private static final boolean isBlacklistedDevice = Build.FINGERPRINT.startsWith("google/razor/flo:6.0.1");
    /**
     * Also fixed at class load; when true, hasBasicColorEffects reports true without inspecting
     * the list, but the blacklist check runs first and wins if both match.
     */
    private static final boolean forcedColorEffects = isForcedColorEffectsDevice();
    private int cameraId;
    private List<CameraSize> previewSizes;
    private List<CameraSize> pictureSizes;
    /**
     * Each entry is a two-element array, index 0 the lower and index 1 the upper bound of a
     * preview frame-rate range, as saveTo and fromPreferences treat it; the legacy camera API
     * reports these values scaled by 1000.
     */
    private List<int[]> frameRates;
    private List<Integer> outputFormats;
    private List<String> colorEffects;
    private List<String> focusModes;
    private int facing;
    private int orientation;
    private boolean continuousFlash;
    /**
     * Zoom factor at the highest usable zoom step, where 1 means no digital zoom; see the
     * constructor for how it is derived.
     */
    private float maxDigitalZoom;

    /**
     * Matches two specific device build fingerprints by prefix; any other build returns false.
     */
    private static boolean isForcedColorEffectsDevice() {
        return Build.FINGERPRINT.startsWith("samsung/hero2ltexx/hero2lte:6.0.1")
                || Build.FINGERPRINT.startsWith("samsung/tre3gxx/tre3g:5.1.1");
    }

    /**
     * Returns the highest zoom index the constructor may look up in getZoomRatios. Only back
     * cameras whose brand and device-name prefix match are reduced by 15, so a reported maximum of
     * 60 becomes 45; front cameras and every other device get getMaxZoom unchanged.
     */
    public static int getAdjustedMaxZoom(Camera.Parameters parameters, int cameraFacing) {
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            // The back camera of these Samsung devices uses a reduced max zoom index
            boolean affectedSamsungDevice = Build.BRAND.equalsIgnoreCase("samsung")
                    && (Build.DEVICE.startsWith("zeroflte")
                    || Build.DEVICE.startsWith("zerolte")
                    || Build.DEVICE.startsWith("zenlte"));

            if (affectedSamsungDevice) {
                return parameters.getMaxZoom() - 15;
            }
        }

        return parameters.getMaxZoom();
    }

    public boolean isContinuousFlash() {
        return continuousFlash;
    }

    public List<Integer> getOutputFormats() {
        return outputFormats;
    }

    /**
     * Returns true only when the number of listed effects matching none, mono, negative or sepia,
     * ignoring case, is exactly 4. For example none, mono, negative, sepia, aqua counts 4 and
     * gives true, while none, mono, sepia counts 3 and gives false; a null list counts 0.
     */
    public boolean hasBasicColorEffects() {
        // Device fingerprint overrides take precedence over the reported effects
        if (isBlacklistedDevice) {
            return false;
        }
        if (forcedColorEffects) {
            return true;
        }
        int basicEffects = 0;
        if (colorEffects != null) {
            for (String effect : colorEffects) {
                if (effect.equalsIgnoreCase(Camera.Parameters.EFFECT_NONE)
                        || effect.equalsIgnoreCase(Camera.Parameters.EFFECT_MONO)
                        || effect.equalsIgnoreCase(Camera.Parameters.EFFECT_NEGATIVE)
                        || effect.equalsIgnoreCase(Camera.Parameters.EFFECT_SEPIA)) {
                    basicEffects++;
                }
            }
        }
        return basicEffects == 4;
    }

    public List<CameraSize> getPictureSizes() {
        return pictureSizes;
    }

    public float getMaxDigitalZoom() {
        return maxDigitalZoom;
    }

    public List<String> getColorEffects() {
        return colorEffects;
    }

    /**
     * Any stored factor above 1 counts as supported, so a camera whose top ratio is 1.0, or one
     * built with zoom unsupported, reports false.
     */
    public boolean isDigitalZoomSupported() {
        return maxDigitalZoom > 1f;
    }

    /**
     * True if any one of the auto, continuous-picture, continuous-video or macro modes is listed;
     * a null list, or one holding only other modes such as fixed or infinity, gives false.
     */
    public boolean hasAutoFocus() {
        if (focusModes == null) {
            return false;
        }
        return (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)
                || focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                || focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
                || focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO));
    }

    public List<CameraSize> getPreviewSizes() {
        return previewSizes;
    }

    public int getFacing() {
        return facing;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Copies the preview and picture sizes into CameraSize lists and keeps the other supported
     * lists as the parameters return them, then derives continuousFlash and maxDigitalZoom. The
     * private constructor instead leaves every field for fromPreferences to fill.
     */
    public CameraCapabilities(int cameraId, Camera.CameraInfo cameraInfo, Camera.Parameters cameraParams) {
        this.cameraId = cameraId;
        this.facing = cameraInfo.facing;
        this.orientation = cameraInfo.orientation;

        List<Camera.Size> previewSizes = cameraParams.getSupportedPreviewSizes();
        this.previewSizes = new ArrayList<CameraSize>(previewSizes.size());
        for (Camera.Size cameraSize : previewSizes) {
            this.previewSizes.add(new CameraSize(cameraSize.width, cameraSize.height));
        }

        List<Camera.Size> pictureSizes = cameraParams.getSupportedPictureSizes();
        this.pictureSizes = new ArrayList<CameraSize>(pictureSizes.size());
        for (Camera.Size cameraSize : pictureSizes) {
            this.pictureSizes.add(new CameraSize(cameraSize.width, cameraSize.height));

            Log.v("j", "mPictureSizes: " + cameraSize.width + "x" + cameraSize.height);
        }

        // Kept as the arrays the parameters return rather than copied; saveTo reads only the first
        // two elements of each.
        this.frameRates = cameraParams.getSupportedPreviewFpsRange();

        outputFormats = cameraParams.getSupportedPreviewFormats();

        if (outputFormats != null) {
            for (Integer format : outputFormats) {
                Log.v("j", "outputFormat " + format);
            }
        }

        colorEffects = cameraParams.getSupportedColorEffects();
        if (colorEffects != null) {
            for (String effect : colorEffects) {
                Log.v("j", "supportedColorEffect " + effect);
            }
        }
        Log.v("j", "sIsColorEffectsBlacklisted " + isBlacklistedDevice);
        Log.v("j", "sIsColorEffectsForced " + forcedColorEffects);

        focusModes = cameraParams.getSupportedFocusModes();

        List<String> flashModes = cameraParams.getSupportedFlashModes();
        // Continuous flash means torch mode is offered; a camera that reports no flash modes gets
        // false.
        continuousFlash = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);

        if (cameraParams.isZoomSupported()) {
            // Zoom ratios are in hundredths, so the ratio at the adjusted maximum index is divided
            // by 100: a ratio of 400 gives a maxDigitalZoom of 4.0. Without zoom support the
            // factor stays at 1, which isDigitalZoomSupported reads as no zoom.
            int maxZoom = getAdjustedMaxZoom(cameraParams, facing);
            maxDigitalZoom = cameraParams.getZoomRatios().get(maxZoom) / 100f;
        } else {
            maxDigitalZoom = 1f;
        }
    }

    private CameraCapabilities() {
    }

    /**
     * Rebuilds an instance from the keys saveTo writes. Missing keys fall back to defaults rather
     * than failing: id, facing and orientation become -1, every list count becomes 0 so the lists
     * are empty but non-null, continuous flash is false and zoom is 1. If a count is present but
     * an indexed entry is missing, that entry is filled with -1 values or an empty string.
     */
    public static CameraCapabilities fromPreferences(SharedPreferences sharedPreferences) {
        CameraCapabilities cameraCapabilities = new CameraCapabilities();
        cameraCapabilities.cameraId = sharedPreferences.getInt("KEY_ID", -1);
        cameraCapabilities.facing = sharedPreferences.getInt("KEY_FACING", -1);
        cameraCapabilities.orientation = sharedPreferences.getInt("KEY_ORIENTATION", -1);

        // Each list is read as a count followed by indexed keys; the count bounds the loop, so any
        // indexed entries beyond it are ignored.
        int previewSizesLength = sharedPreferences.getInt("KEY_PREVIEWS_SIZE", 0);
        cameraCapabilities.previewSizes = new ArrayList<CameraSize>(previewSizesLength);
        for (int i = 0; i < previewSizesLength; i++) {
            int width = sharedPreferences.getInt("KEY_PREVIEWS_SIZE_WIDTH_" + i, -1);
            int height = sharedPreferences.getInt("KEY_PREVIEWS_SIZE_HEIGHT_" + i, -1);
            cameraCapabilities.previewSizes.add(new CameraSize(width, height));
        }

        int pictureSizesLength = sharedPreferences.getInt("KEY_PICTURE_SIZE_LENGTH", 0);
        cameraCapabilities.pictureSizes = new ArrayList<CameraSize>(pictureSizesLength);
        for (int i = 0; i < pictureSizesLength; i++) {
            int width = sharedPreferences.getInt("KEY_PICTURE_SIZE_WIDTH_" + i, -1);
            int height = sharedPreferences.getInt("KEY_PICTURE_SIZE_HEIGHT_" + i, -1);
            cameraCapabilities.pictureSizes.add(new CameraSize(width, height));
        }

        int frameRateLength = sharedPreferences.getInt("KEY_FRAME_RATES_SIZE", 0);
        cameraCapabilities.frameRates = new ArrayList<int[]>(frameRateLength);
        for (int i = 0; i < frameRateLength; i++) {
            int lower = sharedPreferences.getInt("KEY_FRAME_RATES_LOWER_" + i, -1);
            int upper = sharedPreferences.getInt("KEY_FRAME_RATES_UPPER_" + i, -1);
            cameraCapabilities.frameRates.add(new int[]{lower, upper});
        }

        int outputFormatsLength = sharedPreferences.getInt("KEY_OUTPUT_FORMATS_SIZE", 0);
        cameraCapabilities.outputFormats = new ArrayList<Integer>(outputFormatsLength);
        for (int i = 0; i < outputFormatsLength; i++) {
            int outputFormat = sharedPreferences.getInt("KEY_OUTPUT_FORMAT_" + i, -1);
            cameraCapabilities.outputFormats.add(outputFormat);
        }

        int colorEffectsLength = sharedPreferences.getInt("KEY_COLOR_EFFECTS_SIZE", 0);
        cameraCapabilities.colorEffects = new ArrayList<String>(colorEffectsLength);
        for (int i = 0; i < colorEffectsLength; i++) {
            String colorEffect = sharedPreferences.getString("KEY_COLOR_EFFECT_" + i, "");
            cameraCapabilities.colorEffects.add(colorEffect);
        }

        int focusModesLength = sharedPreferences.getInt("KEY_FOCUS_MODES_SIZE", 0);
        cameraCapabilities.focusModes = new ArrayList<String>(focusModesLength);
        for (int i = 0; i < focusModesLength; i++) {
            String focusMode = sharedPreferences.getString("KEY_FOCUS_MODE_" + i, "");
            cameraCapabilities.focusModes.add(focusMode);
        }

        cameraCapabilities.continuousFlash = sharedPreferences.getBoolean("KEY_IS_CONTINUOUS_FLASH", false);

        cameraCapabilities.maxDigitalZoom = sharedPreferences.getFloat("KEY_MAX_DIGITAL_ZOOM", 1f);

        return cameraCapabilities;
    }

    /**
     * Writes every field under the keys fromPreferences reads; a null list is saved as count 0 so
     * it restores as an empty list. Indexed keys cover positions 0 to count minus 1, so three
     * preview sizes put their widths under suffixes 0, 1 and 2. Indexed entries left by a longer
     * earlier save are not removed, but the new count keeps them from being read.
     */
    public void saveTo(SharedPreferences.Editor editor) {
        editor.putInt("KEY_ID", cameraId);
        editor.putInt("KEY_FACING", facing);
        editor.putInt("KEY_ORIENTATION", orientation);

        int previewSizesLength = previewSizes == null ? 0 : previewSizes.size();
        editor.putInt("KEY_PREVIEWS_SIZE", previewSizesLength);
        for (int i = 0; i < previewSizesLength; i++) {
            CameraSize cameraSize = previewSizes.get(i);
            editor.putInt(StringHelper.concatInt("KEY_PREVIEWS_SIZE_WIDTH_", i), cameraSize.getWidth());
            editor.putInt("KEY_PREVIEWS_SIZE_HEIGHT_" + i, cameraSize.getHeight());
        }

        int pictureSizesLength = pictureSizes == null ? 0 : pictureSizes.size();
        editor.putInt("KEY_PICTURE_SIZE_LENGTH", pictureSizesLength);
        for (int i = 0; i < pictureSizesLength; i++) {
            CameraSize cameraSize = pictureSizes.get(i);
            editor.putInt(StringHelper.concatInt("KEY_PICTURE_SIZE_WIDTH_", i), cameraSize.getWidth());
            editor.putInt("KEY_PICTURE_SIZE_HEIGHT_" + i, cameraSize.getHeight());
        }

        int frameRateLength = frameRates == null ? 0 : frameRates.size();
        editor.putInt("KEY_FRAME_RATES_SIZE", frameRateLength);
        for (int i = 0; i < frameRateLength; i++) {
            // Only elements 0 and 1 are stored; fromPreferences rebuilds each range as a new
            // two-element array.
            int[] frameRate = frameRates.get(i);
            editor.putInt(StringHelper.concatInt("KEY_FRAME_RATES_LOWER_", i), frameRate[0]);
            editor.putInt("KEY_FRAME_RATES_UPPER_" + i, frameRate[1]);
        }

        int outputFormatsLength = outputFormats == null ? 0 : outputFormats.size();
        editor.putInt("KEY_OUTPUT_FORMATS_SIZE", outputFormatsLength);
        for (int i = 0; i < outputFormatsLength; i++) {
            int outputFormat = outputFormats.get(i);
            editor.putInt("KEY_OUTPUT_FORMAT_" + i, outputFormat);
        }

        int colorEffectsLength = colorEffects == null ? 0 : colorEffects.size();
        editor.putInt("KEY_COLOR_EFFECTS_SIZE", colorEffectsLength);
        for (int i = 0; i < colorEffectsLength; i++) {
            String colorEffect = colorEffects.get(i);
            editor.putString(StringHelper.concatInt("KEY_COLOR_EFFECT_", i), colorEffect);
        }

        int focusModesLength = focusModes == null ? 0 : focusModes.size();
        editor.putInt("KEY_FOCUS_MODES_SIZE", focusModesLength);
        for (int i = 0; i < focusModesLength; i++) {
            String focusMode = focusModes.get(i);
            editor.putString(StringHelper.concatInt("KEY_FOCUS_MODE_", i), focusMode);
        }

        editor.putBoolean("KEY_IS_CONTINUOUS_FLASH", continuousFlash);

        editor.putFloat("KEY_MAX_DIGITAL_ZOOM", maxDigitalZoom);

        // commit writes synchronously on the calling thread and its success flag is ignored; edits
        // a caller adds to the same editor afterwards need their own commit or apply.
        editor.commit();
    }

    /**
     * Restored instances with no stored id return the string -1.
     */
    public String getIdAsString() {
        return String.valueOf(cameraId);
    }
}
