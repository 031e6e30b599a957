/*
 * Decides where app launch goes. Without a stored auth token it opens registration. With a token
 * plus a session id and a locally stored user it goes straight to onboarding or the landing page.
 * Otherwise each resume runs a background login check. checkForExistingAccountAndLogin cancels any
 * earlier check, runs checkLoginState on a thread pool and maps its integer result to navigation,
 * the no-network dialog or finish. A server login's listener sets up the user and post-login
 * services before calling goToLandingPage, which navigates only while this screen is the visible
 * activity, as tracked through onStart and onStop.
 */
package com.ixbeto.glideapp;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideAsyncTask;
import com.ixbeto.glideapp.Utils.GlideErrorListener;
import com.ixbeto.glideapp.Utils.GlideListener;
import com.ixbeto.glideapp.Utils.GlideLogoutUtils;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.SharedVariables;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.auth.PostLogin;
import com.ixbeto.glideapp.auth.RegistrationActivity;
import com.ixbeto.glideapp.dialogs.OnBoardingActivity;
import com.ixbeto.glideapp.managers.BacklogService;
import com.ixbeto.glideapp.managers.GcmRegistrationService;
import com.ixbeto.glideapp.managers.GlideWebSocketManager;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.glideapp.managers.ThreadSyncService;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.ui.GlideDialogBuilder;
import com.ixbeto.glideapp.ui.TweakedProgressDialog;
import com.ixbeto.glideapp.wear.WearDataIntentService;

import org.json.JSONObject;

public class GlideLoginActivity extends AppCompatActivity {

    /**
     * Built lazily by showNoNetworkDialog on its first call and reused afterwards, so the buttons
     * are wired only once per activity instance.
     */
    AlertDialog loginDialog = null;
    /**
     * Holds the most recent login check so that starting a new one can cancel the previous one
     * first.
     */
    private GlideAsyncTask<Void, Void, Integer> loginTask = null;
    /**
     * Static, so it is shared by every instance of this activity; it holds the time of the last
     * resume that passed the 250 ms check.
     */
    public static long lastResumeMillis;

    /**
     * jsonResult is only logged. The method starts onboarding when startOnBoardingIfNeeded reports
     * it was needed, otherwise the landing page, and then finishes this screen; it does nothing if
     * another activity is visible.
     */
    protected void goToLandingPage(JSONObject jsonResult) {
        // only proceed if this screen is the currently visible one (or none is)
        AppCompatActivity a = GlideApplication.getVisibleActivity();
        // Example: if RegistrationActivity is the visible one, nothing is started and this screen
        // is not finished, so the app does not jump away from the screen the user is on.
        if (a != null && !(a instanceof GlideLoginActivity)) {
            Utils.log("GlideLoginActivity", "NOT currently visible: " + a.getClass().getCanonicalName(), Log.WARN);
            return;
        }
        if (a == null) {
            Utils.log("GlideLoginActivity", "currently visible: NULL", 0);
        } else {
            Utils.log("GlideLoginActivity", "currently visible: " + a.getClass().getCanonicalName(), 0);
        }

        Utils.log("GlideLoginActivity",
                jsonResult == null ? "onLoginSuccess()  response is null" : "onLoginSuccess(): " + jsonResult.toString(),
                Log.VERBOSE);

        if (!OnBoardingActivity.startOnBoardingIfNeeded(this)) {
            // goto the LandingPage
            Utils.log("GlideLoginActivity", "goToLandingPageActivity(), intent to LandingPageActivity", Log.VERBOSE);
            Intent remindersIntent = new Intent(this, LandingPageActivity.class);
            // CLEAR_TOP clears any activities above an existing LandingPageActivity in the task
            // instead of stacking them under a new one.
            remindersIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(remindersIntent);
        }
        // Runs after either onboarding or the landing page was started, so back never returns to
        // this screen.
        finish();
    }

    @Override
    public void onBackPressed() {
        // As task root, back takes the default path and ends the activity; otherwise the whole
        // task is sent to the background and the activities below are kept.
        if (isTaskRoot()) {
            super.onBackPressed();
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * Same decision as onBackPressed, exposed so the no-network dialog's close button can use it.
     */
    public void moveToBackOrFinish() {
        if (isTaskRoot()) {
            super.onBackPressed();
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get values in SharedPrefs
        String auth = SharedVariables.getAuthToken(this.getApplicationContext());

        // With no token, registration is opened and this screen finishes. REORDER_TO_FRONT brings
        // an existing registration screen forward instead of creating another, and the return
        // skips the rest of setup.
        if (TextUtils.isEmpty(auth)) {
            Intent intent = new Intent(GlideLoginActivity.this, RegistrationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
            return;
        }
        String sid = SharedPrefsManager.getInstance().getMyGlideSid();
        GlideUser myUser = Diablo1DatabaseHelper.getInstance().getUser(auth);

        // The fast path needs both a session id and a user stored under this token; in every other
        // case the background check started from onResume decides.
        if (!TextUtils.isEmpty(sid) && myUser != null) {
            GlideApplication.setMyUser(myUser);
            goToLandingPage(null);
        } else {
            // the login is retried in onResume()
            if (!GlideApplication.isTablet()) {
                // Phones are held in portrait only while waiting for that check; tablets keep free
                // orientation.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            return;
        }
    }

    @Override
    protected void onPause() {
        Utils.log("GlideLoginActivity", "onPause()", Log.VERBOSE);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        long currentTime = System.currentTimeMillis();
        long timeDiff = currentTime - lastResumeMillis;
        // Example: resumes at 1000 ms and 1200 ms differ by 200, so the second is skipped and
        // lastResumeMillis stays 1000. The logged value is integer division and reads 0 for any
        // skipped resume.
        if (timeDiff < 250) {
            Utils.log("GlideLoginActivity",
                    "onResume() was called twice within the last " + (timeDiff / 1000) + " sec... we won't do it again...",
                    Log.INFO);
            return;
        }

        // Updated only when a check really starts, so the 250 ms window counts from the last check
        // that ran.
        lastResumeMillis = currentTime;
        checkForExistingAccountAndLogin("onResume()");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // goToLandingPage reads this visibility state to decide whether it may navigate.
        GlideApplication.setActivityVisible(this, true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GlideApplication.setActivityVisible(this, false);
    }

    private void showNoNetworkDialog() {
        // Later calls skip the builder and only show the existing dialog if it is hidden.
        if (loginDialog == null) {
            GlideDialogBuilder alertDialogBuilder = new GlideDialogBuilder(this);
            alertDialogBuilder.setTitle(R.string.no_network_dialog_title);
            alertDialogBuilder.setMessage(R.string.no_network_dialog_message);
            alertDialogBuilder.setCancelable(false);
            // Close opens the home screen, then backgrounds the task or ends this activity.
            alertDialogBuilder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // minimize the app (if possible) and send it to the background...
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startMain);
                    moveToBackOrFinish();
                }
            });
            alertDialogBuilder.setNegativeButton(R.string.button_reconnect, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Above API 21, style 0 is passed, so the wrapper adds no theme; on 21 and
                    // below MyDialogTheme is applied.
                    int style = Build.VERSION.SDK_INT > 21 ? 0 : R.style.MyDialogTheme;
                    final TweakedProgressDialog progressDialog = new TweakedProgressDialog(
                            new ContextThemeWrapper(GlideLoginActivity.this, style));
                    progressDialog.setMessage(getString(R.string.checking_server));
                    // The dialog is newly created and not showing, so this shows it. The delayed
                    // runnable's toggle then dismisses it 911 ms later, just before the check is
                    // retried.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    } else {
                        progressDialog.show();
                    }
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            } else {
                                progressDialog.show();
                            }
                            // Does not start a new check if the activity began finishing during
                            // the delay.
                            if (!isFinishing()) {
                                checkForExistingAccountAndLogin("No Network Dialog");
                            }
                        }
                    }, 911L);
                    dialog.dismiss();
                }
            });
            // Opens system settings. Returning to the app resumes this screen, and that resume
            // runs the check again.
            alertDialogBuilder.setNeutralButton(R.string.glide_no_network_dialog_wifi, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // take the user to the phone's settings
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
            loginDialog = alertDialogBuilder.create();
        }

        if (!loginDialog.isShowing()) {
            loginDialog.show();
        }
    }

    /**
     *
     * @param source used in logging messages
     */
    private void checkForExistingAccountAndLogin(final String source) {
        // The old task's checkLoginState stops at its next isCancelled test and returns the code
        // of the step it had reached.
        if (loginTask != null) {
            loginTask.cancel(true);
        }
        GlideAsyncTask<Void, Void, Integer> temp = new GlideAsyncTask<Void, Void, Integer>() {
            @Override
            protected void onResult(Integer result) {
                // Only 1, -5 and -2 lead to an action here. -7 is ignored because the login
                // listener navigates later, and the cancellation codes change nothing.
                if (result != null && result.equals(1)) {
                    Utils.log("GlideLoginActivity",
                            "checkForExistingAccountAndLogin() " + this.result + " completed: " + source, 0);
                    goToLandingPage(null);
                } else if (Integer.valueOf(-5).equals(result)) {
                    // we are offline
                    showNoNetworkDialog();
                } else if (Integer.valueOf(-2).equals(result)) {
                    // no account found at all....go to startup screen
                    finish();
                }
            }

            @Override
            protected void onCancelledTask() {
                Utils.log("GlideLoginActivity",
                        "checkForExistingAccountAndLogin() " + this.result + " canceled: " + source, Log.WARN);
            }

            // Updated step by step so the completion and cancellation logs show how far the check
            // got.
            Integer result = 0;
            /**
             * Result codes:
             - 0 = not started
             - 1 = logged in with the locally stored account
             - -1, -3, -4, -6 = cancelled at the matching step
             - -2 = no existing account, the registration screen was started
             - -5 = offline
             - -7 = a login request was sent to the server
             */
            protected Integer checkLoginState() {
                // we'll get the auth from SharedPrefs
                String auth = SharedVariables.getAuthToken(GlideLoginActivity.this.getApplicationContext());
                // Each code is set before its isCancelled test, so a cancelled run reports the
                // step at which it stopped.
                result = -1;
                if (isCancelled()) {
                    return result;
                }
                // Unlike onCreate's isEmpty test, a token made only of whitespace also counts as
                // missing here.
                if (auth == null || auth.trim().isEmpty()) {
                    Utils.log("GlideLoginActivity", "no glide account found, starting login activity", 1);
                    Intent intent = new Intent(GlideLoginActivity.this, RegistrationActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    result = -2;
                    return result;
                }
                String phone = SharedVariables.getAuthId(GlideLoginActivity.this.getApplicationContext());
                result = -3;
                if (isCancelled()) {
                    return result;
                }
                String sid = SharedPrefsManager.getInstance().getMyGlideSid();
                result = -4;
                if (isCancelled()) {
                    return result;
                }
                GlideUser myUser = Diablo1DatabaseHelper.getInstance().getUser(auth);
                // Same fast-path condition as onCreate; here it also schedules push registration,
                // a thread sync and the backlog job before returning 1.
                if (!TextUtils.isEmpty(sid) && myUser != null) {
                    // goto the LandingPage
                    GlideApplication.setMyUser(myUser);
                    GcmRegistrationService.scheduleRegistration();
                    ThreadSyncService.enqueueSync(11);
                    BacklogService.scheduleBacklog(BacklogService.Reason.APP_STARTED_FOR_REGISTERED_USER);
                    result = 1;
                    return result;
                } else {
                    // Connectivity is checked only when a server login is needed, so the
                    // stored-user path works offline.
                    if (Utils.isOffline()) {
                        result = -5;
                        return result;
                    }
                    result = -6;
                    if (isCancelled()) {
                        return result;
                    }
                    GlideListener l = new GlideListener() {
                        @Override
                        public void onLoginResponse(JSONObject jsonResult) {
                            Utils.log("GlideLoginActivity",
                                    "GlideListener.onResponse() checkForExistingAccountAndLogin()"
                                    , Log.VERBOSE);
                            boolean success = GlideVolleyServer.loginSucceeded;
                            // now we have to parse the response and create
                            // the GlideUser
                            GlideUser user = Diablo1DatabaseHelper.getInstance().parseUser(jsonResult);
                            GlideApplication.setMyUser(user);
                            if (Utils.hasPermission(Manifest.permission.READ_CONTACTS)) {
                                PostLogin.uploadContacts(GlideLoginActivity.this.getApplicationContext(), false);
                            } else {
                                PostLogin.onContactsPermissionDenied();
                            }
                            PostLogin.notifyLoginCompleted();
                            PostLogin.startPostLoginServices();

                            BacklogService.scheduleBacklog(BacklogService.Reason.APP_STARTED_FOR_REGISTERED_USER);

                            GlideApplication.getAppManager().refresh(false);
                            GcmRegistrationService.scheduleRegistration();
                            ThreadSyncService.enqueueSync(11);
                            GlideWebSocketManager.getInstance().startConnections();
                            if (GlideApplication.hasWearDevice) {
                                WearDataIntentService.startNotifyUserSignedIn();
                            }
                            // Passes an empty object so the log shows "{}" rather than the null
                            // message. The visibility check in goToLandingPage still applies.
                            goToLandingPage(new JSONObject());
                        }
                    };
                    GlideErrorListener el = new GlideErrorListener() {
                        @Override
                        public void onLoginError(VolleyError error) {
                            Utils.log("GlideLoginActivity",
                                    "GlideListener.onErrorResponse() checkForExistingAccountAndLogin()" + error.getMessage(),
                                    Log.INFO);
                            // Any login error logs the user out through GlideLogoutUtils instead
                            // of retrying.
                            GlideLogoutUtils.logout(GlideApplication.appContext, true, 999999992);
                        }
                    };
                    // therefore we have to do a login
                    Utils.log("GlideLoginActivity", "sid == null, trying to login from launcher", Log.VERBOSE);
                    // The request is asynchronous, so -7 is returned at once and the landing page
                    // is reached only through listener l.
                    GlideVolleyServer.getInstance().loginToGlide(auth, phone, true, null, null, l, el, false);
                    result = -7;
                    return result;
                }
            }

            @Override
            protected Integer runInBackground(Void... params) {
                return checkLoginState();
            }
        };
        // The single null parameter is unused by runInBackground; loginTask is set after the task
        // starts so the next call can cancel it.
        temp.executeOnExecutor(GlideAsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
        loginTask = temp;
    }
}
