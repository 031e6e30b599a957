/*
 * Inherits FlashImageView's touch blocking unchanged: setIsMidAnimation(true) makes it ignore
 * touches and clears its pressed state.
 */
package com.ixbeto.glideapp.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The front/back camera button of the viewfinder. Like the light button, it takes no touches while the viewfinder
 * animates between its small and full-screen sizes.
 */
public class FlipCameraView extends FlashImageView {

    public FlipCameraView(Context context) {
        super(context);
    }

    public FlipCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlipCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
