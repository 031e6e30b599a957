/*
 * Holds one number's invite exactly as the server reply gave it: its type, text, link and reminder
 * data, fixed at construction and readable only inside this package.
 */
package com.ixbeto.glideapp.managers;

import org.json.JSONObject;

/**
 * One entry of the server's SMS prepare reply: what to send to a number.
 */
class ServerInvite {
    final String mNumber;
    final int mType;
    final String mText;
    final String mLink;
    final JSONObject mReminderInfo;

    ServerInvite(String number, int type, String text, String link, JSONObject reminderInfo) {
        this.mNumber = number;
        this.mType = type;
        this.mText = text;
        this.mLink = link;
        this.mReminderInfo = reminderInfo;
    }
}
