/*
 * Parses one product's JSON details, keeping the raw text and the product id; toString returns
 * that raw text behind a "SkuDetails:" prefix.
 */
package com.ixbeto.glideapp.billing;

import org.json.JSONException;
import org.json.JSONObject;

    public class SkuDetails {
        private final String productId;
        private final String json;

        public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {

            json = jsonSkuDetails;
            // Malformed JSON makes the constructor throw JSONException, while a missing productId
            // does not throw and yields an empty string.
            JSONObject o = new JSONObject(json);
            productId = o.optString("productId");
            o.optString("type");
            o.optString("price");
            o.optLong("price_amount_micros");
            o.optString("price_currency_code");
            o.optString("title");
            o.optString("description");
        }

        public String getProductId() {
            return productId;
        }

        @Override
        public String toString() {
            return new StringBuilder("SkuDetails:").append(json).toString();
        }
    }
