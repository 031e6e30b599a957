/*
 * Supplies avatar rows to a list: Glide users take the first positions and address book phones
 * follow, each bound to a drawable built from the user's picture or the contact's photo.
 * updateData copies both lists and starts two background tasks. One maps phone ids to Glide users
 * who have avatars, and the other orders the users; each publishes its result on the main thread
 * and refreshes the rows. As a presence observer the adapter orders the users again when presence
 * changes, and a counter plus a list-identity check keep stale results from being applied.
 */
package com.ixbeto.glideapp.Utils;

import android.content.Context;
import androidx.collection.LongSparseArray;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.interfaces.PresenceObserver;
import com.ixbeto.glideapp.managers.PresenceManager;
import com.ixbeto.glideapp.managers.VideoManager;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.model.contacts.AddressbookContactPhone;
import com.ixbeto.glideapp.ui.AvatarsDrawable;
import com.ixbeto.glideapp.ui.BasicAvatarDrawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AvatarAdapter extends BaseAdapter implements PresenceObserver {
    /**
     * While set, rows are drawn invisible but keep their space; the setter doesn't refresh, so the
     * change shows as rows are next bound.
     */
    private boolean hidden = false;
	ArrayList<GlideUser> users;
	private ArrayList<AddressbookContactPhone> phones;
	String userId;
	/**
	 * Keyed by phone id; built in the background and swapped in as a whole on the main thread.
	 */
	LongSparseArray<GlideUser> usersById = new LongSparseArray<GlideUser>();
	private LayoutInflater mInflater;
	/**
	 * Bumped by each sortUsers call, so a sort that finishes after a newer one has started is
	 * dropped.
	 */
	private final AtomicInteger sortGeneration = new AtomicInteger();
	
	public final void setHidden(boolean hidden) {
	    this.hidden = hidden;
	}
	
	public AvatarAdapter(ArrayList<GlideUser> users, ArrayList<AddressbookContactPhone> phones, String userId){
		updateData(users, phones, userId);  
		PresenceManager.getInstance().addObserver(this);
		Context context = GlideApplication.applicationContext;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
	}
	
	@Override
	public int getCount() {
		// With 2 users and 3 phones there are 5 rows, and position 3 resolves to phones.get(1).
		return users.size() +phones.size();
	}
	
	@Override
	public Object getItem(int position) {
		return (position<users.size() ? (Object) users.get(position) : (Object) phones.get(position-users.size()));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class Holder{
		ImageView avatar;		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) { 
		Holder holder;
        if(convertView==null){
            convertView = mInflater.inflate(R.layout.avatarlayout, null);
            holder = new Holder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.imageViewAvatarDrawer);
            convertView.setTag(holder);
        }else{
            holder = (Holder)convertView.getTag();
        }
		Object elem = getItem(position);
		BasicAvatarDrawable drawable = null;
		if(elem instanceof GlideUser){
			GlideUser user = (GlideUser) elem;
			// A user's own picture is used when they have one or when there is no number to find a
			// contact by; otherwise the matching contact's photo is preferred, and the user's
			// picture is the fallback.
			if(user.hasAvatar() || TextUtils.isEmpty(user.getPhoneNumber()))
				drawable = new AvatarsDrawable(user.getPicUrlForDisplay(), user.getGlideId(), userId, 3);
			else{
				AddressbookContactPhone phone = ContactsDatabaseHelper.getInstance().getPhoneByNumber(user.getPhoneNumber());
				if(phone != null && phone.getContact() != null)
					drawable = new BasicAvatarDrawable(phone.getContact().getPhotoUri(), holder.avatar, phone.getContact().getAvatarText(), phone.getAvatarColor());
				else
					drawable = new AvatarsDrawable(user.getPicUrlForDisplay(), user.getGlideId(), userId, 3);
			}
		}else{
			final AddressbookContactPhone phone = (AddressbookContactPhone)elem;
			// A match means the background lookup found a Glide user with an avatar for this
			// phone, and that avatar is shown instead of the contact photo.
			GlideUser user = usersById.get(phone.getId());
			if(user!=null){
				drawable = new BasicAvatarDrawable(user.getPicUrlForDisplay(), user.getGlideId(), userId, 3);
			}
			if(drawable==null){
				drawable = new BasicAvatarDrawable(phone.getContact().getPhotoUri(), holder.avatar, phone.getContact().getAvatarText(), phone.getAvatarColor());
			}
		}
		drawable.setDebugTag("WalkieTalkieFragment #");
		drawable.setView(holder.avatar);
		holder.avatar.setImageDrawable(drawable);
		// Visibility is set on every bind because a recycled view keeps whatever the row it last
		// showed had.
		if(hidden)
			convertView.setVisibility(View.INVISIBLE);
		else
			convertView.setVisibility(View.VISIBLE);
		return convertView;
	}

	public final void updateData(ArrayList<GlideUser> users, final ArrayList<AddressbookContactPhone> phones, String userId){
		this.userId = userId;
		// The caller's lists are copied so its later changes stay out, and null becomes an empty
		// list so getCount and getItem need no null checks.
		this.users = users==null ? new ArrayList<GlideUser>() : new ArrayList<GlideUser>(users);
		this.phones = phones==null ? new ArrayList<AddressbookContactPhone>() : new ArrayList<AddressbookContactPhone>(phones);
		this.notifyDataSetChanged();
		new GlideAsyncTask(){
			// Captures the list this lookup serves; onPostExecute compares by identity, so a
			// lookup from an earlier updateData call is discarded once a newer call has replaced
			// phones.
			final ArrayList<AddressbookContactPhone> current = AvatarAdapter.this.phones;
			@Override
			protected Object doInBackground(Object[] params) {
				// This runs off the main thread into a new map that is put in place on the main
				// thread, so phone rows can briefly show contact avatars until a later redraw.
				LongSparseArray<GlideUser> found = new LongSparseArray<GlideUser>();
				if(phones == null)
					return found;
				for(AddressbookContactPhone phone: phones){
					if(phone.getContact().getIsGlideUser().intValue()!=0){
						GlideUser user = Diablo1DatabaseHelper.getInstance().getUserByGlideId(phone.getContact().getGlideId());
						if(user!=null && user.hasAvatar())
							found.put(phone.getId(), user);
					}
				}
				return found;
			}
			@Override
			protected void onPostExecute(Object result) {
				if(current == AvatarAdapter.this.phones){
					usersById = (LongSparseArray<GlideUser>) result;
					notifyDataSetChanged();
				}
			}
		}.executeOnExecutor(GlideAsyncTask.THREAD_POOL_EXECUTOR);
			
		sortUsers();
		
	}

	private void sortUsers(){
		final int generation = sortGeneration.incrementAndGet();
		new GlideAsyncTask() {
			final ArrayList<GlideUser> source = users;
			ArrayList<GlideUser> sorted;
			@Override
			protected Object doInBackground(Object[] params) {
				ArrayList<GlideUser> out;
				// Without a conversation user, users are ordered by presence and the task returns
				// true; with one, the users PresenceManager reports as active for that user come
				// first and the task returns false.
				if(userId==null){
					sorted = new ArrayList<GlideUser>(source);
					Collections.sort(sorted, new PresenceComparator());
					return true;
				}else{
					out = new ArrayList<GlideUser>();
					// Keyed by Glide id, so users sharing an id collapse into one, and the
					// non-active users follow in HashMap order. For example, with A, B and C where
					// only C is active, C comes first and A and B follow in map order.
					HashMap<String, GlideUser> userMap = new HashMap<String, GlideUser>();
					for (GlideUser user : source) {
						userMap.put(user.getGlideId(), user);
					}
					HashSet<String> usersIds = new HashSet<String>(userMap.keySet());
					ArrayList<String> topUsers = PresenceManager.getInstance().getActiveUsers(userId,usersIds );

					for (String topUsersId : topUsers) {
						out.add(userMap.remove(topUsersId));
					}
					out.addAll(userMap.values());
					sorted = out;
					return false;
				}
			}
			@Override
			protected void onPostExecute(Object result) {
				Boolean justManual = (Boolean) result;
				super.onPostExecute(justManual);
				if(generation != sortGeneration.get())
					return;
				users = sorted;
				notifyDataSetChanged();
				// Only the active-first ordering also redraws the walkie-talkie avatars view, and
				// only when that fragment exists.
				if(!justManual && VideoManager.getInstance().getWalkieTalkieFragment()!=null)
					VideoManager.getInstance().getWalkieTalkieFragment().getAvatarsView().invalidate();
			}
			class PresenceComparator implements Comparator{
				@Override
				public int compare(Object o1, Object o2) {
					GlideUser u1 = (GlideUser) o1;
					GlideUser u2 = (GlideUser) o2;
					int p1 = PresenceManager.getInstance().getPresence(u1.getGlideId());
					int p2 = PresenceManager.getInstance().getPresence(u2.getGlideId());
					// Orders by descending presence: a user at 2 sorts before a user at 1 because
					// compare returns -1.
					return p1>p2 ? -1 : p1==p2 ? 0 : 1;
				}
				
			}
		}.executeOnExecutor(GlideAsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public final void onPresenceMapUpdated(ConcurrentHashMap<String, Boolean> map) {
		sortUsers();
	}
	
	@Override
	public final void onPresenceUpdated(HashSet<String> list) {
		// An empty update is ignored. A missing userId is filled from the walkie-talkie fragment's
		// current conversation, and users are sorted again only when the update names that user.
		if(list==null || list.isEmpty())
			return;
		if(userId == null && VideoManager.getInstance().getWalkieTalkieFragment() != null && VideoManager.getInstance().getWalkieTalkieFragment().conversation != null)
			userId = VideoManager.getInstance().getWalkieTalkieFragment().conversation.userId;
		if(list.contains(userId))
			sortUsers();		
	}

 
}
