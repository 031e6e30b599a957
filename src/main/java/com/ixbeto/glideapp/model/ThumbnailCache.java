/*
 * Holds two separate LRU maps of bitmaps in one lazily created instance and picks the map from the
 * type argument on every put and get. Each map is limited in bytes, and once a map's bitmaps go
 * over its limit the least recently used entries are evicted.
 */
package com.ixbeto.glideapp.model;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The watch's in-memory images from the phone, by id: type 0 avatars (a thread's or a user's
 * picture), type 1 message thumbnails and pictures.
 */
public class ThumbnailCache {

    private static ThumbnailCache instance;

    private final LruCache<String, Bitmap> avatars;
    private final LruCache<String, Bitmap> thumbnails;

    public static synchronized ThumbnailCache getInstance() {
        if (instance == null) {
            instance = new ThumbnailCache();
        }
        return instance;
    }

    private ThumbnailCache() {
        // an eighth of the heap, shared by the two kinds
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 16);
        avatars = new BitmapCache(cacheSize);
        thumbnails = new BitmapCache(cacheSize);
    }

    public void putBitmap(String id, Bitmap bitmap, int type) {
        // Null ids or bitmaps are dropped here, because Android's LruCache throws on null keys and
        // values.
        if (id == null || bitmap == null) {
            return;
        }
        cacheFor(type).put(id, bitmap);
    }

    public Bitmap getBitmap(String id, int type) {
        if (id == null) {
            return null;
        }
        return cacheFor(type).get(id);
    }

    private LruCache<String, Bitmap> cacheFor(int type) {
        // Only type 0 selects avatars; every other value, not just 1, goes to thumbnails.
        return type == 0 ? avatars : thumbnails;
    }

    private static class BitmapCache extends LruCache<String, Bitmap> {
        BitmapCache(int maxBytes) {
            super(maxBytes);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Sizing entries by their byte count makes the constructor's limit a number of bytes
            // rather than a number of entries.
            return value.getByteCount();
        }
    }
}
