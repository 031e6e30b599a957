/*
 * Shows a two-tab strip whose labels and view ids depend on the selected section. It also slides
 * its parent toolbar in and out, and opens an options popup menu. Tab clicks and menu choices both
 * go to the listener set with setClicker. A menu choice arrives as a new View whose id is the menu
 * item id, so one listener can switch on ids for both.
 */
package com.ixbeto.glideapp.ui;

import android.content.Context;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.GravityCompat;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;
import com.ixbeto.glideapp.managers.SharedPrefsManager;

public class ToolbarAddon extends LinearLayout implements View.OnClickListener {

	/**
	 * Read by onClick to rebuild the tab labels; code that uses this class sets it.
	 */
	public int selectedIndex = 0;

	private String[] primaryLabels;

	private String[] secondaryLabels;

	/**
	 * The second entry reuses secondaryLabels[1].
	 */
	private String[] premiumLabels;

	private OnClickListener clickListener;

	/**
	 * Distance in pixels, equal to the action bar height, that slideToolbar moves the parent up to
	 * hide it.
	 */
	protected int slideDistance;


	public ToolbarAddon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	public ToolbarAddon(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public ToolbarAddon(Context context) {
		super(context);
		initViews(context);
	}

	private void initViews(Context context) {
		inflate(context, R.layout.glide_toolbar_extra, this);
		// On tablets the pair of tabs is centred by giving each outer side half the leftover
		// space. Example: 1600 and a 800 px dimension give pad = 400.
		if(GlideApplication.isTablet()) {
			TextView first = (TextView)findViewById(R.id.tabFirst);
			TextView second = (TextView)findViewById(R.id.tabSecond);
			int pad = (Utils.getScreenSize()[1] - getResources().getDimensionPixelOffset(R.dimen
					.toolbar_addon_width)) / 2 ;
			LinearLayout.LayoutParams firstParams = (LayoutParams)first.getLayoutParams();
			LinearLayout.LayoutParams secondParams = (LayoutParams)second.getLayoutParams();
			// Start and end margins exist from API 17. Older levels get left and right margins
			// with the existing top and bottom kept.
			if(Build.VERSION.SDK_INT > 16) {
				firstParams.setMarginEnd(0);
				firstParams.setMarginStart(pad);
				secondParams.setMarginStart(0);
				secondParams.setMarginEnd(pad);
			}
			else {
				firstParams.setMargins(pad, firstParams.topMargin, 0, firstParams.bottomMargin);
				secondParams.setMargins(0, secondParams.topMargin, pad, secondParams.bottomMargin);
			}
			first.setLayoutParams(firstParams);
			second.setLayoutParams(secondParams);
		}
		primaryLabels = new String[] {
				getResources().getString(R.string.tab_info_locate),
				getResources().getString(R.string.tab_info_search) };
		secondaryLabels = new String[]{
				getResources().getString(R.string.tab_info_flags),
				getResources().getString(R.string.tab_info_polls) };
		premiumLabels = new String[]{
				getResources().getString(R.string.page_title_discover),
				secondaryLabels[1]};
		slideDistance = getResources().getDimensionPixelSize(R.dimen.actionbar_height);
	}

	/**
	 * Returns early when the parent's translation already matches the request: 0 with VISIBLE,
	 * nonzero with GONE. Any value other than VISIBLE animates up by slideDistance.
	 */
	public void slideToolbar(int vis) {
		boolean isGone = ((ViewGroup)getParent()).getTranslationY() == 0f;
		if (isGone && vis == View.VISIBLE) return;
		if (!isGone && vis == View.GONE) return;

		float y = vis == View.VISIBLE ? 0f : -slideDistance;
		((ViewGroup) getParent()).animate().withLayer().translationY(y).setInterpolator(new DecelerateInterpolator()).setDuration(300).start();
	}

	/**
	 * Logs the event, then shows the popup menu at the anchor's end side. The "your posts" item is
	 * visible only for users joined to Discover, and every title is recoloured.
	 */
	public void showOptionsMenu(final View anchor) {
		GlideLogger.getInstance()
				   .logClientEventType(GlideLoggerConsts.client_events
						   .CLIENT_EVENTS_191001_DISCOVER_TAB_OPTIONS_ANDROID_ONLY, 2, null);
		PopupMenu menu = new PopupMenu(getContext(), anchor, GravityCompat.END);
        menu.inflate(R.menu.activity_nav_popup);
        menu.getMenu().findItem(R.id.menu_your_posts).setVisible(SharedPrefsManager.getInstance().isAppUserJoinedToDiscover());
		Menu items = menu.getMenu();
		for(int i =0;i<items.size();i++) {
			MenuItem item = items.getItem(i);
			SpannableString title  = new SpannableString(items.getItem(i).getTitle().toString());
			title.setSpan(new ForegroundColorSpan(getResources().getColor (R.color.actionbar_text_color)), 0, title.length(), 0);
			item.setTitle(title);

		}
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(final android.view.MenuItem item) {
                if (clickListener != null) {
                    // Menu items are not views, so a new View carries the item id to the same
                    // listener used for tabs.
                    View dummy = new View(getContext());
                    dummy.setId(item.getItemId());
                    clickListener.onClick(dummy);
                }
				return false;
			}
		});
		menu.show();

	}

	/**
	 * Labels are rebuilt after the listener runs, so a selectedIndex change made by the listener
	 * shows at once.
	 */
	@Override
	public void onClick(View v) {
		if(clickListener!=null)
		{
			clickListener.onClick(v);
		}
		setText(selectedIndex);

	}
	public void setClicker(OnClickListener clickListener) {
		this.clickListener=clickListener;
	}

	/**
	 * Every child must be a TextView, and there must be no more than two, to match the label
	 * arrays. Ids for 0 and 1 are base + i. For 2, ids are base + 3 + i, and the first tab drops
	 * to base + 2 when the user has not joined. Other indexes keep the labels and only reattach
	 * the click listener.
	 */
	public void setText(int selectedIndex) {
		for (int i = 0; i < getChildCount(); i++) {
			TextView clickTab = (TextView) getChildAt(i);
			switch (selectedIndex) {
				case 0:
				case 1:
					clickTab.setId(634652470 + i);
                    clickTab.setText(primaryLabels[i]);
					break;
				case 2:
					int tabId = 634652470 + i + 3;
					String[] binders = secondaryLabels;
                    if (SharedPrefsManager.getInstance().isAppUserJoinedToDiscover()) {
                        binders = premiumLabels;
                    } else {
                        if (i == 0) {
                            tabId--;
                        }
                    }
                    clickTab.setText(binders[i]);
					clickTab.setId(tabId);
					break;
			}
			clickTab.setOnClickListener(this);
		}

	}
}
