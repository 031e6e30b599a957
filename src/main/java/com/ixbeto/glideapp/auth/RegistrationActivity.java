package com.ixbeto.glideapp.auth;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.ArrayMap;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.facebook.AccessToken;
import com.facebook.appevents.AppEventsLogger;
import com.firebase.ui.auth.AuthUI;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.LandingPageActivity;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.AppInfo;
import com.ixbeto.glideapp.Utils.ContactsUtils;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideAsyncTask;
import com.ixbeto.glideapp.Utils.GlideErrorListener;
import com.ixbeto.glideapp.Utils.GlideListener;
import com.ixbeto.glideapp.Utils.GlideRequest;
import com.ixbeto.glideapp.Utils.GlideVolleyError;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.LoginUtils;
import com.ixbeto.glideapp.Utils.SharedVariables;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.fragments.AuthPhoneNumberFragment;
import com.ixbeto.glideapp.fragments.DialogNumberConfirmationFragment;
import com.ixbeto.glideapp.fragments.LoginAsFragment;
import com.ixbeto.glideapp.fragments.RegistrationPhoneNumberFragment;
import com.ixbeto.glideapp.fragments.RegistrationSMSverificationFragment;
import com.ixbeto.glideapp.interfaces.LoginSequence;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;
import com.ixbeto.glideapp.logger.GlideLoggerUtils;
import com.ixbeto.glideapp.managers.BacklogService;
import com.ixbeto.glideapp.managers.GcmRegistrationService;
import com.ixbeto.glideapp.managers.GlideWebSocketManager;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.glideapp.managers.ThreadSyncService;
import com.ixbeto.glideapp.model.ContactGrouped;
import com.ixbeto.glideapp.ui.GlideDialogBuilder;
import com.ixbeto.glideapp.ui.Snackbar;
import com.ixbeto.glideapp.wear.WearDataIntentService;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.sinch.verification.Config;
import com.sinch.verification.InitiationResult;
import com.sinch.verification.SinchVerification;
import com.sinch.verification.VerificationListener;

import app.log.StringHelper;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as an account-authenticator screen: when the launching intent carries an
 * AccountAuthenticatorResponse, finish() answers it with the bundle that LoginTask stored, or with
 * a cancellation if no account was created.
 */
public class RegistrationActivity extends AppCompatActivity implements LoginSequence {
    private static final String TAG = "RegistrationActivity";
    /**
     * Rebuilt in openEditProfile on every launch of EditProfileActivity and set to null when
     * request 42 returns. Being static, it is shared by every instance of this activity.
     */
    private static Bundle editProfileExtras;
    /**
     * Holds the last "action" string from the server (create, login, complete, migrate or anything
     * else), or null on a fresh start. It is static, so onCreate resets or restores it explicitly.
     * SmsReceiver and the automatic retry runnable act only while it is empty.
     */
    static String loginAction;
    /**
     * Registered on the application context, not the activity, in requestPhoneValidation when
     * null, and unregistered and set back to null in destroyAutoVerificationListeners. Because of
     * that, a registered receiver outlives the activity unless onDestroy or finish tears it down.
     */
    static SmsReceiver smsReceiver;
    /**
     * Passed as the token to postAtTime so that removeCallbacksAndMessages(handlerToken) drops the
     * pending automatic retry without touching other work posted to the shared application
     * handler.
     */
    static final Object handlerToken = new Object();
    /**
     * Taken from the launch intent in onCreate and answered at most once in finish(), which sets
     * it to null afterwards.
     */
    private AccountAuthenticatorResponse accountAuthenticatorResponse = null;
    /**
     * Set by LoginTask to a bundle holding the new account's name and type once
     * addAccountExplicitly succeeds. Stays null if no account was added, which makes finish()
     * report a cancellation.
     */
    private Bundle loginResultExtras = null;
    /**
     * JSON text of the latest server profile, written by handleServerAction and
     * handleProfileResult. openEditProfile forwards it as "glide_user_json" when sendProfile is
     * true, and it may still be null at that point.
     */
    private String profileJson;
    /**
     * password and glideId are filled from the server profile in loginToGlideServer's success
     * listener and joined as "glideId|password" to form the account token. The values passed to
     * loginToGlide come from an earlier successful response, or null before one.
     */
    protected String password;
    private String glideId;
    private String phone;
    /**
     * Slot indices are fixed by initFragments: 0 phone number, 1 SMS verification, 2 login finish,
     * 3 login-as, 4 digits, 5 auth phone number, 6 wait for Firebase, 7 restore contact list.
     * Every method here addresses screens by these numbers, so changing the mapping means changing
     * each showFragment call and each isVisible check.
     */
    final Fragment[] fragments = new Fragment[8];
    private String email;
    /**
     * Non-null while a validatePhoneCode request is outstanding. submitCode drops new submissions
     * during that time, and both of its listeners clear the field before doing anything else.
     */
    GlideRequest inflightRequest = null;
    /**
     * E.164 text of the number last sent by requestPhoneValidation. The next request compares
     * against it to decide whether it counts as a first validation.
     */
    private String lastPhoneNumberText = "";
    /**
     * Set to true once EditProfileActivity returns RESULT_OK. From then on, back on the finish or
     * wait screen moves the task to the back instead of returning to the phone screen, and
     * onResume leaves the visible screen alone.
     */
    private boolean inAccountCreation = false;
    /**
     * Three-state flag. TRUE means the current request is for a number that differs from the
     * previous one; FALSE is set after the first response; null is set by submitCode and by
     * destroyAutoVerificationListeners. The retry runnable only resubmits while it is non-null,
     * and only a TRUE value combined with a flash-call method schedules that runnable.
     */
    Boolean firstPhoneValidation = Boolean.TRUE;
    /**
     * Set by onNumberChosen and submitted later by onSequenceReset or by the 3003 permission
     * result. The SMS screen and the login-as log also read it.
     */
    Phonenumber.PhoneNumber phoneNumber;
    /**
     * Created by requestPhoneValidation for the first flash-call response. It is never set back to
     * null, so once created it makes every later destroyAutoVerificationListeners call null out
     * firstPhoneValidation.
     */
    Runnable retryRunnable = null;
    /**
     * True between onStart and onStop. handleServerAction only navigates and logs while it is
     * true.
     */
    private boolean started = false;
    /**
     * Set when EditProfileActivity is launched. A resume that finds no valid onboarding screen
     * then leaves the screen blank instead of showing the phone number screen.
     */
    private boolean editProfileLaunched = false;
    /**
     * Firebase ID token from onPhoneEntered. It is reused by the unsupported-registration dialog
     * to restart validation, and attached to the login JSON in loginToGlideServer.
     */
    private String firebaseToken = null;
    /**
     * genderFromGoogle and birthdayFromGoogle come from restoreState and are forwarded to
     * EditProfileActivity only when non-empty.
     */
    private String genderFromGoogle = null;
    private String birthdayFromGoogle = null;
    /**
     * Volatile because LoginTask writes it on its background thread while onResume,
     * handleBackToStart and the permission callback read it on the main thread. It is true from
     * the account step of doInBackground until onPostExecute.
     */
    private volatile boolean loginTaskRunning = false;

    /**
     * Returns the current Facebook access token when one exists and has not expired. Otherwise it
     * decrypts the "facebookToken" value kept in the "GlideAppMigration" preferences. When neither
     * source yields a token the result is empty, and the only caller, submitCode, tests for both
     * null and empty.
     */
    private String fetchFacebookToken() {
        SharedPreferences sharedPreferences = getSharedPreferences("GlideAppMigration", Context.MODE_PRIVATE);
        Utils.log("Migration", "looking for fbToken from the fbApp", 1);
        String fbToken = "";
        AccessToken fbAccessToken;
        fbAccessToken = AccessToken.getCurrentAccessToken();
        if (null != fbAccessToken && !fbAccessToken.isExpired()) {
            fbToken = fbAccessToken.getToken();
        }
        Utils.log("Migration", "FbToken found=" + !TextUtils.isEmpty(fbToken), 1);
        // The stored expiration is read and logged, but the decrypted token is returned whatever
        // that value is.
        if (fbToken == null || fbToken.isEmpty()) {
            String encryptedFbToken = sharedPreferences.getString("facebookToken", "");
            long fbTokenExpire = sharedPreferences.getLong("facebookTokenExpiration", 0);
            if (!encryptedFbToken.isEmpty()) {
                fbToken = LoginUtils.decrypt(encryptedFbToken, "android_", 24);
                Utils.log("Migration", "decFbToken found=" + !TextUtils.isEmpty(fbToken), 1);
            }
            Utils.log("Migration", "fbTokenExpire=" + fbTokenExpire, 1);
        }
        Utils.log("Migration", "Finished Check for Migration Info", 1);
        return fbToken;
    }

    /**
     * Every fragment starts hidden. showFragment later reveals exactly one.
     */
    private void initFragments() {
        Utils.log(TAG, "initFragments()", 0);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Assignment order does not matter here, only the index each layout id lands in, because
        // every other method refers to screens by these indices.
        fragments[0] = fragmentManager.findFragmentById(R.id.registration_phone_number);
        fragments[1] = fragmentManager.findFragmentById(R.id.login_sms_verification);
        fragments[2] = fragmentManager.findFragmentById(R.id.login_finish_fragment);
        fragments[6] = fragmentManager.findFragmentById(R.id.wait_for_firebase);
        fragments[3] = fragmentManager.findFragmentById(R.id.login_as_fragment);
        fragments[4] = fragmentManager.findFragmentById(R.id.login_digits);
        fragments[5] = fragmentManager.findFragmentById(R.id.auth_phone_number);
        fragments[7] = fragmentManager.findFragmentById(R.id.restore_contact_list_layout);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The hide is committed before any screen is chosen. onResume then finds no onboarding
        // screen visible and shows slot 0, unless onCreate has already left for the landing page
        // or edit profile.
        for (int i = 0; i < fragments.length; i++) {
            transaction.hide(fragments[i]);
        }
        transaction.commit();
    }

    /**
     * Sends the profile JSON to the server and, on success, saves the returned profile and starts
     * LoginTask to add the Android account. Callers are onActivityResult after editing and
     * handleProfileResult for a plain login. A null argument is logged and ignored, so nothing is
     * sent.
     */
    private void loginToGlideServer(final JSONObject json) {
        if (json == null) {
            Utils.log(TAG, "loginToGlideServer got a null object", 4);
            return;
        }

        // The Firebase token is added only when a Firebase user is signed in and a token was
        // stored by onPhoneEntered. The caller's JSONObject is changed in place.
        if (FirebaseAuth.getInstance().getCurrentUser() != null && !TextUtils.isEmpty(firebaseToken)) {
            try {
                json.put("firebaseToken", firebaseToken); //include token only when usingFirebaseAuth
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // On failure the user is sent back to EditProfileActivity with "complete", directly when
        // the activity is already finishing, otherwise through a dialog.
        GlideErrorListener errorListener = new GlideErrorListener() {
            @Override
            public void onGlideErrorResponse(VolleyError error) {
                StringHelper.logVolleyError(error, StringHelper.startBuilder("GlideListener.onErrorResponse() loginToGlideServer()"), TAG, 4);

                if (isFinishing()) {
                    Utils.log(TAG, "Sending back to edit profile to complete an incomplete field", 5);
                    openEditProfile(true, "complete");
                } else {
                    // isOkResponseError picks the dialog title: the registration title when it is
                    // true, the loading-profile title otherwise.
                    boolean isOkResponse = GlideVolleyError.isOkResponseError(error);

                    GlideDialogBuilder builder = new GlideDialogBuilder(new ContextThemeWrapper(RegistrationActivity.this, R.style.CustomAlertDialogTheme));
                    builder.setTitleRes(isOkResponse ? R.string.error_registration_dialog_title : R.string.error_loading_profile_dialog_title);
                    builder.setNegativeButton(getString(R.string.edit_profile_title), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            openEditProfile(true, "complete");
                            dialogInterface.dismiss();
                        }
                    });

                    // The dialog cannot be dismissed, so its single button, which reopens edit
                    // profile, is the only way out.
                    builder.setCancelable(false);
                    builder.create().show();

                }

            }
        };

        GlideListener listener = new GlideListener() {
            @Override
            public void onGlideResponse(final JSONObject response) {
                // The registering flag is cleared as soon as any response arrives, including null
                // or incomplete ones handled below.
                SharedPrefsManager.getInstance().setRegistering(false);
                Utils.log(TAG, "GlideListener.onResponse() loginToGlideServer()", 2);
                // Values: -1 when loginAction is null, 1 when it equals "create" ignoring case, 0
                // for any other value. For example "Create" gives 1 and "login" gives 0.
                int registrationType = -1;
                if(loginAction != null)
                    registrationType = loginAction.equalsIgnoreCase("create") ? 1 : 0;
                // A null response or a response with no "profile" object is sent to the error
                // listener and reported with logs. Nothing is stored and no account is created.
                if (response == null) {
                    errorListener.reportError(new VolleyError("server response is null dummy!"));
                    AppInfo.reportDevInfoWithLogs(RegistrationActivity.this.getApplicationContext(), "RegistrationLoginError: server response is null dummy!", false, null, null);
                    return;
                }
                final JSONObject userProfile = response.optJSONObject("profile");
                if (userProfile == null) {
                    errorListener.reportError(new VolleyError("profile is null dummy!"));
                    AppInfo.reportDevInfoWithLogs(RegistrationActivity.this.getApplicationContext(), "RegistrationLoginError: profile is null dummy!", false, null, response.toString());
                    return;
                }

                // password and glideId fall back to null, so a profile without them stops account
                // creation in loginWithProfile. phone and email fall back to empty strings.
                password = userProfile.optString("password", null);
                glideId = userProfile.optString("glideId", null);
                phone = userProfile.optString("phone", "");
                email = userProfile.optString("email", "");

                // glideId goes into the event metadata only when the profile supplied one.
                ArrayMap<String, Object> metaMap = new ArrayMap<>(1);
                if (glideId != null)
                    metaMap.put("glideId", glideId);
                GlideLogger.getInstance().logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_119000_REGISTRATION_COMPLETED_BY_SERVER,
                        registrationType, metaMap);

                // Reports a completed registration to the Facebook app events logger, with
                // "regular" as the method.
                Bundle fb_bundle = new Bundle();
                fb_bundle.putString("fb_registration_method", "regular");
                AppEventsLogger.newLogger(RegistrationActivity.this).logEvent("fb_mobile_complete_registration", fb_bundle);

                // Store the profile in the background, then create the account with LoginTask.
                new GlideAsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        return saveProfile();
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        loginWithProfile();
                    }

                    protected Void saveProfile() {
                        GlideApplication.setMyProfile(Diablo1DatabaseHelper.getInstance().insertProfileFromServer(response));
                        return null;
                    }

                    protected void loginWithProfile() {
                        String name = TextUtils.isEmpty(phone) ? email : phone;
                        if (password != null && glideId != null && !TextUtils.isEmpty(name)) {
                            // Without READ_CONTACTS the restore-contacts screen asks for it.
                            // LoginTask still starts in parallel, and its onPostExecute skips
                            // navigation while slot 7 is visible.
                            if (!Utils.hasPermission(Manifest.permission.READ_CONTACTS)) {
                                showFragment(7, false);
                            } else
                                ContactsUtils.getInstance().refreshContacts();

                            LoginTask loginTask = new LoginTask();
                            // The token is "glideId|password"; for glideId "g1" and password "p"
                            // it is "g1|p". LoginTask reads it as params[1] and the name as
                            // params[0].
                            loginTask.executeOnExecutor(GlideAsyncTask.SERIAL_EXECUTOR, new String[]{name, glideId + "|" + password});
                        } else {
                            errorListener.reportError(new VolleyError("profile is missing data!"));
                            AppInfo.reportDevInfoWithLogs(RegistrationActivity.this.getApplicationContext(), "RegistrationLoginError: profile is missing data!", false, null, userProfile.toString());
                        }
                    }
                }.executeOnExecutor(GlideAsyncTask.SERIAL_EXECUTOR, new Void[0]);
            }
        };

        GlideVolleyServer.getInstance().loginToGlide(glideId, password, true, json, null, listener, errorListener, true);
    }

    /**
     * Shown from onCreate when there is no active connection. Its one button opens the system
     * wireless settings, and registration setup continues behind the dialog.
     */
    private void showWirelessSettingsDialog() {
        GlideDialogBuilder builder = new GlideDialogBuilder(this);

        builder.setTitleText(getString(R.string.data_disabled_dialog_title));
        builder.setMessageText(getString(R.string.data_disabled_dialog_message));

        builder.setPositiveButton(getString(R.string.data_disabled_dialog_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                RegistrationActivity.this.startActivity(i);
            }
        });
        builder.create().show();
    }

    /**
     * Sets the window's soft-input mode for the screen just shown. Phone entry (0), auth phone (5)
     * and digits (4) keep the layout fixed, and the others resize it. Two screens also act on the
     * SMS code field.
     */
    private void applySoftInputMode(int frag) {
        switch (frag) {
            case 0:
            case 5:
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                break;
            case 1:
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                // Posted instead of called directly so the focus request runs as a later message,
                // not while the show transaction is still pending.
                GlideApplication.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        ((RegistrationSMSverificationFragment) fragments[1]).focusCodeInput();
                    }
                });
                break;
            case 2:
            case 6:
            case 7:
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                break;
            // Showing the login-as screen clears any code left in the SMS screen's input field.
            case 3:
                ((RegistrationSMSverificationFragment) fragments[1]).clearCodeInput();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                break;
            case 4:
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the fragment at index frag and hides all the others in one transaction. Does nothing
     * once the activity is finishing. An index outside 0 to 7, for example -1, hides every screen.
     * addToBackStack is passed as false by every caller here.
     */
    final void showFragment(int frag, boolean addToBackStack) {
        if (isFinishing()) {
            return;
        }
        Utils.log(TAG, "showFragment() fragmentId==" + frag + " addToBackStack==" + addToBackStack, 0);

        if (inAccountCreation) {
            Utils.log(TAG, "showFragment() returning because we are in Account Creation Mode", 0);
        }

        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction transaction = fm.beginTransaction();

        for (int i = 0; i < fragments.length; i++) {
            if (i == frag) {
                transaction.show(fragments[i]);
                // onResume is called by hand because showing a hidden fragment does not move it
                // through its lifecycle again, so each screen refreshes its state this way when
                // revealed.
                fragments[i].onResume();
            } else {
                transaction.hide(fragments[i]);
            }
        }
        if (addToBackStack)
            transaction.addToBackStack(null);
        // commitAllowingStateLoss lets this run from late network callbacks after
        // onSaveInstanceState without throwing, at the cost that the change may not be restored
        // with the saved state.
        transaction.commitAllowingStateLoss();

        // The soft-input mode is applied after the transaction for the same frag index, including
        // the SMS focus and clear actions.
        applySoftInputMode(frag);
    }

    /**
     * Offered when the server rejects a number as unsupported. Cancel just closes the dialog. The
     * other button calls restartFirebaseAuth with the stored Firebase token, which clears the
     * saved phone and region and validates again.
     */
    private void showUnsupportedRegistrationDialog() {
        GlideDialogBuilder builder = new GlideDialogBuilder(new ContextThemeWrapper(this, R.style.CustomAlertDialogTheme));
        builder.setTitleRes(R.string.error_reg_not_supported_title);
        builder.setNegativeButton(getString(R.string.cancel_register), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setPositiveButton(getString(R.string.edit_profile_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                restartFirebaseAuth(firebaseToken);
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * The screen is shown first, then given the Firebase token and email it needs to link a phone
     * number.
     */
    private void showAuthPhoneNumberScreen(String idToken, String email) {
        showFragment(5, false);
        ((AuthPhoneNumberFragment) fragments[5]).setAuthData(idToken, email);
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing LandingPageActivity. The
     * finish() call goes through the override below, so any authenticator response is answered
     * here.
     */
    private void goToLandingPage() {
        Intent intent = new Intent(this, LandingPageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Reopens EditProfileActivity with the edit data saved in preferences, using its
     * "login_action" or "create" when that key is missing. Called only from onCreate, when
     * SharedVariables.wasRecentlyChecked() is true.
     */
    private void restoreOldProfile() {
        final String editProfileData = SharedPrefsManager.getInstance().getEditProfileData();
        // Empty data means nothing was saved, so the normal flow continues.
        if (editProfileData.isEmpty()) {
            return;
        }

        JSONObject editProfileObj = null;

        // A parse failure leaves editProfileObj null, and the check below then returns quietly.
        try {
            editProfileObj = new JSONObject(editProfileData);
        } catch (JSONException jsonErr) {
        }

        if (editProfileObj == null) {
            return;
        }
        Utils.log(TAG, "sending you to the edit profile with your old stuff", 1);

        openEditProfile(true, editProfileObj.optString("login_action", "create"));
    }

    /**
     * Asks the server to validate a Firebase token. Success stores registration state 2 and hands
     * the response to handleServerAction. Failure stores state 0 and returns to the phone screen
     * after logging.
     */
    private void validateFirebaseAuthWithServer(String firebaseToken) {
        GlideListener firebaseAuthCb = new GlideListener() {
            @Override
            public void onGlideResponse(JSONObject object) {
                Utils.log(TAG, "GlideListener.onResponse() validateFirebaseAuth()", 2);
                SharedPrefsManager.getInstance().setRegistrationState(2);
                boolean validSession = GlideVolleyServer.hasValidSession;
                GlideLogger.getInstance().logLogin("FirebaseAuth");
                handleServerAction(object);
            }
        };

        GlideErrorListener errorListener = new GlideErrorListener() {
            @Override
            public void onGlideErrorResponse(VolleyError error) {
                Utils.log(TAG, StringHelper.startBuilder("GlideListener.onErrorResponse() validateFirebaseAuth()").append(Log.getStackTraceString(error)).toString(), 4);

                SharedPrefsManager.getInstance().setRegistrationState(0);

                // handleNetworkError returning false means the error was not a network problem it
                // dealt with. In that case the user sees a generic snackbar and the phone
                // fragment's lastRequestFailed flag is set.
                if (!GlideVolleyServer.getInstance().handleNetworkError(error)) {
                    Snackbar.make(RegistrationActivity.this, R.string.error_request_failed, 3500L).show();
                    RegistrationPhoneNumberFragment.lastRequestFailed = true;
                    GlideLogger.getInstance().logLoginFailed(error != null ? error.getMessage() : null, null);
                } else {
                    GlideLogger.getInstance().logLoginFailed(error != null ? error.getMessage() : null, "bad network");
                }
                showPhoneNumberScreen();
            }
        };

        GlideVolleyServer.getInstance().validateFirebaseAuth(firebaseToken, firebaseAuthCb, errorListener);
    }

    /**
     * Stops automatic verification: it cancels handler callbacks tagged with handlerToken, clears
     * firstPhoneValidation once a retry runnable exists so a retry that is already due does
     * nothing, and unregisters the SMS receiver. Synchronized, and safe to call repeatedly, since
     * a later call finds smsReceiver null. Called from finish, onDestroy, showPhoneNumberScreen, a
     * successful code check and a BAD_NUMBER error.
     */
    public synchronized void destroyAutoVerificationListeners() {
        GlideApplication.getHandler().removeCallbacksAndMessages(handlerToken);
        if (retryRunnable != null) {
            firstPhoneValidation = null;
        }

        // unregisterReceiver throws if the receiver is not registered; the exception is logged and
        // the field is still set to null.
        if (smsReceiver != null) {
            try {
                GlideApplication.appContext.unregisterReceiver(smsReceiver);
            } catch (Exception e) {
                Utils.log(TAG, "destroyAutoVerificationListeners: " + Log.getStackTraceString(e), 5);
            }
            smsReceiver = null;
        }
    }

    /**
     * Starts EditProfileActivity for request code 42, whose result onActivityResult handles. With
     * sendProfile the stored profileJson is included, and glide_id is added even when null.
     * Setting editProfileLaunched keeps onResume from replacing the screen while the user is away.
     */
    public void openEditProfile(boolean sendProfile, String loginAction) {
        Utils.log(TAG, "Going to Edit Profile Activity", 1);

        editProfileLaunched = true;
        Intent intent = new Intent(this, EditProfileActivity.class);
        editProfileExtras = new Bundle();
        if (sendProfile) {
            editProfileExtras.putString("glide_user_json", profileJson);
        }
        editProfileExtras.putString("login_action", loginAction);
        editProfileExtras.putBoolean("edit_mode", true);
        editProfileExtras.putString("glide_id", glideId);
        if (!TextUtils.isEmpty(genderFromGoogle)) {
            editProfileExtras.putString("gender_from_google_account", genderFromGoogle);
        }
        if (!TextUtils.isEmpty(birthdayFromGoogle)) {
            editProfileExtras.putString("birthday_from_google_account", birthdayFromGoogle);
        }

        intent.putExtras(editProfileExtras);
        GlideLogger.getInstance().logOnboardingEditProfileShown();
        startActivityForResult(intent, 42);
    }

    /**
     * Stores a received profile and picks the next step. A new profile opens edit profile with
     * "create" and no profile data. "complete" opens it with the profile. "login" shows the finish
     * screen and logs straight in. Any other loginAction, null included, opens edit profile with
     * that action and no profile.
     */
    public void handleProfileResult(boolean isNewProfile, JSONObject userProfile) {
        if (userProfile != null) {
            profileJson = userProfile.toString();
            SharedPrefsManager.getInstance().setUserProfileFromServer(userProfile);
        }
        if (isNewProfile) {
            openEditProfile(false, "create");
        } else if ("complete".equals(loginAction)) {
            openEditProfile(true, "complete");
        } else if ("login".equals(loginAction)) {
            showFragment(2, false);
            loginToGlideServer(userProfile);
        } else {
            openEditProfile(false, loginAction);
        }
    }

    public boolean hasSmsReceiver() {
        return (smsReceiver != null);
    }

    /**
     * True only with telephony hardware and all three of CALL_PHONE, READ_PHONE_STATE and
     * READ_CALL_LOG granted. submitNumber uses this to choose the flash-call path over SMS.
     */
    public boolean hasCallPermissions() {
        return (Utils.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                && Utils.hasPermission(Manifest.permission.CALL_PHONE)
                && Utils.hasPermission(Manifest.permission.READ_PHONE_STATE)
                && Utils.hasPermission(Manifest.permission.READ_CALL_LOG)
        );
    }

    /**
     * LoginSequence callback after Firebase sign-in. It shows the digits screen while it decides
     * between suggesting phone verification and validating the token with the server. Requires a
     * signed-in Firebase user, because the result of getCurrentUser() is dereferenced directly.
     */
    @Override
    public void onPhoneEntered(String firebaseToken) {
        if (isFinishing()) {
            Log.w(TAG, "validateFirebaseAuth called while activity is finishing?!");
            return;
        }
        SharedPrefsManager.getInstance().setRegistering(true);
        showFragment(4, false);

        // Kept for later use by loginToGlideServer and by the unsupported-registration dialog's
        // restart.
        this.firebaseToken = firebaseToken;

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // Phone verification is suggested only when SystemInfo suggests it, the Firebase user has
        // no phone, no global skip is set, and the photo URL lacks the "#gldlinked" tag that
        // handleServerAction adds. A URL ending in "#gldlinked" therefore goes straight to the
        // server.
        boolean showAuthPhoneFragment = SystemInfo.isPhoneVerificationSuggested()
                && TextUtils.isEmpty(firebaseUser.getPhoneNumber())
                && !GlideApplication.skipPhoneSuggestion
                && !(firebaseUser.getPhotoUrl() != null && !TextUtils.isEmpty(firebaseUser.getPhotoUrl().toString()) && firebaseUser.getPhotoUrl().toString().endsWith("#gldlinked"));

        // suggest verifying a phone number when the signed-in user has none and is not linked yet
        if (showAuthPhoneFragment) {
            showAuthPhoneNumberScreen(firebaseToken, firebaseUser.getEmail());
        } else {
            Utils.log(TAG, "No need to Suggest phone number verification ", 3);
            validateFirebaseAuthWithServer(firebaseToken);
        }
    }

    /**
     * Handles the response to a code check or a Firebase validation. It records the action in
     * loginAction (an empty string when missing), saves a non-empty profile to preferences, tags
     * the Firebase user as linked, and, while the activity is started, routes to edit profile or
     * the login-as screen with an event log.
     */
    protected void handleServerAction(JSONObject object) {
        String action = object.optString("action", "");
        loginAction = action;

        JSONObject userProfile = object.optJSONObject("profile");
        // profileJson is set before saveLoginPrefs runs, because saveLoginPrefs writes that field
        // as the user object.
        if (userProfile != null && !userProfile.toString().trim().isEmpty()) {
            profileJson = userProfile.toString();
            saveLoginPrefs();
        }
        int registrationType = -1;
        // For "create", user sync is reset by storing 1 as the last sync, the registration time is
        // recorded, and the registration type becomes 3 for the event logged below.
        if ("create".equals(action)) {
            SharedPrefsManager.getInstance().setUserSyncLastGet(1L);
            registrationType = 3;
            SharedPrefsManager.getInstance().setRegisteredDateMs(SystemInfo.getCurrentTimeMs());
        }
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        if (firebaseUser != null) {
            // mark the Firebase user as linked by tagging its photo URL
            String photoUrl = firebaseUser.getPhotoUrl() != null ? firebaseUser.getPhotoUrl().toString() : "";
            // The "#gldlinked" suffix is added only once; a URL that already ends with it is left
            // unchanged. onPhoneEntered later reads this tag to skip the phone suggestion.
            if (TextUtils.isEmpty(photoUrl) || !photoUrl.endsWith("#gldlinked")) {
                photoUrl = StringHelper.concatStringPair(photoUrl, "#gldlinked");

                UserProfileChangeRequest.Builder builder = new UserProfileChangeRequest.Builder();
                builder.setPhotoUri(Uri.parse(photoUrl));
                // The profile update is started and not awaited; its outcome does not affect the
                // navigation below.
                firebaseUser.updateProfile(builder.build());
            }
        }


        // While the activity is stopped, the action is recorded but no screen changes and no event
        // is logged.
        if (started) {
                // "login" without a profile is tested before the plain "login" branch, so
                // showLoginAsScreen, which calls toString on its argument, does not receive null
                // in that case. Registration types logged: 3 create, 2 complete, 0 login, 1
                // migrate.
                if (("login".equals(action) && (userProfile == null)) || ("create".equals(action))) {
                    openEditProfile(false, "create");
                } else if ("complete".equals(action)) {
                    registrationType = 2;
                    showLoginAsScreen(userProfile);
                } else if ("login".equals(action)) {
                    showLoginAsScreen(userProfile);
                    registrationType = 0;
                } else if ("migrate".equals(action)) {
                    openEditProfile(false, "migrate");
                    registrationType = 1;
                } else {
                    StringHelper.appendAndLog(StringHelper.startBuilder("we got an action that we don't recognize: "), action, "TAG", 4);
                }

            ArrayMap<String, Object> metaMap = new ArrayMap<>(1);
            metaMap.put("deviceModel", GlideLoggerUtils.getDeviceName());
            GlideLogger.getInstance().logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_115000_PHONEVALIDATE_RESPONSE_RECEIVED,
                    registrationType, null);

        }
    }

    /**
     * Gives the login-as fragment the profile as a JSON string and shows it, then logs the number.
     * The number is the chosen phoneNumber in E.164, for example "+16505550100", or the profile's
     * "phone" when no number was chosen, as after Firebase sign-in.
     */
    private void showLoginAsScreen(JSONObject response) {
        if (isFinishing()) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("profile", response.toString());

        LoginAsFragment fragment = (LoginAsFragment) fragments[3];
        fragment.setUserData(bundle);
        showFragment(3, false);

        ArrayMap<String, Object> metaMap = new ArrayMap<>(1);
        String numberStr = phoneNumber == null
                ? response.optString("phone")
                : PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
        metaMap.put("phoneNumber", numberStr);
        GlideLogger.getInstance().logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_182000_LOGIN_AS_SCREEN,
                -1, metaMap);
    }

    /**
     * Read by finish() to answer the account authenticator.
     */
    public final void setLoginResultExtras(Bundle loginResultExtras) {
        this.loginResultExtras = loginResultExtras;
    }

    /**
     * LoginSequence callback that sends a verification code to the server. Only one request can be
     * outstanding; extra calls return without sending. Success tears down auto-verification,
     * stores registration state 1 and routes through handleServerAction. Failure stores state 0
     * and runs uiUpdate.
     */
    @Override
    public void submitCode(final String code, final int verificationMethod, final String token, final Runnable uiUpdate) {
        if (inflightRequest != null) {
            Utils.log(TAG, "validatePhoneCode: not sending additional request because there is an inflight one", 1);
            return;
        }

        GlideListener listener = new GlideListener() {
            @Override
            public void onGlideResponse(JSONObject object) {
                inflightRequest = null;
                destroyAutoVerificationListeners();
                Utils.log(TAG, "GlideListener.onResponse() validatePhoneCode()", 2);
                SharedPrefsManager.getInstance().setRegistrationState(1);
                boolean validSession = GlideVolleyServer.hasValidSession;
                handleServerAction(object);
            }
        };

        GlideErrorListener errorListener = new GlideErrorListener() {
            @Override
            public void onGlideErrorResponse(VolleyError error) {
                inflightRequest = null;
                if (error instanceof GlideVolleyError) {
                    GlideVolleyError volleyError = (GlideVolleyError) error;

                    // The server's retry delay is converted to milliseconds; for example 3 seconds
                    // gives 3000.
                    final int retryMs = (int) (volleyError.getRetryDelaySeconds() * 1000L);

                    if (volleyError.getErrorCode() == 215) {
                        // retry the same validation after the delay the server asked for
                        GlideApplication.getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                submitCode(code, verificationMethod, token, uiUpdate);
                            }
                        }, retryMs);
                        return;
                    }
                }

                Utils.log(TAG, StringHelper.startBuilder("GlideListener.onErrorResponse() validatePhoneCode()").append(Log.getStackTraceString(error)).toString(), 4);

                // For any error other than code 215, registration state returns to 0 and the
                // caller's uiUpdate runs so its screen can recover before the network error is
                // handled.
                SharedPrefsManager.getInstance().setRegistrationState(0);
                uiUpdate.run();

                Utils.log(TAG, Log.getStackTraceString(error), 4);

                GlideVolleyServer.getInstance().handleNetworkError(error);
            }
        };


        // A Facebook token, when one is found, goes to validatePhoneCode as its fourth argument;
        // otherwise null is passed.
        String fbToken=fetchFacebookToken();
        boolean usingFirebaseAuth = (null != fbToken && !fbToken.isEmpty());

        // Nulling the flag stops a pending automatic retry from resubmitting the number while this
        // code is being checked.
        firstPhoneValidation = null;

        inflightRequest = GlideVolleyServer.getInstance().validatePhoneCode(code, verificationMethod, token,
                usingFirebaseAuth ? fbToken : null,
                listener, errorListener);

    }

    /**
     * Clears the saved phone and region and validates the Firebase token again, logging that the
     * link to an old account was skipped.
     */
    public void restartFirebaseAuth(String firebaseToken) {
        GlideLogger.getInstance().logSkipOldAccountLink();
        SharedVariables.savePhoneAndRegion("", "");
        validateFirebaseAuthWithServer(firebaseToken);
    }

    /**
     * LoginSequence callback that shows the wait-for-Firebase screen.
     */
    @Override
    public void onBack() {
        showFragment(6, false);
        GlideLogger.getInstance().logGetStarted();
    }

    /**
     * Auto-verification listeners are removed before the activity finishes, because the SMS
     * receiver is registered on the application context.
     */
    @Override
    public void finish() {
        destroyAutoVerificationListeners();

        if (accountAuthenticatorResponse != null) {
            // send the result bundle back if set, otherwise send an error.
            if (loginResultExtras != null) {
                accountAuthenticatorResponse.onResult(loginResultExtras);
            } else {
                accountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            // Cleared so that a second finish() does not answer the same response again.
            accountAuthenticatorResponse = null;
        }
        super.finish();
    }

    /**
     * LoginSequence callback that goes back to phone number entry.
     */
    @Override
    public void showNextStep() {
        showPhoneNumberScreen();
    }

    /**
     * Resets phone entry. It stops auto-verification, zeroes the validation timestamp that a
     * successful request sets to the current time, shows slot 0 and resets that fragment's state.
     */
    private void showPhoneNumberScreen() {
        destroyAutoVerificationListeners();
        SharedPrefsManager.getInstance().setValidateNumberTimestamp(0L);
        showFragment(0, false);
        ((RegistrationPhoneNumberFragment) fragments[0]).resetState();
    }

    /**
     * Handles only request 42 from EditProfileActivity. RESULT_OK marks state 3, enters
     * account-creation mode and logs in with the returned "profile_info" JSON. After that, any
     * stored state other than 3 reopens edit profile with "complete", so a cancelled or unparsable
     * result sends the user back to editing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 42) {
            editProfileExtras = null;
            if (resultCode == Activity.RESULT_OK) {
                SharedPrefsManager.getInstance().setRegistrationState(3);
                inAccountCreation = true;
                showFragment(2, false);
                String response = data.getStringExtra("profile_info");

                try {
                    loginToGlideServer(new JSONObject(response));
                } catch (JSONException e) {
                    // Setting state 1 here makes the check below reopen edit profile.
                    SharedPrefsManager.getInstance().setRegistrationState(1);
                    AppInfo.reportDevInfoWithLogs(GlideApplication.appContext, "Create Profile Error: RegistrationActivity- onActivityResult() - Failed to parse profile info - Sending back to edit profile to try again...", true, null, null);
                }
            }
            // Defaults to 1 when nothing is stored. For example, cancelling edit profile while the
            // stored state is 2 reopens it, while a successful result leaves state 3 and passes.
            int registrationState = SharedPrefsManager.getInstance().getRegistrationState(1);
            if (registrationState != 3) {
                Utils.log(TAG, "onActivityResult() - got bad result code ", 4);
                if (requestCode == 42) {
                    AppInfo.reportDevInfoWithLogs(GlideApplication.appContext, "RegistrationLoginError: RegistrationActivity- onActivityResult() - Sending back to edit profile to try again...", true, null, null);
                    openEditProfile(true, "complete");
                }
            }
        }

        // Called for every request code so that fragments and other listeners still receive their
        // results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back is handled according to which screen is visible, checked in this order. Phone entry
     * closes the activity. SMS and auth-phone go back to phone entry. Finish and wait return to
     * phone entry unless an account is being created. Restore-contacts counts as declined.
     * Login-as handles back itself. Digits ignores back. With no screen visible the default
     * behaviour runs.
     */
    @Override
    public void onBackPressed() {
        Utils.log(TAG, "onBackPressed()", 1);
        if (fragments[0].isVisible()) {
            finish();
        } else if (fragments[1].isVisible() || fragments[5].isVisible()) {
            showPhoneNumberScreen();
        }
        else if (fragments[2].isVisible() || fragments[6].isVisible()) {
            // Once EditProfileActivity has returned successfully, back only sends the task to the
            // background, so the flow cannot be restarted while the account is being created.
            if (!inAccountCreation)
                showPhoneNumberScreen();
            else {
                Utils.log(TAG, "onBackPressed() - LOGIN_FINISH_FRAGMENT is Visible - moving Task To Back", 1);
                moveTaskToBack(true);
            }
        } else if (fragments[7].isVisible()) {
            // Treated like declining contacts: show the finish screen and go to the landing page
            // if LoginTask is done.
            handleBackToStart(true);
        } else if (fragments[3].isVisible()) {
            ((LoginAsFragment) fragments[3]).handleBack();
        } else if (fragments[4].isVisible()) {
            Utils.log(TAG, "onBackPressed() - LOGIN_DIGITS is Visible - do nothing", 1);
        } else {
            Utils.log(TAG, "onBackPressed() - we should never get here ... - no fragment is visible ???", 4);
            super.onBackPressed();
        }
    }

    /**
     * Sets up the screen and decides whether registration is needed at all: an existing account
     * sends the user to the landing page before the fragments are set up. Otherwise it signs out
     * any leftover Firebase user, clears the session id, may reopen a saved edit profile, and
     * finally loads the fragments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Utils.log(TAG, "onCreate()", 1);

        super.onCreate(savedInstanceState);

        // Phones are locked to portrait; tablets keep whatever orientation the system chooses.
        if (!GlideApplication.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_registration);

        // loginAction is static, so without this reset a value from an earlier instance would
        // survive into a new flow and block SMS auto-verification.
        if (savedInstanceState != null) {
            loginAction = savedInstanceState.getString("mLoginAction");
        } else {
            loginAction = null;
        }

        final ConnectivityManager conManager = (ConnectivityManager) GlideApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conManager.getActiveNetworkInfo();
        boolean isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());

        // The dialog is shown but setup continues, so the flow is ready once the user turns data
        // on.
        if (!isConnected) {
            showWirelessSettingsDialog();
        }

        final Intent intent = getIntent();
        // Present only when the system account manager launched this activity to add an account.
        accountAuthenticatorResponse = intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);

        // tell the account manager that the request continues in this activity
        if (accountAuthenticatorResponse != null) {
            accountAuthenticatorResponse.onRequestContinued();
        }

        // Returning here skips initFragments. goToLandingPage has already called finish(), which
        // answers any authenticator response with a cancellation.
        Account account = SharedVariables.getAccount(this);
        if (account != null) {
            Utils.log(TAG, "Somehow got to RegistrationActivity.onCreate despite having an account?! go to LandingPageActivity", 4);
            goToLandingPage();
            return;
        }

        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth != null && auth.getCurrentUser() != null) {
            Log.d(TAG, "onCreate: No accounts - BUT we do have a Firebase user - let's log it off...");
            // Signing out means the flow starts with no Firebase session, so onPhoneEntered sees a
            // user only after a new sign-in.
            AuthUI.getInstance().signOut(this);
        }

        // reset myGlideSid
        SharedPrefsManager.getInstance().setMyGlideSid("");

        // restore the saved edit profile data
        if (SharedVariables.wasRecentlyChecked()) {
            restoreOldProfile();
        }

        // Runs last, after a possible restoreOldProfile, which opens EditProfileActivity without
        // touching the fragments.
        initFragments();
    }

    /**
     * The receiver and the tagged callbacks are removed here too, since neither is tied to the
     * activity's lifecycle.
     */
    @Override
    protected void onDestroy() {
        Utils.log(TAG, "onDestroy()", 1);
        super.onDestroy();
        destroyAutoVerificationListeners();
    }

    @Override
    protected void onPause() {
        Utils.log(TAG, "onPause()", 1);
        super.onPause();
    }

    /**
     * 3004 is the contacts request from handleBackToStart and 3003 the call permissions request
     * from onSequenceReset.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 3004) {
            // When granted, contacts are loaded and the post-login contact work runs with whether
            // this was a "create". Whatever the answer, the finish screen is shown and contacts
            // are refreshed.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                ContactsUtils.getInstance().loadContacts(new ContactsUtils.ContactsCallBack() {
                    @Override
                    public void onContactsLoaded(ArrayList<ContactGrouped> contacts) {
                        PostLogin.runWithContacts(getApplicationContext(), "create".equals(loginAction));
                    }
                }, -1);

            }
            showFragment(2, false);

            ContactsUtils.getInstance().refreshContacts();

            // If LoginTask is still running, its onPostExecute navigates instead, because slot 7
            // is no longer visible.
            if (!loginTaskRunning)
                goToLandingPage();

        } else if (requestCode == 3003) {
            // The number is submitted whether or not the permissions were granted. submitNumber
            // checks hasCallPermissions again and takes the SMS path when they are missing.
            submitNumber(phoneNumber, false);
        }
    }

    /**
     * Chooses what to show after returning to the activity, in this order: still asking for
     * contacts, login still running, account already present, a screen where the flow should be
     * left alone, or otherwise phone entry.
     */
    @Override
    protected void onResume() {
        Utils.log(TAG, "onResume()", 1);
        super.onResume();
        // SystemInfo is refreshed before any of the checks below read its values.
        SystemInfo.refresh();

        // Posted to the main looper, so the resume check runs after onResume returns.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (SystemInfo.isResumeCheckNeeded()) {
                    Utils.runResumeCheck();
                }
            }
        });
        // Stays on the contacts screen; the permission callback or handleBackToStart moves the
        // flow on from there.
        if (fragments[7].isVisible()) {
            Utils.log(TAG, "onResume() still waiting for contacts permission...", 0);
            return;
        }
        // The finish screen is shown again so the user waits for LoginTask, whose onPostExecute
        // navigates.
        if (loginTaskRunning) {
            Utils.log(TAG, "onResume() - Login task is still running - show the LOGIN_FINISH_FRAGMENT ", 3);
            showFragment(2, false);
            return;
        }
        // Both an account and an auth token are required before leaving; an account without a
        // token goes through the checks below.
        if (SharedVariables.getAccount(getApplicationContext()) != null && !TextUtils.isEmpty(SharedVariables.getAuthToken(getApplicationContext()))) {
            Utils.log(TAG, "@@@@ onResume() IsLoginTaskRunning == false but we already have an account ... so we have nothing to do here !!!  ", 3);
            Utils.log(TAG, "Somehow got to RegistrationActivity.onResume despite having an account?! go to LandingPageActivity", 4);
            goToLandingPage();
            return;
        }
        // if we are not resuming into account creation and we are also not in UI state to be in the onboarding process
        // and we are not in the process of editing the profile,
        // go make a new account
        boolean validStartingState = inAccountCreation
                || fragments[2].isVisible()
                || fragments[6].isVisible()
                || fragments[1].isVisible()
                || fragments[3].isVisible()
                || fragments[4].isVisible();

        // On a first start every screen is hidden, so this branch shows phone entry, unless
        // EditProfileActivity was launched or the auth-phone screen is waiting for a link.
        if (!validStartingState) {
            if (editProfileLaunched) {
                return;
            }
            if (fragments[5].isVisible()) {
                Utils.log(TAG, "onResume() returning because we are in a state user should link his old profile", 0);
                return;
            }

            showFragment(0, false);
        } else {
            Utils.log(TAG, "onResume() returning because we are in a state where nothing should happen", 0);
        }
    }

    /**
     * loginAction is static and not saved by the framework, so it is stored here and read back in
     * onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle instanceState) {
        instanceState.putString("mLoginAction", loginAction);
        super.onSaveInstanceState(instanceState);
    }

    /**
     * started gates navigation in handleServerAction; the application is also told the activity is
     * visible.
     */
    @Override
    protected void onStart() {
        Utils.log(TAG, "onStart()", 1);
        super.onStart();
        started = true;
        GlideApplication.setActivityVisible(this, true);
    }

    @Override
    protected void onStop() {
        Utils.log(TAG, "onStop()", 1);
        started = false;
        super.onStop();
        GlideApplication.setActivityVisible(this, false);
    }

    /**
     * LoginSequence callback that keeps the number for onSequenceReset and the 3003 permission
     * result, then shows a confirmation dialog for it.
     */
    @Override
    public void onNumberChosen(Phonenumber.PhoneNumber number) {
        phoneNumber = number;
        DialogNumberConfirmationFragment fragment = DialogNumberConfirmationFragment.newInstance(number);
        fragment.show(getSupportFragmentManager(), null);
    }

    /**
     * Submits the chosen number. With telephony and all three call permissions it submits at once.
     * With telephony but missing permissions it asks for them and onRequestPermissionsResult(3003)
     * submits. Without telephony it submits directly, and submitNumber then takes the SMS path.
     */
    @Override
    public void onSequenceReset() {
        if (Utils.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            if (Utils.hasPermission(Manifest.permission.CALL_PHONE)
                    && Utils.hasPermission(Manifest.permission.READ_PHONE_STATE)
                    && Utils.hasPermission(Manifest.permission.READ_CALL_LOG)
                    ) {
                submitNumber(phoneNumber, false);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG}, 3003);
            }
        } else {
            submitNumber(phoneNumber, false);
        }
    }

    /**
     * Missing keys become empty strings, which openEditProfile skips.
     */
    @Override
    public void restoreState(Bundle data) {
        genderFromGoogle = data.getString("gender_from_google_account", "");
        birthdayFromGoogle = data.getString("birthday_from_google_account", "");
    }

    /**
     * true means the user declined contacts: show the finish screen and leave if LoginTask is
     * done. false asks for READ_CONTACTS with request 3004, or shows the app settings dialog when
     * Utils.needsContactsPermission is true.
     */
    public void handleBackToStart(boolean isCancelled) {
        if (isCancelled) {
            showFragment(2, false);
            if (!loginTaskRunning)
                goToLandingPage();
        } else {
            if (Utils.needsContactsPermission(this)) {
                Utils.showAppSettingsDialog(this, true, null);
            } else {
                SharedPrefsManager.getInstance().setDidEverAskContactsPermission(true);

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 3004);
            }
        }
    }

    /**
     * Writes the profile JSON, the login action, the glideId and the add-profile flag to
     * preferences. "login" is stored as "create", and other actions as they are. shouldAddProfile
     * is true for any action except "create" and "migrate"; for example "complete" stores
     * "complete" and true.
     */
    private void saveLoginPrefs() {
        SharedPrefsManager.getInstance().setUserObject(profileJson);
        SharedPrefsManager.getInstance().setLoginAction("login".equals(loginAction) ? "create" : loginAction);
        SharedPrefsManager.getInstance().setGlideId(glideId);
        SharedPrefsManager.getInstance().setShouldAddProfile(!"create".equals(loginAction) && !"migrate".equals(loginAction));
    }

    /**
     * Starts listening for the verification SMS, then requests validation. The request is sent
     * whether the retriever started, failed, or threw while starting.
     */
    private void startSmsRetriever(final Phonenumber.PhoneNumber number) {
        try {
            // Start listening for the verification SMS
            SmsRetrieverClient client = SmsRetriever.getClient(this);
            Task<Void> task = client.startSmsRetriever();
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    requestPhoneValidation(number);
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    requestPhoneValidation(number);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "sendValidation failed to setup SmsRetriever!");
            requestPhoneValidation(number);
        }
    }

    /**
     * Logs the E.164 number together with the current network type.
     */
    private void logPhoneNumberEntered(String phoneNumberStr) {
        ArrayMap<String, Object> metaMap = new ArrayMap<>(2);
        metaMap.put("phoneNumber", phoneNumberStr);
        metaMap.put("networkType", GlideLoggerUtils.getNetworkType(GlideApplication.appContext));
        GlideLogger.getInstance().logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_111000_PHONE_NUMBER_ENTERED,
                1, metaMap);
    }

    /**
     * Asks the server to send an SMS code for the number and prepares auto-reading. It cancels
     * pending retries, logs the number, registers the SMS receiver once, and sets
     * firstPhoneValidation from whether the number changed. The success listener shows the SMS
     * screen and sets up a retry or the receiver's format; the error listener reports bad or
     * unsupported numbers.
     */
    private void requestPhoneValidation(final Phonenumber.PhoneNumber number) {
        Utils.log(TAG, "confirm phone number from login activity", 3);
        final Handler handler = GlideApplication.getHandler();
        handler.removeCallbacksAndMessages(handlerToken);

        final String numberStr = PhoneNumberUtil.getInstance().format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
        logPhoneNumberEntered(numberStr);

        // The receiver starts with a default format and is reused across requests; a response's
        // "smsFormat" replaces its patterns later.
        if (smsReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
            smsReceiver = new SmsReceiver("Your Glide code is \\{\\{code\\}\\}");
            // Play services sends the SMS broadcast, so from API 33 the receiver is exported.
            if (Build.VERSION.SDK_INT >= 33) {
                GlideApplication.appContext.registerReceiver(smsReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                GlideApplication.appContext.registerReceiver(smsReceiver, intentFilter);
            }
        }

        GlideListener listener = new GlideListener() {
            @Override
            public void onGlideResponse(final JSONObject object) {
                // A response means the flow is underway, so the registering flag is set and any
                // earlier retry is cancelled before a new one may be scheduled.
                SharedPrefsManager.getInstance().setRegistering(true);
                GlideApplication.getHandler().removeCallbacksAndMessages(handlerToken);

                Utils.log(TAG, "GlideListener.onResponse() requestPhoneValidation()", 2);
                boolean validSession = GlideVolleyServer.hasValidSession;
                // The timestamp of this request is stored; showPhoneNumberScreen and LoginTask
                // later reset it to 0.
                long previouslyEntered = System.currentTimeMillis();
                SharedPrefsManager.getInstance().setValidateNumberTimestamp(previouslyEntered);
                ((RegistrationSMSverificationFragment) fragments[1]).setPhoneNumber(phoneNumber);
                ((RegistrationSMSverificationFragment) fragments[1]).resetState();
                showFragment(1, false);
                // Only the first response for a new number whose "method" contains "flashCall"
                // schedules a retry. All other responses set the flag to FALSE, so repeats for the
                // same number do not schedule another.
                if (Boolean.TRUE.equals(firstPhoneValidation) && object.optString("method").contains("flashCall")) {
                    firstPhoneValidation = Boolean.FALSE;
                    retryRunnable = new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = GlideApplication.getCurrentActivity();
                            // When it fires, the retry resubmits through submitNumber only if this
                            // activity is still current, the SMS screen is visible,
                            // auto-verification was not torn down, no action has arrived and the
                            // app is not registered.
                            if (activity instanceof RegistrationActivity
                                    && fragments != null
                                    && fragments[1] != null
                                    && fragments[1].isVisible()
                                    && firstPhoneValidation != null
                                    && TextUtils.isEmpty(loginAction)
                                    && !GlideApplication.isRegistered()) {
                                Utils.log(TAG, "performingSmsAutomaticValidationRetry...", 0);
                                submitNumber(number, false);
                            }
                        }
                    };

                    // Delay comes from the "registrationAutomatedVerificationSec" config, default
                    // 25 seconds, so 25 × 1000 ms after the current uptime. Tagging with
                    // handlerToken lets destroyAutoVerificationListeners cancel it.
                    GlideApplication.getHandler().postAtTime(retryRunnable, handlerToken,
                            SystemInfo.getConfigLong("registrationAutomatedVerificationSec", 25L) * 1000L + SystemClock.uptimeMillis());
                } else {
                    firstPhoneValidation = Boolean.FALSE;
                }

                // When the server returns the code itself, it is shown in a snackbar and verified
                // directly, with no SMS reading.
                if (object.has("code")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String code;
                            try {
                                code = object.getString("code");
                            } catch (JSONException e) {
                                Utils.log(TAG, StringHelper.startBuilder("run: ").append(Log.getStackTraceString(e)).toString(), 5);
                                code = "";
                            }
                            Snackbar.makeText(RegistrationActivity.this, "code = " + code, 3500L).show();
                            ((RegistrationSMSverificationFragment) fragments[1]).verifyCode(false, code, "", 1);
                        }
                    });
                } else if (object.has("smsFormat")) {
                    try {
                        // "{{code}}" becomes the digit pattern \d+ and the whole string is
                        // compiled as a regex. For example "Code {{code}} ok" becomes "Code \d+
                        // ok", which matches the message "Code 1234 ok", and codePattern then
                        // finds "1234".
                        String smsFormat = object.getString("smsFormat");
                        if (smsFormat.indexOf("{{code}}") >= 0) {
                            smsFormat = smsFormat.replace("{{code}}", "\\d+");
                        }
                        // The patterns are changed in place on the existing receiver. Any
                        // exception, such as an invalid pattern or no receiver, is logged and the
                        // previous patterns stay.
                        SmsReceiver receiver = smsReceiver;
                        receiver.smsFormat = smsFormat;
                        receiver.smsPattern = Pattern.compile(smsFormat);
                        receiver.codePattern = Pattern.compile("\\d+");
                    } catch (Exception e) {
                        Utils.log(TAG, "Exception in requestPhoneValidation", 5);
                    }
                }
            }
        };

        GlideErrorListener errorListener = new GlideErrorListener() {
            @Override
            public void onGlideErrorResponse(VolleyError error) {
                Utils.log(TAG, StringHelper.startBuilder("GlideListener.onErrorResponse() requestPhoneValidation()").append(Log.getStackTraceString(error)).toString(), 4);
                Utils.log(TAG, "ERROR!!!\n" + Log.getStackTraceString(error), 4);

                // When handleNetworkError does not take the error, the body is decoded with the
                // response charset. "UNSUPPORTED_REGISTRATION" opens the unsupported dialog,
                // "BAD_NUMBER" tears down auto-verification and clears the saved phone and region,
                // and anything else shows a generic snackbar.
                boolean ignoreError = GlideVolleyServer.getInstance().handleNetworkError(error);
                if (!ignoreError) {
                    boolean unsupported = false;
                    try {
                        String errString = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                        if(errString.contains("UNSUPPORTED_REGISTRATION")){
                            showUnsupportedRegistrationDialog();
                            unsupported = true;
                        }else if(errString.contains("BAD_NUMBER")){
                            destroyAutoVerificationListeners();
                            Snackbar.make(RegistrationActivity.this, R.string.bad_phone_number, 3500L).show();
                            SharedVariables.savePhoneAndRegion("", "");
                            unsupported = true;
                        }
                    } catch (Exception e) {
                    }
                    // A missing network response or an undecodable body throws inside the try, so
                    // those errors also fall through to the generic snackbar.
                    if (!unsupported)
                        Snackbar.make(RegistrationActivity.this, R.string.error_request_failed, 3500L).show();
                }
            }
        };
        // Set before the request so that the success listener sees it. Submitting the same E.164
        // number twice gives FALSE the second time.
        firstPhoneValidation = !numberStr.equals(lastPhoneNumberText);
        lastPhoneNumberText = numberStr;

        GlideVolleyServer.getInstance().requestPhoneValidation(numberStr, false, false, listener, errorListener);
    }

    /**
     * LoginSequence entry point for sending a number. With forceFirebase or without call
     * permissions it takes the SMS path through startSmsRetriever. Otherwise it asks the server
     * for flash-call settings and starts a Sinch flash call. Every failure on that path, except an
     * unsupported registration, falls back to SMS.
     */
    @Override
    public void submitNumber(final Phonenumber.PhoneNumber number, boolean forceFirebase) {
        final Handler handler = GlideApplication.getHandler();
        // Any pending automatic retry is dropped so that only this submission continues.
        handler.removeCallbacksAndMessages(handlerToken);
        if (forceFirebase || !hasCallPermissions()) {
            startSmsRetriever(number);
        } else {
            final String numberStr = PhoneNumberUtil.getInstance().format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
            GlideErrorListener thisErrorListener = new GlideErrorListener() {
                @Override
                public void onGlideErrorResponse(VolleyError error) {
                    Utils.log(TAG, StringHelper.startBuilder("onGlideErrorResponse: ").append(Log.getStackTraceString(error)).toString(), 1);
                    // Both a handled network error and an unrecognised server error fall back to
                    // SMS. Only "UNSUPPORTED_REGISTRATION" stops here and shows the dialog
                    // instead.
                    boolean ignore = GlideVolleyServer.getInstance().handleNetworkError(error);
                    if (!ignore) {
                        boolean unsupported = false;
                        try {
                            String errString = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                            if(errString.contains("UNSUPPORTED_REGISTRATION")) {
                                showUnsupportedRegistrationDialog();
                                unsupported = true;
                            }
                        } catch (Exception e) {
                        }
                        if (!unsupported)
                            startSmsRetriever(number);
                    } else {
                        startSmsRetriever(number);
                    }
                }
            };
            GlideListener thisListener = new GlideListener() {
                @Override
                public void onGlideResponse(JSONObject object) {
                    // A "sinch" object in the response holds "key" and "custom". The SMS screen is
                    // shown first, and the flash call then starts with the key as the application
                    // key and "custom" passed as the custom value.
                    if (object.has("sinch")) {
                        ((RegistrationSMSverificationFragment) fragments[1]).setPhoneNumber(phoneNumber);
                        ((RegistrationSMSverificationFragment) fragments[1]).resetState();
                        showFragment(1, false);
                        try {

                            JSONObject sinch = object.getJSONObject("sinch");

                            String key = sinch.getString("key");
                            final String custom = sinch.getString("custom");

                            Config config = SinchVerification.config().applicationKey(key)
                                    .context(getApplicationContext())
                                    .build();

                            // The listener keeps the custom value and the number, so a failed call
                            // can fall back to SMS and a verified call can report the custom
                            // value.
                            final CustomVerificationListener listener = new CustomVerificationListener(custom, number);
                            SinchVerification.createFlashCallVerification(config, numberStr, custom, listener).initiate();

                        } catch (JSONException e) {
                            // A missing "key" or "custom" field falls back to SMS. Any other
                            // exception from the Sinch setup is reported with the number and the
                            // response, then also falls back to SMS.
                            Utils.log(TAG, StringHelper.startBuilder("onResponse: ").append(Log.getStackTraceString(e)).toString(), 5);
                            startSmsRetriever(number);
                        } catch (Exception e) {
                            StringHelper.appendExceptionAndLog(e, StringHelper.startBuilder("onResponse: sinch "), TAG, 5);
                            AppInfo.reportDevInfoWithLogs(GlideApplication.appContext, "Crash on Sinch - ANDROID-10746", true, null,
                                    StringHelper.startBuilder("Phone Number = ").append(number).append("\n result: ").append(object.toString()).toString());
                            startSmsRetriever(number);
                        }

                    } else {
                        // A response without Sinch settings means no flash call, so the SMS path
                        // is used.
                        Utils.log(TAG, "onResponse: GOT RESPONSE WITHOUT SINCH", 5);
                        startSmsRetriever(number);
                    }
                }
            };
            GlideVolleyServer.getInstance().requestPhoneValidation(numberStr, false, true, thisListener, thisErrorListener);
        }
    }

    /**
     * Receives Sinch flash-call events for one number. Initiation or verification failure starts
     * the SMS path for the same number, and success passes the custom value to the SMS fragment's
     * verifyCode with method 2. onInitiated and onVerificationFallback only log.
     */
    private class CustomVerificationListener implements VerificationListener {

        @NonNull
        private String customCode;
        @NonNull
        private Phonenumber.PhoneNumber verifiedPhoneNumber;

        /**
         * An empty custom value is logged but still stored and later sent on success.
         */
        public CustomVerificationListener(@NonNull String custom, @NonNull Phonenumber.PhoneNumber verifiedPhoneNumber) {

            if (TextUtils.isEmpty(custom))
                Utils.log("CustomVerificationListener", "CustomVerificationListener: custom is empty", 5);
            this.customCode = custom;
            this.verifiedPhoneNumber = verifiedPhoneNumber;
        }

        @Override
        public void onInitiated(InitiationResult initiationResult) {
            Utils.log("CustomVerificationListener", "onInitiated() called with: " + initiationResult, 1);
        }

        @Override
        public void onInitiationFailed(Exception e) {
            startSmsRetriever(verifiedPhoneNumber);
            Utils.log("CustomVerificationListener", "onInitiationFailed() called with: " + "e = [" + e + "]", 1);
        }

        @Override
        public void onVerificationFailed(Exception e) {
            startSmsRetriever(verifiedPhoneNumber);
            Utils.log("CustomVerificationListener", "onVerificationFailed() called with: " + "e = [" + e + "]", 1);
        }

        @Override
        public void onVerificationFallback() {
            Utils.log("CustomVerificationListener", "onVerificationFallback() called", 1);
        }

        @Override
        public void onVerified() {
            Utils.log("CustomVerificationListener", "onVerified() called with: " + "", 1);
            ((RegistrationSMSverificationFragment) fragments[1]).verifyCode(true, "sinch_sdk", customCode, 2);
        }

    }

    /**
     * Receives SmsRetriever broadcasts and, for a message that fully matches smsPattern, takes the
     * first run of digits as the code and sends it to the SMS fragment's verifyCode with method 1.
     * smsFormat and both patterns are replaced in place when a response supplies "smsFormat".
     */
    class SmsReceiver extends BroadcastReceiver {

        Pattern smsPattern = null,
                codePattern = null;
        String smsFormat;

        /**
         * The format string is compiled as a regular expression as given; callers pass text that
         * is already valid regex.
         */
        public SmsReceiver(String smsFormat) {
            this.smsFormat = smsFormat;
            smsPattern = Pattern.compile(smsFormat);
            codePattern = Pattern.compile("\\d+");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(action)) {
                Bundle extras = intent.getExtras();
                Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

                // Only a SUCCESS status is handled; other status codes, such as a timeout, are
                // ignored.
                switch (status.getStatusCode()) {
                    case CommonStatusCodes.SUCCESS:
                        // Get SMS message contents
                        String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                        // matches() requires the whole message to fit the pattern, not just part
                        // of it.
                        if (smsPattern.matcher(message).matches()) {
                            Matcher m = codePattern.matcher(message);
                            if (m.find()) {
                                String code = m.group();
                                if (!TextUtils.isEmpty(code)) {
                                    // The code is used only while no server action has arrived and
                                    // the app is not registered, so an SMS that arrives late does
                                    // nothing after the flow has moved on.
                                    if (TextUtils.isEmpty(loginAction) && !GlideApplication.isRegistered()) {
                                        Utils.log(TAG, "SmsReceiver(): telling server that we are verifying", 1);
                                        ((RegistrationSMSverificationFragment) fragments[1]).verifyCode(true,
                                                code, "", 1);
                                    } else {
                                        Utils.log(TAG, "SmsReceiver(): not running because user has moved past this stage", 3);
                                    }
                                }
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Adds the Android account on a background thread and runs the first-run and post-login setup;
     * onPostExecute then goes to the landing page. params is a String array of the account name
     * and the "glideId|password" token.
     */
    class LoginTask extends GlideAsyncTask {
        @Override
        public Object doInBackground(Object[] params) {
            // mark this install as a fresh run of the current version
            Utils.log("AppInfo", "setIsFirstRunThisVersion isUpgrade =true", 2);
            GlideApplication.sessionFlags.put("didUpgrade", Boolean.TRUE);
            // Synchronizes on the interned literal "GlideAppInfo", so this block shares its
            // monitor with any code in the process that locks the same string; notifyAll wakes
            // threads waiting on it.
            synchronized ("GlideAppInfo") {
                try {
                    SharedPreferences.Editor editor = GlideApplication.appContext.getSharedPreferences("GlideAppInfo", 0).edit();
                    // apply() writes asynchronously, while the second block below uses commit(),
                    // which writes before returning.
                    editor.putString("FirstRunThisVersion", String.valueOf(10361303));
                    editor.apply();
                } catch (Exception e) {
                    Utils.log("AppInfo", "Tried detecting a new version but we failed :(", 4);
                    Utils.log("AppInfo", Log.getStackTraceString(e), 4);
                } finally {
                    "GlideAppInfo".notifyAll();
                }
            }
            GlideApplication.sessionFlags.put("didInstallFresh", Boolean.TRUE);
            synchronized ("GlideAppInfo") {
                try {
                    SharedPreferences.Editor editor = GlideApplication.appContext.getSharedPreferences("GlideAppInfo", 0).edit();
                    editor.putBoolean("isFirstRun", false);
                    editor.putBoolean("doIshowInviteDialog", false);
                    editor.commit();
                } catch (Exception e) {
                    Utils.log("AppInfo", Log.getStackTraceString(e), 4);
                } finally {
                    "GlideAppInfo".notifyAll();
                }
            }
            GlideApplication.sessionFlags.put("didAlreadyPromptInvite", Boolean.FALSE);
            GlideApplication.sessionFlags.put("didAlreadyPromptSharePin", Boolean.FALSE);
            GlideApplication.sessionFlags.put("didAlreadyShowOnboardingVideo", Boolean.FALSE);
            GlideApplication.sessionFlags.put("didAlreadyShowShoutout", Boolean.FALSE);
            GlideApplication.sessionFlags.put("did_start_onboarding", Boolean.FALSE);

            // params[0] is the account name (phone or email) and params[1] is the token built in
            // loginWithProfile.
            String userNumber = ((String[]) params)[0];
            String token = ((String[]) params)[1];
            Boolean retVal = Boolean.FALSE;

            // Set inside the background thread, so a resume that runs before this line still sees
            // false.
            loginTaskRunning = true;
            // Holds a System.nanoTime reading, which Utils.logTiming receives as the start time.
            long startMillis = System.nanoTime();
            Utils.log(TAG, "start to building account manager", 2);

            // An empty name returns FALSE before any account is touched; onPostExecute still runs
            // and navigates.
            if (userNumber == null || userNumber.isEmpty()) {
                Utils.log(TAG, "user was null and we tried to insert him", 3);
                return retVal;
            } else {
                Account account = new Account(userNumber, getString(R.string.app_account_type));

                //try to add account to android system:
                AccountManager accountManager = AccountManager.get(RegistrationActivity.this);

                // The token is stored encrypted as the account password. addAccountExplicitly
                // returns false when the account already exists, which leads to the sync request
                // in the else branch.
                if (accountManager.addAccountExplicitly(account,
                        LoginUtils.encrypt(token, userNumber, 32),
                        null)) {
                    // The saved edit data and validation timestamp are cleared, so a later
                    // onCreate does not reopen edit profile.
                    SharedPrefsManager.getInstance().setEditProfileData("");
                    SharedPrefsManager.getInstance().setValidateNumberTimestamp(0L);

                    // Stored for finish(), which hands it to the account authenticator response.
                    Bundle result = new Bundle();
                    result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                    result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);

                    // save the account used to create in the authenticator result.
                    setLoginResultExtras(result);

                    // Marks the account syncable for contacts and turns on automatic contact sync.
                    ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
                    ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);

                    // With contacts permission, contact-dependent post-login work runs once the
                    // contacts load; without it, the no-contacts variant runs now.
                    if (Utils.hasPermission(Manifest.permission.READ_CONTACTS)) {
                        ContactsUtils.getInstance().loadContacts(new ContactsUtils.ContactsCallBack() {
                            @Override
                            public void onContactsLoaded(ArrayList<ContactGrouped> contacts) {
                                PostLogin.runWithContacts(getApplicationContext(), "create".equals(loginAction));
                            }
                        }, -1);
                    } else {
                        PostLogin.runWithoutContacts();
                    }
                    PostLogin.startServices();
                    PostLogin.finishSetup();

                    BacklogService.scheduleBacklog(BacklogService.Reason.APP_STARTED_FOR_REGISTERED_USER);

                    GlideApplication.getAppState().setPending(false);
                    GcmRegistrationService.scheduleRegistration();

                    ThreadSyncService.enqueueSync(11);
                    Utils.logTiming(startMillis, TAG + ".LoginTask().SERIAL_EXECUTOR");

                    retVal = Boolean.TRUE;
                } else {
                    // the account already exists: request an expedited contacts sync for it
                    Bundle bundle = new Bundle();

                    // A one-off, expedited contacts sync that is not retried, with a source tag
                    // saying the account already existed.
                    bundle.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);

                    bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

                    bundle.putString("SYNC_EXTRAS_GLIDE_SRC", "RegistrationActivity account already exists");

                    ContentResolver.requestSync(account, ContactsContract.AUTHORITY, bundle);
                    GlideApplication.getAppState().setPending(false);
                    Utils.logTiming(startMillis, TAG + ".LoginTask().SERIAL_EXECUTOR");
                    retVal = Boolean.FALSE;
                }
            }
            // TRUE only when a new account was added; onPostExecute does not read the value and
            // behaves the same in both cases.
            return retVal;
        }

        /**
         * Runs on the main thread after the account step. It records the creation time, starts the
         * web socket connections, notifies a paired wear device, clears loginTaskRunning and
         * navigates.
         */
        @Override
        protected void onPostExecute(Object result) {
            SharedPrefsManager.getInstance().setAppUserAccountCreationDate(SystemInfo.getCurrentTimeMs());
            GlideWebSocketManager.getInstance().startConnections();
            if (GlideApplication.hasWearDevice) {
                WearDataIntentService.startNotifyUserSignedIn();
            }
            // Cleared before the visibility check so that, while slot 7 is showing, the contacts
            // permission callback or handleBackToStart sees the task as done and navigates itself.
            loginTaskRunning = false;
            Utils.log(TAG, "Registration succeeded! go to LandingPageActivity", 2);
            // When the restore-contacts screen is visible, navigation is left to the contacts
            // flow. Otherwise both branches go to the landing page, the second after logging an
            // unexpected state.
            if (!fragments[7].isVisible()) {
                if (fragments[2].isVisible()) {
                    goToLandingPage();
                } else {
                    Log.e(TAG, "Unexpected state!");
                    goToLandingPage();
                }
            }
            GlideLogger.getInstance().scheduleAlive(true);
        }
    }
}
