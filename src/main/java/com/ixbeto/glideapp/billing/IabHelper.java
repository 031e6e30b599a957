package com.ixbeto.glideapp.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-app billing helper. The Play store can't be reached from this build, so its store side is a
 * stand-in: setup succeeds, the inventory holds no purchases and a purchase flow ends unpaid. Only
 * a test may put a purchase into the store (setStorePurchaseForTest). The public key is kept as
 * given; it is not decoded and nothing is verified with it here (the server verifies purchases).
 * Callbacks arrive on the main thread.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int IABHELPER_ERROR_BASE = -1000;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * The store's own record: sku -> purchase. Empty unless a test puts a purchase there.
     */
    private static final Map<String, Purchase> storePurchases = new LinkedHashMap<>();

    private final Context context;
    private final String signatureBase64;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean setupDone = false;
    private boolean connecting = false;
    private boolean disposed = false;
    private String asyncOperation = null;

    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;
    private String purchasingSku;

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.signatureBase64 = base64PublicKey;
    }

    @VisibleForTesting
    public static void setStorePurchaseForTest(Purchase purchase) {
        synchronized (storePurchases) {
            if (purchase == null) {
                storePurchases.clear();
            } else {
                storePurchases.put(purchase.getSku(), purchase);
            }
        }
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                connecting = false;
                if (disposed) {
                    return;
                }
                setupDone = true;
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                }
            }
        });
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public void dispose() {
        setupDone = false;
        connecting = false;
        disposed = true;
        purchaseListener = null;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Starts buying a subscription. With no store to show a purchase screen, the flow ends as if
     * the user left it: unpaid, with no purchase.
     */
    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        checkSetupDone("launchSubscriptionPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        purchasingSku = sku;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (purchaseListener != null) {
                    handleActivityResult(purchaseRequestCode, Activity.RESULT_CANCELED, null);
                }
            }
        });
    }

    /**
     * Ends a purchase flow started here; returns false for any other request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        flagEndAsync();
        IabResult result;
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase of " + purchasingSku + " ended unpaid.");
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_ERROR, "Unknown purchase response.");
        }
        listener.onIabPurchaseFinished(result, null);
        return true;
    }

    /**
     * Reads the owned purchases from the store. skuList names every SKU in the purchase history.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus, final boolean queryHistory,
                                    final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        final Inventory inventory = new Inventory();
        synchronized (storePurchases) {
            inventory.skuList = new ArrayList<>(storePurchases.keySet());
            inventory.purchaseMap.putAll(storePurchases);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                if (!disposed && listener != null) {
                    listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
                }
            }
        });
    }

    public static String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK:
                return "0:OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED:
                return "1:User Canceled";
            case 2:
                return "2:Unknown";
            case 3:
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
            case IABHELPER_BAD_RESPONSE:
                return "-1002:Bad response received";
            case IABHELPER_USER_CANCELLED:
                return "-1005:User cancelled";
            case IABHELPER_UNKNOWN_ERROR:
                return "-1008:Unknown error";
            default:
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
