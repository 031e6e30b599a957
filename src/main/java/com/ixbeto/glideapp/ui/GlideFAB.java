/*
 * Builds a horizontal widget from a text label followed by a frame that stacks a background image
 * under an icon image, each set from the GlideFAB XML attributes or from fallback resources. An
 * icon change through animateImage plays a swap-out animation at once and, 200 ms later, a swap-in
 * animation while the new drawable is installed. The icon's view tag holds the resource id last
 * requested by animateImage or setImage, so a repeat request for the same image does nothing. The
 * label and the icon can be shown or hidden directly or animated through the shared
 * GlideViewAnimator.
 */
package com.ixbeto.glideapp.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.GlideViewAnimator;

/**
 * custom FAB which will have the ability to have its image swapped
 * with an animation, comes with a textview which can be toggled in visibility
 */

public class GlideFAB extends LinearLayout {

    /**
     * Holds backgroundView and iconView; the child added later draws on top, so the icon sits over
     * the background.
     */
    private FrameLayout imageContainer;
    private ImageView iconView;
    private ImageView backgroundView;
    private TextView label;
    /**
     * Both animations are loaded once in initialize and reused by every icon swap.
     */
    private Animation swapInAnimation;
    private Animation swapOutAnimation;
    private int backgroundResId;

    public GlideFAB(Context context) {
        super(context);
        initialize(context, null);
    }

    public GlideFAB(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs) {
        imageContainer = new FrameLayout(context);

        setOrientation(LinearLayout.HORIZONTAL);

        // text creation and setup
        label = new TextView(context);
        label.setBackgroundResource(2131231118);
        label.setTextColor(context.getResources().getColor(2131100367));
        label.setGravity(Gravity.CENTER);
        setGravity(Gravity.CENTER_VERTICAL);
        label.setVisibility(View.GONE); // by default, we don't care about the label



        // getResourceId returns its default when an attribute is absent, so these stay -1 only
        // when attrs is null, and the else branches below then apply the same fallbacks.
        int imgRes = -1; // -1 used for comparison below (if > -1, we had used it)
        int bgRes = -1;
        // Stays null when no attributes were read, which leaves the label GONE as set above.
        Integer textVisibility = null;


        ////////////////////////////////////////////////////////////
        // attributes creation and setup
         backgroundView = new ImageView(context);
        if (attrs != null) {
            // The indices 0, 1 and 2 are positions in the R.styleable.GlideFAB array; recycling in
            // finally releases the TypedArray even if a read throws.
            TypedArray atts = context.obtainStyledAttributes(attrs, R.styleable.GlideFAB, 0, 0);
            try {
                imgRes = atts.getResourceId(1, 2131231120);
                bgRes = atts.getResourceId(0, 2131231112);
                // The value goes straight to label.setVisibility, so the attribute must hold one
                // of the View visibility constants.
                textVisibility = atts.getInteger(2, View.GONE); //we may not want the default visibility to be GONE, but whatever


            } finally {
                atts.recycle();
            }
        }

        iconView = new ImageView(context);

        if(imgRes > -1)
            iconView.setBackgroundResource(imgRes);
        else
            iconView.setBackgroundResource(2131231120);

        iconView.getWidth();
        if(bgRes > -1){
            backgroundResId = bgRes;
            backgroundView.setBackgroundResource(bgRes);
        }
        else
            backgroundView.setBackgroundResource(2131231112);

        if(textVisibility != null)
            label.setVisibility(textVisibility);

        ///////////////////////////////////////////////////////////////



        imageContainer.addView(backgroundView);
        // backgroundView was added just before, so the icon is stacked above it; the label is
        // added ahead of the container, which places the text to the left of the image.
        imageContainer.addView(iconView);
        addView(label);
        addView(imageContainer);

        // animations setup
        swapInAnimation = AnimationUtils.loadAnimation(GlideApplication.appContext, R.anim.fab_icon_swap_in);
        // The animations load from the application context, not from the view's own context.
        swapOutAnimation = AnimationUtils.loadAnimation(GlideApplication.appContext, R.anim.fab_icon_swap_out);
    }

    /**
     * Swaps the icon only when imageResId differs from the tag; for example, with tag 7 a call
     * with 7 returns at once, while a call with 9 starts the swap-out and installs 9 after 200 ms.
     */
    public void animateImage(final int imageResId) {
        if (iconView == null) {
            return;
        }

        Integer currentResId = (Integer) iconView.getTag();
        if (currentResId == null || currentResId != imageResId) {
            // The runnable runs on the UI thread after 200 ms, and the drawable changes only then,
            // so the old image stays on screen during the swap-out.
            iconView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    iconView.startAnimation(swapInAnimation);
                    iconView.setBackgroundResource(imageResId);
                }
            }, 200);

            // The tag is set now rather than in the runnable, so a second call with the same id
            // inside the 200 ms window is ignored; calls with different ids each post a runnable,
            // and the last one posted sets the final image.
            iconView.setTag(imageResId);
            iconView.startAnimation(swapOutAnimation);
        }
    }

    @Override
    public Drawable getBackground() {
        return backgroundView.getBackground();
    }


    @Override
    public void setBackgroundResource(int resid){
        // The layout's own background is left unchanged; the null check covers calls made before
        // initialize has created backgroundView, when only the id is recorded.
        backgroundResId = resid;
        if(backgroundView != null) {
            backgroundView.setBackgroundResource(resid);
        }
    }

    /**
     * Changes the icon at once with no animation; updating the tag makes a later animateImage with
     * the same id a no-op.
     */
    public void setImage(int resid){
        iconView.setTag(resid);
        iconView.setBackgroundResource(resid);
    }

    /**
     * Returns early if the icon already has the requested visibility; values other than the three
     * View constants match no case and change nothing.
     */
    public void setImageVisibility(int visibility) {
        if (iconView == null || iconView.getVisibility() == visibility) {
            return;
        }
        switch (visibility) {
            case View.VISIBLE:
                GlideViewAnimator.getInstance().animateVisible(GlideApplication.appContext, iconView, 3 * 2, 0, 200);
                break;
            case View.INVISIBLE:
                GlideViewAnimator.getInstance().animateInvisible(GlideApplication.appContext, iconView, 3 * 2, 0, 200);
                break;

            case View.GONE:
                GlideViewAnimator.getInstance().animateGone(GlideApplication.appContext, iconView, 3 * 2, 0, 200);
                break;
        }
    }

    public void setText(CharSequence text) {
        if (label != null) {
            label.setText(text);
        }
    }


    public void setTextVisibility(int visibility){
        if (label == null || label.getVisibility() == visibility) {
            return;
        }
        label.setVisibility(visibility);
    }


    /**
     * For VISIBLE the label is first made INVISIBLE, so it takes its layout space before
     * animateVisible runs; INVISIBLE and GONE go to the animator with the same arguments
     * setImageVisibility uses.
     */
    public void setTextVisibilityAnim(int visibility){
        if (label == null || label.getVisibility() == visibility) {
            return;
        }
        switch(visibility){
            case View.VISIBLE:
                setTextVisibility(View.INVISIBLE);
                GlideViewAnimator.getInstance().animateVisible(GlideApplication.appContext, label, 3 * 2, 0, 200);
                break;
            case View.INVISIBLE:
                GlideViewAnimator.getInstance().animateInvisible(GlideApplication.appContext, label, 3 * 2, 0, 200);
                break;
            case View.GONE:
                GlideViewAnimator.getInstance().animateGone(GlideApplication.appContext, label, 3 * 2, 0, 200);
        }
    }

}
