/*
 * Replaces the loading text of IncomingPictureScreen with an error string and makes it visible;
 * because it changes views, it has to run on the UI thread.
 */
package com.ixbeto.glideapp;

import android.view.View;

/**
 * Puts the error in place of the loading text.
 */
class ThumbnailErrorRunnable implements Runnable {

    final IncomingPictureScreen screen;
    final String errorToShow;

    ThumbnailErrorRunnable(IncomingPictureScreen screen, String errorToShow) {
        this.screen = screen;
        this.errorToShow = errorToShow;
    }

    @Override
    public void run() {
        screen.loadingTextView.setText(errorToShow);
        screen.loadingTextView.setVisibility(View.VISIBLE);
    }
}
