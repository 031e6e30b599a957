/*
 * Defines the ordered tour steps and maps a stored ordinal back to its step.
 */
package com.ixbeto.glideapp.managers;

/**
 * Steps of the first-chat tour with the onboarding bot. The step is stored by its ordinal
 * (SharedPrefsManager first Sarah tour state): a reset stores START, and a missing value reads as
 * FINISHED.
 */
public class WalkieTalkieTourStateMachine {

    public enum State {
        START,
        RECORD,
        SEND,
        WATCH_REPLY,
        FINISHED;

        /**
         * An ordinal outside the known steps reads as FINISHED.
         */
        public static State fromOrdinal(int ordinal) {
            State[] states = values();
            // For example, 2 gives SEND, while -1 or 5 (past the five steps) gives FINISHED, so a
            // stored value out of range ends the tour.
            if (ordinal < 0 || ordinal >= states.length) {
                return FINISHED;
            }
            return states[ordinal];
        }
    }
}
