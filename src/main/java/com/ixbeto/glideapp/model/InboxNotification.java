/*
 * Builds one Android notification that gathers the queued chat notifications into an inbox-style
 * list. It also picks the title, text and large icon by whether the shared thread is one-to-one,
 * group or absent, may add a quick-reply action, and may play a chat sound itself through a
 * Ringtone. buildInboxNotification reads the common thread id, summary text and encapsulated count
 * from the QueuedNotificationManager singleton and looks up threads and users in
 * Diablo1DatabaseHelper. It uses buildSenderNames for the content text. The static ringtone field
 * is shared by all calls and is replaced each time a sound is played.
 */
package com.ixbeto.glideapp.model;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ixbeto.glideapp.NotificationPreferencesActivity;
import com.ixbeto.glideapp.QuickReplyActivity;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.ImageCacheManager;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.AvatarManager;
import com.ixbeto.glideapp.managers.PushConsumedBroadcastReceiver;
import com.ixbeto.glideapp.managers.SoundManager;

import app.log.StringHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

@SuppressWarnings("deprecation")
public class InboxNotification {
    /**
     * The finished notification, which the caller posts.
     */
    public Notification notification;
    /**
     * Request code of the content PendingIntent. Together with FLAG_UPDATE_CURRENT, each build
     * reuses one pending broadcast and updates its extras instead of adding a new one.
     */
    public static final int REQUEST_CODE = 1999;
    /**
     * Holds the last ringtone started. Each build that plays a sound overwrites it.
     */
    private static Ringtone ringtone;

    public InboxNotification(Notification notification) {
        this.notification = notification;
    }

    /**
     * Needs a non-empty array, because the first element's type, sender and timestamp are read. An
     * empty array throws an index error once the loops below are done.
     */
    @SuppressWarnings("deprecation")
    @TargetApi(21)
    public static InboxNotification buildInboxNotification(Context context, QueuedNotificationManager.QueuedNotification[] notifications, boolean silenced) {

        String commonThreadId = QueuedNotificationManager.getInstance().getCommonThreadId();
        // This may be null, for example when the thread id is empty or matches no stored thread.
        // Each use below checks for null.
        GlideThread thread = Diablo1DatabaseHelper.getInstance().getThread(commonThreadId);

        Bitmap largeIcon;
        // These two arrays run parallel: index k holds the text and the message id of the same
        // queued item.
        String[] notificationTexts = new String[notifications.length];
        String[] messageIds = new String[notifications.length];

        // fill the arrays in reverse queue order
        for (int i = notifications.length; i > 0; i--) {
            // Example with three items: i=3 fills index 0 from notifications[2], i=2 fills index 1
            // from notifications[1], and i=1 fills index 2 from notifications[0].
            notificationTexts[notifications.length - i] = notifications[i - 1].notificationText;
            messageIds[notifications.length - i] = notifications[i - 1].messageId;
        }

        // Tapping the notification sends a broadcast to PushConsumedBroadcastReceiver with push
        // type 1 and the common thread id.
        Intent inboxIntent = new Intent(context, PushConsumedBroadcastReceiver.class);
        inboxIntent.putExtra("PUSH_TYPE", 1);
        inboxIntent.putExtra("PUSH_DATA_THREAD_ID_2", commonThreadId);

        PendingIntent inboxPendingIntent = PendingIntent.getBroadcast(context, InboxNotification.REQUEST_CODE, inboxIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        // Adds one inbox line per text, in the reversed order built above.
        for (final String notificationText : notificationTexts) {
            inboxStyle.addLine(notificationText);
        }

        CharSequence summaryText = QueuedNotificationManager.getInstance().getSummaryText();
        // A summary line is set only when the manager supplies a non-empty one.
        if (!TextUtils.isEmpty(summaryText)) {
            inboxStyle.setSummaryText(summaryText);
        }

        String contentTitle;
        String contentText;

        int encapsulatedNotifications = QueuedNotificationManager.getInstance().getEncapsulatedCount();

        // There are three cases. A stored one-to-one thread uses its title, plus the text from
        // buildSenderNames. Otherwise, a zero encapsulated count gives the generic title and all
        // texts joined. Any other count gives a plural "x messages" title with the sender names.
        if (!TextUtils.isEmpty(commonThreadId) && thread != null && thread.isOneToOne()) {
            contentTitle = thread.getDisplayTitle();
            contentText = buildSenderNames(context, notifications, commonThreadId);
        } else if (encapsulatedNotifications == 0) {
            contentTitle = context.getString(R.string.chat_notification_title);
            contentText = TextUtils.join(", ", notificationTexts);
        } else {
            contentText = buildSenderNames(context, notifications, commonThreadId);
            // The count is passed twice: once to pick the plural form, once as the format
            // argument. For 3 both are 3.
            contentTitle = context.getResources().getQuantityString(R.plurals.misc_x_messages, encapsulatedNotifications, encapsulatedNotifications);
        }

        // True only when the first item is PENDING_CHAT and silenced is false. When true, the
        // block further down plays the chat-request sound.
        boolean suppressSound = notifications[0].type == QueuedNotificationManager.NotificationType.PENDING_CHAT && !silenced;

        NotificationCompat.Action action;
        // With no thread id there is neither an avatar nor a reply target, so the default bitmap
        // resource is used and no action is added.
        if (TextUtils.isEmpty(commonThreadId)) {
            largeIcon = BitmapFactory.decodeResource(context.getResources(), 2131623940);
            action = null;
        } else {
            // Reaching this branch needs a non-empty thread id; a thread id with no stored thread
            // is handled like a group thread here.
            if (thread != null && thread.isOneToOne()) {
                contentTitle = thread.getDisplayTitle();
                // The avatar comes from the first queued item's sender. It is resized to a square
                // of the shared avatar size. An unknown sender leaves the icon null until the
                // fallback below.
                GlideUser user1 = Diablo1DatabaseHelper.getInstance().getUser(notifications[0].senderId);
                if (user1 != null) {
                    int avatarSize = AvatarManager.getInstance().getAvatarSize();
                    largeIcon = ImageCacheManager.getInstance().getResizedBitmap(user1.getPicUrlForDisplay(), avatarSize, avatarSize, 0);
                } else {
                    largeIcon = null;
                }
            } else {
                largeIcon = null;
            }

            if (SystemInfo.supportsQuickReply()) {
                ArrayList<String> messageIdList = new ArrayList<>(messageIds.length);
                // Empty message ids are dropped, so ["a", "", "b"] becomes ["a", "b"] in the reply
                // intent.
                for (int i = 0; i < messageIds.length; i++) {
                    final String messageId = messageIds[i];
                    if (!TextUtils.isEmpty(messageId)) {
                        messageIdList.add(messageId);
                    }
                }
                // FLAG_CANCEL_CURRENT cancels any earlier quick-reply intent under request code
                // 1337 before this one replaces it.
                PendingIntent quickReplyPendingIntent = PendingIntent.getActivity(context, 1337, QuickReplyActivity.createIntent(context, commonThreadId, messageIdList.toArray(new String[messageIdList.size()])), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // The icon variant is chosen by API level, with a separate drawable below
                // Lollipop.
                int icon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_quick_reply_black_24dp : R.drawable.ic_quick_reply_black_24dp_android4;

                action = new NotificationCompat.Action.Builder(icon, context.getString(R.string.notification_quick_reply_action_text), quickReplyPendingIntent).build();
            } else {
                action = null;
            }
        }

        // Any path that left the icon null ends with the same default resource as the no-thread
        // branch.
        if (largeIcon == null) {
            largeIcon = BitmapFactory.decodeResource(context.getResources(), 2131623940);
        }

        // The "when" time shown comes from the first queued item.
        long timeStamp = notifications[0].timestamp;

        int smallIcon = 2131231410;

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "com.ixbeto.glideapp.ChannelSilent");

        notificationBuilder.setContentTitle(contentTitle);
        notificationBuilder.setContentText(contentText);
        notificationBuilder.setContentIntent(inboxPendingIntent);
        // Priority 0 and defaults 0 leave out the system's default sound, vibration and lights.
        // Any sound comes only from the ringtone code below.
        notificationBuilder.setPriority(0);
        notificationBuilder.setLargeIcon(largeIcon);
        notificationBuilder.setSmallIcon(smallIcon);
        // When this notification is updated, it does not alert again.
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setDefaults(0);
        notificationBuilder.setWhen(timeStamp);
        notificationBuilder.setStyle(inboxStyle);

        // Auto-cancel is tied to the quick-reply action: a notification without the action is not
        // dismissed on tap.
        if (action != null) {
            notificationBuilder.addAction(action);
            notificationBuilder.setAutoCancel(true);
        }

        if (suppressSound) {
            // Reads the chosen chat-request ringtone. With no preference saved the value is null
            // and no sound is played.
            String chatSoundUri = PreferenceManager.getDefaultSharedPreferences(context).getString(NotificationPreferencesActivity.chatRequestRingtoneKey, null);
            if (context.getString(R.string.default_ringtone).equals(chatSoundUri)) {
                chatSoundUri = StringHelper.startBuilder("android.resource://")
                        .append(context.getPackageName() + "/").append(R.raw.inbox).toString();
            }
            if (chatSoundUri != null) {
                Uri parse = Uri.parse(chatSoundUri);
                // A URI whose string form is empty is skipped without playing anything.
                if (!TextUtils.isEmpty(parse.toString())) {
                    try {
                        ringtone = RingtoneManager.getRingtone(context, parse);
                        // From API 21 on, the sound is routed with AudioAttributes as
                        // instant-communication notification audio. Older versions set the
                        // notification stream type instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
                            attrBuilder.setLegacyStreamType(AudioManager.STREAM_NOTIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
                            ringtone.setAudioAttributes(attrBuilder.build());
                            ringtone.play();
                        } else {
                            ringtone.setStreamType(AudioManager.STREAM_NOTIFICATION);
                            ringtone.play();
                        }
                    } catch (Exception exception) {
                        // Any exception while getting, configuring or playing the ringtone is
                        // logged twice at level 5. Then SoundManager plays its own sound instead.
                        String stackTraceString = Log.getStackTraceString(exception);
                        Utils.log("InboxNotification", stackTraceString, 5);
                        Utils.log("InboxNotification", "falling back to playing standard message received sound because we encountered an error", 5);
                        SoundManager.getInstance().playSound(2, 1.0f, 5);
                    }
                }
            }
        }

        // The sound has already started before the notification is built and returned.
        Notification notification = notificationBuilder.build();

        return new InboxNotification(notification);
    }

    /**
     * Builds the content text. For a stored one-to-one thread, one item gives its text without the
     * sender prefix and several give a plural count. Otherwise it gives the distinct senders,
     * comma-separated, in first-seen order; group senders get the thread title in parentheses.
     */
    private static String buildSenderNames(Context context, QueuedNotificationManager.QueuedNotification[] notifications, String threadId) {
        Set<String> uniqueSenders = new LinkedHashSet<>(notifications.length);
        String buildSenderNames;

        boolean hasThreadId = !TextUtils.isEmpty(threadId);
        boolean isGroupThread;

        if (hasThreadId) {
            // Looks the thread up again by id, separately from the caller's lookup.
            GlideThread thread = Diablo1DatabaseHelper.getInstance().getThread(threadId);
            // A thread id that matches no stored thread counts as a group thread.
            isGroupThread = thread == null || !thread.isOneToOne();
        } else {
            isGroupThread = true;
        }

        if (hasThreadId && !isGroupThread) {
            if (notifications.length == 1) {
                // drop the "sender:" prefix of the notification text
                String[] senderTitle = notifications[0].notificationText.split(":", 2);
                // A text with no colon is used whole.
                if (senderTitle.length == 1) {
                    buildSenderNames = senderTitle[0];
                } else {
                    // Text after the first colon is kept, minus its leading space. Example:
                    // "Ann: hi: there" gives "hi: there".
                    buildSenderNames = senderTitle[1].substring(1);
                }
            } else {
                // Counts only non-OTHER items. Example: three items, one of type OTHER, give 2 and
                // the "2 messages" plural.
                int senderCount = 0;
                for (QueuedNotificationManager.QueuedNotification notification : notifications) {
                    if (notification.type != QueuedNotificationManager.NotificationType.OTHER) {
                        senderCount++;
                    }
                }
                buildSenderNames = context.getResources().getQuantityString(R.plurals.misc_x_messages, senderCount, senderCount);
            }
        } else {

            // The LinkedHashSet keeps insertion order and drops exact duplicates.
            uniqueSenders = new LinkedHashSet<>(notifications.length);
            for (QueuedNotificationManager.QueuedNotification notification1 : notifications) {
                // OTHER items are skipped, and so are senders whose user or thread is not stored.
                // The result can therefore be an empty string.
                if (notification1.type != QueuedNotificationManager.NotificationType.OTHER) {
                    String senderId = notification1.senderId;
                    GlideThread senderThread = Diablo1DatabaseHelper.getInstance().getThread(notification1.threadId);
                    GlideUser sender = Diablo1DatabaseHelper.getInstance().getUser(senderId);
                    if (sender != null && senderThread != null) {
                        String senderFirstName = sender.getFullName(context);
                        if (!senderThread.isOneToOne()) {
                            // Group senders become "Name (Thread title)", for example "Ann
                            // (Team)". The same person in two groups gives two distinct entries.
                            uniqueSenders.add(StringHelper.concatTwo(senderFirstName,  " (").append(senderThread.getDisplayTitle()).append(")").toString());
                        } else {
                            uniqueSenders.add(senderFirstName);
                        }
                    }
                }

            }
            String[] data = new String[uniqueSenders.size()];
            uniqueSenders.toArray(data);
            // Joins with ", ". An empty set gives "".
            buildSenderNames = TextUtils.join(", ", data);
        }
        return buildSenderNames;
    }
}
