/*
 * Fires when the wait for the picture runs out: it raises the screen's timeoutFired flag first,
 * then has the screen show the network-lost error.
 */
package com.ixbeto.glideapp;

import java.util.TimerTask;

/**
 * The picture did not come in time (runs on the timer's thread).
 */
class ThumbnailTimeoutTask extends TimerTask {

    final IncomingPictureScreen screen;

    ThumbnailTimeoutTask(IncomingPictureScreen screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        screen.timeoutFired = true;
        screen.showErrorMessage(screen.getString(R.string.network_lost_error));
    }
}
