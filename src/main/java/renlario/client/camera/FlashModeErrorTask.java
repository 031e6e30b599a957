package renlario.client.camera;

/**
 * Passes a flash mode exception from the CameraBackend to its listener.
 */
class FlashModeErrorTask implements Runnable {
    final CameraBackend camera;
    final Exception error;

    FlashModeErrorTask(CameraBackend camera, Exception error) {
        this.camera = camera;
        this.error = error;
    }

    @Override
    public void run() {
        camera.listener.onCameraFlashMode(error);
    }
}
