/*
 * Captures one camera's capabilities either from its Camera2 characteristics, through the public
 * constructor, or from SharedPreferences, through fromPreferences; saveToPreferences writes the
 * same fields back under matching keys. Each list is stored as a count key followed by that many
 * indexed entries. The save and load paths must therefore use identical key names and read the
 * count before the entries. Getters hand out the held values directly. A few queries (autofocus,
 * zoom, color effects) derive their answers from those values, and color-effect support is also
 * overridden per device by static build-fingerprint checks.
 */
package renlario.client.camera;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import renlario.client.util.CameraSize;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraParameters2 {

    // Devices on which color effects are never offered.
    private static final boolean isColorEffectsBlacklisted = android.os.Build.FINGERPRINT.startsWith("google/razor/flo:6.0.1");
    /**
     * Computed once at class load; supportsColorEffects checks it only after the blacklist flag,
     * so a device matching both prefixes is reported as unsupported.
     */
    private static final boolean areColorEffectsForced = isColorEffectsForcedDevice();

    /**
     * Returns true when the build fingerprint starts with either of two fixed prefixes; such
     * devices report color effects as supported whatever their effect list holds.
     */
    private static boolean isColorEffectsForcedDevice() {
        if (android.os.Build.FINGERPRINT.startsWith("samsung/hero2ltexx/hero2lte:6.0.1")) { // android 6.0.1
            return true;
        }
        if (android.os.Build.FINGERPRINT.startsWith("samsung/tre3gxx/tre3g:5.1.1")) {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds an instance from keys written by saveToPreferences. A missing count yields 0 and an
     * empty list, and a missing entry falls back to -1, or to 0 for color effects and focus modes.
     * A missing hardware level is treated as LEGACY.
     */
    public static CameraParameters2 fromPreferences(SharedPreferences preferences) {
        CameraParameters2 cameraParameters2 = new CameraParameters2();
        // With the empty default, getCameraId returns an empty string rather than the text null.
        cameraParameters2.cameraId = preferences.getString("KEY_ID", "");
        cameraParameters2.facing = preferences.getInt("KEY_FACING", -1);
        cameraParameters2.orientation = preferences.getInt("KEY_ORIENTATION", -1);
        cameraParameters2.hardwareLevel = preferences.getInt("KEY_SUPPORTED_HARDWARE_LEVEL", CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);

        {
            //previews
            final int numPreviews = preferences.getInt("KEY_PREVIEWS_SIZE", 0);
            // This count key, KEY_PREVIEWS_SIZE, is named differently from the picture count key,
            // KEY_PICTURE_SIZE_LENGTH; each must match what saveToPreferences writes.
            cameraParameters2.previewSizes = new ArrayList<CameraSize>(numPreviews);
            for (int i = 0; i < numPreviews; i++) {
                final int width = preferences.getInt("KEY_PREVIEWS_SIZE_WIDTH_" + i, -1);
                final int height = preferences.getInt("KEY_PREVIEWS_SIZE_HEIGHT_" + i, -1);
                cameraParameters2.previewSizes.add(new CameraSize(width, height));
            }
        }

        {
            //picture sizes
            final int numPictures = preferences.getInt("KEY_PICTURE_SIZE_LENGTH", 0);
            cameraParameters2.pictureSizes = new ArrayList<CameraSize>(numPictures);
            for (int i = 0; i < numPictures; i++) {
                final int width = preferences.getInt("KEY_PICTURE_SIZE_WIDTH_" + i, -1);
                final int height = preferences.getInt("KEY_PICTURE_SIZE_HEIGHT_" + i, -1);
                cameraParameters2.pictureSizes.add(new CameraSize(width, height));
            }
        }

        {
            //frames rates
            final int size = preferences.getInt("KEY_FRAME_RATES_SIZE", 0);
            cameraParameters2.frameRateRanges=new ArrayList<Range<Integer>>(size);
                for (int i = 0; i < size; i++) {
                    final int lower = preferences.getInt("KEY_FRAME_RATES_LOWER_" + i, -1);
                    final int upper = preferences.getInt("KEY_FRAME_RATES_UPPER_" + i, -1);
                    // Range requires lower <= upper; both bounds come from the same saved range,
                    // so they keep the order they had when written.
                    cameraParameters2.frameRateRanges.add(new Range<Integer>(lower, upper));
                }
        }

        {
            //outputFormats
            final int size = preferences.getInt("KEY_OUTPUT_FORMATS_SIZE", 0);
            cameraParameters2.outputFormats=new ArrayList<Integer>(size);
            for (int i = 0; i < size; i++) {
                final int outputFormat = preferences.getInt("KEY_OUTPUT_FORMAT_" + i, -1);
                cameraParameters2.outputFormats.add(outputFormat);
            }
        }


        {
            //color effects
            final int size = preferences.getInt("KEY_COLOR_EFFECTS_SIZE", 0);
            cameraParameters2.colorEffects = new ArrayList<Integer>(size);
            for (int i = 0; i < size; i++) {
                cameraParameters2.colorEffects.add(preferences.getInt("KEY_COLOR_EFFECT_" + i, 0));
            }
        }



        {
            //focusModes
            final int size = preferences.getInt("KEY_FOCUS_MODES_SIZE", 0);
            cameraParameters2.focusModes = new ArrayList<Integer>(size);
            for (int i = 0; i < size; i++) {
                cameraParameters2.focusModes.add(preferences.getInt("KEY_FOCUS_MODE_" + i, 0));
            }
        }



        cameraParameters2.continuousFlash = preferences.getBoolean("KEY_IS_CONTINUOUS_FLASH", false);
        // The default of 1f makes isZoomSupported return false when no value was ever stored.
        cameraParameters2.maxDigitalZoom = preferences.getFloat("KEY_MAX_DIGITAL_ZOOM", 1f);
        // Rect.unflattenFromString returns null when the string does not parse, including the
        // empty default, so activeArraySize can be null after loading.
        cameraParameters2.activeArraySize = Rect.unflattenFromString(preferences.getString("KEY_ACTIVE_ARRAY_SIZE", ""));
        // Missing bounds give the range [0, 0].
        cameraParameters2.exposureCompensationRange = new Range<Integer>(preferences.getInt("KEY_EXPOSURE_COMPENSATION_LOWER", 0), preferences.getInt("KEY_EXPOSURE_COMPENSATION_UPPER", 0));
        return cameraParameters2;
    }

    /**
     * Turns each effect constant into its decimal text, so an effect stored as 2 becomes "2".
     * Returns null, not an empty list, when colorEffects is null.
     */
    public List<String> getColorEffectNames() {
        if (colorEffects == null) {
            return null;
        } else {
            List<String> names = new ArrayList<String>(colorEffects.size());
            for (Integer colorEffect : colorEffects) {
                names.add(colorEffect + "");
            }
            return names;
        }
    }

    /**
     * True when any of the four listed autofocus modes appears; a list holding only other modes,
     * such as AF off, returns false.
     */
    public boolean supportsAutoFocus() {
        if (focusModes == null) {
            return false;
        } else {
            return
                    focusModes.contains(CameraCharacteristics.CONTROL_AF_MODE_AUTO) ||
                            focusModes.contains(CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE) ||
                            focusModes.contains(CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO) ||
                            focusModes.contains(CameraCharacteristics.CONTROL_AF_MODE_MACRO);
        }
    }

    /**
     * Used only by fromPreferences, which assigns every field itself.
     */
    private CameraParameters2() {}

    /**
     * Fields are filled either by the public constructor or by fromPreferences; the list getters
     * return these instances directly, so callers share them.
     */
    private Rect activeArraySize;
    private String cameraId;
    private int facing;
    private int orientation;
    private int hardwareLevel;
    private List<CameraSize> previewSizes;
    private List<CameraSize> pictureSizes;
    private List<Range<Integer>> frameRateRanges;
    private List<Integer> outputFormats;
    private List<Integer> focusModes;
    private List<Integer> colorEffects;
    private boolean continuousFlash;
    private float maxDigitalZoom;
    private Range<Integer> exposureCompensationRange;

    public String getCameraId() {
        // String.valueOf turns a null id into the text "null" instead of returning null.
        return String.valueOf(cameraId);
    }

    public int getOrientation() {
        return orientation;
    }

    public boolean isZoomSupported() {
        // The comparison is strict, so a maximum digital zoom of exactly 1 reports no zoom
        // support.
        return getMaxDigitalZoom() > 1;
    }

    public List<CameraSize> getPictureSizes() {
        return pictureSizes;
    }

    public Range<Integer> getExposureCompensationRange() {
        return exposureCompensationRange;
    }

    public List<Integer> getOutputFormats() {
        return outputFormats;
    }

    public boolean isContinuousFlash() {
        return continuousFlash;
    }

    public float getMaxDigitalZoom() {
        return maxDigitalZoom;
    }

    public int getFacing() {
        return facing;
    }

    /**
     * The blacklist wins over the forced list, and the effect count is checked only when neither
     * applies. For example, OFF, MONO, SEPIA, NEGATIVE and SOLARIZE count 4 and return true, while
     * OFF and MONO count 2 and return false.
     */
    public boolean supportsColorEffects() {
        if (isColorEffectsBlacklisted) {
            return false;
        }

        if (areColorEffectsForced) {
            return true;
        }

        // all four basic effects must be available
        int minimumEffectsSupported = 4;
        return countSupportedValues(colorEffects) == minimumEffectsSupported;
    }

    /**
     * Reads every capability at construction time. Each queried key is dereferenced or unboxed
     * directly, so the characteristics must report all of them; a missing one ends in a
     * NullPointerException.
     */
    public CameraParameters2(String cameraId, CameraCharacteristics characteristics) {
        this.cameraId = cameraId;
        facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        {
            // SurfaceTexture output sizes serve as the preview size list.
            final Size[] outputSizes = map.getOutputSizes(SurfaceTexture.class);
            previewSizes = new ArrayList<CameraSize>(outputSizes.length);
            for (Size size : outputSizes) {
                // Drops any size whose width or height is 2160 or more; for example, 3840x2160 is
                // skipped and 1920x1080 is kept.
                if (!(size.getWidth()>=2160 || size.getHeight()>=2160)) {
                    previewSizes.add(new CameraSize(size.getWidth(), size.getHeight()));
                }
            }
        }

        {
            // JPEG output sizes become the picture sizes, all kept without filtering.
            final Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);
            pictureSizes = new ArrayList<CameraSize>();
            for (Size size : sizes) {
                      pictureSizes.add(new CameraSize(size.getWidth(), size.getHeight()));
                 Log.v("g", "mPictureSizes: "+ size.getWidth()+"x"+size.getHeight());

            }
        }

        {
            final Range<Integer>[] ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            frameRateRanges = new ArrayList<Range<Integer>>(ranges.length);
            for (Range<Integer> range : ranges) {
                // Each range is copied into a new Range with the same bounds.
                frameRateRanges.add(new Range<Integer>(range.getLower(), range.getUpper()));
            }
        }

        {
            // Holds the raw image-format integer constants reported by the stream configuration
            // map, in the map's order.
            outputFormats = new ArrayList<Integer>(map.getOutputFormats().length);
            int[] mOutputFormats=map.getOutputFormats();
            for(int i=0;i<mOutputFormats.length;++i) {
                Log.v("g", "outputFormat "+mOutputFormats[i]);
                outputFormats.add(mOutputFormats[i]);
            }

        }

        {
            // Effect constants are kept as reported; countSupportedValues later picks out the four
            // basic ones.
            int[] supportedColorEffects = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS);
            colorEffects = new ArrayList<Integer>(supportedColorEffects.length);
            for (int i = 0; i < supportedColorEffects.length; i++) {
                colorEffects.add(supportedColorEffects[i]);

                Log.v("g", "supportedColorEffect "+supportedColorEffects[i]);
            }
        }

        Log.v("g", "sIsColorEffectsBlacklisted "+isColorEffectsBlacklisted);
        Log.v("g", "sIsColorEffectsForced "+areColorEffectsForced);

        {
            int[] supportedFocusModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            focusModes = new ArrayList<Integer>(supportedFocusModes.length);
            for (int i = 0; i < supportedFocusModes.length; i++) {
                focusModes.add(supportedFocusModes[i]);
            }
        }

        // FLASH_INFO_AVAILABLE only reports whether a flash unit exists; that flag is what is
        // stored as continuousFlash.
        continuousFlash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        maxDigitalZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        activeArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        exposureCompensationRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);


        Log.v("g", "mCameraId: "+(cameraId ));
        Log.v("g", "mFacing: "+facing);
        Log.v("g", "mOrientation: "+orientation);
        // Any level other than LEGACY or LIMITED is logged as FULL.
        Log.v("g", "SupportedHardwareLevel: "+(hardwareLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY ? "LEGACY" : (hardwareLevel ==CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED ?"LIMITED" :"FULL" )));
    }

    /**
     * Writes every field under the keys fromPreferences reads. A null list is saved with count 0,
     * so it loads back as an empty list rather than null. Ends with commit, which writes
     * synchronously; its boolean result is not used.
     */
    public void saveToPreferences(SharedPreferences.Editor editor) {
        editor.putString("KEY_ID", cameraId);
        editor.putInt("KEY_FACING", facing);
        editor.putInt("KEY_ORIENTATION", orientation);
        editor.putInt("KEY_SUPPORTED_HARDWARE_LEVEL", hardwareLevel);

        {
            //preview sizes
            final int size;
            if (previewSizes == null) size = 0;
            else size = previewSizes.size();
            editor.putInt("KEY_PREVIEWS_SIZE", size);

            for (int i = 0; i < size; i++) {
                // Entries are written at indexes 0 to size - 1, which is exactly the range
                // fromPreferences reads back.
                final CameraSize camaraSize = previewSizes.get(i);
                editor.putInt("KEY_PREVIEWS_SIZE_WIDTH_" + i, camaraSize.getWidth());
                editor.putInt("KEY_PREVIEWS_SIZE_HEIGHT_" + i, camaraSize.getHeight());
            }
        }

        {
            final int size;
            if (pictureSizes == null) size = 0;
            else size = pictureSizes.size();
            editor.putInt("KEY_PICTURE_SIZE_LENGTH", size);

            for (int i = 0; i < size; i++) {
                final CameraSize camaraSize = pictureSizes.get(i);
                editor.putInt("KEY_PICTURE_SIZE_WIDTH_" + i, camaraSize.getWidth());
                editor.putInt("KEY_PICTURE_SIZE_HEIGHT_" + i, camaraSize.getHeight());
            }
        }

        {
            //frame rate ranges
            final int size;
            if (frameRateRanges == null) size = 0;
            else size = frameRateRanges.size();
            editor.putInt("KEY_FRAME_RATES_SIZE", size);

            for (int i = 0; i < size; i++) {
                final Range<Integer> range = frameRateRanges.get(i);
                editor.putInt("KEY_FRAME_RATES_LOWER_" + i, range.getLower());
                editor.putInt("KEY_FRAME_RATES_UPPER_" + i, range.getUpper());
            }
        }


        {
            //output formats
            final int size;
            if (outputFormats == null) size = 0;
            else size = outputFormats.size();
            editor.putInt("KEY_OUTPUT_FORMATS_SIZE", size);

            for (int i = 0; i < size; i++) {
                // Unboxes each stored Integer; the list holds format constants taken from the
                // stream configuration map.
                final int outputFormat = outputFormats.get(i);
                editor.putInt("KEY_OUTPUT_FORMAT_" + i, outputFormat);
            }
        }

        {
            final int size;
            if (colorEffects == null) size = 0;
            else size = colorEffects.size();
            editor.putInt("KEY_COLOR_EFFECTS_SIZE", size);

            for (int i = 0; i < size; i++) {
                editor.putInt("KEY_COLOR_EFFECT_" + i, colorEffects.get(i));
            }
        }

        {
            final int size ;
            if (focusModes == null) size = 0;
            else size = focusModes.size();
            editor.putInt("KEY_FOCUS_MODES_SIZE", size);

            for (int i = 0; i < size; i++) {
                editor.putInt("KEY_FOCUS_MODE_" + i, focusModes.get(i));
            }
        }

        editor.putBoolean("KEY_IS_CONTINUOUS_FLASH", continuousFlash);
        editor.putFloat("KEY_MAX_DIGITAL_ZOOM", maxDigitalZoom);
        // Requires activeArraySize and exposureCompensationRange to be non-null, since both are
        // dereferenced here.
        editor.putString("KEY_ACTIVE_ARRAY_SIZE", activeArraySize.flattenToString());
        editor.putInt("KEY_EXPOSURE_COMPENSATION_LOWER", exposureCompensationRange.getLower());
        editor.putInt("KEY_EXPOSURE_COMPENSATION_UPPER", exposureCompensationRange.getUpper());

        editor.commit();

    }

    /**
     * Counts entries equal to OFF, MONO, SEPIA or NEGATIVE, ignores other effects, and returns 0
     * for a null list. A value that appears twice is counted twice.
     */
    public static int countSupportedValues(List<Integer> list) {
        int sum = 0;
        if (list != null) {
            for (int x : list) {
                if (x == CameraCharacteristics.CONTROL_EFFECT_MODE_OFF
                        || x == CameraCharacteristics.CONTROL_EFFECT_MODE_MONO
                        || x == CameraCharacteristics.CONTROL_EFFECT_MODE_SEPIA
                        || x == CameraCharacteristics.CONTROL_EFFECT_MODE_NEGATIVE) {
                    sum++;
                }
            }
        }
        return sum;
    }

    public List<Range<Integer>> getFrameRateRanges() {
        return frameRateRanges;
    }


    public List<CameraSize> getPreviewSizes() {
        return previewSizes;
    }

    public Rect getActiveArraySize() {
        return activeArraySize;
    }
}
