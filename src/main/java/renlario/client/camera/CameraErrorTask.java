package renlario.client.camera;

/**
 * Passes an exception raised within the CameraBackend to its listener.
 */
class CameraErrorTask implements Runnable {
    final CameraBackend camera;
    final Exception error;

    CameraErrorTask(CameraBackend camera, Exception error) {
        this.camera = camera;
        this.error = error;
    }

    @Override
    public void run() {
        camera.listener.onCameraClosed(error);
    }
}
