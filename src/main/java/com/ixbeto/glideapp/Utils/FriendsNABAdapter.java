/*
 * Binds address-book contact rows from a cursor, showing name, avatar, an optional section letter
 * and an invite action. swapCursor has to see a cursor before bindView reads one, since it
 * resolves the column indexes bindView uses; until then every index is 0. newView inflates one of
 * two layouts and attaches a row click that looks up the contact by the ID bindView stored in the
 * row's tag and starts an invite, calling the OnInviteContactListener once a phone number is
 * picked. Tapping the avatar opens the profile fragment, keyed by Glide ID when the contact has
 * one and by contact ID otherwise.
 */
package com.ixbeto.glideapp.Utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.InviteActivity;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.fragments.FriendsListFragment;
import com.ixbeto.glideapp.fragments.ProfileViewFragment;
import com.ixbeto.glideapp.managers.AvatarManager;
import com.ixbeto.glideapp.model.ContactGrouped;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.model.contacts.dao.GlideAddressbookContactDao;
import com.ixbeto.glideapp.ui.BasicAvatarDrawable;
import com.ixbeto.glideapp.ui.CheckView;

public class FriendsNABAdapter extends NABCursorAdapter {

   /**
    * Column indexes resolved by swapCursor; getColumnIndex gives -1 for a column the cursor lacks.
    */
   int contactIdColumn;
   int photoUriColumn;
   int nameColumn;
   int isGlideUserColumn;
   int glideIdColumn;
   int inviteTimestampColumn;

   /**
    * Index of a "nums" column holding a comma-separated list of phone numbers.
    */
   int numsColumn;

   private Typeface fontTypeface;

   OnInviteContactListener inviteListener;

   public FriendsNABAdapter(Context context, Cursor c, int flags, OnInviteContactListener inviteListener) {
      // The adapter starts with no cursor; rows appear once swapCursor gets one.
      super(context, null, flags);
      fontTypeface = Typeface.createFromAsset(context.getAssets(), "glide_font.ttf");
      this.inviteListener = inviteListener;
   }

   @Override
   public void bindView(View view, Context context, Cursor cursor) {
      String photoUri = cursor.getString(photoUriColumn);
      String contactName = cursor.getString(nameColumn);
      final String contactId = cursor.getString(contactIdColumn);
      final String glideId = cursor.getString(glideIdColumn);

      int isGlideUser = cursor.getInt(isGlideUserColumn);
      long timestamp = cursor.getLong(inviteTimestampColumn);

      // Only the first number, nums[0], is used, as the key for the contact-photo avatar.
      String[] nums = cursor.getString(numsColumn).split(",");

      final FriendsNABViewHolder holder = (FriendsNABViewHolder) view.getTag();

      holder.nameView.setText(contactName);

      // The contact ID is stored on the row so the click listener set once in newView reads
      // whichever contact the recycled row shows now.
      holder.rowView.setTag(contactId);
      BasicAvatarDrawable avatar = null;
      // With a Glide ID that the database knows, the avatar uses that user's picture; otherwise,
      // or if the lookup returns null, it falls back to the address-book photo.
      if (!TextUtils.isEmpty(glideId)) {
         GlideUser glideUser = Diablo1DatabaseHelper.getInstance().getUserByGlideId(glideId);
         if (glideUser != null) {
            avatar = new BasicAvatarDrawable(glideUser.getPicUrlForDisplay(), holder.avatarView, glideId, 1);
         }
      }
      if (avatar == null) avatar = new BasicAvatarDrawable(photoUri, holder.avatarView, nums[0]);
      avatar.setDefaultAvatar(AvatarManager.getInstance().getDefaultAvatar());
      // A recycled view may still hold the drawable for its previous contact, so that drawable's
      // load is cancelled before it is replaced.
      if (holder.avatarView.getDrawable() != null && holder.avatarView.getDrawable() instanceof BasicAvatarDrawable) {
         ((BasicAvatarDrawable) holder.avatarView.getDrawable()).cancelLoad();
      }
      holder.avatarView.setImageDrawable(avatar);

      holder.avatarView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            FragmentActivity activity = GlideApplication.getCurrentActivity();
            Bundle args = new Bundle();

            // Contacts without a Glide ID are passed under "nabster" with their contact ID, so the
            // profile screen gets one of the two keys.
            if (TextUtils.isEmpty(glideId)) {
               args.putString("nabster", contactId);
            } else {
               args.putString("KEY_GLIDE_USER", glideId);
            }
            FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
            ProfileViewFragment profileFragment = (ProfileViewFragment) activity.getSupportFragmentManager().findFragmentByTag("ProfileViewFragmet");
            // A profile fragment that is already added is updated with the new arguments instead
            // of being rebuilt.
            if (profileFragment != null && profileFragment.isAdded()) {
               profileFragment.updateArguments(args);
            } else {
               profileFragment = new ProfileViewFragment();
               profileFragment.setArguments(args);
            }

            fragmentTransaction.addToBackStack("ProfileViewFragmet");
            fragmentTransaction.replace(R.id.main_fragment_rl, profileFragment, "ProfileViewFragmet");
            fragmentTransaction.commit();
         }
      });

      // Only the layout inflated for view types other than 0 has a section view.
      if (null != holder.sectionView) {
         // When sortOrder is 2, the letter is looked up from sectionIndexer's letters at this
         // position's section; otherwise the label shows the app font's "b".
         if (sortOrder == 2) {
            char section = sectionIndexer.getSectionLetters().charAt(sectionIndexer.getSectionForPosition(cursor.getPosition()));
            holder.sectionView.setText(String.valueOf(section));
         } else {
            holder.sectionView.setTypeface(fontTypeface);
            holder.sectionView.setText("b");
         }
      }

      // Contacts whose isGlideUser value is 2 are hidden; all others are shown.
      int visibility = isGlideUser == 2 ? View.GONE : View.VISIBLE;
      // Each bind resets width, check, alpha, enabled state and invite label, so a recycled row
      // does not keep the look it had for another contact.
      holder.rowView.getLayoutParams().width = GlideViewAnimator.itemWidth;
      holder.checkView.setCheckParams(View.GONE);
      holder.contentView.setAlpha(1f);
      holder.contentView.setEnabled(true);
      holder.actionView.setEnabled(true);
      holder.actionView.setText(R.string.gui_invite);
      holder.rowView.setEnabled(true);
      holder.rowView.setVisibility(visibility);
      // Stores the cursor position on the row under a dedicated key, next to the contact ID tag.
      holder.rowView.setTag(R.id.KEY_INVITE_TARGET_CONTACT_POSITION, cursor.getPosition());


   }

   public class FriendsNABViewHolder {
      public TextView nameView;
      public ImageView avatarView;
      public View rowView;
      public View contentView;
      public CheckView checkView;
      public TextView actionView;
      public TextView sectionView;
   }

   @Override
   public View newView(Context context, Cursor cursor, ViewGroup parent) {
      final FriendsNABViewHolder holder = new FriendsNABViewHolder();

      View view = null;
      // View type 0 gets the plain layout, which has no section view; any other type gets the
      // layout with the section letter.
      int type = getItemViewType(cursor.getPosition());
      if (type == 0) {
         view = LayoutInflater.from(context).inflate(R.layout.item_contacts_letter, parent, false);
      } else {
         view = LayoutInflater.from(context).inflate(R.layout.friend_contact_list_item_with_abc_letter, parent, false);
         holder.sectionView = (TextView) view.findViewById(R.id.abcSection);
      }
      holder.nameView = (TextView) view.findViewById(R.id.contactName);
      holder.avatarView = (ImageView) view.findViewById(R.id.avatar);

      holder.actionView = (TextView) view.findViewById(R.id.textViewInvite);

      holder.checkView = (CheckView) view.findViewById(R.id.itemCheck);

      holder.rowView = view.findViewById(R.id.addFriendsTouchLayer);
      holder.contentView = view.findViewById(R.id.addFriendsListContent);

      // The listener is created once per view and reads the contact ID from the tag, which
      // bindView refreshes on every bind.
      holder.rowView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(final View view) {
            String contactId = (String) view.getTag();
            final ContactsDatabaseHelper databaseHelper = ContactsDatabaseHelper.getInstance();
            final ContactGrouped contactGrouped = InviteActivity.toContactGrouped(databaseHelper.getContactByContactId(contactId));

            // A contact that the lookup cannot turn into a ContactGrouped is ignored and no invite
            // starts.
            if (null != contactGrouped) {
               Utils.inviteContact(parent, contactGrouped, "", "FriendsTabCherryPick",false, new Utils.OnPhoneSelectionDialogListener() {
                  @Override
                  public void onPhoneSelected(int position) {
                        // After a number is chosen, the listener is notified and the contact ID is
                        // added to FriendsListFragment.invitedContactIds; cancelling does nothing.
                        inviteListener.onInvite();
                        FriendsListFragment.invitedContactIds.add(contactGrouped.getContactId());
                  }

                  @Override
                  public void onSelectionCancelled() {

                  }
               });
            }
         }
      });

      view.setTag(holder);
      return view;
   }

   @Override
   public long getItemId(int position) {
      return position;
   }

   @Override
   public boolean hasStableIds() {
      return true;
   }

   /**
    * Column indexes are recalculated only for a non-null cursor, so after a null swap the old
    * indexes stay until the next cursor arrives.
    */
   @Override
   public Cursor swapCursor(Cursor newCursor) {
      if (null != newCursor) {
         photoUriColumn = newCursor.getColumnIndex(GlideAddressbookContactDao.Properties.PhotoUri.columnName);
         nameColumn = newCursor.getColumnIndex(GlideAddressbookContactDao.Properties.ContactName.columnName);
         contactIdColumn = newCursor.getColumnIndex(GlideAddressbookContactDao.Properties.ContactId.columnName);
         glideIdColumn = newCursor.getColumnIndex(GlideAddressbookContactDao.Properties.GlideId.columnName);
         isGlideUserColumn = newCursor.getColumnIndex(GlideAddressbookContactDao.Properties.IsGlideUser.columnName);
         inviteTimestampColumn = newCursor.getColumnIndex(GlideAddressbookContactDao.Properties.InviteTimestamp.columnName);
         numsColumn = newCursor.getColumnIndex("nums");
      }
      return super.swapCursor(newCursor);
   }

   /**
    * Called after the user picks a phone number for an invite started from a row.
    */
   public interface OnInviteContactListener {
      void onInvite();
   }
}
