/*
 * Receives the phone's answer to a picture request: RESPONSE_OK starts the screen's wait timeout,
 * and any other code shows the network-lost error on IncomingPictureScreen.
 */
package com.ixbeto.glideapp;

/**
 * The phone got the picture request: the screen waits for the picture; else it shows the error.
 */
class ThumbnailCallback implements SdkResponseHandler.ResponseListener {

    final IncomingPictureScreen screen;

    ThumbnailCallback(IncomingPictureScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onResponseReceived(int response) {
        if (response == RESPONSE_OK) {
            screen.startTimeout();
        } else {
            screen.showErrorMessage(screen.getString(R.string.network_lost_error));
        }
    }
}
