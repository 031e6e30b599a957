package com.ixbeto.glideapp.managers;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import androidx.collection.ArrayMap;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.android.volley.VolleyError;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.AppInfo;
import com.ixbeto.glideapp.Utils.ContactsDatabaseHelper;
import com.ixbeto.glideapp.Utils.ContactsUtils;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideErrorListener;
import com.ixbeto.glideapp.Utils.GlideListener;
import com.ixbeto.glideapp.Utils.GlideVolleyError;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.NetworkUtils;
import com.ixbeto.glideapp.Utils.NetworkUtils.GlideFutureResponse;
import com.ixbeto.glideapp.Utils.SharedVariables;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.analytics.AnalyticsAppflyer;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.GlideThread;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.model.contacts.AddressbookContactPhone;
import com.ixbeto.glideapp.model.contacts.GlideAddressbookContact;
import com.ixbeto.glideapp.model.contacts.InviteObject;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlideSmsService extends IntentService {

    private static long nextScheduledRunMs = 0;
    private static AlarmManager alarmManager = null;;
    /**
     * This is created lazily from the application context and kept for the life of the process.
     */
    private static AlarmManager getAlarmManager() {
        if(alarmManager ==null)
            alarmManager = (AlarmManager)GlideApplication.applicationContext.getSystemService(Context.ALARM_SERVICE);
        return alarmManager;
    }

    private static AtomicInteger attemptCounter = new AtomicInteger(0);

   static final PowerManager.WakeLock wakeLock = ((PowerManager)GlideApplication.applicationContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,GlideSmsService.class.getSimpleName());

   static {
       // With reference counting off, any acquire replaces the current timeout rather than
       // stacking. That is what lets a short acquire cut the long one.
       wakeLock.setReferenceCounted(false);
   }

   private static void acquireShortWakeLock() {
       wakeLock.acquire(500);
   }


    public GlideSmsService(String name) {
        super(name);
        Utils.log("GlideSmsService","GlideSmsService.GlideSmsService()", 2);
        // Only this constructor enables redelivery. onStartCommand sets it again, so instances
        // made by the no-argument constructor get it too.
        setIntentRedelivery(true);//so if service gets kill by system we gets it redelivered
    }

    public GlideSmsService() {
        super("GlideSmsService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setIntentRedelivery(true);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        Utils.log("GlideSmsService","GlideSmsService.onCreate()", 2);
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private int maxAllowedPerPeriod;
    private long checkPeriodMs;

    @Override
    protected void onHandleIntent(Intent intent) {
            // The wake lock is not reference counted, so the 10-minute hold here is replaced by
            // acquireShortWakeLock's 500 ms on exit. Every early return calls acquireShortWakeLock
            // so the lock lapses quickly instead of lasting up to 10 minutes.
            wakeLock.acquire(600000);
        Utils.log("GlideSmsService","GlideSmsService.onHandleIntent()", 2);

        // The developer switch stops both sending and scheduling.
        if(!SharedPrefsManager.getInstance().getDevIsSmsSendingEnabled()){
            Utils.log("GlideDevUtils","getDevIsSmsSendingEnabled() has disabled SMS Sending...", 0);
            acquireShortWakeLock();
            return;
        }
        
        if(SystemInfo.isSmsLoggingEnabled()) {
            GlideLogger.getInstance().logInviteAnalytics(2002, null, ContactsDatabaseHelper.getInstance().getInviteObjectDao().count(), null);//smsQueueSize
        }

        // When local SMS is off, nothing is rescheduled. A later scheduleSmsService call also
        // refuses to run while this is off.
        if(!SystemInfo.getShouldLocalSms()){
            Utils.log("GlideSmsService","onHandleIntent() Shouldn't sms locally! So we aren't", 3);
            if(SystemInfo.isSmsLoggingEnabled()) {
                GlideLogger.getInstance().logInviteAnalytics(2003,"SystemInfo.getShouldLocalSms()==false",ContactsDatabaseHelper.getInstance().getInviteObjectDao().count(),null);//smsQueueSize
            }
            acquireShortWakeLock();
            return;
        }

        // SystemInfo older than 4 hours is refreshed before its limits and flags are used.
        if((System.currentTimeMillis()-SystemInfo.getLastUpdateMs())>4*60*60*1000){
            Utils.log("GlideSmsService","forcing updating system info", 2);
            SystemInfo.update(true);
        }

        // Until database init is flagged, the service retries every 30s. After 100 deferrals the
        // counter passes 100 and the run proceeds anyway. The counter is reset once a run gets
        // past this point, so the next wait starts again from zero.
        if((GlideApplication.globalVars.get("didAllDbFinishInit")==null || GlideApplication.globalVars.get("didAllDbFinishInit")==false) && attemptCounter.incrementAndGet()<101){
              scheduleSmsService(30000, "GlideApplication.didAllDbFinishInit==false");
              acquireShortWakeLock();
              return;
        }
        attemptCounter.set(0);


            maxAllowedPerPeriod = SystemInfo.getSmsMaxAllowed();
             checkPeriodMs = SystemInfo.getSmsCheckPeriodSeconds()*1000L;

            // A negative value from SystemInfo for either limit makes both fall back to per-SDK
            // defaults. Jelly Bean MR1 gets a one-minute period only when the release string
            // contains "4.2.2".
            if(maxAllowedPerPeriod<0 || checkPeriodMs<0) {
                switch (android.os.Build.VERSION.SDK_INT) {
                    case Build.VERSION_CODES.GINGERBREAD:
                    case Build.VERSION_CODES.GINGERBREAD_MR1:
                    case Build.VERSION_CODES.HONEYCOMB:
                    case Build.VERSION_CODES.HONEYCOMB_MR1:
                    case Build.VERSION_CODES.HONEYCOMB_MR2:
                    case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
                    case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
                        maxAllowedPerPeriod = 100;
                        checkPeriodMs = 3600000;
                        break;
                    case Build.VERSION_CODES.JELLY_BEAN:
                        maxAllowedPerPeriod = 30;
                        checkPeriodMs = 1800000;
                        break;
                    case Build.VERSION_CODES.JELLY_BEAN_MR1:
                        maxAllowedPerPeriod = 30;
                        String osVersion = Build.VERSION.RELEASE;
                        if (osVersion.contains("4.2.2"))
                            checkPeriodMs = 60000;
                        else
                            checkPeriodMs = 1800000;
                        break;
                    case Build.VERSION_CODES.JELLY_BEAN_MR2:
                    case Build.VERSION_CODES.KITKAT:
                    case Build.VERSION_CODES.KITKAT_WATCH:
                    case Build.VERSION_CODES.LOLLIPOP:
                    case Build.VERSION_CODES.LOLLIPOP_MR1:
                        maxAllowedPerPeriod = 30;
                        checkPeriodMs = 60000;
                        break;
                    default:
                        maxAllowedPerPeriod = 30;
                        checkPeriodMs = 1800000;
                        break;
                }

                // This applies only to the built-in defaults, not to server values. For example,
                // 30 becomes 28 per period.
                maxAllowedPerPeriod = maxAllowedPerPeriod - 2; //we want to keep a 2 message buffer from the chosen limit :)

                Utils.log("GlideSmsService", "maxAllowed = " + maxAllowedPerPeriod + "; checkPeriod = " + (checkPeriodMs / (60 * 1000)) + " minutes", 2);

                if(SystemInfo.isSmsLoggingEnabled()) {
                    GlideLogger.getInstance().logInviteAnalytics(2004,"SMS Default Limitations",(long)maxAllowedPerPeriod,checkPeriodMs);
                }
            }
            else{
                if(SystemInfo.isSmsLoggingEnabled()) {
                    GlideLogger.getInstance().logInviteAnalytics(2004, "SMS Default Limitations", (long) maxAllowedPerPeriod, checkPeriodMs);
                }
            }


            // The flag is static and starts true, so the in-flight reset runs once per process, on
            // the first run that gets this far.
            if(needsInviteReset) {
                needsInviteReset = false;
                ContactsDatabaseHelper.getInstance().resetInviteObjectsInFlightToBaseEarlierState();
                if(SystemInfo.isSmsLoggingEnabled()) {
                    GlideLogger.getInstance().logInviteAnalytics(2005,null,null,null);
                }

                Utils.log("GlideSmsService", "resetInviteObjectsInFlightToBaseEarlierState done", 1);
            }

            // Reports and prepare requests run before the send decision. Both block on network
            // futures for up to 35s each, within the wake lock.
            sendSmsServerReportsIfNeeded();

            checkIfAnySmsObjectsNeedRemoval();//a variable inside this function will indicate if we need a reschedule here

            if(Utils.isInNoServiceMode()) {
                if(SystemInfo.isSmsLoggingEnabled()) {
                    GlideLogger.getInstance().logInviteAnalytics(2013, "Utils.isInNoServiceMode()==TRUE", null, null);
                }
                // No service mode skips sending entirely and re-checks in 5 minutes.
                scheduleSmsService(300000, "sendSmsToLocal().isInNoServiceMode==true");
            }else{
                long maxLookback = SystemInfo.getCurrentTimeMs() - checkPeriodMs;
                long timeToWaitBeforeSendingLocalSms = 0;
                // This is a sliding-window rate limit. If fewer than maxAllowedPerPeriod invites
                // were sent within the last checkPeriodMs, send now. Otherwise, wait until the
                // oldest send in the window drops out. For example, with a period of 60000 and the
                // oldest send 45000 ms ago, the wait is 15000 ms plus 10000 ms of slack.
                if (ContactsDatabaseHelper.getInstance().countInvitesSentSince(maxLookback) < maxAllowedPerPeriod) {
                    timeToWaitBeforeSendingLocalSms = 0;
                } else {
                    InviteObject invite = ContactsDatabaseHelper.getInstance().getFirstInviteSentSince(maxLookback);
                    if (invite != null && invite.getDateTimeLastAttempt() != null) {
                        timeToWaitBeforeSendingLocalSms = (checkPeriodMs - (SystemInfo.getCurrentTimeMs() - invite.getDateTimeLastAttempt()));
                    } else {
                        // If no dated send is found in the window despite the count, wait a whole
                        // period.
                        timeToWaitBeforeSendingLocalSms = checkPeriodMs;
                    }
                }

                if (SystemInfo.isSmsLoggingEnabled()) {
                    GlideLogger.getInstance().logInviteAnalytics(2014, null, timeToWaitBeforeSendingLocalSms, null);
                }//timeToWaitBeforeSendingLocalSms

                if (timeToWaitBeforeSendingLocalSms > 0) {
                    //we still need to wait. let's see the time and come back a little after that
                    timeToWaitBeforeSendingLocalSms += 10000;//add a little bit of wiggle room to catch rounding errors
                    scheduleSmsService(timeToWaitBeforeSendingLocalSms, "sendSmsToLocal().waitingTimeBeforeSendingLocalSms==" + timeToWaitBeforeSendingLocalSms);
                } else {

                    //send a sms
                    InviteObject inviteObject = ContactsDatabaseHelper.getInstance().getNextInviteToSend(false);
                    if (inviteObject == null) {
                        long retroInvitesLeftToSend = ContactsDatabaseHelper.getInstance().countRetroInvitesLeftToSend();
                        if (retroInvitesLeftToSend > 0) {
                            InviteObject objForTime = ContactsDatabaseHelper.getInstance().getNextInviteToSend(true);

                            if (SystemInfo.isSmsLoggingEnabled()) {
                                GlideLogger.getInstance().logInviteAnalytics(2016, objForTime == null ? null : objForTime.toString(), retroInvitesLeftToSend, null);
                            }
                            if (objForTime != null && objForTime.getDateTimeEarliestAllowedSend() != null) {
                                long timeRemaining = objForTime.getDateTimeEarliestAllowedSend() - SystemInfo.getCurrentTimeMs();
                                // The retry delay is clamped between 30s and 45 minutes. A
                                // scheduled time already in the past still waits 30s.
                                timeRemaining = Math.min(45 * 60 * 1000, timeRemaining);
                                timeRemaining = Math.max(30 * 1000, timeRemaining);
                                scheduleSmsService(timeRemaining, "sendSmsToLocal(). there are theoretical ones remaining");
                            } else {
                                scheduleSmsService(45 * 60 * 1000, "sendSmsToLocal() there are theoretical invites but null");
                            }

                        } else {

                            long retroRemindersLeftToSend = ContactsDatabaseHelper.getInstance().countRetroRemindersLeftToSend();
                            if (retroRemindersLeftToSend > 0) {
                                InviteObject objForTime = ContactsDatabaseHelper.getInstance().getNextRetroReminder();

                                if (SystemInfo.isSmsLoggingEnabled()) {
                                    GlideLogger.getInstance().logInviteAnalytics(2017, objForTime == null ? null : objForTime.toString(), retroRemindersLeftToSend, null);
                                }
                                if (objForTime != null && objForTime.getDateTimeEarliestAllowedSend() != null) {
                                    long timeRemaining = objForTime.getDateTimeEarliestAllowedSend() - SystemInfo.getCurrentTimeMs();
                                    timeRemaining = Math.min(45 * 60 * 1000, timeRemaining);
                                    timeRemaining = Math.max(30 * 1000, timeRemaining);
                                    scheduleSmsService(timeRemaining, "sendSmsToLocal(). there are theoretical reminders ones remaining");
                                } else {
                                    scheduleSmsService(45 * 60 * 1000, "sendSmsToLocal() there are theoretical reminder invites but null");
                                }

                            }

                        }

                        if (SystemInfo.isSmsLoggingEnabled()) {
                            GlideLogger.getInstance().logInviteAnalytics(2013, "no invite object available for sending now", null, null);
                        }
                    } else {


                        if (SystemInfo.isSmsLoggingEnabled()) {
                            GlideLogger.getInstance().logInviteAnalytics(2015, inviteObject.toString(), null, null);
                        }
                        String base = Utils.getCountryIso(GlideApplication.applicationContext);

                        ContactsUtils.getInstance();
                        String verifiedPhone = ContactsUtils.verifyPhoneNumber(inviteObject.getData(), base);

                        if (SystemInfo.isSmsLoggingEnabled()) {
                            GlideLogger.getInstance().logInviteAnalytics(2018, base, TextUtils.isEmpty(verifiedPhone) ? 0L : 1L, null);
                        }

                        // Status -100 marks a number that failed verification. The attempt count
                        // is forced to at least 1, and the next run is requested at once to move
                        // on to the next invite.
                        if (TextUtils.isEmpty(verifiedPhone)) {
                            inviteObject.setStatus(-100);//detected bad phone or bad lookup
                            if (inviteObject.getTimesAttempted() == null || inviteObject.getTimesAttempted() == 0) {
                                inviteObject.setTimesAttempted(1);
                            }
                            ContactsDatabaseHelper.getInstance().getInviteObjectDao().update(inviteObject);
                            scheduleSmsService(0, "sendSmsToLocal().detectedInvalidPhoneNumber");
                            acquireShortWakeLock();
                            return;
                        }


                        //check if we can find a filed msg for this obj ID if so and it's true delete
                        boolean linkedMsgExistsAndHidden = isMessageHidden(inviteObject.getLinkedGlideMessageId());

                        if (SystemInfo.isSmsLoggingEnabled()) {
                            GlideLogger.getInstance().logInviteAnalytics(2019, null, linkedMsgExistsAndHidden ? 1L : 0L, null);
                        }

                        // The invite is deleted outright when its linked message is hidden, so the
                        // SMS is never sent.
                        if (linkedMsgExistsAndHidden) {
                            ContactsDatabaseHelper.getInstance().getInviteObjectDao().delete(inviteObject);

                            scheduleSmsService(0, "sendSmsToLocal(). linked msg was deleted");
                            acquireShortWakeLock();
                            return;
                        }

                        boolean shouldntSendYetBecauseOfTime = inviteObject.isDayTimeOnly();

                        if (SystemInfo.isSmsLoggingEnabled()) {
                            GlideLogger.getInstance().logInviteAnalytics(2020, null, shouldntSendYetBecauseOfTime ? 1L : 0L, getTimeUntilDayTime());
                        }
                        // Only day-time-only invites are held back. A wait of 0, including the
                        // value returned for an unreadable window, sends now.
                        if (shouldntSendYetBecauseOfTime) {
                            long waitingTime = getTimeUntilDayTime();
                            if (waitingTime > 0) {
                                // The extra 30s lands the wake-up after the window opens.
                                scheduleSmsService(waitingTime + 30 * 1000, "sendSmsToLocal().nightTimeSleepyTime");
                            } else {
                                sendSingleSms(inviteObject);
                            }
                        } else {
                            sendSingleSms(inviteObject);
                        }
                    }
                }
            }

            acquireShortWakeLock();
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void scheduleSmsService(long millisecondsFromNow, String reason){
        if(!SharedPrefsManager.getInstance().getDevIsSmsSendingEnabled()){
            Utils.log("GlideDevUtils","getDevIsSmsSendingEnabled() has disabled SMS Sending...", 0);
            return;
        }

        if(!SystemInfo.getShouldLocalSms()){
            Utils.log("GlideSmsService","scheduleSmsService() Shouldn't sms locally! So why let us schedule?!?", 1);
            if(SystemInfo.isSmsLoggingEnabled()) {
                GlideLogger.getInstance().logInviteAnalytics(2001,"getShouldLocalSms==FALSE : " + reason,null,null);
            }
            return;
        }
        // Unregistered users never get an alarm, so the queue waits until registration triggers a
        // new schedule.
        if(!GlideApplication.isRegisteredUser()){
            Utils.log("GlideSmsService","scheduleSmsService() I probably shouldn't run if I'm not a registered user yet", 1);
            if(SystemInfo.isSmsLoggingEnabled()) {
                GlideLogger.getInstance().logInviteAnalytics(2001,"user not registered : " + reason, null, null);
            }
            return;
        }

        long nowMs = System.currentTimeMillis();
        // A new alarm is set only when no run is already pending between now and the requested
        // time. For example, if a run is pending at now+30s, a request for 60s keeps it, while a
        // request for 10s replaces it. Every call uses request code 0 with FLAG_UPDATE_CURRENT, so
        // each new alarm overwrites the single pending one rather than adding a second.
        if(!(nextScheduledRunMs!=0 && nextScheduledRunMs>nowMs
            && nextScheduledRunMs<=(nowMs+millisecondsFromNow))) {

            // This is written before the AlarmManager null check, so a return on that path still
            // leaves this time recorded as scheduled.
            nextScheduledRunMs = nowMs + millisecondsFromNow;
            Intent myIntent = new Intent(GlideApplication.applicationContext, SmsWakefulAlarm.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(GlideApplication.applicationContext, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if(getAlarmManager() == null) {
                Utils.log("GlideSmsService","scheduleSmsService() i don't have a scheduluer... this is weird.. let's get outta here",5);
                if(SystemInfo.isSmsLoggingEnabled()) {
                    GlideLogger.getInstance().logInviteAnalytics(2001,"no scheduler : " + reason,null,null);
                }
                return;
            }


            // setExact is used from KitKat on, because set may be deferred or batched there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getAlarmManager().setExact(AlarmManager.RTC_WAKEUP, nextScheduledRunMs, pendingIntent);
            } else {
                getAlarmManager().set(AlarmManager.RTC_WAKEUP, nextScheduledRunMs, pendingIntent);
            }
            if(SystemInfo.isSmsLoggingEnabled()) {
                GlideLogger.getInstance().logInviteAnalytics(2000,reason,nextScheduledRunMs-nowMs,null);
            }
        }else{
            if(SystemInfo.isSmsLoggingEnabled()) {
                GlideLogger.getInstance().logInviteAnalytics(2001,"alreadyScheduledToRunEarlier : " + reason,null,null);
            }
        }
    }
    /**
     * Sends a single report without waiting. Success or failure is seen only through the shared
     * listeners below.
     */
    public static void smsReportSend(InviteObject invite){

        TelephonyManager manager = (TelephonyManager) GlideApplication.applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
        JSONObject json = new JSONObject();

        try {
            json.put("countryCode",Utils.getCountryIso(GlideApplication.applicationContext));
            if(manager != null){
                String operatorName = manager.getNetworkOperatorName();
                if(!TextUtils.isEmpty(operatorName)){
                    json.put("carrier",operatorName);
                }
            }
            json.put("referrer",SharedPrefsManager.getInstance().getInstallReferrer());
            json.put("lang",Utils.getSystemLanguage());

            //add last known location if we know it :) which should almost always be the case
            Location loc = GlideLocationManager.getInstance().getLocation();
            if(loc!=null){
               try{
                   json.put("lat",loc.getLatitude());
                   json.put("lon",loc.getLongitude());
                   json.put("acc",loc.getAccuracy());
               } catch(JSONException ignored){ }
            }
        } catch (JSONException e) {
            Utils.log("GlideSmsService",Log.getStackTraceString(e),5);
        }

        try {
            // A missing link is recovered from the body's first URL and saved. If none is found,
            // an issue is reported but the report is still sent.
            if(TextUtils.isEmpty(invite.getLink())) {
                String body = invite.getMessageBody();
                Matcher m = Patterns.WEB_URL.matcher(body);
                boolean foundUrl = false;
                while (m.find()) {
                    foundUrl = true;
                    String url = body.substring(m.start(1), m.end());
                    invite.setLink(url);
                    ContactsDatabaseHelper.getInstance().getInviteObjectDao().update(invite);
                    break;
                }

                if(!foundUrl){
                    AppInfo.reportDevInfo(GlideApplication.applicationContext, "smsReportSend() couldnt find a link in body",null,invite.toString());
                }
            }


            json.put("attemptCount", invite.getTimesAttempted());
            json.put("link",invite.getLink());
            json.put("copy",invite.getSmsText());
            json.put("number",invite.getData());
            json.put("sentAtMs", invite.getDateTimeLastAttempt());
            json.put("requestedAtMs", invite.getDateTimeCreatedAt());
            json.put("status", invite.getStatus());
            json.put("type", invite.getType());



            GlideVolleyServer.getInstance().smsReportSendAsync(json,sendSuccessListener,sendErrorListener);
        } catch (JSONException e) {
            Utils.log("GlideSmsService",Log.getStackTraceString(e),5);

        }

    }

    /**
     * This acts only on invite type 2, and only when the matching reminder objects come back from
     * createInviteObjects. Those are given this invite's reminder info and message id, saved, and
     * the presence alarm is set for one minute.
     */
    public static void makeReminderSmsIfNeeded(InviteObject invite){
        try {
            if(invite.getType().equals(2)) {
                JSONObject reminderJson = new JSONObject(invite.getMetaData());
                //Construct the matching arrayMap
                ArrayMap<String,AddressbookContactPhone> contactPhones = new ArrayMap<>(1);
                contactPhones.put(invite.getData(),null);
                //Get now and add the relevant offset before checking to see if we have reminders scheduled after the reminder trigger time
                long nowMs = SystemInfo.getCurrentTimeMs();
                // reminderOffsetMinutes converts to ms. For example, 30 minutes gives now +
                // 1,800,000.
                long reminderAtMs = nowMs+(1000*60*reminderJson.getLong("reminderOffsetMinutes"));
                ArrayList<InviteObject> prevReminders = ContactsDatabaseHelper.getInstance().createInviteObjects(contactPhones,"",47,"INVITE_CATEGORY_REMINDER_SMS_"+reminderJson.getInt("reminderType"),-2,reminderAtMs);
                if(prevReminders!=null && !prevReminders.isEmpty()){
                    for(InviteObject prevInvite : prevReminders){
                        prevInvite.setMetaData(invite.getMetaData());
                        if (!TextUtils.isEmpty(invite.getLinkedGlideMessageId())) {
                            prevInvite.setLinkedGlideMessageId(invite.getLinkedGlideMessageId());
                        }
                        if (SystemInfo.isSmsLoggingEnabled()) {
                            GlideLogger.getInstance().logInviteAnalytics(2026, prevInvite.toString(), null, null);
                        }
                    }
                    ContactsDatabaseHelper.getInstance().getInviteObjectDao().updateInTx(prevReminders);
                    GlidePresenceService.scheduleAlarm(60*1000);
                    return;
                }else{
                    Utils.log("GlideSmsService","makeReminderSmsIfNeeded() failed from: " + invite.toString(), 5);
                }

            }
        } catch (Exception e) {
            //blank out reminder info to avoid inv prev to be never delivered when reminders are out of date, the person will get an invite earlier from a preview msg instead
            invite.setMetaData("");
        }
    }


    /**
     * Returns null when reminders are not allowed and the message is reminder only, or when a
     * reminder-only request has no reminderType. Otherwise it returns an unsaved invite.
     */
    public static InviteObject makeSmsIfNeeded(String originUserId, String phoneNumber, GlideThread thread, GlideMessage message, JSONObject specialInfo){

        JSONObject reminderInfo = specialInfo.optJSONObject("reminderInfo");
        if(reminderInfo==null)
            reminderInfo= new JSONObject();

        String messageId = null;
        if(message!=null && !TextUtils.isEmpty(message.getMessageId())){
            messageId = message.getMessageId();
        }
        // A reminder-only invite is made only when isReminderAllowed agrees. Otherwise a plain
        // invite is made even if reminders are not allowed.
        boolean reminderAllowed = isReminderAllowed(originUserId,phoneNumber,messageId,reminderInfo);

        boolean reminderOnly = reminderInfo.optBoolean("isReminderOnly");
        //Don't make the invite object if reminders aren't allowed and this is a reminder only message
        if(reminderAllowed || (!reminderAllowed && !reminderOnly)) {


            InviteObject inviteObject = new InviteObject();
            if(reminderInfo!=null){
                inviteObject.setMetaData(reminderInfo.toString());
            }

            long nowMs = SystemInfo.getCurrentTimeMs();

            String smsLinkGlobalVar = specialInfo.optString("smsLink", SystemInfo.getDefaultSmsLink());
            String smsBodyGlobalVar = specialInfo.optString("smsBody", SystemInfo.getDefaultSmsBody());

            inviteObject.setData(phoneNumber);

            inviteObject.setServerReportStatus(0);
            inviteObject.setType(47);
            inviteObject.setDateTimeCreatedAt(nowMs);//date
            inviteObject.setDateTimeFirstSendAttempt(0L);
            inviteObject.setDateTimeLastAttempt(0L);
            if (thread != null && thread.getType().equals("oneToOne")) {
                inviteObject.setIsoCountry("INVITE_COUNTRY_CODE_FUNKY_OneToOne");
            } else if (thread != null && thread.getType().equals("group")) {
                inviteObject.setIsoCountry("INVITE_COUNTRY_CODE_FUNKY_Group");
            } else {
                inviteObject.setIsoCountry("INVITE_COUNTRY_CODE_FUNKY");
            }

            if (!TextUtils.isEmpty(messageId)) {
                // This starts the attempt count at 1 for types 1 and 5, and for type 0 messages at
                // least 10 minutes old. Everything else starts at 0.
                switch (message.getMcType()){
                    case 0:
                        if(nowMs - message.getCreatedAtMs()>=10*60*1000)//Phew this was 10 minutes ago
                            inviteObject.setTimesAttempted(1);
                        else
                            inviteObject.setTimesAttempted(0);
                        break;
                    case 1:
                    case 5:
                        inviteObject.setTimesAttempted(1);
                        break;
                    default:
                        inviteObject.setTimesAttempted(0);
                        break;
                }
            } else {
                inviteObject.setTimesAttempted(0);
            }
            inviteObject.setIsMessageBodyCustom(false);

            // The message id is kept only for type 0 messages, which lets a hidden message cancel
            // the invite later.
            if (message!=null && message.getMcType().equals(0)) {
                inviteObject.setLinkedGlideMessageId(messageId);
            }

            if(reminderOnly){
                //Empty out unneeded fields
                long reminderAtMs = reminderInfo.optLong("reminderOffsetMinutes");
                if(reminderAtMs==0){
                    reminderAtMs = nowMs;
                }else{
                    reminderAtMs = nowMs + 1000*60*reminderAtMs;
                }
                inviteObject.setDateTimeEarliestAllowedSend(reminderAtMs);
                // Reminder-only invites start at -2 with an empty body and link, and the prepare
                // step fills them in.
                inviteObject.setStatus(-2);
                inviteObject.setLink("");
                inviteObject.setMessageBody("");
                try {
                    inviteObject.setIsoCountry("INVITE_CATEGORY_REMINDER_SMS_"+reminderInfo.getInt("reminderType"));
                } catch (Exception e) {
                    Utils.log("GlideSmsService","makeSmsIfNeeded() no reminderType in json: " + reminderInfo.toString(), 5);
                    if(SystemInfo.isSmsLoggingEnabled()) {
                        GlideLogger.getInstance().logInviteAnalytics(2999, Log.getStackTraceString(e), null, null);
                    }
                    return null;
                }

                //schedule alarm in 5 minutes before we were expecting it
                GlidePresenceService.scheduleAlarm(reminderAtMs-nowMs-(5*60*1000));
            }else {
                inviteObject.setStatus(0);
                inviteObject.setLink(smsLinkGlobalVar);
                inviteObject.setMessageBody(smsBodyGlobalVar);
                inviteObject.setDateTimeEarliestAllowedSend(nowMs);

            }

            return inviteObject;
        }else{
            return null;
        }
    }

    /**
     * All of the following must hold for true: the rollout key is enabled; the message is not
     * hidden; the phone is found in contacts; the user is eligible; and the phone's region equals
     * this device's country. A missing user id is looked up from the contact phone.
     */
    public static boolean isReminderAllowed(String toUserId, String phoneNumber,String messageId, JSONObject reminderFlags){
        boolean toUserExistsAndRemindersEnabled = false;
        boolean messageIsHidden = false;
        boolean canPhoneBeLinkedToUserId = false;
        boolean userRegisteredInSameCountry = false;

        if(TextUtils.isEmpty(toUserId))
            toUserId = "";
        if(TextUtils.isEmpty(phoneNumber))
            phoneNumber = "";
        if(TextUtils.isEmpty(messageId))
            messageId = "";

        if(reminderFlags==null){
            reminderFlags = new JSONObject();
        }
        String rolloutKey = reminderFlags.optString("reminderRolloutKey");
        boolean reminderRolloutSwitchOn = SystemInfo.isRolloutEnabled(rolloutKey);
        if(reminderRolloutSwitchOn) {
            messageIsHidden = isMessageHidden(messageId);
        }



        //Check to see if the messageIsHidden before doing more work.
        if(reminderRolloutSwitchOn && !messageIsHidden) {
            //Try to determine if we can get a userId
            Boolean userIsEligible = null;
            if (!TextUtils.isEmpty(toUserId)){
                userIsEligible = getReminderUserEligibility(toUserId);
                // Loaded only for the phone fallback. The result is not null checked.
                GlideUser user = Diablo1DatabaseHelper.getInstance().getUser(toUserId);
                if(TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(user.getPhoneNumber())){
                    phoneNumber = user.getPhoneNumber();
                }


            }

            // Null means eligibility is unknown yet. In that case it is checked after the contact
            // lookup, using any user id found there.
            if (userIsEligible == null || userIsEligible) {

                // An exact match is tried first, then findContactPhone.
                AddressbookContactPhone contactPhone = ContactsDatabaseHelper.getInstance().getPhoneByNumber(phoneNumber);

                if(contactPhone==null) {
                    contactPhone = ContactsDatabaseHelper.getInstance().findContactPhone(phoneNumber);
                }


                //If we found the phone try to determine the userId it belongs to
                if(contactPhone!=null){
                    if(TextUtils.isEmpty(toUserId)){
                        if(!TextUtils.isEmpty(contactPhone.getGlideId())){
                            toUserId = contactPhone.getGlideId();
                        } else {
                            GlideAddressbookContact addressbookContact = contactPhone.getContact();
                            if (addressbookContact != null && !TextUtils.isEmpty(addressbookContact.getGlideId())) {
                                toUserId = addressbookContact.getGlideId();
                            }
                        }
                    }
                    canPhoneBeLinkedToUserId = true;
                }

                if(canPhoneBeLinkedToUserId) {

                    if (userIsEligible == null) {
                        userIsEligible = getReminderUserEligibility(toUserId);
                    }

                    if (userIsEligible) {

                        //At this point we know we are eligible just not what kind of reminder to send
                        if (contactPhone!=null) {
                            String phone = contactPhone.getPhoneNumber();

                            String myCountryIso = getCountryIso();
                            String phoneCountryIso = getRegionFromPhoneNumber(phone);
                            // An unparseable phone yields a null region and fails this check.
                            if (!TextUtils.isEmpty(phoneCountryIso) && phoneCountryIso.equals(myCountryIso)) {
                                userRegisteredInSameCountry = true;
                            }
                        }

                        if (reminderRolloutSwitchOn && !messageIsHidden && canPhoneBeLinkedToUserId && userRegisteredInSameCountry && userIsEligible) {
                            toUserExistsAndRemindersEnabled = true;
                        }
                    }

                }
            }
        }
        return toUserExistsAndRemindersEnabled;
    }

    private static String getRegionFromPhoneNumber(String phone){
        String myCountryIso = null;
        try {
            // The empty default region means only numbers in international form, with a leading +,
            // parse. Others throw and give null.
            com.google.i18n.phonenumbers.Phonenumber.PhoneNumber phoneNumberObj = PhoneNumberUtil.getInstance().parse(phone, "");
            myCountryIso = PhoneNumberUtil.getInstance().getRegionCodeForNumber(phoneNumberObj).toUpperCase(Locale.US);

        } catch (Exception e) {
            if(SystemInfo.isSmsLoggingEnabled()) {
                GlideLogger.getInstance().logInviteAnalytics(2999,Log.getStackTraceString(e),null,null);
            }
        }
        return myCountryIso;
    }

    /**
     * Returns false for a registered user; for an inactive user unless the inactive rollout is on;
     * and for a user seen within the threshold. An empty id is eligible.
     */
    private static Boolean getReminderUserEligibility(String userId){

        boolean userIsEligible = true;
        if(!TextUtils.isEmpty(userId)){
            // The user must exist in the database when the id is non-empty. The result is not null
            // checked.
            GlideUser toUser = Diablo1DatabaseHelper.getInstance().getUser(userId);
            if(toUser.getIsRegistered() || (toUser.isInactive() && !SystemInfo.isRolloutEnabled("remindersRolloutInactiveUser"))){ //Check where they are registered and if they are active
                return false;
            }

            if(toUser.getDateLastSeenMs()>=SystemInfo.getCurrentTimeMs()- SystemInfo.getReminderLastSeenThresholdMs()){//A lastSeenMs date
                userIsEligible=false;
            }
        }

        return userIsEligible;
    }


    /**
     * Order: geocoded last location, then SIM country, then network country, then the country of
     * this device's own number. The result is upper case or null.
     */
    public static String getCountryIso() {
        String countryIso = getGpsCountryCode();

        if(TextUtils.isEmpty(countryIso)) {
            TelephonyManager manager = (TelephonyManager) GlideApplication.applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
            if(manager!=null){
                countryIso = manager.getSimCountryIso();
                if(TextUtils.isEmpty(countryIso)){
                    countryIso = manager.getNetworkCountryIso();
                }
            }else{
                countryIso = null;
            }
            if(!TextUtils.isEmpty(countryIso)){
                countryIso = countryIso.toUpperCase(Locale.US);
            }

            //Last and final effort to get country code if all else fails
            if(TextUtils.isEmpty(countryIso)){
                countryIso = getCountryFromOwnNumber();
                if(TextUtils.isEmpty(countryIso)){
                    countryIso = null;
                }
            }

        }

        return countryIso;
    }

    /**
     * A missing location or failed geocoding is caught and returns null, so the callers fall
     * through to other sources.
     */
    private static String getGpsCountryCode() {

        String countryCodeISO = null;
        try {

            Location location = GlideLocationManager.getInstance().getLocation();

            Geocoder geocoder = new Geocoder(GlideApplication.applicationContext, Locale.US);
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                countryCodeISO = addresses.get(0).getCountryCode();
                // The geocoder is built with Locale.US, and the result is upper-cased for
                // comparison with libphonenumber region codes.
                countryCodeISO = countryCodeISO.toUpperCase(Locale.US);

                Utils.log("GlideSmsService", "getGpsCountryCode() Got countryISO from LocationManager: " + countryCodeISO, 0);
            }
        } catch (IOException e) {
            Utils.log("GlideSmsService", "getGpsCountryCode() IOException while trying to get countryCode from LocationManager, oh well we'll try another way", 2);
        } catch (Exception e) {
            Utils.log("GlideSmsService", "getGpsCountryCode() Exception while trying to get countryCode from LocationManager, oh well we'll try another way", 2);
        }

        return countryCodeISO;
    }

    private static String cachedCountryIso = null;
    /**
     * Only a non-empty result is cached. After a failure, the number is parsed again on every
     * call.
     */
    private static String getCountryFromOwnNumber(){

        if(TextUtils.isEmpty(cachedCountryIso)) {
            try {
                com.google.i18n.phonenumbers.Phonenumber.PhoneNumber phoneNumberObj = PhoneNumberUtil.getInstance().parse(SharedVariables.getPhoneNumber(), "");
                cachedCountryIso = PhoneNumberUtil.getInstance().getRegionCodeForNumber(phoneNumberObj).toUpperCase(Locale.US);

            } catch (Exception e) {
                Utils.log("GlideSmsService", Log.getStackTraceString(e), 4);
                if(SystemInfo.isSmsLoggingEnabled()) {
                    GlideLogger.getInstance().logInviteAnalytics(2999,Log.getStackTraceString(e),null,null);
                }
            }
        }
        return cachedCountryIso;
    }

    /**
     * An empty id or an unknown message counts as not hidden.
     */
    private static boolean isMessageHidden(String messageId){
        boolean messageIsHidden = false;
        if(!TextUtils.isEmpty(messageId)){
            GlideMessage message = Diablo1DatabaseHelper.getInstance().getMessage(messageId);
            if(message!=null && message.isHidden()){
                messageIsHidden = true;
            }
        }

        return  messageIsHidden;
    }

    private static long getTimeUntilDayTime(){
        String startTime = SystemInfo.getSmsDayStartTime();
        String endTime = SystemInfo.getSmsDayEndTime();

        String[] start = startTime.split(":",2);
        String[] end = endTime.split(":",2);

        long toWait = 0;

        // Start and end must each be "H:M". Anything else returns 0, which makes the caller send
        // immediately instead of waiting.
        if(start.length!=2 || end.length!=2 || TextUtils.isEmpty(start[0]) || TextUtils.isEmpty(start[1]) || TextUtils.isEmpty(end[0]) || TextUtils.isEmpty(end[1])){
            Utils.log("GlideSmsService","getTimeUntilDayTime() system info gave us crap, so we won't wait at all", 4);
            return 0;
        }

        long startHour;
        long startMinute;
        long endHour;
        long endMinute;

        try {
            startHour = Long.parseLong(start[0]);
            startMinute = Long.parseLong(start[1]);
            endHour = Long.parseLong(end[0]);
            endMinute = Long.parseLong(end[1]);
        } catch (NumberFormatException e) {
            if(SystemInfo.isSmsLoggingEnabled()) {
                GlideLogger.getInstance().logInviteAnalytics(2999,Log.getStackTraceString(e),null,null);
            }
            return 0;
        }

        Calendar calendar = Calendar.getInstance();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);

        // Times are compared as hour and minute only; seconds are ignored. An exact match on the
        // start minute falls into the else branch and waits 60000 ms.
        if(currentHour>=startHour && (currentHour != startHour || currentMinute>startMinute)){
            //If we aren't before any time then we must be after the start time
            if(!(currentHour<=endHour && (currentHour != endHour || currentMinute<endMinute))){
                //We are after the end time so we have to wait till the start time tomorrow
                toWait = ((calendar.getMaximum(Calendar.HOUR_OF_DAY) - currentHour) + startHour)*60*60*1000;
                toWait = toWait + ((calendar.getMaximum(Calendar.MINUTE) - currentMinute) + startMinute)*60*1000;
            }
        }else{
            //We must be not reached the time we can try yet
            toWait = (startHour - currentHour)*60*60*1000;
            toWait = toWait + (startMinute - currentMinute)*60*1000;
            toWait = toWait + 60*1000;//add another minute to be sure we aren't waking up and evicting ourselves before we get to run


        }

        return toWait;

    }


    private void sendSingleSms(InviteObject invite) {

        if(invite==null){
            Utils.log("GlideSmsService","got a null object to send :(" , 3);

            if(SystemInfo.isSmsLoggingEnabled()) {
                GlideLogger.getInstance().logInviteAnalytics(2021,"got null obj",null,null);
            }
            return;
        }

        // An invite without a link has its first URL moved out of the body into the link field.
        // Without this, the link could appear twice in the sent text.
        if(TextUtils.isEmpty(invite.getLink())) {
            String body = invite.getMessageBody();
            Matcher m = Patterns.WEB_URL.matcher(body);
            boolean foundUrl = false;
            while (m.find()) {
                foundUrl = true;
                // The substring starts at group 1 of WEB_URL and ends at the end of the whole
                // match.
                String url = body.substring(m.start(1), m.end());
                invite.setLink(url);

                //Log the event
                if(SystemInfo.isSmsLoggingEnabled()) {
                    GlideLogger.getInstance().logInviteAnalytics(2022,invite.toString(),1L,null);
                }

                // Reset is needed because replaceAll works from the start. This strips every URL
                // from the body, not just the first.
                m.reset();
                invite.setMessageBody(m.replaceAll(""));
                ContactsDatabaseHelper.getInstance().getInviteObjectDao().update(invite);
                break;
            }
            // A body without any URL is sent back to status -2. Its text, link and reminder info
            // are cleared, and it is retried in 15s.
            if(!foundUrl){
                Utils.log("GlideSmsService","sendSingleSms() we've encountered a werid case... let's reset the object and start over again...", 5);

                if(SystemInfo.isSmsLoggingEnabled()) {
                    GlideLogger.getInstance().logInviteAnalytics(2022,invite.toString(),0L,null);
                }

                invite.setStatus(-2);
                invite.setIsMessageBodyCustom(false);
                invite.setMessageBody("");
                invite.setLink("");
                invite.setMetaData("");
                ContactsDatabaseHelper.getInstance().getInviteObjectDao().update(invite);
                scheduleSmsService(15 * 1000, "sendSingleSms().weirdcase");
                AppInfo.reportDevInfo(GlideApplication.applicationContext,"sendSingleSms() we've encountered a werid case... let's reset the object and start over again...",null,invite.toString());

                return;
            }
        }

        String smsMessage = invite.getSmsText();
        // Empty SMS text resets the invite the same way as a missing link.
        if(TextUtils.isEmpty(smsMessage)){
            if(SystemInfo.isSmsLoggingEnabled()) {
                GlideLogger.getInstance().logInviteAnalytics(2023,invite.toString(),null,null);
            }
            Utils.log("GlideSmsService","sendSingleSms() something horrible wrong is going on here... we have no text, this sms will be put back through the system", 5);
            invite.setMessageBody("");
            invite.setIsMessageBodyCustom(false);
            invite.setLink("");
            invite.setMetaData("");
            invite.setStatus(-2);
            ContactsDatabaseHelper.getInstance().getInviteObjectDao().update(invite);
            scheduleSmsService(15 * 1000, "sendSingleSms().empty body reset");
            AppInfo.reportDevInfo(GlideApplication.applicationContext,"sendSingleSms() we've encountered a werid case... let's reset the object and start over again...",null,invite.toString());
            return;
        }

        long dateSentMs = SystemInfo.getCurrentTimeMs();
        // Attempt count, status 1 and the send time are stored before sending. A crash during the
        // send then still leaves a record that an attempt was made.
        invite.setTimesAttempted(invite.getTimesAttempted()+1);
        invite.setStatus(1);
        // The first-sent time is set only once, when unset or not positive. Later attempts change
        // only sentAtMs.
        if(invite.getDateTimeFirstSendAttempt() == null || invite.getDateTimeFirstSendAttempt()<=0){
            invite.setDateTimeFirstSendAttempt(dateSentMs);
        }
        invite.setDateTimeLastAttempt(dateSentMs);

        //save it before we try anything! this way we have a track of it in the database, before we know result
        ContactsDatabaseHelper.getInstance().getInviteObjectDao().update(invite);

        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> parts = smsManager.divideMessage(smsMessage);


        // No delivery intents are added, so this list stays empty.
        ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>();
        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
        Intent sentIn;
        PendingIntent sentPI;
        // All parts share request code 2000 with FLAG_UPDATE_CURRENT, so they resolve to one
        // PendingIntent. Its extra holds the id of the most recently sent invite.
        for(int i = 0; i<parts.size();i++){
            sentIn = new Intent("GLIDE_INVITE_SENT");
            sentIn.putExtra("INVITE_OBJECT_DB_ROW_ID", invite.getId());
            sentPI = PendingIntent.getBroadcast(GlideApplication.applicationContext,2000,sentIn, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            sentIntents.add(sentPI);
        }

        SmsBroadcastReceiver smsReceiver = SmsBroadcastReceiver.getInstance(getApplicationContext());
        // The receiver is registered on every send to catch the GLIDE_INVITE_SENT broadcasts
        // above.
        smsReceiver.register(GlideApplication.applicationContext);


        if(SystemInfo.isSmsLoggingEnabled()) {
            GlideLogger.getInstance().logInviteAnalytics(2024, invite.toString(), invite.getTimesAttempted().longValue(), (long) parts.size());
        }

        try {
            smsManager.sendMultipartTextMessage(invite.getData(), null, parts, sentIntents, deliveryIntents);



            if(SystemInfo.isSmsLoggingEnabled()) {
                GlideLogger.getInstance().logInviteAnalytics(2025,invite.toString(),invite.getId(),(long) invite.getType());
            }


            if(!TextUtils.isEmpty(invite.getIsoCountry()) && invite.getIsoCountry().equals("VIDEO_COUNTRY_CODE")){
                GlideApplication.analyticsAppboy.setUserEvent("Video_Invite_Actually_Sent");
                AnalyticsAppflyer.logEvent("did_INVITE_VIDEO_ACTUALLY_SEND");
            }else{
                AnalyticsAppflyer.logEvent("did_INVITE_ACTUALLY_SEND");
            }

            String linkToLog = invite.getLink();
            String copyToLog = smsMessage;
            long dateOfMessageCreation = invite.getDateTimeCreatedAt();
            JSONObject supportJSON = AppInfo.buildDeviceInfo(null, null);
            try {
                supportJSON.put("body", copyToLog);
                supportJSON.put("link", linkToLog);
                supportJSON.put("dateTimeCreatedMs", dateOfMessageCreation);
            } catch (JSONException e) {
                Utils.log("GlideSmsService", Log.getStackTraceString(e), 4);
            }

            // Reported when "http:" or "https:" occurs more than once, since the first and last
            // index then differ.
            if(copyToLog.indexOf("http:")!=copyToLog.lastIndexOf("http:") || copyToLog.indexOf("https:")!=copyToLog.lastIndexOf("https:")){
                AppInfo.reportDevInfo(GlideApplication.applicationContext, "Multiple links suspected in SMS", null, supportJSON.toString());
            }


            // After a send, the next run is 30s later, so sends are spaced at least that far apart
            // on top of the period limit.
            scheduleSmsService(30 * 1000, "sendSingleSms().justSentMessage");
        } catch (NullPointerException e) {
            Utils.log("GlideSmsService","Got that weird null pointer exception.... weird... https://crash-logger.example/crashes/52ced10086fe2f29776143bb", 5);
            AppInfo.reportDevInfoWithLogs(GlideApplication.applicationContext,"sendMultipartTextMessage NPE",true,null, Log.getStackTraceString(e));
            if(SystemInfo.isSmsLoggingEnabled()) {
                GlideLogger.getInstance().logInviteAnalytics(2999,Log.getStackTraceString(e),null,null);
            }
        }

    }

    private void checkIfAnySmsObjectsNeedRemoval() {
        // At most 200 invites are prepared per run. A full batch of 200 forces a reschedule in 1s
        // to pick up the rest.
        List<InviteObject> invites = ContactsDatabaseHelper.getInstance().getInvitesToPrepare(200);
        if(SystemInfo.isSmsLoggingEnabled()) {
            GlideLogger.getInstance().logInviteAnalytics(2007,null,invites==null?-1:(long)invites.size(),null);
        }
        if(invites!=null && !invites.isEmpty()){
            boolean needToReschedule = false;
            boolean didWeGetTheMax = (200==invites.size());
            HashSet<String> phoneNumbers = new HashSet<String>(invites.size());
            JSONArray jsonArray = new JSONArray();
            JSONObject json = new JSONObject();

            TelephonyManager manager = (TelephonyManager) GlideApplication.applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
            String lang = Utils.getSystemLanguage();

            InviteObject invite;
            try {
                json.put("countryCode", Utils.getCountryIso(GlideApplication.applicationContext));
                json.put("lang", lang);
                // A JSON failure in this header aborts the whole batch before any invite is
                // changed.
                json.put("carrier",manager.getNetworkOperatorName());
            } catch (JSONException e) {
                Utils.log("GlideSmsService", Log.getStackTraceString(e), 5);
                if(SystemInfo.isSmsLoggingEnabled()) {
                    GlideLogger.getInstance().logInviteAnalytics(2999, Log.getStackTraceString(e), null, null);
                }
                return;
            }

            Location location = GlideLocationManager.getInstance().getLocation();
            if (location != null) {
                try {
                    json.put("lat", location.getLatitude());
                    json.put("lon",location.getLongitude());
                    json.put("alt", location.getAltitude());
                    json.put("acc",location.getAccuracy());
                } catch (JSONException e) {

                }
            }

            ListIterator<InviteObject> itrN = invites.listIterator();
            while(itrN.hasNext()){
                invite = itrN.next();

                // Invites with no number are skipped but stay in the list. They are still saved
                // and passed on to the prepare request.
                if(TextUtils.isEmpty(invite.getData())){
                    if(SystemInfo.isSmsLoggingEnabled()) {
                        GlideLogger.getInstance().logInviteAnalytics(2008,invite.toString(),null,null);
                    }
                    continue;
                }

                // Only the first invite for each number goes to the server in a run. Duplicates
                // leave the batch unchanged and force a quick reschedule so they are handled
                // later.
                if(phoneNumbers.add(invite.getData())) {
                    JSONObject numObj = new JSONObject();

                    try {
                        numObj.put("number",invite.getData());
                        numObj.put("type",invite.getType());
                        numObj.put("wasEdited",invite.getIsMessageBodyCustom());

                        // Reminder info of 5 characters or fewer, such as "{}", is treated as no
                        // reminder.
                        if(!TextUtils.isEmpty(invite.getMetaData()) && invite.getMetaData().length()>5){
                            JSONObject reminderJSON = null;
                            try {
                                reminderJSON = new JSONObject(invite.getMetaData());
                            } catch (Exception e) {
                                //Invalid JSON for some reason not sure why but we don't want this to affect getting the reminder sent so we'll build a new JSON instead
                                reminderJSON = new JSONObject();
                            }

                            numObj.put("reminderInfo",reminderJSON);

                            // A reminder that is no longer allowed is deleted from the database
                            // and dropped from the batch before the request is sent.
                            if(!isReminderAllowed(null,invite.getData(),invite.getLinkedGlideMessageId(),reminderJSON)){//reminder no longer allowed, so delete it
                                if(SystemInfo.isSmsLoggingEnabled()) {
                                    GlideLogger.getInstance().logInviteAnalytics(2010,invite.toString(),null,null);
                                }
                                ContactsDatabaseHelper.getInstance().getInviteObjectDao().delete(invite);
                                itrN.remove();
                                continue;
                            }
                        }

                        jsonArray.put(numObj);

                        //add object to list of objects to get updated
                        invite.setStatus(-1);//shouldnt wanna update until we get result from server (which means time passed etc.)

                    } catch (JSONException e) {
                        Utils.log("GlideSmsService", Log.getStackTraceString(e), 5);
                        if(SystemInfo.isSmsLoggingEnabled()) {
                            GlideLogger.getInstance().logInviteAnalytics(2999, Log.getStackTraceString(e), null, null);
                        }
                    }
                }else{
                    //duplicate number, drop it from this batch
                    if(SystemInfo.isSmsLoggingEnabled()) {
                        GlideLogger.getInstance().logInviteAnalytics(2009,invite.toString(),null,null);
                    }
                    itrN.remove();
                    needToReschedule = true;
                }
            }
            try{

                // If nothing was queued, the statuses set above are not saved.
                if(jsonArray.length() == 0){
                    return;
                }

                json.put("numbers",jsonArray);
                //update invite objects
                ContactsDatabaseHelper.getInstance().getInviteObjectDao().updateInTx(invites);

                Utils.log("GlideSmsService", "checkIfAnySmsObjectsNeedRemoval() found this many objects to send prepare to: " + invites.size(), 2);


                if(didWeGetTheMax)
                    needToReschedule = true;

                performSmsPrepareRequest(json,invites);

                if(needToReschedule)
                    scheduleSmsService(1000,"checkIfAnySmsObjectsNeedRemoval().needToReschedule");
                return;
            } catch(JSONException e){
                Utils.log("GlideSmsService", Log.getStackTraceString(e), 5);
                if(SystemInfo.isSmsLoggingEnabled()) {
                    GlideLogger.getInstance().logInviteAnalytics(2999, Log.getStackTraceString(e), null, null);
                }
            }
        }
    }


    /* ********************************************************************
	 * ----------------------Handle Sms Prepare Request---------------------------------
	 * ********************************************************************/

    private static void performSmsPrepareRequest(JSONObject json, final List<InviteObject> invites) {
        if(SystemInfo.isSmsLoggingEnabled()) {
            GlideLogger.getInstance().logInviteAnalytics(4000,null,(long) invites.size(),null);
        }
        // The future is filled by the Volley request. getError gives the VolleyError for the catch
        // blocks and may be null on a timeout.
        GlideFutureResponse<JSONObject> future = GlideFutureResponse.create();
        GlideVolleyServer.getInstance().smsPrepare(json,future);
        try {
            // This blocks up to 35s. A null body is turned into an InterruptedException so it
            // takes the same error path as a failure.
            JSONObject serverResponse = future.get(35000,TimeUnit.MILLISECONDS);
            if(serverResponse == null){
                Utils.log("GlideSmsService", "performSmsPrepareRequest() got a null server response.. WTF?!?!?!",4);
                throw new InterruptedException("performSmsPrepareRequest() got a null server response.. WTF?!?!?!");
            }
            Utils.log("GlideSmsService", "performSmsPrepareRequest() "+serverResponse.toString(), 1);
            JSONArray smsList = serverResponse.optJSONArray("response");
            ArrayMap<String,ServerInvite> invitesFromServer;
            // With no "response" array, the map stays empty, so every invite in the batch is
            // deleted below.
            if(smsList!=null){
                int length = smsList.length();

                if(SystemInfo.isSmsLoggingEnabled()) {
                    GlideLogger.getInstance().logInviteAnalytics(4001,null,(long) length,1L);
                }
                if(length<1){
                    invitesFromServer = new ArrayMap<String,ServerInvite>(0);
                }else{
                    invitesFromServer = new ArrayMap<String,ServerInvite>(length);
                    for(int i = 0; i<length; i++){
                        try {
                            JSONObject smsJson = smsList.getJSONObject(i);
                            String number = smsJson.getString("number");
                            int type = smsJson.getInt("type");
                            String text = smsJson.optString("text", SystemInfo.getDefaultSmsBody());
                            String link = smsJson.optString("link",SystemInfo.getDefaultSmsLink());
                            JSONObject reminderJSON = smsJson.optJSONObject("reminderInfo");
                            // Entries are keyed by number, so a later entry for the same number
                            // replaces an earlier one. Malformed entries are skipped, which
                            // deletes their invites.
                            invitesFromServer.put(number, new ServerInvite(number, type, text, link,reminderJSON));
                        } catch (JSONException e) {
                            Utils.log("GlideSmsService", Log.getStackTraceString(e), 5);
                            if(SystemInfo.isSmsLoggingEnabled()) {
                                GlideLogger.getInstance().logInviteAnalytics(2999,Log.getStackTraceString(e),null,null);
                            }
                            continue;
                        }
                    }
                }
            }else{
                //If there was a nonfatal error on the server side then we assume they don't want us to send up messages
                invitesFromServer = new ArrayMap<String,ServerInvite>(0);
                if(SystemInfo.isSmsLoggingEnabled()) {
                    GlideLogger.getInstance().logInviteAnalytics(4001,null,0L,1L);
                }
            }

            ArrayList<InviteObject> objectsToUpdate = new ArrayList<InviteObject>();
            ArrayList<InviteObject> objectsToDelete = new ArrayList<InviteObject>();
            ServerInvite serverInvite;
            // The string is built once, outside the loop, and shared by every invite.
            String baseReminderJson = new JSONObject().toString();
            for(InviteObject inviteObject : invites){

                serverInvite = invitesFromServer.get(inviteObject.getData());
                // Any invite whose number the server did not return is deleted rather than
                // retried.
                if(serverInvite == null){
                    //delete object we can't send an invite to this number now
                    objectsToDelete.add(inviteObject);
                }else{
                    // Server text overwrites the body unless the user edited it.
                    if(!inviteObject.getIsMessageBodyCustom()){
                        inviteObject.setMessageBody(serverInvite.mText);
                    }
                    // Even an edited body is replaced when it still equals the default body. The
                    // comparison ignores case.
                    if(inviteObject.getMessageBody().equalsIgnoreCase(SystemInfo.getDefaultSmsBody())){

                        inviteObject.setMessageBody(serverInvite.mText);

                    }
                    inviteObject.setLink(serverInvite.mLink);
                    //If there is reminderInfo from the server then we need to add it, if not then add a blank json object to the column.
                    inviteObject.setMetaData(baseReminderJson);
                    if(serverInvite.mReminderInfo != null){
                        inviteObject.setMetaData(serverInvite.mReminderInfo.toString());

                        if(SystemInfo.isSmsLoggingEnabled()) {
                            GlideLogger.getInstance().logInviteAnalytics(2011,inviteObject.toString(),null,null);
                        }
                    }
                    // Status 0 makes the invite eligible for getNextInviteToSend.
                    inviteObject.setStatus(0);
                    objectsToUpdate.add(inviteObject);
                }
            }

            if(SystemInfo.isSmsLoggingEnabled()) {
                GlideLogger.getInstance().logInviteAnalytics(2012,null,(long)objectsToUpdate.size(),(long)objectsToDelete.size());
            }

            if(!objectsToUpdate.isEmpty()){
                ContactsDatabaseHelper.getInstance().getInviteObjectDao().updateInTx(objectsToUpdate);
            }

            if(!objectsToDelete.isEmpty()){
                ContactsDatabaseHelper.getInstance().getInviteObjectDao().deleteInTx(objectsToDelete);
            }
            // A 1s reschedule follows every completed prepare, so sending starts promptly.
            scheduleSmsService(1000,"performSmsPrepareRequest().responseEnded");
        } catch (TimeoutException e) {
            Utils.log("GlideSmsService", "performSmsPrepareRequest() TimeoutException: " + Log.getStackTraceString(e), 5);
            handleSmsPrepareRequestError(future.getError(),invites);
        } catch (InterruptedException e) {
            Utils.log("GlideSmsService", "performSmsPrepareRequest() InterruptedException: " + Log.getStackTraceString(e), 5);
            handleSmsPrepareRequestError(future.getError(),invites);
        } catch (ExecutionException e) {
            Utils.log("GlideSmsService", "performSmsPrepareRequest() ExecutionException: "+Log.getStackTraceString(e), 5);
            handleSmsPrepareRequestError(future.getError(),invites);
        }
    }

    private static void handleSmsPrepareRequestError(VolleyError error, List<InviteObject> invitesToBeSent) {
        //check if this was a response from the server
        Utils.log("GlideSmsService", "handleSmsPrepareRequestError() " + NetworkUtils.describeVolleyError(error), 4);

		// Anything other than a 400, including a timeout with no error, goes to -2 for retry. A
		// 400 marks the whole batch -3 as bad parameters. Either way the next run waits 10
		// minutes.
		if(!GlideVolleyError.isBadRequest(error)){//This is not a 400 error
            if(SystemInfo.isSmsLoggingEnabled()) {
                GlideLogger.getInstance().logInviteAnalytics(4001,"CheckBlocked:"+NetworkUtils.describeVolleyError(error),(long)invitesToBeSent.size(),0L);
            }
            for(InviteObject invite : invitesToBeSent){
                invite.setStatus(-2);//timeout,retry later
            }
        }else{
            //this data seems to be bad. very bad
            if(SystemInfo.isSmsLoggingEnabled()) {
                GlideLogger.getInstance().logInviteAnalytics(4001,"InvalidParams:"+NetworkUtils.describeVolleyError(error),(long)invitesToBeSent.size(),0L);
            }
            for(InviteObject invite : invitesToBeSent){
                invite.setStatus(-3);//bad params
            }
        }
        // All statuses are saved in one transaction.
        ContactsDatabaseHelper.getInstance().getInviteObjectDao().updateInTx(invitesToBeSent);
        scheduleSmsService(600000,"handleSmsPrepareRequestError()");
    }




    /* ********************************************************************
	 * ----------------------Handle Sms Report Send Request---------------------------------
	 * ********************************************************************/

    private static void sendSmsServerReportsIfNeeded() {
        // At most 10 reports per run. A full batch reschedules in 30s for the rest.
        List<InviteObject> sendReports = ContactsDatabaseHelper.getInstance().getInvitesToReport(10);
        if(SystemInfo.isSmsLoggingEnabled()) {
            GlideLogger.getInstance().logInviteAnalytics(2006,null,sendReports==null?-1:(long)sendReports.size(),null);
        }
        if(sendReports!=null && !sendReports.isEmpty()){

            Utils.log("GlideSmsService", "sendSmsServerReportsIfNeeded() found this many objects to send reportSend to: " + sendReports.size(), 2);

            TelephonyManager manager = (TelephonyManager) GlideApplication.applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
            JSONObject json = new JSONObject();
            try {
                json.put("countryCode",Utils.getCountryIso(GlideApplication.applicationContext));
                if(manager!=null){
                    String operatorName = manager.getNetworkOperatorName();
                    if(!TextUtils.isEmpty(operatorName)) {
                        json.put("carrier", operatorName);
                    }
                }
                SharedPrefsManager sharedPrefsManager = SharedPrefsManager.getInstance();
                String referrer = sharedPrefsManager.getInstallReferrer();
                json.put("referrer",referrer);
                json.put("lang",Utils.getSystemLanguage());
                Location location = GlideLocationManager.getInstance().getLocation();
                if (location != null) {
                    try {
                        json.put("lat", location.getLatitude());
                        json.put("lon",location.getLongitude());
                        json.put("acc",location.getAccuracy());
                    } catch (JSONException e) {

                    }
                }
            } catch (JSONException e) {
                Utils.log("GlideSmsService", Log.getStackTraceString(e), 5);
                if(SystemInfo.isSmsLoggingEnabled()) {
                    GlideLogger.getInstance().logInviteAnalytics(2999,Log.getStackTraceString(e),null,null);
                }
            }
            for (InviteObject invite : sendReports){
                // Status 1 is stored before any call, so a killed process leaves these marked as
                // in progress instead of resending.
                invite.setServerReportStatus(1);//Want to update ourselves before we make the calls in case we are killed
            }

            //update invite objects
            ContactsDatabaseHelper.getInstance().getInviteObjectDao().updateInTx(sendReports);

            for (InviteObject invite : sendReports){
                try {
                    //add link to object
                    if(TextUtils.isEmpty(invite.getLink())) {
                        String body = invite.getMessageBody();
                        Matcher m = Patterns.WEB_URL.matcher(body);
                        boolean foundUrl = false;
                        while (m.find()) {
                            foundUrl = true;
                            String url = body.substring(m.start(1), m.end());
                            invite.setLink(url);
                            ContactsDatabaseHelper.getInstance().getInviteObjectDao().update(invite);
                            break;
                        }

                        if(!foundUrl){
                            AppInfo.reportDevInfo(GlideApplication.applicationContext, "sendSmsServerReportsIfNeeded() couldnt find a link in body",null,invite.toString());
                        }
                    }
                    // The same JSON object is reused for every invite. Each put overwrites the
                    // previous invite's fields, while the shared header keys stay.
                    json.put("attemptCount", invite.getTimesAttempted());
                    json.put("link",invite.getLink());

                    json.put("copy",invite.getSmsText());

                    json.put("number",invite.getData());

                    json.put("sentAtMs", invite.getDateTimeLastAttempt());

                    json.put("requestedAtMs", invite.getDateTimeCreatedAt());

                    json.put("status", invite.getStatus());

                    json.put("type",invite.getType());

                    if(SystemInfo.isSmsLoggingEnabled()) {
                        GlideLogger.getInstance().logInviteAnalytics(4002,invite.toString(),(long)invite.getType(),(long)invite.getStatus());
                    }
                    GlideFutureResponse<JSONObject> future = GlideFutureResponse.create();
                    GlideVolleyServer.getInstance().smsReportSend(json,future);
                    try {
                        // Each report blocks up to 35s in turn, so a batch of 10 can take several
                        // minutes.
                        JSONObject serverResponse = future.get(35000, TimeUnit.MILLISECONDS);
                        if (serverResponse == null) {
                            Utils.log("GlideSmsService", "sendSmsServerReportsIfNeeded() got a null server response.. WTF?!?!?!",4);
                            throw new InterruptedException("sendSmsServerReportsIfNeeded() got a null server response.. WTF?!?!?!");
                        }

                        if (GlideVolleyServer.DEBUG_PRINT_ALL_SERVER_RESPONSES) {
                            Utils.log("GlideSmsService", "sendSmsServerReportsIfNeeded" + (serverResponse == null ? "null response" : serverResponse.toString()), 1);
                        }
                        try {

                            // Status 2 means the server accepted the report.
                            invite.setServerReportStatus(2);//report is done
                            ContactsDatabaseHelper.getInstance().getInviteObjectDao().update(invite);

                            if (SystemInfo.isSmsLoggingEnabled()) {
                                GlideLogger.getInstance().logInviteAnalytics(4003, invite.toString(), (long) invite.getType(), invite.getServerReportStatus().longValue());
                            }

                        } catch (Exception e) {
                            Utils.log("GlideSmsService", Log.getStackTraceString(e), 5);
                            if(SystemInfo.isSmsLoggingEnabled()) {
                                GlideLogger.getInstance().logInviteAnalytics(4003,Log.getStackTraceString(e),-4L,-4L);
                            }
                        }

                    } catch (TimeoutException e) {
                        Utils.log("GlideSmsService", "sendSmsServerReportsIfNeeded() TimeoutException: " + Log.getStackTraceString(e), 5);
                        handleSmsReportSendRequestError(future.getError(), invite);
                    } catch (InterruptedException e) {
                        Utils.log("GlideSmsService", "sendSmsServerReportsIfNeeded() InterruptedException: " + Log.getStackTraceString(e), 5);
                        handleSmsReportSendRequestError(future.getError(), invite);
                    } catch (ExecutionException e) {
                        Utils.log("GlideSmsService", "sendSmsServerReportsIfNeeded() ExecutionException: " + Log.getStackTraceString(e), 5);
                        handleSmsReportSendRequestError(future.getError(), invite);
                    }

                } catch (JSONException e) {
                    Utils.log("GlideSmsService", Log.getStackTraceString(e), 5);
                    if(SystemInfo.isSmsLoggingEnabled()) {
                        GlideLogger.getInstance().logInviteAnalytics(2999,Log.getStackTraceString(e),null,null);
                    }
                }
            }
            if(sendReports.size() >= 10)
                scheduleSmsService(30*1000,"sendSmsServerReportsIfNeededSend.sizelimit");

        }
    }
    private static void handleSmsReportSendRequestError(VolleyError error, InviteObject invite) {
        //check if this was a response from the server
        Utils.log("GlideSmsService", "handleSmsReportSendRequestError()", 4);

        try {
            // A non-400 error goes back to 0 for retry. A 400 goes to 3, bad params. Either way
            // the next run waits 15 minutes.
            if(!GlideVolleyError.isBadRequest(error)) {
                invite.setServerReportStatus(0);//timeout,retry later
            }else{
                invite.setServerReportStatus(3);//bad params
            }
            if(SystemInfo.isSmsLoggingEnabled()) {
                GlideLogger.getInstance().logInviteAnalytics(4003,invite.toString(),-6L,-6L);
            }
            ContactsDatabaseHelper.getInstance().getInviteObjectDao().update(invite);
            scheduleSmsService(900000,"sSMS_REPORT_SEND_ERROR_LISTENER");
        } catch (Exception e) {
            Utils.log("GlideSmsService", Log.getStackTraceString(e), 5);

            if(SystemInfo.isSmsLoggingEnabled()) {
                GlideLogger.getInstance().logInviteAnalytics(4003,Log.getStackTraceString(e),-9L,-9L);
            }
        }
    }

    /**
     * These listeners are shared by every call to smsReportSend. They do not know which invite a
     * response belongs to.
     */
    private static final GlideListener sendSuccessListener = new SendSuccessListener();
    private static class SendSuccessListener extends GlideListener {
        public void onResponse(JSONObject response) {
            Utils.log("GlideSmsService","SMS_REPORT_SEND_SUCCESS_LISTENER: " + (response == null ? "no response" : response.toString()), 1);

            if(SystemInfo.isSmsLoggingEnabled()) {
                GlideLogger.getInstance().logInviteAnalytics(4003,null,1L,null);
            }
        }
    };

    private static final GlideErrorListener sendErrorListener = new SendErrorListener();
    private static class SendErrorListener extends GlideErrorListener{
        public void onErrorResponse(VolleyError error) {
            // The async error path receives no invite. It updates a fresh InviteObject, so no
            // queued invite's report status is changed by it.
            handleSmsReportSendRequestError(error,new InviteObject());
        }
    };

    private static boolean needsInviteReset = true;

}
