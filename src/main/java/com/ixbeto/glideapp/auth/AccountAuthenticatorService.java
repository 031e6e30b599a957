/*
 * Registers the app's account authenticator with the Android account manager. Binding with the
 * authenticator action returns the binder of a single authenticator created on first use, and any
 * other action gets null. Adding an account returns an intent for the login activity, while the
 * other callbacks only log their own name and return null.
 */
package com.ixbeto.glideapp.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.ixbeto.glideapp.GlideLoginActivity;
import com.ixbeto.glideapp.Utils.Utils;

public class AccountAuthenticatorService extends Service {
	
	/**
	 * Static, so every instance of this service shares one authenticator, and that authenticator
	 * keeps the context of the service that created it.
	 */
	private static AccountAuthenticatorImpl authenticatorImpl;

	@Override
	public IBinder onBind(Intent intent) {
		IBinder ret = null;
		if (AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())) {
			if (authenticatorImpl == null)
				authenticatorImpl = new AccountAuthenticatorImpl(this);
			ret = authenticatorImpl.getIBinder();
		}
		return ret;
	}

	private static class AccountAuthenticatorImpl extends AbstractAccountAuthenticator {

		private Context context;

		public AccountAuthenticatorImpl(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
			// Logged at level 2; returning null gives the caller no result.
			Utils.log("AccountAuthenticatorService", "editProperties", 2);
			return null;
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
				String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {

			Bundle result = new Bundle();

			// The authenticator response travels inside the intent, so the started activity can
			// send its result back through it. The returned bundle holds only KEY_INTENT, so the
			// account manager starts that activity instead of receiving an account.
			Intent intent = new Intent(context, GlideLoginActivity.class);
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			result.putParcelable(AccountManager.KEY_INTENT, intent);

			return result;
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
			Utils.log("AccountAuthenticatorService", "confirmCredentials", 2);
			return null;
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle loginOptions)
				throws NetworkErrorException {
			Utils.log("AccountAuthenticatorService", "getAuthToken", 2);
			return null;
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			Utils.log("AccountAuthenticatorService", "getAuthTokenLabel", 2);
			return null;
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
			Utils.log("AccountAuthenticatorService", "hasFeatures: " + features, 2);
			return null;
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
			Utils.log("AccountAuthenticatorService", "updateCredentials", 2);
			return null;
		}

	}

}
