package com.ixbeto.glideapp;

/**
 * The link to the phone failed: playback ends and the screen tells so, then closes.
 */
class CriticalErrorTask implements Runnable {

    final IncomingVideoScreen screen;
    final byte error;

    CriticalErrorTask(IncomingVideoScreen screen, byte error) {
        this.screen = screen;
        this.error = error;
    }

    @Override
    public void run() {
        screen.stopPlayer();
        if (!screen.errorShown) {
            screen.showErrorDialog(screen.getString(R.string.player_lost_connection_with_phone) + " (" + error + ")");
        }
    }
}
