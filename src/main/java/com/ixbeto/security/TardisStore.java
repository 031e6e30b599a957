/*
 * Persists request-signing state in a private SharedPreferences file: an install id, plus the key,
 * nonce and change time that Tardis reads at start-up and writes back on every change. Writes use
 * apply(), so they reach disk asynchronously while later reads already see them.
 */
package com.ixbeto.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixbeto.glideapp.GlideApplication;

import java.util.UUID;

/**
 * What request signing needs to keep: this install's id and the nonce the server gave out with
 * its signing key (see Tardis).
 */
public class TardisStore {
    private static final String PREFS_NAME = "TARDIS_PREFS";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_NONCE = "nonce";
    private static final String KEY_SECRET = "secret";
    private static final String KEY_TIMESTAMP = "timestamp";

    private static volatile TardisStore instance;

    private final SharedPreferences prefs;

    private TardisStore() {
        // GlideApplication.appContext must be set before the first getInstance call.
        prefs = GlideApplication.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static TardisStore getInstance() {
        if (instance == null) {
            synchronized (TardisStore.class) {
                if (instance == null) {
                    instance = new TardisStore();
                }
            }
        }
        return instance;
    }

    /**
     * A random id made on first use and kept for the life of the install.
     */
    public synchronized String getUuid() {
        // The method is synchronized, so two first calls can't each create and store a different
        // id.
        String uuid = prefs.getString(KEY_UUID, null);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }

    public String getNonce() {
        return prefs.getString(KEY_NONCE, "");
    }

    String getSecret() {
        return prefs.getString(KEY_SECRET, null);
    }

    long getTimestamp() {
        // Returns Long.MIN_VALUE + 1 until a key is first set or cleared.
        return prefs.getLong(KEY_TIMESTAMP, Long.MIN_VALUE + 1);
    }

    void setKey(String secret, String nonce, long timestamp) {
        // A missing nonce is stored as "", matching what getNonce returns when none was saved.
        prefs.edit().putString(KEY_SECRET, secret).putString(KEY_NONCE, nonce == null ? "" : nonce)
                .putLong(KEY_TIMESTAMP, timestamp).apply();
    }

    void clearKey(long timestamp) {
        // Removes the key and the nonce but keeps the install id, and still records when the key
        // was dropped.
        prefs.edit().remove(KEY_SECRET).remove(KEY_NONCE).putLong(KEY_TIMESTAMP, timestamp).apply();
    }
}
