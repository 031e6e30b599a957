/*
 * Shows a separate empty view in place of the list while its adapter has no items. setAdapter
 * moves an observer built around this view from the old adapter to the new one, and setEmptyView
 * stores the placeholder. Both setters end in updateEmptyState, which is package-visible and swaps
 * the two visibilities based on the current item count.
 */
package com.ixbeto.glideapp;

import android.content.Context;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class EmptyRecyclerView extends RecyclerView {

    private final RecyclerView.AdapterDataObserver observer = new EmptyRecyclerViewObserver(this);

    private View emptyView;

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Requires an adapter. Returns true only with items present, a LinearLayoutManager, and the
     * last visible position at the final index: with 10 items, position 9 gives true and 8 gives
     * false, and -1 (nothing laid out) gives false.
     */
    public boolean isLastItemVisible() {
        if (getAdapter().getItemCount() == 0) {
            return false;
        }
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            int lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
            if (lastVisibleItemPosition == -1) {
                return false;
            } else {
                int adapterItemCount = getAdapter().getItemCount();
                return lastVisibleItemPosition == adapterItemCount - 1;
            }
        }
        return false;
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        // The old adapter loses the observer before the swap, so only the current adapter reports
        // to this view.
        final RecyclerView.Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        updateEmptyState();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyState();
    }

    void updateEmptyState() {
        // No-op until both an empty view and an adapter exist, so the two setters may be called in
        // either order. With 0 items the empty view shows and the list hides; with 3 items it is
        // the reverse.
        if (emptyView == null || getAdapter() == null) {
            return;
        }
        int count = getAdapter().getItemCount();
        boolean emptyViewVisible = (count == 0);
        emptyView.setVisibility(emptyViewVisible ? View.VISIBLE : View.GONE);
        setVisibility(emptyViewVisible ? View.GONE : View.VISIBLE);
    }
}
