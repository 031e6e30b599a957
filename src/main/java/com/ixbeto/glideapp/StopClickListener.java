/*
 * Handles the stop tap on the recording screen; requestId is the notification id to cancel, and -1
 * means none.
 */
package com.ixbeto.glideapp;

import android.view.View;

import androidx.core.app.NotificationManagerCompat;

import com.ixbeto.glideapp.model.SendGlideMsgIntentService;

/**
 * Ends the recording: the clip's end goes to the phone, the notification that started it is
 * dismissed, and the screen closes.
 */
class StopClickListener implements View.OnClickListener {

    final AudioRecordingScreen screen;
    final int requestId;

    StopClickListener(AudioRecordingScreen screen, int requestId) {
        this.screen = screen;
        this.requestId = requestId;
    }

    @Override
    public void onClick(View v) {
        screen.cancelTimer();
        // Disabling the button at once keeps a second tap from running this again.
        screen.stopButton.setEnabled(false);
        screen.progressBar.setVisibility(View.VISIBLE);
        // If the SDK's stopRecording returns true, the local upload is cleaned up; if it returns
        // false, the phone is told to stop the audio clip instead.
        if (screen.sdk.stopRecording()) {
            screen.cleanupUpload();
        } else {
            SendGlideMsgIntentService.stopAudioClip();
        }
        // recording is cleared before scheduleStopCheck, so StopCheckRunnable finishes the screen
        // on its first run.
        screen.recording = false;
        screen.unregisterClipReceiver();
        if (requestId != -1) {
            NotificationManagerCompat.from(screen).cancel(requestId);
        }
        screen.scheduleStopCheck();
    }
}
