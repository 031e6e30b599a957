/*
 * Parses one store purchase's JSON once, in the constructor, and keeps the fields callers read,
 * next to the untouched JSON text and the signature passed in.
 */
package com.ixbeto.glideapp.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: the purchase JSON and the store's signature over it.
 */
public class Purchase {
    private final String itemType;
    private final String orderId;
    private final String sku;
    private final String developerPayload;
    private final String token;
    private final String originalJson;
    private final String signature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        // Malformed JSON makes this throw JSONException, so no Purchase is built from unparsable
        // data; optString gives an empty string, never null, for a missing key.
        JSONObject o = new JSONObject(originalJson);
        orderId = o.optString("orderId");
        sku = o.optString("productId");
        developerPayload = o.optString("developerPayload");
        // Uses "token" when present and falls back to "purchaseToken"; with neither key the token
        // is an empty string.
        token = o.optString("token", o.optString("purchaseToken"));
        this.signature = signature;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    /**
     * The purchase token, which names this transaction at the store.
     */
    public String getTransactionId() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return new StringBuilder("PurchaseInfo(type:").append(itemType).append("):").append(originalJson).toString();
    }
}
