/*
 * Turns a ListView into a chat history list whose selection and scrolling requests pass through
 * its own rules. In scroll mode 2 the list is locked to the bottom: touches are neither
 * intercepted nor handled, and selections, smooth scrolls and transcript mode are forced to the
 * end. Otherwise a requested position gives way to a locked message id set within the last 5000
 * ms, or else to a pending position from scrollToMessage. A pending message is selected through
 * the adapter once its row becomes visible, checked in the wrapped scroll listener, or once a data
 * change lets its position be found. Runnables queued with postOnLayout run after the next layout
 * pass.
 */
package com.ixbeto.glideapp.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixbeto.glideapp.Utils.HistoryAdapter;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.VideoManager;

import java.util.ArrayList;

/**
 * Main chat history list
 */
public class HistoryListView extends ListView {


    /**
     * Holds a message id, not an index; findLockedPosition resolves it through the adapter, and
     * only within 5000 ms of lockedTime.
     */
    private String lockedPosition;
    /**
     * Tallest height seen so far, or -1 before the first size change.
     */
    private float lastHeight = -1;
    public boolean autoScroll = false;
    long lockedTime = 0;

    /**
     * Index to select once its row scrolls into view, or -1; pendingMessageId is looked up again
     * after each data change and is reset to an empty string once applied.
     */
    int pendingPosition = -1;
    String pendingMessageId = null;

    private float lastTouchY;
    private float currentTouchY;
    public boolean transcriptEnabled;

    private HistoryAdapter adapter;
    /**
     * Filled by postOnLayout and drained in insertion order at the end of the next onLayout.
     */
    ArrayList<Runnable> pendingRunnables = new ArrayList<Runnable>();

    /**
     * onResize receives true when the new height is above 97% of the tallest height seen, and
     * false for a larger shrink.
     */
    public interface onResizeListerner {
        void onResize(boolean smaller);
    }

    private onResizeListerner resizeListener = null;

    public HistoryListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupList();

    }

    public HistoryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupList();
    }

    public HistoryListView(Context context) {
        super(context);
        setupList();
    }

    private void setupList(){
        setLongClickable(true);
        setScrollingCacheEnabled(false);
        setHapticFeedbackEnabled(true);
    }

    /**
     * The adapter must be a HistoryAdapter or the cast throws; each call registers one more
     * observer.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        this.adapter = (HistoryAdapter) adapter;


        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Resolving the pending id again after a data change lets a message that arrives
                // after scrollToMessage still be scrolled to.
                if (!TextUtils.isEmpty(pendingMessageId)) {
                    int position = HistoryListView.this.adapter.getPositionOf(pendingMessageId);
                    if (position > -1) {
                        HistoryListView.selectAndScroll(HistoryListView.this, position);
                    }
                }
            }
        });
    }

    public void postOnLayout(Runnable r){
        if(r != null)
            pendingRunnables.add(r);
    }

    public void saveTouchY() {
        this.lastTouchY = currentTouchY;
    }

    /**
     * One past the last index, for example 11 for 10 rows; every request made while scrolling is
     * locked is sent here.
     */
    public int getAdjustedCount(){
        return getCount() + 1;
    }

    public int getScrollOffset(){
        return computeVerticalScrollOffset();
    }

    public boolean isAtEnd(){
        return getLastVisiblePosition() == getAdapter().getCount() -1;
    }

    /**
     * Clears the pending state before notifying the adapter, so a selection is applied once; the
     * adapter is told only when it returns a view for pos.
     */
    private void applyPendingSelection(int pos) {
        if (getAdapter() != null && adapter != null) {
            View view = adapter.getViewAt(pos);

            pendingMessageId = "";
            pendingPosition = -1;

            if (view != null) {
                adapter.onMessageSelected(adapter.getItem(pos), 0, true);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The runnables run after super.onLayout, so they see the children placed in this layout
        // pass.
        if(!pendingRunnables.isEmpty()){
            for(Runnable r1: pendingRunnables){
                r1.run();
            }
            pendingRunnables.clear();
        }
    }

    /**
     * setSelection goes through findLocation, which prefers pendingPosition. Absent a lock, for
     * pos 12 not yet selected, pendingPosition becomes 12 and setSelection(11) lands on 12; when
     * 12 is already selected and the adapter is set, applyPendingSelection has reset
     * pendingPosition to -1, so the jump lands on 11 before the smooth scroll to 12.
     */
    static void selectAndScroll(HistoryListView list, int pos) {
        // already selected, just apply the selection
        if (list.getSelectedItemPosition() == pos) {
            list.applyPendingSelection(pos);
        } else {
            // will be handled with ListView::OnScrollListener
            list.pendingPosition = pos;
        }
        list.setSelection(pos - 1);
        list.smoothScrollToPosition(pos);
    }

    /**
     * Returns -1 unless the adapter is set, a locked id exists and it was set at most 5000 ms ago;
     * callers treat any negative result as no lock.
     */
    private int findLockedPosition() {
        int lockedPosition = -1;
        if (adapter != null && !TextUtils.isEmpty(this.lockedPosition)) {
            long time = System.currentTimeMillis();
            if (time - lockedTime <= 5000) {
                lockedPosition = adapter.getPositionOf(this.lockedPosition);
            }
        }
        return lockedPosition;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float ratio;
        // Growth only raises lastHeight. With a tallest height of 1000, a new height of 980 gives
        // ratio 0.98 and onResize(true), while 600 gives 0.6 and onResize(false).
        if (lastHeight < 0d || h > lastHeight) {
            lastHeight = h;
            return;
        }

        ratio = h / lastHeight;
        if (resizeListener != null) {
            resizeListener.onResize(ratio > 0.97);
        }
    }

    public void setOnResizeListener(onResizeListerner r) {
        this.resizeListener = r;
    }


    public void scrollToMessage(String id) {

        // The highlight is set on the history adapter reached through VideoManager, not through
        // the adapter field.
        VideoManager.getInstance().getWalkieTalkieFragment().getHistoryAdapter().
                setHighlightedId(id);
        // Clearing pendingPosition first keeps findLocation from redirecting to an older target.
        pendingPosition = -1;
        pendingMessageId = id;

        int position = adapter.getPositionOf(id);
        if (position > -1) {
            if (getSelectedItemPosition() == position) {
                applyPendingSelection(position);
            } else {
                pendingPosition = position;
            }
            setSelection(position - 1);
            smoothScrollToPosition(position);
        }

        // This call also goes through findLocation, so a pending position or a live lock wins over
        // the raw index.
        setSelection(position);
    }

    // 0 or 1: scrolling enabled, 2: locked to the bottom
    private int scrollMode = 1;


    /**
     * A null or empty id clears the lock; any other id starts a new 5000 ms window.
     */
    public void setLockedPosition(String g){
        if(TextUtils.isEmpty(g)) {
            this.lockedPosition = null;
        }
        else{
            this.lockedPosition = g;
            lockedTime = System.currentTimeMillis();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // ACTION_UP calls Utils.toggleSoftInput with false, and ACTION_DOWN records the starting
        // y. While locked, super is never consulted and the list never intercepts.
        int action = ev.getAction();
        currentTouchY = ev.getY();

        switch (action) {
            case MotionEvent.ACTION_UP:
                Utils.toggleSoftInput(getContext(), this, false, 0);
                break;

            case MotionEvent.ACTION_DOWN:
                this.lastTouchY = currentTouchY;
                break;

        }
        return isScrollEnabled() && super.onInterceptTouchEvent(ev);
    }

    public boolean isScrollEnabled() {
        return this.scrollMode == 1 || scrollMode == 0;
    }


    public void setListScrollEnabled(boolean enable) {
        // scrollMode is written first because setSelection and setTranscriptMode both read it;
        // locking jumps to the end and forces always-scroll transcript mode.
        this.scrollMode = enable ? 1 : 2;
        if(!enable){
            setSelection(getCount());
        }

        setTranscriptMode(enable ? TRANSCRIPT_MODE_NORMAL : TRANSCRIPT_MODE_ALWAYS_SCROLL);
    }

    private int findLocation(int pos) {
        // Priority goes to a live lock, then a pending position, then the requested one: with pos
        // 5, pendingPosition 8 and a lock resolving to 3, the result is 3.
        int position = pendingPosition != -1 ? pendingPosition : pos;

        int lockedPosition = findLockedPosition();
        position = lockedPosition >= 0 ? lockedPosition : position;

        return position;
    }

    @Override
    public void setSelection(int position) {

        super.setSelection(findLocation(position));
    }

    @Override
    public void setSelectionFromTop(int position, int y) {
        // While a different position is pending the call is dropped, so only the pending target
        // itself can move the list.
        if (pendingPosition == -1 || pendingPosition == position) {

            if(!isScrollEnabled()){
                y = 0;
                position = getAdjustedCount();
            }
            else
            {
                int lockedPos = findLockedPosition();
                position = lockedPos >= 0 ? lockedPos : position;
            }
            super.setSelectionFromTop(position, y);
        }
    }

    @Override
    public void smoothScrollToPosition(int position) {

        // While locked, every smooth scroll aims past the last row.
        super.smoothScrollToPosition(isScrollEnabled() ? position : getAdjustedCount());
    }

    @Override
    public void smoothScrollToPositionFromTop(int position, int offset, int duration) {
        if(!isScrollEnabled()){
            position = getAdjustedCount();
            offset = 0;
        }

        super.smoothScrollToPositionFromTop(position, offset, duration);
    }

    @Override
    public void setOnScrollListener(final OnScrollListener l) {
        // The given listener must not be null, since both callbacks forward to it unconditionally.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                l.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int pos = pendingPosition;
                // The pending row is applied as soon as it falls inside the visible window; while
                // locked, every scroll event snaps the list back to the end.
                if (pos != -1 && firstVisibleItem <= pos && pos < firstVisibleItem + visibleItemCount) {
                    applyPendingSelection(pos);
                }
                if (!isScrollEnabled()) {
                    setSelection(getCount());
                }
                l.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        currentTouchY = ev.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                this.lastTouchY = currentTouchY;
                break;

            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                Math.abs(currentTouchY - lastTouchY);
                break;
        }
        // While locked, the event never reaches super and is reported unhandled, so touches do not
        // scroll the list.
        return isScrollEnabled() && super.onTouchEvent(ev);
    }

    @Override
    public void setTranscriptMode(int mode) {

        // While locked, any requested mode is replaced by always-scroll.
        super.setTranscriptMode(isScrollEnabled() ? mode : TRANSCRIPT_MODE_ALWAYS_SCROLL);
    }
}
