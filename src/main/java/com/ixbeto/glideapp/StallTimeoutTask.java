/*
 * Shows the spinner only if a player exists and still reports state 5 when this runs; otherwise it
 * does nothing.
 */
package com.ixbeto.glideapp;

import android.view.View;

/**
 * The clip has been stalled for 3 s: the screen shows that it is waiting for data.
 */
class StallTimeoutTask implements Runnable {

    final IncomingVideoScreen screen;

    StallTimeoutTask(IncomingVideoScreen screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        if (screen.player != null && screen.player.getPlayerState() == 5) {
            screen.progressBar.setVisibility(View.VISIBLE);
        }
    }
}
