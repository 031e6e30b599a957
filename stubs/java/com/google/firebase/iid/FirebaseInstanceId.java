// Stand-in for Firebase Instance ID (push registration; the served artifact needs the whole Firebase runtime): hands out one random token per sender and scope for the life of the process, as there is no push service here.
package com.google.firebase.iid;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> tokens = new HashMap<>();

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || scope == null) {
            throw new IOException("INVALID_PARAMETERS");
        }
        String key = authorizedEntity + "/" + scope;
        String token = tokens.get(key);
        // Made locally without a server request; the real call blocks on one and keeps the token
        // on the device across restarts.
        if (token == null) {
            byte[] bytes = new byte[24];
            random.nextBytes(bytes);
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                sb.append(String.format("%02x", b));
            }
            token = sb.toString();
            tokens.put(key, token);
        }
        return token;
    }
}
