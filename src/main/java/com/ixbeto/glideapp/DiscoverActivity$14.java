/*
 * Runs on the UI thread to show a notification for a new chat thread. It looks up the thread's
 * inviter in the local database and builds the text from the thread title. It fills the
 * notification with the inviter's name, picture URL and user id, then attaches
 * DiscoverActivity$14$1 so a tap opens that thread.
 */
package com.ixbeto.glideapp;

import android.text.TextUtils;

import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.model.GlideNotification;
import com.ixbeto.glideapp.model.GlideThread;
import com.ixbeto.glideapp.model.GlideUser;

class DiscoverActivity$14 implements Runnable {
    final DiscoverActivity activity;
    final GlideThread thread;

    DiscoverActivity$14(final DiscoverActivity activity, final GlideThread thread) {
        this.activity = activity;
        this.thread = thread;
    }

    @Override
    public void run() {
        Utils.log("DiscoverActivity", "display yellow notification, thread id="
                + thread.getThreadId(), 2);
        final GlideNotification gn = new GlideNotification(activity, null);
        // The creator must be in the local database; no notification is shown for a missing user.
        final GlideUser user = Diablo1DatabaseHelper.getInstance().getUser(thread
                .getGlideIdOfInvitor());
        if (user == null) {
            return;
        }
        // An empty or missing title gives the broadcast wording. Otherwise the title is formatted
        // into the discover_new_chat_title string.
        String msgbody = TextUtils.isEmpty(thread.getTitle()) ?
                activity.getString
                        (R.string.discover_new_chat_title_broadcast) :
                activity.getString(R.string
                        .discover_new_chat_title,
                        thread.getTitle());
        // The name is resolved with the application context rather than the activity.
        gn.setContent(user.getFullName
                (GlideApplication
                        .applicationContext), user.getPicUrl(),
                msgbody,
                user.getUserId());
        gn.setOnClickListener(new DiscoverActivity$14$1(this));
        gn.show();
    }

}
