/*
 * Wraps a camera preview view and drives a capture session: it wires a CameraView and a gesture
 * handler to a CameraController, feeds preview frames to a VideoRecorder2 video encoder, and runs
 * audio capture and AAC encoding on two background threads. A typical order is startPreview or
 * onSessionChanged to show frames, then startRecording to build the AAC and video encoders, then
 * startCapture to start the audio threads and the video recorder, then stopCapture to tear them
 * down, with destroy releasing the view and camera. Session start, stop and encoder release are
 * serialized on one lock object, while the frame callback reads the recorder field without it.
 * createPreview picks this class or the VideoRecordPreview subclass.
 */
package renlario.client;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import com.SolsaTia.SolsaTiaA;

import renlario.client.application.AppSettings;
import renlario.client.application.RecordingManager;
import renlario.client.application.Utils;
import renlario.client.camera.CameraBackend;
import renlario.client.camera.CameraController;
import renlario.client.camera.CameraView;
import renlario.client.camera.ImageInfo;
import renlario.client.util.CameraSize;

import java.util.Vector;
import java.lang.ref.WeakReference;

@SuppressWarnings("WeakerAccess")
public class CameraPreview implements CameraView.CameraViewListener {
	private static final String TAG = "renlario.client.n";

	/** Container for top-level preview view */

	private CameraView cameraView;

	/**
	 * Rotation in degrees cached by getInitialVideoOrientation; -1 means not yet computed, and
	 * releaseCamera and resetOrientation set it back to -1.
	 */
	private int cachedOrientation = -1;
	/**
	 * Held weakly, so this preview does not keep the listener reachable; every use checks get()
	 * for null first.
	 */
	public WeakReference<CameraPreviewListener> listenerRef = null;
	/**
	 * Monitor for startCapture, stopCapture, releaseEncoders and startRecording; each calls
	 * notifyAll on it before leaving, whether it succeeds or throws.
	 */
	private final Object lock = new Object();
	/**
	 * Set when startCapture starts or finds a video recorder; cleared by stopEncoder and
	 * stopCapture. It decides whether the 1000/105 notification is sent and whether orientation
	 * changes reach the recorder.
	 */
	private boolean sessionActive = false;

	/**
	 * Read by the camera frame callback without holding the lock, so readers copy it into a local
	 * before the null check.
	 */
	protected VideoRecorder2 recorder = null; //video encoder
	private AacEncoderThread audioRecorderTask = null;
	private Thread audioRecorderThread = null;
	private AudioCapture audioGrabber = null;
	private AudioCapture.AudioCaptureListener audioGrabberCallback = null;
	private Thread audioGrabberThread = null;
	private SolsaTiaA aacEncoder = null;

	private CameraBackend.CameraCallback cameraCallback = null;
	private PreviewGestureHandler touchListener = null;

	private RotationTracker orientationListener;
	protected CameraController camera;
	CameraPreview(Context context, CameraController camera, CameraPreviewListener listener) {

		listenerRef = new WeakReference<>(listener);

		cameraView = new CameraView(context);
		cameraView.setIgnoreRotation(camera.isUsingLegacyCamera());
		orientationListener = new RotationTracker(MainApp.getAppContext());
		setCamera(camera);

		// Both callbacks copy the recorder field into a local first, so a concurrent stop that
		// nulls the field cannot cause a null dereference between the check and the use.
		cameraCallback = new CameraBackend.CameraCallback() {
			@Override
			public void onImageInfo(@NonNull ImageInfo image) {
				Log.v(TAG, "onGotImageInfo - rowStrideY=" + image.rowStrideY + " rowStrideUV=" + image.rowStrideUV + " pixelStrideUV=" + image.pixelStrideUV);

				VideoRecorder2 recorder = CameraPreview.this.recorder;
				if (recorder != null) {
					// If no recorder exists yet, this layout is lost here, but createEncoder
					// applies the same layout from getCameraInfo when it builds one.
					recorder.configure(image.rowStrideY, image.rowStrideUV, image.pixelStrideUV, image.planeSizeY, image.planeSizeUV);
				}
			}

			@Override
			public void onFrame(byte[] data) {
				try {
					// passing frames to VideoRecorder (if we are recording)
					VideoRecorder2 rec = recorder;
					if (rec != null) {
						// A pending freeze-frame request is consumed on the first frame while
						// recording, but only when the camera supports snapshots during video;
						// otherwise it stays pending.
						if (waitingForCamera && CameraPreview.this.camera.canSnapshotDuringVideo()) {
							waitingForCamera = false;
							rec.setFreezeFrameRequested(true);
						}
						rec.enqueueFrame(data);
					}
				} catch (Exception e) {
					Log.e(TAG, "onPreviewFrame() - got an exception!", e);
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * When true, the next frame delivered while recording asks the recorder for a freeze frame;
	 * the frame callback then clears it.
	 */
	protected boolean waitingForCamera = false;

	/**
	 * Initializes the existing AAC encoder with the configured sample rate and channel count, 16
	 * bits per sample and the default frame rate, handing it a 128-byte buffer and a one-element
	 * size array for the codec configuration. aacEncoder must already exist, via ensureAacEncoder
	 * or prepareAudioGrabber, and a false result is turned into an exception.
	 */
	private void initAacEncoder() throws Exception {
		AppSettings ms = AppSettings.getInstance();
		AppSettings.VideoQualityMode vq = null;
		Vector<AppSettings.VideoQualityMode> vqVec = ms.videoQualities;
		if (vqVec != null) {
			vq = vqVec.get(ms.qualityIndex);
		}

		byte conf[] = new byte[128]; // for AAC codec config
		int confSize[] = {128}; // for AAC codec config size
		int sampleRate = AppSettings.getInstance().getSampleRateSetting();
		int channelsCount = AppSettings.getInstance().getAudioChannelCount();
		if (!aacEncoder.initEncoder(sampleRate, channelsCount, 0, 16, AppSettings.getInstance().getVideoFrameRateDefault(), conf, confSize)) {
			throw new Exception("AudioRecorder() - Failed to initialize AAC Encoder!");
		}
	}

	/**
	 * Detaches the frame callback if preview is running, then stops a running recorder or releases
	 * an idle one; the recorder reference and sessionActive are cleared in every path. The
	 * 1000/105 notification goes out for an active session when preview is not running, and again
	 * when the recorder was not running.
	 */
	private void stopEncoder() {
		if (camera.isPreviewStarted()) {
			clearCameraCallback();
		} else{
			if (sessionActive) {
				if(listenerRef != null && listenerRef.get() != null){
					CameraPreviewListener listener = listenerRef.get();
					listener.onPreviewNotificationReceived(1000, 105);
				}
			}
		}

		if (recorder != null) {
			if (recorder.isRunning()) {
				recorder.stop();
			} else {
				recorder.releaseEncoder();
				if (sessionActive) {
					if (null != listenerRef && null != listenerRef.get()) {
						CameraPreviewListener listener = listenerRef.get();
						listener.onPreviewNotificationReceived(1000, 105);
					}
				}
			}
			recorder = null;
		}
		sessionActive = false;
	}

	/**
	 * Stops the grabber first; then, if the AAC task is still encoding, sets its flushing flag and
	 * joins its thread with no timeout. The task and thread references are cleared either way.
	 */
	private void stopAudioRecorder() {
		stopNativeAudioGrabber();
		AacEncoderThread rt = audioRecorderTask;
		if (rt != null && rt.encoding) {
			rt.flushing = true;
			try {
				if (audioRecorderThread.isAlive())
					audioRecorderThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		audioRecorderThread = null;
		audioRecorderTask = null;
	}

	/**
	 * Chooses the GL-based VideoRecordPreview only when native video is allowed, the API level is
	 * at least Lollipop, and AvcEncoderCapabilities names a codec for the configured size with
	 * Surface input at baseline profile; a null or empty name falls back to this class. A
	 * non-positive configured fps is looked up as 15.
	 */
	public static CameraPreview createPreview(Context context, CameraController cameraController, CameraPreviewListener listener){
		boolean allowedNativeVideo = AppSettings.getInstance().isNativeVideoAllowed();
		boolean useGlPreview = false;
		if (allowedNativeVideo) {
			AppSettings appSettings = AppSettings.getInstance();
			String cNameNative = null;
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				cNameNative = AvcEncoderCapabilities.getEncoderConfig(appSettings.getVideoWidth(),
								appSettings.getVideoHeight(),
								appSettings.getVideoFps() <= 0 ? 15 : appSettings.getVideoFps(),
								MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
								0, 66 /* AVC baseline profile_idc */, 32,
								appSettings.getDualVideoQualities()).codecName;
				useGlPreview = !TextUtils.isEmpty(cNameNative);
			}
		}
		if (useGlPreview) {
			Log.d(TAG, "createPreview: GLPreview");
			return new VideoRecordPreview(context, cameraController, listener);
		} else {
			Log.d(TAG, "createPreview: Preview");
			return new CameraPreview(context, cameraController, listener);
		}
	}

	@Override
	public void onSurfaceAvailable(CameraView v) {
		setCameraPreviewTexture();
	}

	@Override
	public void onSurfaceSizeChanged(CameraView v, int w, int h) {
	}

	/**
	 * Clearing the pending open callback stops a later camera open from trying to attach the
	 * destroyed texture.
	 */
	@Override
	public void onSurfaceDestroyed(CameraView v) {
		camera.setOpenCallback(null);
		camera.onSurfaceTextureDestroyed(v.getSurfaceTexture());
	}

	/**
	 * releaseCamera dereferences camera, so it must run before the controller is released and the
	 * field cleared.
	 */
	public void destroy() {
		CameraView view = cameraView;
		if (view != null) {
			view.setListener(null);
			cameraView.setOnTouchListener(null);
			cameraView = null;
		}
		releaseCamera();
		CameraController cam = camera;
		if (cam != null) {
			cam.release();
			camera = null;
		}
	}

	/**
	 * Starts audio capture and encoding for every session type; for non-audio sessions it also
	 * starts the recorder if present and not running, and marks the session active. The grabber
	 * must already exist (prepareAudioGrabber), because startNativeAudioRecord reads it without a
	 * null check.
	 */
	public void startCapture(RenlarioSDK.SessionType type) throws Exception {
		boolean videoSession = type.equals(RenlarioSDK.SessionType.VIDEO);
		synchronized (lock) {
			try {
				startNativeAudioRecord(videoSession);
				if (!type.equals(RenlarioSDK.SessionType.AUDIO)) {
					VideoRecorder2 rec = recorder;
					if (rec != null) {
						if (!rec.isRunning()) {
							recorder.start();
						}
						sessionActive = true;
					}
				}
			} catch (Exception e) {
				lock.notifyAll();
				e.printStackTrace();
				throw e;
			}
			lock.notifyAll();
		}
	}

	/**
	 * Releases the AAC encoder, then the video recorder; if either release throws, both references
	 * are still cleared before the exception is rethrown.
	 */
	public void releaseEncoders() throws Exception {
		synchronized (lock) {
			try {
				if (aacEncoder != null) {
					aacEncoder.release();
					aacEncoder = null;
				}
				if (recorder != null) {
					recorder.releaseEncoder();
					recorder = null;
				}
			} catch (Exception e) {
				aacEncoder = null;
				recorder = null;
				lock.notifyAll();
				e.printStackTrace();
				throw e;
			}
			lock.notifyAll();
		}
	}

	/**
	 * With both encoder and grabber present, it reuses them and, unless restarting, tells the
	 * grabber not to wait for the encoder. Otherwise it creates the encoder if needed and a
	 * grabber at the configured sample rate with a no-op listener, returning false if construction
	 * throws. If the grabber settled on another sample rate or channel configuration, the current
	 * quality mode is updated: a 48000 setting with a grabber at 44100 stores 44100 at
	 * qualityIndex.
	 */
	protected boolean prepareAudioGrabber(final boolean restart) {
		if (aacEncoder != null && audioGrabber != null) {
			if (!restart) {
				audioGrabber.setWaitForEncoder(false);
			}
			return true;
		}
		ensureAacEncoder();
		try {
			int sampleRate = AppSettings.getInstance().getSampleRateSetting();
			audioGrabberCallback = new AudioCapture.AudioCaptureListener() {};
			audioGrabber = new AudioCapture(aacEncoder, sampleRate, AppSettings.getInstance().getVideoCodecMode(), 2, restart);
			audioGrabber.setListener(audioGrabberCallback);
		} catch (Exception e) {
			Log.v(TAG, "prepareNativeAudioGrabber() - we got exception - " + Log.getStackTraceString(e));
			return false;
		}
		// Stores the sample rate the grabber actually uses
		if (AppSettings.getInstance().getSampleRateSetting() != audioGrabber.getSampleRate()) {
			AppSettings ms = AppSettings.getInstance();
			int sampleRate = audioGrabber.getSampleRate();
			Vector<AppSettings.VideoQualityMode> qs = ms.videoQualities;
			if ( qs != null) {
				AppSettings.VideoQualityMode vq = qs.get(ms.qualityIndex);
				vq.sampleRate = sampleRate;
			}
		}
		// Stores the channel configuration the grabber actually uses
		if (AppSettings.getInstance().getVideoCodecMode() != audioGrabber.getChannelConfig()) {
			AppSettings ms = AppSettings.getInstance();
			int channelConfig = audioGrabber.getChannelConfig();
			Vector<AppSettings.VideoQualityMode> qs = ms.videoQualities;
			if (qs != null) {
				AppSettings.VideoQualityMode vq = qs.get(ms.qualityIndex);
				vq.channelConfig = channelConfig;
			}
		}
		return true;
	}

	/**
	 * The grabber thread is started only when the grabber is not yet recording, with the flag set
	 * before start so the new thread sees it. Each call replaces audioRecorderTask with a new
	 * AacEncoderThread, whose thread starts only if the task reports it is not yet encoding.
	 */
	private void startNativeAudioRecord(boolean videoSession) throws Exception {
		if (!audioGrabber.recording) {
			// A thread object is created only when none exists; stopNativeAudioGrabber clears it
			// so the next start gets a fresh one.
			if (audioGrabberThread == null) {
				audioGrabberThread = new Thread(audioGrabber, "FlixAudioGrabberThread");
				audioGrabberThread.setPriority(Thread.MAX_PRIORITY);
			}
			audioGrabber.recording = true;
			audioGrabberThread.start();
		}
		audioRecorderTask = new AacEncoderThread(aacEncoder, videoSession);
		if (!audioRecorderTask.encoding) {
			audioRecorderThread = new Thread(audioRecorderTask, "FlixAudioRecorderThread");
			audioRecorderThread.start();
		}
	}

	/**
	 * Clears the recording flag, interrupts the grabber thread and waits up to 1000 ms for it. The
	 * grabber is released here only if it was not recording or its thread outlived the wait.
	 * Grabber, listener and thread are then dropped, so the next prepare builds new ones.
	 */
	public void stopNativeAudioGrabber() {
		if (audioGrabber != null) {
			if (audioGrabber.recording) {
				audioGrabber.recording = false;
				audioGrabberThread.interrupt();
				try {
					if (audioGrabberThread.isAlive()) {
						audioGrabberThread.join(1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (audioGrabberThread.isAlive()) {
					Log.w(TAG, "stopNativeAudioGrabber() - mNativeAudioGrabberThread is alive?!");
					audioGrabber.release();
				}
			} else {
				audioGrabber.release();
			}
			audioGrabber.setListener(null);
			audioGrabber = null;
			audioGrabberCallback = null;
			audioGrabberThread = null;
		}
	}

	/**
	 * Creates the AAC encoder lazily; an existing one is kept.
	 */
	protected void ensureAacEncoder() {
		if (aacEncoder == null) {
			aacEncoder = new SolsaTiaA();
		}
	}

	/**
	 * Ready once an initial orientation is known; with camera API version 2 the camera info must
	 * also be available.
	 */
	public boolean isOrientationReady() {
		return getInitialVideoOrientation() != -1 &&
				(camera.getCameraApiVersion() == 2 ?
						camera.getCameraInfo() != null // new camera controller needs additional info
						: true);
	}

	public View getPreviewView() {
		return cameraView;
	}

	public void setCameraCallback() {
		camera.setPreviewCallback(cameraCallback);
	}

	public boolean requestPreviewRestart() {
		camera.switchCamera(new UpdateTask(this));
		return true;
	}

	public boolean prepareCamera() {
		orientationListener.commitRotation();
		return camera.takePicture();
	}

	/**
	 * Prefers the display the view is attached to on API 17 and above; otherwise, or when the view
	 * is null or detached, it uses the window manager's default display.
	 */
	@TargetApi(17)
	public static int getViewRotation(View v) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 &&
				v != null &&
				v.getDisplay() != null) {
			return v.getDisplay().getRotation();
		}

		return ((WindowManager) MainApp.getAppContext().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRotation();
	}

	/**
	 * An unavailable sensor orientation (-1) clears the cache and returns -1. Otherwise a cached
	 * value wins, then the current clip's retryCount when it is not -1, then computeRotation with
	 * zero device and app rotation; a front camera with sensor 270 gives (360 - 270) % 360 = 90.
	 */
	public int getInitialVideoOrientation() {
		int sensorOrientation = camera.getSensorOrientation();

		if (sensorOrientation == -1) {
			Log.e(TAG, "getInitialBroadcastVideoOrientation: camera display orientation is not available");
			cachedOrientation = -1;
		} else if (cachedOrientation != -1) {
			return cachedOrientation;
		} else if (RecordingManager.getInstance().currentClip != null &&
				RecordingManager.getInstance().currentClip.retryCount != -1) {
			cachedOrientation = RecordingManager.getInstance().currentClip.retryCount;
		} else {
			int orientation = computeRotation(sensorOrientation, 0, 0, camera.isFrontCamera());
			cachedOrientation = orientation;
		}
		return cachedOrientation;
	}

	/**
	 * Recomputes rotation from the sensor orientation alone; only during an active session with
	 * preview running does it push rotation and preview size to the recorder and reattach the
	 * frame callback. UpdateTask calls it from the camera switch.
	 */
	protected void updateEncoderOrientation() {
		int rotation = computeRotation(camera.getSensorOrientation(), 0, 0, camera.isFrontCamera());
		if (sessionActive && camera.isPreviewStarted()) {
			VideoRecorder2 rec = recorder;
			if (rec != null) {
				rec.setOrientation(rotation, camera.getPreviewWidth(), camera.getPreviewHeight());
			}
			setCameraCallback();
		}
	}

	public void setLocation(double[] loc, double[] mainloc) {
		if(audioGrabber!=null)
			audioGrabber.encodeSamples(loc, mainloc);
	}

	public int getCameraIndex() {
		return camera.getCameraDisplayRotation();
	}

	public int getCameraRotation() {
		return camera.getDisplayWidth();
	}

	public int getDisplayOrientation() {
		return camera.getDisplayHeight();
	}

	public int getDeviceOrientation() {
		return orientationListener.getPreviousRotation();
	}

	/**
	 * Marks playback in progress for every type, but restarts preview with the last orientation
	 * tag and attaches the frame callback only for VIDEO and VIDEOONLY.
	 */
	public void onSessionChanged(RenlarioSDK.SessionType type) {
		PlaybackFlags.instance.beginInProgress();
		if (type.equals(RenlarioSDK.SessionType.VIDEO) || type.equals(RenlarioSDK.SessionType.VIDEOONLY)) {
			startPreview(orientationTag);
			setCameraCallback();
		}
	}

	/**
	 * Adds the three angles, and front-facing cameras mirror the sum as 360 minus it. The final
	 * +360 and modulo fold negatives into 0..359: front-facing with sum 450 gives (360 - 450) %
	 * 360 = -90, then 270.
	 */
	public int computeRotation(int sensorOrientation, int deviceOrientation, int appRotation, boolean isFrontFacing) {
		int sum = sensorOrientation + deviceOrientation + appRotation;
		int rotation = isFrontFacing ? (360 - sum) % 360 : sum % 360;
		return (rotation + 360) % 360;
	}

	/**
	 * Configures the camera for the larger of the normal and dual-quality modes: fps is the
	 * maximum of both, and the dual size replaces the normal one when its width is larger;
	 * 1280x720 at 15 fps with dual 1920x1080 at 30 yields 1920x1080 at 30. cameraView must already
	 * exist, as the constructor ensures.
	 */
	public void setCamera(CameraController camera) {
		this.camera = camera;

		cameraView.setListener(this);
		AppSettings as = AppSettings.getInstance();
		AppSettings.VideoQualityMode dualVideoQuality = as.getDualVideoQuality();
		int cameraWidth = as.getVideoWidth();
		int cameraHeight = as.getVideoHeight();
		int fps = Math.max(as.getVideoFps(), dualVideoQuality == null ? 0 : dualVideoQuality.fps);
		if (dualVideoQuality != null) {
			if (cameraWidth < dualVideoQuality.width) {
				cameraWidth = dualVideoQuality.width;
				cameraHeight = dualVideoQuality.height;
			}
		}
		camera.updateCameraConfig(cameraWidth, cameraHeight, fps,
				AppSettings.getInstance().getNativeVideoModes());
		touchListener = new PreviewGestureHandler(this, MainApp.getAppContext(), cameraView, camera);
		cameraView.setOnTouchListener(touchListener);
	}
		/**
		 * Resets playback flags and stops video and audio, then sleeps in 3 ms steps until neither
		 * the file-version nor the AV-timeout flag is set, with no upper bound. The AAC encoder is
		 * then released, with errors ignored. holdMode 255 hides the view and closes the camera,
		 * 254 keeps it visible, and other values leave the view alone.
		 */
		public void stopCapture(int holdMode) throws Exception {
		synchronized (lock) {
			try {
				PlaybackFlags.instance.setBrokenSession(false);
				PlaybackFlags.instance.setEndOfStream(false);
				PlaybackFlags.instance.finishInProgress();
				stopEncoder();
				stopAudioRecorder();

				// let recording thread stop gracefully
				boolean versionError = PlaybackFlags.instance.isFileVersionError();
				boolean timeOutError = PlaybackFlags.instance.isAvDataTimeOut();
				while (versionError || timeOutError) {
					try {
						Thread.sleep(3);
					} catch (Exception e) {
						e.printStackTrace();
					}
					versionError = PlaybackFlags.instance.isFileVersionError();
					timeOutError = PlaybackFlags.instance.isAvDataTimeOut();
				}

				try {
					if (aacEncoder != null) {
						aacEncoder.release();
						aacEncoder = null;
					}
				} catch (Exception e) {
					/* IGNORE shutting down */
				}

				switch (holdMode) {
					case 255: {
						cameraView.setVisibility(View.INVISIBLE);
						releaseCamera();
						break;
					}
					case 254: {
						cameraView.setVisibility(View.VISIBLE);
						break;
					}
				}
				sessionActive = false;
				lock.notifyAll();
			} catch (Exception e) {
				lock.notifyAll();
				throw e;
			}
		}
	}

	/**
	 * Builds encoders under the lock only when either is missing. With DTKF mode off, the profile
	 * comes from the current quality mode, or 2 if no qualities exist; any other mode uses profile
	 * 1. aacEncoder must exist beforehand, since initAacEncoder uses it directly.
	 */
	public void startRecording(boolean extendedResolution, RenlarioSDK.EFlixRecordingDTKFMode mode) throws Exception {
		if(aacEncoder == null || recorder == null) {
			synchronized (lock) {
				try {
					PlaybackFlags.instance.reset();
					initAacEncoder();
					int profile;
					if (mode == RenlarioSDK.EFlixRecordingDTKFMode.DTKF_MODE_OFF) {
						AppSettings settings = AppSettings.getInstance();
						Vector<AppSettings.VideoQualityMode> qualities = settings.videoQualities;
						profile = qualities == null ? 2 : qualities.get(settings.qualityIndex).profile;
					} else {
						profile = 1;
					}
					createEncoder(profile);
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				} finally {
					lock.notifyAll();
				}
			}
		}
		if (recorder != null && extendedResolution) {
			recorder.isReady();
		}
	}

	/**
	 * Builds a recorder only when none exists, from preview and display sizes, configured fps (15
	 * when not positive), camera color format, pixel stride (1 without camera info) and the
	 * initial orientation. With camera info already known, its plane layout is applied at once;
	 * otherwise onImageInfo applies it later.
	 */
	protected void createEncoder(int encoderProfile) throws Exception {
		if (recorder == null) {
			VideoRecorder2 recorder;

			int fps = AppSettings.getInstance().getVideoFps() > 0 ? AppSettings.getInstance().getVideoFps() : 15;
			ImageInfo cameraInfo = camera.getCameraInfo();

			recorder = new VideoRecorder2(
					camera.getVideoQualityMode(),
					camera.getPreviewWidth(), camera.getPreviewHeight(),
					camera.getDisplayWidth(), camera.getDisplayHeight(),
					fps, true,
	                camera.getVideoColorFormat(), cameraInfo != null ? cameraInfo.pixelStrideUV : 1, encoderProfile,
					getInitialVideoOrientation(), listenerRef != null ? listenerRef.get() : null);

			this.recorder = recorder;
			if(cameraInfo != null) recorder.configure(cameraInfo.rowStrideY, cameraInfo.rowStrideUV, cameraInfo.pixelStrideUV, cameraInfo.planeSizeY, cameraInfo.planeSizeUV);
		}
	}

	/**
	 * The cached orientation is cleared even when the camera was inactive, so the next query
	 * recomputes it.
	 */
	public void releaseCamera() {
		if (camera.isCameraActive()) {
			camera.closeCamera();
			if (orientationListener.canDetectOrientation()) {
				orientationListener.disable();
			}
		}
		cachedOrientation = -1;
	}

	public void clearCameraCallback() {
		camera.setPreviewCallback((CameraBackend.CameraCallback) null);
	}

	/**
	 * The tag is stored before preview starts, so later onSessionChanged calls reuse it.
	 */
	public void startPreview(String orientation) {
		this.orientationTag = orientation;
		camera.startPreview(orientationTag);
		if(orientationListener.canDetectOrientation()) {
			orientationListener.enable();
			Log.v(TAG, "startPreview() - mDeviceOrientationListener.getCurrentOrientation() = "+orientationListener.getCurrentRotation());
		}
	}

	protected boolean hasSurfaceTexture() {
		return cameraView != null && cameraView.getSurfaceTexture() != null;
	}

	protected SurfaceTexture getSurfaceTextureOf(CameraView view) {
		return view.getSurfaceTexture();
	}

	/**
	 * Orientation tag passed to the camera when preview starts; onSessionChanged reuses the last
	 * one.
	 */
	private String orientationTag = "MHQ";

	/**
	 * If the camera is not open yet, it registers an open callback that retries once a surface
	 * texture exists. Once open, the preview size is swapped in portrait, so 1280x720 becomes
	 * 720x1280, and that size sets both the view and the texture's buffer before preview starts on
	 * the texture.
	 */
	@UiThread
	protected void setCameraPreviewTexture() {
		if(!camera.isCameraActive()) {
			Log.d(TAG, "setCameraPreviewTexture() - camera is not ready yet? (camera state = " + camera.getState()+")");
			camera.setOpenCallback(new Runnable() {
				@Override public void run() {
					if (!hasSurfaceTexture()) {
						Log.w(TAG, "setCameraPreviewTexture() - hasSurfaceTexture() == false");
						return; // no texture!?
					}
					setCameraPreviewTexture();
				}
			});
		} else {
			boolean isInPortraitMode =
					Utils.isPortraitOrientation(MainApp.getAppContext());
			int actualVideoWidth = camera.getPreviewWidth();
			int actualVideoHeight = camera.getPreviewHeight();

			CameraSize previewSize;
			if (isInPortraitMode) {
				previewSize = new CameraSize(actualVideoHeight, actualVideoWidth);
			} else {
				previewSize = new CameraSize(actualVideoWidth, actualVideoHeight);
			}

			Log.d(TAG, "setCameraPreviewTexture() - ActualVideoWidth=" + actualVideoWidth +
					" ActualVideoHeight=" + actualVideoHeight +
					" getCameraDisplayOrientation()=" + camera.getSensorOrientation() +
					" isInPortrait=" + isInPortraitMode);

			cameraView.setPreviewSize(previewSize);
			cameraView.getSurfaceTexture().setDefaultBufferSize(
					previewSize.getWidth(), previewSize.getHeight());
			camera.startPreviewWithTexture(getSurfaceTextureOf(cameraView));
		}
	}

	public byte[] getThumbnail() {
		return null;
	}

	public void startMp4Recording() {
		Log.e(TAG, "startMP4Recording: MP4 recording is not supported in this settings");
	}

	/**
	 * Makes the next getInitialVideoOrientation call pick its value again instead of returning the
	 * cache.
	 */
	public void resetOrientation() {
		cachedOrientation = -1;
	}
}
