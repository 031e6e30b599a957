/*
 * Shows a profile for either a glide user or an address-book contact, chosen from a Bundle whose
 * keys KEY_GLIDE_USER and nabster carry the ids. bind reads the current Bundle, looks the ids up
 * in the local user and contact databases and fills the views; the user wins when both resolve.
 * updateArguments can swap the Bundle while the fragment stays added, and onViewCreated falls back
 * to the fragment's own arguments only when none were swapped in. The invite button hands the
 * contact to Utils.inviteContact and records its id in FriendsListFragment.invitedContactIds.
 */
package com.ixbeto.glideapp.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.ixbeto.glideapp.InviteActivity;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.ContactsDatabaseHelper;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.PresenceManager;
import com.ixbeto.glideapp.model.ContactGrouped;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.model.contacts.GlideAddressbookContact;

/**
 * Profile of a glide user (argument KEY_GLIDE_USER, a glide id) or of an address-book contact
 * (argument nabster, a contact id): name, status, and invite for a contact.
 */
public class ProfileViewFragment extends Fragment implements View.OnClickListener {

    /**
     * The Bundle currently shown; once set it takes precedence over getArguments.
     */
    private Bundle shownArguments = null;
    private GlideUser user = null;
    private GlideAddressbookContact contact = null;
    /**
     * URL of the avatar last requested; image responses for any other URL are ignored.
     */
    private String avatarUrl = null;

    private ImageView avatarView;
    private TextView nameView;
    private TextView detailView;
    private View inviteButton;

    /**
     * Shows another user in this already added fragment.
     */
    public void updateArguments(Bundle args) {
        shownArguments = args;
        // When no view exists yet, the stored Bundle is picked up by onViewCreated instead.
        if (getView() != null) {
            bind();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_view, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.profile_view_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });
        avatarView = (ImageView) view.findViewById(R.id.profile_view_avatar);
        nameView = (TextView) view.findViewById(R.id.profile_view_name);
        detailView = (TextView) view.findViewById(R.id.profile_view_detail);
        inviteButton = view.findViewById(R.id.profile_view_invite);
        inviteButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (shownArguments == null) {
            shownArguments = getArguments();
        }
        bind();
    }

    private void bind() {
        // Missing arguments give an empty Bundle, so both ids are null and the unknown-profile
        // branch runs.
        Bundle args = shownArguments != null ? shownArguments : new Bundle();
        String glideId = args.getString("KEY_GLIDE_USER");
        String contactId = args.getString("nabster");
        user = TextUtils.isEmpty(glideId) ? null : Diablo1DatabaseHelper.getInstance().getUser(glideId);
        contact = TextUtils.isEmpty(contactId) ? null : ContactsDatabaseHelper.getInstance().getContactByContactId(contactId);
        // Resets the picture and the expected URL before branching. A contact or unknown profile
        // therefore never keeps the previous user's picture, and a pending load for that user is
        // discarded.
        avatarView.setImageResource(R.drawable.default_profile_pic);
        avatarUrl = null;

        if (user != null) {
            nameView.setText(user.getFullName(getActivity()));
            Long lastSeen = user.getDateLastSeenMs();
            // A missing last-seen time is passed as 0.
            String status = PresenceManager.getInstance().getPresenceText(lastSeen != null ? lastSeen : 0L, false, user.getGlideId());
            detailView.setText(status);
            // The detail line is hidden when the presence text is empty, so no blank row remains.
            detailView.setVisibility(TextUtils.isEmpty(status) ? View.GONE : View.VISIBLE);
            inviteButton.setVisibility(View.GONE);
            loadAvatar(user.getPicUrlForDisplay());
        } else if (contact != null) {
            // Contacts get no picture load, so the default picture set above stays.
            nameView.setText(contact.getContactName());
            detailView.setText(R.string.profile_view_not_on_app);
            detailView.setVisibility(View.VISIBLE);
            inviteButton.setVisibility(View.VISIBLE);
        } else {
            nameView.setText(R.string.profile_view_unknown);
            detailView.setVisibility(View.GONE);
            inviteButton.setVisibility(View.GONE);
        }
    }

    private void loadAvatar(final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Recorded before the request because Volley's ImageLoader can answer synchronously from
        // its cache, calling onResponse before get returns.
        avatarUrl = url;
        GlideVolleyServer.getInstance().getImageLoader().get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Sets the bitmap only if one is present (an immediate first response may carry
                // none), the view still exists, the fragment is added and the URL is still the one
                // bind expects.
                if (response.getBitmap() != null && avatarView != null && isAdded() && url.equals(avatarUrl)) {
                    avatarView.setImageBitmap(response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.log("ProfileViewFragment", "avatar failed: " + url, 3);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling the view lets a late image callback detect that the view was destroyed.
        avatarView = null;
    }

    @Override
    public void onClick(View v) {
        if (getActivity() == null) {
            return;
        }
        if (v.getId() == R.id.profile_view_invite && contact != null) {
            final ContactGrouped grouped = InviteActivity.toContactGrouped(contact);
            // When toContactGrouped gives nothing, or a contact without extra items, there is
            // nothing to invite and the tap is ignored.
            if (grouped == null || grouped.getExtraItems().isEmpty()) {
                return;
            }
            Utils.inviteContact(v, grouped, "", "ProfileView", false, new Utils.OnPhoneSelectionDialogListener() {
                @Override
                public void onPhoneSelected(int index) {
                    // The contact is recorded as invited only once a phone is chosen; cancelling
                    // records nothing.
                    FriendsListFragment.invitedContactIds.add(grouped.getContactId());
                }

                @Override
                public void onSelectionCancelled() {
                }
            });
        }
    }
}
