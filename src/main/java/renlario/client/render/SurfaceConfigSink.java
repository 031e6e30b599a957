/*
 * Draws camera frames that arrive on a SurfaceTexture into any number of EGL render targets, each
 * either a window surface or an offscreen pbuffer, on one dedicated handler thread. The
 * constructor starts that thread and posts EGL setup, renderer creation and a main-thread callback
 * to the host. Most public methods post their work to the same thread, so the target list and the
 * EGL objects are changed there. For each frame, onFrameAvailable latches the texture, notifies
 * listeners, fills the renderer's framebuffer if it has one, then draws and presents each ready
 * target with its own rotation and mirroring. A freeze request makes the next draw of a target
 * read its pixels back for its listener and an optional JPEG file.
 */
package renlario.client.render;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES30;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import renlario.client.RenlarioSDK;
import renlario.client.VideoEncoder;
import renlario.client.VideoRecordPreview;
import renlario.client.application.AppSettings;
import renlario.client.application.Utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SurfaceConfigSink implements SurfaceTexture.OnFrameAvailableListener, VideoEncoder.ConfigPacketSink {
    private static final String TAG = SurfaceConfigSink.class.getSimpleName();
    /**
     * Changed only by runnables on the handler thread (addTarget, removeTargetNow,
     * releaseTargets); targets are matched by object identity.
     */
    private List<RenderTarget> targets = new ArrayList<RenderTarget>();
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    /**
     * Holds the single config chosen in eglSetup; index 0 is used for the context and for every
     * surface.
     */
    private EGLConfig[] eglConfigs = null;
    private RotationProvider rotationProvider;
    /**
     * Set to 3 or 2 by eglSetup and passed to the renderer, so eglSetup must run before
     * initRenderer.
     */
    private int glVersion = 0;
    private FrameRenderer renderer;
    private SurfaceTexture inputSurfaceTexture;
    private boolean mirrorEnabled = false;
    private Utils.RateCounter fpsCounter = new Utils.RateCounter();
    /**
     * Turns true after the first drawTarget; the uncaught-exception handler uses it to tell a
     * failure before any frame was shown.
     */
    private boolean frameRendered = false;
    private PreviewFrameListener host;
    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * Volatile because it is set from the caller's thread and read on the handler thread in
     * saveFreezeFrame.
     */
    private volatile String outputFile = null;

    public SurfaceConfigSink(RotationProvider rotationProvider, PreviewFrameListener host) {
        this.rotationProvider = rotationProvider;
        this.host = host;
        handlerThread = new HandlerThread("FrameProcessorThread");
        handlerThread.start();
        handlerThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // A RuntimeException before any frame was drawn, or an IllegalStateException while
                // the first-recording state is still Unknown, is reported and the first recording
                // is marked failed. In both cases the exception is still passed on to the default
                // handler.
                if (!frameRendered && e instanceof RuntimeException) {
                    RenlarioSDK.getInstance().reportIssue("FrameProcessor - uncaughtException - fallbackToOldPreview", "Stack Trace: " + Log.getStackTraceString(e), true);
                    AppSettings.getInstance().checkFirstRecordingFailed();
                } else if (e instanceof IllegalStateException && AppSettings.getInstance().getFirstRecordingState().equals(AppSettings.FirstRecordingState.Unknown)) {
                    RenlarioSDK.getInstance().reportIssue("FrameProcessor - uncaught IllegalStateException - fallbackToOldPreview", "Stack Trace: " + Log.getStackTraceString(e), true);
                    AppSettings.getInstance().checkFirstRecordingFailed();
                }
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(t, e);
            }
        });
        handler = new Handler(handlerThread.getLooper());
        // Order matters: initRenderer needs the context that eglSetup makes current. The host is
        // called only after both finish, and on the main thread; the cast requires the host to be
        // a VideoRecordPreview.
        handler.post(new Runnable() {
            @Override

            public void run() {
                eglSetup();
                initRenderer();
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override

                    public void run() {
                        ((VideoRecordPreview) host).restartPendingRecording();
                    }
                });
            }
        });
    }

    /**
     * The SurfaceTexture is bound to the renderer's texture and reports frames through the
     * handler, so onFrameAvailable runs on this thread with the context current.
     */
    void initRenderer() {
        renderer = new GpuFrameRenderer(glVersion);
        renderer.init();

        inputSurfaceTexture = new SurfaceTexture(renderer.getTextureId());
        inputSurfaceTexture.setOnFrameAvailableListener(this, handler);
    }

    /**
     * The id must be the same object a target stored: its listener if it has one, otherwise its
     * surface. Posting keeps the request ordered after earlier addTarget calls.
     */
    public void requestFreezeFrame(final Object targetId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                freezeTarget(targetId);
            }
        });
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Counts every callback, including frames that are dismissed below.
        fpsCounter.tick();

        // Latches the newest frame before the checks, so frames are consumed even when no target
        // draws them.
        surfaceTexture.updateTexImage();

        if (surfaceTexture != inputSurfaceTexture) {
            Log.w(TAG, "onFrameAvailable(): surfaceTexture != mInputSurfaceTexture");
            return;
        }

        if (targets.isEmpty()) {
            Log.w(TAG, "onFrameAvailable(): no rendering target. dismiss new frame");
            return;
        }


        // All listeners hear onFrameReady before any drawing starts.
        for (SurfaceConfigSink.RenderTarget rt : targets) {
            FrameListener listener = rt.listener;
            if (listener != null)
                listener.onFrameReady();
        }

        // draw the camera frame into the renderer's offscreen framebuffer, if it has one
        int framebuffer = renderer.framebufferId;
        // A framebuffer id of 0 means the renderer has no offscreen buffer. Binding back to 0
        // afterwards makes the target draws go to each target's own surface.
        if (framebuffer > 0) {
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebuffer);
            GLES30.glViewport(0, 0, renderer.framebufferWidth, renderer.framebufferHeight);
            renderer.drawTexture(surfaceTexture, false, -1, false, false);
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        }

        for (SurfaceConfigSink.RenderTarget rt : targets) {
            FrameListener listener = rt.listener;
            // A target with no listener is always drawn.
            boolean isReady = listener != null ? listener.isReadyToRender() : true;
            if (isReady)
                drawTarget(rt);
        }
    }

    public boolean isSlowGpu() {
        // Returns false until the handler thread has created the renderer.
        if (renderer == null) {
            Log.w(TAG, "isSlowGPU() - mRenderer == null?");
            return false;
        }
        return renderer.isSlowGpu();
    }

    //called on handler thread
    void freezeTarget(Object targetId) {
        // Only the first target whose id is the same object gets flagged; an unknown id is just
        // logged.
        for (RenderTarget rt : targets)
            if (rt.targetId == targetId) {
                rt.freezeFramePending = true;
                return;
            }
        Log.e(TAG, "requestFreezeFrameForTarget() failed: no such target id");
    }

    /**
     * Makes a 128x128 pbuffer current, then destroys it at once; under EGL a destroyed surface
     * stays valid while current. This gives the context a surface when no target should be
     * current, for example before a target's surface is destroyed.
     */
    private void makePbufferCurrent() {
        int[] attribList = {
                EGL14.EGL_WIDTH, 128,
                EGL14.EGL_HEIGHT, 128,
                EGL14.EGL_NONE
        };

        EGLSurface surface = EGL14.eglCreatePbufferSurface(eglDisplay, eglConfigs[0], attribList, 0);
        checkEglError("eglCreatePbufferSurface");
        if (surface == null)
            throw new RuntimeException("surface was null");

        // Connect context to this surface
        EGL14.eglMakeCurrent(eglDisplay, surface, surface, eglContext);
        EGL14.eglDestroySurface(eglDisplay, surface);
    }

    /** The rotation applied to the frames, 0 without a rotation provider. */
    public int getSensorRotation() {
        return rotationProvider != null ? rotationProvider.getRotation() : 0;
    }

    /** True until release(). */
    public boolean isRunning() {
        // handlerThread is cleared only when the posted release work runs, not when release() is
        // called.
        return handlerThread != null;
    }

    /** Freeze frames are also saved to this file, as JPEG. */
    public void setOutputFile(String path) {
        outputFile = path;
    }

    public SurfaceTexture getInputSurfaceTexture() {
        return inputSurfaceTexture;
    }

    /**
     * Goes to the front of the queue, and messages still queued are removed at the end. After this
     * runs, handler is null, so methods that post must not be called again.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void release() {
        handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                if (inputSurfaceTexture != null) {
                    inputSurfaceTexture.release();
                    inputSurfaceTexture = null;
                }

                if (renderer != null) {
                    renderer.release();
                }

                if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
                    // Detaching every surface from the context first lets the target surfaces be
                    // destroyed and then the context.
                    EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, eglContext);
                    releaseTargets();
                    EGL14.eglDestroyContext(eglDisplay, eglContext);
                    EGL14.eglReleaseThread();
                    EGL14.eglTerminate(eglDisplay);
                }

                eglDisplay = EGL14.EGL_NO_DISPLAY;
                eglContext = EGL14.EGL_NO_CONTEXT;
                eglConfigs = null;

                handlerThread.quit();
                handlerThread = null;
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
        });
    }

    public String getRendererName() {
        // Also returns "none" while renderer is still null, since instanceof is false for null.
        if (renderer instanceof GpuFrameRenderer)
            return ((GpuFrameRenderer) renderer).getName();
        else
            return "none";
    }

    public int getFps() {
        return fpsCounter.getLastCount();
    }

    //called on handler thread
    private void releaseTargets() {
        for (SurfaceConfigSink.RenderTarget target : targets) {
            target.release();
        }
        targets.clear();
    }

    /**
     * Gets and initializes the default display, then chooses one RGBA 8888 config that supports
     * ES2 rendering and both window and pbuffer surfaces. It tries an ES3 context and falls back
     * to ES2, and ends with a pbuffer current so GL calls have a surface.
     */
    void eglSetup() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);

        if (EGL14.EGL_NO_DISPLAY == eglDisplay) {
            throw new RuntimeException("unable to get EGL14 display");
        } else {
            int[] version = new int[2];

            if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
                eglDisplay = null;
                throw new RuntimeException("unable to initialize EGL14");
            }
        }

        int[] attribList = new int[]{
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };

        eglConfigs = new EGLConfig[1];
        int numConfigs[] = new int[1];

        // Asks for at most one config, so only the first match is kept.
        if (!EGL14.eglChooseConfig(eglDisplay, attribList, 0, eglConfigs, 0, eglConfigs.length, numConfigs, 0))
            throw new RuntimeException("unable to find RGB888");

        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfigs[0], EGL14.EGL_NO_CONTEXT, new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE}, 0);
        // ES3 counts as available only if the context is non-null and EGL reports no error;
        // otherwise an ES2 context is created and glVersion becomes 2.
        if (eglContext != null && EGL14.eglGetError() == EGL14.EGL_SUCCESS) {
            glVersion = 3;
        } else {
            Log.d(TAG, "eglSetup: GLES3 is not supporded. using GLES2");
            eglContext = EGL14.eglCreateContext(eglDisplay, eglConfigs[0], EGL14.EGL_NO_CONTEXT, new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            glVersion = 2;
        }
        checkEglError("eglCreateContext");
        if (eglContext == null)
            throw new RuntimeException("null context");

        makePbufferCurrent();
    }

    public void setMirrorEnabled(boolean enabled) {
        mirrorEnabled = enabled;
    }

    /**
     * Posts the add to the handler thread. The duplicate check uses the same key RenderTarget
     * stores: the listener when given, else targetId. A duplicate is silently ignored, and a
     * creation failure (for example width 0, which throws IllegalArgumentException) is logged and
     * nothing is added.
     */
    public void addTarget(final int width, final int height, final Object targetId, final int orientation,
                           final boolean mirrorFrontCamera, final FrameListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Object key = listener == null ? targetId : listener;
                for (SurfaceConfigSink.RenderTarget rt : targets)
                    if (rt.targetId == key)
                        return;

                try {
                    RenderTarget newTarget = new RenderTarget(width, height, targetId, orientation, mirrorFrontCamera, listener);
                    targets.add(newTarget);

                } catch (RuntimeException ex) {
                    Log.e(TAG, "addTarget() ", ex);
                }
            }
        });
    }

    /**
     * Builds a temporary target with no listener, draws it once and releases it; it never joins
     * the target list. With a null targetId the frame goes to an offscreen pbuffer of width by
     * height.
     */
    public void renderSingleFrame(final int width, final int height, final Object targetId, final int orientation,
                                   final boolean mirrorFrontCamera) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                RenderTarget target;
                try {
                    target = new RenderTarget(width, height, targetId, orientation, mirrorFrontCamera, null);
                } catch (RuntimeException ex) {
                    Log.e(TAG, "renderSingleFrame() ", ex);
                    return;
                }
                drawTarget(target);
                // The pbuffer is made current before release, because drawTarget left this
                // target's surface current.
                makePbufferCurrent();
                target.release();
            }
        });
    }

    public void removeTarget(final Object targetId) {
        // At the front of the queue, so the target is gone before any frame draw already waiting
        // in the queue.
        handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                removeTargetNow(targetId);

            }
        });
    }

    //called on handler thread
    void removeTargetNow(Object targetId) {
        // Returns right after removing, so the loop does not go on over the changed list. The
        // pbuffer is made current before the surface is destroyed, since this target may be the
        // current one from its last draw.
        for (RenderTarget rt : targets)
            if (rt.targetId == targetId) {
                targets.remove(rt);
                makePbufferCurrent();
                rt.release();
                return;
            }
        Log.w(TAG, "removeTarget(): no such target id " + targetId);
    }

    /**
     * One output surface with its size, orientation, mirror flag, pending-freeze flag and optional
     * listener.
     */
    private class RenderTarget {
        public Object targetId;
        public int orientation;
        public boolean mirrorFrontCamera;
        public boolean freezeFramePending = false;

        private int width = 0;
        private int height = 0;
        private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
        FrameListener listener;

        public RenderTarget(int width, int height, Object surface, int orientation,
                            boolean mirrorFrontCamera, FrameListener listener) {
            Log.d(TAG, "Target: " + width + "x" + height + " orientation:" + orientation + " mirrorFrontCamera:" + mirrorFrontCamera + " " + surface);
            // Later lookups (freeze, remove, duplicate check) must pass this exact object.
            targetId = listener != null ? listener : surface;
            // Checked before any EGL surface is created, so a bad size leaves nothing to release.
            if (width <= 0 || height <= 0)
                throw new IllegalArgumentException();
            this.width = width;
            this.height = height;
            this.orientation = orientation;
            this.mirrorFrontCamera = mirrorFrontCamera;

            // A non-null surface object becomes an on-screen window surface drawing to the back
            // buffer. A null one becomes an offscreen pbuffer of the given size.
            if (surface != null) {
                eglSurface = EGL14.eglCreateWindowSurface(
                        eglDisplay, eglConfigs[0], surface,
                        new int[]{EGL14.EGL_RENDER_BUFFER, EGL14.EGL_BACK_BUFFER, EGL14.EGL_NONE}, 0);
                checkEglError("eglCreateWindowSurface");
            } else {
                int[] attribList = {
                        EGL14.EGL_WIDTH, width,
                        EGL14.EGL_HEIGHT, height,
                        EGL14.EGL_NONE
                };
                eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, eglConfigs[0], attribList, 0);
                checkEglError("eglCreatePbufferSurface");
            }
            if (eglSurface == null)
                throw new RuntimeException("surface was null");

            this.listener = listener;
        }

        /**
         * The listener hears onReleased after every swap, including swaps of frames drawn without
         * a freeze.
         */
        public void presentFrame() {
            EGL14.eglSwapBuffers(eglDisplay, eglSurface);
            FrameListener listener = this.listener;
            if (listener != null)
                listener.onReleased();
        }

        @Override
        public String toString() {
            return "Target{" +
                    "mId=" + targetId +
                    ", mOrientation=" + orientation +
                    ", mMirrorFrontCamera=" + mirrorFrontCamera +
                    ", mFreezeFramePending=" + freezeFramePending +
                    ", mWidth=" + width +
                    ", mHeight=" + height +
                    ", mEGLSurface=" + eglSurface +
                    ", mListener=" + listener +
                    '}';
        }

        public void release() {
            // The surface is destroyed only while a display exists. release() calls this before
            // terminating the display. The listener is cleared so a later presentFrame notifies no
            // one.
            if (eglDisplay != EGL14.EGL_NO_DISPLAY)
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
            eglSurface = EGL14.EGL_NO_SURFACE;
            listener = null;
        }

        public boolean makeCurrent() {
            // On failure, drawTarget skips this target for the frame; on success the viewport is
            // set to the target's size.
            if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                Log.e(TAG, "Can't make target current?! target=" + this);
                return false;
            }
            GLES30.glViewport(0, 0, width, height);
            return true;
        }
    }

    /**
     * An orientation of -1 draws with no rotation or flips. Otherwise rotationAdjust =
     * -orientation - rotation; for example orientation 90 at rotation 90 gives -180. A flip is
     * applied only when mirroring is enabled and the target's mirrorFrontCamera is false: on the
     * horizontal axis at 90 or 270 degrees, on the vertical axis otherwise.
     */
    private void drawTarget(RenderTarget rt) {
        if (!rt.makeCurrent())
            return;

        boolean mFlipHorizontal = false;
        boolean mFlipVertical = false;
        int rotationAdjust = 0;

        if (rt.orientation != -1) {

            int currentRotation = 0;
            if (rotationProvider != null) {
                currentRotation = (rotationProvider != null) ? rotationProvider.getRotation() : 0;
            }
            rotationAdjust = -rt.orientation - currentRotation;

            // at 90/270 degrees the mirroring moves to the other axis
            if (currentRotation == 90 || currentRotation == 270) {
                mFlipHorizontal = !rt.mirrorFrontCamera && mirrorEnabled;
                mFlipVertical = false;
            } else {
                mFlipHorizontal = false;
                mFlipVertical = !rt.mirrorFrontCamera && mirrorEnabled;
            }
        }

        // Only a target created with a listener is given the read-back pixels.
        if (rt.freezeFramePending) {
            // The extra pass with the last argument true is the one read back, at the target's
            // full size.
            renderer.drawFrame(inputSurfaceTexture, rt.width, rt.height, mFlipVertical, rotationAdjust, mFlipHorizontal, true);

            // read the rendered frame back as RGBA pixels for the listener
            ByteBuffer pixels = ByteBuffer.allocateDirect(rt.width * rt.height * 4);
            GLES30.glReadPixels(0, 0, rt.width, rt.height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, pixels);
            renderer.checkGlError("glReadPixels");
            if (rt.listener != null)
                rt.listener.onPixelsRead(pixels.array(), pixels.arrayOffset(), pixels.remaining());
            // The frame is saved whenever an output file is set, whether or not a listener exists.
            saveFreezeFrame(pixels, rt.width, rt.height);
            rt.freezeFramePending = false;
        }

        // The frame that is presented always comes from this normal pass, even after a read-back.
        renderer.drawFrame(inputSurfaceTexture, rt.width, rt.height, mFlipVertical, rotationAdjust, mFlipHorizontal, false);
        rt.presentFrame();

        if (!frameRendered) {
            frameRendered = true;
        }
    }

    private void saveFreezeFrame(ByteBuffer pixels, int width, int height) {
        String path = outputFile;
        if (path == null) {
            return;
        }
        // Moves the buffer to byte 0 so the bitmap copy starts from the first pixel.
        pixels.rewind();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixels);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // JPEG at quality 90; every freeze writes to the same path. A write failure is logged,
            // and the stream is closed and the bitmap recycled in all cases.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "saveFreezeFrame() - " + path, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            bitmap.recycle();
        }
    }

    public void setFilter(final String filter) {
        // Checked on the caller's thread, so the call does nothing if the renderer has not been
        // created yet.
        if (renderer instanceof GpuFrameRenderer) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((GpuFrameRenderer) renderer).setFilter(filter);
                }
            });
        }
    }

    public void resetRenderer() {
        // Like setFilter, this does nothing until the renderer exists.
        if (renderer instanceof GpuFrameRenderer) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((GpuFrameRenderer) renderer).reset();
                }
            });
        }
    }

    private void checkEglError(String msg) {
        int error;
        // Turns any pending EGL error into a RuntimeException that carries the error code in hex.
        if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }

    /**
     * isReadyToRender decides each frame whether the target is drawn, and onFrameReady comes
     * before any drawing. onPixelsRead follows a freeze read-back, and onReleased follows each
     * buffer swap.
     */
    public interface FrameListener {
        public boolean isReadyToRender();

        //called on handler thread
        public void onFrameReady();

        public void onPixelsRead(byte[] data, int offset, int length);

        public void onReleased();
    }

    public void setOutputSize(final int width, final int height) {
        // Posted behind the constructor's setup, so the renderer exists by the time this runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                renderer.setOutputSize(width, height);
            }
        });
    }

    /**
     * drawTarget treats 90 and 270 as the rotations that move mirroring to the horizontal axis.
     */
    public interface RotationProvider {
        public int getRotation(); //0,90,180,270
    }

    public interface PreviewFrameListener {
    }
}
