/*
 * Runnable that hands a camera-list result to the backend's listener on whichever thread runs it.
 * The error and the id list are passed on exactly as given.
 */
package renlario.client.camera;

import java.util.List;

/**
 * Passes the loaded camera list, or the exception that stopped loading it, from the
 * CameraBackend to its listener.
 */
class CameraListErrorTask implements Runnable {
    final CameraBackend camera;
    final Exception error;
    final List<String> cameraIds;

    CameraListErrorTask(CameraBackend camera, Exception error, List<String> cameraIds) {
        this.camera = camera;
        this.error = error;
        this.cameraIds = cameraIds;
    }

    @Override
    public void run() {
        camera.listener.onCameraListLoaded(error, cameraIds);
    }
}
