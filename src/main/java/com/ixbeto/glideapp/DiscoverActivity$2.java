/*
 * Success listener for the periodic user-active update. It may adopt a server-given refresh
 * interval, then calls startRefreshTimer to schedule the next update. Responses and
 * DiscoverActivity$9 therefore form a repeating loop while the user is joined to discover.
 */
package com.ixbeto.glideapp;

import android.text.TextUtils;

import com.ixbeto.glideapp.Utils.GlideListener;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.Utils;

import org.json.JSONObject;

class DiscoverActivity$2 extends GlideListener {
    final DiscoverActivity activity;

    DiscoverActivity$2(final DiscoverActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onResponse(final Object passJson) {
        final JSONObject response = (JSONObject) passJson;
        if (GlideVolleyServer.isDebug) {
            Utils.log("DiscoverActivity",
                    "GlideListener.onResponse()" +
                            " updateDiscoverUserActive()" + (response == null ? "null response" :
                            response.toString()), 1);
        }
        if (null != response && response.length() > 0) {
            final String validityPeriod = response.optString("validityPeriod");
            if (!TextUtils.isEmpty(validityPeriod)) {
                // validityPeriod is in seconds, so "120" becomes 120000 ms. The field is static,
                // so the new interval applies to every later timer start, on any instance.
                DiscoverActivity.refreshIntervalMs = Integer.parseInt(validityPeriod) * 1000;
            }
        }
        activity.startRefreshTimer();
    }
}
