// Stand-in for the phone's display of a SurfaceView (a device: Robolectric's SurfaceView has no surface): once the view is on screen its holder has a surface the size of the view, tells its callbacks as the compositor would, and the last picture posted on it is drawn with the view.
package devices;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

@Implements(SurfaceView.class)
public class ShadowSurfaceViewDisplay extends ShadowSurfaceView {
    @RealObject
    private SurfaceView view;
    private final DisplayHolder holder = new DisplayHolder();

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        void draw(Canvas canvas);
    }

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        view.post(new Runnable() {
            @Override
            public void run() {
                holder.create(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
            }
        });
    }

    @Implementation
    protected void draw(Canvas canvas) {
        reflector(SurfaceViewReflector.class, view).draw(canvas);
        Bitmap shown = holder.shown;
        if (shown != null) {
            synchronized (holder) {
                canvas.drawBitmap(shown, null, new Rect(0, 0, view.getWidth(), view.getHeight()), null);
            }
        }
    }

    /** The surface of the view: pictures are drawn into a bitmap of its size. */
    final class DisplayHolder implements SurfaceHolder {
        private final Set<Callback> callbacks = new CopyOnWriteArraySet<>();
        private Surface surface;
        private Rect frame;
        private Bitmap drawing;
        volatile Bitmap shown;

        /**
         * The surface is never destroyed: surfaceDestroyed is never called, not even after the
         * view leaves the window, whereas a SurfaceView's holder reports it when the view is
         * detached.
         */
        void create(int width, int height) {
            if (surface != null) {
                return;
            }
            SurfaceTexture texture = new SurfaceTexture(false);
            texture.setDefaultBufferSize(width, height);
            surface = new Surface(texture);
            frame = new Rect(0, 0, width, height);
            for (Callback callback : callbacks) {
                callback.surfaceCreated(this);
            }
            for (Callback callback : callbacks) {
                callback.surfaceChanged(this, android.graphics.PixelFormat.RGBA_8888, width, height);
            }
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            // Always false, even inside the surfaceCreated and surfaceChanged calls made by
            // create, whereas a SurfaceView's holder returns true while those callbacks run.
            return false;
        }

        @Override
        public void setType(int type) {
        }

        /**
         * This call is ignored: a SurfaceView's holder resizes its buffer to the fixed size and
         * reports the change through surfaceChanged, but here the surface keeps the view's size
         * from when it was made.
         */
        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        /**
         * This call is ignored: callbacks are always told RGBA_8888, whereas a SurfaceView's
         * holder switches to the format it is given.
         */
        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public synchronized Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public synchronized Canvas lockCanvas(Rect dirty) {
            if (frame == null) {
                return null;
            }
            if (drawing == null) {
                drawing = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888);
            }
            return new Canvas(drawing);
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            if (canvas != null && drawing != null) {
                Bitmap posted = drawing.copy(Bitmap.Config.ARGB_8888, false);
                shown = posted;
                view.postInvalidate();
            }
        }

        /** An empty frame until the surface exists, as a SurfaceView's holder gives. */
        @Override
        public Rect getSurfaceFrame() {
            return frame == null ? new Rect() : new Rect(frame);
        }

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
