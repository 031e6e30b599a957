/*
 * Handles OK on the video screen's error dialog by only dismissing the dialog; the screen
 * reference is held but nothing else happens here.
 */
package com.ixbeto.glideapp;

import android.content.DialogInterface;

/**
 * OK on the video screen's error dialog dismisses it (its dismiss listener closes the screen).
 */
class OkClickListener implements DialogInterface.OnClickListener {

    final IncomingVideoScreen screen;

    OkClickListener(IncomingVideoScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
