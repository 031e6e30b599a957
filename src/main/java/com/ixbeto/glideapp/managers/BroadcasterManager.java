/*
 * Serves only as a namespace for two value types passed to broadcast screens. Its private
 * constructor means it is never instantiated.
 */
package com.ixbeto.glideapp.managers;

/**
 * The data a broadcast (live video message) hands to the screens showing it.
 */
public class BroadcasterManager {

    private BroadcasterManager() {
    }

    /**
     * Progress of a message being recorded: its duration in seconds (-1 while unknown) or, until
     * then, the fraction done (0..1, -1 unknown).
     */
    public static class RecordMetaData {
        public final String messageId;
        public final double duration;
        /**
         * Read duration first. For example, duration -1 with progress 0.5 means the length is not
         * known yet and half the recording is done.
         */
        public final float progress;

        public RecordMetaData(String messageId, double duration, float progress) {
            this.messageId = messageId;
            this.duration = duration;
            this.progress = progress;
        }
    }

    /**
     * The session a broadcast screen is started for.
     */
    public static class SessionData {
    }
}
