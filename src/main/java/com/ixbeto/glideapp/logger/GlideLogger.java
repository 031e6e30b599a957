/*
 * Collects analytics events as key-value maps from many public log methods, stamps each with
 * common fields, and passes them to enqueue, which also sends some action codes to Firebase
 * Analytics. A single background writer thread runs runWriteLoop and drains the queue. It
 * serializes each map with Gson as one JSON line and appends batches to files in the external
 * files directory, named by a persisted index and a five-minute time bucket. writeLock and
 * writeCondition connect the producers to the writer. The file index and the last file's byte size
 * live in shared preferences, so rotation at about 100K survives restarts.
 */
package com.ixbeto.glideapp.logger;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.AppInfo;
import com.ixbeto.glideapp.Utils.SharedVariables;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.RenlarioSDKManager;
import com.ixbeto.glideapp.managers.PushConsumedBroadcastReceiver;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import app.log.StringHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues analytics events and writes them to rotating log files on a background thread.
 */
@SuppressWarnings("unused")
public final class GlideLogger {
    /**
     * The writer thread holds this lock for its whole loop and releases it only inside
     * writeCondition.await(), so producers can signal only while the writer is idle.
     */
    private final Lock writeLock = new ReentrantLock();
    /**
     * enqueue signals this when a new event arrives, and the writer awaits it once the queue is
     * empty.
     */
    private final Condition writeCondition = writeLock.newCondition();
    private final Gson gson = new Gson();
    private final static Object instanceLock = new Object();
    /**
     * Lazily created by getInstance with double-checked locking; volatile so a thread that sees a
     * non-null instance also sees its constructed fields.
     */
    private volatile static GlideLogger instance = null;
    /**
     * Log directory path shared by every instance. An empty value means the directory could not be
     * set up yet, and getAppPath tries again on each call while it stays empty.
     */
    private static String appPath = "";
    /**
     * Controls runWriteLoop. The loop sets it to true when it starts and shutdownWrites sets it to
     * false from another thread, hence volatile.
     */
    private volatile boolean writing = false;
    /**
     * Reused scratch space for one batch: filled until it reaches 5K characters, then emptied once
     * converted to bytes.
     */
    private StringBuilder buffer = null;
    /**
     * Forms the 16-digit prefix of every file name, restored from preferences at construction and
     * raised only by rotateLogFile.
     */
    private int fileIndex = 1;
    /**
     * Unbounded, thread-safe hand-off from the many producer threads to the single writer thread.
     */
    private ConcurrentLinkedQueue<Map<String,Object>> eventQueue = null;
    /**
     * Append stream for logFile, kept open across batches and closed only when the target file
     * changes or disappears.
     */
    private FileOutputStream outputStream = null;
    private File logFile = null;
    private File logDir = null;
    /**
     * Last name produced by buildFileName, kept between writes and returned by getLastLogFileName.
     */
    private String logFileName = null;
    /**
     * Set at the start of each write and reset to null by runWriteLoop right after it, so it is
     * non-null only while a batch is being written.
     */
    private volatile String currentLogName = null;
    /**
     * Posted to the main handler by scheduleAlive; each firing calls scheduleAlive(false) again,
     * which keeps the alive cycle running.
     */
    private Runnable keepAliveRunnable = null;
    /**
     * Becomes false when external storage is not mounted, has under 4MB free, or the directory
     * cannot be made; enqueue then queues nothing.
     */
    private volatile boolean storageReady = true;
    /**
     * Cached auth token used as the user id. An empty value is re-read from SharedVariables on
     * every call until a token exists.
     */
    private String glideId = null;
    /**
     * Read once, for invite events, and cached after that when not null.
     */
    private String phoneNumber = null;
    /**
     * Holds a server timestamp for the start of the current foreground stretch, not a duration. It
     * is loaded from preferences whenever it is zero.
     */
    private long foregroundMs = 0;
    /**
     * Server time of the last foreground check. After resetForegroundTimer it is -1, so the next
     * check always passes the 10-second gap.
     */
    private long lastForegroundUpdate = 0;
    /**
     * True after the app has been seen in the background or after a reset; only then can the next
     * foreground check restamp foregroundMs.
     */
    private boolean foregroundSyncPending = true;
    /**
     * Options value for the next session-start event; logSessionStart uses it once and resets it
     * to 1.
     */
    private int pendingSessionReason = 1;
    private FirebaseAnalytics analytics = null;
    /**
     * Server time of the last queued alive event. Starting at zero makes the first non-forced
     * check see a gap far over 30 minutes.
     */
    private Long lastAliveTime = (long) 0;
    private TelephonyManager telephonyManager;
    /**
     * Set once in the constructor to the SIM operator and the network operator name joined by a
     * comma, or UNKNOWN when both parts are empty.
     */
    private String carrier = null;

    /**
     * Final step for every queued event. An empty map is ignored, and a null queue only marks the
     * logger as stopped in preferences. A Firebase event is logged whenever the action code maps
     * to a name, even if the map itself is then not queued. The map is queued only while storage
     * is ready and logging is enabled.
     */
    private void enqueue(int actionFound, Map<String,Object> data) {
        if (!data.isEmpty()) {
            if (eventQueue == null) {
                SharedPrefsManager.getInstance().markLoggerTimeStopped();
                return;
            }
            String logName = GlideLoggerConsts.getEventName(actionFound);
            if (logName != null) {
                analytics.logEvent(logName,null);
            }
            if (storageReady && SystemInfo.isGlideLoggerEnabled()) {
                eventQueue.add(data);

                // Alert the writer thread if it's waiting
                if (writeLock.tryLock()) {
                    // tryLock succeeds only while the writer is parked in await, which released
                    // the lock, or is not running. If the writer holds the lock, no signal is sent
                    // and the event stays queued until its next drain.
                    writeCondition.signalAll();
                    writeLock.unlock();
                }
            }
        }
    }

    @SuppressWarnings("UnusedReturnValue")
    private Map<String,Object> putValue(Map<String,Object> map, String key, Object value) {
        if ((map != null) && !TextUtils.isEmpty(key) && (value != null)) {
            map.put(key,value);
        }
        return map;
    }

    private GlideLogger() {
        // Called first so storageReady is settled before any event can be queued.
        getAppPath();
        buffer = new StringBuilder(5 * 1024);
        // Restoring the count lets file names continue from the last index after a restart.
        fileIndex = SharedPrefsManager.getInstance().getGlideLogCount();
        eventQueue = new ConcurrentLinkedQueue<>();
        keepAliveRunnable = new Runnable() {

            @Override
            public void run() {
                getInstance().scheduleAlive(false);
            }
        };
        analytics = FirebaseAnalytics.getInstance(GlideApplication.appContext);

        // Carrier
        telephonyManager = (TelephonyManager) GlideApplication.appContext.getSystemService(Context.TELEPHONY_SERVICE);
        // When both parts are empty the result is a lone comma, which the check below turns into
        // UNKNOWN.
        carrier = (telephonyManager == null)
                ? null : telephonyManager.getSimOperator() + "," + telephonyManager.getNetworkOperatorName();
        if (",".equals(carrier)) {
            carrier = "UNKNOWN";
        }

        // Looks for a live writer thread by its name prefix. If one exists, it is reported and the
        // constructor returns before starting a second writer, with every field above already set.
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        for (Thread thread : threads) {
            if (thread.getName().startsWith("GlideLogger-thread ")) {
                AppInfo.reportDevInfoWithLogs(GlideApplication.appContext, "Multiple GlideLoggers...wtf", false ,null,
                        Log.getStackTraceString(new IllegalStateException()));
                return;
            }
        }

        // With logging disabled no writer thread starts, and enqueue also refuses events in that
        // case.
        if (SystemInfo.isGlideLoggerEnabled()) {
            Runnable writeRunnable = new Runnable() {
                @Override
                public void run() {
                    // The single-argument setThreadPriority applies to the calling thread, so this
                    // lowers the writer's Linux priority after the Java priority was set to the
                    // maximum.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    // The first upload is scheduled 10 seconds after the writer starts.
                    GlideLoggerUploadService.scheduleUpload(10 * 1000);
                    runWriteLoop(GlideLogger.this);
                }
            };

            // The name prefix matches the duplicate check above, and the time suffix makes each
            // thread name distinct.
            Thread t = new Thread(writeRunnable, "GlideLogger-thread " + System.currentTimeMillis());
            t.setPriority(Thread.MAX_PRIORITY);
            t.start();
        }
    }

    /**
     * Writes queued events to file until shutdownWrites() is called.
     */
    static void runWriteLoop(GlideLogger logger) {
        // Runs on the writer thread for its lifetime. The lock is taken once and kept, and await
        // releases it only while idle. As a result, writes never overlap and enqueue can signal
        // only a waiting writer.
        logger.writing = true;
        logger.writeLock.lock();
        try {
            long currentTime;
            while (logger.writing) {
                currentTime = System.currentTimeMillis();
                // Each pass writes one batch of roughly 5K characters, so a long queue becomes
                // several batches, and any one of them may rotate the file.
                while (!logger.eventQueue.isEmpty()) {
                    currentTime = System.currentTimeMillis();
                    logger.writeBufferToFile();
                    // Clears the name after every batch so getCurrentLogName reports null between
                    // writes.
                    logger.currentLogName = null;
                    if ((System.currentTimeMillis() - currentTime) <= 0) {
                        // Force a minimum latency for other threads to grab some CPU time
                        SystemClock.sleep(1);
                    }
                }

                // eventQueue is empty, wait for more data
                try {
                    // The writer sleeps here with the lock released. A change to writing takes
                    // effect only after this wait returns, because the flag is checked at the top
                    // of the loop.
                    logger.writeCondition.await();
                } catch (InterruptedException ie) {
                    // An interrupt does not end the loop; the writer pauses 10 ms and then
                    // rechecks the flag and the queue.
                    SystemClock.sleep(10);
                }

                if ((System.currentTimeMillis() - currentTime) <= 0) {
                    // Force a minimum latency for other threads to grab some CPU time
                    SystemClock.sleep(1);
                }
            }
        } finally {
            logger.writeLock.unlock();
            Utils.log("GlideLogger", "writeLogToFile() out", Log.VERBOSE);
        }
    }

    /**
     * Adds signalStrength and networkType to the event. networkType is always added, prefixed by a
     * tag such as [LTE]; the tag stays empty on Wi-Fi or when the radio object has an unexpected
     * type. An exception during the lookups is logged and only the strength is lost.
     */
    private Map<String, Object> addSignalInfo(@NonNull Map<String,Object> data) {
        String network = "";
        String networkType = GlideLoggerUtils.getNetworkType(GlideApplication.appContext);
        try {
            if (networkType.contains("WIFI")) {
                WifiManager wifi = (WifiManager) GlideApplication.appContext.getSystemService(Context.WIFI_SERVICE);
                if (wifi != null) {
                    // Reading Wi-Fi connection info needs a location permission, fine location on
                    // Android 10 and later. Without it no strength is added.
                    String permission = Manifest.permission.ACCESS_COARSE_LOCATION;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Android 10 introduced stricter requirements
                        permission = Manifest.permission.ACCESS_FINE_LOCATION;
                    }

                    boolean gotPermission = ContextCompat.checkSelfPermission(GlideApplication.appContext,
                            permission) == PackageManager.PERMISSION_GRANTED;
                    if (gotPermission) {
                        WifiInfo wifiInfo = wifi.getConnectionInfo();
                        if (wifiInfo != null) {
                            // Maps the RSSI into 32 levels, 0 to 31. The cellular branches store
                            // dBm, so the same key carries different units depending on the
                            // network.
                            int signalStrength = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 32);
                            putValue(data, "signalStrength", signalStrength);
                        }
                    }
                }
            } else {
                // The application object returns its latest radio reading untyped, and the runtime
                // class chooses both the tag and how dBm is read.
                Object obj = ((GlideApplication) GlideApplication.appContext).getSignalStrength();
                Integer signalStrengthDbm = null;
                // From API 18 the reading is expected to be a CellSignalStrength subclass; older
                // levels use the legacy SignalStrength object.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (obj instanceof CellSignalStrengthGsm) {
                        CellSignalStrengthGsm cgsm = (CellSignalStrengthGsm) obj;
                        network = "[GSM]";
                        signalStrengthDbm = cgsm.getDbm();
                    } else if (obj instanceof CellSignalStrengthCdma) {
                        CellSignalStrengthCdma cgsm = (CellSignalStrengthCdma) obj;
                        network = network + "[CDMA]";
                        signalStrengthDbm = cgsm.getDbm();
                    } else if (obj instanceof CellSignalStrengthWcdma){
                        CellSignalStrengthWcdma cgsm = (CellSignalStrengthWcdma)obj;
                        network = "[WCDMA]";
                        signalStrengthDbm = cgsm.getDbm();
                    } else if (obj instanceof CellSignalStrengthLte){
                        CellSignalStrengthLte cgsm = (CellSignalStrengthLte)obj;
                        network = "[LTE]";
                        signalStrengthDbm = cgsm.getDbm();
                    }
                } else if (obj instanceof SignalStrength){
                    SignalStrength signalStrength = (SignalStrength)obj;
                    if (signalStrength.isGsm()) {
                        network = "[GSM]";
                        // GSM reports an ASU value, which gsmSignalToDbm converts; the CDMA branch
                        // below already gets dBm.
                        signalStrengthDbm = RenlarioEventManager.gsmSignalToDbm(signalStrength.getGsmSignalStrength());

                    }else{
                        network = "[CDMA]";
                        signalStrengthDbm = signalStrength.getCdmaDbm();
                    }
                }

                if (signalStrengthDbm != null) {
                    putValue(data, "signalStrength", signalStrengthDbm);
                }

            }
        } catch (Exception e) {
            Utils.log("GlideLogger",Log.getStackTraceString(e),Log.WARN);
        }
        // Added even if the lookup failed, combining the tag with the network type string.
        putValue(data,"networkType", StringHelper.concatStringPair(network,networkType));

        return data;
    }

    /**
     * Builds the file name using the current time in five minute buckets
     */
    private String buildFileName() {
        // Example: fileIndex 7 and an offset-adjusted time of 1,500,000 ms give 1500000 / 300000 =
        // 5, so the name is 0000000000000007_5.log. Because the bucket changes every five minutes,
        // a new file starts even without rotation. The name is also stored in logFileName.
        String prefix = String.format(Locale.ENGLISH, "%016d", fileIndex);
        long now = System.currentTimeMillis();
        long nowWithOffset = SharedPrefsManager.getInstance().getPseudoTimeOffset() + now;
        nowWithOffset /= (1000 * 60 * 5); // 5 Minutes
        return logFileName = (prefix + "_" + nowWithOffset + ".log");
    }

    /**
     * Builds the common fields for an event seen from the receiving side, using recipient-prefixed
     * keys for device, user id and client version, plus the message fields. Null message fields
     * are left out. isWASender chooses "aw" or 'a' for recipientOs. The foreground stamp is
     * refreshed before it is read.
     */
    private Map<String, Object> buildBaseEvent(int action,
                                                        String messageId,
                                                        String messageType,
                                                        String threadId,
                                                        String senderId,
                                                        boolean isWASender) {
        ArrayMap<String,Object> data = new ArrayMap<>();
        putValue(data, "actionTime", SystemInfo.getServerTime());
        putValue(data, "action", action);
        if (isWASender) {
            putValue(data, "recipientOs", "aw");
        } else {
            // A Character rather than a String; Gson still writes it as the one-letter JSON string
            // "a".
            putValue(data, "recipientOs", 'a');
        }
        putValue(data, "carrier", carrier);

        updateForegroundTime();
        putValue(data, "foregroundMs", foregroundMs);

        // Final target
        putValue(data, "recipientDeviceId", Utils.getDeviceId());
        putValue(data, "recipientGlideId", getGlideId());
        putValue(data, "recipientCv", String.valueOf(10361303));

        // Common params
        putValue(data,"messageId", messageId);
        putValue(data,"messageType", messageType);
        putValue(data,"threadId", threadId);
        putValue(data, "senderId", senderId);

        return data;
    }

    /**
     * Stores the byte size of the given log file
     */
    private void saveFileSize(String fileName, long length) {
        // Replaces the whole stored JSON with a single entry, so preferences only remember the
        // size of the latest file, and any other name reads back as 0.
        JSONObject json = new JSONObject();
        try {
            json.put(fileName, length);
        } catch (JSONException e) {
            //
        }
        SharedPrefsManager.getInstance().setGlideLogNamePipeByteSize(json.toString());
    }

    /**
     * Create a log directory in the external files dir if enough space is free
     *
     * @param dirName the Base directory name
     * @return the appPath, or empty on failure
     */
    @SuppressLint("NewApi")
    private String createLogDirectory(String dirName) {
        // Returns the path ending in a slash on success. On any failure it returns an empty string
        // and leaves storageReady false, which stops enqueue from queuing events.
        String iState = Environment.getExternalStorageState();

        // Ensure we have at least 4MB free
        long neededBlocks = 4 * 1024 * 1024;

        String goodPath;
        File iPath = GlideApplication.appContext.getExternalFilesDir(null);
        // Without an external files dir, or when storage is not mounted, the logger stops storing
        // events and records the stop.
        if ((iPath == null || !Environment.MEDIA_MOUNTED.equals(iState))) {
            storageReady = false;
            SharedPrefsManager.getInstance().markLoggerTimeStopped();
            return "";
        } else {
            StatFs stat = new StatFs(iPath.getPath());

            long available;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                available = stat.getAvailableBlocks();
                // Converts the 4MB target into a block count. With 4096-byte blocks that is 1024,
                // and the check below then needs at least 1025 free blocks.
                neededBlocks /= stat.getBlockSize();
            } else {
                available = stat.getAvailableBlocksLong();
                neededBlocks /= stat.getBlockSizeLong();
            }

            if (available < neededBlocks + 1) {
                // Don't setup any directories until we have 4MB free
                storageReady = false;
                SharedPrefsManager.getInstance().markLoggerTimeStopped();
                goodPath = "";
            } else {
                goodPath = iPath.getPath();
                goodPath = goodPath + "/" + dirName + "/";
                File iResult = new File(goodPath);
                // Creates the directory if it is missing; an existing directory counts as success.
                storageReady = iResult.isDirectory() || iResult.mkdirs();

                if (!storageReady) {
                    goodPath = "";
                }
            }
        }
        return goodPath;
    }

    /**
     * Returns the cached id. An empty or missing token yields an empty string and causes a fresh
     * read next time.
     */
    private String getGlideId() {
        if (!TextUtils.isEmpty(glideId)) {
            return glideId;
        }

        String cv = SharedVariables.getAuthToken(GlideApplication.appContext);
        glideId = (cv != null) ? cv : "";

        return glideId;
    }

    /**
     * Double-checked creation: the outer check keeps the common path lock-free, and the inner
     * check under instanceLock lets the constructor, and so the writer thread start, run only
     * once.
     */
    public static GlideLogger getInstance() {
        if (instance == null) {
            synchronized(instanceLock) {
                if (instance == null) {
                    instance = new GlideLogger();
                }
                instanceLock.notifyAll();
            }
        }
        return instance;
    }

    /**
     * Shared builder for client events, with unprefixed keys for device, user id and client
     * version. options is added only when it is 0 or more, so callers pass -1 to omit it. Entries
     * from more are copied last and replace any base key of the same name; for example, a glideId
     * in more overrides the cached id.
     */
    private void buildAndEnqueue(int action, int options, ArrayMap<String, Object> more, boolean android_wear) {
        ArrayMap<String, Object> data = new ArrayMap<>();
        putValue(data, "actionTime", SystemInfo.getServerTime());
        putValue(data, "action", action);
        if (android_wear) {
            putValue(data, "Os", "aw");
        } else {
            putValue(data, "Os", 'a');
        }

        updateForegroundTime();
        putValue(data, "foregroundMs", foregroundMs);

        putValue(data, "deviceId", Utils.getDeviceId());
        putValue(data, "glideId", getGlideId());
        putValue(data, "cv", String.valueOf(10361303));

        if (options > -1) {
            putValue(data, "options", options);
        }

        if (more != null && !more.isEmpty()) {
            for (Map.Entry<String, Object> iEntry : more.entrySet()) {
                putValue(data, iEntry.getKey(), iEntry.getValue());
            }
        }
        enqueue(action, data);

    }

    /**
     * The heart of the logger - this method writes the queued events to the current log file
     * @return true if written, false otherwise
     */
    private boolean writeBufferToFile() {
        // Pick an APP_PATH if not set
        if (TextUtils.isEmpty(appPath)) {
            // The path is empty if storage was unavailable when the logger was created. It is
            // retried here, and while it stays empty the queued events remain unwritten.
            String buildPathResult = getAppPath();
            if (TextUtils.isEmpty(buildPathResult)) {
                Utils.log("GlideLogger", "internalSaveFile() called with an empty APP_PATH", Log.INFO);
                return false;
            }
        }

        // Store off the current file name, regardless of whether there is buffer activity
        currentLogName = buildFileName();
        String fileName = currentLogName;
        JSONObject json;
        try {
            // Bytes already written under this name, read from preferences. It is 0 for a name
            // that is not the stored one, such as after the bucket or the index changes.
            json = new JSONObject(SharedPrefsManager.getInstance().getGlideLogNamePipeByteSize());
        }catch (JSONException e){
            json = new JSONObject();
        }
        long currentBytes = json.optLong(fileName, 0);
        int maxBytes = 1024 * 100; //100K per file
        byte[] buff;
        // Drains events until the buffer reaches 5K characters. The event that crosses the limit
        // is still included, so a batch can exceed 5K by one event.
        while(!eventQueue.isEmpty()) {
            Map<String,Object> event = eventQueue.poll();
            buffer.append((gson.toJson(event)));
            buffer.append('\n');
            if (buffer.length() >= (5 * 1024)) {
                break;
            }
        }

        // getBytes uses the platform default charset, which is UTF-8 on Android.
        buff = buffer.toString().getBytes();
        buffer.setLength(0);

        // An empty batch, when an earlier pass already drained the queue, counts as success.
        if (buff.length <= 0) {
            return true;
        }

        boolean success = false;

        // Open a new file and cleanup as necessary
        try {
            if (logDir == null) {
                logDir = new File(appPath);
            }
            if (!logDir.exists() || !logDir.isDirectory()) {
                logDir.mkdirs();
            }

            // The open file is closed when it no longer exists on disk, or when the computed name
            // differs because the bucket changed or rotateLogFile raised the index. An upload is
            // then requested at once so the finished file can be sent.
            if ((logFile != null) && !(logFile.exists() && logFile.getName().equals(currentLogName))) {
                if (outputStream != null) {
                    try {
                        outputStream.flush();
                    } catch (IOException iee) {
                        Utils.log("GlideLogger","internalFileSave() " + Log.getStackTraceString(iee),Log.WARN);
                    } finally {
                        try {
                            outputStream.close();
                        } catch (IOException iee) {
                            Utils.log("GlideLogger","internalFileSave() " + Log.getStackTraceString(iee),Log.WARN);
                        } finally {
                            outputStream = null;
                        }
                    }
                }

                logFile = null;

                GlideLoggerUploadService.scheduleUpload(0);
            }

            if (logFile == null) {
                logFile = new File(appPath,currentLogName);
            }

            if ((logFile != null) && (outputStream == null)) {
                // Append mode lets a restart keep adding to an existing file with the same name.
                outputStream = new FileOutputStream(logFile,true);
            }
        } catch (FileNotFoundException e) {
            Utils.log("GlideLogger",String.format("internalFileSave() %s",Log.getStackTraceString(e)),Log.WARN);
        }

        if (outputStream != null) {
            try {
                outputStream.write(buff);
                success = true;
            } catch (IOException iee){
                Utils.log("GlideLogger","internalFileSave() " + Log.getStackTraceString(iee),Log.WARN);
            } finally {
                try{
                    outputStream.flush();
                    // The running total and the stored size grow by the batch size after each
                    // flush.
                    currentBytes += buff.length;
                    saveFileSize(currentLogName, currentBytes);
                }catch (IOException iee) {
                    success = false;
                    Utils.log("GlideLogger", String.format("internalFileSave() %s", Log.getStackTraceString(iee)), Log.WARN);
                }
            }
        }

        // Example: a file at 98,000 bytes that takes a 5,000-byte batch reaches 103,000, which is
        // above 102,400, so the index is raised and the next batch opens a new file. A file can
        // therefore pass 100K by up to one batch.
        if (currentBytes > maxBytes) {
            rotateLogFile();
        }

        return success;

    }

    /**
     * Sends a parameterless Firebase event only; nothing is written to the log files. The other
     * short analytics methods in this class behave the same way.
     */
    public void logFbAuthUnknownError() {
        analytics.logEvent("fb_auth_unknown_error",null);
    }

    @SuppressLint("NewApi")
    public void logSdkEvent(GlideLoggerConsts.sdk_events event, ArrayMap<String, Object> more){
        if (!RenlarioSDKManager.getInstance().canSendSdkEvents()){
            return;
        }
        ArrayMap<String, Object> data = new ArrayMap<>();
        putValue(data, "actionTime", SystemInfo.getServerTime());
        putValue(data, "action", event.getCode());
        putValue(data, "Os", 'a');

        updateForegroundTime();
        putValue(data, "foregroundMs", foregroundMs);
        putValue(data, "deviceId", Utils.getDeviceId());
        putValue(data, "glideId", getGlideId());
        putValue(data, "cv", String.valueOf(10361303));
        addCarrier("carrier", data);

        addSignalInfo(data);
        Iterator<Map.Entry<String, Object>> iter = more.entrySet().iterator();
        if (!more.isEmpty()) {
            while (iter.hasNext()) {
                Map.Entry<String, Object> entry = iter.next();
                putValue(data, entry.getKey(), entry.getValue());
            }
        }
        enqueue(event.getCode(), data);
    }

    /**
     * Accepts an optional TIMESTAMP_UPTIME entry in elapsed-realtime milliseconds and converts it
     * to server time. Example: elapsedRealtime 500,000 and a stamp of 480,000 give a difference of
     * 20,000, so actionTime is server time minus 20 seconds. A value that does not parse falls
     * back to the current server time. The entry itself is still copied into the event with the
     * other strings.
     */
    public void logEventWithTimestamp(int event, ArrayMap<String, String> data) {
        ArrayMap<String, Object> map = new ArrayMap<>();
        long actionTime;
        if (!data.containsKey("TIMESTAMP_UPTIME")) {
            actionTime = SystemInfo.getServerTime();
        } else {
            String timeUptime = data.get("TIMESTAMP_UPTIME");
            // converting UPTIME to UTC
            try {
                // compute difference between current time and timestamp uptime
                long timeStampDiff = SystemClock.elapsedRealtime() - Long.parseLong(timeUptime);
                // UTC time = current utc - timestamp difference
                actionTime = SystemInfo.getServerTime() - timeStampDiff;
            } catch (Exception e) {
                actionTime = SystemInfo.getServerTime();
            }
        }
        putValue(map, "actionTime", actionTime);
        putValue(map, "action", event);
        putValue(map, "Os", 'a');

        updateForegroundTime();
        putValue(map, "foregroundMs", foregroundMs);
        putValue(map, "deviceId", Utils.getDeviceId());
        putValue(map, "glideId", getGlideId());
        putValue(map, "cv", String.valueOf(10361303));

        if (!data.isEmpty()) {
            for (Map.Entry<String, String> iEntry : data.entrySet()) {
                putValue(map, iEntry.getKey(), iEntry.getValue());
            }
        }
        if(RenlarioEventManager.enabled){
        }
        enqueue(event, map);
    }

    public void logForwardSyncGap() {
        analytics.logEvent("forward_sync_gap_detected",null);
    }

    public void logForwardSyncEmptyBst() {
        analytics.logEvent("forward_sync_with_empty_bst",null);
    }

    public void logGoPressed() {
        analytics.logEvent("go_pressed",null);
    }

    public void logGetStarted() {
        analytics.logEvent("get_started",null);
    }

    public void logLiveRampReported() {
        analytics.logEvent("liveramp_reported",null);
    }

    public void logFbAuthNoFbUser() {
        analytics.logEvent("fb_auth_error_nofbuser",null);
    }

    public void logOnboardingEditProfileShown() {
        analytics.logEvent("onboarding_edit_profile_shown",null);
    }

    public void logSmsShown() {
        analytics.logEvent("sms_shown",null);
    }

    /**
     * Returns the event as map text, captured before queuing, so the caller gets the text even
     * when enqueue does not queue the event. more must not be null.
     */
    public String logSpecialError(GlideLoggerConsts.special_errors spError, ArrayMap<String, Object> more){
        ArrayMap<String, Object> data = new ArrayMap<>();
        putValue(data, "actionTime", SystemInfo.getServerTime());
        putValue(data, "action", spError.getCode());
        putValue(data, "Os", 'a');

        updateForegroundTime();
        putValue(data, "foregroundMs", foregroundMs);
        putValue(data, "deviceId", Utils.getDeviceId());
        putValue(data, "glideId", getGlideId());
        putValue(data, "cv", String.valueOf(10361303));
        Iterator<Map.Entry<String, Object>> iter = more.entrySet().iterator();
        if (!more.isEmpty()) {
            while (iter.hasNext()) {
                Map.Entry<String, Object> entry = iter.next();
                putValue(data, entry.getKey(), entry.getValue());
            }
        }
        String logMessage = data.toString();

        enqueue(spError.getCode(), data);
        return logMessage;
    }

    /**
     * Builds an event from the sending side with sender-prefixed keys. Gson writes threadIds and
     * recipientsGlideIds as JSON arrays. Entries in more override earlier keys.
     */
    public void logMessageTransaction(int kinesis_message_transactions, String messageId, String mcId, String messageType, String threadId, Set<String> threadIds,Set<String> recipientsGlideIds, ArrayMap<String,Object> more, boolean was_sender) {
        ArrayMap<String, Object> data = new ArrayMap<>();
        putValue(data, "actionTime", SystemInfo.getServerTime());
        putValue(data, "action", kinesis_message_transactions);

        if (was_sender) {
            putValue(data, "senderOs", "aw");
        } else {
            putValue(data, "senderOs", 'a');
        }
        updateForegroundTime();
        putValue(data, "foregroundMs", foregroundMs);
        putValue(data, "senderDeviceId", Utils.getDeviceId());
        putValue(data, "senderId", getGlideId());
        putValue(data, "senderCv", String.valueOf(10361303));
        putValue(data, "carrier", carrier);
        putValue(data, "messageId", messageId);
        putValue(data, "mcId", mcId);
        putValue(data, "messageType", messageType);
        putValue(data,"threadId", threadId);
        putValue(data,"threadIds", threadIds);
        putValue(data,"recipientsGlideIds", recipientsGlideIds);
        if (more != null && !more.isEmpty()) {
            for (Map.Entry<String, Object> map : more.entrySet()) {
                putValue(data, map.getKey(), map.getValue());
            }
        }
        // Only the SDK upload started and completed codes carry the network type.
        if (kinesis_message_transactions == GlideLoggerConsts.kinesis_message_transactions.KINESIS_MESSAGE_TRANSACTIONS_204_SDK_UPLOAD_STARTED.getCode() || kinesis_message_transactions == GlideLoggerConsts.kinesis_message_transactions.KINESIS_MESSAGE_TRANSACTIONS_205_SDK_UPLOAD_COMPLETED.getCode()){
            String networkType = GlideLoggerUtils.getNetworkType(GlideApplication.appContext);
            putValue(data, "networkType", networkType);
        }
        enqueue(kinesis_message_transactions, data);
    }

    public void logKinesisTransaction(GlideLoggerConsts.kinesis_message_transactions kinesis_message_transactions, String messageId, String mcId, String messageType, String threadId, Set<String> threadIds,Set<String> recipientsGlideIds, ArrayMap<String,Object> more) {
        // Enum form of logMessageTransaction, always recording a non-wear sender.
        logMessageTransaction(kinesis_message_transactions.getCode(), messageId, mcId, messageType, threadId, threadIds, recipientsGlideIds, more, false);
    }

    public void logConnectionEvent(int connectionEventId,
                                   String messageId,
                                   String messageType,
                                   String threadId,
                                   String senderId,
                                   int connectionType) {
        // A receiving-side event plus the connection type, never marked as wear.
        Map<String,Object> data = buildBaseEvent(connectionEventId, messageId, messageType, threadId, senderId, false);
        putValue(data,"connectionType", connectionType);

        enqueue(connectionEventId, data);
    }

    /**
     * Add push message info to a notification event
     */
    public void logNotificationEvent(int event, @NonNull String messageId, @NonNull String type, double duration,
                                     @NonNull String threadId, @NonNull String senderId,
                                     KinesisMessageTransactions409NotificationDisplayType displayType) {
        // Defaults to a non-wear recipient.
        logNotificationEvent(event, messageId, type, duration, threadId, senderId, displayType, false);
    }

    public void logNotificationEvent(int event,
                                     @NonNull String messageId,
                                     @NonNull String type,
                                     double duration,
                                     @NonNull String threadId,
                                     @NonNull String senderId,
                                     KinesisMessageTransactions409NotificationDisplayType displayType,
                                     boolean isWear) {
        // Extra fields depend on the event code; every other code gets only the base fields.
        Map<String,Object> data = buildBaseEvent(event, messageId, type, threadId, senderId, isWear);
        // For the 403 we also have the display type of notification as additional parameter
        if (event == GlideLoggerConsts.kinesis_message_transactions.KINESIS_MESSAGE_TRANSACTIONS_403_CLIENT_DISPLAYED_MESSAGE_NOTIFICATION_ANDROID_ONLY.getCode()) {
            // NONE means no displayType key is written.
            if (displayType != KinesisMessageTransactions409NotificationDisplayType.NONE) {
                putValue(data, "displayType", displayType.getValue());
            }
        } else if (event == GlideLoggerConsts.kinesis_message_transactions.KINESIS_MESSAGE_TRANSACTIONS_411_PLAYED_MESSAGE.getCode()) {
            // Keeps non-negative durations and the exact value -1; any other negative, such as -2
            // or -0.5, is left out.
            if (duration >= 0 || duration == -1) {
                putValue(data,"durationPlayed", duration);
            }

            // Only the played-message event also records signal strength and network type.
            addSignalInfo(data);
        }


        enqueue(event, data);
    }

    public void logOldAccountLinked() {
        analytics.logEvent("user_chose_link_to_old_account",null);
    }

    public void logLogin(String signUpMethod) {
        // Only the sign-up method is sent; the Bundle comes from StringHelper.
        Bundle bundle = StringHelper.bundleOfString("sign_up_method",signUpMethod);
        analytics.logEvent("login", bundle);
    }

    public void logLoginFailed(String errorMessage, String errorInfo) {
        Bundle bundle = new Bundle();
        bundle.putString("error_message", errorMessage);
        bundle.putString("network_response", errorInfo);
        // Both strings go into the Bundle as given, including nulls.
        analytics.logEvent("login_failed",bundle);
    }

    public void logSkipOldAccountLink() {
        analytics.logEvent("user_skip_link_to_old_account",null);
    }

    public void logClientEvent(int event, int options, ArrayMap<String, Object> more) {
        // Always logs from the phone side, never as wear.
        buildAndEnqueue(event, options, more, false);
    }


    /**
     * Rotates the log file, does nothing if logging is disabled
     */
    public void rotateLogFile() {
        // Called by the writer thread once the current file passes 100K, but it is public and can
        // also be called from other threads.
        if (!SystemInfo.isGlideLoggerEnabled()) {
            return;
        }
        // Wraps the index back to 1 once it passes this bound.
        if (++fileIndex > 2147483628) {
            fileIndex = 1;
        }
        // Persisting the index lets numbering continue after a restart.
        SharedPrefsManager.getInstance().setGlideLogCount(fileIndex);
        // Refreshes logFileName. The writer also rebuilds the name itself at its next batch, which
        // is where the new index actually switches files.
        buildFileName();

        // Requests an immediate upload so the file that just closed can be sent.
        GlideLoggerUploadService.scheduleUpload(0);
    }

    public void markActivityTime() {
        // Stamps now as the last foreground check, so a check within the next 10 seconds cannot
        // restamp foregroundMs.
        lastForegroundUpdate = SystemInfo.getServerTime();
    }

    public void logSessionStart() {

        // The campaign id, when present, goes into the event under campaignId.
        String bId = PushConsumedBroadcastReceiver.getCampaignId();
        ArrayMap<String, Object> more = null;
        if (bId != null) {
            more = new ArrayMap<>(1);
            more.put("campaignId", bId);
        }
        int sessionReason = pendingSessionReason;
        // The reason applies to one session start only; later starts use 1 unless
        // setPendingSessionReason is called again.
        pendingSessionReason = 1;
        logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_101000_SESSION_START, sessionReason, more);
    }

    public Map<String, Object> addCarrier(@NonNull String label, @NonNull Map<String, Object> data) {
        // Adds the network operator name only when both the label and the name are non-empty;
        // otherwise data is returned unchanged.
        if (!TextUtils.isEmpty(label) && (telephonyManager != null)
                && !TextUtils.isEmpty(telephonyManager.getNetworkOperatorName())) {
            putValue(data, label, telephonyManager.getNetworkOperatorName());
        }

        return data;
    }

    public void logSessionEnd(boolean registrationScreensActive) {
        // Add last screen shown info for the end session event
        String lastShownScreen = GlideApplication.getLastShownScreen();
        ArrayMap<String, Object> more = null;
        if (lastShownScreen != null) {
            more = new ArrayMap<>(1);
            more.put("lastScreen", lastShownScreen);
        }

        // options is 1 while registration screens are active and 0 otherwise, and lastScreen is
        // included when known.
        logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_102000_SESSION_END, (registrationScreensActive ? 1 : 0), more);
    }

    /**
     * Always force an effective reset
     */
    public void resetForegroundTimer() {
        // -1 keeps the 10-second gap check true on the next foreground update, and the pending
        // flag allows that update to restamp foregroundMs.
        lastForegroundUpdate = -1;
        foregroundSyncPending = true;
    }

    public void setPendingSessionReason(int sessionReason) {
        pendingSessionReason = sessionReason;
    }

    /**
     * Quick method for getting the alive line
     *
     * @return the json string for inserting into the alive file
     */
    public String getAliveLogLine() {
        // One JSON line with a trailing newline, in the same format the writer uses for queued
        // events.
        return gson.toJson(GlideLogger.getInstance().buildAliveEvent(SystemInfo.getServerTime())) + "\n";
    }

    public void shutdownWrites() {
        Utils.log("GlideLogger","shutdownWrites()",Log.WARN);
        // Only clears the flag; the writer leaves its loop after its current wait ends, and events
        // still queued are not written.
        writing = false;
    }

    /**
     * Builds the alive event for the given server time. It also carries device model, SDK level,
     * the stored logger stop time as lastKinesisFailure, and the carrier. scheduleAlive queues it
     * and getAliveLogLine returns it as text.
     */
    public Map<String,Object> buildAliveEvent(long utcServerTime) {
        ArrayMap<String,Object> data = new ArrayMap<>();
        putValue(data, "actionTime", utcServerTime);
        putValue(data, "action", GlideLoggerConsts.client_alive.CLIENT_ALIVE_100000_USER_IS_ACTIVE.getCode());
        putValue(data, "Os", 'a');
        putValue(data, "deviceId", Utils.getDeviceId());
        putValue(data, "glideId", getGlideId());

        updateForegroundTime();
        putValue(data, "foregroundMs", foregroundMs);

        putValue(data, "cv", String.valueOf(10361303));
        putValue(data,"deviceModel", GlideLoggerUtils.getDeviceName());
        putValue(data, "osVersion", Build.VERSION.SDK_INT);

        putValue(data, "lastKinesisFailure", SharedPrefsManager.getInstance().getLoggerTimeStoppedReporting());

        // Carrier
        addCarrier("carrier", data);

        return data;
    }

    /**
     * Example: the app was in the foreground at time T, and the next call comes at T+60s after a
     * background period. The gap is at least 10 seconds and a sync is pending, so foregroundMs
     * becomes T+60s and is saved. A call at T+5s after backgrounding keeps the old stamp. Any
     * foreground call clears the pending flag; any background call sets it.
     */
    public void updateForegroundTime() {
        // Attempt a load
        if (foregroundMs == 0) {
            foregroundMs = SharedPrefsManager.getInstance().getGlideLoggerUiSession();
        }
        long currentTime = SystemInfo.getServerTime();
        // prevent update if gap between foreground requests is too short
        if(GlideApplication.isInForeground()) {
            synchronized ("GlideLogger") {
                if (currentTime - lastForegroundUpdate >= 1000 * 10 && foregroundSyncPending) {
                    foregroundMs = currentTime;
                    SharedPrefsManager.getInstance().setGlideLoggerUiSession(currentTime);

                }
            }
            lastForegroundUpdate = currentTime;
            foregroundSyncPending = false;
        }else{
            foregroundSyncPending = true;
        }
    }

    @Nullable
    public String getLastLogFileName() {

        // When no name has been built yet, the last key of the stored size JSON is used.
        // saveFileSize keeps only one entry, so that key is the latest file.
        if (logFileName == null) {
            try{
                JSONObject json = new JSONObject(SharedPrefsManager.getInstance().getGlideLogNamePipeByteSize());
                Iterator<String> keys = json.keys();
                while(keys.hasNext()){
                    logFileName = keys.next();
                }

            } catch (JSONException e) {
                //
            }
        }

        // Update now the latest part of the name - note the count will still be the current
        if (logFileName != null) {
            buildFileName();
        }

        return logFileName;
    }

    public String getCurrentLogName() {
        // Null whenever the writer is not in the middle of a batch.
        return currentLogName;
    }

    public String getAppPath() {
        // Lazily builds the .GlideLogs directory path. A failed attempt leaves it empty, so later
        // calls, including those from the writer, try again.
        if (TextUtils.isEmpty(appPath)) {
            synchronized (appPath) {
                if (TextUtils.isEmpty(appPath)) {
                    appPath = createLogDirectory(".GlideLogs");
                }
            }
        }
        return appPath;
    }

    public void scheduleAlive(boolean fullSync) {
        // Removes any pending runnable first so only one alive timer is ever queued on the main
        // handler.
        GlideApplication.getMainHandler().removeCallbacks(GlideLogger.getInstance().keepAliveRunnable);

        long now = SystemInfo.getServerTime();
        // Unless forced, an alive event is queued only when 30 minutes have passed since the last
        // one. Otherwise the runnable is reposted after the time elapsed since that event, capped
        // at 30 minutes. Example: 10 minutes since the last alive reposts it for 10 minutes.
        if (!fullSync && (now - lastAliveTime < 30 * 60 *1000)) {
            GlideApplication.getMainHandler().postDelayed(GlideLogger.getInstance().keepAliveRunnable,
                    Math.min(now - lastAliveTime, 30 * 60 * 1000L));
        } else {
            lastAliveTime = now;
            enqueue(GlideLoggerConsts.client_alive.CLIENT_ALIVE_100000_USER_IS_ACTIVE.getCode(), buildAliveEvent(now));
            // The install event is queued through logInviteAnalytics with type 1001.
            if (SystemInfo.shouldLogInstall()){
                GlideLogger.getInstance().logInviteAnalytics(1001, null, null, null);
            }
            // A full 30-minute wait follows every alive event that is queued.
            GlideApplication.getMainHandler().postDelayed(GlideLogger.getInstance().keepAliveRunnable, 30 * 60 * 1000L);
        }
    }

    @SuppressLint("NewApi")
    public void logInviteAnalytics(int msgType, String logLine, Long long1, Long long2){
            ArrayMap<String, Object> data = new ArrayMap<>();
            putValue(data, "actionTime", SystemInfo.getServerTime());
            putValue(data, "action", GlideLoggerConsts.invite_analytics.INVITE_ANALYTICS_1000_INVITEANALYTICS.getCode());
            putValue(data, "Os", 'a');
            updateForegroundTime();
            putValue(data, "foregroundMs", foregroundMs);
            putValue(data, "deviceId", Utils.getDeviceId());
            putValue(data, "glideId", getGlideId());
            putValue(data, "cv", String.valueOf(10361303));

            putValue(data, "deviceName", GlideLoggerUtils.getDeviceName());
            putValue(data, "event", msgType);
            putValue(data, "osApi",Build.VERSION.SDK_INT);
            if (phoneNumber == null) {
                // Read from SharedVariables only until a non-null value is cached.
                phoneNumber = SharedVariables.getCachedAccountName(GlideApplication.appContext);
            }
            putValue(data, "myPhoneNumber",phoneNumber);
            putValue(data, "str1",logLine);
            putValue(data, "long1",long1);
            putValue(data, "long2",long2);

            // Carrier
            addCarrier("carrier", data);

            // Add signal info
            addSignalInfo(data);
            enqueue(msgType, data);
    }

    public void logClientEventWithData(int actionType, int options, @Nullable ArrayMap<String, Object> more){
        // Same as logClientEvent, taking a raw action code.
        buildAndEnqueue(actionType, options, more, false);
    }
    public void logClientEventType(GlideLoggerConsts.client_events event, int options, @Nullable ArrayMap<String, Object> more) {
        // Enum form, used by the session start and end events.
        buildAndEnqueue(event.getCode(), options, more, false);
    }

    /**
     * Copies the contact details map over the base fields; more and its details map must not be
     * null.
     */
    public void logContactDetails(GlideLoggerContactsDetails more) {
        GlideLoggerConsts.contacts_logging event = GlideLoggerConsts.contacts_logging.CONTACTS_LOGGING_1100_CONTACT_DETAILS;
        ArrayMap<String, Object> data = new ArrayMap<>();
        putValue(data, "actionTime", SystemInfo.getServerTime());
        putValue(data, "action", event.getCode());
        putValue(data, "Os", 'a');

        updateForegroundTime();
        putValue(data, "foregroundMs", foregroundMs);
        putValue(data, "deviceId", Utils.getDeviceId());
        putValue(data, "glideId", getGlideId());
        putValue(data, "cv", String.valueOf(10361303));

        ArrayMap<String, Object> contactDetails = more.getDetailsMap();
        if (!contactDetails.isEmpty()) {
            for (Map.Entry<String, Object> entry : contactDetails.entrySet()) {
                putValue(data, entry.getKey(), entry.getValue());
            }
        }
        enqueue(event.getCode(), data);

    }

    /**
     * The remaining methods send a parameterless Firebase event and never touch the log files.
     */
    public void logFbAuthError() {
        analytics.logEvent("fb_auth_error", null);
    }
    public void logFbAuthIse() {
        analytics.logEvent("fb_auth_ise",null);
    }
    public void logFbAuthShown() {
        analytics.logEvent("fb_auth_shown",null);
    }

    public void logFbAuthSuccess() {
        analytics.logEvent("fb_auth_success",null);
    }
    public void logFbAuthUserAborted() {
        analytics.logEvent("fb_auth_user_aborted",null);
    }
    public void logFbAuthNoNetworkError() {
        analytics.logEvent("fb_auth_nonetwork_error",null);
    }
}
