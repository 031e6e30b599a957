// Stand-in for the NDK hardware encoder wrapper of libMFAGL (the native library cannot be had): no native encoder is created, so the handle is 0 and the recorder takes its software path.
package com.SolsaTia;

public class SolsaTiaHWCodec {

    private final long handle;

    public SolsaTiaHWCodec(int width, int height, int colorFormat, int frameRate, int bitRate, int iFrameInterval,
                           int profile, int level, String codecName, String mime) {
        this.handle = 0;
    }

    public long getHandle() {
        return handle;
    }
}
