/*
 * Keeps two server channels alive for the signed-in user: a sync channel (type 1) and a presence
 * channel (type 2). Each runs over a WebSocketWrapper or, when the socket can't be used, over HTTP
 * long polling. startConnections, the failure callbacks and the connectivity receiver pick a
 * transport per channel, using ban dates and flags from SharedPrefsManager, and double a
 * per-channel back-off on each failure. Timed work runs on one background worker handler,
 * long-poll connections get their own handler threads, and a wake-up alarm closes sockets left
 * open in the background. Decoded server data from either transport comes back through the
 * GlideWebSocketListener callbacks, which write to the database and call the presence, premium and
 * notification managers.
 */
package com.ixbeto.glideapp.managers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.Process;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.android.volley.VolleyError;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.AppInfo;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideErrorListener;
import com.ixbeto.glideapp.Utils.GlideListener;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.NetworkUtils;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.GlideThread;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.network.LongPollingHttpConnection;
import com.ixbeto.network.LongPollingPresenceReceiveConnection;
import com.ixbeto.network.LongPollingPresenceTxConnection;
import com.ixbeto.network.LongPollingSyncConnection;
import com.ixbeto.network.WebSocketWrapper;
import com.ixbeto.protocol.GlideWebSocketListener;
import com.ixbeto.protocol.GsdoBlockListUpdateWrapper;
import com.ixbeto.protocol.GsdoErrorWrapper;
import com.ixbeto.protocol.GsdoFavoriteActionWrapper;
import com.ixbeto.protocol.GsdoLpHandshakeWrapper;
import com.ixbeto.protocol.GsdoNewMessageWrapper;
import com.ixbeto.protocol.GsdoPresenceUpdateWrapper;
import com.ixbeto.protocol.GsdoProfileUpdateWrapper;
import com.ixbeto.protocol.GsdoThreadChangeWrapper;
import com.ixbeto.protocol.GsdoUpdateMessageWrapper;
import com.ixbeto.protocol.GsdoUpdatePremiumWrapper;
import com.ixbeto.protocol.GsdoUserPollWrapper;
import com.ixbeto.protocol.ProtobufAdapter;
import com.koushikdutta.async.future.Cancellable;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpClientMiddleware;
import com.koushikdutta.async.http.AsyncHttpRequest;

import app.log.StringHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import org.json.JSONObject;

/**
 * There is a single instance, reached through getInstance. It passes itself as the listener to
 * each socket init and each ProtobufAdapter it creates, so decoded traffic from both channels and
 * both transports ends up in the callbacks at the end of this class.
 */
public class GlideWebSocketManager implements GlideWebSocketListener {

  /**
   * Receives the wake-up alarm that is set when the app is hidden with a socket still active. If
   * the app is still in the background and either socket is connected or connecting, it holds the
   * shared partial wake lock for up to 30000 ms and schedules a disconnect on both sockets. In the
   * foreground it does nothing.
   */
  public static class GlideWebsocketWakefulAlarm extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (!GlideApplication.isInForeground()) {
        if (GlideWebSocketManager.getInstance().isSocketConnected(1)
          || GlideWebSocketManager.getInstance().isSocketConnected(2)) {
          PowerManager.WakeLock wakeLock = getWakeLock(context);
          wakeLock.acquire(30 * 1000L);
          if (GlideWebSocketManager.getInstance().syncSocket != null) {
            GlideWebSocketManager.getInstance().syncSocket.scheduleDisconnect();
          }
          if (GlideWebSocketManager.getInstance().presenceSocket != null) {
            GlideWebSocketManager.getInstance().presenceSocket.scheduleDisconnect();
          }
        }
      }
    }
  }

  /**
   * Static and overwritten on each connectToWebSocket call, so it holds the id from the most
   * recent connect attempt.
   */
  private static String glideId;
  private static final Object instanceLock = new Object();
  /**
   * Volatile, so the double-checked read in getInstance can't see a partly built manager outside
   * the lock.
   */
  private static volatile GlideWebSocketManager instance = null;

  /**
   * Connectivity receiver that onAppVisibilityChanged registers when visible becomes true and
   * unregisters when it becomes false.
   */
  private WebSocketConnectionUpdater connectionUpdater;

  /**
   * Per-channel back-off in ms. Each failure callback doubles it before use, so the first retry
   * after a reset waits 2000 ms, and values above 32000 wrap back to 1000. A successful connect,
   * resetConnections and verifySession set it back to 1000, and for presence so does a long-poll
   * handshake.
   */
  private long presenceBackOffMs = 1000L;
  private long syncBackOffMs = 1000L;
  /**
   * Static, so the alarm receiver and the manager share one partial wake lock, which getWakeLock
   * creates lazily.
   */
  private static volatile PowerManager.WakeLock wakeLock = null;
  /**
   * Set when the app becomes visible with a pending thread sync. cancelPendingSyncStart consumes
   * it by enqueueing one sync once the sync channel's transport has been settled.
   */
  private boolean pendingSyncStart = false;

  /**
   * Assigned in the constructor and not reassigned anywhere else in this class.
   */
  private WebSocketWrapper syncSocket = null;
  private WebSocketWrapper presenceSocket = null;

  /**
   * Looper thread for the queued long-poll tasks and the socket send runnables, so socket sends
   * don't run on the caller's thread.
   */
  private Handler workerHandler;
  /**
   * Response heads of requests tagged with SocketTypeHeader. The middleware writes them on the
   * HTTP client's thread, and they are read or cleared by socket type.
   */
  private AsyncHttpClientMiddleware.ResponseHead mLastPresenceResponseHeader = null;
  private AsyncHttpClientMiddleware.ResponseHead mLastSyncResponseHeader = null;
  private AlarmManager alarmManager = null;
  /**
   * Broadcast to GlideWebsocketWakefulAlarm. It is set as an RTC wake-up alarm 60000 ms after the
   * app is hidden and cancelled when the app becomes visible.
   */
  PendingIntent wakeupIntent;

  /**
   * The sync long-poll connection is created once and reused across restarts; its handler thread
   * is created on the first start and kept.
   */
  private LongPollingSyncConnection mSyncLongPollConnection = null;
  private Handler mSyncLongPollHandler = null;
  /**
   * True while syncLongPollTask is posted on workerHandler. connectSafelyIfNeeded reads it to
   * cancel a queued long poll before trying the socket.
   */
  private volatile boolean mSyncLongPollQueued = false;

  /**
   * Sends one presence action over the presence socket when run on workerHandler. The users
   * collection is kept by reference, and didSucceed only records the send result after
   * sendPresenceAction has already returned true.
   */
  private class PresenceSender implements Runnable {
    final int actionId;
    final long actionInterval;
    final String threadId;
    final String messageId;
    final Collection users;
    boolean didSucceed;


    public PresenceSender(int actionId, long actionInterval, String threadId, String messageId,
      Collection users) {
      this.actionId = actionId;
      this.actionInterval = actionInterval;
      this.threadId = threadId;
      this.messageId = messageId;
      this.users = users;
      didSucceed = false;
    }

    @Override
    public void run() {
      didSucceed = presenceSocket.sendPresenceActivityUpdate(actionId, actionInterval, threadId, messageId, users);
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder("PresenceSender{");
      sb.append("mActionId=")
        .append(actionId);
      sb.append(", mActionInterval=")
        .append(actionInterval);
      sb.append(", mThreadId='")
        .append(threadId)
        .append('\'');
      sb.append(", mMessageId='")
        .append(messageId)
        .append('\'');
      sb.append(", mDidSucceed=")
        .append(didSucceed);
      sb.append(", mUsers=")
        .append(users);
      sb.append('}');
      return sb.toString();
    }
  }

  /**
   * Posted to workerHandler by sendAcquaintanceList only when the presence socket is connected.
   */
  private class AcquaintanceListSender implements Runnable {
    /**
     * The request id and the caller's collection are stored as given, so changes the caller makes
     * before run are part of what gets sent.
     */
    UUID requestId;
    Collection<String> acquaintanceList;

    public AcquaintanceListSender(UUID requestId, Collection<String> acquaintanceList) {
      this.requestId = requestId;
      this.acquaintanceList = acquaintanceList;
    }

    @Override
    public void run() {
      presenceSocket.sendUpdateAcquaintanceList(requestId, acquaintanceList);
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder("PresenceSender{");
      sb.append(" mRequestId =").append(requestId);
      sb.append(", mAcquaintanceList count = ");
      sb.append(acquaintanceList.size());
      sb.append(" }");
      return sb.toString();
    }
  }

  /**
   * Asks the presence socket for acquaintance status on workerHandler. A failed send is reported
   * to PresenceManager under the same request id, because requestAcquaintanceStatus has already
   * returned true by then.
   */
  private class requestAcquaintanceStatusRunnable implements Runnable {
    UUID requestId;
    Collection<String> acquaintanceList;
    long timeoutMs;
    boolean didSucceed = false;

    /**
     * The list is copied into a new ArrayList, so changes the caller makes after posting don't
     * alter the request.
     */
    public requestAcquaintanceStatusRunnable(UUID requestId, Collection<String> acquaintanceList, long timeoutMs) {
      this.requestId = requestId;
      // A null list is kept as null, since requestAcquaintanceStatus accepts @Nullable.
      this.acquaintanceList = acquaintanceList == null ? null : new ArrayList<String>(acquaintanceList);
      this.timeoutMs = timeoutMs;
    }

    @Override
    public void run() {
      didSucceed = presenceSocket.sendAcquaintanceStatus(requestId, acquaintanceList, timeoutMs);
      if (!didSucceed) {
        PresenceManager.getInstance().onAcquaintanceStatusFailed(requestId);
      }
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder("PresenceSender{");
      sb.append("mRequestId =").append(requestId);
      sb.append(", mAcquaintanceList count = ");
      // A null list counts as 0 here, matching the null that the constructor keeps.
      sb.append(acquaintanceList == null ? 0 : acquaintanceList.size());
      sb.append('}');
      return sb.toString();
    }
  }

  /**
   * Prevent public initialization
   */
  private GlideWebSocketManager() {
    // Runs once, through getInstance. The alarm manager and the PendingIntent built next let
    // onAppVisibilityChanged schedule and cancel the background wake-up.
    alarmManager = (AlarmManager) GlideApplication.context.getSystemService(Context.ALARM_SERVICE);
    // FLAG_UPDATE_CURRENT reuses an existing PendingIntent for this receiver and request code.
    // FLAG_IMMUTABLE stops holders of the intent from changing it, and newer Android versions
    // require a mutability flag to be set.
    wakeupIntent = PendingIntent
      .getBroadcast(GlideApplication.context, 2000, new Intent(GlideApplication.context,
        GlideWebsocketWakefulAlarm.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Background-priority thread that backs workerHandler; nothing in this class quits it.
    HandlerThread thread = new HandlerThread("WebSocketManagerThread",
      Process.THREAD_PRIORITY_BACKGROUND);
    thread.start();
    this.workerHandler = new Handler(thread.getLooper());
    // The wrapper numbers match the socket types used throughout this class: 1 is sync and 2 is
    // presence.
    syncSocket = new WebSocketWrapper(1);
    presenceSocket = new WebSocketWrapper(2);
    connectionUpdater = new WebSocketConnectionUpdater();
    // Added to the process-wide default AsyncHttpClient, so it sees the response headers of every
    // request made through that client, not only the sockets' requests. A request whose
    // SocketTypeHeader is 1 or 2 has its response head stored for that type. Other numbers,
    // non-numeric text and untagged requests are only logged.
    AsyncHttpClient.getDefaultInstance().insertMiddleware(new AsyncHttpClientMiddleware() {
      @Override
      public void onHeadersReceived(OnHeadersReceivedData data) {
        if (data != null && data.request != null && data.request.getHeaders() != null) {
          final String socketTypeHeader = data.request.getHeaders()
            .get("SocketTypeHeader");
          if (!TextUtils.isEmpty(socketTypeHeader)) {
            try {
              // Integer.valueOf throws NumberFormatException for non-numeric text; the catch below
              // logs it and stores nothing.
              int socketType = Integer.valueOf(socketTypeHeader);
              switch (socketType) {
                case 1:
                  mLastSyncResponseHeader = data.response;
                  Utils.log("GlideWebSocketManager",
                    "onHeadersReceived - mLastSyncResponseHeader", 1);
                  break;
                case 2:
                  mLastPresenceResponseHeader = data.response;
                  Utils.log("GlideWebSocketManager",
                    "onHeadersReceived - mLastPresenceResponseHeader", 1);
                  break;
                default:
                  Utils.log("GlideWebSocketManager", "Got non-supported socket type!", 3);
              }
            } catch (NumberFormatException e) {
              Utils.log("GlideWebSocketManager", "Can't parse socket type number? " + e, 5);
            }
          } else {
            Utils.log("GlideWebSocketManager",
              StringHelper.startBuilder("No socket type headers? ")
                .append(data.request.getHeaders())
                .toString(), 4);
          }
        } else {
          // A null data is logged as missing response headers; otherwise the request or its
          // headers were missing.
          Utils.log("GlideWebSocketManager", StringHelper.startBuilder("No ")
            .append(data == null ? "response" : "request")
            .append(" headers?! ")
            .toString(), 4);
        }
      }

      // The remaining hooks do nothing and return null or false, leaving those stages of the
      // request to the client and to any other middleware.
      @Override
      public void onRequest(OnRequestData data) {

      }

      @Override
      public AsyncHttpRequest onResponseReady(OnResponseReadyData data) {
        return null;
      }

      @Override
      public void onRequestSent(OnRequestSentData data) {

      }

      @Override
      public boolean exchangeHeaders(OnExchangeHeaderData data) {
        return false;
      }

      @Override
      public Cancellable getSocket(GetSocketData data) {
        return null;
      }

      @Override
      public void onBodyDecoder(OnBodyDecoderData data) {

      }

      @Override
      public void onResponseComplete(OnResponseCompleteData data) {

      }
    });
  }

  /**
   * When the flag is set, it is cleared and one thread sync is enqueued, so each setting of the
   * flag leads to at most one sync.
   */
  private void cancelPendingSyncStart() {
    if (pendingSyncStart) {
      pendingSyncStart = false;
      ThreadSyncService.enqueueSync(13);
    }
  }

  /**
   * True from verifySession until either session listener runs. While it is true, resetConnections
   * returns early, onSocketDisconnected queues no long poll, and the 60000 ms fallback retries
   * aren't scheduled.
   */
  private volatile boolean mVerifyingCredentials = false;

  /**
   * Runs when session verification succeeds. It clears the verifying flag before
   * startConnections, because several reconnect paths stay idle while the flag is set.
   */
  private final GlideListener mVerifySessionGlideListener = new GlideListener() {
    @Override
    public void onGlideResponse(@Nullable JSONObject response) {
      mVerifyingCredentials = false;
      if (response != null) {
        Utils.log("GlideWebSocketManager",
          StringHelper.startBuilder("mVerifySessionGlideListener: ")
            .append(response.toString())
            .toString(), 5);
      }
      startConnections();
    }
  };

  /**
   * On failure the listener only clears the flag. Nothing reconnects from here, so connections
   * come back only when another path calls in, such as onAppVisibilityChanged or the connectivity
   * receiver.
   */
  private final GlideErrorListener mVerifySessionGlideErrorListener = new GlideErrorListener() {
    @Override
    public void onGlideError(@Nullable VolleyError error) {
      mVerifyingCredentials = false;
      if (error != null) {
        Utils.log("GlideWebSocketManager",
          StringHelper.startBuilder("mVerifySessionGlideListener: ")
            .append(NetworkUtils.describeVolleyError(error))
            .toString(), 5);
      }
    }
  };

  public static GlideWebSocketManager getInstance() {
    /*
     * Returns the glide WebSocket manager's instance. Uses double-check to make sure the
     * instance is initialized only once.
     */
    if (instance == null) {
      Utils.log("GlideWebSocketManager", "GlideWebSocketManager getInstance() instance == null... making....", 0);
      // The second null check inside the lock stops two threads that both saw null outside it from
      // building two managers.
      synchronized (instanceLock) {
        if (instance == null) {
          instance = new GlideWebSocketManager();
        }
        instanceLock.notifyAll();
      }
      if (instance == null) {
        Utils.log("GlideWebSocketManager", "GlideWebSocketManager getInstance() instance == null", 0);
        AppInfo.reportDevInfoWithLogs(GlideApplication.context, "GlideWebSocketManager.getInstance() made instance stay null for some freak of nature", true, null, null);
      }
    }
    return instance;
  }

  private HandlerThread mPresenceTxThread = null;
  private Object mPresenceTxLock = new Object();
  private Handler mPresenceTxHandler = null;
  /**
   * Lazily starts one background thread and handler for long-poll presence sends, which every
   * LongPollingPresenceTxConnection created here shares. The check outside the lock skips locking
   * once both exist; each field is checked again under mPresenceTxLock so that only one thread and
   * one handler get created.
   */
  private Handler getPresenceTxHandler() {

    if (mPresenceTxThread == null || mPresenceTxHandler == null) {

      synchronized (mPresenceTxLock) {

        if (mPresenceTxThread == null) {
          mPresenceTxThread = new HandlerThread("LongPollingPresenceTxConnectionThread", Process.THREAD_PRIORITY_BACKGROUND);
          mPresenceTxThread.start();
        }

        if (mPresenceTxHandler == null) {
          mPresenceTxHandler = new Handler(mPresenceTxThread.getLooper());
        }
      }
    }

    return mPresenceTxHandler;
  }

  /**
   * Returns the single partial wake lock, creating it on first use. The null check is repeated
   * under a lock so that two first callers don't each create one.
   */
  private static PowerManager.WakeLock getWakeLock(Context context) {
    // lazy loading: first call, create wakeLock via PowerManager.
    if (wakeLock == null) {
      //get the PowerManager
      PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

      //create the wakeLock
      synchronized ("GlideWebSocketManager") {
        if (wakeLock == null) {
          wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "glide:websocketwakelock");
        }
      }
    }
    return wakeLock;
  }

  /**
   * Any socket type other than 1 returns the presence head. The value is null until the middleware
   * has seen a tagged response, and again after clearLastResponseHeader.
   */
  public AsyncHttpClientMiddleware.ResponseHead getLastResponseHeader(int socketType) {
    if (socketType == 1) {
      return mLastSyncResponseHeader;
    }
    return mLastPresenceResponseHeader;
  }

  public void clearLastResponseHeader(int socketType) {
    if (socketType == 1) {
      mLastSyncResponseHeader = null;
    } else {
      mLastPresenceResponseHeader = null;
    }
  }

  /**
   * Posted on workerHandler by scheduleSyncLongPoll and startSyncLongPoll. If the sync socket has
   * become connected or connecting by the time it runs, it does nothing. Otherwise it starts long
   * polling if that is allowed, or enters the back-off path through onSyncLongPollFailed, which
   * may choose the socket again.
   */
  private final Runnable syncLongPollTask = new Runnable() {
    @Override
    public void run() {
      // if the sync web socket isn't connected
      if (!isSocketConnected(1)) {
        // then connect to LP instead
        if (shouldUseSyncLongPoll()) {
          startSyncLongPoll(GlideWebSocketManager.this);
        } else {
          Utils.log("GlideWebSocketManager", "run: - can't start Http Sybc LongPolling, returning to Web-socket.", 1);
          onSyncLongPollFailed();
        }
      }

      mSyncLongPollQueued = false;
    }
  };

  /**
   * Connecting counts as connected here, so callers don't start a second attempt while a socket is
   * still opening. Any type other than 2 checks the sync socket.
   */
  public boolean isSocketConnected(int socketType) {
    WebSocketWrapper wrapper = syncSocket;
    if (socketType == 2) {
      wrapper = presenceSocket;
    }
    return isSocketActive(wrapper);
  }

  public boolean isSocketActive(WebSocketWrapper socket) {
    return socket != null && (socket.isConnected() || socket.isConnecting());
  }

  /**
   * Long polling for a channel is allowed only when the system permits it, the dev preference
   * enables it, and the current time in ms is past that channel's stored ban date.
   * shouldUseSyncLongPoll applies the same rule with the sync ban date.
   */
  public boolean shouldUsePresenceLongPoll() {
    return SystemInfo.canUseLongPolling()
      && SharedPrefsManager.getInstance().isDevHttpLpEnabled()
      && SystemInfo.getCurrentTimeMs() > SharedPrefsManager.getInstance().getHttpLpPresenceBannedDate();
  }

  public boolean shouldUseSyncLongPoll() {
    return SystemInfo.canUseLongPolling()
      && SharedPrefsManager.getInstance().isDevHttpLpEnabled()
      && SystemInfo.getCurrentTimeMs() > SharedPrefsManager.getInstance().getHttpLpSyncBannedDate();
  }

  /**
   * Static helper that starts or restarts sync long polling on the given manager. It first removes
   * any queued syncLongPollTask, then returns when offline without queuing a retry. A missing
   * host, a missing session id or a port of 0 re-queues the task after 1000 ms, so it keeps
   * retrying until the settings are stored.
   */
  static void startSyncLongPoll(final GlideWebSocketManager webSocketManager) {

    webSocketManager.cancelSyncLongPoll();

    String host = SharedPrefsManager.getInstance().getHttpSyncEndPointHost();
    String glideSid = SharedPrefsManager.getInstance().getMyGlideSid();
    int port = SharedPrefsManager.getInstance().getHttpSyncEndPointPort();

    if (Utils.isOffline()) {
      return;
    }

    if (TextUtils.isEmpty(host) || TextUtils.isEmpty(glideSid) || port == 0) {
      webSocketManager.mSyncLongPollQueued = true;
      webSocketManager.workerHandler.postDelayed(webSocketManager.syncLongPollTask, 1000);
      return;
    }

    // An existing connection is stopped and reused rather than replaced. If it still reports a
    // request in flight after stop, this start is skipped.
    if (webSocketManager.mSyncLongPollConnection != null) {
      webSocketManager.stopSyncLongPoll();
      if (webSocketManager.mSyncLongPollConnection.isRequestInFlight()) {
        return;
      }
    } else {
      webSocketManager.mSyncLongPollConnection = new LongPollingSyncConnection();
    }

    // The handler thread is started once and kept for later restarts.
    if (webSocketManager.mSyncLongPollHandler == null) {
      HandlerThread thread = new HandlerThread("LongPollingSyncConnectionThread", Process.THREAD_PRIORITY_BACKGROUND);
      thread.start();
      webSocketManager.mSyncLongPollHandler = new Handler(thread.getLooper());
    }

    // The ProtobufAdapter gets this manager as its listener, so sync data from long polling
    // arrives through the same callbacks as socket data.
    webSocketManager.mSyncLongPollConnection.init(webSocketManager.mSyncLongPollHandler, new ProtobufAdapter(webSocketManager), true, glideSid, host, port);
    webSocketManager.mSyncLongPollConnection.start();
  }

  /**
   * Called when sync long polling fails or isn't allowed. After stopping it and doubling the
   * back-off, it prefers the sync socket when web sockets are allowed, then long polling, each
   * delayed by the new back-off. Example: starting from a reset value of 1000, the first call
   * waits 2000 ms, and the sixth doubles to 64000, which wraps back to 1000. When neither
   * transport is allowed, it resets the back-off and, only in the foreground outside session
   * verification, queues a re-check in 60000 ms.
   */
  public void onSyncLongPollFailed() {

    stopSyncLongPoll();
    syncBackOffMs *= 2; // 1 , 2 , 4 , 8 , 16 , 32 , 1 ...
    if (syncBackOffMs > 32000) {
      syncBackOffMs = 1000;
    }
    if (isReconnectAllowed(1)) {
      connectSafelyIfNeeded(1, syncBackOffMs, true);
    } else if (shouldUseSyncLongPoll()) {
      scheduleSyncLongPoll(syncBackOffMs);
    } else {
      syncBackOffMs = 1000;
      Utils.log("GlideWebSocketManager", "onHttpLongPollingSyncConnectionFailed() - both Sync API and LP are disabled - we can't do much ... sorry", 2);
      if (GlideApplication.isInForeground() && !mVerifyingCredentials) {
        scheduleSyncLongPoll(60 * 1000);
      }
    }
  }

  /**
   * Removes a queued start and stops a running connection, keeping the connection object for
   * reuse.
   */
  private void stopSyncLongPoll() {
    cancelSyncLongPoll();
    if (mSyncLongPollConnection != null) {
      mSyncLongPollConnection.stop();
    }
  }

  /**
   * When long polling is disallowed, this goes straight to onSyncLongPollFailed, which doubles the
   * value just reset, so the socket retry waits 2000 ms. Otherwise it queues a long poll after
   * 1000 ms, but only in the foreground and outside session verification.
   */
  public void resetSyncLongPollBackOff() {
    syncBackOffMs = 1000;
    if (!shouldUseSyncLongPoll()) {
      onSyncLongPollFailed(); // start the back-off algorithm
    } else if (GlideApplication.isInForeground() && !mVerifyingCredentials) {
      scheduleSyncLongPoll(syncBackOffMs);
    }
  }

  /**
   * Unlike resetSyncLongPollBackOff, this only resets the value and schedules nothing.
   */
  public void resetSyncBackOff() {
    syncBackOffMs = 1000;
  }

  /**
   * Takes an absolute epoch time in ms as the new presence long-poll ban date;
   * banLongPollSyncForTimeMilis takes a duration instead. It then runs the presence failure path,
   * so the socket, a later retry or nothing is chosen.
   */
  public void updatePresenceTimeout(long epochMsTimeout) {
    SharedPrefsManager.getInstance().setHttpLpPresenceBannedDate(epochMsTimeout);
    onPresenceLongPollFailed();
  }

  /**
   * Sync long polling stays banned for timeMs from now, and sync moves straight to the failure
   * path.
   */
  public void banLongPollSyncForTimeMilis(long timeMs) {
    // Example: a timeMs of 60000 stores the current time plus 60000 ms as the sync ban date.
    SharedPrefsManager.getInstance().setHttpLpSyncBannedDate(SystemInfo.getCurrentTimeMs() + timeMs);
    onSyncLongPollFailed();
  }

  /**
   * Unlike sync, a new presence receive connection is created on each start and dropped on stop;
   * mPresenceLock guards replacing it.
   */
  private LongPollingPresenceReceiveConnection mPresenceReceiveConnection = null;

  private Object mPresenceLock = new Object();

  /**
   * True while presenceLongPollTask is posted on workerHandler; connectSafelyIfNeeded reads it.
   */
  private volatile boolean mPresenceLongPollQueued = false;

  /**
   * Presence counterpart of syncLongPollTask. It does nothing when the presence socket is
   * connected or connecting; otherwise it starts long polling or falls back through
   * onPresenceLongPollFailed.
   */
  private final Runnable presenceLongPollTask = new Runnable() {
    @Override
    public void run() {
      if (!isSocketConnected(2)) {
        if (shouldUsePresenceLongPoll()) {
          startPresenceLongPoll();
        } else {
          Utils.log("GlideWebSocketManager", "run: - can't start Http Presence LongPolling, returning to Web-socket.", 1);
          onPresenceLongPollFailed();
        }
      }

      mPresenceLongPollQueued = false;
    }
  };

  /**
   * Uses the same decision order and back-off sequence as onSyncLongPollFailed, but with the
   * presence socket, the presence ban dates and presenceBackOffMs.
   */
  public void onPresenceLongPollFailed() {

    stopPresenceLongPoll();
    presenceBackOffMs *= 2; // 1 , 2 , 4 , 8 , 16 , 32 , 1 ...
    if (presenceBackOffMs > 32000) {
      presenceBackOffMs = 1000;
    }
    if (isReconnectAllowed(2)) {
      connectSafelyIfNeeded(2, presenceBackOffMs, true);
    } else if (shouldUsePresenceLongPoll()) {
      schedulePresenceLongPoll(presenceBackOffMs);
    } else {
      presenceBackOffMs = 1000;
      Utils.log("GlideWebSocketManager", "onHttpLongPollingPresenceConnectionFailed() - both Sync API and LP are disabled - we can't do much ... sorry", 2);
      if (GlideApplication.isInForeground() && !mVerifyingCredentials) {
        schedulePresenceLongPoll(60 * 1000);
      }
    }
  }

  /**
   * Running means a receive connection exists and reports itself running; a task that is queued
   * but not yet started doesn't count.
   */
  public boolean isPresenceLongPollRunning() {
    return mPresenceReceiveConnection != null && mPresenceReceiveConnection.isRunning();
  }

  /**
   * Stricter than isSocketConnected(2): a socket that is still connecting returns false here.
   */
  public boolean isPresenceSocketConnected() {
    return presenceSocket != null && presenceSocket.isConnected();
  }

  /**
   * Starts a fresh presence receive connection. When offline it returns without a retry. A missing
   * host, a missing session id or a port of 0 re-queues the task after 1000 ms. After the start,
   * PresenceManager's presence state is reset, as it is when the presence socket connects.
   */
  public void startPresenceLongPoll() {

    cancelPresenceLongPoll();

    String glideSid = SharedPrefsManager.getInstance().getMyGlideSid();
    String host = SharedPrefsManager.getInstance().getPresenceLpHttpEndPointHost();
    int port = SharedPrefsManager.getInstance().getPresenceLpHttpEndPointPort();

    if (Utils.isOffline()) {
      return;
    }

    if (TextUtils.isEmpty(host) || TextUtils.isEmpty(glideSid) || port == 0) {
      mPresenceLongPollQueued = true;
      workerHandler.postDelayed(presenceLongPollTask, 1000);
      return;
    }

    synchronized (mPresenceLock) {

      // stopPresenceLongPoll takes mPresenceLock again; Java monitors are reentrant, so this
      // doesn't block.
      if (mPresenceReceiveConnection != null) {
        stopPresenceLongPoll();
      }

      mPresenceReceiveConnection = new LongPollingPresenceReceiveConnection();
      mPresenceReceiveConnection.init(new ProtobufAdapter(this), true, glideSid, host, port);
      mPresenceReceiveConnection.start();
    }

    PresenceManager.getInstance().resetPresence();
  }

  private void stopPresenceLongPoll() {

    cancelPresenceLongPoll();

    synchronized (mPresenceLock) {
      if (mPresenceReceiveConnection != null) {
        mPresenceReceiveConnection.stop();
        mPresenceReceiveConnection = null;
      }
    }
  }

  /**
   * Called with the id of the long-poll connection that asks for a retry. The request is ignored
   * when the current presence receive connection has a different start time, so a replaced
   * connection can't reschedule. With no connection, or a matching one, presence long polling is
   * queued after backOffMs.
   */
  public void rescheduleNewConnection(long connectionId, long backOffMs) {
    Utils.log("GlideWebSocketManager", "rescheduleNewConnection() - connectionId = " + connectionId + " , backOffMs = " + backOffMs, 1);
    LongPollingHttpConnection connection = mPresenceReceiveConnection;
    if (connection != null && connection.getStartTime() != connectionId) {
      Utils.log("GlideWebSocketManager", "rescheduleNewConnection() - Old connection - nothing to do here... ", 1);
    } else {
      schedulePresenceLongPoll(backOffMs);
    }
  }

  /**
   * Closes both sockets, stops both long polls and resets both back-offs. It is skipped during
   * session verification, because verifySession has already done this and its success listener
   * restarts the connections.
   */
  public void resetConnections() {

    if (mVerifyingCredentials) {
      return;
    }

    closeSocket(1);
    closeSocket(2);

    stopPresenceLongPoll();
    stopSyncLongPoll();

    presenceBackOffMs = 1000;
    syncBackOffMs = 1000;
  }

  /**
   * Socket state callback. On connect, the channel's back-off resets and its long poll stops,
   * since the socket now carries the channel. On a lost connection, only in the foreground, the
   * socket is closed and long polling is queued after 3000 ms, and a lost sync socket also
   * consumes the pending sync start. In the background a lost connection is left alone.
   */
  public void onConnectionStateChanged(int connectionType, boolean connected) {

    if (connected) {
      // the connection was opened, so we clear the stop connection interval
      if (connectionType == 1) {
        syncBackOffMs = 1000;
        stopSyncLongPoll();
      } else {
        PresenceManager.getInstance().resetPresence();
        presenceBackOffMs = 1000;
        stopPresenceLongPoll();
      }
      return;
    }
    // we lost contact with the server, we should reconnect!
    if (GlideApplication.isInForeground()) {

      closeSocket(connectionType);

      if (connectionType == 1) {
        scheduleSyncLongPoll(3 * 1000);
        cancelPendingSyncStart();
      } else {
        schedulePresenceLongPoll(3 * 1000);
      }
    }
  }

  /**
   * Web socket use for a channel needs system permission and a current time past that channel's
   * web socket ban date, which setReconnectDelay writes.
   */
  public boolean isReconnectAllowed(int connectionType) {
    boolean result;
    if (connectionType == 2) {
      result = SystemInfo.canUseWebSocket()
        && SystemInfo.getCurrentTimeMs() > SharedPrefsManager.getInstance()
          .getHttpWsPresenceBannedDate();
    } else {
      result = SystemInfo.canUseWebSocket()
        && SystemInfo.getCurrentTimeMs() > SharedPrefsManager.getInstance()
          .getHttpWsSyncBannedDate();
    }
    return result;
  }

  /**
   * Only the sync channel with sync disabled consumes the pending sync start; any other
   * combination does nothing.
   */
  public void cancelSyncStartIfDisabled(int connectionType, boolean syncEnabled) {
    if (connectionType == 1 && !syncEnabled) {
      cancelPendingSyncStart();
    }
  }

  /**
   * Stores delayMS as the channel's web socket ban date, which isReconnectAllowed compares against
   * the current time in ms, then schedules that socket's disconnect.
   */
  public void setReconnectDelay(int connectionType, long delayMS) {
    if (connectionType == 1) {
      SharedPrefsManager.getInstance().setHttpWsSyncBannedDate(delayMS);
    } else {
      SharedPrefsManager.getInstance().setHttpWsPresenceBannedDate(delayMS);
    }
    closeSocket(connectionType);
  }

  /**
   * For each channel where long polling is allowed and the socket isn't active, it moves the
   * channel onto long polling, starting on the next worker pass. Where long polling isn't allowed,
   * it stops it. It never opens a web socket itself.
   */
  public void ensureConnections() {

    // sync
    if (shouldUseSyncLongPoll()) {
      if (!isSocketConnected(1)) {
        closeSocket(1);
        scheduleSyncLongPoll(0);
      }
    } else {
      stopSyncLongPoll();
    }

    // presence
    if (shouldUsePresenceLongPoll()) {
      if (!isSocketConnected(2)) {
        closeSocket(2);
        schedulePresenceLongPoll(0);
      }
    } else {
      stopPresenceLongPoll();
    }
  }

  /**
   * Cancels any queued presence task first, so at most one is posted. Without a presence long-poll
   * host or session id, or when offline, nothing is queued; startPresenceLongPoll checks the port
   * later.
   */
  public void schedulePresenceLongPoll(final long delayMs) {

    cancelPresenceLongPoll();

    String glideSid = SharedPrefsManager.getInstance().getMyGlideSid();
    String presenceLongPollingServerHost = SharedPrefsManager.getInstance()
      .getPresenceLpHttpEndPointHost();

    if (TextUtils.isEmpty(presenceLongPollingServerHost)
      || TextUtils.isEmpty(glideSid)
      || Utils.isOffline()) {
      return;
    }
    mPresenceLongPollQueued = true;
    workerHandler.postDelayed(presenceLongPollTask, delayMs);
  }

  /**
   * Does nothing while the sync long poll is running, so a live connection isn't restarted.
   * Otherwise it replaces any queued task, which needs a host, a session id and a network;
   * startSyncLongPoll checks the port later.
   */
  public void scheduleSyncLongPoll(final long delayMs) {

    if (mSyncLongPollConnection != null && mSyncLongPollConnection.isRunning()) {
      // Keep Running
      return;
    }

    cancelSyncLongPoll();

    String emptyHost = SharedPrefsManager.getInstance().getHttpSyncEndPointHost();
    String glideSid = SharedPrefsManager.getInstance().getMyGlideSid();

    if (TextUtils.isEmpty(emptyHost) || TextUtils.isEmpty(glideSid) || Utils.isOffline()) {
      return;
    }
    mSyncLongPollQueued = true;
    workerHandler.postDelayed(syncLongPollTask, delayMs);
  }

  /**
   * Only removes the queued task; stopSyncLongPoll is what also stops a running connection.
   */
  public void cancelSyncLongPoll() {
    mSyncLongPollQueued = false;
    workerHandler.removeCallbacks(syncLongPollTask);
  }


  public void cancelPresenceLongPoll() {
    mPresenceLongPollQueued = false;
    workerHandler.removeCallbacks(presenceLongPollTask);
  }

  /**
   * Sends an acquaintance status request over the presence socket when it is connected, otherwise
   * over a new long-poll send connection when long polling is allowed, and otherwise returns
   * false. On the socket path, true only means the request was queued on workerHandler. The when
   * value is passed on as the timeout.
   */
  public boolean requestAcquaintanceStatus(UUID requestId, @Nullable Collection<String> acquaintanceList, long when) {

    if (requestId == null) {
      Utils.log("GlideWebSocketManager", "requestAcquaintanceStatus: requestId is null", 0);
      return false;
    }

    boolean didSucceed = false;
    if (presenceSocket.isConnected()) {

      workerHandler.post(new requestAcquaintanceStatusRunnable(requestId, acquaintanceList, when));
      didSucceed = true;
    } else if (shouldUsePresenceLongPoll()) {

      // use long polling to send action
      final LongPollingPresenceTxConnection presenceTxConnection = new LongPollingPresenceTxConnection();
      String host = SharedPrefsManager.getInstance()
        .getPresenceLpHttpEndPointHost();
      int port = SharedPrefsManager.getInstance()
        .getPresenceLpHttpEndPointPort();

      didSucceed = presenceTxConnection
        .requestAcquaintanceStatus(getPresenceTxHandler(), new ProtobufAdapter(GlideWebSocketManager.this), true, SharedPrefsManager.getInstance()
          .getMyGlideSid(), host, port, requestId, acquaintanceList, when);
    }

    return didSucceed;
  }

  /**
   * Rejects action ids of 0 or less and empty user sets. A socket that is still connecting is
   * enough to queue the send, unlike requestAcquaintanceStatus and sendAcquaintanceList, which
   * need a connected socket. Otherwise long polling is used when allowed, and its result is
   * returned.
   */
  public boolean sendPresenceAction(int actionId, long actionInterval, String threadId,
    String messageId, Collection<String> users) {

    if (actionId <= 0 || users.isEmpty()) {
      Utils.log("GlideWebSocketManager", "sendPresenceAction: action is invalid", 0);
      return false;
    }

    boolean didSucceed = false;
    if (presenceSocket.isConnected() || presenceSocket.isConnecting()) {

      workerHandler.post(new PresenceSender(actionId, actionInterval, threadId, messageId, users));
      didSucceed = true;
    } else if (shouldUsePresenceLongPoll()) {

      final LongPollingPresenceTxConnection presenceTxConnection = new LongPollingPresenceTxConnection();
      String host = SharedPrefsManager.getInstance()
        .getPresenceLpHttpEndPointHost();
      int port = SharedPrefsManager.getInstance()
        .getPresenceLpHttpEndPointPort();

      didSucceed = presenceTxConnection
        .sendPresenceRequest(getPresenceTxHandler(), new ProtobufAdapter(GlideWebSocketManager.this), true,
          SharedPrefsManager.getInstance().getMyGlideSid(), host, port, actionId, actionInterval,
          threadId, messageId, users);

    }

    return didSucceed;
  }

  /**
   * Calls need to alternate, starting with visible true, because unregisterReceiver throws for a
   * receiver that isn't registered. When the app is hidden, long polls stop at once but sockets
   * stay open, and the wake-up alarm is set only if one of them is still active.
   */
  public void onAppVisibilityChanged(boolean visible) {
    if (visible) {
      if (GlideApplication.hasPendingThreadSync()) {
        pendingSyncStart = true;
      }
      GlideApplication.context.registerReceiver(connectionUpdater,
        new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
      alarmManager.cancel(wakeupIntent);
      startConnections();
    } else {
      GlideApplication.context.unregisterReceiver(connectionUpdater);
      pendingSyncStart = false;
      stopSyncLongPoll();
      stopPresenceLongPoll();
      // wake up later to close sockets that are still open in the background
      if (isSocketConnected(1) || isSocketConnected(2)) {
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000L, wakeupIntent);
      }
    }
  }

  /**
   * Brings both channels up only when online, with a session id and a sync host stored, and in the
   * foreground; otherwise it returns without queuing anything. For sync, an active socket or a
   * running long poll is left in place and only the pending sync start is consumed. Otherwise it
   * tries the socket and falls back to an immediate long poll when connectSafelyIfNeeded returns
   * false.
   */
  public void startConnections() {

    if (Utils.isOffline()) {
      return;
    }
    if (TextUtils.isEmpty(SharedPrefsManager.getInstance()
      .getMyGlideSid()) || TextUtils.isEmpty(SharedPrefsManager.getInstance()
      .getSyncEndPointHost())) {
      // No session or sync end point yet
      return;
    }

    if (!GlideApplication.isInForeground()) {
      // App isn't in the foreground so let's not use either connection...
      return;
    }

    if (isSocketConnected(1)) {
      cancelPendingSyncStart();
    } else {

      if (mSyncLongPollConnection != null && mSyncLongPollConnection.isRunning()) {
        cancelPendingSyncStart();
      } else {
        Utils.log("GlideWebSocketManager", "startConnections() connecting to Sync WebSocket", 0);
        if (!connectSafelyIfNeeded(1, 0, true)) {
          // if we can't connect to the web socket then connect to longPolling
          scheduleSyncLongPoll(0);
          cancelPendingSyncStart();
        }
      }
    }

    // retry presence in all situations
    if (!isSocketConnected(2) && !isPresenceLongPollRunning() && !connectSafelyIfNeeded(2, 0, true)) {
      schedulePresenceLongPoll(0);
    }
  }

  /**
   * Sends an acquaintance list over the presence web socket, or over long polling when the socket
   * isn't connected.
   *
   * @param requestId the id of this requested list of acquaintances
   * @param list      list of {@code String}s representing a acquaintanceList's glideIds
   */
  public boolean sendAcquaintanceList(UUID requestId, Collection<String> list) {

    // An empty list is refused before any transport is picked, and only a connected socket, not a
    // connecting one, takes the socket path.
    if (list.isEmpty()) {
      Utils.log("GlideWebSocketManager", "sendAcquaintanceList: acquaintanceList is empty", 0);
      return false;
    } else if (presenceSocket.isConnected()) {
      Utils.log("GlideWebSocketManager", "sendAcquaintanceList() via WebSocket", 3);
      workerHandler.post(new AcquaintanceListSender(requestId, list));
      return  true;
    } else if (shouldUsePresenceLongPoll()) {
      Utils.log("GlideWebSocketManager", "sendAcquaintanceList() via long polling ", 3);
      final LongPollingPresenceTxConnection presenceTxConnection = new LongPollingPresenceTxConnection();
      String host = SharedPrefsManager.getInstance()
        .getPresenceLpHttpEndPointHost();
      int port = SharedPrefsManager.getInstance()
        .getPresenceLpHttpEndPointPort();
      return presenceTxConnection
        .sendAcquaintanceList(getPresenceTxHandler(), new ProtobufAdapter(GlideWebSocketManager.this), true,
          SharedPrefsManager.getInstance().getMyGlideSid(), host, port, requestId, list);
    }

    return false;
  }

  /**
   * Announces the user as online over long polling, but only when the presence socket is neither
   * connected nor connecting. When long polling is banned as well, a developer report is sent
   * instead. onlineCheckCount is static and only incremented here, so the report goes out once per
   * process.
   */
  public void sendOnlinePresence() {
    if (presenceSocket.isConnected()
      || presenceSocket.isConnecting()) {
      return;
    }
    if (shouldUsePresenceLongPoll()) {
      final LongPollingPresenceTxConnection presenceTxConnection = new LongPollingPresenceTxConnection();
      String host = SharedPrefsManager.getInstance()
        .getPresenceLpHttpEndPointHost();
      int port = SharedPrefsManager.getInstance()
        .getPresenceLpHttpEndPointPort();
      presenceTxConnection
        .requestPing(getPresenceTxHandler(), new ProtobufAdapter(GlideWebSocketManager.this), true, SharedPrefsManager.getInstance().getMyGlideSid(), host, port);
    } else if (++onlineCheckCount == 1) {
      // report only the first time presence can't be sent
      AppInfo.reportDevInfoWithLogs(GlideApplication.context, "My friends doesn't know that i'm online", false, null,
        StringHelper.startBuilder("time until banned expired (MS) = ")
          .append(SharedPrefsManager.getInstance().getHttpLpPresenceBannedDate() - SystemInfo.getCurrentTimeMs()).toString());
    }
  }

  /**
   * Starts a session check unless one is already running. Every connection is shut down first and
   * both back-offs are reset, so nothing reconnects with the old session. Both listeners clear the
   * flag, but only the success listener reconnects.
   */
  public void verifySession() {

    if (mVerifyingCredentials) {
      return;
    }

    mVerifyingCredentials = true;
    closeSocket(1);
    closeSocket(2);
    stopPresenceLongPoll(); /* Heads up we stop the presence longpolling here */
    stopSyncLongPoll(); /* Heads up we stop the sync longpolling here */

    presenceBackOffMs = 1000;
    syncBackOffMs = 1000;

    GlideVolleyServer.getInstance()
      .verifySession(mVerifySessionGlideListener, mVerifySessionGlideErrorListener);
  }

  private static int onlineCheckCount;

  /**
   * Called when a socket drops. The wrapper is disconnected, and in the foreground outside session
   * verification the channel's long poll is queued after 3000 ms.
   */
  public void onSocketDisconnected(int connectionType) {

    if (connectionType == 1) {
      if (syncSocket != null) {
        syncSocket.disconnectSocket();
      }
      if (GlideApplication.isInForeground() && !mVerifyingCredentials) {
        scheduleSyncLongPoll(3 * 1000);
      }
    } else {
      if (presenceSocket != null) {
        presenceSocket.disconnectSocket();
      }
      if (GlideApplication.isInForeground() && !mVerifyingCredentials) {
        schedulePresenceLongPoll(3 * 1000);
      }
    }

    final PowerManager.WakeLock wakeLock = getWakeLock(GlideApplication.context);
    if (wakeLock.isHeld()) {
      wakeLock.acquire(1);
    }
  }

  /**
   * Schedules a socket connect for one channel after newReconnectBackoff ms and returns the
   * wrapper's result. It returns false when offline or when that channel's long poll is already
   * running, so callers can keep or choose long polling. A long poll that is queued but not yet
   * started is cancelled so that it doesn't race the socket attempt.
   */
  public boolean connectSafelyIfNeeded(int connectionType, long newReconnectBackoff,
    boolean alreadyConnecting) {

    if (Utils.isOffline()) {
      Utils.log("GlideWebSocketManager", "connectSyncApiSafelyIfNeeded() - No Network connection - wait for connection...", 0);
      return false;
    }

    boolean socketIsConnected = false;
    if (connectionType == 1) {
      if (mSyncLongPollConnection != null && mSyncLongPollConnection.isRunning()) {
        Utils.log("GlideWebSocketManager", "connectSyncApiSafelyIfNeeded() - WEB_SOCKET_TYPE_SYNC_SERVICE, yet LP connection already running...", 2);
        return false;
      } else if (mSyncLongPollQueued) {
        cancelSyncLongPoll();
        Utils.log("GlideWebSocketManager", "connectSyncApiSafelyIfNeeded() - WEB_SOCKET_TYPE_SYNC_SERVICE, Http Lp Sync Task Queued -> canceling it", 2);
      }

      if (syncSocket != null) {
        Utils.log("GlideWebSocketManager", "connectSyncApiSafelyIfNeeded() - WEB_SOCKET_TYPE_SYNC_SERVICE", 2);
        socketIsConnected = syncSocket.scheduleConnect(newReconnectBackoff, alreadyConnecting);
      }
    } else {
      if (mPresenceReceiveConnection != null && mPresenceReceiveConnection.isRunning()) {
        Utils.log("GlideWebSocketManager", "connectSyncApiSafelyIfNeeded() - WEB_SOCKET_TYPE_PRESENCE_SERVICE, yet LP connection already running...", 2);
        return false;
      } else if (mPresenceLongPollQueued) {
        cancelPresenceLongPoll();
        Utils.log("GlideWebSocketManager", "connectSyncApiSafelyIfNeeded() - WEB_SOCKET_TYPE_PRESENCE_SERVICE, Http Lp Presence Task Queued -> canceling it", 2);
      }

      if (presenceSocket != null) {
        Utils.log("GlideWebSocketManager", "connectSyncApiSafelyIfNeeded() - WEB_SOCKET_TYPE_PRESENCE_SERVICE", 2);
        socketIsConnected = presenceSocket.scheduleConnect(newReconnectBackoff, alreadyConnecting);
      }
    }

    return socketIsConnected;
  }


  /**
   * Only a broadcast showing a connected network, after a last seen state other than CONNECTED or
   * no state at all, triggers the reconnect below; repeated connected broadcasts don't. The last
   * state is static, so it keeps its value across unregistering and registering again.
   */
  private static class WebSocketConnectionUpdater extends BroadcastReceiver {

    static NetworkInfo.State lastNetworkState;

    @Override
    public void onReceive(Context context, Intent intent) {
      ConnectivityManager cm = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);

      NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
      // When there is no active network, the state is recorded as UNKNOWN, so the next connected
      // broadcast counts as a new connection.
      NetworkInfo.State currentNetworkState =
        activeNetwork == null
        ? NetworkInfo.State.UNKNOWN
        : activeNetwork.getState();

      boolean networkStarted = activeNetwork != null && activeNetwork.isConnected();
      if (networkStarted && (lastNetworkState == null || !lastNetworkState
        .equals(NetworkInfo.State.CONNECTED))) {
        // Network came back: drop queued long polling and force both sockets to reconnect
        getInstance().cancelSyncLongPoll();
        getInstance().cancelPresenceLongPoll();
        if (getInstance().syncSocket != null) {
          getInstance().syncSocket.scheduleConnect(0, true);
        }
        if (getInstance().presenceSocket != null) {
          getInstance().presenceSocket.scheduleConnect(0, true);
        }
      }
      lastNetworkState = currentNetworkState;
    }
  }

  /**
   * Opens the web socket for one channel; type 2 is presence and any other type uses the sync
   * socket. It returns early when offline, disconnects the socket when web sockets aren't allowed
   * or are banned, and returns when the socket is already active or the app is in the background.
   */
  public void connectToWebSocket(final int connectionType){

    if (Utils.isOffline()) {
      return;
    }

    WebSocketWrapper socket = syncSocket;
    if (connectionType == 2) {
      socket = presenceSocket;
    }

    if (!GlideWebSocketManager.getInstance()
      .isReconnectAllowed(connectionType)) {
      if (socket != null) {
        socket.scheduleDisconnect();
      }
      return;
    }

    if (isSocketActive(socket)) {
      return;
    }

    if (!GlideApplication.isInForeground()) {
      Utils.log("GlideWebSocketManager", " connectToWebSocket() was called but the application is not visible... so WTF, back the F off and save some battery!!", 4);
      return;
    }

    // The current user's id is stored in the static glideId first; an empty id ends the attempt.
    glideId = GlideApplication.getCurrentGlideId();
    if (TextUtils.isEmpty(glideId)) {
      Utils.log("GlideWebSocketManager", "connectToWebSocket() has an empty/null glideId", 3);
      return;
    }

    String sessionId = SharedPrefsManager.getInstance().getMyGlideSid();
    String server = "";
    int port = 0;
    if (connectionType == 2) {
      server = SharedPrefsManager.getInstance().getPresenceEndPointHost();
      port = SharedPrefsManager.getInstance().getPresenceEndPointPort();
    } else if (connectionType == 1) {
      server = SharedPrefsManager.getInstance().getSyncEndPointHost();
      port = SharedPrefsManager.getInstance().getSyncEndPointPort();
    }

    // An empty host, a port of 0 or an empty session only logs here; the result of socket.init
    // below is what ends the attempt.
    if (TextUtils.isEmpty(server) || port == 0 || TextUtils.isEmpty(sessionId)) {
      Utils.log("GlideWebSocketManager", "connectToWebSocket()  we got an empty host-IP/session-Id, we should wait for the response from the server...", 3);
    }

    // A failed init or start closes the socket, leaving reconnection to the other paths.
    if (!socket
      .init(GlideApplication.context, server, port, true, sessionId, this)) {
      Utils.log("GlideWebSocketManager", "connectToWebSocket()  we got an empty host-IP/session-Id, we should wait for the response from the server...", 3);
      socket.closeSocket();
      return;
    }

    if (!socket.startWebSocket()) {
      Utils.log("GlideWebSocketManager", "connectToWebSocket()  we failed to connect to websocket, we should activate reconnect algorithm ...", 3);
      socket.closeSocket();
    }
  }

  /**
   * Type 1 is the sync socket and any other value the presence socket; the wrapper schedules the
   * disconnect rather than doing it here.
   */
  public void closeSocket(int connectionType) {
    if (connectionType == 1) {
      if (syncSocket != null) {
        syncSocket.scheduleDisconnect();
      }
    } else {
      if (presenceSocket != null) {
        presenceSocket.scheduleDisconnect();
      }
    }
  }

  /**
   * Session errors start verifySession, which keeps every connection down until the session is
   * confirmed. A rate-app request shows the dialog, and every other error goes to
   * PresenceManager's error listener.
   */
  @Override
  public void onGsdoError(GsdoErrorWrapper error) {
    Utils.log("GlideWebSocketManager", "we got a GsdoError: " + (TextUtils.isEmpty(error.getDescription()) ? "No description" : error.getDescription()), 3);
    if (error.isSessionError()) {
      verifySession();
    } else if (error.isRateAppRequest()) {
      Utils.showRateAppDialog();
    } else {
      PresenceManager.getInstance().getErrorListener().handleError(error);
    }
  }

  @Override
  public void onGsdoFavoriteAction(GsdoFavoriteActionWrapper favAction) {
    favAction.getFavoriteAction();
  }

  /**
   * The new TTL is stored before listeners are notified, so they read the updated value.
   */
  @Override
  public void onGsdoUpdatePremium(GsdoUpdatePremiumWrapper updatePremium) {

    PremiumManager.getInstance().updatePremiumTtl(updatePremium.getPremiumTtl());
    PremiumManager.getInstance().notifyPremiumChanged();
  }

  /**
   * isSync true saves the message with the web socket source and false with the long-poll source.
   * A notification is shown only when the save returns a message.
   */
  @Override
  public void onGsdoNewMessage(GsdoNewMessageWrapper nm, boolean isSync) {
    Diablo1DatabaseHelper databaseHelper = Diablo1DatabaseHelper.getInstance();
    GlideMessage message = null;
    message = databaseHelper
      .saveIncomingMessage(nm.getMessage(), isSync ? Diablo1DatabaseHelper.PushSource.WEB_SOCKET_SYNC_API_SOURCE :
        Diablo1DatabaseHelper.PushSource.LP_SYNC_API_SOURCE);

    if (message != null) {
      GlideNotificationManager.getInstance(GlideApplication.context).handleNotification(message);
    }
  }

  @Override
  public void onGsdoUserPoll(GsdoUserPollWrapper userPoll) {
    MulticastService.onUserPoll(userPoll.getPoll(), 2);
  }

  /**
   * Profile updates without a glideId are dropped. Otherwise the stored user is loaded, updated
   * from the wrapper and saved, and the time elapsed since startTime is logged.
   */
  @Override
  public void onGsdoProfileUpdate(GsdoProfileUpdateWrapper cachedProfile) {
    long startTime = System.nanoTime();
    String glideId = cachedProfile.getGlideId();
    if (TextUtils.isEmpty(glideId)) {
      Utils.log("GlideWebSocketManager", "onGsdoProfileUpdate() invalid profile object, no glideId", 5);
      return;
    }

    GlideUser user = Diablo1DatabaseHelper.getInstance().getUserByGlideId(glideId);
    user.updateFromProfileWrapper(cachedProfile);
    Diablo1DatabaseHelper.getInstance().saveUser(user, true);
    Utils.logTiming(startTime, "GlideWebSocketManager.parseProfileUpdate()");
  }

  @Override
  public void onGsdoLpHandshake(GsdoLpHandshakeWrapper lpHandshake) {

    Utils.log("GlideWebSocketManager", StringHelper.startBuilder("onGsdoLpHandshake()  - ConnectionId = ").append(lpHandshake.getConnectionId())
            .toString(), 1);
    lpHandshake.getHandshakeInfo();

    // Only the presence back-off resets here, so the next presence failure waits 2000 ms again.
    presenceBackOffMs = 1000; // reset the algo
  }

  @Override
  public void onGsdoUpdateMessage(GsdoUpdateMessageWrapper update) {

    Diablo1DatabaseHelper.getInstance()
      .applyUpdateMessage(update);
  }

  /**
   * Applies thread changes by action code. Created or updated threads are saved, with a
   * notification only when the affected user is the current user.
   */
  @Override
  public void onGsdoThreadChange(GsdoThreadChangeWrapper change) {
    if (change.isThreadCreated() || change.isThreadUpdated()) {
      GlideThread thread = Diablo1DatabaseHelper.getInstance().applyThreadChange(change);
      if (thread != null) {
        String owner = change.getAffectedUserId();
        if (!TextUtils.isEmpty(owner) && owner.equals(GlideApplication.getCurrentGlideId())) {
          GlideNotificationManager
            .getInstance(GlideApplication.context)
            .handleNotification(thread);
        }
      }
    } else if (change.getAction() == 2) {
      // thread deleted
      String threadId = change.getThreadId();
      // A deletion clears the stored data, records the hide-before time and clears the thread
      // state, then reloads the thread. If a row still exists it goes to the notification manager,
      // and a cache cleanup is scheduled in either case.
      long hideBeforeTimestamp = change.getHideBeforeMs();
      Diablo1DatabaseHelper.getInstance().clearThreadData(threadId);
      Diablo1DatabaseHelper.getInstance()
        .setHideBeforeMs(threadId, hideBeforeTimestamp);
      GlideApplication.clearThreadState(threadId, null);
      GlideThread thread = Diablo1DatabaseHelper.getInstance().getThreadById(threadId);
      if (thread != null) {
        GlideNotificationManager.getInstance(GlideApplication.context).handleNotification(thread);
      }
      CacheCleanupService.scheduleCleanup(GlideApplication.context);
    } else if (change.getAction() == 9
      || change.getAction() == 10) {
      // Action 9 passes hide as true and action 10 as false; the thread returned by
      // setThreadHidden is then refreshed.
      String threadId = change.getThreadId();
      boolean hide = change.getAction() == 9;
      GlideThread thread = Diablo1DatabaseHelper.getInstance().setThreadHidden(threadId, hide);
      Diablo1DatabaseHelper.getInstance().refreshThread(thread);
    } else if (change.getAction() == 8 || change.getAction() == 12) {
      // Action 8 passes remove as true for the affected user and action 12 passes false.
      String threadId = change.getThreadId();
      String memberId = change.getAffectedUserId();
      boolean remove = change.getAction() == 8;
      Diablo1DatabaseHelper.getInstance()
        .updateThreadMember(threadId, memberId, remove);
      GlideThread thread = Diablo1DatabaseHelper.getInstance().getThreadById(threadId);
      Diablo1DatabaseHelper.getInstance().refreshThread(thread);
    } else if (change.getAction() == 11) {
      // Action 11 moves ownership from the affected user to the creator id. When the thread is
      // stored, its title is updated with both users loaded.
      String threadId = change.getThreadId();
      String oldOwner = change.getAffectedUserId();
      String newOwner = change.getCreatorId();
      String title = change.getName();
      String me = GlideApplication.getCurrentGlideId();

      final GlideThread thread = Diablo1DatabaseHelper.getInstance().getThreadById(threadId);

      if (thread != null) {
        final GlideUser newOwnerObj = Diablo1DatabaseHelper.getInstance().getUserByGlideId(newOwner);
        final GlideUser oldOwnerObj = Diablo1DatabaseHelper.getInstance().getUserByGlideId(oldOwner);
        Diablo1DatabaseHelper.getInstance().updateThreadTitle(thread, title, newOwnerObj, oldOwnerObj);
      }

      // When the previous owner is the current user, only the thread's notifications flag is set
      // to true; otherwise the owner is replaced and the thread is refreshed.
      if (oldOwner.equals(me)) {
        Diablo1DatabaseHelper.getInstance().setThreadNotifications(threadId, true);
      } else {
        Diablo1DatabaseHelper.getInstance().replaceThreadOwner(threadId, oldOwner);
        Diablo1DatabaseHelper.getInstance().refreshThread(thread);
      }
    }
  }

  /**
   * Turns a presence update into PresenceManager calls. Seconds from the server become ms: an
   * expiration of 5 s gives now plus 5000 ms, and a last timestamp of 1700 s gives 1700000 ms.
   */
  @Override
  public void onGsdoPresenceUpdate(GsdoPresenceUpdateWrapper presenceUpdate) {

    int action = presenceUpdate.getAction();
    long currentTimestamp = SystemInfo.getCurrentTimeMs();
    long expirationTime = currentTimestamp + (presenceUpdate.getExpirationSec() * 1000L);
    long lastGlideTimestamp = presenceUpdate.getLastTimestampSec() * 1000L;
    if (lastGlideTimestamp == 0 && action == 2) {
      // no timestamp given, use the current time
      lastGlideTimestamp = SystemInfo.getCurrentTimeMs();
    }

    // Only actions 2 through 11 are handled; any other action is logged.
    if (action >= 2 && action <= 11) {

      if (action == 2 || action == 3) {

        // Only action 2 can mark the user active, and only when the last timestamp is at most
        // 600000 ms old; action 3 always reports inactive. Example: last seen 300000 ms ago gives
        // active, 700000 ms ago gives inactive.
        boolean isActive = action == 2 && (SystemInfo.getCurrentTimeMs() - lastGlideTimestamp <= 600000L);
        PresenceManager.getInstance().onAvailabilityChanged(presenceUpdate.getUserId(), isActive, lastGlideTimestamp);

      } else {

        // actions 4 to 11 come in pairs; an odd action is mapped onto the even one before it
        boolean isUserInitiated = (action % 2 == 0);
        int internalPresenceActionType = action;
        if (!isUserInitiated) {
          internalPresenceActionType -= 1;
        }
        // For chat type 1, a mapped action of 6 becomes 12 and any other becomes 14. Example:
        // action 9 maps to 8 and is not user initiated, and with chat type 1 it becomes 14.
        if (presenceUpdate.getChatType() == 1) {
          internalPresenceActionType = internalPresenceActionType == 6 ? 12 : 14;
        }

        PresenceManager.getInstance().onPresenceAction(presenceUpdate.getUserId(), presenceUpdate.getThreadId(), internalPresenceActionType, expirationTime, isUserInitiated);
      }

    } else {

      StringHelper.logConcat("we got a gsdoPresenceUpdate with unsupported action - ", action, "GlideWebSocketManager", 4);
    }
  }

  /**
   * Records the confirmation time, then acknowledges the connection id over the sync socket when
   * it is connected. Otherwise the id is handed as text to the sync long-poll connection, if one
   * exists.
   */
  @Override
  public void onSyncConfirmation(long connectionId) {
    // update the sync confirmation time
    SharedPrefsManager.getInstance().setLastSyncConfirmationTime(SystemInfo.getCurrentTimeMs());

    if (syncSocket != null && syncSocket.isConnected()) {
      syncSocket.sendAckConfirmationToken(connectionId);
    } else {
      if (mSyncLongPollConnection != null) {
        mSyncLongPollConnection.setSyncConfig(String.valueOf(connectionId));
      }
    }
  }

  /**
   * For each non-empty user id, sets the blocked state and passes the same blocked value to the
   * notifications setting of the thread with that user, if there is one.
   */
  @Override
  public void onGsdoBlockListUpdate(final GsdoBlockListUpdateWrapper blockListUpdate) {
    Utils.log("GlideWebSocketManager", "we got a GsdoBlockListUpdate", 3);
    boolean blocked = blockListUpdate.isBlocked();
    ArrayList<String> uids = blockListUpdate.getUserIds();
    if (uids != null && uids.size() > 0) {
      for (String uid : uids) {
        if (TextUtils.isEmpty(uid)) {
          continue;
        } else {
          Diablo1DatabaseHelper.getInstance().setUserBlocked(uid, blocked);
          GlideThread thread = Diablo1DatabaseHelper.getInstance().getThreadByUser(uid);
          if (thread != null) {
            Diablo1DatabaseHelper.getInstance().setThreadNotifications(thread.getThreadId(), blocked);
          }
        }
      }
    }
  }


}
