/*
 * Keeps the app's persistent settings in five SharedPreferences files behind one lazily created,
 * process-wide instance. The files split by lifetime: device-level values sit in the app-info
 * file, per-user values in the user file, which clearUserDataIfNotRegistering wipes together with
 * the analytics file, and developer switches in the dev file. Most members read or write one key
 * with a fixed default. A few values are cached in fields after their first read, with -1 meaning
 * "not loaded yet", so their setters update the field and the file together. Writes mostly use
 * apply; a few use commit so the value is on disk before the call returns.
 */
package com.ixbeto.glideapp.managers;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import com.android.volley.VolleyError;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideErrorListener;
import com.ixbeto.glideapp.Utils.GlideListener;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.NetworkUtils;
import com.ixbeto.glideapp.Utils.SharedVariables;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedPrefsManager {

    /**
     * Volatile so a thread taking the unlocked fast path in getInstance sees a fully constructed
     * object, not one still being built.
     */
    private static volatile SharedPrefsManager instance;
    /**
     * Monitor that serialises the first construction, so only one instance is ever assigned.
     */
    private static final Object instanceLock = new Object();
    /**
     * Device-scoped file; nothing in clearUserDataIfNotRegistering touches it, so its values
     * outlive a user's data.
     */
    private final SharedPreferences appInfoPrefs;
    /**
     * Each editor is made once and reused by every write to its file. Because it is shared, an
     * apply or commit writes every change staged on it so far, not only the put just before it.
     */
    private SharedPreferences.Editor appInfoEditor;
    /**
     * Per-user file; the target of most getters and setters here and of the wipe in
     * clearUserDataIfNotRegistering.
     */
    private final SharedPreferences appUserPrefs;
    private SharedPreferences.Editor appUserEditor;
    /**
     * Holds analytics keys that are waiting to be sent; each key is an arbitrary event name whose
     * int value counts how often it was queued.
     */
    private final SharedPreferences analyticsPrefs;
    private SharedPreferences.Editor analyticsEditor;
    private final SharedPreferences systemInfoPrefs;
    /**
     * Developer switches, each read once and then cached in one of the tri-state fields below.
     */
    private final SharedPreferences devPrefs;
    private SharedPreferences.Editor devEditor;
    /**
     * Loaded once in the constructor and then served from memory. A change to the key that does
     * not go through its setter is not seen until the process restarts.
     */
    private boolean frameDroppingEnabled;
    private boolean storeLocallyEnabled;
    private boolean shouldCheckCachedVideosInS3;
    /**
     * -1 means not loaded. Once loaded it is never negative (the file default is 0), so the file
     * is read at most once unless markLoggerTimeStopped replaces the value.
     */
    private long loggerTimeStoppedReporting = -1L;
    /**
     * -1 means not loaded; a loaded or generated offset is always zero or more.
     */
    private long pseudoTimeOffset = -1L;
    /**
     * Tri-state cache of a dev flag: -1 not read yet, 0 false, 1 true. The getter fills it on
     * first use and the setter overwrites it.
     */
    private short devGcmEnabled = -1;
    private short devSmsSendingEnabled = -1;
    private short devHttpLpEnabled = -1;
    private short devSyncApiEnabled = -1;
    /**
     * -1 means not loaded; the stored default is 0, so after the first read the field holds a real
     * count.
     */
    private int sendMessageNotGlideBotCounter = -1;
    /**
     * -1 means not loaded. Generated values are always positive, so a real value never matches the
     * sentinel.
     */
    private int persistentRandomLargeNumber = -1;
    /**
     * Same tri-state scheme as the short dev flags, held in an int.
     */
    private int devForceSinchEnabled = -1;

    /**
     * Private so only getInstance can create an instance. It needs GlideApplication.instance to be
     * set already, because every file is opened through that context.
     */
    private SharedPrefsManager() {
        appInfoPrefs = GlideApplication.instance.getSharedPreferences("APPINFO_PREFS_NAME", Context.MODE_PRIVATE);
        appInfoEditor = appInfoPrefs.edit();
        appUserPrefs = GlideApplication.instance.getSharedPreferences("APP_USER_PREFS_NAME", Context.MODE_PRIVATE);
        appUserEditor = appUserPrefs.edit();
        analyticsPrefs = GlideApplication.instance.getSharedPreferences("ANALYTICS_PREFS", Context.MODE_PRIVATE);
        analyticsEditor = analyticsPrefs.edit();
        systemInfoPrefs = GlideApplication.instance.getSharedPreferences("SYSTEM_INFO_PREFS_NAME", Context.MODE_PRIVATE);
        systemInfoPrefs.edit();
        devPrefs = GlideApplication.instance.getSharedPreferences("DEV_PREFS_NAME", Context.MODE_PRIVATE);
        devEditor = devPrefs.edit();

        // Frame dropping counts as on until the user turns it off, while the two flags below
        // default to off.
        frameDroppingEnabled = appUserPrefs.getBoolean("KEY_IS_FRAME_DROPPING_ENABLED", true);
        storeLocallyEnabled = appUserPrefs.getBoolean("KEY_IS_STORE_LOCALLY_ENABLED", false);
        shouldCheckCachedVideosInS3 = appUserPrefs.getBoolean("KEY_SHOULD_CHECK_CACHED_VIDEOS_IN_S3", false);

        // Called for its side effect: it makes sure the persistent random number exists and is
        // saved from the first time the instance is created.
        getPersistentRandomLargeNumber();
    }

    public static SharedPrefsManager getInstance() {
        //noinspection DoubleCheckedLocking
        if (instance == null) {
            // Second null check inside the lock, so two threads that both saw null on the fast
            // path still build only one instance.
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new SharedPrefsManager();
                }

                // Runs for every caller that reaches the lock, whether or not that caller created
                // the instance.
                instanceLock.notifyAll();
            }
        }

        return instance;
    }

    public float getCameraRatio() {
        // Default 0.75 applies until setCameraRatio stores a value.
        return appInfoPrefs.getFloat("CAMERA_RATIO", 0.75f);
    }

    public long getUserSyncLastGet() {
        return appUserPrefs.getLong("USER_SYNC_LAST_GET", 0);
    }

    public void incrementLaunchCount() {
        // The stored count is missing at first and reads as 0, so the first call stores 1 and each
        // later call adds one.
        appUserEditor.putInt("KEY_LAUNCH_COUNT", appUserPrefs.getInt("KEY_LAUNCH_COUNT", 0) + 1).apply();
    }

    public void setMyGlideSid(String myGlideSid) {
        appUserEditor.putString("MY_GLIDE_SID", myGlideSid).apply();
    }

    public void setPresenceHttpEndPointPort(int port) {
        appUserEditor.putInt("PRESENCE_HTTP_END_POINT_PORT", port).apply();
    }

    public String getContactListSyncToken() {
        return appUserPrefs.getString("CONTACT_LIST_SYNC_TOKEN", "");
    }

    public int getLaunchCount() {
        return appUserPrefs.getInt("KEY_LAUNCH_COUNT", 0);
    }

    public boolean isForceSinchEnabled() {
        // The dev file is read only on the first call; after that the cached 0 or 1 is returned,
        // and setForceSinchEnabled keeps cache and file in step.
        if (devForceSinchEnabled == -1) {
            devForceSinchEnabled = devPrefs.getBoolean("DEV_KEY_IS_FORCE_SINCH_ENABLED", false) ? 1 : 0;
        }

        return devForceSinchEnabled == 1;
    }

    public void setHttpLpPresenceBannedDate(long httpLpPresenceBannedDate) {
        appUserEditor.putLong("KEY_HTTP_LP_PRESENCE_BANNED_DATE", httpLpPresenceBannedDate).apply();
    }

    public void setPresenceLpHttpEndPointHost(String presenceLpHttpEndPointHost) {
        appUserEditor.putString("PRESENCE_LP_HTTP_END_POINT_HOST", presenceLpHttpEndPointHost).apply();
    }

    public long getDateOfLastThreadInList() {
        return appUserPrefs.getLong("KEY_DATE_OF_LAST_THREAD_IN_LIST", 0);
    }

    public String getLocationObject() {
        // Default is the text of an empty JSON object, so callers can parse it even when nothing
        // was stored.
        return appInfoPrefs.getString("KEY_LOCATION_OBJECT", "{ }");
    }

    public boolean isFirstSnapShot() {
        return appUserPrefs.getBoolean("KEY_IS_FIRST_SNAP_SHOT", true);
    }

    public void setHttpLpSyncBannedDate(long httpLpSyncBannedDate) {
        appUserEditor.putLong("KEY_HTTP_LP_SYNC_BANNED_DATE", httpLpSyncBannedDate).apply();
    }

    public void setPresenceLpHttpEndPointPort(int presenceLpHttpEndPointPort) {
        appUserEditor.putInt("PRESENCE_LP_HTTP_END_POINT_PORT", presenceLpHttpEndPointPort).apply();
    }

    public long getDateOfShowPseudoPopup() {
        return appUserPrefs.getLong("KEY_DATE_OF_SHOW_PSEUDO_POPUP", 0);
    }

    public String getLogoutUserObject() {
        // Returns null, not an empty string, when no logout object was saved.
        return appInfoPrefs.getString("KEY_LOGOUT_USER_OBJECT", null);
    }

    public boolean isGcmRegistered() {
        return appUserPrefs.getBoolean("KEY_IS_GCM_REGISTERED", false);
    }

    public void setInstallReferrer(String installReferrer) {
        appUserEditor.putString("INSTALL_REFERRER", installReferrer).apply();
    }

    public void setRegisteredDateMs(long timeMs) {
        appUserEditor.putLong("KEY_IS_REGISTERED_DATE_MS", timeMs).apply();
    }

    public boolean getDevIsSmsSendingEnabled() {
        // Defaults to true when the key is missing; the result is cached after the first read.
        if (devSmsSendingEnabled == -1) {
            devSmsSendingEnabled = devPrefs.getBoolean("DEV_KEY_IS_SMS_SENDING_ENABLED", true) ? (short) 1 : 0;
        }

        return devSmsSendingEnabled == 1;
    }

    public boolean isDevGcmEnabled() {
        // Reads once, defaulting to enabled, and logs the value only on that first read.
        if (devGcmEnabled == -1) {
            devGcmEnabled = devPrefs.getBoolean("DEV_KEY_IS_GCM_ENABLED", true) ? (short) 1 : 0;
            Utils.log("GlideDevUtils", "getDevIsGcmEnabled() " + devGcmEnabled, 0);
        }

        return devGcmEnabled == 1;
    }

    /**
     * An empty key returns "" without reading the file. A missing key also returns "", so callers
     * cannot tell "absent" from "stored empty".
     */
    public String getPrefString(@NonNull String key) {
        if (!TextUtils.isEmpty(key)) {
            return appUserPrefs.getString(key, "");
        }
        return "";
    }

    public boolean isLimbo() {
        return appUserPrefs.getBoolean("IS_LIMBO", false);
    }

    public void setIse(boolean ise) {
        // Stored as an int, 1 or 0, so getIse can tell "never set" (-1) from false.
        appInfoEditor.putInt("KEY_ISE", ise ? 1 : 0).apply();
    }

    public void setRegistrationState(int registrationState) {
        appUserEditor.putInt("KEY_REGISTRATION_STATE", registrationState).apply();
    }

    public boolean isDevHttpLpEnabled() {
        // Cached on the first read with a default of true; setDevHttpLpEnabled keeps the field and
        // the file in step.
        if (devHttpLpEnabled == -1) {
            devHttpLpEnabled = devPrefs.getBoolean("DEV_KEY_IS_HTTP_LP_ENABLED", true) ? (short) 1 : 0;
            Utils.log("GlideDevUtils", "getDevIsHttpLongPollingEnabled() " + devHttpLpEnabled, 0);
        }

        return devHttpLpEnabled == 1;
    }

    public String getNewMessageMessageId() {
        return appUserPrefs.getString("KEY_NEW_MESSAGE_MESSAGE_ID", "");
    }

    public boolean isStickyNotificationEnabled() {
        // The user file is checked first. If the flag is already true there, it is returned
        // without looking at the device file.
        boolean userHasFeature = appUserPrefs.getBoolean("KEY_IS_STICKY_NOTIFICATION_ENABLED_", false);

        // Moves an old device-level true into the user file and deletes the device copy, so later
        // calls find it in the user file. When neither file has true, false is returned.
        if (!userHasFeature) {
            // migrate the flag from the device prefs to the user prefs
            if (appInfoPrefs.getBoolean("KEY_IS_STICKY_NOTIFICATION_ENABLED_", false)) {
                appUserEditor.putBoolean("KEY_IS_STICKY_NOTIFICATION_ENABLED_", true).apply();
                appInfoEditor.remove("KEY_IS_STICKY_NOTIFICATION_ENABLED_").apply();
                return true;
            }
        }

        return userHasFeature;
    }

    public void setFirstSendMessageToSarah(boolean isFirstSendMessageToSarah) {
        appUserEditor.putBoolean("KEY_IS_FIRST_SEND_MESSAGE_TO_SARAH", isFirstSendMessageToSarah).apply();
    }

    public void setS3CredentialsJson(JSONObject s3CredentialsJson) {
        // The argument must be non-null; it is saved as its JSON text and parsed again by
        // getS3CredentialsJson2.
        appUserEditor.putString("KEY_S3_CREDENTIALS_JSON", s3CredentialsJson.toString()).apply();
    }

    public boolean isDevSyncApiEnabled() {
        // Cached on the first read with a default of true and logged once.
        if (devSyncApiEnabled == -1) {
            devSyncApiEnabled = devPrefs.getBoolean("DEV_KEY_IS_SYNC_API_ENABLED", true) ? (short) 1 : 0;
            Utils.log("GlideDevUtils", "getDevIsSyncAPIEnabledv() " + devSyncApiEnabled, 0);
        }

        return devSyncApiEnabled == 1;
    }

    public long getNextFreeStorageCheckMs() {
        // -1 when no check time has been stored.
        return appUserPrefs.getLong("KEY_NEXT_FREE_STORAGE_CHECK_MS", -1);
    }

    public boolean isFirstNewMessageRun() {
        // Consume-once flag: true only until the first call flips it.
        boolean isFirstNewMessageRun = appUserPrefs.getBoolean("KEY_IS_FIRST_NEW_MESSAGE_RUN", true);
        if (isFirstNewMessageRun) {
            // commit rather than apply, so the false is on disk before true is returned and a
            // second call in the same process cannot see true again.
            appUserEditor.putBoolean("KEY_IS_FIRST_NEW_MESSAGE_RUN", false).commit();
        }

        return isFirstNewMessageRun;
    }

    public void setFrameDroppingEnabled(boolean frameDroppingEnabled) {
        // Updates the in-memory copy first, because isFrameDroppingEnabled returns the field and
        // never rereads the file.
        this.frameDroppingEnabled = frameDroppingEnabled;
        appUserEditor.putBoolean("KEY_IS_FRAME_DROPPING_ENABLED", frameDroppingEnabled).apply();
    }

    public void setSendMessageNotGlideBotCounter(int sendMessageNotGlideBotCounter) {
        // Keeps the cache in step, so getSendMessageNotGlideBotCounter does not reread the file.
        this.sendMessageNotGlideBotCounter = sendMessageNotGlideBotCounter;
        appUserEditor.putInt("KEY_SEND_MESSAGE_NOT_GLIDE_BOT_COUNTER", sendMessageNotGlideBotCounter).apply();
    }

    public boolean didDeviceAcceptTerms() {
        // The key carries a numeric suffix, so a value stored under any other key name does not
        // count as acceptance.
        return appInfoPrefs.getBoolean("KEY_DID_DEVICE_ACCEPT_TERMS_1", false);
    }

    public long getNextPresenceCycle() {
        // -1 when no presence cycle has been scheduled.
        return appUserPrefs.getLong("KEY_NEXT_PRESENCE_CYCLE", -1);
    }

    public void clearUserDataIfNotRegistering() {
        // While a registration is in progress, user and analytics data are kept. Otherwise both
        // files are emptied, which also removes the registering flag itself. The device file is
        // left untouched.
        if (!appUserPrefs.getBoolean("KEY_IS_REGISTERING", false)) {
            appUserEditor.clear().apply();
            analyticsEditor.clear().apply();
        }
    }

    public void setGcmRegistered(boolean gcmRegistered) {
        appUserEditor.putBoolean("KEY_IS_GCM_REGISTERED", gcmRegistered).apply();
    }

    public void setDeviceServerTimeDelta(long deviceServerTimeDelta) {
        appInfoEditor.putLong("DEVICE_SERVER_TIME_DELTA", deviceServerTimeDelta).apply();
    }

    public boolean didReportAreaMetricsException() {
        return appUserPrefs.getBoolean("KEY_DID_REPORT_AREA_METRICS_EXCEPTION", false);
    }

    public int getNumHistoryPurchases() {
        // -1 marks "never stored", so a stored 0 purchases can be told apart from none stored.
        return appUserPrefs.getInt("KEY_NUM_HISTORY_PURCHASES", -1);
    }

    public void resetEndPoints() {
        // Puts all four host/port pairs into one apply. The empty host and port 0 match the
        // getters' defaults, so afterwards the getters return the same values as if nothing had
        // ever been set.
        appUserEditor.putString("PRESENCE_END_POINT_HOST", "").putInt("PRESENCE_END_POINT_PORT", 0)
                .putString("KEY_SYNC_END_POINT_HOST", "").putInt("KEY_SYNC_END_POINT_PORT", 0)
                .putString("KEY_HTTP_SYNC_END_POINT_HOST", "").putInt("KEY_HTTP_SYNC_END_POINT_PORT", 0)
                .putString("PRESENCE_LP_HTTP_END_POINT_HOST", "").putInt("PRESENCE_LP_HTTP_END_POINT_PORT", 0).apply();
    }

    public void setLimbo(boolean limbo) {
        appUserEditor.putBoolean("IS_LIMBO", limbo).apply();
    }

    public void setShouldAddProfile(boolean shouldAddProfile) {
        appUserEditor.putBoolean("KEY_SHOULD_ADD_PROFILE", shouldAddProfile).apply();
    }

    public boolean didReportKinesisDeleteIssue() {
        return appUserPrefs.getBoolean("KEY_DID_REPORT_KINESIS_DELETE_ISSUE", false);
    }

    public int getNumberOfSnapshotsSent() {
        return appUserPrefs.getInt("KEY_NUMBER_OF_SNAPSHOTS_SENT", 0);
    }

    public void setAdvertId(String advertId) {
        appInfoEditor.putString("KEY_ADVERT_ID", advertId).apply();
    }

    public void setInviteWidgetThreadListDisabled(boolean inviteWidgetThreadListDisabled) {
        // Stores true as -1 and false as 1, leaving 0 (key missing) to mean never set.
        // isInviteWidgetThreadListDisabled tests for -1 and isInviteWidgetThreadListDefault tests
        // for 0.
        appUserEditor.putInt("KEY_IS_INVITE_WIDGET_THREAD_LIST_DISABLED", inviteWidgetThreadListDisabled ? -1 : 1).apply();
    }

    public void setShouldCheckCachedVideosInS3(boolean shouldCheckCachedVideosInS3) {
        this.shouldCheckCachedVideosInS3 = shouldCheckCachedVideosInS3;
        appUserEditor.putBoolean("KEY_SHOULD_CHECK_CACHED_VIDEOS_IN_S3", shouldCheckCachedVideosInS3).apply();
    }

    public boolean didReportSlowProcess() {
        return appUserPrefs.getBoolean("KEY_DID_REPORT_SLOW_PROCESS", false);
    }

    public int getNumberOfVideosSent() {
        return appUserPrefs.getInt("KEY_NUMBER_OF_VIDEOS_SENT", 0);
    }

    public void setAppUserAccountCreationDate(long accountCreationDate) {
        appUserEditor.putLong("KEY_APP_USER_ACCOUNT_CREATION_DATE", accountCreationDate).apply();
    }

    public void setRegistering(boolean isRegistering) {
        appUserEditor.putBoolean("KEY_IS_REGISTERING", isRegistering).apply();
    }

    public void setShouldDisplayChatsOnboardingOverlay(boolean shouldDisplayChatsOnboardingOverlay) {
        appUserEditor.putBoolean("KEY_SHOULD_DISPLAY_CHATS_ONBOADING_OVERLAY", shouldDisplayChatsOnboardingOverlay).apply();
    }

    public boolean didShowLikeDialog() {
        return appUserPrefs.getBoolean("KEY_DID_SHOW_LIKE_DIALOG", false);
    }

    public boolean isPendingChatsDeclineDialog() {
        return appUserPrefs.getBoolean("KEY_PENDING_CHATS_DECLINE_DIALOG", true);
    }

    public void setMyCountryIso(String countryIso) {
        // A null or empty ISO code is logged and ignored, so the previous code stays stored.
        if (TextUtils.isEmpty(countryIso)) {
            Utils.log("SharedPrefsManager", "not setting empty country ISO", 4);
            return;
        }

        appUserEditor.putString("MY_COUNTRY_ISO", countryIso).apply();
    }

    public void setSearchableGlobally(boolean isSearchableGlobally) {
        appUserEditor.putBoolean("KEY_IS_SEARCHABLE_GLOBALY", isSearchableGlobally).apply();
    }

    public void setShouldDisplayFbDialogInFriendsList(boolean shouldDisplayFbDialogInFriendsList) {
        appUserEditor.putBoolean("KEY_SHOULD_DISPLAY_FB_DIALOG_IN_FIRENDS_LIST", shouldDisplayFbDialogInFriendsList).apply();
    }

    public boolean didShowPseudoMulticastPopup() {
        return appUserPrefs.getBoolean("KEY_DID_SHOW_PSEUDO_MULTICAST_POPUP", false);
    }

    public String getMulticastPendingMcids() {
        return appUserPrefs.getString("MULTICAST_PENDING_MCIDS", "");
    }

    public void setRegisteredPhoneNumberRegion(String registeredPhoneNumberRegion) {
        // Only logs an empty region; it is still stored, replacing any earlier value.
        if (TextUtils.isEmpty(registeredPhoneNumberRegion)) {
            Utils.log("SharedPrefsManager", "setAppUserCountryRegion - got an empty region", 3);
        }
        appUserEditor.putString("REGISTERED_PHONE_NUMBER_REGION", registeredPhoneNumberRegion).apply();
    }

    public void setStickyNotificationEnabled(boolean isStickyNotificationEnabled) {
        // Logs the toggle as a client event with 1 or 0 before the new value is stored.
        GlideLogger.getInstance().logClientEventWithData(GlideLoggerConsts.client_events.CLIENT_EVENTS_198402_USER_TOGGLED_FEATURE_NEWMESSAGE_FROM_NOTIFICATION_CENTER.getCode(), isStickyNotificationEnabled ? 1 : 0, null);
        appUserEditor.putBoolean("KEY_IS_STICKY_NOTIFICATION_ENABLED_", isStickyNotificationEnabled).apply();
    }

    public void setShouldLogoutAfterNumberChange(boolean shouldLogoutAfterNumberChange) {
        appUserEditor.putBoolean("SHOULD_LOGOUT_AFTER_NUMBER_CHANGE", shouldLogoutAfterNumberChange).apply();
    }

    public int getIntForKey(String key, int defaultValue) {
        // For the discover sort key, 0 is returned without reading the file when coarse location
        // permission is missing or no location provider exists; the caller's default is ignored in
        // that case. For example, permission granted but no providers gives 0.
        if (key.equals("DiscoverFilterFragment_SORT_BY_KEY")) {
            boolean loadedLocationPermission = Utils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            boolean hasLocationProvider = GlideLocationManager.getInstance().hasLocationProviders();
            if (!loadedLocationPermission || !hasLocationProvider) {
                return 0;
            }
        }

        return appUserPrefs.getInt(key, defaultValue);
    }

    public int getPersistentRandomLargeNumber() {
        // Three levels: the cached field, then the device file, then a fresh value that is saved.
        // The number therefore stays the same across restarts until the device file is cleared.
        if (persistentRandomLargeNumber == -1) {
            persistentRandomLargeNumber = appInfoPrefs.getInt("KEY_PERSISTENT_RANDOM_LARGE_NUMBER", -1);
            if (persistentRandomLargeNumber == -1) {
                // nextInt gives 0 to 1073741820, so the result is between 2147483642 and
                // 1073741822. That is always positive and never the -1 sentinel.
                persistentRandomLargeNumber = Integer.MAX_VALUE - 5 - Utils.random.nextInt(1073741821);
                appInfoEditor.putInt("KEY_PERSISTENT_RANDOM_LARGE_NUMBER", persistentRandomLargeNumber).apply();
            }
        }
        return persistentRandomLargeNumber;
    }

    public void setMyEmail(String myEmail) {
        appUserEditor.putString("MY_EMAIL", myEmail).apply();
    }

    public void setStoreLocallyEnabled(boolean storeLocallyEnabled) {
        this.storeLocallyEnabled = storeLocallyEnabled;
        appUserEditor.putBoolean("KEY_IS_STORE_LOCALLY_ENABLED", storeLocallyEnabled).apply();
    }

    public void setShouldOnboardGlideBotVideo(boolean shouldOnboardGlideBotVideo) {
        appUserEditor.putBoolean("KEY_SHOULD_ONBOARD_GLIDEBOT_VIDEO", shouldOnboardGlideBotVideo).apply();
    }

    public String getEditProfileData() {
        return appUserPrefs.getString("KEY_EDIT_PROFILE_DATA", "");
    }

    public String getAllocatedAvatarUrl() {
        return appUserPrefs.getString("KEY_ALLOCATED_AVATAR_URL", "");

    }

    public void setMyGlideId(String myGlideId) {
        // A null or empty id is logged and dropped, so an id already stored is never replaced by
        // an empty one.
        if (TextUtils.isEmpty(myGlideId)) {
            Utils.log("SharedPrefsManager", "not setting null as users glideId", 2);
            return;
        }

        appUserEditor.putString("MY_GLIDE_ID", myGlideId).apply();
    }

    public void setTabPositionSelected(int tabPositionSelected) {
        appUserEditor.putInt("KEY_TAB_POSITION_SELECTED", tabPositionSelected).apply();
    }

    public void setLogoutShouldPerform(boolean logoutShouldPerform) {
        // commit makes the logout flag durable before returning, so it survives even if the
        // process dies right after the call.
        appInfoEditor.putBoolean("KEY_LOGOUT_SHOULD_PERFORM", logoutShouldPerform).commit();
    }

    public String getFavoritesSyncToken() {
        return appUserPrefs.getString("KEY_FAVORITES_SYNC_TOKEN", "");
    }

    public long getTimestampForResource(Context context) {
        // The key comes from a string resource, which is why a Context is needed; the stored value
        // is in milliseconds, with 0 when unset.
        return appUserPrefs.getLong(context.getString(R.string.pref_key_timestamp), 0);
    }

    public void setAppUserJoinedToDiscover(boolean appUserJoinedToDiscover) {
        appUserEditor.putBoolean("KEY_APP_USER_JOINED_TO_DISCOVER", appUserJoinedToDiscover).apply();
    }

    public void setLastAddressbookRead(long lastAddressbookRead) {
        appUserEditor.putLong("KEY_LAST_ADDRESSBOOK_READ", lastAddressbookRead).apply();
    }

    public void setShouldShowGroupTemplate(boolean shouldShowGroupTemplate) {
        // The database helper gets the value first, and then the user file is updated.
        Diablo1DatabaseHelper.getInstance().setShouldShowGroupTemplate(shouldShowGroupTemplate);
        appUserEditor.putBoolean("SHOULD_SHOW_GROUP_TEMPLATE", shouldShowGroupTemplate).apply();
    }

    public int getKfub() {
        // -1 when nothing has been stored.
        return appInfoPrefs.getInt("KFUB", -1);
    }

    public String getPresenceEndPointHost() {
        return appUserPrefs.getString("PRESENCE_END_POINT_HOST", "");
    }

    public void setMyPhone(String myPhone) {
        // An empty number is logged but still stored, replacing any earlier number.
        if (TextUtils.isEmpty(myPhone)) {
            Utils.log("SharedPrefsManager", "setAppUserPhoneNumber - got an empty phone number", 3);
        }
        appUserEditor.putString("MY_PHONE", myPhone).apply();
    }

    public void setLastCalculatedGpsCountryCode(String lastCalculatedGpsCountryCode) {
        appInfoEditor.putString("KEY_LAST_CALCULATED_GPS_COUNTRY_CODE", lastCalculatedGpsCountryCode).apply();
    }

    public void setShouldShowFacebookTemplate(boolean shouldShowFacebookTemplate) {
        appUserEditor.putBoolean("KEY_SHOULD_SHOW_FACEBOOK_TEMPLATE", shouldShowFacebookTemplate).apply();
    }

    public String getGcmRegistrationId() {
        // A stored id counts only if the number saved with it equals SDK level times app version
        // code. For example, SDK 30 and version 100 give 3000. After an update to version 101 the
        // product becomes 3030, the numbers differ, and "" is returned until a new id is saved.
        int appVersionCode = getAppVersionCode();
        final int registeredVersionCode = Build.VERSION.SDK_INT * appVersionCode;
        if (registeredVersionCode == appUserPrefs.getInt("GCM_REG_VERSION_NUMBER", 0)) {
            return appUserPrefs.getString("GCM_REGISTRATION_ID", "");
        }

        return "";
    }

    public int getPresenceEndPointPort() {
        return appUserPrefs.getInt("PRESENCE_END_POINT_PORT", 0);
    }

    public void setMyPin(String myPin) {
        // A null or empty pin is ignored, so getMyPin keeps returning any earlier pin.
        if (TextUtils.isEmpty(myPin)) {
            Utils.log("SharedPrefsManager", "not setting empty pin", 4);
            return;
        }

        appUserEditor.putString("MY_PIN", myPin).apply();
    }

    public void setContactListDateLastSync(long dateLastSync) {
        appUserEditor.putLong("CONTACT_LIST_DATE_LAST_SYNC", dateLastSync).apply();
    }

    public void setShouldShowFirstRetrieveDialog(boolean shouldShowFirstRetrieveDialog) {
        appUserEditor.putBoolean("KEY_SHOULD_SHOW_FIRST_RETRIEVE_DIALOG", shouldShowFirstRetrieveDialog).apply();
    }

    public String getGlideLogNamePipeByteSize() {
        // Defaults to the text of an empty JSON object, like the location object.
        return appInfoPrefs.getString("KEY_GLIDE_LOG_NAME_PIPE_BYTE_SIZE", "{ }");
    }

    public String getPresenceHttpEndPointHost() {
        return appUserPrefs.getString("PRESENCE_HTTP_END_POINT_HOST", "");
    }

    public void setUserProfileFromServer(@NonNull JSONObject userProfileFromServer) {
        // The profile is saved as its JSON string; getUserProfileFromServer returns that text
        // unparsed.
        appUserEditor.putString("USER_PROFILE_FROM_SERVER", userProfileFromServer.toString()).apply();
    }

    public void setLastContactsSyncAdapterRun(long lastContactsSyncAdapterRun) {
        appUserEditor.putLong("KEY_LAST_CONTACTS_SYNC_ADAPTER_RUN", lastContactsSyncAdapterRun).apply();
    }

    public void setShouldShowFrameDroppingDialog(boolean shouldShowFrameDroppingDialog) {
        appUserEditor.putBoolean("KEY_SHOULD_SHOW_FRAME_DROPPING_DIALOG", shouldShowFrameDroppingDialog).apply();
    }

    public int getGlideLogCount() {
        // The default of 1 means a fresh install reports one log.
        return appInfoPrefs.getInt("KEY_GLIDE_LOG_COUNT", 1);
    }

    public int getPresenceHttpEndPointPort() {
        return appUserPrefs.getInt("PRESENCE_HTTP_END_POINT_PORT", 0);
    }

    public void setCameraRatio(float cameraRatio) {
        appInfoEditor.putFloat("CAMERA_RATIO", cameraRatio).apply();
    }

    public void setFacebookDateLastFriendsGet(long facebookDateLastFriendsGet) {
        appUserEditor.putLong("FACEBOOK_DATE_LAST_FRIENDS_GET", facebookDateLastFriendsGet).apply();
    }

    public void setFavoritesMainTooltip(boolean favoritesMainTooltip) {
        appUserEditor.putBoolean("KEY_FAVORITES_MAIN_TOOLTIP", favoritesMainTooltip).apply();
    }

    public long getPseudoTimeOffset() {
        // Loaded lazily: a stored non-negative offset is reused; otherwise one is drawn and saved,
        // so each device keeps the same offset across restarts.
        if (pseudoTimeOffset < 0) {
            // Locks on the key's string literal. Java interns literals, so every call here shares
            // one monitor.
            synchronized ("KEY_GLIDE_LOGGER_PSEUDO_TIME_OFFSET") {
                long pseudoTimeOffsetFromPrefs = appInfoPrefs.getLong("KEY_GLIDE_LOGGER_PSEUDO_TIME_OFFSET", -1);
                if (pseudoTimeOffsetFromPrefs >= 0) {
                    pseudoTimeOffset = pseudoTimeOffsetFromPrefs;
                } else {
                    // The random range is 0 to 299999 milliseconds, that is, under five minutes.
                    pseudoTimeOffset = new Random().nextInt(5 * 60 * 1000);
                    appInfoEditor.putLong("KEY_GLIDE_LOGGER_PSEUDO_TIME_OFFSET", pseudoTimeOffset).apply();
                }
            }
        }

        return pseudoTimeOffset;
    }

    public String getPresenceLpHttpEndPointHost() {
        return appUserPrefs.getString("PRESENCE_LP_HTTP_END_POINT_HOST", "");
    }

    public void setContactListSyncToken(@NonNull String contactListSyncToken) {
        appUserEditor.putString("CONTACT_LIST_SYNC_TOKEN", contactListSyncToken).apply();
    }

    public void setLastFavoritesSync(long lastFavoritesSync) {
        appUserEditor.putLong("KEY_LAST_FAVORITES_SYNC", lastFavoritesSync).apply();
    }

    public void setShouldShowNewMessageTemplate(boolean shouldShowNewMessageTemplate) {
        appUserEditor.putBoolean("SHOULD_SHOW_NEW_MESSAGE_TEMPLATE", shouldShowNewMessageTemplate).apply();
    }

    public long getLoggerTimeStoppedReporting() {
        // The stored default is 0, so after the first load the field is never negative and the
        // file is not read again; markLoggerTimeStopped keeps the field current.
        if (loggerTimeStoppedReporting < 0) {
            synchronized ("KEY_GLIDE_LOGGER_TIME_STOPPED_REPORTING_1") {
                loggerTimeStoppedReporting = appInfoPrefs.getLong("KEY_GLIDE_LOGGER_TIME_STOPPED_REPORTING_1", 0);
            }
        }

        return loggerTimeStoppedReporting;
    }

    public int getPresenceLpHttpEndPointPort() {
        return appUserPrefs.getInt("PRESENCE_LP_HTTP_END_POINT_PORT", 0);
    }

    public void setDateOfLastThreadInList(long dateOfLastThreadInList) {
        appUserEditor.putLong("KEY_DATE_OF_LAST_THREAD_IN_LIST", dateOfLastThreadInList).apply();
    }

    public void setLastFullAdDisplayTime(long lastFullAdDisplayTime) {
        appUserEditor.putLong("KEY_LAST_FULL_AD_DISPLAY_TIME", lastFullAdDisplayTime).apply();
    }

    public void setShouldShowPromotePremium(boolean shouldShowPromotePremium) {
        appUserEditor.putBoolean("KEY_SHOULD_SHOW_PROMOTE_PREMIUM", shouldShowPromotePremium).apply();
    }

    public long getGlideLoggerUiSession() {
        // When nothing is stored, the current time is returned, and it is computed fresh on each
        // call, so callers get a different value each time until one is saved.
        return appInfoPrefs.getLong("KEY_GLIDE_LOGGER_UI_SESSION", SystemInfo.getCurrentTime());
    }

    public ArrayList<String> getLastSentEmojiList() {
        // The list is stored as one comma-joined string, most recent first.
        String allEmojisUtfCodes = appInfoPrefs.getString("LAST_SENT_EMOJI", "");
        if (TextUtils.isEmpty(allEmojisUtfCodes)) {
            // An empty or missing value yields a new empty list rather than a list holding one
            // empty string.
            return new ArrayList<>(0);
        } else {
            // Copied into an ArrayList because Arrays.asList is fixed-size, and addLastSentEmoji
            // must insert into and remove from the result.
            return new ArrayList<String>(Arrays.asList(allEmojisUtfCodes.split(",")));
        }
    }

    public void setDateOfShowPseudoPopup(long dateOfShowPseudoPopup) {
        appUserEditor.putLong("KEY_DATE_OF_SHOW_PSEUDO_POPUP", dateOfShowPseudoPopup).apply();
    }

    public void setLastFullAdErrorTime(long lastFullAdErrorTime) {
        appUserEditor.putLong("KEY_LAST_FULL_AD_ERROR_TIME", lastFullAdErrorTime).apply();
    }

    public void setSuggestedContactIds(ArrayList<Long> suggestedContactIds) {
        // A null or empty list removes the key, so getSuggestedContactIds then returns null;
        // otherwise the ids are saved as a JSON array, such as [12,34].
        if (suggestedContactIds != null && !suggestedContactIds.isEmpty()) {
            JSONArray suggestedIdsArray = new JSONArray(suggestedContactIds);
            appInfoEditor.putString("KEY_SUGGESTED_CONTACT_IDS", suggestedIdsArray.toString()).apply();
        } else {
            appInfoEditor.remove("KEY_SUGGESTED_CONTACT_IDS").apply();
        }
    }

    public String getMyGlideSid() {
        return appUserPrefs.getString("MY_GLIDE_SID", "");
    }

    public long getRegisteredDateMs() {
        return appUserPrefs.getLong("KEY_IS_REGISTERED_DATE_MS", 0);
    }

    public void setForceSinchEnabled(boolean forceSinchEnabled) {
        // Updates the cache before writing, so isForceSinchEnabled reflects the change at once,
        // before the async apply finishes.
        devForceSinchEnabled = forceSinchEnabled ? 1 : 0;
        devEditor.putBoolean("DEV_KEY_IS_FORCE_SINCH_ENABLED", forceSinchEnabled).apply();
    }

    public void setLastLoginAction(String lastLoginAction) {
        appUserEditor.putString("KEY_LAST_LOGIN_ACTION", lastLoginAction).apply();
    }

    public void setSuggestedContactIdsExcludingGlideUsers(ArrayList<Long> suggestedContactIds) {
        // Same encoding as setSuggestedContactIds, under its own key; null or empty removes the
        // key.
        if (suggestedContactIds != null && !suggestedContactIds.isEmpty()) {
            JSONArray suggestedIdsArray = new JSONArray(suggestedContactIds);
            appInfoEditor.putString("KEY_SUGGESTED_CONTACT_IDS_EXCLUDING_GLIDE_USERS", suggestedIdsArray.toString()).apply();
        } else {
            appInfoEditor.remove("KEY_SUGGESTED_CONTACT_IDS_EXCLUDING_GLIDE_USERS").apply();
        }
    }

    public long getHttpLpPresenceBannedDate() {
        return appUserPrefs.getLong("KEY_HTTP_LP_PRESENCE_BANNED_DATE", 0);
    }

    public int getRegistrationState(int defaultValue) {
        // The caller picks the default for "no state stored yet".
        return appUserPrefs.getInt("KEY_REGISTRATION_STATE", defaultValue);
    }

    public void setDevGcmEnabled(boolean devGcmEnabled) {
        // Keeps the tri-state cache in step with the file, so the next isDevGcmEnabled call skips
        // the file read and its log.
        this.devGcmEnabled = devGcmEnabled ? (short) 1 : 0;
        devEditor.putBoolean("DEV_KEY_IS_GCM_ENABLED", devGcmEnabled).apply();
    }

    public void setLastLoginRequiredTime(long lastLoginRequiredTime) {
        appUserEditor.putLong("last_login_required_time", lastLoginRequiredTime).apply();
    }

    public void setSuggestedContactsJsonMetaData(JSONObject suggestedContactsJson) {
        // Null removes the key; getSuggestedContactsJsonMetaData then returns null.
        if (suggestedContactsJson == null) {
            appInfoEditor.remove("KEY_SUGGESTED_CONTACTS_JSON_META_DATA").apply();
        } else {
            appInfoEditor.putString("KEY_SUGGESTED_CONTACTS_JSON_META_DATA", suggestedContactsJson.toString()).apply();
        }
    }

    public long getHttpLpSyncBannedDate() {
        return appUserPrefs.getLong("KEY_HTTP_LP_SYNC_BANNED_DATE", 0);
    }

    public JSONObject getS3CredentialsJson2() {
        // Returns null both when nothing is stored and when the stored text is not a valid JSON
        // object; the two cases only differ in what gets logged.
        String s3CredentialsJson = appUserPrefs.getString("KEY_S3_CREDENTIALS_JSON", "");
        if (!TextUtils.isEmpty(s3CredentialsJson)) {
            try {
                return new JSONObject(s3CredentialsJson);
            } catch (JSONException e) {
                Utils.log("SharedPrefsManager", "getS3CredentialsJson() " + Log.getStackTraceString(e), 3);
                return null;
            }
        } else {
            Utils.log("SharedPrefsManager", "getS3CredentialsJson() no pre-existing creds found locally...", 2);
        }

        return null;
    }

    public void setDevHttpLpEnabled(boolean devHttpLpEnabled) {
        this.devHttpLpEnabled = devHttpLpEnabled ? (short) 1 : 0;
        devEditor.putBoolean("DEV_KEY_IS_HTTP_LP_ENABLED", devHttpLpEnabled).apply();
    }

    public void setLastPremiumPromotionDate(long lastPremiumPromotionDate) {
        appUserEditor.putLong("KEY_LAST_PREMIUM_PROMOTION_DATE", lastPremiumPromotionDate).apply();
    }

    public void setSupBarDismissCount(int supBarDismissCount) {
        // Zero or a negative count removes the key, so the getter falls back to 0.
        if (supBarDismissCount <= 0) {
            appUserEditor.remove("KEY_SUP_BAR_DISMISS_COUNT").apply();
        } else {
            appUserEditor.putInt("KEY_SUP_BAR_DISMISS_COUNT", supBarDismissCount).apply();
        }
    }

    public void extendTimestampByDays(Context context, double days) {
        // The new expiry is the later of the stored timestamp and now, plus the days. For example,
        // an expired timestamp with days = 1.5 gives now + 129600000 ms. A timestamp still ahead
        // of now is extended from itself, so unused time is not lost.
        long timestamp = getTimestampForResource(context);
        long now = SystemInfo.getCurrentTime();
        // extend from the later of the stored timestamp and now
        if (timestamp < now) {
            timestamp = now;
        }

        // Fractional days are allowed; the cast drops any fraction of a millisecond.
        timestamp += (long) (days * 24 * 60 * 60 * 1000);
        appUserEditor.putLong(context.getString(R.string.pref_key_timestamp), timestamp).apply();
    }

    public String getInstallReferrer() {
        return appUserPrefs.getString("INSTALL_REFERRER", "");
    }

    public int getSendMessageNotGlideBotCounter() {
        // Loaded from the user file on first use, defaulting to 0, then served from the field.
        if (sendMessageNotGlideBotCounter == -1) {
            sendMessageNotGlideBotCounter = appUserPrefs.getInt("KEY_SEND_MESSAGE_NOT_GLIDE_BOT_COUNTER", 0);
        }

        return sendMessageNotGlideBotCounter;
    }

    public void setDevSyncApiEnabled(boolean devSyncApiEnabled) {
        // Keeps the cached flag in step with the stored one.
        this.devSyncApiEnabled = devSyncApiEnabled ? (short) 1 : 0;
        devEditor.putBoolean("DEV_KEY_IS_SYNC_API_ENABLED", devSyncApiEnabled).apply();
    }

    public void setLastReportedOrderId(String lastReportedOrderId) {
        appUserEditor.putString("KEY_LAST_REPORTED_ORDER_ID", lastReportedOrderId).apply();
    }

    public void setSyncEndPointHost(String syncEndPointHost) {
        appUserEditor.putString("KEY_SYNC_END_POINT_HOST", syncEndPointHost).apply();
    }

    public void addLastSentEmoji(String utfEmojiCode) {
        // Moves the emoji to the front and keeps at most nine. For example, [a,b,c] plus b becomes
        // [b,a,c]; with nine entries and a new one, the oldest is dropped. Codes must not contain
        // commas, because the list is stored comma-joined.
        ArrayList<String> lastSentEmojis = getLastSentEmojiList();
        if (lastSentEmojis.contains(utfEmojiCode)) {
            lastSentEmojis.remove(utfEmojiCode);
        }
        lastSentEmojis.add(0, utfEmojiCode);
        if (lastSentEmojis.size() > 9) {
            // Copying subList gives a standalone list of the first nine entries.
            lastSentEmojis = new ArrayList<String>(lastSentEmojis.subList(0, 9));
        }

        appInfoEditor.putString("LAST_SENT_EMOJI", TextUtils.join(",", lastSentEmojis)).apply();
    }

    public long getDeviceServerTimeDelta() {
        return appInfoPrefs.getLong("DEVICE_SERVER_TIME_DELTA", 0);
    }

    public void setDidDeviceAcceptTerms(boolean didDeviceAcceptTerms) {
        appInfoEditor.putBoolean("KEY_DID_DEVICE_ACCEPT_TERMS_1", didDeviceAcceptTerms).apply();
    }

    public void setValidateNumberTimestamp(long validateNumberTimestamp) {
        appUserEditor.putLong("VALIDATE_NUMBER_TIMESTAMP", validateNumberTimestamp).apply();
    }

    public void setSyncEndPointPort(int syncEndPointPort) {
        appUserEditor.putInt("KEY_SYNC_END_POINT_PORT", syncEndPointPort).apply();
    }

    @Deprecated
    public void clearBirthday() {
        // The three removals are only staged on the shared editor; the single apply below writes
        // them together.
        appUserEditor.remove("MY_BDAY_YEAR");
        appUserEditor.remove("MY_BDAY_MONTH");
        appUserEditor.remove("MY_BDAY_DAY");
        appUserEditor.apply();
    }

    public Boolean getIse() {
        // When the application-wide ignore flag is set, false is returned without reading the
        // file.
        if (GlideApplication.ignoreIse) {
            return false;
        }

        // Three results: null when never set (-1), false for 0, true for any other stored value.
        int ise = appInfoPrefs.getInt("KEY_ISE", -1);
        if (ise == -1) {
            return null;
        }

        return (ise != 0);
    }

    public boolean isShouldCheckCachedVideosInS3() {
        return shouldCheckCachedVideosInS3;
    }

    public void setDidEverAskCameraPermission(boolean didEverAskCameraPermission) {
        appUserEditor.putBoolean("KEY_DID_EVER_ASK_CAMERA_PERMISSION", didEverAskCameraPermission).apply();
    }

    public void setLastSyncConfirmationTime(long lastSyncConfirmationTime) {
        appUserEditor.putLong("KEY_LAST_SYNC_CONFIRMATION_TIME", lastSyncConfirmationTime).apply();
    }

    public void setHttpSyncEndPointHost(String httpSyncEndPointHost) {
        appUserEditor.putString("KEY_HTTP_SYNC_END_POINT_HOST", httpSyncEndPointHost).apply();
    }

    public boolean isEulaAndPrivacyAccepted() {
        // When the application-wide ignore flag is set, the terms count as accepted without
        // reading the file.
        if (GlideApplication.ignoreIse) {
            return true;
        }

        // Missing means 0, which is below the threshold. acceptEulaAndPrivacy stores 10361303,
        // which passes.
        int privacyAcceptedVersion = appInfoPrefs.getInt("KEY_EULA_AND_PRIVACY_ACCEPTED_VERSION", 0);
        return privacyAcceptedVersion >= 201218;
    }

    public boolean isFirstSendMessageToSarah() {
        return appUserPrefs.getBoolean("KEY_IS_FIRST_SEND_MESSAGE_TO_SARAH", false);
    }

    public boolean isShouldDisplayChatsOnboardingOverlay() {
        return appUserPrefs.getBoolean("KEY_SHOULD_DISPLAY_CHATS_ONBOADING_OVERLAY", false);
    }

    public void setDidEverAskContactsPermission(boolean didEverAskContactsPermission) {
        appUserEditor.putBoolean("KEY_DID_EVER_ASK_CONTACTS_PERMISSION", didEverAskContactsPermission).apply();
    }

    public void setThreadsLastSync(long threadsLastSync) {
        appUserEditor.putLong("THREADS_LAST_SYNC", threadsLastSync).apply();
    }

    public void setHttpSyncEndPointPort(int httpSyncEndPointPort) {
        appUserEditor.putInt("KEY_HTTP_SYNC_END_POINT_PORT", httpSyncEndPointPort).apply();
    }

    public boolean didEverAskCameraPermission() {
        return appUserPrefs.getBoolean("KEY_DID_EVER_ASK_CAMERA_PERMISSION", false);
    }

    public boolean isInviteWidgetThreadListDefault() {
        // True only while the key is missing, that is, before setInviteWidgetThreadListDisabled
        // has ever been called.
        return appUserPrefs.getInt("KEY_IS_INVITE_WIDGET_THREAD_LIST_DISABLED", 0) == 0;
    }

    public boolean isShouldDisplayFbDialogInFriendsList() {
        return appUserPrefs.getBoolean("KEY_SHOULD_DISPLAY_FB_DIALOG_IN_FIRENDS_LIST", true);
    }

    public void setDidEverAskMicPermission(boolean didEverAskMicPermission) {
        appUserEditor.putBoolean("KEY_DID_EVER_ASK_MIC_PERMISSION", didEverAskMicPermission).apply();
    }

    public void setUserBlocklistLastSync(long userBlocklistLastSync) {
        // commit, so the sync time is on disk before returning.
        appUserEditor.putLong("KEY_USER_BLOCKLIST_LAST_SYNC", userBlocklistLastSync).commit();
    }

    /**
     * @param event - should be either a GlideLoggerConsts.client_events or GlideLoggerConsts.server_events
     */
    /**
     * Queues an analytics key that can't be sent yet; the stored value counts how often it was
     * queued.
     */
    public void addPendingAnalyticsKey(String key) {
        // A key that is not there counts as 0, so the first call stores 1 and each later call adds
        // one.
        analyticsEditor.putInt(key, analyticsPrefs.getInt(key, 0) + 1).apply();
    }

    /**
     * Hands back every queued key with its count and empties the queue, so each one is replayed
     * once.
     */
    public Map<String, ?> getPendingAnalytics() {
        // The map is read before the clear is staged, so the caller receives every pending count.
        Map<String, ?> pending = analyticsPrefs.getAll();
        analyticsEditor.clear().apply();
        return pending;
    }

    public void addReportedAnalyticsEvent(String event) {
        // Skips events already recorded, so each event name appears once in the list.
        if (!isReportedAnalyticsEvent(event)) {
            String eventsString = appUserPrefs.getString("KEY_REPORTED_ANALYTICS_EVENTS", "");
            // Appends the event with a trailing pipe. For example, "" becomes "a|" and then
            // "a|b|"; isReportedAnalyticsEvent relies on this trailing pipe.
            eventsString = eventsString + event + "|";
            appUserEditor.putString("KEY_REPORTED_ANALYTICS_EVENTS", eventsString).apply();
        }
    }

    public boolean didEverAskContactsPermission() {
        return appUserPrefs.getBoolean("KEY_DID_EVER_ASK_CONTACTS_PERMISSION", false);
    }

    public boolean isFrameDroppingEnabled() {
        return frameDroppingEnabled;
    }

    public boolean isShouldOnboardGlideBotVideo() {
        return appUserPrefs.getBoolean("KEY_SHOULD_ONBOARD_GLIDEBOT_VIDEO", false);
    }

    public void setDidReportAreaMetricsException(boolean didReportAreaMetricsException) {
        appUserEditor.putBoolean("KEY_DID_REPORT_AREA_METRICS_EXCEPTION", didReportAreaMetricsException).apply();
    }

    public void setUserSyncLastThreadReload(long userSyncLastThreadReload) {
        appUserEditor.putLong("USER_SYNC_LAST_THREAD_RELOAD", userSyncLastThreadReload).apply();
    }

    public void setThreadSyncToken(@NonNull String threadSyncToken) {
        appUserEditor.putString("THREAD_SYNC_TOKEN", threadSyncToken).apply();
    }

    public boolean didEverAskMicPermission() {
        return appUserPrefs.getBoolean("KEY_DID_EVER_ASK_MIC_PERMISSION", false);
    }

    public boolean isInviteWidgetThreadListDisabled() {
        return appUserPrefs.getInt("KEY_IS_INVITE_WIDGET_THREAD_LIST_DISABLED", 0) == -1;
    }

    public boolean isLogoutShouldPerform() {
        return appInfoPrefs.getBoolean("KEY_LOGOUT_SHOULD_PERFORM", false);
    }

    public void setDidReportKinesisDeleteIssue(boolean didReportKinesisDeleteIssue) {
        appUserEditor.putBoolean("KEY_DID_REPORT_KINESIS_DELETE_ISSUE", didReportKinesisDeleteIssue).apply();
    }

    public void setUserSyncLastGet(long userSyncLastGet) {
        appUserEditor.putLong("USER_SYNC_LAST_GET", userSyncLastGet).apply();
    }

    public void setBirthday(Calendar birthday) {
        // A null calendar is logged and ignored, keeping any stored birthday.
        if (birthday == null) {
            Utils.log("SharedPrefsManager", "not setting empty B-Day", 4);
            return;
        }

        appUserEditor.putInt("MY_BDAY_YEAR", birthday.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, so January is stored as 0; getBirthday passes it back to
        // Calendar unchanged.
        appUserEditor.putInt("MY_BDAY_MONTH", birthday.get(Calendar.MONTH));
        // Only this last put applies, but the shared editor writes all three birthday keys in that
        // one apply.
        appUserEditor.putInt("MY_BDAY_DAY", birthday.get(Calendar.DAY_OF_MONTH)).apply();

        // Schedules a report once the new birthday is saved.
        LiveRampReporter.scheduleReport();
    }

    /**
     * @param analyticsEvent - should be either a GlideLoggerConsts.client_events or GlideLoggerConsts.server_events
     */
    public boolean isReportedAnalyticsEvent(String analyticsEvent) {
        // An empty or null name is never reported as already seen.
        if (TextUtils.isEmpty(analyticsEvent)) {
            return false;
        }

        String reportedEvents = appUserPrefs.getString("KEY_REPORTED_ANALYTICS_EVENTS", "");

        // Matches the name only as a whole entry: it must follow the start or a pipe and end with
        // a pipe. Quoting makes regex characters literal. For example, in "ab|", "b" is not found
        // but "ab" is.
        return Pattern.compile("(\\||^)" + Pattern.quote(analyticsEvent) + "\\|").matcher(reportedEvents).find();
    }

    public boolean isSearchableGlobally() {
        return appUserPrefs.getBoolean("KEY_IS_SEARCHABLE_GLOBALY", true);
    }

    public boolean isShouldShowGroupTemplate() {
        return appUserPrefs.getBoolean("SHOULD_SHOW_GROUP_TEMPLATE", true);
    }

    public void setDidReportSlowProcess(boolean didReportSlowProcess) {
        appUserEditor.putBoolean("KEY_DID_REPORT_SLOW_PROCESS", didReportSlowProcess).apply();
    }

    public void acceptEulaAndPrivacy() {
        Utils.getVersionCode();
        // The stored value is above the threshold checked in isEulaAndPrivacyAccepted, so
        // acceptance takes effect as soon as the write is visible.
        appInfoEditor.putInt("KEY_EULA_AND_PRIVACY_ACCEPTED_VERSION", 10361303).apply();
    }

    public void setUserObject(String userObject) {
        appUserEditor.putString("KEY_USER_OBJECT", userObject).apply();
    }

    public boolean didShowPseudoPopup() {
        return appUserPrefs.getBoolean("DID_SHOW_PSEUDO_POPUP", false);
    }

    public boolean isStoreLocallyEnabled() {
        return storeLocallyEnabled;
    }

    public String getAdvertId() {
        return appInfoPrefs.getString("KEY_ADVERT_ID", "");
    }

    public void setDidSentMessageToBot(boolean didSentMessageToBot) {
        appUserEditor.putBoolean("KEY_DID_SENT_MESSAGE_TO_BOT", didSentMessageToBot).apply();
    }

    public void setLocationObject(String locationObject) {
        appInfoEditor.putString("KEY_LOCATION_OBJECT", locationObject).apply();
    }

    public void setAppUserRunTheVersionFirstTimeDate(long appUserRunTheVersionFirstTimeDate) {
        appUserEditor.putLong("KEY_APP_USER_RUN_THE_VERSION_FIRST_TIME_DATE", appUserRunTheVersionFirstTimeDate).apply();
    }

    public boolean didShowStickyPopup() {
        return appUserPrefs.getBoolean("did_show_sticky_popup", false);
    }

    public int getTabPositionSelected() {
        return appUserPrefs.getInt("KEY_TAB_POSITION_SELECTED", 0);
    }

    /**
     * @return can be null or empty
     */
    public ArrayList<Long> getSuggestedContactIds() {
        String suggestedContactsJsonString = appInfoPrefs.getString("KEY_SUGGESTED_CONTACT_IDS", null);
        // null is returned both when the key is missing and when it was stored empty.
        if (TextUtils.isEmpty(suggestedContactsJsonString)) {
            return null;
        }

        try {
            JSONArray suggestedIdsArray = new JSONArray(suggestedContactsJsonString);
            int length = suggestedIdsArray.length();
            ArrayList<Long> suggestedContactIds = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                // getLong also accepts numbers stored as JSON strings. An element that cannot be
                // read as a long throws JSONException.
                suggestedContactIds.add(suggestedIdsArray.getLong(i));
            }

            return suggestedContactIds;
        } catch (JSONException e) {
            // Bad stored data is deleted, so the next call returns null without parsing it again.
            setSuggestedContactIds(null);
            return null;
        }
    }

    public void setDidShowLikeDialog(boolean didShowLikeDialog) {
        appUserEditor.putBoolean("KEY_DID_SHOW_LIKE_DIALOG", didShowLikeDialog).apply();
    }

    public void setLoginAction(String loginAction) {
        appUserEditor.putString("KEY_LOGIN_ACTION", loginAction).apply();
    }

    public void setDidUserSigninWithoutId(boolean DidUserSigninWithoutId) {
        appUserEditor.putBoolean("DID_USER_SIGNIN_WITHOUT_ID", DidUserSigninWithoutId).apply();
    }

    public boolean didResetAccount() {
        return appUserPrefs.getBoolean("did_reset_account", false);
    }

    public long getLastAddressbookRead() {
        return appUserPrefs.getLong("KEY_LAST_ADDRESSBOOK_READ", 0);
    }

    /**
     * @return can be null or empty
     */
    public ArrayList<Long> getSuggestedContactIdsExcludingGlideUsers() {
        String suggestedContactsJsonString = appInfoPrefs.getString("KEY_SUGGESTED_CONTACT_IDS_EXCLUDING_GLIDE_USERS", null);
        if (TextUtils.isEmpty(suggestedContactsJsonString)) {
            return null;
        }

        try {
            JSONArray suggestedIdsArray = new JSONArray(suggestedContactsJsonString);
            int length = suggestedIdsArray.length();
            ArrayList<Long> suggestedContactIds = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                // Each array element is read as a long; a non-numeric element ends up in the catch
                // below.
                suggestedContactIds.add(suggestedIdsArray.getLong(i));
            }

            return suggestedContactIds;
        } catch (JSONException e) {
            // Removes the bad value, as getSuggestedContactIds does for its own key.
            setSuggestedContactIdsExcludingGlideUsers(null);
            return null;
        }
    }

    public void setDidShowPseudoMulticastPopup(boolean didShowPseudoMulticastPopup) {
        appUserEditor.putBoolean("KEY_DID_SHOW_PSEUDO_MULTICAST_POPUP", didShowPseudoMulticastPopup).apply();
    }

    public void setLogoutUserObject(String logoutUserObject, boolean isSynchronized) {
        // The caller chooses between commit, which blocks until written, and the async apply.
        if (isSynchronized) {
            appInfoEditor.putString("KEY_LOGOUT_USER_OBJECT", logoutUserObject).commit();
        } else {
            appInfoEditor.putString("KEY_LOGOUT_USER_OBJECT", logoutUserObject).apply();
        }
    }

    public void setVfOpenCount(int vfOpenCount) {
        appUserEditor.putInt("KEY_VF_OPEN_COUNT", vfOpenCount).apply();
    }

    public boolean shouldPromoteExport() {
        return appUserPrefs.getBoolean("KEY_SHOULD_PROMOTE_EXPORT", true);
    }

    public String getLastCalculatedGpsCountryCode() {
        return appInfoPrefs.getString("KEY_LAST_CALCULATED_GPS_COUNTRY_CODE", "");
    }

    public JSONObject getSuggestedContactsJsonMetaData() {
        try {
            // Any exception while reading or parsing deletes the stored metadata and falls through
            // to null.
            String stringPrefJson = appInfoPrefs.getString("KEY_SUGGESTED_CONTACTS_JSON_META_DATA", null);
            if (!TextUtils.isEmpty(stringPrefJson)) {
                return new JSONObject(stringPrefJson);
            }
        } catch (Exception e) {
            setSuggestedContactsJsonMetaData(null);
        }

        return null;
    }

    public void setDidShowPseudoPopup(boolean didShowPseudoPopup) {
        appUserEditor.putBoolean("DID_SHOW_PSEUDO_POPUP", didShowPseudoPopup).apply();
    }

    public void setStringPreference(@NonNull String prefKey, @NonNull String prefValue) {
        // An empty key is ignored. An empty value removes the key instead of storing "".
        if (!TextUtils.isEmpty(prefKey)) {
            if (!TextUtils.isEmpty(prefValue)) {
                appUserEditor.putString(prefKey, prefValue).apply();
            } else {
                appUserEditor.remove(prefKey).apply();
            }
        }
    }

    public void setVfVar(int variable, boolean notify) {
        appInfoEditor.putInt("vf_var", variable).apply();
        // When notify is set, the new value is logged as a client event under "var1"/"num1".
        if (notify) {
            ArrayMap<String, Object> logObject = new ArrayMap<>(2);
            logObject.put("var1", "view_finder");
            logObject.put("num1", variable);
            GlideLogger.getInstance().
                    logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_108001_AB_TEST_VERSION_INTERNAL_TESTS, -1, logObject);
        }
    }

    public boolean didShowNewMessageTips() {
        return appUserPrefs.getBoolean("KEY_DID_SHOW_NEW_MESSAGE_TIPS", false);
    }

    public long getContactListDateLastSync() {
        return appUserPrefs.getLong("CONTACT_LIST_DATE_LAST_SYNC", 0);
    }

    public int getSupBarDismissCount() {
        return appUserPrefs.getInt("KEY_SUP_BAR_DISMISS_COUNT", 0);
    }

    public void setDidShowStickyPopup(boolean didShowStickyPopup) {
        appUserEditor.putBoolean("did_show_sticky_popup", didShowStickyPopup).apply();
    }

    public void setNewMessageMessageId(String newMessageMessageId) {
        // Null is logged and ignored; an empty string is still stored.
        if (newMessageMessageId != null) {
            appUserEditor.putString("KEY_NEW_MESSAGE_MESSAGE_ID", newMessageMessageId).apply();
        } else {
            Utils.log("SharedPrefsManager", "setNewMessageMessageJsonObject() got a null string... ahhh!!!", 5);
        }
    }

    public void setFirstSarahTourState(WalkieTalkieTourStateMachine.State state) {
        // Saves the enum's ordinal, so reordering the State constants changes how saved values
        // read back.
        appUserEditor.putInt("KEY_IS_FIRST_SARAH_TOUR_STATE", state.ordinal()).apply();
    }

    public boolean didShowNewMessageToolTip() {
        return appUserPrefs.getBoolean("KEY_DID_SHOW_NEW_MESSAGE_TOOL_TIP", false);
    }

    public long getLastContactsSyncAdapterRun() {
        return appUserPrefs.getLong("KEY_LAST_CONTACTS_SYNC_ADAPTER_RUN", 0);
    }

    public String getSyncEndPointHost() {
        return appUserPrefs.getString("KEY_SYNC_END_POINT_HOST", "");
    }

    public void setDidResetAccount(boolean didResetAccount) {
        appUserEditor.putBoolean("did_reset_account", didResetAccount).apply();
    }

    public void setNextFreeStorageCheckMs(long nextFreeStorageCheckMs) {
        appUserEditor.putLong("KEY_NEXT_FREE_STORAGE_CHECK_MS", nextFreeStorageCheckMs).apply();
    }

    public void setHttpWsPresenceBannedDate(long httpWsPresenceBannedDate) {
        appUserEditor.putLong("KEY_HTTP_WS_PRESENCE_BANNED_DATE", httpWsPresenceBannedDate).apply();
    }

    public boolean isUserSigninWithoutId() {
        // Consume-once: a true is reset to false right away, so only the first read after
        // setDidUserSigninWithoutId(true) returns true.
        boolean didUserSighinWithioutId = appUserPrefs.getBoolean("DID_USER_SIGNIN_WITHOUT_ID", false);
        if (didUserSighinWithioutId) {
            appUserEditor.putBoolean("DID_USER_SIGNIN_WITHOUT_ID", false).apply();
        }

        return didUserSighinWithioutId;
    }

    public long getFacebookDateLastFriendsGet() {
        return appUserPrefs.getLong("FACEBOOK_DATE_LAST_FRIENDS_GET", 0);
    }

    public int getSyncEndPointPort() {
        return appUserPrefs.getInt("KEY_SYNC_END_POINT_PORT", 0);
    }

    public void setDidShowNewMessageTips(boolean didShowNewMessageTips) {
        appUserEditor.putBoolean("KEY_DID_SHOW_NEW_MESSAGE_TIPS", didShowNewMessageTips).apply();
    }

    public void setNextPresenceCycle(long nextPresenceCycle) {
        appUserEditor.putLong("KEY_NEXT_PRESENCE_CYCLE", nextPresenceCycle).apply();
    }

    public void setHttpWsSyncBannedDate(long getHttpWsSyncBannedDate) {
        appUserEditor.putLong("KEY_HTTP_WS_SYNC_BANNED_DATE", getHttpWsSyncBannedDate).apply();
    }

    public void resetOnboardingFlags() {
        // Resets four onboarding keys with separate applies; the tour state is set to ordinal 0,
        // not the getter's default of 4.
        appUserEditor.putBoolean("KEY_SHOULD_ONBOARD_GLIDEBOT_VIDEO", true).apply();
        setShouldDisplayChatsOnboardingOverlay(true);
        appUserEditor.putBoolean("KEY_IS_FIRST_SEND_MESSAGE_TO_SARAH", true).apply();
        appUserEditor.putInt("KEY_IS_FIRST_SARAH_TOUR_STATE", 0).apply();
    }

    public long getLastFullAdDisplayTime() {
        return appUserPrefs.getLong("KEY_LAST_FULL_AD_DISPLAY_TIME", 0);
    }

    public String getHttpSyncEndPointHost() {
        return appUserPrefs.getString("KEY_HTTP_SYNC_END_POINT_HOST", "");
    }

    public void setDidShowNewMessageToolTip(boolean didShowNewMessageToolTip) {
        appUserEditor.putBoolean("KEY_DID_SHOW_NEW_MESSAGE_TOOL_TIP", didShowNewMessageToolTip).apply();
    }

    public void markFirstSnapShotTaken() {
        appUserEditor.putBoolean("KEY_IS_FIRST_SNAP_SHOT", false).apply();
    }

    public void setShouldPromoteExport(boolean shouldPromoteExport) {
        appUserEditor.putBoolean("KEY_SHOULD_PROMOTE_EXPORT", shouldPromoteExport).apply();
    }

    public long getAppUserAccountCreationDate() {
        return appUserPrefs.getLong("KEY_APP_USER_ACCOUNT_CREATION_DATE", 0);
    }

    public long getLastFullAdErrorTime() {
        return appUserPrefs.getLong("KEY_LAST_FULL_AD_ERROR_TIME", 0);
    }

    public int getHttpSyncEndPointPort() {
        return appUserPrefs.getInt("KEY_HTTP_SYNC_END_POINT_PORT", 0);
    }

    public void setIntPreference(String prefKey, int prefValue) {
        // commit, so the value is on disk before returning; the key is saved in the user file as
        // given.
        appUserEditor.putInt(prefKey, prefValue).commit();
    }

    public void setNumHistoryPurchases(int numHistoryPurchases) {
        appUserEditor.putInt("KEY_NUM_HISTORY_PURCHASES", numHistoryPurchases).apply();

    }

    public boolean isShouldLogoutAfterNumberChange() {
        return appUserPrefs.getBoolean("SHOULD_LOGOUT_AFTER_NUMBER_CHANGE", false);
    }

    public String getAppUserCountryIsoCode() {
        // Tries several sources in order: the stored code, the region of the cached account phone
        // number, the last GPS country code, and then the default locale's country.
        String myCountryIso = appUserPrefs.getString("MY_COUNTRY_ISO", "");
        if (TextUtils.isEmpty(myCountryIso)) {
            String phoneNumber = SharedVariables.getCachedAccountName(GlideApplication.instance);
            if (!TextUtils.isEmpty(phoneNumber)) {
                try {
                    // With an empty default region, the library can only parse numbers written in
                    // international form starting with "+"; anything else throws
                    // NumberParseException and goes to the catch.
                    Phonenumber.PhoneNumber parsedPhone = PhoneNumberUtil.getInstance().parse(phoneNumber, "");
                    myCountryIso = PhoneNumberUtil.getInstance().getRegionCodeForNumber(parsedPhone);
                    // If the number parses but has no region, GPS and then locale are used, and
                    // whatever was found is still saved below.
                    if (TextUtils.isEmpty(myCountryIso)) {
                        myCountryIso = SharedPrefsManager.getInstance().getLastCalculatedGpsCountryCode();
                        if (!TextUtils.isEmpty(myCountryIso)) {
                            Utils.log("SharedPrefsManager", "getAppUserCountryIsoCode() using last gps 1...", 0);
                        } else {
                            Utils.log("SharedPrefsManager", "getAppUserCountryIsoCode() using locale 1...", 0);
                            myCountryIso = Locale.getDefault().getCountry();
                        }
                    } else {
                        // The region is upper-cased with a fixed locale, so the result does not
                        // depend on the device language.
                        myCountryIso = myCountryIso.toUpperCase(Locale.US);
                    }

                    SharedVariables.savePhoneAndRegion(phoneNumber, myCountryIso);
                    // Only this branch stores the result; the catch branch and the no-phone branch
                    // recompute it on every call. An empty locale country is dropped by
                    // setMyCountryIso.
                    setMyCountryIso(myCountryIso);
                } catch (NumberParseException e) {
                    Utils.log("SharedPrefsManager", Log.getStackTraceString(e), 4);
                    // Same GPS-then-locale fallback as the other branches, without saving the
                    // result.
                    myCountryIso = SharedPrefsManager.getInstance().getLastCalculatedGpsCountryCode();
                    if (!TextUtils.isEmpty(myCountryIso)) {
                        Utils.log("SharedPrefsManager", "getAppUserCountryIsoCode() using last gps 2...", 0);
                    } else {
                        Utils.log("SharedPrefsManager", "getAppUserCountryIsoCode() using locale 2...", 0);
                        myCountryIso = Locale.getDefault().getCountry();
                    }
                }
            } else {
                myCountryIso = SharedPrefsManager.getInstance().getLastCalculatedGpsCountryCode();
                if (!TextUtils.isEmpty(myCountryIso)) {
                    Utils.log("SharedPrefsManager", "getAppUserCountryIsoCode() using last gps 3...", 0);
                } else {
                    Utils.log("SharedPrefsManager", "getAppUserCountryIsoCode() using locale 3...", 0);
                    myCountryIso = Locale.getDefault().getCountry();
                }
            }
        }

        // May be empty when the locale has no country.
        return myCountryIso;
    }

    public String getLastLoginAction() {
        return appUserPrefs.getString("KEY_LAST_LOGIN_ACTION", "");
    }

    public String getTesterName() {
        // Defaults to "NOT_AVAILABLE" rather than "".
        return appUserPrefs.getString("TESTER_NAME", "NOT_AVAILABLE");
    }

    public void setEditProfileData(String editProfileData) {
        appUserEditor.putString("KEY_EDIT_PROFILE_DATA", editProfileData).apply();
    }

    public void setNumberOfSnapshotsSent(int numberOfSnapshotsSent) {
        appUserEditor.putInt("KEY_NUMBER_OF_SNAPSHOTS_SENT", numberOfSnapshotsSent).apply();
    }

    public boolean consumeFavoritesChatTooltip() {
        final int favoritesChatTooltipCounter = appUserPrefs.getInt("KEY_FAVORITES_CHAT_TOOLTIP", 0);
        // True on the first two calls (counter 0 and 1), each raising the counter; false from the
        // third call on.
        if (favoritesChatTooltipCounter < 2) {
            appUserEditor.putInt("KEY_FAVORITES_CHAT_TOOLTIP", favoritesChatTooltipCounter + 1).apply();
            return true;
        }

        return false;
    }

    public String getRegisteredPhoneNumberRegion() {
        return appUserPrefs.getString("REGISTERED_PHONE_NUMBER_REGION", "");
    }

    public long getLastLoginRequiredTime() {
        return appUserPrefs.getLong("last_login_required_time", 0);
    }

    public String getThreadSyncToken() {
        return appUserPrefs.getString("THREAD_SYNC_TOKEN", "");
    }

    public void setFavoritesSyncToken(String favoritesSyncToken) {
        appUserEditor.putString("KEY_FAVORITES_SYNC_TOKEN", favoritesSyncToken).apply();
    }

    public void setNumberOfVideosSent(int numberOfVideosSent) {
        appUserEditor.putInt("KEY_NUMBER_OF_VIDEOS_SENT", numberOfVideosSent).apply();
    }

    public boolean isShouldShowFirstRetrieveDialog() {
        return appUserPrefs.getBoolean("KEY_SHOULD_SHOW_FIRST_RETRIEVE_DIALOG", true);
    }

    public String getMyEmail() {
        return appUserPrefs.getString("MY_EMAIL", "");
    }

    public long getUserPollLastPollTimeSeconds() {
        return appUserPrefs.getLong("USER_POLL_LAST_POLL_TIME_SECONDS", 0);
    }

    public Calendar getBirthday() {
        // Starts from the current time in UTC, so any part that is missing takes today's value.
        // Call hasBirthday first: without a stored birthday the result is today's date.
        Calendar birthday = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        // set(year, month, day) leaves hour, minute, second and millisecond at the current time.
        birthday.set(
                appUserPrefs.getInt("MY_BDAY_YEAR", birthday.get(Calendar.YEAR)),
                appUserPrefs.getInt("MY_BDAY_MONTH", birthday.get(Calendar.MONTH)),
                appUserPrefs.getInt("MY_BDAY_DAY", birthday.get(Calendar.DAY_OF_MONTH))
        );

        return birthday;
    }

    public void setKfub(int kfub) {
        appInfoEditor.putInt("KFUB", kfub).apply();
    }

    public void setPendingChatsDeclineDialog(boolean pendingChatsDeclineDialog) {
        appUserEditor.putBoolean("KEY_PENDING_CHATS_DECLINE_DIALOG", pendingChatsDeclineDialog).apply();
    }

    public boolean isShouldShowFrameDroppingDialog() {
        return appUserPrefs.getBoolean("KEY_SHOULD_SHOW_FRAME_DROPPING_DIALOG", true);
    }

    public String getMyGlideId() {
        return appUserPrefs.getString("MY_GLIDE_ID", "");
    }

    public long getLastPremiumPromotionDate() {
        return appUserPrefs.getLong("KEY_LAST_PREMIUM_PROMOTION_DATE", 0);
    }

    public int getVfOpenCount() {
        return appUserPrefs.getInt("KEY_VF_OPEN_COUNT", 0);
    }

    public void setGcmRegistrationId(String gcmRegistrationId) {
        if (TextUtils.isEmpty(gcmRegistrationId)) {
            Utils.log("SharedPrefsManager", "not setting empty GCM registration id", 4);
            return;
        }

        final int appVersionCode = getAppVersionCode();
        // Saves the id together with the SDK-times-version product in one apply, so
        // getGcmRegistrationId accepts it until either factor changes.
        final int versionNumberInt = Build.VERSION.SDK_INT * appVersionCode;
        appUserEditor.putString("GCM_REGISTRATION_ID", gcmRegistrationId).
                putInt("GCM_REG_VERSION_NUMBER", versionNumberInt).apply();
    }

    public void setMulticastPendingMcids(String multicastPendingMcids) {
        // Null is refused; an empty string is still stored.
        if (multicastPendingMcids == null) {
            Utils.log("SharedPrefsManager", "not saving null pendingMulticastIds", 4);
            return;
        }

        appUserEditor.putString("MULTICAST_PENDING_MCIDS", multicastPendingMcids).apply();
    }

    public boolean isFavoritesMainTooltip() {
        return appUserPrefs.getBoolean("KEY_FAVORITES_MAIN_TOOLTIP", true);
    }

    public boolean isAppUserJoinedToDiscover() {
        return appUserPrefs.getBoolean("KEY_APP_USER_JOINED_TO_DISCOVER", false);
    }

    public boolean isDiscoverEnabled() {
        return appUserPrefs.getBoolean("KEY_IS_DISCOVER_ENABLED", true);
    }

    public void setDiscoverEnabled(boolean discoverEnabled) {
        appUserEditor.putBoolean("KEY_IS_DISCOVER_ENABLED", discoverEnabled).apply();
    }

    public void setDiscoverUpdateTime(Calendar updateTime) {
        appUserEditor.putLong("KEY_DISCOVER_UPDATE_TIME", updateTime.getTimeInMillis()).apply();
    }

    /**
     * True only on the first call; the hint is shown once.
     */
    public boolean shouldShowDiscoverJoinHint() {
        boolean shouldShow = appUserPrefs.getBoolean("KEY_SHOULD_SHOW_DISCOVER_JOIN_HINT", true);
        // The stored flag flips to false on the first true read.
        if (shouldShow) {
            appUserEditor.putBoolean("KEY_SHOULD_SHOW_DISCOVER_JOIN_HINT", false).apply();
        }
        return shouldShow;
    }

    public String getLastReportedOrderId() {
        // null, not "", when no order id was stored.
        return appUserPrefs.getString("KEY_LAST_REPORTED_ORDER_ID", null);
    }

    public int getVfVar() {
        // Default 6 applies until setVfVar stores a value.
        return appInfoPrefs.getInt("vf_var", 6);
    }

    public void setGlideId(String glideId) {
        appUserEditor.putString("KEY_GLIDE_ID", glideId).apply();
    }

    public void setAllocatedAvatarUrl(String mobile_avatar_url) {
        appUserEditor.putString("KEY_ALLOCATED_AVATAR_URL", mobile_avatar_url).apply();
    }

    public boolean isShouldShowNewMessageTemplate() {
        return appUserPrefs.getBoolean("SHOULD_SHOW_NEW_MESSAGE_TEMPLATE", true);
    }

    public String getMyPhone() {
        return appUserPrefs.getString("MY_PHONE", "");
    }

    public long getValidateNumberTimestamp() {
        return appUserPrefs.getLong("VALIDATE_NUMBER_TIMESTAMP", 0);
    }

    public WalkieTalkieTourStateMachine.State getFirstSarahTourState() {
        // A missing key maps to ordinal 4 through fromOrdinal.
        return WalkieTalkieTourStateMachine.State.fromOrdinal(appUserPrefs.getInt("KEY_IS_FIRST_SARAH_TOUR_STATE", 4));
    }

    public void setGlideLogNamePipeByteSize(String glideLogNamePipeByteSize) {
        appInfoEditor.putString("KEY_GLIDE_LOG_NAME_PIPE_BYTE_SIZE", glideLogNamePipeByteSize).apply();
    }

    public void setTimestampForResource(Context context, long timestamp) {
        appUserEditor.putLong(context.getString(R.string.pref_key_timestamp), timestamp).apply();
    }

    public boolean isShouldShowPromotePremium() {
        return appUserPrefs.getBoolean("KEY_SHOULD_SHOW_PROMOTE_PREMIUM", true);
    }

    public String getMyPin() {
        String myPin = appUserPrefs.getString("MY_PIN", "");
        // An empty stored pin returns "" right away. For a registered user it also starts an async
        // profile request, so this call never returns a fetched pin.
        if (TextUtils.isEmpty(myPin)) {
            // no pin stored locally, fetch the user data from the server
            if (GlideApplication.isUserRegistered()) {
                GlideVolleyServer.getInstance().requestAppUserProfile(GlideApplication.getAppUserGlideId(), new GlideListener() {
                    @Override
                    public void onGlideResponse(JSONObject response) {
                        // Runs later on the response. It writes the returned users array to the
                        // database helper for the current app user and does not return anything to
                        // getMyPin's caller.
                        String appUserGlideId = GlideApplication.getAppUser().getGlideId();
                        JSONArray usersJson = response.optJSONArray("users");
                        Diablo1DatabaseHelper.getInstance().insertOrUpdateUsers(appUserGlideId, usersJson);
                    }
                }, new GlideErrorListener() {
                    @Override
                    public void onGlideErrorResponse(VolleyError e) {
                        // A failed request is only logged; the pin stays empty.
                        Utils.log("SharedPrefsManager", "onGlideErrorResponse: " + NetworkUtils.describeVolleyError(e), 5);
                    }
                });
            }
        }

        return myPin;
    }

    public long getLastSyncConfirmationTime() {
        return appUserPrefs.getLong("KEY_LAST_SYNC_CONFIRMATION_TIME", 0);
    }

    public long getHttpWsPresenceBannedDate() {
        return appUserPrefs.getLong("KEY_HTTP_WS_PRESENCE_BANNED_DATE", 0);
    }

    public void setGlideLogCount(int glideLogCount) {
        appInfoEditor.putInt("KEY_GLIDE_LOG_COUNT", glideLogCount).apply();
    }

    public void setPresenceEndPointHost(String presenceEndPointHost) {
        appUserEditor.putString("PRESENCE_END_POINT_HOST", presenceEndPointHost).apply();
    }

    public String getUserProfileFromServer() {
        return appUserPrefs.getString("USER_PROFILE_FROM_SERVER", "");
    }

    public long getThreadsLastSync() {
        return appUserPrefs.getLong("THREADS_LAST_SYNC", 0);
    }

    public long getHttpWsSyncBannedDate() {
        return appUserPrefs.getLong("KEY_HTTP_WS_SYNC_BANNED_DATE", 0);
    }

    public void markLoggerTimeStopped() {
        // Sets the cache and the stored value to the same moment, so getLoggerTimeStoppedReporting
        // returns it without a file read.
        loggerTimeStoppedReporting = SystemInfo.getCurrentTime();
        appInfoEditor.putLong("KEY_GLIDE_LOGGER_TIME_STOPPED_REPORTING_1", loggerTimeStoppedReporting).apply();
    }

    public void setPresenceEndPointPort(int presenceEndPointPort) {
        appUserEditor.putInt("PRESENCE_END_POINT_PORT", presenceEndPointPort).apply();
    }

    public int getAppVersionCode() {
        try {
            // Looks up this package's own info; the version code feeds the registration-id check.
            PackageInfo pInfo = GlideApplication.instance.getPackageManager().getPackageInfo(GlideApplication.instance.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Utils.log("SharedPrefsManager", Log.getStackTraceString(e), 4);
            // Returns 0 when the package lookup fails, which also makes the SDK-times-version
            // product 0.
            return 0;
        }
    }

    public long getUserBlocklistLastSync() {
        return appUserPrefs.getLong("KEY_USER_BLOCKLIST_LAST_SYNC", 0);
    }

    public boolean hasBirthday() {
        // True only when all three birthday parts are stored; setBirthday writes all three
        // together.
        return appUserPrefs.contains("MY_BDAY_YEAR") &&
                appUserPrefs.contains("MY_BDAY_MONTH") &&
                appUserPrefs.contains("MY_BDAY_DAY");
    }

    public void setGlideLoggerUiSession(long glideLoggerUiSession) {
        appInfoEditor.putLong("KEY_GLIDE_LOGGER_UI_SESSION", glideLoggerUiSession).apply();
    }

    public void setPresenceHttpEndPointHost(String presenceHttpEndPointHost) {
        appUserEditor.putString("PRESENCE_HTTP_END_POINT_HOST", presenceHttpEndPointHost).apply();
    }

}
