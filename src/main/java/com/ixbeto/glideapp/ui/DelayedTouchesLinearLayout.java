/*
 * Both touch hooks compare the wall clock against one stored deadline, so the layout swallows
 * every touch before that deadline and acts as a plain LinearLayout after it.
 */
package com.ixbeto.glideapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * A LinearLayout that drops every touch until a given time, so content that just appeared (an
 * ad) can't be tapped by accident.
 */
public class DelayedTouchesLinearLayout extends LinearLayout {

    /**
     * Zero until set, which is always in the past, so touches pass through from the start. Because
     * it is compared with currentTimeMillis, a change of the device clock moves the blocked
     * window.
     */
    private long delayedTouchesTimestamp;

    public DelayedTouchesLinearLayout(Context context) {
        super(context);
    }

    public DelayedTouchesLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DelayedTouchesLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param timestamp wall clock time in ms (System.currentTimeMillis) before which touches are
     *                  dropped
     */
    public void setDelayedTouchesTimestamp(long timestamp) {
        delayedTouchesTimestamp = timestamp;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taken here and dropped in onTouchEvent, so no child sees the touch.
        return System.currentTimeMillis() < delayedTouchesTimestamp || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes the intercepted event so it goes nowhere. For example, with a
        // deadline of now + 1000, a tap 300 ms later is eaten and a tap 1200 ms later reaches the
        // children.
        if (System.currentTimeMillis() < delayedTouchesTimestamp) {
            return true;
        }
        return super.onTouchEvent(event);
    }
}
