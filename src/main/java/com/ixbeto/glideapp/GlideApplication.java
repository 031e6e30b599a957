/*
 * Application subclass that wires up app-wide services at startup and exposes process state
 * through static members. onCreate fills the static context aliases and creates the handlers. It
 * then starts the SDK, notifications, sync schedule, analytics and watch support. Last, it opens
 * the databases on the background thread and flags "didAllDbFinishInit" in appState. Screens
 * report onStart and onStop through setActivityVisible, which keeps a weak set of visible
 * activities and tells GlideWebSocketManager about each foreground change. The signed-in user and
 * per-thread unread counts are cached and reloaded from the database on a miss. Many public
 * methods are aliases of one implementation.
 */
package com.ixbeto.glideapp;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.work.Configuration;

import com.facebook.FacebookSdk;
import com.ixbeto.glideapp.Utils.ContactsDatabaseHelper;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.SharedVariables;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.analytics.AnalyticsAppboy;
import com.ixbeto.glideapp.analytics.AnalyticsAppflyer;
import com.ixbeto.glideapp.managers.GlideLocationManager;
import com.ixbeto.glideapp.managers.GlideNotificationService;
import com.ixbeto.glideapp.managers.MessageSyncService;
import com.ixbeto.glideapp.managers.GlideWebSocketManager;
import com.ixbeto.glideapp.managers.RenlarioSDKManager;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.wear.WearWatchManager;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import renlario.client.MainApp;
import renlario.client.RenlarioSDK;
import renlario.client.wear.MFAWManager;

/**
 * The phone app's Application. It starts the video SDK (as WearMainApp does on the watch) and holds
 * the process-wide state the rest of the app reads statically: the application context, the main
 * and background handlers, the signed-in user, the visible screen and the session flags.
 */
public class GlideApplication extends MainApp implements Configuration.Provider {

    private static final String TAG = "GlideApplication";
    /**
     * isPackageInstalled looks up this package to decide whether watch support is initialized at
     * all.
     */
    private static final String WEAR_COMPANION_PACKAGE = "com.google.android.wearable.app";

    /**
     * Set in onCreate; before that it is null, and so are getInstance, getAppState and
     * getAppManager.
     */
    public static GlideApplication instance;
    /** The application context under the names the callers use. */
    public static Context appContext;
    public static Context applicationContext;
    public static Context context;
    public static Context app;

    /** Flags for this launch (first run, prompts already shown); launchFlags is the same map. */
    public static final Map<String, Boolean> sessionFlags = Collections.synchronizedMap(new HashMap<String, Boolean>());
    /**
     * This is the same object, not a copy, so a put through either name is seen through the other;
     * the synchronized wrapper makes single calls atomic, but iterating still requires locking on
     * the map.
     */
    public static final Map<String, Boolean> launchFlags = sessionFlags;
    /** Process state shared with the background services ("didAllDbFinishInit", ...); globalVars is the same map. */
    public static final Map<String, Boolean> appState = new ConcurrentHashMap<String, Boolean>();
    /**
     * ConcurrentHashMap rejects null keys and values, so a flag is cleared with remove, not by
     * putting null.
     */
    public static final Map<String, Boolean> globalVars = appState;

    public static AnalyticsAppboy analyticsAppboy;
    /**
     * Two names for the one AnalyticsAppboy instance created in onCreate; both are null until
     * then.
     */
    public static AnalyticsAppboy appboyAnalytics;
    public static AnalyticsAppflyer analyticsAppflyer;

    public static String countryISO;

    public static final boolean DISABLE_EULA = false;
    /**
     * Recomputed in onCreate from the manifest's debuggable flag; false before that runs.
     */
    public static boolean isDebugMode = false;
    public static boolean forcePremium = false;
    public static boolean ignoreIse = false;
    public static boolean linksDisabled = false;
    public static boolean isActionBlocked = false;
    public static boolean skipInvitePrompt = false;
    public static boolean skipPhoneSuggestion = false;

    /** A Wear OS companion app is installed on this phone. */
    public static boolean hasWearPackage = false;
    /** A watch with the app is reachable; wearConnected is kept equal to it. */
    public static boolean hasWearDevice = false;
    /**
     * setWearConnected writes this field and hasWearDevice together, so the two agree after every
     * call to it.
     */
    public static boolean wearConnected = false;

    /**
     * Both handlers are created lazily by ensureInitialized, whose synchronized lock means
     * concurrent first calls start only one HandlerThread.
     */
    private static Handler mainHandler;
    private static Handler backgroundHandler;

    /**
     * Volatile, so a user set or loaded on one thread is visible to others; loading isn't locked,
     * so two first callers may both query the database and either result is stored.
     */
    private static volatile GlideUser myUser;
    /**
     * True while a login is in progress; isLoggedIn and all of its aliases report false for that
     * whole time.
     */
    private static volatile boolean pending = false;

    /**
     * Weak keys let an activity drop out once it is garbage-collected, even if its stop report
     * never arrives; every access locks on the set itself.
     */
    private static final Set<Activity> visibleActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    /**
     * The last activity reported visible, held weakly so this static field doesn't keep a finished
     * screen in memory.
     */
    private static WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);
    /**
     * The simple class name of the last activity that became visible; stopping that screen doesn't
     * clear it.
     */
    private static String lastShownScreen;

    /**
     * Cache of per-thread unread counts keyed by thread id; getUnreadCount fills it from the
     * database, and cacheUnreadCount and clearThreadState replace or drop entries.
     */
    private static final Map<String, Integer> unreadCounts = new ConcurrentHashMap<String, Integer>();

    /**
     * Set in onCreate; getSdk also fills it on demand for callers that run earlier.
     */
    private static RenlarioSDK sdk;

    @Override
    public void onCreate() {
        super.onCreate();
        // The static context fields are set before anything else because isPackageInstalled and
        // the static helpers used later in this method read appContext.
        instance = this;
        appContext = this;
        applicationContext = appContext;
        context = appContext;
        app = appContext;
        // The handlers must exist before the database work at the end of this method is posted to
        // the background handler.
        ensureInitialized();

        initFlixMainApp();

        // FLAG_DEBUGGABLE is set only for debuggable builds, so isDebugMode and isDebugBuild are
        // false in release installs.
        isDebugMode = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        // the Facebook SDK reads its app id from the manifest
        FacebookSdk.sdkInitialize(this);

        // the channels the notifications are posted on (Android 8 and later drop notifications without one)
        GlideNotificationService.createNotificationChannels();

        // the first call of the user sync's 4-hour schedule (MessageSyncService re-arms it on each scheduled run)
        try {
            startService(new Intent(this, MessageSyncService.class).putExtra("schedule_sync", true));
        } catch (IllegalStateException e) {
            // Android 8 and later refuse the start while the app is in the background
            Utils.log(TAG, "sync schedule not started: " + e.getMessage(), Log.WARN);
        }

        analyticsAppboy = new AnalyticsAppboy();
        appboyAnalytics = analyticsAppboy;
        analyticsAppflyer = new AnalyticsAppflyer();

        sdk = RenlarioSDK.getInstance();
        // RenlarioSDKManager is added as the SDK's response listener once each time the process
        // starts.
        sdk.addResponseListener(RenlarioSDKManager.getInstance());

        // The watch manager is initialized only when the companion package is present; otherwise
        // hasWearPackage stays false and WearWatchManager isn't touched here.
        hasWearPackage = isPackageInstalled(WEAR_COMPANION_PACKAGE);
        if (hasWearPackage) {
            WearWatchManager.getInstance().initialize(appContext);
        }

        // The services wait for the databases ("didAllDbFinishInit") before they touch them.
        getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                // Both helpers are fetched before the flag is put, so "didAllDbFinishInit" becomes
                // true only after both getInstance calls have returned.
                Diablo1DatabaseHelper.getInstance();
                ContactsDatabaseHelper.getInstance();
                appState.put("didAllDbFinishInit", Boolean.TRUE);
                Utils.log(TAG, "databases ready", Log.VERBOSE);
            }
        });
    }

    /**
     * WorkManager starts on first use with the default configuration.
     */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Utils.log(TAG, "onLowMemory()", Log.WARN);
        // LowMemoryActivity is launched only while some screen is visible and the current one
        // isn't already LowMemoryActivity, so repeated low-memory calls don't stack copies of it.
        if (isAppInForeground() && !(getCurrentActivity() instanceof LowMemoryActivity)) {
            Intent intent = new Intent(appContext, LowMemoryActivity.class);
            // NEW_TASK is needed because the start comes from the application context rather than
            // from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        }
    }

    public static GlideApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * Creates the handlers if they don't exist yet (they are also made in onCreate).
     */
    public static synchronized void ensureInitialized() {
        // Each handler is created at most once per process; later calls find both fields set and
        // return at once.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        if (backgroundHandler == null) {
            // Background priority keeps this thread below the UI thread; all work posted here runs
            // one task at a time on this single looper, so a long task delays the ones behind it.
            HandlerThread thread = new HandlerThread("GlideBackgroundThread", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            backgroundHandler = new Handler(thread.getLooper());
        }
    }

    // ---- handlers: the main thread, and one background thread ----

    public static Handler getMainHandler() {
        ensureInitialized();
        return mainHandler;
    }

    /**
     * getHandler and getUiHandler return the main handler; getWorkerHandler and getDatabaseHandler
     * below all return the one background handler, so their tasks share a thread.
     */
    public static Handler getHandler() {
        return getMainHandler();
    }

    public static Handler getUiHandler() {
        return getMainHandler();
    }

    public static Handler getBackgroundHandler() {
        ensureInitialized();
        return backgroundHandler;
    }

    public static Handler getWorkerHandler() {
        return getBackgroundHandler();
    }

    public static Handler getDatabaseHandler() {
        return getBackgroundHandler();
    }

    // ---- visible screen and foreground state ----

    /**
     * Screens call this from onStart (true) and onStop (false). The app is in the foreground while
     * at least one screen is visible; the web socket manager is told when that changes.
     */
    public static void setActivityVisible(Activity activity, boolean visible) {
        boolean wasForeground;
        boolean isForeground;
        synchronized (visibleActivities) {
            // Foreground state is sampled before and after the change under the same lock, so only
            // the call that empties or first fills the set sees a difference.
            wasForeground = !visibleActivities.isEmpty();
            if (visible) {
                // The set ignores duplicates, so a repeated visible report for the same activity
                // doesn't count twice; with A visible and B starting, the set becomes {A, B} and B
                // is current.
                visibleActivities.add(activity);
                currentActivity = new WeakReference<Activity>(activity);
                lastShownScreen = activity.getClass().getSimpleName();
            } else {
                visibleActivities.remove(activity);
                // Only the current activity's stop resets currentActivity; stopping a screen that
                // isn't current leaves it unchanged.
                if (currentActivity.get() == activity) {
                    currentActivity = new WeakReference<Activity>(null);
                    // another screen may still be visible (e.g. one that was started on top)
                    for (Activity other : visibleActivities) {
                        // The loop leaves currentActivity on the last activity iterated; for
                        // example, with A and B visible and B current, stopping B leaves {A} and
                        // makes A current.
                        currentActivity = new WeakReference<Activity>(other);
                    }
                }
            }
            isForeground = !visibleActivities.isEmpty();
        }
        // The listener is called outside the lock, so GlideWebSocketManager's handling doesn't
        // hold up other visibility reports.
        if (wasForeground != isForeground) {
            Utils.log(TAG, "app visible: " + isForeground, Log.VERBOSE);
            GlideWebSocketManager.getInstance().onAppVisibilityChanged(isForeground);
        }
    }

    public static void setInForeground(Activity activity, boolean visible) {
        setActivityVisible(activity, visible);
    }

    public static FragmentActivity getCurrentActivity() {
        Activity activity = currentActivity.get();
        // Null both when no screen is current and when the current one isn't a FragmentActivity.
        return activity instanceof FragmentActivity ? (FragmentActivity) activity : null;
    }

    public static AppCompatActivity getVisibleActivity() {
        Activity activity = currentActivity.get();
        return activity instanceof AppCompatActivity ? (AppCompatActivity) activity : null;
    }

    public static boolean hasVisibleActivity() {
        // Reads only the weak reference, so a collected activity counts as no visible screen.
        return currentActivity.get() != null;
    }

    public static boolean isAppInForeground() {
        // WeakHashMap isn't synchronized itself, so reads take the same lock that
        // setActivityVisible uses.
        synchronized (visibleActivities) {
            return !visibleActivities.isEmpty();
        }
    }

    public static boolean isInForeground() {
        return isAppInForeground();
    }

    public static String getLastShownScreen() {
        return lastShownScreen;
    }

    // ---- the signed-in user ----

    public static void setMyUser(GlideUser user) {
        myUser = user;
    }

    public static void setMyProfile(GlideUser user) {
        setMyUser(user);
    }

    /**
     * The signed-in user; loaded from the database by the account's glide id when not set yet.
     */
    public static GlideUser getCurrentUser() {
        // The volatile field is read once into a local, so the null check and the return see the
        // same value.
        GlideUser user = myUser;
        if (user == null && appContext != null) {
            // The value from SharedVariables.getAuthToken serves as the key for the database user
            // lookup.
            String glideId = SharedVariables.getAuthToken(appContext);
            if (!TextUtils.isEmpty(glideId)) {
                // A lookup that finds nothing stores null, so the next call queries the database
                // again.
                user = Diablo1DatabaseHelper.getInstance().getUser(glideId);
                myUser = user;
            }
        }
        return user;
    }

    /**
     * getAppUser, getSelfUser and getMyUser all return getCurrentUser's result, including its
     * database fallback.
     */
    public static GlideUser getAppUser() {
        return getCurrentUser();
    }

    public static GlideUser getSelfUser() {
        return getCurrentUser();
    }

    public static GlideUser getMyUser() {
        return getCurrentUser();
    }

    /**
     * @param lookupAccount false to answer only from the user already loaded (no AccountManager
     *                      read)
     */
    public static String getMyGlideId(boolean lookupAccount) {
        GlideUser user = myUser;
        // A loaded user with a non-empty glide id answers without touching SharedVariables;
        // otherwise the stored value is returned only when lookupAccount is true.
        if (user != null && !TextUtils.isEmpty(user.getGlideId())) {
            return user.getGlideId();
        }
        if (!lookupAccount || appContext == null) {
            return null;
        }
        return SharedVariables.getAuthToken(appContext);
    }

    /**
     * The no-argument form and every alias below always allow the stored-value fallback.
     */
    public static String getMyGlideId() {
        return getMyGlideId(true);
    }

    public static String getGlideId() {
        return getMyGlideId();
    }

    public static String getCurrentGlideId() {
        return getMyGlideId();
    }

    public static String getAppUserGlideId() {
        return getMyGlideId();
    }

    public static String getCurrentUserId() {
        return getMyGlideId();
    }

    public static String getMyUserId() {
        return getMyGlideId();
    }

    /** The token the video server login uses: the user's glide id. */
    public static String getLoginToken() {
        return getMyGlideId();
    }

    /** The numeric user id of the signed-in user's record. */
    public static Long getOwnUserId() {
        GlideUser user = getCurrentUser();
        // Null when no user is loaded or none is found in the database.
        return user == null ? null : user.getUserId();
    }

    public String getUserName() {
        GlideUser user = getCurrentUser();
        // An empty string, not null, when there is no user.
        return user == null ? "" : user.getFullName(this);
    }

    /**
     * Signed in: an account of the app's type holds a glide id, and no login is pending.
     */
    public static boolean isLoggedIn() {
        // All three conditions must hold; for example, with a stored token but a login in
        // progress, this still returns false.
        return appContext != null && !pending && !TextUtils.isEmpty(SharedVariables.getAuthToken(appContext));
    }

    /**
     * This and the alias methods after it, including isPhoneVerified, all delegate to isLoggedIn,
     * so they always agree.
     */
    public static boolean isSignedIn() {
        return isLoggedIn();
    }

    public static boolean isRegistered() {
        return isLoggedIn();
    }

    public static boolean isUserRegistered() {
        return isLoggedIn();
    }

    public static boolean isRegisteredUser() {
        return isLoggedIn();
    }

    public static boolean hasAccount() {
        return isLoggedIn();
    }

    /** Registration verifies the phone number, so a registered user has a verified phone. */
    public static boolean isPhoneVerified() {
        return isLoggedIn();
    }

    /**
     * getAppState and getAppManager return the application instance itself, not separate state
     * objects.
     */
    public static GlideApplication getAppState() {
        return instance;
    }

    public static GlideApplication getAppManager() {
        return instance;
    }

    /**
     * Marks a login as in progress (true) or finished (false).
     */
    public void setPending(boolean isPending) {
        // An instance method that writes a static field, so the flag is process-wide whichever
        // instance it is called on.
        pending = isPending;
    }

    /**
     * Reloads the signed-in user from the database; without force only when none is loaded.
     */
    public void refresh(boolean force) {
        if (force) {
            // Clearing first makes getCurrentUser miss and reload; without force, an already
            // loaded user is kept as is.
            myUser = null;
        }
        getCurrentUser();
    }

    /** A thread sync is due whenever a registered user brings the app back to the foreground. */
    public static boolean hasPendingThreadSync() {
        return isUserRegistered();
    }

    // ---- unread counts per thread ----

    public static int getUnreadCount(String threadId) {
        // A miss reads the database once and caches the answer, turning a null result into 0; for
        // example, an uncached thread with no database count caches and returns 0, and later calls
        // skip the database until the entry is cleared.
        Integer count = unreadCounts.get(threadId);
        if (count == null) {
            count = Diablo1DatabaseHelper.getInstance().getUnreadCount(threadId);
            if (count == null) {
                count = 0;
            }
            unreadCounts.put(threadId, count);
        }
        return count;
    }

    public static void cacheUnreadCount(String threadId, Integer count) {
        // A null thread id is ignored, since ConcurrentHashMap can't hold null keys.
        if (threadId == null) {
            return;
        }
        // A null count removes the entry, so the next getUnreadCount reloads it from the database.
        if (count == null) {
            unreadCounts.remove(threadId);
        } else {
            unreadCounts.put(threadId, count);
        }
    }

    public static void setUnreadCount(String threadId, Integer count) {
        cacheUnreadCount(threadId, count);
    }

    /** Forgets what is cached for the thread (its unread count). */
    public static void clearThreadState(String threadId, String reason) {
        Utils.log(TAG, "clearThreadState " + threadId + (reason == null ? "" : " " + reason), Log.VERBOSE);
        if (threadId != null) {
            // Removing the entry makes the next getUnreadCount read the database again; the reason
            // only appears in the log.
            unreadCounts.remove(threadId);
        }
    }

    // ---- the video SDK ----

    public static RenlarioSDK getSdk() {
        // Lazy fallback for callers that run before onCreate has stored the instance.
        if (sdk == null) {
            sdk = RenlarioSDK.getInstance();
        }
        return sdk;
    }

    /** The SDK also provides the camera preview view. */
    public static RenlarioSDK getPreviewProvider() {
        return getSdk();
    }

    public static RenlarioSDKManager getRenlarioSDKManager() {
        return RenlarioSDKManager.getInstance();
    }

    // ---- device ----

    public static boolean isTablet() {
        // 600dp smallest width is Android's conventional tablet breakpoint; false when called
        // before onCreate.
        return appContext != null && appContext.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isTabletDevice() {
        return isTablet();
    }

    /** Screens that are full-screen on phones show as dialogs on tablets. */
    public static boolean isDialogMode() {
        return isTablet();
    }

    public static boolean isLowEndDevice() {
        ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Reports the system's low-RAM flag; false when the service isn't available.
        return am != null && am.isLowRamDevice();
    }

    public static boolean isDebugBuild() {
        return isDebugMode;
    }

    public static boolean isRtl() {
        // isRtl follows the resources' configuration while isRtlLocale reads Locale.getDefault(),
        // so the two can disagree when those differ.
        return appContext != null
                && appContext.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isRtlLocale() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /** Miles and feet where the locale's country uses them (US, Liberia, Myanmar). */
    public static boolean useImperialUnits() {
        String country = Locale.getDefault().getCountry();
        // Only the default locale's country code counts; for example, language English with
        // country GB returns false.
        return "US".equals(country) || "LR".equals(country) || "MM".equals(country);
    }

    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected.
        return info != null && info.isConnected();
    }

    /** The downlink bandwidth the system estimates for the active network, in Mbps (0 if unknown). */
    public static int getDownlinkMbps() {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return 0;
        }
        Network network = cm.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : cm.getNetworkCapabilities(network);
        // Integer division truncates: a 2500 Kbps estimate gives 2, and anything under 1000 Kbps
        // gives 0, the same as unknown.
        return capabilities == null ? 0 : capabilities.getLinkDownstreamBandwidthKbps() / 1000;
    }

    /**
     * The current cell signal: the first CellSignalStrength of the serving network, else the
     * SignalStrength itself; null when not known (before API 28 or without telephony).
     */
    public Object getCellSignalStrength() {
        // TelephonyManager.getSignalStrength exists from API 28, so older releases always get
        // null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        SignalStrength signalStrength = tm == null ? null : tm.getSignalStrength();
        if (signalStrength == null) {
            return null;
        }
        // getCellSignalStrengths exists from API 29; on API 28 the whole SignalStrength is
        // returned, so callers must check which type they received.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            List<CellSignalStrength> strengths = signalStrength.getCellSignalStrengths();
            if (!strengths.isEmpty()) {
                return strengths.get(0);
            }
        }
        return signalStrength;
    }

    public Object getSignalStrength() {
        return getCellSignalStrength();
    }

    public static Location getLastLocation() {
        return GlideLocationManager.getInstance().getLocation();
    }

    private static boolean isPackageInstalled(String packageName) {
        try {
            // Flags 0 requests no extra package details; only whether the lookup throws matters.
            appContext.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // ---- invites ----

    /**
     * The invite screen: Google App Invites when asked for and available, else the app's own
     * invite list.
     *
     * @param fromOnboarding the invite is the onboarding step (the onboarding dialog is shown)
     * @param useAppInvites  prefer Google App Invites
     */
    public static Intent createInviteIntent(Activity activity, boolean fromOnboarding, boolean useAppInvites) {
        Intent intent;
        // InviteActivity is used whenever App Invites aren't requested or isInviteAvailable
        // returns false; the two screens receive the onboarding flag under different extra keys.
        if (useAppInvites && GoogleAppInvitesActivity.isInviteAvailable()) {
            intent = new Intent(activity, GoogleAppInvitesActivity.class);
            intent.putExtra("SHOULD_SHOW_DIALOG", fromOnboarding);
        } else {
            intent = new Intent(activity, InviteActivity.class);
            intent.putExtra("from_wizard", fromOnboarding);
        }
        return intent;
    }

    // ---- the watch ----

    public static void setWearConnected(boolean connected) {
        hasWearDevice = connected;
        wearConnected = connected;
    }

    /** The phone is blocked while a watch streams audio over its channel. */
    public static boolean isBlockingOnWearableDevice() {
        return MFAWManager.getInstance().isChannelReceivingDataFromWear();
    }

    /** Closes the blocking screen (it finishes on the stop-audio broadcast). */
    public static void stopBlockingActivityOnWearableDevice() {
        // setPackage limits the broadcast to receivers in this app's own package.
        appContext.sendBroadcast(new Intent("stopAudioClip/").setPackage(appContext.getPackageName()));
    }

    public static void handleWearError() {
        Utils.log(TAG, "handleWearError()", Log.WARN);
        // A watch error only logs and sends the stop broadcast; nothing else is reset here.
        stopBlockingActivityOnWearableDevice();
    }
}
