/*
 * Runnable that reports the preview-start outcome to the backend's listener on the thread that
 * runs it; a null error means success.
 */
package renlario.client.camera;

/**
 * Passes the result of starting the preview (null on success) from the CameraBackend to its listener.
 */
class PreviewStartErrorTask implements Runnable {
    final CameraBackend camera;
    final Exception error;

    PreviewStartErrorTask(CameraBackend camera, Exception error) {
        this.camera = camera;
        this.error = error;
    }

    @Override
    public void run() {
        camera.listener.onPreviewStarted(error);
    }
}
