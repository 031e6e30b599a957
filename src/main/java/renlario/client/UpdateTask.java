/*
 * Callback for switchCamera that reapplies the preview's encoder orientation when run.
 */
package renlario.client;

class UpdateTask implements Runnable {
	final CameraPreview preview;

	UpdateTask(CameraPreview preview) {
		this.preview = preview;
	}

	@Override
	public void run() {
		preview.updateEncoderOrientation();
	}

}
