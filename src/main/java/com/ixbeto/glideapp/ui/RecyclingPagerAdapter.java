package com.ixbeto.glideapp.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * A version of {@link PagerAdapter} that reuses item views
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {
    private final RecycleBin recycleBin = new RecycleBin();

    public RecyclingPagerAdapter() {
        // Runs during the superclass constructor, so an override cannot rely on its own subclass
        // fields.
        recycleBin.setViewTypeCount(getInitialViewTypeCount());
    }

    /**
     * Return a View corresponding to the data at the specified position. In addition,
     * you can optionally specify a View to try to re-use if possible.
     *
     * @param position    The data set position of the item that is displayed
     * @param convertView a {@link View} of the type returned from {@link #getViewTypeCount()} / {@link #getInitialViewTypeCount()}
     * @param container   The {@link ViewGroup} that holds the returned value
     * @return a {@link View} corresponding to the data at position
     */
    public abstract View getView(int position, View convertView, ViewGroup container);

    /**
     * The result is passed to RecycleBin as the scrap bucket index; -1 turns recycling off.
     */
    public int getViewTypeCount() {
        return 0;
    }

    public int getInitialViewTypeCount() {
        return 1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int viewType = getViewTypeCount();
        // -1: views are not recycled
        View view = getView(position, viewType != -1 ? recycleBin.getScrapView(position, viewType) : null, container);
        container.addView(view);
        return view;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        final View view = (View) object;
        container.removeView(view);
        int viewType = getViewTypeCount();
        if (viewType != -1) {
            recycleBin.addScrapView(view, position, viewType);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Scraps are dropped before the pager re-requests items, so old views are not reused after
        // a data change.
        recycleBin.clear();
        super.notifyDataSetChanged(); // Default behaviour
    }

    @Override
    public final boolean isViewFromObject(View view, Object o) {
        // Each page object is its own view.
        return view == o;
    }
}
