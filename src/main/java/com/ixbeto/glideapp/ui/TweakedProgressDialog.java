/*
 * Sets up a spinner with no progress value that a tap outside can't close, and turns the failures
 * of show() and dismiss() into log lines instead of exceptions.
 */
package com.ixbeto.glideapp.ui;

import android.app.ProgressDialog;
import android.content.Context;

import com.ixbeto.glideapp.Utils.Utils;

/**
 * ProgressDialog that can be shown and dismissed from delayed callbacks: a show while its screen
 * is finishing, or a dismiss after its window is gone, is skipped instead of throwing.
 */
public class TweakedProgressDialog extends ProgressDialog {

    public TweakedProgressDialog(Context context) {
        super(context);
        setIndeterminate(true);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void show() {
        // Any RuntimeException is caught here, a wider net than dismiss() uses.
        try {
            super.show();
        } catch (RuntimeException e) {
            // WindowManager.BadTokenException: the screen is already gone.
            Utils.log("TweakedProgressDialog", "show() skipped: " + e, 3);
        }
    }

    @Override
    public void dismiss() {
        // Only IllegalArgumentException is caught, so other failures of dismiss() still reach the
        // caller.
        try {
            super.dismiss();
        } catch (IllegalArgumentException e) {
            // The view is no longer attached to the window manager.
            Utils.log("TweakedProgressDialog", "dismiss() skipped: " + e, 3);
        }
    }
}
