/*
 * Runs after the wait for a player: if the screen still has none and shows no error, it shows the
 * generic error.
 */
package com.ixbeto.glideapp;

/**
 * Direct playback needs a player: without one the screen tells so and closes.
 */
class ReadyCheckTask implements Runnable {

    final IncomingVideoScreen screen;

    ReadyCheckTask(IncomingVideoScreen screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        if (screen.player == null && !screen.errorShown) {
            screen.showErrorDialog(screen.getString(R.string.some_error));
        }
    }
}
