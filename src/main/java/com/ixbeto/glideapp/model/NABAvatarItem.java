/*
 * An avatar item whose bitmap comes from the image memory cache first. On a miss, a
 * contact-picture load starts in the background and caches its result, while loadBitmap supplies a
 * result or a placeholder at once. Each time the bitmap changes the paint is updated, and the
 * drawable is refreshed on the main thread. The bitmap field is written both by the constructor
 * and by background tasks.
 */
package com.ixbeto.glideapp.model;

import android.graphics.Bitmap;
import android.net.Uri;

import com.android.volley.toolbox.ImageLoader;
import com.ixbeto.glideapp.Utils.GlideImageLoader;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.GlideAsyncTask;
import com.ixbeto.glideapp.Utils.ImageCacheManager;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.interfaces.DrawableInterface;
import com.ixbeto.glideapp.managers.AvatarManager;

import app.log.StringHelper;

public class NABAvatarItem extends AvatarItem {
    public NABAvatarItem(final DrawableInterface drawInterface, final Uri url, final String path, int beginAngle, int sweepAngle) {
        this.startAngle = beginAngle;
        this.sweepAngle = sweepAngle;
        drawable = drawInterface;
        final int size = AvatarManager.getInstance().getAvatarSize();
        // A null url becomes the key "". In that case only loadBitmap is tried, with the path or
        // "".
        final String uriString = url == null ? "" : url.toString();
        imageUrl = uriString;
        // This checks only the memory cache, keyed by URI and a square of the avatar size.
        bitmap = ImageCacheManager.getInstance().peekMemoryBitmap(uriString, size, size, 0);
        if (bitmap == null) {
            if (url != null) {
                // load the contact picture in the background and cache it
                GlideAsyncTask.executor.execute(new Runnable() {
                    public void run() {
                        // The background load only runs while the drawable is not destroyed.
                        // The same rule guards loadBitmap.
                        if (drawable != null && !drawable.isDestroyed()) {
                            int size = AvatarManager.getInstance().getAvatarSize();
                            Bitmap contactPic = Utils.loadScaledContactBitmap(GlideApplication.appContext, url, size);
                            if (contactPic != null) {
                                // The key uses the same size as the peek above, so a later item
                                // for this URI finds the picture in memory.
                                String key = GlideImageLoader.getCacheKey(url.toString(), size, size, 0);
                                ImageCacheManager.getInstance().storeBitmap(key, contactPic, 0, false);
                                bitmap = contactPic;
                                updatePaint();
                                if (drawable != null && drawable.getView() != null) {
                                    // The refresh is posted to the main handler because it touches
                                    // the view. It runs only if the view still exists when the
                                    // post runs.
                                    GlideApplication.getMainHandler().post(new Runnable() {
                                        public void run() {
                                            if (drawable.getView() != null) {
                                                drawable.refresh();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
            }
            // This runs even while the background contact load is pending: path wins over the URI
            // string when it is given.
            if (path == null) {
                bitmap = loadBitmap(uriString);
            } else {
                bitmap = loadBitmap(path);
            }
        }
        updatePaint();
    }

    /**
     * Tries a load with false first. On a miss it returns the placeholder at once and retries in
     * the background with true.
     */
    Bitmap loadBitmap(final String path) {
        Bitmap bitmap = AvatarManager.getInstance().loadBitmap(path, false);
        if (bitmap == null) {
            bitmap = AvatarManager.getInstance().getPlaceholderBitmap();
            Runnable runnable = new Runnable() {
                public void run() {
                    if (drawable == null || drawable.isDestroyed()) {
                        Utils.log("RandAvatarItem", StringHelper.startBuilder("mDrawInterface.isDestroied() = ")
                                .append(drawable != null && drawable.isDestroyed())
                                .toString(), 5);
                        return;
                    }
                    // The second argument is true here and false in the first attempt.
                    // The placeholder the paint draws stays until a picture loads in its place.
                    Bitmap loaded = AvatarManager.getInstance().loadBitmap(path, true);
                    // The loaded bitmap replaces the placeholder only if the drawable still has a
                    // view.
                    if (loaded != null && drawable != null && drawable.getView() != null) {
                        NABAvatarItem.this.bitmap = loaded;
                        updatePaint();
                        GlideApplication.getMainHandler().post(new Runnable() {
                            public void run() {
                                if (drawable.getView() != null) {
                                    drawable.refresh();
                                }
                            }
                        });
                    }
                }
            };
            GlideAsyncTask.executor.execute(runnable);
        }
        return bitmap;
    }
}
