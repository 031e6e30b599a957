/*
 * Runnable that maps a backend focus mode to a legacy camera focus-mode string and applies it to
 * the owner's camera, doing nothing when no camera is open.
 */
package renlario.client.camera;

import android.hardware.Camera;
import android.util.Log;

class FocusModeTask implements Runnable {

    final CameraController2 owner;
    final CameraBackend.FocusMode focusMode;

    FocusModeTask(CameraController2 owner, CameraBackend.FocusMode focusMode) {
        this.owner = owner;
        this.focusMode = focusMode;
    }

    @Override
    public void run() {
        try {

            if (owner.camera != null) {
                Camera.Parameters param = owner.camera.getParameters();

                String focusString = null;
                switch (focusMode) {
                    case AUTO:
                        focusString = Camera.Parameters.FOCUS_MODE_AUTO;
                        break;
                    case EDOF:
                        focusString = Camera.Parameters.FOCUS_MODE_EDOF;
                        break;
                    case MACRO:
                        focusString = Camera.Parameters.FOCUS_MODE_MACRO;
                        break;
                    case VIDEO:
                        focusString = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
                        break;
                    case PICTURE:
                        focusString = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
                        break;
                    // Any enum value without its own case falls back to auto with a warning.
                    default:
                        Log.w("k", "setFocusMode() - Unrecognized focus mode " + focusMode + ". Using auto for now.");
                        focusString = Camera.Parameters.FOCUS_MODE_AUTO;
                }
                // An unsupported mode is skipped, leaving the camera's current focus mode in place
                // while the other parameters are still written back.
                if (param.getSupportedFocusModes().contains(focusString))
                    param.setFocusMode(focusString);

                owner.camera.setParameters(param);
            }
        } catch (Exception e) {
            Log.e("k", "Failed to set focus mode!", e);
        }
    }
}
