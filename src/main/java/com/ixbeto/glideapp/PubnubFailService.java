/*
 * Tracks message delivery failures in a shared map keyed by unique id, and reports to the server
 * any that stay unresolved past a timeout. recordFailure adds or resolves markers under pollLock.
 * It then arms an alarm that starts this service ten minutes later, if none is armed.
 * onHandleIntent pulls expired undone markers and sends them, together with the device IPv4 and
 * carrier name, as one payload to GlideVolleyServer. It reschedules itself while the intent asks
 * to continue; otherwise it drops pending state and clears pollScheduled, so the next
 * recordFailure arms a new alarm.
 */
package com.ixbeto.glideapp;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;
import com.ixbeto.glideapp.Utils.GlideErrorListener;
import com.ixbeto.glideapp.Utils.GlideListener;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.NetworkUtils;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.PubnubManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background service to notify server on PubNub unavailability.
 * Call recordFailure to launch the auxiliary polling
 * for failed request status.
 */
public class PubnubFailService extends IntentService {

  /**
   * Guards map changes that must happen together with pollScheduled updates in recordFailure and
   * onHandleIntent; notifyAll is called on it so threads waiting on it can recheck the map.
   */
  private static final Object pollLock = new Object();
  //ensures only one ping process runs at a time
  private static final AtomicBoolean pollScheduled = new AtomicBoolean(false);
  //map unique message id key to stamp record
  public static final ConcurrentHashMap<String, PubnubFailMarker> pendingFails =
      new ConcurrentHashMap<>();

  static final GlideListener successListener = new GlideListener() {
    @Override
    public void onSuccess(Object o) {
    }
  };

  /**
   * Only logs; the markers in a failed report were already removed from pendingFails, so they are
   * not sent again.
   */
  static final GlideErrorListener errorListener = new GlideErrorListener() {
    @Override
    public void onError(VolleyError volleyError) {
      Utils.log("PubnubFailService", "request == " +
          getRequest().toString(), Log.WARN);
      Utils.log("PubnubFailService", NetworkUtils.describeVolleyError(volleyError), Log.WARN);
    }
  };

  public PubnubFailService() {
    super("PubnubFailService");
  }

  public PubnubFailService(String name) {
    super(name);
  }

  /**
   * True when nothing is pending or every marker has done set, so done markers alone count as no
   * work.
   */
  private static boolean allDone() {
    if (pendingFails.isEmpty()) return true;
    for (PubnubFailMarker m : pendingFails.values()) {
      if (!m.done) return false;
    }
    return true;
  }

  private static long localIpv4() {
    long localIpv4 = 0;
    try {
      Enumeration enetworkEnumeration = NetworkInterface.getNetworkInterfaces();
      while (enetworkEnumeration.hasMoreElements()) {
        Enumeration eaddressEnumeration = ((NetworkInterface) enetworkEnumeration.nextElement()).getInetAddresses();
        while (eaddressEnumeration.hasMoreElements()) {
          InetAddress inetAddress = (InetAddress) eaddressEnumeration.nextElement();
          if (inetAddress.isLoopbackAddress() || inetAddress.getAddress().length != 4) continue;
          byte[] address = inetAddress.getAddress();
          // Masking with 0xFF stops sign extension, so byte 192 adds 192 rather than -64.
          localIpv4 = address[0] & 0xFF;
          localIpv4 <<= 8;
          localIpv4 += address[1] & 0xFF;
          localIpv4 <<= 8;
          localIpv4 += address[2] & 0xFF;
          localIpv4 <<= 8;
          localIpv4 += address[3] & 0xFF;
          break;
        }
      }
    } catch (SocketException e) {
      Utils.log("PubnubFailService", Log.getStackTraceString(e), Log.WARN);
    }
    return localIpv4;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    long maxTtl = SystemInfo.getFailTimeout(GlideApplication.applicationContext);
    synchronized (pollLock) {
      if (!allDone()) {
        final long now = SystemInfo.getCurrentTime();
        Iterator<PubnubFailMarker> ifr = pendingFails.values().iterator();
        HashSet<JSONObject> unresolved = new HashSet<>();
        while (ifr.hasNext()) {
          PubnubFailMarker r = ifr.next();
          // Math.abs also expires markers stamped in the future, e.g. after the clock moves back.
          // Removing through the iterator keeps a marker from being reported twice.
          if ((Math.abs(now - r.timeMs) > maxTtl) && (!r.done)) {
            ifr.remove();
            JSONObject markerObject = r.toJson();
            if (markerObject != null) {
              unresolved.add(markerObject);
            }
          }
        }
        if (!unresolved.isEmpty()) {

          JSONObject payloadObject = new JSONObject();
          long localIpv4 = localIpv4();
          TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
          String carrierName = tm.getNetworkOperatorName();
          // Spaces are stripped and the name is upper-cased, so "My Carrier" is sent as
          // "MYCARRIER"; a missing name becomes an empty string.
          if (TextUtils.isEmpty(carrierName)) {
            carrierName = "";
          } else {
            carrierName = carrierName.replace(" ", "").toUpperCase(Locale.ENGLISH);
          }
          try {
            payloadObject.put("myIpv4", localIpv4);
            payloadObject.put("carrier", carrierName);
            payloadObject.put("fails", new JSONArray(unresolved));
            GlideVolleyServer.getInstance().reportPubnubFails(payloadObject, successListener, errorListener);
          } catch (JSONException e) {
            Utils.log("PubnubFailService", Log.getStackTraceString(e), Log.WARN);
          }
        }
        pollLock.notifyAll();
      }
    }
    // The extra was fixed by scheduleNextPoll from PubnubManager.shouldContinuePolling when the
    // alarm was armed, not at this moment.
    if (intent.getBooleanExtra("should_continue_polling", false)) {
      scheduleNextPoll();
    } else {
      // When stopping with undone markers left, they are dropped unreported, so no pending state
      // outlives the stopped polling.
      if (allDone()) {
        pollScheduled.set(false);
      } else {
        //unlock anyone waiting
        synchronized (pollLock) {
          pendingFails.clear();
          pollScheduled.set(false);
          pollLock.notifyAll();
        }
      }
    }
  }

  /**
   * Arms a one-shot RTC alarm 600000 ms (ten minutes) ahead; RTC does not wake a sleeping device,
   * so the start may come later. Request code 0 with FLAG_UPDATE_CURRENT makes a new call replace
   * a pending alarm rather than add one.
   */
  private static void scheduleNextPoll() {
    //alarm manager to schedule the next auxiliary poll
    pollScheduled.set(true);
    AlarmManager alarm = (AlarmManager) GlideApplication.applicationContext.getSystemService(Context.ALARM_SERVICE);
    Intent intent = new Intent(GlideApplication.applicationContext, PubnubFailService.class);
    if (PubnubManager.shouldContinuePolling()) {
      intent.putExtra("should_continue_polling", true);
    }
    PendingIntent pintent = PendingIntent.getService(GlideApplication.applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    alarm.set(AlarmManager.RTC, System.currentTimeMillis() + 600000, pintent);
  }

  /**
   * Records a PubNub failure for the given message, or drops it once its done state changes.
   */
  public static void recordFailure(String senderId, String uniqueId, boolean done) {
    // A new uniqueId gets a marker stamped now, with the current Wi-Fi connection state. A repeat
    // call with the same done value changes nothing. A repeat call with a different value removes
    // the marker, so a failure followed by its resolution is cleared before it can be reported.
    synchronized (pollLock) {
      PubnubFailMarker existingMarker = pendingFails.get(uniqueId);
      if (existingMarker == null) { //new
        ConnectivityManager cm = (ConnectivityManager) GlideApplication.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        PubnubFailMarker marker = new PubnubFailMarker(senderId, uniqueId, SystemInfo.getCurrentTime(), networkInfo.isConnected(), done);
        pendingFails.put(uniqueId, marker);
      } else {
        if (done != existingMarker.done) { //resolve
          pendingFails.remove(uniqueId);
        }
      }
      pollLock.notifyAll();
      // Arms only when no poll is pending, so repeated failures do not keep pushing the alarm
      // back.
      if (!pollScheduled.get()) scheduleNextPoll();
    }
  }

  /**
   * timeMs and done are package-visible because the service reads them for its expiry and
   * completion checks.
   */
  public static class PubnubFailMarker {
    long timeMs;
    boolean done;
    private String uniqueId;
    private boolean isWifi;
    private String senderId;

    public PubnubFailMarker(String senderId, String uniqueId, long timeMs, boolean isWifi, boolean done) {
      this.uniqueId = uniqueId;
      this.timeMs = timeMs;
      this.isWifi = isWifi;
      this.senderId = senderId;
      this.done = done;
    }

    /**
     * {"uniqueId":<uniqueid>,"isWIFI":<true/false>,"senderId":<userId>,"timeMs":<timeInMillisec>}
     *
     * @return JSONObject
     */
    public final JSONObject toJson() {
      // Returns null if any put fails; the caller then leaves the marker out of the report.
      JSONObject jsonObject = new JSONObject();
      try {
        jsonObject.put("isWIFI", this.isWifi);
        jsonObject.put("senderId", this.senderId);
        jsonObject.put("timeMs", this.timeMs);
        jsonObject.put("uniqueId", this.uniqueId);
      } catch (JSONException e) {
        Utils.log(PubnubFailMarker.class.getSimpleName(), Log.getStackTraceString(e), Log.WARN);
        jsonObject = null;
      }
      return jsonObject;
    }
  }
}
