/*
 * Handles the sent-status broadcast for SMS invites. A single instance registers a receiver for
 * "GLIDE_INVITE_SENT", and each broadcast's result code becomes an invite status and a retry
 * delay. The invite is loaded by the row id in the extras and updated through GlideSmsService and
 * the invite DAO. scheduleInviteService then unregisters the receiver and schedules
 * GlideSmsService after the delay. Because each fully handled broadcast unregisters it, register
 * must be called again before the next expected broadcast; getInstance registers only when it
 * creates the instance.
 */
package com.ixbeto.glideapp.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.AppInfo;
import com.ixbeto.glideapp.Utils.ContactsDatabaseHelper;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.model.contacts.InviteObject;

public class SmsBroadcastReceiver {
    private static SmsBroadcastReceiver instance = null;
    public final IntentFilter intentFilter = new IntentFilter("GLIDE_INVITE_SENT");
    /**
     * Every received intent is logged first. Null intents, other actions and missing extras are
     * each logged with code 3001 and rejected, and only the missing-extras case still schedules
     * the service.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String stringAction = Utils.describeIntent("SmsBroadcastReceiver", "onReceive", intent, false);
            if (SystemInfo.isLoggerEnabled()) {
                GlideLogger.getInstance().logInviteAnalytics(3000, stringAction, null, null);
            }
            // Returns without unregistering or scheduling, as the bad-action branch also does, so
            // the receiver stays registered.
            if (intent == null) {
                Utils.log("SmsBroadcastReceiver", "received a null intent ... WTF!!", 4);
                if (SystemInfo.isLoggerEnabled()) {
                    GlideLogger.getInstance().logInviteAnalytics(3001, "null intent", null, null);
                }
                AppInfo.reportDevInfoWithLogs(GlideApplication.applicationContext, "received a null intent ... WTF!!", false, null, null);
                return;
            }
            String action = intent.getAction();
            if (action == null || !"GLIDE_INVITE_SENT".equals(action)) {
                if (SystemInfo.isLoggerEnabled()) {
                    GlideLogger.getInstance().logInviteAnalytics(3001, "bad action:" + (action == null ? "null" : action), null, null);
                }
                Utils.log("SmsBroadcastReceiver", "received intent for a different action for some reason [action: " + (action == null ? "null" : action) + "]", 4);
                AppInfo.reportDevInfoWithLogs(GlideApplication.applicationContext, "got an sms intent for a different action", false, null, stringAction);
                return;
            }
            Bundle extras = intent.getExtras();
            if (extras == null) {
                Utils.log("SmsBroadcastReceiver", "no extras in SMSBroacastReceiver", 5);
                if (SystemInfo.isLoggerEnabled()) {
                    GlideLogger.getInstance().logInviteAnalytics(3001, "null extras", null, null);
                }
                AppInfo.reportDevInfo(GlideApplication.applicationContext, "SmsBroadcastReceiver no extras in intent", null, stringAction);
                // With no extras there is no invite to update, so the receiver is unregistered and
                // the service is scheduled with no delay.
                scheduleInviteService(context, 0L, this);
                return;
            }
            // Bundle.getLong returns 0 when the key is missing; if no invite is loaded, invite is
            // null and only the report below runs.
            long inviteObjectRowId = extras.getLong("INVITE_OBJECT_DB_ROW_ID");
            InviteObject invite = (InviteObject) ContactsDatabaseHelper.getInstance().getInviteObjectDao().load(inviteObjectRowId);
            // The default ten-minute retry is kept for generic failure, no service and unknown
            // codes.
            long retryDelay = 600000;
            // -1 is Activity.RESULT_OK, and 1 to 4 are the SmsManager error codes named in the log
            // messages below.
            int resultCode = getResultCode();
            if (SystemInfo.isLoggerEnabled()) {
                GlideLogger.getInstance().logInviteAnalytics(3002, invite == null ? "null" : invite.toString(), Long.valueOf(inviteObjectRowId), Long.valueOf(resultCode));
            }
            switch (resultCode) {
                // On success the status becomes 2 and the retry delay 0, so the service is
                // scheduled to run again at once.
                case -1:
                    retryDelay = 0;
                    if (invite != null) {
                        invite.setStatus(2);
                        break;
                    }
                    break;
                case 1:
                    Utils.log("SmsBroadcastReceiver", "a message failed with a RESULT_ERROR_GENERIC_FAILURE failure", 4);
                    if (invite != null) {
                        // Failure statuses are negative values counting up by one from
                        // Integer.MIN_VALUE + 1 for error codes 1 to 4; unknown codes get
                        // Integer.MIN_VALUE itself.
                        invite.setStatus(-2147483647);
                        break;
                    }
                    break;
                case 2:
                    // Radio off waits an hour (3600000 ms) before the next attempt.
                    retryDelay = 3600000;
                    Utils.log("SmsBroadcastReceiver", "a message failed with a RESULT_ERROR_RADIO_OFF failure", 4);
                    if (invite != null) {
                        invite.setStatus(-2147483646);
                        break;
                    }
                    break;
                case 3:
                    Utils.log("SmsBroadcastReceiver", "a message failed with a RESULT_ERROR_NULL_PDU failure", 4);
                    if (invite != null) {
                        invite.setStatus(-2147483645);
                    }
                    // Null PDU retries after two minutes (120000 ms).
                    retryDelay = 120000;
                    break;
                case 4:
                    Utils.log("SmsBroadcastReceiver", "a message failed with a RESULT_ERROR_NO_SERVICE failure", 4);
                    if (invite != null) {
                        invite.setStatus(-2147483644);
                        break;
                    }
                    break;
                default:
                    Utils.log("SmsBroadcastReceiver", "a message failed with an unknown failure", 4);
                    if (invite != null) {
                        invite.setStatus(Integer.MIN_VALUE);
                        // Unknown codes also send a report that includes the invite and the intent
                        // description.
                        AppInfo.reportDevInfoWithLogs(GlideApplication.applicationContext, "SmsBroadcastReceiver: SMS Failed to send but reason is unknown", true, null, invite.toString() + stringAction);
                        break;
                    }
                    break;
            }
            if (invite == null) {
                Utils.log("SmsBroadcastReceiver", "WTF?! no invite object for Intent", 5);
                AppInfo.reportDevInfo(GlideApplication.applicationContext, "SmsBroadcastReceiver NO INVITE_OBJECT FOR INTENT", null, stringAction);
            } else {
                // The status was set above on this same object, so these calls and the DAO update
                // that follows all see the new value.
                GlideSmsService.smsReportSend(invite);
                GlideSmsService.makeReminderSmsIfNeeded(invite);
                ContactsDatabaseHelper.getInstance().getInviteObjectDao().update(invite);
            }
            // Example: result code 2 gives a one-hour delay, so the receiver is unregistered and
            // the service scheduled an hour ahead; success schedules it with no delay.
            scheduleInviteService(context, retryDelay, this);
        }
    };

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered with
     * that context. The exception is caught and logged, so the service is still scheduled.
     */
    protected static void scheduleInviteService(Context context, long delta, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Utils.log("SmsBroadcastReceiver", "scheduleInviteService() context.unregisterReceiver(this)" + Log.getStackTraceString(e), 4);
        }
        GlideSmsService.scheduleSmsService(delta, "smsBroadcastReceiver");
    }

    private SmsBroadcastReceiver(Context context) {
        register(context);
    }

    /**
     * Registers the receiver for the invite broadcasts with this context.
     */
    public final void register(Context context) {
        if (Build.VERSION.SDK_INT >= 33) {
            // RECEIVER_NOT_EXPORTED exists from API 33; with it, broadcasts from other apps do not
            // reach this receiver.
            context.registerReceiver(this.receiver, this.intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Below API 33 the two-argument form is used, with no export flag.
            context.registerReceiver(this.receiver, this.intentFilter);
        }
    }

    public static SmsBroadcastReceiver getInstance(Context context) {
        // The context is used only on the first call; later calls return the existing instance and
        // do not register again.
        if (instance == null) {
            instance = new SmsBroadcastReceiver(context);
        }
        return instance;
    }

    /**
     * Returns the same receiver object that register and scheduleInviteService use.
     */
    public final BroadcastReceiver getReceiver() {
        return this.receiver;
    }
}
