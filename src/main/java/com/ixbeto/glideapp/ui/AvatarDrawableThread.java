/*
 * Builds the avatar slices for a conversation thread from its top participants, up to four
 * pictures, each given a pair of numbers whose second values add up to 360 across the slices. The
 * view-based constructors store the view, layout type, thread id and member count, then fill
 * avatars under the lock inherited from BasicAvatarDrawable. The listener-based constructor skips
 * the view, uses layout type 1 and calls release() once the avatars are set. attachView re-wraps
 * the current view in a weak reference.
 */
package com.ixbeto.glideapp.ui;

import android.net.Uri;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.model.AvatarItem;
import com.ixbeto.glideapp.model.GlideThread;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.model.NABAvatarItem;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AvatarDrawableThread extends BasicAvatarDrawable {

	/**
	 * Serializable pair of user id and picture URL; the fixed serialVersionUID keeps serialized
	 * instances readable as long as the fields stay compatible.
	 */
	public static class GlideUserImagePair implements Serializable {
		
		private static final long serialVersionUID = 1463118070146442326L;
		public String glideId;
		public String imageUrl;

		public GlideUserImagePair(String userId, String picUrl) {
			this.glideId = userId;
			this.imageUrl = picUrl;
		}

		@Override
		public String toString() {
			return "GlideUserImagePair [glideId=" + glideId + ", imageUrl="
					+ imageUrl + "]";
		}
	}

	public AvatarDrawableThread(@NonNull GlideThread gThread, onLoadingCompleteListener _listener) {
		super(_listener);
		// This constructor sets no view and no userKey, only layout type 1 and the member count.
		layoutType = 1;
		this.memberCount = gThread.participantCount;
		// Participants are used only when the thread reports them loaded; otherwise null is passed
		// and a single placeholder avatar results.
		populateAvatars(gThread.isTopParticipantsLoaded() ? gThread.topParticipants : null);
		release();
	}

	public AvatarDrawableThread(View view, @NonNull GlideThread gThread) {
		// Delegates with height type 2.
		this(view, gThread, 2);
		// default height
	}

	/**
	 * @param heightType the layout height type
	 */
	public AvatarDrawableThread(View view, @NonNull GlideThread gThread, int heightType) {
		setView(view);
		this.layoutType = heightType;
		this.userKey = gThread.getThreadId();
		this.memberCount = gThread.participantCount;
		populateAvatars(gThread.isTopParticipantsLoaded() ? gThread.topParticipants : null);
	}

	private void populateAvatars(@Nullable ArrayList<GlideUserImagePair> avatarUrls) {
		// The lock is held while avatars is cleared and rebuilt; the early return for a null list
		// still unlocks through finally.
		lock.lock();
	
		try {
			avatars.clear();
			if(avatarUrls == null) {
				// Null means participants are not loaded: one item spanning 360 with no URL and no
				// user id.
				avatars.add(new AvatarItem(this, null, 0, 360, null));
				return;
			}
			// Lists longer than four are cut to their first four entries, so numUrls is 0 to 4.
			int numUrls = (avatarUrls.size() < 4) ? avatarUrls.size() : 4;

			switch (numUrls) {
				// An empty participant list falls back to the current user's own picture as the
				// whole circle.
				case 0:
					// self avatar
					GlideUser me = GlideApplication.getCurrentUser();
					avatars.add(new AvatarItem(this, me.getPicUrlForDisplay(), 0, 360, me.getGlideId()));
					break;
				case 1:
					GlideUserImagePair u0 = avatarUrls.get(0);
					// Every entry follows this rule: a URL starting with "http" becomes an
					// AvatarItem tagged with the user id, while any other value, including null,
					// becomes an NABAvatarItem with the parsed Uri (or null) and no id.
					if (u0.imageUrl != null && u0.imageUrl.startsWith("http")) {
						avatars.add(new AvatarItem(this, u0.imageUrl, 0, 360, u0.glideId));
					} else {
						avatars.add(new NABAvatarItem(this, u0.imageUrl == null ? null : Uri.parse(u0.imageUrl), null, 0, 360));
					}
					break;
				case 2:
					// Two entries get pairs (90, 180) and (270, 180), two halves of 360.
					GlideUserImagePair u1 = avatarUrls.get(0);
					if (u1.imageUrl != null && u1.imageUrl.startsWith("http")) {
						avatars.add(new AvatarItem(this, u1.imageUrl, 90, 180, u1.glideId));
					} else {
						avatars.add(new NABAvatarItem(this, u1.imageUrl == null ? null : Uri.parse(u1.imageUrl), null, 90, 180));
					}
					GlideUserImagePair u2 = avatarUrls.get(1);
					if (u2.imageUrl != null && u2.imageUrl.startsWith("http")) {
						avatars.add(new AvatarItem(this, u2.imageUrl, 270, 180, u2.glideId));
					} else {
						avatars.add(new NABAvatarItem(this, u2.imageUrl == null ? null : Uri.parse(u2.imageUrl), null, 270, 180));
					}
					break;
				case 3:
					// Three entries: the first keeps a share of 180 and the other two get 90 each,
					// totalling 360.
					GlideUserImagePair u3 = avatarUrls.get(0);
					if (u3.imageUrl != null && u3.imageUrl.startsWith("http")) {
						avatars.add(new AvatarItem(this, u3.imageUrl, 90, 180, u3.glideId));
					} else {
						avatars.add(new NABAvatarItem(this, u3.imageUrl == null ? null : Uri.parse(u3.imageUrl), null, 90, 180));
					}
					GlideUserImagePair u4 = avatarUrls.get(1);
					if (u4.imageUrl != null && u4.imageUrl.startsWith("http")) {
						avatars.add(new AvatarItem(this, u4.imageUrl, 270, 90, u4.glideId));
					} else {
						avatars.add(new NABAvatarItem(this, u4.imageUrl == null ? null : Uri.parse(u4.imageUrl), null, 270, 90));
					}
					GlideUserImagePair u5 = avatarUrls.get(2);
					if (u5.imageUrl != null && u5.imageUrl.startsWith("http")) {
						avatars.add(new AvatarItem(this, u5.imageUrl, 0, 90, u5.glideId));
					} else {
						avatars.add(new NABAvatarItem(this, u5.imageUrl == null ? null : Uri.parse(u5.imageUrl), null, 0, 90));
					}
					break;
				case 4:
					// Four entries get 90 each, with first values 180, 270, 0 and 90 in list
					// order.
					GlideUserImagePair u6 = avatarUrls.get(0);
					if (u6.imageUrl != null && u6.imageUrl.startsWith("http")) {
						avatars.add(new AvatarItem(this, u6.imageUrl, 180, 90, u6.glideId));
					} else {
						avatars.add(new NABAvatarItem(this, u6.imageUrl == null ? null : Uri.parse(u6.imageUrl), null, 180, 90));
					}
					GlideUserImagePair u7 = avatarUrls.get(1);
					if (u7.imageUrl != null && u7.imageUrl.startsWith("http")) {
						avatars.add(new AvatarItem(this, u7.imageUrl, 270, 90, u7.glideId));
					} else {
						avatars.add(new NABAvatarItem(this, u7.imageUrl == null ? null : Uri.parse(u7.imageUrl), null, 270, 90));
					}
					GlideUserImagePair u8 = avatarUrls.get(2);
					if (u8.imageUrl != null && u8.imageUrl.startsWith("http")) {
						avatars.add(new AvatarItem(this, u8.imageUrl, 0, 90, u8.glideId));
					} else {
						avatars.add(new NABAvatarItem(this, u8.imageUrl == null ? null : Uri.parse(u8.imageUrl), null, 0, 90));
					}
					GlideUserImagePair u9 = avatarUrls.get(3);
					if (u9.imageUrl != null && u9.imageUrl.startsWith("http")) {
						avatars.add(new AvatarItem(this, u9.imageUrl, 90, 90, u9.glideId));
					} else {
						avatars.add(new NABAvatarItem(this, u9.imageUrl == null ? null : Uri.parse(u9.imageUrl), null, 90, 90));
					}
					break;
				default:
					Utils.log("AvatarDrawableThread", "ERROR: avatars size = "+ avatars.size(), 5);
			}
		}
		finally {
			lock.unlock();
		}
	}

	@Override
	public void attachView() {
		// attached becomes true even when getView() is null, in which case viewRef keeps its
		// previous value.
		View v = getView();
		if (v != null) {
			viewRef = new WeakReference<View>(v);
		}
		attached = true;
	}
}
