/*
 * Click handler for an incoming-message notification. It opens BroadcastActivity with
 * activity_mode 71 and the message's thread id. Only for video messages does it also pass the
 * message id as message_to_open.
 */
package com.ixbeto.glideapp;

import android.content.Intent;
import android.view.View;

import com.ixbeto.glideapp.model.GlideMessage;

class DiscoverActivity$12 implements View.OnClickListener {
    final DiscoverActivity activity;
    final GlideMessage message;

    DiscoverActivity$12(final DiscoverActivity activity, final GlideMessage message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void onClick(final View v) {

        final Intent i = new Intent(activity, BroadcastActivity
                .class);
        i.putExtra("activity_mode", 71);
        i.putExtra("selected_thread_id", message.getThreadId());
        if (message.getType().equals("video")) {
            i.putExtra("message_to_open", message.getMessageId());
        }
        activity.startActivity(i);

    }
}
