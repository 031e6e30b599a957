/*
 * A check box for list rows whose only addition to AppCompatCheckBox is setCheckParams, a named
 * way for row code to set the box's visibility.
 */
package com.ixbeto.glideapp.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

/**
 * The check box of a selectable list row (contacts to invite, friends to pick).
 */
public class CheckView extends AppCompatCheckBox {

    public CheckView(Context context) {
        super(context);
    }

    public CheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows (View.VISIBLE) or hides (View.GONE) the check box of the row.
     */
    public void setCheckParams(int visibility) {
        // Any View visibility constant passes through unchanged, so INVISIBLE also works and keeps
        // the box's space in the row.
        setVisibility(visibility);
    }
}
