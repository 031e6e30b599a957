package renlario.client.protocol;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.ArrayMap;
import androidx.core.app.NotificationCompat;

import com.SolsaTia.SolsaTiaTXDM;

import renlario.client.RenlarioSDK;
import renlario.client.MainApp;
import renlario.client.application.AnalyticsManager;
import renlario.client.application.AppSettings;
import renlario.client.application.MediaClip;
import renlario.client.application.RecordingManager;
import renlario.client.application.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SocketManagerService extends Service implements SolsaTiaTXDM.TXDMListener {

    private static final String TAG = "SocketManagerService";
    public static boolean pendingForegroundStop=false;
    public static boolean foregroundPendingActivation=false;
    private VideoServerChecker checkerThread = null;
    public boolean inForeground= false;
    private Handler handler;
    private HandlerThread handlerThread;
    private SolsaTiaTXDM txdm = null;
    private MediaClip currentClip = null;
    private String recordingPath = "";
    private byte requestType = 20;
    private final IBinder binder = new LocalBinder();
    private boolean useAlternateHost = false;
    private int retryDelayFactor = 1; // used to exponentially increase retry delay upon connection failures for the current session
    private final Runnable retryUploadTask = new Runnable() {
        @Override
        public void run() {
            Log.v(TAG, "RETRY_UPLOAD_TASK() Session UID = " + (currentClip == null ? "null" : currentClip.getUid()));

            boolean isTxResume = false;
            if (requestType == 27 || requestType == 28) {
                isTxResume = true;

            }

            createAndStartTXDM2(isTxResume);
        }
    };

    /**
     * @return true if the application currently allows uploads to run
     */
    private boolean isAppForeground() {
        return ((MainApp) getApplication()).isNetworkConnected();
    }

    /**
     * Receives a string that may have a port number (ipv4:port) and extracts and returns it's IPv4 portion only
     *
     * @param strIpWithColon IP string, optionally followed by ":port"
     * @return incoming param only if it was without a port string (no colon) or the IPv4 portion of it, only if there was a colon in it;
     * null if the incoming param was empty
     */
    private String extractIp(String strIpWithColon) {
        String strIp = null;

        if (!TextUtils.isEmpty(strIpWithColon)) {
            if (strIpWithColon.contains(":")) {
                // Extracting the IP only - without ":" and port
                strIp = strIpWithColon.split(":")[0];
            } else {
                strIp = strIpWithColon;
            }
        }

        return strIp;
    }

    /**
     * Called by upload callbacks to determine if we given UID is the current clip being uploaded or
     * a relic. If will send an error to the log if given UID is not the current (indicating a bug
     * in upload management)
     *
     * @param strUid uid reported by the TXDM callback
     * @return true if the given uid belongs to the clip being uploaded now
     */
    private boolean isCurrentUid(String strUid) {
        if (txdm == null) {
            Log.w(TAG, "Got a response from TXDM, yet now mTXDM is null!");
            return false;
        }

        // Rejects empty uids and callbacks for a clip that is no longer current, so late callbacks
        // from an earlier session are ignored.
        if (TextUtils.isEmpty(strUid) || currentClip == null || !strUid.equals(currentClip.getUid())) {
            Log.w(TAG,
                    "Got a response from TXDM, with a mis-matched UID! (strUID=" + strUid
                            + ", mCurrentUploadingClip=" + (currentClip == null ? "null" : currentClip.getUid())
                            + ")");
            return false;
        }

        return true;
    }

    /**
     * Asks the liveliness checker service about the given video server IP.
     *
     * @param ip Video Server IP to check
     * @return the raw response body, "" if it could not be read, or null if the request failed
     */
    private String checkVideoServer(final String ip) {

        String strIp = null;
        String strResponse = "";
        if (TextUtils.isEmpty(ip)) {
            Log.w(TAG, "getVideoServerLivelinessCheckerResponse() - We were trying to validate an Empty IP - WTF ??? ");
            // An empty IP still produces a request, using a fixed placeholder address in the path.
            strIp = "1.1.1.2";
        } else {
            strIp = ip;
        }

        DefaultHttpClient httpClient = new DefaultHttpClient();

        StringBuilder sbCheckIpUrl = new StringBuilder(256);
        // The URL is the base from the device software version, then "/" and the IP, then encoded
        // query values. If encoding fails the query part is left out.
        sbCheckIpUrl.append(AppSettings.getInstance().getDeviceSoftwareVersion()).append("/").append(strIp);
        try {
            sbCheckIpUrl.append("?device_id=")
                    .append(URLEncoder.encode(Build.MODEL, "UTF-8"))
                    .append("&os_type=Android&os_version=")
                    .append(Build.VERSION.SDK_INT)
                    .append("&app_version=")
                    .append(URLEncoder.encode(AppSettings.getInstance().getDeviceInfo(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        final HttpGet httpGet = new HttpGet(sbCheckIpUrl.toString());

        HttpResponse httpResponse;
        try {
            httpResponse = httpClient.execute(httpGet);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "httpClient.execute() ERROR ");
            // A null return means the request itself failed, while "" means the body was missing
            // or could not be read; callers treat both as empty.
            return null;
        }

        HttpEntity httpEntity = (httpResponse != null) ? httpResponse.getEntity() : null;
        if (httpEntity != null) {

            InputStream inputStream = null;
            try {
                inputStream = httpEntity.getContent();
            } catch (Exception e2) {
                e2.printStackTrace();
                Log.e(TAG, "entity.getContent() ERROR");
                return strResponse;
            }

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader breader = new BufferedReader(inputStreamReader);

            String strLines = "";
            String line = "";

            try {
                while ((line = breader.readLine()) != null) {
                    strLines += line;
                }
                // Only a fully read response is returned
                strResponse = strLines;
            } catch (Exception e1) {
                e1.printStackTrace();
                Log.e(TAG, "breader.readLine() ERROR ");
            }

            try {
                breader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                inputStreamReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return strResponse;
    }

    /**
     * Stops and waits ("join") the checker thread if still running
     */
    private void stopCheckerThread() {
        if (checkerThread != null) {
            if (checkerThread.isRunning()) {
                VideoServerChecker.requestStop(checkerThread);

                try {
                    // Wait for thread to finish so we don't spawn several threads. Note that calling
                    // join() to the same thread twice will return immediately.
                    if (checkerThread.isAlive() && (Looper.myLooper() == null || !Looper.myLooper().equals(Looper.getMainLooper()))) {
                        checkerThread.join();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            checkerThread = null;
        }

    }

    public long getBytesSent(String uid) {
        return txdm != null && currentClip != null && currentClip.getUid().equals(uid) ? txdm.getBytesSent() : 0L;
    }

    /**
     * Called by socket manager to notify the socket has been prepared. The implementation will
     * start the upload process on the given socket.
     *
     * @param strUid current uploading session uid to make sure callback was not called late
     */
    @Override
    public void onSocketPrepared(String strUid) {
        if (isCurrentUid(strUid) == false) {
            Log.w(TAG,
                    "OnSocketPrepared - Got response for a non-current clip! (strUID=" + strUid
                            + ", mCurrentUploadingClip=" + (currentClip == null ? "null" : currentClip.getUid())
                            + ")");
            return;
        }

        ArrayMap<String, String> params = AnalyticsManager.getInstance().buildEventParams(currentClip, 302000, "POST");
        params.put("HTTP_METHOD", "POST");

        // Types 22 and 24 report RESUME and every other type reports FIRST_TIME. For types 27 and
        // 28 an extra 302100 request is sent, with RESUME only for 28.
        String httpData = (this.requestType == 22 || this.requestType == 24) ? "RESUME" : "FIRST_TIME";

        params.put("HTTP_DATA", httpData);

        RenlarioSDK.getInstance().reportEvent(params);
        if (currentClip != null) {
            currentClip.saveInfoFile(false);
        }
        AnalyticsManager.getInstance().onUploadStarted(currentClip);

        if (this.requestType == 27 || this.requestType == 28) {

            ArrayMap<String, String> values = AnalyticsManager.getInstance().buildEventParams(currentClip, 302100, null);
            values.put("HTTP_METHOD", "POST");
            int resumeFlag = this.requestType == 28 ? 1 : 0;
            values.put("HTTP_DATA", (resumeFlag == 1 ?
                    "RESUME" :
                    "FIRST_TIME"));
            RenlarioSDK.getInstance().reportEvent(values);
        }
    }

    /**
     * Update the network information on the socket manager, on the handler thread.
     */
    public void refreshNetworkInfo() {
        // Runs directly when already on the handler thread; otherwise it is posted there so txdm
        // is only touched on that thread.
        if (handler.getLooper().equals(Looper.myLooper())) {
            applyNetworkInfo();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    applyNetworkInfo();
                }
            });
        }
    }

    /**
     * Called by socket manager to notify the socket has been connected and the new packet was sent
     *
     * @param strUid current uploading session uid to make sure callback was not called late
     */
    @Override
    public void onSocketConnected(String strUid) {
        // The retry back-off is reset on any connect callback, even one whose uid no longer
        // matches.
        retryDelayFactor = 1;

        if (isCurrentUid(strUid) == false) {
            Log.w(TAG,
                    "OnSocketConnected - Got response for a non-current clip! (strUID=" + strUid
                            + ", mCurrentUploadingClip=" + (currentClip == null ? "null" : currentClip.getUid())
                            + ")");
            return;
        }
        if (txdm != null) {
            String serverIp = txdm.getServerAddress();
            // The clip's server address is updated only when the connected address is valid IPv4
            // and differs from the one stored in serverIP, ignoring case.
            if (Utils.isValidIpv4(serverIp) && !serverIp.equalsIgnoreCase(currentClip.serverIP)) {
                Log.d(TAG, "OnSocketConnected: Video Server address was changed = " + serverIp);
                AnalyticsManager.getInstance().updateClipArtist(currentClip, serverIp);
            }
        }

        AnalyticsManager.getInstance().notifyClipUpdate(currentClip, 108);
        currentClip.isLive = true;
        currentClip.saveMetaData(true);
        RenlarioSDK.getInstance().reportEvent(AnalyticsManager.getInstance().buildEventParams(currentClip,
                302003,
                null));
    }

    /**
     * Called by socket manager to notify the socket has been timed-out with no data
     *
     * @param strUid current uploading session uid to make sure callback was not called late
     */
    @Override
    public void onServerTimeOut(String strUid) {
        if (isCurrentUid(strUid) == false) {
            Log.w(TAG,
                    "OnServerTimeOut - Got response for a non-current clip! (strUID=" + strUid
                            + ", mCurrentUploadingClip=" + (currentClip == null ? "null" : currentClip.getUid()) + ")");
            return;
        }

        Log.v(TAG, "OnServerTimeOut");
        AnalyticsManager.getInstance().notifyClipUpdate(currentClip, 110);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "Received onBind: " + intent);

        // Only the primary process runs this service; any other process stops it and returns no
        // binder.
        if (!MainApp.isInitialized()) {
            Log.e(TAG, "onBind() called on non-primary process?!");
            stopSelf();
            return null;
        }

        return binder;
    }

    /**
     * Binder class to get the instance of the SocketManagerService
     */
    public class LocalBinder extends Binder {
        public SocketManagerService getService() {
            return SocketManagerService.this;
        }
    }

    @Override
    public void onCreate() {
        // On a non-primary process no handler is created, and the same check in onDestroy avoids
        // using it.
        if (!MainApp.isInitialized()) {
            Log.e(TAG, "onCreate() called on non-primary process?!");
            return;
        }

        // Stops any earlier checker before a new one starts, so only one runs.
        stopCheckerThread();

        checkerThread = new VideoServerChecker();
        checkerThread.start();

        handlerThread = new HandlerThread(SocketManagerService.class.getSimpleName());
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper());

        RenlarioSDK.updateCountryAndCarrierInfo(null, null);

    }

    /**
     * Upon being destroyed, will kill any active upload session before exiting
     */
    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy()");

        if (!MainApp.isInitialized()) {
            Log.e(TAG, "onDestroy() called on non-primary process?!");
            return;
        }

        // Pending work, including a scheduled retry, is dropped first so that the kill posted next
        // is the last task before the thread quits.
        handler.removeCallbacksAndMessages(null);

        // The upload is killed on the handler thread, which is then quit
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (txdm != null) {
                    killUpload(false);
                }
                handlerThread.quit();
            }
        });


        stopCheckerThread();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (intent.getBooleanExtra("foreground", false)) {
                if (!startForegroundMode()) {
                    Log.w(TAG, "onStartCommand - failed starting foreground mode, quit onStartCommand...");
                    return Service.START_NOT_STICKY;
                }
            }

            // Types 25 and 26 stop the upload, with and without a suspend packet. 32 refreshes
            // network info, 29 is ignored, 30 and 31 manage the foreground notification, and any
            // other non-zero type opens a socket.
            byte requestType = intent.getByteExtra("Request type", (byte) 0);
            if (requestType == 26) {
                stopCurrentUpload(false);
            } else if (requestType == 25) {
                stopCurrentUpload(true);
            } else if (requestType == 32) {
                refreshNetworkInfo();
            } else if (requestType != 29) {
                if (requestType == 30) {
                    stopForegroundMode();
                } else if (requestType == 31) {
                    updateForegroundNotification();
                } else if (requestType != 0) {
                    openSocket(requestType);
                }
            }
        }

        return Service.START_STICKY;
    }

    /**
     * @param strUid uid to check
     * @return true if the given UID is the one being uploaded now and not a relic (i.e. a late callback from a previous upload session)
     */
    public boolean isCurrentClipActive(String strUid) {
        return currentClip != null && currentClip.getUid().equals(strUid) && isAppForeground();
    }

    /**
     * Prepares and performs cleanup after the current upload session
     */
    private void completeUploadSession() {
        currentClip.setDescription(getUploadSpeedText());
        currentClip.ackReceived.set(true);
        currentClip.saveMetaData(true);
        // The clip reference is kept before killUpload because killUpload sets currentClip to
        // null, and analytics still needs the clip.
        MediaClip completedClip = currentClip;
        killUpload(false);
        AnalyticsManager.getInstance().reportUploadProgress(completedClip);
    }

    /**
     * Called by socket manager to notify that internet has been disconnected. Reports the error to
     * the server and, if uploads are no longer allowed, kills the current upload.
     *
     * @param strUid current uploading session uid to make sure callback was not called late
     */
    @Override
    public void onInternetError(String strUid) {
        if (isCurrentUid(strUid) == false) {
            Log.w(TAG,
                    "OnInternetError - Got response for a non-current clip! (strUID=" + strUid
                            + ", mCurrentUploadingClip=" + (currentClip == null ? "null" : currentClip.getUid())
                            + ")");
            return;
        }

        // Report this error to the server
        final ArrayMap<String, String> complaintURLValues = AnalyticsManager.getInstance().buildEventParams(currentClip, 304002, null);
        complaintURLValues.put("ERROR_TYPE", "OnInternetError");
        RenlarioSDK.getInstance().reportEvent(complaintURLValues);

        if (isAppForeground() == false) {
            // The clip is kept aside because killUpload sets currentClip to null before the stop
            // is reported.
            MediaClip clipToKill = currentClip;
            killUpload(false);
            AnalyticsManager.getInstance().restartUpload(clipToKill);
        }
    }

    /**
     * Kills the current upload on the handler thread, optionally sending a suspend packet.
     */
    public void stopCurrentUpload(boolean shouldSendSuspendPacket) {
        Log.i(TAG, "stopCurrentUpload()");

        // When called on the handler thread the kill runs at once; from any other thread it is
        // queued behind pending work.
        if (handler.getLooper().equals(Looper.myLooper())) {
            killUpload(shouldSendSuspendPacket);
        } else {
            handler.post(new StopUploadTask(this, shouldSendSuspendPacket));
        }
    }

    /**
     * Creates the TXDM instance to handle the current media clip in the given recording path
     *
     * @param afterResume true when the request type resumes a previous upload
     */
    private void createAndStartTXDM2(boolean afterResume) {
        if (currentClip == null) {
            Log.e(TAG, "createAndStartTXDM() - mCurrentUploadingClip is null! (bad state machine)");
            return;
        }

        if (isAppForeground() == false) {
            AnalyticsManager.getInstance().restartUpload(currentClip);
            return;
        }
        // A check is due only once the clip has outlived its session timeout since its creation
        // time.
        boolean shouldCheckSessionState = System.currentTimeMillis() - currentClip.getCreationTime() > currentClip.getSessionTimeout();
        // When no upload is active and the shared session already points at this clip's server, it
        // is checked again only if it has not been checked in the last 60000 ms.
        if (shouldCheckSessionState
                && AnalyticsManager.getInstance().getUploadingClip() == null
                && RecordingManager.getInstance().session.getNextVideoServerIp().equals(currentClip.serverIP)) {
            shouldCheckSessionState = RecordingManager.getInstance().session.getValidationAge() > 60000L;
        }

        if (shouldCheckSessionState) {
            String strServerIp = currentClip.serverIP;
            if (TextUtils.isEmpty(strServerIp)) {
                strServerIp = "1.1.1.1";
                Log.w(TAG, "checkCurrentActiveSession() - We were trying to validate an Empty IP - WTF ??? ");
            }
            // The session timeout doubles on each check and wraps to 240000 ms once the doubled
            // value would pass 3840000 ms, for example 1920000 becomes 3840000 and 3840000 becomes
            // 240000.
            int nextInterval = currentClip.getSessionTimeout() << 1;
            currentClip.setSessionTimeout((nextInterval > 3840000) ? 240000 : nextInterval);
            // Resetting the creation time starts the next timeout window from now, so the server
            // check is not repeated on every retry.
            currentClip.setCreationTime(System.currentTimeMillis());
            String response = checkVideoServer(strServerIp);
            boolean sessionsAreTheSame = false;


            if (!TextUtils.isEmpty(response)) {
                String currentResponse = extractIp(response);
                if (Utils.isValidIpv4(currentResponse)) {
                    if (currentResponse.equals(RecordingManager.getInstance().session.getNextVideoServerIp()))
                        RecordingManager.getInstance().session.markValidated();
                    sessionsAreTheSame = AnalyticsManager.getInstance().updateClipArtist(currentClip, currentResponse);
                } else {
                    final ArrayMap<String, String> complaintServerChanged = AnalyticsManager.getInstance().buildEventParams(currentClip, 300004, null);
                    complaintServerChanged.put("INVALID_IP", response);
                    complaintServerChanged.put("NEW_SERVER_IP", "UNKNOWN");
                    RenlarioSDK.getInstance().reportEvent(complaintServerChanged);
                    Log.e(TAG, "checkCurrentActiveSession() - GOT BAD IPv4 Address from Validator, Please contact one of the developers!");
                }
            }
            if (sessionsAreTheSame) {
                RenlarioSDK.getInstance().reportEvent(
                        AnalyticsManager.getInstance().buildEventParams(currentClip, 304001, currentClip.serverIP));
            }
        }


        recordingPath = AppSettings.storagePath + currentClip.getFolderPath() + currentClip.getUid() + ".fvm";

        // Alternating port 80/443 with the CDN override - determine active port index:
        int nPortIndex = currentClip.getPacketCount() % (AppSettings.getInstance().getWifiPortCount() + 2);

        String alternateServer;
        boolean isSSLOn;
        int nPort;
        String cdnServer = currentClip.region;
        if (cdnServer.contains("livecdn"))
            cdnServer = cdnServer.replace("livecdn", "live1cdn");

        if (AppSettings.getInstance().isCdnOverridden() && !TextUtils.isEmpty(cdnServer) && nPortIndex < 2) {
            // Use the alternating port technique with the override server
            useAlternateHost = true;
            // Index 0 uses the port opposite to the SSL setting and index 1 uses the matching one,
            // so consecutive override attempts alternate between 80 and 443.
            if (nPortIndex == 0 ? !AppSettings.getInstance().isSslTxOn() : AppSettings.getInstance().isSslTxOn()) {
                nPort = 80;
                isSSLOn = false;
            } else {
                nPort = 443;
                isSSLOn = true;
            }
            currentClip.tag = cdnServer;
            alternateServer = null;
        } else {
            useAlternateHost = false;
            nPort = AppSettings.getInstance().getCurrentPort();
            if (nPort <= 0) {
                // A port of zero or below from the settings means none is configured, and the
                // clip's serverPort field is parsed as the port; a non-numeric value throws
                // NumberFormatException here.
                nPort = Integer.parseInt(currentClip.serverPort);
            }
            // The first packet follows the SSL setting and forces port 443 when it is on. Later
            // packets use SSL only when the chosen port is 443 and SSL is enabled.
            if (currentClip.getPacketCount() == 0) {
                isSSLOn = AppSettings.getInstance().isSslTxOn();
                if (isSSLOn) {
                    nPort = 443;
                }
            } else {
                isSSLOn = AppSettings.getInstance().isSslTxOn();
                isSSLOn = (nPort == 443) && (isSSLOn);
            }
            currentClip.tag = currentClip.serverIP;
            alternateServer = cdnServer;
            // Outside the override the CDN host goes in as the alternate server and the primary
            // CDN argument is empty.
            cdnServer = "";
        }

        currentClip.label = String.valueOf(nPort);

        int bufferSize = currentClip.getDefaultBuffer() <= 0 ? 15 : currentClip.getDefaultBuffer();

        boolean hasUserIdProvided = (currentClip.dtkfMode != RenlarioSDK.EFlixRecordingDTKFMode.DTKF_MODE_OFF);

        txdm = new SolsaTiaTXDM(currentClip.getUid(), handler, this);

        String[] localIpArray = Utils.getLocalIpAddresses(getApplicationContext());
        try {
            txdm.initSession(recordingPath, isSSLOn, currentClip.serverIP, nPort, localIpArray[0], localIpArray[1], currentClip.sessionID,
                    "Android", String.valueOf(Build.VERSION.SDK_INT),
                    URLEncoder.encode(AppSettings.getInstance().getDeviceInfo(), "UTF-8"),

                    URLEncoder.encode(Build.MODEL, "UTF-8"), true, 20, (byte) 10, (byte) 3,

                    currentClip.retryCount, currentClip.getFrameFlags(), currentClip.getFrameCount(), (byte) bufferSize, currentClip.getDefaultBitrate(),
                    currentClip.getDefaultFps(),

                    AppSettings.getInstance().getVideoFrameInterval(), 86018, currentClip.getDefaultKeyInterval(), (byte) currentClip.getDefaultQuality(),
                    (byte) currentClip.getSessionType().getCode(), (byte) currentClip.getSessionSubType().getCode(), hasUserIdProvided,
                    AppSettings.getInstance().getTxdmOption(), currentClip.startZoom, currentClip.endZoom,

                    currentClip.hasVideo,
                    currentClip.savedClip && currentClip.stopped.get(),
                    AppSettings.getInstance().getZoomLevel(), false,
                    cdnServer, alternateServer,
                    afterResume
            );

            // On a successful socket start, count the packet and notify the SDK
            if (txdm.isSocketStarted()) {
                currentClip.incrementPacketCount();
                RenlarioSDK.getInstance().notifyClipStatus(127, currentClip.getUid());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void onRetryExhausted(String strUid) {
        if (isCurrentUid(strUid) == false) {
            Log.w(TAG, "OnRetryExhausted - Got response for a non-current clip! (strUID=" + strUid + ", mCurrentUploadingClip=" + (currentClip == null ? "null" : currentClip.getUid()) + ")");
            return;
        }

        // Report this error to the server
        final ArrayMap<String, String> complaintURLValues = AnalyticsManager.getInstance().buildEventParams(currentClip, 304002, null);
        complaintURLValues.put("ERROR_TYPE", "OnRetryExhausted");
        complaintURLValues.put("RETRIES", String.valueOf(3));

        if (txdm != null) {
            String causeText = txdm.getLastErrorCause();
            if (!TextUtils.isEmpty(causeText)) {
                complaintURLValues.put("CAUSE", causeText);
            }
        }


        RenlarioSDK.getInstance().reportEvent(complaintURLValues);

        // The session timeout goes back to 60000 ms, so the next attempt checks the server sooner.
        currentClip.setSessionTimeout(60000);

        // A retry is scheduled only while uploads are allowed; otherwise the upload is killed and
        // reported as stopped.
        if (isAppForeground()) {
            if (txdm != null) {
                txdm.killCurrentSession(false);
                txdm.deinit();
                // The old native session is released before the delayed retry, which builds a
                // fresh one in createAndStartTXDM2.
                txdm = null;
            }

            // The upload-retry setting is advanced only when the direct host was used, not the CDN
            // override host.
            if (useAlternateHost == false) {
                AppSettings.getInstance().onUploadRetry(currentClip);
            }

            // The retry delay starts at 1 s and doubles after each exhausted retry up to 64 s: 1,
            // 2, 4, ... 64 s. onSocketConnected and openSocketForClip reset it to 1.
            handler.postDelayed(retryUploadTask, retryDelayFactor * 1000L);

            if (retryDelayFactor < 64) {
                retryDelayFactor <<= 1;
            }
        } else {
            MediaClip clipToKill = currentClip;
            killUpload(false);
            AnalyticsManager.getInstance().restartUpload(clipToKill);
        }
    }

    /**
     * Pushes the local IP addresses to the native uploader, or empty ones when uploads are not
     * currently allowed
     */
    public void applyNetworkInfo() {
        if (txdm != null) {
            // While uploads are not allowed, empty addresses are pushed to the uploader instead of
            // the real ones.
            String[] localIpArray = isAppForeground() ? Utils.getLocalIpAddresses(getApplicationContext()) : new String[]{"", ""};

            txdm.updateLocalIps(localIpArray[0], localIpArray[1]);
        }
    }

    /**
     * @return the upload speed in KB/s with two decimals, or "" when not available
     */
    public String getUploadSpeedText() {
        if (txdm == null) {
            return "";
        }

        final long uploadDuration = txdm.getUploadDuration();
        final long bytesSent = txdm.getBytesSent();

        // avoids div by zero
        if (uploadDuration != 0 && bytesSent != 0) {
            // Bytes become KB and milliseconds become seconds; for example 2048000 bytes over 4000
            // ms gives "500.00".
            return String.format(Locale.US, "%.2f", (bytesSent / 1024.0) / (uploadDuration / 1000D));
        }

        return "";
    }

    /**
     * Will start the service to foreground and attach a notification to the status bar
     * @return false if a pending activation request made the service get killed instead
     */
    public boolean startForegroundMode() {
        if (inForeground) {
            Log.w(TAG, "startForegroundMode() - Already in foreground mode?");
        }

        startForeground(1212, buildForegroundNotification());

        inForeground = true;
        pendingForegroundStop = false;
        // A pending activation means the service was asked to stop before it reached the
        // foreground. Foreground mode is still entered to satisfy the platform, then the stop is
        // posted and false tells onStartCommand to return START_NOT_STICKY.
        if (foregroundPendingActivation) {
            // mIsForegroundModePendingActivation is true, killing service...
            foregroundPendingActivation = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.w(TAG, "startForegroundMode() - mIsForegroundModePendingActivation was true, killing socketManagerService now");
                    RenlarioSDK.getInstance().stopSocketManagerService();
                }
            });

            return false;
        }

        return true;
    }

    /**
     * Called by socket manager to notify that a fatal error occurred while the socket was open.
     * Kills the current upload and reports the failure.
     *
     * @param strUid current uploading session uid to make sure callback was not called late
     */
    @Override
    public void onFatalError(String strUid) {
        if (isCurrentUid(strUid) == false) {
            Log.w(TAG, "OnFatalError - Got response for a non-current clip! (strUID=" + strUid
                    + ", mCurrentUploadingClip=" + (currentClip == null ? "null" : currentClip.getUid()) + ")");
            return;
        }

        // Kept aside because killUpload sets currentClip to null.
        MediaClip clipToKill = currentClip;
        killUpload(false);
        AnalyticsManager.getInstance().onUploadFailed(clipToKill);
    }

    /**
     * Called by socket manager to notify the native layer has sent a Data FIN packet and the server
     * has responded with an acknowledgment to it
     *
     * @param strUid current uploading session uid to make sure callback was not called late
     */
    @Override
    public void onRcvDisconnectPacketAck(String strUid) {
        if (isCurrentUid(strUid) == false) {
            Log.w(TAG, "OnRcvDisconnectPacketAck - Got response for a non-current clip! (strUID=" + strUid + ", mCurrentUploadingClip=" + (currentClip == null ? "null" : currentClip.getUid()) + ")");
            return;
        }

        Log.d(TAG, "OnRcvDisconnectPacketAck - clip fully uploaded!");

        if (requestType == 27 || requestType == 28) {
            ArrayMap<String, String> values = AnalyticsManager.getInstance().buildEventParams(currentClip, 302101, null);
            RenlarioSDK.getInstance().reportEvent(values);
        }

        // After the disconnect ack the frame-completion data is cleared so the clip is not taken
        // for a resumable upload.
        currentClip.completeFrames = false;
        currentClip.setClipIndex(0);
        currentClip.setDurationMs(0L);
        completeUploadSession();
    }

    /**
     * Opens an upload socket with the given request type for the clip currently queued for upload.
     * The work is done on the handler thread.
     *
     * @param nRequestType request type
     */
    public void openSocket(final byte nRequestType) {

        Log.v(TAG, "open Socket, type = " + String.valueOf(nRequestType));

        final MediaClip clip = AnalyticsManager.getInstance().getUploadingClip();
        if (clip == null) {
            Log.e(TAG, "openSocket() - mUploadingClip is null!");
            return;
        }

        // The clip is read on the calling thread, and the socket is opened on the handler thread.
        if (this.handler.getLooper().equals(Looper.myLooper())) {
            openSocketForClip(nRequestType, clip);
        } else {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    openSocketForClip(nRequestType, clip);
                }
            });
        }
    }

    @Override
    public void onDisconnect(String strUid) {
        if (isCurrentUid(strUid) == false) {
            Log.w(TAG,
                    "OnDisconnect - Got response for a non-current clip! (strUID=" + strUid
                            + ", mCurrentUploadingClip=" + (currentClip == null ? "null" : currentClip.getUid())
                            + ")");
            return;
        }

        AnalyticsManager.getInstance().notifyClipUpdate(currentClip, 109);
        RenlarioSDK.getInstance().reportEvent(AnalyticsManager.getInstance().buildEventParams(currentClip,
                302004,
                null));
    }

    /**
     * Checks that the given media clip is valid and that there is no active upload. It then begins
     * the upload session
     *
     * @param nRequestType request type
     * @param toSubmit     media clip
     */
    private void openSocketForClip(byte nRequestType, MediaClip toSubmit) {
        // A request for the clip already being uploaded is ignored, unless that clip has
        // completeFrames set and the type is 27 or 28, which resumes it.
        if (txdm != null && currentClip != null && !TextUtils.isEmpty(toSubmit.getUid())
                && toSubmit.getUid().equals(currentClip.getUid())) {

            if (currentClip.completeFrames
                    && (nRequestType == 27
                    || nRequestType == 28)) {
                // Upload completed and now we want to resume it - let it go through
            } else {
                // Their uid's match - we are already uploading this clip - quitting..
                Log.w(TAG, "openSocket() - already uploading same clip uid...");
                return;
            }
        }

        // A saved, stopped clip with no data is discarded and never uploaded.
        if (toSubmit.savedClip && toSubmit.stopped.get() && toSubmit.isClipDataEmpty()) {
            AnalyticsManager.getInstance().removeClip(toSubmit);
            return;
        }

        // Any running session is killed first. killUpload already removes the pending retry task,
        // so the else branch only needs to remove it.
        if (txdm != null) {
            killUpload(false);
        } else {
            handler.removeCallbacks(retryUploadTask);
        }

        retryDelayFactor = 1; // Reset retry delay
        requestType = nRequestType;
        // requestType and currentClip must be set before createAndStartTXDM2, which reads both.
        currentClip = toSubmit;
        Log.v(TAG, "openSocket() Session UID = " + currentClip.getUid() + " , request type = " + requestType);
        boolean isTxResume = false;
        if (requestType == 27 || requestType == 28) {
            isTxResume = true;
        }

        createAndStartTXDM2(isTxResume);
    }

    public void updateForegroundNotification() {
        if (!inForeground) {
            Log.e(TAG, "updateForegroundNotification() - Not in foreground mode? quitting...");
            return;
        }
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.notify(1212, buildForegroundNotification());
    }

    public void stopForegroundMode() {
        if (inForeground) {
            stopForeground(true);
            inForeground = false;
        } else {
            Log.w(TAG, "stopForegroundMode() - not in foreground mode? (can happen)");
        }
    }

    /**
     * Stops the current upload of the TXDM, releases it and clears the current clip.
     */
    private void killUpload(boolean shouldSendSuspendPacket) {
        Log.v(TAG, "_killUpload() called with: shouldSendSuspendPacket = [" + shouldSendSuspendPacket + "]");

        handler.removeCallbacks(retryUploadTask);

        if (txdm != null)
        {
            txdm.killCurrentSession(shouldSendSuspendPacket);
            txdm.deinit();
            txdm = null;
        }

        currentClip = null;

        Log.v(TAG, "_killUpload()  - End ");
    }

    @Override
    public void onCompleteWithFrameDrop(String strUid) {
        if (isCurrentUid(strUid) == false) {
            Log.w(TAG, "OnCompleteWithFrameDrop - Got response for a non-current clip! (strUID=" + strUid + ", mCurrentUploadingClip=" + (currentClip == null ? "null" : currentClip.getUid()) + ")");
            return;
        }

        currentClip.setClipIndex(txdm.getDroppedFrameCount());
        currentClip.setDurationMs(txdm.getDurationMs());
        // A resume with complete frames is only marked for clips with video; dropped-frame count
        // and duration are kept for that resume.
        currentClip.completeFrames = currentClip.hasVideo;
        currentClip.isLive = false;
        Log.d(TAG, "OnCompleteWithDroppedFrames - Total Dropped Frames = " + currentClip.getClipIndex() + " , should complete frames = " + currentClip.completeFrames);
        completeUploadSession();
    }

    public void onConnectionRefuse(String strUid) {
        if (isCurrentUid(strUid) == false) {
            Log.w(TAG, "OnConnectionRefuse - Got response for a non-current clip! (strUID=" + strUid + ", mCurrentUploadingClip=" + (currentClip == null ? "null" : currentClip.getUid()) + ")");
            return;
        }

        // Report this error to the server
        final ArrayMap<String, String> complaintURLValues = AnalyticsManager.getInstance().buildEventParams(currentClip, 304002, null);
        complaintURLValues.put("ERROR_TYPE", "OnConnectionRefuse");
        RenlarioSDK.getInstance().reportEvent(complaintURLValues);

        // A zero creation time makes the session timeout count as passed, so the next start checks
        // the server.
        currentClip.setCreationTime(0L);
        currentClip.saveMetaData(true);
    }

    /**
     * Creates a new notification object to display over status bar in order to push socket manager
     * service to the 'foreground' mode.
     *
     * @return Android notification object
     */
    @SuppressWarnings("deprecation")
    private Notification buildForegroundNotification() {
        PendingIntent contentIntent;

        final Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            contentIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        } else {
            contentIntent = null;
        }

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, RenlarioSDK.getInstance().notificationChannelId);
        builder.setContentTitle(RenlarioSDK.getInstance().notificationTitle);
        builder.setContentText(String.format(RenlarioSDK.getInstance().notificationTextFormat,
                AnalyticsManager.getInstance().getQueueSize()));

        builder.setSmallIcon(RenlarioSDK.getInstance().notificationIcon);
        builder.setContentIntent(contentIntent);
        return builder.build();
    }

    /**
     * Checker flow thread - every 250ms it will wake up and check: a) if there is an active upload
     * session - in which case, do nothing and sleep again. b) given no active upload, check how
     * much time has passed since the last time the session was checked, and in case it reached the
     * current check interval (4 minutes, doubling up to 64 minutes), request live check from server
     * and handle the result. While the network or settings do not allow checking, it sleeps for 1s.
     */
    private class VideoServerChecker extends Thread {

        /**
         * Written by the checker thread and cleared from other threads by requestStop, so it is
         * volatile; the loop sees the stop on its next pass.
         */
        private volatile boolean running = false;
        private String lastServerIp = null;
        private long checkIntervalMs = 240000L;

        VideoServerChecker() {
        }

        static void requestStop(VideoServerChecker videoServerChecker) {
            videoServerChecker.running = false;
        }

        @Override
        public void run() {
            running = true;

            while (running) {
                try {
                    // Only perform check if app is back online and if last session status was on
                    if (Utils.isAllowedNetwork(MainApp.getAppContext())
                            && AppSettings.getInstance().isFirstRun()
                            && !TextUtils.isEmpty(AppSettings.getInstance().getDeviceSoftwareVersion())) {
                        if (AnalyticsManager.getInstance().getUploadingClip() == null) {
                            // A new session id restarts the back-off at 240000 ms, so each session
                            // begins with the shortest interval.
                            if (TextUtils.isEmpty(lastServerIp) || !lastServerIp.equalsIgnoreCase(RecordingManager.getInstance().session.getNextSessionId())) {
                                lastServerIp = RecordingManager.getInstance().session.getNextSessionId();
                                checkIntervalMs = 240000L;
                            }

                            // Check if there is any reason to check again after our "check batch"
                            if (RecordingManager.getInstance().session.getValidationAge() >= checkIntervalMs) {
                                // Declare last check time to now and increase next interval value
                                RecordingManager.getInstance().session.markValidated();
                                // The interval doubles after each check and wraps back to 240000
                                // ms once it would pass 3840000 ms: 240000, 480000, 960000,
                                // 1920000, 3840000, then 240000 again.
                                checkIntervalMs <<= 1;
                                if (checkIntervalMs > 3840000L) {
                                    checkIntervalMs = 240000L;
                                }
                                final String response = checkVideoServer(RecordingManager.getInstance().session.getNextVideoServerIp());
                                // checkVideoServer can block for a long time, so the stop flag is
                                // checked again before the result is applied, which keeps a
                                // stopped checker from touching the session.
                                if (!running) {
                                    return;
                                }
                                if (!TextUtils.isEmpty(response)) {
                                    final String currentResponse = extractIp(response);
                                    if (Utils.isValidIpv4(currentResponse)) {
                                        RecordingManager.getInstance().session.updateServerIp(lastServerIp, currentResponse);
                                    } else {
                                        Log.e(TAG, "VideoServerChecker->run() - GOT BAD IPv4 Address from Validator, Please contact one of the developers!");
                                    }
                                } else {
                                    Log.e(TAG, "VideoServerChecker->run() - Returned a bad response for next clip, Please contact one of the developers!");
                                }
                            }
                            try {
                                Thread.sleep(250L);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                Thread.sleep(250L);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        try {
                            Thread.sleep(1000L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }
        }

        public boolean isRunning() {
            return running;
        }
    }
}
