/*
 * Builds and launches the Google App Invites chooser, adding referral parameters that describe the
 * sender, and optionally shows a full-screen invite onboarding dialog first. onStart drives the
 * flow: it may show the dialog, then launches the invite intent once per activity instance with
 * request code 613. onActivityResult logs how many invitations were sent, and reopenAppAndFinish
 * closes this screen and brings the app back if it is no longer in front. A static cache holds the
 * built intent, the Google accounts and a failure latch, shared by isInviteAvailable and onStart.
 */
package com.ixbeto.glideapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.ArrayMap;

import com.ixbeto.glideapp.Utils.AppInfo;
import com.ixbeto.glideapp.Utils.ContactsUtils;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.google.android.gms.appinvite.AppInviteInvitation;

public class GoogleAppInvitesActivity extends AppCompatActivity {
	private Dialog dialog = null;
	/**
	 * Fetched once per process on the first build and reused on every rebuild.
	 */
	private static Account[] googleAccounts;
	/**
	 * Last intent that resolved to an activity; returned as-is when buildInviteIntent is called
	 * with forceNew false.
	 */
	private static Intent googleIntent;
	/**
	 * Once set, this stays true for the life of the process, so every later build and
	 * isInviteAvailable call reports no invite without trying again.
	 */
	private static boolean invitesFailed;
	private boolean shouldShowDialog = false;
	/**
	 * Set on the first onStart so that returning from the chooser, which runs onStart again, does
	 * not launch it a second time.
	 */
	private boolean invitesJustLaunched = false;

	/**
	 * Returns null when an earlier build failed. Otherwise it returns the cached intent unless
	 * forceNew is set, or builds a new one and caches it only if some activity can handle it.
	 */
	private static Intent buildInviteIntent(boolean forceNew) {

		if (invitesFailed) {
			return null;
		}

		if (googleIntent != null && !forceNew) {
			return googleIntent;
		}

		Intent intent = null;
		try {
			AccountManager accountManager = AccountManager.get(GlideApplication.appContext);
			if (googleAccounts == null) {
				googleAccounts = AppInfo.getGoogleAccounts(accountManager);
			}
            AppInviteInvitation.IntentBuilder builder = new AppInviteInvitation.IntentBuilder(GlideApplication.appContext.getString(R.string.invite_android_title));
            if (googleAccounts != null) {
                // An account is preselected only when exactly one Google account exists. With none
                // or several, the builder is left without an account.
                if (googleAccounts.length == 1) {
                    builder.setAccount(googleAccounts[0]);
                }
            }


			ArrayMap<String, String> params = new ArrayMap<String, String>(10);
			params.put("isGoogleAppInvite", "yes");
			params.put("senderPin", formatParam(SharedPrefsManager.getInstance().getMyPin()));
			params.put("sentAtMs", formatParam(SystemInfo.getCurrentTimeMillis()));

			// Failure while reading locale or carrier is only logged, so the invite is still built
			// without the remaining parameters.
			try {
				TelephonyManager tManager = (TelephonyManager) GlideApplication.appContext
						.getSystemService(Context.TELEPHONY_SERVICE);

				params.put("countryCode", formatParam(Utils.getCountryIso(GlideApplication.appContext)));
				params.put("lang", formatParam(Utils.getSystemLanguage()));
				if (tManager != null) {
					params.put("carrier", formatParam(tManager.getNetworkOperatorName()));

				}
			} catch (Exception e) {
				Utils.log("GoogleAppInvitesActivity", Log.getStackTraceString(e), Log.WARN);
			}

			builder.setAdditionalReferralParameters(params);

			builder.setGoogleAnalyticsTrackingId("YOUR_GA_TRACKING_ID");

			builder.setMessage(SystemInfo.getInviteMessage());

			builder.setCustomImage(Utils.getResourceUri(R.drawable.invite_friends_sharing_image));

			builder.setCallToActionText(GlideApplication.appContext.getString(R.string.tap_sure));
			intent = builder.build();

			// No handler on the device latches the failure flag and clears the cache, so
			// isInviteAvailable turns false from then on.
			if (intent.resolveActivity(GlideApplication.appContext.getPackageManager()) == null) {
				invitesFailed = true;
				googleIntent = null;
				Utils.log("GoogleAppInvitesActivity", "no activity found to be opened via this", 5);
				return null;
			}

			googleIntent = intent;


		} catch (Exception e) {
			Utils.log("GoogleAppInvitesActivity", Log.getStackTraceString(e), Log.WARN);
			invitesFailed = true;
			AppInfo.reportDevInfo(GlideApplication.appContext, "GoogleAppInvites: Threw an Exception! "
							+ Log.getStackTraceString(e), null,
					Log.getStackTraceString(e));
			return null;
		} catch (NoClassDefFoundError e) {
			// running from eclipse

			Utils.log("GoogleAppInvitesActivity", "If you are running from Eclipse, this is OK. Otherwise, contact a Vidora Android Dev ASAP!", 5);
			Utils.log("GoogleAppInvitesActivity", Log.getStackTraceString(e), Log.WARN);
			invitesFailed = true;
			AppInfo.reportDevInfo(GlideApplication.appContext, "GoogleAppInvites: Threw an Exception! "
							+ Log.getStackTraceString(e), null,
					Log.getStackTraceString(e));

			return null;
		}
		return intent;

	}

	/**
	 * Is invite available.
	 *
	 * @return true, if invite is available
	 */
	public static boolean isInviteAvailable() {

		// Uses the cached intent. Devices without telephony qualify at once, while phones must
		// also be verified.
		return buildInviteIntent(false) != null
				&& (!Utils.hasSystemFeature("android.hardware.telephony")
				|| GlideApplication.isPhoneVerified());
	}

	/**
	 * Show onboarding dialog.
	 *
	 * @param showForApplicationContext            the show for application
	 *                                             context
	 * @param context the context
	 * @param dialog  the dialog
	 */
	public static synchronized void showOnboardingDialog(
			boolean showForApplicationContext, final Activity context, Dialog dialog) {
		if (dialog != null) {
			dialog.cancel();
		}

		final Dialog inviteOnboardingDialog = new Dialog(
				showForApplicationContext ? GlideApplication.appContext : context);

		inviteOnboardingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		inviteOnboardingDialog.setContentView(R.layout.invite_onboarding_dialog);

		OnClickListener closeListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				inviteOnboardingDialog.cancel();
			}
		};

		// swallows clicks so they don't reach the closing parent layout
		OnClickListener justSinkListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		};

		// The frame and title consume their own taps. Only taps on the bare parent layout or on
		// the button close the dialog.
		inviteOnboardingDialog.findViewById(R.id.frameLayout)
				.setOnClickListener(justSinkListener);
		inviteOnboardingDialog.findViewById(R.id.inviteTitleTextView)
				.setOnClickListener(justSinkListener);
		final LinearLayout parent = (LinearLayout) inviteOnboardingDialog
				.findViewById(R.id.parentLayout);
		parent.setOnClickListener(closeListener);
		final TextView button = (TextView) inviteOnboardingDialog
				.findViewById(R.id.button);
		button.setOnClickListener(closeListener);
		inviteOnboardingDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						Utils.log("GoogleAppInvitesActivity",
								"showInviteOnBoardingDialog() canceled", 0);
					}
				});

		final int bgColor = context.getResources().getColor(
				R.color.onboarding_background_white);

		// The window background and the parent layout use the same colour, the parent once the
		// dialog is shown, so the full-screen layout has no visible seam.
		inviteOnboardingDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(bgColor));
		inviteOnboardingDialog.getWindow().setLayout(
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		inviteOnboardingDialog.setCanceledOnTouchOutside(true);

		inviteOnboardingDialog.setOnShowListener(new OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {

				parent.setBackgroundColor(bgColor);

			}
		});

		// With the application context, only below API 23 is the window typed as a system alert
		// and shown. Showing waits 500 ms, and happens only if some activity is current when the
		// delay ends.
		if (showForApplicationContext) {

			if (Build.VERSION.SDK_INT < 23) {
				 inviteOnboardingDialog
						.getWindow()
						.setType(
								WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

				button.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (GlideApplication.getCurrentActivity() != null) {
							inviteOnboardingDialog.show();

							GlideLogger
									.getInstance()
									.logClientEventType(
											GlideLoggerConsts.client_events.CLIENT_EVENTS_120002_ONBOARDING_INVITE_FRIENDS_POPUP,
											-1, null);
						}
					}
				}, 500);
			}
		} else {

			// The event is logged right after showing here, while the delayed path logs it only if
			// the dialog was actually shown.
			inviteOnboardingDialog.show();
			GlideLogger
					.getInstance()
					.logClientEventType(
							GlideLoggerConsts.client_events.CLIENT_EVENTS_120002_ONBOARDING_INVITE_FRIENDS_POPUP,
							-1, null);
		}

	}

	/**
	 * Format param.
	 *
	 * @param param the param
	 * @return the string
	 */
	private static String formatParam(Object param) {
		if (param == null) {
			return "  ";
		}

		String formatted = "";

		if (param instanceof String) {
			formatted = (String) param;
		} else {
			formatted = String.valueOf(param);
		}
		switch (formatted.length()) {
			case 0:
				formatted += "  ";
				break;
			case 1:
				formatted += " ";
				break;
		}
		return formatted.substring(0, Math.min(18, formatted.length()));

	}

	/**
	 * Reopen app and finish.
	 */
	public void reopenAppAndFinish() {

		GlideApplication.getMainHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!GlideApplication.isAppInForeground()) {
					Utils.log("GoogleAppInvitesActivity",
							"opening Vidora because we closed GoogleAppInvites and we aren't in Vidora", Log.WARN);
					PackageManager pm = getPackageManager();
					// A missing launch intent would fail inside this try and is only logged.
					try {
						Intent launcherIntent = pm.getLaunchIntentForPackage(getPackageName());
						launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						startActivity(launcherIntent);
					} catch (Exception e) {
						Utils.log("GoogleAppInvitesActivity", Log.getStackTraceString(e), Log.WARN);
					}

				}
			}
		}, 350);
		this.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		GlideLoggerConsts.client_events invitePopupEvent = GlideLoggerConsts.client_events.CLIENT_EVENTS_164000_INVITED_FRIENDS;
		super.onActivityResult(requestCode, resultCode, data);

		Utils.log("GoogleAppInvitesActivity", "onActivityResult: requestCode=" + requestCode
				+ ", resultCode=" + resultCode, 0);
		// Request code 613 matches the one used in onStart. The activity finishes whatever the
		// request code or result.
		if (requestCode == 613) {
			if (resultCode == RESULT_OK) {
				// Get the invitation IDs of all sent messages
				String[] ids = AppInviteInvitation.getInvitationIds(resultCode,
						data);
				ArrayMap<String, Object> mapping = new ArrayMap<String, Object>(
						1);
				mapping.put("numberOfInvites", ids.length);
				GlideLogger.getInstance().logClientEventType(invitePopupEvent,
						5, mapping);

				Utils.log("GoogleAppInvitesActivity_Sent!", ids.length + "",
						Log.VERBOSE);
			} else {
				Utils.log("GoogleAppInvitesActivity", "FAILED", Log.WARN);
				ArrayMap<String, Object> mapping = new ArrayMap<String, Object>(
						1);
				mapping.put("numberOfInvites", 0);
				GlideLogger.getInstance().logClientEventType(invitePopupEvent,
						5, mapping);
			}
		}
		this.reopenAppAndFinish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		// The dialog is shown only when the launching intent asks for it, and the extra defaults
		// to false.
		shouldShowDialog = intent.getBooleanExtra("SHOULD_SHOW_DIALOG", false);

	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onResume() {
		Utils.log("GoogleAppInvitesActivity", "GoogleAppInvitesActivity.onResume() ", Log.VERBOSE);
		super.onResume();
	}

	@Override
	protected void onStart() {

		super.onStart();
		Utils.log("GoogleAppInvitesActivity", "GoogleAppInvitesActivity.onStart() ", Log.VERBOSE);
		GlideApplication.setActivityVisible(this, true);


		// The flag is cleared before showing, so a later onStart does not show the dialog again.
		if (shouldShowDialog) {
			shouldShowDialog = false;
			showOnboardingDialog(true, this, this.dialog);
		}

		// This guard keeps the chooser from relaunching when onStart runs again after returning
		// from it. forceNew rebuilds the intent so the sentAtMs timestamp is fresh. If the build
		// fails, the activity finishes without launching the chooser.
		if (!invitesJustLaunched) {
			invitesJustLaunched = true;
			// forceNew rebuilds the intent so sentAtMs reflects this launch rather than the time
			// of an earlier availability check.
			Intent inviteIntent = buildInviteIntent(true);
			if (inviteIntent != null) {
				startActivityForResult(inviteIntent, 613);
			} else {
				reopenAppAndFinish();
			}
		}
	}

	@Override
	protected void onStop() {

		super.onStop();
		// Leaving the screen marks it invisible and refreshes contacts. A dialog held in the field
		// is cancelled so it does not outlive the screen.
		GlideApplication.setActivityVisible(this, false);
		ContactsUtils.getInstance().refreshContacts();
		if (dialog != null) {
			dialog.cancel();
		}
	}

}
