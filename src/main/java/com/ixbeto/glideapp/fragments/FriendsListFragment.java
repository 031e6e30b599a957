/*
 * Lists address-book contacts in the friends tab by running an NABCursorLoader and handing its
 * cursor to a FriendsNABAdapter. The loader is restarted on every resume and after each invite the
 * adapter reports, so the list picks up changes made on other screens. onLoadFinished and
 * onLoaderReset swap the cursor in and out. invitedContactIds is a static, synchronized record
 * shared for the life of the process, which other screens add to.
 */
package com.ixbeto.glideapp.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.SearchFriendsActivity;
import com.ixbeto.glideapp.Utils.FriendsNABAdapter;
import com.ixbeto.glideapp.Utils.NABCursorLoader;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The friends tab of the landing page: the address book's contacts with their letter headers
 * (FriendsNABAdapter); a contact who uses the app shows the user's picture, which opens the
 * profile, and a row invites the contact. The search entry above the list opens
 * SearchFriendsActivity.
 */
public class FriendsListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Address-book contacts invited by SMS in this process (from the friends lists, search and the
     * invite screen).
     */
    public static final Set<String> invitedContactIds = Collections.synchronizedSet(new HashSet<String>());

    private FriendsNABAdapter adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friends_list, container, false);
        ListView listView = (ListView) view.findViewById(R.id.friends_list);
        listView.setEmptyView(view.findViewById(R.id.friends_empty));
        // Created with no cursor, so rows appear only after the first load finishes.
        adapter = new FriendsNABAdapter(getActivity(), null, 0, new FriendsNABAdapter.OnInviteContactListener() {
            @Override
            public void onInvite() {
                // An invite restarts the load so the contact's row can be redrawn from fresh data.
                loadFriends();
            }
        });
        listView.setAdapter(adapter);
        // the tab's search entry: contacts, users and the directory, and adding a friend by PIN
        view.findViewById(R.id.friends_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SearchFriendsActivity.class));
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so contacts changed while another screen was shown appear when
        // the tab returns.
        loadFriends();
    }

    /**
     * Reads the address book's contacts (with their numbers and app users) on a loader.
     */
    final void loadFriends() {
        // restartLoader with the fixed id 0 discards any load in progress and starts a new one,
        // rather than reusing earlier data as initLoader would.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new NABCursorLoader(getActivity(), null, null, false);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (adapter != null) {
            // swapCursor does not close the old cursor; the LoaderManager owns the cursors it
            // delivers and closes them itself.
            adapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            // Drops the cursor before the loader closes it, so the list never reads from a closed
            // cursor.
            adapter.swapCursor(null);
        }
    }
}
