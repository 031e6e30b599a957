/*
 * Loads one avatar bitmap and draws it through a BitmapShader Paint along an arc of the drawable's
 * avatar bounds, set by startAngle and sweepAngle. Loading starts in the constructor. It tries the
 * image cache first, then the content resolver for urls that are not http. Failing both, it uses
 * the default placeholder and starts a Volley request on the UI thread. A direct hit, an empty
 * url, a successful fetch and a failed fetch each end with bitmapLoaded set and drawable.release()
 * called. needsRedraw is set whenever the paint, angles or refresh change.
 */
package com.ixbeto.glideapp.model;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.ixbeto.glideapp.Utils.GlideImageLoader;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.GlideImageListener;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.ImageCacheManager;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.interfaces.DrawableInterface;
import com.ixbeto.glideapp.managers.AvatarManager;

public class AvatarItem {
    public Bitmap bitmap;
    /**
     * Stays null until updatePaint runs with a bitmap; a placeholder bitmap alone never sets it.
     */
    public Paint paint = null;
    public Matrix matrix;
    public boolean needsRedraw = true;
    public int startAngle, sweepAngle;
    /**
     * Passed to every cache lookup and cache key, so the same url with different flags is stored
     * separately.
     */
    public int cacheFlags = 0;
    DrawableInterface drawable;
    /**
     * Reused by getPath and reset on each call rather than reallocated.
     */
    Path path = new Path();
    public boolean bitmapLoaded = false;

    protected int padding = 0;
    protected String imageUrl;
    private String glideId;

    public AvatarItem() {
    }

    public AvatarItem(final DrawableInterface drawable, String imageUrl, int startAngle, int sweepAngle, final String glideId, int cacheFlags) {
        this.drawable = drawable;
        this.startAngle = startAngle;
        this.sweepAngle = sweepAngle;
        this.imageUrl = imageUrl;
        this.glideId = glideId;
        bitmapLoaded = false;
        // Negative flags are clamped to 0, for example -1 becomes 0.
        if (cacheFlags > -1) {
            this.cacheFlags = cacheFlags;
        } else {
            this.cacheFlags = 0;
        }
        // Loading runs inside the constructor, so the drawable may get refresh and release before
        // the constructor returns; all fields must already be set.
        loadBitmap(imageUrl, glideId);
    }

    public AvatarItem(final DrawableInterface drawable, final String imageUrl, int startAngle, int sweepAngle, final String glideId) {
        this.drawable = drawable;
        this.startAngle = startAngle;
        this.sweepAngle = sweepAngle;
        this.imageUrl = imageUrl;
        this.glideId = glideId;
        this.bitmapLoaded = false;
        this.cacheFlags = 0;
        loadBitmap(imageUrl, glideId);
    }

    /**
     * Loads the avatar from the cache or a local content uri; otherwise shows the default
     * avatar and fetches the image url.
     *
     * @param imageUrl the avatar image url
     * @param glideId the id the request is made for
     */
    private void loadBitmap(final String imageUrl, final String glideId) {
        // Avatars are requested square, with the same size for both sides.
        int xN = AvatarManager.getInstance().getAvatarSize();
        int yN = xN;
        bitmap = ImageCacheManager.getInstance().getResizedBitmap(imageUrl, xN, yN, cacheFlags);
        // Only after a cache miss, and only for non-empty urls not starting with "http" (which
        // also covers https), read as a local content uri through MediaStore.
        if (bitmap == null && !TextUtils.isEmpty(imageUrl) && !imageUrl.startsWith("http")) {
            try {
                bitmap = MediaStore.Images.Media.getBitmap(GlideApplication.applicationContext.getContentResolver(), Uri.parse(imageUrl));
                if (bitmap != null) {
                    // Stored under a key built from the same url, size and flags as the lookup
                    // above, so a later load can find it.
                    String key = GlideImageLoader.getCacheKey(imageUrl, xN, yN, cacheFlags);
                    ImageCacheManager.getInstance().storeBitmap(key, bitmap, cacheFlags, false);
                }
                Utils.log("AvatarItem", "loadBitmap() recovered and loaded image url for : " + imageUrl, 1);
            } catch (Exception ex) {
                Utils.log("AvatarItem", Log.getStackTraceString(ex), 5);
            }
        }
        // The paint is rebuilt before refresh so the drawable redraws with the new shader;
        // bitmapLoaded is set before release.
        if (bitmap != null) {
            updatePaint();
            drawable.refresh();
            bitmapLoaded = true;
            drawable.release();
            return;
        }

        // Placeholder shown while the fetch runs, or kept for good when the url is empty or the
        // fetch fails.
        bitmap = ImageCacheManager.getInstance().getResizedBitmap("http://download.avatars.example/DefaultAvatar.jpg", AvatarManager.getInstance().getAvatarSize(), AvatarManager.getInstance().getAvatarSize(), cacheFlags);
        if (!TextUtils.isEmpty(imageUrl)) {
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    GlideVolleyServer.getInstance().getImageLoader().get(imageUrl,
                            new GlideImageListener(new GlideRequestMetaData(glideId, imageUrl),
                                    new ImageLoader.ImageListener() {
                                        @Override
                                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                            // Volley's ImageLoader calls back at once with a null
                                            // bitmap when the image is not cached; returning here
                                            // waits for the real response without releasing.
                                            if (response.getBitmap() == null) {
                                                return;
                                            }

                                            bitmap = response.getBitmap();
                                            AvatarManager.getInstance().cacheAvatar(bitmap, imageUrl);

                                            // Without bounds the paint is not rebuilt here; a
                                            // later refresh() rebuilds it from the fetched bitmap.
                                            if (drawable.getAvatarBounds() != null) {
                                                updatePaint();
                                            }

                                            drawable.refresh();
                                            bitmapLoaded = true;
                                            drawable.release();
                                        }

                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            Utils.log("AvatarItem", "onErrorResponse() failed to load image url for : " + imageUrl, 5);
                                            // A failed fetch still counts as finished and releases
                                            // the drawable, leaving the placeholder as the bitmap.
                                            bitmapLoaded = true;
                                            drawable.release();
                                        }
                                    }),
                            xN, yN);
                }
            };
            // Volley's ImageLoader must be called on the main thread, so calls from other threads
            // are posted to the UI handler.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                GlideApplication.getUiHandler().post(action);
            } else {
                action.run();
            }

        } else {
            // With no url, the placeholder is final and loading is finished at once.
            bitmapLoaded = true;
            drawable.release();
        }
    }

    protected void updatePaint() {
        if (bitmap != null) {
            // The shader repeats the bitmap in both directions and starts with an identity local
            // matrix kept in the matrix field.
            Shader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setShader(shader);
            matrix = new Matrix();
            shader.setLocalMatrix(matrix);
            paint = p;
            needsRedraw = true;
        }
    }

    public int getPadding() {
        return padding;
    }

    public String getGlideId() {
        return glideId;
    }

    public Path getPath() {
        path.reset();
        // Adds only the arc from startAngle sweeping sweepAngle degrees within the bounds, which
        // must be non-null here.
        path.addArc(drawable.getAvatarBounds(), startAngle, sweepAngle);
        return path;
    }

    public void refresh() {
        if (bitmap != null) {
            // Off the main thread it re-posts itself so the paint is rebuilt on the UI thread;
            // needsRedraw is set at once either way, even with no bitmap.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                GlideApplication.getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
            } else {
                updatePaint();
            }
        }
        needsRedraw = true;
    }

    public void setAngles(int startAngle, int sweepAngle) {
        this.startAngle = startAngle;
        this.sweepAngle = sweepAngle;
        needsRedraw = true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("AvatarItem.hashCode=");
        sb.append(hashCode());
        sb.append(", glideId=");
        sb.append(glideId);
        sb.append(", imageUrl=");
        sb.append(imageUrl);
        sb.append(", bitmapLoadingFinished=");
        sb.append(this.bitmapLoaded);
        return sb.toString();
    }
}
