package renlario.client;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import renlario.client.api.ApiResponse;
import renlario.client.api.ApiResponseListener;
import renlario.client.application.SdkSettings;
import renlario.client.application.Session;
import renlario.client.application.SessionManager;
import renlario.client.application.Utils;
import renlario.client.protocol.RequestFactory;
import renlario.client.protocol.SocketManagerService;
import renlario.client.protocol.location.LocationEncoder;
import renlario.client.protocol.responsecontainers.ResponseObject_ClipDetails;
import renlario.client.protocol.responsecontainers.ResponseObject_UploadStatus;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base activity for hosts of the SDK: owns the camera preview, the recorder state machine, the
 * socket service binding and login, and turns every result into a call to onResponseReceived on
 * the main thread.
 */
public abstract class RenlarioActivity extends FragmentActivity implements LocationListener, ApiResponseListener, PreviewNotificationListener {
	public static final int ERROR_LOW_MEMORY = 100;
	public static final int ERROR_EXTERNAL_MEMORY_UNMOUNTED = 101;
	public static final int ERROR_NETWORK_NOT_AVAILABLE = 102;
	public static final int ERROR_USERNAME_PASS_EMPTY = 103;
	public static final int ERROR_FAILED_TO_RECORD_VIDEO = 104;
	public static final int ERROR_FAILED_TO_RECEIVE_ENCODED_FRAMES = 105;
	public static final int ERROR_FAILED_TO_CONNECT_TO_CAMERA = 106;
	public static final int ERROR_LOGIN_FAILED = 801;
	public static final int ERROR_SDK_NOT_LOGGED_IN = 804;
	public static final int LANDSCAPE = 0;
	public static final int PORTRAIT = 90;

	public static final int RESPONSE_OK = 0; // For example - Sucessfull Login
												// /
												// Logout responses
	// This is an action to login to the SDK - the performed action is
	// asynchronous
	// Login response can be consumed via the abstract response function
	// The login response returns RESPONSE_OK when login responses is received
	// successfully, and
	// other error codes when the login responses is not received and an error
	// occurred
	public static final int DO_LOGIN_REQUEST = 1001;
	public static final int GLOBAL_SETUP = 1000;
	public static final int CAMERA_SETUP = 1004;
	public static final int CLIP_DETAILS = 1005;

	public static final String DELETE_CLIP_EXTRA_DATA = "DELETE_CLIP_EXTRA_DATA";
	public static final String DELETE_CLIP_EXTRA_DATA_ERROR_CODE = "DELETE_CLIP_EXTRA_DATA_ERROR_CODE";

	public static final int COLOR_EFFECT_NONE = 0;
	public static final int COLOR_EFFECT_MONO = 1;
	public static final int COLOR_EFFECT_NEGATIVE = 2;
	public static final int COLOR_EFFECT_SEPIA = 3;

	public enum ENVIRONMENTMODE {
		eProduction, eStaging
	}
	
	// Sent when the preview connected.
	// Clip UID is sent alone the response.
	public static final int CLIP_DETAILS_CONNECTED = 107;
	// Sent when the preview disconnected.
	// Clip UID is sent alone the response.
	public static final int CLIP_DETAILS_DISCONNECTED = 108;
	// Sent when a broadcast was prepared
	// Clip UID is sent alone the response
	public static final int CLIP_DETAILS_PREPARED = 109;
	// Sent to announce the upload status of a clip
	// The upload status is sent alone with the response
	public static final int CLIP_INFO_CURR_UPLOAD_DETAILS = 110;
	// Sent to announce the Broadcast status of a clip
	// The broadcast status is sent alone with the response
	public static final int CLIP_INFO_CURR_BROADCAST_DETAILS = 111;
	// Sent when a clip broadcast started
	// Clip UID is sent alone the response.
	public static final int CLIP_DETAILS_BROADCAST_STARTED = 112;
	// Sent when a clip broadcast stopped
	// Clip UID is sent alone the response.
	public static final int CLIP_DETAILS_BROADCAST_STOPPED = 113;
	// Sent when an Error in reading a clip file is encountered
	public static final int CLIP_DETAILS_FILE_ACCESS_ERROR = 114;
	// Sent when max broadcasting duration is reached
	public static final int CLIP_DETAILS_MAX_BROADCASTING_DURATION_REACHED = 115;
	// Sent when a clip has no data
	public static final int CLIP_DETAILS_EMPTY_CLIP = 116;
	// Sent when a preview surface was created succesfully
	public static final int INFO_PREVIEW_SURFACE_CREATED = 117;
	// Sent when a preview surface format changes
	public static final int INFO_PREVIEW_SURFACE_CHANGED = 118;
	// Sent when a preview surface is being destroyed
	public static final int INFO_PREVIEW_SURFACE_DESTROYED = 119;
	// Sent when a Delete request is completed successfully
	public static final int CLIP_INFO_DELETE_CLIP_SUCCEED = 121;
	// Sent when a Delete clip request fails
	public static final int CLIP_INFO_DELETE_CLIP_FAILED = 120;
	

	protected MainApp mainApp;
	private BroadcastReceiver connectivityReceiver = null;
	private boolean receiverRegistered = false;
	private boolean runOnUiThreadEnabled = true;
	private static boolean firstCreate = true;
	Handler handler = new Handler(Looper.getMainLooper());
	Runnable broadcastTimeout = new BroadcastTimeoutTask(this);
	int loginRequestId = -1;
	private LocationManager locationManager = null;
	private CameraPreview cameraPreview = null;
	/*******************************************************************************************************
	 * Recorder States synchronization constants. These are valid to all preview
	 * states, and comply with public preview results.
	 *******************************************************************************************************/

	// Starting preparing a new broadcast
	public static final int STATE_PREPARING_NEW_BROADCAST = 200;

	// Recorders are ready to broadcast
	public static final int STATE_PREPARED_FOR_BROADCAST = 201;

	// Starting broadcast
	public static final int STATE_STARTING_TO_BROADCAST = 202;

	// Broadcasting is ongoing
	public static final int STATE_BROADCASTING = 203;

	// Stopping the broadcast.
	public static final int STATE_STOPPING_BROADCAST = 204;

	// broadcast has been stopped.
	public static final int STATE_STOPPED_BROADCASTING = 205;

	// Stop broadcast is requested from the User
	public static final int STATE_SYNC_STOPPING_BROADCASTING = 206;

	AtomicInteger recorderState = new AtomicInteger(
			RenlarioActivity.STATE_STOPPED_BROADCASTING);
	private Intent pendingIntent = null;
	ServiceConnection socketConnection = null;
	protected SocketManagerService socketService = null;
	protected boolean socketBound = false;

	public boolean finishRequested = false;

	Handler uploadProgressHandler = null;
	Runnable uploadProgressRunnable = null;
	private Handler mainHandler = null;
	private Runnable loginRetryRunnable = new LoginRetryTask(this);
	


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mainHandler = new Handler(Looper.getMainLooper());
		finishRequested = false;

		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);		
		runOnUiThreadEnabled = true; //Initialize , the value might change in memory restore

		mainApp = (MainApp) getApplication(); // The reference to the main
														// application instance
		if (firstCreate || SdkSettings.storagePath == null) {

			SdkSettings.getInstance().init(mainApp);

			// caching some resources
			String storageStatus = Utils.checkStorageState(getApplicationContext());
			// On a storage error the method returns early, so the receiver, socket
			// connection and upload handler below are never created; later callbacks must cope
			// with those fields being null.
			if (storageStatus.equals("ERROR_EXTERNAL_MEMORY_UNMOUNTED")) {
				postResponse(GLOBAL_SETUP, ERROR_EXTERNAL_MEMORY_UNMOUNTED, null);
				return;
			}
			
			if(storageStatus.equals("ERROR_LOW_MEMORY")){
				postResponse(GLOBAL_SETUP, ERROR_LOW_MEMORY, null);
				return;
			}
			
			SdkSettings.storagePath = storageStatus;

			getWindowManager().getDefaultDisplay().getMetrics(SdkSettings.getInstance().displayMetrics);
		}
		// Cleared even on the early-return paths above, so only a null storagePath can trigger the
		// setup again.
		firstCreate = false;
		
		if (connectivityReceiver == null)
			connectivityReceiver = new ConnectivityReceiver(this);
		handler = new Handler(Looper.getMainLooper());
		
		createSocketConnection();
		
		// A session surviving in the singleton means the activity was recreated while a session
		// was alive, so the session manager is told to resume rather than starting fresh.
		if(SessionManager.getInstance().currentSession != null){
			SessionManager.getInstance().onRestart();
		}
		
		uploadProgressHandler = new Handler(Looper.getMainLooper());		
	}

	@Override
	protected void onStart() {
		super.onStart();

		bindSocketService();

	}

	private void bindSocketService() {
		// Binds only when a connection exists and is not yet bound; a bind already issued but not
		// yet completed lands in the last branch and is not repeated.
		if ((socketConnection != null) && (!socketBound)) {
			bindService(new Intent(RenlarioActivity.this,
					SocketManagerService.class), socketConnection,
					Context.BIND_AUTO_CREATE);
		} else if (socketConnection == null) {
			Log.e("RenlarioActivity",
					"onStart() - mSocketConnection is still null, Trying to rebind");
			socketBound = false;

			createSocketConnection();
			bindService(new Intent(RenlarioActivity.this,
					SocketManagerService.class), socketConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			Log.e("RenlarioActivity",
					"onStart() - SocketManagerService is still null, because Bind did not complete");
		}

	}

	private void createSocketConnection() {
		socketConnection = new SocketServiceConnection(this);
	}

	private boolean hasLocationPermission() {
		return checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Creates the preview on first call and resizes it afterwards, so the same view instance is
	 * always returned to the host.
	 */
	protected synchronized View getPreview(int width, int height) {
		if (cameraPreview == null) {
			cameraPreview = new CameraPreview(getApplicationContext(),
					getWindowManager().getDefaultDisplay(), width, height, this);
		} else {
			cameraPreview.resize(width, height);
		}
		notifyAll();
		return cameraPreview;
	}

	@Override
	protected void onPause() {
		if ((broadcastTimeout != null) && (handler != null)) {
			handler.removeCallbacks(broadcastTimeout);
		}

		// Only a broadcast that is still live (preparing, prepared, starting or broadcasting) gets
		// a stop notification here; when already stopping or stopped the recorders are just reset
		// so the host never receives BROADCAST_STOPPED twice.
		if ((recorderState.get() != STATE_STOPPED_BROADCASTING)
				&& (recorderState.get() != STATE_STOPPING_BROADCAST)
				&& (recorderState.get() != STATE_SYNC_STOPPING_BROADCASTING)) {

			// Captured before stopSession, because the current session may no longer supply the
			// clip UID once the session is stopped.
			String lastCreatedClip = "";
			if (SessionManager.getInstance().currentSession != null) {
				lastCreatedClip = SessionManager.getInstance().currentSession.getClipUid();
			}

			// Moving to STOPPING first makes the busy loops in prepareRecording on other threads
			// fall out, since they spin only while the state is PREPARING_NEW_BROADCAST.
			recorderState.set(STATE_STOPPING_BROADCAST);

			stopAndResetRecorders(255);

			SessionManager.getInstance().stopSession();
			// Set the state to Stopped when Done
			recorderState.set(STATE_STOPPED_BROADCASTING);
			postResponse(CLIP_DETAILS, CLIP_DETAILS_BROADCAST_STOPPED,
					lastCreatedClip);
		} else {
			stopAndResetRecorders(255);

			recorderState.set(STATE_STOPPED_BROADCASTING);
		}

		if (hasLocationPermission() && (locationManager != null)) {
			locationManager.removeUpdates(this);
		}

		// Clearing the preview
		if (cameraPreview != null) {
			// Drops the preview's link back to this activity while paused; onResume puts a fresh
			// weak reference back.
			cameraPreview.activityRef = null;
		}
		super.onPause();
	}

	/**
	 * Wraps the preview's reset so that a null preview or an exception during teardown never
	 * escapes into a lifecycle callback; the int is passed through to the preview unchanged.
	 */
	private void stopAndResetRecorders(int i) {
		try {
			if (cameraPreview != null) {
				cameraPreview.stopAndResetRecorders(i);
			} else {
				Log.i("RenlarioActivity",
						"stopAndResetRecorders() - mPriview is null !!! WTF ???");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onDestroy() {
		if (socketBound) {
			unbindService(socketConnection);
			socketConnection = null;
			socketBound = false;
		}

		// unregisterReceiver throws IllegalArgumentException if the receiver is not registered;
		// the flags are cleared either way so a later resume registers again.
		try {			
			if (receiverRegistered && (connectivityReceiver != null)) {
				getApplicationContext().unregisterReceiver(connectivityReceiver);
				connectivityReceiver = null;
				receiverRegistered = false;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			connectivityReceiver = null;
			receiverRegistered = false;
		}
		
		if(pendingIntent != null){
			SdkSettings.getInstance();
		}

		cancelUploadProgress();

		super.onDestroy();
	}
	
	@Override
	protected void onResume() {		
		super.onResume();
		finishRequested = false;
		
		SessionManager.getInstance().setActivity(this);

		// Registered on the application context, which is why onDestroy must unregister through
		// the application context as well.
		if (!receiverRegistered)
		{
			getApplicationContext().registerReceiver(connectivityReceiver,
					new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
			receiverRegistered = true;
		}
		
		if (hasLocationPermission()) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// Both providers get updates with zero minimum time and distance, so every fix is
			// delivered; onPause removes them.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					0, 0, this);
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
					0, 0, this);
		}

		if (cameraPreview != null)
			cameraPreview.activityRef = new WeakReference<RenlarioActivity>(this);
		// Resets the recorders on every resume so a broadcast interrupted by a pause never resumes
		// half-open.
		stopAndResetRecorders(254);	
		
	}

	/**
	 * Returns true only when the state reached PREPARED_FOR_BROADCAST. With waitForRtpConnection
	 * true it blocks the caller until the session connects, the video recorder closes or the state
	 * leaves PREPARING; it must not run on the main thread in that mode.
	 */
	private boolean prepareRecording(boolean waitForRtpConnection) {
		boolean mPrepareOK = false;
		Log.i("RenlarioActivity", "prepareRecording - start  waitForRtpConnection = "
				+ waitForRtpConnection);

		if (!SdkSettings.getInstance().isRegistered()) {
			Log.w("RenlarioActivity",
					"prepareRecording() - Auth Tokens is missing!");

			// WARNING: Application is not registered !!
			postResponse(GLOBAL_SETUP, ERROR_SDK_NOT_LOGGED_IN, null);
			return mPrepareOK;
		}

		if (null == cameraPreview) {
			Log.e("RenlarioActivity",
					"prepareRecording() - Can't start recording without preview bud bud ...!");
			return mPrepareOK;
		}

		// update broadcast settings, if changed by host application
		if (SdkSettings.getInstance().isVideoSettingsChanged() || SdkSettings.getInstance().isAudioSettingsChanged()) {
			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					&& (cameraPreview != null) && SdkSettings.getInstance().isLegacyMode()) {
				SdkSettings.getInstance().setCameraProfile(cameraPreview.getCameraProfile());
			}
			SdkSettings.getInstance().flush();
		}
		// The static recorded size is compared with the settings; any mismatch forces a camera
		// reopen, because the capture size is fixed when the camera is opened.
		if (CameraPreview.videoWidth != SdkSettings.getInstance().getVideoWidth()
				|| CameraPreview.videoHeight != SdkSettings.getInstance().getVideoHeight()) {
			// the video size changed - reopen the camera
			cameraPreview.closeCamera();
			cameraPreview.openCamera();
		}

		// The preview is started only when not stopping; if startPreview fails the prepare is
		// aborted.
		if (!cameraPreview.isPreviewOn()
				&& (recorderState.get() != STATE_STOPPING_BROADCAST && recorderState
						.get() != STATE_SYNC_STOPPING_BROADCASTING)
				&& !cameraPreview.startPreview()) {
			Log.e("RenlarioActivity",
					"prepareRecording() - Can't start recording while Recorders are stopping...");
			return mPrepareOK;
		}

		if (recorderState.get() == STATE_STOPPING_BROADCAST || recorderState
				.get() == STATE_SYNC_STOPPING_BROADCASTING) {
			Log.e("RenlarioActivity",
					"prepareRecording() - Can't start recording while Recorders are stopping...");
			return mPrepareOK;
		}

		// Prepare the Audio Grabber
		if (!cameraPreview.prepareAudioGrabber()) {
			Log.e("RenlarioActivity",
					"prepareRecording() - Can't start recording, failed to prepare audio grabber ...!");
			return mPrepareOK;
		}

		// A new broadcast can be prepared only from STOPPED; any other state returns false without
		// touching the session.
		if (recorderState.get() == STATE_STOPPED_BROADCASTING) {

			// Always true after the check above; kept as a guard in case the state changed between
			// the two reads.
			if (recorderState.get() != STATE_STOPPING_BROADCAST
					&& recorderState.get() != STATE_SYNC_STOPPING_BROADCASTING) {
				
				
				recorderState.set(STATE_PREPARING_NEW_BROADCAST);

				SessionManager.getInstance().prepareSession(this);

				mPrepareOK = true;

				try {

					// Semi busy loop
					while (recorderState.get() == STATE_PREPARING_NEW_BROADCAST
							&& cameraPreview.isVideoRecorderOpen() && waitForRtpConnection) { 
						
						SessionManager manager = SessionManager.getInstance();
						if (manager.currentSession != null ? manager.currentSession.isConnected() : false) {
							break; // The session is connected
						}

						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {

							e.printStackTrace();
						}

					}	// until the session is connected or the process has stopped

					// Only open the Live Stream if the preview is on
					if (recorderState.get() == STATE_PREPARING_NEW_BROADCAST
							&& cameraPreview.isPreviewOn()) {
						cameraPreview.openLiveStream();  // open the live stream
					}

					// Outside legacy mode the live streamer prepares audio and file storage
					// asynchronously; this spins every 5 ms until both are ready or the broadcast
					// is cancelled.
					if (!SdkSettings.getInstance().isLegacyMode() ) {
						while (recorderState.get() == STATE_PREPARING_NEW_BROADCAST
								&& cameraPreview.isPreviewOn()
								&& (!LiveStreamer.instance.isAudioPrepared() || !LiveStreamer
										.instance.isFileStorePrepared())) {

							// Busy loop for preparing
							try {
								Thread.sleep(5);
							} catch (InterruptedException e) {

								e.printStackTrace();
							}

						}
					}

					// If a stop came in meanwhile the state is no longer PREPARING and false is
					// returned without posting, since the stop path reports the stop itself.
					if (recorderState.get() == STATE_PREPARING_NEW_BROADCAST
							&& (cameraPreview.isPreviewOn())) {
						recorderState.set(RenlarioActivity.STATE_PREPARED_FOR_BROADCAST);
						if(SessionManager.getInstance().currentSession != null)
							postResponse(CLIP_DETAILS, CLIP_DETAILS_PREPARED, SessionManager.getInstance().currentSession.getClipUid());
					} // else - lets assume was stopped all ready, no need to
						// post
					else {
						mPrepareOK = false;
					}

				} catch (Exception e) {
					Log.i("RenlarioActivity", "prepareRecording - Exception !!! ");

					if (broadcastTimeout != null) {
						handler.removeCallbacks(broadcastTimeout);
					}

					String lastCreatedClip = "-1";
					if (SessionManager.getInstance().currentSession != null) {
						lastCreatedClip = SessionManager.getInstance().currentSession.getClipUid();
					}

					recorderState.set(STATE_STOPPING_BROADCAST);

					mPrepareOK = false;
					stopAndResetRecorders(STATE_STOPPING_BROADCAST);

					
					SessionManager.getInstance().stopSession();

					recorderState.set(STATE_STOPPED_BROADCASTING);
					postResponse(CAMERA_SETUP, ERROR_FAILED_TO_RECORD_VIDEO,
							null);
					postResponse(CLIP_DETAILS, CLIP_DETAILS_BROADCAST_STOPPED,
							lastCreatedClip);

					recorderState.set(STATE_STOPPED_BROADCASTING);

				}
				Log.i("RenlarioActivity", "prepareRecording - End.   retVal = " + mPrepareOK);
				return mPrepareOK;
			} else {
				Log.i("RenlarioActivity",
						"PREPARE_NEW_BROADCAST - mRecordersLastState != STATE_PREPARING_NEW_BROADCAST ");
				return mPrepareOK;
			}
		} else {
			Log.i("RenlarioActivity",
					"PREPARE_NEW_BROADCAST - mRecordersLastState != STOPPED_BROADCASTING ");
			return mPrepareOK;
		}
	}

	public final boolean isReady() {		
		return mainApp.isNetworkAvailable();
	}
	
	/**
	 * Callback for response completion.
	 * @param responseType				The type of the completed request.
	 * @param errorCode					Error code.
	 * @param response					The completed response.
	 */
	@Override
	public void onResponseCompleted(int responseType, int errorCode,
			ApiResponse response) {

		ResponseCompletedTask r = new ResponseCompletedTask(this, response,
				responseType, errorCode);

		// Normally the response is handled on the UI thread; with the flag off a new thread is
		// started for each response instead.
		if (runOnUiThreadEnabled) {
			runOnUiThread(r);
		} else {
			Thread rThread = new Thread(r, "onResponseCompletedThread");
			rThread.start(); // Run the UI entry point with a new thread
		}
	}

	/**
	 * Handles a completed response by its request type.
	 * @return false if the request type is not handled or needs no further handling
	 */
	boolean handleResponseCompleted(boolean success, int requestType, ApiResponse response) {
		boolean failed = false;
		boolean handled = true;
		switch (requestType) {
		case 2:
			loginRequestId = -1;
			if (!success) {
				onResponseReceived(DO_LOGIN_REQUEST, ERROR_LOGIN_FAILED, null);
				break;
			}
			// A successful reply to request 2 is followed by request 4; a send result of -1 means
			// nothing was sent, so a login retry is flagged and both login failure and no-network
			// are reported.
			if (RequestFactory.getErrorCode(requestType, (String) response.body).equals("0")) {
				loginRequestId = sendRequest(4);
				if (loginRequestId == -1) {
					SdkSettings.getInstance().loginRetryNeeded = true;
					onResponseReceived(DO_LOGIN_REQUEST, ERROR_LOGIN_FAILED, null);
					onResponseReceived(GLOBAL_SETUP, ERROR_NETWORK_NOT_AVAILABLE, null);
				}
				break;
			}
			onResponseReceived(DO_LOGIN_REQUEST, ERROR_LOGIN_FAILED, null);
			break;
		case 4:
			if (!success) {
				Log.e("RenlarioActivity",
						"Unable to login to FVM SDK portal, please report the issue to the R&D team immidiatly");
			} else {
				String errorCode = RequestFactory.getErrorCode(requestType, (String) response.body);
				if (errorCode.equals("0")) {
					SessionManager.getInstance().requestNewSession();
					SdkSettings.getInstance().flush();
					SdkSettings.getInstance().loginRetryNeeded = false;
					lastLoginTime = System.currentTimeMillis();
					onResponseReceived(DO_LOGIN_REQUEST, RESPONSE_OK, null);
				} else if (!errorCode.equals("802") && !errorCode.equals("820")) {
					SdkSettings.getInstance().loginRetryNeeded = true;
				} else {
					resetAuthState();
					onResponseReceived(DO_LOGIN_REQUEST, ERROR_LOGIN_FAILED, null);
				}
			}
			// Cleared on every request-4 reply so doLogin may send a new login.
			loginRequestId = -1;
			break;
		case 5: {
			SessionManager.getInstance().onSessionResponseReceived();
			if (!success) {
				SessionManager.getInstance().onSessionRequestFailed();
				break;
			}
			String errorCode = RequestFactory.getErrorCode(requestType, (String) response.body);
			if (errorCode.equals("0")) {
				SessionManager.getInstance().onSessionRequestSucceeded();
				break;
			}
			if (!errorCode.equals("802") && !errorCode.equals("820")) {
				SessionManager.getInstance().onSessionRequestFailed();
				break;
			}
			resetAuthState();
			onResponseReceived(DO_LOGIN_REQUEST, ERROR_LOGIN_FAILED, null);
			break;
		}
		case 7:
			if (!success) {
				failed = true;
			} else if (!RequestFactory.getErrorCode(requestType, (String) response.body).equals("0")) {
				failed = true;
			}
			SessionManager.getInstance().onMetadataResponse(response, failed);
			// A stop requested while requests were outstanding is finished by whichever reply
			// brings the pending count to zero; the same check follows the 101 and 103 replies.
			if (SessionManager.getInstance().currentSession != null
					&& SessionManager.getInstance().currentSession.pendingRequests == 0
					&& SessionManager.getInstance().currentSession.stopRequested.get()) {
				SessionManager.getInstance().finishSession(true);
			}
			break;
		case 12: {
			// The static upload flag is cleared for any reply to request 12, success or not.
			uploadActive = false;
			if (!success) {
				SdkSettings.getInstance().loginRetryNeeded = true;
			} else {
				String errorCode = RequestFactory.getErrorCode(requestType, (String) response.body);
				if (errorCode.equals("0")) {
					SdkSettings.getInstance().flush();
					SdkSettings.getInstance().loginRetryNeeded = false;
					SessionManager.getInstance().onReloginSucceeded();
				} else {
					SdkSettings.getInstance().loginRetryNeeded = true;
					if (errorCode.equals("802")) {
						SdkSettings.getInstance().resetAuthTokens(false);
					}
				}
			}
			SessionManager.getInstance().getStatus();
			break;
		}
		case 14:
			if (success) {
				String errorCode = RequestFactory.getErrorCode(requestType, (String) response.body);
				if (errorCode.equals("0")) {
					// Both the success and failure branches pass the parsed error code as the
					// response code; account details are attached only on success.
					onResponseReceived(1002,
							Integer.parseInt(RequestFactory.getErrorCode(requestType, (String) response.body)),
							SdkSettings.getInstance().accountDetails);
					break;
				}
				onResponseReceived(1002, Integer.parseInt(errorCode), null);
			}
			break;
		case 15:
			if (success) {
				onResponseReceived(1003,
						Integer.parseInt(RequestFactory.getErrorCode(requestType, (String) response.body)), null);
			}
			break;
		case 16:
			if (!success) {
				onResponseReceived(DO_LOGIN_REQUEST, ERROR_LOGIN_FAILED, null);
				break;
			}
			if (Utils.isSuccessCode(Integer.parseInt(RequestFactory.getErrorCode(requestType, (String) response.body)))) {
				loginRequestId = sendRequest(4);
				if (loginRequestId == -1) {
					SdkSettings.getInstance().loginRetryNeeded = true;
					onResponseReceived(DO_LOGIN_REQUEST, ERROR_LOGIN_FAILED, null);
					onResponseReceived(GLOBAL_SETUP, ERROR_NETWORK_NOT_AVAILABLE, null);
				}
				break;
			}
			onResponseReceived(DO_LOGIN_REQUEST, ERROR_LOGIN_FAILED, null);
			break;
		case 18: {
			Intent intent = new Intent();
			// The delete reply echoes back the clip data that deleteUploadedClip placed in the
			// request intent, so the host can tell which clip the result refers to.
			intent.putExtra(DELETE_CLIP_EXTRA_DATA, response.intent.getStringExtra(DELETE_CLIP_EXTRA_DATA));
			String errorCode = RequestFactory.getErrorCode(requestType, (String) response.body);
			intent.putExtra(DELETE_CLIP_EXTRA_DATA_ERROR_CODE, errorCode);
			if (!success) {
				onResponseReceived(CLIP_DETAILS, CLIP_INFO_DELETE_CLIP_FAILED, intent);
				break;
			}
			if (errorCode.equals("0")) {
				onResponseReceived(CLIP_DETAILS, CLIP_INFO_DELETE_CLIP_SUCCEED, intent);
				break;
			}
			onResponseReceived(CLIP_DETAILS, CLIP_INFO_DELETE_CLIP_FAILED, intent);
			break;
		}
		case 77:
			if (!success) {
				Log.e("RenlarioActivity", "onResponseCompleted() - Failed to send a broadcast status report");
				handled = false;
				break;
			}
			Log.i("RenlarioActivity", "onResponseCompleted() - Broadcast status report transmission complete");
			handled = false;
			break;
		case 101: {
			// 0 means the server confirmed this chunk and 1 means the request failed or returned a
			// non-zero code.
			int result = success && RequestFactory.getErrorCode(requestType, (String) response.body).equals("0") ? 0 : 1;
			SessionManager manager = SessionManager.getInstance();
			// Replies for a session that is no longer current are ignored, apart from the finish
			// check below.
			if (manager.currentSession != null && response.sessionUid.equalsIgnoreCase(manager.currentSession.uid)) {
				Session session = manager.currentSession;
				session.pendingRequests = session.pendingRequests - 1;
				if (result != 0) {
					// Up to 10 failures with retries enabled, only the request id is cleared so
					// the same pending range is sent again. After that, pending values are rolled
					// back to the last confirmed ones, so confirmed values only ever move forward
					// on success.
					if (session.retryCounts[0] < 10 && session.retryEnabled) {
						session.requestIds[0] = -1;
					} else {
						// give up - roll back the pending values
						session.pendingOffset = session.confirmedOffset;
						session.pendingLength = session.confirmedLength;
						session.pendingFrameCount = session.confirmedFrameCount;
						session.pendingDuration = session.confirmedDuration;
						session.pendingTimestamp = session.confirmedTimestamp;
						session.retryCounts[0] = 0;
						session.readyFlags[0] = true;
						session.requestIds[0] = -1;
					}
				} else {
					// success - commit the pending values
					session.confirmedOffset = session.pendingOffset;
					session.confirmedLength = session.pendingLength;
					session.confirmedFrameCount = session.pendingFrameCount;
					session.confirmedDuration = session.pendingDuration;
					session.confirmedTimestamp = session.pendingTimestamp;
					session.retryCounts[0] = 0;
					session.readyFlags[0] = true;
					session.requestIds[0] = -1;
				}
			}
			if (SessionManager.getInstance().currentSession != null
					&& SessionManager.getInstance().currentSession.pendingRequests == 0
					&& SessionManager.getInstance().currentSession.stopRequested.get()) {
				SessionManager.getInstance().finishSession(true);
			}
			break;
		}
		case 103:
			if (!success || !RequestFactory.getErrorCode(requestType, (String) response.body).equals("0")) {
				failed = true;
			}
			if (SessionManager.getInstance().currentSession != null) {
				SessionManager.getInstance().onUploadResponse(response, failed);
			}
			if (SessionManager.getInstance().currentSession != null
					&& SessionManager.getInstance().currentSession.pendingRequests == 0
					&& SessionManager.getInstance().currentSession.stopRequested.get()) {
				SessionManager.getInstance().finishSession(true);
			}
			break;
		case 104:
			if (success && !RequestFactory.getErrorCode(requestType, (String) response.body).equals("0")) {
				// nothing to do on a failed response
			}
			break;
		case 105:
			// Request 105 is sent again immediately after a non-zero error code, but only while
			// the network is up and a session with a UID exists.
			if (success && !RequestFactory.getErrorCode(requestType, (String) response.body).equals("0")
					&& mainApp.isNetworkAvailable()
					&& SessionManager.getInstance().currentSession != null
					&& !TextUtils.isEmpty(SessionManager.getInstance().currentSession.uid)) {
				sendRequest(105);
			}
			break;
		default:
			Log.w("RenlarioActivity", "onResponseCompleted() - Unhandled case - type = " + requestType);
			handled = false;
			break;
		}
		return handled;
	}
	
	/**
	 *  For internal use, should be called by the requesting activity only, but
	 *  easier to make public and have inheriting activities still be
	 *  able to make a request on behalf of another
	 */
	public final int sendIntentRequest(Intent data) {
		int requestID = -1;
		if (mainApp.isNetworkAvailable() && data != null) {
			// A missing extra reads as 0.
			byte requestType = (byte) data.getByteExtra("Request type",(byte) 0);
 
			// The byte request type is compared with the numeric values 100 and 106; types 101 to
			// 105 need a current session with a UID, and without one -1 is returned and nothing is
			// sent.
			if (requestType > RenlarioActivity.ERROR_LOW_MEMORY
					&& requestType < RenlarioActivity.ERROR_FAILED_TO_CONNECT_TO_CAMERA
					&& ((SessionManager.getInstance().currentSession == null) || TextUtils
							.isEmpty(SessionManager.getInstance().currentSession.uid))) {

				return requestID; // Cancel Request
			}

			requestID = mainApp.sendRequest((int) requestType,
					RequestFactory.buildRequest((int) requestType, data),
					RequestFactory.getRequestParams(data), this, data);
		}
		return requestID;
	}

	public final int sendRequest(int apiRequestType) {
		int requestID = -1;
		if (mainApp.isNetworkAvailable()) {
			// The same session-required range as sendIntentRequest. The cast to byte wraps values
			// above 127, so large types are tested after wrapping.
			if ((byte) apiRequestType > RenlarioActivity.ERROR_LOW_MEMORY
					&& (byte) apiRequestType < RenlarioActivity.ERROR_FAILED_TO_CONNECT_TO_CAMERA) {
				if ((SessionManager.getInstance().currentSession == null) || TextUtils
								.isEmpty(SessionManager.getInstance().currentSession.uid)) {
					return requestID;
				}
			}

			Intent request = new Intent();
			request.putExtra("Request type", (byte) apiRequestType);

			requestID = mainApp.sendRequest(apiRequestType,
					RequestFactory.buildRequest(apiRequestType, null),
					RequestFactory.getRequestParams(request), this, request);
		}
		return requestID;
	}
	
	protected abstract void onResponseReceived(int responseType, int errorCode,
			Object extraData);
	
	
	public final ApiResponse getCachedResponse(int requestType){
		ApiResponse response = mainApp.getCachedResponse(requestType);		
				
		return response;
	}
	
	/**
	 * Schedule a login retry, if a retry is needed.
	 */
	public final void scheduleLoginRetry() {
		// Remove any previous pending login retries
		// and schedule a new login retry
		if(SdkSettings.getInstance().loginRetryNeeded) {
			mainHandler.removeCallbacks(loginRetryRunnable);
			mainHandler.postDelayed(loginRetryRunnable, 
				1000);
		}
	}
	

	/**
	 * 60000 ms × 60 = 3,600,000 ms, one hour.
	 */
	final static long LOGIN_DELAY_TIME = 60000 * 60; // One hour
	static boolean uploadActive = false;
	static long lastLoginTime = 0;
	
	/**
	 * Perform a login request.
	 * The result is reported through onResponseReceived with DO_LOGIN_REQUEST.
	 */
	public synchronized void doLogin(String username, String password) {
		if(!mainApp.isNetworkAvailable()){
			postResponse(GLOBAL_SETUP, ERROR_NETWORK_NOT_AVAILABLE, null);
			notifyAll();
			return;
		}
		SessionManager.getInstance().onLoginStarted();
		SdkSettings.getInstance();

		String mUser;
		// An empty username means a device login: the device id is used with an empty password.
		// Every username gets the "@vendor" suffix before it is compared and stored.
		if(TextUtils.isEmpty(username)){	
			mUser = MainApp.deviceId + "@vendor";
			
			password = "";
			
		} else
			mUser = username + "@vendor";

		// if either the supplied username or password differs from the stored one, reset 
		// the existing session (if any)
		if ((mUser != null && !mUser.equals(SdkSettings.getInstance().username))
				|| (password != null && !password.equals(SdkSettings.getInstance().password))) {

			resetSession();
		}
		
		SdkSettings.getInstance();
		if (SdkSettings.getInstance().isRegistered()) {
			if (TextUtils.isEmpty(SessionManager.getInstance().getSessionToken()) ) {
					SessionManager.getInstance().requestNewSession();
			}
		}

		// While a login request is pending the call returns without any response, apart from the
		// session request above; the host receives the earlier request's result.
		if (loginRequestId != -1) { // a login request is already pending
			return;
		}

		if (SdkSettings.getInstance().isRegistered()) {
			// A registered user who logged in within the last hour gets RESPONSE_OK at once
			// without contacting the server. resetAuthState sets lastLoginTime to 0, which turns
			// this shortcut off.
			if(lastLoginTime > 0 && System.currentTimeMillis() - lastLoginTime <= LOGIN_DELAY_TIME){
				Log.i("RenlarioActivity", "doLogin -> will not login again in less than one hour");
				postResponse(DO_LOGIN_REQUEST, RESPONSE_OK, null);
				return;
			}
			loginRequestId = sendRequest(4);

			if (loginRequestId == -1)
			{
				SdkSettings.getInstance().loginRetryNeeded = true;
				postResponse(DO_LOGIN_REQUEST, ERROR_LOGIN_FAILED, null);
				postResponse(GLOBAL_SETUP, ERROR_NETWORK_NOT_AVAILABLE, null);
			}
		} else {
			// store the credentials and do a new login
			SdkSettings.getInstance().username = mUser;
			SdkSettings.getInstance().password = password;
			SdkSettings.getInstance().flush();

			// Not reached with an empty name, since "@vendor" is always appended; the
			// ERROR_USERNAME_PASS_EMPTY branch is kept as a guard.
			if (!TextUtils.isEmpty(SdkSettings.getInstance().username)) {
				loginRequestId = sendRequest(2);

				if (loginRequestId == -1)
				{
					resetAuthState();
					SdkSettings.getInstance().loginRetryNeeded = true;
					postResponse(DO_LOGIN_REQUEST, ERROR_LOGIN_FAILED, null);
					postResponse(GLOBAL_SETUP, ERROR_NETWORK_NOT_AVAILABLE, null);
				}
			} else {
				postResponse(DO_LOGIN_REQUEST, ERROR_USERNAME_PASS_EMPTY, null);
			}
		}
		notifyAll();
	}
	
	/**
	 * Prepare for broadcasting. This function will open the Video File Handle AND the Live Stream, and start the Audio Grabbers
	 * return value will be -1 or the first broadcasting ClipUID, which when broadcast is stopped a callback is received
	 * for the user interface
	 */
	protected synchronized String prepareBroadcast(){
		// Blocks until the RTP connection is up, so it must run off the main thread. Returns "-1"
		// when preparing or starting is already in progress or when the prepare fails.
		Log.i("RenlarioActivity", "PREPARE_NEW_BROADCAST - Start");
		String result = "-1";
		if (recorderState.get() == STATE_PREPARING_NEW_BROADCAST) {

			Log.e("RenlarioActivity",
					"prepareBroadcast() -> Dude/Dudet - please do not call prepare when you are still preparing ....");

			notifyAll();
			return result;
		}

		if (recorderState.get() == STATE_STARTING_TO_BROADCAST) {

			Log.e("RenlarioActivity",
					"prepareBroadcast() ->  Yeah - I'm already broadcasting - why are you calling this function again?");

			notifyAll();
			return result;
		}

		boolean prepareOK = prepareRecording(true);
		if (prepareOK) {
			result = SessionManager.getInstance().getPreparedClipUid();
		} 
		Log.i("RenlarioActivity", "PREPARE_NEW_BROADCAST - End  - Clip UID = " + result);
		notifyAll();
		return result;
	}
	
	/**
	 * Start video broadcasting
	 */
	protected String startBroadcast(int maxDuration){
		String result = "-1";
		if (recorderState.get() == STATE_PREPARING_NEW_BROADCAST) {

			Log.e("RenlarioActivity",
							"startBroadcast() -> Dude/Dudet - please do not call start when you are still preparing .... either wait untill yuo're prepared and than call start, or call start from idle");

			return result;
		}

		if (recorderState.get() == STATE_STARTING_TO_BROADCAST) {

			Log.e("RenlarioActivity",
									"startBroadcast() ->  Yeah - I'm already broadcasting - why are you calling this function again?");

			return result;
		}

		// Calling start without a prior prepare prepares inline without waiting for the RTP
		// connection.
		if (recorderState.get() != STATE_PREPARED_FOR_BROADCAST) {

			Log.i("RenlarioActivity",
							"startBroadcast() -> mRecordersLastState != PREPARED_FOR_BROADCAST ");

			boolean prepareOK = (boolean) prepareRecording(false);

			if (!prepareOK)
				return result;
		}



		
		// ============= Start Broadcast ==================================

		synchronized (this) {

			// A stop may have slipped in between the prepare and taking the lock, in which case
			// the start is abandoned.
			if (recorderState.get() == STATE_SYNC_STOPPING_BROADCASTING
					|| recorderState.get() == STATE_STOPPING_BROADCAST
					|| recorderState.get() == STATE_STOPPED_BROADCASTING) {

				Utils.log("RenlarioActivity",
						"START_BROADCASTING - Failed - broadcast was canceled", Log.INFO);
				
				notifyAll();
				return result;
			}

			Utils.log("RenlarioActivity", "START_BROADCASTING - Start", Log.INFO);
			
			recorderState.set(STATE_STARTING_TO_BROADCAST);
			long maxDurationSetting = -1;
			SessionManager manager = SessionManager.getInstance();
			if (manager.currentSession != null && maxDuration > 0) {
				maxDurationSetting = manager.currentSession.setMaxDuration(maxDuration);
			}
			
			Log.i("RenlarioActivity","maxDuration = " + maxDurationSetting);
			
			//Resume the Writing to File and Live Stream
			LiveStreamer.instance.resumeWriting();

			if (SessionManager.getInstance().currentSession != null){
				SessionManager.getInstance().currentSession.setStartTime(SystemClock.uptimeMillis());				
			}
			SessionManager.getInstance();
		
			handler.removeCallbacks(this.broadcastTimeout);
			// Restarts the 5-second broadcast timeout for every start.
			handler.postDelayed(this.broadcastTimeout,5000);
			if (SessionManager.getInstance().currentSession != null) {
				result = SessionManager.getInstance().currentSession.getClipUid();
				postResponse(CLIP_DETAILS, CLIP_DETAILS_BROADCAST_STARTED, result);
				recorderState.set(STATE_BROADCASTING);
			} else {
				Log.i("RenlarioActivity",
						"START_BROADCASTING - Something went wrong... Stopping Broadcast!");
				// A missing session means there is no clip to report, so the broadcast is stopped
				// right away, which posts BROADCAST_STOPPED with clip "-1".
				stopBroadcastInternal(); // Something went wrong - Stop the Broadcast
			}
				
					
			Utils.log("RenlarioActivity", "START_BROADCASTING - End", Log.INFO);

			notifyAll();
		} // END of Broadcast Synchronized Block
		return result; 
	}

	private boolean stopBroadcastInternal(){
		boolean result = false;
		Utils.log("RenlarioActivity", "STOP_BROADCASTING - Start", Log.INFO);
		
		// Returns false when already stopping or stopped, so a stop is reported to the host only
		// once.
		if (recorderState.get() == STATE_STOPPING_BROADCAST
				|| recorderState.get() == STATE_STOPPED_BROADCASTING) {

			Log.i("RenlarioActivity",
					"STOP_BROADCASTING - Failed! - mRecordersLastState = "
							+ recorderState);
			Log.i("RenlarioActivity", "STOP_BROADCASTING - End");
			return result;
		}
		if (!SdkSettings.getInstance().isLegacyMode())
			LiveStreamer.instance.stopWriting();
		if (broadcastTimeout != null) {
			handler.removeCallbacks(broadcastTimeout);
		}
		
		String lastCreatedClip = "-1";
		if (SessionManager.getInstance().currentSession != null) {
			lastCreatedClip = SessionManager.getInstance().currentSession.getClipUid();
		}

		recorderState.set(STATE_STOPPING_BROADCAST);		 
		stopAndResetRecorders(STATE_STOPPING_BROADCAST);		
		SessionManager.getInstance().stopSession();
		// Set the state to Stopped when Done
		recorderState.set(STATE_STOPPED_BROADCASTING);
		
		
		postResponse(CLIP_DETAILS, CLIP_DETAILS_BROADCAST_STOPPED, lastCreatedClip);		
		
		
		Utils.log("RenlarioActivity", "STOP_BROADCASTING - End", Log.INFO);
		result = true;
		return result;
	}
	
	/**
	 * Stop current broadcast. After it's stopped a callback will be received for the user interface
	 * @return true if the broadcast was stopped
	 */
	protected boolean stopBroadcast(){
		boolean result = false;
		// Set before taking the lock so a prepare busy-waiting inside the lock leaves its loop;
		// without this, stop would wait for the prepare to finish.
		if (recorderState.get() != STATE_STOPPED_BROADCASTING
				&& recorderState.get() != STATE_STOPPING_BROADCAST) {
			recorderState.set(STATE_SYNC_STOPPING_BROADCASTING);
		}
		synchronized (this) {
			result = stopBroadcastInternal();
			notifyAll();
		}

		return result;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		if(SdkSettings.getInstance().gpsEnabled && LocationEncoder.encode(location) != null){
			Session session = SessionManager.getInstance().currentSession;
			location.getProvider();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	protected synchronized boolean setOrientation(int orientationFinal){
		boolean result = true;
		// Accepted only for 0, 90, 180 or 270 and only while no broadcast is active; otherwise
		// returns false and nothing changes.
		if((orientationFinal == 0 || orientationFinal == 180 
				|| orientationFinal == 270 || orientationFinal == 90)
				&& (recorderState.get() == STATE_STOPPING_BROADCAST 
				|| recorderState.get() == STATE_STOPPED_BROADCASTING)){
			
			int rot = getResources().getConfiguration().orientation;
			// Changes the configuration's orientation field directly, landscape for 90 and 270 and
			// portrait for 0 and 180, when it does not match the request.
			if(rot == Configuration.ORIENTATION_LANDSCAPE && 
				(orientationFinal != 180 && orientationFinal != 0)){
				getResources().getConfiguration().orientation = Configuration.ORIENTATION_PORTRAIT;
			}		
			else if(rot == Configuration.ORIENTATION_PORTRAIT && 
				(orientationFinal != 270 && orientationFinal != 90)){
				getResources().getConfiguration().orientation = Configuration.ORIENTATION_LANDSCAPE;
			}
				

			SdkSettings.getInstance().orientation = orientationFinal;
			
			notifyAll();
			
		
		}
		else {
			result = false;
			notifyAll();
		}
		
		return result;
	} 
	
	/**
	 * Handle preview clip detail responses
	 * @param clipDetails - Details sent from the Preview
	 */
	public final void notifyClipDetails(ResponseObject_ClipDetails clipDetails) {
		postResponse( CLIP_DETAILS,0, clipDetails);
	}
	 
	/**
	 * Handle preview connect / disconnect callbacks
	 * @param connected - true if the preview was connected, false if disconnected
	 */
	public final void notifyConnectionChanged(boolean connected) {
		String clipUID = "";
		if (SessionManager.getInstance().currentSession != null){
			clipUID = SessionManager.getInstance().currentSession.getClipUid();
		}
		if(connected){
			postResponse(CLIP_DETAILS, CLIP_DETAILS_CONNECTED, clipUID);
		}else{
			postResponse(CLIP_DETAILS, CLIP_DETAILS_DISCONNECTED, clipUID);
		}
			
	}
	
	/**
	 * Add the GPS coordinates to the broadcasting stream
	 * @return always false
	 */
	protected boolean addGPScoordinates(boolean add) {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_POWER:
                // A long press of power is consumed; a short press falls through into the finish
                // handling below.
                if (event.isLongPress()) {

                    return true;
                }
            case KeyEvent.KEYCODE_BACK:    // Standard Android full
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_CAMERA:    // Standard Android full  
                // Handle code for standard keys

                finishOrMinimize();

                return true;

        }
        
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Finish the activity, or minimize it if it is not safe to finish yet
	 */
	   
	private void finishOrMinimize(){
		Log.v("RenlarioActivity", "onDestroyActivity()");
        
        // When a session still needs the activity, it is moved to the back and flagged instead of
        // finished; finishIfRequested completes the finish later.
        if(SessionManager.getInstance().isSafeToKillActivity()){
        	Log.v("RenlarioActivity", "onDestroyActivity() - safeToKillActivity()");
			// Calls the superclass directly, because this class's onBackPressed calls back into
			// this method.
			super.onBackPressed();
		}else{
			Log.v("RenlarioActivity", "onDestroyActivity() - safeToKillActivity() == FALSE !!!!!!!");
			finishRequested = true;
			moveTaskToBack(true);
		}
	}
	
	@Override
	public void onBackPressed() {
		Log.v("RenlarioActivity", "onBackPressed()");
		finishOrMinimize();
	}
	
	/**
	 * Stop the currently active upload(s)
	 */
	public final boolean stopCurrentUpload() {
		boolean result = false;
		if (socketBound && (socketService != null)) {
			socketService.stopCurrentUpload();
			result = true;
		} else {
			Log.e("RenlarioActivity",
					"stopCurrentUpload - Holly crap - not socket manager service");
			bindSocketService();
		}

		return result;
	}

	/**
	 * Start a new upload
	 */
	public final boolean startNewUpload(byte requestType) {
		boolean result = false;
		if (socketBound && (socketService != null)) {
			socketService.startNewUpload(requestType);
			result = true;
		} else {
			Log.e("RenlarioActivity",
					"startNewUpload - Holly crap - not socket manager service");
			bindSocketService();
		}

		return result;
	}

	public final boolean finishIfRequested() {
		boolean result = false;
		if (finishRequested) {
			finish();
			result = true;
		}
		return result;
	}
	
	/**
	 * get the current version
	 */
	protected String getVersion(){
		return SdkSettings.getInstance().version;
	}
	
	
	/**
	 * The function return the current active Upload & Broadcasting Details - for presentation in the App UI
	 * @return ClipDetails of the active session, or null
	 */
	protected synchronized ResponseObject_ClipDetails getActiveSessionDetails() {
		ResponseObject_ClipDetails result = null;
		SessionManager manager = SessionManager.getInstance();
		 
		if(manager.currentSession == null){
			result = null;
		}else{
			result = manager.currentSession.getClipDetails();
		}
		
		notifyAll();
        return result;
	}
	

	
	/**
	 * Get the details of the next clip
	 * @return ClipDetails of the next clip
	 */
	protected synchronized ResponseObject_ClipDetails getNextClipDetails() {
		ResponseObject_ClipDetails result = SessionManager.getInstance().getNextClipDetails();
		notifyAll();
		return result;
	}
	
	
	/**
	 * The function starts reporting the current upload status periodically.
	 */
	protected synchronized void startReportingUploadingProgress() {
		cancelUploadProgress(); // Clean up?
		
		if(uploadProgressHandler == null){
			uploadProgressHandler = new Handler(Looper.getMainLooper());			
		}
		
		uploadProgressRunnable = new UploadProgressTask(this);
		uploadProgressHandler.postDelayed(uploadProgressRunnable, 1000);
		notifyAll();
	}
	
	protected final void cancelUploadProgress() {

		if((uploadProgressHandler != null) && (uploadProgressRunnable != null)){
			uploadProgressHandler.removeCallbacks(uploadProgressRunnable);
			uploadProgressRunnable = null;
		}
		
	}
	
	/**
	 * The function Stops the automated loop that requests for the current upload status.
	 */
	protected synchronized void stopReportingUploadingProgress() {
		cancelUploadProgress();
		notifyAll();
	}
	
	
	/**
	 * Current Upload status with number of stored clips and the current clip upload percentage
	 */
	public final void notifyUploadStatus(String uid,int numberOfClipsStored, int percentToUploadProgression) {
	
		ResponseObject_UploadStatus uploadStatus = new ResponseObject_UploadStatus();
		
		uploadStatus.mUID = uid;
		uploadStatus.mNumberOfStoredClips = numberOfClipsStored;
		uploadStatus.mCurrClipPercentUploaded = percentToUploadProgression;			
		
		postResponse( CLIP_DETAILS,CLIP_INFO_CURR_UPLOAD_DETAILS, uploadStatus);
	}
	
	/**
	 * Current Broadcast status with frame position and total number of frames
	 */
	public final void notifyBroadcastStatus(String uid,int FramesPosition, int TotalNumberOfFrames) {
	
		ResponseObject_UploadStatus uploadStatus = new ResponseObject_UploadStatus();
		
		uploadStatus.mUID = uid;
		// This reuses the upload status object: the stored-clips field holds the frame position
		// and the percent field holds the total frame count.
		uploadStatus.mNumberOfStoredClips = FramesPosition;
		uploadStatus.mCurrClipPercentUploaded = TotalNumberOfFrames;			
		
		
		postResponse( CLIP_DETAILS,CLIP_INFO_CURR_BROADCAST_DETAILS, uploadStatus);
	}

	/**
	 * The function Requests some clip information.
	 * The function is called with a clip UID and receives back the right ClipDetails object
	 */
	protected synchronized ResponseObject_ClipDetails getClipDetailsByUID(String clipUID) {
		ResponseObject_ClipDetails results = null;
		
		results = SessionManager.getInstance().getClipDetailsByUID(clipUID);			

		notifyAll();
		
		return results;
	}
	
	/**
	 * The function immediately sets the video I-Frames interval.
	 * 
	 * @param intervalSeconds
	 * 			The I-Frames interval.
	 */
	protected synchronized void setVideoIFrameInterval(int intervalSeconds) {
		SdkSettings.getInstance().setVideoIFrameInterval(intervalSeconds);
		notifyAll();
	}
	
	/**
	 * The function gets the current value of the I-Frames interval.
	 * 
	 * @return Current I-Frames Interval for this session.
	 */
	protected synchronized int getVideoIFrameInterval() {
		int result = SdkSettings.getInstance().getVideoIFrameInterval();
		
		notifyAll();
		
		return result;
	}
	
	/**
	 * The function starts camera preview only, without any broadcasting.
	 */
	protected synchronized boolean startCameraPreview() {
		boolean result = false;
		if(cameraPreview == null){
			notifyAll();
			return result;
		}else {		
			// notifyAll is called before startPreview here, unlike the other preview methods.
			notifyAll();
			result = cameraPreview.startPreview();			
		}
		return result;
	}
	
	/**
	 * The function stops camera preview only.
	 */
	protected synchronized boolean stopCameraPreview() {
		boolean result = false;
		if(cameraPreview == null){
			notifyAll();
			return result;
		} else {		
			result = cameraPreview.stopPreview();
			notifyAll();
		}
		return result;
	}
	
	/**
	 * The function checks to see if the camera preview is on, without any broadcasting.
	 * @return a boolean value: TRUE stands for on, FALSE stands for off.
	 */
	protected synchronized boolean isCameraPreviewOn() {
		boolean result = false;
		if(cameraPreview == null){
			notifyAll();
			return result;
		} else {		
			result = cameraPreview.isPreviewOn();
			notifyAll();
		}
		return result;
	}
	
	/**
	 * Callback.
	 * Telling Client the SDK failed to access the video clip file.
	 */
	public final void notifyFileAccessError(String videoOnDeviceErrUID) {
		postResponse( CLIP_DETAILS, CLIP_DETAILS_FILE_ACCESS_ERROR, videoOnDeviceErrUID );
	}
	
	/**
	 * Callback
	 * Telling host app the clip has no data.
	 * @param mClipUID	UID of the empty clip
	 */
	public final void notifyEmptyClip(String mClipUID) {
		postResponse( CLIP_DETAILS, CLIP_DETAILS_EMPTY_CLIP, mClipUID );
	}
	
	/**
	 * The function Requires the preview to switch between the front and rear cameras.
	 * 
	 * Note: While broadcasting, switching is only allowed if the device can switch camera mid stream
	 */		
	protected synchronized boolean switchCamera() {
		// if True ==> Success
		boolean result = false;
		//Check user version
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO || SdkSettings.getInstance().isLegacyMode()){
			notifyAll();
			return result;
		} 
		else if(cameraPreview == null){
			notifyAll();
			return result;
		}
		else{
			if(recorderState.get() == STATE_STOPPED_BROADCASTING){
				result = cameraPreview.switchCamera();
				notifyAll();
				return result;
			}					
		}

		if((CameraPreview.getCanSwitchCameraMidStream())){
			result = cameraPreview.switchCamera();		 	
			notifyAll();
			return result;
		}
		
		notifyAll();
		return result;
	}
	
	/**
	 * 
	 * Return true if current used camera is the front camera
	 * @return Returns true if current used camera is the front camera.
	 * return false if current used camera is the rear camera.
	 */
	protected boolean isFrontCamera(){
		return CameraPreview.isFrontCamera();
	}
	
	/**
	 * 
	 * Set which effect will be applied to the camera. 
	 * @param colorEffect one of the COLOR_EFFECT_* constants
	 * 
	 * @return If camera color effect set function was a success 
	 * Return true, otherwise return false
	 */
	protected synchronized boolean setCameraColorEffect(int colorEffect) {
		boolean result = false;
		if(cameraPreview == null){
			Log.w("RenlarioActivity", "setCameraColorEffect - error - Camera Preview is null !");
		}
		else
		{
			result = cameraPreview.setCameraColorEffect(colorEffect);
			notifyAll();			
		}		
		
		return result;
	}
	
	/**
	 *  
	 * @return true if the camera supports more than one color effect
	 */
	protected boolean isColorEffectsSupported() {
		boolean result = false ;
		if(cameraPreview == null){
			Log.w("RenlarioActivity", "getSupportedColorEffects - error - Camera Preview is null !");
		}
		else
		{
			List<String> colorList = cameraPreview.getSupportedColorEffects();
			if(colorList != null && colorList.size() > 1){
				result = true;			
			}			
		}
		return result;
	}
	
	/**
	 * Get the available free space on the device.
	 * @return
	 */
	public long getAvailableFreeSpace() {
		SdkSettings.getInstance();
		return SdkSettings.getAvailableFreeSpace();
	}

	/**
	 * Get video clip duration could be actually recorded on the device. 
	 * Based on available free space.
	 * @return
	 */
	public long getAvailableVideoClipDuration() {
		return SdkSettings.getInstance().getAvailableVideoClipDuration();
	}
	
	/**
	 * Utility function to ensure that app will enter the UI thread 
	 * in order to notify UI thread queue for responses.
	 */
	public final void postToUiThread()
	{
		runOnUiThread(new UiThreadTask(this));
	}
	
	private void resetSession() {
		// Reset authentication state for the application
		resetAuthState();

		Vector<String> clipOnDisk = SessionManager.getInstance().getClipsOnDisk();
		if (clipOnDisk != null && clipOnDisk.size() > 0)
			SessionManager.getInstance().deleteClips(clipOnDisk);		
	}
	
	/**
	 * Clears pending network requests, sessions and auth tokens, and the one-hour login shortcut,
	 * so the next doLogin contacts the server.
	 */
	final void resetAuthState() {
		mainApp.clearPendingRequests();
		uploadActive = false;
		SessionManager.getInstance().clearSessions();

		SdkSettings.getInstance().resetAuthTokens(true);
		lastLoginTime = 0;
	}
	
	/**
	 * Requests to finish the Activity.
	 * 
	 * @return a boolean value:
	 * 		 true - it is safe to finish the activity.  
	 * 		 false - it is not safe yet; the activity is marked to be finished later.
	 */
	protected synchronized boolean requestToFinishActivity() {
		
		boolean result = true;
		
		if(cameraPreview != null){
			cameraPreview.activityRef = null;
		}
		
		if (SessionManager.getInstance().isSafeToKillActivity()) {

			Log.v("RenlarioActivity",
					"requestToFinishActivity() - safe To Kill Activity()");

			// The manager's activity reference is cleared only when it points to this instance, so
			// another activity's registration is left in place.
			if (this.equals(SessionManager.getInstance().getActivity())) {
				SessionManager.getInstance().setActivity(null);
			}

		} else {

			Log.v("RenlarioActivity",
					"requestToFinishActivity() - Not safe To Kill Activity");

			finishRequested = true;
			result = false;
		}
		notifyAll();
		return result;
	}

	/**
	 * Allow to enable/disable the delay to keyframe functinality.
	 * 
	 * @param enable
	 * 			True to enable, False to disable.
	 *
	 */
	protected synchronized void enableDTKF(boolean enable) {
		SdkSettings.getInstance().dtkfEnabled = enable;
		notifyAll();
	}
	
	/**
	 * To set the maximum DTKF tolerance.
	 * This does not set the actual kf interval, such can be set with setVideoIFrameInterval()
	 * 
	 * @param time
	 * 			The time to be set. Ignored unless it is a positive value(bigger than 0).
	 */
	protected synchronized void setMaxDTKFTolerance_s(float time) {
		if(time > 0)
			SdkSettings.getInstance().maxDtkfTolerance = time;
		notifyAll();
	}
	
	/**
	 * @return the maximum DTKF tolerance 
	 */
	protected float getMaxDTKFTolerance_s() {
		return SdkSettings.getInstance().maxDtkfTolerance;
	}
	
	/**
	 * onPreviewNotificationReceived is a callback that the preview uses to report progress/errors
	 * 
	 * @param requestType 	the notification type
	 * @param errorCode		An error code
	 */
	@Override
	public void onPreviewNotificationReceived(int requestType, int errorCode)
	{
		 if( ERROR_FAILED_TO_RECEIVE_ENCODED_FRAMES == errorCode ){
			 // The encoded-frames failure carries a message string as extra data; every other
			 // preview notification carries null.
			 postResponse( requestType, errorCode, "Video was stopped prematurely! Check host application state machine" );
			 return;
		 }	

		 postResponse( requestType, errorCode, null ); 
	}

	/**
	 * @return the invalid value -1
	 */
	public static int getInvalidValue()
	{
		int invalidValue = -1;
		
		return invalidValue;
	}

	/**
	 * Return the last value that the Preview State Machine returned
	 */ 
	public int getRecorderLastState() {
		return recorderState.get();
	}
	
	/**
	 * @return boolean value indicating if user is registered
	 */
	public static boolean isUserRegistered(){
		return SdkSettings.getInstance().isRegistered();
	}
		
	/**
	 * 
	 * Check if camera can change front/back mid stream
	 * 
	 * @return 
	 * true if phone supports camera change between front/back while preview is on 
	 * or false if it is not possible
	 */
	protected boolean getCanSwitchCameraMidStream(){
		if(cameraPreview != null){
			return CameraPreview.getCanSwitchCameraMidStream();
		} else{
			return false;
		}
	}
	
	// Responses are always posted to the main thread
	private void postResponse(int requestType, int errorCode, Object extraData) {
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		mainHandler.post(new PostResponseTask(this, requestType, errorCode,
				extraData));
	}
	
	/**
	 * The function Sets The mode for Environment to be Production|Staging.
 	 * The actual change will take effect only if the environment mode in question is not set yet.
	 * 
	 * @param eMode
	 * 			get it out of ENVIRONMENTMODE enumerator class. can be eProduction or eStaging.
	 * @return a boolean value indicating of environment mode was set successfully for this Activity 
	 * or Application ({@link #isEnvironmentModeSet()} is a better judge)
	 */
	public boolean setEnvironmentMode(ENVIRONMENTMODE eMode){

		// The environment mode can be set only once in the application life time
		if (SdkSettings.IsEnvironmentModeSet) {
			Utils.log("RenlarioActivity",
					"The Enviroment mode cannot be set more then once in the application life time", Log.ERROR);
			return false;
		}

		// Switching away from the server currently configured clears the session, since auth
		// tokens and clips belong to one server.
		if (((eMode != ENVIRONMENTMODE.eProduction) && RequestFactory.serverUrl.equalsIgnoreCase("api.production.example/vendor"))
				|| ((eMode != ENVIRONMENTMODE.eStaging) && RequestFactory.serverUrl.equalsIgnoreCase("api.staging.example/vendor"))) {
			resetSession();
		}
		
			if(eMode == ENVIRONMENTMODE.eProduction){
				RequestFactory.serverUrl = "api.production.example/vendor";
				RequestFactory.serverHost = "api.production.example";
			}
			else
			{
				RequestFactory.serverUrl = "api.staging.example/vendor";
				RequestFactory.serverHost = "api.staging.example";
			}
			SdkSettings.IsEnvironmentModeSet = true;
			SdkSettings.getInstance().flush();

		return true;
	}
	
	/**
	 * Get the mode for Environment (Production or Staging).
	 */
	public ENVIRONMENTMODE getEnvironmentMode(){
		
		if(RequestFactory.serverUrl.equalsIgnoreCase("api.production.example/vendor"))
			return ENVIRONMENTMODE.eProduction;
		else
			return ENVIRONMENTMODE.eStaging;
	}
	
	/**
	 * Get a boolean value to test whether Environment Mode was set or not.
	 */
	public static boolean isEnvironmentModeSet(){
		return SdkSettings.IsEnvironmentModeSet;
	}

	public void deleteUploadedClip(String clipData) {

		String[] tokens = null;
		String videoToken = null;
		if (TextUtils.isEmpty(clipData)) {
			videoToken = null;
		} else {
			tokens = clipData.split(";");

			// the video token is the third field of the clip data
			if (tokens != null && tokens.length >= 3) {
				videoToken = tokens[2];
			}
		}

		if (TextUtils.isEmpty(videoToken)) {

			Intent intent = new Intent();
			intent.putExtra(DELETE_CLIP_EXTRA_DATA, clipData);
			intent.putExtra(DELETE_CLIP_EXTRA_DATA_ERROR_CODE,
					"Video Token is Empty!");
			postResponse(CLIP_DETAILS, CLIP_INFO_DELETE_CLIP_FAILED, intent);
		} else {
			Intent deleteClipIntent = new Intent();
			deleteClipIntent.putExtra("Request type", (byte) 18);
			deleteClipIntent.putExtra("session_id", videoToken);
			deleteClipIntent.putExtra(DELETE_CLIP_EXTRA_DATA, clipData);
			int requestId = sendIntentRequest(deleteClipIntent);
			if (requestId == -1) {
				postResponse( GLOBAL_SETUP, ERROR_NETWORK_NOT_AVAILABLE, null);
			}
		}
	}
	
	
	/**
	 * Request to update Country & Carrier Dependent logic
	 * @param mCountry
	 * @param mCarrier
	 */
	public void updateCountryAndCarrierInfo(String mCountry,String mCarrier){
		boolean updateLegal = false;
		if(!TextUtils.isEmpty(mCountry) && 
				!mCountry.equals(SdkSettings.getInstance().country)){
			SdkSettings.getInstance().country = mCountry;
			updateLegal = true;
		}
		if(!TextUtils.isEmpty(mCarrier) && 
				!mCarrier.equals(SdkSettings.getInstance().carrier)){
			SdkSettings.getInstance().carrier = mCarrier.toLowerCase();
			updateLegal = true;
		}
		
		if(Utils.hasNetworkChanged(this)){
			updateLegal = true;
		}

		// The elapsed-time check is true whenever the stored update time lies in the past, so the
		// country rules are refreshed on almost every call.
		if(updateLegal || System.currentTimeMillis() - SdkSettings.getInstance().countryUpdateTime > 0){
			SdkSettings.getInstance().updateCountryRules();
			
			if (socketBound && (socketService != null)) {
				socketService.updateCountrySettings();
			} else {
				Log.e("RenlarioActivity",
						"updateCountryAndCarrierInfo - Holly crap - not socket manager service");
				bindSocketService();
			}
		}		
		
	}
	
	public static void doNothing() {

	}


}
