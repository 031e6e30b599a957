/*
 * Decides on every call, from two checks read fresh each time, whether the failed-delivery poll
 * may go on; it keeps no state and cannot be instantiated.
 */
package com.ixbeto.glideapp.managers;

import com.ixbeto.glideapp.GlideApplication;

/**
 * What is left of the first live-message channel: PubnubFailService's auxiliary poll for failed
 * deliveries keeps running only while the app is in front and the live sync channel is down.
 */
public class PubnubManager {

    private PubnubManager() {
    }

    public static boolean shouldContinuePolling() {
        return GlideApplication.isInForeground() && !GlideWebSocketManager.getInstance().isSocketConnected(1);
    }
}
