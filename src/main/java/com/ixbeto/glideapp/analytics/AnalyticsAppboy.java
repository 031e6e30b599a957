/*
 * Sends user profile data and usage events to the Appboy SDK, and reports invites as purchases to
 * Appboy, Facebook and AppsFlyer. Static setters write profile fields straight to the current
 * Appboy user, and most skip null or empty strings. The instance methods for attributes, events
 * and campaigns check each name against whitelists built in the constructor. When GlideApplication
 * has a current user they send the name at once and then call flushPendingEvents; otherwise they
 * queue it through SharedPrefsManager. The same replay also runs from startSession when
 * openSession returns false, and sessions are opened and closed under the instance lock.
 */
package com.ixbeto.glideapp.analytics;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.appboy.Appboy;
import com.appboy.enums.Gender;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.Constants;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.SharedPrefsManager;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListSet;

public class AnalyticsAppboy {

    /**
     * Created lazily on the first setUserInvite call and then reused; being static, it is shared
     * by every AnalyticsAppboy instance for the life of the process.
     */
    private static AppEventsLogger facebookLogger = null;

    /**
     * Whitelist for setUserAttribute and flushPendingEvents; a concurrent sorted set, so lookups
     * from several threads need no extra locking, and adding a name twice keeps one copy.
     */
    private ConcurrentSkipListSet<String> attributeNames = new ConcurrentSkipListSet<String>();
    /**
     * Whitelist for setUserEvent and flushPendingEvents; a pending key found in neither this set
     * nor attributeNames is replayed as a campaign id instead.
     */
    private ConcurrentSkipListSet<String> eventNames = new ConcurrentSkipListSet<String>();

    /**
     * Attribute keys: setUserAttribute stamps each with the time of the call rather than storing a
     * value.
     */
    public final String firstRegisteredKey="First_Registered";
    public final String lastAppUpdateKey="Last_App_Update";
    public final String lastAppOpenFromBackgroundKey="Last_App_OpenFromBackground";
    public final String lastAppOpenFromPushKey="Last_AppOpen_OpenFromPush";
    public final String lastThreadLeaveGroupKey="Last_Thread_LeaveGroup";


    /**
     * Event names: setUserEvent both increments a user attribute of the same name and logs a
     * custom event, so each must also be added to eventNames in the constructor or it is dropped.
     */
    public final String appUpdateEvent="App_Update";
    public final String appOpenFromBackgroundEvent="App_OpenFromBackground";
    public final String pinAddFromLinkFailedEvent="Pin_AddFromLinkFailed";

    /**
     * One event per age bucket; nothing here maps an age to a bucket, so the caller picks which
     * name to send.
     */
    public final String ageGroup13to16Event="eventDiscover_AgeGroupSearchParam_13_16";
    public final String ageGroup17to21Event="eventDiscover_AgeGroupSearchParam_17_21";
    public final String ageGroup22to30Event="eventDiscover_AgeGroupSearchParam_22_30";
    public final String ageGroup31to40Event="eventDiscover_AgeGroupSearchParam_31_40";
    public final String ageGroup40plusEvent="eventDiscover_AgeGroupSearchParam_40plus";

    public final String shoutoutsSentEvent="Shoutouts_Sent";
    public final String videoSmsSkipBtnEvent="Video_Sms_Skip_Btn";
    public final String videoSmsLetsDoItBtnEvent="Video_Sms_Lets_Do_It_Btn";

    public final String videoInviteIndividualEvent="Video_Invite_Individual";
    public final String videoInviteBulkEvent="Video_Invite_Bulk";
    public final String videoInviteRecordedEvent="Video_Invite_Recorded";
    public final String videoInviteReviewedEvent="Video_Invite_Reviewed";
    public final String videoInviteActuallySentEvent="Video_Invite_Actually_Sent";

    public final String externalThreadOpenedEvent = "externalThreadOpened";

    //share pin, invite friends, chat history, webview, discover feature
    public final String eventConsumedSharePinEvent = "eventConsumedAppboyPush_Share_Pin";
    public final String eventConsumedInviteFriendsEvent = "eventConsumedAppboyPush_Invite_Friends";
    public final String eventConsumedChatHistoryEvent = "eventConsumedAppboyPush_Chat_History";
    public final String eventConsumedWebviewEvent = "eventConsumedAppboyPush_Webview";
    public final String eventConsumedDiscoverFeatureEvent = "eventConsumedAppboyPush_Discover_Feature";
    public final String eventSentNewMessage = "eventSentNewMessage";

    /**
     * Fills both whitelists; a constant declared above is ignored by the setters until it is added
     * here. With the names shown the sets end at 23 events and 5 attributes, which the timing line
     * reports.
     */
    public AnalyticsAppboy() {
        Utils.log("AnalyticsAppboy", "AnalyticsAppboy()", 1);
        long nanoTime = System.nanoTime();

        this.attributeNames.add(lastAppUpdateKey);
        this.attributeNames.add(lastAppOpenFromBackgroundKey);
        this.attributeNames.add(lastAppOpenFromPushKey);
        this.attributeNames.add(lastThreadLeaveGroupKey);
        this.attributeNames.add(firstRegisteredKey);

        this.eventNames.add(appUpdateEvent);
        this.eventNames.add(shoutoutsSentEvent);
        this.eventNames.add(appOpenFromBackgroundEvent);
        this.eventNames.add(pinAddFromLinkFailedEvent);

        this.eventNames.add(ageGroup13to16Event);
        this.eventNames.add(ageGroup17to21Event);
        this.eventNames.add(ageGroup22to30Event);
        this.eventNames.add(ageGroup31to40Event);
        this.eventNames.add(ageGroup40plusEvent);

        this.eventNames.add(videoSmsSkipBtnEvent);
        this.eventNames.add(videoSmsLetsDoItBtnEvent);
        this.eventNames.add(videoInviteIndividualEvent);
        this.eventNames.add(videoInviteBulkEvent);
        this.eventNames.add(videoInviteRecordedEvent);
        this.eventNames.add(videoInviteReviewedEvent);
        this.eventNames.add(videoInviteActuallySentEvent);

        this.eventNames.add(externalThreadOpenedEvent);

        this.eventNames.add(eventConsumedChatHistoryEvent);
        this.eventNames.add(eventConsumedDiscoverFeatureEvent);
        this.eventNames.add(eventConsumedInviteFriendsEvent);
        this.eventNames.add(eventConsumedSharePinEvent);
        this.eventNames.add(eventConsumedWebviewEvent);
        this.eventNames.add(eventSentNewMessage);


        Utils.logTiming(nanoTime, "AnalyticsAppboy.PublicConstructor() mEvents.size()=="+
                this.eventNames.size()+"mAttributes.size()=="+
                this.attributeNames.size());
    }

    /**
     * Written as the custom attribute "0_User_Age" with no range check, and sent at once without
     * waiting for GlideApplication's current user.
     */
    public static void setUserAge(final int age) {
        Utils.log("AnalyticsAppboy", "setUserAge() age==" + age, 1);
        long nanoTime = System.nanoTime();
        Appboy.getInstance(GlideApplication.applicationContext).getCurrentUser().
                setCustomUserAttribute("0_User_Age", age);
        Utils.logTiming(nanoTime, "AnalyticsAppboy.setUserAge()");
    }

    public static void setUserGender(final int gender) {
        Utils.log("AnalyticsAppboy", "setUserGender() gender==" + gender, 1);
        long nanoTime = System.nanoTime();
        // Only codes 0 (male) and 1 (female) are mapped; any other value leaves this null, so the
        // Appboy gender stays as it was and only the timing is logged.
        Gender genderBoy = null;
        switch (gender) {
            case 0:
                genderBoy = Gender.MALE;
                break;
            case 1:
                genderBoy = Gender.FEMALE;
                break;
        }
        if (genderBoy != null)
            Appboy.getInstance(GlideApplication.applicationContext).getCurrentUser().setGender(genderBoy);
        Utils.logTiming(nanoTime, "AnalyticsAppboy.setUserGender()");
    }

    public static void setUserEmail(String email) {
        // A null or empty email skips the SDK call and the timing log alike; the name, pin and
        // phone setters below follow the same guard.
        boolean hasEmail = !TextUtils.isEmpty(email);
        Utils.log("AnalyticsAppboy", "setUserEmail() email==" + (hasEmail ? email : "null/empty"), 1);
        if (hasEmail) {
            long nanoTime = System.nanoTime();
            Appboy.getInstance(GlideApplication.applicationContext).getCurrentUser().setEmail(email);

            Utils.logTiming(nanoTime, "AnalyticsAppboy.setUserEmail()");
        }
    }

    public static void setUserNameLast(String nameLast) {
        boolean hasNameLast = !TextUtils.isEmpty(nameLast);
        Utils.log("AnalyticsAppboy", "setUserNameLast() nameLast==" + (hasNameLast ? nameLast : "null/empty"), 1);
        if (hasNameLast) {
            long nanoTime = System.nanoTime();
            Appboy.getInstance(GlideApplication.applicationContext).getCurrentUser().setLastName(nameLast);
            Utils.logTiming(nanoTime, "AnalyticsAppboy.setUserNameLast()");
        }
    }

    public static void setUserNameFirst(String nameFirst) {
        boolean hasNameFirst = !TextUtils.isEmpty(nameFirst);
        Utils.log("AnalyticsAppboy", "setUserNameFirst() nameFirst==" + (hasNameFirst ? nameFirst : "null/empty"), 1);
        if (hasNameFirst) {
            long nanoTime = System.nanoTime();
            Appboy.getInstance(GlideApplication.applicationContext).getCurrentUser().setFirstName(nameFirst);
            Utils.logTiming(nanoTime, "AnalyticsAppboy.setUserNameFirst()");
        }
    }

    public static void setUserIsRegistered() {
        Utils.log("AnalyticsAppboy", "setUserIsRegistered() ", 1);
        long nanoTime = System.nanoTime();
        Utils.logTiming(nanoTime, "AnalyticsAppboy.setUserIsRegistered()");
    }

    /**
     * A non-empty pin is stored as the string attribute "0_Pin".
     */
    public static void setUserPin(String pin) {
        boolean hasPin = !TextUtils.isEmpty(pin);
        Utils.log("AnalyticsAppboy", "setUserPin() pin==" + (hasPin ? pin : "null/empty"),1);
        if (hasPin) {
            long nanoTime = System.nanoTime();
            Appboy.getInstance(GlideApplication.applicationContext).getCurrentUser().
                    setCustomUserAttribute("0_Pin", pin);
            Utils.logTiming(nanoTime, "AnalyticsAppboy.setUserPin()");
        }
    }

    public static void setUserPhoneNumber(String phoneNumber) {
        boolean hasPhoneNumber = !TextUtils.isEmpty(phoneNumber);
        Utils.log("AnalyticsAppboy", "setUserPhoneNumber() phoneNumber==" + (hasPhoneNumber ? phoneNumber : "null/empty"), 1);
        if (hasPhoneNumber) {
            long nanoTime = System.nanoTime();
            Appboy.getInstance(GlideApplication.applicationContext).getCurrentUser().
                    setCustomUserAttribute("0_Phone_Number", phoneNumber);
            Utils.logTiming(nanoTime, "AnalyticsAppboy.setUserPhoneNumber()");
        }
    }

    /**
     * The int is sent on every call, since an int has no empty case to skip.
     */
    public static void setUserAppVersion(final int appVersion) {
        Utils.log("AnalyticsAppboy", "setUserAppVersion() versionCode==" + appVersion, 1);
        long nanoTime = System.nanoTime();
        Appboy.getInstance(GlideApplication.applicationContext).getCurrentUser().
                setCustomUserAttribute("0_App_Version", appVersion);
        Utils.logTiming(nanoTime, "AnalyticsAppboy.setUserAppVersion()");
    }

    /**
     * Only names in attributeNames are accepted, and any other name is dropped silently. With a
     * current user, the attribute is set to now and queued keys are replayed; without one, the
     * name is queued for a later flushPendingEvents.
     */
    public final void setUserAttribute(String attribute) {
        Utils.log("AnalyticsAppboy", "setUserAttribute() attribute==" + (TextUtils.isEmpty(attribute) ? "null/empty" : attribute), 1);
        long nanoTime = System.nanoTime();

        if (!TextUtils.isEmpty(attribute) && this.attributeNames != null && !this.attributeNames.isEmpty()) {
            if (this.attributeNames.contains(attribute)) {
                if (GlideApplication.getCurrentUser() != null){
                    Appboy.getInstance(GlideApplication.applicationContext).getCurrentUser().
                            setCustomUserAttributeToNow(attribute);
                    // Replays whatever was queued while GlideApplication.getCurrentUser() returned
                    // null, now that a user exists.
                    flushPendingEvents();
                }else {
                    // No user yet: keep it to be sent later by flushPendingEvents()
                    SharedPrefsManager.getInstance().addPendingAnalyticsKey(attribute);
                }
            }
        }

        Utils.logTiming(nanoTime, "AnalyticsAppboy.setUserAttribute()");
    }

    /**
     * Uses the same gate as setUserAttribute, but against eventNames. A known event is recorded
     * twice over, so each call to Shoutouts_Sent raises the attribute Shoutouts_Sent by one and
     * logs one custom event.
     */
    public final void setUserEvent(String event) {
        Utils.log("AnalyticsAppboy", "setUserEvent() event==" + (TextUtils.isEmpty(event) ? "null/empty" : event), 1);
        long nanoTime = System.nanoTime();

        if (!TextUtils.isEmpty(event) && eventNames != null && !eventNames.isEmpty()) {
            if (eventNames.contains(event)) {
                if (GlideApplication.getCurrentUser() != null){
                    Appboy.getInstance(GlideApplication.applicationContext).getCurrentUser().
                            incrementCustomUserAttribute(event);
                    Appboy.getInstance(GlideApplication.applicationContext).
                            logCustomEvent(event);
                    flushPendingEvents();
                }else {
                    SharedPrefsManager.getInstance().addPendingAnalyticsKey(event);
                }
            }
        }

        Utils.logTiming(nanoTime, "AnalyticsAppboy.setUserEvent()");
    }

    /**
     * Campaign ids are not whitelisted: any non-empty id is logged as a push open. When queued, an
     * id that matches an event or attribute name would be replayed as that name by
     * flushPendingEvents.
     */
    public final void setCampaign(String campaignId) {
        Utils.log("AnalyticsAppboy", "setCampaign() campaignId==" + (TextUtils.isEmpty(campaignId) ? "null/empty" : campaignId), 1);
        long nanoTime = System.nanoTime();

        if(!TextUtils.isEmpty(campaignId)){
            if (GlideApplication.getCurrentUser() != null){
                Appboy.getInstance(GlideApplication.applicationContext).
                        logPushNotificationOpened(campaignId);
                flushPendingEvents();
            }else {
                SharedPrefsManager.getInstance().addPendingAnalyticsKey(campaignId);
            }
            // Timing is logged only when an id was given.
            Utils.logTiming(nanoTime, "AnalyticsAppboy.setCampaign()");
        }
    }

    /**
     * Synchronized with stopSession so open and close calls on one instance do not interleave; a
     * null activity does nothing.
     */
    public final synchronized void startSession(Activity activity) {
        if (activity != null){
            Utils.log("AppInfo", Constants.getAppInfo(), 5);
            Utils.log("AnalyticsAppboy", "startSession() from " + activity.getLocalClassName(),
                    1);
            long nanoTime = System.nanoTime();
            // Queued keys are replayed here only when openSession returns false; on true they wait
            // for the next direct send.
            if (!Appboy.getInstance(GlideApplication.applicationContext).openSession(activity)) {
                flushPendingEvents();
            }
            Utils.logTiming(nanoTime, "AnalyticsAppboy.startSession()");
        }
    }

    /**
     * Each map value that is an Integer is read as a repeat count, and its key is sent that many
     * times; entries holding any other type are skipped. A key is checked against eventNames
     * first, then attributeNames, then treated as a campaign id. For example, {"App_Update": 3}
     * gives three increments and three custom events.
     */
    private void flushPendingEvents() {
        Appboy instance = Appboy.getInstance(GlideApplication.applicationContext);
        for (Map.Entry<String, ?> next : SharedPrefsManager.getInstance().getPendingAnalytics().entrySet()) {
            if (next.getValue() instanceof Integer) {
                String key = next.getKey();
                int repeatCount = (int) next.getValue();
                if (eventNames.contains(key)) {
                    for (int i = 0; i < repeatCount; i++) {
                        // A count of zero or below sends nothing for that key.
                        instance.getCurrentUser().incrementCustomUserAttribute(key);
                        instance.logCustomEvent(key);
                    }
                } else if (attributeNames.contains(key)) {
                    for (int i = 0; i < repeatCount; i++)
                        instance.getCurrentUser().setCustomUserAttributeToNow(key);
                } else {
                    // Anything else is a pending campaign id
                    for (int i = 0; i < repeatCount; i++)
                        instance.logPushNotificationOpened(key);
                }
            }
        }
    }

    /**
     * Closes the Appboy session for this activity under the same lock as startSession; null is
     * ignored.
     */
    public final synchronized void stopSession(Activity activity) {
        if(activity != null) {
            Utils.log("AnalyticsAppboy", "stopSession() from " + activity.getLocalClassName(), 1);
            long nanoTime = System.nanoTime();
            Appboy.getInstance(GlideApplication.applicationContext).closeSession(activity);
            Utils.logTiming(nanoTime, "AnalyticsAppboy.stopSession()");
        }
    }

    /**
     * Builds one label from the invite source and onboarding flag. It reports the label as an
     * Appboy purchase with inviteNum as quantity, as a Facebook purchase, and as an AppsFlyer
     * invite event.
     */
    public static void setUserInvite(Boolean isLocalInvite, int inviteNum, boolean showingMainNux) {
        Utils.log("AnalyticsAppboy", "setUserInvite()", 1);
        long nanoTime = System.nanoTime();

        Bundle fbLogger = new Bundle();

        // Capacity is summed from the same suffixes appended below, so the builder is sized
        // exactly and both branches must stay in step. For example, true and showingMainNux give 6
        // + 6 + 15 = 27 characters, "Invite_Local_FromOnboarding".
        int capacity = "Invite".length();
        // The null test must come first, because the next branch unboxes the Boolean and would
        // throw on null.
        if (isLocalInvite == null) {
            Utils.log("AnalyticsAppboy", "setUserInvite() isLocalInvite==null", 1);
            capacity+="_Unkown".length();
        } else if (isLocalInvite) {
            Utils.log("AnalyticsAppboy", "setUserInvite() isLocalInvite==true", 1);
            capacity+="_Local".length();
        } else {
            Utils.log("AnalyticsAppboy", "setUserInvite() isLocalInvite==false", 1);
            capacity+="_Server".length();
        }
        if (showingMainNux) {
            Utils.log("AnalyticsAppboy", "setUserInvite() isFromOnboarding==true", 1);
            capacity+="_FromOnboarding".length();
        }
        final StringBuilder stringBuilder = new StringBuilder(capacity);
        stringBuilder.append("Invite");
        if (isLocalInvite == null) {
            stringBuilder.append("_Unkown");
        } else if (isLocalInvite) {
            stringBuilder.append("_Local");
        } else {
            stringBuilder.append("_Server");
        }
        if (showingMainNux) {
            stringBuilder.append("_FromOnboarding");
        }

        //appboy
        Appboy.getInstance(GlideApplication.applicationContext).logPurchase(stringBuilder.toString(),inviteNum);

        //facebook
        if(facebookLogger==null){
            facebookLogger = AppEventsLogger.newLogger(GlideApplication.applicationContext);
        }
        fbLogger.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, stringBuilder.toString());
        // Content type carries the invite label and content id the current user's id.
        fbLogger.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, GlideApplication.getCurrentUserId());
        fbLogger.putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, inviteNum);
        // inviteNum / 10 is integer division done before BigDecimal sees it, so 25 invites give 2
        // and fewer than 10 give 0.
        facebookLogger.logPurchase(BigDecimal.valueOf(inviteNum/10), Currency.getInstance("USD"), fbLogger);//TODO: what to do about prices?

        //AppsFlyer
        if(inviteNum>1){
            // More than one invite goes out as the invite-all event; counts of 1, 0 or below use
            // the plain invite event.
            GlideApplication.analyticsAppflyer.logEvent(GlideApplication.analyticsAppflyer.inviteAllEvent);
        }else {
            GlideApplication.analyticsAppflyer.logEvent(GlideApplication.analyticsAppflyer.inviteEvent);
        }


        Utils.logTiming(nanoTime, "AnalyticsAppboy.setUserInvite() " + stringBuilder.toString());
    }
}
