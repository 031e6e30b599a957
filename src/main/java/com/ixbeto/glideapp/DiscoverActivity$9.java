/*
 * Timer task posted by startRefreshTimer. It sends the user-active update with the activity's
 * shared listeners, and their callbacks reschedule this same runnable.
 */
package com.ixbeto.glideapp;

import com.ixbeto.glideapp.Utils.GlideVolleyServer;

class DiscoverActivity$9 implements Runnable {
    final DiscoverActivity activity;

    DiscoverActivity$9(final DiscoverActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        GlideVolleyServer.getInstance().updateDiscoverUserActive(activity.responseListener, activity.errorListener);
    }
}
