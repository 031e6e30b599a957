/*
 * Sets isPrepared before calling doPlay, so the flag is already true when playback starts.
 */
package com.ixbeto.glideapp;

/**
 * The phone's data reached the player: it can play.
 */
class ReadyForPlayerTask implements Runnable {

    final IncomingVideoScreen screen;

    ReadyForPlayerTask(IncomingVideoScreen screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        screen.isPrepared = true;
        screen.doPlay();
    }
}
