/*
 * Entry activity for friend-add links, in-app add requests, app-index links and "chatWith" deep
 * links. onResume first sends users without an account or auth token to login. It then picks the
 * mode field from the intent's extras, action and data host, and dispatches on it. Friend adds
 * (modes 1–3) send a server request, show a progress dialog, and finish through
 * finishWithDelayedSnackbar after at least about three seconds. Chat links (mode 5) look the user
 * up by pin or glideID, report failures through DeepLinksManager, and open BroadcastActivity for
 * result code 123, whose return finishes via DeepLinksManager. Mode 6 hands the URI to
 * AppIndexInterceptor and finishes.
 */
package com.ixbeto.glideapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.ArrayMap;

import com.android.volley.VolleyError;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideErrorListener;
import com.ixbeto.glideapp.Utils.GlideListener;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.SharedVariables;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;
import com.ixbeto.glideapp.managers.AppIndexInterceptor;
import com.ixbeto.glideapp.managers.DeepLinksManager;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.ui.Snackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntentListenerActivity extends AppCompatActivity {

    /**
     * Set in onResume and read later by performFriendAdd and by the delayed finish runnable.
     * Unset, it stays 0 and falls to the default branch.
     */
    private int mode;
    /**
     * Created lazily by updateProgressDialog on its first non-empty message and reused after that.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Static; set in performFriendAdd just before the request is sent. Each callback subtracts it
     * to find how long the request took.
     */
    static long requestStartTime;

    /**
     * Chat-link lookup by glideID. Results are saved through Diablo1DatabaseHelper, and the stored
     * copy is read back and opened. Failures set a negative result on DeepLinksManager and close
     * the activity through it: -6 for no users, -4 for a network error, -5 for an empty id.
     */
    private void requestUserByGlideId(final String glideId) {

        if (!TextUtils.isEmpty(glideId)) {
            GlideListener requestListener = new GlideListener() {
                @Override
                public void onSuccess(final JSONObject jsonObject) {
                    JSONArray response = jsonObject.optJSONArray("response");
                    // Saved with the response's server timestamp before reading back, so
                    // getUserByGlideId below finds the fresh copy.
                    List<GlideUser> users = Diablo1DatabaseHelper.getInstance().saveUsersFromResponse(getResponseInfo().getTimestamp(), response);
                    if (!users.isEmpty()) {
                        GlideUser user = Diablo1DatabaseHelper.getInstance().getUserByGlideId(glideId);
                        user.setPicUrl(GlideUser.buildAvatarUrl(glideId));
                        user.updateIdentifierType(15);
                        user.updateStatus();
                        openBroadcastWithUser(user);
                    } else {
                        DeepLinksManager.getInstance().setResult(-6, glideId);
                        DeepLinksManager.getInstance().finishIntentActivity();
                    }
                }
            };

            GlideErrorListener errorListener = new GlideErrorListener() {
                @Override
                public void onError(final VolleyError volleyError) {
                    DeepLinksManager.getInstance().setResult(-4, volleyError.getMessage());
                    DeepLinksManager.getInstance().finishIntentActivity();
                }
            };

            GlideVolleyServer.getInstance().requestUsersByGlideId(glideId, requestListener, errorListener);

        } else {
            DeepLinksManager.getInstance().setResult(-5, "glideID"
            );
            DeepLinksManager.getInstance().finishIntentActivity();
        }
    }

    /**
     * Chat-link lookup by pin. It sends {"identifiers":[pin]} through the friend-add endpoint and
     * opens a broadcast with the first entry that parses into a user. If building the JSON fails,
     * it only logs and sends nothing.
     */
    private void requestUserByPin(final String pin) {

        JSONObject object;
        try {
            object = new JSONObject().put("identifiers", new JSONArray().put(pin));
        } catch (JSONException e) {
            Utils.log("IntentListenerActivity", "JSON exception " + e.getMessage(), Log.DEBUG);
            return;
        }

        GlideListener requestListener = new GlideListener() {
            @Override
            public void onSuccess(final JSONObject jsonObject) {
                // A null response returns without setting a result or finishing.
                if (jsonObject == null)
                    return;

                JSONArray response = jsonObject.optJSONArray("response");
                if (response != null && response.length() > 0) {
                    int mLength = response.length();
                    // Stops at the first parseable user. If no entry parses, nothing further
                    // happens.
                    for (int i = 0; i < mLength; i++) {
                        JSONObject userJsonObject = response.optJSONObject(i);
                        GlideUser user = Diablo1DatabaseHelper.getInstance().parseUser(userJsonObject);
                        if (user != null) {
                            openBroadcastWithUser(user);
                            break;
                        }
                    }
                } else {
                    DeepLinksManager.getInstance().setResult(-6, pin);
                    DeepLinksManager.getInstance().finishIntentActivity();
                }
            }
        };

        GlideErrorListener errorListener = new GlideErrorListener() {
            @Override
            public void onError(final VolleyError volleyError) {
                DeepLinksManager.getInstance().setResult(-4, volleyError.getMessage());
                DeepLinksManager.getInstance().finishIntentActivity();
            }
        };

        GlideVolleyServer.getInstance().requestFriendAdd(object, requestListener, errorListener);
    }

    /**
     * Marks the user with identifier type 15, refreshes the avatar URL and status, and saves the
     * user. It then opens BroadcastActivity in mode 78 with this one glideId as the selected
     * friend.
     */
    private void openBroadcastWithUser(GlideUser user) {
        user.setPicUrl(GlideUser.buildAvatarUrl(user.getGlideId()));
        user.updateIdentifierType(15);
        user.updateStatus();
        Diablo1DatabaseHelper.getInstance().saveUser(user, false);

        Intent intent = new Intent(getBaseContext(), BroadcastActivity.class);
        intent.putExtra("activity_mode", 78);
        intent.putExtra("INTENT_SOURCE", 15);
        ArrayList<String> selectedFriends = new ArrayList<String>(1);
        selectedFriends.add(user.getGlideId());
        intent.putExtra("selected_friends_array", selectedFriends);

        // Request code 123 is matched in onActivityResult, which finishes through DeepLinksManager
        // when the broadcast screen returns.
        startActivityForResult(intent, 123);

    }

    private void goToLandingPage() {
        Utils.log("IntentListenerActivity", "goToNextActivity(), intent to LandingPageActivity", Log.VERBOSE);

        Intent mainIntent = new Intent(IntentListenerActivity.this, LandingPageActivity.class);
        // CLEAR_TOP reuses an existing LandingPageActivity in the task and drops the activities
        // above it. This activity then finishes itself.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);

        finish();
    }

    /**
     * Holds the screen so the whole flow lasts about three seconds from the request start, then
     * closes and shows one snackbar. The snackbar is picked in this order: request error; glideId
     * "_" meaning the id is the user's own; full name present for a success message; otherwise the
     * generic add-friend error.
     */
    private void finishWithDelayedSnackbar(long requestDurationMillis, final String oFirstName, final String oLastName, final String glideId, final boolean mError) {

        // Example: a request that took 1200 ms waits 1800 ms. One that took 5000 ms gives -2000,
        // which is clamped to 1 ms.
        final long delay = Math.max(3000L - requestDurationMillis, 1L);

        GlideApplication.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Modes 2 and 4 came from outside the app, so they go to the landing page
                if (mode == 2 || mode == 4) {
                    goToLandingPage();
                } else {
                    finish();
                }

                if (mError) {
                    Snackbar.make(GlideApplication.getCurrentActivity(), R.string.update_contact_failure, 3500L).show();
                } else if (!TextUtils.isEmpty(glideId) && glideId.equalsIgnoreCase("_")) {
                    Snackbar.make(GlideApplication.getCurrentActivity(), R.string.cannot_been_yourself, 3500L).show();
                } else if (!(TextUtils.isEmpty(oFirstName) || TextUtils.isEmpty(oLastName) || TextUtils.isEmpty(glideId))) {
                    final String friendName = (oFirstName + " " + oLastName);
                    // The success string resource is appended directly after the name, with no
                    // separator added here.
                    Snackbar.makeWithText(GlideApplication.getCurrentActivity(), friendName + getString(R.string.add_friend_success), 3500L).show();
                } else {
                    Snackbar.make(GlideApplication.getCurrentActivity(), R.string.add_friend_error, 3500L).show();
                }
            }
        }, delay);
    }

    /**
     * Validates the id, builds the request body for the current mode, shows the progress dialog
     * with a display name and sends the friend-add request. Both listeners end in
     * finishWithDelayedSnackbar.
     */
    private void performFriendAdd(final String idFromIntent, String oFirstName) {

        final String newString = String.valueOf(idFromIntent);
        String applicationUserPin = SharedPrefsManager.getInstance().getMyPin();
        // An empty id, or one exactly equal to the user's own pin, finishes silently with no
        // snackbar.
        if (TextUtils.isEmpty(idFromIntent) || idFromIntent.equals(applicationUserPin)) {

            Log.e("IntentListenerActivity", "applicationUserPin is null, id is null, exiting");
            finish();
            return;
        }

        // Spaces are removed and case is ignored, so "ab 12" matches a stored pin or glideId
        // "AB12". This shows the cannot-add-yourself snackbar.
        if (applicationUserPin.equalsIgnoreCase(idFromIntent.replace(" ", "")) || SharedPrefsManager.getInstance().getMyGlideId().equalsIgnoreCase(idFromIntent.replace(" ", ""))) {
            Snackbar.make(GlideApplication.getCurrentActivity(), R.string.cannot_been_yourself, 3500L).show();
            goToLandingPage();
            return;
        }

        GlideListener requestListener = new GlideListener() {
            @Override
            public void onSuccess(final JSONObject jsonObject) {
                Utils.log("IntentListenerActivity", "GlideListener.onResponse() performRequestFriendAdd()", Log.VERBOSE);

                final boolean D = GlideVolleyServer.debugMode;
                GlideUser user = null;
                final String userOng = GlideApplication.getMyGlideId();
                boolean idIsMine = false;
                JSONArray response = jsonObject.optJSONArray("response");
                // After the loop, user holds the last parsed entry, which may be null. idIsMine is
                // true if any entry carries the user's own glideId.
                if (response != null && response.length() > 0) {
                    int mLength = response.length();
                    for (int i = 0; i < mLength; i++) {
                        JSONObject userJsonObject = response.optJSONObject(i);
                        user = Diablo1DatabaseHelper.getInstance().parseUser(userJsonObject);
                        if (user != null && user.getGlideId().equals(userOng)) {
                            idIsMine = true;
                        }
                    }
                    if (!idIsMine && user != null && !TextUtils.isEmpty(user.getNameFirst()) && !TextUtils.isEmpty(user.getNameLast())) {
                        finishWithDelayedSnackbar(System.currentTimeMillis() - requestStartTime, user.getDisplayFirstName(getApplicationContext()), user.getDisplayLastName(), user.getGlideId(), false);
                    } else if (idIsMine) {
                        // "_" is the marker finishWithDelayedSnackbar checks for the add-yourself
                        // message.
                        finishWithDelayedSnackbar(System.currentTimeMillis() - requestStartTime, null, null, "_", false);
                    } else {
                        finishWithDelayedSnackbar(System.currentTimeMillis() - requestStartTime, null, null, null, false);
                    }
                } else {
                    finishWithDelayedSnackbar(System.currentTimeMillis() - requestStartTime, null, null, null, false);
                }
            }
        };

        GlideErrorListener errorListener = new GlideErrorListener() {
            @Override
            public void onError(final VolleyError volleyError) {
                Utils.log("IntentListenerActivity", "GlideListener.onErrorResponse() performRequestFriendAdd()" + volleyError.getMessage(), Log.INFO);
                finishWithDelayedSnackbar(System.currentTimeMillis() - requestStartTime, null, null, null, true);
            }
        };

        // Set before the body is built, so the JSON work and dialog setup count toward the
        // three-second window.
        requestStartTime = System.currentTimeMillis();
        // Defaults to the raw id. Mode 3 replaces it with the given first name, or the stored full
        // name when that is empty.
        String displayName = newString;
        try {
            JSONObject object = null;
            // Modes 1 and 2 send the id as a generic identifier. Mode 3 sends it as a glideId,
            // with the locally stored identifier type as attribution.
            if (mode == 1 || mode == 2) {
                object = new JSONObject().put("identifiers", new JSONArray().put(idFromIntent));
            } else if (mode == 3) {
                object = new JSONObject().put("glideIds", new JSONArray().put(idFromIntent));
                GlideUser user = Diablo1DatabaseHelper.getInstance().getUserByGlideId(idFromIntent);
                object.put("attribution", user.getIdentifierType());
                if (TextUtils.isEmpty(oFirstName)) {
                    displayName = user.getFullName(GlideApplication.appContext);
                } else {
                    displayName = oFirstName;
                }
            } else {
                Utils.log("IntentListenerActivity", "performRequestFriendAdd() GOT A MODE THAT WE DONT SUPPORT: " + mode, Log.INFO);
            }
            Utils.log("IntentListenerActivity", object.toString(), 0);
            updateProgressDialog(displayName);
            GlideVolleyServer.getInstance().requestFriendAdd(object, requestListener, errorListener);
        } catch (JSONException e) {
            // A JSON failure is wrapped in a VolleyError and handed to the same error listener as
            // network failures.
            errorListener.handleError(new VolleyError(e));
        }
    }

    /**
     * An empty message dismisses the dialog. The first non-empty message creates and shows a
     * non-cancelable indeterminate dialog. Later calls only re-show the existing dialog and keep
     * its first message. The isFinishing checks avoid showing or dismissing while the activity is
     * closing.
     */
    private void updateProgressDialog(final String message) {
        if (TextUtils.isEmpty(message)) {
            if (progressDialog != null && progressDialog.isShowing() && !isFinishing())
                progressDialog.dismiss();
        } else if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(message);
            progressDialog.setTitle(R.string.fetching);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgressPercentFormat(null);
            progressDialog.setProgressNumberFormat(null);
            progressDialog.setIndeterminate(true);
            // On Lollipop and earlier the dialog window background is made transparent.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            progressDialog.show();
        } else {
            if (progressDialog.isShowing() && !isFinishing()) {
                progressDialog.dismiss();
            }
            if (!isFinishing())
                progressDialog.show();
        }
    }

    /**
     * Only code 123, from openBroadcastWithUser, is handled. Its return closes the flow through
     * DeepLinksManager whatever the result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 123:
                DeepLinksManager.getInstance().finishIntentActivity();
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Without an account or auth token, the user goes to login. This activity finishes before
        // any mode is chosen.
        if (SharedVariables.getAccount(getApplicationContext()) == null || TextUtils.isEmpty(SharedVariables.getAuthToken(getApplicationContext()))) {
            Utils.log("IntentListenerActivity", "goToNextActivity(), intent to GlideLoginActivity", Log.VERBOSE);
            startActivity(new Intent(this, GlideLoginActivity.class));
            finish();
            return;
        }

        Intent intent = getIntent();
        if (intent == null) {
            Utils.log("IntentListenerActivity", "got null intent :/", Log.DEBUG);
            return;
        }
        Bundle extras = intent.getExtras();

        final String intentAction = intent.getAction();
        Utils.log("IntentListenerActivity", "action: " + (TextUtils.isEmpty(intentAction) ? "_ _" : intentAction), 0);
        // The "chatWith" action selects mode 5 before the extras are read. An ACTION_ADD_MODE
        // extra or a known host below can still override it.
        if (intentAction != null && intentAction.equals("chatWith")) {
            mode = 5;
        }

        String intentIdExtra = "";
        String oFirstName = null;

        if (extras != null) {
            for (String key : extras.keySet()) {
                Utils.log("IntentListenerActivity", key + " = \"" + extras.get(key) + "\"", 0);
                if (key.contentEquals("ACTION_ADD_IN_APP_EXTRA")) {
                    // The cast assumes this extra is a String.
                    intentIdExtra = (String) extras.get(key);
                } else if (key.contentEquals("ACTION_ADD_MODE")) {
                    // A missing or non-int value gives -1, which reaches the default branch.
                    mode = extras.getInt("ACTION_ADD_MODE", -1);
                }
            }
            oFirstName = extras.getString("USER_NAME_EXTRA");
        }

        // Holds [host, first path segment]. Both are "" when there is no data URI, so the host
        // comparisons below never match.
        String[] intentData = new String[2];

        if (intent.getData() == null) {
            Utils.log("IntentListenerActivity", "got  intent.getData()==null :/", 0);
            intentData[0] = "";
            intentData[1] = "";

        } else {
            String intentHost = intent.getData().getHost();
            // Trimmed and lowercased with Locale.ENGLISH, so "Chat.App.Example " matches
            // "chat.app.example".
            intentHost = !TextUtils.isEmpty(intentHost) ? intentHost.trim().toLowerCase(Locale.ENGLISH) : "";

            List<String> intentPathSegments = intent.getData().getPathSegments();
            String intentPathSegment;
            if (intentPathSegments != null) {
                intentPathSegment = "";
                int i = 0;
                // Keeps only the first non-empty segment. For a path "/abc/def" the value is
                // "abc", which mode 2 uses as the friend id.
                for (String pathSegment : intentPathSegments) {
                    Utils.log("IntentListenerActivity", (i++) + ": " + pathSegment, 0);
                    if (!TextUtils.isEmpty(pathSegment)) {
                        intentPathSegment = pathSegment;
                        break;
                    }
                }
            } else {
                Utils.log("IntentListenerActivity", "got null segments :/", 0);
                intentPathSegment = "";
            }

            Utils.log("IntentListenerActivity", "intentHost: " + intentHost, 0);
            Utils.log("IntentListenerActivity", "intentData: " + intentPathSegment, 0);

            intentData[0] = intentHost;
            intentData[1] = intentPathSegment;
        }

        // A recognised host overrides any mode taken from the action or extras, because it is
        // assigned last.
        if (intentData[0].equals("chat.app.example")) {
            mode = 2;
        } else if (intentData[0].equals("shake.app.example")) {
            mode = 4;
        } else if (intentData[0].equals("index.app.example")) {
            mode = 6;
        }

        switch (mode) {
            case 1: {
                ArrayMap<String, Object> customValues = new ArrayMap<String, Object>(1);
                customValues.put("value", intentIdExtra);
                GlideLogger.getInstance().logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_161000_ADD_FRIEND, -1, customValues);

                performFriendAdd(intentIdExtra, oFirstName);
                break;
            }
            case 2: {
                // Marks the pending logger session as started from a link (reason 3) before the
                // add-friend-from-link event is logged.
                GlideLogger.getInstance().setPendingSessionReason(3);
                ArrayMap<String, Object> customValues = new ArrayMap<String, Object>(1);
                customValues.put("value", intentData[1]);
                GlideLogger.getInstance().logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_162000_ADD_FRIEND_FROM_LINK, -1, customValues);

                performFriendAdd(intentData[1],  oFirstName);
                break;
            }
            case 3: {
                // In mode 3 the add-friend event is logged only for global-search entries, and
                // only after the request has been started.
                performFriendAdd(intentIdExtra, oFirstName);
                if (extras != null && extras.getBoolean("COMING_FROM_GLOBAL_SEARCH", false)) {
                    ArrayMap<String, Object> customValues = new ArrayMap<String, Object>(1);
                    customValues.put("value", intentIdExtra);
                    GlideLogger.getInstance().logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_161000_ADD_FRIEND, -1, customValues);
                }
                break;
            }
            case 5: {
                // Registers this activity so the DeepLinksManager setResult and
                // finishIntentActivity calls in this flow and its callbacks can close it.
                DeepLinksManager.getInstance().setIntentActivity(this);
                if (extras == null) {
                    DeepLinksManager.getInstance().setResult(-5, "no extras");
                    DeepLinksManager.getInstance().finishIntentActivity();
                } else if (extras.containsKey("pin")) {
                    final String pin = extras.getString("pin", "");
                    if (TextUtils.isEmpty(pin)) {
                        DeepLinksManager.getInstance().setResult(-5, extras.toString());
                        DeepLinksManager.getInstance().finishIntentActivity();
                    } else {
                        requestUserByPin(pin);
                    }
                } else if (extras.containsKey("glideID")) {
                    final String glideId = extras.getString("glideID", "");
                    if (TextUtils.isEmpty(glideId)) {
                        DeepLinksManager.getInstance().setResult(-5, extras.toString());
                        DeepLinksManager.getInstance().finishIntentActivity();
                    } else {
                        requestUserByGlideId(glideId);
                    }
                } else {
                    DeepLinksManager.getInstance().setResult(-5, "no glideID or PIN");
                    DeepLinksManager.getInstance().finishIntentActivity();
                }
                break;
            }
            case 6: {
                AppIndexInterceptor.intercept(intent.getData(), this);
                finish();
                break;
            }
            // Mode 4 (the shake host), 0 and -1 all land here and go to the landing page.
            default: {
                Utils.log("IntentListenerActivity", "onResume() GOT A MODE THAT WE DONT SUPPORT: " + mode, Log.INFO);
                goToLandingPage();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports this activity's visibility to GlideApplication and clears it again in onStop.
        GlideApplication.setActivityVisible(this, true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GlideApplication.setActivityVisible(this, false);
    }
}
