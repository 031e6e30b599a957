/*
 * Clears isPrepared, hides the spinner, and shows the thumbnail and play mark again, so the next
 * play does not rely on an earlier preparation.
 */
package com.ixbeto.glideapp;

import android.view.View;

/**
 * Back to the screen before playback: the play mark over the thumbnail, ready for a tap.
 */
class ResetTask implements Runnable {

    final IncomingVideoScreen screen;

    ResetTask(IncomingVideoScreen screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        screen.isPrepared = false;
        screen.progressBar.setVisibility(View.GONE);
        screen.thumbnailImageView.setVisibility(View.VISIBLE);
        screen.playImageView.setVisibility(View.VISIBLE);
    }
}
