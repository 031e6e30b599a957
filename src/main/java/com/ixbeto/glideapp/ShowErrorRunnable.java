/*
 * Resets the recording screen after a failure: clears the recording flag and clip uid, resets the
 * views, shows the message in a long toast, and shows the broadcast button again to retry. It
 * touches views, so it must run on the UI thread; StartRecordingCallback posts it with
 * runOnUiThread for that reason.
 */
package com.ixbeto.glideapp;

import android.view.View;
import android.widget.Toast;

/**
 * Recording did not start or stopped on an error: the screen tells so and offers to try again.
 */
class ShowErrorRunnable implements Runnable {

    final AudioRecordingScreen screen;
    final String errorMessage;

    ShowErrorRunnable(AudioRecordingScreen screen, String errorMessage) {
        this.screen = screen;
        this.errorMessage = errorMessage;
    }

    @Override
    public void run() {
        screen.recording = false;
        screen.clipUid = null;
        screen.resetViews();
        Toast.makeText(screen.getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
        screen.broadcastButton.setVisibility(View.VISIBLE);
    }
}
