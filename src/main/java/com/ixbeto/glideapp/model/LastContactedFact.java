/*
 * Gives a fun-fact sentence for a thread. It says when the thread was last contacted, using a
 * relative time, or prompts a first contact when no usable timestamps exist.
 */
package com.ixbeto.glideapp.model;

import android.content.Context;

import androidx.core.util.Pair;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;

public class LastContactedFact extends FunFact {
    private final String threadId;

    public LastContactedFact(String userId, String threadId) {
        super(userId);
        this.threadId = threadId;
    }

    @Override
    public String describe() {
        // Loads the thread and a pair of timestamps, keyed by the inherited text and the thread
        // id. The second timestamp is the one shown.
        Pair<GlideThread, Pair<Long,Long>> timestamps = Diablo1DatabaseHelper.getInstance().getThreadWithTimestamps(text, threadId);
        String channel = timestamps.first.getDisplayTitle();
        Context context = GlideApplication.appContext;
        long threadClearedAt = timestamps.first.getDateLastClearedAllMessagesMs();
        // A time is shown only when the second timestamp is positive and either the first
        // timestamp or the thread's cleared time is positive.
        if ((timestamps.second.first > 0 || threadClearedAt > 0) && timestamps.second.second > 0) {
            long deltaMs = SystemInfo.getNowMs() - timestamps.second.second;
            String stamp;
            // Up to 61 seconds the relative span uses 1000 ms resolution; beyond that it uses
            // 60000 ms.
            if (deltaMs <= 61 * 1000) {
                stamp = (String) Utils.getRelativeTimeSpan(timestamps.second.second, 1000L, 16384);
            } else {
                stamp = (String) Utils.getRelativeTimeSpan(timestamps.second.second, 60000L, 16384);
            }
            int resId = R.string.last_contacted;
            // more than a week and a minute ago
            if (deltaMs > 604860000L) {
                // Example: eight days ago gives 691200000 ms, which exceeds the limit and picks
                // the long-time-ago string.
                resId = R.string.last_contacted_long_time_ago;
            }
            return context.getString(resId, channel, stamp);
        }
        // Without qualifying timestamps, only the thread title is filled into the first-contact
        // prompt.
        return context.getString(R.string.initiate_first_contact, channel);
    }
}
