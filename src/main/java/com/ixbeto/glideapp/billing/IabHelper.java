/*
 * Wraps the store's billing service for subscriptions. A caller builds the helper, then calls
 * startSetup, which binds the service; once it connects, the helper checks subscription support
 * and sets setupDone. Purchases and inventory queries need setupDone, and asyncOperation allows
 * only one of them at a time: flagStartAsync claims it and flagEndAsync frees it. A purchase ends
 * when the activity passes its result to handleActivityResult. An inventory query runs on its own
 * thread and answers through the main-looper handler. dispose unbinds the service and silences
 * every listener that is still pending.
 */
package com.ixbeto.glideapp.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing through the Play Store's billing service (IInAppBillingService, version 3). The public key is kept
 * as given and nothing is verified with it here: the server verifies each purchase. Listeners are called on the
 * main thread.
 */
public class IabHelper {

    /**
     * Codes as the store returns them; codes at or below IABHELPER_ERROR_BASE are the helper's
     * own.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int IABHELPER_ERROR_BASE = -1000;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Passed as the API version on every service call.
     */
    private static final int API_VERSION = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /**
     * Thrown by flagStartAsync when another operation still holds the flag.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context context;
    private final String signatureBase64;
    /**
     * Main-looper handler that delivers inventory results; dispose removes anything still queued
     * on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    private boolean setupDone = false;
    private boolean connecting = false;
    private boolean disposed = false;
    /**
     * Name of the running purchase or query, or null; it is held from flagStartAsync until
     * flagEndAsync.
     */
    private String asyncOperation = null;

    /**
     * These three fields link a launched purchase to handleActivityResult; purchaseListener is
     * non-null only while a flow is pending.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;
    private String purchasingItemType;

    public IabHelper(Context context, String base64PublicKey) {
        // The application context is kept when there is one, so neither the binding nor the helper
        // holds on to the activity passed in.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.signatureBase64 = base64PublicKey;
    }

    /**
     * Binds the Play Store's billing service and checks that it sells subscriptions; the listener hears the outcome.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Setup may run only once and never after dispose; both cases throw IllegalStateException.
        checkNotDisposed();
        if (setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        // Stays true until the service connects or the bind fails.
        connecting = true;
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                connecting = false;
                // A dispose before the connection arrives leaves setupDone false, and the listener
                // never hears.
                if (disposed) {
                    return;
                }
                service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    // Succeeds only when the store reports subscription support as OK for this
                    // package; a RemoteException turns into -1001, and any non-OK code leaves
                    // setupDone false.
                    response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_SUBS);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                setupDone = response == BILLING_RESPONSE_RESULT_OK;
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(response, setupDone ? "Setup successful."
                            : "Error checking for billing v3 subscriptions support."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // A dropped connection clears setupDone, so later operations throw until
                // startSetup runs again.
                service = null;
                setupDone = false;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // A bind that cannot start reports code 3 at once and leaves no connection to unbind.
        if (!context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            connecting = false;
            serviceConnection = null;
            if (listener != null) {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                        "Billing service unavailable on device."));
            }
        }
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Afterwards the helper refuses a new setup, the pending purchase listener is dropped, and
     * queued inventory results never run.
     */
    public void dispose() {
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
        setupDone = false;
        connecting = false;
        disposed = true;
        service = null;
        serviceConnection = null;
        purchaseListener = null;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Starts buying a subscription: the store's buy intent is started for a result with requestCode, which the
     * activity hands to handleActivityResult.
     */
    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // Throws IllegalStateException before setup and IabAsyncInProgressException while another
        // operation runs.
        checkSetupDone("launchSubscriptionPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_SUBS, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // For example, a store code 7 reaches the listener as a failed result carrying 7
                // with no purchase.
                result = new IabResult(response, "Unable to buy item");
            } else {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // The request code, listener and item type are recorded before the buy intent
                // starts, because handleActivityResult checks the result against them.
                purchaseRequestCode = requestCode;
                purchaseListener = listener;
                purchasingItemType = ITEM_TYPE_SUBS;
                // The async flag stays set after the return; handleActivityResult frees it.
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Every failure path frees the flag and reports to the listener with a null purchase.
        purchaseListener = null;
        flagEndAsync();
        if (listener != null) {
            listener.onIabPurchaseFinished(result, null);
        }
    }

    /**
     * Ends a purchase flow started here from the store's answer (its response code, the purchase data and its
     * signature); returns false for any other request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, or no pending flow, return false so that the caller handles the
        // result itself.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        // The flag is freed and the listener detached before the answer is read, so the listener
        // may start a new operation.
        flagEndAsync();
        IabResult result;
        Purchase purchase = null;
        // A missing RESPONSE_CODE extra counts as OK.
        int response = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (purchaseData == null || signature == null) {
                result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
            } else {
                try {
                    // The purchase takes the item type recorded at launch; data that fails to
                    // parse gives -1002 with no purchase.
                    purchase = new Purchase(purchasingItemType, purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // The activity succeeded but the store refused: the store's code is passed on, for
            // example 1 for a user cancel.
            result = new IabResult(response, "Problem purchasing item.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancelled activity gives -1005 whatever the store's code was.
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Reads the owned subscriptions on a background thread, with the details of the queried products: the in-app
     * items moreItemSkus when queryItemDetails, the owned subscriptions and moreSubsSkus when querySubsDetails
     * (skuList then names every product asked about). The listener hears the inventory on the main thread.
     */
    public void queryInventoryAsync(final boolean queryItemDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus, final boolean querySubsDetails,
                                    final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // The service reference is captured so the thread keeps using it even if a disconnect
        // clears the field.
        final IInAppBillingService store = service;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                int response;
                try {
                    // Owned subscriptions come first, then in-app details, then subscription
                    // details; the first code that is not OK skips the remaining steps.
                    response = queryPurchases(store, inventory, ITEM_TYPE_SUBS);
                    if (response == BILLING_RESPONSE_RESULT_OK && queryItemDetails) {
                        response = querySkuDetails(store, inventory, ITEM_TYPE_INAPP, moreItemSkus);
                    }
                    if (response == BILLING_RESPONSE_RESULT_OK && querySubsDetails) {
                        // Details are asked for the owned subscriptions plus moreSubsSkus: owning
                        // "a" with moreSubsSkus ["b"] queries ["a", "b"].
                        List<String> skus = new ArrayList<>(inventory.purchaseMap.keySet());
                        if (moreSubsSkus != null) {
                            skus.addAll(moreSubsSkus);
                        }
                        response = querySkuDetails(store, inventory, ITEM_TYPE_SUBS, skus);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                } catch (JSONException e) {
                    response = IABHELPER_BAD_RESPONSE;
                }
                // A RemoteException gives -1001 and a JSON failure gives -1002; the inventory
                // gathered up to that point is still delivered.
                final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Inventory refresh successful." : "Error refreshing inventory.");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is freed on the main thread before the listener runs, so the
                        // listener can start the next operation.
                        flagEndAsync();
                        if (!disposed && listener != null) {
                            listener.onQueryInventoryFinished(result, inventory);
                        }
                    }
                });
            }
        }, "IabHelper inventory").start();
    }

    /** The purchases the store holds of this item type, page by page (continuation token). */
    private int queryPurchases(IInAppBillingService store, Inventory inventory, String itemType)
            throws RemoteException, JSONException {
        // The first page is asked for with a null token, and pages follow until the store returns
        // no token.
        String continuationToken = null;
        do {
            Bundle owned = store.getPurchases(API_VERSION, context.getPackageName(), itemType, continuationToken);
            int response = owned.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (purchaseData == null || signatures == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < purchaseData.size(); i++) {
                Purchase purchase = new Purchase(itemType, purchaseData.get(i), signatures.get(i));
                // Keyed by sku, so a later purchase of the same sku replaces an earlier one.
                inventory.purchaseMap.put(purchase.getSku(), purchase);
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** The store's details of these products, added to the inventory. */
    private int querySkuDetails(IInAppBillingService store, Inventory inventory, String itemType, List<String> skus)
            throws RemoteException, JSONException {
        // skuList is created even when nothing is queried, so it is non-null after any detail
        // step.
        if (inventory.skuList == null) {
            inventory.skuList = new ArrayList<>();
        }
        // Nothing to ask for counts as success, and the store is not called.
        if (skus == null || skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        // The skus are recorded before the query, so they stay in skuList even if it fails.
        inventory.skuList.addAll(skus);
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
        Bundle details = store.getSkuDetails(API_VERSION, context.getPackageName(), itemType, query);
        ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
        // Without DETAILS_LIST, the store's own code is returned when it is not OK; an OK code
        // without a list becomes -1002.
        if (detailsList == null) {
            int response = details.getInt("RESPONSE_CODE");
            return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
        }
        for (String json : detailsList) {
            SkuDetails skuDetails = new SkuDetails(itemType, json);
            // Keyed by product id, so a product asked for twice keeps its last details.
            inventory.skuDetailsMap.put(skuDetails.getProductId(), skuDetails);
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Code and text for logs; 2 and 5 to 8 are store codes that have no constant here.
     */
    public static String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK:
                return "0:OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED:
                return "1:User Canceled";
            case 2:
                return "2:Unknown";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                return "3:Billing Unavailable";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                return "4:Item unavailable";
            case 5:
                return "5:Developer Error";
            case 6:
                return "6:Error";
            case 7:
                return "7:Item Already Owned";
            case 8:
                return "8:Item not owned";
            case IABHELPER_REMOTE_EXCEPTION:
                return "-1001:Remote exception during initialization";
            case IABHELPER_BAD_RESPONSE:
                return "-1002:Bad response received";
            case IABHELPER_SEND_INTENT_FAILED:
                return "-1004:Send intent failed";
            case IABHELPER_USER_CANCELLED:
                return "-1005:User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE:
                return "-1006:Unknown purchase response";
            case IABHELPER_UNKNOWN_ERROR:
                return "-1008:Unknown error";
            default:
                // Codes without a case get "Unknown", plus the helper suffix when they are at or
                // below -1000: -1003 gives "-1003:Unknown IAB Helper Error" and 9 gives
                // "9:Unknown".
                return code + ":Unknown" + (code <= IABHELPER_ERROR_BASE ? " IAB Helper Error" : "");
        }
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Synchronized because the flag is set on the caller's thread and freed on the main thread. A
     * purchase launched during an inventory refresh throws, naming "refresh inventory".
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
    }

    private synchronized void flagEndAsync() {
        asyncOperation = null;
    }
}
