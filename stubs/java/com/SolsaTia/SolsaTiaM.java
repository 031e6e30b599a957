// Stand-in for the native software video encoder of libMFAGL (the codec cannot be had): it keeps the configuration it is given, and the frames pass through uncompressed into the clip (SolsaTiaClipData.addVideoFrame, which writes their size into the clip's AV config packet).
package com.SolsaTia;

import java.util.HashMap;
import java.util.Map;

public class SolsaTiaM {

    private boolean initialized = false;
    private int width;
    private int height;
    private int destWidth;
    private int destHeight;
    private int fps;
    private int orientation;
    private int bitrateKbps;
    private int rowStrideY;
    private int rowStrideUV;
    private int pixelStrideUV;
    private int planeSizeY;
    private int planeSizeUV;
    private final Map<Long, Integer> options = new HashMap<Long, Integer>();

    /** The encoder whose frames the clip writer takes, as the native library shares it. */
    private static SolsaTiaM active = null;

    public boolean isInitialized() {
        return initialized;
    }

    public synchronized boolean initialize(int frameInterval, int width, int height, int destWidth, int destHeight,
                                           int quality, int maxBitrateKbps, int fps, int orientation, int dualQualities,
                                           int iFrameInterval, int profile, int level, boolean extended, byte[] amf,
                                           int[] amfLength, int colorFormat, long hwHandle) {
        if (width <= 0 || height <= 0 || fps <= 0) {
            return false;
        }
        this.width = width;
        this.height = height;
        this.destWidth = destWidth;
        this.destHeight = destHeight;
        this.fps = fps;
        this.orientation = orientation;
        this.bitrateKbps = maxBitrateKbps;
        // raw frames need no codec header
        if (amfLength != null && amfLength.length > 0) {
            amfLength[0] = 0;
        }
        initialized = true;
        synchronized (SolsaTiaM.class) {
            active = this;
        }
        return true;
    }

    /** Width, height and rotation of the frames the active encoder takes, or null. */
    static int[] getActiveFrameLayout() {
        synchronized (SolsaTiaM.class) {
            SolsaTiaM encoder = active;
            if (encoder == null) {
                return null;
            }
            synchronized (encoder) {
                return new int[]{encoder.width, encoder.height, encoder.orientation};
            }
        }
    }

    public boolean isReady() {
        return initialized;
    }

    /**
     * The layout of the camera's YUV frames: row strides of the Y and UV planes, pixel stride of
     * UV, and plane sizes.
     */
    public synchronized void configure(int rowStrideY, int rowStrideUV, int pixelStrideUV, int planeSizeY, int planeSizeUV) {
        this.rowStrideY = rowStrideY;
        this.rowStrideUV = rowStrideUV;
        this.pixelStrideUV = pixelStrideUV;
        this.planeSizeY = planeSizeY;
        this.planeSizeUV = planeSizeUV;
    }

    /** The frames now come at this size and rotation. */
    public synchronized void setSource(int orientation, int width, int height) {
        this.orientation = orientation;
        this.width = width;
        this.height = height;
    }

    public synchronized boolean setOption(int optionType, int optionKey, int optionValue) {
        if (!initialized) {
            return false;
        }
        options.put(((long) optionType << 32) | (optionKey & 0xFFFFFFFFL), optionValue);
        return true;
    }

    public synchronized void release() {
        initialized = false;
        options.clear();
        synchronized (SolsaTiaM.class) {
            if (active == this) {
                active = null;
            }
        }
    }
}
