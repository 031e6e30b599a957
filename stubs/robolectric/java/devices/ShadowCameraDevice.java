// Stand-in for the phone's camera (a device): Robolectric's camera shadow, which also delivers preview frames (NV21, moving bars) at 15 frames a second of the device clock while the preview runs with a frame callback.
package devices;

import android.hardware.Camera;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayDeque;

/**
 * Frames go to the callback set with setPreviewCallbackWithBuffer (in the buffers the app added,
 * as the camera hands them back) or setPreviewCallback, on the camera's frame thread; none come
 * while the clock stands still.
 */
@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {
    /**
     * A fixed rate: the preview fps range in the camera's parameters is never consulted, whereas a
     * camera delivers frames at the range it was set to.
     */
    private static final int FPS = 15;

    @RealObject
    private Camera camera;
    private final ArrayDeque<byte[]> buffers = new ArrayDeque<>();
    private volatile Camera.PreviewCallback callback;
    private volatile boolean withBuffer;
    private volatile boolean running;
    private Thread frames;

    @Override
    @Implementation
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback cb) {
        super.setPreviewCallbackWithBuffer(cb);
        callback = cb;
        withBuffer = true;
    }

    @Override
    @Implementation
    protected void setPreviewCallback(Camera.PreviewCallback cb) {
        super.setPreviewCallback(cb);
        callback = cb;
        withBuffer = false;
    }

    @Override
    @Implementation
    protected void addCallbackBuffer(byte[] buffer) {
        synchronized (buffers) {
            buffers.add(buffer);
        }
    }

    @Override
    @Implementation
    protected void startPreview() {
        super.startPreview();
        if (frames == null) {
            running = true;
            frames = new Thread(new Runnable() {
                @Override
                public void run() {
                    deliverFrames();
                }
            }, "CameraFrames");
            frames.setDaemon(true);
            frames.start();
        }
    }

    @Override
    @Implementation
    protected void stopPreview() {
        stopFrames();
        super.stopPreview();
    }

    @Override
    @Implementation
    protected void release() {
        stopFrames();
        super.release();
    }

    private void stopFrames() {
        running = false;
        Thread thread = frames;
        frames = null;
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
            try {
                thread.join(1000);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void deliverFrames() {
        long next = SystemClock.uptimeMillis();
        int index = 0;
        while (running) {
            if (SystemClock.uptimeMillis() < next) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            next += 1000 / FPS;
            Camera.PreviewCallback cb = callback;
            if (cb == null) {
                continue;
            }
            Camera.Size size = getParameters().getPreviewSize();
            // The length is always that of an NV21 frame, at 12 bits a pixel, whatever preview
            // format the parameters hold; a camera fills its frames in the format that was set.
            int length = size.width * size.height * 3 / 2;
            byte[] frame;
            if (withBuffer) {
                synchronized (buffers) {
                    frame = buffers.poll();
                }
                if (frame == null || frame.length < length) {
                    continue; // no buffer back from the app yet: the frame is dropped, as a camera does
                }
            } else {
                frame = new byte[length];
            }
            fill(frame, size.width, size.height, index++);
            cb.onPreviewFrame(frame, camera);
        }
    }

    /** Vertical bars that move with each frame, on a neutral chroma plane. */
    private static void fill(byte[] frame, int width, int height, int index) {
        for (int x = 0; x < width; x++) {
            frame[x] = (byte) ((((x + index * 4) / 40) % 2 == 0) ? 210 : 50);
        }
        for (int y = 1; y < height; y++) {
            System.arraycopy(frame, 0, frame, y * width, width);
        }
        for (int i = width * height; i < width * height * 3 / 2; i++) {
            frame[i] = (byte) 128;
        }
    }
}
