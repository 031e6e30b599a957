/*
 * Handles a failed friend search. It clears the activity's searchInProgress flag so a later
 * searchNewFriends call can start a new request, then logs a description of the Volley error and
 * shows a failure toast. Last, it posts DiscoverActivity$10$1 to the main handler to deliver an
 * empty result list.
 */
package com.ixbeto.glideapp;

import com.android.volley.VolleyError;
import com.ixbeto.glideapp.Utils.GlideErrorListener;
import com.ixbeto.glideapp.Utils.NetworkUtils;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.ToastManager;

class DiscoverActivity$10 extends GlideErrorListener {
    final DiscoverActivity activity;

    DiscoverActivity$10(final DiscoverActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onErrorResponse(final VolleyError error) {
        activity.searchInProgress.set(false);
        Utils.log("DiscoverActivity", "GlideListener.onErrorResponse()" +
                " searchNewFriends()" + NetworkUtils
                .describeVolleyError(error), 4);
        ToastManager.getInstance().show(activity.getString(R.string
                .discover_network_failure), 1);
        GlideApplication.getMainHandler().post(new DiscoverActivity$10$1(this));
    }

}
