package com.ixbeto.glideapp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.ixbeto.glideapp.BroadcastActivity;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.SearchFriendsActivity;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.FriendsListAdapter;
import com.ixbeto.glideapp.model.GlideUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The friends tab of the landing page: the user's friends from the database, most recently seen
 * first; a tap opens the chat, the avatar opens the profile (FriendsListAdapter). The search entry
 * above the list opens SearchFriendsActivity.
 */
public class FriendsListFragment extends Fragment {

    /**
     * Address-book contacts invited by SMS in this process (from the friends lists, search and the
     * invite screen).
     */
    public static final Set<String> invitedContactIds = Collections.synchronizedSet(new HashSet<String>());

    private ListView listView = null;
    private FriendsListAdapter adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friends_list, container, false);
        listView = (ListView) view.findViewById(R.id.friends_list);
        listView.setEmptyView(view.findViewById(R.id.friends_empty));
        // the tab's search entry: contacts, users and the directory, and adding a friend by PIN
        view.findViewById(R.id.friends_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SearchFriendsActivity.class));
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                Object item = adapter.getItem(position);
                if (item instanceof GlideUser && getActivity() != null) {
                    BroadcastActivity.openChatWithUser(getActivity(), (GlideUser) item, -1);
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadFriends();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listView = null;
    }

    /**
     * Reads the friends on the background handler and shows them.
     */
    final void loadFriends() {
        GlideApplication.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                final ArrayList<GlideUser> friends = Diablo1DatabaseHelper.getInstance().getFriends();
                GlideApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (listView == null || getActivity() == null) {
                            return;
                        }
                        if (adapter == null) {
                            adapter = new FriendsListAdapter(getActivity(), friends);
                            listView.setAdapter(adapter);
                        } else {
                            if (listView.getAdapter() == null) {
                                listView.setAdapter(adapter);
                            }
                            adapter.updateList(friends);
                        }
                    }
                });
            }
        });
    }
}
