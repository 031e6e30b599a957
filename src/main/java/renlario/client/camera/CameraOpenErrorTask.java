/*
 * Runnable that reports the camera-open outcome to the backend's listener on the thread that runs
 * it; a null error means success.
 */
package renlario.client.camera;

/**
 * Passes the result of opening the camera (null on success) from the CameraBackend to its listener.
 */
class CameraOpenErrorTask implements Runnable {
    final CameraBackend camera;
    final Exception error;

    CameraOpenErrorTask(CameraBackend camera, Exception error) {
        this.camera = camera;
        this.error = error;
    }

    @Override
    public void run() {
        camera.listener.onCameraOpened(error);
    }
}
