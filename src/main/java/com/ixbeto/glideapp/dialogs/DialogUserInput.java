/*
 * Shows a one-field text dialog on whichever activity the application reports as current, then
 * acts on the text entered. show picks the PIN or name variant and reportMessage picks the report
 * variant. Both go through showInput, which trims the text and calls the InputListener only when
 * something is left. The PIN and name listeners end in saveProfile, which sends the change,
 * refreshes the profile fragments and runs the caller's callback. The report listener builds an
 * e-mail send intent instead. Nothing happens when there is no current activity or it is
 * finishing.
 */
package com.ixbeto.glideapp.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.LandingPageActivity;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.auth.EditProfileActivity;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.ui.GlideDialogBuilder;
import com.ixbeto.glideapp.ui.Snackbar;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One-line text dialogs on the current screen: a new PIN (type 0), a new name (type 1), and the
 * reason for reporting a message.
 */
public class DialogUserInput {

    private static final String TAG = "DialogUserInput";

    public static final int TYPE_PIN = 0;
    public static final int TYPE_NAME = 1;

    /**
     * Accepts 3 to 20 characters drawn from letters, digits, underscore and dot, and matches()
     * requires the whole text to fit: "ab" and "a b" are rejected, while "j.doe_7" is accepted.
     */
    private static final Pattern PIN_PATTERN = Pattern.compile("[A-Za-z0-9_.]{3,20}");

    /**
     * Receives only trimmed, non-empty text, delivered from the dialog's positive button.
     */
    private interface InputListener {
        void onInput(String text);
    }

    /**
     * Asks for a new PIN or name and saves it to the profile.
     *
     * @param onSaved run after the change is saved, or null
     */
    public static void show(final int type, final Runnable onSaved) {
        final FragmentActivity activity = GlideApplication.getCurrentActivity();
        if (activity == null || activity.isFinishing()) {
            Utils.log(TAG, "show(): no screen to show on", 3);
            return;
        }
        GlideUser user = GlideApplication.getAppUser();
        // Any type other than TYPE_PIN takes the name branch, not only TYPE_NAME.
        if (type == TYPE_PIN) {
            showInput(activity, R.string.user_input_pin_title, R.string.user_input_pin_hint,
                    SharedPrefsManager.getInstance().getMyPin(), new InputListener() {
                        @Override
                        public void onInput(String text) {
                            // An invalid PIN only shows a message: nothing is saved and onSaved is
                            // not run.
                            if (!PIN_PATTERN.matcher(text).matches()) {
                                Snackbar.make(activity, R.string.user_input_pin_invalid, 3500L).show();
                                return;
                            }
                            saveProfile(activity, "pin", text, null, null, onSaved);
                        }
                    });
        } else {
            // Without an app user the field starts empty, so the hint shows.
            String currentName = user == null ? "" : user.getFullName(activity);
            showInput(activity, R.string.user_input_name_title, R.string.user_input_name_hint,
                    currentName, new InputListener() {
                        @Override
                        public void onInput(String text) {
                            // The text is split at the first space. "Ann Marie Lee" gives first
                            // "Ann" and last "Marie Lee". "Ann  Lee" with two spaces gives "Ann"
                            // and "Lee" after the trim. A single word gives an empty last name.
                            int space = text.indexOf(' ');
                            String first = space < 0 ? text : text.substring(0, space);
                            String last = space < 0 ? "" : text.substring(space + 1).trim();
                            saveProfile(activity, "firstName", first, "lastName", last, onSaved);
                        }
                    });
        }
    }

    /**
     * Sends one or two profile fields; a null key2 means only the first pair goes into the JSON.
     */
    private static void saveProfile(FragmentActivity activity, String key, String value, String key2, String value2, Runnable onSaved) {
        JSONObject changes = new JSONObject();
        try {
            changes.put(key, value);
            if (key2 != null) {
                changes.put(key2, value2);
            }
        } catch (JSONException e) {
            // On a JSON failure nothing is sent, no fragment is refreshed and onSaved is not run.
            Utils.log(TAG, Log.getStackTraceString(e), 4);
            return;
        }
        EditProfileActivity.updateProfile(changes, true);
        // the profile tab shows the new value at once
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Only fragments still added to the activity are refreshed; fragments of other types
            // or detached ones are skipped.
            if (fragment instanceof LandingPageActivity.FragmentStateChangedListener && fragment.isAdded()) {
                ((LandingPageActivity.FragmentStateChangedListener) fragment).refreshUserInfo();
            }
        }
        if (onSaved != null) {
            onSaved.run();
        }
    }

    /**
     * Asks why the message is reported and hands the report to an e-mail app.
     */
    public static void reportMessage(final GlideMessage message) {
        // A null message is ignored as well as a missing or finishing activity.
        final Activity activity = GlideApplication.getCurrentActivity();
        if (activity == null || activity.isFinishing() || message == null) {
            return;
        }
        showInput(activity, R.string.user_input_report_title, R.string.user_input_report_hint, "", new InputListener() {
            @Override
            public void onInput(String text) {
                // The body's format arguments are passed in order: the user's reason, the message
                // id, the sender id, then the user's own glide id.
                String body = activity.getString(R.string.user_input_report_body, text,
                        message.getMessageId(), message.getSenderId(), GlideApplication.getMyGlideId());
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"report@mail.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.user_input_report_subject));
                intent.putExtra(Intent.EXTRA_TEXT, body);
                // Checking for a handler first avoids starting an intent that nothing can take,
                // which would throw ActivityNotFoundException; the user sees a message instead.
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.user_input_report_title)));
                } else {
                    Snackbar.make(activity, R.string.user_input_report_no_app, 3500L).show();
                }
            }
        });
    }

    private static void showInput(Activity activity, int titleRes, int hintRes, String initial, final InputListener listener) {
        // Inflated without a parent because the dialog builder attaches the view through setView.
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_user_input, null, false);
        final EditText input = (EditText) view.findViewById(R.id.user_input_text);
        input.setHint(hintRes);
        // Every variant, including the PIN and the report, gets the keyboard's word
        // capitalisation.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        if (!TextUtils.isEmpty(initial)) {
            input.setText(initial);
            // Puts the cursor after the prefilled text so the user can keep typing or delete from
            // the end.
            input.setSelection(initial.length());
        }

        GlideDialogBuilder builder = new GlideDialogBuilder(activity);
        builder.setTitleRes(titleRes);
        builder.setView(view);
        // With a null listener, Cancel runs no code of this class and no InputListener is called.
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Input of only spaces trims to empty and is dropped without any message.
                String text = input.getText().toString().trim();
                if (!TextUtils.isEmpty(text)) {
                    listener.onInput(text);
                }
            }
        });
        builder.create().show();
    }
}
