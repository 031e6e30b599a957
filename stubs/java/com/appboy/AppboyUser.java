// Stand-in for the Appboy Android SDK (analytics, not served): the current user's attributes, kept in memory.
package com.appboy;

import com.appboy.enums.Gender;

import java.util.HashMap;
import java.util.Map;

public class AppboyUser {

    private final Map<String, Object> attributes = new HashMap<>();

    AppboyUser() {
    }

    /**
     * Attributes only stay in this map and are never sent, unlike the SDK's user, whose attributes
     * are uploaded to its servers.
     */
    public synchronized boolean setCustomUserAttribute(String key, int value) {
        attributes.put(key, value);
        return true;
    }

    public synchronized boolean setCustomUserAttribute(String key, String value) {
        attributes.put(key, value);
        return true;
    }

    public synchronized boolean setCustomUserAttributeToNow(String key) {
        attributes.put(key, System.currentTimeMillis() / 1000L);
        return true;
    }

    public synchronized boolean incrementCustomUserAttribute(String key) {
        Object current = attributes.get(key);
        attributes.put(key, (current instanceof Integer ? (Integer) current : 0) + 1);
        return true;
    }

    public synchronized boolean setGender(Gender gender) {
        attributes.put("gender", gender);
        return true;
    }

    public synchronized boolean setEmail(String email) {
        attributes.put("email", email);
        return true;
    }

    public synchronized boolean setFirstName(String firstName) {
        attributes.put("first_name", firstName);
        return true;
    }

    public synchronized boolean setLastName(String lastName) {
        attributes.put("last_name", lastName);
        return true;
    }
}
