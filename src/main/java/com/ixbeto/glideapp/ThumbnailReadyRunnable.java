/*
 * Shows an arrived bitmap on IncomingPictureScreen: sets it on thumbnailView, makes that view
 * visible and takes the loading text out of the layout with GONE. Because it changes views, it has
 * to run on the UI thread.
 */
package com.ixbeto.glideapp;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Shows the picture that arrived in place of the loading text.
 */
class ThumbnailReadyRunnable implements Runnable {

    final IncomingPictureScreen screen;
    final Bitmap thumbnail;

    ThumbnailReadyRunnable(IncomingPictureScreen screen, Bitmap thumbnail) {
        this.screen = screen;
        this.thumbnail = thumbnail;
    }

    @Override
    public void run() {
        screen.thumbnailView.setImageBitmap(thumbnail);
        screen.thumbnailView.setVisibility(View.VISIBLE);
        screen.loadingTextView.setVisibility(View.GONE);
    }
}
