/*
 * Receives the phone's answer to the start request. RESPONSE_OK starts the screen's timeout.
 * Anything else posts ShowErrorRunnable to the UI thread with the network-lost message, since only
 * that thread may change views.
 */
package com.ixbeto.glideapp;

/**
 * The phone got the start request: the screen waits for its answer (ClipReceiver) for a while.
 */
class StartRecordingCallback implements SdkResponseHandler.ResponseListener {

    final AudioRecordingScreen screen;

    StartRecordingCallback(AudioRecordingScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onResponseReceived(int response) {
        if (response == RESPONSE_OK) {
            screen.startTimeout();
        } else {
            screen.runOnUiThread(new ShowErrorRunnable(screen, screen.getString(R.string.network_lost_error)));
        }
    }
}
