/*
 * Decides what follows a stopped player: nothing once the screen is finishing, doPlay while
 * hasIncomingData is true, and otherwise hiding the spinner and showing the play mark.
 */
package com.ixbeto.glideapp;

import android.view.View;

/**
 * The player stopped: while the sender is still connected it plays on, else the screen goes back
 * to the play mark.
 */
class StoppedRetryTask implements Runnable {

    final IncomingVideoScreen screen;

    StoppedRetryTask(IncomingVideoScreen screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        // The finishing check keeps a late run from restarting playback or touching the views of a
        // closing screen.
        if (screen.isFinishing()) {
            return;
        }
        if (screen.hasIncomingData()) {
            screen.doPlay();
        } else {
            screen.progressBar.setVisibility(View.GONE);
            screen.playImageView.setVisibility(View.VISIBLE);
        }
    }
}
