/*
 * Sends install tracking and named events to AppsFlyer when its library class is present at run
 * time, and otherwise only logs. The constructor sets the key and reports the launch. logEvent is
 * static and needs no instance, although the event-name constants are instance fields.
 */
package com.ixbeto.glideapp.analytics;

import com.appsflyer.AppsFlyerLib;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.Utils;

public class AnalyticsAppflyer {

    private static final String TAG = AnalyticsAppflyer.class.getSimpleName();

    public final String registeredEvent="did_REGISTERED";
    public final String messageEvent="did_MESSAGE";
    public final String inviteEvent="did_INVITE";
    public final String inviteActuallySentEvent="did_INVITE_ACTUALLY_SEND";
    public final String inviteVideoEvent="did_INVITE_VIDEO";
    public final String inviteVideoActuallySentEvent="did_INVITE_VIDEO_ACTUALLY_SEND";
    public final String pinAddEvent="did_PIN_ADD";
    public final String pinShareEvent="did_PIN_SHARE";
    public final String videoShareEvent="did_VIDEO_SHARE";
    public final String  discoverSearchEvent="did_DISCOVER_SEARCH";
    public final String joinToDiscoverEvent="did_JOIN_TO_DISCOVER";
    public final String launchAppEvent="did_LAUNCHAPP";
    public final String inviteAllEvent="did_INVITE_ALL";
    public final String inviteVideoAllEvent="did_INVITE_VIDEO_ALL";
    public final String externalMsgSentEvent="externalMsgSent";

    public AnalyticsAppflyer() {
        // The runtime class check lets the app run without the AppsFlyer library; logEvent repeats
        // the same check before every send.
        if(Utils.isClassAvailable("com.appsflyer.AppsFlyerLib")) {
            AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_DEV_KEY");
            AppsFlyerLib.sendTracking(GlideApplication.applicationContext);
        } else {
            Utils.log(TAG, "Can't find AppsFlyer. If ran via Eclipse, this isn't an issue!", 3);
        }
    }

    public static void logEvent(String eventName){
        if(Utils.isClassAvailable("com.appsflyer.AppsFlyerLib")) {
            // Each event is sent with an empty value string.
            AppsFlyerLib.sendTrackingWithEvent(GlideApplication.applicationContext, eventName, "");
        }
    }

}
