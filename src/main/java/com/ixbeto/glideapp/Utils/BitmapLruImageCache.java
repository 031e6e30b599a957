/*
 * Bitmap cache for Volley's ImageLoader: get and put go straight to the LRU, which evicts the
 * least recently used entries once the summed byte sizes exceed maxSize.
 */
package com.ixbeto.glideapp.Utils;

import android.graphics.Bitmap;
import androidx.collection.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * Custom Cache class that is backed by an LRU cache to save bitmaps.
 */
public class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageCache {
    private static final String TAG = "BitmapLruImageCache";

    public BitmapLruImageCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(final String key, final Bitmap bitmap) {
        // Size is row bytes times height, so 100 rows of 400 bytes count as 40000.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    @Override
    public final Bitmap getBitmap(final String urlKey) {
        return get(urlKey);
    }

    @Override
    public final void putBitmap(final String urlKey, final Bitmap bitmap) {
        put(urlKey, bitmap);
    }

}
