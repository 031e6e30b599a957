/*
 * Abstract contract for drawing camera frames with OpenGL ES, implemented by GpuFrameRenderer.
 * Callers run init first, feed the SurfaceTexture built on getTextureId, draw each frame, and call
 * release at the end.
 */
package renlario.client.render;

import android.graphics.SurfaceTexture;

/**
 * Draws camera frames with OpenGL ES on the current EGL surface, optionally through an offscreen
 * framebuffer of the output size. All calls come from the GL thread of SurfaceConfigSink.
 */
public abstract class FrameRenderer {
    /** The offscreen framebuffer, 0 while there is none. */
    public int framebufferId = 0;
    /**
     * Width and height of the offscreen framebuffer; they are 0, along with framebufferId, when
     * there is none.
     */
    public int framebufferWidth = 0;
    public int framebufferHeight = 0;

    public abstract void init();

    /** The external texture the camera's SurfaceTexture fills. */
    public abstract int getTextureId();

    /** Makes the offscreen framebuffer, width x height. */
    public abstract void setOutputSize(int width, int height);

    /**
     * Draws the camera texture as it is, rotated by rotation degrees (-1 for none).
     */
    public abstract void drawTexture(SurfaceTexture surfaceTexture, boolean flipVertical, int rotation,
                                     boolean flipHorizontal, boolean applyFilter);

    /**
     * Draws the frame on a width x height target (from the framebuffer when there is one),
     * rotated and flipped; a freeze frame is drawn without the filter.
     */
    public abstract void drawFrame(SurfaceTexture surfaceTexture, int width, int height, boolean flipVertical,
                                   int rotation, boolean flipHorizontal, boolean freezeFrame);

    /**
     * In GpuFrameRenderer this is true for GL versions below 3.
     */
    public abstract boolean isSlowGpu();

    public abstract void checkGlError(String operation);

    /**
     * Frees the GL objects; it must run on the GL thread while the context is still current.
     */
    public abstract void release();
}
