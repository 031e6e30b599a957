package com.ixbeto.glideapp;

/**
 * The clip reached its longest length: it is ended and sent, and the screen closes.
 */
class MaxDurationRunnable implements Runnable {

    final AudioRecordingScreen screen;

    MaxDurationRunnable(AudioRecordingScreen screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        screen.cancelTimer();
        screen.sdk.stopRecording();
        screen.cleanupUpload();
        screen.recording = false;
        screen.resetViews();
        screen.finish();
    }
}
