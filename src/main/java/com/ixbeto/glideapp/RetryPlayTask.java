/*
 * All the work is in togglePlayback; being a Runnable lets the retry run whenever this is posted.
 */
package com.ixbeto.glideapp;

/**
 * Tries playback through the phone again once the link is old enough.
 */
class RetryPlayTask implements Runnable {

    final IncomingVideoScreen screen;

    RetryPlayTask(IncomingVideoScreen screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        screen.togglePlayback();
    }
}
