package com.ixbeto.glideapp.interfaces;

import com.ixbeto.glideapp.model.GlideThread;
import com.ixbeto.glideapp.model.GlideUser;

/**
 * Callbacks for thread and user actions taken from the threads popup. Status changes carry their
 * time.
 */
public interface IThreadsPopup
{
    void onThreadStatusChanged(GlideThread thread, boolean isActive, long timestamp);
    void onThreadMuted(GlideThread thread);
    void onThreadDeleted(GlideThread thread);
    void onUserSelected(GlideUser user);
    void onUserBlocked(GlideUser chosenUser);
    /** The user confirmed the action offered for the thread (its name or its user). */
    void onThreadActionConfirmed(GlideThread thread);
    /** Mutes the thread for durationMs, or unmutes it (muted false, durationMs -1). */
    void setThreadMuted(GlideThread thread, boolean muted, long durationMs);
}
