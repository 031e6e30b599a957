/*
 * Stops the player first and then finishes the screen, so playback is released before the activity
 * closes.
 */
package com.ixbeto.glideapp;

/**
 * The player stopped while stalled, so no more data comes: playback ends and the screen closes.
 */
class StallCheckTask implements Runnable {

    final IncomingVideoScreen screen;

    StallCheckTask(IncomingVideoScreen screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        screen.stopPlayer();
        screen.finish();
    }
}
