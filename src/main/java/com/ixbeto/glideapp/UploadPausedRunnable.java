/*
 * Makes the recording screen's progress bar visible while the upload waits; it only shows the bar
 * and never hides it.
 */
package com.ixbeto.glideapp;

import android.view.View;

/**
 * Sending the clip is paused: the screen shows it is waiting.
 */
class UploadPausedRunnable implements Runnable {

    final AudioRecordingScreen screen;

    UploadPausedRunnable(AudioRecordingScreen screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        screen.progressBar.setVisibility(View.VISIBLE);
    }
}
