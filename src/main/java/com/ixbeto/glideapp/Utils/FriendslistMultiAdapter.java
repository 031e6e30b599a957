/*
 * Lists friends with a check box on each row. A friend whose Glide ID is in selectedIds is shown
 * checked, with a faded avatar and tinted name; any other friend is checked only when its ID is in
 * excludedIds. The filter reloads the list from the database on the filter's worker thread,
 * fetching every friend for an empty query and searching by the query's space-separated words
 * otherwise. publishResults then replaces users with that result and redraws.
 */
package com.ixbeto.glideapp.Utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.ui.AvatarsDrawable;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Adapter to display a list of friends, where more than one can be selected
 */
public class FriendslistMultiAdapter extends BaseAdapter implements SectionIndexer, Filterable {
    private ArrayList<GlideUser> users;
    private ArrayList<String> selectedIds;
    private HashSet<String> excludedIds;

    private Typeface fontTypeface;
    public FriendslistMultiAdapter(Context context, ArrayList<GlideUser> users, ArrayList<String> selectedIds, HashSet<String> excludedIds) {
        // A null selection becomes an empty list; a non-null one is the caller's own list, so
        // later changes the caller makes to it show on the next redraw.
        this.selectedIds = selectedIds == null ? new ArrayList<String>() : selectedIds;
        this.users = users;
        this.excludedIds = excludedIds;
        fontTypeface = Typeface.createFromAsset(context.getAssets(), "glide_font.ttf");
    }

    @Override
    public int getCount() {
        // users must be non-null here; the constructor stores whatever it is given.
        return users.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first row uses the layout with the section label; getViewTypeCount returns 2 to
        // match.
        return position == 0 ? 1 : 0;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        GlideUser user = users.get(position);
        FriendsListViewHolder viewHolder = null;
        // Views are reused whenever one is passed in; its tag must already be this adapter's
        // holder.
        if (row == null) {
            viewHolder = new FriendsListViewHolder();
            int viewtype = getItemViewType(position);
            if (viewtype == 1) {
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout
                        .list_item_friend_multi_selection_paginated_with_abc_letter, parent, false);
                viewHolder.sectionLabel = (TextView) row.findViewById(R.id.multiSelectAbcSection);

            } else {
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout
                        .list_item_friend_multi_selection_paginated, parent, false);

            }
            viewHolder.avatarView = (ImageView) row.findViewById(R.id.multiSelectAvatar);
            viewHolder.nameView = (TextView) row.findViewById(R.id.multiSelectContactName);
            viewHolder.checkBox = (CheckBox) row.findViewById(R.id.multiSelectCheck);
            // The check box takes no clicks or focus, so taps go to the list row and the check box
            // only shows the state set below.
            viewHolder.checkBox.setClickable(false);
            viewHolder.checkBox.setFocusable(false);
            viewHolder.checkBox.setFocusableInTouchMode(false);

            row.setTag(viewHolder);
        }
        final String name = user.getFullName(GlideApplication.appContext);
        final String picUrl = user.getPicUrlForDisplay();
        viewHolder = (FriendsListViewHolder) row.getTag();
        // Only position 0 has a section label; it shows the app font's "a".
        if (position == 0) {
            viewHolder.sectionLabel.setTypeface(fontTypeface);
            viewHolder.sectionLabel.setText("a");

        }
        String glideId = user.getGlideId();
        // A new avatar drawable is made on every bind, so the alpha set below applies to this
        // row's drawable only.
        AvatarsDrawable mloadedAvatar = new AvatarsDrawable(picUrl, viewHolder.avatarView, glideId, 1);
        viewHolder.avatarView.setImageDrawable(mloadedAvatar);
        viewHolder.nameView.setText(name);

        // Selected friends are checked, drawn at alpha 48 of 255 and tinted; others show their
        // excluded state and full opacity.
        if (selectedIds.contains(glideId)) {
            viewHolder.checkBox.setChecked(true);
            viewHolder.avatarView.getDrawable().setAlpha(48);
            viewHolder.nameView.setTextColor(GlideApplication.appContext.getResources().getColor(R.color.glide_purple_alpha));

        } else {
            viewHolder.checkBox.setChecked(excludedIds.contains(glideId));
            viewHolder.nameView.setTextColor(GlideApplication.appContext.getResources().getColor(R.color.glide_semi_dark_gray));
            viewHolder.avatarView.getDrawable().setAlpha(255);
        }
        return row;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getPositionForSection(int i) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int i) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return new String[]{"*"};
    }

    static class FriendsListViewHolder {
        TextView nameView;
        ImageView avatarView;
        TextView sectionLabel;
        CheckBox checkBox;
    }

    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults oReturn = new FilterResults();
            // An empty query loads every friend; otherwise the query is split on single spaces, so
            // "ann lee" searches the words "ann" and "lee".
            ArrayList<GlideUser> filteredUsers = TextUtils.isEmpty(constraint) ? Diablo1DatabaseHelper.getInstance().getFriends() : Diablo1DatabaseHelper.getInstance().searchFriends(constraint.toString().split(" "));
            oReturn.count = filteredUsers.size();
            oReturn.values = filteredUsers;
            return oReturn;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Results that are not an ArrayList, including null, leave the list unchanged.
            if (results.values instanceof ArrayList) {
                users = (ArrayList<GlideUser>) results.values;
                notifyDataSetChanged();
            }
        }
    };
}
