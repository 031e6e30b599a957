package com.ixbeto.glideapp.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The front/back camera button of the viewfinder. It takes no touches while the viewfinder animates between its small and full-screen
 * sizes.
 */
public class FlipCameraView extends AppCompatImageView {

    private boolean midAnimation;

    public FlipCameraView(Context context) {
        super(context);
    }

    public FlipCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlipCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIsMidAnimation(boolean midAnimation) {
        this.midAnimation = midAnimation;
        if (midAnimation) {
            setPressed(false);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (midAnimation) {
            return false;
        }
        return super.onTouchEvent(event);
    }
}
