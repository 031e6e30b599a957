/*
 * Success listener for the discover-mode update, carrying the requested mode. After optional debug
 * logging it records the first join in shared preferences. It then starts the refresh timer when
 * the mode was turned on, or stops it when the mode was turned off.
 */
package com.ixbeto.glideapp;

import com.ixbeto.glideapp.Utils.GlideListener;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.SharedPrefsManager;

import org.json.JSONObject;

class DiscoverActivity$8 extends GlideListener {
    final DiscoverActivity activity;
    final boolean updateMode;

    DiscoverActivity$8(final DiscoverActivity activity, final boolean flag) {
        super();
        this.activity = activity;
        updateMode = flag;
    }

    @Override
    public final void onResponse(final Object passJson) {
        final JSONObject response = (JSONObject) passJson;
        if (GlideVolleyServer.isDebug) {
            Utils.log("DiscoverActivity",
                    "GlideListener.onResponse()" +
                            " updateUserDiscoverMode() " + (response == null ?
                            "null response" :
                            response.toString()), 1);
        }
        // The enabled flag is written only on the first successful join. Later mode changes still
        // reach the timer but leave the stored isDiscoverEnabled value unchanged.
        if (!SharedPrefsManager.getInstance().isAppUserJoinedToDiscover()) {
            SharedPrefsManager.getInstance().setAppUserJoinedToDiscover(true);
            SharedPrefsManager.getInstance().setDiscoverEnabled(updateMode);
        }
        if (updateMode) {
            activity.startRefreshTimer();
        } else {
            activity.stopRefreshTimer();
        }
    }
}
