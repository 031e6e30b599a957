/*
 * A RelativeLayout for list rows. It finds its avatar image and title text once inflation
 * finishes. It also receives center-proximity callbacks from WearableListView, which leave the row
 * unchanged.
 */
package com.ixbeto.glideapp;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WearableListItemLayout extends RelativeLayout implements WearableListView.OnCenterProximityListener {

	private ImageView avatarView;
	private TextView titleView;

	public WearableListItemLayout(Context context) {
		this(context, null);
	}

	public WearableListItemLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WearableListItemLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Both fields stay null unless the inflated children include these ids.
		avatarView = (ImageView) findViewById(R.id.avatar);
		titleView = (TextView) findViewById(R.id.title);
	}

	@Override
	public void onNonCenterPosition(boolean animated) {

	}

	@Override
	public void onCenterPosition(boolean animated) {
	}
}
