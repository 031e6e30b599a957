package com.ixbeto.glideapp.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Horizontally scrolling tab strip driven by a ViewPager. The selected tab's title is drawn in
 * selectedTextColor and the others in gray.
 */
public class SlidingTabLayoutText extends HorizontalScrollView {

    private static final int selectedTextColor = Color.parseColor("#0099FF");
    private int tabLayoutResId;
    private int tabTitleResId;

    public interface TabColorizer {

    }

    /**
     * A simple listener that is used with each tab created in
     * {@link #setViewPager(ViewPager)} to handle click events and switch the {@link ViewPager}
     * tab.
     */
    private class TabClickListener implements OnClickListener {

        TabClickListener() {
        }

        @Override
        public void onClick(View v) {
            // The tab is matched by identity among the strip's children, so tabs must be added in
            // page order.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    viewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {

        private int scrollState;

        InternalViewPagerListener() {
        }

        /**
         * Keeps the strip and scroll position in step with the pager while it moves, and ignores
         * positions outside the strip. extraOffset is the share of the current tab already passed;
         * 0.5 on a 200 px tab scrolls 100 px further.
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            int tabStripChildCount = tabStrip.getChildCount();
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }

            tabStrip.onViewPagerPageChanged(position, positionOffset);

            View selectedTitle = tabStrip.getChildAt(position);
            int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Stored so that d snaps the strip only when the pager is idle; while the pager moves,
            // a tracks the position.
            scrollState = state;

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // 0: the pager is idle
            if (scrollState == 0) {
                tabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }

            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }

            // Every strip child is cast to TextView, so a custom tab layout must have a TextView
            // as its root.
            if(tabStrip != null) {
                for (int i = 0; i < tabStrip.getChildCount(); i++) {
                    TextView tv  = (TextView) tabStrip.getChildAt(i);

                    if(i == position){
                        tv.setTextColor(selectedTextColor);
                    } else {
                        tv.setTextColor(Color.GRAY);
                    }

                }
            }

        }
    }

    private int tabScrollOffset;
    private final SlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;

    public SlidingTabLayoutText(Context context) {
        this(context, null);
    }

    public SlidingTabLayoutText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayoutText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);

        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        // 24 dp, kept to the left of the selected tab when scrolling; density 2 gives 48 px.
        tabScrollOffset = (int) (getResources().getDisplayMetrics().density * 24);

        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Set the custom {@link SlidingTabLayout.TabColorizer} to be used.
     * <p>
     * If you only require simple custimisation then you can use
     * {@link #setSelectedIndicatorColors(int[])} and
     * {@link #setDividerColors(int[])} to achieve similar effects.
     */
    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.setCustomTabColorizer(tabColorizer);
    }



    /**
     * Set the layout used for each tab and the id of its title {@link TextView}.
     */
    public void setCustomTabView(int tabLayoutResId, int tabTitleResId) {
        this.tabLayoutResId = tabLayoutResId;
        this.tabTitleResId = tabTitleResId;
    }

    /**
     * Set the colors to use for the faint dividers between tabs.
     */
    public void setDividerColors(int... colors) {
        tabStrip.setDividerColors(colors);
    }

    /**
     * Set the thickness of the selected tab indicator.
     *
     * @param thickness.
     */
    public void setIndicatorThickness(int thickness) {
        tabStrip.setIndicatorThickness(thickness);
    }

    /**
     * Set the {@link ViewPager.OnPageChangeListener}. When using {@link SlidingTabLayoutText} you are
     * required to set any {@link ViewPager.OnPageChangeListener} through this method. This is so
     * that the layout can update it's scroll position correctly.
     *
     * @see ViewPager#setOnPageChangeListener(ViewPager.OnPageChangeListener)
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    /**
     * Set the colors to use for the selected tab indicator.
     */
    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    /**
     * Create a custom tabLayout and insert it into the tab view ( {@link SlidingTabStrip} )
     *
     * Sets the associated view pager. Note that the assumption here is that the
     * pager content (number of tabs and tab titles) does not change after this
     * call has been made.
     */
    public void setViewPager(ViewPager viewPager) {

        // Cleared first so that calling again does not duplicate tabs. A null pager leaves the
        // strip empty.
        tabStrip.removeAllViews();

        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.setOnPageChangeListener(new InternalViewPagerListener());

            PagerAdapter pagerAdapter = viewPager.getAdapter();
            View tabView;
            TextView tabTitleView;


            TabClickListener tabClickListener = new TabClickListener();

            for (int i = 0; i < pagerAdapter.getCount(); i++) {

                tabView = null;
                tabTitleView = null;

                // Load the tabLayout from the tabLayout resource id.
                if (tabLayoutResId != 0) {
                    tabView = LayoutInflater.from(getContext()).inflate(tabLayoutResId, tabStrip, false);
                    tabTitleView = (TextView) tabView.findViewById(tabTitleResId);

                }

                if (tabView == null) {
                    tabTitleView = (TextView) createDefaultTitleTabView(getContext());
                    tabView = tabTitleView;
                }

                if (tabTitleView == null && TextView.class.isInstance(tabView)) {
                    tabTitleView = (TextView) tabView;
                }

                // tabTitleView is non-null only if the custom layout contains tabTitleResId or is
                // itself a TextView; otherwise this line throws.
                tabTitleView.setText(pagerAdapter.getPageTitle(i));
                tabView.setOnClickListener(tabClickListener);

                // If first tab then color it blue
                if( i == 0){
                    tabTitleView.setTextColor(selectedTextColor);
                }



                // Add the tabLayout view to the tabStrip
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                // Equal weights, together with fillViewport, share the width evenly when all tabs
                // fit.
                params.weight = 1; // set weight
                tabStrip.addView(tabView, params);
            }
        }

    }

    /**
     * Create a bold, centered, all caps title view used when no custom tab layout is set.
     */
    private TextView createDefaultTitleTabView(Context context) {
        TextView textView = new TextView(context);
        // 17 is Gravity.CENTER, that is CENTER_HORIZONTAL (1) with CENTER_VERTICAL (16).
        textView.setGravity(17);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        textView.setTypeface(Typeface.DEFAULT_BOLD);

        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        textView.setBackgroundResource(outValue.resourceId);
        textView.setAllCaps(true);

        int padding = (int) (getResources().getDisplayMetrics().density * 10f);
        textView.setPadding(padding, padding, padding, padding);

        return textView;
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        if ((tabStripChildCount == 0) || (tabIndex < 0) || (tabIndex >= tabStripChildCount)) {
            return;
        }

        View selectedTitle = tabStrip.getChildAt(tabIndex);
        if (selectedTitle != null) {
            int x = selectedTitle.getLeft() + positionOffset;

            // Only the first tab at rest scrolls to its own left edge. Otherwise a tab at left 300
            // with a 48 px tabScrollOffset scrolls to 252.
            if (tabIndex > 0 || positionOffset > 0) {
                // If we're not at the first child and are mid-scroll, make sure we obey the offset
                x -= tabScrollOffset;
            }

            scrollTo(x, 0);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

}
