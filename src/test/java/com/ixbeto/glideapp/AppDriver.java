package com.ixbeto.glideapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import glideserver.GlideServer;

/**
 * Runs the app in Robolectric the way a user meets it: the manifest's launcher activity first, then every
 * activity the app starts, with the main looper and the app's background work let run in between.
 */
public class AppDriver {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The back stack: each screen with the screen that started it for a result, if any. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final int requestCode;
        boolean resumed;
        boolean gone;

        Screen(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    private final List<Screen> screens = new ArrayList<>();

    /** Starts the manifest's launcher activity and follows the screens it opens. */
    public AppDriver launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            throw new IllegalStateException("the manifest has no launcher activity");
        }
        open(intent);
        settle();
        return this;
    }

    /** Opens the activity an intent names, as the system would: the screen below is paused and stopped. */
    public AppDriver open(Intent intent) {
        Activity caller = current();
        int requestCode = -1;
        if (caller != null) {
            ShadowActivity.IntentForResult forResult = shadowOf(caller).peekNextStartedActivityForResult();
            if (forResult != null && forResult.intent.filterEquals(intent)) {
                shadowOf(caller).getNextStartedActivityForResult();
                requestCode = forResult.requestCode;
            }
            for (Screen s : screens) {
                if (s.resumed) {
                    s.controller.pause().stop();
                    s.resumed = false;
                }
            }
        }
        ComponentName component = intent.getComponent();
        try {
            Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
            Screen screen = new Screen(controller, requestCode >= 0 ? caller : null, requestCode);
            // as on a device, an activity that finishes in onCreate is never started or resumed
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
                screen.resumed = true;
            }
            screens.add(screen);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no activity " + component, e);
        }
        return this;
    }

    /** Finished screens are destroyed (handing their result back) and the screen below them comes back. */
    private boolean closeFinished() {
        boolean changed = false;
        for (int i = screens.size() - 1; i >= 0; i--) {
            Screen s = screens.get(i);
            Activity a = s.controller.get();
            if (!s.gone && a.isFinishing()) {
                if (s.resumed) {
                    s.controller.pause().stop();
                    s.resumed = false;
                }
                s.controller.destroy();
                s.gone = true;
                changed = true;
                if (s.caller != null && !s.caller.isFinishing()) {
                    shadowOf(s.caller).receiveResult(s.controller.getIntent(), shadowOf(a).getResultCode(),
                            shadowOf(a).getResultIntent());
                }
            }
        }
        if (changed) {
            for (int i = screens.size() - 1; i >= 0; i--) {
                Screen s = screens.get(i);
                if (!s.gone) {
                    if (!s.resumed) {
                        s.controller.restart().start().resume();
                        s.resumed = true;
                    }
                    break;
                }
            }
        }
        return changed;
    }

    /** Lets the main looper and background work run until the app is quiet, opening the screens it starts. */
    public AppDriver settle() {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(app.getPackageName())) {
                open(next);
                quietSince = System.currentTimeMillis();
                continue;
            }
            if (closeFinished() || !shadowOf(Looper.getMainLooper()).isIdle()) {
                quietSince = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - quietSince > 600) {
                break;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return this;
    }

    /** The activity the user sees: the newest one that is not finishing. */
    public Activity current() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity a = screens.get(i).controller.get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                return a;
            }
        }
        return null;
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            return dialog.getWindow().getDecorView();
        }
        Activity a = current();
        return a == null ? null : a.getWindow().getDecorView();
    }

    /** The texts on screen (the dialog in front, else the current activity), one per line. */
    public String screenText() {
        StringBuilder sb = new StringBuilder();
        Activity a = current();
        if (a != null && a.getTitle() != null) {
            sb.append("[").append(a.getClass().getSimpleName()).append("] ").append(a.getTitle()).append('\n');
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (a != null) {
            collect(a.getWindow().getDecorView(), sb);
        }
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            sb.append("[dialog]\n");
            collect(dialog.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence text = t.getText();
            if (text.length() == 0 && v instanceof EditText && t.getHint() != null) {
                text = "(" + t.getHint() + ")";
            }
            if (text.length() > 0) {
                sb.append(text).append('\n');
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), sb);
            }
        }
    }

    /** A view on screen by its id name (R.id.name) or, failing that, by its text. */
    public View find(String idOrText) {
        View root = root();
        int id = app.getResources().getIdentifier(idOrText, "id", app.getPackageName());
        if (id != 0 && root != null) {
            View v = root.findViewById(id);
            if (v != null) {
                return v;
            }
            Activity a = current();
            v = a == null ? null : a.findViewById(id);
            if (v != null) {
                return v;
            }
        }
        View v = byText(root, idOrText);
        if (v == null && current() != null) {
            v = byText(current().getWindow().getDecorView(), idOrText);
        }
        if (v == null) {
            throw new AssertionError("no view '" + idOrText + "' on screen:\n" + screenText());
        }
        return v;
    }

    private static View byText(View v, String text) {
        if (v == null || !v.isShown()) {
            return null;
        }
        if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString().trim())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = byText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public AppDriver type(String id, String text) {
        ((TextView) find(id)).setText(text);
        return settle();
    }

    public AppDriver click(String idOrText) {
        View v = find(idOrText);
        if (!v.performClick()) {
            // a child TextView inside a clickable row or button
            View p = v;
            while (p.getParent() instanceof View && !p.isClickable()) {
                p = (View) p.getParent();
            }
            p.performClick();
        }
        return settle();
    }

    public AppDriver back() {
        Activity a = current();
        if (a != null) {
            a.onBackPressed();
        }
        return settle();
    }

    /**
     * One step of a user's session: "type:ID=TEXT", "click:ID_OR_TEXT", "back", or "sms" (the newest SMS the server
     * replacement sent reaches the phone through the SMS retriever broadcast, the app's own receiving path).
     */
    public AppDriver step(String step, GlideServer server) {
        if (step.startsWith("type:")) {
            String[] kv = step.substring(5).split("=", 2);
            return type(kv[0], kv[1]);
        } else if (step.startsWith("click:")) {
            return click(step.substring(6));
        } else if (step.equals("back")) {
            return back();
        } else if (step.equals("allow") || step.equals("deny")) {
            return answerPermissions(step.equals("allow"));
        } else if (step.equals("sms")) {
            List<GlideServer.Sms> outbox = server.smsOutbox();
            if (outbox.isEmpty()) {
                throw new AssertionError("the server sent no SMS");
            }
            return receiveSms(outbox.get(outbox.size() - 1).text);
        }
        throw new IllegalArgumentException("unknown step: " + step);
    }

    /** The user answers the system's permission dialog for the newest request. */
    public AppDriver answerPermissions(boolean allow) {
        Activity a = current();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        if (request == null) {
            throw new AssertionError("no permission was asked for");
        }
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (allow) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(app).denyPermissions(request.requestedPermissions);
        }
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return settle();
    }

    /** An SMS arriving as Play services' SMS retriever hands it to the app. */
    public AppDriver receiveSms(String text) {
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        sms.putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        sms.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, text);
        app.sendBroadcast(sms);
        return settle();
    }

    /** Draws what the user sees into a PNG. */
    public File screenshot(File file) throws IOException {
        View root = root();
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Activity a = current();
        if (a != null && root != a.getWindow().getDecorView()) {
            a.getWindow().getDecorView().draw(new Canvas(bitmap));
        }
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
