package com.ixbeto.glideapp.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.GlideLogoutUtils;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.managers.SharedPrefsManager;

/**
 * Logs the user out when no account of the app's type remains in AccountManager.
 */
public class AccountRemovalReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // A logout is already pending, so this broadcast is ignored.
    if (SharedPrefsManager.getInstance().isLogoutShouldPerform()) {
      return;
    }

    long now = SystemInfo.getCurrentTime();
    long lastLogoutTime = GlideLogoutUtils.getLastLogoutTime();
    // For example, a broadcast 90000 ms after the last logout is ignored, and one arriving 120000
    // ms or more after it proceeds.
    if (now - lastLogoutTime < 120000) {
      //do not perform logout less than 120000 ms (2 mins) after the last logout
      return;
    }

    Utils.describeIntent(AccountRemovalReceiver.class.getSimpleName(), "onReceive", intent, true);

    AccountManager accountManager = AccountManager.get(context);
    String accountType = context.getString(R.string.account_type);
    Account[] accounts = accountManager.getAccountsByType(accountType);
    // An account of this app's type still exists, so nothing was removed for this app.
    if (accounts.length > 0) {
      return;
    }

    if (SharedPrefsManager.getInstance().getAppUserAccountCreationDate() == 0) {
      //do not perform logout if user didn't complete first login.
      return;
    }

    // 999999992 is the sign-out cause code passed to the logout
    GlideLogoutUtils.logout(context, true, 999999992);
    GlideLogger.getInstance().scheduleAlive(true);
  }
}
