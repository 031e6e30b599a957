/*
 * Passes one error code to the listener the channel holds through callbackRef, when run on
 * whatever thread the task is posted to; it does nothing if callbackRef or its current value is
 * null.
 */
package renlario.client.wear.handheld;

import renlario.client.wear.MFAWUtils;

/**
 * Reports a critical error to the channel's listener on the channel's handler thread.
 */
class CriticalErrorTask implements Runnable {
    final HandheldChannel channel;
    final byte errorCode;

    CriticalErrorTask(HandheldChannel channel, byte errorCode) {
        this.channel = channel;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        MFAWUtils.CriticalErrorListener listener = channel.callbackRef != null ? channel.callbackRef.get() : null;
        if (listener != null) {
            listener.onCriticalError(errorCode);
        }
    }
}
