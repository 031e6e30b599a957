/*
 * Drives Facebook login, reads the user's Facebook friends page by page, stores their ids and can
 * offer to share the user's profile link. startFacebookLogin records the source, arms
 * connectStarted and starts the login, whose result comes back through onActivityResult into
 * callbackManager and then loginCallback. On success, loginCallback uploads the token once per
 * armed connect and calls fetchFacebookFriends. That call is gated by a static in-progress flag
 * and a timestamp kept in shared prefs, and friendsListCallback handles each page off the main
 * thread, chains the next page and, after the last one, requests a contacts sync. initCallbacks
 * must run in onCreate before any of this, and onResume also starts a fetch whenever a valid token
 * exists.
 */
package com.ixbeto.glideapp;

import android.accounts.Account;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.ArrayMap;

import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.ixbeto.glideapp.Utils.ContactsDatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideAsyncTask;
import com.ixbeto.glideapp.Utils.GlideErrorListener;
import com.ixbeto.glideapp.Utils.GlideListener;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.NetworkUtils;
import com.ixbeto.glideapp.Utils.SharedVariables;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.auth.EditProfileActivity;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.ui.Snackbar;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses inherit the lifecycle hooks below, so a friends fetch can start on any resume, and
 * they call startFacebookLogin or shareLink to begin the other flows.
 */
public class FacebookActivity extends AppCompatActivity {

    /**
     * Static and volatile, so it is shared by every instance on every thread. It is set when a
     * fetch starts and cleared when the fetch is throttled, after the last page or on an error
     * response, which stops overlapping paged fetches started from onResume and from login.
     */
    private static volatile boolean friendsSyncInProgress;
    /**
     * Armed by startFacebookLogin and consumed by getAndSet(false) in onSuccess, so the token
     * upload and the completion event happen once per login this activity started.
     */
    private AtomicBoolean connectStarted = new AtomicBoolean(false);
    /**
     * Built lazily on the first fetch and reused afterwards; it asks only for the id field, 100
     * friends per page.
     */
    private Bundle friendsRequestParams = null;
    /**
     * Set to true after startFacebookLogin. The share prompt appears only if a page with friends
     * arrives while this is still true.
     */
    protected boolean awaitingFriendsResult = false;

    /**
     * Stays at -1 until startFacebookLogin runs; the completion event is logged only when this is
     * 0 or more.
     */
    private int loginSource = -1;

    /**
     * The login callback and the share dialog callback both register on this manager, and it only
     * learns of results through onActivityResult.
     */
    private CallbackManager callbackManager;

    private FacebookCallback<LoginResult> loginCallback;
    // receives the pages of the user's Facebook friends
    GraphRequest.GraphJSONArrayCallback friendsListCallback;


    /**
     * Only checks the cached token for presence and expiry; it does not refresh it.
     */
    public static boolean isFacebookLoggedIn() {

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return (accessToken != null) && (!accessToken.isExpired());

    }

    /**
     * callbackManager and both callbacks are null until this runs, so startFacebookLogin,
     * shareLink and onActivityResult depend on onCreate calling it first.
     */
    private void initCallbacks() {

        callbackManager = CallbackManager.Factory.create();

        loginCallback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken accessToken = loginResult.getAccessToken();
                if (accessToken != null && !accessToken.isExpired()) {
                    Utils.log("FacebookActivity", "Facebook Logged in...", 2);
                    // getAndSet clears the flag while reading it, so a repeated success for the
                    // same login cannot upload the token twice.
                    if (connectStarted.getAndSet(false) && loginSource >= 0) {

                        ArrayMap<String, Object> logInfo = new ArrayMap<>(1);
                        logInfo.put("source", loginSource);
                        GlideLogger.getInstance().logClientEventType(GlideLoggerConsts.client_events
                                .CLIENT_EVENTS_117000_REGISTRATION_SOCIAL_CONNECT_COMPLETE, 0, logInfo);
                        sendTokenToServer(accessToken.getToken());
                    }
                    // Runs on every successful login, including ones this activity did not start;
                    // fetchFacebookFriends applies its own gates.
                    fetchFacebookFriends(accessToken);
                } else {
                    // Sends the bad token to this callback's own onError, which only logs it.
                    onError(new FacebookException("Token is null or expired"));
                }
            }

            @Override
            public void onCancel() {
                Utils.log("FacebookActivity", "onCancel: cancelled registration", 0);
            }

            @Override
            public void onError(FacebookException e) {
                String stackTrace = Log.getStackTraceString(e);
                Utils.log("FacebookActivity", "onError: error connecting to Facebook, filed with:\n" + stackTrace, 5);
            }
        };

        // Gets the first page straight from GraphRequest and later pages through the wrapper
        // below, which passes a null array. The array argument is therefore ignored and each page
        // is parsed again from the raw response.
        friendsListCallback =
                new GraphRequest.GraphJSONArrayCallback() {

                    @Override
                    public void onCompleted(JSONArray response, GraphResponse graphResponse) {

                        // Parsing and the database write run on the thread pool. onPostExecute
                        // then starts the next page request, if there is one.
                        new GlideAsyncTask<GraphResponse, Void, GraphRequest>() {

                            @Override
                            protected GraphRequest doInBackground(GraphResponse... params) {
                                GraphResponse graphResponse = params[0];
                                GraphRequest nextRequest = null;

                                if ((graphResponse != null) && (graphResponse.getError() == null)) {

                                    JSONArray friendsArray = null;
                                    try {
                                        // If parsing fails, the raw body is logged and
                                        // friendsArray stays null, so the size is 0 and no friends
                                        // are stored for this page.
                                        friendsArray = new JSONObject(graphResponse.getRawResponse()).getJSONArray("data");
                                    } catch (JSONException e) {
                                        Utils.log("FacebookActivity", "mFacebookGraphFriendsListCallback: " + graphResponse.getRawResponse(), 5);
                                    }
                                    int friendsArraySize = friendsArray != null ? friendsArray.length() : 0;
                                    if (friendsArraySize > 0) {
                                        // The set drops repeated ids and keeps the order they were
                                        // first seen: ids "a", "b", "a" give a set of 2.
                                        LinkedHashSet<String> friends = new LinkedHashSet<>(friendsArraySize);
                                        for (int i = 0; i < friendsArraySize; i++) {
                                            JSONObject friend = friendsArray.optJSONObject(i);
                                            if (friend != null) {
                                                // optString defaults to null, so an entry with no id
                                                // is skipped by the isEmpty check, just like an
                                                // empty id.
                                                String facebookId = friend.optString("id", null);
                                                if (!TextUtils.isEmpty(facebookId)) {
                                                    friends.add(facebookId);
                                                }
                                            }
                                        }
                                        if (!friends.isEmpty()) {
                                            Utils.log("FacebookActivity", "mFacebookGraphFriendsListCallback: got " + friends.size() + " facebook friends.", 1);
                                            ContactsDatabaseHelper contactsDatabaseHelper = ContactsDatabaseHelper.getInstance();
                                            // store the friends' Facebook ids
                                            int numGroupsAdded = contactsDatabaseHelper.parseFacebookIds(friends);
                                            // This runs on a background thread;
                                            // showShareProfilePrompt posts its dialog to the UI
                                            // thread itself.
                                            if (awaitingFriendsResult) {
                                                showShareProfilePrompt(numGroupsAdded > 0);
                                            }
                                        }
                                    }
                                    // Cleared after every page, so only the first page processed
                                    // after a login can bring up the prompt.
                                    awaitingFriendsResult = false;
                                    // Returns null when the response has no next-page cursor,
                                    // which marks the last page.
                                    nextRequest = graphResponse.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                                    if (nextRequest != null) {
                                        // Each later page goes back into friendsListCallback with
                                        // a null array. That works because doInBackground reads
                                        // only the GraphResponse.
                                        nextRequest.setCallback(new GraphRequest.Callback() {
                                            @Override
                                            public void onCompleted(GraphResponse graphResponse) {
                                                friendsListCallback.onCompleted(null, graphResponse);
                                            }
                                        });
                                    } else { // last page reached: request a contact sync
                                        // After the last page, an expedited manual sync is
                                        // requested on the contacts authority, with extras marking
                                        // it as Facebook-sourced. Then the in-progress flag is
                                        // cleared so a later fetch can start, subject to the time
                                        // gate.
                                        Account account = SharedVariables.getAccount(GlideApplication.appContext);
                                        Bundle extras = new Bundle();
                                        extras.putBoolean("SYNC_EXTRAS_IS_FACEBOOK", true);
                                        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                                        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                                        extras.putString("SYNC_EXTRAS_GLIDE_SRC", "FacebookActivity onComplete FB Graph Request");
                                        ContentResolver.requestSync(account,
                                                ContactsContract.AUTHORITY, extras);
                                        friendsSyncInProgress = false;
                                    }
                                } else {
                                    // Error or null response: log it and clear both flags.
                                    // nextRequest stays null, so paging stops here.
                                    Utils.log("FacebookActivity", "mFacebookGraphFriendsListCallback: there was an error getting friends from facebook :" + (graphResponse != null ? graphResponse.getError() : null), 4);

                                    friendsSyncInProgress = false;

                                    Utils.log("FacebookActivity", "getFacebookFriends onCompleted got null response", 5);
                                    awaitingFriendsResult = false;
                                }

                                // A null result ends the page chain; otherwise the request is run
                                // from onPostExecute.
                                return nextRequest;
                            }

                            @Override
                            protected void onPostExecute(GraphRequest p) {
                                if (p != null) {
                                    // Runs the single next-page request as a one-item batch; its
                                    // callback feeds the result back into friendsListCallback.
                                    GraphRequest.executeBatchAsync(p);
                                }
                            }
                        }.executeOnExecutor(GlideAsyncTask.THREAD_POOL_EXECUTOR, graphResponse);
                    }
                };
    }

    /**
     * Sends the token as the JSON body {"facebookToken": token}. Success and failure are only
     * logged, and nothing is retried.
     */
    private void sendTokenToServer(String facebookToken) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("facebookToken", facebookToken);
        JSONObject jsonBody = new JSONObject(params);

        GlideVolleyServer.getInstance().sendFacebookToken(jsonBody, new GlideListener() {

            @Override
            public void onSuccess(JSONObject response) {
                Utils.log("FacebookActivity", "sendFacebookTokenToServer() succeed", 2);
            }
        }, new GlideErrorListener() {
            @Override
            public void onError(VolleyError v) {
                Utils.log("FacebookActivity", "sendFacebookTokenToServer() failed " + NetworkUtils.describeVolleyError(v), 5);
            }
        });
    }

    /**
     * Reads the stored pin first. If it is empty and the app user's identifier type is 3, it uses
     * the identifier and saves it as the pin. Any exception is logged and shown as a snackbar for
     * 3500 ms.
     */
    private void shareUserPin() {
        try {
            String pin = SharedPrefsManager.getInstance().getMyPin();
            if (TextUtils.isEmpty(pin)) {
                GlideUser user = GlideApplication.getAppUser();
                if (TextUtils.isEmpty(pin) && (user.getIdentifierType() == 3)) {
                    pin = user.getIdentifier();
                    SharedPrefsManager.getInstance().setMyPin(pin);
                }
            }
            if (TextUtils.isEmpty(pin)) {
                Utils.log("FacebookActivity", "can't find app user pin ", 5);
                return;
            }
            // The link is the string resource followed directly by the pin, with no separator
            // added here.
            String testShareUrl = getString(R.string.fb_share_link_address);
            shareLink(testShareUrl + pin);
        } catch (Exception e) {
            Utils.log("FacebookActivity", Log.getStackTraceString(e), 5);
            Snackbar.make(this, R.string.canttGetProfileLink, 3500L).show();
        }
    }

    /**
     * add selects the caption. The dialog is shown only if the activity is not finishing and the
     * named package is installed; otherwise nothing happens.
     */
    private void showShareProfilePrompt(final boolean add) {
        awaitingFriendsResult = false;

        if (!isFinishing()) {
            boolean facebookInstalled = false;
            try {
                // getApplicationInfo throws NameNotFoundException when the package is absent. The
                // empty catch leaves facebookInstalled false.
                getPackageManager().getApplicationInfo("com.facebook.katana", 0);
                facebookInstalled = true;
            } catch (PackageManager.NameNotFoundException e) {
            }
            if (facebookInstalled) {

                // This method is called from the page-parsing background thread, so building and
                // showing the dialog must be posted to the UI thread.
                runOnUiThread(new Runnable() {


                    @Override
                    public void run() {
                        final ArrayMap<String, Object> logInfo = new ArrayMap<String, Object>();
                        // loginSource 2 logs source 2, 3 logs source 1, and any other value logs
                        // no source.
                        if (loginSource == 2) {
                            logInfo.put("source", 2);
                        } else if (loginSource == 3) {
                            logInfo.put("source", 1);
                        }
                        logInfo.put("value", "popup: share-profile-after-FB-login");

                        final Dialog dialog = new Dialog(FacebookActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.glide_dialog);
                        final View divider = dialog.findViewById(R.id.divider);
                        final ImageView image = (ImageView) dialog.findViewById(R.id.image);
                        final TextView caption = (TextView) dialog.findViewById(R.id.caption);
                        final TextView noLabel = (TextView) dialog.findViewById(R.id.no_button);
                        final TextView yesLabel = (TextView) dialog.findViewById(R.id.yes_button);
                        final TextView midLabel = (TextView) dialog.findViewById(R.id.mid_button);
                        midLabel.setText(R.string.remind_me_later);
                        yesLabel.setText(R.string.shareMy);
                        image.setImageResource(R.drawable.ic_glide_tut);
                        if (add) {
                            caption.setText(R.string.glide_facebook_share_dialog_body_add);
                        } else {
                            caption.setText(R.string.glide_facebook_share_dialog_body_invite);
                        }
                        noLabel.setText(R.string.no);
                        // "No" cancels the dialog, so the cancel listener logs popup action 1.
                        noLabel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.cancel();
                            }
                        });
                        // "Yes" logs popup action 0 and dismisses. Dismiss does not fire the
                        // cancel listener, so action 1 is not logged as well.
                        yesLabel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                shareUserPin();
                                GlideLogger.getInstance().logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_105500_GENERAL_POPUP_ACTION, 0, logInfo);
                                dialog.dismiss();

                            }
                        });
                        // "Remind me later" also cancels, so it logs the same action 1 as "No" and
                        // as a tap outside.
                        midLabel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.cancel();
                            }
                        });
                        // The same color is used for the divider and the window background; onShow
                        // applies it to the divider again once the dialog is displayed.
                        final int hint_color = getResources().getColor(R.color.darkmode_container_background);
                        divider.setBackgroundColor(hint_color);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(hint_color));
                        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                        // A tap outside cancels the dialog and reaches the cancel listener.
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                                divider.setBackgroundColor(hint_color);
                            }
                        });
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                GlideLogger.getInstance().logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_105500_GENERAL_POPUP_ACTION, 1, logInfo);
                            }
                        });

                        dialog.show();
                    }
                });
            }
        }
    }


    protected void fetchFacebookFriends(AccessToken accessToken) {

        // The flag is checked and set before the time gate, so a second caller returns here while
        // the first is still paging.
        if (friendsSyncInProgress) {
            Utils.log("FacebookActivity", "LandingPageActivity.getFacebookFriends() is already in progress.", 1);

            return;
        }
        friendsSyncInProgress = true; // as soon as possible

        // Throttle
        long dateLastFriendsGet = SharedPrefsManager.getInstance().getFacebookDateLastFriendsGet();

        // 259200000 ms is 72 hours. If the last fetch was at time t, a call at t+71h is ignored
        // and the flag is cleared; a call at t+73h proceeds.
        if ((System.currentTimeMillis() - dateLastFriendsGet) < 259200000L) {
            Utils.log("FacebookActivity", "LandingPageActivity.getFacebookFriends() ignored, last request made in " + new Date(dateLastFriendsGet).toString(), 1);

            friendsSyncInProgress = false;
            return;
        }
        // The timestamp is saved before the request is sent, so a fetch that later fails still
        // starts a new 72-hour window.
        SharedPrefsManager.getInstance().setFacebookDateLastFriendsGet(System.currentTimeMillis());

        if (friendsRequestParams == null) {
            friendsRequestParams = new Bundle();
            friendsRequestParams.putString("fields", "id");
            friendsRequestParams.putString("limit", "100");
        }

        final GraphRequest request = GraphRequest.newMyFriendsRequest(
                accessToken,
                friendsListCallback);
        // Replaces the request's parameters with the shared id/limit bundle.
        request.setParameters(friendsRequestParams);
        // The request is started from the UI thread even when the fetch was reached from a
        // callback thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                request.executeAsync();
            }
        });
    }

    public void startFacebookLogin(int source) {

        // When offline, it shows a snackbar and returns before any state changes, so
        // connectStarted stays as it was.
        if (Utils.isOffline()) {
            Utils.showSnackbar();
            return;
        }

        // The source and flag are set before the login starts, so loginCallback sees them when the
        // result arrives.
        loginSource = source;
        connectStarted.set(true);

        final ArrayMap<String, Object> logInfo = new ArrayMap<String, Object>(1);
        logInfo.put("source", loginSource);
        GlideLogger.getInstance().logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_116000_REGISTRATION_SOCIAL_CONNECT_START, 0, logInfo);

        // loginCallback is registered on each call, before the login is launched with the
        // permissions defined in EditProfileActivity.
        LoginManager.getInstance().registerCallback(callbackManager, loginCallback);
        LoginManager.getInstance().logInWithReadPermissions(this, EditProfileActivity.FACEBOOK_PERMISSIONS);
        // Armed after the login launch so the friends fetch that follows a successful login can
        // bring up the share prompt.
        awaitingFriendsResult = true;

    }

    /**
     * The share result arrives through callbackManager, so it depends on onActivityResult. Only
     * success logs the share-pin event; cancel and error do nothing.
     */
    public void shareLink(@NonNull String url) {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url))
                .build();

        ShareDialog dialog = new ShareDialog(this);
        dialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {


                logShareSuccess();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {

            }

            private void logShareSuccess() {
                final ArrayMap<String, Object> logInfoMap = new ArrayMap<String, Object>(1);
                logInfoMap.put("shareApp", "Facebook");
                GlideLogger.getInstance().logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_168000_SHARE_PIN, 1, logInfoMap);
            }
        });
        ShareDialog.show(this, content);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding here is the only way login and share results reach their callbacks;
        // callbackManager is non-null because onCreate ran initCallbacks.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before anything that uses callbackManager or the callbacks.
        initCallbacks();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume with a valid token tries a fetch; the in-progress flag and the 72-hour gate
        // usually turn it into a no-op.
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (current != null && !current.isExpired()) {
            fetchFacebookFriends(current);
        }
    }
}
