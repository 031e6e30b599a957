package com.ixbeto.glideapp.Utils;

import android.graphics.Bitmap;
import androidx.collection.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * A simple LruCache<String, Bitmap> exposed with ImageCache interface
 */
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageCache {
    /**
     * @param maxSize for caches that do not override {@link #sizeOf}, this is
     *                the maximum number of entries in the cache. For all other caches,
     *                this is the maximum sum of the sizes of the entries in this cache.
     */
    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public final Bitmap getBitmap(final String url) {
        return get(url);
    }

    @Override
    public final void putBitmap(final String url, final Bitmap bitmap) {
        put(url, bitmap);
    }

    @Override
    protected int sizeOf(final String key, final Bitmap bitmap) {
        // Counted in bytes, so maxSize is a byte budget. For example, a 100x100 ARGB_8888 bitmap
        // counts 400 * 100 = 40000.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

}
