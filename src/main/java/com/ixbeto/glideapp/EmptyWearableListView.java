/*
 * WearableListView version of the same empty-view switch. setAdapter moves an observer tied to
 * this view from the old adapter to the new one, and both setAdapter and setEmptyView call
 * updateEmptyState. That method shows the empty view and hides the list when the adapter has zero
 * items, and does the reverse otherwise.
 */
package com.ixbeto.glideapp;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.view.View;

public class EmptyWearableListView extends WearableListView {

    private final RecyclerView.AdapterDataObserver observer = new EmptyWearableListViewObserver(this);

    private View emptyView;

    public EmptyWearableListView(Context context) {
        super(context);
    }

    public EmptyWearableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyWearableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    void updateEmptyState() {
        // Returns early until both the empty view and the adapter are set, so the setters may come
        // in either order.
        if (emptyView == null || getAdapter() == null) {
            return;
        }
        int count = getAdapter().getItemCount();
        boolean emptyViewVisible = (count == 0);
        emptyView.setVisibility(emptyViewVisible ? View.VISIBLE : View.GONE);
        setVisibility(emptyViewVisible ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        // Unregistering from the previous adapter keeps a replaced adapter from still reporting to
        // this list.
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
}
