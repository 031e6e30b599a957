// Stand-in for the Play Store's in-app billing (test scope): its billing service and purchase screen, for a user who has bought nothing.
package devices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The Play Store's billing service (action com.android.vending.billing.InAppBillingService.BIND in com.android.vending),
 * bound by the app as on a phone, answering in-app billing version 3: billing and subscriptions are supported, the
 * store lists the app's remove-ads subscription, the user owns nothing, and a buy intent opens the store's purchase
 * screen, which the user leaves with back (the purchase ends unpaid). Only a test's own call (buy) puts a purchase
 * in the store, signed with the store's key, and the store then sends PURCHASES_UPDATED.
 */
public final class PlayBilling {
    private static final String STORE = "com.android.vending";
    /** Owned purchases by sku: the purchase JSON and its signature. */
    private static final Map<String, String[]> owned = new LinkedHashMap<>();
    private static KeyPair key;
    private static int orders;

    private PlayBilling() {
    }

    /** The store on a new phone: nothing bought; its billing service bindable and its purchase screen installed. */
    public static void install() {
        synchronized (owned) {
            owned.clear();
        }
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(STORE);
        IBinder binder = Robolectric.buildService(BillingService.class, bind).create().get().onBind(bind);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(STORE, BillingService.class.getName()), binder);
        ActivityInfo screen = new ActivityInfo();
        screen.packageName = STORE;
        screen.name = PurchaseScreen.class.getName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(screen);
    }

    /** The user buys a subscription (a test's own call): the store holds the purchase and tells the apps. Returns it. */
    public static JSONObject buy(String sku, String developerPayload) throws JSONException, GeneralSecurityException {
        JSONObject purchase = new JSONObject().put("orderId", "GPA.3300-" + (++orders))
                .put("packageName", RuntimeEnvironment.getApplication().getPackageName()).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", developerPayload).put("purchaseToken", UUID.randomUUID().toString())
                .put("autoRenewing", true);
        if (key == null) {
            // The key pair is made here for each run, so a purchase signature checked against the
            // app's own embedded public key fails. The Play Store signs with the key pair whose
            // public half the app's developer was given.
            key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key.getPrivate());
        signer.update(purchase.toString().getBytes());
        synchronized (owned) {
            owned.put(sku, new String[]{purchase.toString(), Base64.encodeToString(signer.sign(), Base64.NO_WRAP)});
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        return purchase;
    }

    /** The store's billing service. */
    public static class BillingService extends Service {
        private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                ArrayList<String> details = new ArrayList<>();
                for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                    // the products the app's developer lists in the store: one subscription
                    if ("subs".equals(type) && "subscription_remove_ads_3_months".equals(sku)) {
                        details.add("{\"productId\":\"" + sku + "\",\"type\":\"subs\",\"price\":\"$4.99\","
                                + "\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\","
                                + "\"title\":\"Remove ads (3 months)\",\"description\":\"No ads for 3 months\"}");
                    }
                }
                Bundle answer = response(0);
                answer.putStringArrayList("DETAILS_LIST", details);
                return answer;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                synchronized (owned) {
                    if (owned.containsKey(sku)) {
                        return response(7);
                    }
                }
                Intent screen = new Intent().setComponent(new ComponentName(STORE, PurchaseScreen.class.getName()))
                        .putExtra("sku", sku).putExtra("type", type).putExtra("developerPayload", developerPayload);
                Bundle answer = response(0);
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingService.this, 0, screen,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                return answer;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                ArrayList<String> skus = new ArrayList<>();
                ArrayList<String> data = new ArrayList<>();
                ArrayList<String> signatures = new ArrayList<>();
                synchronized (owned) {
                    // Every owned purchase is returned whatever type is asked for, so an "inapp"
                    // query also lists subscriptions. The Play Store returns only the purchases of
                    // the requested type.
                    for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
                        skus.add(purchase.getKey());
                        data.add(purchase.getValue()[0]);
                        signatures.add(purchase.getValue()[1]);
                    }
                }
                Bundle answer = response(0);
                answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return answer;
            }
        };

        private static Bundle response(int code) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", code);
            return bundle;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return binder;
        }
    }

    /** The store's purchase screen: it shows the subscription, and the user backs out of it. */
    public static class PurchaseScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TextView offer = new TextView(this);
            offer.setText("Google Play: " + getIntent().getStringExtra("sku") + " - Subscribe");
            setContentView(offer);
        }

        @Override
        protected void onResume() {
            super.onResume();
            new Handler(Looper.getMainLooper()).post(this::onBackPressed);
        }

        @Override
        public void onBackPressed() {
            setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
            finish();
        }
    }
}
