/*
 * Unlike DismissListener, this reacts to the dialog's dismissal itself, however it happens, and
 * finishes the IncomingVideoScreen in response.
 */
package com.ixbeto.glideapp;

import android.content.DialogInterface;

/**
 * The video screen closes with its error dialog.
 */
class DismissListener2 implements DialogInterface.OnDismissListener {

    final IncomingVideoScreen screen;

    DismissListener2(IncomingVideoScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        screen.finish();
    }
}
