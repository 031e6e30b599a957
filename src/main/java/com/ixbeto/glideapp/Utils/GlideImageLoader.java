package com.ixbeto.glideapp.Utils;

import android.graphics.Bitmap;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * Custom ImageLoader that also looks up and stores bitmaps in the ImageCacheManager
 */
public class GlideImageLoader extends ImageLoader {
    ImageCacheManager cacheManager = ImageCacheManager.getInstance();
    public GlideImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
    }

    @Override
    @Deprecated
    public final ImageContainer get(String requestUrl, ImageListener imageListener) {
        // 0, 0 places no size bound on the request.
        return get(requestUrl, imageListener, 0, 0);
    }

    /**
     * Override to use custom cache
     */
    @Override
    public final ImageContainer get(String requestUrl, ImageListener imageListener, int maxWidth, int maxHeight) {
        // Listener callbacks below run synchronously, so this must be on the main thread.
        throwIfNotOnMainThread();
        ImageContainer imageContainer;
        // An empty URL returns null and never calls the listener.
        if (TextUtils.isEmpty(requestUrl)) {
            imageContainer = null;
        } else {
            try {
                final String cacheKey = getCacheKey(requestUrl, maxWidth, maxHeight);
                // The manager is consulted only when the loader's own ImageCache lacks this key.
                boolean useInMemoryCache = !isCached(requestUrl, maxWidth, maxHeight);
                if (useInMemoryCache) { //memory cache
                    Bitmap cachedBitmap = cacheManager.getBitmap(cacheKey);
                    if (cachedBitmap != null) {
                        imageContainer = new ImageContainer(cachedBitmap, requestUrl, null, null);
                        // Reported as immediate and returned without starting any request.
                        imageListener.onResponse(imageContainer, true);
                        return imageContainer;
                    }
                }
                //try disk cache / download Image
                imageContainer = super.get(requestUrl, imageListener, maxWidth, maxHeight);
            } catch (java.lang.OutOfMemoryError oom) {
                Utils.log("GlideImageLoader", "failed to get Image container, out of memory occurred!", Log.INFO);
                imageListener.onErrorResponse(new VolleyError("OutOfMemoryError occurred on GlideImageLoader.get()"));
                imageContainer = null;
            }
        }
        return imageContainer;
    }

    /**
     * Determines whether or not the image is stored in the ImageCacheManager
     * @return true if the Image is stored there
     */
    public final boolean isInCacheManager(String url, int maxWidth, int maxHeight) {
        // An empty URL always counts as not cached.
        boolean isCached = false;
        if (!TextUtils.isEmpty(url)) {
            final String cacheKey = getCacheKey(url, maxWidth, maxHeight);
            Bitmap cachedBitmap = cacheManager.getBitmap(cacheKey);
            isCached = (cachedBitmap != null);
        }
        return isCached;
    }

    /**
     * Update cache
     */
    @Override
    protected final void onGetImageSuccess(final String key, final Bitmap bitmap) {
        // Stored in the manager before super delivers to listeners, so isInCacheManager already
        // reports it inside their callbacks.
        cacheManager.putBitmap(key, bitmap);
        super.onGetImageSuccess(key, bitmap);
    }

    /**
     * The key Volley's ImageLoader gives its ImageCache for a request of this size (default scale
     * type).
     */
    static String getCacheKey(String url, int maxWidth, int maxHeight) {
        return "#W" + maxWidth + "#H" + maxHeight + "#S" + ImageView.ScaleType.CENTER_INSIDE.ordinal() + url;
    }

    /**
     * The key of a resized image kept in ImageCacheManager; its type tag (0 avatar, 1 thumbnail,
     * 2 discover) picks the cache.
     */
    public static String getCacheKey(String url, int maxWidth, int maxHeight, int cacheType) {
        String tag = cacheType >= 0 && cacheType < ImageCacheManager.cacheTypeTags.length ? ImageCacheManager.cacheTypeTags[cacheType] : "";
        return "#W" + maxWidth + "#H" + maxHeight + tag + url;
    }

    private static void throwIfNotOnMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("ImageLoader must be invoked from the main thread.");
        }
    }
}
