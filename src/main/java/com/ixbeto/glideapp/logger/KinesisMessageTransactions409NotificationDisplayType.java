/*
 * Lists the display outcomes of a received message. getValue gives the int to put in the event;
 * here it also equals each constant's ordinal.
 */
package com.ixbeto.glideapp.logger;

/**
 * How a received message was shown, sent with the 403 notification event as "displayType". NONE
 * is never sent.
 */
public enum KinesisMessageTransactions409NotificationDisplayType {
    NONE(0),
    STATUSBAR_NOTIFICATION(1),
    IGNORED_FROM_SETTINGS(2),
    IGNORED_PENDING(3);

    private final int value;

    KinesisMessageTransactions409NotificationDisplayType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
