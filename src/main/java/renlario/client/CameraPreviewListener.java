/*
 * Declares the callbacks a camera preview host implements: status codes, captured and frozen
 * frames as raw bytes with their size, recorder stalls and time-outs, and the focus and zoom
 * gesture steps from start to end.
 */
package renlario.client;

/**
 * Notifications from the camera preview, its recorders and its gestures.
 */
public interface CameraPreviewListener {
    /** A preview or recorder event: the request type (1000 global, 1004 camera) and its code. */
    void onPreviewNotificationReceived(int requestType, int errorCode);

    void onPictureTakenNotificationReceived(byte[] data, int width, int height);

    void onFreezeFrameReceived(byte[] data, int width, int height);

    void onRecorderStalled();

    void onVideoTimeout();

    void onFocusRequest(int x, int y);

    void onFocusResult(boolean success);

    void onZoomStarted();

    void onZoomInProgress(double angle, float minZoom, float maxZoom, float currentZoom);

    void onZoomEnded();
}
