/*
 * Draws several avatar pictures as pie slices of one circle, with optional presence outlines,
 * divider lines, a presence badge and a member-count badge on top. Constructors and create() add
 * AvatarItem or NABAvatarItem slices to the avatars list, and layoutAvatars() assigns each slice
 * its angles by item count. onBoundsChange() squares and pads the bounds under the shared lock and
 * asks every item to refresh; draw() takes the same lock and fills each slice that has a paint
 * through its bitmap shader. The view is held by a soft or weak reference so refresh() can
 * invalidate it. release() fires the optional loading listener once every slice reports its bitmap
 * loaded, and cancelLoad() drops both the view and the listener.
 */
package com.ixbeto.glideapp.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.interfaces.DrawableInterface;
import com.ixbeto.glideapp.managers.AvatarManager;
import com.ixbeto.glideapp.managers.PresenceManager;
import com.ixbeto.glideapp.model.AvatarItem;
import com.ixbeto.glideapp.model.NABAvatarItem;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class BasicAvatarDrawable extends Drawable implements DrawableInterface {

    /**
     * Called at most once: release() and the ten-second timer in the listener constructor both
     * null the listener after calling it, and the timer only calls it while it is still set.
     */
    public interface onLoadingCompleteListener {
        void onLoadingComplete(BasicAvatarDrawable drawable);
    }

    /**
     * Square, padded drawing area; onBoundsChange() writes it under the lock, and draw() reads it
     * under the same lock.
     */
    protected final RectF bounds = new RectF();
    /**
     * bounds shrunk by getInset() on every side; it is reused by each draw() call rather than
     * allocated per frame.
     */
    private RectF mArcBounds = new RectF();
    /**
     * 1 skips presence outlines; 2 and 3 switch the inset to the shared border width, 2 also
     * extends divider lines past the circle, and 3 adds the presence badge.
     */
    protected int layoutType = 1;
    protected String userKey = null;
    boolean attached = false;
    /**
     * Above 4, draw() adds the count badge; release() also compares the list size against this
     * value.
     */
    protected long memberCount = 0;
    protected ArrayList<AvatarItem> avatars = new ArrayList<AvatarItem>(4){
        private static final long serialVersionUID = 6944781854622229698L;

        @Override
        public boolean add(AvatarItem avatarItem) {
            boolean returnStatus = false;
            // The add is refused and logged only when the list already holds more than four items;
            // the return value tells the caller whether the item went in.
            if (super.size() <= 4) {
                super.add(avatarItem);
                returnStatus = true;
            } else {
                Utils.log("BasicAvatarsDrawable", "avatars.add() ovverride... tried to add more than 4 AvatarItem... " + avatarItem.toString(), Log.INFO);
            }
            return returnStatus;
        }
    };
    /**
     * Inset used only when layoutType is neither 2 nor 3.
     */
    private float mBorderWidth = 0f;
    protected Reference<View> viewRef;
    private onLoadingCompleteListener mOnLoadingComplete = null;
    private String debugTag;
    /**
     * Volatile, so isDestroyed() on another thread sees the value set by cancelLoad().
     */
    private volatile boolean destroyed;
    /**
     * Bitmap format used by toBitmap().
     */
    private Bitmap.Config avatarConfig = Bitmap.Config.ARGB_8888;
    /**
     * Shared by onBoundsChange() and draw() so a frame never reads bounds while they are being
     * resized.
     */
    protected final ReentrantLock lock = new ReentrantLock();

    /**
     * Leaves the list empty and memberCount at 0 for subclasses to fill.
     */
    protected BasicAvatarDrawable() {
        viewRef = null;
    }

    /**
     * The layoutType argument goes only to the AvatarItem; the drawable itself is fixed to layout
     * 1, with no outlines or badges.
     */
    public static BasicAvatarDrawable create(String imageUri, View view, String glideId, int layoutType) {
        BasicAvatarDrawable avatardrawable = new BasicAvatarDrawable();
        avatardrawable.setView(view);
        avatardrawable.memberCount = 1;
        avatardrawable.layoutType = 1;
        AvatarItem avatarItem = new AvatarItem(avatardrawable,
                imageUri, 0, 360,
                glideId, layoutType);
        avatardrawable.avatars.add(avatarItem);
        return avatardrawable;
    }

    /**
     * Scales the item's shader so its bitmap fills the slice. Half-circle and full slices use the
     * whole bounds, and quarter slices (sweep 90) use half. For example, with 100x100 bounds and a
     * 200x200 bitmap, the scale is 0.5 for a half slice and 0.25 for a quarter. postScale
     * compounds onto the existing matrix, so the needsRedraw gate keeps the scale from multiplying
     * on every frame.
     */
    private void updateShaderMatrix(AvatarItem item) {
        if (item.needsRedraw == false) {
            return;
        }
        float width = 0;
        float height = 0;
        if (item.sweepAngle == 90) {
            //half width height
            width = bounds.width() / 2f;
            height = bounds.height() / 2f;
        } else {
            width = bounds.width();
            height = bounds.height();
        }
        float scaleX = width / (float) item.bitmap.getWidth();
        float scaleY = height / (float) item.bitmap.getHeight();
        item.matrix.postScale(scaleX, scaleY);
        item.paint.getShader().setLocalMatrix(item.matrix);
        item.needsRedraw = false;
    }

    /**
     * Builds a single full-circle slice without a view, so refresh() does nothing until setView()
     * is called.
     */
    public BasicAvatarDrawable(String imageUri, String glideId, String userKey, int layoutType) {
        super();
        memberCount = 1;
        this.layoutType = layoutType;
        this.userKey = userKey;
        // A null or non-http URI is treated as a local contact image; a null value is passed on
        // as a null Uri.
        if (imageUri == null || !imageUri.startsWith("http")) {
            NABAvatarItem navItem = new NABAvatarItem(this, imageUri == null ? null : Uri.parse(imageUri), null, 0, 360);
            avatars.add(navItem);
        } else {
            AvatarItem avatarItem = new AvatarItem(this, imageUri, 0, 360, glideId);
            avatars.add(avatarItem);
        }
    }

    /**
     * An empty or null URI becomes a null Uri. The single slice is always an NABAvatarItem keyed
     * by userId.
     */
    public BasicAvatarDrawable(String imageUri, View view, String userId) {
        super();
        setView(view);
        Uri uri = null;
        if (!TextUtils.isEmpty(imageUri)) {
            uri = Uri.parse(imageUri);
        }
        memberCount = 1;
        layoutType = 1;
        NABAvatarItem navItem = new NABAvatarItem(this, uri, userId, 0, 360);
        avatars.add(navItem);
    }
    public BasicAvatarDrawable(String imageUri, View view, String userId, int layoutType) {
        super();
        setView(view);
        memberCount = 1;
        this.layoutType = layoutType;
        // An http URI, or a missing userId, goes to a remote AvatarItem that uses userId as its
        // glide id. Anything else is loaded as an NABAvatarItem with no id.
        if((imageUri != null && imageUri.startsWith("http")) || TextUtils.isEmpty(userId)) {
            AvatarItem avatarItem = new AvatarItem(this, imageUri, 0, 360, userId);
            avatars.add(avatarItem);
        } else {
            NABAvatarItem navItem = new NABAvatarItem(this, imageUri == null ? null : Uri.parse(imageUri), null,  0, 360);
            avatars.add(navItem);
        }
    }

    /**
     * Adds no slices. A main-thread timer calls the listener after ten seconds if release() has
     * not already done so.
     */
    public BasicAvatarDrawable(onLoadingCompleteListener loadingListener) {
        super();
        mOnLoadingComplete = loadingListener;
        GlideApplication.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mOnLoadingComplete != null) {
                    Utils.log("BasicAvatarsDrawable", "running mOnLoadingComplete although we didnt have all avatars. timer pass", Log.INFO);
                    if (BasicAvatarDrawable.this != null) {
                        mOnLoadingComplete.onLoadingComplete(BasicAvatarDrawable.this);
                    }
                    mOnLoadingComplete = null;
                }
            }
        }, 10 * 1000);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    @Override
    public void refresh() {
        if (getView() != null) {
            getView().invalidate();
        }
    }

    @Override
    public RectF getAvatarBounds() {
        return bounds;
    }

    @Override
    public View getView() {
        if (viewRef == null) {
            return null;
        }
        return viewRef.get();
    }

    @Override
    public boolean isAttached() {
        return attached;
    }

    /**
     * Paint order matters: outlines first, then each slice over an optional background wedge, then
     * dividers, and finally the badges on top.
     */
    @Override
    public void draw(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        try {
            // Tries the lock at once and then waits at most 5 ms, so the drawing thread is never
            // held up by a long resize. If both attempts fail, a later redraw is requested
            // instead.
            if(!lock.tryLock() && !lock.tryLock(5, TimeUnit.MILLISECONDS)){
                //lock couldnt be acquired, re-redraw
                if (getView() != null) {
                    getView().postInvalidate();
                }
            } else {
                if (layoutType != 1) {
                    drawAvatarOutlines(canvas);
                }
                mArcBounds.set(bounds.left + getInset(),
                        bounds.top + getInset(),
                        bounds.right - getInset(),
                        bounds.bottom - getInset());

                for (AvatarItem avatarItem : avatars) {
                    if (avatarItem.paint == null) {
                        //avatar is not ready yet, skip it
                        continue;
                    }
                    // A nonzero padding paints a background wedge beneath the slice.
                    if (avatarItem.getPadding() != 0) {
                        canvas.drawArc(mArcBounds, avatarItem.startAngle, avatarItem.sweepAngle, true, AvatarManager.getInstance().getBackgroundPaint(avatarItem.getPadding()));
                    }
                    // This must run before drawArc so the shader is scaled to the current bounds.
                    updateShaderMatrix(avatarItem);
                    canvas.drawArc(mArcBounds, avatarItem.startAngle, avatarItem.sweepAngle, true, avatarItem.paint);
                }
                drawDividerLines(canvas);
                if (layoutType == 3) {
                    drawPresenceBadge(canvas);
                }
                if (memberCount > 4) {
                    drawCountBadge(canvas);
                }
            }

        } catch (InterruptedException e) {
            if (getView() != null) {
                getView().postInvalidate();
            }
        } finally {
            try {
                // The busy-lock branch never acquires the lock, so it is released only when held.
                if (lock.isHeldByCurrentThread()) {
                    lock.unlock();
                }
            } catch (IllegalMonitorStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fires the listener only when the list has reached memberCount items or holds exactly 4, the
     * listener is still pending, and every item has bitmapLoaded set. For example, with
     * memberCount 3 and two items it returns early, while with memberCount 6 and four loaded items
     * it fires.
     */
    @Override
    public void release() {
        if (avatars == null) {
            Utils.log("BasicAvatarsDrawable", "onAvatarDownloadComplete() avatars == null", Log.WARN);
            return;
        }
        if (avatars.size() < memberCount && avatars.size() != 4 ) {
            return;
        }
        if (mOnLoadingComplete == null) {
            return;
        }

        if (avatars != null) {
            for (AvatarItem avatarItem : avatars) {
                Utils.log("BasicAvatarsDrawable", "onAvatarDownloadComplete() forEACH..."+avatarItem.toString(), 1);
                if (avatarItem.bitmapLoaded == false) {
                    Utils.log("BasicAvatarsDrawable", "onAvatarDownloadComplete() returning because avatarItem.mBitmapLoadingFinished == false", Log.WARN);
                    return;
                }
            }
            Utils.log("BasicAvatarsDrawable", "onAvatarDownloadComplete() running the runnable, yipee", Log.VERBOSE);
            mOnLoadingComplete.onLoadingComplete(BasicAvatarDrawable.this);
            mOnLoadingComplete = null;
        }

    }

    /**
     * Maps the first item's presence code to a badge bitmap; codes not listed draw nothing. The
     * badge sits marginRight in from the right edge and marginTop from the canvas top, not from
     * bounds.top.
     */
    protected void drawPresenceBadge(Canvas canvas) {
        int presence = PresenceManager.getInstance().getPresence(avatars.get(0).getGlideId(), userKey);

        Bitmap img = null;

        switch (presence) {
            case 4:
                img = AvatarManager.getInstance().getOfflineBadge();
                break;
            case 6:
                img = AvatarManager.getInstance().getAvailableBadge();
                break;
            case 8:
                img = AvatarManager.getInstance().getAwayBadge();
                break;
            case 10:
                img = AvatarManager.getInstance().getInactiveBadge();
                break;
            case 12:
                img = AvatarManager.getInstance().getUnavailableBadge();
                break;
            case 14:
                img = AvatarManager.getInstance().getDndBadge();
                break;
            default:
                return;
        }

        canvas.drawBitmap(img, bounds.right - img.getWidth() - AvatarManager.getInstance().getBadgeMarginRight(), AvatarManager.getInstance().getBadgeMarginTop(), null);
    }

    /**
     * Picks each slice's outline paint. Presence 6 or 12 gets the highlight paint and any other
     * positive presence gets the online paint. Otherwise the online status decides: 1 gives the
     * online paint, 0 the offline paint, and any other value draws no outline.
     */
    protected void drawAvatarOutlines(Canvas canvas) {
        Paint paint = null;

        AvatarManager m = AvatarManager.getInstance();
        int len = avatars.size();
        for (int i = 0;i < len;++i){
            AvatarItem item = avatars.get(i);
            String glideId = item.getGlideId();
            paint = null;
            int presence = PresenceManager.getInstance().getPresence(glideId, userKey);
            if (presence == 6 || presence == 12) {
                paint = m.getHighlightOutlinePaint();
            } else {
                if (presence > 0) {
                    paint = m.getOnlineOutlinePaint();
                }
                else {
                    int status = PresenceManager.getInstance().getOnlineStatus(glideId);
                    if (status == 1) {
                        paint = m.getOnlineOutlinePaint();
                    } else if (status == 0) {
                        paint = m.getOfflineOutlinePaint();
                    }
                }
            }
            if (paint != null) {
                canvas.drawPath(item.getPath(), paint);
            }
        }
    }

    /**
     * Decides from the left item first: -1 if its status is 1, otherwise 1 if the right item's
     * status is 1, then the same two tests for status 0. Any other pair compares equal. Casting
     * means only AvatarItem elements can be compared.
     */
    class PresenceComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            AvatarItem langs1 = (AvatarItem) lhs;
            AvatarItem langs2 = (AvatarItem) rhs;
            int status1 = PresenceManager.getInstance().getOnlineStatus(langs1.getGlideId());
            int status2 = PresenceManager.getInstance().getOnlineStatus(langs2.getGlideId());
            int result = 0;
            if (status1 == 1) {
                result = -1;
            } else if (status2 == 1) {
                result = 1;
            } else if (status1 == 0) {
                result = -1;
            } else if (status2 == 0) {
                result = 1;
            }
            return result;
        }
    }


    /**
     * Dividers match the slice angles from layoutAvatars(). Two items get one vertical line, three
     * get the vertical line plus a horizontal one from the centre to the right edge, and four or
     * more get a full cross. All lines go into one path drawn with the divider paint.
     */
    protected void drawDividerLines(Canvas canvas) {
        int size = avatars.size();
        if (size < 2) {
            return;
        }
        int borderWidth = 0;
        // In layout 2, the lines run a border width past the circle so they also cut through the
        // outline.
        if (layoutType == 2) {
            borderWidth = (int) AvatarManager.getInstance().getBorderWidth();
        } else {
            borderWidth = 0;
        }
        Path path = new Path();

        switch (size) {

            case 2://straight line vertical from top to bottom
            {
                float x = bounds.centerX();
                float top = bounds.top - borderWidth;
                float bot = bounds.bottom + borderWidth;
                path.moveTo(x, top);
                path.lineTo(x, bot);
                break;
            }
            case 3: {
                //vertical
                float x = bounds.centerX();
                float top = bounds.top - borderWidth;
                float bot = bounds.bottom + borderWidth;
                float y = bounds.centerY();
                path.moveTo(x, top);
                path.lineTo(x, bot);
                //horizontal
                float xstart = bounds.centerX();
                float xend = bounds.right + borderWidth;
                path.moveTo(xstart, y);
                path.lineTo(xend, y);
                break;
            }
            default: {//both vertical & horizontal .. by a border
                //vertical
                float x = bounds.centerX();
                float top = bounds.top - borderWidth;
                float bot = bounds.bottom + borderWidth;
                path.moveTo(x, top);
                path.lineTo(x, bot);

                //horizontal
                float xstart = bounds.left - borderWidth;
                float xend = bounds.right + borderWidth;
                float y = bounds.centerY();
                path.moveTo(xstart, y);
                path.lineTo(xend, y);
            }
            break;
        }
        canvas.drawPath(path, AvatarManager.getInstance().getDividerPaint());
    }


    /**
     * The badge circle is inset by a third of the width minus the avatar padding. For example, a
     * width of 90 with padding 0 gives an offset of 30 and a 30-pixel circle in the centre. The
     * text is half the circle's height, and its baseline is raised by half the spare height so it
     * sits vertically centred.
     */
    protected void drawCountBadge(Canvas canvas) {
        //Circle with the member count
        Paint backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(GlideApplication.instance.getResources().getColor(R.color.super_light_gray));
        RectF arcBoundsForCount = new RectF();
        float offset = bounds.width() / 3f - AvatarManager.getInstance().getAvatarPadding();

        arcBoundsForCount.set(bounds.left + offset,
                bounds.top + offset,
                bounds.right - offset,
                bounds.bottom - offset);
        canvas.drawArc(arcBoundsForCount, 0, 360, true, backgroundPaint);
        String countString = new StringBuilder("").append(memberCount).toString();
        Paint apaint = new Paint();
        apaint.setAntiAlias(true);
        apaint.setTextAlign(Paint.Align.CENTER);
        apaint.setTextSize(arcBoundsForCount.height() * 0.5f);
        apaint.setColor(Color.WHITE);
        Rect textBounds = new Rect();
        apaint.getTextBounds(countString, 0, countString.length(), textBounds);
        canvas.drawText(countString, arcBoundsForCount.left + arcBoundsForCount.width() / 2f, arcBoundsForCount.bottom - (arcBoundsForCount.height() - textBounds.height()) / 2f, apaint);
        //circle outline
        apaint.setStyle(Paint.Style.STROKE);
        apaint.setAntiAlias(true);
        apaint.setStrokeWidth(AvatarManager.getInstance().getBorderWidth());
        canvas.drawArc(arcBoundsForCount, 0, 360, false, apaint);
    }

    /**
     * Only slices that already have a paint at the time of the call are changed.
     */
    @Override
    public void setAlpha(int i) {
        for (AvatarItem avatarItem : avatars) {
            if (avatarItem.paint != null) {
                avatarItem.paint.setAlpha(i);
            }
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        for (AvatarItem avatarItem : avatars) {
            if (avatarItem.paint != null) {
                avatarItem.paint.setColorFilter(colorFilter);
            }
        }
    }

    /**
     * Layouts 2 and 3 use the shared border width; every other layout uses the value from
     * setBorderWidth().
     */
    public float getInset(){
        return (layoutType == 2 || layoutType == 3) ? AvatarManager.getInstance().getBorderWidth() : mBorderWidth;
    }

    /**
     * Replaces the soft reference with a weak one to the same view. The drawable is marked
     * attached even when there is no view.
     */
    public void attachView() {
        View v = getView();
        if (v != null) {
            viewRef = new WeakReference<View>(v);
        }
        this.attached = true;
    }
    /**
     * A square rect is copied and then padded. A non-square rect is replaced by its largest
     * centred square, which is passed to super.setBounds() before returning early. Because those
     * bounds differ, Drawable.setBounds calls onBoundsChange again with the square, which takes
     * the first branch; the reentrant lock allows this nested acquisition.
     */
    @Override
    protected void onBoundsChange(Rect bounds) {
        try {
            lock.lock();
            if (bounds.width() == bounds.height()) {
                this.bounds.set(bounds);
                super.setBounds(bounds);
            } else {
                // Integer halves: a 100x60 rect at the origin gives radius 30 and centre (50,30),
                // so the square is (20,0,80,60).
                float radius = Math.min(bounds.width() / 2, bounds.height() / 2);
                this.bounds.set(bounds.centerX() - radius, bounds.centerY() - radius, bounds.centerX() + radius, bounds.centerY() + radius);
                super.setBounds((int) this.bounds.left, (int) this.bounds.top, (int) this.bounds.right, (int) this.bounds.bottom);
                return;
            }
            float padding = AvatarManager.getInstance().getAvatarPadding();
            this.bounds.set(this.bounds.left + padding, this.bounds.top + padding, this.bounds.right - padding, this.bounds.bottom - padding);

            // Items refresh while the lock is held, so draw() never sees new bounds with stale
            // item state.
            for (AvatarItem item : avatars) {
                item.refresh();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * A soft reference keeps the view until memory is low; attachView() later weakens it.
     */
    public void setView(View view) {
        if (view == null) {
            viewRef = null;
        } else {
            viewRef = new SoftReference<View>(view);
        }
    }

    public void setBorderWidth(float width) {
        this.mBorderWidth = width;
    }

    /**
     * Bitmap format of toBitmap().
     */
    public void setAvatarConfig(Bitmap.Config avatarConfig) {
        this.avatarConfig = avatarConfig;
    }

    /**
     * Draws the given picture in every slice whose avatar has not loaded yet; a loaded avatar
     * replaces it.
     */
    public void setDefaultAvatar(Bitmap defaultAvatar) {
        if (defaultAvatar == null) {
            return;
        }
        for (AvatarItem avatarItem : avatars) {
            if (avatarItem.paint == null) {
                // The fresh identity matrix lets updateShaderMatrix() scale once from scratch on
                // the next draw().
                Shader shader = new BitmapShader(defaultAvatar, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setShader(shader);
                avatarItem.bitmap = defaultAvatar;
                avatarItem.matrix = new Matrix();
                shader.setLocalMatrix(avatarItem.matrix);
                avatarItem.needsRedraw = true;
                avatarItem.paint = paint;
            }
        }
        refresh();
    }

    public void setDebugTag(String debugTag) {
        this.debugTag = debugTag;
    }

    /**
     * Detaches this drawable from its view and drops its loading listener, so avatar loads still
     * in flight no longer redraw a view that now shows another drawable.
     */
    public void cancelLoad() {
        // Also marks the drawable destroyed, which isDestroyed() reports from then on.
        Utils.log("BasicAvatarsDrawable", "cancelLoad() " + (debugTag == null ? "" : debugTag), Log.VERBOSE);
        setView(null);
        mOnLoadingComplete = null;
        destroyed = true;
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }
    /**
     * Resizes this drawable itself to the badge dimension, going through onBoundsChange() and its
     * padding, and then draws one frame into a new bitmap using avatarConfig.
     */
    public Bitmap toBitmap(){
        int noteBitmapSize = (int)GlideApplication.instance.getResources().getDimension(R.dimen.chat_bubble_badge_size);
        BasicAvatarDrawable.this.setBounds(new Rect(0, 0, noteBitmapSize, noteBitmapSize));
        Bitmap avatarBitmap = Bitmap.createBitmap(noteBitmapSize, noteBitmapSize, avatarConfig);
        Canvas canvas = new Canvas(avatarBitmap);
        BasicAvatarDrawable.this.draw(canvas);
        return avatarBitmap;
    }
    /**
     * drawArc angles run clockwise from three o'clock. Two items become the right half (270, 180)
     * and the left half (90, 180). Three items become the left half, the top-right quarter and the
     * bottom-right quarter. Four items run clockwise from the top-right quarter. Sizes above four
     * keep their old angles and are logged.
     */
    protected void layoutAvatars() {
        int size = avatars.size();
        switch (size) {
            case 0:
            case 1:
                break;
            case 2: {
                avatars.get(0).setAngles(270, 180);
                avatars.get(1).setAngles(90, 180);
                break;
            }
            case 3: {
                avatars.get(0).setAngles(90, 180);
                avatars.get(1).setAngles(270, 90);
                avatars.get(2).setAngles(0, 90);
                break;
            }
            case 4: {
                avatars.get(0).setAngles(270, 90);
                avatars.get(1).setAngles(0, 90);
                avatars.get(2).setAngles(90, 90);
                avatars.get(3).setAngles(180, 90);
                break;
            }
            default:
                Utils.log("BasicAvatarsDrawable", "avatars size = " + avatars.size(), Log.VERBOSE);
                break;
        }
    }
}
