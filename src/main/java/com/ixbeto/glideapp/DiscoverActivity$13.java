/*
 * Runnable passed to runOnUiThread so that a notification built on the observer's calling thread
 * is shown on the UI thread.
 */
package com.ixbeto.glideapp;

import com.ixbeto.glideapp.model.GlideNotification;

class DiscoverActivity$13 implements Runnable {
    final DiscoverActivity activity;
    final GlideNotification notification;

    DiscoverActivity$13(final DiscoverActivity activity, final GlideNotification notification) {
        this.activity = activity;
        this.notification = notification;
    }

    @Override
    public void run() {
        notification.show();
    }
}
