/*
 * Same pattern as EmptyRecyclerViewObserver, but bound to an EmptyWearableListView: full changes,
 * inserts and removals each call updateEmptyState, while moves and item-range changes keep
 * AdapterDataObserver's no-op defaults and trigger nothing.
 */
package com.ixbeto.glideapp;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Shows the list's empty view whenever its adapter's items change.
 */
class EmptyWearableListViewObserver extends RecyclerView.AdapterDataObserver {

    final EmptyWearableListView view;

    EmptyWearableListViewObserver(EmptyWearableListView view) {
        this.view = view;
    }

    @Override
    public void onChanged() {
        view.updateEmptyState();
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        view.updateEmptyState();
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
        view.updateEmptyState();
    }
}
