// Stand-in for the Appboy Android SDK (analytics, not served): sessions and events are counted and kept in memory, nothing is uploaded.
package com.appboy;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Appboy {

    private static Appboy instance;

    private final AppboyUser currentUser = new AppboyUser();
    private final Map<String, Integer> eventCounts = new HashMap<>();
    private final List<String> logged = new ArrayList<>();
    private int openSessions = 0;

    private Appboy() {
    }

    public static synchronized Appboy getInstance(Context context) {
        if (instance == null) {
            instance = new Appboy();
        }
        return instance;
    }

    public AppboyUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Returns true when this call started a new session.
     */
    public synchronized boolean openSession(Activity activity) {
        logged.add("session opened");
        return openSessions++ == 0;
    }

    /**
     * Returns true when this call ended the session.
     */
    public synchronized boolean closeSession(Activity activity) {
        if (openSessions == 0) {
            return false;
        }
        return --openSessions == 0;
    }

    /**
     * Custom events, purchases and push opens are only counted in memory and never uploaded,
     * unlike the SDK, which sends them to its servers; logged() has no counterpart in the SDK.
     */
    public synchronized boolean logCustomEvent(String eventName) {
        count("event:" + eventName);
        return true;
    }

    public synchronized boolean logPurchase(String productId, int quantity) {
        count("purchase:" + productId);
        return true;
    }

    public synchronized boolean logPushNotificationOpened(String campaignId) {
        count("push_opened:" + campaignId);
        return true;
    }

    private void count(String key) {
        Integer current = eventCounts.get(key);
        eventCounts.put(key, current == null ? 1 : current + 1);
        logged.add(key);
    }

    /** What the app logged so far ("session opened", "event:NAME", "purchase:ID", "push_opened:CAMPAIGN"), oldest first. */
    public synchronized List<String> logged() {
        return new ArrayList<>(logged);
    }
}
