/*
 * Sends presence traffic (pings, acquaintance-status requests, activity updates and acquaintance
 * lists) as one-shot HTTP POSTs to a long-poll presence endpoint. Each public entry point stores
 * its connection parameters in the shared fields and validates them. It then wraps the payload in
 * a version-6 GCDO envelope, builds the URL and sets mIsLpConnectionRunning before posting
 * internalSendGcdo to the handler. internalSendGcdo writes a length-prefixed body and maps the
 * HTTP status to actions on GlideWebSocketManager, optionally reading the reply through
 * readFromHttpConnection. It always clears the running flag at the end, so every request needs a
 * fresh call that sets it again.
 */
package com.ixbeto.network;

import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.AppInfo;
import com.ixbeto.glideapp.Utils.GlideRequest;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.GlideWebSocketManager;
import com.ixbeto.glideapp.managers.PresenceManager;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.protocol.Gcdo.GCDO;
import com.ixbeto.protocol.Gcdo.GCDOType;
import com.ixbeto.protocol.Gcdo.GcdoPresenceActivityUpdate;
import com.ixbeto.protocol.Gcdo.GcdoRequestAcquaintanceStatus;
import com.ixbeto.protocol.Gcdo.GcdoUpdateAcquaintanceList;
import com.ixbeto.protocol.ProtobufAdapter;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.TreeMap;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class LongPollingPresenceTxConnection extends LongPollingHttpConnection
{
    private static final String TAG = "LongPollingPresenceTxConnection";

    /**
     * Replaced by every public entry point; the delayed ping retry posts through whichever handler
     * is stored here when it fires.
     */
    Handler handler = null;

    /**
     * Reads response chunks until one parses fully, the stream ends, the read times out, an
     * IOException occurs, or running is cleared elsewhere.
     */
    private void readFromHttpConnection()
    {
        // A null stream from the base class means there is nothing to read, and the method returns
        // without touching the running flag.
        InputStream inputStream = getInputStream();
        if (inputStream != null)
        {
            // Each read fills at most mBufferSize bytes, and parseResponse sees only the bytes of
            // that single read, not an accumulated buffer.
            byte[] lpData = new byte[mBufferSize];

            while (mIsLpConnectionRunning)
            {
                try
                {
                    // Blocks for at most the 45000 ms read timeout set in internalSendGcdo, after
                    // which a SocketTimeoutException ends the loop.
                    int bytesTransferred = inputStream.read(lpData);
                    // A zero-byte read falls through to the short sleep and loops; data read after
                    // running was cleared elsewhere is discarded.
                    if (bytesTransferred > 0 && mIsLpConnectionRunning)
                    {
                        // Every chunk of data pushes the pending reconnect for this mTimestamp
                        // back by 40000 ms, so a live stream is not replaced.
                        GlideWebSocketManager.getInstance().rescheduleNewConnection(mTimestamp, 40000L);
                        final boolean didParsed = parseResponse(Arrays.copyOfRange(lpData, 0, bytesTransferred));
                        Utils.log(TAG, "readFromHttpConnection() didParsed = " + didParsed,3);
                        if (didParsed)
                        {
                            // The first chunk that parses completes the exchange; later bytes on
                            // the stream are not read.
                            mIsLpConnectionRunning = false;
                        }
                    }
                    else if (bytesTransferred < 0)
                    {
                        // read returns -1 at end of stream, which ends the loop without scheduling
                        // another poll.
                        mIsLpConnectionRunning = false;
                    }
                    // A 1 ms pause between reads, so repeated zero-byte reads do not spin the
                    // thread.
                    SystemClock.sleep(1);
                }
                catch (SocketTimeoutException e)
                {
                    Utils.log(TAG, "readFromHttpConnection() T/O on read: e.bytesTransferred = " + e.bytesTransferred,2);
                    // A timeout only stops the loop; unlike the IOException branch below, it
                    // schedules no new long poll.
                    mIsLpConnectionRunning = false;
                }
                catch (IOException e)
                {
                    Utils.log(TAG, "readFromHttpConnection() - we got IOException - " + Log.getStackTraceString(e), 4);
                    mIsLpConnectionRunning = false;
                    // An I/O failure asks the manager for a new presence long poll with zero
                    // delay.
                    GlideWebSocketManager.getInstance().schedulePresenceLongPoll(0L);
                }
            }
            Utils.log(TAG, "readFromHttpConnection() - mIsLpConnectionRunning = " + mIsLpConnectionRunning,2);
            try
            {
                // Close failures are ignored; internalSendGcdo's finally block also calls
                // closeInputStream and disconnects.
                inputStream.close();
            }
            catch (IOException e)
            {

            }
        }
    }

    protected URL buildNextPresencePostUrl(int pingOrPost)
    {
        // Overwrites the field with the host stored in preferences, so the syncEndPointUrl passed
        // to the entry points only serves their emptiness check.
        mSyncEndPointUrl = SharedPrefsManager.getInstance().getPresenceLpHttpEndPointHost();
        if (TextUtils.isEmpty(mSyncEndPointUrl))
        {
            Utils.log(TAG, "buildNextPresencePostUrl() - we have empty host IP - WTF ??? ", 5);
            // Diagnostic only: records whether the session id is empty as well, since both come
            // from the same preferences.
            Utils.log(TAG, "buildNextPresencePostUrl() - SID is empty = "
                    + TextUtils.isEmpty(SharedPrefsManager.getInstance().getMyGlideSid()), 3);
            return null;
        }
        StringBuilder requestUrlBuilder = new StringBuilder();

        final String protocolLabel = mUseSsl ? "https://" : "http://";
        requestUrlBuilder.append(protocolLabel).append(mSyncEndPointUrl).append(":").append(mSyncEndPointPort).append(pingOrPost == 2 ? "/ping" : "/post");
        // A TreeMap keeps the extra parameters ordered by key when GlideRequest.buildUrl combines
        // them with the defaults and the sid.
        TreeMap<String, String> additionalParams = new TreeMap<>();
        additionalParams.put("presence", "1");
        final String sid = SharedPrefsManager.getInstance().getMyGlideSid();
        String strUrl = GlideRequest.buildUrl(requestUrlBuilder.toString(), GlideRequest.getDefaultParams(), additionalParams, sid);
        Utils.log(TAG, " buildNextPresencePostUrl() - strUrl = " + strUrl, 4);
        try
        {
            return new URL(strUrl);
        }
        catch (MalformedURLException e)
        {
            String errorInfo = " buildNextPresencePostUrl() - got MalformedURLException - " + Log.getStackTraceString(e);
            Utils.log(TAG, errorInfo,4);
            return null;
        }
    }

    /**
     * The attempt count starts at 0 from requestPing and rises by one for each delayed retry.
     */
    final boolean postPing(final Handler handler, final ProtobufAdapter protobufAdapter, final boolean useSsl, final String sessionToken,
                                    final String syncEndPointUrl, final int syncEndPointPort, final int attempt)
    {
        this.mSyncEndPointUrl = syncEndPointUrl;
        this.mSyncEndPointPort = syncEndPointPort;
        this.mSessionToken = sessionToken;
        this.mProtobufAdapter = protobufAdapter;
        this.mUseSsl = useSsl;
        this.handler = handler;

        // Runs after the fields are assigned, so a rejected call still leaves its values in the
        // shared fields.
        if (TextUtils.isEmpty(sessionToken) || TextUtils.isEmpty(syncEndPointUrl) || syncEndPointPort <= 0)
        {
            Utils.log(TAG, "requestAcquaintanceStatus  - invalid params...",3);
            return false;
        }

        // Builds the /ping URL; the port comes from the field set just above.
        mUrl = buildNextPresencePostUrl(2);
        if (mUrl == null)
        {
            Utils.log(TAG, " requestAcquaintanceStatus() - Failed, mUrl is empty! ", 0);
            return false;
        }

        // Must be set before the post, because internalSendGcdo returns false at once while this
        // flag is clear.
        mIsLpConnectionRunning = true;

        this.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Utils.log(TAG, "internalSendPing() running",3);

                // A null payload means no body and no length prefix are written, and the response
                // body is not read.
                if (!internalSendGcdo(LongPollingPresenceTxConnection.this, null, false))
                {
                    Utils.log(TAG, "sending ping failed. ",3);
                    // Failures on attempts 0 through 3 are retried 200 ms later, so there is one
                    // first try and up to four retries. A failure on attempt 4 is reported with
                    // logs.
                    if (attempt <= 3)
                    {
                        LongPollingPresenceTxConnection.this.handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The retry re-enters postPing with the captured arguments, so it
                                // rewrites the fields, rebuilds the URL and sets the running flag
                                // again.
                                postPing(handler, protobufAdapter, useSsl, sessionToken, syncEndPointUrl, syncEndPointPort, attempt + 1);
                            }
                        }, 200);
                    }
                    else
                    {
                        AppInfo.reportDevInfoWithLogs(GlideApplication.appContext, "sending ping failed 3 times " ,
                                true, null, "");
                    }
                }
            }
        });
        // true only means the send was queued on the handler; the outcome arrives later through
        // the retry or report path.
        return true;
    }

    public boolean requestPing(final Handler handler, final ProtobufAdapter protobufAdapter, final boolean useSsl, final String sessionToken,
                                    final String syncEndPointUrl, final int syncEndPointPort)
    {
        // Starts the ping at attempt 0, which allows the full retry chain in postPing.
        return postPing(handler, protobufAdapter, useSsl, sessionToken, syncEndPointUrl, syncEndPointPort, 0);
    }

    public boolean requestAcquaintanceStatus(final Handler handler, final ProtobufAdapter protobufAdapter, final boolean useSsl, final String sessionToken,
                                              final String syncEndPointUrl, final int syncEndPointPort, final UUID actionId,
                                              @Nullable final Collection<String> userId, final long sequence)
    {
        this.mSyncEndPointUrl = syncEndPointUrl;
        this.mSyncEndPointPort = syncEndPointPort;
        this.mSessionToken = sessionToken;
        this.mProtobufAdapter = protobufAdapter;
        this.mUseSsl = useSsl;
        this.handler = handler;

        if (TextUtils.isEmpty(sessionToken) || TextUtils.isEmpty(syncEndPointUrl) || syncEndPointPort <= 0)
        {
            Utils.log(TAG, "requestAcquaintanceStatus  - invalid params...",3);
            return false;
        }

        GcdoRequestAcquaintanceStatus.Builder requestAcquaintanceStatus = GcdoRequestAcquaintanceStatus.newBuilder();

        // A null collection is sent as an empty list of user ids rather than rejected.
        final Collection<String> usersList = userId == null ? Collections.<String>emptyList() : userId;
        requestAcquaintanceStatus.addAllUserIds(new ArrayList<String>(usersList));
        // A sequence of -1 or below leaves the field unset in the message.
        if (sequence > -1)
        {
            requestAcquaintanceStatus.setSequence((int)sequence);
        }
        // The action id is carried as the UUID's bytes, so replies and failures can be matched to
        // this request.
        requestAcquaintanceStatus.setActionId(ByteString.copyFrom(Utils.uuidToBytes(actionId)));

        GcdoRequestAcquaintanceStatus requestAcquainStatus = requestAcquaintanceStatus.build();

        final GCDO.Builder gcdoBuilder = GCDO.newBuilder();
        gcdoBuilder.setRequestAcquaintanceStatus(requestAcquainStatus);
        gcdoBuilder.setType(GCDOType.REQUEST_ACQUAINTANCE_STATUS.getNumber());
        // Version 6, the same envelope version used by each message built in this class.
        gcdoBuilder.setVersion(6);

        GCDO gcdo = gcdoBuilder.build();

        final byte[] gcdoBytes = gcdo.toByteArray();

        if (gcdoBytes == null)
        {
            Utils.log(TAG, "requestAcquaintanceStatus  - Failed to construct GCDO !!!", 3);
            // Failures before the post tell PresenceManager about this action id; once queued, the
            // send result is ignored here.
            PresenceManager.getInstance().onPresenceRequestFailed(actionId);
            return false;
        }

        mUrl = buildNextPresencePostUrl(1);
        if (mUrl == null)
        {
            Utils.log(TAG, " requestAcquaintanceStatus() - Failed, mUrl is empty! ", 0);
            PresenceManager.getInstance().onPresenceRequestFailed(actionId);
            return false;
        }

        mIsLpConnectionRunning = true;

        this.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Utils.log(TAG, "requestAcquaintanceStatus() running",3);
                // readResponse is false, so only the status code is handled, and the boolean
                // result is discarded.
                internalSendGcdo(LongPollingPresenceTxConnection.this, gcdoBytes, false);
            }
        });
        return true;
    }

    public boolean sendPresenceRequest(final Handler handler, final ProtobufAdapter protobufAdapter, final boolean useSsl, final String sessionToken,
                                             final String syncEndPointUrl, final int syncEndPointPort, final int activityTypeId,
                                             final long activityTime, final String activityTitle, final String activityStatus, final Collection<String> userId) {
        this.mSyncEndPointUrl = syncEndPointUrl;
        this.mSyncEndPointPort = syncEndPointPort;
        this.mSessionToken = sessionToken;
        this.mProtobufAdapter = protobufAdapter;
        this.mUseSsl = useSsl;
        this.handler = handler;

        // userId must be non-null, because isEmpty is called on it; a non-positive type is
        // rejected before the session checks.
        if (activityTypeId <= 0 || userId.isEmpty())
        {
            Utils.log(TAG, "sendPresenceRequest  - action Id is Empty or user list is empty...",3);
            return false;
        }

        if (TextUtils.isEmpty(sessionToken) || TextUtils.isEmpty(syncEndPointUrl) || syncEndPointPort <= 0)
        {
            Utils.log(TAG, "sendPresenceRequest  - invalid params...",3);
            return false;
        }

        GcdoPresenceActivityUpdate.Builder presenceActivityUpdate = GcdoPresenceActivityUpdate.newBuilder();

        int presenceEventType = -1;

        // 12 and 14 are sent as types 6 and 8 with event 1; 6 and 8 themselves carry event 2
        int activityType = activityTypeId;
        // For example, id 12 is sent as type 6 with event 1, id 6 stays type 6 with event 2, and
        // an unmapped id such as 3 stays type 3 with no event type set.
        if (activityTypeId == 12)
        {
            activityType = 6;
            presenceEventType = 1;
        }
        else if (activityTypeId == 6)
        {
            presenceEventType = 2;
        }
        else if (activityTypeId == 14)
        {
            activityType = 8;
            presenceEventType = 1;
        }
        else if (activityTypeId == 8)
        {
            presenceEventType = 2;
        }

        presenceActivityUpdate.setActivityType(activityType);

        // The long time is narrowed to int for the message field.
        presenceActivityUpdate.setActivityTime((int)activityTime);

        // Empty or null title and status are left out of the message instead of being sent as
        // empty strings.
        if (!TextUtils.isEmpty(activityTitle))
        {
            presenceActivityUpdate.setActivityTitle(activityTitle);
        }

        if (!TextUtils.isEmpty(activityStatus))
        {
            presenceActivityUpdate.setActivityStatus(activityStatus);
        }

        // The event type is only set for the four mapped ids, where it is 1 or 2.
        if (presenceEventType != -1)
        {
            presenceActivityUpdate.setPresenceEventType(presenceEventType);
        }

        presenceActivityUpdate.addAllUserIds(userId);

        GcdoPresenceActivityUpdate activityUpdate = presenceActivityUpdate.build();

        final GCDO.Builder gcdoBuilder = GCDO.newBuilder();
        gcdoBuilder.setPresenceActivityUpdate(activityUpdate);
        gcdoBuilder.setType(GCDOType.PRESENCE_ACTIVITY_UPDATE.getNumber());
        gcdoBuilder.setVersion(6);

        GCDO gcdo = gcdoBuilder.build();

        final byte[] gcdoBytes = gcdo.toByteArray();

        if (gcdoBytes == null)
        {
            Utils.log(TAG, "sendPresenceRequest  - Failed to construct GCDO !!!", 3);
            return false;
        }

        mUrl = buildNextPresencePostUrl(1);
        if (mUrl == null)
        {
            Utils.log(TAG, " sendPresenceRequest() - Failed, mUrl is empty! ", 0);
            return false;
        }

        mIsLpConnectionRunning = true;

        // No failure callback on this path; a failed send is only visible through the
        // response-code handling in internalSendGcdo.
        this.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                internalSendGcdo(LongPollingPresenceTxConnection.this, gcdoBytes, false);
            }
        });

        return true;
    }

    public boolean sendAcquaintanceList(final Handler handler, final ProtobufAdapter protobufAdapter, final boolean useSsl, final String sessionToken,
                                         final String syncEndPointUrl, final int syncEndPointPort, final UUID actionId, final Collection<String> acquaintanceList)
    {
        this.mSyncEndPointUrl = syncEndPointUrl;
        this.mSyncEndPointPort = syncEndPointPort;
        this.mSessionToken = sessionToken;
        this.mProtobufAdapter = protobufAdapter;
        this.mUseSsl = useSsl;
        this.handler = handler;

        // The collection must be non-null; an empty list is rejected before the session parameters
        // are checked.
        if (acquaintanceList.isEmpty())
        {
            Utils.log(TAG, "sendAcquaintanceList  - acquaintanceList is empty...",3);
            return false;
        }

        if (TextUtils.isEmpty(sessionToken) || TextUtils.isEmpty(syncEndPointUrl) || syncEndPointPort <= 0)
        {
            Utils.log(TAG, "sendAcquaintanceList  - invalid params...",3);
            return false;
        }

        GcdoUpdateAcquaintanceList.Builder updateAcquaintanceList = GcdoUpdateAcquaintanceList.newBuilder();

        updateAcquaintanceList.addAllAcquaintances(acquaintanceList);
        updateAcquaintanceList.setActionId(ByteString.copyFrom(Utils.uuidToBytes(actionId)));

        GcdoUpdateAcquaintanceList acquaintanceListUpdate = updateAcquaintanceList.build();

        final GCDO.Builder gcdoBuilder = GCDO.newBuilder();
        gcdoBuilder.setUpdateAcquaintanceList(acquaintanceListUpdate);
        gcdoBuilder.setType(GCDOType.UPDATE_ACQUAINTANCE_LIST.getNumber());
        gcdoBuilder.setVersion(6);

        GCDO gcdo = gcdoBuilder.build();

        final byte[] gcdoBytes = gcdo.toByteArray();

        if (gcdoBytes == null)
        {
            Utils.log(TAG, "sendAcquaintanceList  - Failed to construct GCDO !!!", 3);
            return false;
        }

        mUrl = buildNextPresencePostUrl(1);
        if (mUrl == null)
        {
            Utils.log(TAG, " sendAcquaintanceList() - Failed, mUrl is empty! ", 0);
            return false;
        }

        mIsLpConnectionRunning = true;

        this.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Utils.log(TAG, "updateAcquaintanceList() running",3);

                // readResponse is true here, so a 200 reply is also read and parsed; any false
                // result reports this action id as failed to PresenceManager.
                if (!internalSendGcdo(LongPollingPresenceTxConnection.this, gcdoBytes, true))
                {
                    PresenceManager.getInstance().onPresenceRequestFailed(actionId);
                }
            }
        });

        return true;
    }

    /**
     * Static, but works entirely on the given connection's fields (mUrl, mUseSsl,
     * mHttpUrlConnection and the running flag) and runs on the handler thread. It returns true
     * only for a 200 response that raised no IOException.
     */
    static boolean internalSendGcdo(LongPollingPresenceTxConnection pConnection, final byte[] gcdoBytes, final boolean readResponse)
    {
        Utils.log(TAG, "internalSendGcdo() ",3);
        // The guard makes each scheduled send run once: this method clears the flag at the end, so
        // a second queued runnable returns false.
        if (!pConnection.mIsLpConnectionRunning)
        {
            Utils.log(TAG, "internalSendGcdo()  - LP presence TX Connection is no longer Running",4);
            return false;
        }
        boolean rv = true;

        final long startTime = System.currentTimeMillis();
        try
        {
            pConnection.mHttpUrlConnection = (HttpURLConnection) pConnection.mUrl.openConnection();
            pConnection.mHttpUrlConnection.setInstanceFollowRedirects(true);
            pConnection.mHttpUrlConnection.setRequestMethod("POST");
            pConnection.mHttpUrlConnection.setDoInput(true);
            pConnection.mHttpUrlConnection.setDoOutput(true);
            pConnection.mHttpUrlConnection.setUseCaches(false);
            // The 30 s connect and 45 s read timeouts bound how long the handler thread can be
            // blocked by one request.
            pConnection.mHttpUrlConnection.setConnectTimeout(30000);
            pConnection.mHttpUrlConnection.setReadTimeout(45000);
            if (pConnection.mUseSsl)
            {
                ((HttpsURLConnection) pConnection.mHttpUrlConnection).setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
            }

            if (gcdoBytes != null)
            {
                // two-byte little-endian length prefix before the payload
                final short gcdoSize = (short) gcdoBytes.length;
                byte[] sizeBytes = new byte[2];
                // For example, a 300-byte payload is 0x012C, so the prefix is 0x2C then 0x01.
                sizeBytes[0] = (byte) (gcdoSize & 0xFF);
                sizeBytes[1] = (byte) ((gcdoSize & 0xFF00) >> 8);

                pConnection.mHttpUrlConnection.getOutputStream().write(sizeBytes);
                // The prefix and payload go out back to back on the same request body stream.
                pConnection.mHttpUrlConnection.getOutputStream().write(gcdoBytes);
            }

            // Reading the status sends the request and waits for the reply headers; connection
            // failures surface here as IOException.
            final int responseCode = pConnection.mHttpUrlConnection.getResponseCode();
            final long endTime = System.currentTimeMillis();
            if (responseCode == 200)
            {
                if (readResponse)
                {
                    pConnection.readFromHttpConnection();
                }
            }
            else if (responseCode == 413 || responseCode == 503)
            {
                // Default of 60 seconds, kept when the header is missing or non-numeric, since
                // parseInt throws NumberFormatException for both.
                int retryAfterInt = 60;
                String retryAfter = pConnection.mHttpUrlConnection.getHeaderField("retry-after");
                try
                {
                    retryAfterInt = Integer.parseInt(retryAfter);
                }
                catch (NumberFormatException e)
                {
                    Utils.log(TAG,
                            "LP TX Presence - internalSendGcdo() -- we got NumberFormatException on 503/413 error - strRetryAfter = " + retryAfter,5);
                }
                // The header is in seconds and the deadline is absolute; for example, "120" sets
                // the presence timeout to now plus 120000 ms.
                GlideWebSocketManager.getInstance().updatePresenceTimeout(1000L * retryAfterInt + SystemInfo.getCurrentTimeMillis());
                rv = false;
            }
            else if (responseCode == 401 || responseCode == 403)
            {
                // Rejected credentials trigger a session check instead of a retry here.
                GlideWebSocketManager.getInstance().verifySession();
                rv = false;
            }
            else if (responseCode == 405)
            {
                // 405 pushes the presence timeout 24 hours ahead, which is 86400000 ms from now.
                GlideWebSocketManager.getInstance().updatePresenceTimeout(SystemInfo.getCurrentTimeMillis() + 24L * 60L * 60L * 1000L);
                rv = false;
            }
            else
            {
                final String message = "LP TX Presence - internalSendGcdo() - we got bad response code = " + responseCode;
                Utils.log(TAG, message,4);
                pConnection.handleErrorResponse();
                rv = false;
                // Only codes above 400 signal a long-poll failure; 400 itself and other non-200
                // codes below it only go through handleErrorResponse.
                if (responseCode > 400)
                {
                    GlideWebSocketManager.getInstance().onPresenceLongPollFailed();
                }
            }
        }
        catch (IOException e)
        {
            final String stackTrace = Log.getStackTraceString(e);
            final String message = "internalSendGcdo() - LP connection Failed! we got IOException - " + stackTrace;
            Utils.log(TAG, message,4);
            // Network and stream errors go through the same error handler as unexpected status
            // codes, but they do not notify the manager.
            pConnection.handleErrorResponse();
            rv = false;
        }
        finally
        {
            // Runs on success, error status and IOException alike, so the connection is closed and
            // the field nulled before any later send.
            pConnection.closeInputStream();
            if (pConnection.mHttpUrlConnection != null)
            {
                pConnection.mHttpUrlConnection.disconnect();
                pConnection.mHttpUrlConnection = null;
            }
        }
        // Cleared on every path past the guard, so the next request must set the flag again before
        // it is queued.
        pConnection.mIsLpConnectionRunning = false;
        return rv;
    }
}
