/*
 * Negative button of the welcome dialog. It only closes the dialog and sends no discover-mode
 * change.
 */
package com.ixbeto.glideapp;

import android.content.DialogInterface;

class DiscoverActivity$5 implements DialogInterface.OnClickListener {
    final DiscoverActivity activity;

    DiscoverActivity$5(final DiscoverActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
