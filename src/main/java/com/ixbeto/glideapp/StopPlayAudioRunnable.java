/*
 * Cancels the timer, stops the SDK recording and cleans up the upload. It then calls
 * ShowErrorRunnable.run directly on this same thread instead of posting it.
 */
package com.ixbeto.glideapp;

/**
 * The SDK can't keep the clip (no storage): recording and sending stop.
 */
class StopPlayAudioRunnable implements Runnable {

    final AudioRecordingScreen screen;

    StopPlayAudioRunnable(AudioRecordingScreen screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        screen.cancelTimer();
        screen.sdk.stopRecording();
        screen.cleanupUpload();
        new ShowErrorRunnable(screen, screen.getString(R.string.some_error)).run();
    }
}
