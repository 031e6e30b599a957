/*
 * Shows the friend list as rows of name, avatar and presence text, ordered by updateList into up
 * to three last-seen groups that are each sorted on their own. updateList builds users, which
 * getCount, getItem and getView read, and it clears the filter snapshot in filteredUsers. The
 * filter searches that snapshot by name and passes its matches back through updateList, so results
 * are regrouped and resorted; it then restores the snapshot that updateList just cleared. Tapping
 * an unblocked friend's avatar opens the profile fragment for that friend, reusing one that is
 * already added.
 */
package com.ixbeto.glideapp.Utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.fragments.ProfileViewFragment;
import com.ixbeto.glideapp.managers.PresenceManager;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.ui.AvatarsDrawable;

import java.util.ArrayList;
import java.util.Collections;

public class FriendsListAdapter extends BaseAdapter implements SectionIndexer, Filterable {
   /**
    * Static, so every adapter instance shares the bitmap decoded by the most recent constructor
    * call; blocked friends show it instead of their avatar.
    */
   private static Bitmap placeholderBitmap;
   /**
    * Holds the profile fragment found or created by the latest avatar tap.
    */
   protected com.ixbeto.glideapp.fragments.ProfileViewFragment profileFragment;
   /**
    * Set while updateList runs; a call made during that time returns without changing the list.
    */
   boolean updating = false;
   private Context context;
   /**
    * Rows currently shown, in the grouped and sorted order built by updateList; null only before
    * the first update finishes.
    */
   private ArrayList<GlideUser> users;
   /**
    * Full list that searches run against; null after each updateList call until the next filter
    * pass copies users into it.
    */
   private ArrayList<GlideUser> filteredUsers;
   private Filter filter;
   private Typeface fontTypeface;

   public FriendsListAdapter(Context c, ArrayList<GlideUser> friends) {
      context = c;

      placeholderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_profile_pic);

      Handler handler = new Handler();
      fontTypeface = Typeface.createFromAsset(context.getAssets(), "glide_font.ttf");
      updateList(friends);
   }

   /**
    * Splits friends into last-seen groups in their given order, sorts each group with the friends'
    * natural ordering, joins the groups and publishes the result as users.
    */
   public void updateList(ArrayList<GlideUser> friends) {
      if (updating) return;

      updating = true;

      // A null list is replaced by an empty one, so users becomes empty rather than null and
      // getCount returns 0. The flag is cleared first so the inner call is not rejected by the
      // guard above.
      if (friends == null) {
         updating = false;
         updateList(new ArrayList<GlideUser>());
         updating = false;
         return;
      }

      ArrayList<GlideUser> allFriends = new ArrayList<GlideUser>(friends.size());

      ArrayList<GlideUser> sectionFriends = new ArrayList<GlideUser>();
      long now = SystemInfo.currentTimeMillis();
      // Both cutoffs are in milliseconds: 600000 is ten minutes and 1800000 is thirty minutes
      // before now.
      long aDecadeAgo = now - 600000;
      long halfAnHourAgo = now - 1800000;
      int section = 0;
      // Example with ages 1 min, 5 min, 20 min and 2 h in that order: the first two stay in group
      // 0; at 20 min group 0 is sorted and flushed and group 1 starts; at 2 h group 1 is flushed
      // and group 2 starts; the last group is flushed after the loop.
      for (GlideUser friend : friends) {
         Long lastSeenMs = friend.getDateLastSeenMs();
         // A friend never seen counts as time 0, older than both cutoffs.
         if (lastSeenMs == null) lastSeenMs = 0L;
         // The group moves at most one step per friend: a friend 40 minutes old met while still in
         // group 0 only opens group 1 and lands there. Once in group 2 no condition matches, so
         // every later friend joins the last group.
         if (section == 0 && lastSeenMs < aDecadeAgo || section == 1 && lastSeenMs < halfAnHourAgo) {
            section++;
            if (!sectionFriends.isEmpty()) {
               try {
                  // Collections.sort throws IllegalArgumentException when the ordering breaks its
                  // contract; the error is logged and the group is still appended.
                  Collections.sort(sectionFriends);
               } catch (IllegalArgumentException e) {
                  Utils.log("FriendsListAdapter","error sorting friends " + Log.getStackTraceString(e),3);
               }
               allFriends.addAll(sectionFriends);
               sectionFriends.clear();
            }
         }
         sectionFriends.add(friend);
      }

      // The loop only flushes a group when the next one starts, so the last group is sorted and
      // appended here.
      try {
         Collections.sort(sectionFriends);
      } catch (IllegalArgumentException e) {
         Utils.log("FriendsListAdapter","error sorting friends " +  Log.getStackTraceString(e),3);
      }
      allFriends.addAll(sectionFriends);

      // Clearing filteredUsers makes the next filter pass take a fresh snapshot of the new list.
      users = new ArrayList<>(allFriends);
      filteredUsers = null;

      notifyDataSetChanged();

      updating = false;
   }

   @Override
   public int getCount() {
      // Returns 0 while users is unset.
      if (users == null) return 0;
      return users.size();
   }

   @Override
   public Filter getFilter() {
      if (filter == null) {
         filter = new Filter() {
            @SuppressLint("DefaultLocale")
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
               FilterResults oReturn = new FilterResults();
               // The snapshot is taken from users at the first filter after each list update. Every
               // later search runs on that snapshot rather than on the already filtered rows.
               if (filteredUsers == null) {
                  filteredUsers = new ArrayList<GlideUser>(users);
               }
               // An empty query restores the whole snapshot.
               if (TextUtils.isEmpty(constraint)) {
                  ArrayList<GlideUser> list = new ArrayList<>(filteredUsers);
                  oReturn.count = list.size();
                  oReturn.values = list;
               } else {

                  ArrayList<GlideUser> newUsers = new ArrayList<>();
                  // A name matches when it starts with the query or when a word inside it does,
                  // both lowercased: "ann" matches "Anna Lee" and "Jo Annette" but not "Joanne".
                  String searchString = constraint.toString().toLowerCase();
                  String searchNotFirst = " " + searchString;
                  int length = filteredUsers.size();
                  int i = 0;
                  while (i < length) {
                     GlideUser user = filteredUsers.get(i);
                     String itemName = user.getFullName(context).toLowerCase();
                     if (itemName.startsWith(searchString)) {
                        newUsers.add(user);
                     } else if (itemName.contains(searchNotFirst)) {
                        newUsers.add(user);
                     }
                     i++;
                  }
                  oReturn.values = newUsers;
                  oReturn.count = newUsers.size();
               }
               return oReturn;
            }

            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
               // updateList sets filteredUsers to null, so the snapshot is saved first and put
               // back after, letting the next query search the full list instead of these results.
               ArrayList<GlideUser> snapshot = filteredUsers;
               updateList((ArrayList<GlideUser>) results.values);
               filteredUsers = snapshot;
            }
         };
      }
      return filter;
   }

   @Override
   public Object getItem(int i) {
      // Positions at or past the end return null instead of throwing.
      if (users.size() > i) {
         return users.get(i);
      }
      return null;
   }

   @Override
   public long getItemId(int position) {
      return position;
   }

   @Override
   public int getItemViewType(int position) {
      // Only the first row uses the header layout with a section label, which is why
      // getViewTypeCount returns 2.
      return position == 0 ? 1 : 0;
   }

   @Override
   public View getView(final int position, View row, ViewGroup parent) {
      final GlideUser ContactItemForRow = users.get(position);
      // A new holder and layout are made when there is no row to reuse or the row's tag is not
      // this adapter's holder.
      if (null == row || !(row.getTag() instanceof FriendsViewHolder)) {
         FriendsViewHolder holder = new FriendsViewHolder();
         int viewtype = getItemViewType(position);
         if (viewtype == 1) {
            row = LayoutInflater.from(context).inflate(R.layout.list_item_friend_paginated_with_abc_letter, parent, false);
            holder.sectionLabel = (TextView) row.findViewById(R.id.abcSection);
         } else {
            row = LayoutInflater.from(context).inflate(R.layout.list_item_friend_paginated, parent, false);
         }
         holder.nameView = (TextView) row.findViewById(R.id.contactName);
         holder.avatarView = (ImageView) row.findViewById(R.id.avatar);
         holder.statusView = (TextView) row.findViewById(R.id.time);
         row.setTag(holder);
      }
      final String picUrl = ContactItemForRow.getPicUrlForDisplay();
      final String contactName = ContactItemForRow.getFullName(context);
      final String glideId = ContactItemForRow.getGlideId();
      final FriendsViewHolder viewHolder = (FriendsViewHolder) row.getTag();

      // Only position 0 has a section label; the layout used for other rows leaves it null.
      if (position == 0) {
         viewHolder.sectionLabel.setTypeface(fontTypeface);
         // The label is drawn with the app font loaded from assets.
         viewHolder.sectionLabel.setText("a");
      }

      viewHolder.nameView.setText(contactName);

      // A blocked friend is struck through, shows the placeholder and gets no avatar click.
      if (ContactItemForRow.getIsBlocked()) {
         viewHolder.nameView.setPaintFlags(viewHolder.nameView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
         viewHolder.avatarView.setTag(ContactItemForRow);
         viewHolder.avatarView.setImageBitmap(placeholderBitmap);
         viewHolder.avatarView.setOnClickListener(null);
      } else {
         // The strike-through is cleared explicitly because a recycled row may still carry it from
         // a blocked friend.
         viewHolder.nameView.setPaintFlags(viewHolder.nameView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
         AvatarsDrawable mloadedAvatar = new AvatarsDrawable(picUrl, viewHolder.avatarView, glideId, 2);
         viewHolder.avatarView.setTag(ContactItemForRow);
         viewHolder.avatarView.setImageDrawable(mloadedAvatar);

         viewHolder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               Bundle args = new Bundle();
               args.putString("KEY_GLIDE_USER", glideId);
               AppCompatActivity activity = (AppCompatActivity) parent.getContext();
               FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();

               // reuse the profile fragment if it is already shown
               profileFragment = (com.ixbeto.glideapp.fragments.ProfileViewFragment) ((AppCompatActivity) parent.getContext()).getSupportFragmentManager().findFragmentByTag("ProfileViewFragmet");

               // A fragment that is already added gets the new friend's arguments rather than
               // being recreated.
               if (profileFragment != null && profileFragment.isAdded()) {
                  profileFragment.updateArguments(args);
               } else {
                  profileFragment = new com.ixbeto.glideapp.fragments.ProfileViewFragment();
                  profileFragment.setArguments(args);
               }

               fragmentTransaction.addToBackStack("ProfileViewFragmet");
               fragmentTransaction.replace(R.id.main_fragment_rl, profileFragment, "ProfileViewFragmet");
               fragmentTransaction.commitAllowingStateLoss();

            }
         });

      }
      // The status line is hidden when the presence text is empty, and shown with that text
      // otherwise.
      String status = PresenceManager.getInstance().getPresenceText(ContactItemForRow.getDateLastSeenMs(), false, ContactItemForRow.getGlideId());

      if (TextUtils.isEmpty(status)) {
         viewHolder.statusView.setVisibility(View.GONE);
      } else {
         viewHolder.statusView.setVisibility(View.VISIBLE);
         viewHolder.statusView.setText(status);
      }

      return row;

   }

   @Override
   public int getViewTypeCount() {
      return 2;
   }

   /**
    * Only the single "*" section exists, so every section maps to position 0 and every position to
    * section 0.
    */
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

   public class FriendsViewHolder {
      public TextView nameView;
      public ImageView avatarView;
      public TextView statusView;
      public TextView sectionLabel;
   }
}
