/*
 * A ViewPager whose FiltersAdapter both supplies the filter pages and remembers the current
 * filter: the pager starts on the adapter's current item, and every page selection is written back
 * to the adapter. Touches arrive two ways. Its own paging works only while fullScreen is set,
 * while onParentTouchEvent feeds a GestureDetector whatever fullScreen is. The hint state is
 * applied to existing pages in showHint and to later pages in addView, so all pages show the same
 * state.
 */
package com.ixbeto.glideapp.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.ixbeto.glideapp.Utils.FiltersAdapter;

/**
 * The camera filters over the viewfinder: one page per filter, swiped sideways in full screen;
 * the selected page sets the recorder's filter. The viewfinder's container hands every touch to
 * onParentTouchEvent, which turns a tap into the click listener and a vertical fling into a swipe
 * (0 = up, 1 = down).
 */
public class FiltersPager extends ViewPager {

    /**
     * direction is 0 for an upward fling and 1 for a downward one.
     */
    public interface onSwipe {
        void onSwiped(int direction);
    }

    private final FiltersAdapter filtersAdapter;
    private final GestureDetector gestureDetector;
    private onSwipe swipeListener;
    private View.OnClickListener clickListener;
    private boolean fullScreen;
    /**
     * Starts true, so pages are visible until showHint(false, ...) is called.
     */
    private boolean hintShown = true;

    public FiltersPager(Context context) {
        this(context, null);
    }

    public FiltersPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        filtersAdapter = new FiltersAdapter(context);
        setAdapter(filtersAdapter);
        // Jumps without animation, so the pager opens on the stored filter instead of scrolling
        // from page 0.
        setCurrentItem(filtersAdapter.getCurrentItem(), false);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Writes the page the user moved to back into the adapter as the current filter.
                filtersAdapter.setCurrentItem(position, true);
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (clickListener != null) {
                    clickListener.onClick(FiltersPager.this);
                }
                // Always reports the tap as handled, even when no click listener is set.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only a mostly vertical fling counts. Velocities (300, -1200) swipe up, while
                // (1500, 800) are not reported and are left to the pager's own paging.
                if (swipeListener != null && Math.abs(velocityY) > Math.abs(velocityX)) {
                    // A negative Y velocity means the finger moved up the screen, which gives
                    // direction 0.
                    swipeListener.onSwiped(velocityY < 0 ? 0 : 1);
                    return true;
                }
                return false;
            }
        });
    }

    public void setOnSwipe(onSwipe listener) {
        this.swipeListener = listener;
    }

    public void setOnClick(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Filters are swiped only in full screen; the small viewfinder leaves sideways drags to the
     * list around it.
     */
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    /**
     * Shows or hides the filter names on the pages, fading them when animate is set.
     */
    public void showHint(boolean show, boolean animate) {
        hintShown = show;
        float alpha = show ? 1f : 0f;
        for (int i = 0; i < getChildCount(); i++) {
            View page = getChildAt(i);
            // Cancelling first stops a running fade, so it can't keep changing the alpha after the
            // new state is set.
            page.animate().cancel();
            if (animate) {
                page.animate().alpha(alpha).setDuration(250).start();
            } else {
                page.setAlpha(alpha);
            }
        }
    }

    public void onParentTouchEvent(MotionEvent event) {
        // Every event of the gesture must be fed in, because the detector needs the down event to
        // recognise taps and flings.
        gestureDetector.onTouchEvent(event);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Pages added later follow the current hint state.
        child.setAlpha(hintShown ? 1f : 0f);
        super.addView(child, index, params);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Outside full screen it neither intercepts nor handles touches, so its children and its
        // parent get them instead.
        return fullScreen && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return fullScreen && super.onTouchEvent(ev);
    }
}
