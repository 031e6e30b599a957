/*
 * Static post-login routines that pull user data from the server and store it locally. Contacts
 * and user syncs save their JSON responses in the background on the shared
 * GlideAsyncTask.SERIAL_EXECUTOR, so those saves run one after another. Contacts sync repeats
 * while the server reports hasMore. Favorites sync repeats while a batch changes the stored
 * favorites token. The remaining methods bundle these routines (run with or without contacts
 * access, start services, finish setup) or forward to them under other names.
 */
package com.ixbeto.glideapp.auth;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.AppInfo;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideAsyncTask;
import com.ixbeto.glideapp.Utils.GlideErrorListener;
import com.ixbeto.glideapp.Utils.GlideListener;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.SharedVariables;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.AppIndexService;
import com.ixbeto.glideapp.managers.PresenceManager;
import com.ixbeto.glideapp.managers.PremiumManager;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.protocol.Gsdo;
import com.ixbeto.protocol.GsdoFavoriteActionWrapper;
import com.ixbeto.protocol.GsdoSyncTokenWrapper;

import app.log.StringHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PostLogin {

    /**
     * Requests the server contact list. Each response is saved on the serial executor, where its
     * syncToken is stored and another request is issued when hasMore is true. On the final page,
     * the sync time is recorded and presence is refreshed. Errors are only logged, with no retry.
     */
    public static void syncContacts() {

        GlideListener<JSONObject> requestContactSyncListener = new GlideListener<JSONObject>() {

            @Override
            public void onGlideResponse(JSONObject response) {
                Utils.log("PostLogin", "GlideListener.onResponse() contactSync()", Log.VERBOSE);
                boolean hadCachedSession = GlideVolleyServer.hasCachedSession;

                new GlideAsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        return syncInBackground();
                    }

                    protected Void syncInBackground() {
                        long nanoTime = System.nanoTime();
                        Diablo1DatabaseHelper.getInstance().saveContactSync(response);
                        // optString stores an empty string when the response has no syncToken.
                        SharedPrefsManager.getInstance().setContactListSyncToken(response.optString("syncToken"));
                        // optBoolean treats a missing flag as false, so that page counts as the
                        // last.
                        if (response.optBoolean("hasMore")) {
                            Utils.log("PostLogin", "contactSync() got a hasMore... so we're going in for more", Log.VERBOSE);
                            syncContacts();
                        } else {
                            Utils.log("PostLogin", "contactSync() got hasNoMore...", Log.VERBOSE);

                            SharedPrefsManager.getInstance().setContactListDateLastSync(System.currentTimeMillis());

                            PresenceManager.getInstance().refresh();

                        }
                        Utils.logTiming(nanoTime, "PostLogin.requestContactSyncListener().SERIAL_EXECUTOR");
                        return null;
                    }
                }.executeOnExecutor(GlideAsyncTask.SERIAL_EXECUTOR, new Void[0]);
            }
        };

        GlideErrorListener requestContactSyncErrorListener = new GlideErrorListener() {
            @Override
            public void onGlideErrorResponse(VolleyError error) {
                StringHelper.logVolleyError(error, StringHelper.startBuilder("GlideListener.onErrorResponse() contactSync()"), "PostLogin", Log.INFO);
            }
        };

        GlideVolleyServer.getInstance().requestContacts(requestContactSyncListener, requestContactSyncErrorListener);
    }

    /**
     * Applies one favorites batch. Type 23 entries are favorite actions keyed by contact or
     * channel. Type 112 carries the next sync token, type 22 is ignored, and any other type is
     * logged and reported. The map is new for each response, so the override rule below only
     * applies within one batch. Example: for key K, actions [2, 1] process only the 2, while [1,
     * 2] process both and leave 2 in the map.
     */
    public static class FavoritesSyncListener implements Response.Listener<List<Gsdo.GSDO>> {
        Map<String, GsdoFavoriteActionWrapper> favorites;

        @Override
        public void onResponse(List<Gsdo.GSDO> response) {
            favorites = new HashMap<>(response.size());
            for (Gsdo.GSDO gsdo : response) {
                switch (gsdo.getType()) {
                    case 23:
                        GsdoFavoriteActionWrapper wrapper = new GsdoFavoriteActionWrapper(gsdo);
                        String contactOrChannel = wrapper.getKey();
                        if (favorites.containsKey(contactOrChannel) && favorites.get(contactOrChannel).getActionType() == 2 && wrapper.getActionType() == 1) {
                            // a stored action of type 2 is not replaced by a later action of type 1
                            continue;
                        }
                        favorites.put(contactOrChannel, wrapper);
                        // each favorite action is applied as it arrives
                        wrapper.process();
                        break;
                    case 112:
                        GsdoSyncTokenWrapper tokenWrapper = new GsdoSyncTokenWrapper(gsdo);
                        SharedPrefsManager.getInstance().setFavoritesSyncToken(tokenWrapper.getToken());
                        break;
                    case 22:
                        // ignored
                        break;
                    default:
                        Utils.log("FavoritesSyncListener", StringHelper.startBuilder("onResponse: got an unexpected GSDO: {").append(gsdo.toString()).append("}").toString(), Log.DEBUG);
                        AppInfo.reportDevInfoWithLogs(GlideApplication.appContext, "unexpected GSDO", true, null, String.valueOf(gsdo.toByteArray()));
                        break;
                }
            }
            // Recorded after every batch, even one with no recognised entries.
            SharedPrefsManager.getInstance().setLastFavoritesSync(System.currentTimeMillis());
        }
    }

    /**
     * Sends the stored token and lets FavoritesSyncListener apply the batch, which may store a new
     * token from a type 112 entry. It then compares the stored token with the one it sent.
     * Example: sent "A", batch stores "B", so it requests again with "B"; the loop stops when a
     * batch leaves the token unchanged.
     */
    public static void syncFavorites(){
        String favoritesToken = SharedPrefsManager.getInstance().getFavoritesSyncToken();
        GlideVolleyServer.getInstance().requestFavorites(favoritesToken, new FavoritesSyncListener() {
            @Override
            public void onResponse(List<Gsdo.GSDO> response) {
                super.onResponse(response);
                String currentToken = SharedPrefsManager.getInstance().getFavoritesSyncToken();
                if(!favoritesToken.equals(currentToken)){
                    //need to get another batch
                    syncFavorites();
                }
            }
        }, new GlideErrorListener() {
            @Override
            public void onGlideErrorResponse(VolleyError error) {
                StringHelper.logVolleyError(error, StringHelper.startBuilder("onGlideErrorResponse: "), "PostLogin", Log.WARN);
            }
        });

    }

    /**
     * Requests an expedited, manual contacts sync for the user's account.
     *
     * @param context context used to look up the account
     * @param isNew   whether the sync is for a newly created user
     */
    public static void requestAccountSync(Context context, boolean isNew) {
       // SYNC_EXTRAS_IS_NEW_USER is only added when isNew is true. The source string marks why the
       // sync was requested, and the request goes to the contacts authority for this account.
       Account account = SharedVariables.getAccount(context);
        Bundle extras = new Bundle();
        if (isNew) {
            extras.putBoolean("SYNC_EXTRAS_IS_NEW_USER", true);
        }
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putString("SYNC_EXTRAS_GLIDE_SRC", "PostLogin account created");
        ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
    }

    /**
     * With contacts access: the address book goes to the server through the account's contacts
     * sync, and the server's contact list is fetched.
     */
    public static void runWithContacts(Context context, boolean isNew) {
        // requestSync only schedules the account sync, so the server fetch below does not wait for
        // the upload to finish.
        requestAccountSync(context, isNew);
        syncContacts();
    }

    /**
     * Same as runWithContacts.
     */
    public static void uploadContacts(Context context, boolean isNew) {
        runWithContacts(context, isNew);
    }

    /**
     * Without contacts access only the server's contact list is fetched.
     */
    public static void runWithoutContacts() {
        syncContacts();
    }

    /**
     * Without contacts access, only the server list is fetched.
     */
    public static void onContactsPermissionDenied() {
        runWithoutContacts();
    }

    /**
     * After login the user's own data, favorites and premium state are fetched.
     */
    public static void startServices() {
        // Three independent requests, each finishing on its own callback; nothing orders them.
        syncUser();
        syncFavorites();
        PremiumManager.getInstance().fetchPremiumStatus();
    }

    public static void startPostLoginServices() {
        startServices();
    }

    /**
     * Login is done: the registration markers are cleared.
     */
    public static void finishSetup() {
        // Clears the registering flag and zeroes the number-validation timestamp.
        SharedPrefsManager.getInstance().setRegistering(false);
        SharedPrefsManager.getInstance().setValidateNumberTimestamp(0L);
    }

    public static void notifyLoginCompleted() {
        finishSetup();
    }

    /**
     * Fetches the user's own data. The response is saved on the same serial executor as the
     * contact pages, and app-index work is scheduled after the save. Errors are only logged.
     */
    public static void syncUser() {

        GlideListener<JSONObject> mRequestSystemSyncListener = new GlideListener<JSONObject>() {

            @Override
            public void onGlideResponse(JSONObject response) {
                Utils.log("PostLogin", "GlideListener.onResponse() userSync()", Log.VERBOSE);
                boolean hadCachedSession = GlideVolleyServer.hasCachedSession;

                new GlideAsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        return syncInBackground();
                    }

                    protected Void syncInBackground() {
                        long nanoTime = System.nanoTime();
                        Diablo1DatabaseHelper.getInstance().saveSystemSync(response);
                        AppIndexService.scheduleIndexWork(null);
                        Utils.logTiming(nanoTime, "PostLogin.mRequestSystemSyncListener().SERIAL_EXECUTOR");
                        return null;
                    }
                }.executeOnExecutor(GlideAsyncTask.SERIAL_EXECUTOR, new Void[0]);
            }
        };

        GlideErrorListener requestMeSyncErrorListener = new GlideErrorListener() {
            @Override
            public void onGlideErrorResponse(VolleyError error) {
                StringHelper.logVolleyError(error, StringHelper.startBuilder("GlideListener.onErrorResponse() userSync()"), "PostLogin", Log.INFO);
            }
        };

        GlideVolleyServer.getInstance().requestUser(mRequestSystemSyncListener, requestMeSyncErrorListener);
    }
}
