package com.ixbeto.glideapp;

import android.view.View;

/**
 * Tries to record again after an error.
 */
class BroadcastClickListener implements View.OnClickListener {

    final AudioRecordingScreen screen;

    BroadcastClickListener(AudioRecordingScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onClick(View v) {
        screen.startRecording();
    }
}
