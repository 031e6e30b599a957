/*
 * Runnable that forwards a picture result, with its data, width and height, to the backend's
 * listener on the thread that runs it.
 */
package renlario.client.camera;

/**
 * Passes a taken picture (JPEG data and size), or the exception that stopped it, from the
 * CameraBackend to its listener.
 */
class PictureTakenTask implements Runnable {
    final CameraBackend camera;
    final Exception error;
    final byte[] data;
    final int width;
    final int height;

    PictureTakenTask(CameraBackend camera, Exception error, byte[] data, int width, int height) {
        this.camera = camera;
        this.error = error;
        this.data = data;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        // The error and picture fields are forwarded together, exactly as the constructor received
        // them.
        camera.listener.onCameraPictureTaken(error, data, width, height);
    }
}
