package com.ixbeto.glideapp.Utils;

import android.widget.TextView;

/**
 * The conversation list's row parts that ChatSubtitle paints.
 */
public class ThreadListAdapter {

    /** Shown as subtitle when a thread has nothing to say. */
    public static String emptySubtitle = "";

    public static class ThreadsViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        /** The thread the row shows. */
        public String threadId;
    }
}
