package renlario.client.camera;

/**
 * Passes a color effect exception from the CameraBackend to its listener.
 */
class ColorEffectErrorTask implements Runnable {
    final CameraBackend camera;
    final Exception error;

    ColorEffectErrorTask(CameraBackend camera, Exception error) {
        this.camera = camera;
        this.error = error;
    }

    @Override
    public void run() {
        camera.listener.onCameraColorEffect(error);
    }
}
