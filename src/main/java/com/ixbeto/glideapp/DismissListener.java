/*
 * Dialog button listener: any button dismisses the dialog first and then finishes the
 * IncomingPictureScreen, so the which argument is never consulted.
 */
package com.ixbeto.glideapp;

import android.content.DialogInterface;

/**
 * Closes the picture screen with its error dialog.
 */
class DismissListener implements DialogInterface.OnClickListener {

    final IncomingPictureScreen screen;

    DismissListener(IncomingPictureScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        screen.finish();
    }
}
