package com.ixbeto.glideapp;

/**
 * No connection (to the network or the phone): recording can't start.
 */
class ClipStatusRunnable implements Runnable {

    final AudioRecordingScreen screen;

    ClipStatusRunnable(AudioRecordingScreen screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        screen.cancelTimer();
        new ShowErrorRunnable(screen, screen.getString(R.string.network_lost_error)).run();
    }
}
