package com.ixbeto.glideapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixbeto.glideapp.R;

/**
 * Forwards every touch to the FiltersPager and controls whether the parent list may intercept. It
 * keeps a pinch or a full-screen drag inside the preview while the parent can still scroll on
 * single-finger touches.
 */
public class ViewFinderContainerLayout extends RelativeLayout {
    private boolean isFullScreen;
    private View filtersView;
    private boolean isInterceptingTouch = false;

    public ViewFinderContainerLayout(Context context) {
        super(context);
    }

    public ViewFinderContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewFinderContainerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // FiltersPager is looked up lazily on the first touch
        int action;
        if (filtersView == null) {
            filtersView = findViewById(R.id.filtersPager);
        }
        if (filtersView != null) {
            FiltersPager filtersPager = (FiltersPager) filtersView;
            filtersPager.onParentTouchEvent(event);
        }

        action = event.getAction();
        // In full screen, the first move stops the parent list from stealing the gesture.
        if (isFullScreen && action == MotionEvent.ACTION_MOVE && !isInterceptingTouch) {
            getParent().requestDisallowInterceptTouchEvent(true);
            isInterceptingTouch = true;
        }

        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            getParent().requestDisallowInterceptTouchEvent(false);
            isInterceptingTouch = false;
        }

        // First-finger down and any finger lift give touches back to the parent. Any other action
        // from POINTER_DOWN upward, such as a second finger, keeps them here. Comparing the raw
        // action to POINTER_DOWN also matches events that carry a pointer index.
        if ((action == MotionEvent.ACTION_DOWN && event.getPointerId(0) == 0) || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP) {
            //if we are using the first finger then allow the parent to use the touch as well
            getParent().requestDisallowInterceptTouchEvent(false);
            isInterceptingTouch = false;
        } else if (action >= MotionEvent.ACTION_POINTER_DOWN) {
            //if we are using two fingers in the viewfinder, do not allow the parent to use any touches
            getParent().requestDisallowInterceptTouchEvent(true);
            isInterceptingTouch = true;
        }
        return super.dispatchTouchEvent(event);

    }

    public void setIsFullScreen(boolean isFullScreen) {
        this.isFullScreen = isFullScreen;
    }
}
