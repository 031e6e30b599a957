/*
 * Keeps detached views in per-type scrap heaps, each a SparseArray keyed by the position the view
 * last showed, so an adapter can hand them back for reuse. setViewTypeCount must run first, since
 * it creates the heaps; with a count of 1 the single heap is used and type arguments are ignored.
 * Retrieval prefers a view scrapped from the same position, else takes another from that heap, and
 * clear() moves active views into the heaps and trims them.
 */
package com.ixbeto.glideapp.ui;

import android.util.SparseArray;
import android.view.View;

/**
 * The RecycleBin facilitates reuse of views across layouts. The RecycleBin has two levels of
 * storage: active views and scrap views.
 */

public class RecycleBin {
    private SparseArray<View>[] scrapViewsByType;
    private int viewTypeCount;
    private SparseArray<View> scrapViews;

    private View[] activeViews = new View[0];
    private int[] activeViewTypes = new int[0];

    /**
     * An exact position match wins; otherwise the entry at the last index, which in a SparseArray
     * is the highest position key, is removed and returned. Returns null on an empty heap.
     */
    static View retrieveFromScrap(SparseArray<View> scrapViews, int position) {
        int size = scrapViews.size();
        if (size > 0) {
            for (int i = 0; i < size; ++i) {
                int fromPosition = scrapViews.keyAt(i);
                View view = scrapViews.get(fromPosition);
                if (fromPosition == position) {
                    scrapViews.remove(fromPosition);
                    return view;
                }
            }
            int index = size - 1;
            View r = scrapViews.valueAt(index);
            scrapViews.remove(scrapViews.keyAt(index));
            return r;
        } else {
            return null;
        }
    }

    void addScrapView(View scrap, int position, int viewTypeCount) {
        if (this.viewTypeCount == 1) {
            scrapViews.put(position, scrap);
        } else {
            // The third argument selects the heap by index; it must lie in 0..viewTypeCount-1 or
            // the array access throws.
            scrapViewsByType[viewTypeCount].put(position, scrap);
        }

        // Drops any accessibility delegate set on the view before it is reused.
        scrap.setAccessibilityDelegate(null);
    }

    View getScrapView(int position, int viewTypeCount) {
        if (this.viewTypeCount == 1) {
            return retrieveFromScrap(scrapViews, position);
        } else if (viewTypeCount >= 0 && viewTypeCount < scrapViewsByType.length) {
            return retrieveFromScrap(scrapViewsByType[viewTypeCount], position);
        }
        return null;
    }

    // moves the active views to the scrap heaps, then trims every heap to the number of active views
    void clear() {
        View[] activeViews = this.activeViews;
        int[] activeViewTypes = this.activeViewTypes;
        boolean multipleScraps = viewTypeCount > 1;

        SparseArray<View> scrapViews = this.scrapViews;
        for (int i = activeViews.length - 1; i >= 0; i--) {
            View victim = activeViews[i];
            if (victim != null) {
                int whichScrap = activeViewTypes[i];

                activeViews[i] = null;
                activeViewTypes[i] = -1;

                // A negative type marks a view that is not recycled; it is only cleared from the
                // active list.
                if (whichScrap >= 0) {
                    if (multipleScraps) {
                        scrapViews = scrapViewsByType[whichScrap];
                    }
                    scrapViews.put(i, victim);
                    victim.setAccessibilityDelegate(null);
                }
            }
        }

        // get amount of active view
        int activeCount = this.activeViews.length;
        int typeCount = viewTypeCount;

        // get the buckets array
        SparseArray<View>[] scrapViews_ = scrapViewsByType;
        // go through them and resize
        for (int i = 0; i < typeCount; ++i) {
            SparseArray<View> bucket = scrapViews_[i];
            int scrapCount = bucket.size();
            // Example: 5 scrapped views and 2 active ones give an overflow of 3, removing the 3
            // highest position keys.
            int scrapCountOverflow = scrapCount - activeCount;
            int last = scrapCount - 1;
            for (int j = 0; j < scrapCountOverflow; ++j) {
                // delta is safe to remove last
                bucket.remove(bucket.keyAt(last));
                last--;
            }
        }
    }

    public void setViewTypeCount(int viewTypeCount) {
        if (viewTypeCount < 1) {
            throw new IllegalArgumentException("Can't have a viewTypeCount < 1");
        }
        SparseArray<View>[] scrapViews = new SparseArray[viewTypeCount];
        for (int i = 0; i < viewTypeCount; i++) {
            scrapViews[i] = new SparseArray<View>();
        }
        this.viewTypeCount = viewTypeCount;
        this.scrapViews = scrapViews[0];
        this.scrapViewsByType = scrapViews;
    }
}
