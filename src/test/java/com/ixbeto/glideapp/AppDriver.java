/*
 * Stands in for the Android system around the app under Robolectric. It keeps its own back stack
 * of activity controllers and moves them through their lifecycles, runs the app's own services and
 * its contacts syncs, and fires its alarms, all while pumping the main looper. settle is the
 * centre of it: each user action ends with settle, which runs until no new screen, service, sync
 * or looper work has appeared for 600 ms of real time, or until 15 s have passed. steps turns a
 * ';' script into calls to these actions. Peers are server clients kept by phone number, and the
 * sms step relies on a count taken when the previous step began.
 */
package com.ixbeto.glideapp;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import devices.AddressBook;
import devices.FacebookLoginPage;
import devices.PhoneNetwork;
import glideserver.GlideClient;
import glideserver.GlideServer;

/**
 * Runs the app in Robolectric the way a user meets it: the manifest's launcher activity first, then every
 * activity the app starts, with the main looper and the app's background work let run in between.
 */
public class AppDriver {
    /**
     * The one application of the Robolectric run; every shadow for started activities, services
     * and permissions is looked up through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** The back stack: each screen with the screen that started it for a result, if any. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        /**
         * -1 when the screen was not started for a result.
         */
        final int requestCode;
        /**
         * True from resume until the driver pauses and stops the screen. It guards against sending
         * pause and stop twice and tells closeFinished which screen to bring back.
         */
        boolean resumed;
        /**
         * Set once the screen is destroyed. The entry stays in the list until relaunch clears it,
         * so every loop over screens has to skip it.
         */
        boolean gone;
        /**
         * The result goes back through callOnActivityResult, because the caller started this
         * screen through an IntentSender and not with this screen's intent.
         */
        boolean viaSender;

        Screen(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    /**
     * Oldest first; the screen on top is found by walking from the end.
     */
    private final List<Screen> screens = new ArrayList<>();
    /** The app's services that are running, by class name. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Shared by all services and incremented before each use, so the first start of the run gets
     * id 1.
     */
    private int startIds = 0;
    /** Every intent the driver opened a screen for, oldest first. */
    private final List<Intent> opened = new ArrayList<>();
    /** Every intent the app started for another app, oldest first. */
    private final List<Intent> outside = new ArrayList<>();
    /** Other users of the server replacement (peer steps), by phone number. */
    private final Map<String, GlideClient> peers = new HashMap<>();

    /** Starts the manifest's launcher activity and follows the screens it opens. */
    public AppDriver launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            throw new IllegalStateException("the manifest has no launcher activity");
        }
        // open runs the launcher activity's lifecycle, and settle then follows any screens it
        // starts in turn.
        open(intent);
        settle();
        return this;
    }

    /**
     * The user leaves the app and opens it again from the launcher: every screen (and its dialogs) is closed, the
     * app's data (account, preferences, databases) and the running process stay, then the launcher activity starts.
     */
    public AppDriver relaunch() {
        // Dialogs are dismissed first, so none outlive the screens that own them.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        // The stack unwinds newest first, as the system would tear it down.
        for (int i = screens.size() - 1; i >= 0; i--) {
            Screen s = screens.get(i);
            if (!s.gone) {
                // finish comes before destroy, so the activity sees itself finishing in its
                // onDestroy.
                if (!s.controller.get().isFinishing()) {
                    s.controller.get().finish();
                }
                // Only a resumed screen still needs pause and stop; covered screens were already
                // stopped when something opened over them.
                if (s.resumed) {
                    s.controller.pause().stop();
                }
                s.controller.destroy();
            }
        }
        // Clearing also drops the gone entries, so current() and the new launch start from an
        // empty stack.
        screens.clear();
        // Starts the app requested but the driver has not yet opened would otherwise be opened by
        // the next settle, on top of the new launcher screen.
        shadowOf(app).clearNextStartedActivities();
        // Work that the destroyed screens posted runs before the new launch.
        shadowOf(Looper.getMainLooper()).idle();
        return launch();
    }

    /**
     * Takes the phone's network away or gives it back, as the phone does (devices.PhoneNetwork: ConnectivityManager,
     * its network callbacks, CONNECTIVITY_ACTION, and the app's HTTP connections).
     */
    public AppDriver network(boolean connected) {
        PhoneNetwork.set(connected);
        // The settle lets the app handle the network callbacks and broadcasts before the next
        // step.
        return settle();
    }

    /** Opens the activity an intent names, as the system would: the screen below is paused and stopped. */
    public AppDriver open(Intent intent) {
        // The screen on top right now; it becomes the caller only if its pending request matches
        // this intent.
        Activity caller = current();
        int requestCode = -1;
        boolean viaSender = false;
        if (caller != null) {
            // The request is only peeked here and is taken off the queue below just when its
            // intent matches, so an unrelated request stays for a later open.
            ShadowActivity.IntentForResult forResult = shadowOf(caller).peekNextStartedActivityForResult();
            ShadowActivity.IntentSenderRequest sender = shadowOf(caller).getLastIntentSenderRequest();
            // filterEquals compares action, data, type, component and categories but not extras,
            // so the queued request and the intent settle took match even as separate objects.
            if (forResult != null && forResult.intent.filterEquals(intent)) {
                shadowOf(caller).getNextStartedActivityForResult();
                requestCode = forResult.requestCode;
            } else if (sender != null && sender.intentSender instanceof RoboIntentSender && shadowOf(
                    ((RoboIntentSender) sender.intentSender).getPendingIntent()).getSavedIntent().filterEquals(intent)) {
                // started from an IntentSender for a result (startIntentSenderForResult)
                requestCode = sender.requestCode;
                viaSender = true;
            }
            // Every resumed screen is paused and stopped, not only the caller, so at most the new
            // screen is resumed afterwards.
            for (Screen s : screens) {
                if (s.resumed) {
                    s.controller.pause().stop();
                    s.resumed = false;
                }
            }
        }
        // The intent must name its component; an implicit intent has to be resolved first, as the
        // contacts-app step does.
        ComponentName component = intent.getComponent();
        // Recorded before creation, so opened() also lists screens that finish in onCreate.
        opened.add(intent);
        try {
            Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            if (requestCode >= 0) {
                // started for a result: as the system does, the screen knows its caller (getCallingActivity)
                shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
            }
            // create runs only onCreate, which lets the check below see a finish() called there.
            controller.create();
            // The caller is kept only for a result request; otherwise closeFinished has no one to
            // hand a result to.
            Screen screen = new Screen(controller, requestCode >= 0 ? caller : null, requestCode);
            screen.viaSender = viaSender;
            // as on a device, an activity that finishes in onCreate is never started or resumed
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
                screen.resumed = true;
            }
            // Added even when it finished in onCreate: current() skips it, and the next
            // closeFinished destroys it.
            screens.add(screen);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no activity " + component, e);
        }
        return this;
    }

    /** Finished screens are destroyed (handing their result back) and the screen below them comes back. */
    private boolean closeFinished() {
        // Returns true when at least one screen was closed; settle takes that as activity and
        // keeps running.
        boolean changed = false;
        // Walks newest first, so finished screens stacked on each other are destroyed from the top
        // down, each returning its result on the way.
        for (int i = screens.size() - 1; i >= 0; i--) {
            Screen s = screens.get(i);
            Activity a = s.controller.get();
            // A screen that finished in onCreate was never resumed, so it goes straight to
            // destroy.
            if (!s.gone && a.isFinishing()) {
                if (s.resumed) {
                    s.controller.pause().stop();
                    s.resumed = false;
                }
                s.controller.destroy();
                s.gone = true;
                changed = true;
                dismissDialogsOf(a);
                // A caller that is itself finishing gets no result, since nothing would deliver
                // it.
                if (s.caller != null && !s.caller.isFinishing()) {
                    if (s.viaSender) {
                        // An IntentSender result goes straight to onActivityResult with the saved
                        // request code, together with the code and data the closed screen set.
                        shadowOf(s.caller).callOnActivityResult(s.requestCode, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                    } else {
                        // receiveResult finds the request code through the intent the caller
                        // started, so it is given the intent this screen was built with.
                        shadowOf(s.caller).receiveResult(s.controller.getIntent(), shadowOf(a).getResultCode(),
                                shadowOf(a).getResultIntent());
                    }
                }
            }
        }
        // Only after a close: the newest live screen is brought back, unless it is already resumed
        // because it sat above the screen that closed.
        if (changed) {
            for (int i = screens.size() - 1; i >= 0; i--) {
                Screen s = screens.get(i);
                if (!s.gone) {
                    if (!s.resumed) {
                        // restart before start gives a stopped activity onRestart and then
                        // onStart, as on a device.
                        s.controller.restart().start().resume().visible();
                        s.resumed = true;
                    }
                    // Only the top live screen resumes; the screens below it stay stopped.
                    break;
                }
            }
        }
        return changed;
    }

    /** As the system removes a destroyed activity's windows, its dialogs still showing go with it. */
    private static void dismissDialogsOf(Activity a) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context c = dialog.getContext();
            // A dialog's context may wrap the activity, for example as a themed wrapper, so
            // wrappers are peeled off one at a time. The loop stops at the activity itself,
            // because Activity is also a ContextWrapper.
            while (c instanceof android.content.ContextWrapper && c != a) {
                c = ((android.content.ContextWrapper) c).getBaseContext();
            }
            // Dialogs of other screens, and those whose chain never reaches this activity, are
            // left showing.
            if (c == a && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * The services the app started (its own) run as the system runs them: made and created on their first start
     * (their binder then answers later binds), each start handed to onStartCommand; stopped ones are destroyed.
     */
    private boolean runServices() {
        // True when any service was started or destroyed in this pass, which settle treats as
        // activity.
        boolean ran = false;
        Intent start;
        // Takes every start the app requested since the last pass, one per loop, oldest first.
        while ((start = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = start.getComponent();
            // A start with no component or for another package is thrown away and never run.
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                continue;
            }
            ServiceController<? extends Service> controller = services.get(component.getClassName());
            try {
                // Only the first start builds and creates the service. Later starts reuse the
                // controller in the map, so a running service gets repeated onStartCommand calls
                // on the same instance.
                if (controller == null) {
                    controller = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), start).create();
                    services.put(component.getClassName(), controller);
                    // The binder is taken once, on creation, from the first start intent. Later
                    // bindService calls get that binder whatever intent they use.
                    IBinder binder = controller.get().onBind(start);
                    if (binder != null) {
                        shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
                    }
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("no service " + component, e);
            }
            // Flags are 0, and the id is pre-incremented, so ids run 1, 2, 3 across the whole run.
            controller.withIntent(start).startCommand(0, ++startIds);
            ran = true;
        }
        Intent stop;
        // Stops are handled after all the starts of this pass, so a start and a stop requested
        // together leave the service destroyed.
        while ((stop = shadowOf(app).getNextStoppedService()) != null) {
            // A stop for a service the driver never started finds nothing in the map and is
            // ignored.
            ServiceController<? extends Service> controller = stop.getComponent() == null ? null
                    : services.remove(stop.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
                ran = true;
            }
        }
        return ran;
    }

    /** Sync requests (ContentResolver.requestSync) for the contacts authority run so far, by account name. */
    private final Map<String, Integer> syncsRun = new HashMap<>();
    private Thread syncThread;

    /**
     * Plays Android's sync manager: a contacts sync the app requested for its account runs the adapter of the
     * manifest's sync service (ContactsSyncAdapterService, bound as the system binds it) on a thread of its own,
     * while master sync is on (a manual request runs whatever the setting). True while a sync runs or starts.
     */
    private boolean runSyncs() {
        // Only one sync runs at a time. While its thread is alive, this returns true so that
        // settle keeps waiting.
        if (syncThread != null && syncThread.isAlive()) {
            return true;
        }
        // Every account on the phone is checked, not only those of the app's type.
        for (final Account account : AccountManager.get(app).getAccounts()) {
            // false looks up an existing status without creating one, so an account that never
            // requested a sync gives null.
            ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY, false);
            Integer run = syncsRun.get(account.name);
            // A sync runs only for requests beyond those already served. For example, with 3
            // requests and 2 served, one more run starts and all 3 count as served.
            if (status == null || status.syncRequests <= (run == null ? 0 : run)) {
                continue;
            }
            final Bundle extras = status.syncExtras == null ? new Bundle() : status.syncExtras;
            // With master sync off, only a request marked manual runs. Skipped requests are not
            // recorded, so they run once master sync is on again.
            if (!ContentResolver.getMasterSyncAutomatically() && !extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL)) {
                continue;
            }
            // However many requests are pending, this one run serves them all.
            syncsRun.put(account.name, status.syncRequests);
            try {
                // The adapter service is found by a fixed class name under the app's package, not
                // through the manifest.
                Class<?> serviceClass = Class.forName(app.getPackageName() + ".auth.ContactsSyncAdapterService");
                Service service = Robolectric.buildService(serviceClass.asSubclass(Service.class)).create().get();
                // The service is bound with the sync adapter action, as the system binds it,
                // before its adapter is fetched.
                service.onBind(new Intent("android.content.SyncAdapter"));
                // getSyncAdapter is called as a static method (with a null receiver) and takes the
                // service as its context.
                final Object adapter = serviceClass.getMethod("getSyncAdapter", Context.class).invoke(null, service);
                // onPerformSync is looked up on the framework base class, so invoke reaches the
                // adapter's override whatever the adapter's class is.
                final java.lang.reflect.Method perform = AbstractThreadedSyncAdapter.class.getMethod("onPerformSync",
                        Account.class, Bundle.class, String.class, ContentProviderClient.class, SyncResult.class);
                syncThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The provider client is closed when onPerformSync returns or throws.
                        try (ContentProviderClient provider = app.getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY)) {
                            perform.invoke(adapter, account, extras, ContactsContract.AUTHORITY, provider, new SyncResult());
                        } catch (ReflectiveOperationException e) {
                            // Thrown on the sync thread, so it ends that thread and not the test's
                            // thread.
                            throw new IllegalStateException("the contacts sync failed", e);
                        }
                    }
                }, "SyncManager");
                syncThread.start();
                // Starting one sync ends the search; other accounts' requests wait for a later
                // pass.
                return true;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no contacts sync adapter", e);
            }
        }
        return false;
    }

    /** Whether the phone has this activity (its package manager lists it). */
    private boolean installed(ComponentName component) {
        // getActivityInfo throws NameNotFoundException for an activity the package manager doesn't
        // list, and that exception is the whole test.
        try {
            app.getPackageManager().getActivityInfo(component, 0);
            return true;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Lets the main looper and background work run until the app is quiet, opening the screens it starts. */
    public AppDriver settle() {
        // Quiet time is measured in real time, because the app's background threads run in real
        // time while the looper's clock is only advanced by idleFor.
        long quietSince = System.currentTimeMillis();
        // A hard limit of 15 s of real time applies even when the app never goes quiet.
        long end = quietSince + 15000;
        while (System.currentTimeMillis() < end) {
            // Each pass advances the looper's clock by 100 ms and runs whatever falls due, so
            // posted delays and timeouts make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // One started activity is handled per pass. Opening it resets the quiet clock and
            // loops at once, without sleeping.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(app.getPackageName())) {
                open(next);
                quietSince = System.currentTimeMillis();
                continue;
            } else if (next != null) {
                // an intent for another app (a share, the chooser): kept for outside()
                outside.add(next);
                // Implicit intents are never resolved here, so they end up only in outside().
                if (next.getComponent() != null && installed(next.getComponent())) {
                    // a screen of another app that the phone has (the Play Store's purchase screen)
                    open(next);
                    quietSince = System.currentTimeMillis();
                    continue;
                }
            }
            // The checks short-circuit. A pass that closed screens leaves services and syncs to
            // the next pass, and any work found resets the quiet clock.
            if (closeFinished() || runServices() || runSyncs() || !shadowOf(Looper.getMainLooper()).isIdle()) {
                quietSince = System.currentTimeMillis();
            }
            // Settle ends after more than 600 ms of real time with no new work. A sync or reply
            // that keeps the app busy for 2 s makes it last at least 2.6 s.
            if (System.currentTimeMillis() - quietSince > 600) {
                break;
            }
            try {
                // A short real sleep gives the app's other threads time to work between looper
                // passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return this;
    }

    /** Lets the app run until the screen the user sees is of this class; false when timeoutMs passed first. */
    public boolean awaitScreen(Class<? extends Activity> screen, long timeoutMs) {
        // Each settle can run for up to 15 s, so the wait may overrun timeoutMs by about that
        // much.
        long end = System.currentTimeMillis() + timeoutMs;
        // The screen is checked before the first settle, so one already on top returns at once.
        while (!screen.isInstance(current())) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            settle();
        }
        return true;
    }

    /** The intents the app started for other apps (shares, choosers), oldest first. */
    public List<Intent> outside() {
        // A copy, so a caller's changes don't alter the driver's record.
        return new ArrayList<>(outside);
    }

    /** The intents of every screen opened so far (the app's own activities), oldest first. */
    public List<Intent> opened() {
        return new ArrayList<>(opened);
    }

    /** How many texts the server had sent when the step before the current one began. */
    private int smsBeforeLastStep;

    /** Plays a user's session: steps separated by ';' (see step). */
    public AppDriver steps(String steps, GlideServer server) {
        // The split happens at every ';', so no step's text can contain one. Blank pieces from
        // doubled or trailing separators are skipped.
        for (String step : steps.split(";")) {
            if (!step.trim().isEmpty()) {
                step(step.trim(), server);
            }
        }
        return this;
    }

    /** The activity the user sees: the newest one that is not finishing. */
    public Activity current() {
        // A screen that is finishing but not yet destroyed is passed over, so the screen below
        // counts as current until closeFinished runs.
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity a = screens.get(i).controller.get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                return a;
            }
        }
        return null;
    }

    private View root() {
        // Only the newest dialog is looked at. If it no longer shows or has no window, the current
        // activity's window is the root.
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
        // The header line gives the activity's simple class name in brackets, followed by its
        // title.
        if (a != null && a.getTitle() != null) {
            sb.append("[").append(a.getClass().getSimpleName()).append("] ").append(a.getTitle()).append('\n');
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The activity's texts are listed even when a dialog is in front; the dialog's texts
        // follow a '[dialog]' line.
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
        // isShown also checks ancestors, so a hidden view hides its whole subtree.
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence text = t.getText();
            // An empty field shows its hint in parentheses, so the listing still tells which field
            // it is.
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
        // the screen may still be on its way (a reply from the server): the app runs up to 20 s for it
        long end = System.currentTimeMillis() + 20000;
        // The first lookup runs before any settle, so a view already on screen costs no wait.
        View v = lookup(idOrText);
        while (v == null && System.currentTimeMillis() < end) {
            settle();
            v = lookup(idOrText);
        }
        // The failure message includes the whole screen text, to show what was there instead.
        if (v == null) {
            throw new AssertionError("no view '" + idOrText + "' on screen:\n" + screenText());
        }
        return v;
    }

    private View lookup(String idOrText) {
        View root = root();
        // getIdentifier returns 0 when no id has that name, so a text such as 'Next' skips
        // straight to the text search.
        int id = app.getResources().getIdentifier(idOrText, "id", app.getPackageName());
        if (id != 0 && root != null) {
            // only a view that shows can be tapped: a hidden one with the same id (another row's, a fragment's not
            // shown yet) is passed over
            View v = shownById(root, id);
            if (v != null) {
                return v;
            }
            // When the dialog in front has no shown view with that id, the activity under it is
            // searched as well.
            Activity a = current();
            v = a == null ? null : shownById(a.getWindow().getDecorView(), id);
            if (v != null) {
                return v;
            }
        }
        // Text matching also covers id names whose views are hidden; the text must equal the
        // view's whole trimmed text, in any case.
        View v = byText(root, idOrText);
        if (v == null && current() != null) {
            v = byText(current().getWindow().getDecorView(), idOrText);
        }
        return v;
    }

    private static View shownById(View v, int id) {
        // Each level's own visibility is checked, so a GONE or INVISIBLE parent cuts off its
        // subtree. The first match in depth-first order wins.
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v.getId() == id) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = shownById(g.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View byText(View v, String text) {
        if (v == null || !v.isShown()) {
            return null;
        }
        // The comparison ignores case and surrounding spaces, so 'next' finds a button reading '
        // Next '.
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

    /**
     * setText runs the field's text watchers; no key events are sent, and settle then lets the app
     * react.
     */
    public AppDriver type(String id, String text) {
        ((TextView) find(id)).setText(text);
        return settle();
    }

    public AppDriver click(String idOrText) {
        // Link texts are tried before views, so a name that matches a link's text is clicked as
        // that link even if a view has the same id or text.
        ClickableSpan link = findLink(root(), idOrText);
        if (link != null) {
            // The span receives the TextView that holds it, which findLink stored in linkView.
            link.onClick(linkView);
            return settle();
        }
        View v = find(idOrText);
        // performClick is false when the view has no click listener. The list row path is tried
        // next, then the nearest clickable ancestor.
        if (!v.performClick() && !clickListRow(v)) {
            // a child TextView inside a clickable row or button
            View p = v;
            // The climb stops at a clickable view or at the top of the tree; the top view is
            // clicked even if it isn't clickable.
            while (p.getParent() instanceof View && !p.isClickable()) {
                p = (View) p.getParent();
            }
            p.performClick();
        }
        return settle();
    }

    /** A tap on a row of a list (or of a dialog's list) reaches the list's item click, as a touch would. */
    private static boolean clickListRow(View v) {
        View row = v;
        // The climb goes up to the child directly under the AdapterView, because the list knows
        // its rows only by their top views.
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        if (!(row.getParent() instanceof AdapterView)) {
            return false;
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        // getPositionForView gives INVALID_POSITION for a view that is not among the list's
        // current rows, and then nothing is clicked.
        int position = list.getPositionForView(row);
        return position != AdapterView.INVALID_POSITION && list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** A long press on the view with that id or text (a list row's long press reaches its list). */
    /**
     * Lets ms of the phone's clock pass: the main looper runs what falls due, and the app's own threads (camera,
     * microphone, uploads) get real time to keep up.
     */
    public AppDriver passTime(long ms) {
        // The loop runs on the looper's clock, which only idleFor advances, so exactly ms of phone
        // time pass however long the threads take.
        long end = SystemClock.uptimeMillis() + ms;
        while (SystemClock.uptimeMillis() < end) {
            // Each pass takes at most 50 ms of phone time, and the last one takes only what
            // remains; 1500 ms runs as 30 passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, end - SystemClock.uptimeMillis())));
            // Services the app starts during the span run right away, without waiting for a
            // settle.
            runServices();
            try {
                // 15 ms of real time per pass lets threads that run in real time keep up with the
                // phone's clock.
                Thread.sleep(15);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return this;
    }

    /** The user taps the chat's record button, films for ms of the phone's clock, and taps it again to send. */
    public AppDriver record(long ms) {
        find("record_button").performClick();
        // Only passTime runs between the two taps, not settle, so the gap is exactly ms of the
        // phone's clock.
        passTime(ms);
        find("record_button").performClick();
        return settle();
    }

    /** The user holds the chat's talk button for ms of the phone's clock, speaking, and lets go to send. */
    public AppDriver talk(long ms) {
        View button = find("talk_button");
        // Down and up share this down time as one gesture, and the up event comes ms later on the
        // phone's clock.
        long downAt = SystemClock.uptimeMillis();
        // The events go to the button itself, at (1,1) in its own coordinates, not through its
        // window.
        button.dispatchTouchEvent(MotionEvent.obtain(downAt, downAt, MotionEvent.ACTION_DOWN, 1, 1, 0));
        passTime(ms);
        long upAt = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(downAt, upAt, MotionEvent.ACTION_UP, 1, 1, 0));
        return settle();
    }

    /** The user taps the newest video or voice message of the chat on screen to play it. */
    public AppDriver play() {
        ViewGroup list = (ViewGroup) find("history_list");
        // Rows are searched from the last child back, so the lowest row on screen that has a shown
        // play target is the one tapped.
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            View row = list.getChildAt(i);
            View tap = row.findViewById(R.id.tap_area_center);
            // A row without the centre tap area is tried for its play button instead.
            if (tap == null) {
                tap = row.findViewById(R.id.video_play_button);
            }
            // A target that exists but doesn't show is skipped, and the search moves to the row
            // above.
            if (tap != null && tap.isShown()) {
                tap.performClick();
                return settle();
            }
        }
        throw new AssertionError("no message to play on screen:\n" + screenText());
    }

    public AppDriver longPress(String idOrText) {
        View v = find(idOrText);
        // performLongClick is false when there is no long-click listener. The row's list then gets
        // an item long click if it has a listener, and otherwise nothing happens.
        if (!v.performLongClick()) {
            // a view inside a list row: the list takes the long press for the row
            View row = v;
            while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
                row = (View) row.getParent();
            }
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                if (list.getOnItemLongClickListener() != null && position != AdapterView.INVALID_POSITION) {
                    list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
                }
            }
        }
        return settle();
    }

    /** The user goes to the home screen and comes back to the app (from the recent apps): its screen stops and starts again. */
    public AppDriver reopen() {
        // Only the screens resumed now are brought back; covered screens stay stopped.
        List<Screen> shown = new ArrayList<>();
        for (Screen s : screens) {
            if (s.resumed) {
                s.controller.pause().stop();
                s.resumed = false;
                shown.add(s);
            }
        }
        // An idle between stop and restart lets work posted on stop run, as it would while the app
        // sits in the background.
        shadowOf(Looper.getMainLooper()).idle();
        for (Screen s : shown) {
            s.controller.restart().start().resume().visible();
            s.resumed = true;
        }
        return settle();
    }

    /**
     * The user touches (down and up at its centre, through the window, so a list's touch listeners see it) the
     * view with that id, or the last one on screen showing that text (a list's newest row).
     */
    public AppDriver tap(String idOrText) {
        // find waits for the view; the text search below then replaces it with the last match, so
        // among rows with the same text the lowest one is touched.
        View v = find(idOrText);
        List<View> all = new ArrayList<>();
        byTextAll(root(), idOrText, all);
        if (!all.isEmpty()) {
            v = all.get(all.size() - 1);
        }
        int[] at = new int[2];
        // The coordinates are window coordinates, because the events go to the root view, which
        // passes them down by position.
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        View window = v.getRootView();
        long downAt = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(downAt, downAt, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up comes 50 ms after down, well under the platform's long-press delay, so it counts as a
        // tap.
        window.dispatchTouchEvent(MotionEvent.obtain(downAt, downAt + 50, MotionEvent.ACTION_UP, x, y, 0));
        return settle();
    }

    private static void byTextAll(View v, String text, List<View> found) {
        if (v == null || !v.isShown()) {
            return;
        }
        // Matches are collected in depth-first order, which for a list puts the top row first.
        if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString().trim())) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                byTextAll(((ViewGroup) v).getChildAt(i), text, found);
            }
        }
    }

    /** Lets the app run (as waitFor) until its screen shows the text; false when timeoutMs passed first. */
    public boolean awaitText(String text, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // Unlike settle, only the looper and real time pass here; screens the app starts are
        // opened only by the final settle.
        while (!screenText().contains(text)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        settle();
        return true;
    }

    /** The user waits: the app's main looper and its background work run for that long. */
    public AppDriver waitFor(long ms) {
        // Each pass advances the looper's clock and real time by about 100 ms, so ms passes on
        // both clocks.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // The final settle can add up to another 15 s.
        return settle();
    }

    /** Another user registers with the server replacement ("First Last"), from another phone. */
    public GlideClient peer(GlideServer server, String phone, String name) throws IOException {
        GlideClient peer = server.newClient();
        // The split is at the first space only, so 'First Middle Last' gives 'First' and 'Middle
        // Last', and a single word gets an empty last name.
        String[] names = name.trim().split(" ", 2);
        peer.register(phone, names[0], names.length > 1 ? names[1] : "");
        // A second peer with the same number replaces the first in the map.
        peers.put(phone, peer);
        return peer;
    }

    /**
     * A registered peer sends a text, in their one-to-one thread (made when new), to the app's user, or to the user
     * of the phone number toPhone when it isn't null.
     */
    public AppDriver peerSend(GlideServer server, String phone, String toPhone, String text) throws IOException {
        GlideClient peer = peers.get(phone);
        if (peer == null) {
            throw new IllegalArgumentException("no peer " + phone + " (register it with peer:" + phone + "=NAME)");
        }
        // The app's user is whoever the app is signed in as right now; any other number is looked
        // up on the server.
        String to = toPhone == null ? GlideApplication.getMyGlideId() : server.glideIdOfPhone(toPhone);
        if (to == null || to.isEmpty()) {
            throw new IllegalStateException("nobody to send to: " + (toPhone == null ? "the app has no signed-in user" : toPhone));
        }
        peer.sendText(peer.createThread(null, to), text);
        return settle();
    }

    /**
     * The TextView holding the span that findLink last returned; click passes it to the span's
     * onClick.
     */
    private View linkView;

    /** A link (a clickable span) with this text inside a text on screen, or null. */
    private ClickableSpan findLink(View v, String text) {
        if (v == null || !v.isShown()) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned) {
            Spanned spanned = (Spanned) ((TextView) v).getText();
            for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
                // Only the span's own range is compared, trimmed and in any case; the rest of the
                // TextView's text doesn't matter.
                String linkText = spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString();
                if (text.equalsIgnoreCase(linkText.trim())) {
                    linkView = v;
                    return span;
                }
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ClickableSpan found = findLink(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public AppDriver back() {
        Activity a = current();
        if (a != null) {
            // onBackPressed is called directly, and a screen it finishes is closed by the settle
            // that follows.
            a.onBackPressed();
        }
        return settle();
    }

    /**
     * One step of a user's session: "type:ID=TEXT", "click:ID_OR_TEXT", "back", "allow"/"deny", "sms" (the newest SMS
     * the server replacement sent reaches the phone through the SMS retriever broadcast, the app's own receiving path),
     * "photo" (a photo picked in the gallery the app opened), "relaunch" (the app opened again from the launcher),
     * "offline"/"online", "nosession" (the session id the app stored is gone; the account stays), "peer:PHONE=NAME"
     * and "peer-send:PHONE[>TO_PHONE]=TEXT" (another user registers, and writes), "longpress:ID_OR_TEXT", "reopen"
     * (home screen and back) or "wait:MS" (see README).
     */
    public AppDriver step(String step, GlideServer server) {
        // The count is taken before every step except 'sms' itself. After 'click:Next;sms' it is
        // therefore the count from before Next, so a text the server sent in reply to Next counts
        // as new.
        if (!step.equals("sms") && server != null) {
            smsBeforeLastStep = server.smsOutbox().size();
        }
        if (step.startsWith("type:")) {
            // The limit of 2 keeps any '=' inside the text, so 'type:note=a=b' types 'a=b'.
            String[] kv = step.substring(5).split("=", 2);
            return type(kv[0], kv[1]);
        } else if (step.startsWith("click:")) {
            return click(step.substring(6));
        } else if (step.equals("back")) {
            return back();
        } else if (step.equals("allow") || step.equals("deny")) {
            return answerPermissions(step.equals("allow"));
        } else if (step.equals("photo")) {
            try {
                return pickPhoto();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        } else if (step.equals("relaunch")) {
            return relaunch();
        } else if (step.equals("offline") || step.equals("online")) {
            return network(step.equals("online"));
        } else if (step.equals("nosession")) {
            // Only the stored session id is cleared, and nothing settles, so the app first meets
            // the change in the next step.
            SharedPrefsManager.getInstance().setMyGlideSid("");
            return this;
        } else if (step.startsWith("location:")) {
            // the phone's location: its GPS is on and has a fix here (Robolectric's location shadow as the device)
            String[] latLon = step.substring(9).split(",");
            LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(latLon[0]));
            fix.setLongitude(Double.parseDouble(latLon[1]));
            // A 10 m accuracy and the current wall and elapsed times make the fix look fresh to
            // code that checks its age or accuracy.
            fix.setAccuracy(10);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
            return settle();
        } else if (step.startsWith("date:")) {
            // the user sets the date picker with this id to YYYY-MM-DD
            String[] kv = step.substring(5).split("=", 2);
            // updateDate takes a zero-based month, hence the -1: '1995-03-01' becomes year 1995,
            // month 2, day 1.
            String[] ymd = kv[1].split("-");
            ((DatePicker) find(kv[0])).updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
            return settle();
        } else if (step.startsWith("peer-discover:")) {
            // that user joins Discover: gender (f or m), birthday (YYYY-MM-DD) and where they are (LAT,LON)
            String[] kv = step.substring(14).split("=", 2);
            // Four comma-separated fields give gender, birthday, latitude and longitude, as in
            // 'f,1995-03-01,40.74,-73.99'.
            String[] profile = kv[1].split(",");
            GlideClient peer = peers.get(kv[0]);
            if (peer == null) {
                throw new IllegalArgumentException("no peer " + kv[0] + " (register it with peer:" + kv[0] + "=NAME)");
            }
            try {
                peer.post("/discover/mode", "available", "1", "gender", profile[0], "userBirthdate", profile[1],
                        "lat", profile[2], "lon", profile[3]);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // No settle: only the server changes, and the app learns of it when it next asks the
            // server.
            return this;
        } else if (step.equals("removeaccount")) {
            // the phone's settings remove the app's account: AccountManager drops it and tells the apps
            AccountManager accounts = AccountManager.get(app);
            // Every account of the app's type is removed before the one broadcast that stands for
            // them all.
            for (Account account : accounts.getAccountsByType(app.getString(R.string.account_type))) {
                accounts.removeAccountExplicitly(account);
            }
            app.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
            return settle();
        } else if (step.startsWith("peer:") || step.startsWith("peer-send:")) {
            // Both forms are parsed the same way: the text after the first ':' is split at the
            // first '='.
            String[] kv = step.substring(step.indexOf(':') + 1).split("=", 2);
            try {
                if (step.startsWith("peer:")) {
                    peer(server, kv[0], kv[1]);
                    return this;
                }
                // 'PHONE>TO_PHONE' writes to another user; without '>', the recipient is the app's
                // user.
                String[] fromTo = kv[0].split(">", 2);
                return peerSend(server, fromTo[0], fromTo.length > 1 ? fromTo[1] : null, kv[1]);
            } catch (IOException e) {
                throw new IllegalStateException(step + " failed", e);
            }
        } else if (step.startsWith("peer-request:")) {
            // that user, no friend of the app's user, starts a chat with them: the server holds it as a chat request
            // (pending for the app's user) and the message goes in
            String[] kv = step.substring(13).split("=", 2);
            GlideClient peer = peers.get(kv[0]);
            if (peer == null) {
                throw new IllegalArgumentException("no peer " + kv[0] + " (register it with peer:" + kv[0] + "=NAME)");
            }
            try {
                String threadId = peer.createThread(null, GlideApplication.getMyGlideId());
                // The thread is tagged pending before the text is sent, so the message arrives in
                // a thread the server already holds as a request.
                server.tagPending(threadId, GlideApplication.getMyGlideId());
                peer.sendText(threadId, kv[1]);
            } catch (IOException e) {
                throw new IllegalStateException(step + " failed", e);
            }
            return settle();
        } else if (step.startsWith("record:")) {
            return record(Long.parseLong(step.substring(7)));
        } else if (step.startsWith("talk:")) {
            return talk(Long.parseLong(step.substring(5)));
        } else if (step.equals("play")) {
            return play();
        } else if (step.startsWith("peer-send-video:") || step.startsWith("peer-send-audio:")) {
            String phone = step.substring(step.indexOf(':') + 1);
            GlideClient peer = peers.get(phone);
            if (peer == null) {
                throw new IllegalArgumentException("no peer " + phone + " (register it with peer:" + phone + "=NAME)");
            }
            try {
                String threadId = peer.createThread(null, GlideApplication.getMyGlideId());
                peer.sendClip(threadId, step.startsWith("peer-send-video:") ? "video" : "audio", 2000);
            } catch (IOException e) {
                throw new IllegalStateException(step + " failed", e);
            }
            return settle();
        } else if (step.startsWith("peer-send-picture:")) {
            // that user sends a photo (a 480x360 JPEG) in their one-to-one conversation
            String phone = step.substring(18);
            GlideClient peer = peers.get(phone);
            if (peer == null) {
                throw new IllegalArgumentException("no peer " + phone + " (register it with peer:" + phone + "=NAME)");
            }
            Bitmap photo = Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.rgb(200, 120, 40));
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            try {
                peer.sendPicture(peer.createThread(null, GlideApplication.getMyGlideId()), jpeg.toByteArray());
            } catch (IOException e) {
                throw new IllegalStateException(step + " failed", e);
            }
            return settle();
        } else if (step.startsWith("peer-facebook:")) {
            // that user connects their Facebook in their app (signs in on Facebook; the token goes to the server)
            try {
                peers.get(step.substring(14)).connectFacebook();
            } catch (IOException e) {
                throw new IllegalStateException(step + " failed", e);
            }
            return this;
        } else if (step.startsWith("peer-pin:")) {
            // that user changes their PIN (Change PIN on their phone: /user/update)
            String[] kv = step.substring(9).split("=", 2);
            try {
                peers.get(kv[0]).post("/user/update", "pin", kv[1]);
            } catch (IOException e) {
                throw new IllegalStateException(step + " failed", e);
            }
            return this;
        } else if (step.startsWith("favorite:")) {
            // the user, on another of their devices, adds their message with this text to the favorites
            if (!server.favorite(GlideApplication.getMyGlideId(), step.substring(9))) {
                throw new IllegalArgumentException("no message '" + step.substring(9) + "' in the user's threads");
            }
            return this;
        } else if (step.startsWith("contact:")) {
            // the phone's address book gets a contact (name and phone number)
            String[] kv = step.substring(8).split("=", 2);
            AddressBook.add(kv[0], kv[1]);
            return this;
        } else if (step.startsWith("contacts-app:")) {
            // the phone's Contacts app: the user opens the contact and taps the app's video voicemail entry, a VIEW of
            // the contact's data row with the app's mime type, which the system hands to the activity that takes it
            Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(AddressBook.dataRowOf(step.substring(13)),
                    "vnd.android.cursor.item/vnd.com.ixbeto.glideapp.videovoicemail");
            // resolveActivity picks the activity that takes the view, as the system would. Setting
            // its class then makes the intent explicit, which open needs.
            ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
            if (target == null) {
                throw new AssertionError("no activity takes " + view);
            }
            view.setClassName(target.activityInfo.packageName, target.activityInfo.name);
            return open(view).settle();
        } else if (step.equals("syncoff")) {
            // the user turns the phone's automatic sync (master sync) off in the system settings
            ContentResolver.setMasterSyncAutomatically(false);
            return this;
        } else if (step.equals("reopen")) {
            return reopen();
        } else if (step.startsWith("longpress:")) {
            return longPress(step.substring(10));
        } else if (step.equals("facebook-login")) {
            // the user signs in on Facebook's login page that the SDK's login dialog shows
            if (!FacebookLoginPage.signIn(server)) {
                throw new AssertionError("no Facebook login page shows");
            }
            return settle();
        } else if (step.equals("lowmemory")) {
            // the system runs low on memory while a screen is up: the app and its live screens get onLowMemory
            app.onLowMemory();
            for (Screen s : screens) {
                if (!s.gone) {
                    s.controller.get().onLowMemory();
                }
            }
            return settle();
        } else if (step.startsWith("tap:")) {
            // a touch on the view (the newest one showing that text), as a list's touch listener takes it
            return tap(step.substring(4));
        } else if (step.startsWith("swipe:")) {
            // the user swipes the pager with this id on to its next page (its page-change listeners learn it)
            ViewPager pager = (ViewPager) find(step.substring(6));
            // false turns off smooth scrolling, so the page changes at once and the settle that
            // follows sees it.
            pager.setCurrentItem(pager.getCurrentItem() + 1, false);
            return settle();
        } else if (step.startsWith("wait:")) {
            return waitFor(Long.parseLong(step.substring(5)));
        } else if (step.startsWith("clock:")) {
            // the phone's clock runs on MS while the user stays on the screen, a second at a time: the app's alarms
            // fire when due and what they start runs
            for (long ms = Long.parseLong(step.substring(6)); ms > 0; ms -= 1000) {
                // 'clock:2500' passes 1000, 1000 and then 500 ms, with an alarm check in each
                // passClock call.
                passClock(Math.min(1000, ms));
            }
            return this;
        } else if (step.equals("home")) {
            // the user goes to the home screen and stays there for a minute of the phone's clock
            return home(60_000);
        } else if (step.startsWith("install-referrer:")) {
            // the Play Store tells the newly installed app where its install came from (its INSTALL_REFERRER broadcast)
            app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                    .putExtra("referrer", step.substring(17)));
            return settle();
        } else if (step.equals("appindex-update")) {
            // Google Play services asks the app to bring its on-device search index up to date (UPDATE_INDEX to the
            // manifest's receiver, which only a sender holding APPINDEXING, Play services, reaches; Robolectric sends
            // from the app, so the app holds it while it sends)
            String appIndexing = "com.google.android.gms.permission.APPINDEXING";
            // The permission is granted only for the send and denied again right after, so later
            // steps run without it.
            shadowOf(app).grantPermissions(appIndexing);
            app.sendBroadcast(new Intent("com.google.firebase.appindexing.UPDATE_INDEX").setPackage(app.getPackageName()));
            shadowOf(app).denyPermissions(appIndexing);
            return settle();
        } else if (step.equals("push")) {
            // the newest push the server sent to this phone's push token arrives, as Firebase delivers it
            return deliverPush(server);
        } else if (step.startsWith("notification:")) {
            // taps the newest notification in the status bar that shows this text
            return sendNotificationIntent(step.substring(13), null);
        } else if (step.startsWith("notification-action:")) {
            // taps a notification's action button whose label holds LABEL (or TEXT>LABEL: on the newest notification
            // showing TEXT)
            String[] textAction = step.substring(20).split(">", 2);
            // Without '>', the empty text matches every notification, so the newest one with that
            // action is tapped.
            return textAction.length > 1 ? sendNotificationIntent(textAction[0], textAction[1])
                    : sendNotificationIntent("", textAction[0]);
        } else if (step.equals("sms")) {
            // the server's reply to the app's request reaches the app before the text reaches the phone; the text is
            // one the server sent since the step before (the one that asked for it), not an older one of another phone
            settle();
            List<GlideServer.Sms> outbox = server.smsOutbox();
            // Waits up to 20 s of real time for a new text, settling each time so that the app's
            // request can reach the server.
            for (long end = System.currentTimeMillis() + 20000; outbox.size() <= smsBeforeLastStep && System.currentTimeMillis() < end; ) {
                settle();
                outbox = server.smsOutbox();
            }
            if (outbox.size() <= smsBeforeLastStep) {
                throw new AssertionError("the server sent no SMS:\n" + screenText());
            }
            // The newest text is used, even if several arrived since the count.
            return receiveSms(outbox.get(outbox.size() - 1).text);
        }
        // A step no branch knows fails at once, with the step named in the message.
        throw new IllegalArgumentException("unknown step: " + step);
    }

    /**
     * The user goes to the home screen: the app's screens stop (they stay on the back stack), and the phone's clock
     * runs on for ms while the app is in the background (its alarms fire).
     */
    public AppDriver home(long ms) {
        for (Screen s : screens) {
            if (s.resumed) {
                s.controller.pause().stop();
                s.resumed = false;
            }
        }
        // Settles before the clock runs, so work posted on stop is done at the old time.
        settle();
        return passClock(ms);
    }

    /**
     * The phone's clock runs on for ms (in steps of at least a second): the main looper runs what falls due, and the
     * alarms the app set fire when their time comes, as the system's alarm service fires them.
     */
    private long clockPassedMs;

    public AppDriver passClock(long ms) {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Steps last a second, or ms/200 when that is longer, so any span takes at most about 200
        // steps. For example, 60 000 ms runs as 60 one-second steps and 3 600 000 ms as 200 steps
        // of 18 000 ms.
        long stepMs = Math.max(1000, ms / 200);
        for (long passed = 0; passed < ms; passed += stepMs) {
            // The last step is cut to what remains, so 2500 ms runs as 1000, 1000 and 500.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(stepMs, ms - passed)));
            // The total carries across calls, so the wall-clock offset keeps growing for the
            // driver's whole life.
            clockPassedMs += Math.min(stepMs, ms - passed);
            // Each step checks every scheduled alarm against the clock its type uses.
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                boolean wallClock = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
                // the app's wall clock (System.currentTimeMillis) is the machine's: the phone's runs ahead of it by
                // the time let pass here
                long now = wallClock ? System.currentTimeMillis() + clockPassedMs : SystemClock.elapsedRealtime();
                // Alarms are checked only after each step, so one can fire up to a step late; with
                // 18 000 ms steps, up to 18 s late.
                if (alarm.getTriggerAtMs() <= now) {
                    shadowOf(alarms).fireAlarm(alarm);
                }
            }
            // Services started by the fired alarms run within the same step.
            runServices();
        }
        return settle();
    }

    /** The newest push the server sent to the push token this phone registered arrives. */
    public AppDriver deliverPush(GlideServer server) {
        // The token is the one the app stored, so pushes sent to other phones' tokens are ignored.
        String token = SharedPrefsManager.getInstance().getGcmRegistrationId();
        GlideServer.Push newest = null;
        for (GlideServer.Push push : server.pushOutbox()) {
            if (push.token.equals(token)) {
                // Later pushes overwrite earlier ones, which leaves the last push sent to this
                // token.
                newest = push;
            }
        }
        if (newest == null) {
            throw new AssertionError("the server sent no push to this phone's token '" + token + "'");
        }
        return receivePush(newest.data);
    }

    /**
     * A push with this data arrives as Firebase hands it over: the app's messaging service (the manifest's
     * MESSAGING_EVENT service) is created and gets a RemoteMessage on a worker thread.
     */
    public AppDriver receivePush(Map<String, String> data) {
        Intent filter = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // The service is found through the manifest, as Firebase finds it, and the first match is
        // used.
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(filter, 0);
        if (found.isEmpty()) {
            throw new AssertionError("the manifest has no service for com.google.firebase.MESSAGING_EVENT");
        }
        final FirebaseMessagingService service;
        try {
            service = Robolectric.buildService(Class.forName(found.get(0).serviceInfo.name)
                    .asSubclass(FirebaseMessagingService.class), filter).create().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Bundle extras = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            extras.putString(entry.getKey(), entry.getValue());
        }
        // These keys are set after the data, so they replace any data entries with the same names.
        extras.putString("from", "YOUR_FCM_SENDER_ID");
        // The id comes from the looper's uptime, so pushes delivered at different phone times get
        // different ids.
        extras.putString("google.message_id", "0:" + SystemClock.uptimeMillis());
        final RemoteMessage message = new RemoteMessage(extras);
        // onMessageReceived runs off the main thread, as Firebase calls it.
        Thread worker = new Thread(() -> service.onMessageReceived(message), "Firebase-Messaging-Intent-Handle");
        worker.start();
        // The main looper keeps running while the worker lives, so work the handler posts to the
        // main thread and then waits for can finish.
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                worker.join(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Each push gets a fresh service, which is destroyed once its message has been handled.
        service.onDestroy();
        return settle();
    }

    /** The notifications in the status bar, newest first: "[id] title: text" of each, one per line. */
    public String notificationsText() {
        StringBuilder sb = new StringBuilder();
        for (StatusBarNotification posted : notifications()) {
            Notification n = posted.getNotification();
            // A missing title or text prints as 'null'.
            sb.append('[').append(posted.getId()).append("] ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(": ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return sb.toString();
    }

    /** The notifications the app posted that are in the status bar, newest first. */
    public List<StatusBarNotification> notifications() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<StatusBarNotification> all = new ArrayList<>(Arrays.asList(nm.getActiveNotifications()));
        // Sorted by each notification's when field, newest first; the order getActiveNotifications
        // returns is not relied on.
        all.sort((a, b) -> Long.compare(b.getNotification().when, a.getNotification().when));
        return all;
    }

    /** Taps the newest notification that shows text (its action labelled action, when not null). */
    public AppDriver sendNotificationIntent(String text, String action) {
        for (StatusBarNotification posted : notifications()) {
            Notification n = posted.getNotification();
            // Title, text and ticker are joined by newlines, so text can match any of them; a
            // missing one reads as 'null'.
            String shown = n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\n" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + "\n" + n.tickerText;
            if (!shown.contains(text)) {
                continue;
            }
            PendingIntent intent = n.contentIntent;
            if (action != null) {
                intent = null;
                for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions) {
                    // The label is matched as a case-insensitive substring, and when several
                    // actions match, the last one wins.
                    if (String.valueOf(a.title).toLowerCase(Locale.ROOT).contains(action.toLowerCase(Locale.ROOT))) {
                        intent = a.actionIntent;
                    }
                }
                // A notification that shows the text but lacks the action is skipped in favour of
                // the next older one.
                if (intent == null) {
                    continue;
                }
            }
            try {
                // send fires the PendingIntent as a tap would; the settle after it opens what it
                // started.
                intent.send();
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
            return settle();
        }
        throw new AssertionError("no notification showing '" + text + "'" + (action == null ? "" : " with the action " + action)
                + " in:\n" + notificationsText());
    }

    /** The user answers the system's permission dialog for the newest request. */
    public AppDriver answerPermissions(boolean allow) {
        Activity a = current();
        // Only the last request is answered, and every permission in it gets the same answer.
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        if (request == null) {
            throw new AssertionError("no permission was asked for");
        }
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (allow) {
            // The grant or denial is set on the application before the callback, so a permission
            // check inside onRequestPermissionsResult already sees the answer.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(app).denyPermissions(request.requestedPermissions);
        }
        // the system's permission dialog covers the screen: it is paused, gets the answer, and resumes
        Screen screen = null;
        for (Screen s : screens) {
            // A screen that is not resumed gets neither the pause nor the resume around the
            // answer.
            if (s.controller.get() == a && s.resumed) {
                screen = s;
            }
        }
        if (screen != null) {
            screen.controller.pause();
        }
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        if (screen != null) {
            screen.controller.resume();
        }
        return settle();
    }

    /**
     * The user picks a photo in the outside app (gallery or camera) the current screen asked for one: a picture file
     * comes back to it as that app's result.
     */
    public AppDriver pickPhoto() throws IOException {
        Activity a = current();
        // The request is taken off the caller's queue and answered directly; no screen of the
        // other app is ever opened.
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        if (request == null) {
            throw new AssertionError("no app was asked for a picture");
        }
        Bitmap photo = Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(40, 120, 200));
        // A time-stamped name in the cache directory makes each pick a new file.
        File file = new File(app.getCacheDir(), "photo-" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result is matched to the request by its intent and carries RESULT_OK with the file's
        // URI as its data.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return settle();
    }

    /** An SMS arriving as Play services' SMS retriever hands it to the app. */
    public AppDriver receiveSms(String text) {
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        // A SUCCESS status together with the message text is what the retriever's broadcast
        // carries.
        sms.putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        sms.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, text);
        // Sent through the application, so the app's receivers for the action get it, and settle
        // lets them run.
        app.sendBroadcast(sms);
        return settle();
    }

    /** Draws what the user sees into a PNG. */
    public File screenshot(File file) throws IOException {
        View root = root();
        // Falls back to 480 × 800 when the root has not been laid out to a size.
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Activity a = current();
        // With a dialog in front, the activity is drawn first and the dialog over it, both from
        // the top-left corner.
        if (a != null && root != a.getWindow().getDecorView()) {
            a.getWindow().getDecorView().draw(new Canvas(bitmap));
        }
        root.draw(new Canvas(bitmap));
        // Any missing parent directories are made first.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
