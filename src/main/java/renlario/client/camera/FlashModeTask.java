/*
 * Applies a flash mode to the owner's camera as a Runnable, recording the mode on the owner before
 * setting it, and on any exception posts a FlashModeErrorTask to the owner's main handler when a
 * listener is set.
 */
package renlario.client.camera;

import android.hardware.Camera;

class FlashModeTask implements Runnable {

    final CameraController2 owner;
    final String flashMode;

    FlashModeTask(CameraController2 owner, String flashMode) {
        this.owner = owner;
        this.flashMode = flashMode;
    }

    @Override
    public void run() {
        try {

            if (owner.camera != null) {
                Camera.Parameters param = owner.camera.getParameters();
                owner.flashMode = flashMode;
                param.setFlashMode(owner.flashMode);
                owner.camera.setParameters(param);
            }
        } catch (Exception ex) {

            if (owner.listener != null) {
                owner.mainHandler.post(new FlashModeErrorTask(owner, ex));
            }
        }
    }
}
