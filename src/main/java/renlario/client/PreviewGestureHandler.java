/*
 * Turns touches on a camera preview view into camera actions. Single taps request focus and
 * metering, double taps trigger the camera's double-tap zoom, and pinches drive digital zoom.
 * onTouch feeds each event to a gesture detector and a scale detector, which call back into this
 * object; the scale callbacks run as begin, scale, end. Focus and metering squares are sized from
 * the view's shorter side, kept inside the view and mapped into camera coordinates before being
 * sent. Progress goes to the preview's listener only while listenerRef yields one.
 */
package renlario.client;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import renlario.client.application.Utils;
import renlario.client.camera.CameraBackend;
import renlario.client.camera.CameraController;

/**
 * Handles touch gestures for camera preview.
 * Supports focus, double-tap digital zoom and
 * pinch to zoom.
 * Focus regions are translated from display coordinates
 * to camera coordinates using the inverse of the preview
 * transform computed when the object is created.
 */
public class PreviewGestureHandler extends GestureDetector.SimpleOnGestureListener
        implements ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {
    /**
     * Static, so clearing it disables gesture handling for every instance; onTouch still consumes
     * the events.
     */
    public static boolean touchEnabled = true;
    private View previewView = null;
    private CameraPreview listener = null;
    private CameraController camera = null;
    private GestureDetectorCompat gestureDetector = null;
    /**
     * Starts one second in the past so the first tap is not swallowed by the one-second focus
     * throttle.
     */
    private long lastFocusTime = System.currentTimeMillis() - 1000L;
    private ScaleGestureDetector scaleDetector = null;
    /**
     * Zoom bounds and value are loaded in onScaleBegin; onScale only runs after begin returned
     * true.
     */
    private float maxZoom;
    private float currentZoom;
    private long lastZoomTime = 0;
    private long lastDoubleTapTime = 0;
    private float pinchDeltaX = 0.0f;
    private float pinchDeltaY = 0.0f;
    private double gestureAngle;
    /**
     * Maps view coordinates to camera coordinates; stays the identity matrix if the view had no
     * size at construction, so focus rects are then sent in view coordinates.
     */
    private final Matrix previewToCameraMatrix;

    public PreviewGestureHandler(CameraPreview listener,
                                 Context context, View view, CameraController camera) {
        this.listener = listener;
        previewView = view;
        this.camera = camera;
        this.scaleDetector = new ScaleGestureDetector(context, this);
        this.gestureDetector = new GestureDetectorCompat(context, this);
        previewToCameraMatrix = new Matrix();
        if (previewView.getWidth() != 0 && previewView.getHeight() != 0) {
            Matrix matrix = new Matrix();
            Rect rect = new Rect(previewView.getLeft(), previewView.getTop(),
                    previewView.getRight(), previewView.getBottom());
            Utils.buildPreviewMatrix(matrix, camera.isFrontCamera(),
                    CameraPreview.getViewRotation(previewView), rect);
            matrix.invert(previewToCameraMatrix);
        }
    }

    public boolean onDoubleTap(MotionEvent e) {
        if (this.camera.isDigitalZoomSupported()) {
            // A double tap zooms at most once per second: the stored time is one second ahead, and
            // taps before it are consumed but ignored.
            if (SystemClock.uptimeMillis() > this.lastDoubleTapTime) {
                this.camera.doubleTapZoom();
                this.lastDoubleTapTime = SystemClock.uptimeMillis() + 1000;
            }

            return true;
        }

        // Returning false leaves the double tap unhandled when digital zoom is unsupported.
        return false;
    }

    public boolean onScale(ScaleGestureDetector detector) {
        float relativeScale = detector.getScaleFactor();
        // Squares the frame's scale factor and applies it around an offset of -0.33, so zoom grows
        // faster than the finger spread; e.g. zoom 1.0 with factor 1.1 gives 1.33 × 1.21 − 0.33 ≈
        // 1.28, then clamped to 1..maxZoom.
        this.currentZoom = (this.currentZoom + 0.33f) * relativeScale * relativeScale - 0.33f;
        if (this.currentZoom < 1.0f) this.currentZoom = 1.0f;
        if (this.currentZoom > this.maxZoom) this.currentZoom = this.maxZoom;

        long timeNow = SystemClock.uptimeMillis();
        // Camera zoom updates are throttled to one per 33 ms, while currentZoom and the listener
        // still see every step.
        if (timeNow > this.lastZoomTime) {
            this.camera.setCameraZoom(this.currentZoom);
            this.lastZoomTime = timeNow + 33;
        }

        // Y is negated because screen y grows downward, giving a conventional angle in radians for
        // the pinch direction.
        this.gestureAngle = (float) Math.atan2(-this.pinchDeltaY, this.pinchDeltaX);

        if (this.listener.listenerRef != null && this.listener.listenerRef.get() != null) {
            this.listener.listenerRef.get().onZoomInProgress(this.gestureAngle, 1.0f, this.maxZoom, this.currentZoom);
        }

        return true;
    }

    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning false makes the detector ignore the rest of the gesture, so onScale and
        // onScaleEnd are not called.
        if (!this.camera.isDigitalZoomSupported()) return false;

        this.maxZoom = this.camera.getMaxDigitalZoom();
        this.currentZoom = this.camera.getCurrentDigitalZoom();

        if (this.listener.listenerRef != null && this.listener.listenerRef.get() != null) {
            this.listener.listenerRef.get().onZoomStarted();
        }

        return true;
    }

    @TargetApi(11)
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Blocks tap-to-focus while the post-zoom focus runs; the completion callback moves it
        // back a second so taps work again at once.
        this.lastFocusTime = System.currentTimeMillis();

        // The cast and halving apply to the sum of the view's x and its width, so a view at x 0
        // and width 1080 gives 540.
        final int pointX = (int) (this.previewView.getX() + this.previewView.getWidth()) / 2;
        final int pointY = (int) (this.previewView.getY() + this.previewView.getHeight()) / 2;

        Rect focusRegion = new Rect();
        Rect meterRegion = new Rect();

        // Focus and metering squares are 20% and 30% of the view's shorter side, e.g. 216 and 324
        // pixels for a 1080-wide portrait view.
        float focusAreaSideLength = 0.2F;
        float meterAreaSideLength = 0.3F;

        // determine the location of the focus point on the display, clamp to view
        this.computeFocusRect(pointX, pointY,
                (int) (Math.min(this.previewView.getWidth(), this.previewView.getHeight()) * focusAreaSideLength), focusRegion);
        this.computeFocusRect(pointX, pointY,
                (int) (Math.min(this.previewView.getWidth(), this.previewView.getHeight()) * meterAreaSideLength), meterRegion);

        if (this.listener.listenerRef != null && this.listener.listenerRef.get() != null) {
            this.listener.listenerRef.get().onZoomEnded();
        }

        camera.cameraFocus(focusRegion, meterRegion, new CameraBackend.FocusCallback() {
            @Override
            public void onFocusComplete(boolean success) {
                lastFocusTime = System.currentTimeMillis() - 1000L;
            }
        });
    }

    // For tapping on screen to focus.
    public boolean onSingleTapConfirmed(MotionEvent event) {
        // Taps within one second of the last focus request, or while a post-zoom focus is running,
        // are consumed without refocusing.
        if (System.currentTimeMillis() - this.lastFocusTime < 1000L) {
            return true;
        }

        if (this.camera.isCameraFocusOnTapSupported()) {
            this.lastFocusTime = System.currentTimeMillis();

            // determine the location of the focus point on the display
            final int pointX = (int) event.getX();
            final int pointY = (int) event.getY();

            Rect focusRegion = new Rect();
            Rect meterRegion = new Rect();

            float focusAreaSideLength = 0.2F;
            float meterAreaSideLength = 0.3F;

            // determine the location of the focus point on the display, clamp to view

            this.computeFocusRect(pointX, pointY,
                    (int) (Math.min(this.previewView.getWidth(), this.previewView.getHeight()) * focusAreaSideLength), focusRegion);
            this.computeFocusRect(pointX, pointY,
                    (int) (Math.min(this.previewView.getWidth(), this.previewView.getHeight()) * meterAreaSideLength), meterRegion);

            if (this.listener.listenerRef != null && this.listener.listenerRef.get() != null) {
                this.listener.listenerRef.get().onFocusRequest(pointX, pointY);
            }

            // The result only goes to the listener; lastFocusTime is not reset here, so the next
            // tap waits out the full second.
            camera.cameraFocus(focusRegion, meterRegion, new CameraBackend.FocusCallback() {
                @Override
                public void onFocusComplete(boolean success) {
                    if (listener.listenerRef != null && listener.listenerRef.get() != null) {
                        listener.listenerRef.get().onFocusResult(success);
                    }
                }
            });
        }

        return true;
    }

    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the event so nothing else reacts while touch is disabled.
        if (!touchEnabled) return true;
        if (event.getPointerCount() > 1) {
            // vector between the first two pointers, used for the pinch angle
            this.pinchDeltaX = event.getX(1) - event.getX(0);
            this.pinchDeltaY = event.getY(1) - event.getY(0);
        }

        // the scale detector only sees the event when the gesture detector did not handle it
        return this.gestureDetector.onTouchEvent(event) || this.scaleDetector.onTouchEvent(event);
    }


    /**
     * Centers a square of sideLength on the point, keeps it inside the view's bounds (x through
     * Utils.clamp, y inline), maps it through previewToCameraMatrix and rounds into outputRegion;
     * e.g. a 216 square for a tap at (50, 100) in a view at (0, 0) starts at (−58, −8) and is
     * pushed to (0, 0).
     */
    private void computeFocusRect(int pointX, int pointY, int sideLength, Rect outputRegion) {
        int x = pointX - sideLength / 2;
        int y = pointY - sideLength / 2;
        x = Utils.clamp(x, this.previewView.getLeft(), this.previewView.getRight() - sideLength);
        int top = this.previewView.getTop();
        int maxY = this.previewView.getBottom() - sideLength;
        if (y > maxY) {
            y = maxY;
        } else if (y < top) {
            y = top;
        }

        RectF rectF = new RectF(x, y, x + sideLength, y + sideLength);

        // mapRect stores the bounding box of the mapped square, so a rotation still yields an
        // axis-aligned rect.
        this.previewToCameraMatrix.mapRect(rectF);

        outputRegion.left = Math.round(rectF.left);
        outputRegion.top = Math.round(rectF.top);
        outputRegion.right = Math.round(rectF.right);
        outputRegion.bottom = Math.round(rectF.bottom);
    }
}
