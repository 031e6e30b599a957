package com.ixbeto.glideapp.Utils;

import android.util.Base64;
import android.util.Log;

import com.ixbeto.glideapp.GlideApplication;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the credentials kept in the account store: AES/CBC with a random IV, keyed with
 * the first keyLength bytes (16, 24 or 32) of the SHA-256 of the given key text. The result is the
 * IV followed by the cipher text, in Base64.
 */
public class LoginUtils {
    private static final String TAG = "LoginUtils";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private LoginUtils() {
    }

    private static SecretKeySpec keyFor(String key, int keyLength) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, keyLength), "AES");
    }

    /**
     * @return the Base64 text, or null when the input is null or encryption fails
     */
    public static String encrypt(String plainText, String key, int keyLength) {
        if (plainText == null || key == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, keyFor(key, keyLength), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            Utils.log(TAG, "encrypt() failed: " + Log.getStackTraceString(e), 4);
            return null;
        }
    }

    /**
     * @return the plain text, or null when the input is null or cannot be decrypted with this key
     */
    public static String decrypt(String encryptedText, String key, int keyLength) {
        if (encryptedText == null || key == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(encryptedText, Base64.NO_WRAP);
            if (in.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, keyFor(key, keyLength), new IvParameterSpec(in, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Utils.log(TAG, "decrypt() failed: " + e.getMessage(), 3);
            return null;
        }
    }

    /**
     * The signed-in user's glide id (the first part of the stored credentials).
     */
    public static String getUserId() {
        return SharedVariables.getAuthToken(GlideApplication.appContext);
    }
}
