/*
 * Handles a failed user-active update. It logs the error with its stack trace and still calls
 * startRefreshTimer, so a network failure does not end the periodic refresh loop.
 */
package com.ixbeto.glideapp;

import android.util.Log;

import com.android.volley.VolleyError;
import com.ixbeto.glideapp.Utils.GlideErrorListener;
import com.ixbeto.glideapp.Utils.Utils;

class DiscoverActivity$1 extends GlideErrorListener {
    final DiscoverActivity activity;

    DiscoverActivity$1(final DiscoverActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onErrorResponse(final VolleyError error) {
        Utils.log("DiscoverActivity", "GlideListener.onErrorResponse()" +
                " updateDiscoverUserActive()" + Log
                .getStackTraceString(error), 4);

        activity.startRefreshTimer();
    }
}
