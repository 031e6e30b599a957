/*
 * Holds the process-wide request-signing key in memory, loaded once from TardisStore, and computes
 * HMAC-SHA256 signatures with it. Reply headers can replace the key and an auth failure clears it.
 * Both changes stamp the current time and are written through to TardisStore, so the in-memory and
 * stored copies move together. All key access is synchronized on the single instance, so a
 * signature never mixes an old key with a new one.
 */
package com.ixbeto.security;

import android.text.TextUtils;
import android.util.Base64;

import com.ixbeto.glideapp.Utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request signing. When the server hands out a signing key (reply headers "GSKey", Base64, and
 * "GSNonce"), each request is signed with HMAC-SHA256 over "url \n seconds \n body"; GlideRequest
 * puts the signature and its inputs in the GSParam headers. Without a key nothing is signed. An
 * auth failure drops the key, so the server can hand out a new one.
 */
public class Tardis {
    private static final String TAG = "Tardis";
    private static final String HEADER_KEY = "GSKey";
    private static final String HEADER_NONCE = "GSNonce";

    /**
     * Built lazily by double-checked locking; volatile makes the fully constructed instance
     * visible to threads that skip the lock.
     */
    private static volatile Tardis instance;

    private String secret;
    /**
     * Before any key was ever stored, this is Long.MIN_VALUE + 1 from TardisStore, lower than any
     * time currentTimeMillis gives.
     */
    private long timestamp;

    private Tardis() {
        TardisStore store = TardisStore.getInstance();
        secret = store.getSecret();
        timestamp = store.getTimestamp();
    }

    public static Tardis getInstance() {
        if (instance == null) {
            synchronized (Tardis.class) {
                if (instance == null) {
                    instance = new Tardis();
                }
            }
        }
        return instance;
    }

    public synchronized boolean isEnabled() {
        return !TextUtils.isEmpty(secret);
    }

    /**
     * When the current key was set or dropped; a request signed before that is signed again.
     */
    public synchronized long getTimestamp() {
        return timestamp;
    }

    /**
     * @return the Base64 HMAC of the request, or null without a key
     */
    public synchronized String sign(byte[] body, long seconds, String url) {
        if (!isEnabled()) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key is Base64-decoded on every call; a value that isn't valid Base64 throws and
            // ends in the catch below, so the result is null, as without a key.
            mac.init(new SecretKeySpec(Base64.decode(secret, Base64.NO_WRAP), "HmacSHA256"));
            // Example: url "a", seconds 5 and body {1, 2} give the MAC of the bytes "a\n5\n"
            // followed by 1, 2; a null url is signed as the text "null", and a null body adds
            // nothing.
            mac.update(String.valueOf(url).getBytes(StandardCharsets.UTF_8));
            mac.update((byte) '\n');
            mac.update(String.valueOf(seconds).getBytes(StandardCharsets.UTF_8));
            mac.update((byte) '\n');
            if (body != null) {
                mac.update(body);
            }
            return Base64.encodeToString(mac.doFinal(), Base64.NO_WRAP);
        } catch (Exception e) {
            Utils.log(TAG, "sign() failed: " + e.getMessage(), 4);
            return null;
        }
    }

    /**
     * Takes a new signing key from a reply's headers, when there is one.
     */
    public synchronized void updateFromHeaders(Map<String, String> headers) {
        if (headers == null) {
            return;
        }
        String newSecret = headers.get(HEADER_KEY);
        // An empty header, or the key already held, changes nothing, so repeated headers don't
        // move the timestamp.
        if (!TextUtils.isEmpty(newSecret) && !newSecret.equals(secret)) {
            secret = newSecret;
            timestamp = System.currentTimeMillis();
            TardisStore.getInstance().setKey(newSecret, headers.get(HEADER_NONCE), timestamp);
        }
    }

    /**
     * The server refused a request: the key is dropped.
     */
    public synchronized void onAuthFailure() {
        if (secret != null) {
            Utils.log(TAG, "auth failure, dropping the signing key", 3);
            secret = null;
            timestamp = System.currentTimeMillis();
            TardisStore.getInstance().clearKey(timestamp);
        }
    }
}
