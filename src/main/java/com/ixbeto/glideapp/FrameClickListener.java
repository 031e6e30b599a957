package com.ixbeto.glideapp;

import android.view.View;

/**
 * A tap on the video plays or pauses it.
 */
class FrameClickListener implements View.OnClickListener {

    final IncomingVideoScreen screen;

    FrameClickListener(IncomingVideoScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onClick(View v) {
        // Click listener that hands every tap to IncomingVideoScreen.togglePlayback; the choice
        // between starting and pausing is made there.
        screen.togglePlayback();
    }
}
