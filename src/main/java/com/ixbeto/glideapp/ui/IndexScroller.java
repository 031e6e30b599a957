/*
 * Draws and handles touch for a section index strip along one side of a ListView, plus a large
 * centred bubble showing the section under the finger. layout, draw and onTouchEvent take the
 * host's size, canvas and touch events, and the section labels come from the adapter's
 * SectionIndexer. A Handler-driven state machine controls visibility: 0 hidden, 1 fading in, 2
 * held, 3 waiting and then fading out. scrollProgress is the alpha fraction that draw reads.
 * Touching inside the strip maps the y position to a section and scrolls the list to that
 * section's position.
 */
package com.ixbeto.glideapp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.ixbeto.glideapp.GlideApplication;

public class IndexScroller {

    private float scaledDensity;

    private float density;

    /**
     * 0 hidden, 1 fading in, 2 held fully visible, 3 fading out after a delay. It is changed only
     * through setState.
     */
    private int state = 0;

    /**
     * Strip rectangle, created by layout. draw and the touch checks rely on layout having run
     * first.
     */
    private RectF bounds;

    /**
     * Section under the finger during a drag, or -1 when not dragging; draw shows the bubble only
     * when it is 0 or more.
     */
    private int selectedIndex = -1;

    /**
     * Fraction from 0 to 1 that draw turns into the label alpha.
     */
    private float scrollProgress;

    private boolean dragging = false;

    private ListView listView = null;

    private SectionIndexer indexer = null;

    private Object[] sections = null;

    /**
     * False when layout found the strip too short for all labels; show then does nothing.
     */
    private boolean indexVisible = false;

    int textColor = GlideApplication.appContext.getResources().getColor(2131100051);

    private int width;

    private int height;

    /**
     * While false, the handler leaves states 2 and 3 alone, so the index stays fully visible.
     */
    private boolean enabled = true;

    private Typeface typeface;

    Paint largeTextPaint = new Paint();

    Paint backgroundPaint = new Paint();

    Paint itemPaint = new Paint();

    private float sideWidth;

    private float padding;

    private float margin;

    private float bubblePadding;

    /**
     * Height the strip needs, computed by setAdapter; layout compares bounds against it.
     */
    private float minBoundsHeight;

    /**
     * Both offsets take effect only at the next layout call.
     */
    private int topOffset = 0;

    private int bottomOffset = 0;

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (state) {
            case 1:
                // Each 10 ms tick closes 20% of the remaining gap: 0, 0.2, 0.36, 0.488 and so on.
                // After 11 ticks the gap is 0.8 to the 11th power, about 0.086, so the value
                // passes 0.9, snaps to 1 and enters state 2.
                scrollProgress += 0.2 * (1.0f - scrollProgress);
                if (scrollProgress > 0.9) {
                    scrollProgress = 1.0f;
                    setState(2);
                }
                listView.invalidate();
                // This re-arms the tick that setState(2) just removed. The next tick then moves
                // state 2 into state 3, so each fade-in ends with a 3 second hold followed by a
                // fade-out.
                scheduleMessage(10);
                break;
            case 2:
                if (enabled) {
                    setState(3);
                }
                break;
            case 3:
                if (enabled) {
                    // The fade-out mirrors the fade-in. Progress loses 20% per tick and reaches
                    // state 0 after 11 ticks, once it falls below 0.1.
                    scrollProgress -= 0.2 * scrollProgress;
                    if (scrollProgress < 0.1) {
                        scrollProgress = 0.0f;
                        setState(0);
                    }
                    listView.invalidate();
                    scheduleMessage(10);
                }
                break;
            }
        }

    };

    /**
     * Removing pending messages first keeps at most one tick queued.
     */
    private void scheduleMessage(long delay) {
        handler.removeMessages(0);
        handler.sendEmptyMessageAtTime(0, SystemClock.uptimeMillis() + delay);
    }

    private boolean useAlphabetLabels = true;

    /**
     * Values outside 0 to 3 are ignored. Entering 1 restarts from zero alpha, entering 3 sets full
     * alpha and waits 3000 ms before the first fade step, and entering 0 or 2 stops the ticks.
     */
    private void setState(int state) {
        if (state >= 0 && state <= 3) {
            this.state = state;
            switch (this.state) {
            case 0:
                handler.removeMessages(0);
                break;
            case 1:
                scrollProgress = 0.0f;
                scheduleMessage(0);
                break;
            case 2:
                handler.removeMessages(0);
                break;
            case 3:
                scrollProgress = 1.0f;
                scheduleMessage(3000);
                break;
            }
        }
    }

    public void hideAlphabetLabels() {
        useAlphabetLabels = false;
    }

    public void draw(Canvas canvas) {
        if (state == 0) {
            return;
        }
        // Only the strip labels fade; for example, a progress of 0.5 gives an alpha of 127. The
        // bubble and its background keep their own alpha.
        itemPaint.setAlpha((int) (255.0f * scrollProgress));
        if (sections != null && sections.length > 0) {
            if (selectedIndex >= 0) {
                String letter = (String) sections[selectedIndex];
                // With alphabet labels, sections 0 and 1 show as a and b in the asset font, with a
                // smaller size for b, and the others show their section text in the default font.
                // Without them, section 0 shows #.
                if (useAlphabetLabels) {
                    switch (selectedIndex) {
                    case 0:
                        largeTextPaint.setTextSize(50.0f * scaledDensity);
                        largeTextPaint.setTypeface(typeface);
                        letter = "a";
                        break;
                    case 1:
                        largeTextPaint.setTextSize(40.0f * scaledDensity);
                        largeTextPaint.setTypeface(typeface);
                        letter = "b";
                        break;
                    default:
                        largeTextPaint.setTextSize(50.0f * scaledDensity);
                        largeTextPaint.setTypeface(Typeface.DEFAULT);
                        break;
                    }
                } else {
                    if (selectedIndex == 0) {
                        letter = "#";
                    }
                    largeTextPaint.setTextSize(50.0f * scaledDensity);
                    largeTextPaint.setTypeface(Typeface.DEFAULT);
                }
                float textWidth = largeTextPaint.measureText(letter);
                float textHeight = largeTextPaint.descent()
                        + bubblePadding * 2 - largeTextPaint.ascent();
                // The bubble is a square whose side is the text height plus twice bubblePadding,
                // centred in the whole view.
                float size = textHeight;
                RectF b = new RectF((width - size) / 2, (height - size) / 2,
                        (width - size) / 2 + size, (height - size) / 2 + size);

                // With alphabet labels, a section whose text is # is skipped; indices 0 and 1
                // never are, because they were replaced above. Without alphabet labels, every
                // label is drawn.
                if (!letter.equals("#") || !useAlphabetLabels) {
                    canvas.drawRoundRect(b, 5 * density, 5 * density,
                            backgroundPaint);
                    canvas.drawText(letter, b.left + (size - textWidth) / 2 - 1,
                            b.top + bubblePadding - largeTextPaint.ascent() + 1,
                            largeTextPaint);
                }
            }
            // Each section gets an equal slice of the strip minus its padding, with its text
            // centred vertically in the slice. For example, a height of 500, padding of 10 and 24
            // sections give 20 px per slice.
            float sectionLength = (bounds.height() - 2 * padding)
                    / sections.length;
            float textHeight = itemPaint.descent()
                    - itemPaint.ascent();
            float textPadding = (sectionLength - textHeight) / 2;
            for (int i = 0; i < sections.length; i++) {
                String sectionText = sections[i].toString();
                if (useAlphabetLabels) {
                    switch (i) {
                    case 0:
                        itemPaint.setTypeface(typeface);
                        sectionText = "a";
                        break;
                    case 1:
                        itemPaint.setTypeface(typeface);
                        sectionText = "b";
                        break;
                    default:
                        itemPaint.setTypeface(Typeface.DEFAULT);
                        break;
                    }
                } else {
                    itemPaint.setTypeface(Typeface.DEFAULT);
                }
                float textWidth = itemPaint.measureText(sectionText);
                float paddingLeft = (sideWidth - textWidth) / 2;
                if (!sectionText.equals("#") || !useAlphabetLabels) {
                    canvas.drawText(sectionText, bounds.left + paddingLeft,
                            bounds.top + padding + i * sectionLength
                                    + textPadding - itemPaint.ascent(),
                            itemPaint);
                }
            }
        }
    }

    /**
     * The density values are read before setAdapter because it sizes its measuring paint with
     * scaledDensity.
     */
    public IndexScroller(Context context, ListView lv) {
        density = context.getResources().getDisplayMetrics().density;
        scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        listView = lv;
        setAdapter(listView.getAdapter());
        sideWidth = context.getResources().getDimensionPixelSize(
                2131165507);
        padding = context.getResources().getDimensionPixelSize(
                2131165506);
        margin = context.getResources().getDimensionPixelSize(
                2131165505);
        bubblePadding = density * 5;
        typeface = Typeface.createFromAsset(context.getAssets(),
                "glide_font.ttf");

        backgroundPaint.setColor(textColor);
        backgroundPaint.setAlpha(96);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setShadowLayer(3, 0, 0, Color.argb(64, 0, 0, 0));

        largeTextPaint.setColor(textColor);
        largeTextPaint.setAntiAlias(true);
        largeTextPaint.setTextSize(50.0f * scaledDensity);

        itemPaint.setColor(textColor);
        itemPaint.setAntiAlias(true);
        itemPaint.setTextSize(12.0f * scaledDensity);
    }

    /**
     * In right-to-left layouts, any x up to the strip's right edge plus margin counts, whatever
     * the y. Otherwise, any point right of the strip's left edge that lies within its vertical
     * span counts.
     */
    private boolean isTouchInside(float x, float y) {
        if (GlideApplication.isRtl()) {
            return x <= bounds.left + margin + sideWidth;
        }
        return x >= bounds.left && y >= bounds.top
                && y <= bounds.top + bounds.height();
    }

    public void layout(int width, int height) {
        this.width = width;
        this.height = height;
        if (GlideApplication.isRtl()) {
            // The strip sits on the left edge in right-to-left layouts and on the right edge
            // otherwise. It is inset horizontally by margin and vertically by padding plus the
            // offsets.
            bounds = new RectF(margin, padding + topOffset, 2 * margin + sideWidth,
                    height - padding - bottomOffset);
        } else {
            bounds = new RectF(width - margin - sideWidth, padding + topOffset,
                    width - margin, height - padding - bottomOffset);
        }
        // Every layout call either hides the index or restarts the fade-in.
        indexVisible = bounds.height() >= minBoundsHeight;
        if (!indexVisible) {
            setState(0);
        } else {
            setState(1);
        }

    }

    /**
     * y values above the first slice clamp to 0 and values below the last slice clamp to the last
     * index. For example, with 20 px slices, a y that is 45 px below bounds.top plus padding gives
     * 45 divided by 20, which is section 2.
     */
    private int getSectionForY(float y) {
        if (sections == null || sections.length == 0) {
            return 0;
        }
        if (y < bounds.top + padding) {
            return 0;
        }
        if (y >= bounds.top + bounds.height() - padding) {
            return sections.length - 1;
        }
        return (int) ((y - bounds.top - padding) / ((bounds.height() - 2 * padding) / sections.length));
    }

    /**
     * A down event inside the visible strip holds the index (state 2), starts a drag and jumps the
     * list. Move events select a section only while inside the strip, but they keep consuming the
     * touch. An up event ends the drag and starts the fade-out from state 2.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (state == 0) {
                return false;
            }
            if (isTouchInside(event.getX(), event.getY())) {
                setState(2);
                dragging = true;
                selectedIndex = getSectionForY(event.getY());
                listView.setSelection(indexer
                        .getPositionForSection(selectedIndex));
                return true;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (dragging) {
                if (isTouchInside(event.getX(), event.getY())) {
                    selectedIndex = getSectionForY(event.getY());
                    listView.setSelection(indexer
                            .getPositionForSection(selectedIndex));
                }
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
            boolean handled = false;
            if (dragging) {
                dragging = false;
                selectedIndex = -1;
                handled = true;
            }
            if (state == 2) {
                setState(3);
            }
            return handled;
        }
        return false;
    }

    public void setAdapter(Adapter adapter) {
        // An adapter without SectionIndexer leaves the earlier indexer and sections in place.
        if (adapter instanceof SectionIndexer) {
            indexer = (SectionIndexer) adapter;
            sections = indexer.getSections();
            if (sections == null) {
                return;
            }
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setTextSize(12.0f * scaledDensity);
            // The needed height is twice the padding plus the height of each section's first
            // character at 12 sp.
            minBoundsHeight = 2 * padding;
            Rect r = new Rect();
            for (int i = 0; i < sections.length; i++) {
                p.getTextBounds(sections[i].toString(), 0, 1, r);
                minBoundsHeight += r.height();
            }
        }
    }

    public void setBottomOffset(int i) {
        bottomOffset = i;
    }

    public void setTopOffset(int i) {
        topOffset = i;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * A hidden index starts fading in, and one that is fading out restarts its 3 second hold at
     * full alpha. States 1 and 2 are left as they are.
     */
    public void show() {
        if (!indexVisible) {
            return;
        }

        if (state == 0) {
            setState(1);
        } else if (state == 3) {
            setState(3);
        }
    }

    /**
     * Used after a hold to let the normal delayed fade-out proceed.
     */
    public void resumeFade() {
        if (state == 2) {
            setState(3);
        }
    }

}
