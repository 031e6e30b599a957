/*
 * Builds a styled TextView bar and adds it to the content FrameLayout of a screen picked by
 * findHost, in order: the anchor view's window, the given context's activity, then
 * GlideApplication's current activity. The static weak reference currentBar tracks the bar on
 * screen, so a new bar removes the old one first, and remove clears the reference when that bar
 * goes. Bars are always shown on the main thread via show or showDeferred. When no screen can host
 * the bar, the message goes out as a Toast on the application context.
 */
package com.ixbeto.glideapp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.Utils;

import java.lang.ref.WeakReference;

/**
 * The app's own message bar: a line of text at the bottom of the visible screen that goes away by
 * itself after its duration or when tapped. Without a screen to show on it falls back to a toast.
 */
public class Snackbar {

    private static final String TAG = "Snackbar";

    /** Delay of showDeferred, long enough for a finishing screen to hand over to the next one. */
    private static final long DEFERRED_DELAY_MS = 700;
    private static final long SHORT_DURATION_MS = 2000;
    private static final long LONG_DURATION_MS = 3500;

    /**
     * Bound to the main looper, so posts from any thread run on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The bar on screen, so a new one replaces it. */
    private static WeakReference<View> currentBar;

    private final Context context;
    /**
     * Weakly held, so a bar waiting to be shown keeps no view alive; a collected or detached
     * anchor falls through to the context lookup.
     */
    private final WeakReference<View> anchorRef;
    private final int textRes;
    private final CharSequence text;
    /**
     * Always in milliseconds once the constructor has mapped the Toast constants.
     */
    private final long duration;

    private Snackbar(Context context, View anchor, int textRes, CharSequence text, long duration) {
        this.context = context;
        this.anchorRef = anchor == null ? null : new WeakReference<>(anchor);
        this.textRes = textRes;
        this.text = text;
        // Toast's LENGTH_SHORT (0) and LENGTH_LONG (1) are accepted too; anything else is ms.
        if (duration == Toast.LENGTH_SHORT) {
            this.duration = SHORT_DURATION_MS;
        } else if (duration == Toast.LENGTH_LONG) {
            this.duration = LONG_DURATION_MS;
        } else {
            // Any other value is taken as milliseconds, for example 2000 stays 2000. Because 1
            // means LENGTH_LONG, a 1 ms duration can't be requested.
            this.duration = duration;
        }
    }

    /**
     * @param context the screen to show on; null or a context that is no visible screen means the
     *                current activity
     */
    public static Snackbar make(Context context, int resId, long durationMs) {
        // Has no anchor, so the host comes from the context or the current activity.
        return new Snackbar(context, null, resId, null, durationMs);
    }

    public static Snackbar make(Context context, CharSequence text, long durationMs) {
        return new Snackbar(context, null, 0, text, durationMs);
    }

    public static Snackbar makeText(Context context, CharSequence text, long durationMs) {
        return make(context, text, durationMs);
    }

    public static Snackbar makeFromRes(Context context, int resId, long durationMs) {
        return make(context, resId, durationMs);
    }

    /**
     * @param view any view of the screen to show on
     */
    public static Snackbar makeFromRes(View view, int resId, long durationMs) {
        // A null view gives a null context and no anchor, which leaves only the current activity
        // as host.
        return new Snackbar(view == null ? null : view.getContext(), view, resId, null, durationMs);
    }

    public static Snackbar makeWithText(Context context, CharSequence text, long durationMs) {
        return make(context, text, durationMs);
    }

    public static Snackbar makeWithText(View view, CharSequence text, long durationMs) {
        return new Snackbar(view == null ? null : view.getContext(), view, 0, text, durationMs);
    }

    /**
     * Shows the bar now (on the main thread).
     */
    public void show() {
        // On the main thread it shows at once; from any other thread it is posted to the main
        // thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showNow();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showNow();
                }
            });
        }
    }

    /**
     * Shows the bar a moment later, on whatever screen is current then (used when the calling
     * screen is finishing).
     */
    public void showDeferred() {
        // Always posted, even from the main thread, and the host is looked up only when the post
        // runs, 700 ms later.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showNow();
            }
        }, DEFERRED_DELAY_MS);
    }

    private CharSequence getText(Context ctx) {
        if (text != null) {
            return text;
        }
        // With neither text nor a resource id, the message is empty.
        return textRes != 0 ? ctx.getText(textRes) : "";
    }

    private void showNow() {
        ViewGroup host = findHost();
        // Prefers the host's context, then the given one, then the application context.
        Context ctx = host != null ? host.getContext() : (context != null ? context : GlideApplication.appContext);
        // With no context at all, the message is only logged.
        if (ctx == null) {
            Utils.log(TAG, "no context to show: " + text, 5);
            return;
        }
        CharSequence message = getText(ctx);
        if (host == null) {
            // Toast has only two lengths: anything over 2000 ms becomes LENGTH_LONG, so 3500 is
            // long and 2000 is short.
            Toast.makeText(ctx.getApplicationContext(), message,
                    duration > SHORT_DURATION_MS ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            return;
        }

        // Done before adding, so this class keeps at most one bar on screen at a time.
        dismissCurrent();

        final TextView bar = new TextView(ctx);
        // 14 dp, with 1.5 times that on the sides: at density 2 that is 28 px top and bottom and
        // 42 px left and right.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
                ctx.getResources().getDisplayMetrics());
        bar.setPadding(padding + padding / 2, padding, padding + padding / 2, padding);
        bar.setBackgroundColor(Color.rgb(0x32, 0x32, 0x32));
        bar.setTextColor(Color.WHITE);
        bar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        bar.setMaxLines(3);
        bar.setText(message);
        // A tap removes the bar early. The timed removal then finds no parent and does nothing.
        bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remove(bar);
            }
        });

        // Gravity.BOTTOM takes effect because the host is always a FrameLayout.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        host.addView(bar, lp);
        bar.setAlpha(0f);
        bar.animate().alpha(1f).setDuration(150).start();
        currentBar = new WeakReference<View>(bar);

        // Removes the bar after duration ms, for example 3500 ms for a LENGTH_LONG request.
        bar.postDelayed(new Runnable() {
            @Override
            public void run() {
                remove(bar);
            }
        }, duration);
    }

    /**
     * The content frame of the anchor's window, else of the given screen, else of the current
     * activity; null when none is showing.
     */
    private ViewGroup findHost() {
        View anchor = anchorRef == null ? null : anchorRef.get();
        // A detached anchor is skipped, since its root is no longer a window's view tree.
        if (anchor != null && anchor.isAttachedToWindow()) {
            View content = anchor.getRootView().findViewById(android.R.id.content);
            // Only a FrameLayout content view is used as host.
            if (content instanceof FrameLayout) {
                return (ViewGroup) content;
            }
        }
        Activity activity = toActivity(context);
        // Falls back to the current activity when the given context holds no activity or that
        // activity is finishing.
        if (activity == null || activity.isFinishing()) {
            activity = GlideApplication.getCurrentActivity();
        }
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        View content = activity.findViewById(android.R.id.content);
        return content instanceof FrameLayout ? (ViewGroup) content : null;
    }

    private static Activity toActivity(Context ctx) {
        // Unwraps ContextWrapper layers until it reaches an Activity. The application context ends
        // in a base that is not a wrapper, so it gives null.
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) {
                return (Activity) ctx;
            }
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return null;
    }

    private static void dismissCurrent() {
        View old = currentBar == null ? null : currentBar.get();
        if (old != null) {
            remove(old);
        }
    }

    private static void remove(View bar) {
        // A bar that is no longer attached has no parent, so nothing is removed.
        ViewGroup parent = (ViewGroup) bar.getParent();
        if (parent != null) {
            parent.removeView(bar);
        }
        // The reference is cleared only when the tracked bar itself is removed, so a late removal
        // of an older bar leaves the newer reference in place.
        if (currentBar != null && currentBar.get() == bar) {
            currentBar = null;
        }
    }
}
