package com.ixbeto.glideapp;

import java.util.TimerTask;

/**
 * The phone did not answer the start request in time (runs on the timer's thread).
 */
class ClipTimeoutTask extends TimerTask {

    final AudioRecordingScreen screen;

    ClipTimeoutTask(AudioRecordingScreen screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        screen.runOnUiThread(new ShowErrorRunnable(screen, screen.getString(R.string.network_lost_error)));
    }
}
