/*
 * Reads every avatar dimension and colour from resources once, in a lazily created singleton. It
 * then serves the same Paint and Bitmap objects to every caller. Outline paints are built at
 * construction. Background paints, badges and the default and placeholder avatars are built on
 * first request and cached in fields under the instance lock. loadBitmap and cacheAvatar both key
 * the shared ImageCacheManager by path, avatar size and cache type 0, so a bitmap loaded by one is
 * found by the other. Callers share the returned objects, so changing a paint or bitmap affects
 * every avatar drawn later.
 */
package com.ixbeto.glideapp.managers;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.GlideImageLoader;
import com.ixbeto.glideapp.Utils.ImageCacheManager;
import com.ixbeto.glideapp.Utils.Utils;

/**
 * Sizes, paints and images shared by every avatar drawing: the avatar size, border, padding and
 * divider, the presence outlines and badges, the default and placeholder avatars, and the avatar
 * bitmap cache (cache type 0 of ImageCacheManager).
 */
public class AvatarManager {

    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built manager
     * to other threads.
     */
    private static volatile AvatarManager instance = null;

    private final int avatarSize;
    private final float borderWidth;
    private final float avatarPadding;
    private final int badgeSize;
    private final float badgeMargin;
    private final Paint dividerPaint;
    private final Paint onlineOutlinePaint;
    private final Paint offlineOutlinePaint;
    private final Paint highlightOutlinePaint;
    private final int backgroundColor;
    private final SparseArray<Paint> backgroundPaints = new SparseArray<>();
    private final SparseArray<Bitmap> badges = new SparseArray<>();
    private final Bitmap.Config avatarConfig;
    private Bitmap defaultAvatar;
    private Bitmap placeholderBitmap;

    private AvatarManager() {
        // Uses the application context, so GlideApplication.appContext must be set before the
        // first getInstance call.
        Context context = GlideApplication.appContext;
        Resources res = context.getResources();
        // Sizes used as bitmap dimensions are rounded to whole pixels. Widths and margins used for
        // drawing are kept as floats.
        avatarSize = res.getDimensionPixelSize(R.dimen.avatar_image_size);
        borderWidth = res.getDimension(R.dimen.avatar_border_width);
        avatarPadding = res.getDimension(R.dimen.avatar_padding);
        badgeSize = res.getDimensionPixelSize(R.dimen.avatar_badge_size);
        badgeMargin = res.getDimension(R.dimen.avatar_badge_margin);
        backgroundColor = res.getColor(R.color.avatar_background);
        dividerPaint = strokePaint(res.getColor(R.color.avatar_divider), res.getDimension(R.dimen.avatar_divider_width));
        onlineOutlinePaint = strokePaint(res.getColor(R.color.avatar_outline_online), borderWidth);
        offlineOutlinePaint = strokePaint(res.getColor(R.color.avatar_outline_offline), borderWidth);
        highlightOutlinePaint = strokePaint(res.getColor(R.color.avatar_outline_highlight), borderWidth);
        // low-memory devices keep avatars in the smaller pixel format
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // RGB_565 takes 2 bytes per pixel against 4 for ARGB_8888, but it has no alpha channel.
        avatarConfig = (am != null && am.isLowRamDevice()) ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
    }

    public static AvatarManager getInstance() {
        // The unlocked check skips synchronizing once the instance exists. The second check inside
        // the lock stops two threads from both constructing one.
        if (instance == null) {
            synchronized (AvatarManager.class) {
                if (instance == null) {
                    instance = new AvatarManager();
                }
            }
        }
        return instance;
    }

    private static Paint strokePaint(int color, float width) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        return paint;
    }

    public int getAvatarSize() {
        return avatarSize;
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    public float getAvatarPadding() {
        return avatarPadding;
    }

    /**
     * The right and top badge margins both return the same single dimension.
     */
    public float getBadgeMarginRight() {
        return badgeMargin;
    }

    public float getBadgeMarginTop() {
        return badgeMargin;
    }

    public Bitmap.Config getAvatarConfig() {
        return avatarConfig;
    }

    public Paint getDividerPaint() {
        return dividerPaint;
    }

    public Paint getOnlineOutlinePaint() {
        return onlineOutlinePaint;
    }

    public Paint getOfflineOutlinePaint() {
        return offlineOutlinePaint;
    }

    public Paint getHighlightOutlinePaint() {
        return highlightOutlinePaint;
    }

    /**
     * The fill behind an avatar sector drawn with the given padding.
     */
    public synchronized Paint getBackgroundPaint(int padding) {
        // Built once per padding value and reused after that. The lock keeps two threads from
        // creating and storing separate paints for the same key.
        Paint paint = backgroundPaints.get(padding);
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(backgroundColor);
            backgroundPaints.put(padding, paint);
        }
        return paint;
    }

    public synchronized Bitmap getDefaultAvatar() {
        // If the decode returns null, the field stays null and the next call tries the decode
        // again.
        if (defaultAvatar == null) {
            defaultAvatar = decodeScaled(R.drawable.avatar_default);
        }
        return defaultAvatar;
    }

    public synchronized Bitmap getPlaceholderBitmap() {
        if (placeholderBitmap == null) {
            placeholderBitmap = decodeScaled(R.drawable.empty_avatar);
        }
        return placeholderBitmap;
    }

    private Bitmap decodeScaled(int resId) {
        Bitmap bitmap = BitmapFactory.decodeResource(GlideApplication.appContext.getResources(), resId);
        if (bitmap == null) {
            return null;
        }
        // Scales to a square of avatarSize on both sides, so a non-square resource is stretched
        // rather than cropped.
        return Bitmap.createScaledBitmap(bitmap, avatarSize, avatarSize, true);
    }

    /**
     * Each presence badge is cached under its colour resource id, so each colour is drawn only
     * once.
     */
    public Bitmap getAvailableBadge() {
        return getBadge(R.color.presence_badge_available);
    }

    public Bitmap getAwayBadge() {
        return getBadge(R.color.presence_badge_away);
    }

    public Bitmap getInactiveBadge() {
        return getBadge(R.color.presence_badge_inactive);
    }

    public Bitmap getUnavailableBadge() {
        return getBadge(R.color.presence_badge_unavailable);
    }

    public Bitmap getDndBadge() {
        return getBadge(R.color.presence_badge_dnd);
    }

    public Bitmap getOfflineBadge() {
        return getBadge(R.color.presence_badge_offline);
    }

    /**
     * A presence badge: a dot in the presence colour with a white ring.
     */
    private synchronized Bitmap getBadge(int colorRes) {
        Bitmap badge = badges.get(colorRes);
        if (badge == null) {
            // Always ARGB_8888, whatever avatarConfig is, so the corners outside the circle stay
            // transparent.
            badge = Bitmap.createBitmap(badgeSize, badgeSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(badge);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            float radius = badgeSize / 2f;
            paint.setColor(0xFFFFFFFF);
            canvas.drawCircle(radius, radius, radius, paint);
            paint.setColor(GlideApplication.appContext.getResources().getColor(colorRes));
            // The coloured dot is smaller than the white disc by half the border width, which
            // leaves a white ring. For example, a 12 px badge with a 2 px border has a radius of 6
            // and a dot radius of 5.
            canvas.drawCircle(radius, radius, radius - borderWidth / 2f, paint);
            badges.put(colorRes, badge);
        }
        return badge;
    }

    /**
     * An avatar from the avatar cache; with loadIfMissing a picture that isn't cached is read
     * from its file or content uri, scaled to the avatar size and cached. Null when none is found.
     */
    public Bitmap loadBitmap(String path, boolean loadIfMissing) {
        // An empty or null path returns null without touching the cache.
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        // Only the memory cache is checked here. With loadIfMissing false, the result is this hit
        // or null.
        Bitmap bitmap = ImageCacheManager.getInstance().peekMemoryBitmap(path, avatarSize, avatarSize, 0);
        if (bitmap != null || !loadIfMissing) {
            return bitmap;
        }
        // Content and file uris go through Utils; any other string is treated as a filesystem
        // path.
        if (path.startsWith("content:") || path.startsWith("file:")) {
            bitmap = Utils.loadScaledContactBitmap(GlideApplication.appContext, Uri.parse(path), avatarSize);
        } else {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first decode reads only the image size and allocates no pixels.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            // An unreadable or non-image file reports no positive size, so the bitmap stays null
            // and nothing is cached.
            if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Subsamples by the shorter side divided by avatarSize. For example, a 1024x768
                // image with a 96 px avatar gives 768/96 = 8, so it decodes to about 128x96, never
                // below the avatar size.
                options.inSampleSize = Math.max(1, Math.min(bounds.outWidth, bounds.outHeight) / avatarSize);
                options.inPreferredConfig = avatarConfig;
                bitmap = BitmapFactory.decodeFile(path, options);
            }
        }
        if (bitmap != null) {
            // Stored under the same key cacheAvatar uses, with the last flag false where
            // cacheAvatar passes true.
            ImageCacheManager.getInstance().storeBitmap(GlideImageLoader.getCacheKey(path, avatarSize, avatarSize, 0), bitmap, 0, false);
        }
        return bitmap;
    }

    /**
     * Keeps a downloaded avatar in the avatar cache, memory and disk, under its url.
     */
    public void cacheAvatar(Bitmap bitmap, String url) {
        // A null bitmap or an empty url is ignored.
        if (bitmap == null || TextUtils.isEmpty(url)) {
            return;
        }
        ImageCacheManager.getInstance().storeBitmap(GlideImageLoader.getCacheKey(url, avatarSize, avatarSize, 0), bitmap, 0, true);
    }
}
