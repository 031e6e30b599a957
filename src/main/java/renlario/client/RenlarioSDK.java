/*
 * A single process-wide facade joins the host app's listeners to the SDK server, the camera
 * preview and recorder, the upload service, the table of players, and an MP4 export of cached
 * clips. Host calls come in on any thread. Results go out through postResponse, which runs every
 * IFWListener callback on the main thread. doLogin and onResponseCompleted share the login state
 * (loggedIn, loginRequestId, lastLoginTime) and match each reply to the pending request id. A
 * capturing recording needs getPreview before startRecording, and stopRecording closes
 * RecordingManager's current clip.
 */
package renlario.client;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import renlario.client.application.AnalyticsManager;
import renlario.client.application.AppSettings;
import renlario.client.application.MediaClip;
import renlario.client.application.RecordingManager;
import renlario.client.application.Utils;
import renlario.client.camera.CameraController;
import renlario.client.commmanager.Request;
import renlario.client.commmanager.ResponseListener;
import renlario.client.protocol.SocketManagerService;
import renlario.client.protocol.json.JsonDocument;
import renlario.client.protocol.json.JsonObject;
import renlario.client.protocol.responsecontainers.ResponseObject_ClipDetails;
import renlario.client.protocol.responsecontainers.ResponseObject_ClipFreezedFrame;
import renlario.client.protocol.responsecontainers.ResponseObject_UploadStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK facade, one per process: login to the SDK server, the camera preview and the recorder
 * state, the upload service, the players, and the responses to the host. Responses reach the
 * IFWListener objects on the main thread.
 */
public class RenlarioSDK implements ResponseListener, CameraPreviewListener {
    private static final String TAG = "RenlarioSDK";

    /**
     * Response types that postResponse switches on; each one selects a single IFWListener
     * callback.
     */
    private static final int GLOBAL_SETUP = 1000;
    private static final int DO_LOGIN_REQUEST = 1001;
    private static final int CAMERA_SETUP = 1004;
    private static final int CLIP_DETAILS = 1005;

    /**
     * Codes passed as the code argument of a response; 0 means success, and the others are the
     * failures reported below.
     */
    private static final int RESPONSE_OK = 0;
    private static final int ERROR_NETWORK_NOT_AVAILABLE = 102;
    private static final int ERROR_USERNAME_PASS_EMPTY = 103;
    private static final int ERROR_FAILED_TO_RECEIVE_ENCODED_FRAMES = 105;
    private static final int ERROR_EXTERNAL_MEMORY_UNMOUNTED = 101;
    private static final int ERROR_LOGIN_FAILED = 801;

    /** SDK server request types, sent as the "Request type" extra. */
    private static final byte REQUEST_LOGIN = 4;
    private static final byte REQUEST_SESSION = 5;
    private static final byte REQUEST_DELETE_CLIP = 18;

    /**
     * Values held in recorderState. stopRecording passes through 204 to 205, but keeps a 206
     * already set until the stop is done.
     */
    private static final int STATE_STOPPING_BROADCAST = 204;
    private static final int STATE_STOPPED_BROADCASTING = 205;
    private static final int STATE_SYNC_STOPPING_BROADCASTING = 206;

    /**
     * One hour in milliseconds. While the last successful login is no older than this, doLogin
     * answers success without sending a request.
     */
    private static final long LOGIN_DELAY_TIME = 60000L * 60;

    /**
     * Created lazily by getInstance under the class lock; isLoggedIn reads it without creating it.
     */
    private static RenlarioSDK instance;

    public enum SessionType {
        VIDEO, AUDIO, VIDEOONLY, PICTURES, UNKNOWN;

        public int getCode() {
            return ordinal();
        }

        /**
         * Maps a code back through its ordinal; any code out of range, negative or too large,
         * gives UNKNOWN. For example, 2 gives VIDEOONLY and 7 gives UNKNOWN.
         */
        public static SessionType lookupByCode(int code) {
            SessionType[] values = values();
            return code >= 0 && code < values.length ? values[code] : UNKNOWN;
        }
    }

    public enum SessionSubType {
        UNKNOWN;

        public int getCode() {
            return ordinal();
        }

        /**
         * UNKNOWN is the only constant, so code 0 maps to it and every other code falls back to
         * it.
         */
        public static SessionSubType lookupByCode(int code) {
            SessionSubType[] values = values();
            return code >= 0 && code < values.length ? values[code] : UNKNOWN;
        }
    }

    public enum EFlixRecordingDTKFMode {
        DTKF_MODE_OFF;

        public int getValue() {
            return ordinal();
        }

        /**
         * Any value out of range falls back to DTKF_MODE_OFF, which is also the only constant, at
         * 0.
         */
        public static EFlixRecordingDTKFMode byValue(int value) {
            EFlixRecordingDTKFMode[] values = values();
            return value >= 0 && value < values.length ? values[value] : DTKF_MODE_OFF;
        }
    }

    public enum eCacheState {
        NotCached, FullCached
    }

    public enum UploadOrder {
        NOW, NEVER;

        /**
         * The ordinal is the value, so NOW is 0 and NEVER is 1.
         */
        public int getValue() {
            return ordinal();
        }
    }

    public enum ENVIRONMENTMODE {
        eProduction, eStaging
    }

    /**
     * MainApp's application context, taken once at construction and used for the services,
     * receivers and notifications.
     */
    public Context context;
    /** The upload service's foreground notification. */
    public String notificationChannelId = "renlario_upload";
    public String notificationTitle = "Uploading";
    public String notificationTextFormat = "%d messages waiting";
    public int notificationIcon = android.R.drawable.stat_sys_upload;

    /**
     * Every listener callback, and each tick of the upload progress timer, runs through this
     * main-looper handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener added or removed while a posted dispatch loops sees no change
     * in that loop; the loop walks the list as it was when it began.
     */
    private final List<IFWListener> listeners = new CopyOnWriteArrayList<IFWListener>();
    /**
     * Maps a token to its player. Each access below synchronizes on the map itself.
     */
    private final Map<String, MFAPlayer> players = new HashMap<String, MFAPlayer>();
    /**
     * Starts stopped, at 205, until a recording is stopped or started.
     */
    private final AtomicInteger recorderState = new AtomicInteger(STATE_STOPPED_BROADCASTING);

    private volatile boolean loggedIn = false;
    /**
     * Id of the login request in flight, or -1 when none. doLogin sends no second request while it
     * is set, and onResponseCompleted drops login replies that carry another id.
     */
    private volatile int loginRequestId = -1;
    /**
     * Time of the last successful login; resetAuthState sets it back to 0, which turns off
     * doLogin's shortcut.
     */
    private long lastLoginTime = 0;

    private CameraController cameraController = null;
    private CameraPreview preview = null;

    /**
     * Set when the bound service connects, and cleared on disconnect or stop. Readers copy it to a
     * local so the null check and the call use the same reference.
     */
    private SocketManagerService socketService = null;
    /**
     * Non-null from the first service start until stopSocketManagerService. startServices and
     * onUploadInterrupted use it as the sign that the service was started.
     */
    private ServiceConnection socketConnection = null;
    private boolean uploadProgressActive = false;
    /**
     * Re-posts itself every second while uploadProgressActive holds and AnalyticsManager reports
     * progress. Once either is false, it clears the flag and no further tick is posted.
     */
    private final Runnable uploadProgressTask = new Runnable() {
        @Override
        public void run() {
            if (uploadProgressActive && AnalyticsManager.getInstance().updateUploadProgress()) {
                mainHandler.postDelayed(this, 1000);
            } else {
                uploadProgressActive = false;
            }
        }
    };

    /**
     * Private, so getInstance is the only way to get the object.
     */
    private RenlarioSDK() {
        context = MainApp.getAppContext();
    }

    /**
     * Synchronized, so two threads calling it first at the same time still get one instance.
     */
    public static synchronized RenlarioSDK getInstance() {
        if (instance == null) {
            instance = new RenlarioSDK();
        }
        return instance;
    }

    // ---- listeners and responses ----

    public void addResponseListener(IFWListener listener) {
        // Null listeners and repeat adds are ignored, so each listener gets a response once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeResponseListener(IFWListener listener) {
        listeners.remove(listener);
    }

    /**
     * The switch runs inside the posted runnable, so each listener gets the response on the main
     * thread, in list order. An unknown type is logged once for each listener, and no callback is
     * made.
     */
    private void postResponse(final int responseType, final int code, final Object data) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IFWListener listener : listeners) {
                    switch (responseType) {
                        case GLOBAL_SETUP:
                            listener.onGlobalSetup(code, data);
                            break;
                        case DO_LOGIN_REQUEST:
                            listener.onLoginResponse(code, data);
                            break;
                        case CAMERA_SETUP:
                            listener.onCameraSetup(code, data);
                            break;
                        case CLIP_DETAILS:
                            listener.onClipDetails(code, data);
                            break;
                        default:
                            Log.w(TAG, "postResponse() - unknown response type " + responseType);
                            break;
                    }
                }
            }
        });
    }

    /**
     * An SDK event ("action" and its values) for the host's analytics.
     */
    public void reportEvent(final Map<String, String> event) {
        // The same map object goes to every listener; it is not copied.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IFWListener listener : listeners) {
                    listener.onReportRenlarioEventToServer(event);
                }
            }
        });
    }

    /**
     * An issue report for the host (channel 142): a title, its text and whether logs should go
     * with it.
     */
    public void reportIssue(String title, String text, boolean sendLogs) {
        Log.w(TAG, "reportIssue() - " + title);
        // Built once and shared by all listeners, with the keys TAG, METADATA and
        // SHOULD_SEND_LOGS; sendLogs is stored as a Boolean.
        final ArrayMap<String, Object> report = new ArrayMap<String, Object>();
        report.put("TAG", title);
        report.put("METADATA", text);
        report.put("SHOULD_SEND_LOGS", sendLogs);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IFWListener listener : listeners) {
                    listener.onReportToServer(142, report);
                }
            }
        });
    }

    public void reportAudioError() {
        // RecordingManager builds the event parameters for action 305000 with the text, and they
        // reach the listeners as an SDK event.
        reportEvent(RecordingManager.getInstance().buildEventParams(305000, "AudioRecord failed"));
    }

    public void logMessage(String tag, String message, boolean report) {
        // Always logged at info level. Only with report set does the message also go to the
        // listeners, as an issue without logs.
        Log.i(tag, message);
        if (report) {
            reportIssue(tag, message, false);
        }
    }

    /**
     * The base event map, holding only the action as a decimal string; MFAPlayer.createEventMap
     * adds its session fields to it.
     */
    public ArrayMap<String, String> createEventMap(int action) {
        ArrayMap<String, String> map = new ArrayMap<String, String>();
        map.put("action", String.valueOf(action));
        return map;
    }

    public boolean shouldSendSDKEvents() {
        // True once this process has logged in, or once settings carry the registration saved by
        // an earlier successful login.
        return loggedIn || AppSettings.getInstance().registered;
    }

    public String getDeviceID() {
        return AppSettings.getInstance().getDeviceId();
    }

    // ---- login and the SDK server ----

    public static boolean isLoggedIn() {
        // False before the first getInstance, because it tests the instance without creating it.
        return instance != null && instance.loggedIn;
    }

    public static boolean isUserRegistered() {
        return AppSettings.getInstance().registered;
    }

    /**
     * Logs in to the SDK server; an empty user name logs in with the device id. The result comes
     * as onLoginResponse: 0, 103 (no user name) or 801 (failed).
     */
    public synchronized void doLogin(String username, String password) {
        // Without a network, the host hears error 102 through onGlobalSetup, not through
        // onLoginResponse.
        if (!isNetworkConnected()) {
            postResponse(GLOBAL_SETUP, ERROR_NETWORK_NOT_AVAILABLE, null);
            return;
        }
        AppSettings settings = AppSettings.getInstance();
        // An empty user name becomes the device id, and the password is forced to "". For example,
        // ("", "x") logs in as the device id with an empty password, and ("user1", null) gives
        // "user1" with "".
        String user = TextUtils.isEmpty(username) ? getDeviceID() : username;
        if (TextUtils.isEmpty(username)) {
            password = "";
        }
        if (TextUtils.isEmpty(user)) {
            postResponse(DO_LOGIN_REQUEST, ERROR_USERNAME_PASS_EMPTY, null);
            return;
        }
        if (password == null) {
            password = "";
        }
        // another account: the session of the old one is dropped
        if (!user.equals(settings.username) || !password.equals(settings.password)) {
            // A different user or password drops the old account's session and stores the new pair
            // at once.
            resetAuthState();
            // Clearing the pending id lets the new account's login go out even while the old
            // request is in flight; that request's reply is then dropped because its id no longer
            // matches.
            loginRequestId = -1;
            settings.username = user;
            settings.password = password;
            settings.saveAllSettings(false);
        }
        // A login for this account is already in flight: this call does nothing, and the pending
        // reply will answer the host.
        if (loginRequestId != -1) {
            return;
        }
        // Answers success at once when registered, logged in and within the hour. A login 30
        // minutes ago returns 0 here; one 61 minutes ago sends a fresh request.
        if (settings.registered && loggedIn && lastLoginTime > 0
                && System.currentTimeMillis() - lastLoginTime <= LOGIN_DELAY_TIME) {
            postResponse(DO_LOGIN_REQUEST, RESPONSE_OK, null);
            return;
        }
        Intent request = new Intent();
        request.putExtra("Request type", REQUEST_LOGIN);
        loginRequestId = sendRequest(request);
        // A request that could not be queued gives the host both a failed login (801) and a
        // network error (102), and leaves no request pending.
        if (loginRequestId == -1) {
            postResponse(DO_LOGIN_REQUEST, ERROR_LOGIN_FAILED, null);
            postResponse(GLOBAL_SETUP, ERROR_NETWORK_NOT_AVAILABLE, null);
        }
    }

    /** Logs in again with the stored account. */
    public void login() {
        // Uses the stored pair. After a login with an empty user name, the stored name is the
        // device id, so this logs in the same way again.
        AppSettings settings = AppSettings.getInstance();
        doLogin(settings.username, settings.password);
    }

    /**
     * Drops the login state in this process and in settings, along with the recording session and
     * the upload info. It does not save settings itself.
     */
    private void resetAuthState() {
        loggedIn = false;
        lastLoginTime = 0;
        AppSettings.getInstance().registered = false;
        RecordingManager.getInstance().session.reset();
        AnalyticsManager.getInstance().resetUploadInfo();
    }

    private String getServerUrl() {
        AppSettings settings = AppSettings.getInstance();
        // A configured server URL wins; otherwise the staging flag picks one of two built-in base
        // URLs.
        if (!TextUtils.isEmpty(settings.serverUrl)) {
            return settings.serverUrl;
        }
        return settings.stagingEnvironment ? "https://api.staging.example/vendor" : "https://api.production.example/vendor";
    }

    /**
     * The environment can be set again; switching it drops the account's session.
     */
    public boolean setEnvironmentMode(ENVIRONMENTMODE mode) {
        AppSettings settings = AppSettings.getInstance();
        boolean staging = mode == ENVIRONMENTMODE.eStaging;
        // Only a real change of environment resets the login; setting the current mode again keeps
        // it. The method returns true in every case.
        if (staging != settings.stagingEnvironment) {
            resetAuthState();
            settings.stagingEnvironment = staging;
            settings.saveAllSettings(false);
        }
        return true;
    }

    private static String encode(String value) {
        try {
            // Form-encodes the value, with null treated as "". For example, "a b&c" becomes
            // "a+b%26c". Every Java platform must support UTF-8.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Sends an SDK server request described by the intent's "Request type" (4 login, 5 new video
     * session, 18 delete a clip) as a POST with the values in its form body. Returns the request
     * id, or -1 when it can't be sent.
     */
    public int sendRequest(Intent request) {
        // Returns -1 without a network, or without the MainApp instance that queues the request.
        if (request == null || !isNetworkConnected() || MainApp.instance == null) {
            return -1;
        }
        // A missing extra reads as 0, which reaches the default branch and returns -1.
        byte type = request.getByteExtra("Request type", (byte) 0);
        AppSettings settings = AppSettings.getInstance();
        String url;
        String body;
        switch (type) {
            case REQUEST_LOGIN:
                url = getServerUrl() + "/login";
                body = "username=" + encode(settings.username) + "&password=" + encode(settings.password)
                        + "&device_id=" + encode(getDeviceID());
                break;
            case REQUEST_SESSION:
                url = getServerUrl() + "/session";
                body = "username=" + encode(settings.username) + "&device_id=" + encode(getDeviceID());
                break;
            case REQUEST_DELETE_CLIP:
                url = getServerUrl() + "/delete";
                // The clip's video token travels as the session_id field.
                body = "username=" + encode(settings.username) + "&session_id=" + encode(request.getStringExtra("session_id"));
                break;
            default:
                Log.w(TAG, "sendRequest() - unknown request type " + type);
                return -1;
        }
        // the values go in the body of a POST (the transport posts over https only), out of the URL
        return MainApp.instance.enqueueRequest(type, url, body, this, request);
    }

    /**
     * The SDK server answers with a JSON object whose "error" is 0 on success.
     */
    @Override
    public void onResponseCompleted(int requestType, int requestId, Request request) {
        // errorCode stays -1 for a failed request, a result that is not a String, a reply that
        // does not parse, or a reply with no readable "error". Every request type below treats -1
        // as a failure.
        JsonObject reply = null;
        int errorCode = -1;
        if (request.success && request.result instanceof String) {
            reply = new JsonDocument((String) request.result).getRoot();
            if (reply != null) {
                try {
                    errorCode = reply.getInt("error");
                } catch (Exception e) {
                    Log.w(TAG, "onResponseCompleted() - reply without error code: " + request.result);
                }
            }
        }
        switch (requestType) {
            case REQUEST_LOGIN:
                // A login reply whose id is not the pending one, such as one sent before an
                // account switch, is ignored and leaves the pending id alone.
                if (requestId != loginRequestId) {
                    break;
                }
                // Cleared on both outcomes, so the next doLogin can send again.
                loginRequestId = -1;
                if (errorCode == 0) {
                    loggedIn = true;
                    lastLoginTime = System.currentTimeMillis();
                    AppSettings.getInstance().registered = true;
                    AppSettings.getInstance().saveAllSettings(false);
                    postResponse(DO_LOGIN_REQUEST, RESPONSE_OK, null);
                    // Uploads resume only after a successful login.
                    AnalyticsManager.getInstance().resumeUploads();
                } else {
                    // 802 and 820 also drop the saved registration; other errors, -1 included,
                    // only report the failure.
                    if (errorCode == 802 || errorCode == 820) {
                        resetAuthState();
                    }
                    postResponse(DO_LOGIN_REQUEST, ERROR_LOGIN_FAILED, null);
                }
                break;
            case REQUEST_SESSION:
                // The old session id is cleared before the reply is read, so a failed request
                // leaves none behind.
                AnalyticsManager.getInstance().resetSessionId();
                if (errorCode == 0) {
                    AnalyticsManager analytics = AnalyticsManager.getInstance();
                    // The six values are written under the lock so readers see them as one set.
                    // They land in fields named differently from the reply's names (server_ip in
                    // sessionTag, server_port in sessionUser, and so on), and missing values
                    // become "".
                    synchronized (analytics.sessionDataLock) {
                        analytics.sessionKey = optString(reply, "session_id");
                        analytics.sessionTag = optString(reply, "server_ip");
                        analytics.sessionUser = optString(reply, "server_port");
                        analytics.sessionDevice = optString(reply, "sid_hash");
                        analytics.sessionCamera = optString(reply, "base");
                        analytics.sessionGroup = optString(reply, "live_base");
                    }
                    analytics.commitSessionData();
                } else if (errorCode == 802 || errorCode == 820) {
                    resetAuthState();
                    // After the reset, the host hears 804 through onGlobalSetup.
                    postResponse(GLOBAL_SETUP, 804, null);
                } else {
                    // Any other failure, -1 included, schedules a new session check instead of a
                    // reset.
                    AnalyticsManager.getInstance().scheduleSessionCheck();
                }
                break;
            case REQUEST_DELETE_CLIP: {
                // The host gets back the clip data it passed in, along with the error code as
                // text: "0" with 131, or, for instance, "-1" with 130 when the request failed.
                Intent result = new Intent();
                String clipData = request.intent != null ? request.intent.getStringExtra("DELETE_CLIP_EXTRA_DATA") : null;
                result.putExtra("DELETE_CLIP_EXTRA_DATA", clipData);
                result.putExtra("DELETE_CLIP_EXTRA_DATA_ERROR_CODE", String.valueOf(errorCode));
                postResponse(CLIP_DETAILS, errorCode == 0 ? 131 : 130, result);
                break;
            }
            default:
                break;
        }
    }

    private static String optString(JsonObject reply, String name) {
        // Gives "" for a null reply, a missing field or a JSON null; any other value goes through
        // toString, so the number 8080 becomes "8080".
        Object value = reply != null ? reply.opt(name) : null;
        return value == null || value == JsonObject.NULL ? "" : value.toString();
    }

    public boolean isNextSessionDataEmpty() {
        return RecordingManager.getInstance().session.isSessionMissing();
    }

    /**
     * Deletes an uploaded clip on the server; clipData is the clip's message data, its third
     * field the video token. The result comes as clip details 131 (deleted) or 130 (failed).
     */
    public void deleteUploadedClip(String clipData) {
        String videoToken = MediaClip.parseClipId(clipData);
        // When no video token can be read, no request is sent, and the host gets 130 with a
        // message in place of an error code.
        if (TextUtils.isEmpty(videoToken)) {
            Intent result = new Intent();
            result.putExtra("DELETE_CLIP_EXTRA_DATA", clipData);
            result.putExtra("DELETE_CLIP_EXTRA_DATA_ERROR_CODE", "Video Token is Empty!");
            postResponse(CLIP_DETAILS, 130, result);
            return;
        }
        Intent request = new Intent();
        request.putExtra("Request type", REQUEST_DELETE_CLIP);
        request.putExtra("session_id", videoToken);
        request.putExtra("DELETE_CLIP_EXTRA_DATA", clipData);
        // When the request can't be sent, only network error 102 goes out, and no clip details
        // response follows for this clip.
        if (sendRequest(request) == -1) {
            postResponse(GLOBAL_SETUP, ERROR_NETWORK_NOT_AVAILABLE, null);
        }
    }

    public static void updateCountryAndCarrierInfo(String country, String carrier) {
        AppSettings settings = AppSettings.getInstance();
        // Starts from Utils' operator-change check. Names are compared without case and stored in
        // lower case, so "US" after "us" counts as no change. Settings are saved once, and only if
        // something changed.
        boolean changed = Utils.isOperatorChanged();
        if (!TextUtils.isEmpty(country) && !country.equalsIgnoreCase(settings.regionCode)) {
            settings.regionCode = country.toLowerCase();
            changed = true;
        }
        if (!TextUtils.isEmpty(carrier) && !carrier.equalsIgnoreCase(settings.operatorName)) {
            settings.operatorName = carrier.toLowerCase();
            changed = true;
        }
        if (changed) {
            settings.saveAllSettings(false);
        }
    }

    public boolean isNetworkConnected() {
        // False until MainApp has an instance.
        return MainApp.instance != null && MainApp.instance.isNetworkConnected();
    }

    // ---- the upload service ----

    private void startSocketService(byte requestType, boolean foreground) {
        Intent intent = new Intent(context, SocketManagerService.class);
        // The "Request type" extra tells the service what to do; foreground mode is asked for by a
        // separate extra.
        intent.putExtra("Request type", requestType);
        if (foreground) {
            intent.putExtra("foreground", true);
            // From API 26, a channel must exist for the foreground notification. The platform
            // allows the same channel to be created again on each call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(new NotificationChannel(notificationChannelId, notificationTitle,
                        NotificationManager.IMPORTANCE_LOW));
            }
        }
        try {
            // A foreground start obliges the service to call startForeground soon, under the
            // platform's rules.
            if (foreground) {
                ContextCompat.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "startSocketService() - ", e);
            return;
        }
        // The service is bound only once, and later starts reuse the connection. socketService
        // fills in later, so the getters below return 0 or false until the service connects.
        if (socketConnection == null) {
            socketConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    // Only the service's local binder is accepted; any other binder leaves
                    // socketService unset.
                    if (binder instanceof SocketManagerService.LocalBinder) {
                        socketService = ((SocketManagerService.LocalBinder) binder).getService();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    socketService = null;
                }
            };
            context.bindService(new Intent(context, SocketManagerService.class), socketConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void openUploadSocket(byte uploadMethod) {
        startSocketService(uploadMethod, false);
    }

    /** The network changed under a running upload: the upload goes on over the new one. */
    public void resumeUpload() {
        startSocketService((byte) 32, false);
    }

    public void stopSocketManagerService() {
        // Unbinds first, then stops. An unbind the platform doesn't know throws
        // IllegalArgumentException, which is caught, and clearing both fields makes the next start
        // bind afresh.
        if (socketConnection != null) {
            try {
                context.unbindService(socketConnection);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "stopSocketManagerService() - not bound");
            }
            socketConnection = null;
            socketService = null;
        }
        // Called even when nothing was bound; the platform returns false and does nothing when the
        // service is not running.
        context.stopService(new Intent(context, SocketManagerService.class));
    }

    /** The app is visible again: a running upload service leaves its foreground mode. */
    public void startServices() {
        // Acts only when this process started the service; otherwise there is nothing to switch.
        if (socketConnection != null) {
            startSocketService((byte) 30, false);
        }
    }

    /**
     * The app went to the background: a pending upload goes on in the foreground service with its
     * notification, otherwise the service stops.
     */
    public void stopServices() {
        // A non-empty queue keeps the service running in the foreground with its notification; an
        // empty queue stops the service.
        if (AnalyticsManager.getInstance().getQueueSize() > 0) {
            startSocketService((byte) 31, true);
        } else {
            stopSocketManagerService();
        }
    }

    public static void setAppVisibility(boolean visible) {
        if (visible) {
            getInstance().startServices();
        } else {
            getInstance().stopServices();
        }
    }

    /** Interrupted in the background: the service leaves foreground mode until the network is back. */
    public void onUploadInterrupted() {
        if (socketConnection != null) {
            startSocketService((byte) 30, false);
        }
    }

    public void onUploadQueueEmpty() {
        stopSocketManagerService();
    }

    public void onUploadQueueChanged() {
        // Uses type 31, as stopServices does, but without foreground mode, so no notification
        // channel is made.
        startSocketService((byte) 31, false);
    }

    public long getUploadedBytes(String uid) {
        SocketManagerService service = socketService;
        // 0 until the bound service has connected.
        return service != null ? service.getBytesSent(uid) : 0;
    }

    public boolean isUploading(String uid) {
        SocketManagerService service = socketService;
        return service != null && service.isCurrentClipActive(uid);
    }

    public boolean hasPendingClip(String uid) {
        return AnalyticsManager.getInstance().isInQueue(uid);
    }

    public long getPendingClipSize(String uid) {
        // 0 when the uid is not in the queue.
        ResponseObject_ClipDetails details = AnalyticsManager.getInstance().getClipDetails(uid);
        return details != null ? details.mTotalByteSize : 0;
    }

    /** While an upload runs, its progress is reported every second. */
    public void setUploadSessionActive(boolean active) {
        // Removing the pending tick first keeps at most one in the queue, so calling with true
        // twice does not double the rate. The first tick comes after one second.
        mainHandler.removeCallbacks(uploadProgressTask);
        uploadProgressActive = active;
        if (active) {
            mainHandler.postDelayed(uploadProgressTask, 1000);
        }
    }

    public void onUploadProgress(String uid, int queueSize, int percent) {
        ResponseObject_UploadStatus status = new ResponseObject_UploadStatus();
        status.mUID = uid;
        status.mNumberOfStoredClips = queueSize;
        status.mCurrClipPercentUploaded = percent;
        // Reaches the host as clip details 112, with the uid, the queue length and the percent.
        postResponse(CLIP_DETAILS, 112, status);
    }

    // ---- clip details for the host ----

    public void notifyClipDetails(ResponseObject_ClipDetails details) {
        postResponse(CLIP_DETAILS, 0, details);
    }

    /** A clip's status (127 upload started, 128, 129, 117 duration limit, ...), with its uid. */
    public void notifyClipStatus(int status, String uid) {
        postResponse(CLIP_DETAILS, status, uid);
    }

    public void notifyClipUpdate(MediaClip clip, int eventCode) {
        postResponse(CLIP_DETAILS, eventCode, clip.toClipDetails());
    }

    /** A clip left the upload queue unsent: 118 when it had no data, 107 otherwise. */
    public void onClipRemoved(MediaClip clip) {
        // For example, a queued clip with no data reaches the host as 118, and one with data as
        // 107.
        postResponse(CLIP_DETAILS, clip.isClipDataEmpty() ? 118 : 107, clip.toClipDetails());
    }

    /** The clip folder could not be made or erased. */
    public void notifyFolder(String folder) {
        // The storage error 101 goes out only when storage is not ready; the issue report is sent
        // in both cases.
        if (!Utils.isExternalStorageReady()) {
            postResponse(GLOBAL_SETUP, ERROR_EXTERNAL_MEMORY_UNMOUNTED, null);
        }
        reportIssue("clip folder failure", "folder: " + folder, false);
    }

    public ResponseObject_ClipDetails getClipDetailsByUID(String uid) {
        return AnalyticsManager.getInstance().getClipDetails(uid);
    }

    // ---- recording ----

    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate()");
    }

    public void onStart() {
        Log.v(TAG, "onStart()");
    }

    public void onResume() {
        if (preview != null) {
            // Restarts the preview in the current quality mode, doing nothing before getPreview
            // has made one.
            preview.startPreview(AppSettings.getInstance().getCurrentVideoQualityMode().name);
        }
    }

    /** Leaving the screen ends a recording and closes the camera. */
    public void onPause() {
        // With nothing recording, stopRecording only sets the stopped state and returns false, so
        // pausing then just releases the camera.
        stopRecording();
        if (preview != null) {
            preview.releaseCamera();
        }
    }

    public void onStop() {
        Log.v(TAG, "onStop()");
    }

    public void onDestroy() {
        if (preview != null) {
            // Dropping both objects makes the next getPreview build a new controller and a new
            // preview.
            preview.destroy();
            preview = null;
        }
        cameraController = null;
    }

    /**
     * The camera preview view; made on the first call, the same view afterwards.
     */
    public synchronized View getPreview(Context viewContext) {
        // The first call's viewContext builds the preview. Later calls ignore their context while
        // the preview exists, and the controller keeps only the application context.
        if (preview == null) {
            if (cameraController == null) {
                cameraController = new CameraController(viewContext.getApplicationContext());
                cameraController.setPreviewListener(this);
            }
            preview = CameraPreview.createPreview(viewContext, cameraController, this);
            // The camera list is loaded after the preview is created, with this object already set
            // as the listener.
            cameraController.loadCameraList();
        }
        return preview.getPreviewView();
    }

    /**
     * Applies a camera filter by its color effect name (Normal, Mono, Negative, Solarize, Sepia,
     * Posterize, Whiteboard, Blackboard, Aqua).
     */
    public void setFilter(String filter) {
        // The index in this list is the effect code given to the controller, so "Sepia" gives 4.
        // An unknown name or null gives -1 and changes nothing, as does any call before
        // getPreview.
        String[] effects = {"normal", "mono", "negative", "solarize", "sepia", "posterize", "whiteboard", "blackboard", "aqua"};
        int effect = java.util.Arrays.asList(effects).indexOf(filter == null ? "" : filter.toLowerCase());
        if (cameraController != null && effect >= 0) {
            cameraController.setColorEffect(effect);
        }
    }

    public void setCreateLocalThumbnail(boolean create) {
        AppSettings.getInstance().frameFreezeEnabled = create;
    }

    public int getRecorderState() {
        return recorderState.get();
    }

    public ResponseObject_ClipDetails getRecordSessionDetails() {
        MediaClip clip = RecordingManager.getInstance().currentClip;
        return clip != null ? clip.toClipDetails() : null;
    }

    /**
     * Starts recording a new clip of this type through the preview that getPreview made: the clip
     * becomes RecordingManager's current clip, its encoders and capture start, and it goes first
     * into the upload queue, so it uploads while it is recorded. The host gets onGlobalSetup(100,
     * uid) once the clip exists and clip details 113 once capture runs; stopRecording ends it.
     * Returns the clip's uid, or null when no clip can start.
     */
    public synchronized String startRecording(SessionType type) {
        // Captures from the preview's camera and audio.
        return startRecording(type, true);
    }

    /**
     * As startRecording(type); without capture the clip's packets come from elsewhere (the watch's
     * recording, which HandheldChannel writes into RecordingManager's current clip) and no preview
     * is needed.
     */
    public synchronized String startRecording(SessionType type, boolean capture) {
        RecordingManager recording = RecordingManager.getInstance();
        // && binds tighter than ||, so the preview is required only when capturing. A null type,
        // or a current clip, refuses in both modes.
        if (type == null || capture && preview == null || recording.currentClip != null) {
            Log.w(TAG, "startRecording() - no preview, or a clip is being recorded already");
            return null;
        }
        if (!Utils.isExternalStorageReady()) {
            postResponse(GLOBAL_SETUP, ERROR_EXTERNAL_MEMORY_UNMOUNTED, null);
            return null;
        }
        MediaClip clip = recording.startNewClip(type, SessionSubType.UNKNOWN, 0, true, EFlixRecordingDTKFMode.DTKF_MODE_OFF);
        if (clip == null) {
            return null;
        }
        // The clip becomes current before capture, so stopRecording can find and close it if
        // capture fails.
        recording.currentClip = clip;
        recording.restartAutoStop();
        // The host learns the uid before capture starts, so a failed start sends 100 and then 114
        // from stopRecording.
        postResponse(GLOBAL_SETUP, 100, clip.getUid());
        try {
            // When capturing, an audio grabber that can't be prepared counts as a capture failure.
            if (capture && !preview.prepareAudioGrabber(false)) {
                throw new Exception("no audio capture");
            }
            if (capture) {
                preview.startRecording(false, EFlixRecordingDTKFMode.DTKF_MODE_OFF);
                preview.onSessionChanged(type);
                preview.startCapture(type);
            }
            // capture runs: the clip counts as being recorded from now on (the upload queue takes
            // it from here, not from storage)
            recording.markActive(clip);
        } catch (Exception e) {
            // Any exception is reported as an issue and the clip is stopped, which posts 114; the
            // caller then gets null, and the clip never enters the upload queue.
            Log.e(TAG, "startRecording() - capture failed", e);
            reportIssue("startRecording failed", Log.getStackTraceString(e), false);
            stopRecording();
            return null;
        }
        // Enqueued only after capture runs and the clip is marked active.
        AnalyticsManager.getInstance().enqueueClip(clip, UploadOrder.NOW);
        postResponse(CLIP_DETAILS, 113, clip.toClipDetails());
        return clip.getUid();
    }

    /**
     * Stops the clip being recorded; its details come as clip details 114. False when nothing is
     * recording.
     */
    public boolean stopRecording() {
        if (RecordingManager.getInstance().currentClip == null) {
            // With nothing recording, the state is forced to stopped all the same.
            recorderState.set(STATE_STOPPED_BROADCASTING);
            return false;
        }
        // A sync stop already under way keeps 206 until the stop is done, rather than being
        // replaced by 204.
        if (recorderState.get() != STATE_SYNC_STOPPING_BROADCASTING) {
            recorderState.set(STATE_STOPPING_BROADCAST);
        }
        if (preview != null) {
            try {
                // Capture errors are only logged, so the clip is closed below in any case.
                preview.stopCapture(254);
            } catch (Exception e) {
                Log.e(TAG, "stopRecording() - ", e);
            }
        }
        // The state returns to 205, and 114 goes out with whatever details stopRecordCurrentClip
        // returns.
        ResponseObject_ClipDetails details = RecordingManager.getInstance().stopRecordCurrentClip((byte) 0);
        recorderState.set(STATE_STOPPED_BROADCASTING);
        postResponse(CLIP_DETAILS, 114, details);
        return true;
    }

    /** A stop was asked for while a recording was being prepared: the prepared clip is dropped. */
    public void clearPreparedVideoRecording() {
        stopRecording();
    }

    /** The clip writer ended the clip (limit reached or write failure). */
    public void onClipFinished(final String uid) {
        // Posted to the main thread. The check there means a finish for a clip already stopped, or
        // replaced by a newer one, does nothing.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MediaClip clip = RecordingManager.getInstance().currentClip;
                if (clip != null && clip.getUid().equals(uid)) {
                    stopRecording();
                }
            }
        });
    }

    /** A clip handed over by the watch link is done: recording it ends. */
    public void releaseMediaClip(MediaClip clip) {
        // The current clip is stopped in full; any other clip only has its native clip finished,
        // when it has one.
        if (clip == RecordingManager.getInstance().currentClip) {
            stopRecording();
        } else if (clip.nativeClip != null) {
            clip.nativeClip.finish();
        }
    }

    @Override
    public void onPreviewNotificationReceived(int requestType, int errorCode) {
        // The preview's request type becomes the response type, so a type postResponse doesn't
        // know is only logged.
        postResponse(requestType, errorCode, null);
    }

    @Override
    public void onPictureTakenNotificationReceived(byte[] data, int width, int height) {
        MediaClip clip = RecordingManager.getInstance().currentClip;
        // A picture is added only to a current clip of type PICTURES; otherwise it is dropped.
        if (clip != null && data != null && clip.getSessionType() == SessionType.PICTURES) {
            RecordingManager.getInstance().addPictureBinaryRTPPacket(clip, data);
        }
    }

    @Override
    public void onFreezeFrameReceived(byte[] data, int width, int height) {
        MediaClip clip = RecordingManager.getInstance().currentClip;
        // Without a current clip, the frame carries a null uid. A frame with data goes out as 132;
        // a null frame goes out as 133 with size 0.
        ResponseObject_ClipFreezedFrame frame = new ResponseObject_ClipFreezedFrame();
        frame.mUid = clip != null ? clip.getUid() : null;
        frame.mVideoWidth = width;
        frame.mVideoHeight = height;
        frame.mFreezedFrameBuff = data;
        frame.mFreezedFrameBuffSize = data != null ? data.length : 0;
        postResponse(CLIP_DETAILS, data != null ? 132 : 133, frame);
    }

    @Override
    public void onRecorderStalled() {
        // The host hears 105 first, and the stop is then posted to the main thread.
        postResponse(CAMERA_SETUP, ERROR_FAILED_TO_RECEIVE_ENCODED_FRAMES, "Video was stopped prematurely!");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stopRecording();
            }
        });
    }

    @Override
    public void onVideoTimeout() {
        // A video timeout is handled exactly as a stall.
        onRecorderStalled();
    }

    @Override
    public void onFocusRequest(int x, int y) {
        Log.v(TAG, "focus requested at " + x + "," + y);
    }

    @Override
    public void onFocusResult(boolean success) {
        Log.v(TAG, "focus " + (success ? "done" : "failed"));
    }

    @Override
    public void onZoomStarted() {
        Log.v(TAG, "zoom started");
    }

    @Override
    public void onZoomInProgress(double angle, float minZoom, float maxZoom, float currentZoom) {
        Log.v(TAG, "zoom " + currentZoom + " of " + maxZoom);
    }

    @Override
    public void onZoomEnded() {
        Log.v(TAG, "zoom ended");
    }

    // ---- players ----

    public void addPlayerToMap(String token, MFAPlayer player) {
        synchronized (players) {
            // Replaces any player already under the token, so the last player given that token
            // through setMsgToken is the one kept.
            players.put(token, player);
        }
    }

    public void removePlayerFromMap(String token, MFAPlayer player) {
        synchronized (players) {
            // Removes the entry only if it is this player, so an older player with the same token
            // can't remove a newer one.
            if (token != null && players.get(token) == player) {
                players.remove(token);
            }
        }
    }

    private static boolean isActive(MFAPlayer player) {
        // Only states 0 and 4, the two MFAPlayer.stop skips, count as inactive; every other state
        // counts, paused included.
        int state = player.getPlayerState();
        return state != 0 && state != 4;
    }

    public boolean isPlayerActive(String token) {
        synchronized (players) {
            MFAPlayer player = token != null ? players.get(token) : null;
            return player != null && isActive(player);
        }
    }

    public boolean isAnyPlayerActive() {
        // The map lock is held while each player's state is read.
        synchronized (players) {
            for (MFAPlayer player : players.values()) {
                if (isActive(player)) {
                    return true;
                }
            }
            return false;
        }
    }

    // ---- export ----

    /**
     * Writes the cached clip of a message as an MP4 file through the platform's encoders and muxer:
     * the clip's PCM becomes an AAC track and, unless it is a voice message, its NV21 frames an
     * H.264 track. False when the clip is not cached, holds nothing to write, or the platform has
     * no encoder for it.
     */
    public boolean convertFVM2MP4(String msgToken, String folder, String fileName, boolean voiceMessage) {
        // The same cache path that MFAPlayer.setMsgToken works out from the token.
        String clipFolder = Utils.getFolderName(msgToken);
        if (TextUtils.isEmpty(clipFolder) || !Utils.isExternalStorageReady()) {
            return false;
        }
        File clip = new File(AppSettings.storagePath + clipFolder + "/" + clipFolder + ".fvm");
        if (!clip.isFile()) {
            return false;
        }
        List<byte[]> frames = new ArrayList<byte[]>();
        List<Long> frameTimes = new ArrayList<Long>();
        List<byte[]> pcm = new ArrayList<byte[]>();
        List<Long> pcmTimes = new ArrayList<Long>();
        int width = 0;
        int height = 0;
        int sampleRate = 0;
        int channels = 1;
        InputStream in = null;
        try {
            in = new FileInputStream(clip);
            // Each record is an 8-byte header ('$', a type byte, a 6-byte big-endian size)
            // followed by that many packet bytes. For example, '$', 1, then 00 00 00 00 05 A0
            // gives a type 1 packet of 1440 bytes.
            byte[] header = new byte[8];
            while (readFully(in, header)) {
                long size = 0;
                // Six bytes can't make the long negative, but a size over Integer.MAX_VALUE, or a
                // header without '$', ends the read and keeps what came before.
                for (int i = 2; i < 8; i++) {
                    size = (size << 8) | (header[i] & 0xFF);
                }
                if (header[0] != '$' || size < 0 || size > Integer.MAX_VALUE) {
                    break;
                }
                byte[] packet = new byte[(int) size];
                // A truncated last packet ends the read without an error, and the earlier packets
                // are kept.
                if (!readFully(in, packet)) {
                    break;
                }
                int type = header[1] & 0xFF;
                // the AV config: 34, width, height, rotation, sample rate, channels
                if (type == 0xFF && packet.length >= 12 && packet[0] == 34) {
                    // Width and height are 16-bit big-endian at bytes 1-2 and 3-4, the sample rate
                    // is 32-bit at 7-10, and the channel count is byte 11 with a minimum of 1. For
                    // example, bytes 05 00 give a width of 1280.
                    width = ((packet[1] & 0xFF) << 8) | (packet[2] & 0xFF);
                    height = ((packet[3] & 0xFF) << 8) | (packet[4] & 0xFF);
                    sampleRate = (int) readUInt32(packet, 7);
                    channels = Math.max(1, packet[11] & 0xFF);
                    // A later config packet replaces the values for the packets after it.
                    continue;
                }
                // media packets: 12 header bytes (timestamp in ms at 4), then PCM (0) or an NV21 frame (1)
                if (packet.length <= 12 || (type != 0 && type != 1)) {
                    continue;
                }
                // The payload is copied past the 12-byte header, and its time is read as unsigned
                // 32-bit milliseconds from bytes 4-7.
                byte[] data = java.util.Arrays.copyOfRange(packet, 12, packet.length);
                if (type == 0) {
                    pcm.add(data);
                    pcmTimes.add(readUInt32(packet, 4));
                } else if (!voiceMessage && width > 0 && height > 0 && data.length == width * height * 3 / 2) {
                    // NV21 (V before U) to the semi-planar U-then-V order of the encoder's input
                    for (int i = width * height; i + 1 < data.length; i += 2) {
                        // The chroma plane starts after the width*height luma bytes, and each byte
                        // pair is swapped in place. For example, in a 4x2 frame of 12 bytes, the
                        // pairs at 8-9 and 10-11 are swapped. A frame of the wrong size, or one
                        // before any config, is skipped.
                        byte v = data[i];
                        data[i] = data[i + 1];
                        data[i + 1] = v;
                    }
                    frames.add(data);
                    frameTimes.add(readUInt32(packet, 4));
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "convertFVM2MP4() - can't read " + clip, e);
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        // A voice message needs PCM and a known sample rate; otherwise at least one frame is
        // needed. Frames with no usable audio give a video-only file.
        if (voiceMessage ? pcm.isEmpty() || sampleRate <= 0 : frames.isEmpty()) {
            Log.w(TAG, "convertFVM2MP4() - nothing to write in " + clip + (voiceMessage ? " (voice message)" : ""));
            return false;
        }
        MediaMuxer muxer = null;
        try {
            List<List<Object[]>> tracks = new ArrayList<List<Object[]>>();
            List<MediaFormat> formats = new ArrayList<MediaFormat>();
            if (!frames.isEmpty()) {
                // The input matches the swapped semi-planar frames. Bitrate and frame rate come
                // from the current quality mode, not from the clip, with a key frame every second
                // and room for one whole frame per input.
                MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                video.setInteger(MediaFormat.KEY_COLOR_FORMAT, android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                video.setInteger(MediaFormat.KEY_BIT_RATE, AppSettings.getInstance().getCurrentVideoQualityMode().bitrate);
                video.setInteger(MediaFormat.KEY_FRAME_RATE, AppSettings.getInstance().getCurrentVideoQualityMode().fps);
                video.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                video.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height * 3 / 2);
                tracks.add(encode(video, frames, frameTimes, formats));
            }
            if (!pcm.isEmpty() && sampleRate > 0) {
                // An AAC-LC track at 64 kbit/s, with the rate and channel count taken from the
                // clip's config.
                MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
                audio.setInteger(MediaFormat.KEY_AAC_PROFILE, android.media.MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                audio.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
                audio.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
                tracks.add(encode(audio, pcm, pcmTimes, formats));
            }
            // Created only after every track is encoded, so a missing encoder ends the method
            // before any output file is opened.
            muxer = new MediaMuxer(new File(folder, fileName).getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int[] trackIds = new int[tracks.size()];
            for (int t = 0; t < tracks.size(); t++) {
                // Track t takes formats.get(t), because encode appends one format per call, in the
                // order the tracks were added.
                trackIds[t] = muxer.addTrack(formats.get(t));
            }
            muxer.start();
            // the tracks' samples interleaved in time order
            int[] next = new int[tracks.size()];
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                // Takes the track whose next sample has the smallest time, with ties going to the
                // lower index (video first). Video at 0 and 33000 us with audio at 0 and 21333 us
                // gives video 0, audio 0, audio 21333, video 33000.
                int pick = -1;
                for (int t = 0; t < tracks.size(); t++) {
                    if (next[t] < tracks.get(t).size() && (pick < 0
                            || (Long) tracks.get(t).get(next[t])[1] < (Long) tracks.get(pick).get(next[pick])[1])) {
                        pick = t;
                    }
                }
                // Every track is used up.
                if (pick < 0) {
                    break;
                }
                Object[] sample = tracks.get(pick).get(next[pick]++);
                byte[] data = (byte[]) sample[0];
                // The whole array is one sample, with its time in microseconds and the encoder's
                // flags, so key frames stay marked.
                info.set(0, data.length, (Long) sample[1], (Integer) sample[2]);
                muxer.writeSampleData(trackIds[pick], ByteBuffer.wrap(data), info);
            }
            muxer.stop();
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "convertFVM2MP4() - can't write " + fileName, e);
            return false;
        } finally {
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    /**
     * Runs the raw samples (each with its time in ms) through the platform's encoder for the
     * format; returns the encoded samples as {data, time in us, flags} and adds the encoder's
     * output format to formats.
     */
    private static List<Object[]> encode(MediaFormat format, List<byte[]> samples, List<Long> timesMs,
                                         List<MediaFormat> formats) throws IOException {
        // The MIME type picks the encoder. When none exists this throws IOException, and
        // convertFVM2MP4 then returns false.
        MediaCodec codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
        List<Object[]> encoded = new ArrayList<Object[]>();
        MediaFormat outputFormat = null;
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int queued = 0;
            boolean inputDone = false;
            while (true) {
                if (!inputDone) {
                    // Input and output are both polled in one loop with 10 ms waits, so the
                    // encoder never blocks waiting for a side that isn't served.
                    int index = codec.dequeueInputBuffer(10000);
                    if (index >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(index);
                        buffer.clear();
                        if (queued < samples.size()) {
                            byte[] sample = samples.get(queued);
                            buffer.put(sample);
                            // Milliseconds become microseconds; 40 ms becomes 40000 us.
                            codec.queueInputBuffer(index, 0, sample.length, timesMs.get(queued) * 1000, 0);
                            queued++;
                        } else {
                            // After the last sample, an empty buffer carries the end-of-stream
                            // flag with the last sample's time. This relies on samples being
                            // non-empty.
                            codec.queueInputBuffer(index, 0, 0, timesMs.get(samples.size() - 1) * 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        }
                    }
                }
                int index = codec.dequeueOutputBuffer(info, 10000);
                // The changed output format holds the codec setup data the muxer needs, which is
                // why codec-config buffers are skipped below.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    outputFormat = codec.getOutputFormat();
                } else if (index >= 0) {
                    if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        ByteBuffer buffer = codec.getOutputBuffer(index);
                        byte[] data = new byte[info.size];
                        buffer.position(info.offset);
                        buffer.get(data);
                        // The end-of-stream flag is removed from the stored flags, so the muxer
                        // gets only the sample flags.
                        encoded.add(new Object[]{data, info.presentationTimeUs,
                                info.flags & ~MediaCodec.BUFFER_FLAG_END_OF_STREAM});
                    }
                    codec.releaseOutputBuffer(index, false);
                    // The loop ends only when the encoder returns the buffer marked end of stream.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
            codec.stop();
        } finally {
            codec.release();
        }
        // Falls back to the input format when no format change was seen.
        formats.add(outputFormat != null ? outputFormat : format);
        return encoded;
    }

    private static long readUInt32(byte[] data, int at) {
        // Big-endian and unsigned: the first byte is widened to long, so FF 00 00 00 gives
        // 4278190080, not a negative number.
        return ((data[at] & 0xFFL) << 24) | ((data[at + 1] & 0xFF) << 16) | ((data[at + 2] & 0xFF) << 8) | (data[at + 3] & 0xFF);
    }

    private static boolean readFully(InputStream in, byte[] buffer) throws IOException {
        int read = 0;
        while (read < buffer.length) {
            // read may return fewer bytes than asked, so it loops. End of stream before the buffer
            // is full returns false, so 3 header bytes left out of 8 ends the clip's read.
            int n = in.read(buffer, read, buffer.length - read);
            if (n < 0) {
                return false;
            }
            read += n;
        }
        return true;
    }
}
