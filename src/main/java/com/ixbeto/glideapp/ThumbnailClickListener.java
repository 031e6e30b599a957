/*
 * Closes the IncomingPictureScreen when its picture is tapped, by calling finish on the screen it
 * was built with.
 */
package com.ixbeto.glideapp;

import android.view.View;

/**
 * A tap on the picture closes it.
 */
class ThumbnailClickListener implements View.OnClickListener {

    final IncomingPictureScreen screen;

    ThumbnailClickListener(IncomingPictureScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onClick(View v) {
        screen.finish();
    }
}
