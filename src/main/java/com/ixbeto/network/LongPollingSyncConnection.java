/*
 * Runs a repeating HTTP long-poll against a sync endpoint. Each GET is posted to a Handler with a
 * delay, runs synchronously, and its status code decides the next step. A 200 body is read in
 * full: its first two bytes give a delay requested by the server, and the rest goes to the parent
 * class parser, after which the next poll is queued at once. Other codes go to the manager for
 * session checks, bans or failure handling. State shared across a cycle lives in inherited fields
 * (running flag, current URL, open connection) plus the backoff counter sent as the n parameter;
 * init must come before start, since sendGetRequest posts to the handler set there.
 */
package com.ixbeto.network;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.ixbeto.glideapp.Utils.GlideRequest;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.GlideWebSocketManager;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.protocol.ProtobufAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class LongPollingSyncConnection  extends  LongPollingHttpConnection {

    private static final String TAG = "LongPollingSyncConnection";

    /**
     * Optional value sent as the conf query parameter; when it is null or empty the parameter is
     * left out of the URL.
     */
    private String syncConfig = null;
    /**
     * Count of consecutive delays requested by the server, sent as n. parseResponse increments it,
     * and a zero-delay response, start, a 413/503 reply or another 2xx reply reset it to 0.
     */
    private int backoffCount = 0;
    private Handler handler = null;

    /**
     * Set just before the blocking request and cleared once a status code arrives or an
     * IOException is caught. It is volatile so threads calling isRequestInFlight see the change.
     */
    private volatile boolean requestInFlight = false;

    /**
     * Static, so one flag is shared by every instance. reportResponse sets it before logging and
     * returns early while it is true.
     */
    private static boolean reportInProgress = false;

    /**
     * Only stores the values and makes no request. The handler given here is where sendGetRequest
     * posts every poll.
     */
    public void init(Handler handler, ProtobufAdapter pb, boolean useSsl, String sessionToken, String syncEndPointUrl, int syncEndPointPort)
    {
        this.mSyncEndPointUrl = syncEndPointUrl;
        this.mSyncEndPointPort = syncEndPointPort;
        this.mSessionToken = sessionToken;
        this.mProtobufAdapter = pb;
        this.mUseSsl = useSsl;
        this.handler = handler;
    }

    public boolean isRequestInFlight() { return requestInFlight; }

    /**
     * Returns false without scheduling once the connection has stopped. Otherwise it posts the
     * request to the handler, so the HTTP work runs on that handler's thread after retryInSeconds;
     * for example 10 becomes a 10,000 ms delay, computed in long. A true result only means the
     * request was queued.
     */
    public boolean sendGetRequest(int retryInSeconds)
    {
        if ( !mIsLpConnectionRunning ) {
            Utils.log(TAG,"sendGetRequest()  - Sync Connection is no longer Running", 4);
            return false;
        }

        long delay = retryInSeconds * 1000L;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                internalSendGetRequest(LongPollingSyncConnection.this);
            }
        },delay);
        return true;
    }

    /**
     * Rebuilds the URL on each poll from the host currently in shared preferences, so a host
     * change applies to the next request. Returns null if that host is empty or the assembled
     * string is not a valid URL, and the caller treats null as a failed poll.
     */
    private URL buildNextSyncGetUrl()
    {
        mSyncEndPointUrl = SharedPrefsManager.getInstance().getHttpSyncEndPointHost();
        if ( TextUtils.isEmpty(mSyncEndPointUrl) )
        {
            Utils.log(TAG, " buildNextSyncGetUrl() - we have empty host IP - WTF ??? ", 5);
            Utils.log(TAG, "buildNextSyncGetUrl() - SID = " + (TextUtils.isEmpty(SharedPrefsManager.getInstance().getMyGlideSid()) ? "<empty>" : "<hidden>"), 3);
            return null;
        }

        String baseUrl = (mUseSsl ? "https://" : "http://") + mSyncEndPointUrl + ":" + mSyncEndPointPort + "/sync";
        // TreeMap keeps the parameters sorted by key, so conf comes before n when both are
        // present.
        TreeMap<String, String> params = new TreeMap<>();
        params.put("n", String.valueOf(backoffCount));
        if ( !TextUtils.isEmpty(syncConfig) ) {
            params.put("conf", syncConfig);
        }
        String sid = SharedPrefsManager.getInstance().getMyGlideSid();
        String strUrl = GlideRequest.buildUrl(baseUrl, GlideRequest.getDefaultParams(), params, sid);
        Utils.log(TAG, " buildNextSyncGetUrl() - strUrl = " + strUrl, 0);
        try {
            return new URL(strUrl);
        }
        catch (MalformedURLException e) {
            Utils.log(TAG, " buildNextSyncGetUrl() - got MalformedURLException - " + Log.getStackTraceString(e), 4);
            return null;
        }
    }

    /**
     * Static and given the connection explicitly because it runs from the posted Runnable. It
     * performs one blocking GET and dispatches on the status code. Once the request has begun, the
     * finally block closes the input stream, disconnects and leaves mHttpUrlConnection null for
     * the next cycle.
     */
    static void internalSendGetRequest(final LongPollingSyncConnection connection) {
        if (!connection.mIsLpConnectionRunning) {
            Utils.log(TAG, "internalSendGetRequest()  - Sync Connection is no longer Running", 4);
            return;
        }

        connection.mUrl = connection.buildNextSyncGetUrl();

        if ( connection.mUrl == null )
        {
            Utils.log(TAG, " internalSendGetRequest() - Failed, mUrl is empty! ",4);
            GlideWebSocketManager.getInstance().onSyncLongPollFailed();
            return;
        }

        Utils.log(TAG, " internalSendGetRequest() - mUrl = " + connection.mUrl.toString(),2);

        int responseCode = 0;
        // Checked again so that a connection stopped after the URL was built does not open a
        // request.
        if ( !connection.mIsLpConnectionRunning ) {
            Utils.log(TAG,"internalSendGetRequest()  - Sync Connection is no longer Running",4);
            return;
        }

        connection.requestInFlight = true;

        try {
            long start = System.currentTimeMillis();

            connection.mHttpUrlConnection = (HttpURLConnection) connection.mUrl.openConnection();
            connection.mHttpUrlConnection.setDoInput(true); // Allow Inputs
            connection.mHttpUrlConnection.setInstanceFollowRedirects(true);
            // The connect attempt times out after 30 s and each read after 45 s. A server that
            // holds the poll longer than 45 s without sending data therefore ends in an
            // IOException.
            connection.mHttpUrlConnection.setConnectTimeout(30*1000);
            connection.mHttpUrlConnection.setReadTimeout(45*1000);
            connection.mHttpUrlConnection.setRequestMethod("GET");

            if (connection.mUseSsl)
            {
                SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                ((HttpsURLConnection) connection.mHttpUrlConnection).setSSLSocketFactory(factory);
            }


            // Blocks until the server replies or a timeout fires.
            responseCode = connection.mHttpUrlConnection.getResponseCode();

            connection.requestInFlight = false;
            // If the connection was stopped while waiting, the reply is discarded and the
            // manager's backoff is reset; the finally block still disconnects.
            if ( !connection.mIsLpConnectionRunning ) {
                GlideWebSocketManager.getInstance().resetSyncLongPollBackOff();
                return;
            }

            switch ( responseCode )
            {
                // Success is reported before the body is read. readFromHttpConnection then parses
                // it, and parseResponse schedules the next poll.
                case 200:
                    connection.reportResponse(connection.mSyncEndPointUrl, responseCode, 1, null);
                    connection.readFromHttpConnection();
                    break;

                case 401:
                case 403:
                    GlideWebSocketManager.getInstance().verifySession();
                    break;

                case 405:
                    // 86,400,000 ms is 24 hours.
                    GlideWebSocketManager.getInstance().banLongPollSyncForTimeMilis(86400000L);
                    break;

                case 413:
                case 503:

                    // Retry-After is read as whole seconds. A missing header makes parseInt throw,
                    // as does a non-numeric value, so the 60 s default is kept; a value of "120"
                    // bans polling for 120,000 ms.
                    String strRetryAfter = connection.mHttpUrlConnection.getHeaderField("retry-after");
                    int retryAfter = 60;
                    try  {
                        retryAfter = Integer.parseInt(strRetryAfter);
                    }
                    catch (NumberFormatException e) {
                        Utils.log(TAG, "LP Sync - internalSendGetRequest() -- we got NumberFormatException on 503/413 error - strRetryAfter = " + strRetryAfter,5);
                    }

                    connection.backoffCount = 0; // reset for the next attempt
                    GlideWebSocketManager.getInstance().banLongPollSyncForTimeMilis(retryAfter * 1000L);

                    break;


                default:
                    Utils.log(TAG, "LP Sync - internalSendGetRequest() - we got bad response code = " + responseCode,4);
                    connection.handleErrorResponse();
                    // Other 2xx codes retry after 10 seconds, codes from 400 up count as a failure,
                    // and 3xx only passes through handleErrorResponse without scheduling
                    // anything.
                    if ( responseCode < 300 )
                    {
                        connection.backoffCount = 0;
                        connection.sendGetRequest(10); // default 10 sec
                    }
                    else if ( responseCode >= 400 )
                    {
                        GlideWebSocketManager.getInstance().onSyncLongPollFailed();
                    }

                    break;
            }

            // Every non-200 status, including those handled above, is reported along with the
            // server's status message.
            if ( responseCode != 200 )
            {
                connection.reportResponse(connection.mSyncEndPointUrl, responseCode, 0, connection.mHttpUrlConnection.getResponseMessage());
            }
        }
        catch (IOException e) {
            // An IOException from opening the connection or from getResponseCode clears the
            // in-flight flag and reports without a status code. Retry decisions are left to the
            // manager.
            Utils.log(TAG, "internalSendGetRequest() - Failed! we got IOException - " + Log.getStackTraceString(e), 4);
            connection.requestInFlight = false;
            connection.handleErrorResponse();
            GlideWebSocketManager.getInstance().onSyncLongPollFailed();
            connection.reportResponse(connection.mSyncEndPointUrl, null, 0, e.getMessage());
        }
        finally {
            connection.closeInputStream();
            if ( connection.mHttpUrlConnection != null ) {
                connection.mHttpUrlConnection.disconnect();
                connection.mHttpUrlConnection = null;
            }
        }
    }

    /**
     * Reads the whole body into memory in mBufferSize chunks until read returns 0 or -1, then
     * parses it. A read error is handled as a failed poll rather than thrown, and a null stream
     * returns without parsing.
     */
    private void readFromHttpConnection()
    {
        InputStream inputStream = getInputStream();
        if ( inputStream == null ) {
            return;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[mBufferSize];

        int bytesRead ;
        try
        {
            while( ( bytesRead = inputStream.read(buffer) ) > 0 )
            {
                bos.write(buffer, 0, bytesRead);
            }

            byte[] data =  bos.toByteArray();

            parseResponse(data);
            // Reached only when the body was read without error, after parseResponse has already
            // queued the next poll.
            GlideWebSocketManager.getInstance().resetSyncBackOff();
        }
        catch (IOException e) {
            Utils.log(TAG, "readFromHttpConnection - we got IOException - " +  Log.getStackTraceString(e),4);
            GlideWebSocketManager.getInstance().onSyncLongPollFailed();
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
            }
            try {
                inputStream.close();
            } catch (IOException e) {
            }
        }
    }


    /**
     * success is 1 for a 200 reply and 0 otherwise; responseCode is null when no status was
     * received.
     */
    private void reportResponse(String syncHost, @Nullable Integer responseCode, int success, @Nullable String errorMsg )
    {
        if ( reportInProgress ) return;
        reportInProgress = true;
        logConnectEvent(syncHost, responseCode, success, errorMsg);
    }



    @Override
    public boolean parseResponse(byte [] response) {
        if ( response == null || response.length < 2 )
        {
            Utils.log(TAG, " parseResponse() - we got an empty buffer!!!",4);
            return false;
        }
        // First two bytes hold the backoff in seconds (little endian)
        int nextRequestSeconds = (int)(response[0] & 0xff) | ((int)(response[1] & 0xff) << 8) ;
        if ( nextRequestSeconds > 0 )
        {
            Utils.log(TAG, " parseResponse() - we got a backoff = " + nextRequestSeconds,3);
            ++backoffCount;
            sendGetRequest(nextRequestSeconds);
            return false;
        }

        backoffCount = 0;
        // For a response of exactly two bytes this yields an empty array.
        byte[] newbuffer = Arrays.copyOfRange(response,2,response.length);
        boolean result =  super.parseResponse(newbuffer);
        // Queued whatever the parent parser returned.
        sendGetRequest(0);
        return result;
    }


    /**
     * Takes effect on the next URL built, not on a request already in flight.
     */
    public void setSyncConfig(String conf)
    {
        syncConfig = conf;
    }

    /**
     * Ignored while already running, so repeated calls do not start parallel poll loops. Otherwise
     * it clears the backoff count and queues the first poll with no delay.
     */
    public void start() {
        if ( mIsLpConnectionRunning ) return;
        mIsLpConnectionRunning = true;
        backoffCount = 0;
        sendGetRequest(0);
    }
}
