/*
 * Holds the size, color format and plane layout of video frames (Y and UV row strides, UV pixel
 * stride and plane sizes) and persists them to SharedPreferences. saveTo writes all eight values
 * under fixed keys and fromPreferences reads them back. equals and hashCode compare all eight, so
 * a restored instance equals the one that was saved whenever every value round-trips.
 */
package renlario.client.camera;

import android.content.SharedPreferences;

import app.log.StringHelper;

public class ImageInfo {
    private int videoWidth;
    private int videoHeight;
    private int videoColorFormat;

    /**
     * These public stride and plane-size fields use -1 as their no-value marker, the same default
     * fromPreferences applies to missing keys.
     */
    public int rowStrideY = -1;
    public int rowStrideUV = -1;
    public int pixelStrideUV = -1;

    public int planeSizeY = -1;
    public int planeSizeUV = -1;

    public ImageInfo(int videoWidth, int videoHeight, int videoColorFormat, int rowStrideY, int rowStrideUV,
                     int pixelStrideUV, int planeSizeY, int planeSizeUV) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoColorFormat = videoColorFormat;
        this.rowStrideY = rowStrideY;
        this.rowStrideUV = rowStrideUV;
        this.pixelStrideUV = pixelStrideUV;
        this.planeSizeY = planeSizeY;
        this.planeSizeUV = planeSizeUV;
    }

    /**
     * Returns null only when the width key is absent; the presence of that one key is taken as a
     * saved record, and any other missing key reads as -1.
     */
    public static ImageInfo fromPreferences(SharedPreferences sharedPreferences) {
        if (!sharedPreferences.contains("KEY_VIDEO_WIDTH")) {
            return null;
        }
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.videoWidth = sharedPreferences.getInt("KEY_VIDEO_WIDTH", -1);
        imageInfo.videoHeight = sharedPreferences.getInt("KEY_VIDEO_HEIGHT", -1);
        imageInfo.videoColorFormat = sharedPreferences.getInt("KEY_VIDEO_COLOR_FORMAT", -1);
        imageInfo.rowStrideY = sharedPreferences.getInt("KEY_ROW_STRIDE_Y", -1);
        imageInfo.rowStrideUV = sharedPreferences.getInt("KEY_ROW_STRIDE_UV", -1);
        imageInfo.pixelStrideUV = sharedPreferences.getInt("KEY_PIXEL_STRIDE_UV", -1);
        imageInfo.planeSizeY = sharedPreferences.getInt("KEY_PLANE_SIZE_Y", -1);
        imageInfo.planeSizeUV = sharedPreferences.getInt("KEY_PLANE_SIZE_UV", -1);
        return imageInfo;
    }

    /**
     * Used by fromPreferences, which fills every field afterwards.
     */
    private ImageInfo() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ImageInfo imageInfo = (ImageInfo) o;

        if (videoWidth != imageInfo.videoWidth) {
            return false;
        }
        if (videoHeight != imageInfo.videoHeight) {
            return false;
        }
        if (videoColorFormat != imageInfo.videoColorFormat) {
            return false;
        }
        if (rowStrideY != imageInfo.rowStrideY) {
            return false;
        }
        if (rowStrideUV != imageInfo.rowStrideUV) {
            return false;
        }
        if (pixelStrideUV != imageInfo.pixelStrideUV) {
            return false;
        }
        if (planeSizeY != imageInfo.planeSizeY) {
            return false;
        }
        if (planeSizeUV != imageInfo.planeSizeUV) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combination over the same eight fields equals compares, so equal
        // instances hash alike; int overflow simply wraps.
        int result = videoWidth;
        result = 31 * result + videoHeight;
        result = 31 * result + videoColorFormat;
        result = 31 * result + rowStrideY;
        result = 31 * result + rowStrideUV;
        result = 31 * result + pixelStrideUV;
        result = 31 * result + planeSizeY;
        result = 31 * result + planeSizeUV;
        return result;
    }

    @Override
    public String toString() {
        return StringHelper.startBuilder("ImageInfo{videoWidth=").append(videoWidth).append(", videoHeight=")
                .append(videoHeight).append(", videoColorFormat=").append(videoColorFormat).append(", rowStrideY=")
                .append(rowStrideY).append(", rowStrideUV=").append(rowStrideUV).append(", pixelStrideUV=")
                .append(pixelStrideUV).append(", planeSizeY=").append(planeSizeY).append(", planeSizeUV=")
                .append(planeSizeUV).append('}').toString();
    }

    /**
     * Writes all eight values and commits synchronously; the width key written here is what
     * fromPreferences checks to decide whether anything was saved.
     */
    public void saveTo(SharedPreferences.Editor editor) {
        editor.putInt("KEY_VIDEO_WIDTH", videoWidth);
        editor.putInt("KEY_VIDEO_HEIGHT", videoHeight);
        editor.putInt("KEY_VIDEO_COLOR_FORMAT", videoColorFormat);
        editor.putInt("KEY_ROW_STRIDE_Y", rowStrideY);
        editor.putInt("KEY_ROW_STRIDE_UV", rowStrideUV);
        editor.putInt("KEY_PIXEL_STRIDE_UV", pixelStrideUV);
        editor.putInt("KEY_PLANE_SIZE_Y", planeSizeY);
        editor.putInt("KEY_PLANE_SIZE_UV", planeSizeUV);
        editor.commit();
    }
}
