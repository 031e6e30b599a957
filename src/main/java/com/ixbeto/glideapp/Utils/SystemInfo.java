package com.ixbeto.glideapp.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.VolleyError;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.managers.SharedPrefsManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's clock and the remote configuration ("system info") the server hands out.
 * The reply of GlideVolleyServer.requestSystemInfo holds "serverTimeMs", a "config" object of
 * named values and an optional "actions" array (system popups, see SystemInfoUI). The last reply is
 * kept in preferences, so the values hold across restarts. Several callers ask for the same value
 * under different names; those names are kept as plain aliases.
 */
public class SystemInfo {
    private static final String TAG = "SystemInfo";

    private static final String PREFS_NAME = "SYSTEM_INFO_PREFS_NAME";
    private static final String KEY_CONFIG = "config";
    private static final String KEY_ACTIONS = "actions";
    private static final String KEY_LAST_UPDATE_MS = "lastUpdateMs";

    /** The system info is fetched again when it is older than this. */
    private static final long MAX_AGE_MS = 4 * 60 * 60 * 1000L;

    private static volatile JSONObject config;
    private static volatile JSONArray actions;
    private static volatile Long serverTimeOffset;
    private static volatile boolean updateNeeded = false;
    private static volatile boolean updateInProgress = false;

    private SystemInfo() {
    }

    private static SharedPreferences prefs() {
        return GlideApplication.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static JSONObject getConfig() {
        JSONObject current = config;
        if (current == null) {
            current = new JSONObject();
            String stored = prefs().getString(KEY_CONFIG, null);
            if (stored != null) {
                try {
                    current = new JSONObject(stored);
                } catch (JSONException e) {
                    Utils.log(TAG, "stored config is unreadable: " + e.getMessage(), 3);
                }
            }
            config = current;
        }
        return current;
    }

    // ---------------------------------------------------------------- server clock

    /**
     * Server time minus device time, in ms.
     */
    public static long getServerTimeOffset() {
        Long offset = serverTimeOffset;
        if (offset == null) {
            offset = SharedPrefsManager.getInstance().getDeviceServerTimeDelta();
            serverTimeOffset = offset;
        }
        return offset;
    }

    public static long getTimeOffset() {
        return getServerTimeOffset();
    }

    /**
     * Stores the server's clock as read from a reply, as an offset to the device clock.
     */
    public static void setServerTime(long serverTimeMs) {
        long offset = serverTimeMs - System.currentTimeMillis();
        serverTimeOffset = offset;
        SharedPrefsManager.getInstance().setDeviceServerTimeDelta(offset);
    }

    /**
     * The current time on the server's clock, in ms.
     */
    public static long getCurrentTime() {
        return System.currentTimeMillis() + getServerTimeOffset();
    }

    public static long getCurrentTimeMs() {
        return getCurrentTime();
    }

    public static long getCurrentTimeMillis() {
        return getCurrentTime();
    }

    public static long currentTimeMillis() {
        return getCurrentTime();
    }

    public static long getNowMs() {
        return getCurrentTime();
    }

    public static long getServerTime() {
        return getCurrentTime();
    }

    public static long getCurrentDate() {
        return getCurrentTime();
    }

    // ---------------------------------------------------------------- updating

    public static long getLastUpdateTime() {
        return prefs().getLong(KEY_LAST_UPDATE_MS, 0L);
    }

    public static long getLastUpdateMs() {
        return getLastUpdateTime();
    }

    public static void setUpdateNeeded(boolean needed) {
        updateNeeded = needed;
    }

    private static boolean isUpdateNeeded() {
        return updateNeeded || System.currentTimeMillis() - getLastUpdateTime() >= MAX_AGE_MS;
    }

    /**
     * Fetches the system info when it is stale or flagged as needed.
     */
    public static void refresh() {
        update(false);
    }

    /**
     * Fetches the system info from the server; without force only when it is stale or flagged.
     */
    public static synchronized void update(boolean force) {
        if (updateInProgress || (!force && !isUpdateNeeded())) {
            return;
        }
        updateInProgress = true;
        GlideVolleyServer.getInstance().requestSystemInfo(new GlideListener() {
            @Override
            public void onResponse(JSONObject response) {
                updateInProgress = false;
                if (response != null) {
                    applyResponse(response);
                }
            }
        }, new GlideErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                updateInProgress = false;
                Utils.log(TAG, "update failed: " + NetworkUtils.describeVolleyError(error), 3);
            }
        });
    }

    static void applyResponse(JSONObject response) {
        long serverTimeMs = response.optLong("serverTimeMs", 0L);
        if (serverTimeMs > 0) {
            setServerTime(serverTimeMs);
        }
        JSONObject newConfig = response.optJSONObject(KEY_CONFIG);
        if (newConfig == null) {
            newConfig = new JSONObject();
        }
        JSONArray newActions = response.optJSONArray(KEY_ACTIONS);
        config = newConfig;
        actions = newActions;
        updateNeeded = false;
        prefs().edit()
                .putString(KEY_CONFIG, newConfig.toString())
                .putString(KEY_ACTIONS, newActions == null ? null : newActions.toString())
                .putLong(KEY_LAST_UPDATE_MS, System.currentTimeMillis())
                .apply();
        Utils.log(TAG, "system info updated, " + newConfig.length() + " values", 1);
    }

    /**
     * Before a player is prepared: makes sure the limits it reads are not stale.
     */
    public static void checkDeviceState() {
        if (isUpdateNeeded()) {
            update(false);
        }
    }

    /**
     * The system popups of the last reply, or null when there are none.
     */
    public static JSONArray getActions() {
        JSONArray current = actions;
        if (current == null) {
            String stored = prefs().getString(KEY_ACTIONS, null);
            if (stored != null) {
                try {
                    current = new JSONArray(stored);
                } catch (JSONException e) {
                    Utils.log(TAG, Log.getStackTraceString(e), 3);
                }
            }
            actions = current;
        }
        return current;
    }

    // ---------------------------------------------------------------- config values

    public static boolean getBooleanConfig(String key, boolean defaultValue) {
        return getConfig().optBoolean(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getBooleanConfig(key, defaultValue);
    }

    public static int getIntConfig(String key, int defaultValue) {
        return getConfig().optInt(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        return getIntConfig(key, defaultValue);
    }

    public static long getConfigLong(String key, long defaultValue) {
        return getConfig().optLong(key, defaultValue);
    }

    public static long getLongParam(String key, long defaultValue) {
        return getConfigLong(key, defaultValue);
    }

    public static String getConfigString(String key, String defaultValue) {
        return getConfig().optString(key, defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        return getConfigString(key, defaultValue);
    }

    public static String getStringValue(String key, String defaultValue) {
        return getConfigString(key, defaultValue);
    }

    public static String getRemoteString(String key, String defaultValue) {
        return getConfigString(key, defaultValue);
    }

    /**
     * A rollout value is the percentage of users (0 to 100) that get a feature; this device's
     * share is fixed by its persistent random number.
     */
    public static boolean isRolloutEnabled(String key) {
        int percent = getIntConfig(key, 0);
        return Math.abs(SharedPrefsManager.getInstance().getPersistentRandomLargeNumber() % 100) < percent;
    }

    public static boolean isNetworkAvailable() {
        return Utils.isNetworkConnected(GlideApplication.appContext);
    }

    // ---------------------------------------------------------------- named values

    public static boolean canUseWebSocket() {
        return getBooleanConfig("canUseWebSocket", true);
    }

    public static boolean canUseLongPolling() {
        return getBooleanConfig("canUseLongPolling", true);
    }

    public static int getMaxVideoSeconds() {
        return getIntConfig("maxVideoSeconds", 60);
    }

    public static int getPremiumMaxVideoSeconds() {
        return getIntConfig("premiumMaxVideoSeconds", 300);
    }

    public static long getShoutoutSeconds(Context context) {
        return getConfigLong("shoutoutSeconds", 30L);
    }

    public static long getMinRequiredFreeSpace() {
        return getConfigLong("minRequiredFreeSpaceBytes", 50L * 1024 * 1024);
    }

    public static long getContactSyncInterval() {
        return getConfigLong("contactSyncIntervalMs", 24L * 60 * 60 * 1000);
    }

    public static long getFailTimeout(Context context) {
        return getConfigLong("pubnubFailTimeoutMs", 60L * 1000);
    }

    public static String getInviteBaseUrl() {
        return getConfigString("inviteBaseUrl", "https://invite.glide.example");
    }

    public static String getInviteUrl() {
        return getInviteBaseUrl();
    }

    public static String getDefaultInviteMessage() {
        return getConfigString("defaultInviteMessage", "Let's video chat! Get the app here:");
    }

    public static String getInviteMessage() {
        return getDefaultInviteMessage();
    }

    public static String getOnboardingVideoUrl() {
        return getConfigString("onboardingVideoUrl", "");
    }

    public static boolean isInviteAvailable() {
        return getBooleanConfig("inviteAvailable", true);
    }

    public static boolean isInviteBackEnabled() {
        return getBooleanConfig("inviteBackEnabled", false);
    }

    public static boolean isSmsSupported() {
        return getBooleanConfig("smsSupported", true);
    }

    public static boolean isQuickReplySupported() {
        return getBooleanConfig("quickReplySupported", true);
    }

    public static boolean supportsQuickReply() {
        return isQuickReplySupported();
    }

    public static boolean supportsThreadMute() {
        return getBooleanConfig("threadMuteSupported", true);
    }

    public static boolean isDataExportSupported() {
        return getBooleanConfig("dataExportSupported", true);
    }

    public static boolean isSkipDiscoverDisabled(Context context) {
        return getBooleanConfig("skipDiscoverDisabled", false);
    }

    public static boolean isPhoneVerificationSuggested() {
        return getBooleanConfig("phoneVerificationSuggested", false);
    }

    /**
     * True when the server no longer supports this version (config "minVersionCode").
     */
    public static boolean isResumeCheckNeeded() {
        return getIntConfig("minVersionCode", 0) > Utils.getVersionCode();
    }

    public static boolean isCrashLoggingEnabled() {
        return getBooleanConfig("crashLoggingEnabled", false);
    }

    public static boolean isGlideLoggerEnabled() {
        return getBooleanConfig("loggerEnabled", true);
    }

    public static boolean isLoggerEnabled() {
        return isGlideLoggerEnabled();
    }

    public static boolean isExtendedLoggingEnabled() {
        return getBooleanConfig("extendedLoggingEnabled", false);
    }

    public static boolean isBackButtonLoggingEnabled() {
        return getBooleanConfig("backButtonLoggingEnabled", false);
    }

    public static boolean shouldLogInstall() {
        return getBooleanConfig("logInstall", true);
    }

    public static boolean isSmsLoggingEnabled() {
        return getBooleanConfig("smsLoggingEnabled", false);
    }

    public static boolean getShouldLocalSms() {
        return getBooleanConfig("shouldLocalSms", false);
    }

    /**
     * A negative value lets GlideSmsService use its per-SDK default.
     */
    public static long getSmsCheckPeriodSeconds() {
        return getConfigLong("smsCheckPeriodSeconds", -1L);
    }

    public static int getSmsMaxAllowed() {
        return getIntConfig("smsMaxAllowed", -1);
    }

    /**
     * "H:M", local time.
     */
    public static String getSmsDayStartTime() {
        return getConfigString("smsDayStartTime", "9:00");
    }

    public static String getSmsDayEndTime() {
        return getConfigString("smsDayEndTime", "21:00");
    }

    public static String getDefaultSmsBody() {
        return getConfigString("defaultSmsBody", "Let's video chat! Get the app here:");
    }

    public static String getDefaultSmsLink() {
        return getConfigString("defaultSmsLink", getInviteBaseUrl());
    }

    public static long getReminderLastSeenThresholdMs() {
        return getConfigLong("reminderLastSeenThresholdMs", 3L * 24 * 60 * 60 * 1000);
    }

    public static String getVersionName() {
        return Utils.getVersionName();
    }
}
