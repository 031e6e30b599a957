/*
 * Shows the upload-failed error on AudioRecordingScreen by running a ShowErrorRunnable in place,
 * on whatever thread runs this one.
 */
package com.ixbeto.glideapp;

/**
 * Sending the clip failed.
 */
class UploadFailedRunnable implements Runnable {

    final AudioRecordingScreen screen;

    UploadFailedRunnable(AudioRecordingScreen screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        new ShowErrorRunnable(screen, screen.getString(R.string.error_failed_to_upload_video)).run();
    }
}
