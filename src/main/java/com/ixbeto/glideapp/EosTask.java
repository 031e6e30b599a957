/*
 * Runnable that stops the IncomingVideoScreen's player, reports the stop through
 * SendGlideMsgIntentService.stoppedPlayingClip, and finishes the screen only after the report has
 * been made.
 */
package com.ixbeto.glideapp;

import com.ixbeto.glideapp.model.SendGlideMsgIntentService;

/**
 * The clip played to its end: the phone is told, and the screen closes.
 */
class EosTask implements Runnable {

    final IncomingVideoScreen screen;

    EosTask(IncomingVideoScreen screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        screen.stopPlayer();
        SendGlideMsgIntentService.stoppedPlayingClip();
        screen.finish();
    }
}
