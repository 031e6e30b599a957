package com.ixbeto.glideapp.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Bitmaps kept as compressed files in a size-bounded folder of the app's cache directory
 * (least recently used files go first). Keys are hashed into file names.
 */
public class DiskLruImageCache {
    private static final String TAG = "DiskLruImageCache";
    private static final int APP_VERSION = 1;
    private static final int VALUE_COUNT = 1;
    private static final int IO_BUFFER_SIZE = 8 * 1024;

    private DiskLruCache diskCache;
    private final Bitmap.CompressFormat compressFormat;
    private final int compressQuality;

    public DiskLruImageCache(Context context, String uniqueName, int diskCacheSize, Bitmap.CompressFormat compressFormat, int quality) {
        this.compressFormat = compressFormat;
        this.compressQuality = quality;
        try {
            File dir = new File(context.getCacheDir(), uniqueName);
            diskCache = DiskLruCache.open(dir, APP_VERSION, VALUE_COUNT, diskCacheSize);
        } catch (IOException e) {
            Utils.log(TAG, "could not open the disk cache " + uniqueName + ": " + Log.getStackTraceString(e), 4);
        }
    }

    private static String fileKey(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(key.hashCode() & 0x7fffffff);
        }
    }

    public synchronized void put(String key, Bitmap bitmap) {
        if (diskCache == null || key == null || bitmap == null) {
            return;
        }
        DiskLruCache.Editor editor = null;
        try {
            editor = diskCache.edit(fileKey(key));
            if (editor == null) {
                return;
            }
            OutputStream out = new BufferedOutputStream(editor.newOutputStream(0), IO_BUFFER_SIZE);
            boolean written;
            try {
                written = bitmap.compress(compressFormat, compressQuality, out);
            } finally {
                out.close();
            }
            if (written) {
                diskCache.flush();
                editor.commit();
            } else {
                editor.abort();
            }
        } catch (IOException e) {
            Utils.log(TAG, "put() failed: " + e.getMessage(), 3);
            try {
                if (editor != null) {
                    editor.abort();
                }
            } catch (IOException ignored) {
            }
        }
    }

    public synchronized Bitmap getBitmap(String key) {
        if (diskCache == null || key == null) {
            return null;
        }
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = diskCache.get(fileKey(key));
            if (snapshot == null) {
                return null;
            }
            InputStream in = new BufferedInputStream(snapshot.getInputStream(0), IO_BUFFER_SIZE);
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Utils.log(TAG, "getBitmap() failed: " + e.getMessage(), 3);
            return null;
        } finally {
            if (snapshot != null) {
                snapshot.close();
            }
        }
    }

    public synchronized void remove(String key) {
        if (diskCache == null || key == null) {
            return;
        }
        try {
            diskCache.remove(fileKey(key));
        } catch (IOException e) {
            Utils.log(TAG, "remove() failed: " + e.getMessage(), 3);
        }
    }
}
