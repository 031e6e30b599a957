package com.ixbeto.glideapp;

class HideSeekBarTask implements Runnable {

    final IncomingVideoScreen screen;

    HideSeekBarTask(IncomingVideoScreen screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        screen.hideSeekBar();
    }
}
