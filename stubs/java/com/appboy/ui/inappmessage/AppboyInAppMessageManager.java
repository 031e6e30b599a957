// Stand-in for the Appboy SDK's in-app message manager (analytics/marketing messages, not served): remembers the activity registered to show in-app messages; no message ever arrives.
package com.appboy.ui.inappmessage;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class AppboyInAppMessageManager {

    private static AppboyInAppMessageManager instance;

    private WeakReference<Activity> activity = new WeakReference<Activity>(null);

    private AppboyInAppMessageManager() {
    }

    public static synchronized AppboyInAppMessageManager getInstance() {
        if (instance == null) {
            instance = new AppboyInAppMessageManager();
        }
        return instance;
    }

    /**
     * Only the activity is remembered, and no message is ever shown on it, unlike the SDK's
     * manager, which displays incoming in-app messages there.
     */
    public void registerInAppMessageManager(Activity activity) {
        this.activity = new WeakReference<Activity>(activity);
    }
}
