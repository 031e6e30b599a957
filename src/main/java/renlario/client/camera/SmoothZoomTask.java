/*
 * Moves the open camera's zoom index toward a requested zoom factor as a task queued by
 * CameraController2. It turns the factor into a percentage, walks the zoom ratio table from the
 * current index up or down within the adjusted maximum, and calls setParameters only when the
 * index changes.
 */
package renlario.client.camera;

import android.hardware.Camera;
import android.util.Log;

import java.util.List;

class SmoothZoomTask implements Runnable {

    final CameraController2 controller;
    final float targetZoom;

    SmoothZoomTask(CameraController2 controller, float targetZoom) {
        this.controller = controller;
        this.targetZoom = targetZoom;
    }

    @Override
    public void run() {
        Camera.Parameters parameters;
        int maxZoom;
        int i;
        try {
            if (this.controller.camera != null) {
                parameters = this.controller.camera.getParameters();
                if (parameters.isZoomSupported()) {
                    int currentZoom = parameters.getZoom();
                    maxZoom = CameraCapabilities.getAdjustedMaxZoom(parameters, this.controller.cameraFacing);
                    // A factor of 1.5 becomes 150, the unit of getZoomRatios.
                    int zoomLevel = (int) (this.targetZoom * 100.0f);
                    List<Integer> ratios = parameters.getZoomRatios();

                    int newZoom = currentZoom;
                    i = ((Integer) ratios.get(newZoom)).intValue();
                    // Walks up only when the target reaches the next ratio, stopping at the first
                    // ratio not below it: with ratios 100, 120, 150, 200 from index 0, a target of
                    // 160 ends at index 3.
                    if (zoomLevel > i && zoomLevel >= ((Integer) ratios.get(Math.min(maxZoom, newZoom + 1))).intValue()) {
                        newZoom = currentZoom;
                        i = ((Integer) ratios.get(newZoom)).intValue();
                        while (zoomLevel > i && newZoom < maxZoom && !this.controller.closing) {
                            newZoom++;
                            i = ((Integer) ratios.get(newZoom)).intValue();
                        }
                    } else if (zoomLevel >= i || zoomLevel > ((Integer) ratios.get(Math.max(0, newZoom - 1))).intValue()) {
                        newZoom = currentZoom;
                    } else {
                        newZoom = currentZoom;
                        i = ((Integer) ratios.get(newZoom)).intValue();
                        while (zoomLevel < i && newZoom > 0 && !this.controller.closing) {
                            newZoom--;
                            i = ((Integer) ratios.get(newZoom)).intValue();
                        }
                    }
                    if (newZoom >= 0 && newZoom <= maxZoom && newZoom != currentZoom) {
                        parameters.setZoom(newZoom);
                        this.controller.camera.setParameters(parameters);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("k", "zoom() - exception ", e);
        }
    }
}
