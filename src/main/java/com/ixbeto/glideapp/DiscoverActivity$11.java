/*
 * Success listener for the discover search request. It logs the raw response only when
 * GlideVolleyServer.isDebug is set, then takes the hits object and starts DiscoverActivity$11$1 on
 * the thread pool to parse it. The activity's searchInProgress flag stays set until that task
 * finishes.
 */
package com.ixbeto.glideapp;

import com.ixbeto.glideapp.Utils.GlideAsyncTask;
import com.ixbeto.glideapp.Utils.GlideListener;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.Utils;

import org.json.JSONObject;

class DiscoverActivity$11 extends GlideListener {
    final DiscoverActivity activity;

    DiscoverActivity$11(final DiscoverActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onResponse(final Object passJson) {
        final JSONObject response = (JSONObject) passJson;
        if (GlideVolleyServer.isDebug) {
            Utils.log("DiscoverActivity", "GlideListener.onResponse()" +
                    " searchNewFriends()" + (response == null ?
                    "null response" :
                    response.toString()), 1);
        }
        // A null response, or one without hits, still starts the task, with null. The task then
        // yields an empty list and clears the flag.
        final JSONObject jsonhits = response != null ? response.optJSONObject("hits") : null;
        new DiscoverActivity$11$1(this).executeOnExecutor(GlideAsyncTask.THREAD_POOL_EXECUTOR,
                new JSONObject[]{jsonhits});
    }

    /**
     * Called from the parsing task's pool thread when it starts on the search hits.
     */
    final void onProcessingStarted() {
        Utils.log("DiscoverActivity", "onResponse() - processing the search hits", 2);
    }
}
