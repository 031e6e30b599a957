package com.ixbeto.glideapp;

import android.view.View;

/**
 * The clip is recording: the pulsing stop button replaces the progress.
 */
class ClipCreatedRunnable implements Runnable {

    final AudioRecordingScreen screen;

    ClipCreatedRunnable(AudioRecordingScreen screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        screen.progressBar.setVisibility(View.INVISIBLE);
        screen.broadcastButton.setVisibility(View.INVISIBLE);
        screen.stopButtonLayout.setVisibility(View.VISIBLE);
        screen.stopCircleOne.startAnimation(screen.pulseAnimationOne);
        screen.stopCircleTwo.startAnimation(screen.pulseAnimationTwo);
    }
}
