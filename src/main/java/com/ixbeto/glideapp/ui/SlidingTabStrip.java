/*
 * The tab layout passes pager scroll state to onViewPagerPageChanged, and onDraw turns the stored
 * position and offset into the indicator's span and colour by interpolating between the current
 * tab and the next. The colour arrays are indexed by tab position modulo their length, so one
 * colour covers every tab and longer arrays repeat. Each setter triggers a redraw.
 */
package com.ixbeto.glideapp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of tabs inside SlidingTabLayoutText. It draws a thin bottom border, faint dividers
 * between tabs and an indicator under the selected tab that slides with the pager.
 */
class SlidingTabStrip extends LinearLayout {

    private static final int DEFAULT_INDICATOR_COLOR = Color.parseColor("#0099FF");
    private static final int DEFAULT_DIVIDER_COLOR = Color.argb(0x20, 0, 0, 0);
    private static final int BOTTOM_BORDER_COLOR = Color.argb(0x26, 0, 0, 0);

    private final float density;
    private final Paint bottomBorderPaint = new Paint();
    private final Paint indicatorPaint = new Paint();
    private final Paint dividerPaint = new Paint();

    private int indicatorThickness;
    private int[] indicatorColors = {DEFAULT_INDICATOR_COLOR};
    private int[] dividerColors = {DEFAULT_DIVIDER_COLOR};
    private SlidingTabLayoutText.TabColorizer customTabColorizer;

    private int selectedPosition;
    private float selectionOffset;

    SlidingTabStrip(Context context) {
        super(context);
        // A LinearLayout skips onDraw by default; this turns drawing back on.
        setWillNotDraw(false);
        density = getResources().getDisplayMetrics().density;
        // 3 dp, for example 6 px at density 2.0.
        indicatorThickness = (int) (3 * density);
        bottomBorderPaint.setColor(BOTTOM_BORDER_COLOR);
        // At least one pixel: density 0.75 casts to 0 and is raised to 1.
        dividerPaint.setStrokeWidth(Math.max(1, (int) density));
    }

    void setCustomTabColorizer(SlidingTabLayoutText.TabColorizer customTabColorizer) {
        this.customTabColorizer = customTabColorizer;
        invalidate();
    }

    void setSelectedIndicatorColors(int... colors) {
        // Must hold at least one colour, because colorAt takes the position modulo the array
        // length.
        indicatorColors = colors;
        invalidate();
    }

    void setDividerColors(int... colors) {
        dividerColors = colors;
        invalidate();
    }

    void setIndicatorThickness(int thickness) {
        indicatorThickness = thickness;
        invalidate();
    }

    /**
     * @param position       the page on the left while scrolling, or the selected page
     * @param positionOffset how far (0..1) the pager has moved towards the next page
     */
    void onViewPagerPageChanged(int position, float positionOffset) {
        selectedPosition = position;
        selectionOffset = positionOffset;
        invalidate();
    }

    private static int colorAt(int[] colors, int position) {
        // With three colours, position 4 uses colors[1].
        return colors[position % colors.length];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();

        // If selectedPosition lies past the last tab, no indicator is drawn.
        if (childCount > 0 && selectedPosition < childCount) {
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = colorAt(indicatorColors, selectedPosition);

            // Between two pages the indicator slides and blends towards the next tab.
            if (selectionOffset > 0f && selectedPosition < childCount - 1) {
                int nextColor = colorAt(indicatorColors, selectedPosition + 1);
                if (color != nextColor) {
                    // The next colour is weighted by the offset: 0.25 takes 25% of the next colour
                    // and 75% of the current one.
                    color = blendColors(nextColor, color, selectionOffset);
                }
                View nextTitle = getChildAt(selectedPosition + 1);
                // For example, if the current tab spans 0..100, the next spans 100..220 and the
                // offset is 0.5, the indicator runs from 50 to 160.
                left = (int) (selectionOffset * nextTitle.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTitle.getRight() + (1f - selectionOffset) * right);
            }

            indicatorPaint.setColor(color);
            // The bottom border is drawn after this, so its line lies over the indicator's lowest
            // row.
            canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
        }

        canvas.drawRect(0, height - Math.max(1, (int) density), getWidth(), height, bottomBorderPaint);

        // Dividers cover the middle half of the height: a height of 48 gives lines from 12 to 36.
        int dividerTop = height / 4;
        // One fewer divider than tabs, each drawn at a tab's right edge.
        for (int i = 0; i < childCount - 1; i++) {
            View child = getChildAt(i);
            dividerPaint.setColor(colorAt(dividerColors, i));
            canvas.drawLine(child.getRight(), dividerTop, child.getRight(), height - dividerTop, dividerPaint);
        }
    }

    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRation = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRation);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRation);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRation);
        // Alpha is dropped, so the blend is always opaque; each channel is truncated toward zero.
        return Color.rgb((int) r, (int) g, (int) b);
    }
}
