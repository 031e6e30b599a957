package com.ixbeto.glideapp.Utils;

import android.animation.Animator;

/**
 * Passes an animation's progress on as a state number: 0 started, 1 ended, 2 cancelled,
 * 3 repeated.
 */
public class GlideAnimatorListener implements Animator.AnimatorListener {

    public static final int STATE_STARTED = 0;
    public static final int STATE_ENDED = 1;
    public static final int STATE_CANCELLED = 2;
    public static final int STATE_REPEATED = 3;

    public interface AnimState {
        void onStateChanged(int state);
    }

    private final AnimState animState;

    public GlideAnimatorListener(AnimState animState) {
        this.animState = animState;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        animState.onStateChanged(STATE_STARTED);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        animState.onStateChanged(STATE_ENDED);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        animState.onStateChanged(STATE_CANCELLED);
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        animState.onStateChanged(STATE_REPEATED);
    }
}
