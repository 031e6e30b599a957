/*
 * Body of a mute dialog that offers four radio buttons for a mute duration. confirm reports the
 * checked choice to the listener as a MuteType. Only the constructor that takes a callback sets
 * the listener and pre-checks the one-hour option; the other constructors leave the listener null,
 * so confirm does nothing for them.
 */
package com.ixbeto.glideapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.ixbeto.glideapp.R;

public class MuteDialogContent extends LinearLayout {

    public enum MuteType {
        /**
         * Reported when none of the four buttons is checked.
         */
        MUTE_TIME_NONE,
        MUTE_TIME_ONE_HOUR,
        MUTE_TIME_EIGHT_HOURS,
        MUTE_TIME_ONE_DAY,
        MUTE_TIME_INDEFINITE,
    }

    public interface OnConfirmedListener {
        void onConfirmed(MuteType muteType);
    }

    RadioButton oneHourButton;
    RadioButton eightHoursButton;
    RadioButton oneDayButton;
    RadioButton indefiniteButton;

    OnConfirmedListener listener;

    public MuteDialogContent(Context context) {
        super(context);
        initViews();
    }

    public MuteDialogContent(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MuteDialogContent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public MuteDialogContent(Context context, OnConfirmedListener callback) {
        super(context);
        initViews();
        listener = callback;
        oneHourButton.setChecked(true);
    }

    private void initViews() {
        // Inflates into this layout itself, so the buttons are found as its descendants.
        inflate(getContext(), 2131493078, this);
        oneHourButton = (RadioButton) findViewById(R.id.radio_mute_one_hour);
        eightHoursButton = (RadioButton) findViewById(R.id.radio_mute_eight_hours);
        oneDayButton = (RadioButton) findViewById(R.id.radio_mute_one_day);
        indefiniteButton = (RadioButton) findViewById(R.id.radio_mute_indefinitely);
    }

    public void confirm() {
        if (listener != null) {
            MuteType muteType = MuteType.MUTE_TIME_NONE;
            // The buttons are tested in this order. If more than one reads as checked, the
            // earliest one in the order wins.
            if (oneHourButton.isChecked()) {
                muteType = MuteType.MUTE_TIME_ONE_HOUR;
            } else if (eightHoursButton.isChecked()) {
                muteType = MuteType.MUTE_TIME_EIGHT_HOURS;
            } else if (oneDayButton.isChecked()) {
                muteType = MuteType.MUTE_TIME_ONE_DAY;
            } else if (indefiniteButton.isChecked()) {
                muteType = MuteType.MUTE_TIME_INDEFINITE;
            }
            listener.onConfirmed(muteType);
        }
    }
}
