/*
 * Keeps one app-wide toast. show() moves to the main looper when called from another thread, so
 * currentToast is only read and written there; it then cancels the previous toast and shows the
 * new one.
 */
package com.ixbeto.glideapp.managers;

import android.os.Looper;
import android.widget.Toast;

import com.ixbeto.glideapp.GlideApplication;

/**
 * Shows app-wide toasts from any thread; a new toast replaces the one still on screen.
 */
public class ToastManager {

    private static final ToastManager instance = new ToastManager();

    private Toast currentToast = null;

    private ToastManager() {
    }

    public static ToastManager getInstance() {
        return instance;
    }

    /**
     * @param duration Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1)
     */
    public void show(final CharSequence text, final int duration) {
        // Off the main thread, the same text and duration are reposted, and show() runs again on
        // the main thread, where this check passes.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            GlideApplication.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    show(text, duration);
                }
            });
            return;
        }
        if (currentToast != null) {
            currentToast.cancel();
        }
        currentToast = Toast.makeText(GlideApplication.appContext, text, duration);
        currentToast.show();
    }
}
