/*
 * A TextureView that forwards surface lifecycle callbacks to a listener and keeps a transform
 * matrix fitting the camera buffer onto the view. The matrix is rebuilt whenever setPreviewSize is
 * called or the surface size changes, and does nothing until a preview size is known. It handles
 * display rotation, centering or cropping for aspect ratio, and mirroring. adjustAspectRatio
 * computes offsetX before applyFillMatrix reads it, so the two must run in that order.
 */
package renlario.client.camera;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import renlario.client.application.Utils;
import renlario.client.util.CameraSize;

public class CameraView extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = CameraView.class.getSimpleName();

    /**
     * Null until setPreviewSize; while null, no transform is applied.
     */
    private CameraSize previewSize;

    private CameraViewListener listener;
    private boolean mirrored = false;
    /**
     * When true, display rotation is ignored and the fill matrix is always used. Changing it takes
     * effect only on the next size change or setPreviewSize.
     */
    private boolean ignoreRotation = false;

    /**
     * Horizontal centering margin written by adjustAspectRatio and used by the landscape branch of
     * applyFillMatrix.
     */
    private int offsetX = 0;

    public interface CameraViewListener {
        void onSurfaceAvailable(CameraView view);

        void onSurfaceDestroyed(CameraView view);

        void onSurfaceSizeChanged(CameraView view, int width, int height);
    }

    public CameraView(Context context) {
        super(context, null /*attrs*/);
        init();
    }

    private void adjustAspectRatio() {
        if (previewSize != null) {
            Log.v(TAG, "setTransformMatrix() - previewSize != null(" + previewSize + "), adjusting aspect ratio (ignoreRotation=" + ignoreRotation + ")");

            WindowManager wm = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            int rotation = wm.getDefaultDisplay().getRotation();

            int previewWidth = previewSize.getWidth();
            int previewHeight = previewSize.getHeight();

            Matrix matrix = new Matrix();

            int viewWidth = getWidth();
            int viewHeight = getHeight();

            // calculate scaled width of preview
            int postScaledWidth = (int) Math.ceil(((double) viewHeight) * ((double) previewSize.getWidth()) / ((double) previewSize.getHeight()));

            // calculate offset to center view
            if (postScaledWidth < viewWidth) {
                // View 2400x1080 with preview 1280x720: ceil(1080*1280/720) = 1920, which is less
                // than 2400, so offsetX = 240. At 1920 wide it would be 0.
                offsetX = (viewWidth - postScaledWidth) / 2;
            } else {
                offsetX = 0;
            }

            RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
            float centerX = viewRect.centerX();
            float centerY = viewRect.centerY();
            // Width and height are swapped because the buffer is laid out in the sensor
            // orientation, not the display orientation.
            RectF bufferRect = new RectF(0, 0, previewHeight, previewWidth);
            float previewCenterX = bufferRect.centerX();
            float previewCenterY = bufferRect.centerY();

            Log.v(TAG, String.format("adjustAspectRatio viewWidth = %d, viewHeight = %d, previewWidth = %d, previewHeight = %d, rotation = %d, offsetX = %d, scaledWidth = %d, mirror = %b)", viewWidth, viewHeight, previewWidth, previewHeight, rotation, offsetX, postScaledWidth, mirrored));

            if (!ignoreRotation) {
                // Maps the view onto the centered buffer rect, scales uniformly by the smaller
                // ratio, then rotates 90*(rotation-2): -90 for ROTATION_90 (1) and 90 for
                // ROTATION_270 (3).
                if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
                    // Rotate our preview to align on top of the display
                    bufferRect.offset(centerX - previewCenterX, centerY - previewCenterY);
                    matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
                    float scale = Math.min((float) viewHeight / (float) previewHeight,
                            (float) viewWidth / (float) previewWidth);
                    matrix.postScale(scale, scale, centerX, centerY);
                    matrix.postRotate(90 * (rotation - 2), centerX, centerY);
                } else if (Surface.ROTATION_180 == rotation) {
                    // Only a half turn about the center, with no rescaling.
                    matrix.postRotate(180, centerX, centerY);
                } else if (rotation == Surface.ROTATION_0) {
                    applyFillMatrix(matrix, viewWidth, viewHeight);
                } else {
                    // Any other value leaves the matrix as identity, apart from mirroring.
                    Log.e(TAG, "Got unsupported rotation! " + rotation);
                }

            } else {
                applyFillMatrix(matrix, viewWidth, viewHeight);
            }
            // Applied last, about the view center, so it flips the already rotated and scaled
            // image horizontally.
            if (mirrored) {
                matrix.postScale(-1, 1, centerX, centerY);
            }

            setTransform(matrix);

        } else {
            Log.d(TAG, "setTransformMatrix() - previewSize == null, can't adjust aspect ratio");
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Takes the spec sizes whatever their mode, so the view fills the space the parent offers.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        Log.v(TAG, "onMeasure() " + widthMeasureSpec + ", " + heightMeasureSpec
                + " width=" + width + " height=" + height + " ignoreRotation=" + ignoreRotation);

        setMeasuredDimension(width, height);

    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.v(TAG, "onSurfaceTextureAvailable() " + surface + " width=" + width
                + " height=" + height);
        if (listener != null) {
            listener.onSurfaceAvailable(this);
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.d(TAG, "onSurfaceTextureDestroyed() " + surface);
        if (listener != null) {
            listener.onSurfaceDestroyed(this);
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.v(TAG, "onSurfaceTextureSizeChanged() " + surface + " width=" + width
                + " height=" + height + " getWidth()=" + getWidth() + " getHeight()=" + getHeight());
        // Recomputed before the listener is notified, so the listener sees the updated transform.
        adjustAspectRatio();
        if (listener != null) {
            listener.onSurfaceSizeChanged(this, width, height);
        }
    }

    public void setPreviewSize(CameraSize previewSize) {

        Log.v(TAG, "setPreviewSize() " + previewSize);

        this.previewSize = previewSize;
        adjustAspectRatio();

        // A new preview size may change layout, so a layout pass is requested after the transform.
        requestLayout();
    }

    public void setListener(CameraViewListener listener) {
        this.listener = listener;
    }

    public void setIgnoreRotation(boolean ignoreRotation) {
        this.ignoreRotation = ignoreRotation;
    }

    private void init() {
        // The view is its own SurfaceTextureListener, so the callbacks below drive the listener.
        setSurfaceTextureListener(this);
    }

    private void applyFillMatrix(Matrix matrix, int viewWidth, int viewHeight) {
        // In landscape, sx shrinks the width so the preview keeps its ratio at full view height:
        // 2400x1080 with 1280x720 gives sx = 1920/2400 = 0.8, then offsetX 240 centers it.
        if (!Utils.isPortraitOrientation(getContext().getApplicationContext())) {
            // landscape mode
            float sx = 1.0f;
            float sy = 1.0f;

            // calculate scaled width of preview
            double postScaledWidth = ((double) viewHeight) * ((double) previewSize.getWidth()) / ((double) previewSize.getHeight());
            sx = (float) (int) Math.ceil(postScaledWidth) / viewWidth;

            matrix.setScale(sx, sy);

            // center the scaled preview horizontally
            matrix.postTranslate(offsetX, 0);
        } else {
            // In portrait, the image is center-cropped. View 1080x2400 with preview 720x1280 gives
            // widthScale 1.5 and heightScale 1.875, so scaleX = 1.25.
            float widthScale = (float) viewWidth / previewSize.getWidth();
            float heightScale = (float) viewHeight / previewSize.getHeight();

            int translateY = 0;
            int translateX = 0;

            float scaleX = 1.0f;
            float scaleY = 1.0f;

            if (heightScale > widthScale) {
                scaleX = heightScale / widthScale;
                // Half the overflow, rounded: (1350-1080)*0.5+0.5 = 135.5, which gives 135.
                translateX = (int) ((viewWidth * scaleX - viewWidth) * 0.5f + 0.5f);
            } else {
                scaleY = widthScale / heightScale;
                translateY = (int) ((viewHeight * scaleY - viewHeight) * 0.5f + 0.5f);
            }

            matrix.setScale(scaleX, scaleY);
            // A negative shift moves the enlarged image so the crop is centered.
            matrix.postTranslate(-translateX, -translateY);
        }
    }

}
