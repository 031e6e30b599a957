/*
 * Click handler for the new-chat notification built in DiscoverActivity$14. It opens
 * BroadcastActivity in activity_mode 71 for the enclosing runnable's thread, with no
 * message_to_open extra.
 */
package com.ixbeto.glideapp;

import android.content.Intent;
import android.view.View;

class DiscoverActivity$14$1 implements View.OnClickListener {
    final DiscoverActivity$14 outer;

    DiscoverActivity$14$1(final DiscoverActivity$14 outer) {
        super();
        this.outer = outer;
    }

    @Override
    public void onClick(final View v) {
        final Intent i = new Intent(outer.activity,
                BroadcastActivity.class);
        i.putExtra("activity_mode", 71);
        i.putExtra("selected_thread_id", outer.thread.getThreadId());
        outer.activity.startActivity(i);
    }
}
