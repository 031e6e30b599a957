/*
 * Handles a network failure during incoming playback: stops the player, then shows the network
 * error unless one is already up.
 */
package com.ixbeto.glideapp;

/**
 * A network error ends playback; the screen says so and closes.
 */
class NetworkErrorTask implements Runnable {

    final IncomingVideoScreen screen;

    NetworkErrorTask(IncomingVideoScreen screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        screen.stopPlayer();
        // Checking errorShown keeps a second dialog from stacking over one already shown.
        if (!screen.errorShown) {
            screen.showErrorDialog(screen.getString(R.string.application_error_network_not_available));
        }
    }
}
