/*
 * Each setter forwards to an inherited GlideDialogBuiler method and returns this as a
 * GlideDialogBuilder, so calls keep chaining with this class's methods.
 */
package com.ixbeto.glideapp.ui;

import android.content.Context;

/**
 * The app's dialog builder: GlideDialogBuiler's styling (button colour, fixed width, show
 * callback) plus the setters the screens use by name.
 */
public class GlideDialogBuilder extends GlideDialogBuiler {

    public GlideDialogBuilder(Context context) {
        super(context);
    }

    public GlideDialogBuilder setTitleRes(int titleId) {
        setTitle(titleId);
        return this;
    }

    public GlideDialogBuilder setTitleText(CharSequence title) {
        setTitle(title);
        return this;
    }

    public GlideDialogBuilder setMessageText(CharSequence message) {
        setMessage(message);
        return this;
    }

    /**
     * Runs the action each time the dialog is shown, after the styling. May be set after
     * create(): the dialog reads it when it is shown.
     */
    public GlideDialogBuilder setOnShowAction(Runnable action) {
        setShowCallback(action);
        return this;
    }

    public GlideDialogBuilder setOnShowRunnable(Runnable runnable) {
        // Another name for setOnShowAction; both end in the same setShowCallback call.
        return setOnShowAction(runnable);
    }
}
