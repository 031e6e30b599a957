/*
 * Finds a video/avc encoder whose name does not start with "OMX.google", checks whether it can
 * encode a requested stream, and creates an SolsaTiaHWCodec from it. The static block runs once
 * when the class loads and keeps the first matching codec in avcEncoderInfo. getEncoderConfig
 * reads that codec's capabilities to fill an EncoderConfig, and createNdkEncoder builds on its
 * result. A null codecName in the returned config marks a failed check, and a zero handle marks
 * that no encoder was created.
 */
package renlario.client;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.SolsaTia.SolsaTiaHWCodec;

public class AvcEncoderCapabilities
{
    /**
     * Stays null when no codec qualifies, which makes getEncoderConfig return a default config
     * with a null codecName.
     */
    private static MediaCodecInfo avcEncoderInfo = null;
    public static boolean hasAvcEncoder;

    static {
        int numCodecs = MediaCodecList.getCodecCount();
        // Scan order is the platform list order, and the outer break at the end takes the first
        // qualifying encoder, not the best one.
        for (int i=0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) {
                // Named "OMX.google.*" are software encoders, ignore them.
                if (!codecInfo.getName().startsWith("OMX.google")) {
                    String[] types = codecInfo.getSupportedTypes();
                    for (String type : types) {
                        if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(type)) {
                            avcEncoderInfo = codecInfo;
                            break;
                        }
                    }
                    // The inner break leaves only the type loop, so this second check is what
                    // stops the scan over codecs.
                    if (null != avcEncoderInfo) {
                        break;
                    }
                }
            }
        }

        if (null != avcEncoderInfo && android.os.Build.VERSION.SDK_INT >= 21) {
            hasAvcEncoder = true;
        } else {
            hasAvcEncoder = false;
        }
    }

    /**
     * Maps numeric H.264 profile identifiers to MediaCodecInfo profile flags, so that 100 becomes
     * AVCProfileHigh. Any other value logs a warning and returns -1.
     */
    static int avcProfileToFlag(int profile) {
        switch (profile) {
            case 66:
                return MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
            case 77:
                return MediaCodecInfo.CodecProfileLevel.AVCProfileMain;
            case 88:
                return MediaCodecInfo.CodecProfileLevel.AVCProfileExtended;
            case 100:
                return MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
            case 110:
                return MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10;
            case 122:
                return MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422;
            case 144:
                return MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444;
            default:
                Log.w("l","Invalid profile value");
                return -1;
        }
    }

    /**
     * Maps a level written as ten times its number to a MediaCodecInfo level flag, so 31 becomes
     * AVCLevel31, while 9 stands for level 1b. Unknown values return -1.
     */
    static int avcLevelToFlag(int level) {
        switch (level) {
            case 10: return MediaCodecInfo.CodecProfileLevel.AVCLevel1;
            case 9: return MediaCodecInfo.CodecProfileLevel.AVCLevel1b;
            case 11: return MediaCodecInfo.CodecProfileLevel.AVCLevel11;
            case 12: return MediaCodecInfo.CodecProfileLevel.AVCLevel12;
            case 13: return MediaCodecInfo.CodecProfileLevel.AVCLevel13;
            case 20: return MediaCodecInfo.CodecProfileLevel.AVCLevel2;
            case 21: return MediaCodecInfo.CodecProfileLevel.AVCLevel21;
            case 22: return MediaCodecInfo.CodecProfileLevel.AVCLevel22;
            case 30: return MediaCodecInfo.CodecProfileLevel.AVCLevel3;
            case 31: return MediaCodecInfo.CodecProfileLevel.AVCLevel31;
            case 32: return MediaCodecInfo.CodecProfileLevel.AVCLevel32;
            case 40: return MediaCodecInfo.CodecProfileLevel.AVCLevel4;
            case 41: return MediaCodecInfo.CodecProfileLevel.AVCLevel41;
            case 42: return MediaCodecInfo.CodecProfileLevel.AVCLevel42;
            case 50: return MediaCodecInfo.CodecProfileLevel.AVCLevel5;
            case 51: return MediaCodecInfo.CodecProfileLevel.AVCLevel51;
            default:
                Log.w("l","Invalid level value");
                return -1;
        }
    }

    @TargetApi(21)
    public static EncoderConfig getEncoderConfig(int width, int height, int frameRate, int srcColorFormat, int srcColorSubFormat, int profile, int level, int bitRate) {
        EncoderConfig encoderConfig = new EncoderConfig();

        if (null == avcEncoderInfo) {
            Log.w("l", "getEncoderConfigDataIfSupported: no codec info!");
            return encoderConfig;
        }

        encoderConfig.codecName = avcEncoderInfo.getName();

        MediaCodecInfo.CodecCapabilities caps = avcEncoderInfo.getCapabilitiesForType("video/avc");

        int preferredColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
        int fallbackColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar; // 19

        // Picks the encoder input format that matches the source layout. NV21 wants semi-planar
        // (21). YUV_420_888 wants semi-planar when srcColorSubFormat is 2, and planar (19) with a
        // semi-planar fallback otherwise. YV12 wants planar with a semi-planar fallback.
        switch (srcColorFormat) {
            case ImageFormat.NV21:
                preferredColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar; // 21
                break;
            case ImageFormat.YUV_420_888:
                if (2 == srcColorSubFormat) {
                    preferredColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar; // 21
                }
                else {
                    preferredColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar; // 19
                    fallbackColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar; // 21
                }
                break;
            case ImageFormat.YV12:
                preferredColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar; // 19
                fallbackColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar; // 21
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface:
                // surface input has no fallback format
                fallbackColorFormat = -1;
                break;
            default:
                Log.v("l", "getEncoderConfigDataIfSupported: color format is not supported ");
                preferredColorFormat = -1;
                fallbackColorFormat = -1;
                break;
        }

        if (-1 != preferredColorFormat) {
            // A preferred match wins at once. A fallback match is kept but the scan goes on, so a
            // later preferred entry replaces it. With YV12 and colorFormats [21, 19], 21 is stored
            // first, then 19 overwrites it and ends the loop.
            for (int colorFormat : caps.colorFormats) {
                if (colorFormat == preferredColorFormat) {
                    encoderConfig.colorFormat = colorFormat;
                    break;
                }
                else if (colorFormat == fallbackColorFormat) {
                    encoderConfig.colorFormat = colorFormat;
                }
            }
        }

        if (-1 == encoderConfig.colorFormat) {
            Log.v("l","getEncoderConfigDataIfSupported: no valid encoder color format ");
            encoderConfig.codecName = null;
            return encoderConfig;
        }

        MediaCodecInfo.CodecProfileLevel profileLevel = new MediaCodecInfo.CodecProfileLevel();
        profileLevel.profile = avcProfileToFlag(profile);
        profileLevel.level = avcLevelToFlag(level);

        boolean hasProfileLevel = false;
        for (MediaCodecInfo.CodecProfileLevel supportedProfileLevel : caps.profileLevels) {
            // Level flags grow with the level, so any supported entry of the same profile at or
            // above the requested level is enough. A requested AVCLevel31 is met by an advertised
            // AVCLevel41. An unknown level maps to -1, so any entry with a matching profile
            // passes.
            if (supportedProfileLevel.profile == profileLevel.profile && supportedProfileLevel.level >= profileLevel.level) {
                hasProfileLevel = true;
                break;
            }
        }

        if (!hasProfileLevel) {
            Log.v("l", "getEncoderConfigDataIfSupported: - encoder doesn't support profile(" + profileLevel.profile + ")/level(" + profileLevel.level + ")");
            encoderConfig.codecName = null;
            return encoderConfig;
        }

        // getVideoCapabilities and getBitrateRange exist from API 21, and the width, height and
        // frame rate are checked together as one combination.
        if (!caps.getVideoCapabilities().areSizeAndRateSupported(width, height, frameRate)) {
            encoderConfig.codecName = null;
            Log.v("l", "getEncoderConfigDataIfSupported: - encoder doesn't support size(" + width + "x" + height + ") or frame rate(" + frameRate + ")");
            return encoderConfig;
        }

        if (!caps.getVideoCapabilities().getBitrateRange().contains(bitRate)) {
            encoderConfig.codecName = null;
            Log.v("l", "getEncoderConfigDataIfSupported: - encoder doesn't support bitrate(" + bitRate + ")");
            return encoderConfig;
        }

        return encoderConfig;
    }

    @TargetApi(21)
    public static EncoderConfig createNdkEncoder(int width, int height, int frameRate, int srcColorFormat, int srcColorSubFormat, int profile, int level, int bitRate, int iFrameInterval)
    {
        EncoderConfig encoderConfig = getEncoderConfig(width, height, frameRate, srcColorFormat, srcColorSubFormat, profile, level, bitRate);
        if (!TextUtils.isEmpty(encoderConfig.codecName)) {
            Log.v("l", "createNdkEncoder: create encoder: " + encoderConfig.codecName);
            SolsaTiaHWCodec encoder = new SolsaTiaHWCodec(width, height, encoderConfig.colorFormat, frameRate, bitRate, iFrameInterval, profile, level, encoderConfig.codecName, MediaFormat.MIMETYPE_VIDEO_AVC);
            encoderConfig.handle = encoder.getHandle();
        }

        // This covers both a rejected config, whose handle stays at its default 0, and a created
        // codec that reported a 0 handle.
        if (0 == encoderConfig.handle) {
            encoderConfig = null;
        }

        Log.v("l", "createNdkEncoder: Using " + ((null != encoderConfig) ? encoderConfig.codecName + " Hardware NdkEncoder" : "Software") + " video encoder");
        return encoderConfig;
    }

    /**
     * Result of an encoder lookup. The defaults of null name, color format -1 and handle 0 each
     * mean "not found" or "not created".
     */
    public static class EncoderConfig {
        public EncoderConfig() {
            codecName = null;
            colorFormat = -1;
            handle = 0;
        }
        public String codecName;
        public int colorFormat;
        public long handle;
    }
}
