package com.ixbeto.glideapp.Utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.GlideLoginActivity;
import com.ixbeto.glideapp.managers.GlideNotificationManager;
import com.ixbeto.glideapp.managers.GlideWebSocketManager;
import com.ixbeto.glideapp.managers.SharedPrefsManager;

/**
 * Signs the user out: drops the session and the live connections, removes the account, clears the
 * user's preferences, address book and notifications, and (when asked) starts the app over at the
 * start gate.
 */
public class GlideLogoutUtils {
    private static final String TAG = "GlideLogoutUtils";
    private static final String PREFS_NAME = "LOGOUT_PREFS";
    private static final String KEY_LAST_LOGOUT_TIME = "lastLogoutTime";

    private GlideLogoutUtils() {
    }

    /**
     * When the last logout ran, on the server clock (0 if never).
     */
    public static long getLastLogoutTime() {
        return GlideApplication.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getLong(KEY_LAST_LOGOUT_TIME, 0L);
    }

    /**
     * Marks the logout as pending and runs it in the background.
     *
     * @param restart start the app over at the start gate afterwards
     * @param reason  the sign-out cause code, for the log
     */
    public static void logout(final Context context, final boolean restart, final int reason) {
        SharedPrefsManager.getInstance().setLogoutShouldPerform(true);
        GlideAsyncTask.executor.execute(new Runnable() {
            @Override
            public void run() {
                performLogout(context, restart, reason);
            }
        });
    }

    public static synchronized void performLogout(Context context, boolean restart, int reason) {
        Utils.log(TAG, "performLogout() reason " + reason, 2);
        final Context appContext = context.getApplicationContext();
        GlideApplication.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putLong(KEY_LAST_LOGOUT_TIME, SystemInfo.getCurrentTime()).commit();

        try {
            GlideWebSocketManager.getInstance().resetConnections();
        } catch (Exception e) {
            Utils.log(TAG, Log.getStackTraceString(e), 3);
        }

        final SharedPrefsManager prefs = SharedPrefsManager.getInstance();
        prefs.setMyGlideSid("");
        prefs.resetEndPoints();
        prefs.setRegistering(false);
        prefs.clearUserDataIfNotRegistering();
        GlideVolleyServer.hasValidSession = false;
        GlideVolleyServer.hasCachedSession = false;
        GlideVolleyServer.loginSucceeded = false;

        final Account account = SharedVariables.getAccount(appContext);
        if (account != null) {
            AccountManager.get(appContext).removeAccountExplicitly(account);
        }

        try {
            ContactsDatabaseHelper.getInstance().resetAllTables();
        } catch (Exception e) {
            Utils.log(TAG, Log.getStackTraceString(e), 3);
        }
        GlideNotificationManager.getInstance(appContext).cancelAllNotifications();
        GlideApplication.setMyUser(null);

        prefs.setLogoutShouldPerform(false);

        if (restart) {
            final Intent intent = new Intent(appContext, GlideLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            appContext.startActivity(intent);
        }
    }
}
