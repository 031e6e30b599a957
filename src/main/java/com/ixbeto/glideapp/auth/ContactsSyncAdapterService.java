/*
 * Runs the app's contacts sync as an Android sync adapter: the bound service gives the platform
 * the binder of one shared adapter, and each sync request enters through onPerformSync. That
 * method waits for the app databases to finish initialising, decides from the request extras and
 * stored timestamps whether to run, and queues numbered flows. startSync then drains the queue
 * through runFlow, which calls one network or address book step per flow. Each network step blocks
 * for up to 35 seconds on a server future and saves the reply through the database helper. On
 * failure a step zeroes stored timestamps, so the next request passes the time checks.
 */
package com.ixbeto.glideapp.auth;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.ContactsDatabaseHelper;
import com.ixbeto.glideapp.Utils.ContactsUtils;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideVolleyError;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.NetworkUtils;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.managers.MulticastService;
import com.ixbeto.glideapp.managers.PresenceManager;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.glideapp.model.ContactGrouped;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsSyncAdapterService extends Service {
    /**
     * lock guards creation of the single shared adapter in getSyncAdapter, and instance keeps that
     * adapter for the life of the process once it is built.
     */
    private static final Object lock = new Object();
    private static SyncAdapterImpl instance = null;

    /**
     * The platform calls onPerformSync on a background thread. Because this one object serves
     * every request, its fields carry the queue and guard flags from one request to the next.
     */
    private static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
        /**
         * Sent with phone batches only. performUserGet replaces it with the device country in
         * upper case, or with this default when no two-character value is found.
         */
        public String countryCode = "US";
        /**
         * True for the whole of runFlow, including its finally block. startSync reads it and
         * refuses to start a second run while one is draining the queue.
         */
        public boolean syncInProgress = false;
        /**
         * True from the moment a reload starts until its callback fires. While it is true,
         * reloadAddressbook returns at once without starting another load.
         */
        public boolean reloadingAddressbook = false;
        public Context context = null;
        /**
         * Ordered list of pending flow numbers with no duplicates. onPerformSync fills it and
         * runFlow polls it in insertion order, so entries added while a run's loop is still going
         * are drained by that same loop.
         */
        public ConcurrentLinkedQueue<Integer> flowQueue = new ConcurrentLinkedQueue<Integer>();
        /**
         * Copied from shared preferences on each onPerformSync. It is forced to zero for the first
         * request since process start, which lets that request pass every time check.
         */
        public long lastSyncTime = 0;
        public SyncAdapterImpl(Context context) {
            // The second argument is the platform's autoInitialize flag, passed as true to the
            // base class.
            super(context, true);
            this.context = context;
            reloadingAddressbook = false;

        }

        /**
         * Keeps each flow number in the queue at most once, so calling enqueueFlow(3) twice leaves
         * a single 3. The first call fixes its place in the run order.
         */
        public void enqueueFlow(int flow) {
            if (!flowQueue.contains(flow)) {
                flowQueue.add(flow);
            }
        }

        /**
         * Decides whether to run and which flows to queue, then runs them on this sync thread
         * before returning. Requests are matched in this order: new user, Facebook, contact change
         * upload, then the time-window checks that drop a request. Anything left over builds the
         * default queue.
         */
        @Override
        public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
            Utils.log("ContactsSyncService", "PerformSyncAttempt.....", Log.VERBOSE);

            // Logs every extra in the request, which shows which of the branches below will be
            // taken.
            for (String key: extras.keySet())
            {
                Utils.log("ContactsSyncService"+"syncExtrasBundle", key + " = \"" + extras.get(key) + "\"", 1);
            }

            // The three platform flags and the two app keys all default to false when absent from
            // the extras.
            boolean isExpedited = extras.getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, false);
            boolean isUpload = extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false);
            boolean isManual = extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false);
            boolean isFacebookSync = extras.getBoolean("SYNC_EXTRAS_IS_FACEBOOK",false);
            boolean isNewUserSync = extras.getBoolean("SYNC_EXTRAS_IS_NEW_USER",false);
            // Polls once a second until the app state marks all databases as initialised. tries
            // counts missed checks and the loop allows 0 through 100, so the wait is at most about
            // 101 seconds, after which the sync goes ahead anyway.
            int tries=0;
            while((GlideApplication.appState.get("didAllDbFinishInit")==null ||
                    GlideApplication.appState.get("didAllDbFinishInit").equals(false))&&
                    tries<=100){
                Utils.log("ContactsSyncService", "."+tries+"..waiting because GlideApplication.didAllDbFinishInit==false", 1);
                try{
                    // An interrupted sleep is only logged; the check after it still runs and the
                    // attempt still counts toward the limit.
                    Thread.sleep(1000);
                }catch (InterruptedException e){
                    Utils.log("ContactsSyncService","couldn't sleep :(",Log.WARN);
                }
                if(GlideApplication.appState.get("didAllDbFinishInit")!=null &&
                        GlideApplication.appState.get("didAllDbFinishInit").equals(true)){
                    break;
                }else{
                    tries++;
                }
            };
            GlideLogger.getInstance().scheduleAlive(false);

            // All the window checks below use this single timestamp, so they compare against the
            // same moment.
            final long ts = System.currentTimeMillis();
            // Stored time of the last flow run. runFlow writes it at the start and end of a run,
            // and the network steps write zero on failure.
            lastSyncTime = SharedPrefsManager.getInstance().getLastContactsSyncAdapterRun();

            //we will attempt to do a sync 1 time per hour just in case a sync service doesn't happen
            if(account!=null)
                ContentResolver.addPeriodicSync(account, ContactsContract.AUTHORITY, new Bundle(), 3600);

            // The app state key is absent only until the first request in this process sets it.
            // That first request therefore ignores the stored time and is never dropped by a
            // window check.
            if(GlideApplication.appState.get("didRunSyncOnBoot")==null){
                Utils.log("ContactsSyncService","didRunSyncOnBoot==null",Log.VERBOSE);
                GlideApplication.appState.put("didRunSyncOnBoot",true);
                //do a sync on boot...
                lastSyncTime=0;
            }

            //new user sync request
            if(isNewUserSync){
                // A new user gets the lookup, the full contact list and the blocklist regardless
                // of any time window. The return skips the default queue built further down.
                Utils.log("ContactsSyncService", "We got a new user sync.... here we go....", Log.VERBOSE);
                enqueueFlow(3); // user get
                enqueueFlow(7); // contact sync
                enqueueFlow(11); // user blocklist
                startSync(account, extras, authority, provider, syncResult);
                return;
            }

            // Facebook requests only redo the user lookup. Each branch below that matches returns,
            // so the later checks never see that request.
            if (isFacebookSync) {
                Utils.log("ContactsSyncService", "We got a facebook sync.... here we go....", Log.VERBOSE);
                enqueueFlow(3);
                startSync(account, extras, authority, provider, syncResult);
                return;

            } else if (isUpload && !isExpedited && !isManual) {
                 /*If from a contact change lets reload the addressbook into the local db and then call a sync.*/
                Utils.log("ContactsSyncService", "ContactsChangeSync: If from a contact change lets reload the addressbook into the local db and then call a sync.", Log.VERBOSE);
                // A plain upload, neither expedited nor manual, is never throttled. The reload is
                // queued before the lookup so it runs first.
                enqueueFlow(13); // reload address book
                enqueueFlow(3);
                startSync(account, extras, authority, provider, syncResult);
                return;

            } else if (!isUpload && !isExpedited && !isManual && ts - lastSyncTime <= (1000 * 60 * 60 * 24)) {
                 /*SystemSync: A sync was already run in the last 24hour, we won't run again*/
                Utils.log("ContactsSyncService", "SystemSync: A sync was already run in the last 24hour, we won't run again", Log.VERBOSE);
                // All windows compare ts minus lastSyncTime. For a request with none of the three
                // flags, a difference of 18,000,000 ms (5 hours) is under the 86,400,000 ms limit,
                // so it stops here.
                return;

            } else if (!isExpedited && !isManual && (ts - lastSyncTime <= (1000 * 17))) {
                /*Generic: A sync was already run in the last 17sec, we won't run again*/

                Utils.log("ContactsSyncService", "Generic: A sync was already run in the last 17sec, we won't run again", Log.VERBOSE);
                return;

            } else if (isExpedited && !isManual && !isUpload && ts - lastSyncTime <= (1000 * 60)) {
                /*Expedited: A sync was already run in the last 1min, we won't run again*/

                Utils.log("ContactsSyncService", "Expedited: A sync was already run in the last 1min, we won't run again", Log.VERBOSE);
                return;

            } else if (isManual && !isExpedited && !isUpload && ts - lastSyncTime <= (1000 * 60 * 60 * 9)) {
                /*Manual: A sync was already run in the last 9 hours, we won't run again*/

                Utils.log("ContactsSyncService", "Manual: A sync was already run in the last 9 hours, we won't run again", Log.VERBOSE);
                // Flag mixes that none of these branches test, such as manual together with
                // expedited, skip every window and carry on to the queue below.
                return;
            }

            // The default queue is built only when nothing is pending. Flows left over from an
            // earlier call are run as they are, with nothing added to them.
            if (flowQueue.isEmpty()) {
                /*Update our local address book db every sync request without running sync (with at least 6 hours between syncs)*/
                if (ts - SharedPrefsManager.getInstance().getLastAddressbookRead() >= 1000 * 60 * 60 * 6) {
                    Utils.log("ContactsSyncService", "Update our local address book db every sync request without running sync (with at least 6 hours between syncs)", Log.VERBOSE);
                    // Reload is queued when the last address book read is at least 21,600,000 ms
                    // old. It is added first, so it runs before the list sync and the lookup.
                    enqueueFlow(13);
                }
                // A failed list sync stores zero as the last list date, which makes the elapsed
                // time here as large as the current clock value.
                if ((System.currentTimeMillis() - SharedPrefsManager.getInstance().getContactListDateLastSync()) >= SystemInfo.getContactSyncInterval()) { //if it's been more than the configured time
                    enqueueFlow(7);
                }
                // The user lookup is queued on every default run, after any reload and list sync.
                enqueueFlow(3);
                // performUserBlocklist stores zero here on any failure, so a failed blocklist
                // fetch is queued again on the next default run.
                if (SharedPrefsManager.getInstance().getUserBlocklistLastSync() == 0) {/*only do when it has never been pull down.*/
                    enqueueFlow(11);
                }
            }
            // Reached by every request that was not dropped; the early branches make the same call
            // themselves before returning.
            startSync(account, extras, authority, provider, syncResult);
        }

        @Override
        public void onSyncCanceled() {
            Utils.log("ContactsSyncService", "onSyncCanceled() ", 0);
            // Only logs and then defers to the base class.
            super.onSyncCanceled();
        }

        /**
         * Drains the queue in order, one step per flow, under the adapter's monitor so two threads
         * cannot run the loop at once. Writing the run time at the start puts requests that arrive
         * during the run inside the time windows. An unexpected exception ends the loop and leaves
         * any remaining flows queued for a later run.
         */
        private synchronized void runFlow(Context context, Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) throws OperationCanceledException {
            try {
                syncInProgress = true;
                Integer currentFlow;
                Utils.log("ContactsSyncService", "followTheFlow() start: " + flowQueue.toString(), 0);
                SharedPrefsManager.getInstance().setLastContactsSyncAdapterRun(System.currentTimeMillis());
                while (!flowQueue.isEmpty()) {
                    Utils.log("ContactsSyncService", "followTheFlow() in the loop: " + flowQueue.toString(), 0);
                    // poll returns null if another thread emptied the queue after the isEmpty
                    // check, and the null test below then ends the loop.
                    currentFlow = flowQueue.poll();

                    //if there is nothing, break out
                    if (currentFlow == null) {
                        Utils.log("ContactsSyncService", "followTheFlow() is empty so we must be done... let's get outta here!", Log.VERBOSE);
                        break;
                    }

                    //now lets do the appropriate methods on following the flow
                    switch (currentFlow) {
                        // The case numbers match the values passed to enqueueFlow. The order of
                        // steps follows the queue, not this switch.
                        case 3:
                            Utils.log("ContactsSyncService", "followTheFlow() starting UserGet", 1);
                            performUserGet(context);
                            break;
                        case 7:
                            Utils.log("ContactsSyncService", "followTheFlow() starting ContactSync", 1);
                            performContactSync();
                            break;
                        case 11:
                            Utils.log("ContactsSyncService", "followTheFlow() starting UserBlocklist", 1);
                            // null starts the blocklist from its first page.
                            performUserBlocklist(null);
                            break;
                        case 13:
                            Utils.log("ContactsSyncService", "followTheFlow() starting ReloadingAddressbook", 1);
                            // false means the reload does not start another run when it finishes.
                            reloadAddressbook(false, account, extras, authority, provider, syncResult);
                            break;
                        default:
                            // An unknown number is logged and discarded, since poll has already
                            // removed it.
                            Utils.log("ContactsSyncService", "followTheFlow() got a flow that it doesn't know", Log.WARN);
                    }
                }
            } catch (Exception e) {
                Log.e("ContactsSyncService", "Exception while following the flow?!", e);
            } finally {
                // Zero here means a step failed during this run, and keeping zero lets the next
                // request bypass every window. Otherwise the run time moves to the end of the run.
                // For example, a contact sync timeout writes 0, this test fails, and a request
                // with no flags arriving right after still runs.
                if(SharedPrefsManager.getInstance().getLastContactsSyncAdapterRun()>1){
                    //failed requests reset the last run to 0; otherwise the last run is set to now
                    SharedPrefsManager.getInstance().setLastContactsSyncAdapterRun(System.currentTimeMillis());
                }
                syncInProgress = false;
                // Passes null to the database helper's active-sync setter after every run, whether
                // it finished or threw.
                Diablo1DatabaseHelper.getInstance().setActiveSync(null);
            }
        }

        /**
         * Fetches the contact list page by page until the server reports no more pages. A page
         * that arrives does not use up a try, because continue in a do-while jumps straight to the
         * loop test and skips the decrement; each failure does use one. Starting from 1, a first
         * failure leaves 0 and retries, and a second leaves -1 and stops. So two failures in total
         * end the sync, however many pages came in.
         */
        private void performContactSync() {
            Utils.log("ContactsSyncService", "performContactSync() ", 0);
            int numZeroTries = 1; // failed requests still allowed after the first one
            boolean foundTheEnd = false;
            do {
                NetworkUtils.GlideFutureResponse<JSONObject> contactListResult = NetworkUtils.GlideFutureResponse.create();
                GlideVolleyServer.getInstance().requestContactSync(contactListResult);
                try {
                    // Blocks this sync thread for up to 35 seconds waiting for the reply. A null
                    // reply is turned into an InterruptedException so it goes through the same
                    // failure handling.
                    JSONObject result = contactListResult.get(35000, TimeUnit.MILLISECONDS);
                    if (result==null){
                        Utils.log("ContactsSyncService", "performContactSync() got a null server response.. WTF?!?!?!", Log.INFO);
                        throw new InterruptedException("performContactSync() got a null server response.. WTF?!?!?!");
                    }
                    // Each page is saved before its sync token is stored.
                    Diablo1DatabaseHelper.getInstance().saveContactSync(result);

                    //check if we have any mcids to get more data for do the request now so the first mcid request is fast...
                    if (!TextUtils.isEmpty(SharedPrefsManager.getInstance().getMulticastPendingMcids())) {
                        //run multicast service service get more mcids if we have them
                        MulticastService.fetchPending(10);
                    }

                    Utils.log("ContactsSyncService", "a contact/sync finished... lets do MulticastService", 0);
                    SharedPrefsManager.getInstance().setContactListSyncToken(result.optString("syncToken"));
                    if (result.optBoolean("hasMore")) {
                        Utils.log("ContactsSyncService", "performContactSync() got a hasMore... so we're going in for more", Log.VERBOSE);
                        // do nothing with the loop here and do it over again!
                    } else {
                        Utils.log("ContactsSyncService", "performContactSync() got hasNoMore... so we're moving on with flow", Log.VERBOSE);
                        // Only the last page stamps the list date and refreshes presence, so a
                        // paging run that stops early leaves the date as it was unless a failure
                        // zeroes it.
                        SharedPrefsManager.getInstance().setContactListDateLastSync(System.currentTimeMillis());
                        PresenceManager.getInstance().refresh();
                        foundTheEnd = true;
                    }
                    continue;
                } catch (TimeoutException e) {
                    Utils.log("ContactsSyncService", "performContactSync() TimeoutException: " + Log.getStackTraceString(e), Log.WARN);
                    // Zeroing both times lets the next request pass the window checks and queue
                    // the list sync again.
                    SharedPrefsManager.getInstance().setLastContactsSyncAdapterRun(0L);
                    SharedPrefsManager.getInstance().setContactListDateLastSync(0L);
                } catch (InterruptedException e) {
                    Utils.log("ContactsSyncService", "performContactSync() InterruptedException: " + Log.getStackTraceString(e), Log.WARN);
                    SharedPrefsManager.getInstance().setLastContactsSyncAdapterRun(0L);
                    SharedPrefsManager.getInstance().setContactListDateLastSync(0L);
                } catch (ExecutionException e) {
                    Utils.log("ContactsSyncService", "performContactSync() ExecutionException: " + Log.getStackTraceString(e), Log.WARN);
                    SharedPrefsManager.getInstance().setLastContactsSyncAdapterRun(0L);
                    SharedPrefsManager.getInstance().setContactListDateLastSync(0L);

                    // A server error flagged as invalid parameters or an invalid sync token also
                    // clears the stored token.
                    if (e.getCause() instanceof GlideVolleyError) {
                        GlideVolleyError volleyException = (GlideVolleyError) e.getCause();
                        if (volleyException.isInvalidParams() || volleyException.isInvalidSyncToken()) {
                            SharedPrefsManager.getInstance().setContactListSyncToken("");
                        }
                    }
                }
                numZeroTries--;
            } while (!foundTheEnd && numZeroTries >= 0);
        } //end performContactSync()

        /**
         * Fetches one blocklist page and saves it, and while the reply carries a nextKey it calls
         * itself with that key; the first call passes null. The timestamp is set only after the
         * last page, and a failure on any page zeroes it together with the run time.
         */
        private void performUserBlocklist(String nextKey) {
            Utils.log("ContactsSyncService", "performUserBlocklist() ", 0);

            NetworkUtils.GlideFutureResponse<JSONObject> blocklistResult = NetworkUtils.GlideFutureResponse.create();
            GlideVolleyServer.getInstance().requestUserBlocklist(blocklistResult,nextKey);
            try {
                // Waits up to 35 seconds; a null reply is raised as an InterruptedException so it
                // shares the failure handling below.
                JSONObject result = blocklistResult.get(35000, TimeUnit.MILLISECONDS);
                if (result==null) {
                    Utils.log("ContactsSyncService", "performUserBlocklist() got a null server response.. WTF?!?!?!", Log.INFO);
                    throw new InterruptedException("performUserBlocklist() got a null server response.. WTF?!?!?!");
                }
                Diablo1DatabaseHelper.getInstance().saveUserBlocklist(result);
                nextKey = result.optString("nextKey");
                if (!TextUtils.isEmpty(nextKey)) {
                    Utils.log("ContactsSyncService", "performUserBlocklist() got a nextKey... so we're going in for more", Log.VERBOSE);
                    performUserBlocklist(nextKey);
                } else {
                    Utils.log("ContactsSyncService", "performUserBlocklist() got no more... so we're moving on with flow", Log.VERBOSE);
                    SharedPrefsManager.getInstance().setUserBlocklistLastSync(System.currentTimeMillis());
                }
            } catch (TimeoutException e) {
                Utils.log("ContactsSyncService", "performUserBlocklist() TimeoutException: " + Log.getStackTraceString(e), Log.WARN);
                SharedPrefsManager.getInstance().setLastContactsSyncAdapterRun(0L);
                SharedPrefsManager.getInstance().setUserBlocklistLastSync(0L);
            } catch (InterruptedException e) {
                Utils.log("ContactsSyncService", "performUserBlocklist() InterruptedException: " + Log.getStackTraceString(e), Log.WARN);
                SharedPrefsManager.getInstance().setLastContactsSyncAdapterRun(0L);
                SharedPrefsManager.getInstance().setUserBlocklistLastSync(0L);
            } catch (ExecutionException e) {
                Utils.log("ContactsSyncService", "performUserBlocklist() ExecutionException: " + Log.getStackTraceString(e), Log.WARN);
                SharedPrefsManager.getInstance().setLastContactsSyncAdapterRun(0L);
                SharedPrefsManager.getInstance().setUserBlocklistLastSync(0L);
            }
        } // end performUserBlocklist

        /**
         * Looks users up on the server from the locally stored identifiers, one type after
         * another: phones, then emails, then Facebook ids. The country code is resolved first
         * because the phone batches carry it.
         */
        private void performUserGet(Context context) throws OperationCanceledException {
            Utils.log("ContactsSyncService", "performUserGet():", Log.VERBOSE);
            // Keeps the context given at construction and uses the argument only if none was
            // stored.
            if (this.context == null) {
                this.context = context;
            }

            countryCode = Utils.getCountryIso(this.context);
            // Anything that is not two characters falls back to the default. For example, a
            // lower-case gb becomes GB, while null or a three-letter value becomes US.
            if (countryCode == null || countryCode.length() != 2) {
                countryCode = "US"; //lets just do a US default if we couldn't get anything back. :)
            } else {
                // The English locale keeps the upper-casing the same whatever the device language
                // is.
                countryCode = countryCode.toUpperCase(Locale.ENGLISH);
            }
            Utils.log("ContactsSyncService", "performUserGet() numbers: phones-" +
                    ContactsDatabaseHelper.getInstance().getPhoneDao().count() +
                    " emails-" + ContactsDatabaseHelper.getInstance().getEmailDao().count() +
                    " fbIds-" + ContactsDatabaseHelper.getInstance().getFacebookDao().count(), Log.VERBOSE);

            /* Identifiers of each type (0 phones, 1 emails, 2 facebook ids) are sent in batches of 100 per request. */
            LinkedHashSet<String> identifiers = ContactsDatabaseHelper.getInstance().getIdentifiers(0);
            // The counts are only logged; sendUserGetBatches does its own splitting.
            int numberCount = identifiers.size();
            Utils.log("ContactsSyncService", ContactsDatabaseHelper.requestTypeName(0) + ".... GO " + numberCount, Log.VERBOSE);
            sendUserGetBatches(identifiers, 100, 0);

            identifiers = ContactsDatabaseHelper.getInstance().getIdentifiers(1);
            int emailCount = identifiers.size();
            Utils.log("ContactsSyncService", ContactsDatabaseHelper.requestTypeName(1) + ".... GO " + emailCount, Log.VERBOSE);
            sendUserGetBatches(identifiers, 100, 1);

            identifiers = ContactsDatabaseHelper.getInstance().getIdentifiers(2);
            int fbCount = identifiers.size();
            Utils.log("ContactsSyncService", ContactsDatabaseHelper.requestTypeName(2) + ".... GO " + fbCount, Log.VERBOSE);
            sendUserGetBatches(identifiers, 100, 2);
        }

        /**
         * Runs the queue on the caller's thread only when no run is in progress. Otherwise any
         * flows just queued stay in the queue, for the running loop or a later run.
         */
        private void startSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
            if (!syncInProgress) {
                try {
                    runFlow(context, account, extras, authority, provider, syncResult);
                } catch (OperationCanceledException e) {
                    Utils.log("ContactsSyncService", Log.getStackTraceString(e), Log.DEBUG);
                }
            } else {
                Utils.log("ContactsSyncService", "A sync is already in progress, we won't double sync...", Log.VERBOSE);
            }
        }

        /**
         * Waits in 50 ms steps until the address book is free, then starts a load. The wait
         * counter also bounds the wait: after 30,000 ms (600 steps) no load is started and the
         * loop ends. The callback clears reloadingAddressbook, and when flowNext is true it
         * also starts another flow run. runFlow passes false.
         */
        private void reloadAddressbook(final boolean flowNext, final Account account, final Bundle extras, final String authority, final ContentProviderClient provider, final SyncResult syncResult) {
            // wait counts milliseconds slept in 50 ms steps.
            long wait = 0;
            if (!reloadingAddressbook) {
                do {
                    if (ContactsUtils.getInstance().isAddressbookAvailable() && wait <= 30000) {
                        // Set before the load starts, so both the loop condition and any later
                        // call see a reload in progress; the callback clears it.
                        reloadingAddressbook = true;
                        ContactsUtils.getInstance().loadContacts(new ContactsUtils.ContactsCallBack() {
                            @Override
                            public void onContactsLoaded(ArrayList<ContactGrouped> list) {
                                Utils.log("ContactsSyncService", "We got a sync change and we are reloading the addressbook into our local db.... " + list.size(), Log.VERBOSE);
                                reloadingAddressbook = false;
                                if (flowNext) {
                                    Utils.log("ContactsSyncService", "We got an addressbook change and we reloaded the addressbook into our local db.... now lets run a prePerformSync", Log.VERBOSE);
                                    startSync(account, extras, authority, provider, syncResult);
                                }
                            }
                        }, -1);
                        // Leaves the loop right after starting the load, without waiting for the
                        // callback.
                        break;
                    }
                    Utils.log("ContactsSyncService", "wow, we actually have to wait because the UI thread is using the address book.. bummer :/", Log.DEBUG);
                    wait += 50;
                    SystemClock.sleep(50);
                } while (!reloadingAddressbook && wait <= 30000);
            }
        }

        /**
         * Posts one batch as a JSON object, waits up to 35 seconds and saves the reply. It then
         * marks exactly this batch's identifiers as synced, read back from the same map under the
         * type's key. On any failure nothing is marked and the run time is zeroed.
         */
        private void sendUserGetToBackEndServer(final ArrayMap<String, Object> contactIds, final int requestType) {
            Utils.log("ContactsSyncService", "sendUserGetToBackEndServer() starting..." + ContactsDatabaseHelper.requestTypeName(requestType), 0);
            int i;
            JSONArray jsarr;
            JSONObject jobj = new JSONObject(contactIds);
            NetworkUtils.GlideFutureResponse<JSONObject> userGetResult = NetworkUtils.GlideFutureResponse.create();
            GlideVolleyServer.getInstance().requestUserGet(jobj, userGetResult);
            try {
                JSONObject temp = userGetResult.get(35000, TimeUnit.MILLISECONDS);
                if (temp == null) {
                    Utils.log("ContactsSyncService", "sendUserGetToBackEndServer() got a null server response.. WTF?!?!?!", Log.INFO);
                    throw new InterruptedException("sendUserGetToBackEndServer() got a null server response.. WTF?!?!?!");
                }
                Diablo1DatabaseHelper.getInstance().saveUserGet(temp);

                //check if we have any mcids to get more data for do the request now so the first mcid request is fast...
                if (!TextUtils.isEmpty(SharedPrefsManager.getInstance().getMulticastPendingMcids())) {
                    //run multicast service service get more mcids if we have them
                    MulticastService.fetchPending(10);
                }

                Utils.log("ContactsSyncService", "a user/get finished... lets do MulticastService", 0);
                Object requestTypeObject = contactIds.get(ContactsDatabaseHelper.requestTypeName(requestType));
                // Only a JSONArray under that key is marked. An entry that cannot be read as a
                // string is logged and skipped, so the rest of the batch is still marked.
                if (requestTypeObject instanceof JSONArray) {
                    jsarr = (JSONArray) requestTypeObject;
                    LinkedList<String> contFixed = new LinkedList<>();
                    //convert the jsonarray to a list
                    for (i = 0; i < jsarr.length(); i++) {
                        try {
                            contFixed.add(jsarr.getString(i));
                        } catch (JSONException e) {
                            Utils.log("ContactsSyncService", "WTF?!\n"+Log.getStackTraceString(e), Log.INFO);
                        }
                    }
                    ContactsDatabaseHelper.getInstance().markIdentifiersSynced(contFixed, true, requestType);
                }
            } catch (TimeoutException e) {
                Utils.log("ContactsSyncService", "sendUserGetToBackEndServer() TimeoutException: " + Log.getStackTraceString(e), Log.WARN);
                SharedPrefsManager.getInstance().setLastContactsSyncAdapterRun(0L);
            } catch (InterruptedException e) {
                Utils.log("ContactsSyncService", "sendUserGetToBackEndServer() InterruptedException: " + Log.getStackTraceString(e), Log.WARN);
                SharedPrefsManager.getInstance().setLastContactsSyncAdapterRun(0L);
            } catch (ExecutionException e) {
                Utils.log("ContactsSyncService", "sendUserGetToBackEndServer() ExecutionException: " + Log.getStackTraceString(e), Log.WARN);
                SharedPrefsManager.getInstance().setLastContactsSyncAdapterRun(0L);
            }
        } // end sendUserGetToBackEndServer()

        /*## batch the unsent identifiers and send them to the server, batchSize at a time
        *###################################################################################################*/
        private boolean sendUserGetBatches(LinkedHashSet<String> unsentIdentifiers, final int batchSize, final int requestType) {
            // Example with batchSize 100 and 250 non-empty identifiers: two full batches of 100 go
            // out each time i reaches 100, and the leftover 50 are sent after the loop. Empty
            // strings are skipped and do not count toward i. Returns false only for an empty set.
            int i = 0;
            if (unsentIdentifiers.isEmpty() | false) {
                Utils.log("ContactsSyncService", "no unsent identifiers in the list returned for Sync: " + ContactsDatabaseHelper.requestTypeName(requestType), Log.VERBOSE);
                return false;
            }

            // A new map is built for each batch so that no key from one request carries into the
            // next. countryCode is added for phones, type 0, only.
            ArrayMap<String, Object> userGetPost = new ArrayMap<>();
            List<String> unsentIdentifiersBatch = new ArrayList<>(batchSize);
            for (String identifier : unsentIdentifiers) {
                if (!TextUtils.isEmpty(identifier)) {
                    unsentIdentifiersBatch.add(identifier);
                    if (++i == batchSize) {
                        if (requestType == 0) {
                            userGetPost.put("countryCode", countryCode);
                        }
                        userGetPost.put(ContactsDatabaseHelper.requestTypeName(requestType), new JSONArray(unsentIdentifiersBatch));
                        sendUserGetToBackEndServer(userGetPost, requestType);
                        // Clearing the list and the counter starts the next batch from empty.
                        unsentIdentifiersBatch.clear();
                        userGetPost = new ArrayMap<>();
                        i = 0;
                    }
                }
            }
            // Sends the final partial batch, which holds fewer than batchSize identifiers.
            if (!unsentIdentifiersBatch.isEmpty()) {
                if (requestType == 0) {
                    userGetPost.put("countryCode", countryCode);
                }
                userGetPost.put(ContactsDatabaseHelper.requestTypeName(requestType), new JSONArray(unsentIdentifiersBatch));
                sendUserGetToBackEndServer(userGetPost, requestType);
                unsentIdentifiersBatch.clear();
            }
            return true;
        }
    }

    /**
     * Builds the single adapter on first use, checking instance again inside the lock so that two
     * threads cannot both create it. The first context passed, here the service itself, becomes
     * the adapter's context for the rest of the process.
     */
    public static SyncAdapterImpl getSyncAdapter(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new SyncAdapterImpl(context);
                }
                lock.notifyAll();
            }
        }
        return instance;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The platform reaches the adapter through this binder, and every bind returns the binder
        // of the same adapter.
        IBinder ret = getSyncAdapter(this).getSyncAdapterBinder();
        return ret;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Creating the adapter here means it already exists before the first bind.
        getSyncAdapter(this);
    }

}
