/*
 * Error listener for the discover-mode update. It logs the failure with its stack trace and shows
 * the save-failed toast. Unlike the success path, it leaves the stored join and enabled flags and
 * the refresh timer as they were.
 */
package com.ixbeto.glideapp;

import android.util.Log;

import com.android.volley.VolleyError;
import com.ixbeto.glideapp.Utils.GlideErrorListener;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.ToastManager;

class DiscoverActivity$7 extends GlideErrorListener {
    final DiscoverActivity activity;

    DiscoverActivity$7(final DiscoverActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onErrorResponse(final VolleyError error) {
        Utils.log("DiscoverActivity", "GlideListener.onErrorResponse()" +
                " updateUserDiscoverMode() " + Log
                .getStackTraceString(error), 4);
        ToastManager.getInstance().show(activity.getString(R.string
                .ftue_mode_save_failed), 1);
    }
}
