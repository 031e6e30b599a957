/*
 * Singleton that tracks the premium subscription: it sets up in-app billing, launches the
 * subscription purchase, re-reads owned purchases and sends each new one to the server for
 * verification. Server replies carry a premium TTL, an expiry time in milliseconds, which
 * updatePremiumTtl stores in SharedPrefsManager; isPremium and isPremiumExpired read only that
 * stored value. Billing work goes through runWhenReady, which runs a task at once when the helper
 * is set up and otherwise runs it from the setup callback of startServiceConnection. Status
 * listeners are held weakly and pruned during notification, and a WorkManager job set for the
 * expiry time asks the server for the status again.
 */
package com.ixbeto.glideapp.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.AppInfo;
import com.ixbeto.glideapp.Utils.GlideErrorListener;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.NetworkUtils;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.billing.IabBroadcastReceiver;
import com.ixbeto.glideapp.billing.IabHelper;
import com.ixbeto.glideapp.billing.IabResult;
import com.ixbeto.glideapp.billing.Inventory;
import com.ixbeto.glideapp.billing.Purchase;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;
import com.ixbeto.protocol.Gsdo;
import com.ixbeto.protocol.GsdoUpdatePremiumWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class PremiumManager implements IabBroadcastReceiver.IabBroadcastListener {

    /**
     * Starts true and is set false when a setup attempt fails. Because startServiceConnection
     * returns early while it is false, no later setup can set it back, so billing stays off for
     * the rest of the process.
     */
    private static boolean billingAvailable = true;

    /**
     * onPremiumPurchased fires before a purchase is verified, onPremiumRefreshed after a type-50
     * server reply, and onPremiumUpdated after a verification error on a fresh purchase.
     */
    public interface PremiumStatusListener {
        void onPremiumPurchased();
        void onPremiumRefreshed();
        void onPremiumUpdated();
    }

    public interface RemoveAdsClickListener {
        void onRemoveAdsClicked();
    }

    private static final String TAG = "PremiumManager";

    private static PremiumManager instance = new PremiumManager();
    /**
     * Package-private so PremiumManager$6 can reach it. It is null until startServiceConnection
     * creates it and null again after dispose.
     */
    IabHelper iabHelper;

    /**
     * Weak references let registered listeners be collected. Cleared entries are removed only when
     * a notification loop reaches them.
     */
    private List<WeakReference<PremiumStatusListener>> statusListeners = new ArrayList<>();
    private IabBroadcastReceiver broadcastReceiver;

    /**
     * Handles the server's list of GSDO replies. Type 1 is built with a Purchase by
     * verifyPurchase. Type 3 is built without one by fetchPremiumStatus and by the reminder job,
     * so the purchase and transactionId fields stay null.
     */
    static private class PurchaseVerificationListener implements Response.Listener {

        private String transactionId = null;
        private Purchase purchase = null;

        private int verificationType;

        public PurchaseVerificationListener(int verificationType, Purchase purchase) {
            this.verificationType = verificationType;
            this.purchase = purchase;
            this.transactionId = purchase.getTransactionId();
        }

        /**
         * Leaves purchase null, so this constructor must not be used with type 1:
         * handleVerificationResponse would call purchase.getOrderId().
         */
        public PurchaseVerificationListener(int verificationType) {
            this.verificationType = verificationType;
        }

        @Override
        public void onResponse(Object response) {
            // Entries are handled in order, so if several type-50 entries arrive, each one
            // overwrites the stored TTL and the last one wins.
            List<Gsdo.GSDO> parsedResponse = (List<Gsdo.GSDO>) response;
            for (Gsdo.GSDO GSDO : parsedResponse) {
                handleVerificationResponse(GSDO);
            }
        }

        void handleVerificationResponse(Gsdo.GSDO gsdoObj) {
            final int gsdoType = gsdoObj.getType();
            // Only type 50 carries a premium update. Any other type is logged and reported, and
            // nothing is stored.
            if( gsdoType == 50 ) {
                final GsdoUpdatePremiumWrapper updatePremiumWrapper = new GsdoUpdatePremiumWrapper(gsdoObj);
                final long ttl = updatePremiumWrapper.getPremiumTtl();

                // save last reported order id
                if( verificationType == 1 )
                    SharedPrefsManager.getInstance().setLastReportedOrderId(purchase.getOrderId());

                // The order id is saved first. If the TTL is 0, updatePremiumTtl then resets it to
                // null, so an expired reply does not block a later report of that order.
                PremiumManager.getInstance().updatePremiumTtl(ttl);

                //save the results in logger for later analytics and aggregation
                if( verificationType == 1 ||
                    verificationType == 2 ) {
                    // Gives 0 for type 2 and 1 for type 1, where 1 matches the value
                    // verifyPurchase logs for store purchases.
                    ArrayMap<String, Object> verificationParams = new ArrayMap<String, Object>();
                    verificationParams.put("platformType",
                            (verificationType == 2) ? 0 : 1
                    );
                    verificationParams.put("transactionId", transactionId);
                    verificationParams.put("verificationErrorCode", 0);
                    GlideLogger.getInstance().logClientEventType(
                            GlideLoggerConsts.client_events.CLIENT_EVENTS_701002_SERVER_VERIFICATION_RESPONSE,
                            -1, verificationParams);
                }

                // notify components
                PremiumManager.getInstance().notifyPremiumChanged();

            } else {
                // Stored state is left untouched for unexpected types, and listeners are not
                // notified.
                Utils.log("PurchaseVerificationListener", "onResponse: got an unexpected GSDO: {" + gsdoObj.toString() + "}", 3);
                // report for investigation
                AppInfo.reportDevInfoWithLogs(GlideApplication.appContext, "unexpected GSDO",
                    true, null, String.valueOf(gsdoObj.toByteArray()));
            }
        }
    }

    /**
     * For a fresh purchase, onPremiumPurchased is sent to live listeners under the instance lock
     * first. Then the purchase-completed event is logged and the receipt is posted for server
     * verification. A success reply lands in a type-1 PurchaseVerificationListener, and a failure
     * lands in PremiumManager$8.
     */
    static void verifyPurchase(PremiumManager premiumManager, Purchase purchase, boolean purchased) {
        if( purchased ) {
            synchronized (premiumManager) {
                if (!premiumManager.statusListeners.isEmpty()) {
                    Iterator<WeakReference<PremiumManager.PremiumStatusListener>> iter = premiumManager.statusListeners.iterator();
                    while (iter.hasNext()) {
                        PremiumManager.PremiumStatusListener listener = iter.next().get();
                        if(listener != null) {
                            listener.onPremiumPurchased();
                        } else {
                            iter.remove();
                        }
                    }
                }
            }
        }

        // This map is also handed to the error listener, which adds its failure keys to it before
        // reporting.
        final ArrayMap<String, Object> verificationParams = new ArrayMap<String, Object>();
        verificationParams.put("platformType", 1);
        verificationParams.put("transactionId", purchase.getTransactionId());
        verificationParams.put("transactionSignature", purchase.getSignature());

        // Log IAP Purchase from Google
        verificationParams.put("vcDelta", 0);
        GlideLogger.getInstance().logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_701001_PREMIUM_PURCHASE_COMPLETED, -1, verificationParams);

        // verify the purchase...
        PurchaseVerificationListener verificationListener = new PurchaseVerificationListener(1, purchase);
        // The purchased flag decides whether a failure also triggers onPremiumUpdated.
        GlideErrorListener errorListener = new PremiumManager$8(premiumManager, verificationParams, purchased);
        Utils.log(TAG, "verifyInAppPurchase() - calling to verifyInAppPurchase - purchase.getOriginalJson() = " + purchase.getOriginalJson().toString(), 1);
        // If parsing fails, the error is logged and originalJS stays null, and the request is
        // still sent.
        JSONObject originalJS = null;
        try {
            originalJS = new JSONObject(purchase.getOriginalJson());
        } catch (JSONException e) {
            Utils.log(TAG, "JSONException on verifyInAppPurchase() -" + Log.getStackTraceString(e), 5);
        }

        GlideVolleyServer.getInstance().verifyInAppPurchase(originalJS, purchase.getSignature(), verificationListener, errorListener);
    }

    /**
     * Goes through runWhenReady, so the query waits for billing setup when the helper is not
     * ready.
     */
    static void queryInventory(PremiumManager premiumManager) {
        premiumManager.runWhenReady(new PremiumManager$6(premiumManager));
    }

    /**
     * Called from the verification error callback. It sends onPremiumUpdated to live listeners and
     * drops cleared references.
     */
    static void notifyPremiumUpdated(PremiumManager premiumManager) {
        if (!premiumManager.statusListeners.isEmpty()) {
            Iterator<WeakReference<PremiumManager.PremiumStatusListener>> iter = premiumManager.statusListeners.iterator();
            while (iter.hasNext()) {
                PremiumManager.PremiumStatusListener listener = iter.next().get();
                if(listener != null) {
                    listener.onPremiumUpdated();
                } else {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Runs the task on the caller's thread when ready. Otherwise startServiceConnection runs it
     * from the setup callback, or drops it when a connection is already in progress or billing is
     * unavailable.
     */
    private void runWhenReady(Runnable runnable) {
        if( iabHelper != null && iabHelper.isSetupDone() && billingAvailable ) {
            runnable.run();
        } else {
            // Make sure we're initialized
            startServiceConnection(runnable);
        }
    }

    private PremiumManager() {
    }

    public static PremiumManager getInstance() {
        return instance;
    }

    /**
     * Called by IabBroadcastReceiver when purchases change, so the inventory is queried again and
     * new orders get verified.
     */
    @Override
    public void onBroadcastReceived() {
        // Purchases were updated, query the inventory again
        runWhenReady(new PremiumManager$6(this));
    }

    /**
     * Duplicates are not checked, so a listener added twice is notified twice.
     */
    synchronized public void addStatusListener(PremiumManager.PremiumStatusListener listener) {
        statusListeners.add(new WeakReference<PremiumManager.PremiumStatusListener>(listener));
    }

    /**
     * The receiver is unregistered before the helper is disposed. After this, the next
     * runWhenReady call creates a new helper, but only initBillingHelper registers a receiver
     * again.
     */
    public void dispose() {
        if (broadcastReceiver != null) {
            // unregister receiver
            GlideApplication.appContext.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }

        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    /**
     * Uses type 3, so a reply updates the TTL and notifies listeners, but saves no order id and
     * logs no client event. Errors are only logged.
     */
    public void fetchPremiumStatus() {

        PurchaseVerificationListener verificationListener = new PurchaseVerificationListener(3);
        GlideErrorListener errorListener = new GlideErrorListener() {
            @Override
            public void onGlideErrorResponse2(VolleyError volleyError) {
                Utils.log(TAG, new StringBuilder("onGlideErrorResponse() PREMIUM_STATUS_TYPE - called with: error = [").append(volleyError.getMessage()).append("]").append(" - ").append(volleyError.toString()).toString(), 1);
            }
        };

        GlideVolleyServer.getInstance().requestPremiumStatus(verificationListener, errorListener);
    }


    /**
     * Returns false when no helper exists, so the caller treats the result as not handled.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return iabHelper == null ? false : iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing when the helper is already set up or connecting. Otherwise it starts setup, and
     * after success it registers the purchases-updated receiver and queries the inventory. If
     * setup fails, the runnable never runs and no receiver is registered.
     */
    public void initBillingHelper() {
        if( iabHelper != null && (iabHelper.isSetupDone() || iabHelper.isConnecting()) ) {
            Utils.log(TAG, "IAB already initialized and initInAppBillingHelper got called?!", 4);
        } else {
            startServiceConnection(new Runnable() {
                @Override
                public void run() {
                    // The helper can be null here if dispose ran before the setup callback.
                    if (iabHelper == null) {
                        return;
                    }
                    // Dynamically register for broadcast messages about updated purchases.
                    broadcastReceiver = new IabBroadcastReceiver(PremiumManager.this);
                    IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    // The Play Store sends this broadcast, so from API 33 the receiver is exported.
                    if (Build.VERSION.SDK_INT >= 33) {
                        GlideApplication.appContext.registerReceiver(broadcastReceiver, broadcastFilter, Context.RECEIVER_EXPORTED);
                    } else {
                        GlideApplication.appContext.registerReceiver(broadcastReceiver, broadcastFilter);
                    }

                    // IAB is set up; query the inventory unless already premium.
                    if (PremiumManager.getInstance().isPremium()) {
                        Utils.log(TAG, "Setup successful.", 1);
                    } else {
                        Utils.log(TAG, "Setup successful. Querying inventory.", 1);
                        // Setup has just succeeded, so runWhenReady inside queryInventory runs the
                        // query at once.
                        PremiumManager.queryInventory(PremiumManager.this);
                    }
                }
            });
        }
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Handles the result of launchSubscriptionPurchaseFlow. Failures and other SKUs are logged
        // or ignored, and only the premium subscription is verified.
        @Override
        public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
            // A null helper means dispose was called, so late callbacks are ignored.
            if( iabHelper == null ){
                return;
            }

            if (result.isFailure()) {
                Utils.log(TAG, "onIabPurchaseFinished() called" + " with Error purchasing: result = [" + result + "], purchase = [" + purchase + "]", 4);
                return;
            }

            // check if it's our premium subscription
            if (purchase != null && purchase.getSku().equals("subscription_remove_ads_3_months")) {
                // Passes true, so listeners get onPremiumPurchased right away and onPremiumUpdated
                // if the server call fails.
                PremiumManager.verifyPurchase(PremiumManager.this, purchase, true);
                Utils.log(TAG, "Purchase is premium upgrade. Congratulating user.", Log.DEBUG);
            }
        }
    };

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Receives results of the query started by PremiumManager$6. It records how many SKUs are
        // owned and sends a premium purchase for verification unless its order was already
        // reported.
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if( iabHelper == null ){
                return;
            }

            if (result.isFailure()) {
                Utils.log(TAG, "onQueryInventoryFinished() called"  + " - Failed to query inventory: result = [" + result + "], inventory = [" + inventory + "]", 4);
                return;
            }

            // The SKU count becomes the history count. For example, an inventory with no SKUs
            // stores 0, and isTrialUnused then returns true.
            if (inventory.getSkuList() != null) {
                SharedPrefsManager.getInstance().setNumHistoryPurchases(inventory.getSkuList().size());
            }
            Purchase premiumPurchase = inventory.getPurchase("subscription_remove_ads_3_months");

            // also check if the inventory requires verification
            if (premiumPurchase != null) {
                // make sure the payload matches the current user
                String premiumPayload = premiumPurchase.getDeveloperPayload();

                // A null payload is accepted. A payload that differs from the current glide id
                // stops here, so that purchase is not verified.
                if (premiumPayload != null && !premiumPayload.equals(GlideApplication.getInstance().getGlideId())) {
                    Utils.log(TAG, "Payload mismatch! Payload=" + premiumPayload + " glideId=" + GlideApplication.getInstance().getGlideId(), Log.VERBOSE);
                    return;
                }

                String lastReportedOrderId = SharedPrefsManager.getInstance().getLastReportedOrderId();
                // check and avoid repeated reports of the same orderId
                if (!premiumPurchase.getOrderId().equals(lastReportedOrderId)) {
                    // Passes false, so there is no onPremiumPurchased and no onPremiumUpdated on
                    // error.
                    PremiumManager.verifyPurchase(PremiumManager.this, premiumPurchase, false);
                }
            }
        }
    };

    /**
     * Returns false while the count is -1, the value updatePremiumTtl writes on expiry, until an
     * inventory query stores a real count.
     */
    public boolean isTrialUnused() {
        return SharedPrefsManager.getInstance().getNumHistoryPurchases() == 0;
    }

    /**
     * Any positive stored expiry counts, even one in the past. For example, an expiry one hour ago
     * gives true here and also true from isPremiumExpired.
     */
    public boolean isPremium() {
        if (GlideApplication.forcePremium)
            return true;

        long premiumTtlMs = SharedPrefsManager.getInstance().getTimestampForResource(GlideApplication.appContext);
        return (premiumTtlMs > 0);
    }

    /**
     * Sends onPremiumRefreshed to live listeners under the instance lock and drops cleared
     * references.
     */
    public synchronized void notifyPremiumChanged(){
        if (!statusListeners.isEmpty()) {
            Iterator<WeakReference<PremiumManager.PremiumStatusListener>> iter = statusListeners.iterator();
            while (iter.hasNext()) {
                PremiumManager.PremiumStatusListener listener = iter.next().get();
                if(listener != null) {
                    listener.onPremiumRefreshed();
                } else {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Removes only the first match. Cleared entries passed on the way are kept, and a null
     * argument throws NullPointerException at listener.equals.
     */
    synchronized public void removeStatusListener(PremiumManager.PremiumStatusListener listener) {
        for (Iterator<WeakReference<PremiumManager.PremiumStatusListener>> iterator = statusListeners.iterator(); iterator.hasNext(); ) {
            PremiumManager.PremiumStatusListener temp = iterator.next().get();
            if (listener.equals(temp)) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * Schedules a one-time job at the stored expiry that needs a network connection. REPLACE under
     * one unique name keeps at most one pending reminder. When the job asks to retry, waits back
     * off exponentially from 30 s.
     */
    public void schedulePremiumReminder() {
        long currentTimestamp = SystemInfo.currentTimeMillis();
        long premiumExpiresTimestamp = SharedPrefsManager.getInstance().getTimestampForResource(GlideApplication.appContext);

        // set a reminder for when the premium expires
        if( premiumExpiresTimestamp != 0 && premiumExpiresTimestamp > currentTimestamp) {
            // Milliseconds become whole seconds. For example, an expiry 90,500 ms ahead gives a
            // delay of 90 s.
            int delta = (int) ((premiumExpiresTimestamp - currentTimestamp) / 1000);
            Utils.log(TAG, "schedulePremiumReminder - reminder scheduled in " + delta + " seconds", 0);

            // use job scheduler to remind user when premium expires
            Constraints.Builder myConstraints = new Constraints.Builder();
            myConstraints.setRequiredNetworkType(NetworkType.CONNECTED);
            Constraints constraints = myConstraints.build();
            OneTimeWorkRequest premiumExpiryRequest =
                    new OneTimeWorkRequest.Builder(PremiumReminderJobService.class)
                    .setInitialDelay(delta, TimeUnit.SECONDS)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000, TimeUnit.MILLISECONDS)
                    .setConstraints(constraints)
                    .build();
            WorkManagerImpl.getInstance(GlideApplication.appContext).enqueueUniqueWork("PREMIUM_REMINDER_JOB_TAG", ExistingWorkPolicy.REPLACE, premiumExpiryRequest);
        } else {
            Utils.log(TAG, new StringBuilder("schedulePremiumReminder - called with invalid value! (premiumTtlMs=").append(premiumExpiresTimestamp).append(", now=").append(currentTimestamp).toString(), 3);
        }
    }

    /**
     * Updates premium TTL, scheduling a premium reminder, etc.
     * Resets the last reported order ID once the premium TTL is 0.
     *
     * @param newPremiumTtl New premium TTL
     */
    public void updatePremiumTtl(long newPremiumTtl) {
        // The old value is read before the write below, so the 0 transition checks and the
        // just-started check compare against the previous expiry.
        long oldPremiumTtl = SharedPrefsManager.getInstance().getTimestampForResource(GlideApplication.appContext);
        if (newPremiumTtl == 0) {
            Utils.log(TAG, "Got 0 Premium TTL! (oldPremiumTTL=" + oldPremiumTtl + ", newPremiumTTL=" + newPremiumTtl + ")", 3);
        } else if (newPremiumTtl < oldPremiumTtl) {
            Utils.log(TAG, "Got older Premium TTL? (oldPremiumTTL=" + oldPremiumTtl + ", newPremiumTTL=" + newPremiumTtl + ")", 3);
        } else if( newPremiumTtl == oldPremiumTtl ) {
            Utils.log(TAG, "Got same Premium TTL? (oldPremiumTTL=" + oldPremiumTtl + ", newPremiumTTL=" + newPremiumTtl + ")", Log.VERBOSE);
        } else {
            Utils.log(TAG, "Got new Premium TTL! (oldPremiumTTL=" + oldPremiumTtl + ", newPremiumTTL=" + newPremiumTtl + ")", Log.VERBOSE);
        }

        // The new value is stored in every case, including older or equal values, which are only
        // logged.
        SharedPrefsManager.getInstance().setTimestampForResource(GlideApplication.appContext, newPremiumTtl);

        // A TTL of 0 means no premium. The history count goes back to -1, so the next inventory
        // query asks for details, and the reported order id is cleared. The system reminder is
        // shown only when the stored value was not already 0.
        if (newPremiumTtl == 0) {
            // reset our trial watcher
            SharedPrefsManager.getInstance().setNumHistoryPurchases(-1);
            SharedPrefsManager.getInstance().setLastReportedOrderId(null);
            // Report if premium expired
            if( oldPremiumTtl != newPremiumTtl )
                // trigger reminder push
                GlideNotificationService.showSystemReminderNotification();

        } else {
            // set a reminder for when the premium expires
            long currentTimestamp = SystemInfo.currentTimeMillis();

            // A nonzero expiry that is already past is stored but gets no reminder.
            if (newPremiumTtl > currentTimestamp) {
                schedulePremiumReminder();

                // update cache cleanup if premium just started
                if( oldPremiumTtl == 0 ) {
                    CacheCleanupService.setStoreLocallyEnabled(false);
                }
            }
        }
    }

    /**
     * True only when a nonzero stored expiry is at or before now. A value of 0 means no premium,
     * not expired.
     */
    public boolean isPremiumExpired() {
        if (GlideApplication.forcePremium)
            return false;

        long premiumTtlMs = SharedPrefsManager.getInstance().getTimestampForResource(GlideApplication.appContext);
        if (premiumTtlMs == 0) {
            // no premium
            return false;
        } else if (premiumTtlMs > SystemInfo.currentTimeMillis()) {
            // got an unexpired premium pack
            return false;
        } else {
            // Premium had expired
            return true;
        }
    }

    /**
     * Establishes IAB connection if available
     *
     * @param runnable Runnable to run once setup is done
     */
    public void startServiceConnection(final Runnable runnable) {
        // Returning here means the runnable is never run, and callers get no signal.
        if( !billingAvailable ) {
            Log.w(TAG, "startServiceConnection: Sorry - Billing Unavailable");
            return;
        }
        final String base64EncodedPublicKey = "AwwRFhY4BA0NNS84Jiw2D3gkbxYOGgAIDwQXFx4DfQICGw0LDSAUCwACGhUgOg8WCDw5LQYoIxANMC0aOi0PEW4nGS52LB8UDC40P3QCCQUCFBMLfTUMPzQ2bRwKLHQ9fyhobT4WPHAXZSARGAU9ARgjZj9+JBYXGX0uYi0qd3UgFjIreB0YGy9iMDc6IDcNfy4rLA8CCwsGMQgCPwwNODEXCzsseXI4fiQgJik2MTIbOTY7KQMIY3MFLTM+I3ciJicKNjIkLncOYA0+GQgxHmprGhsGA2o6GnN3DDY0fTEpPCkbHhYaf3UQaC4tEzV5Byk3GWodfDNgJjQiFygmISc8JmYNBnJ/CwFqFW9nCwg+GAEsOx8IDRIlKgICGQ4UfRwpJTZkCAccNHMOCzELDDUgLDA9fXd2DAQPMh4TABo9ZwksYWg1YwAWNjsNGXwbZW4JDRQnNQR5JBMnNz8WcXAiEh84ZBIWfSg/IAgLdnIsODwfLCQPLywxBRU8ER8ZJTIREB4DBAE=";
        // A missing helper is created. A set-up helper runs the task directly. A connecting helper
        // drops the task. Any other state disposes the helper and creates a new one.
        if (iabHelper == null) {
            //If we don't have one, let's create one.
            Utils.log(TAG, "IAB null, create a new one", 1);
            iabHelper = new IabHelper(GlideApplication.appContext, base64EncodedPublicKey);
        } else if( iabHelper.isSetupDone() ) {
            Utils.log(TAG, "IAB is fine, why are we here?!", 4);
            // Runs synchronously on the caller's thread and skips a new setup.
            if( runnable != null )
                runnable.run();

            return;
        } else if( iabHelper.isConnecting() ) {
            // The runnable is discarded, not queued, so only the request that started the
            // connection runs after setup.
            Utils.log(TAG, "IAB is still connecting, fail since we don't support multiple actions", 4);
            return;
        } else { // We don't know the state of this client, best keep it safe
            Utils.log(TAG, "IAB got disconnected, dispose it and create a new one", 1);
            iabHelper.dispose();
            iabHelper = new IabHelper(GlideApplication.appContext, base64EncodedPublicKey);
        }

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Utils.log(TAG, "Starting setup.", 1);
        // The result arrives later. On success, the task runs from this callback.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Utils.log(TAG, "Setup finished.", 1);

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Utils.log(TAG, "onIabSetupFinished() called" + " Problem setting up in-app billing: with: result = [" + result + "]", 3);
                    // Turning billing off here also makes startSubscriptionPurchase show the
                    // unavailable toast from now on.
                    billingAvailable = false;
                    return;
                }

                billingAvailable = true;
                if( runnable != null )
                    runnable.run();
            }
        });
    }

    /**
     * Shows a toast and returns when billing is off. Otherwise the purchase flow starts once the
     * helper is ready.
     */
    public void startSubscriptionPurchase(Activity activity) {
        if( !billingAvailable ) {
            Log.w(TAG, "startSubscriptionPurchase: Billing Unavailable");
            Toast.makeText(activity, R.string.toast_error_billing_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }

        final Activity activity1 = activity;

        runWhenReady(new Runnable() {
            @Override
            public void run() {
                try {
                    // The flow starts only if the given activity is still the current one when the
                    // task runs. If setup took longer and the screen changed, the request is
                    // dropped.
                    if( activity1 != null && activity1.equals(GlideApplication.getCurrentActivity()) ){
                        // The glide id sent as payload is what inventoryListener later compares
                        // against. handleActivityResult passes the result for request code 10981
                        // to the helper.
                        iabHelper.launchSubscriptionPurchaseFlow(activity1, "subscription_remove_ads_3_months", 10981, purchaseFinishedListener, GlideApplication.getInstance().getGlideId());
                    }
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Utils.log(TAG, new StringBuilder("startSubscriptionPurchase: IabAsyncInProgressException e = ").append(e.getStackTrace()).toString(), 4);
                }
            }
        });
    }

    /**
     * Runs at premium expiry and asks the server for the current status. A type-50 reply is
     * applied as a status fetch, and timeouts or errors ask WorkManager to retry.
     */
    public static class PremiumReminderJobService extends Worker {

        public PremiumReminderJobService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @Override
        public void onStopped() {
            // nothing to clean up
        }

        @Override
        @NonNull
        public Result doWork() {
            Result answer = null;
            // When premium is not expired, for example because it was renewed or never existed,
            // the job ends with Failure and is not retried.
            if( PremiumManager.getInstance().isPremiumExpired() ) {
                // The worker thread blocks for up to 30 s waiting for the synchronous request.
                NetworkUtils.GlideFutureResponse<List<Gsdo.GSDO>> result = NetworkUtils.GlideFutureResponse.create();
                GlideVolleyServer.getInstance().requestPremiumStatusSync(result);
                try {
                    List<Gsdo.GSDO> response = result.get(30000, TimeUnit.MILLISECONDS);
                    // Only the first entry is read, unlike onResponse, which handles every entry.
                    if( response != null && response.size() > 0) {
                        Gsdo.GSDO GSDO = response.get(0);
                        if( GSDO.getType() == 50 ) {
                            // Type 3 updates the TTL and notifies listeners. If the new expiry is
                            // in the future, updatePremiumTtl schedules a fresh reminder.
                            new PurchaseVerificationListener(3).handleVerificationResponse(GSDO);
                            answer = new Result.Success();
                        } else if( GSDO.getType() == 1) {
                            answer = new Result.Failure();
                        } else {
                            answer = new Result.Failure();
                        }
                    } else {
                        answer = new Result.Failure();
                    }

                } catch (TimeoutException e) {
                    Utils.log(TAG, "PremiumReminderJobService() - TimeoutException: " + Log.getStackTraceString(e), 5);
                    // Retry is delayed by the 30 s exponential backoff set in
                    // schedulePremiumReminder.
                    answer = new Result.Retry();
                } catch (InterruptedException e) {
                    Utils.log(TAG, "PremiumReminderJobService() - InterruptedException: " + Log.getStackTraceString(e), 5);
                    answer = new Result.Retry();
                } catch (ExecutionException e) {
                    Utils.log(TAG, "PremiumReminderJobService() - ExecutionException: " + Log.getStackTraceString(e), 5);
                    answer = new Result.Retry();
                }
            } else {
                answer = new Result.Failure();
            }

            return answer;
        }
    }
}
