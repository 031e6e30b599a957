package com.ixbeto.glideapp.dialogs;

import android.database.Cursor;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixbeto.glideapp.BroadcastActivity;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.MulticastFriendsNABAdapter;
import com.ixbeto.glideapp.Utils.NABCursorLoader;
import com.ixbeto.glideapp.managers.MulticastService;
import com.ixbeto.glideapp.managers.VideoVoicemailManager.VideoVoicemailContact;

import java.util.HashSet;

/**
 * Fragment that shows the dialog_shoutout_pre layout: the address book's contacts
 * (MulticastFriendsNABAdapter), whose action buttons pick the friends the shoutout goes to, and
 * "Next", which hands them to MulticastService and opens the recording.
 */
public class ShoutoutPreDialog extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, MulticastFriendsNABAdapter.DoSingleForward {
    private final HashSet<String> recipients = new HashSet<>();
    private final HashSet<String> pseudoRecipients = new HashSet<>();
    private MulticastFriendsNABAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_shoutout_pre, container, false);
        adapter = new MulticastFriendsNABAdapter(getActivity(), null, 0, this, true);
        ((ListView) view.findViewById(R.id.shoutout_friends_list)).setAdapter(adapter);
        view.findViewById(R.id.shoutout_pre_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MulticastService.setLocalTempRecipients("_localTemp_shoutout", recipients, pseudoRecipients);
                ((BroadcastActivity) getActivity()).openShoutoutRecording();
            }
        });
        LoaderManager.getInstance(this).initLoader(0, null, this);
        return view;
    }

    /**
     * A row's action button picks its contact (a user by glide id, anyone else by number), or
     * leaves it out again.
     */
    @Override
    public boolean forwardContact(VideoVoicemailContact contact, View view) {
        HashSet<String> ids = TextUtils.isEmpty(contact.getGlideId()) ? pseudoRecipients : recipients;
        String id = TextUtils.isEmpty(contact.getGlideId()) ? contact.getPhoneNumber() : contact.getGlideId();
        boolean picked = ids.add(id) || !ids.remove(id);
        view.findViewById(R.id.action_button).setSelected(picked);
        return picked;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new NABCursorLoader(getActivity(), null, null, false);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }
}
