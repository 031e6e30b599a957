/*
 * Confirms a logout and then carries it out, in two passes through the same activity. The first
 * instance shows a dialog whose title reflects how many invite credits are counted. Confirming
 * logs an event, sets the static loggedOut flag and relaunches this activity in a fresh task with
 * no history. That new instance sees the flag, sets its content view, and in onStart records that
 * a logout should happen before running GlideLogoutUtils.performLogout on a background executor.
 * While started, each instance is marked visible and registered as a notification observer, and
 * onStop undoes both.
 */
package com.ixbeto.glideapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.SimpleArrayMap;

import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideAsyncTask;
import com.ixbeto.glideapp.Utils.GlideLogoutUtils;
import com.ixbeto.glideapp.interfaces.MessagesObserver;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;
import com.ixbeto.glideapp.managers.GlideNotificationManager;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.glideapp.ui.GlideDialogBuilder;

public class GlideLogoutActivity extends AppCompatActivity implements MessagesObserver {

    /**
     * Switches every later instance from dialog mode to logout mode; nothing in this class sets it
     * back to false.
     */
    private static boolean loggedOut;

    /**
     * Kept so that a repeated onStart does not stack a second dialog on one already showing.
     */
    private AlertDialog dialog = null;

    @Override
    public void onMessagesChanged(final Object message) { }

    /**
     * Lets the cancel listener close the activity without calling finish again when it is already
     * finishing.
     */
    static void finishUnlessFinishing(final GlideLogoutActivity myRef){

        if (!myRef.isFinishing()){

            myRef.finish();
        }
    }

    private void showLogoutDialog() {

        if (dialog == null || !dialog.isShowing()) {

            final GlideDialogBuilder builder = new GlideDialogBuilder(this);
            final long inviteCredits = Diablo1DatabaseHelper.getInstance().getInviteCredits();
            final SimpleArrayMap credits = Diablo1DatabaseHelper.getInstance().getInviteCreditsMap();

            // The total is the stored credit count plus one per entry in the credits map. For
            // example, 3 credits and 2 map entries give 5, which selects the title string that
            // formats the count. A total of zero selects the plain title and message.
            long numCredits = 0;
            if (inviteCredits != 0) {

                numCredits += inviteCredits;
            }
            if (!credits.isEmpty()) {

                numCredits += credits.size();
            }

            final String title;
            final String message;
            if (numCredits == 0) {

                title = getString(2131821347);
                message = getString(2131821349);
            }
            else {

                title = getString(2131821351, Long.valueOf(numCredits));
                message = getString(2131821350);
            }

            final LayoutInflater inflater = LayoutInflater.from(this);
            final int layoutRes = 2131493104;
            final ViewGroup viewGroup = null;
            final boolean attachToRoot = false;
            View convertView = inflater.inflate(layoutRes, viewGroup, attachToRoot);
            TextView titleTv = convertView.findViewById(R.id.title);
            titleTv.setText(title);
            TextView messageTv = convertView.findViewById(R.id.message);
            messageTv.setText(message);
            builder.setView(convertView);

            builder.setNegativeButton(2131820619, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Uses cancel rather than dismiss, so the cancel listener runs and the
                    // activity closes along with the dialog.
                    dialog.cancel();
                }

            });

            builder.setPositiveButton(2131821348, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    GlideLogger.getInstance().logClientEventType(
                            GlideLoggerConsts.client_events.CLIENT_EVENTS_170702_USER_LOGGED_OUT_ANDROID_ONLY,
                            -1,
                            null);

                    // The flag must be set before the new instance starts, because its onCreate
                    // and onStart read it. NEW_TASK with CLEAR_TASK removes the current task, this
                    // activity included, while NO_HISTORY and EXCLUDE_FROM_RECENTS keep the logout
                    // screen out of the back stack and the recents list.
                    GlideLogoutActivity.loggedOut = true;
                    Intent intent = new Intent(GlideLogoutActivity.this, GlideLogoutActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    GlideLogoutActivity.this.startActivity(intent);
                }

            });
            builder.setCancelable(true);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {

                    GlideLogoutActivity.finishUnlessFinishing(GlideLogoutActivity.this);
                }
            });
            dialog = builder.create();
            // Touches outside do not close the dialog, so the only ways out are the two buttons
            // and back; back cancels because setCancelable is true.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (GlideLogoutActivity.loggedOut) {
            // Only logout mode gets a content view; in dialog mode the dialog is the only thing
            // shown.
            setContentView(2131492901);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {

        super.onStart();

        if (GlideLogoutActivity.loggedOut) {
            // The pending-logout preference is written on the calling thread before the logout
            // work is handed to the background executor.
            SharedPrefsManager.getInstance().setLogoutShouldPerform(true);
            GlideAsyncTask.executor.execute(new Runnable() {
                @Override
                public void run() {
                    GlideLogoutUtils.performLogout(
                            GlideApplication.app,
                            true,
                            999999992);
                }
            });
        }
        else {
            showLogoutDialog();
        }

        GlideApplication.setActivityVisible(this, true);

        // Registration here is matched by removeObserver in onStop, so an instance is observed
        // only while started.
        final GlideNotificationManager notificationsManager =
                GlideNotificationManager.getInstance(getApplicationContext());
        notificationsManager.addObserver(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        GlideApplication.setActivityVisible(this, false);

        final GlideNotificationManager notificationsManager =
                GlideNotificationManager.getInstance(getApplicationContext());
        notificationsManager.removeObserver(this);
    }
}
