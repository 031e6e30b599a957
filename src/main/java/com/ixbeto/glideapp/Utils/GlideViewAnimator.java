package com.ixbeto.glideapp.Utils;

import android.content.Context;
import android.content.res.Resources;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

/**
 * The app's small view animations: fading views in and out, a video's move between its chat row
 * and full screen, and the interpolators the lists use.
 */
public class GlideViewAnimator {

    private static final long EXPAND_DURATION_MS = 250;

    /** Width of the device's screen, in pixels. */
    public static int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
    /** Width of a full-width list row, in pixels. */
    public static int itemWidth = screenWidth;

    private static GlideViewAnimator instance;

    private GlideViewAnimator() {
    }

    public static synchronized GlideViewAnimator getInstance() {
        if (instance == null) {
            instance = new GlideViewAnimator();
        }
        return instance;
    }

    /**
     * 0 linear, 1 decelerate, 2 accelerate, 3 accelerate-decelerate, 4 overshoot.
     */
    public static Interpolator getInterpolator(int type) {
        switch (type) {
            case 1:
                return new DecelerateInterpolator();
            case 2:
                return new AccelerateInterpolator();
            case 3:
                return new AccelerateDecelerateInterpolator();
            case 4:
                return new OvershootInterpolator();
            default:
                return new LinearInterpolator();
        }
    }

    /**
     * An interpolator with a strength: 0 decelerate, 1 overshoot (tension), 2 accelerate,
     * 3 anticipate (tension).
     */
    public static Interpolator createInterpolator(int type, float factor) {
        switch (type) {
            case 1:
                return new OvershootInterpolator(factor);
            case 2:
                return new AccelerateInterpolator(factor);
            case 3:
                return new AnticipateInterpolator(factor);
            default:
                return new DecelerateInterpolator(factor);
        }
    }

    /**
     * An easing curve: 1 ease-out, 2 ease-in, anything else ease-in-out.
     */
    public static Interpolator createEaseInterpolator(int type) {
        switch (type) {
            case 1:
                return new DecelerateInterpolator();
            case 2:
                return new AccelerateInterpolator();
            default:
                return new AccelerateDecelerateInterpolator();
        }
    }

    /**
     * A camera preview whose frame was animated to a new size is laid out again.
     */
    public static void onAnimationFinished(View preview) {
        if (preview != null) {
            preview.requestLayout();
        }
    }

    public static void onViewPressed(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /**
     * Brings a video from its chat row to full screen: the full-screen container fades in.
     */
    public static void animateExpand(View rowContainer, View fullScreenContainer, float aspectRatio, final Runnable afterAnimation) {
        fullScreenContainer.setAlpha(0f);
        fullScreenContainer.setVisibility(View.VISIBLE);
        fullScreenContainer.animate().alpha(1f).setDuration(EXPAND_DURATION_MS)
                .setInterpolator(getInterpolator(1))
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (afterAnimation != null) {
                            afterAnimation.run();
                        }
                    }
                }).start();
    }

    /**
     * Takes a full-screen video back to its chat row: the video shrinks towards the side of its
     * bubble (right for own messages) and fades, then afterAnimation moves it into the row.
     */
    public static void animateCollapse(boolean isOutgoing, View videoView, View rowContainer, float aspectRatio, final Runnable afterAnimation) {
        videoView.setPivotX(isOutgoing ? videoView.getWidth() : 0f);
        videoView.setPivotY(videoView.getHeight() / 2f);
        videoView.animate().alpha(0f).scaleX(0.5f).scaleY(0.5f).setDuration(EXPAND_DURATION_MS)
                .setInterpolator(getInterpolator(2))
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        videoView.setScaleX(1f);
                        videoView.setScaleY(1f);
                        if (afterAnimation != null) {
                            afterAnimation.run();
                        }
                    }
                }).start();
    }

    public void animateVisible(Context context, View view, int offsetDp, long startDelayMs, long durationMs) {
        view.animate().cancel();
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setTranslationY(Utils.dpToPx(offsetDp));
            view.setVisibility(View.VISIBLE);
        }
        view.animate().alpha(1f).translationY(0f).setStartDelay(startDelayMs).setDuration(durationMs)
                .setInterpolator(getInterpolator(1)).start();
    }

    public void animateInvisible(Context context, View view, int offsetDp, long startDelayMs, long durationMs) {
        animateOut(view, View.INVISIBLE, offsetDp, startDelayMs, durationMs);
    }

    public void animateGone(Context context, View view, int offsetDp, long startDelayMs, long durationMs) {
        animateOut(view, View.GONE, offsetDp, startDelayMs, durationMs);
    }

    private void animateOut(final View view, final int visibility, int offsetDp, long startDelayMs, long durationMs) {
        view.animate().cancel();
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(visibility);
            return;
        }
        view.animate().alpha(0f).translationY(Utils.dpToPx(offsetDp)).setStartDelay(startDelayMs).setDuration(durationMs)
                .setInterpolator(getInterpolator(2))
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(visibility);
                        view.setAlpha(1f);
                        view.setTranslationY(0f);
                    }
                }).start();
    }
}
