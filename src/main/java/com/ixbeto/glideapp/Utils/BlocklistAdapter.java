/*
 * Shows the blocked users in a list, with a search filter and an unblock button on each row. The
 * constructor's list is shown first. On the first filtering, allUsers is loaded from
 * Diablo1DatabaseHelper. Later filterings copy it under lock and keep users whose name, or any
 * space-separated word of the name, starts with the query. publishResults then swaps in the result
 * as displayedUsers. A successful unblock updates the user and the database, then removes the user
 * from both lists. Android's Filter runs performFiltering on a worker thread and publishResults on
 * the UI thread, which is why allUsers is accessed under lock.
 */
package com.ixbeto.glideapp.Utils;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.ui.AvatarsDrawable;
import com.ixbeto.glideapp.ui.Snackbar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BlocklistAdapter extends BaseAdapter implements Filterable{

    /**
     * Replaced on each filter result; it may be null, and getCount then reports 0.
     */
    private List<GlideUser> displayedUsers;
    /**
     * Null until the first filtering, then loaded once from the database. Guarded by lock because
     * the filter thread and the unblock callback both use it.
     */
    protected List<GlideUser> allUsers;
    private Filter filter;
    /**
     * Guards allUsers between the filter worker thread and the unblock callback.
     */
    private Object lock = new Object();

    public BlocklistAdapter( List<GlideUser> users ) {
        displayedUsers = users;
    }

    @Override
    public int getCount() {
        if( displayedUsers == null )
            return 0;
        else
            return displayedUsers.size();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();

                    if( allUsers == null ){
                        synchronized( lock ){
                            allUsers = Diablo1DatabaseHelper.getInstance().getBlockedUsers();
                        }
                    }

                    // An empty query returns a copy of every blocked user, so later changes to
                    // allUsers do not affect the published list.
                    if (constraint == null || TextUtils.isEmpty(constraint)) {
                        List<GlideUser> unfiltered;
                        synchronized( lock ){
                            unfiltered = new ArrayList<>(allUsers);
                        }
                        filterResults.values = unfiltered;
                        filterResults.count = unfiltered.size();
                    } else {

                        // Matching ignores case. For example, the query "ma" misses "ana maria
                        // lopez" as a whole, but matches the word "maria"; the break adds that
                        // user only once.
                        String prefix = constraint.toString().toLowerCase();
                        List<GlideUser> unfiltered;
                        synchronized( lock ){
                            unfiltered = new ArrayList<>(allUsers);
                        }

                        int count = unfiltered.size();
                        List<GlideUser> newValues = new ArrayList<>();

                        for (int i = 0; i < count; i++) {
                            GlideUser u = unfiltered.get(i);
                            String name = u.getFullName( GlideApplication.appContext ).toLowerCase();
                            if (name.startsWith(prefix)) {
                                newValues.add( u);
                            } else {
                                final String[] words = name.split(" ");
                                final int wordCount = words.length;

                                for (int k = 0; k < wordCount; k++) {
                                    if (words[k].startsWith(prefix)) {
                                        newValues.add( u );
                                        break;
                                    }
                                }
                            }
                        }

                        filterResults.values = newValues;
                        filterResults.count = newValues.size();
                    }

                    return filterResults;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence contraint, FilterResults results) {
                    displayedUsers = (List<GlideUser>) results.values;
                    // An empty result invalidates the list instead of only refreshing it.
                    if (results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }
        return filter;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a null or empty list, and returns the last user for a position greater
        // than the size.
        if( displayedUsers == null || displayedUsers.isEmpty() )
            return null;
        else if( position > displayedUsers.size() )
            return displayedUsers.get(displayedUsers.size() - 1);
        else
            return displayedUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change whenever the list is filtered.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows cannot be selected; only the remove button in each row reacts to clicks.
        return false;
    }

    @Override
    public View getView( int position, View view, ViewGroup parent ) {

        ViewHolder holder;
        // Inflates and caches the child views only for a new row; recycled rows reuse the holder
        // from their tag.
        if (view == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.item_blocklist_user, parent, false);
            holder.nameView = (TextView) view.findViewById(R.id.username);
            holder.avatarView = (ImageView) view.findViewById(R.id.avatar_view);
            holder.removeButton = (Button) view.findViewById(R.id.remove_user);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        // displayedUsers is non-null here because getCount returned more than zero for this row.
        final GlideUser user = displayedUsers.get(position);
        holder.nameView.setText( user.getFullName( parent.getContext() ));

        AvatarsDrawable avatarsDrawable = new AvatarsDrawable( user.getPicUrlForDisplay() , holder.avatarView, user.getGlideId(), 1);
        holder.avatarView.setTag( user );
        holder.avatarView.setImageDrawable(avatarsDrawable);

        // The listener is replaced on every bind, so a recycled row always acts on the user it
        // currently shows.
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When offline, the user sees a snackbar and no request is sent.
                if( Utils.isOffline() ){
                    Utils.showSnackbar();
                    return;
                }

                // unblockUsers takes a list, so the single id is wrapped in a list of one.
                ArrayList< String > array = new ArrayList<>(1);
                array.add(user.getGlideId());
                GlideVolleyServer.getInstance().unblockUsers(array, new GlideListener(){

                    @Override
                    public void onResponse( JSONObject obj ) {
                        // The local user and database rows change only after the server confirms
                        // the unblock.
                        user.setIsBlocked(false);
                        Diablo1DatabaseHelper.getInstance().updateUser( user, false );
                        Diablo1DatabaseHelper.getInstance().setThreadBlocked( user.getThreadIdOneToOne(), false );
                        Snackbar.make( GlideApplication.getCurrentActivity(), GlideApplication.appContext.getString(R.string.you_unblocked_mobile, user.getDisplayFirstName( GlideApplication.appContext )), 3500 ).show();
                        // Removes the user from the visible list and from allUsers, so later
                        // filtering does not bring the user back.
                        displayedUsers.remove( user );
                        synchronized( lock ){
                            if( allUsers != null )
                                allUsers.remove( user );
                        }
                        notifyDataSetChanged();
                    }
                }, new GlideErrorListener() {
                    @Override
                    public void onErrorResponse( VolleyError err ) {
                        // On failure only a message is shown; both lists stay unchanged.
                        Snackbar.make( GlideApplication.getCurrentActivity(), GlideApplication.appContext.getString(R.string.failed_unblock_mobile, user.getDisplayFirstName( GlideApplication.appContext )), 3500 ).show();
                    }
                });

            }
        });

        return view;
    }


    /**
     * Caches the row's child views so getView avoids repeated lookups.
     */
    private static class ViewHolder {
        TextView nameView;
        ImageView avatarView;

        Button removeButton;
    }
}
