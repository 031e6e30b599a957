/*
 * Avatar drawable that follows presence changes. Unless its layout type is 1, it registers with
 * PresenceManager on construction. When an update touches one of its avatars or its own key while
 * a view is still held, it rebuilds the avatar list and redraws under the shared lock. Rebuilding
 * puts online thread participants first and keeps exactly four quarter slices, or only re-sorts
 * when there are fewer than four members. The view is held through a SoftReference.
 */
package com.ixbeto.glideapp.ui;

import android.text.TextUtils;
import android.view.View;

import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.interfaces.PresenceObserver;
import com.ixbeto.glideapp.managers.PresenceManager;
import com.ixbeto.glideapp.model.AvatarItem;
import com.ixbeto.glideapp.model.GlideUser;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class AvatarsDrawable extends BasicAvatarDrawable implements PresenceObserver {
	
	@Override
	public void setView(View view) {
		// A null view clears the reference entirely rather than wrapping null.
		if(view == null) {
			viewRef = null;
		} else {
			viewRef = new SoftReference<View>(view);
		}
	}

	public AvatarsDrawable(String key, View view, String uri, int layoutType) {
		super(key, view, uri, layoutType);
		registerPresence();
	}
	
	public AvatarsDrawable(String key, String uri, String placeholder, int layoutType) {
		super(key, uri, placeholder, layoutType);
		registerPresence();
	}
	/**
	 * refresh four avatars for my presence
	 */
	private void refreshAvatars() {

		// With fewer than four members there are no quarters to fill, so the existing items are
		// only re-sorted with PresenceComparator.
		if(memberCount < 4) {
			Collections.sort(avatars, new BasicAvatarDrawable.PresenceComparator());
			layoutAvatars();
			return;
		}
		PresenceManager pm = PresenceManager.getInstance();
		String threadId = userKey;

		// thread participants, online ones first, filled up to four
		ArrayList<String> onlineList;
		if (TextUtils.isEmpty(threadId)) {
			onlineList = new ArrayList<String>();
		} else {
			HashSet<String> participantIds = Diablo1DatabaseHelper.getInstance().getThreadParticipantIds(threadId, false);
			if (participantIds.isEmpty()) {
				Utils.log("PresenceManager", "will not return anything there're no people in thread " + threadId, 1);
				onlineList = new ArrayList<String>();
			} else {
				// The manager receives a copy, since participantIds is edited below to drop the
				// online ids.
				HashSet<String> idsCopy = new HashSet<String>(participantIds.size());
				for (String id : participantIds) {
					idsCopy.add(id);
				}
				onlineList = new ArrayList<String>();
				onlineList.addAll(pm.getOnlineUserIds(threadId, idsCopy));
				// Topping up happens only while fewer than four are online and some participants
				// remain; for example, 1 online of 6 adds 3 offline ids to reach 4.
				if (onlineList.size() < 4 && onlineList.size() < participantIds.size()) {
					for (String id : onlineList) {
						participantIds.remove(id);
					}
					Iterator<String> iterator = participantIds.iterator();
					// participantIds now holds only offline ids, so the iterator bounds the top-up
					// to the remaining participants.
					while (iterator.hasNext() && onlineList.size() < 4) {
						onlineList.add(iterator.next());
					}
				}
			}
		}

		ArrayList<AvatarItem> fourAvatars = new ArrayList<AvatarItem>();
		for(String userid : onlineList) {
			if(fourAvatars.size() >= 4) {
				break;
			}
			boolean foundItem = false;
			// Removing from avatars inside the for-each works only because the loop breaks right
			// after, before the iterator would detect the change.
			for(AvatarItem avatar : avatars) {
				if(avatar.getGlideId().equals(userid)) {
					// if userid found in avatars, move it to the four avatars
					fourAvatars.add(avatar);
					avatars.remove(avatar);
					foundItem = true;
					break;
				}
			}
			if(!foundItem) {
				// An id with no existing item gets a new one built from the database user, with
				// its pair set below.
				GlideUser user = Diablo1DatabaseHelper.getInstance().getUser(userid);
				AvatarItem item = new AvatarItem(this, user.getPicUrlForDisplay(), 0, 0, userid);
				fourAvatars.add(item);
			}
		}
		int n=0;
		// Remaining slots are filled from the leftover avatars in order, so avatars must still
		// hold enough items to reach four.
		while (fourAvatars.size() < 4) {
			fourAvatars.add(avatars.get(n));
			n++;
		}
		
		// re-decorate fouravatars 
		fourAvatars.get(0).setAngles(270, 90);
		fourAvatars.get(1).setAngles(0, 90);
		fourAvatars.get(2).setAngles(90, 90);
		fourAvatars.get(3).setAngles(180, 90);
		
		// Items not among the four are dropped from avatars.
		avatars = fourAvatars;
		layoutAvatars();
	}

	public void registerPresence() {
		if(layoutType != 1) {
			PresenceManager.getInstance().addObserver(this);
		}
	}

	@Override
	public void onPresenceMapUpdated(ConcurrentHashMap<String, Boolean> map) {
		// A drawable with no members ignores presence maps.
		if(memberCount==0) {
			return;
		}
		boolean needsRefresh = false;
		for(AvatarItem avatar : avatars) {
			String userId = avatar.getGlideId();
			if(TextUtils.isEmpty(userId)) {
				continue;
			}
			// Any avatar whose id is a key in the map triggers a refresh, whatever its Boolean
			// value.
			if(map.containsKey(userId)) {
				needsRefresh = true;
				break;
			}
		}
		lock.lock();
		try {
			View v = getView();
			if(needsRefresh && v!=null) {
				refreshAvatars();
				refresh();
			}
		}

		finally {
			lock.unlock();
		}
	}

	@Override
	public void onPresenceUpdated(HashSet<String> userIdSet) {
		lock.lock();
		String key = userKey;
		try {
			View v = getView();
			// This callback matches the set against userKey, the same key refreshAvatars uses as
			// the thread id, rather than against the avatars' user ids.
			if(v!=null && userIdSet.contains(key)) {
				refreshAvatars();
				refresh();
				Utils.log("PresenceManagerAvatarsDrawable", "onActionChanged() ,my thread id = " + userKey, 1);
			}
		}
		finally {
			lock.unlock();
		}
	}
	
	
}
