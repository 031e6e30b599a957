package com.ixbeto.glideapp;

/**
 * The link to the phone failed while recording: recording stops and the screen tells so.
 */
class CriticalErrorRunnable implements Runnable {

    final AudioRecordingScreen screen;
    final byte error;

    CriticalErrorRunnable(AudioRecordingScreen screen, byte error) {
        this.screen = screen;
        this.error = error;
    }

    @Override
    public void run() {
        screen.cancelTimer();
        screen.sdk.stopRecording();
        screen.cleanupUpload();
        new ShowErrorRunnable(screen, screen.getString(R.string.network_lost_error) + " (" + error + ")").run();
    }
}
