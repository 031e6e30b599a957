/*
 * Formats a message timestamp relative to the current clock, so the result can change with each
 * call. The time of day is shown when both fall on the same day, and the short date otherwise.
 */
package com.ixbeto.glideapp.helpers;

import android.text.format.DateUtils;

import java.text.DateFormat;

/**
 * Time of a message for display: the time of day for today's messages, else the date.
 */
public class GlideTimeFormatter {

    public static String formatTime(long timestampMs) {
        return DateUtils.formatSameDayTime(timestampMs, System.currentTimeMillis(), DateFormat.SHORT, DateFormat.SHORT).toString();
    }
}
