/*
 * Stacks image views centred on top of each other in a FrameLayout, one per drawable resource id.
 * It gives indexed access to each child and to a layer-backed animator for it, and clipping is
 * turned off so the children can draw past the frame's bounds.
 */
package com.ixbeto.glideapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixbeto.glideapp.Utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class MultiImageView extends FrameLayout {

    private List<ImageView> views;

    public MultiImageView(Context context) {
        super(context);
        init(context, 0);
    }

    public MultiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, 0);
    }

    public MultiImageView(Context context, int[] imgResIds) {
        super(context);
        init(context, imgResIds);
    }

    public MultiImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, 0);
    }

    /**
     * The constructors without an id array pass a single id of 0, so they still create exactly one
     * child. The background is set inside the loop, so an empty array leaves the view with no
     * children and no background.
     */
    private void init(Context context, int... imgResIds) {
        views = new ArrayList<>();

        for (int i = 0; i < imgResIds.length; i++) {
            ImageView view = new ImageView(context);
            view.setImageResource(imgResIds[i]);
            addView(view);
            views.add(view);
            // addView has already given the child FrameLayout parameters, so these values are
            // changed on that same object.
            LayoutParams params = (LayoutParams) view.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            setBackground(UiUtils.getDrawable(2131231762));
        }

        setClipChildren(false);
    }

    /**
     * withLayer runs the animation on a hardware layer. An index outside the children list throws
     * IndexOutOfBoundsException, and the same applies to getImageView.
     */
    public ViewPropertyAnimator animateChild(int index) {
        return views.get(index).animate().withLayer();
    }

    public ImageView getImageView(int index) {
        return views.get(index);
    }
}
