/*
 * Fetches presence data by issuing HTTP GET long polls on a dedicated background HandlerThread.
 * init stores the endpoint, token and adapter and starts that thread; it must run before start(),
 * which posts one sendGetRequest to the thread. sendGetRequest re-reads the host, builds the URL
 * and issues the GET. A 200 streams the body into parseResponse until end of stream, timeout or
 * error. Other statuses become GlideWebSocketManager calls: a retry-after delay, session
 * verification, a short poll or a failure report. Follow-up polls are scheduled through
 * GlideWebSocketManager rather than by this class.
 */
package com.ixbeto.network;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.ixbeto.glideapp.Utils.GlideRequest;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.GlideWebSocketManager;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.protocol.ProtobufAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class LongPollingPresenceReceiveConnection extends LongPollingHttpConnection {
  private static final String TAG = "LongPollingPresenceReceiveConnection";

  private Handler mHandler = null;
  private HandlerThread mHandlerThread = null;

  public LongPollingPresenceReceiveConnection() {
  }

  /**
   * Creates and starts a new HandlerThread on every call; start() depends on the mHandler created
   * here.
   */
  public void init(final ProtobufAdapter p_protobufAdapter, final boolean useSsl, final String p_sSessionToken, final String host, final int p_iHostPort) {

    mSyncEndPointUrl = host;
    mSyncEndPointPort = p_iHostPort;

    mSessionToken = p_sSessionToken;

    mProtobufAdapter = p_protobufAdapter;

    mUseSsl = useSsl;

    mHandlerThread = new HandlerThread("LongPollingPresenceReceiveConnectionThread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
    mHandlerThread.start();
    mHandler = new Handler(mHandlerThread.getLooper());
  }

  /**
   * Returns early if already running. The flag is set before posting, so a second call returns
   * early, and the request itself runs on the handler thread rather than the caller's thread.
   */
  public boolean start() {
    if (mIsLpConnectionRunning) {
      return true;
    }

    mIsLpConnectionRunning = true;

    mHandler.post(new Runnable() {
      @Override
      public void run() {
        sendGetRequest(LongPollingPresenceReceiveConnection.this);
      }
    });

    return true;
  }

  /**
   * Static and given the connection explicitly; it runs on the handler thread and returns early
   * once the running flag has been cleared.
   */
  static void sendGetRequest(final LongPollingPresenceReceiveConnection p_LpConnection) {
    if (!p_LpConnection.mIsLpConnectionRunning) {
      Utils.log(TAG, "sendGetRequest()  - Sync Connection is no longer Running", 4);
      return;
    }

    // A 40 s poll is scheduled before the request starts; while data arrives, each received chunk
    // calls rescheduleNewConnection with the same 40 s.
    GlideWebSocketManager.getInstance().schedulePresenceLongPoll(40000L);

    // The host is re-read from preferences on every poll, while the port and SSL flag keep the
    // values given to init.
    p_LpConnection.mSyncEndPointUrl = SharedPrefsManager.getInstance().getPresenceLpHttpEndPointHost();
    p_LpConnection.mUrl = buildNextPresenceGetUrl(p_LpConnection);
    if (p_LpConnection.mUrl == null) {
      Utils.log(TAG, " sendGetRequest() - Failed, mUrl is empty! ", 4);
      GlideWebSocketManager.getInstance().onPresenceLongPollFailed();
      return;
    }

    try {
      long l_lConnectionStart = System.currentTimeMillis();

      p_LpConnection.mHttpUrlConnection = (HttpURLConnection) p_LpConnection.mUrl.openConnection();
      p_LpConnection.mHttpUrlConnection.setInstanceFollowRedirects(true);
      p_LpConnection.mHttpUrlConnection.setDoInput(true);
      // Connect timeout is 30 s and read timeout 45 s; a read blocked longer than 45 s throws
      // SocketTimeoutException inside readFromHttpConnection.
      p_LpConnection.mHttpUrlConnection.setConnectTimeout(30000);
      p_LpConnection.mHttpUrlConnection.setReadTimeout(45000);
      p_LpConnection.mHttpUrlConnection.setRequestMethod("GET");

      if (p_LpConnection.mUseSsl) {
        HttpsURLConnection l_sUrlConn = (HttpsURLConnection) p_LpConnection.mHttpUrlConnection;
        // This cast holds because buildNextPresenceGetUrl uses the https scheme whenever mUseSsl
        // is set.
        l_sUrlConn.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
      }

      // perform the request
      final int responseCode = p_LpConnection.mHttpUrlConnection.getResponseCode();

      final long l_lConnectionFinish = System.currentTimeMillis();

      switch (responseCode) {
        case 200: {
          // Through reportConnectOnce, only the first connect outcome in the process is logged.
          p_LpConnection.reportConnectOnce(p_LpConnection.mSyncEndPointUrl, responseCode, 1, null);

          // message available
          p_LpConnection.readFromHttpConnection();
        }
        break;

        // Waits for Retry-After seconds; a missing or non-numeric header makes parseInt throw,
        // keeping the 60 s default. Example: "120" sets the timeout to now + 120000 ms.
        case 503:
        case 413: {
          String strRetryAfter = p_LpConnection.mHttpUrlConnection.getHeaderField("retry-after");
          int iRetryAfter = 60; // default is 1 min

          try {
            iRetryAfter = Integer.parseInt(strRetryAfter);
          } catch (final NumberFormatException e) {
            Utils.log(TAG, "LP Presence - sendGetRequest() -- we got NumberFormatException on 503/413 error - strRetryAfter = " + strRetryAfter, 5);
          }

          GlideWebSocketManager.getInstance().updatePresenceTimeout(iRetryAfter * 1000L + SystemInfo.currentTimeMillis());
        }
        break;

        case 403:
        case 401: {
          // we need to reverify the session
          GlideWebSocketManager.getInstance().verifySession();
        }
        break;

        // 86400000 ms is 24 hours.
        case 405: {
          // retry in 24 hours
          GlideWebSocketManager.getInstance().updatePresenceTimeout(SystemInfo.currentTimeMillis() + 86400000L);
        }
        break;

        // Logs the error body. Other 2xx codes get a 10 s poll, codes above 400 report failure,
        // and 3xx or exactly 400 keep only the 40 s schedule set earlier.
        default: {
          Utils.log(TAG, "LP Presence - sendGetRequest() - we got bad response code = " + responseCode, 4);

          p_LpConnection.handleErrorResponse();
          if(responseCode < 300) {
            // very short poll with delay
            GlideWebSocketManager.getInstance().schedulePresenceLongPoll(10000L);
          }else if (responseCode > 400){
            GlideWebSocketManager.getInstance().onPresenceLongPollFailed();
          }
        }
        break;
      }

      if (responseCode != 200) {
        // send log to server
        p_LpConnection.reportConnectOnce(p_LpConnection.mSyncEndPointUrl, responseCode, 0, p_LpConnection.mHttpUrlConnection.getResponseMessage());
      }
    } catch (final IOException e) {
      // Connect failures and timeouts before a status is known end up here, so the reported
      // response code is null.
      Utils.log(TAG, "sendGetRequest() - Failed! we got IOException - " + android.util.Log.getStackTraceString(e), 4);
      p_LpConnection.handleErrorResponse();
      GlideWebSocketManager.getInstance().onPresenceLongPollFailed();

      p_LpConnection.reportConnectOnce(p_LpConnection.mSyncEndPointUrl, null, 0, e.getMessage());
    } finally {
      // Runs after both success and failure; nulling the connection makes getInputStream and
      // handleErrorResponse no-ops until the next request.
      p_LpConnection.closeInputStream();
      if (p_LpConnection.mHttpUrlConnection != null) {
        p_LpConnection.mHttpUrlConnection.disconnect();
        p_LpConnection.mHttpUrlConnection = null;
      }
    }
  }

  private static URL buildNextPresenceGetUrl(final LongPollingPresenceReceiveConnection p_LpConnection) {
    if (TextUtils.isEmpty(p_LpConnection.mSyncEndPointUrl)) {
      Utils.log(TAG, "buildNextPresenceGetUrl() - we have empty host IP - WTF ??? ", 5);
      Utils.log(TAG, "buildNextPresenceGetUrl() - SID = " + SharedPrefsManager.getInstance().getMyGlideSid(), 3);
      return null;
    }

    StringBuilder l_sbFullUrl = new StringBuilder();
    l_sbFullUrl.append(p_LpConnection.mUseSsl ? "https://" : "http://");
    l_sbFullUrl.append(p_LpConnection.mSyncEndPointUrl);
    l_sbFullUrl.append(":");
    l_sbFullUrl.append(p_LpConnection.mSyncEndPointPort);
    l_sbFullUrl.append("/");
    TreeMap<String, String> l_mapParms = new TreeMap<>();
    l_mapParms.put("n", String.valueOf(p_LpConnection.mTimestamp));
    l_mapParms.put("presence", "1");


    final String l_strEndSid = SharedPrefsManager.getInstance().getMyGlideSid();
    final String l_strFullUrl = GlideRequest.buildUrl(l_sbFullUrl.toString(), GlideRequest.getDefaultParams(), l_mapParms,
        l_strEndSid);

    URL l_oUrl = null;
    try {
      l_oUrl = new URL(l_strFullUrl);
    } catch (final MalformedURLException e) {
      Utils.log(TAG, " buildNextPresenceGetUrl() - got MalformedURLException - " +
              android.util.Log.getStackTraceString(e), 4);
    }

    return l_oUrl;
  }

  /**
   * Reads until end of stream (-1), stop(), or an error. Each chunk is copied to its exact length
   * before parseResponse, because parseResponse wraps the whole array. A zero-byte read just loops
   * again.
   */
  private void readFromHttpConnection() {
    InputStream in = getInputStream();
    if (in != null) {
      int l_iBytesRead = 0;
      byte [] l_timeoutReadBuffer = new byte[mBufferSize];

      while (mIsLpConnectionRunning) {
        try {
          if ((l_iBytesRead = in.read(l_timeoutReadBuffer)) > 0) {
            if (mIsLpConnectionRunning) {
              GlideWebSocketManager.getInstance().rescheduleNewConnection(mTimestamp, 40000L);
              parseResponse(Arrays.copyOfRange(l_timeoutReadBuffer, 0, l_iBytesRead));
            }
          } else if (l_iBytesRead < 0) {
            break;
          }
          SystemClock.sleep(1);
        } catch (SocketTimeoutException e) {
          // Clearing the flag ends the loop, and later sendGetRequest calls return early until
          // start() sets it again.
          Utils.log(TAG, "readFromHttpConnection() T/O on read: e.bytesTransferred = " + e.bytesTransferred, 2);
          mIsLpConnectionRunning = false;
        } catch (IOException e) {
          Utils.log(TAG, "readFromHttpConnection() - we got IOException - " + e.getMessage(), 4);
          mIsLpConnectionRunning = false;

          // Unlike a timeout, an I/O error also asks for an immediate new poll, with 0 ms delay.
          GlideWebSocketManager.getInstance().schedulePresenceLongPoll(0);
        }
      }

      Utils.log(TAG, "readFromHttpConnection() - mIsLpConnectionRunning = " + mIsLpConnectionRunning, 2);
      try {
        in.close();
      } catch (final IOException e) {
      }
    }
  }

  /**
   * Static, so the flag is shared by every instance and the connect event is logged at most once
   * per process.
   */
  private static boolean connectEventSent;
  private void reportConnectOnce(final String host, @Nullable final Integer responseCode, final int success,
                                 @Nullable final String errorDetails) {
    if(connectEventSent){
      return;
    }

    connectEventSent = true;

    logConnectEvent(host, responseCode, success, errorDetails);
  }

  /**
   * Also quits the handler thread, so pending posted requests are dropped; a read in progress ends
   * only when its loop next checks the flag.
   */
  @Override
  public void stop() {
    mIsLpConnectionRunning = false;
    mHandlerThread.quit();
  }
}
