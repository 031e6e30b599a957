/*
 * Positive button of the welcome dialog. It turns discover mode on through updateUserDiscoverMode,
 * with no birthday to save, then closes the dialog.
 */
package com.ixbeto.glideapp;

import android.content.DialogInterface;

class DiscoverActivity$4 implements DialogInterface.OnClickListener {
    final DiscoverActivity activity;

    DiscoverActivity$4(final DiscoverActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {

        activity.updateUserDiscoverMode(true, null);

        dialog.dismiss();
    }
}
