/*
 * While the screen's recording flag stays set, schedules itself again through scheduleStopCheck;
 * once it clears, it finishes the screen.
 */
package com.ixbeto.glideapp;

/**
 * Closes the screen once the recording has stopped.
 */
class StopCheckRunnable implements Runnable {

    final AudioRecordingScreen screen;

    StopCheckRunnable(AudioRecordingScreen screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        if (screen.recording) {
            screen.scheduleStopCheck();
        } else {
            screen.finish();
        }
    }
}
