package com.ixbeto.glideapp.managers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.LandingPageActivity;
import com.ixbeto.glideapp.NotificationPreferencesActivity;
import com.ixbeto.glideapp.QuickReplyActivity;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.AppInfo;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.ImageCacheManager;
import com.ixbeto.glideapp.Utils.NetworkUtils;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;
import com.ixbeto.glideapp.logger.KinesisMessageTransactions409NotificationDisplayType;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.GlideThread;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.model.InboxNotification;
import com.ixbeto.glideapp.model.MediaRestore;
import com.ixbeto.glideapp.model.QueuedNotificationManager;
import com.ixbeto.glideapp.ui.AvatarDrawableThread;
import com.ixbeto.glideapp.ui.BasicAvatarDrawable;
import com.ixbeto.glideapp.wear.WearDataIntentService;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataMap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only holder: nothing is instantiated, and every method works through the shared static
 * context, so calls may come from receivers, alarms or app code without any setup beyond channel
 * creation on Android O and later.
 */
public class GlideNotificationService {
    /**
     * Notification.vibrate format: alternating off/on durations in milliseconds, starting with a
     * wait. These six values give a 200 ms pause, then three 200 ms buzzes separated by 200 ms
     * pauses. The same array is reused for built notifications and for the one-to-one and group
     * channels.
     */
    private static final long[] vibratePattern = { 200, 200, 200, 200, 200, 200 };
    /**
     * Application context taken in the static block below; it is used for resources, preferences,
     * system services and every PendingIntent created here.
     */
    static Context context;
    /**
     * Pixel sizes used when requesting thumbnails for big-picture notifications and when
     * pre-downloading thumbnails; they are read once from dimension resources at class load.
     */
    static final int imageWidth;
    static final int imageHeight;

    static {
        // Static initializers run in textual order, so this block runs before the channel-name
        // fields below, which also dereference context. If appContext is still null here, class
        // initialization fails with an ExceptionInInitializerError.
        context = GlideApplication.appContext;
        imageWidth = context.getResources().getDimensionPixelSize(R.dimen.notification_image_width);
        imageHeight = context.getResources().getDimensionPixelSize(R.dimen.notification_image_height);
    }

    /**
     * Channel names and descriptions are resolved once at class load in the locale active then,
     * and createNotificationChannels passes them to the system.
     */
    public static final String oneToOneChannelName = context.getString(R.string.notification_channel_name_one_to_one);
    public static final String oneToOneChannelDescription = context.getString(R.string.notification_channel_description_one_to_one);
    public static final String groupChannelName = context.getString(R.string.notification_channel_name_group);
    public static final String groupChannelDescription = context.getString(R.string.notification_channel_description_group);
    public static final String systemChannelName = context.getString(R.string.notification_channel_name_system);
    public static final String systemChannelDescription = context.getString(R.string.notification_channel_description_system);
    public static final String silentChannelName = context.getString(R.string.notification_channel_name_silent);
    public static final String silentChannelDescription = context.getString(R.string.notification_channel_description_silent);

    /**
     * Used for free-form pushes (PUSH_TYPE 6) that carry their own title and text. The thread may
     * be null when the push had no thread id or the thread is not stored locally; the notification
     * is still shown, with a default avatar and a thread row id of 0.
     */
    static void showArbitraryNotification(Bundle extras, String title, String text, String threadId, BasicAvatarDrawable avatar) {
        // Looked up again here even when the caller already had the thread, so the null case has
        // to be handled below.
        GlideThread thread = Diablo1DatabaseHelper.getInstance().getThread(threadId);

        // Tapping sends the broadcast to PushConsumedBroadcastReceiver with PUSH_TYPE 6 and the
        // message and thread ids, so the content action is a broadcast and not an activity launch.
        Intent dismissIntent = new Intent(context, PushConsumedBroadcastReceiver.class);
        dismissIntent.putExtra("PUSH_TYPE", 6);
        dismissIntent.putExtra("PUSH_DATA_MESSAGE_ID_2", extras.getString("messageId"));
        dismissIntent.putExtra("PUSH_DATA_THREAD_ID_2", threadId);
        // The same requestCode value is used as both the PendingIntent request code and the
        // notification id passed to postNotification, so the two are tied together for this thread
        // (or for row id 0 when the thread is missing).
        int requestCode = GlideNotificationManager.getRequestCode(thread == null ? 0L : thread.getThreadRowId().longValue());
        // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take these new extras
        // instead of keeping the old ones. FLAG_IMMUTABLE is needed because recent Android
        // versions require every PendingIntent to declare whether it is mutable.
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, requestCode, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Arbitrary pushes always go to the system channel, whatever kind of thread they refer to.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.ixbeto.glideapp.ChannelSystem");

        builder.setContentIntent(dismissPendingIntent);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setTicker(title + " " + text);
        // With no avatar, the bundled default avatar is decoded and used as the large icon.
        builder.setLargeIcon(avatar != null ? avatar.toBitmap() : BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_default));

        // Priority 2 is NotificationCompat.PRIORITY_MAX. It only affects devices before Android O;
        // from O onward the channel importance decides instead.
        builder.setPriority(2);
        // Row id 0 is used when there is no thread. The receiver treats only -1 as "no id", so a
        // swipe-away still reaches cancelNotificationsForThread with 0.
        builder.setDeleteIntent(createDismissIntent(thread != null ? thread.getThreadRowId().longValue() : 0L));
        builder.setAutoCancel(true);

        // ARGB LED color, lit for 500 ms and off for 250 ms; pre-O only, since channels control
        // lights on later versions.
        builder.setLights(0xff003cff, 500, 250);
        builder.setSmallIcon(R.drawable.ic_stat_notify_white);
        // ding=true with channel 0 picks the one-to-one sound preference in getNotificationSound.
        // Passing the thread lets postNotification silence the notification if the thread is not
        // set to play sounds.
        postNotification(builder.build(), true, 0, requestCode, thread);
    }

    /**
     * Rebuilds a text or audio notification once the thread's avatar is ready. The thread must
     * exist locally: it is used directly without a null check.
     */
    private static void showTextNotificationAsync(final QueuedNotificationManager.QueuedNotification notification, boolean ding) {
        final GlideThread thread = Diablo1DatabaseHelper.getInstance().getThread(notification.getThreadId());
        // Participant count and top participants are refreshed before the avatar thread starts, so
        // the avatar is drawn from current participants.
        thread.refreshParticipantCount();
        thread.loadTopParticipants();
        // only ding when the thread is allowed to play sounds
        final boolean _ding = thread.getNotificationState() == GlideThread.GlideThreadNotificationState.PLAY_SOUND_AND_SHOW_NOTIFICATION && ding;

        BasicAvatarDrawable.onLoadingCompleteListener callback =
                new BasicAvatarDrawable.onLoadingCompleteListener() {
                    @Override
                    public void onLoadingComplete(BasicAvatarDrawable avatar) {
                        buildTextNotification(notification, _ding, thread, avatar);
                    }
                };

        // Creating the AvatarDrawableThread is the whole trigger; nothing is posted until its
        // callback runs buildTextNotification with the loaded avatar.
        new AvatarDrawableThread(thread, callback);
    }

    /**
     * Picture and flix counterpart of showTextNotificationAsync, with the same thread lookup,
     * participant refresh and sound gating; the work continues in buildPictureNotification.
     */
    private static void showPictureNotificationAsync(final QueuedNotificationManager.QueuedNotification notification, boolean ding) {
        final GlideThread thread = Diablo1DatabaseHelper.getInstance().getThread(notification.getThreadId());
        thread.refreshParticipantCount();
        thread.loadTopParticipants();
        // only ding when the thread is allowed to play sounds
        final boolean _ding = thread.getNotificationState() == GlideThread.GlideThreadNotificationState.PLAY_SOUND_AND_SHOW_NOTIFICATION && ding;

        BasicAvatarDrawable.onLoadingCompleteListener callback =
                new BasicAvatarDrawable.onLoadingCompleteListener() {
                    @Override
                    public void onLoadingComplete(BasicAvatarDrawable avatar) {
                        buildPictureNotification(notification, _ding, thread, avatar);
                    }
                };

        new AvatarDrawableThread(thread, callback);
    }

    /**
     * Converts the notification data into a DataMap and passes it to WearDataIntentService
     * which then sends this data to the wearable.
     */
    private static void sendToWearable(GlideThread thread, GlideMessage message, String messageText, BasicAvatarDrawable avatarDrawable, int id) {
        // The wearable data is keyed by the phone notification's request code (the "requestCode"
        // entry), which is the value the phone uses as its notification id for dinging messages.
        Log.d("GlideNotificationService", "Sending notification to Wearable...");

        DataMap notificationDataMap = new DataMap();
        // Wall-clock milliseconds stored as a double, because the map entry is written with
        // putDouble.
        double dateTime = System.currentTimeMillis();

        notificationDataMap.putDouble("timestamp", dateTime);
        notificationDataMap.putInt("requestCode", id);
        notificationDataMap.putString("title", thread.getDisplayTitle());
        notificationDataMap.putString("type", message.getType());
        notificationDataMap.putString("content", messageText);
        notificationDataMap.putString("threadId", thread.getThreadId());
        notificationDataMap.putString("messageId", message.getMessageId());
        notificationDataMap.putString("videoUrl", message.getVideoUrl());
        notificationDataMap.putString("thumbnailUrl", message.getThumbnailUrl());
        notificationDataMap.putLong("recordedAt", message.getRecordedAt());
        notificationDataMap.putLong("createdAt", message.getCreatedAt());
        notificationDataMap.putLong("duration", message.getDuration());
        notificationDataMap.putInt("hiddenType", message.getHiddenType());
        notificationDataMap.putBoolean("isMyMessage", message.isMyMessage());

        // Stays empty for the user's own messages and when the author is not found locally, so the
        // wearable always receives a string and never a missing key.
        String authorName = "";
        if(!message.isMyMessage()) {
            GlideUser user = Diablo1DatabaseHelper.getInstance().getUser(message.getAuthorId());
            if(user != null) {
                authorName = user.getFullName(context);
            }
        }
        notificationDataMap.putString("authorName", authorName);

        // isGroup is simply the negation of isOneToOne, and the title is stored a second time
        // under "threadName".
        boolean isGroup = !thread.isOneToOne();
        notificationDataMap.putBoolean("isGroup", isGroup);
        notificationDataMap.putString("threadName", thread.getDisplayTitle());

        // asset corresponds to notification's image
        String threadID = thread.getThreadId();
        // avatarDrawable must be non-null here. Both callers pass the avatar delivered to their
        // AvatarDrawableThread callback.
        Bitmap bitmap = avatarDrawable.toBitmap();
        if(bitmap != null) {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            // JPEG at quality 80 keeps the asset small; any transparency in the avatar bitmap is
            // lost in this format.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteStream);

            Asset asset = Asset.createFromBytes(byteStream.toByteArray());
            if(asset != null) {
                // The asset key is the thread id, not a fixed name, so the receiving side must
                // look up the image by the same threadId it reads from the map.
                notificationDataMap.putAsset(threadID, asset);
                Log.d("GlideNotificationService", "Asset for " + threadID + " added!");
            } else
                Log.e("GlideNotificationService", "Asset null?");
        } else
            Log.e("GlideNotificationService", "Bitmap null?");

        // pass it to WearDataIntentService which will send it to the wearable
        WearDataIntentService.startCreateNotification(id, notificationDataMap);
    }

    /**
     * Posts a fixed-id (1008) reminder that opens LandingPageActivity with request_code 3. Because
     * the id is constant, repeated calls update one notification instead of stacking.
     */
    public static void showReminderNotification() {
        Intent viewIntent = new Intent(context, LandingPageActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing LandingPageActivity to the front and drops
        // the activities above it, instead of stacking a new copy.
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        viewIntent.putExtra("request_code", 3);
        // Request code 1005 is fixed, so FLAG_UPDATE_CURRENT simply refreshes the one
        // PendingIntent used by this reminder.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1005, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, (String) null);
        b.setAutoCancel(true);
        b.setContentTitle(context.getString(R.string.notification_do_not_close_glide_title));
        b.setContentText(context.getString(R.string.notification_do_not_close_glide_text));
        // setLocalOnly keeps this notification from being bridged to connected wearables.
        b.setLocalOnly(true);
        // setOnlyAlertOnce: reposting the same id while it is still shown updates it without
        // sounding again.
        b.setOnlyAlertOnce(true);
        // Defaults 5 is DEFAULT_SOUND (1) plus DEFAULT_LIGHTS (4); vibration is not among the
        // defaults.
        b.setDefaults(5);
        b.setContentIntent(pendingIntent);

        // LED color and flash rates
        b.setLights(0xff003cff, 500, 250);
        b.setSmallIcon(R.drawable.ic_stat_notify_white);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(1008, b.build());
    }

    /**
     * Final posting step for sendThreadNotification. Sound and vibration were already set on the
     * builder by the caller, and this method does not apply postNotification's thread mute rules.
     * It adds a BigTextStyle over the short text, the content intent, and lights when dinging.
     */
    private static void postNotificationSafely(int id, NotificationCompat.Builder builder, PendingIntent dismissPI, String title, String text, boolean ding) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(text);
        builder.setStyle(bigStyle);

        builder.setContentIntent(dismissPI);

        // Priority and the message category are set only from Lollipop (API 21) onward in this
        // path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setPriority(2);
            builder.setCategory(Notification.CATEGORY_MESSAGE);
        }
        builder.setSmallIcon(R.drawable.ic_stat_notify_white);

        // Lights are only added for dinging notifications; silent ones get no LED setting.
        if (ding) {
            // LED color and flash rates
            builder.setLights(0xff003cff, 500, 250);
        }

        // Only a SecurityException whose message mentions the missing UPDATE_APP_OPS_STATS
        // permission is swallowed and reported; any other SecurityException is rethrown to the
        // caller, and other exceptions are not caught here at all.
        try {
            notificationManager.notify(id, builder.build());

            Utils.log("GlideNotificationService", "notification sent [title: " + title + ", subtitle: " + text + "]", 1);
        } catch (SecurityException ex) {
            // The null check matters because getMessage may return null, and contains would then
            // throw inside the catch block.
            if (ex.getMessage() != null && ex.getMessage().contains("does not have android.permission.UPDATE_APP_OPS_STATS")) {
                AppInfo.reportDevInfoWithLogs(context, "notifyAllObservers(): Does not have android.permission.UPDATE_APP_OPS_STATS", false, null, null);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Same shape as showReminderNotification, but on the system channel, with request_code 7,
     * request code 1006 and notification id 1007, so both reminders can be shown at once.
     */
    public static void showSystemReminderNotification() {

        Intent i = new Intent(context, LandingPageActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("request_code", 7);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1006, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, "com.ixbeto.glideapp.ChannelSystem");
        b.setAutoCancel(true);
        b.setContentTitle(context.getString(R.string.notification_system_reminder_title));
        b.setContentText(context.getString(R.string.notification_system_reminder_text));
        b.setLocalOnly(true);
        b.setOnlyAlertOnce(true);
        b.setDefaults(5);
        b.setContentIntent(pendingIntent);

        // LED color and flash rates
        b.setLights(0xff003cff, 500, 250);
        b.setSmallIcon(R.drawable.ic_stat_notify_white);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(1007, b.build());
    }

    private static void scheduleReminderAlarm(String action, int requestCode, Bundle bundle) {
        // The delay comes from the request code alone, except for the auto-dismiss code, where the
        // bundle's message type is also used. Example: 2147483646 gives
        // AlarmManager.INTERVAL_HOUR, 3,600,000 ms. A zero delay is only possible for the
        // auto-dismiss code with an unknown type; unknown codes get 1 ms.
        long delay = getAlarmDelay(requestCode, bundle.getInt("what_is_the_message_type"));

        if (delay == 0) {
            Utils.log("GlideNotificationService", "not creating a timed alarm for event: " + action + " because of bad request code", 4);
        } else {
            // When the alarm fires, the action does not match the dismiss prefixes, so
            // NotificationBroadcastReceiver passes these extras to generateNotification. PUSH_TYPE
            // 2 then flushes the notification queue.
            Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
            intent.setAction(action);
            intent.putExtras(bundle);
            intent.putExtra("PUSH_TYPE", 2);
            // Each reminder kind has its own request code and action, so rescheduling produces an
            // equal PendingIntent, and AlarmManager.set cancels the earlier alarm for it. Each new
            // notification therefore pushes the hour, day and week reminders forward instead of
            // adding more alarms.
            PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP wakes the device when the time comes, unlike the plain RTC used for
            // auto-dismiss.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pi);
        }
    }

    /**
     * Schedules the hour, day and week reminders, which use request codes Integer.MAX_VALUE minus
     * 1, 2 and 3. The reminders preference defaults to on, so nothing is scheduled only if the
     * user turned it off.
     */
    private static void scheduleReminders(Bundle bundle) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (preferences.getBoolean(NotificationPreferencesActivity.PREF_REMINDERS, true)) {
            scheduleReminderAlarm("com.ixbeto.glideapp.ONE_HOUR_REMINDER", 2147483646, bundle);
            scheduleReminderAlarm("com.ixbeto.glideapp.ONE_DAY_REMINDER", 2147483645, bundle);
            scheduleReminderAlarm("com.ixbeto.glideapp.ONE_WEEK_REMINDER", 2147483644, bundle);
        }
    }

    /**
     * Builds and posts the notification for a text or audio message once the avatar is loaded. A
     * live (ding) call gets a per-thread id, wearable forwarding, a delete intent, vibration,
     * reminders and an auto-dismiss alarm. A non-live call gets the shared id 1999 on the silent
     * channel, so silent refreshes replace one another and the multi-item inbox notification,
     * which also uses 1999.
     */
    static void buildTextNotification(final QueuedNotificationManager.QueuedNotification notificationData, final boolean ding, final GlideThread thread,
                                      BasicAvatarDrawable avatarDrawable) {
        GlideMessage message = Diablo1DatabaseHelper.getInstance().getMessage(notificationData.getMessageId());
        // The message is read again from the database. If it is gone, or is neither text nor
        // audio, nothing is posted and the queued entry is left as is.
        if (message == null || !("text".equals(message.getType()) || message.isAudio())) {
            Utils.log("GlideNotificationService", "cannot make a text notification for a non text message", 3);
            return;
        }

        final int requestCode;
        if (ding)
            requestCode = GlideNotificationManager.getRequestCode(thread.getThreadRowId());
        else
            requestCode = 1999;// when not dinging we want to use the same ID

        // create a PendingIntent which will be fired as soon as the notification is tapped
        // open the specific chat
        Intent contentIntent = createPushIntent(notificationData.getMessageId(), notificationData.getThreadId());
        // Starts from the text stored with the queued entry; the next two steps may rewrite it.
        String messageText = notificationData.getNotificationText();

        // The sender must exist locally whenever the message is audio and dinging, or the thread
        // is one-to-one, because the user is dereferenced in both branches.
        GlideUser user = Diablo1DatabaseHelper.getInstance().getUser(notificationData.getSenderId());
        // Live audio messages show a fixed audio-message string formatted with the sender's full
        // name instead of the queued text. Silent audio refreshes keep the queued text.
        if (message.isAudio() && ding) {
            messageText = context.getString(R.string.notification_new_audio_message, user.getFullName(context));
        }

        // In a one-to-one chat, the sender's "FirstName: " prefix is removed so the body shows
        // only the message. Example: first name "Ann" and text "Ann: hi there" becomes "hi there";
        // text without that exact prefix is left as is.
        if (thread.isOneToOne()) {
            String firstName = user.getDisplayFirstName(context);
            String noThanks = firstName + ": ";
            if (messageText.startsWith(noThanks)) {
                messageText = messageText.substring(noThanks.length());
            }
        }

        // Intent extras are not part of PendingIntent matching, so every notification posted with
        // this request code shares one PendingIntent. FLAG_UPDATE_CURRENT rewrites it to point at
        // the latest message and thread.
        PendingIntent contentPendingIntent = PendingIntent.getBroadcast(context, requestCode, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        // Dinging notifications go to the one-to-one or group channel, which carry sound, lights
        // and vibration on Android O and later; silent refreshes use the low-importance silent
        // channel.
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, ding ? (thread.isOneToOne() ? "com.ixbeto.glideapp.ChannelOneToOne" : "com.ixbeto.glideapp.ChannelGroup") : "com.ixbeto.glideapp.ChannelSilent");

        b.setContentIntent(contentPendingIntent);
        b.setContentText(messageText);
        b.setContentTitle(thread.getDisplayTitle());
        b.setTicker(messageText);
        // The avatar must be non-null; it comes from the AvatarDrawableThread callback.
        b.setLargeIcon(avatarDrawable.toBitmap());
        b.setLocalOnly(true);
        // Pre-O only: PRIORITY_MAX (2) for live messages, PRIORITY_DEFAULT (0) for silent
        // refreshes.
        b.setPriority(ding ? 2 : 0);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle(thread.getDisplayTitle()); // big content title
        style.bigText(messageText); // the rest of the text
        b.setStyle(style);

        b.setSmallIcon(R.drawable.ic_stat_notify_white);

        // Only live messages are mirrored to a connected wearable, under the same requestCode the
        // phone uses as its notification id.
        if(ding && GlideApplication.wearConnected) {
            sendToWearable(thread, message, messageText, avatarDrawable, requestCode);
        }

        if (ding) {
            // Swiping away a live notification sends the manual-dismiss broadcast with this
            // thread's row id, and the receiver cancels that thread's notifications.
            b.setDeleteIntent(createDismissIntent(thread.getThreadRowId()));

            // LED color and flash rates
            b.setLights(0xff003cff, 500, 250);
        }

        // mark as read intent, based on a copy of the content intent
        Intent markAsReadIntent = new Intent(contentIntent);
        // Setting a different action makes this intent unequal to the content intent, so it gets
        // its own PendingIntent even though it targets the same receiver class. PUSH_TYPE is
        // overwritten to 990 and is_live records whether this was a dinging notification.
        markAsReadIntent.setAction("com.ixbeto.glideapp.ACTION_NOTIFICATION_MARK_AS_READ");
        markAsReadIntent.putExtra("messageId", message.getMessageId());
        markAsReadIntent.putExtra("is_live", ding);
        markAsReadIntent.putExtra("PUSH_TYPE", 990);

        // Default reply action: on devices without quick reply support, it fires the same
        // broadcast as tapping the notification.
        NotificationCompat.Action quickReplyAction = new NotificationCompat.Action(R.drawable.ic_reply, context.getString(R.string.reply), contentPendingIntent);

        // Where quick reply is supported, the default action is replaced by one that starts
        // QuickReplyActivity for this thread and message.
        if (SystemInfo.isQuickReplySupported()) {
            final String[] messageIds = new String[]{message.getMessageId()};
            final String threadId = thread.getThreadId();

            // This creates an invisible activity. It cannot be started from a BroadcastReceiver
            // because the android system blocks that by default.
            Intent quickReplyIntent = QuickReplyActivity.createIntent(context, threadId, messageIds);

            // Create the PendingIntent that will be started when the quickreply action is clicked.
            PendingIntent quickReplyPendingIntent = PendingIntent.getActivity(context, GlideNotificationManager.getRequestCode(thread.getThreadRowId()), quickReplyIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The white reply icon is used from API 21 onward, the other icon on older versions.
            quickReplyAction = new NotificationCompat.Action.Builder(Build.VERSION.SDK_INT >= 21 ? R.drawable.ic_reply_white : R.drawable.ic_reply, context.getString(R.string.reply), quickReplyPendingIntent).build();
        }

        // Mark-as-read uses a request code derived from the message row id rather than the thread,
        // so each message keeps its own action PendingIntent.
        NotificationCompat.Action markAsReadAction = new NotificationCompat.Action(R.drawable.ic_check, context.getString(R.string.notification_mark_as_read), PendingIntent.getBroadcast(context, GlideNotificationManager.getRequestCode(message.getRowId()), markAsReadIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // Actions appear in the order they are added: mark-as-read first, then reply.
        b.addAction(markAsReadAction);
        b.addAction(quickReplyAction);
        b.setAutoCancel(true);
        Notification n = b.build();

        // Vibration is set on the built notification; postNotification then applies the thread's
        // state on top of it.
        if (ding) {
            // this is in miliseconds
            n.vibrate = vibratePattern;
            // The reminder bundle carries only the thread id. Its message type reads as 0, which
            // does not matter because the reminder request codes ignore the type.
            Bundle extras = new Bundle();
            extras.putString("threadId", notificationData.getThreadId());

            scheduleReminders(extras);

            // Called with the message and flag=false: a "video" message gets the 3-minute default
            // timeout, anything else the 1.5-minute default.
            scheduleAutoDismiss(thread, message, false);
        } else {
            // Cleared on the built notification. postNotification with ding=false then clears them
            // again, leaving vibrate null.
            n.sound = null;
            n.vibrate = new long[]{};
        }

        // Channel 1 selects the one-to-one sound preference and 2 the group one, but only when
        // ding is true.
        postNotification(n, ding, thread.isOneToOne() ? 1 : 2, requestCode, thread);
    }

    /**
     * Builds and posts the notification for a flix message; showNotification is the live flag. A
     * separate local ding decides whether the big picture is downloaded before posting. Ids,
     * channels, delete intent, wearable forwarding, reminders and auto-dismiss follow the live
     * flag as in buildTextNotification.
     */
    static void buildPictureNotification(final QueuedNotificationManager.QueuedNotification notificationData, final boolean showNotification,
                                         final GlideThread thread, final BasicAvatarDrawable avatarDrawable) {
        final GlideMessage message = Diablo1DatabaseHelper.getInstance().getMessage(notificationData.getMessageId());
        // The message must exist and be a flix; otherwise the call is logged and nothing is
        // posted.
        if (message == null || !message.isFlix()) {
            Utils.log("GlideNotificationService", "cannot create a notifcation for a non-flix message object", 3);
            return;
        }

        if (thread == null) {
            Utils.log("GlideNotificationService", "cannot create a notification for a message with no parent thread", 4);
            return;
        }

        // create a PendingIntent which will be fired as soon as the notification is tapped
        Intent contentIntent = createPushIntent(notificationData.getMessageId(), notificationData.getThreadId());
        // Live notifications get a per-thread id; silent refreshes share 1999 with the other
        // silent and inbox notifications.
        final int requestCode;
        if (showNotification)
            requestCode = GlideNotificationManager.getRequestCode(thread.getThreadRowId());
        else
            requestCode = 1999;// when not dinging we want to use the same ID

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The channel index is passed to postNotification and decides which sound preference is
        // used when dinging.
        final int channel = thread.isOneToOne() ? 1 : 2;
        // Example: a silent refresh for an entry with count 3 skips the download and posts at
        // once. Count 1, or a live call, downloads the picture unless the show-pictures preference
        // (default true) is off.
        boolean ding = showNotification || notificationData.getCount() == 1;
        if (ding) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            ding = prefs.getBoolean(NotificationPreferencesActivity.PREF_SHOW_PICTURES, true);
        }

        final Resources resources = context.getResources();

        String message_body = notificationData.getNotificationText();
        boolean oneChat = thread.isOneToOne();
        GlideUser user = Diablo1DatabaseHelper.getInstance().getUser(notificationData.getSenderId());
        // The sender must exist locally; their first name is used for both the rewritten body and
        // the prefix trim.
        String noThanks = user.getDisplayFirstName(context);

        // Live notifications replace the body with type-specific strings. A group video and both
        // picture strings are formatted with the first name, and the one-to-one video string is
        // not. Other types keep the queued text.
        if(showNotification) {
            if (notificationData.getType() == QueuedNotificationManager.NotificationType.VIDEO) {
                if (!oneChat) {
                    message_body = context.getString(R.string.notification_new_group_video, noThanks);
                } else {
                    message_body = context.getString(R.string.notification_new_video);
                }
            } else if (notificationData.getType() == QueuedNotificationManager.NotificationType.PICTURE) {
                int resourceId;
                if (oneChat)
                    resourceId = R.string.notification_new_image;
                else
                    resourceId = R.string.notification_new_group_image;
                message_body = context.getString(resourceId, noThanks);
            }
        } else if (oneChat) {
            try {
                message_body = message_body.substring(noThanks.length() + 1);
            } catch (StringIndexOutOfBoundsException ex) {
                Utils.log("GlideNotificationService", "sendNotificationForThumbnail(): " + Log.getStackTraceString(ex), 1);
            }
        }

        // A reply action is only offered for PICTURE entries on devices that support quick reply;
        // other flix types get no action.
        NotificationCompat.Action action = null;
        if (SystemInfo.isQuickReplySupported() && notificationData.getType() == QueuedNotificationManager.NotificationType.PICTURE) {

            Intent quickReplyIntent = QuickReplyActivity.createIntent(context, thread.getThreadId(), new String[]{message.getMessageId()});
            PendingIntent quickReplyPendingIntent = PendingIntent.getActivity(context, GlideNotificationManager.getRequestCode(thread.getThreadRowId()), quickReplyIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            action = new NotificationCompat.Action.Builder(Build.VERSION.SDK_INT >= 21 ? R.drawable.ic_reply_white : R.drawable.ic_reply, context.getString(R.string.reply), quickReplyPendingIntent).build();
        }

        // Same channel rule as the text path: one-to-one or group when live, silent otherwise.
        final NotificationCompat.Builder b = new NotificationCompat.Builder(context, showNotification ? (oneChat ? "com.ixbeto.glideapp.ChannelOneToOne" : "com.ixbeto.glideapp.ChannelGroup") : "com.ixbeto.glideapp.ChannelSilent");
        {
            b.setAutoCancel(true);
            b.setContentTitle(thread.getDisplayTitle());
            b.setContentText(message_body);
            // The shown time is the queued entry's timestamp, not the time of posting.
            b.setWhen(notificationData.getTimestamp());
            b.setContentIntent(pendingIntent);
            b.setLargeIcon(avatarDrawable.toBitmap());
            b.setLocalOnly(true);
            b.setPriority(showNotification ? 2 : 0);
            b.setSmallIcon(R.drawable.ic_stat_notify_white);
            if (action != null) {
                b.addAction(action);
                b.setAutoCancel(true);
            }
        }


        // Wearable forwarding only for live notifications, with the requestCode as the shared id.
        if(showNotification && GlideApplication.wearConnected) {
            sendToWearable(thread, message, message_body, avatarDrawable, requestCode);
        }

        // Delete intent and LED settings only for live notifications, as in the text path.
        if (showNotification) {
            b.setDeleteIntent(createDismissIntent(thread.getThreadRowId()));
            // LED color and flash rates
            b.setLights(0xff003cff, 500, 250);
        }

        // Volley's ImageLoader.get must be called on the main thread, so the request is posted to
        // the main handler. The notification is posted only from the listener, after the image
        // arrives or the load fails.
        if (ding) {
            // Final copy so the anonymous listener can read the body, which was reassigned above.
            final String _message_body = message_body;
            // load the big picture on the main thread, then post the notification
            GlideApplication.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Photos are requested at up to 1024x768, and video thumbnails at the
                    // notification image dimensions.
                    int width = message.isPhoto() ? 1024 : imageWidth;
                    int height = message.isPhoto() ? 768 : imageHeight;
                    final GlideVolleyServer instance = GlideVolleyServer.getInstance();
                    ImageLoader imageLoader = instance.getImageLoader();
                    // Photos use the default photo URL; every other flix uses its thumbnail URL.
                    String imageUrl = message.isPhoto() ? message.getPhotoUrl(GlideMessage.PhotoUrlType.DEFAULT) : message.getThumbnailUrl();

                    imageLoader.get(imageUrl, new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            Bitmap bitmap = response.getBitmap();
                            // On a cache miss Volley first calls onResponse at once with a null
                            // bitmap, then again once the image is loaded. This return skips the
                            // first call so the notification is posted only once, with the
                            // picture.
                            if (bitmap == null) return;

                            // Non-photo media (videos) get the play-button image drawn over the
                            // thumbnail. The overlay size is 12*16 = 192 dp converted to pixels,
                            // and the screen height is passed as well.
                            if (!message.isPhoto()) {
                                Bitmap play = BitmapFactory.decodeResource(resources, R.drawable.hires_play_btn);
                                int size = Utils.dpToPxInt(12 * 16);
                                int[] screen = Utils.getScreenSize();

                                bitmap = Utils.overlayBitmap(bitmap, play, size, screen[1], Color.parseColor("#AAFFFFFF"));
                            }

                            // The expanded view shows the picture, the thread title, the body as
                            // summary, and the avatar as the large icon while expanded.
                            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                            bigPictureStyle.bigPicture(bitmap);
                            bigPictureStyle.setBigContentTitle(thread.getDisplayTitle());
                            bigPictureStyle.setSummaryText(_message_body);
                            bigPictureStyle.bigLargeIcon(avatarDrawable.toBitmap());
                            b.setStyle(bigPictureStyle);

                            // Posting happens on the main thread inside the Volley callback, after
                            // the method that scheduled it has already returned.
                            postNotification(b.build(), showNotification, channel, requestCode, thread);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a failed download the notification is still posted, with the
                            // normal collapsed content and no picture.
                            postNotification(b.build(), showNotification, channel, requestCode, thread);
                        }
                    }, width, height);
                }
            });
        } else {
            // With no picture to fetch, the notification is posted at once.
            postNotification(b.build(), showNotification, channel, requestCode, thread);
        }

        // Reminders and auto-dismiss are scheduled right away for live notifications, even while
        // the picture download is still pending.
        if (showNotification) {
            Bundle extras = new Bundle();
            extras.putString("threadId", notificationData.getThreadId());
            scheduleReminders(extras);

            scheduleAutoDismiss(thread, message, false);
        }
    }

    /**
     * Posts a notification that a user is watching or has pushed in a thread; it is reached from
     * showServerNotification's avatar callback. When subtitle is empty it builds one from the
     * sender's name. Fully muted threads are logged and dropped. The requestCode, channel and
     * auto-dismiss follow the is_live extra, which defaults to true.
     */
    static void showPushNotification(GlideThread thread, String messageId, Bundle extras, QueuedNotificationManager.QueuedNotification notificationData, BasicAvatarDrawable avatarDrawable){
        boolean isLive = extras.getBoolean("is_live", true);
        // A push with no queued item is queued first, so the author lookup below has data.
        if (notificationData == null) {
            // When there is no queued entry, one is created from the push's message type, so the
            // sender id and timestamp used below come from the queue.
            int type = extras.getInt("what_is_the_message_type");
            notificationData = QueuedNotificationManager.getInstance().addNotification(messageId, thread.getThreadId(), type);
        }

        // The push's title wins; the thread's display title is only the fallback.
        String title = extras.getString("title", thread.getDisplayTitle());
        String actualMessage = extras.getString("subtitle");
        if (TextUtils.isEmpty(actualMessage)) {
            // Only reached when no subtitle was sent. The sender must exist locally because
            // getFullName is called on it.
            GlideUser user = Diablo1DatabaseHelper.getInstance().getUser(notificationData.getSenderId());
            // A live push on a sound-enabled thread uses the "is watching" string; otherwise the
            // "has pushed" string is used.
            if (thread.getNotificationState() == GlideThread.GlideThreadNotificationState.PLAY_SOUND_AND_SHOW_NOTIFICATION && isLive) {
                actualMessage = context.getString(R.string.isWatching, user.getFullName(context));
            } else {
                actualMessage = context.getString(R.string.has_pushed_notification, user.getFullName(context));
            }
        }

        // Same value as isLive, read again; it decides the requestCode, delete intent, lights,
        // sound and auto-dismiss below.
        boolean showForStatusBar = extras.getBoolean("is_live", true);

        GlideUser remoteUser = Diablo1DatabaseHelper.getInstance().getUser(notificationData.getSenderId());
        // update presence
       if (remoteUser != null) {
           // The sender's last-seen time is updated from the queued entry's timestamp before the
           // mute check, so presence is updated even for muted threads.
           PresenceManager.getInstance().updateLastSeen(remoteUser.getGlideId(), notificationData.getTimestamp());
       }

        // The message may not be stored locally; the log call below then sends null id and type.
        GlideMessage message = Diablo1DatabaseHelper.getInstance().getMessage(messageId);
       // A fully muted thread is logged as ignored, and nothing is posted. The queued entry
       // created above remains in the queue.
       if(thread.getNotificationState() == GlideThread.GlideThreadNotificationState.MUTED_SOUND_AND_NO_NOTIFICATION){
           Utils.log("GlideNotificationService", "ignoring notification because thread is 100% muted: " + thread.toString(), 5);
           GlideLogger.getInstance().logNotificationEvent(GlideLoggerConsts.kinesis_message_transactions.KINESIS_MESSAGE_TRANSACTIONS_403_CLIENT_DISPLAYED_MESSAGE_NOTIFICATION_ANDROID_ONLY.getCode(),
                   message == null ? null : messageId,
                   message == null ? null : message.getLoggingType(),
                   0.0,
                   thread.getThreadId(), thread.getGlideIdOfInvitor(),
                   KinesisMessageTransactions409NotificationDisplayType.IGNORED_FROM_SETTINGS);
           return;
       }


        // Tapping sends PUSH_TYPE 4 with the message and thread ids to
        // PushConsumedBroadcastReceiver.
        Intent dismissIntent = new Intent(context, PushConsumedBroadcastReceiver.class);
        dismissIntent.putExtra("PUSH_TYPE", 4);
        dismissIntent.putExtra("PUSH_DATA_MESSAGE_ID_2", messageId);
        dismissIntent.putExtra("PUSH_DATA_THREAD_ID_2", thread.getThreadId());
        // Non-live pushes share id 1999 with the other silent and inbox notifications; live ones
        // get the thread's own code.
        int requestCode = showForStatusBar ? GlideNotificationManager.getRequestCode(thread.getThreadRowId()) : 1999;
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, requestCode, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        // The channel is chosen by thread kind only, even for non-live pushes; postNotification
        // then clears sound and vibration for those, which only matters on pre-O devices.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, thread.isOneToOne() ? "com.ixbeto.glideapp.ChannelOneToOne" : "com.ixbeto.glideapp.ChannelGroup");

        builder.setContentIntent(dismissPendingIntent);

        builder.setContentTitle(title);
        builder.setContentText(actualMessage);
        builder.setTicker(title + " " + actualMessage);
        // Falls back to the bundled default avatar when no avatar was supplied.
        builder.setLargeIcon(avatarDrawable == null ? BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_default) : avatarDrawable.toBitmap());

        builder.setPriority(2);
        builder.setAutoCancel(true);

        builder.setSmallIcon(R.drawable.ic_stat_notify_white);

       if(showForStatusBar) {
           builder.setDeleteIntent(createDismissIntent(thread.getThreadRowId()));
           builder.setLights(0xff003cff, 500, 250);
       }


        // Channel 1 is passed even for group threads, so a dinging push uses the one-to-one sound
        // preference.
        postNotification(builder.build(), showForStatusBar, 1, requestCode, thread);
       if(showForStatusBar){
           // Auto-dismiss with no message always uses the text timeout (type 2).
           scheduleAutoDismiss(thread, null, false);
       }
    }


    /**
     * Creates the four channels on Android O and later; earlier versions have no channels and rely
     * on the per-notification sound and vibration fields. Creating a channel whose id already
     * exists does not change its sound, vibration or lights, so these settings only take effect
     * for channels not yet present on the device.
     */
    public static void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String notificationSound = String.format("android.resource://%s/%s", context.getPackageName(), R.raw.new_notification);

            final NotificationManager mManager = context.getSystemService(NotificationManager.class);


            // The communication-instant usage and sonification content type let the system treat
            // these sounds as message alerts.
            final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();

            // One-to-one and group channels are high importance and both have lights, vibration
            // with the shared pattern, and the bundled sound.
            NotificationChannel oneToOneChannel = new NotificationChannel("com.ixbeto.glideapp.ChannelOneToOne", oneToOneChannelName, NotificationManager.IMPORTANCE_HIGH);
            oneToOneChannel.setDescription(oneToOneChannelDescription);
            oneToOneChannel.enableLights(true);
            oneToOneChannel.setLightColor(0xff003cff);
            oneToOneChannel.enableVibration(true);
            oneToOneChannel.setVibrationPattern(vibratePattern);
            oneToOneChannel.setSound(Uri.parse(notificationSound), audioAttributes);
            mManager.createNotificationChannel(oneToOneChannel);

            NotificationChannel groupChannel = new NotificationChannel("com.ixbeto.glideapp.ChannelGroup", groupChannelName, NotificationManager.IMPORTANCE_HIGH);
            groupChannel.setDescription(groupChannelDescription);
            groupChannel.enableLights(true);
            groupChannel.setLightColor(0xff003cff);
            groupChannel.enableVibration(true);
            groupChannel.setVibrationPattern(vibratePattern);
            groupChannel.setSound(Uri.parse(notificationSound), audioAttributes);
            mManager.createNotificationChannel(groupChannel);

            // The system channel uses default importance with the bundled sound, but no light or
            // vibration settings.
            NotificationChannel systemChannel = new NotificationChannel("com.ixbeto.glideapp.ChannelSystem", systemChannelName, NotificationManager.IMPORTANCE_DEFAULT);
            systemChannel.setDescription(systemChannelDescription);

            systemChannel.setSound(Uri.parse(notificationSound), audioAttributes);
            mManager.createNotificationChannel(systemChannel);

            // Low importance with no sound set, used for silent refreshes that update
            // notifications without alerting.
            NotificationChannel silentChannel = new NotificationChannel("com.ixbeto.glideapp.ChannelSilent", silentChannelName, NotificationManager.IMPORTANCE_LOW);
            silentChannel.setDescription(silentChannelDescription);

            mManager.createNotificationChannel(silentChannel);
        }
    }


    /**
     * Central dispatcher for every notification source, keyed on the Bundle's PUSH_TYPE: 0
     * invitation, 1 new message, 2 queue flush, 3 campaign, 4 server "watching" push, 6 arbitrary
     * push, 7 media restore. Every other value, 5 included, is only logged. Null or empty extras
     * return at once. Branches that load avatars or images finish asynchronously after this method
     * returns.
     */
    public static void generateNotification(final Bundle extras) {
        // Event code shared by every "ignored" or "displayed" log call in the branches below.
        GlideLoggerConsts.kinesis_message_transactions kinesisType = GlideLoggerConsts.kinesis_message_transactions.KINESIS_MESSAGE_TRANSACTIONS_403_CLIENT_DISPLAYED_MESSAGE_NOTIFICATION_ANDROID_ONLY;

        Utils.log("GlideNotificationService", "generateNotification()", 0);

        if (extras == null || extras.isEmpty()) {
            Utils.log("GlideNotificationService", "generateNotification() no extras, cannot create a notification!", 4);
            return;
        }

        // A missing PUSH_TYPE reads as -1 and ends in the default branch.
        int type = extras.getInt("PUSH_TYPE", -1);
        switch (type) {
            case 0: {
                // thread invitation
                showQueuedNotifications(extras, false, null);
                String threadId = extras.getString("threadId");
                String inviterGlideId = extras.getString("invitorId", "");

                // An invitation needs both a thread id and a locally stored thread; otherwise it
                // is logged and dropped.
                if (TextUtils.isEmpty(threadId)) {
                    Utils.log("GlideNotificationService", "handleThread() failed to send a notification for thread since threadId is empty", 5);
                    break;
                }
                final GlideThread thread1 = Diablo1DatabaseHelper.getInstance().getThread(threadId);
                if (thread1 == null) {
                    Utils.log("GlideNotificationService", "handleThread() no local thread " + threadId + ", no notification", 5);
                    break;
                }

                // A fully muted thread only logs the invitation as ignored.
                if(thread1.getNotificationState() == GlideThread.GlideThreadNotificationState.MUTED_SOUND_AND_NO_NOTIFICATION) {
                    GlideLogger.getInstance().logNotificationEvent(kinesisType.getCode(), null, null, 0.0, threadId, inviterGlideId, KinesisMessageTransactions409NotificationDisplayType.IGNORED_FROM_SETTINGS);
                } else {
                    // The thread is added to the notification queue before the invitation is
                    // shown.
                    QueuedNotificationManager.getInstance().addThread(thread1);

                    GlideUser inviter = Diablo1DatabaseHelper.getInstance().getUser(inviterGlideId);
                    // An unknown inviter is replaced by a blank GlideUser, so getFullName below
                    // always has an object to work on.
                    if (inviter == null)
                        inviter = new GlideUser();

                    String message = inviter.getFullName(context);
                    String title1;
                    // Named threads get an invitation string that includes the title; untitled
                    // threads get the generic one.
                    if (!TextUtils.isEmpty(thread1.getTitle())) {
                        title1 = context.getString(R.string.push_message_invitation_named, thread1.getTitle());
                    } else {
                        title1 = context.getString(R.string.push_message_invitation);
                    }

                    // The tap intent carries PUSH_TYPE 0 with the inviter and thread ids; the
                    // fields that have no meaning for an invitation are filled with empty strings.
                    Intent contentIntent = new Intent(context, PushConsumedBroadcastReceiver.class);
                    contentIntent.putExtra("PUSH_TYPE", 0);
                    contentIntent.putExtra("PUSH_DATA_MODE_AFTER_VIDEO", "");
                    contentIntent.putExtra("PUSH_DATA_APPBOY_CAMPAIGN_ID", "");
                    contentIntent.putExtra("PUSH_DATA_FLIX_VIDEO_URL", "");
                    contentIntent.putExtra("PUSH_DATA_THUMB_URL", "");
                    contentIntent.putExtra("PUSH_DATA_GLIDE_ID_2", inviterGlideId);
                    contentIntent.putExtra("PUSH_DATA_MESSAGE_ID_2", "");
                    contentIntent.putExtra("PUSH_DATA_THREAD_ID_2", threadId);
                    contentIntent.putExtra("PUSH_DATA_SILENT_URL", "");
                    // The inviter's name becomes the notification title and the invitation string
                    // the body. ding=true, and shouldMakeSound=false only matters when there is no
                    // thread.
                    sendThreadNotification(contentIntent, message, title1, "", true, false, thread1, null, inviter);

                    Bundle reminderBundle = new Bundle();
                    reminderBundle.putString("threadId", thread1.getThreadId());
                    scheduleReminders(reminderBundle);

                    // Auto-dismiss with no message uses the text timeout.
                    scheduleAutoDismiss(thread1, null, false);
                }
                break;
            }

            case 1: {
                // new message
                showQueuedNotifications(extras, false, null);
                final String messageId = extras.getString("messageId");
                String threadId1 = extras.getString("threadId");

                if (TextUtils.isEmpty(messageId)) {
                    Utils.log("GlideNotificationService", "handleMessage() falied to create notification since there is no messageId", 5);
                    break;
                }
                // After the id check, the message is expected to be stored locally; it and its
                // author are dereferenced below without null checks.
                final GlideMessage newMessage = Diablo1DatabaseHelper.getInstance().getMessage(messageId);
                final GlideUser author = Diablo1DatabaseHelper.getInstance().getUser(newMessage.getAuthorId());

                // The thread id from the push is preferred; the message's own thread id is the
                // fallback.
                if (TextUtils.isEmpty(threadId1)) {
                    threadId1 = newMessage.getThreadId();
                }
                final GlideThread thread2 = Diablo1DatabaseHelper.getInstance().getThread(threadId1);

                // A message that has no thread id at all is reported and dropped.
                if (TextUtils.isEmpty(newMessage.getThreadId())) {
                    AppInfo.reportDevInfoWithLogs(context, "ANDROID-10915 just happened", true, null, newMessage.toString());
                    break;
                }

                if (thread2 == null) {
                    Utils.log("GlideNotificationService", "handleMessage() no local thread for this message, no notification", 5);
                    break;
                }

                // Blocked or fully muted threads are logged as ignored and get no notification.
                if (thread2.isBlocked() || thread2.getNotificationState() == GlideThread.GlideThreadNotificationState.MUTED_SOUND_AND_NO_NOTIFICATION) {
                    GlideLogger.getInstance().logNotificationEvent(kinesisType.getCode(), messageId, newMessage.getLoggingType(), 0.0, threadId1, newMessage.getAuthorId(), KinesisMessageTransactions409NotificationDisplayType.IGNORED_FROM_SETTINGS);
                    Utils.log("GlideNotificationService", "handleMessage() I'm not making a notification for this thread! " + thread2.toString(), 5);
                    break;
                }

                final String title2 = thread2.getDisplayTitle();
                // the display name still contains the thread id, so the thread is not ready to be shown
                if(title2.contains(threadId1)){
                    break;
                }


                // The notification is logged as a status-bar notification before the message is
                // queued and posted.
                GlideLogger.getInstance().logNotificationEvent(kinesisType.getCode(), messageId, newMessage.getLoggingType(), 0.0, threadId1, newMessage.getAuthorId(), KinesisMessageTransactions409NotificationDisplayType.STATUSBAR_NOTIFICATION);
                // Queuing the message returns its queued entry. A PENDING_CHAT entry is not shown
                // on its own; instead the whole queue is flushed with isSilentMessage=true, which
                // lets the updates summary play the inbox sound.
                QueuedNotificationManager.QueuedNotification notification = QueuedNotificationManager.getInstance().addMessage(newMessage);
                if (notification.getType() == QueuedNotificationManager.NotificationType.PENDING_CHAT)
                {
                    showQueuedNotifications(extras, true, thread2);
                } else {
                    String notificationType1 = newMessage.getType();
                    // Picture or gif messages take the picture path, text or audio messages the
                    // text path, and every other type becomes a generic thread notification.
                    if (notificationType1.equals("picture") || newMessage.isGif())
                    {
                        showPictureNotificationAsync(notification, true);
                    } else if (notificationType1.equals("text") || newMessage.isAudio()) {
                        showTextNotificationAsync(notification, true);
                    } else {
                        // "name" messages use the queued text. Otherwise, or when that text is
                        // empty, the body is the author's full name, ": ", and the new-video
                        // string, for example "Ann Lee: " followed by that string.
                        String nameMessage = notificationType1.equals("name") ? notification.getNotificationText() : "";
                        String theMessage = TextUtils.isEmpty(nameMessage) ? author.getFullName(context) + ": " + context.getString(R.string.notification_new_video) : nameMessage;
                        // Despite its name, this holds the thread's last message id. It falls back
                        // to the incoming message id and is sent as PUSH_DATA_MESSAGE_ID_2.
                        String threadId2 = Diablo1DatabaseHelper.getInstance().getLastMessageId(thread2);
                        if (TextUtils.isEmpty(threadId2))
                            threadId2 = messageId;

                        Intent contentIntent2 = new Intent(context, PushConsumedBroadcastReceiver.class);
                        contentIntent2.putExtra("PUSH_TYPE", 1);
                        contentIntent2.putExtra("PUSH_DATA_MODE_AFTER_VIDEO", "");
                        contentIntent2.putExtra("PUSH_DATA_APPBOY_CAMPAIGN_ID", "");
                        contentIntent2.putExtra("PUSH_DATA_FLIX_VIDEO_URL", "");
                        contentIntent2.putExtra("PUSH_DATA_THUMB_URL", "");
                        contentIntent2.putExtra("PUSH_DATA_GLIDE_ID_2", "");
                        contentIntent2.putExtra("PUSH_DATA_MESSAGE_ID_2", threadId2);
                        contentIntent2.putExtra("PUSH_DATA_THREAD_ID_2", threadId1);
                        contentIntent2.putExtra("PUSH_DATA_SILENT_URL", "");
                        // Thread title as the title and the built text as the body. ding=true, and
                        // shouldMakeSound=false only matters when there is no thread.
                        sendThreadNotification(contentIntent2, title2, theMessage, "", true, false, thread2, newMessage, author);
                        // Auto-dismiss is scheduled with no message, so the text timeout applies
                        // even for video messages here.
                        scheduleAutoDismiss(thread2, null, false);
                    }
                }

                break;
            }

            case 2:
                // Only flushes the queue; alarms from scheduleReminderAlarm and the receiver's
                // auto-dismiss path arrive here.
                showQueuedNotifications(extras, false, null);
                break;

            case 3: {
                // Appboy campaign
                Diablo1DatabaseHelper.Status status = Diablo1DatabaseHelper.Status.INCOMPLETE;
                Utils.log("GlideNotificationService", "handleAppboyCampaign()", 1);
                try {
                    JSONObject campaignObj = new JSONObject(extras.getString("appboyCampaign_json"));

                    String campaignNotificationTitle = campaignObj.optString("title");
                    String campaignNotificationMessage = campaignObj.optString("message");
                    String appboyCampaignId = campaignObj.optString("cid", "");

                    // Campaigns marked debug are dropped.
                    if (campaignObj.optBoolean("debug")) {
                        Utils.log("GlideNotificationService", "handleAppboyCampaign() got the debug flag... so we'll ignore this message... someones testing something new ;) " + campaignObj.toString(), 4);
                        break;
                    }

                    // A campaign needs both a title and a message to be shown.
                    if (TextUtils.isEmpty(campaignNotificationTitle) || TextUtils.isEmpty(campaignNotificationMessage)) {
                        Utils.log("GlideNotificationService", "handleAppboyCampaign() no text on an Appboy campaign JSON obj, so we aren't gonna show anything: " + campaignObj, 4);
                        break;
                    }

                    boolean isSignedIn = GlideApplication.isSignedIn();
                    // Recipient targeting: 0 shows the campaign only to signed-in users, 1 only to
                    // signed-out users, and any other value to everyone. These returns leave
                    // generateNotification directly, which is the same as a break because nothing
                    // follows the switch.
                    int targetGlideUser = campaignObj.optInt("PUSH_DATA_GLIDE_USER_RECIPIENT", 0);
                    if (targetGlideUser == 0)
                    {
                        if (!isSignedIn) {
                            Utils.log("GlideNotificationService", "consumeAppboy() we are not registered and the push didn't say to include us so we will not do anything", 3);
                            return;
                        }
                    } else if (targetGlideUser == 1)
                    {
                        if (isSignedIn) {
                            Utils.log("GlideNotificationService", "consumeAppboy() we are not registered and the push didn't say to include us so we will not do anything", 3);
                            return;
                        }
                    }

                    // should_have_sound only affects campaigns that are not tied to a local
                    // thread; see sendThreadNotification.
                    final boolean showingSound1 = extras.getBoolean("should_have_sound", false);

                    // All three ids are optional. A missing one becomes an empty string, and its
                    // lookup is expected to find nothing.
                    final String messageId1 = campaignObj.optString("PUSH_DATA_MESSAGE_ID_2", "");
                    final String threadId4threadId1 = campaignObj.optString("PUSH_DATA_THREAD_ID_2", "");
                    final String userId4push = campaignObj.optString("PUSH_DATA_GLIDE_ID_2", "");

                    final GlideThread thread3 = Diablo1DatabaseHelper.getInstance().getThread(threadId4threadId1);
                    GlideMessage newMessage3 = Diablo1DatabaseHelper.getInstance().getMessage(messageId1);
                    GlideUser author3 = Diablo1DatabaseHelper.getInstance().getUser(userId4push);

                    // If the user is signed in and any referenced message, thread or user exists
                    // locally but is still INCOMPLETE, the campaign is not shown now. It is resent
                    // through sendJsonNotification with a wait of up to 5 minutes, which arms an
                    // alarm at a random 1 to 300 seconds, and a backlog sync is scheduled.
                    if (isSignedIn
                            && ((newMessage3 != null && newMessage3.getStatus().intValue() == status.getValue())
                            || (thread3 != null && thread3.getStatus().intValue() == status.getValue())
                            || (author3 != null && author3.getStatus().intValue() == status.getValue()))) {
                        // reschedule the push notification, wait up to 5 minutes and then try again
                        Utils.log("GlideNotificationService", "handleAppboyCampaign() the Appboy data for this campaign is not complete in the DB, therefore, we'll wait up to 5 minutes and retry", 5);

                        // put can throw JSONException; that exception ends in the catch below,
                        // which logs it and shows nothing.
                        campaignObj.put("maxTimeToWaitWithNotificationMin", 5);
                        sendJsonNotification(campaignObj, 3, showingSound1);

                        BacklogService.scheduleBacklog(BacklogService.Reason.NEED_MISSING_INFO);
                        break;
                    }

                    Intent contentIntent4 = new Intent(context, PushConsumedBroadcastReceiver.class);
                    contentIntent4.putExtra("PUSH_TYPE", 3);
                    // The whole campaign JSON is passed on, together with the individual fields
                    // PushConsumedBroadcastReceiver reads on tap.
                    contentIntent4.putExtra("PUSH_DATA_APPBOY_ORIGNAL_JSON_TO_STRING_FOR_REPLAY_ATTACK", campaignObj.toString());
                    contentIntent4.putExtra("PUSH_DATA_GLIDE_USER_RECIPIENT", campaignObj.optInt("PUSH_DATA_GLIDE_USER_RECIPIENT", 0));
                    contentIntent4.putExtra("PUSH_DATA_MODE_AFTER_VIDEO", campaignObj.optInt("PUSH_DATA_MODE_AFTER_VIDEO", 0));
                    contentIntent4.putExtra("PUSH_DATA_APPBOY_CAMPAIGN_ID", appboyCampaignId);

                    String url = campaignObj.optString("PUSH_DATA_THUMB_URL", "");
                    if (!TextUtils.isEmpty(url)) {
                        // Warms the image caches for the campaign thumbnail; it does not hold up
                        // the notification.
                        preDownloadThumbnail(url);
                    }

                    contentIntent4.putExtra("PUSH_DATA_SOCIAL_INVITE_TARGET", campaignObj.optInt("PUSH_DATA_SOCIAL_INVITE_TARGET", -1));
                    contentIntent4.putExtra("PUSH_DATA_SOCIAL_INVITE_TEXT", campaignObj.optString("PUSH_DATA_SOCIAL_INVITE_TEXT"));
                    contentIntent4.putExtra("PUSH_DATA_THUMB_URL", url);

                    contentIntent4.putExtra("PUSH_DATA_FLIX_VIDEO_URL", campaignObj.optString("PUSH_DATA_FLIX_VIDEO_URL", ""));

                    contentIntent4.putExtra("PUSH_DATA_GLIDE_ID_2", campaignObj.optString("PUSH_DATA_GLIDE_ID_2", ""));
                    contentIntent4.putExtra("PUSH_DATA_MESSAGE_ID_2", campaignObj.optString("PUSH_DATA_MESSAGE_ID_2", ""));
                    contentIntent4.putExtra("PUSH_DATA_THREAD_ID_2", campaignObj.optString("PUSH_DATA_THREAD_ID_2", ""));
                    contentIntent4.putExtra("PUSH_DATA_SILENT_URL", campaignObj.optString("PUSH_DATA_SILENT_URL", ""));
                    contentIntent4.putExtra("PUSH_DATA_WEBVIEW_URL", campaignObj.optString("PUSH_DATA_WEBVIEW_URL", ""));

                    // ding=true. Sound then follows the thread's setting, or, with no thread,
                    // showingSound1.
                    sendThreadNotification(contentIntent4, campaignNotificationTitle, campaignNotificationMessage, appboyCampaignId, true, showingSound1, thread3, newMessage3, author3);
                } catch (JSONException ex) {
                    Utils.log("GlideNotificationService", "handleAppboyCampaign() Failed to create a campaign notification since the json object was invalid", 5);
                    Utils.log("GlideNotificationService", Log.getStackTraceString(ex), 5);
                }

                break;
            }

            case 4:
                showQueuedNotifications(extras, false, null);
                // The queue is flushed first. showServerNotification then receives no queued
                // entry, so showPushNotification creates one.
                showServerNotification(extras, null);
                break;

            case 6: {
                // arbitrary push
                final String title = extras.getString("title");
                final String text = extras.getString("subtitle");
                // Both title and subtitle are needed; otherwise the push is logged and dropped.
                if (TextUtils.isEmpty(text) || TextUtils.isEmpty(title)) {
                    Utils.log("GlideNotificationService", "will not create an arbitrary push notification for an invalid push [obj: " + extras.toString(), 4);
                    break;
                }
                final String targetThreadId = extras.getString("threadId");

                final GlideThread thread;
                // The thread is only looked up when the push named one. A missing id or an unknown
                // thread leads to the avatar-less path below.
                if (!TextUtils.isEmpty(targetThreadId)) {
                    thread = Diablo1DatabaseHelper.getInstance().getThread(targetThreadId);
                } else {
                    thread = null;
                }

                // With a thread, the avatar is loaded first and the notification is posted from
                // the callback; without one it is posted at once with the default avatar.
                if (thread != null) {
                    thread.refreshParticipantCount();
                    thread.loadTopParticipants();

                    BasicAvatarDrawable.onLoadingCompleteListener callback =
                            new BasicAvatarDrawable.onLoadingCompleteListener() {
                                @Override
                                public void onLoadingComplete(BasicAvatarDrawable avatar) {
                                    showArbitraryNotification(extras, title, text, targetThreadId, avatar);
                                }
                            };

                    new AvatarDrawableThread(thread, callback);
                } else {
                    showArbitraryNotification(extras, title, text, targetThreadId, null);
                }

                break;
            }

            case 7: {
                // media restore
                String restoredMessageId = extras.getString("messageId");

                // A restore notification needs a message id; without one it is logged and nothing
                // is shown.
                if (TextUtils.isEmpty(restoredMessageId)) {
                    Utils.log("GlideNotificationService", "handleMediaRestore: cannot restore media without messageId", 3);
                } else {
                    // The restored message is expected to exist locally; it is dereferenced right
                    // away.
                    final GlideMessage restoredMessage = Diablo1DatabaseHelper.getInstance().getMessage(restoredMessageId);

                    Intent contentIntent3 = new Intent(context, PushConsumedBroadcastReceiver.class);
                    contentIntent3.putExtra("PUSH_TYPE", 7);
                    contentIntent3.putExtra("PUSH_DATA_MESSAGE_ID_2", restoredMessageId);
                    contentIntent3.putExtra("PUSH_DATA_THREAD_ID_2", restoredMessage.getThreadId());

                    // Id and request code are the message row id plus 1073741823 (2^30 - 1); for
                    // example row 5 gives 1073741828. The same value is used for the content
                    // PendingIntent and the notification.
                    final int NOTIFICATION_RESTORE = (int) (restoredMessage.getRowId() + 1073741823L);

                    final String title3 = context.getString(R.string.notification_restored_title);
                    final String text3 = context.getString(R.string.notification_restored_text);

                    final NotificationCompat.Builder builder3 = new NotificationCompat.Builder(context, "com.ixbeto.glideapp.ChannelSystem");

                    builder3.setContentIntent(PendingIntent.getBroadcast(context, NOTIFICATION_RESTORE, contentIntent3, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                    builder3.setContentTitle(title3);
                    builder3.setContentText(text3);
                    builder3.setTicker(title3 + ": " + text3);
                    builder3.setPriority(2);
                    builder3.setAutoCancel(true);

                    builder3.setLights(0xff003cff, 500, 250);
                    builder3.setSmallIcon(R.drawable.ic_stat_notify_white);

                    // Audio messages have no picture, so their notification is posted at once; any
                    // other media loads its image first.
                    if (restoredMessage.isAudio()) {
                        postNotification(builder3.build(), true, 0, NOTIFICATION_RESTORE, null);
                    } else {
                        // Posted to the main handler because Volley's ImageLoader must be used
                        // from the main thread.
                        GlideApplication.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                final GlideVolleyServer instance = GlideVolleyServer.getInstance();
                                ImageLoader imageLoader = instance.getImageLoader();
                                String imageUrl = restoredMessage.isPhoto() ? restoredMessage.getPhotoUrl(GlideMessage.PhotoUrlType.DEFAULT) : restoredMessage.getThumbnailUrl();

                                int width = imageWidth;
                                int height = imageHeight;
                                imageLoader.get(imageUrl, new ImageLoader.ImageListener() {
                                    @Override
                                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                        Bitmap bitmap = response.getBitmap();
                                        // Skips Volley's first immediate callback with no bitmap
                                        // on a cache miss; posting happens on the later callback
                                        // with the image.
                                        if (bitmap == null) return;

                                        // Videos get the play-button overlay, sized and placed as
                                        // in buildPictureNotification.
                                        if (!restoredMessage.isPhoto()) {
                                            Bitmap play = BitmapFactory.decodeResource(context.getResources(), R.drawable.hires_play_btn);
                                            int size = Utils.dpToPxInt(12 * 16);
                                            int[] screen = Utils.getScreenSize();

                                            bitmap = Utils.overlayBitmap(bitmap, play, size, screen[1], Color.parseColor("#AAFFFFFF"));
                                        }

                                        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                                        bigPictureStyle.bigPicture(bitmap);
                                        bigPictureStyle.setBigContentTitle(title3);
                                        bigPictureStyle.setSummaryText(text3);
                                        builder3.setStyle(bigPictureStyle);

                                        // thread is null, so postNotification's mute rules do not
                                        // apply, and the one-to-one sound preference is used.
                                        postNotification(builder3.build(), true, 0, NOTIFICATION_RESTORE, null);

                                    }

                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // A failed image download still posts the restore
                                        // notification, without a picture.
                                        postNotification(builder3.build(), true, 0, NOTIFICATION_RESTORE, null);
                                    }
                                }, width, height);
                            }
                        });
                    }
                }

                break;
            }

            default:
                // Also covers PUSH_TYPE 5, which no branch here handles.
                Utils.log("GlideNotificationService", "onHandleIntent() got an unkown push type!!!", 4);
                break;
        }
    }

    /**
     * Tap intent for message notifications: PUSH_TYPE 1 with message and thread ids, delivered to
     * PushConsumedBroadcastReceiver. It is copied to build the mark-as-read intent, which inherits
     * these extras.
     */
    private static Intent createPushIntent(String messageId, String threadId) {
        // create a PendingIntent which will be fired as soon as the notification is tapped
        Intent contentIntent = new Intent(context, PushConsumedBroadcastReceiver.class);
        contentIntent.putExtra("PUSH_TYPE", 1);
        contentIntent.putExtra("PUSH_DATA_MESSAGE_ID_2", messageId);
        contentIntent.putExtra("PUSH_DATA_THREAD_ID_2", threadId);

        return contentIntent;
    }

    private static PendingIntent createDismissIntent(long rowId) {
        // The receiver recognizes the manual-dismiss action by prefix and cancels the
        // notifications of the thread whose row id is carried in the extra.
        Intent intentDismiss = new Intent(context, NotificationBroadcastReceiver.class);
        intentDismiss.setAction("com.ixbeto.glideapp.ACTION_NOTIFICATION_MANUAL_DISMISSED");
        intentDismiss.putExtra("threadRowId", rowId);
        // Each dismiss intent uses a request code derived from the thread row id, so every thread
        // gets its own PendingIntent carrying its own threadRowId extra.
        return PendingIntent.getBroadcast(context, GlideNotificationManager.getRequestCode(rowId), intentDismiss, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }


    private static Uri getNotificationSound(int priority) {
        String key;
        // The priority values follow the channel argument passed to postNotification: 0 and 1 use
        // the one-to-one sound, 3 the inbox sound, and anything else the group sound.
        if (priority == 0 || priority == 1)
            key = NotificationPreferencesActivity.PREF_SOUND_ONE_TO_ONE;
        else if (priority == 3)
            key = NotificationPreferencesActivity.PREF_SOUND_INBOX;
        else
            key = NotificationPreferencesActivity.PREF_SOUND_GROUP;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored value equal to DEFAULT_SOUND maps to the bundled sound. An empty stored value
        // becomes null, so the notification plays no sound at all.
        String sound = preferences.getString(key, NotificationPreferencesActivity.DEFAULT_SOUND);
        if (NotificationPreferencesActivity.DEFAULT_SOUND.equals(sound)) {
            sound = "android.resource://" + context.getPackageName() + "/" + R.raw.new_notification;
        }

        return TextUtils.isEmpty(sound) ? null : Uri.parse(sound);
    }

    /**
     * Maps the fixed request codes to alarm delays in milliseconds. Auto-dismiss (2147483643) uses
     * a remotely configurable timeout by message type: type 1 (video) defaults to 180,000 ms, type
     * 2 (text) to 90,000 ms, and any other type gives 0. The week, day and hour reminder codes
     * give 604,800,000, 86,400,000 and 3,600,000 ms; any other code gives 1 ms.
     */
    private static long getAlarmDelay(int requestCode, int messageType) {
        long interval;
        switch (requestCode) {
            case 2147483643: {
                // auto dismiss
                if (messageType == 1) // a video message
                    interval = SystemInfo.getConfigLong("timeUntilDismissVideoNotification", 180000); // 3 minutes
                else if (messageType == 2) // a text message
                    interval = SystemInfo.getConfigLong("timeUntilDismissTextNotification", 90000); // 1.5 minutes
                else
                    interval = 0;
                break;
            }
            case 2147483644: {
                interval = AlarmManager.INTERVAL_DAY * 7;
                break;
            }
            case 2147483645: {
                interval = AlarmManager.INTERVAL_DAY;
                break;
            }
            case 2147483646: {
                interval = AlarmManager.INTERVAL_HOUR;
                break;
            }
            default: {
                interval = 1;
            }
        }
        // Integer division for the log only; for example 90,000 ms is logged as 90 seconds.
        Utils.log("GlideNotificationService", "sending broadcast in " + (interval / 1000) + "seconds", 5);
        return interval;
    }

    /**
     * Shows a server-generated push once its thread's avatar is ready. Title, subtitle and thread
     * id are all required, and the thread must be stored locally with COMPLETE status; otherwise
     * the push is dropped. The optional queued entry is passed through to showPushNotification,
     * which creates one when it is null.
     */
    private static void showServerNotification(final @NonNull Bundle bundle, @Nullable final QueuedNotificationManager.QueuedNotification notification) {
        final String title = bundle.getString("title");
        final String text = bundle.getString("subtitle");
        final String targetThreadId = bundle.getString("threadId");

        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(title) || TextUtils.isEmpty(targetThreadId)) {
            Utils.log("GlideNotificationService", "we do not support server generated notifications without title and subtitle", 3);

            // All bundle keys and values are dumped into a developer report to record the
            // malformed payload.
            StringBuilder keyValues = new StringBuilder();
            for (String k : bundle.keySet()) {
                keyValues.append("key: " + k + ", value: ");
                keyValues.append(bundle.get(k).toString());
            }
            AppInfo.reportDevInfoWithLogs(context, "malformed is_watching", false, null, keyValues.toString());
            return;
        }

        final String messageId = bundle.getString("messageId");
        final GlideThread thread = Diablo1DatabaseHelper.getInstance().getThread(targetThreadId);

        // Threads not yet fully synced are skipped, so the title and avatar are never built from
        // partial data.
        if (thread == null || thread.getStatus().intValue() != Diablo1DatabaseHelper.Status.COMPLETE.getValue()) {
            Utils.log("GlideNotificationService", "ignoring notification because thread is not complete locally: " + thread, 5);
            return;
        }
        // Participants are refreshed so the avatar reflects the current members.
        thread.refreshParticipantCount();
        thread.loadTopParticipants();

        BasicAvatarDrawable.onLoadingCompleteListener callback =
                new BasicAvatarDrawable.onLoadingCompleteListener() {
                    @Override
                    public void onLoadingComplete(BasicAvatarDrawable avatar) {
                        showPushNotification(thread, messageId, bundle, notification, avatar);
                    }
                };

        new AvatarDrawableThread(thread, callback);
    }

    /**
     * Rebuilds whatever is in the notification queue. An empty queue does nothing. Exactly one
     * entry with count 1 is rebuilt in its type-specific form, but only if it belongs to the
     * thread named in extras or its auto-dismiss time has passed. Anything larger becomes one
     * inbox notification with id 1999.
     */
    private static void showQueuedNotifications(final Bundle extras, boolean isSilentMessage, GlideThread thread) {
        QueuedNotificationManager queuedNotificationManager = QueuedNotificationManager.getInstance();
        QueuedNotificationManager.QueuedNotification[] notifications = queuedNotificationManager.getNotifications();

        // there where no scheduled notifications to show
        if (notifications.length == 0) {
            return;
        }

        // a single queued notification is shown the way it usually is for its thread
        if (notifications.length == 1 && notifications[0].getCount() == 1) {
            final QueuedNotificationManager.QueuedNotification notification = notifications[0];
            QueuedNotificationManager.NotificationType type = notification.getType();

            String target = extras.getString("threadId", "");
            // Videos use the video timeout and everything else the text timeout. Example: a text
            // entry stamped at time T is rebuilt for another thread only after T + 90,000 ms. At T
            // + 60,000 ms nothing is shown, and the method still returns.
            int flag = (type == QueuedNotificationManager.NotificationType.VIDEO) ? 1 : 2;
            // if the target matches or the auto dismiss time has passed
            if (target.equals(notification.getThreadId()) || System.currentTimeMillis() > (notification.getTimestamp() + getAlarmDelay(2147483643, flag))) {
                // cases are NotificationType ordinals
                switch (type.ordinal()) {
                    // Ordinals 0 and 5 are turned into a server-style bundle with is_live=false
                    // and sent back through showServerNotification with the queued entry. The
                    // user's name goes under "title", and the invitation or queued text under
                    // "subtitle".
                    case 0:
                    case 5: {
                        GlideUser user;
                        GlideThread actualThread;

                        user = Diablo1DatabaseHelper.getInstance().getUser(notification.getSenderId());
                        actualThread = Diablo1DatabaseHelper.getInstance().getThread(notification.getThreadId());

                        // An unknown sender becomes a blank GlideUser, so getFullName is always
                        // called on an object.
                        if (user == null) {
                            user = new GlideUser();
                        }
                        String message = user.getFullName(context);
                        String title;
                        // With no queued text, the invitation string is used, naming the thread
                        // when it has a title.
                        if (TextUtils.isEmpty(notification.getNotificationText())) {
                            if (actualThread != null && !TextUtils.isEmpty(actualThread.getTitle())) {
                                title = context.getString(R.string.push_message_invitation_named, actualThread.getTitle());
                            } else {
                                title = context.getString(R.string.push_message_invitation);
                            }
                        } else {
                            title = notification.getNotificationText();
                        }

                        Bundle extras1 = new Bundle();
                        extras1.putString("threadId", notification.getThreadId());
                        extras1.putString("messageId", notification.getMessageId());
                        extras1.putString("title", message);
                        // is_live=false makes showPushNotification use the shared id 1999, skip
                        // sound and reminders-style follow-ups, and not schedule auto-dismiss.
                        extras1.putBoolean("is_live", false);
                        extras1.putString("subtitle", title);

                        showServerNotification(extras1, notification);
                        break;
                    }
                    // Picture-type ordinals are rebuilt silently through the picture path and
                    // text-type ordinals through the text path, both with ding=false.
                    case 1:
                    case 3:
                        showPictureNotificationAsync(notification, false);
                        break;
                    case 2:
                    case 6:
                        showTextNotificationAsync(notification, false);
                        break;

                    case 4: {
                        // Ordinal 4 is the updates summary. If the inbox-notifications preference
                        // (default true) is off, nothing is shown.
                        boolean sound = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(NotificationPreferencesActivity.PREF_INBOX_NOTIFICATIONS, true);
                        if (!sound) {
                            break;
                        }
                        Uri sound1 = null;
                        // The inbox sound is chosen only when isSilentMessage is true, which the
                        // new-message branch passes for PENDING_CHAT entries.
                        if (isSilentMessage) {
                            sound1 = getNotificationSound(3);
                        }

                        // Updated threads are reversed in place before use. The cast relies on the
                        // helper returning an ArrayList.
                        ArrayList<GlideThread> arrayList = (ArrayList<GlideThread>) Diablo1DatabaseHelper.getInstance().getUpdatedThreads();
                        Collections.reverse(arrayList);

                        String message1;
                        String title1;
                        // One updated thread: the title is the sender's name (the sender must
                        // exist) and the body an updates string with an empty argument. Several
                        // threads: the title is the queued text and the body the thread titles
                        // joined, for example "Team, Family".
                        if (arrayList.size() == 1) {
                            message1 = Diablo1DatabaseHelper.getInstance().getUser(notification.getSenderId()).getFullName(context);
                            title1 = context.getString(R.string.notification_updates_filled, "");
                        } else {
                            message1 = notification.getNotificationText();
                            String[] names = new String[arrayList.size()];
                            Iterator<GlideThread> threadIterator = arrayList.iterator();
                            for (int x = 0; x < names.length; x++) {
                                names[x] = threadIterator.next().getDisplayTitle();
                            }
                            title1 = TextUtils.join(", ", names);
                        }

                        Intent contentIntent = new Intent(context, PushConsumedBroadcastReceiver.class);
                        contentIntent.putExtra("PUSH_TYPE", 5);
                        // Fixed request code and notification id 2000, so a newer updates summary
                        // replaces the previous one.
                        PendingIntent contentPendingIntent = PendingIntent.getBroadcast(context, 2000, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                        NotificationCompat.Builder b = new NotificationCompat.Builder(context, "com.ixbeto.glideapp.ChannelSystem");
                        {
                            b.setContentIntent(contentPendingIntent);

                            b.setContentTitle(message1);

                            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                            style.bigText(title1);
                            b.setStyle(style);

                            b.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_default));

                            b.setPriority(2);
                            b.setTicker(notification.getNotificationText());
                            b.setContentText(title1);
                            b.setAutoCancel(true);
                            // Defaults 0 turns off system default sound, vibration and lights; the
                            // sound is played by hand below instead.
                            b.setDefaults(0);

                            b.setSmallIcon(R.drawable.ic_stat_notify_white);

                        }

                        if (isSilentMessage) {
                            // Row id 0 is used because this notification covers several threads.
                            b.setDeleteIntent(createDismissIntent(0L));
                            b.setLights(0xff003cff, 500, 250);
                        }

                        if (arrayList.size() > 1) {
                            // The InboxStyle constructor that takes the builder attaches itself to
                            // that builder, so this adds one expanded line per updated thread
                            // without calling setStyle again.
                            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(b);
                            for (GlideThread call : arrayList) {
                                inboxStyle.addLine(context.getString(R.string.notification_updates_filled, call.getDisplayTitle()));
                            }
                        }

                        Notification n = b.build();
                        // The sound is played with a Ringtone rather than through the
                        // notification. Any failure falls back to SoundManager's built-in sound.
                        if (null != sound1 && !TextUtils.isEmpty(sound1.toString())) {
                            try {
                                Ringtone ringtone = RingtoneManager.getRingtone(context, sound1);
                                // From Lollipop onward, audio attributes mark the ringtone as a
                                // communication alert; earlier versions set the notification
                                // stream type instead.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    AudioAttributes.Builder builder = new AudioAttributes.Builder();
                                    builder.setLegacyStreamType(AudioManager.STREAM_NOTIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
                                    ringtone.setAudioAttributes(builder.build());
                                    ringtone.play();
                                } else {
                                    ringtone.setStreamType(AudioManager.STREAM_NOTIFICATION);
                                    ringtone.play();
                                }
                            } catch (Exception ex) {
                                Utils.log("GlideNotificationService", Log.getStackTraceString(ex), 5);
                                Utils.log("GlideNotificationService", "falling back to playing standard message received sound because we encountered an error", 5);
                                SoundManager.getInstance().playSound(2, 1.0f, 5);
                            }
                        }
                        // Posted directly, so postNotification's thread mute and sound rules do
                        // not apply to the updates summary.
                        NotificationManagerCompat.from(context).notify(2000, n);
                        break;
                    }
                    default:
                        break;
                }
            }

            return;
        }

        // several queued notifications are collected into one inbox notification
        InboxNotification notify = InboxNotification.buildInboxNotification(context, notifications, true);
        // ding=false and id 1999: the inbox notification shares that id with every silent single
        // refresh, so either replaces the other.
        postNotification(notify.notification, false, 0, 1999, thread);
    }

    /**
     * Last step for most paths: applies the thread's sound state, then posts. A thread not set to
     * PLAY_SOUND gets no sound and vibrate {0}, a zero wait with no buzz. A non-dinging
     * notification gets both cleared. Otherwise the shared vibration pattern and the channel's
     * sound preference are used. These fields only matter before Android O, since channels control
     * sound and vibration afterward.
     */
    static void postNotification(Notification n, boolean ding, int channel, int notificationId, GlideThread thread) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        if (thread != null && thread.getNotificationState() != GlideThread.GlideThreadNotificationState.PLAY_SOUND_AND_SHOW_NOTIFICATION) {
            n.sound = null;
            n.vibrate = new long[]{0};
        } else if (!ding) {
            n.sound = null;
            n.vibrate = null;
        } else {
            n.vibrate = vibratePattern;
            n.sound = getNotificationSound(channel);
        }


        // Any RuntimeException from posting is caught and reported, so a failed post never reaches
        // the caller.
        try {
            notificationManager.notify(notificationId, n);
        } catch (RuntimeException ex) {
            String extra = "";

            if (n.largeIcon != null) {
                // The large-icon size is logged in thousands of bytes; for example a 256x256
                // ARGB_8888 bitmap is 262,144 bytes, shown as "262K".
                extra = "large icon size = " + (n.largeIcon.getByteCount() / 1000) + "K \n +";
            }
            // On API 19 and later each notification extra is logged as well, to help the report.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 && n.extras != null) {
                for (String key : n.extras.keySet()) {
                    Utils.log("GlideNotificationService", "postNotification() key: [" + key + "] value: [" + n.extras.get(key) + "]", 1);
                }
            }
            AppInfo.reportDevInfoWithLogs(context, ex.getMessage(), true, null, extra + Log.getStackTraceString(ex));
        }
    }

    /**
     * Warms the image cache for a campaign thumbnail at the notification image size. An empty URL,
     * or a bitmap that the cache manager already returns for that size, ends the call early.
     * Otherwise Volley loads the image on the main thread, and the result is only logged.
     */
    public static void preDownloadThumbnail(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        final String _url = url;
        Utils.log("GlideNotificationService", "preDownloadThumbUrl() " + url, 1);

        final int width = context.getResources().getDimensionPixelSize(R.dimen.notification_image_width);
        final int height = context.getResources().getDimensionPixelSize(R.dimen.notification_image_height);

        Bitmap bitmap = ImageCacheManager.getInstance().getResizedBitmap(url, width, height, 1);
        if (bitmap != null) {
            Utils.log("GlideNotificationService", "preDownloadThumbUrl() already have", 2);
            return;
        }

        GlideApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                final GlideVolleyServer instance = GlideVolleyServer.getInstance();
                ImageLoader imageLoader = instance.getImageLoader();

                imageLoader.get(_url, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer container, boolean ok) {
                        // Both the null container and Volley's initial null-bitmap callback on a
                        // cache miss end up in this branch, so an "error?" line can be logged
                        // before the image arrives.
                        if (container == null || container.getBitmap() == null) {
                            Utils.log("GlideNotificationService", "preDownloadThumbUrl() error?", 5);
                        } else {
                            Utils.log("GlideNotificationService", "preDownloadThumbUrl() we got the bitmap", 0);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Utils.log("GlideNotificationService", "preDownloadThumbUrl() " + NetworkUtils.describeVolleyError(volleyError), 5);
                    }
                }, width, height);
            }
        });
    }

    /**
     * Arms a one-shot alarm that later cancels the thread's notifications and flushes the queue
     * through NotificationBroadcastReceiver. The action includes the thread id, so each thread has
     * its own PendingIntent, and calling again replaces that thread's earlier alarm. flag=true
     * sets the trigger to Long.MAX_VALUE, which in practice never fires.
     */
    public static void scheduleAutoDismiss(@NonNull GlideThread thread, GlideMessage message, boolean flag) {
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        // The receiver matches the action by prefix because of the thread id appended here.
        intent.setAction("com.ixbeto.glideapp.ACTION_NOTIFICATION_AUTO_DISMISSED" + thread.getThreadId());
        intent.putExtra("PUSH_TYPE", 2);
        intent.putExtra("threadRowId", thread.getThreadRowId());

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // "video" messages use the 3-minute default, and everything else, including a null
        // message, the 1.5-minute default.
        int flag1 = message != null && message.getType().equals("video") ? 1 : 2;
        int requestCode = GlideNotificationManager.getRequestCode(thread.getThreadRowId());
        PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Plain RTC does not wake the device; if it is asleep, the dismissal runs at its next
        // wake-up.
        am.set(AlarmManager.RTC, !flag ? System.currentTimeMillis() + getAlarmDelay(2147483643, flag1) : Long.MAX_VALUE, pi);
    }


    /**
     * Posts invitations, generic message notifications and campaigns, with or without a thread.
     * Threads that are not COMPLETE or are fully muted are dropped. With a thread, the sender is
     * moved into the avatar, and the post happens in the avatar callback through
     * postNotificationSafely. Without one, the default avatar is used and the post is synchronous.
     */
    private static void sendThreadNotification(Intent contentIntent, final String title, final String shortText, String campaignId, final boolean ding, boolean shouldMakeSound,
                                               GlideThread thread, GlideMessage message, GlideUser user) {
        int notificationId;
        if (thread != null) {
            if (thread.getStatus().intValue() != Diablo1DatabaseHelper.Status.COMPLETE.getValue()) {
                Utils.log("GlideNotificationService", "ignoring notification because thread is not complete locally: " + Utils.describeIntent("GlideNotificationService", "sendNotification", contentIntent, false), 5);
                return;
            }
            if (thread.getNotificationState() == GlideThread.GlideThreadNotificationState.MUTED_SOUND_AND_NO_NOTIFICATION) {
                Utils.log("GlideNotificationService", "ignoring notification because thread is 100% muted: " + Utils.describeIntent("GlideNotificationService", "sendNotification", contentIntent, false), 5);
                GlideLogger.getInstance().logNotificationEvent(GlideLoggerConsts.kinesis_message_transactions.KINESIS_MESSAGE_TRANSACTIONS_403_CLIENT_DISPLAYED_MESSAGE_NOTIFICATION_ANDROID_ONLY.getCode(), message != null ? message.getMessageId() : null, message != null ? message.getLoggingType() : null, 0.0, thread.getThreadId(), thread.getGlideIdOfInvitor(), KinesisMessageTransactions409NotificationDisplayType.IGNORED_FROM_SETTINGS);
                return;
            }

            // Thread notifications use the row id plus 2000, for example row 7 gives 2007.
            notificationId = thread.getThreadRowId().intValue() + 2000;
        } else {
            notificationId = -1;
        }

        // With no thread, a campaign id is used instead, as the absolute value of its hash code.
        // With neither, the id is 2000, the same id the updates summary uses, so each replaces the
        // other.
        if (notificationId == -1 && !TextUtils.isEmpty(campaignId)) {
            notificationId = Math.abs(campaignId.hashCode());
        }
        if (notificationId == -1) {
            notificationId = 2 * 1000;
        }
        // create a PendingIntent which will be fired as soon as the notification is tapped
        final PendingIntent contentPendingIntent = PendingIntent.getBroadcast(context, notificationId, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Starts on the system channel; threads switch to the one-to-one or group channel further
        // down.
        final NotificationCompat.Builder b = new NotificationCompat.Builder(context, "com.ixbeto.glideapp.ChannelSystem");
        {
            b.setContentTitle(title);
            b.setContentText(shortText);
            b.setAutoCancel(true);
            // System defaults are off; any sound and vibration come only from the rules below.
            b.setDefaults(0);
            b.setSmallIcon(R.drawable.ic_stat_notify_white);
        }

        if (ding) {
            // Row id 0 is used when there is no thread; the receiver only treats -1 as missing.
            b.setDeleteIntent(createDismissIntent(thread == null ? 0L : thread.getThreadRowId().longValue()));
            b.setLights(0xff003cff, 500, 250);
        }

        // Sound rules: a sound-enabled thread dings when a non-deleted message is given, or when
        // there is no message and ding is true. A thread-less notification dings only with
        // shouldMakeSound, using the bundled sound. In all other cases it stays silent.
        if (thread != null && thread.getNotificationState() == GlideThread.GlideThreadNotificationState.PLAY_SOUND_AND_SHOW_NOTIFICATION) {
            if (message != null) {
                if (!(message.isDeleted())) {
                    // Same timings as vibratePattern, written as a new array.
                    b.setVibrate(new long[]{200, 200, 200, 200, 200, 200});
                    b.setSound(getNotificationSound(thread.isOneToOne() ? 1 : 2));
                    Utils.log("GlideNotificationService", "dinging for this notification.... \n" + thread.toString(), 1);
                } else {
                    Utils.log("GlideNotificationService", "dinging for this notification, because message is deleted", 1);
                }
            } else if (ding) {
                b.setVibrate(new long[]{200, 200, 200, 200, 200, 200});
                b.setSound(getNotificationSound(thread.isOneToOne() ? 1 : 2));
            }
        } else if (thread == null && shouldMakeSound) {
            b.setVibrate(new long[]{200, 200, 200, 200, 200, 200});
            b.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.new_notification));
            Utils.log("GlideNotificationService", "dinging for this notification, because shouldMakeSound==TRUE....", 1);
        }

        final int fNotificationId = notificationId;

        if (thread != null) {
            // The channel is switched before the avatar loads, so posting from the callback uses
            // the thread's own channel.
            b.setChannelId(thread.isOneToOne() ? "com.ixbeto.glideapp.ChannelOneToOne" : "com.ixbeto.glideapp.ChannelGroup");

            thread.refreshParticipantCount();
            thread.loadTopParticipants();
            if (user != null)
            {
                String glideId = user.getGlideId();
                // make sure the sender is shown in the avatar
                boolean found = false;
                // Checks whether the sender is already among the participants drawn in the avatar.
                for (AvatarDrawableThread.GlideUserImagePair pair : thread.topParticipants) {
                    if (pair.glideId.equals(glideId)) {
                        found = true;
                    }
                }

                // A sender missing from a non-empty list replaces its first entry; for example [B,
                // C] with sender A becomes [A, C]. An empty list is left alone.
                if (!found && !thread.topParticipants.isEmpty()) {
                    AvatarDrawableThread.GlideUserImagePair kutz = new AvatarDrawableThread.GlideUserImagePair(glideId, user.getPicUrlForDisplay());
                    thread.topParticipants.remove(0);
                    thread.topParticipants.add(0, kutz);
                }
            }
            BasicAvatarDrawable.onLoadingCompleteListener callback =
                    new BasicAvatarDrawable.onLoadingCompleteListener() {
                        @Override
                        public void onLoadingComplete(BasicAvatarDrawable avatar) {
                            Bitmap bitmap = avatar.toBitmap();
                            b.setLargeIcon(bitmap);
                            // Runs from the avatar callback, so the notification appears only
                            // after the avatar is ready.
                            postNotificationSafely(fNotificationId, b, contentPendingIntent, title, shortText, ding);
                        }
                    };

            new AvatarDrawableThread(thread, callback);
        } else {

            // Thread-less notifications use the default avatar and are posted at once.
            b.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_default));
            postNotificationSafely(fNotificationId, b, contentPendingIntent, title, shortText, ding);
        }
    }

    /**
     * Called for a message stored locally. If the thread is missing or notifying, it goes through
     * generateNotification as a new-message push, where a missing thread is later logged and
     * dropped. A silenced thread is only logged as ignored.
     */
    public static void notifyNewMessage(GlideMessage message) {
        GlideThread thread = Diablo1DatabaseHelper.getInstance().getThread(message.getThreadId());

        if (thread == null || thread.isNotifying()) {
            Bundle extras = new Bundle();
            extras.putInt("PUSH_TYPE", 1);
            extras.putString("messageId", message.getMessageId());
            extras.putString("threadId", message.getThreadId());

            generateNotification(extras);
        } else {
            GlideLogger.getInstance().logNotificationEvent(GlideLoggerConsts.kinesis_message_transactions.KINESIS_MESSAGE_TRANSACTIONS_403_CLIENT_DISPLAYED_MESSAGE_NOTIFICATION_ANDROID_ONLY.getCode(), null, null, 0.0, thread.getThreadId(), message.getAuthorId(), KinesisMessageTransactions409NotificationDisplayType.IGNORED_FROM_SETTINGS);
        }
    }

    public static void notifyThreadInvitation(GlideThread thread, String user) {
        // Invitations are only shown for notifying threads; others are logged as IGNORED_PENDING.
        if (thread.isNotifying()) {
            Bundle extras = new Bundle();
            extras.putInt("PUSH_TYPE", 0);
            extras.putString("threadId", thread.getThreadId());
            extras.putString("invitorId", user);

            generateNotification(extras);
        } else {
            GlideLogger.getInstance().logNotificationEvent(GlideLoggerConsts.kinesis_message_transactions.KINESIS_MESSAGE_TRANSACTIONS_403_CLIENT_DISPLAYED_MESSAGE_NOTIFICATION_ANDROID_ONLY.getCode(), null, null, 0.0, thread.getThreadId(), user, KinesisMessageTransactions409NotificationDisplayType.IGNORED_PENDING);
        }
    }

    /**
     * Routes a media restore through generateNotification as PUSH_TYPE 7, carrying only the
     * message id.
     */
    public static void notifyMediaRestore(@NonNull MediaRestore restore) {
        Bundle extras = new Bundle();
        extras.putInt("PUSH_TYPE", 7);
        extras.putString("messageId", restore.messageId);

        generateNotification(extras);
    }

    /**
     * Turns a JSON payload into a generateNotification Bundle. Types 2, 4 and 6 are handled at
     * once; type 3 (campaign) may be delayed through an alarm. Unknown types are logged.
     */
    public static void sendJsonNotification(JSONObject campaignObj, int type, boolean showSound) {
        final boolean showingSound = showSound;

        Bundle extras = new Bundle();
        switch (type) {
            case 2:
                extras.putInt("PUSH_TYPE", 2);
                generateNotification(extras);
                break;

            case 3: {
                // A null campaign becomes an empty object. Handled immediately, it is then dropped
                // in generateNotification for having no title or message.
                JSONObject _campaignObj = campaignObj;
                if (campaignObj == null)
                    _campaignObj = new JSONObject();
                extras.putInt("PUSH_TYPE", 3);
                extras.putBoolean("should_have_sound", showingSound);
                extras.putString("appboyCampaign_json", _campaignObj.toString());

                // The wait is given in minutes and converted to milliseconds; for example 5
                // becomes 300,000 ms. A missing key means no wait.
                long delay = _campaignObj.optLong("maxTimeToWaitWithNotificationMin", 0) * 60 * 1000;
                // The extras already hold the JSON serialized before this removal, so the key is
                // still in the delivered payload; only the caller's object loses it.
                _campaignObj.remove("maxTimeToWaitWithNotificationMin");

                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Without an AlarmManager, or with no wait requested, the campaign is handled at
                // once through generateNotification.
                if (am != null && delay > 0) {
                    Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
                    intent.putExtras(extras);
                    // A random delay between 1 second and the full wait.
                    long randomDelay = Utils.randomLong(1000, delay);
                    // The request code is a random value from 2000 to 2999. If it matches a
                    // campaign still pending, that PendingIntent's extras are replaced and its
                    // alarm is rescheduled.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Utils.random.nextInt(1000) + 2000, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + randomDelay, pendingIntent);
                    // Logged in whole minutes, so a delay under 60 seconds shows as 0.
                    Utils.log("GlideNotificationService", "sendNotification(json) scheduling an analytics campagin for " + (randomDelay / (1000 * 60)) + " minutes from now", 2);
                } else {
                    Utils.log("GlideNotificationService", "sendNotification(json) scheduling an analytics campagin, no time to wait, or no AlarmManager. sending now", 2);
                    generateNotification(extras);
                }

                break;
            }

            case 4: {
                // "Watching" pushes are ignored while the app is in the foreground.
                if (GlideApplication.isAppInForeground()) {
                    Utils.log("GlideNotificationService", "sendNotification(json) isWatching push will be ignored since app is open: " + campaignObj.toString(), 3);
                    return;
                }

                String id = campaignObj.optString("threadId");
                GlideThread kinesisThread = Diablo1DatabaseHelper.getInstance().getThread(id);
                // Unknown threads and notifying threads are passed on; threads that are silenced
                // locally are logged as ignored.
                if (kinesisThread == null || kinesisThread.isNotifying()) {
                    extras.putInt("PUSH_TYPE", 4);
                    extras.putString("messageId", campaignObj.optString("messageId"));
                    extras.putString("subtitle", campaignObj.optString("message"));
                    extras.putString("threadId", campaignObj.optString("threadId"));
                    extras.putInt("what_is_the_message_type", campaignObj.optInt("apnType"));
                    // is_live comes from showSound and later decides the id, sound and
                    // auto-dismiss in showPushNotification.
                    extras.putBoolean("is_live", showingSound);
                    extras.putString("title", campaignObj.optString("title"));

                    generateNotification(extras);
                } else {

                    GlideLogger.getInstance().logNotificationEvent(GlideLoggerConsts.kinesis_message_transactions.KINESIS_MESSAGE_TRANSACTIONS_403_CLIENT_DISPLAYED_MESSAGE_NOTIFICATION_ANDROID_ONLY.getCode(),
                            campaignObj.optString("messageId"),
                            null,
                            0.0,
                            id,
                            null,
                            KinesisMessageTransactions409NotificationDisplayType.IGNORED_FROM_SETTINGS);
                }
                break;
            }

            case 6:
                extras.putInt("PUSH_TYPE", 6);
                extras.putString("messageId", campaignObj.optString("messageId"));
                extras.putString("subtitle", campaignObj.optString("message"));
                // apnType 20 leaves out the thread id, so the arbitrary push is shown without a
                // thread or avatar.
                if (campaignObj.optInt("apnType") != 20)
                    extras.putString("threadId", campaignObj.optString("threadId"));
                extras.putString("title", campaignObj.optString("title"));
                extras.putInt("what_is_the_message_type", campaignObj.optInt("apnType"));
                generateNotification(extras);
                break;

            default:
                Utils.log("GlideNotificationService", "sendNotification(json) got an unkown push type!!!", 4);
                break;
        }
    }

    /**
     * Receives alarms and broadcasts created in this class. Dismiss actions cancel a thread's
     * notifications, and every other intent's extras, including reminders, delayed campaigns and
     * queue flushes, go to generateNotification.
     */
    public static class NotificationBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent extras) {
            if (extras == null) {
                Utils.log("GlideNotificationService", "cannot schedule notification for a null intent", 5);
                return;
            }

            String actionName = extras.getAction();

            if (!TextUtils.isEmpty(actionName)) {

                // Prefix matching is needed because the auto-dismiss action has the thread id
                // appended.
                boolean autoDismiss = actionName.startsWith("com.ixbeto.glideapp.ACTION_NOTIFICATION_AUTO_DISMISSED");
                if (autoDismiss || actionName.startsWith("com.ixbeto.glideapp.ACTION_NOTIFICATION_MANUAL_DISMISSED")) {
                    // -1 marks a missing row id. The intent then falls through to
                    // generateNotification, where extras without PUSH_TYPE end in the unknown-type
                    // branch.
                    long threadRowId = extras.getLongExtra("threadRowId", -1);
                    if (threadRowId != -1) {
                        GlideNotificationManager.getInstance(context).cancelNotificationsForThread(threadRowId);

                        if (autoDismiss) {
                            // After an auto-dismiss, the queue is flushed as PUSH_TYPE 2, so
                            // entries whose timeout has passed are rebuilt silently.
                            sendJsonNotification(new JSONObject(), 2, true);
                        }
                        return;
                    } else {
                        Utils.log("GlideNotificationService", "no thread id to dismiss", 5);
                    }
                }
            }

            // Extras carry PUSH_TYPE and its payload, so this handles reminder alarms and delayed
            // campaigns the same way as direct calls.
            generateNotification(extras.getExtras());

        }

    }
}
