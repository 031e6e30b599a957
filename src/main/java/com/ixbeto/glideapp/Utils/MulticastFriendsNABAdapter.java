/*
 * Binds address-book contact rows from a cursor into list items showing a name, an avatar, a
 * badge, an optional section header and an action button that passes the row's contact to a
 * DoSingleForward callback. newView inflates one of two layouts by view type and stores a
 * FriendsNABViewHolder as the view's tag. bindView then rebuilds that holder's
 * VideoVoicemailContact from the current row each time the view is reused. The button background
 * follows the multicast flag given at construction, and fromCursor builds the same contact from a
 * row without any view.
 */
package com.ixbeto.glideapp.Utils;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.managers.AvatarManager;
import com.ixbeto.glideapp.managers.VideoVoicemailManager.VideoVoicemailContact;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.model.contacts.dao.GlideAddressbookContactDao;
import com.ixbeto.glideapp.ui.BasicAvatarDrawable;

public class MulticastFriendsNABAdapter extends NABCursorAdapter{

    /**
     * Callback run by the row's action button with the contact bound to that row and the row's
     * view; the boolean result is ignored here.
     */
    public interface DoSingleForward{
        boolean forwardContact(VideoVoicemailContact contact, View view);
    }

    /**
     * Holds one row's views and its bound data; sectionHeader stays null for rows inflated without
     * a header, which bindView checks before writing a header.
     */
    public static class FriendsNABViewHolder{
        public TextView sectionHeader;
        public TextView nameView;
        public ImageView avatarView;
        public ImageView badgeView;
        public TextView actionButton;
        public GlideUser user;
        public VideoVoicemailContact contact;

        final MulticastFriendsNABAdapter adapter;
        public FriendsNABViewHolder(MulticastFriendsNABAdapter adapter)
        {
            this.adapter = adapter;
            this.contact = null;
        }
    }


    DoSingleForward forward;
    boolean multicast;

    public MulticastFriendsNABAdapter(Context context, Cursor c, int flags, DoSingleForward singleForward, boolean multicast) {
        super(context, null, flags);
        forward = singleForward;
        this.multicast = multicast;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        final FriendsNABViewHolder viewHolder = new FriendsNABViewHolder(this);
        final View view;
        // View type 0 gets the plain layout; any other type gets the layout with a header, and
        // only then is sectionHeader looked up.
        if (getItemViewType(cursor.getPosition()) == 0) {
            view = LayoutInflater.from(mContext).inflate(R.layout.contact_list_item, parent, false);
        } else {
            view = LayoutInflater.from(mContext).inflate(R.layout.contact_list_item_with_header, parent, false);
            viewHolder.sectionHeader = (TextView)view.findViewById(R.id.header_text);
        }

        viewHolder.nameView = (TextView) view.findViewById(R.id.name_text);
        viewHolder.avatarView = (ImageView) view.findViewById(R.id.avatar);
        viewHolder.badgeView = (ImageView) view.findViewById(R.id.contact_action_badge);
        viewHolder.actionButton = (TextView)view.findViewById(R.id.action_button);
        // The same layout is styled per adapter, so every row of a multicast adapter gets the
        // multicast button and every other adapter gets the single-forward one.
        viewHolder.actionButton.setBackgroundResource(multicast ? R.drawable.multicast_round_button : R.drawable.single_forward_round_button);
        viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The contact is read from the tag at click time, not captured here, because a
                // recycled view is rebound to other rows and bindView replaces the holder's
                // contact each time.
                forward.forwardContact(((FriendsNABViewHolder)view.getTag()).contact, view);
            }
        });

        viewHolder.user = null;
        viewHolder.contact = null;
        view.setTag(viewHolder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        String avatarUri = cursor.getString(cursor.getColumnIndex(GlideAddressbookContactDao.Properties.PhotoUri.columnName));
        String contactName = cursor.getString(cursor.getColumnIndex(GlideAddressbookContactDao.Properties.ContactName.columnName));
        String contactId = cursor.getString(cursor.getColumnIndex(GlideAddressbookContactDao.Properties.ContactId.columnName));
        String contactGlideId = cursor.getString(cursor.getColumnIndex(GlideAddressbookContactDao.Properties.GlideId.columnName));

        // The "nums" column holds comma-joined numbers, and only the first is used: "555,777"
        // gives "555". An empty value still splits into one empty element, so index 0 exists.
        String[] phoneNumbers = cursor.getString(cursor.getColumnIndex("nums")).split(",");

        FriendsNABViewHolder viewHolder = (FriendsNABViewHolder)view.getTag();
        viewHolder.contact = new VideoVoicemailContact();
        viewHolder.contact.setContactId(contactId);
        viewHolder.contact.setGlideId(contactGlideId);
        viewHolder.contact.setName(contactName);
        viewHolder.contact.setPhoneNumber(phoneNumbers[0]);
        viewHolder.contact.setPhotoUri(avatarUri);

        BasicAvatarDrawable avatar = null;

        // The Glide user's avatar is preferred when the contact has a Glide id found in the local
        // database. Otherwise the address-book photo is keyed by the first number.
        if (!TextUtils.isEmpty(contactGlideId)) {
            // The user field is only assigned here, so when the Glide id is empty it keeps
            // whatever an earlier row set; the badge check below reads it only when the id is
            // non-empty.
            viewHolder.user = Diablo1DatabaseHelper.getInstance().getUserByGlideId(contactGlideId);
            if (viewHolder.user != null) {
                avatar = new BasicAvatarDrawable(viewHolder.user.getPicUrlForDisplay(), viewHolder.avatarView, contactGlideId, 1);
            }
        }
        if (avatar == null) {
            // Fallback when there is no Glide id or no local user for it: the address-book photo,
            // keyed by the first phone number.
            avatar = new BasicAvatarDrawable(avatarUri, viewHolder.avatarView, phoneNumbers[0]);
        }
        avatar.setAvatarConfig(AvatarManager.getInstance().getAvatarConfig());
        viewHolder.avatarView.setImageDrawable(avatar);

        // The badge is hidden for contacts with a Glide id whose user is either not in the local
        // database or is a friend; it shows for contacts without a Glide id and for known
        // non-friend users.
        if (!TextUtils.isEmpty(contactGlideId) && (viewHolder.user == null || viewHolder.user.isFriend())) {
                viewHolder.badgeView.setVisibility(View.GONE);
        } else {
                viewHolder.badgeView.setVisibility(View.VISIBLE);
        }

        viewHolder.nameView.setText(contactName);
        if (viewHolder.sectionHeader != null)
        {
            // sort order 2 shows the alphabetical section letter as header
            if (sortOrder == 2)
            {
                String index = sectionIndexer.getSectionLetters();
                // getSectionForPosition gives an index into the letters string, so with letters
                // "ABC" and a row in section 1 the header reads "B".
                char header = index.charAt(sectionIndexer.getSectionForPosition(cursor.getPosition()));
                viewHolder.sectionHeader.setText(String.valueOf(header));
            }
            else
            {
                viewHolder.sectionHeader.setText(R.string.unknown);
            }
        }

        view.setTag(viewHolder);

    }

    /**
     * Builds a contact from the cursor's current row the same way bindView does, for callers that
     * have a row but no bound view.
     */
    public static VideoVoicemailContact fromCursor(Cursor cursor)
    {
        VideoVoicemailContact contact = new VideoVoicemailContact();

        String avatarUri = cursor.getString(cursor.getColumnIndex(GlideAddressbookContactDao.Properties.PhotoUri.columnName));
        String contactName = cursor.getString(cursor.getColumnIndex(GlideAddressbookContactDao.Properties.ContactName.columnName));
        String contactId = cursor.getString(cursor.getColumnIndex(GlideAddressbookContactDao.Properties.ContactId.columnName));
        String contactGlideId = cursor.getString(cursor.getColumnIndex(GlideAddressbookContactDao.Properties.GlideId.columnName));
        String[] phoneNumbers = cursor.getString(cursor.getColumnIndex("nums")).split(",");

        contact.setContactId(contactId);
        contact.setGlideId(contactGlideId);
        contact.setName(contactName);
        contact.setPhoneNumber(phoneNumbers[0]);
        contact.setPhotoUri(avatarUri);

        return contact;
    }
}
