/*
 * Pages through the filter names as a long repeating strip: the resource array is copied 100 times
 * in a row. Positions are reduced modulo the real filter count when pages are instantiated and
 * when the recorder's filter is set. currentPosition holds the selected page, and updateTitle
 * reads its name.
 */
package com.ixbeto.glideapp.Utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.managers.VideoManager;
import com.ixbeto.glideapp.ui.RecyclingPagerAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class FiltersAdapter extends RecyclingPagerAdapter {
	
	
	ArrayList<String> items;
	private int currentPosition;
	private int realCount;
	private Context mContext;
    private LayoutInflater inflater;
		
	public FiltersAdapter(Context context)
	{
		mContext = context;
		// Starts well inside the repeated list so the user can swipe either way; with 5 filters
		// the list has 500 entries and position 200 maps to filter 0.
		currentPosition = 200;
		inflater = LayoutInflater.from(mContext);
		String[] filters = mContext.getResources().getStringArray(R.array.filters);
		realCount = filters.length;
		items = new ArrayList<String>();
		for(int i = 100; i > 0 ; i--)
		{
			Collections.addAll(items, filters);
		}
	}
	
	static class ViewHolder
	{
		final TextView title;
		public ViewHolder(View view) {
			title = (TextView) view.findViewById(R.id.title);
		}

	}
	
	@Override
	public final View getView(int position, View view, ViewGroup container) {
		final ViewHolder holder;
        if (view != null) {
            holder = (ViewHolder) view.getTag();
        } else {
            view = inflater.inflate(R.layout.filter_cover, container, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }

        
        holder.title.setText(items.get(position));

		return view;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	public final int getRealCount() {
	    return realCount;
	}

 
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The recycling base receives the filter index, so position 207 with 5 filters becomes
		// page 2.
		return super.instantiateItem(container, position % realCount);
	}
	
	
	public final void setCurrentItem(int position, boolean updatePager)
	{
		currentPosition = position;
		if(updatePager)
			VideoManager.getInstance().getRecorder().setFilter(position%realCount);
	}

	public final int getCurrentItem()
	{
		return currentPosition;
	}


	public final void updateTitle(final TextView filterTitle) {
		// Any position yields the same name as its remainder, because the list holds whole copies
		// of the array.
		filterTitle.setText(items.get(currentPosition));
	}

}
