package com.ixbeto.glideapp.Utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.ixbeto.glideapp.GlideApplication;

/**
 * The cache is divided into two levels: a memory cache and a disk cache.
 * The memory caches keep Bitmap objects for avatars, thumbnails and discover pictures
 * so that they can be obtained immediately, whereas the disk caches keep avatars and
 * thumbnails as JPEG files so they don't have to be downloaded again once their
 * Bitmaps were evicted from memory.
 *
 * Implements Volley's ImageCache interface. ImageLoader uses the single methods
 * getBitmap() and putBitmap(), so the cache type is chosen by a tag contained in the key.
 *
 * It is also used to load Bitmaps from a Uri.
 */
public class ImageCacheManager implements ImageLoader.ImageCache {
    private final static String TAG = "ImageCacheManager";

    public final static String[] cacheTypeTags = {
            "#AVATAR",      //avatar cache
            "#THUMBNAIL",   //thumbnail cache
            "#DISCOVER"     //discover cache
    };
    private final static Object instanceLock = new Object();

    private static volatile ImageCacheManager instance;

    //Avatars, 30 per cent of the memory budget
    private LruCache<String, Bitmap> avatarMemoryCache;

    //Thumbnails, 40 per cent of the memory budget
    private LruCache<String, Bitmap> thumbnailMemoryCache;

    //Discover Bitmaps, same size as the avatar cache
    private LruCache<String, Bitmap> discoverMemoryCache;

    private DiskLruImageCache thumbnailDiskCache;      // JPEG 10 Mb of device's cache storage
    private DiskLruImageCache avatarDiskCache;         // JPEG 10 Mb of device's cache storage
    private static final Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;


    /**
     * The first tag found wins, so a key holding both "#AVATAR" and "#THUMBNAIL" is treated as an
     * avatar. -1 means untagged, and callers must then neither read nor store.
     */
    private int getCacheType(String url){
        if (url.contains(cacheTypeTags[0]))
            return 0;
        if (url.contains(cacheTypeTags[1]))
            return 1;
        if (url.contains(cacheTypeTags[2]))
            return 2;
        return -1;
    }

    /**
     * On a memory miss this falls back to disk and promotes the hit into memory. Discover images
     * have no disk cache, so type 2 checks memory only. An unknown type gives null.
     */
    private Bitmap getCachedBitmap(String key, int cacheType){
        if (TextUtils.isEmpty(key))
            return null;
        Bitmap b = null;
        switch (cacheType){
            case 0: //avatars
                b = avatarMemoryCache.get(key);
                if (b == null){
                    b = avatarDiskCache.getBitmap(key);
                    if (b != null){
                        avatarMemoryCache.put(key, b);
                    }
                }
                break;
            case 1: //thumbnails
                b = thumbnailMemoryCache.get(key);
                if (b == null){
                    b = thumbnailDiskCache.getBitmap(key);
                    if (b != null){
                        thumbnailMemoryCache.put(key, b);
                    }
                }
                break;
            case 2: //discover
                b = discoverMemoryCache.get(key);
                break;
        }
        return b;
    }

    private ImageCacheManager() {}

    /**
     * This is double-checked locking, and the volatile field keeps other threads from seeing a
     * partly built instance. The caches are filled inside the lock before return, and the field is
     * set only after initCaches runs.
     */
    public static ImageCacheManager getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    ImageCacheManager manager = new ImageCacheManager();
                    manager.initCaches(GlideApplication.appContext);
                    instance = manager;
                }
                instanceLock.notifyAll();
            }
        }
        return instance;
    }

    private void initCaches(Context context){
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memClass = am.getMemoryClass();
        int totalSize;
        // The budget comes from the per-app heap class in MB. For example, a memClass of 96 gives
        // a 10 MB budget, split into 3 MB for avatars, 4 MB for thumbnails and 3 MB for discover
        // pictures.
        if (memClass < 64) {
            totalSize = 1024 * 1024 * 5; //5M = 5242880
        }else if (memClass < 128) {
            totalSize = 1024 * 1024 * 10; //10M = 10485760
        }else {
            totalSize = 1024 * 1024 * 20; //20M = 20971520
        }

        // The 30/40/30 split adds up to the whole budget, because the discover cache reuses this
        // size. Changing this value resizes both caches.
        int avatarMemCache = (int)(0.3D * totalSize);
        // Use 30 per cent of the memory budget for this memory cache.
        avatarMemoryCache = new LruCache<String, Bitmap>(avatarMemCache) {

            protected int bitmapSize(Bitmap value) {
                return value.getByteCount();
            }

            // The weight is counted in bytes, not entries, so maxSize is a byte limit. A single
            // Bitmap larger than the limit is evicted straight after put.
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return bitmapSize(value);
            }
        };

        int thumbCacheSize = (int)(0.4D * totalSize);
        // Use 40 per cent of the memory budget for this memory cache.
        thumbnailMemoryCache = new LruCache<String, Bitmap>(thumbCacheSize) {

            protected int bitmapSize(Bitmap value) {
                return value.getByteCount();
            }

            @Override
            protected int sizeOf(String key, Bitmap value) {
                return bitmapSize(value);
            }
        };

        //Cached Discover Bitmaps
        //Same size as the avatar memory cache.
        discoverMemoryCache = new LruCache<String, Bitmap>(avatarMemCache) {
            protected int bitmapSize(Bitmap value) {
                return value.getByteCount();
            }

            @Override
            protected int sizeOf(String key, Bitmap value) {
                return bitmapSize(value);
            }
        };

        // Disk caches are made only for avatars and thumbnails. Any change here must match the
        // switches in getCachedBitmap, storeBitmap and renameCacheEntry.
        avatarDiskCache = new DiskLruImageCache(context,
                "AvatarsCache", 1024 * 1024 * 10, compressFormat, 100);

        thumbnailDiskCache = new DiskLruImageCache(context,
                "ThumbnailCache", 1024 * 1024 * 10, compressFormat, 100);

    }

    /**
     * This is Volley's entry point, and the whole URL, tag included, is used as the cache key.
     */
    @Override
    public Bitmap getBitmap(String url) {
        int cacheType = getCacheType(url);
        if (cacheType == -1)
            return null;
        return getCachedBitmap(url, cacheType);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap){
        int cacheType = getCacheType(url);
        if (cacheType == -1)
            return;
        storeBitmap(url, bitmap, cacheType, true);
    }

    /**
     * Remove a resized Bitmap from the thumbnail caches
     * @param url to generate key
     * @param requiredSize first size used to generate key
     * @param originalSize second size used to generate key
     */
    public void removeCachedBitmap(String url, int requiredSize, int originalSize){
        if (TextUtils.isEmpty(url))
            return;
        // The value 1 is the thumbnail type, so the key matches the one stored under cache type 1.
        int maxSizeFormat = 1;
        String key = GlideImageLoader.getCacheKey(url, requiredSize, originalSize, maxSizeFormat);
        thumbnailDiskCache.remove(key);
        thumbnailMemoryCache.remove(key);
    }

    /**
     * The cache type is both part of the key and the cache searched, so the same URL and sizes
     * under another type is a different entry.
     */
    public Bitmap getResizedBitmap(String url, int maxSize, int originalSize, int cacheType){
        if (TextUtils.isEmpty(url))
            return null;
        String key = GlideImageLoader.getCacheKey(url, maxSize, originalSize, cacheType);
        return getCachedBitmap(key, cacheType);
    }

    /**
     * This checks memory only and never reads from disk, so it can be called where disk access is
     * unwanted.
     */
    public Bitmap peekMemoryBitmap(String url, int maxSize, int originalSize, int cacheType){
        if (TextUtils.isEmpty(url))
            return null;
        String key = GlideImageLoader.getCacheKey(url, maxSize, originalSize, cacheType);
        Bitmap b = null;
        switch (cacheType){
            case 0: //avatars
                b = avatarMemoryCache.get(key);
                break;
            case 1: //thumbnails
                b = thumbnailMemoryCache.get(key);
                break;
            case 2: //discover
                b = discoverMemoryCache.get(key);
                break;
        }
        return b;
    }


    /**
     * Decode Bitmap from Uri
     * Used to decode pictures taken from camera or attached galleries
     * Bitmaps are cached as thumbnails
     *
     * @param source Uri of the picture
     * @return Resized Bitmap
     */
    public Bitmap loadBitmapFromUri(Uri source){
        if (source == null)
            return null;
        // The key's sizes must match the 1024x768 decode below, or cached entries will never be
        // hit.
        String key = GlideImageLoader.getCacheKey(source.toString(), 1024, 768, 1);
        Bitmap bitmap = getCachedBitmap(key, 1);
        // A cache hit returns without decoding. Decode failures are logged and give null, and
        // nothing is stored on failure.
        if (bitmap == null) //bitmap cache missed
            try {
                bitmap = ImageUtils.createBitmapFromUri(GlideApplication.appContext, source, 1024, 768);
            } catch (SecurityException me) {
                Utils.log(TAG, Log.getStackTraceString(me), 0);
            } catch (Exception e) {
                Utils.log(TAG, Log.getStackTraceString(e), 0);
            } finally {
                // This runs in finally, so a Bitmap decoded before a later exception is still
                // cached.
                if (bitmap != null) {
                    storeBitmap(key, bitmap, 1, true);
                }
            }

        return bitmap;
    }

    /**
     *
     * @return Summed sizes of all memory caches: Avatar, Thumbnails and Discovered
     */
    public int getCacheSize(){
        // The sum is in bytes, because sizeOf returns getByteCount, and disk usage is not
        // included.
        return avatarMemoryCache.size() + discoverMemoryCache.size() + thumbnailMemoryCache.size();
    }

    /**
     * This checks the avatar memory cache only, with the key built as type 0.
     */
    public boolean isInMemoryCache(String url, int maxSize, int originalSize) {
        String key = GlideImageLoader.getCacheKey(url, maxSize, originalSize, 0);
        Bitmap b = avatarMemoryCache.get(key);
        return b != null;
    }

    /**
     * An empty key or a null bitmap is ignored. The persist flag has no effect for discover
     * images, which have no disk cache.
     */
    public void storeBitmap(String key, Bitmap bitmap, int cacheType, boolean persist) {
        if (TextUtils.isEmpty(key) || bitmap == null) {
            return;
        }
        switch (cacheType) {
            case 0: //avatars
                avatarMemoryCache.put(key, bitmap);
                break;
            case 1: //thumbnails
                thumbnailMemoryCache.put(key, bitmap);
                break;
            case 2: //discover
                discoverMemoryCache.put(key, bitmap);
                break;
        }
        if (persist) {
            switch (cacheType) {
                case 0: //avatars
                    avatarDiskCache.put(key, bitmap);
                    break;
                case 1: //thumbnails
                    thumbnailDiskCache.put(key, bitmap);
                    break;
            }
        }
    }

    /**
     * Despite its name, level is the target size in bytes for each cache, so 0 empties all three.
     * The null checks allow a call before initCaches has run.
     */
    public void trimMemory(int level){
        if (null != avatarMemoryCache) {
            avatarMemoryCache.trimToSize(level);
        }
        if (null != thumbnailMemoryCache) {
            thumbnailMemoryCache.trimToSize(level);
        }
        if (null != discoverMemoryCache) {
            discoverMemoryCache.trimToSize(level);
        }
    }

    /**
     * @param oldKey signature based on old url
     * @param newKey signature to replace with
     * @param cacheType cache type identifier
     */
    public void renameCacheEntry(String oldKey, String newKey, int cacheType) {

        switch (cacheType) {
            case 1: //THUMBNAIL
                // Memory and disk are renamed separately, so an entry that exists only on disk is
                // still moved.
                Bitmap b = thumbnailMemoryCache.get(oldKey);
                if (null != b) {
                    thumbnailMemoryCache.remove(oldKey);
                    thumbnailMemoryCache.put(newKey, b);
                }
                // Reading from disk decodes a Bitmap, which is then recompressed under the new
                // key.
                b = thumbnailDiskCache.getBitmap(oldKey);
                if (null != b) {
                    thumbnailDiskCache.remove(oldKey);
                    thumbnailDiskCache.put(newKey, b);
                }
                break;
            case 0: //AVATAR
                b = avatarMemoryCache.get(oldKey);
                if (null != b) {
                    avatarMemoryCache.remove(oldKey);
                    avatarMemoryCache.put(newKey, b);
                }
                b = avatarDiskCache.getBitmap(oldKey);
                if (null != b) {
                    avatarDiskCache.remove(oldKey);
                    avatarDiskCache.put(newKey, b);
                }
                break;
            // Discover entries are renamed in memory only, as there is no disk cache for them.
            case 2: //DISCOVER
                b = discoverMemoryCache.get(oldKey);
                if (b != null) {
                    discoverMemoryCache.remove(oldKey);
                    discoverMemoryCache.put(newKey, b);
                }
        }
    }
}
