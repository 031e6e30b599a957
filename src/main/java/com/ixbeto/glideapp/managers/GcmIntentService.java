/*
 * Receives Firebase push messages and new registration tokens. Each push's data map is copied into
 * a Bundle and passed through a fixed series of gates: the dev toggle, the number-change flag, the
 * logged-in state, the presence of a "j" JSON payload, the production env, and the user's per-type
 * notification settings. Payloads that pass are dispatched by apnType and "context" to database
 * updates through the Diablo1DatabaseHelper singleton and to notifications through
 * GlideNotificationService or GlideNotificationManager. A new token is stored in app preferences
 * with the registered flag cleared, and server registration is then scheduled through
 * GcmRegistrationService.
 */
package com.ixbeto.glideapp.managers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.ixbeto.glideapp.ChangeNumberActivity;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.NotificationPreferencesActivity;
import com.ixbeto.glideapp.Utils.Constants;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.SharedVariables;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;
import com.ixbeto.glideapp.logger.KinesisMessageTransactions409NotificationDisplayType;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.GlideThread;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.model.MediaRestore;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends FirebaseMessagingService {
    //region Public
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The Firebase data map holds only strings, so each entry is copied as a string extra;
        // handleMessage reads everything from this Bundle from here on.
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        // Session end is logged after handling returns, including when handleMessage stopped early
        // at one of its gates.
        handleMessage(bundle);
        GlideLogger.getInstance().logSessionEnd(false);
    }

    @Override
    public void onNewToken(String token) {
        // Storing the token also clears the registered flag and schedules a registration job, so a
        // rotated token is sent to the server again.
        saveRegistrationId(this, token);
    }

    /**
     * Each gate that fails returns without further work, so only payloads stored under "j" that
     * parse as JSON and carry env "p" reach the apnType dispatch. A JSONException thrown anywhere
     * below, including from the handlers that declare it, is caught at the end and only logged.
     */
    private void handleMessage(Bundle extras) {
        // Both values are fixed here and shared by the two "user disabled" logging paths below, so
        // every suppressed notification is reported with the same code and display type.
        KinesisMessageTransactions409NotificationDisplayType kinesisMessageTransactions409NotificationDisplayType = KinesisMessageTransactions409NotificationDisplayType.IGNORED_FROM_SETTINGS;
        GlideLoggerConsts.kinesis_message_transactions message_transactions = GlideLoggerConsts.kinesis_message_transactions.KINESIS_MESSAGE_TRANSACTIONS_403_CLIENT_DISPLAYED_MESSAGE_NOTIFICATION_ANDROID_ONLY;
        // While the dev switch is off, the whole incoming payload is written to the log and then
        // dropped.
        if (!SharedPrefsManager.getInstance().isDevGcmEnabled()) {
            StringBuilder show = new StringBuilder("getDevIsGcmEnabled() has disabled GCM Receiving...");
            Intent intent = new Intent();
            intent.putExtras(extras);
            show.append(Utils.describeIntent("GcmIntentService", "GCM", intent, false));
            Utils.log("GlideDevUtils", show.toString(), 0);
            return;
        }

        //ignore pushes once the number has been changed
        if (SharedPrefsManager.getInstance().isShouldLogoutAfterNumberChange()) {
            Utils.log("GcmIntentService", "This message should be ignored since the user acossiated with this number has changed it", 2);
            return;
        }

        // When nobody is logged in, the else branch only describes the intent to the log; nothing
        // is stored or shown.
        if (GlideApplication.isLoggedIn()) {
            String message;
            if (extras.containsKey("j")) { //we only care about messages that have this notification
                message = extras.getString("j");
                final String myGlideId = GlideApplication.getMyGlideId();
                JSONObject jsonData;
                try {
                    jsonData = new JSONObject(message);
                    if (!isProductionEnv(jsonData)) {
                        //only continue with the production env messages
                        return;
                    }

                    // optInt yields 0 when apnType is missing or not numeric, so such payloads
                    // skip every specific type check and go on to the context dispatch.
                    final int apnType = jsonData.optInt("apnType");
                    // Type 14 is reported to analytics but does not return, so it still goes
                    // through the rest of the handling.
                    if (apnType == 14) {
                        reportTokenAnalytics(jsonData);
                    }

                    boolean userForbidsThisMessage = false;
                    // Types 5 and 16 follow the media setting and types 3 and 4 follow the audio
                    // setting. Both settings default to true when never set, so these pushes are
                    // shown unless the user has turned them off.
                    if (apnType == 5 || apnType == 16) {
                        final Context context = this;
                        final String sharedPrefsKey = NotificationPreferencesActivity.KEY_MEDIA_NOTIFICATIONS;
                        final boolean defValue = true;
                        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                        final boolean enableMediaNotifications = sp.getBoolean(sharedPrefsKey, defValue);
                        userForbidsThisMessage = !enableMediaNotifications; //the user has chosen to ignore these kinds of messages
                    } else if (apnType == 3 || apnType == 4) {
                        final Context context = this;
                        final String sharedPrefsKey = NotificationPreferencesActivity.KEY_AUDIO_NOTIFICATIONS;
                        final boolean defValue = true;
                        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                        final boolean enableMediaNotifications = sp.getBoolean(sharedPrefsKey, defValue);
                        userForbidsThisMessage = !enableMediaNotifications; //the user has chosen to ignore these kinds of messages
                    }

                    //check if this notification has been deactivated by the user
                    if (userForbidsThisMessage) {
                        //log the message here
                        int code = message_transactions.getCode();
                        GlideLogger.getInstance().logNotificationEvent(code,
                                jsonData.optString("messageId"), null, 0.0, jsonData.optString("threadId"),
                                jsonData.optString("glideId"), kinesisMessageTransactions409NotificationDisplayType);
                        Utils.log("GcmIntentService", "user chose to ignore these message type, returning", 1);
                        return;
                    }

                    // Types 19 and 20 always return from here and never reach the context dispatch
                    // below.
                    if (apnType == 19) {
                        restoreMedia(jsonData);
                        return;
                    } else if (apnType == 20) { //we need to create a message for deleted media...so lets create one and send it or push it to update the thread...
                        String creatorId = jsonData.optString("creatorId");
                        String affectedUserId = jsonData.optString("affectedUserId");
                        String threadId = jsonData.optString("threadId");
                        String messageId = jsonData.optString("messageId");
                        // If the deletion concerns a different user, nothing is stored and no
                        // notification is sent.
                        if (myGlideId.equals(affectedUserId)) {
                            GlideThread glideThread = Diablo1DatabaseHelper.getInstance().getThread(threadId);
                            if (glideThread != null) {
                                //create new message here
                                GlideUser creator = Diablo1DatabaseHelper.getInstance().getUser(creatorId);
                                GlideUser affectedUser = Diablo1DatabaseHelper.getInstance().getUser(affectedUserId);

                                //reset the json message so this pus is handled normally
                                jsonData.put("message", Diablo1DatabaseHelper.getInstance().createMediaDeletedMessage(glideThread, messageId, creator, affectedUser).toJson());

                                //set the hasMessages flag to the glide thread
                                Diablo1DatabaseHelper.getInstance().setThreadHasMessages(threadId, true);
                            }
                            // This notification goes out even when the thread is not in the local
                            // database; in that case the payload lacks the synthesized "message"
                            // field.
                            sendDefaultNotification(jsonData);
                        }
                        return;
                    }

                    // optString gives "" when "context" is absent, so the equals call cannot fail
                    // and such payloads fall through to the pushType checks. "message" is matched
                    // case-sensitively, while "thread" is matched ignoring case.
                    String context = jsonData.optString("context");
                    if (context.equals("message")) {
                        handleMessageContext(myGlideId, jsonData, apnType, this);
                    } else if ("thread".equalsIgnoreCase(context)) {
                        handleInvite(jsonData, apnType);
                    } else { //check for isWatching
                        // An "isWatching" push is shown or logged as suppressed according to the
                        // same media setting used for types 5 and 16, whatever its apnType.
                        String pushType = jsonData.optString("pushType", "");
                        if ("isWatching".equals(pushType)) {
                            final Context c = this;
                            final String settingKey = NotificationPreferencesActivity.KEY_MEDIA_NOTIFICATIONS;
                            final boolean defaultValue = true;
                            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
                            final boolean enableMediaNotifications = sp.getBoolean(settingKey, defaultValue);
                            if (enableMediaNotifications) {
                                sendWatchingNotification(jsonData);
                            } else {
                                //log the message here
                                int code = message_transactions.getCode();
                                GlideLogger.getInstance().logNotificationEvent(code,
                                        jsonData.optString("messageId"), null, 0.0, jsonData.optString("threadId"),
                                        jsonData.optString("glideId"), kinesisMessageTransactions409NotificationDisplayType);
                            }
                        } else if (apnType == 11) {
                            // For type 11, the affected user id is read from the raw push extras
                            // rather than from the JSON payload.
                            if (extras.containsKey("glideId")) {
                                String affectedUserId = extras.getString("glideId");
                                if (myGlideId.equals(affectedUserId)) {
                                    // The limbo flag is set whether or not an activity is in
                                    // front. With a current activity the number-change screen
                                    // opens directly; otherwise a notification is posted instead.
                                    SharedPrefsManager.getInstance().setLimbo(true);
                                    //bring the view forword
                                    if(GlideApplication.getCurrentActivity() != null) {
                                        ChangeNumberActivity.launch(0);
                                    } else {
                                        GlideNotificationService.sendJsonNotification(jsonData, 6, true);
                                    }
                                }
                            }
                        } else { //default to send a notification
                            sendDefaultNotification(jsonData);
                        }
                    }
                } catch (JSONException e) {
                    Utils.log("GcmIntentService", Log.getStackTraceString(e), 5);
                }
            }
        } else {
            Intent intent = new Intent();
            intent.putExtras(extras);
            Utils.describeIntent("GcmIntentService", "onHandledIntent got a non-standard message type", intent, true);
        }
    }

    /**
     * Uses notification type 4, where the default and type-11 paths use 6.
     */
    private void sendWatchingNotification(JSONObject jsonData) {
        GlideNotificationService.sendJsonNotification(jsonData, 4, true);
    }

    /**
     * Does nothing when the message is not in the local database.
     */
    private void restoreMedia(JSONObject jsonData) {
        final String messageId = jsonData.optString("messageId");
        final GlideMessage glideMessage = Diablo1DatabaseHelper.getInstance().getMessage(messageId);

        if (glideMessage != null) {
            //set time expired to the time 6 hours ago
            long expiredTime = SystemInfo.getCurrentTime() - 6 * 3600 * 1000; //6 hours
            glideMessage.setTimeExpired(expiredTime);

            Diablo1DatabaseHelper.getInstance().updateMessage(glideMessage);

            // Restore listeners are notified only after the updated expiry has been written to the
            // database.
            GlideNotificationService.notifyMediaRestore(new MediaRestore(messageId));


            ArrayMap<String, Object> arrayMap = new ArrayMap<>(3);
            arrayMap.put("threadList", glideMessage.getThreadId());
            arrayMap.put("messageId", glideMessage.getMessageId());
            arrayMap.put("type", 1);
            // The event's type argument is 2 for outgoing messages and 1 for incoming ones.
            GlideLogger.getInstance().logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_153010_RESTORE_COMPLETE_NOTIFICATION, glideMessage.isOutgoing() ? 2 : 1, arrayMap);
        }
    }

    /**
     * A message is stored only when an account exists and the sender is someone else, so the
     * user's own messages echoed back are skipped. Type 8 is stored without a notification. A
     * missing "senderId" makes getString throw, and handleMessage's catch logs it.
     */
    private void handleMessageContext(final String myGlideId, final JSONObject jsonData, final int apnType, Context context) throws JSONException {
        if (SharedVariables.getAccount(context) == null) {
            Utils.log("GcmIntentService", "We got a GCM but we don't have an account yet", 1);
            return;
        }
        if (!myGlideId.equals(jsonData.getString("senderId"))) {
            GlideMessage message = Diablo1DatabaseHelper.getInstance().insertMessageFromPush(jsonData, Diablo1DatabaseHelper.PushSource.GCM_SOURCE);
            if (message != null && apnType != 8) {
                GlideNotificationManager.getInstance(this).handleNotification(message);
            }
        }
    }

    /**
     * Type 2 never produces a default notification; all other types are posted as notification
     * type 6.
     */
    private void sendDefaultNotification(JSONObject jsonData) {
        if (jsonData.optInt("apnType") == 2) {
            return;
        }
        GlideNotificationService.sendJsonNotification(jsonData, 6, true);
    }

    /**
     * A thread is created only when "key" equals "invite" ignoring case. As with messages, type 8
     * is stored without a notification.
     */
    private void handleInvite(JSONObject jsonData, int apnType) throws JSONException {
        if (jsonData.has("key") && "invite".equalsIgnoreCase(jsonData.getString("key"))) {
            GlideThread thread = Diablo1DatabaseHelper.getInstance().insertThreadFromPush(jsonData);
            if (thread != null && apnType != 8) {
                GlideNotificationManager.getInstance(this).handleNotification(thread);
            }
        }
    }
    //endregion

    private boolean isProductionEnv(JSONObject jsonData) {
        // Only env "p", in either case, passes. A missing env gives "" and is rejected.
        String environment = jsonData.optString("env");
        Constants.getEnvironment();
        return environment.equalsIgnoreCase("p");
    }

    /**
     * "payload", "token" and the payload's "uuid" are all required. If any is missing, the
     * JSONException is logged and no analytics event is sent.
     */
    private void reportTokenAnalytics(JSONObject jsonData) {
        try {
            JSONObject payload = jsonData.getJSONObject("payload");
            ArrayMap<String, Object> arrayMap = new ArrayMap<>(2);
            arrayMap.put("token", jsonData.getString("token"));
            arrayMap.put("var2", payload.getString("uuid"));
            GlideLogger.getInstance().logClientEventWithData(GlideLoggerConsts.client_events.CLIENT_EVENTS_2014_VALIDATION_PUSH_RECEIVED.getCode(), -1, arrayMap);
        } catch (JSONException e) {
            Utils.log("GcmIntentService", new StringBuilder("reportAnalyticsForToken(): ").append(Log.getStackTraceString(e)).toString(), 3);
        }
    }

    //----------------- static area -----------------

    static public synchronized void saveRegistrationId(final Context context, final String registrationToken) {
        // If the package lookup fails, the version stays 0, and the stored version number is then
        // 0.
        int registeredVersion = 0;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            registeredVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The stored number combines the app's versionCode and the OS level. For example,
        // versionCode 120 on SDK 30 stores 3600, so a change in either value changes the stored
        // number.
        registeredVersion *= Build.VERSION.SDK_INT;

        // The method is static synchronized, so concurrent token saves are serialized on the
        // class.
        SharedPreferences prefs = context.getSharedPreferences("APP_USER_PREFS_NAME",
                Context.MODE_PRIVATE);
        // The registered flag is cleared in the same edit that stores the new token, so the token
        // counts as not yet sent to the server.
        prefs.edit()
                .putBoolean("KEY_IS_GCM_REGISTERED", false)
                .putString("GCM_REGISTRATION_ID", registrationToken)
                .putInt("GCM_REG_VERSION_NUMBER", registeredVersion)
                .apply();
        // Scheduling happens after the preferences edit is applied.
        GcmRegistrationService.scheduleRegistration();
    }
}
