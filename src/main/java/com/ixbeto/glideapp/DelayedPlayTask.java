/*
 * Holds one IncomingVideoScreen and, when run, calls its startPlayback with false; all timing
 * comes from whoever schedules the task.
 */
package com.ixbeto.glideapp;

/**
 * Starts playing at the time the phone was told (the phone itself is not asked again).
 */
class DelayedPlayTask implements Runnable {

    final IncomingVideoScreen screen;

    DelayedPlayTask(IncomingVideoScreen screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        screen.startPlayback(false);
    }
}
