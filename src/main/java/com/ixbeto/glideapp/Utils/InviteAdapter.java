/*
 * Lists ContactGrouped rows with an avatar and a name, and adds letter section headers and a
 * fast-scroll index. setContacts swaps in the list and rebuilds a map from each letter to its
 * first row at or after minPosition. getItemViewType uses that map to mark header rows, and
 * getView shows the letter on those rows. In list mode 1, only the first row gets a header, and it
 * shows a fixed title.
 */
package com.ixbeto.glideapp.Utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.interfaces.IInvite;
import com.ixbeto.glideapp.managers.AvatarManager;
import com.ixbeto.glideapp.model.ContactGrouped;
import com.ixbeto.glideapp.ui.BasicAvatarDrawable;
import com.ixbeto.glideapp.ui.CheckView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class InviteAdapter extends ArrayAdapter implements SectionIndexer {

    private final static Typeface tf = Typeface.createFromAsset(GlideApplication.appContext.getAssets(), "glide_font.ttf");
    /**
     * Static, so every adapter instance shares it; setContacts holds it while it replaces the list
     * and the index.
     */
    private static final Object sectionLock = new Object();
    private final IInvite inviteListener;
    /**
     * Rows before this index are left out of the section index, so they never start a section.
     */
    private int minPosition = 0;
    private ArrayList<ContactGrouped> contacts;
    private int listMode;
    private ArrayMap<String, Integer> sectionIndex;
    private String[] sectionLetters;

    public InviteAdapter(Context context, IInvite invitor, int mode) {
        super(context, R.layout.invite_member);
        this.listMode = mode;
        contacts = new ArrayList<>();
        inviteListener = invitor;
    }

    /**
     * Walks backward so each later put overwrites with a smaller index. For "Ann" at 2, "Al" at 5
     * and "Bob" at 7, the map ends as A→2 and B→7. Digits and '+' share "#", and blank names are
     * skipped.
     */
    private void buildSectionIndex() {

        if (contacts == null)
            return;

        sectionIndex = new ArrayMap<String, Integer>();
        int size = contacts.size();
        String trim;
        String section;
        for (int i = size - 1; i >= minPosition; i--) {
            trim = contacts.get(i).getName().trim();
            if (TextUtils.isEmpty(trim)) {
                continue;
            }
            trim = trim.substring(0, 1);
            if (Character.isDigit(trim.charAt(0)) || trim.equals("+")) {
                section = "#";
            } else {
                section = trim.toUpperCase(Locale.getDefault());
            }
            sectionIndex.put(section, i);
        }
        ArrayList<String> sectionList = new ArrayList<>(sectionIndex.keySet());
        // The section letters must be sorted so that a letter's position in this array is its
        // section number for SectionIndexer.
        Collections.sort(sectionList, NABAlphabetIndexer.SECTION_COMPARATOR);
        sectionLetters = new String[sectionList.size()];
        sectionList.toArray(sectionLetters);
    }

    /**
     * The list is stored by reference, not copied. The index is rebuilt before
     * notifyDataSetChanged so that rebinding rows already see the new headers.
     */
    public void setContacts(ArrayList<ContactGrouped> contacts, int startPosition) {
        synchronized (sectionLock) {
            minPosition = startPosition;
            this.contacts = contacts;
            buildSectionIndex();
            notifyDataSetChanged();
            sectionLock.notifyAll();
        }
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the contact's hashCode, which hasStableIds relies on.
        return contacts.get(position).hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        // Before the first setContacts there is no index, so every row falls back to the parent's
        // view type.
        if (sectionIndex == null)
            return super.getItemViewType(position);
        // list mode 1: only the first row gets a header
        if (listMode == 1) {
            if (position == 0)
                return 1;
        } else {
            // A blank name gets no header, matching buildSectionIndex, which skips it.
            final String trimmed = contacts.get(position).getName().trim();
            if (TextUtils.isEmpty(trimmed))
                return 0;
            final String s = trimmed.substring(0, 1);
            String section;
            if (Character.isDigit(s.charAt(0)) || s.charAt(0) == '+')
                section = "#";
            else
                section = s.toUpperCase(Locale.getDefault());
            // A letter can be missing from the index for rows below minPosition; such rows get no
            // header.
            Integer first = sectionIndex.get(section);
            return first != null && first == position ? 1 : 0;
        }
        return 0;
    }

    @Override
    public int getPositionForSection(int section) {
        // Maps a sorted section number to the first row of that letter.
        return sectionIndex.get(sectionLetters[section]);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Scans the letters from the last one back and returns the first whose starting row is at
        // or before the position. With A→2 and B→7, position 5 skips B and returns 0 for A. Rows
        // above every section, or an empty index, also give 0.
        for (int i = sectionLetters.length - 1; i >= 0; i--) {
            if (position >= sectionIndex.get(sectionLetters[i])) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public Object[] getSections() {
        return sectionLetters;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {

        final ContactGrouped c = contacts.get(position);

        ContactViewHolder holder;
        View contentContainer;
        final View checkView;

        if (rowView == null) {

            LayoutInflater inflater = LayoutInflater.from(getContext());
            rowView = inflater.inflate(R.layout.invite_member, parent, false);

            holder = new ContactViewHolder();

            holder.avatarView = ((ImageView) rowView.findViewById(R.id.invite_avatar));

            holder.statusText = (TextView) rowView.findViewById(R.id.invite_secondary_name);
            holder.nameText = (TextView) rowView.findViewById(R.id.invite_name);
            holder.separator = rowView.findViewById(R.id.invite_separator);
            holder.sectionLetter = (TextView) rowView.findViewById(R.id.invite_section);
            checkView = rowView.findViewById(R.id.invite_ch_box_container);
            holder.checkView = (CheckView) checkView;
            holder.rowView = rowView.findViewById(R.id.invite_member_container);

            contentContainer = rowView.findViewById(R.id.invite_contact_container);
            holder.contentContainer = contentContainer;

            // Created once per inflated row; the listener reads the position from the tag set on
            // every bind, so a recycled row reports its current contact.
            holder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // the row's tag holds its list position
                    int position = (Integer) v.getTag();
                    ContactGrouped contact = contacts.get(position);
                    inviteListener.onContactClicked(v, contact);
                }
            });

            rowView.setTag(holder);

        } else {
            holder = (ContactViewHolder) rowView.getTag();
        }

        int leftPadding = Utils.dpToPxInt(15);
        // Only the first row gets the extra top padding.
        if (position == 0)
            rowView.setPadding(leftPadding, Utils.dpToPxInt(19), leftPadding, 0);
        else
            rowView.setPadding(leftPadding, 0, leftPadding, 0);

        final String name = c.getName();
        holder.nameText.setText(name);

        // Every bind resets visibility, width and alpha, because a recycled row may carry state
        // from an earlier contact.
        holder.rowView.setVisibility(View.VISIBLE);
        holder.rowView.getLayoutParams().width = GlideViewAnimator.screenWidth;
        holder.checkView.setCheckParams(8);
        holder.statusText.setAlpha(1.0f);
        holder.contentContainer.setAlpha(1.0f);

        holder.rowView.setTag(position);

        String contactStatus = "";

        // The status comes from the fourth entry of the first extra item; with no extra items it
        // stays empty.
        ArrayList<String[]> numberList = c.getExtraItems();
        if (!numberList.isEmpty()) {
            String[] extraItems = numberList.get(0);
            contactStatus = extraItems[3];
        }
        BasicAvatarDrawable avatarDrawable = new BasicAvatarDrawable(c.getPhotoUri(), holder.avatarView, contactStatus);
        avatarDrawable.setBorderWidth(AvatarManager.getInstance().getBorderWidth());

        holder.avatarView.setImageDrawable(avatarDrawable);

        if (getItemViewType(position) == 1) {
            holder.sectionLetter.setVisibility(View.VISIBLE);
            if (listMode == 1) {
                holder.sectionLetter.setText(R.string.sms_title_invite);
            } else {
                // Uses the same first-character rule as buildSectionIndex. Blank names never reach
                // this line, because getItemViewType returns 0 for them.
                String letter = c.getName().trim().substring(0, 1);
                if (Character.isDigit(letter.charAt(0)) || letter.charAt(0) == '+')
                    letter = "#";
                else
                    letter = letter.toUpperCase(Locale.getDefault());
                holder.sectionLetter.setText(letter);
            }
        } else
            holder.sectionLetter.setVisibility(View.GONE);

        return rowView;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two values getItemViewType returns: 0 for a plain row and 1 for a row with a
        // header.
        return 2;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    static class ContactViewHolder {
        CheckView checkView;
        View contentContainer;
        ImageView avatarView;
        TextView nameText;
        TextView statusText;
        View separator;
        TextView sectionLetter;
        View rowView;

    }
}
