/*
 * Hosts the notification settings screen and, while it is the visible activity, pops in-app
 * banners for incoming threads and messages. onCreate makes sure a notification tone built from a
 * raw resource exists in shared storage, and then loads NotificationSettingsFragment as the
 * content. onStart and onStop register the activity with GlideNotificationManager and mark it
 * visible or hidden. onMessagesChanged only acts while the activity is visible, and it moves
 * itself onto the main thread before choosing a thread or a message banner. The fragment fills in
 * each preference's summary and logs real user changes to checkbox and ringtone settings, keyed by
 * a numeric type.
 */
package com.ixbeto.glideapp;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.RawRes;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.FileUtil;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.interfaces.MessagesObserver;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;
import com.ixbeto.glideapp.logger.KinesisMessageTransactions409NotificationDisplayType;
import com.ixbeto.glideapp.managers.GlideNotificationManager;
import com.ixbeto.glideapp.managers.GlobalAdsManager;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.GlideNotification;
import com.ixbeto.glideapp.model.GlideThread;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

// Notification settings screen; also shows in-app notifications for incoming threads and messages
public class NotificationPreferencesActivity extends AppCompatActivity implements MessagesObserver {

    /**
     * Every key is read from GlideApplication.appContext when the class loads, so that context
     * must already be set before anything touches this class or its fragment.
     */
    public static final String messageRingtoneKey = GlideApplication.appContext.getString(R.string.short_message_notification_ringtone_key);
    public static final String messageSecondaryRingtoneKey = GlideApplication.appContext.getString(R.string.short_secondary_message_notification_ringtone_key);
    public static final String chatRequestRingtoneKey = GlideApplication.appContext.getString(R.string.chat_request_notification_ringtone_key);
    /**
     * Each of these keys is looked up by its raw resource id and then compared by string in
     * reportPreferenceChange.
     */
    public static final String notificationTypeTenKey = GlideApplication.appContext.getString(2131821540);
    public static final String notificationTypeTwelveKey = GlideApplication.appContext.getString(2131821539);
    public static final String notificationTypeNineKey = GlideApplication.appContext.getString(2131821531);
    public static final String inAppRingtoneKey = GlideApplication.appContext.getString(R.string.ingame_message_notification_ringtone_key);
    public static final String notificationTypeFiveKey = GlideApplication.appContext.getString(2131821533);
    public static final String notificationTypeEightKey = GlideApplication.appContext.getString(2131821535);
    public static final String notificationTypeSixKey = GlideApplication.appContext.getString(2131821534);

    /** The settings the notification code reads, under the keys of this screen's preferences. */
    public static final String KEY_MEDIA_NOTIFICATIONS = notificationTypeFiveKey;
    public static final String KEY_AUDIO_NOTIFICATIONS = notificationTypeSixKey;
    public static final String PREF_REMINDERS = notificationTypeEightKey;
    public static final String PREF_SHOW_PICTURES = notificationTypeNineKey;
    public static final String PREF_INBOX_NOTIFICATIONS = notificationTypeTenKey;
    public static final String PREF_SOUND_ONE_TO_ONE = messageRingtoneKey;
    public static final String PREF_SOUND_GROUP = messageSecondaryRingtoneKey;
    public static final String PREF_SOUND_INBOX = chatRequestRingtoneKey;
    /** The tone value that stands for the app's own notification sound. */
    public static final String DEFAULT_SOUND = "default";

    private static final String TAG = "NotificationPreferences";
    /**
     * Used both as the MediaStore title of the inserted tone and, in the summary listener, as the
     * ringtone value that is shown verbatim instead of being resolved as a URI.
     */
    public static final String glideToneTitle = GlideApplication.appContext.getString(R.string.glide_ringtone_string);
    private Toolbar toolbar;
    private ViewGroup adContainer;
    private ViewGroup notificationContainer;

    /**
     * Runs on API 29 and up, where a file path can't be written directly. It inserts a
     * notification-flagged audio row under the public notifications directory and then streams the
     * raw tone into the URI that MediaStore returns. It does nothing if a row with the display
     * name it queries for already exists, so repeated onCreate calls don't add duplicates.
     */
    @TargetApi(29)
    private void insertGlideToneRingtone() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "Glide Tone");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.MediaColumns.TITLE, glideToneTitle);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_NOTIFICATIONS);
        Uri collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // A non-null cursor with any rows means the tone is already registered. In both branches
        // the cursor is closed before the method returns or inserts.
        Cursor cursor = getContentResolver().query(collection, new String[]{MediaStore.Audio.Media._ID},
                MediaStore.Audio.Media.DISPLAY_NAME + " = ?", new String[]{"Glide Tone.mp3"}, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.close();
            return;
        }
        if (cursor != null) {
            cursor.close();
        }

        // A null URI means the insert failed, and then nothing is written.
        Uri uri = getContentResolver().insert(collection, values);
        if (uri != null) {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                // A copy failure is only printed. The inserted row stays, possibly with partial
                // data.
                inputStream = getResources().openRawResource(R.raw.all_aboard_flyer);
                outputStream = getContentResolver().openOutputStream(uri);
                FileUtil.copyStream(inputStream, outputStream);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The streams are closed one by one, each in its own try, so a failure while
                // closing the output stream still lets the input stream close.
                if (outputStream != null) {
                    try {
                        outputStream.flush();
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Copies a raw resource byte for byte into dest, which it creates or overwrites. IOExceptions
     * are passed to the caller, which deletes a partial file. If opening dest fails, src is still
     * null, so the finally block closes nothing.
     */
    private void copyRawResourceToFile(@RawRes int rawResId, File dest) throws IOException, FileNotFoundException {
        FileOutputStream out = null;
        InputStream src = null;
        try {
            out = new FileOutputStream(dest);
            src = getResources().openRawResource(rawResId);

            FileUtil.copyStream(src, out);
            Log.d(TAG, "Glide Ringtone added!");
        } finally {
            if (out != null) {
                out.flush();
                out.close();
            }
            if (src != null) {
                src.close();
            }
        }
    }

    /**
     * Thread banners respect the thread's own notification state. Any state other than
     * PLAY_SOUND_AND_SHOW_NOTIFICATION logs an ignored-from-settings display event with the thread
     * and inviter ids and shows nothing.
     */
    private void showThreadNotification(final GlideThread thread) {
        if (thread.getNotificationState() != GlideThread.GlideThreadNotificationState.PLAY_SOUND_AND_SHOW_NOTIFICATION) {
            GlideLogger.getInstance().logNotificationEvent(
                    GlideLoggerConsts.kinesis_message_transactions.KINESIS_MESSAGE_TRANSACTIONS_403_CLIENT_DISPLAYED_MESSAGE_NOTIFICATION_ANDROID_ONLY.getCode(),
                    null, null, 0.0, thread.getThreadId(),
                    thread.getGlideIdOfInvitor(), KinesisMessageTransactions409NotificationDisplayType.IGNORED_FROM_SETTINGS);
        } else {
            // The banner is posted to the UI thread here, although onMessagesChanged already runs
            // on the main thread. The post only delays display until the current message has been
            // handled.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Utils.log(TAG, "display yellow notification, thread id="
                            + thread.getThreadId(), 2);

                    // The banner is attached to notification_container, so onCreate must have run
                    // first.
                    GlideNotification notification = new GlideNotification(NotificationPreferencesActivity.this.notificationContainer);
                    // The title line uses the thread title when it has one and otherwise the
                    // generic mentioned-in-a-thread text. The sender is loaded by the inviter's
                    // id.
                    notification.setContent(Diablo1DatabaseHelper.getInstance().getUserById(thread.getGlideIdOfInvitor()),
                            !TextUtils.isEmpty(thread.getTitle()) ? getString(R.string.mentioned_in_thread, thread.getTitle()) : getString(R.string.mentioned_in_a_thread),
                            thread.getThreadId());

                    // on click (opens chat) we have a custom interaction handler
                    notification.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent;

                            // Threads with a pending tag open the pending-chats screen. All others
                            // open BroadcastActivity in mode 71 with the thread id, so the chat
                            // opens directly.
                            if ((thread != null) && thread.hasPendingTag()) {
                                intent = PendingChatsActivity.createIntent(null);

                            } else {
                                intent = new Intent(NotificationPreferencesActivity.this, BroadcastActivity.class);
                                intent.putExtra("activity_mode", 71);
                                intent.putExtra("INTENT_SOURCE", 4);
                                intent.putExtra("selected_thread_id", thread.getThreadId());
                            }
                            // The settings screen finishes after starting the chat, so back
                            // navigation doesn't return to it.
                            startActivity(intent);
                            NotificationPreferencesActivity.this.finish();
                        }
                    });

                    notification.show();
                }
            });
        }

    }

    /**
     * Runs on the caller's thread, which onMessagesChanged guarantees is the main thread, because
     * it touches views directly.
     */
    private void showMessageNotification(final GlideMessage message) {
        // The thread lookup serves both the hidden check and the pending-tag choice in the click
        // handler.
        final GlideThread thread = Diablo1DatabaseHelper.getInstance().getThreadById(message.getThreadId());
        // Hidden threads show no in-app notification. A thread missing from the database still
        // shows one.
        if (thread != null && thread.getHidden())
            return;

        // setMessage fills the banner from the message itself. No per-thread notification-state
        // check is made here, unlike showThreadNotification.
        GlideNotification notification = new GlideNotification(this.notificationContainer);
        notification.setMessage(message);

        // on click (opens chat) we have a custom interaction handler
        notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                // Same routing as the thread banner, plus message_to_open so the chat can jump to
                // this message. A null thread, one missing from the database, always goes to
                // BroadcastActivity.
                if ((thread != null) && thread.hasPendingTag()) {
                    intent = PendingChatsActivity.createIntent(null);

                } else {
                    intent = new Intent(NotificationPreferencesActivity.this, BroadcastActivity.class);
                    intent.putExtra("activity_mode", 71);
                    intent.putExtra("selected_thread_id", message.getThreadId());
                    intent.putExtra("INTENT_SOURCE", 4);
                    intent.putExtra("message_to_open", message.getMessageId());
                }
                startActivity(intent);
                NotificationPreferencesActivity.this.finish();
            }
        });

        notification.show();
    }

    /**
     * Pre-API 29 path: it registers an already written file by its absolute path through the DATA
     * column and flags it only as a notification sound, so it lists under notification tones and
     * not under ringtones, alarms or music.
     */
    private void registerRingtoneFile(File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, getString(R.string.glide_ringtone_string));
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // getContentUriForPath chooses the internal or external audio table from where the file
        // path lies.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        getContentResolver().insert(uri, values);
    }

    /**
     * The toolbar is optional in the layout. When present, its back arrow just finishes the
     * activity.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.settings);
            toolbar.setTitleTextColor(Color.WHITE);
            // VectorDrawableCompat loads the vector arrow on API levels without native vector
            // support.
            Drawable arrow = VectorDrawableCompat.create(getResources(), R.drawable.ic_arrow_back, null);
            toolbar.setNavigationIcon(arrow);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NotificationPreferencesActivity.this.finish();
                }
            });
        }
    }

    /**
     * Called by GlideNotificationManager, possibly off the main thread. Work happens only while
     * this activity is the one the application marks visible, which onStart and onStop keep up to
     * date.
     */
    @Override
    public void onMessagesChanged(final Object data) {
        if (isFinishing() || GlideApplication.getVisibleActivity() != this)
            return;
        // Off the main thread, it re-posts the same call to the UI thread and returns. The posted
        // call then passes the visibility check again before it does anything.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NotificationPreferencesActivity.this.onMessagesChanged(data);
                }
            });
            return;
        }
        // Dispatch is by runtime type. Any other payload, including null, is ignored.
        if (data instanceof GlideThread) {
            NotificationPreferencesActivity.this.showThreadNotification((GlideThread) data);
        } else if (data instanceof GlideMessage) {
            NotificationPreferencesActivity.this.showMessageNotification((GlideMessage) data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait; tablets may rotate.
        if (!GlideApplication.isTablet())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_notification_settings);

        notificationContainer = findViewById(R.id.notification_container);
        adContainer = findViewById(R.id.ad_container);

        // Create glide tone
        if (Build.VERSION.SDK_INT < 29) {
            // On pre-29 devices the tone is written as notification_sound.mp3 into the public
            // notifications directory. It is copied and registered only when that file doesn't
            // exist yet, so later launches skip both steps.
            File dirGlide = new File(Environment.getExternalStorageDirectory(), "/Glide/Audio/");
            if (!dirGlide.exists()) {
                dirGlide.mkdirs();
            }

            File dirNotif = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
            File file = new File(dirNotif, "notification_sound.mp3");

            if (!file.exists()) {
                boolean success = true;
                try {
                    copyRawResourceToFile(R.raw.all_aboard_flyer, file);
                    // Registration happens only after the copy completes. A copy exception skips
                    // it, so no MediaStore row points at a missing or partial file.
                    registerRingtoneFile(file);
                } catch (FileNotFoundException e) {
                    success = false;
                    Utils.log(TAG, Log.getStackTraceString(e), Log.INFO);
                } catch (IOException e) {
                    success = false;
                    Utils.log(TAG, Log.getStackTraceString(e), Log.INFO);
                }
                // A failed copy can leave a truncated file. Deleting it lets the next launch try
                // again, since the exists check would otherwise skip the copy forever.
                if (!success && file.exists()) {
                    // Don't leave an unusable artifact
                    file.delete();
                }
            }
        } else {
            // On API 29 and up, the MediaStore query inside handles the already-present case.
            insertGlideToneRingtone();
        }

        // The toolbar is set up after setContentView, because findViewById needs the inflated
        // layout.
        setupToolbar();

        // Display the fragment as the main content.
        getFragmentManager().beginTransaction().replace(R.id.content, new NotificationSettingsFragment()).commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The ad views are cleared on pause and repopulated in onResume, so each resume shows a
        // fresh ad and no ad view stays attached while the screen is in the background.
        adContainer.removeAllViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Show ad banner
        GlobalAdsManager.getInstance(getApplicationContext()).populateAd(adContainer);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Observer registration and the visibility flag are paired here and in onStop, so banners
        // only arrive between start and stop.
        GlideNotificationManager.getInstance(this).addObserver(this);
        GlideApplication.setActivityVisible(this, true);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Removal mirrors onStart. Without it the manager would keep calling a stopped activity,
        // although the visibility check would still drop those calls.
        GlideNotificationManager.getInstance(this).removeObserver(this);
        GlideApplication.setActivityVisible(this, false);
    }

    /**
     * A framework PreferenceFragment filled from pref_notification. The lifecycle calls refresh
     * every summary, and reports are sent only for changes made by the user.
     */
    public static class NotificationSettingsFragment extends PreferenceFragment {
        /**
         * Static, so it is shared by every fragment instance. It is true only while
         * applyAllPreferenceValues is replaying stored values, and that suppresses reporting.
         */
        private static boolean isInitializing = true;

        /**
         * One static listener serves every preference. It sets the summary from the new value,
         * then passes the change to reportPreferenceChange, and returns true so the framework
         * saves the value.
         */
        private static final Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // Any value is turned into a string first. A checkbox Boolean becomes "true" or
                // "false", and the summary branches below ignore it.
                String value = o.toString();

                if (preference instanceof ListPreference) {
                    // For list preferences, look up the correct display value in
                    // the preference's 'entries' list.
                    ListPreference listPreference = (ListPreference) preference;
                    // findIndexOfValue returns -1 for a value not among entryValues, and then the
                    // summary is cleared.
                    int index = listPreference.findIndexOfValue(value);

                    // Set the summary to reflect the new value.
                    preference.setSummary(
                            index >= 0
                                    ? listPreference.getEntries()[index]
                                    : null);
                } else if (preference instanceof RingtonePreference) {
                    // For ringtone preferences, look up the correct display value
                    // using RingtoneManager.
                    if (TextUtils.isEmpty(value)) {
                        // Empty values correspond to 'silent' (no ringtone).
                        preference.setSummary("Silent");
                    } else if (glideToneTitle.equals(value)) {
                        // The app tone's stored value is its title and not a URI, so it is shown
                        // as-is instead of being parsed by RingtoneManager.
                        preference.setSummary(value);
                    } else {
                        // Any other non-empty value is treated as a ringtone URI. A lookup that
                        // returns null clears the summary instead of showing a stale title.
                        Ringtone ringtone = RingtoneManager.getRingtone(
                                preference.getContext(), Uri.parse(value));

                        if (ringtone == null) {
                            // Clear the summary if there was a lookup error.
                            preference.setSummary(null);
                        } else {
                            // Set the summary to reflect the new ringtone display
                            // name.
                            preference.setSummary(ringtone.getTitle(preference.getContext()));
                        }
                    }

                }

                // Reporting happens before the return, so the framework hasn't saved the new value
                // yet, and reportPreferenceChange still sees the old value in SharedPreferences.
                reportPreferenceChange(preference, o);
                return true;
            }
        };

        /**
         * Logs a settings-change event only when a user change to a checkbox or ringtone differs
         * from the stored value. isOn is 1 for a checked box or a non-empty tone, and 0 otherwise.
         */
        static void reportPreferenceChange(final Preference preference, final Object newValue) {
            // Replays from applyAllPreferenceValues set isInitializing and are dropped here.
            if (preference == null || isInitializing) {
                // avoiding reporting the initial values set upon first launch
                return;
            }

            String key = preference.getKey();

            SharedPreferences preferences = preference.getSharedPreferences();

            boolean isReportNeeded = false;
            int isOn = 0;
            if (preference instanceof CheckBoxPreference) {
                Boolean currentValue = (Boolean) newValue;
                // The stored value is read with the new value as its default, so a key not yet
                // saved compares equal and sends no report. For example, stored true and a new
                // false give a report with isOn 0; a new true over a missing key gives none. The
                // Boolean is unboxed, so values and not references are compared.
                isReportNeeded = currentValue != preferences.getBoolean(key, currentValue.booleanValue());
                isOn = currentValue.booleanValue() ? 1 : 0;
            } else if (preference instanceof RingtonePreference) {
                String currentValue = (String) newValue;
                // Same rule for tones: a change from a URI to an empty string reports isOn 0, and
                // an unchanged URI reports nothing.
                isReportNeeded = currentValue.equals(preferences.getString(key, currentValue)) == false;
                isOn = !TextUtils.isEmpty(currentValue) ? 1 : 0;
            } else {
                // only checkboxes and ringtones are reported, everything else is ignored
                return;
            }

            if (isReportNeeded) {
                // The type number sent with the event is fixed per key in this chain, for example
                // 1 for the one-to-one message tone, 2 for the secondary one and 13 for chat
                // requests. Keys that appear nowhere in the chain aren't logged.
                ArrayMap<String, Object> customParams = new ArrayMap<String, Object>(1);
                if (messageRingtoneKey.equals(key)) {
                    customParams.put("type", 1);
                }
                else if (messageSecondaryRingtoneKey.equals(key)) {
                    customParams.put("type", 2);
                }
                else if (notificationTypeTenKey.equals(key)) {
                        customParams.put("type", 10);
                    }
                else if (notificationTypeTwelveKey.equals(key)) {
                        customParams.put("type", 12);
                    }
                else if (notificationTypeNineKey.equals(key)) {
                            customParams.put("type", 9);
                        }
                else if (inAppRingtoneKey.equals(key)) {
                                customParams.put("type", 4);
                            }
                else if (notificationTypeFiveKey.equals(key)) {
                                customParams.put("type", 5);
                            }
                else if (notificationTypeEightKey.equals(key)) {
                                        customParams.put("type", 8);
                                    }
                else if (notificationTypeSixKey.equals(key)) {
                                        customParams.put("type", 6);
                                    }
                else if (chatRequestRingtoneKey.equals(key)) {
                            customParams.put("type", 13);
                }
                else { // this should not happen
                    // An unmatched key is logged as a warning, and the method returns before
                    // sending any event.
                    Utils.log(TAG, "reportNotificationPreferenceChangeIfNeeded() tell a dev! got an unknown shared prefs key: "+key, Log.WARN);
                    return;
                }

                // The event carries the on/off state as its value and the type number as its
                // single custom parameter.
                GlideLogger.getInstance().logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_170712_NOTIFICATION_SETTINGS_CHANGE_ANDROID_ONLY, isOn, customParams);
            }
        }

        /**
         * Attaches the shared listener and fills in summaries from the values stored in default
         * SharedPreferences. Only keys that have a stored value and a matching preference still on
         * this screen are handled, so removed or never-saved preferences get neither the listener
         * nor a summary.
         */
        private void applyAllPreferenceValues() {
            // Set before the loop so that the listener calls below reach reportPreferenceChange
            // and are ignored there.
            isInitializing = true;

            // Gets the default shared values and applies them to this screen
            Map<String, ?> allDefaultPreferenceStates = PreferenceManager.getDefaultSharedPreferences(getActivity()).getAll();

            for (Map.Entry<String, ?> entry : allDefaultPreferenceStates.entrySet()) {
                Preference pref = findPreference(entry.getKey());

                // Categories are skipped because they hold no value. A stored key with no
                // preference on screen returns null from findPreference.
                if ((pref != null) && !(pref instanceof PreferenceCategory)) {
                    pref.setOnPreferenceChangeListener(preferenceChangeListener);

                    // trigger a change event just to reassert preference value
                    preferenceChangeListener.onPreferenceChange(pref, entry.getValue());
                }
            }

            // Cleared only after the loop, so later changes made by the user are reported. If the
            // listener throws, this line is skipped and the static flag stays true.
            isInitializing = false;
        }

        /**
         * Inflates the preference tree and then trims it by API level. Every findPreference result
         * here is used without a null check, so each key must exist in pref_notification.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_notification);

            // Remove unused settings if SDK >= O

            PreferenceCategory messagesCategory = (PreferenceCategory) findPreference("category_messages");

            // On API 26 and up, this entry opens the system's per-app notification settings, and
            // the four per-type ringtone pickers are removed from their categories. Below 26, this
            // entry is removed instead.
            Preference notificationSettings = findPreference(getString(R.string.key_push_notification_settings));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The click handler passes the package name in EXTRA_APP_PACKAGE so the system
                // page opens for this app. Returning true marks the click as handled.
                notificationSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override @RequiresApi(api = Build.VERSION_CODES.O)
                    public boolean onPreferenceClick(Preference preference) {
                        Intent settingsIntent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
                        startActivity(settingsIntent);
                        return true;
                    }
                });

                RingtonePreference messageRingtonePref = (RingtonePreference) findPreference(getString(R.string.short_message_notification_ringtone_key));
                RingtonePreference secondaryMessageRingtonePref = (RingtonePreference) findPreference(getString(R.string.short_secondary_message_notification_ringtone_key));

                // Once removed, the preferences can no longer be found by key, so
                // applyAllPreferenceValues skips them.
                messagesCategory.removePreference(messageRingtonePref);
                messagesCategory.removePreference(secondaryMessageRingtonePref);

                PreferenceCategory chatRequestCategory = (PreferenceCategory) findPreference("category_chat_request");
                RingtonePreference chatRequestRingtonePref = (RingtonePreference) findPreference(getString(R.string.chat_request_notification_ringtone_key));
                chatRequestCategory.removePreference(chatRequestRingtonePref);

                PreferenceCategory inAppCategory = (PreferenceCategory) findPreference("category_in_app");
                RingtonePreference inAppRingtonePref = (RingtonePreference) findPreference(getString(R.string.ingame_message_notification_ringtone_key));
                inAppCategory.removePreference(inAppRingtonePref);

            } else {
                // Below API 26 the link to the system notification settings is hidden, and the
                // ringtone pickers stay.
                messagesCategory.removePreference(notificationSettings);
            }
        }

        /**
         * Replays stored values once the view exists, so summaries are filled in when the screen
         * first shows.
         */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            applyAllPreferenceValues();
        }

        /**
         * Runs again after saved view state is restored, which could otherwise leave summaries
         * that don't match the stored values. isInitializing keeps this second pass from being
         * reported.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        @Override
        public void onViewStateRestored(Bundle savedInstanceState) {
            super.onViewStateRestored(savedInstanceState);
            applyAllPreferenceValues();
        }
    }
}
