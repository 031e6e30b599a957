/*
 * Runnable that stops the IncomingVideoScreen's player and then finishes that screen; unlike
 * EosTask, it sends nothing to the phone.
 */
package com.ixbeto.glideapp;

/**
 * The sender's data stopped coming: playback ends and the screen closes.
 */
class DataTimeoutTask implements Runnable {

    final IncomingVideoScreen screen;

    DataTimeoutTask(IncomingVideoScreen screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        screen.stopPlayer();
        screen.finish();
    }
}
