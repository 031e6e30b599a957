/*
 * Adds device, network, signal and audio context to an event's string map before the event is used
 * elsewhere. One lazily created instance keeps the last signal strength, the connection type and
 * subtype, and the audio source in fields. Because of that, values from an earlier call are
 * reported again when a later lookup fails. collectEventData parses the action and stops at once
 * if it is not a number. Otherwise it writes connectivity, cell signal in dBm, operator and build
 * fields, and the audio source. Some event families also get the frame-dropping setting.
 * setAudioSource changes what later events report.
 */
package com.ixbeto.glideapp.logger;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.SharedPrefsManager;

import renlario.client.RenlarioEvent;

import java.util.Arrays;

public class RenlarioEventManager
{
  public static boolean enabled;
  /**
   * The ordinal is what gets reported, so reordering these constants changes the numbers sent:
   * MICROPHONE 0, BLUETOOTH 1, WIRED 2, UNKNOWN 3.
   */
  public static enum AudioSource { MICROPHONE, BLUETOOTH, WIRED, UNKNOWN };

  private static RenlarioEventManager instance;
  private final static Object lock = new Object();

  /**
   * -1 means not known yet. Because these values persist across calls, a failed lookup reports the
   * last good value instead.
   */
  private int signalStrength;
  private int connectionType;
  private int connectionSubtype;
  private AudioSource audioSource;

  private Context context;
  private ConnectivityManager connectivityManager;
  private TelephonyManager telephonyManager;

  public static RenlarioEventManager getInstance()
  {
    // The null check is repeated inside the lock, so only the first thread to enter creates the
    // instance.
    if (instance == null)
      synchronized(lock) {
        if (instance == null)
          instance = new RenlarioEventManager();
        lock.notifyAll();
      }
      return instance;
  }

  private RenlarioEventManager()
  {
    signalStrength = -1;
    connectionType = -1;
    connectionSubtype = -1;
    audioSource = AudioSource.UNKNOWN;

    // GlideApplication.appContext must already be set when the first instance is made, because the
    // system services are fetched from it here.
    context = GlideApplication.appContext;

    connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
  }

  public void  collectEventData(ArrayMap<String, String> eventData)
  {
    int evntActn;
    try {
      String actionStr = eventData.get("action");
      // A missing or empty action becomes -1 and the event is still enriched. Non-numeric text
      // such as "abc" makes the method return without adding any field.
      evntActn = TextUtils.isEmpty(actionStr) ? -1 : Integer.parseInt(actionStr);
    }
    catch (NumberFormatException e) { //an event without a valid action is left untouched
      return;
    }

    boolean isConnected = false;
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    if (networkInfo != null && networkInfo.isConnected())
      isConnected = true;
    eventData.put("IS_CONNECTED", isConnected ? "1" : "0");

    try {
      Object currentSignalDetails = ((GlideApplication)GlideApplication.appContext).getCellSignalStrength();
      // A null reading becomes the Integer -1, which matches none of the instanceof checks, so the
      // strength ends up -1.
      if (currentSignalDetails == null) currentSignalDetails = -1;

      // Every branch below overwrites this start value. It survives only when gsmSignalToDbm
      // returns MAX_VALUE for an unknown GSM reading.
      int newSignalStrength = Integer.MAX_VALUE;
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) { //API level 18 (4.3) and up
        if (currentSignalDetails instanceof CellSignalStrengthGsm)
          newSignalStrength = ((CellSignalStrengthGsm) currentSignalDetails).getDbm();
        else if (currentSignalDetails instanceof CellSignalStrengthCdma)
          newSignalStrength = ((CellSignalStrengthCdma) currentSignalDetails).getDbm();
        else if (currentSignalDetails instanceof CellSignalStrengthWcdma)
          newSignalStrength = ((CellSignalStrengthWcdma) currentSignalDetails).getDbm();
        else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
          if (currentSignalDetails instanceof CellSignalStrengthLte)
            newSignalStrength = ((CellSignalStrengthLte) currentSignalDetails).getDbm();
          else
            newSignalStrength = -1;
      } else { //older APIs report a SignalStrength object
        if (currentSignalDetails instanceof SignalStrength) {
          SignalStrength  signalStrength = (SignalStrength)currentSignalDetails;

          // GSM readings are converted from the raw scale with gsmSignalToDbm; CDMA already
          // reports dBm.
          if (signalStrength.isGsm())
            newSignalStrength = gsmSignalToDbm(((SignalStrength)currentSignalDetails).getGsmSignalStrength());
          else
            newSignalStrength = ((SignalStrength)currentSignalDetails).getCdmaDbm();
        }
        else
          newSignalStrength = -1;
      }
      // Stored only after the whole lookup succeeds. If an exception is thrown earlier in this
      // block, the previous value is reported.
      signalStrength = newSignalStrength;

      NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
      if (activeNetwork != null) {
        connectionType = activeNetwork.getType();   // type of radio (mobile / wifi / other)
        connectionSubtype = activeNetwork.getSubtype();  // wifi-subtype + cell technology (e.g. LTE/EDGE/GPRS)
      }
      else {
        // Without an active network, both values are reset to -1 rather than keeping stale ones.
        connectionType = -1;
        connectionSubtype = -1;
      }
    }
    catch (Exception e) {
      Utils.log(RenlarioEventManager.class.getSimpleName(), android.util.Log.getStackTraceString(e), android.util.Log.WARN);
    }

    eventData.put("CONNECTION_TYPE", String.valueOf(connectionType));
    eventData.put("CONNECTION_SUB_TYPE", String.valueOf(connectionSubtype));
    eventData.put("SIGNAL_STRENGTH", String.valueOf(signalStrength));
    // The SIM operator code and its name are joined by a comma.
    eventData.put("CELL_PROVIDER", telephonyManager.getSimOperator() + "," + telephonyManager.getSimOperatorName());

    eventData.put("OS_VERSION", Build.VERSION.RELEASE);
    eventData.put("BOARD", Build.BOARD);
    eventData.put("BRAND", Build.BRAND);
    eventData.put("DEVICE", Build.DEVICE);
    eventData.put("HARDWARE", Build.HARDWARE);
    eventData.put("PRODUCT", Build.PRODUCT);
    eventData.put("RADIO", Build.getRadioVersion());
    eventData.put("DEVICE_API_LEVEL", String.valueOf(Build.VERSION.SDK_INT));
    eventData.put("BOOTLOADER", Build.BOOTLOADER);
    // API 21 and later report the supported ABI array as "[a, b, ...]"; older devices join the two
    // CPU ABI fields with a space.
    if (Build.VERSION.SDK_INT >= 21)
      eventData.put("ABI_LIST", Arrays.toString(Build.SUPPORTED_ABIS));
    else
      eventData.put("ABI_LIST", Build.CPU_ABI + " " + Build.CPU_ABI2);
    eventData.put("BUILD_TYPE", Build.TYPE);
    eventData.put("BUILD_TAGS", Build.TAGS);
    eventData.put("BUILD_USER", Build.USER);

    // WIRED is reported as MICROPHONE, so only 0, 1 or 3 are ever sent. The field itself is
    // overwritten, so later events keep MICROPHONE until setAudioSource is called again.
    if (audioSource == AudioSource.WIRED) audioSource = AudioSource.MICROPHONE;
    eventData.put("AUDIO_SOURCE", String.valueOf(audioSource.ordinal()));

    int eventFamily = RenlarioEvent.getEventFamily(evntActn);
    // Only actions in families 302000, 303000 and 306000 get the frame-dropping flag, sent as "1"
    // or "0" from the saved setting.
    if ((eventFamily == 302000) ||
        (eventFamily == 303000) ||
        (eventFamily == 306000))
      eventData.put("FRAME_DROPPING_ENABLED", SharedPrefsManager.getInstance().isFrameDroppingEnabled() ? "1" : "0");
  }

  public void setAudioSource(AudioSource src)
  {
    audioSource = src;
  }

  /**
   * Converts a raw GSM reading to dBm as 2 × value − 113. For example, 10 gives −93 and 31 gives
   * −51. The value 99 is returned as Integer.MAX_VALUE, and a MAX_VALUE input is returned
   * unchanged.
   */
  public static int gsmSignalToDbm(int signalStrength)
  {
    if(signalStrength == 99) signalStrength = Integer.MAX_VALUE;
    if(signalStrength != Integer.MAX_VALUE) signalStrength = signalStrength * 2 - 113;
    return signalStrength;
  }
}
