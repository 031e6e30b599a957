/*
 * A toggle icon that stacks a fill image over an outline image and animates the fill image's scale
 * between hidden and full size. The state is stored as a view tag under
 * R.id.action_menu_presenter: 0 means filled and 8 means empty. onClick() flips it through
 * animateToState(), while setFavorite() and setFill() set it instantly. setOnClickListener()
 * stores the caller's listener and always registers the view itself, so every click animates first
 * and then forwards.
 */
package com.ixbeto.glideapp.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.UiUtils;
import com.ixbeto.glideapp.Utils.Utils;

public class FillImageView extends FrameLayout implements View.OnClickListener {

    private ImageView mFillImage;
    private ImageView mOutlineImage;
    private View.OnClickListener mListener;
    private boolean mClickDelegated;

    public FillImageView(Context context) {
        super(context);

        init(context, null);
    }

    public FillImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public FillImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
    }

    /**
     * Child images are built only when the view is inflated with attributes outside edit mode.
     */
    private void init(Context context, AttributeSet attrs) {
        if (this.isInEditMode())
            return;

        if (attrs == null)
            return;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FillImageView);

        if (a == null)
            return;

        // attribute indices: 0 outline drawable, 1 fill drawable, 2 click delegation
        Integer fillRes = a.getResourceId(1, 0);
        Integer outlineRes = a.getResourceId(0, 0);
        // Click handling is on unless the attribute turns it off.
        mClickDelegated = a.getBoolean(2, true);
        if (mClickDelegated) setOnClickListener(this);

        int resPadding = Utils.dpToPxInt(8);

        if (outlineRes != null) {
            mOutlineImage = new ImageView(context);
            mOutlineImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mOutlineImage.setImageResource(outlineRes);
            mOutlineImage.setBackground(UiUtils.getDrawable(R.drawable.circle_darkgray));
            mOutlineImage.setPadding(resPadding, resPadding, resPadding, resPadding);
            addView(mOutlineImage);
        }

        if (fillRes != null) {
            mFillImage = new ImageView(context);
            mFillImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mFillImage.setImageResource(fillRes);
            // The fill image starts at scale 0, hidden, which matches the initial state 8 set
            // below.
            mFillImage.setScaleX(0.f);
            mFillImage.setScaleY(0.f);
            mFillImage.setPadding(resPadding, resPadding, resPadding, resPadding);
            addView(mFillImage);
        }

        setTag(R.id.action_menu_presenter, 8);

        if (a != null) {
            a.recycle();
        }
    }

    /**
     * Animates only when the state is new or no state has been recorded yet. State 0 grows the
     * fill to full size with an overshoot over 500 ms; any other state shrinks it with
     * acceleration over 300 ms. The tag is updated either way.
     */
    public void animateToState(int state) {
        Integer existingState = (Integer) getTag(R.id.action_menu_presenter);

        if (existingState == null || existingState != state) {
            boolean fill = state == 0;

            // Cancelling first makes the new animation start from the current scale instead of
            // competing with a running one.
            mFillImage.animate().cancel();
            mFillImage.animate().withLayer().scaleX(fill ? 1.f : 0.f).scaleY(fill ? 1.f : 0.f).setInterpolator(fill ? new OvershootInterpolator(3.0f) : new AccelerateInterpolator()).setDuration(fill ? 500 : 300).start();
        }

        setTag(R.id.action_menu_presenter, state);
    }

    @Override
    public void onClick(View v) {
        // With no recorded state, the click only forwards without animating.
        Integer existingState = (Integer) getTag(R.id.action_menu_presenter);

        if (existingState != null) {
            animateToState(existingState == 0 ? 8 : 0);
        }

        // the view registers itself as listener; calling it again would recurse endlessly
        if (mListener != null && mListener != this) {
            mListener.onClick(v);
        }
    }

    /**
     * Sets the state tag and snaps the image without animation, so a later click flips from the
     * correct state.
     */
    public void setFavorite(boolean isFav) {
        setTag(R.id.action_menu_presenter, isFav ? 0 : 8);
        setFill(isFav);
    }

    /**
     * Cancels any running animation so it cannot overwrite the scale set here.
     */
    public void setFill(boolean isFill) {
        mFillImage.animate().cancel();
        if (isFill) {
            mFillImage.setScaleX(1.f);
            mFillImage.setScaleY(1.f);
        } else {
            mFillImage.setScaleX(0.f);
            mFillImage.setScaleY(0.f);
        }
    }

    /**
     * init() calls this with the view itself, which is why onClick() skips mListener when it is
     * this.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        mListener = listener;
        super.setOnClickListener(this);
    }
}
