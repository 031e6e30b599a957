/*
 * Drives a watch screen that starts an audio clip for the thread id passed in the start intent.
 * Once RECORD_AUDIO is granted and the connection is up, it sends "startAudioClip/<id>" over
 * GlideConnection. Lifecycle callbacks are forwarded to the shared SDK instance, and between
 * onStart and onStop the activity is both an SDK response listener and the owner of a receiver for
 * the decline/confirm start broadcasts. SDK callbacks arrive as integer status codes that the
 * handle* methods switch on; they log most codes and post view changes to the UI thread through
 * small runnable classes. onStop stops recording, tears down the listener and receiver, and clears
 * the thread id unless a permission request is pending.
 */
package com.ixbeto.glideapp;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixbeto.glideapp.model.GlideConnection;
import com.ixbeto.glideapp.model.SendGlideMsgIntentService;

import renlario.client.RenlarioSDK;
import renlario.client.IFWListener;
import renlario.client.protocol.responsecontainers.ResponseObject_ClipDetails;
import renlario.client.protocol.responsecontainers.ResponseObject_ClipFreezedFrame;
import renlario.client.protocol.responsecontainers.ResponseObject_UploadStatus;
import renlario.client.wear.IMFAWManagerListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Listener for both the SDK's response callbacks and its wear manager callbacks; the callbacks
 * with a body log, route into one of the handle* methods, or post a runnable to the UI thread.
 */
@SuppressWarnings({"WeakerAccess", "CanBeFinal"})
public class AudioRecordingScreen extends Activity implements IFWListener, IMFAWManagerListener {

    // SDK instance shared through the application class, fetched once when the activity object is
    // constructed.
    final RenlarioSDK sdk = WearMainApp.getSdk();

    ImageButton broadcastButton = null;
    ImageButton stopButton = null;

    ImageView stopCircleOne = null;
    ImageView stopCircleTwo = null;
    RelativeLayout stopButtonLayout = null;

    Animation pulseAnimationOne = null;
    Animation pulseAnimationTwo = null;

    ProgressBar progressBar = null;

    private RelativeLayout previewFrame = null;

    // Uid of the clip this screen tracks; clip-details events copy videoMessageData only when the
    // event's uid matches it.
    public String clipUid = null;
    // Message data copied from matching clip details; cleared in onStart before each new recording
    // attempt.
    public String videoMessageData = null;

    private View previewView = null;

    // Created in onCreate on the main looper, so the delayed refresh and stop-check runnables run
    // on the UI thread; they must not be scheduled before onCreate has run.
    Handler handler = null;

    // Set true when startRecording proceeds with a live connection, and false on the empty-clip
    // event.
    boolean recording = false;
    // Thread id from the start intent's "id_" extra; onStart finishes the activity when it is
    // empty.
    String threadId = null;

    private BroadcastReceiver clipReceiver = null;
    // Guards registerReceiver and unregisterReceiver so the receiver is registered at most once
    // per start/stop cycle.
    private boolean receiverRegistered = false;

    // True from the moment the RECORD_AUDIO request is made until its result arrives; meanwhile it
    // blocks a second request and keeps onStop from stopping the recorder or clearing threadId.
    private boolean permissionRequested = false;

    // Timer for the 5-second clip timeout; replaced on each startTimeout and nulled by
    // cancelTimer.
    private Timer timer = null;
    private TimerTask timerTask = null;

    // Returns the screen to its idle layout and stops the pulse animations on both stop circles;
    // it touches views, so SDK-event paths reach it through runOnUiThread.
    final void resetViews() {

        progressBar.setVisibility(View.INVISIBLE);

        broadcastButton.setVisibility(View.INVISIBLE);

        stopButtonLayout.setVisibility(View.INVISIBLE);
        stopCircleOne.clearAnimation();
        stopCircleTwo.clearAnimation();
    }

    private void handleCameraEvent(int event, Object data) {
    }

    // Tells both the intent service and the live connection to stop the audio clip; onStop calls
    // it after the SDK recorder reports it stopped.
    final void cleanupUpload() {

        SendGlideMsgIntentService.stopAudioClip();
        GlideConnection.getInstance().stopAudioClip();
    }

    // Cancels any pending timeout first so the timeout task cannot fire after this error, then
    // posts the message to the UI thread, so it can be called from any thread.
    private void showErrorMessage(String errorMessage) {

        cancelTimer();
        runOnUiThread(new ShowErrorRunnable(this, errorMessage));
    }

    // A fresh task is needed for each schedule, because a TimerTask that has been scheduled once
    // cannot be scheduled again.
    private void createTimerTask() {
        timerTask = new ClipTimeoutTask(this);
    }

    // Switches on the clip-details status codes named in the log messages; each case casts data to
    // the payload type it expects for that code. Cases that touch views go through runOnUiThread;
    // the rest only log or update fields.
    private void handleClipDetails(int event, Object data) {

        switch (event) {

            case 113:
                Log.v("AudioRecordingScreen", "onClipDetailsReceived()  status == CLIP_DETAILS_BROADCAST_STARTED");

                // Reads details from the SDK's current record session rather than from data, and
                // then schedules a refresh 100 ms later.
                ResponseObject_ClipDetails broadcastDetails = sdk.getRecordSessionDetails();

                // Adopts message data only for the clip this screen tracks; an empty or null
                // clipUid never matches.
                if (!TextUtils.isEmpty(clipUid) && clipUid.equals(broadcastDetails.m_uid)) {
                    videoMessageData = broadcastDetails.m_videoMsgData;
                }

                scheduleRefresh();

                break;
            case 117:
                Log.v("AudioRecordingScreen", "onClipDetailsReceived()  status == CLIP_DETAILS_MAX_BROADCASTING_DURATION_REACHED");
                runOnUiThread(new MaxDurationRunnable(this));

                break;
            case 108:
                runOnUiThread(new UploadPausedRunnable(this));
                break;
            case 109:
                runOnUiThread(new UploadFailedRunnable(this));
                break;

            case 118:
                Log.v("AudioRecordingScreen", "onClipDetailsReceived()  status == CLIP_DETAILS_EMPTY_CLIP");

                // An empty clip ends the recording state without changing any views.
                recording = false;

                break;

            case 107:

                // This case requires a non-null details payload, because its uid is read
                // unconditionally for the log.
                ResponseObject_ClipDetails clipResponseDetails = (ResponseObject_ClipDetails)data;

                String log = "onResponseReceived()  status == ERROR_FAILED_TO_UPLOAD_VIDEO," +
                        "  video clip uid = " + clipResponseDetails.m_uid;

                Log.v("AudioRecordingScreen", log);

                Toast.makeText(getApplicationContext(), R.string.error_failed_to_upload_video, Toast.LENGTH_SHORT).show();
                break;

            case 127:
            case 128:
            case 129:
                // These three upload-progress codes carry the clip uid as a String; logClipStatus
                // turns each code into a word.
                logClipStatus((String)data,event);
                break;

            case 111:
                Log.v("AudioRecordingScreen", "onClipDetailsReceived()  status == CLIP_DETAILS_PREPARED");
                break;

            case 112:
                logUploadStatus((ResponseObject_UploadStatus) data);
                break;

            case 132:
                ResponseObject_ClipFreezedFrame fr = (ResponseObject_ClipFreezedFrame)data;

                Log.v("AudioRecordingScreen", "onClipDetailsReceived(), CLIP_DETAILS_THUMB_CREATED,  Clip UID = " + fr.mUid);

                break;
            case 133:
                // The thumbnail-error event can arrive without a frame, so the uid is logged only
                // when data is present.
                if (null != data) {
                    ResponseObject_ClipFreezedFrame f = (ResponseObject_ClipFreezedFrame)data;
                    Log.v("AudioRecordingScreen", "onClipDetailsReceived(), CLIP_DETAILS_THUMB_CREATION_ERROR,  Clip UID = " + f.mUid);
                }
                else
                    Log.v("AudioRecordingScreen", "onClipDetailsReceived(), CLIP_DETAILS_THUMB_CREATION_ERROR,  Not sure what clip ...");

                break;

            case 131:
                // Delete results arrive as an Intent whose "DELETE_CLIP_EXTRA_DATA" extra holds
                // the video token.
                Intent ddf = (Intent)data;
                String videoToken = ddf.getStringExtra("DELETE_CLIP_EXTRA_DATA");
                log = "onClipDetailsReceived()  status == CLIP_INFO_DELETE_CLIP_SUCCEED,  video token = " + videoToken;
                Log.v("AudioRecordingScreen", log);
                break;
            case 130:
                Intent df = (Intent)data;

                String token = df.getStringExtra("DELETE_CLIP_EXTRA_DATA");
                // The failure intent also carries an error code under its own extra key, and both
                // values go into the log.
                String errorCode = df.getStringExtra("DELETE_CLIP_EXTRA_DATA_ERROR_CODE");
                log = "onClipDetailsReceived()  status == CLIP_INFO_DELETE_CLIP_FAILED, error code = " + errorCode +
                        "  video token = " + token;

                Log.v("AudioRecordingScreen", log);
                break;

            case 114:
                Log.v("AudioRecordingScreen", "onClipDetailsReceived()  status == CLIP_DETAILS_BROADCAST_STOPPED");

                ResponseObject_ClipDetails responseObjectClipDetails = (ResponseObject_ClipDetails) data;

                if (null != responseObjectClipDetails) {
                    log = "status == CLIP_DETAILS_BROADCAST_STOPPED " +
                            " \nonClipDetailsReceived() - uid = " + responseObjectClipDetails.m_uid +
                            " \nvideoMsgData = " + responseObjectClipDetails.m_videoMsgData +
                            " \nvideoWidth = " + responseObjectClipDetails.m_videoWidth +
                            "  videoHeight = " + responseObjectClipDetails.m_videoHeight;

                    Log.v("AudioRecordingScreen", log);
                }

                // Stopping puts the screen back to the idle layout whether or not details came
                // with the event; as the other view changes from SDK events, on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resetViews();
                    }
                });

                break;

            // These codes are accepted with no action, which keeps them out of the default
            // branch's error log.
            case 115:
            case 119:
            case 120:
                break;

            case 0:
                // Status 0 carries the details in data; its uid match guards only against a null
                // clipUid, unlike the broadcast-started case.
                ResponseObject_ClipDetails clipDetails = (ResponseObject_ClipDetails) data;

                log = "onClipDetailsReceived() - uid = " + clipDetails.m_uid +
                        " \nvideoMsgData = " + clipDetails.m_videoMsgData +
                        " \nvideoWidth = " + clipDetails.m_videoWidth +
                        "  videoHeight = " + clipDetails.m_videoHeight;

                Log.v("AudioRecordingScreen", log);

                if (clipUid != null && clipUid.equals(clipDetails.m_uid)) {
                    videoMessageData = clipDetails.m_videoMsgData;
                }

                break;

            default:
                Log.e("AudioRecordingScreen", "Unknown Clip details Status!!!");
                break;
        }
    }

    // Posts a RefreshRunnable 100 ms later on the main-looper handler; repeated calls queue
    // separate posts.
    final void scheduleRefresh() {
        handler.postDelayed(new RefreshRunnable(this), 100L);
    }

    // Global setup events: 100 to 102 post UI runnables, 122 to 124 are preview-surface events
    // that are only logged, and anything else is ignored.
    private void handleGlobalEvent(int event, Object data) {

        switch (event) {
            case 100:
                runOnUiThread(new ClipCreatedRunnable(this));
                break;

            case 101:
                runOnUiThread(new StopPlayAudioRunnable(this));
                break;

            case 102:
                runOnUiThread(new ClipStatusRunnable(this));
                break;

            case 122:
            case 123:
            case 124:

                // For example, event 122 logs SURFACE_CHANGED on API 14 or later and
                // SURFACE_CREATED below it; 123 always logs CHANGED, and 124 logs DESTROYED.
                String previewEvent;

                // from Ice Cream Sandwich on, a created surface is reported as changed
                if (event == 123
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && event == 122)) {
                    previewEvent = "INFO_PREVIEW_SURFACE_CHANGED";
                } else if (event == 122) {
                    previewEvent = "INFO_PREVIEW_SURFACE_CREATED";
                } else {
                    previewEvent = "INFO_PREVIEW_SURFACE_DESTROYED";
                }

                Log.i("AudioRecordingScreen", "Got a Preview related event: " + previewEvent);

                break;

            default:
                break;
        }
    }

    // Same 100 ms delay and main-looper handler as scheduleRefresh, but runs a StopCheckRunnable.
    final void scheduleStopCheck() {
        handler.postDelayed(new StopCheckRunnable(this), 100L);
    }

    private void handleLoginEvent(int event, Object data)
    {
    }

    // Either asks for RECORD_AUDIO, reports a lost connection, or shows progress and sends the
    // start message for threadId; onStart calls it each time the activity starts.
    final void startRecording() {

        // Runtime permission applies only from API 23; below that, the install-time grant lets the
        // code go straight to recording.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

            if (permissionRequested) {
                return;
            }
            // Set before the request so that a repeat call while the dialog is open returns early.
            permissionRequested = true;

            // Request code 1 matches the only case handled in onRequestPermissionsResult.
            requestPermissions(
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    1);
        }
        else {
            if (GlideConnection.getInstance().isConnected()) {
                resetViews();

                progressBar.setVisibility(View.VISIBLE);

                recording = true;
                // The SDK is told not to create a local thumbnail for this recording.
                sdk.setCreateLocalThumbnail(false);

                // Without a thread id the start message has no destination, so the network-lost
                // error is shown instead.
                if(TextUtils.isEmpty(threadId))
                {
                    Log.e("AudioRecordingScreen", "startRecording() - Error! aborting since no threadId");
                    showErrorMessage(getResources().getString(R.string.network_lost_error));
                    return;
                }

                // For a thread id "t7" the path is "startAudioClip/t7"; the reply goes to
                // StartRecordingCallback.
                GlideConnection.getInstance().sendMessage("startAudioClip/" + threadId, null, new StartRecordingCallback(this));

            } else {
                // When not connected, it reuses the global-event path for status 102, which posts
                // ClipStatusRunnable.
                handleGlobalEvent(102, null);
            }
        }
    }

    // Replaces any running timer with a new one that runs ClipTimeoutTask once after 5 * 1000 =
    // 5000 ms on the timer's background thread; a cancelled java.util.Timer cannot take new tasks,
    // hence a new Timer each time.
    final void startTimeout() {

        cancelTimer();
        timer = new Timer();

        createTimerTask();
        timer.schedule(timerTask, (long)(5 * 1000));
    }

    // cancel discards scheduled tasks, and nulling the field makes repeated calls no-ops.
    final void cancelTimer() {
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
    }

    // One unregisterReceiver call removes the receiver for both filters registered in onStart.
    final void unregisterClipReceiver() {
        if (receiverRegistered) {
            unregisterReceiver(clipReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public void onCameraSetup(int status, Object data) {
        handleCameraEvent(status, data);
    }

    @Override
    public void onClipDetails(int status, Object data) {
        handleClipDetails(status, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.v("AudioRecordingScreen", "onCreate - start");

        super.onCreate(savedInstanceState);

        // The SDK receives the saved state before the layout is inflated.
        sdk.onCreate(savedInstanceState);

        setContentView(R.layout.audio_recording);
        // Turns the screen on and keeps it on while this activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent startIntent = getIntent();
        threadId = startIntent.getStringExtra("id_");
        // Request code from the starting intent, -1 when absent; it is passed to the stop button's
        // listener.
        int requestID = startIntent.getIntExtra("extra_request_code", -1);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        previewFrame = (RelativeLayout) findViewById(R.id.broadcast_preview_frame);

        broadcastButton = (ImageButton) findViewById(R.id.BroadcastNow);
        broadcastButton.setOnClickListener(new BroadcastClickListener(this));

        stopCircleOne = (ImageView) findViewById(R.id.stopButtonCircle1);
        stopCircleTwo = (ImageView) findViewById(R.id.stopButtonCircle2);
        stopButtonLayout = (RelativeLayout) findViewById(R.id.stopButtonLayout);

        stopButton  = (ImageButton)findViewById(R.id.StopButton);

        pulseAnimationOne = AnimationUtils.loadAnimation(this, R.anim.pulse1);
        pulseAnimationTwo = AnimationUtils.loadAnimation(this, R.anim.pulse2);

        stopButton.setOnClickListener(new StopClickListener(this, requestID));

        handler = new Handler(Looper.getMainLooper());

        TelephonyManager manager = ((TelephonyManager)getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE));

        // getSystemService may return null when the device has no telephony service; only in that
        // case is the carrier update skipped.
        if (null != manager) {
            RenlarioSDK.updateCountryAndCarrierInfo(manager.getNetworkOperatorName(), "il");
        }

        // Created once here, registered in onStart and unregistered in onStop.
        clipReceiver = new ClipReceiver(this);
    }

    @Override
    public void onCriticalError(byte err) {

        Log.e("AudioRecordingScreen", "onCriticalError !!! error = " + err);
        // The error byte is logged here and handled on the UI thread by CriticalErrorRunnable.
        runOnUiThread(new CriticalErrorRunnable(this, err));
    }

    @Override
    protected void onDestroy() {

        Log.v("AudioRecordingScreen", "onDestroy - start");

        sdk.onDestroy();

        // Reverses the setAppVisibility(true) made in onStart.
        RenlarioSDK.setAppVisibility(false);

        super.onDestroy();
    }

    @Override
    public void onEOS() {
    }

    @Override
    public void onError(byte err) {
    }

    @Override
    public void onGlobalSetup(int status, Object data) {

        handleGlobalEvent(status, data);
    }

    @Override
    public void onGotUserDetails(int status, Object data) {
    }

    @Override
    public void onHandheldEvent(int eventType, int keyCode) {

        Log.d("AudioRecordingScreen", "IMFAWManagerListener.onHandheldEvent() , eventType =  " + eventType + " , event = " + keyCode);
    }

    @Override
    public void onLoginResponse(int status, Object data) {
        handleLoginEvent(status, data);
    }

    @Override
    protected void onPause() {

        Log.v("AudioRecordingScreen", "onPause()");

        sdk.onPause();

        super.onPause();
    }

    @Override
    public void onReadyForPlayer() {
    }

    @Override
    public void onReportRenlarioEventToServer(Object data) {
        Log.w("AudioRecordingScreen", "onReportRenlarioEventToServer  we got INVALIDE status code !!!");
    }

    // Only status 142 (a map with "METADATA") and status 143 (a map that may hold "ERRORCODE")
    // produce an info log; any other status is warned about and ignored.
    @Override
    public void onReportToServer(int status, Object data) {

        String reportToServerStr = "";

        String logMsg = "";

        if (status == 142) {
            // String.valueOf turns a missing "METADATA" entry into the text "null" rather than
            // throwing.
            reportToServerStr = String.valueOf(((androidx.collection.SimpleArrayMap) data).get("METADATA"));
            logMsg = "onReportToServer via Dev Info , report = " + reportToServerStr;
        }
        else if (status == 143) {
            androidx.collection.SimpleArrayMap kinesisReport = null;

            // errorCode stays -1 unless the map is non-empty and has an "ERRORCODE" entry, e.g.
            // {ERRORCODE=3} logs 3.
            kinesisReport = (androidx.collection.ArrayMap) data;
            int errorCode = -1;

            if (!kinesisReport.isEmpty() && kinesisReport.containsKey("ERRORCODE")) {
                errorCode = (Integer)kinesisReport.get("ERRORCODE");
            }

            logMsg = "onReportToServer via  Kinesis , error code = " + errorCode;
        }
        else
        {
            Log.w("AudioRecordingScreen", "onReportToServer  we got INVALIDE status code !!!");
            return;
        }

        Log.i("AudioRecordingScreen", logMsg);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Cleared on every result, so a later startRecording may ask again.
        permissionRequested = false;
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted...
                } else {
                    // permission denied
                    Toast.makeText(getApplicationContext(), R.string.error_missing_audio_permission, Toast.LENGTH_LONG).show();
                    // Without the permission the screen cannot record, so it closes after the
                    // toast.
                    finish();
                }
            }
        }
    }

    @Override
    protected void onResume() {

        Log.v("AudioRecordingScreen", "onResume - start");

        super.onResume();

        sdk.onResume();

        if (null != previewFrame) {
            // Fetched again on every resume and placed in the preview frame.
            previewView = sdk.getPreview(this);

            if (null != previewView) {
                // A View can have only one parent, and addView throws if it already has one, so
                // the preview is first detached from its previous container.
                if (null != previewView.getParent()) {
                    ((ViewGroup) previewView.getParent())
                            .removeView(previewView);
                }

                previewFrame.addView(previewView);
            }
        }
    }

    @Override
    protected void onStart() {

        Log.v("AudioRecordingScreen", "onStart()");

        super.onStart();

        sdk.addResponseListener(this);

        // Listener registration happens before this check, so a finish here still has
        // removeResponseListener to undo it in onStop.
        if(TextUtils.isEmpty(threadId))
        {
            finish();
            return;
        }

        if (!receiverRegistered) {
            // From API 33, context-registered receivers must declare an export flag;
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(clipReceiver, new IntentFilter("declineStartAudioClip/"), Context.RECEIVER_NOT_EXPORTED);
                registerReceiver(clipReceiver, new IntentFilter("confirmStartAudioClip/"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(clipReceiver, new IntentFilter("declineStartAudioClip/"));
                registerReceiver(clipReceiver, new IntentFilter("confirmStartAudioClip/"));
            }
            receiverRegistered = true;
        }

        RenlarioSDK.setAppVisibility(true);

        sdk.onStart();

        // Cleared so message data from an earlier recording cannot be taken for the new one.
        videoMessageData = null;
        startRecording();
    }

    @Override
    protected void onStop() {

        Log.v("AudioRecordingScreen", "onStop()");

        // Cancelled first so the timeout cannot fire after the screen has stopped.
        cancelTimer();

        Log.v("AudioRecordingScreen", "onStop() - trying to stop the Recorder...");

        // While the permission dialog is pending no recording was started here, so the stop step
        // is skipped.
        if (!permissionRequested) {
            // If the SDK recorder stops, both the intent service and the connection are told to
            // stop; if not, only the intent service is.
            if (sdk.stopRecording()) {
                Log.v("AudioRecordingScreen", "onStop() - Recorder successfully stopped :)");
                cleanupUpload();
            } else {
                Log.v("AudioRecordingScreen", "onStop() - failed to stop Recorder - FYI....");
                SendGlideMsgIntentService.stopAudioClip();
            }
        }

        unregisterClipReceiver();

        sdk.removeResponseListener(this);

        sdk.onStop();

        // Keeping threadId while the dialog is pending lets the next onStart pass its empty check
        // and call startRecording again.
        if (!permissionRequested) {
            threadId = null;
        }

        super.onStop();
    }

    @Override
    public void onUpdatedUserDetails(int status, Object data) {
    }

    // Builds one log line: null or zero stored clips gives "No Clips stored...". With uid "a", 2
    // clips and 40 percent, it gives " UID = a   number Of Stored Clips = 2   percent Uploaded =
    // 40".
    public void logUploadStatus(ResponseObject_UploadStatus uploadStatus) {

        String currentBroadcastDetails = "No Clips stored...";

        if (null != uploadStatus && uploadStatus.mNumberOfStoredClips > 0) {

            currentBroadcastDetails = "";

            if (uploadStatus.mUID != null) {
                currentBroadcastDetails += " UID = " + uploadStatus.mUID;
            }

            currentBroadcastDetails += "   number Of Stored Clips = " + uploadStatus.mNumberOfStoredClips
                    + "   percent Uploaded = " + uploadStatus.mCurrClipPercentUploaded;
        }

        String log = "currentBroadcastDetails = " + currentBroadcastDetails;
        Log.v("AudioRecordingScreen", log);
    }

    // Appends a word for codes 127 to 129, e.g. ("x", 129) logs "Clip x finished uploading"; any
    // other code leaves just "Clip x ".
    public void logClipStatus(String uid, final int status) {

        StringBuffer logMessage = new StringBuffer();
        logMessage.append("Clip " + uid + " ");

        switch (status) {
            case 127:
                logMessage.append("uploading");
                break;
            case 128:
                logMessage.append("upload paused");
                break;
            case 129:
                logMessage.append("finished uploading");
                break;
        }

        Log.d("AudioRecordingScreen", logMessage.toString());
    }
}
