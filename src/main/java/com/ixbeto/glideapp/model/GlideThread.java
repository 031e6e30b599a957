/*
 * Holds one chat thread's stored columns together with display caches, and merges server updates
 * into them. Updates arrive either as a protocol change wrapper or as JSON. Both paths first fill
 * defaults when status is still null, then merge fields, then call updateStatus. updateStatus
 * marks the thread COMPLETE once it has a known type and a positive update time, which notifies
 * the database helper. Static factories build local placeholder threads whose sort dates sit just
 * below Long.MAX_VALUE, far above any real timestamp. The avatar methods choose up to four
 * participants from presence data, the previous choice and the member list, and then flag the
 * choice as loaded.
 */
package com.ixbeto.glideapp.model;

import android.text.TextUtils;
import android.util.Log;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.PresenceManager;
import com.ixbeto.glideapp.ui.AvatarDrawableThread;
import com.ixbeto.protocol.GsdoThreadChangeWrapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlideThread implements Serializable {

    private static final long serialVersionUID = -4859953379287798030L;

    public static final String TYPE_ONE_TO_ONE = "oneToOne";
    public static final String TYPE_GROUP = "group";
    public static final String TYPE_UNKNOWN = "unknown";
    public static final String TYPE_PSEUDO_GLIDE_ID = "incomplete";
    public static final String TYPE_PSEUDO_PHONE = "pseudo";
    public static final String TYPE_PSEUDO_EMAIL = "pseudoEmail";
    public static final String TYPE_PSEUDO_FACEBOOK_ID = "pseudoFacebookId";
    /**
     * Read from resources when the class initialises, so GlideApplication.instance must already
     * exist at that point; it is shown as the sender name for the user's own last message.
     */
    private static final String ownSenderLabel = GlideApplication.instance.getString(R.string.me);

    /* If you add more local threads, update this value. */
    public static final int NUMBER_OF_FAKE_LOCAL_THREADS = 3;
    public static final String CREATE_GROUP_THREAD_LOCAL_THREAD_ID = "_CREATE_GROUP_THREAD_LOCAL_THREAD_ID_";
    public static final String NEW_MESSAGE_THREAD_LOCAL_THREAD_ID = "_NEW_MESSAGE_THREAD_LOCAL_THREAD_ID_";
    public static final String PROMOTE_FACEBOOK_THREAD_LOCAL_THREAD_ID = "_PROMOTE_FACEBOOK_THREAD_LOCAL_THREAD_ID_";
    public static final String AD_TEMPLATE_LOCAL_THREAD_ID = "adTemplate";

    /**
     * Bit flags tested with a mask in hasPendingTag, so a tag of 3 counts as pending and a tag of
     * 1 does not.
     */
    public static final int TAG_DEFAULT = 1;
    public static final int TAG_PENDING = 2;

    private Long threadRowId;
    private String threadId;
    private String type;
    private String title;
    private Long dateLastUpdatedMs;
    private Long dateSortByMs;
    private Boolean isHidden;
    private Long dateSilentUntilMs;
    private String glideIdOfInvitor;
    private Long dateLastClearedAllMessagesMs;
    private Boolean didFetchAllMessagesFromServer;
    private Integer status;
    private String lastUnsentText;
    private String syncToken;
    private Boolean isNotificationsEnabled;
    private String titleGenerated;
    private Long dateLastTitleChangeMs;
    private Long dateLastVisitMs;
    private Integer tag;
    private Boolean dirty;
    private String titleSource;
    private Long dateLastReadMs;
    private String lastSenderName;
    private Long dateLastMessageMs;
    private String lastMessageText;
    private Long dateLastInviteMs;
    private Boolean isAdminInviteOnly;
    private Boolean isAdmin;

    public static final String SYNC_TOKEN_INITIAL_THREAD_LOAD = "i";

    /**
     * The value 1 marks the length as not yet read; getMaxTitleLength replaces it with the
     * resource value on first use.
     */
    private static int maxTitleLength = 1;

    public int sayHiFeatureState = SayHiFeatureState.DEFAULT;

    public GlideMessage lastMessage;
    /**
     * -1 means no action has been recorded; setLastActionMessage sets it, and the avatar loaders
     * compare it against lastAvatarsUpdatedActionTimeMs.
     */
    public long lastActionTimeMs = -1;
    public String actionOwnerUiName = null;                                 // the own sender label for own messages.
    /**
     * Starts at Long.MIN_VALUE so that the first loadTopParticipants call sees it below
     * lastActionTimeMs, even at -1, and refreshes the participant count once; later calls refresh
     * it only after a newer action time arrives.
     */
    public long lastAvatarsUpdatedActionTimeMs = Long.MIN_VALUE;            // used to update the top-users if needed.
    public long participantCount = 0;
    public ArrayList<AvatarDrawableThread.GlideUserImagePair> topParticipants = new ArrayList<>();    // pictures for the avatar
    /**
     * Set true by every finishing path of the two avatar loaders, including the empty and null
     * cases, and cleared only by resetTopParticipants.
     */
    private boolean avatarsLoaded = false;

    public boolean isFriend = false;

    public long lastChatListHeaderUpdateMs = Long.MIN_VALUE;
    public String chatListSectionHeader = null;

    public interface SayHiFeatureState {
        int DEFAULT = 0;
        int ANIMATING = 1;
        int SENT = 2;
    }

    public enum GlideThreadNotificationState {
        PLAY_SOUND_AND_SHOW_NOTIFICATION, MUTED_SOUND_AND_NO_NOTIFICATION
    }

    public GlideThread() {
    }

    /**
     * Copies only identity, title, avatar and sort fields; status and the other stored columns
     * stay null. The copy and the source share one topParticipants list object.
     */
    public GlideThread(GlideThread copyFromGlideThread) {
        this.threadId = copyFromGlideThread.threadId;
        this.type = copyFromGlideThread.type;
        this.title = copyFromGlideThread.title;
        this.titleGenerated = copyFromGlideThread.titleGenerated;
        this.topParticipants = copyFromGlideThread.topParticipants;
        this.avatarsLoaded = copyFromGlideThread.avatarsLoaded;
        this.dateSortByMs = copyFromGlideThread.dateSortByMs;
        this.participantCount = copyFromGlideThread.participantCount;
    }

    public static int getMaxTitleLength() {
        // Reloads from resources whenever the cached value is still the marker 1.
        if (1 == maxTitleLength) {
            maxTitleLength = GlideApplication.instance.getResources().getInteger(R.integer.max_length_group_title);
        }
        return maxTitleLength;
    }

    /**
     * Starts from the pending defaults, then overrides title, generated title and id; the sort
     * date Long.MAX_VALUE - 3 puts it above the other local threads.
     */
    public static GlideThread newAdTemplateThread() {

        GlideThread adThread = new GlideThread();
        // set default values
        adThread.setPendingDefaults();
        // create title
        final String title = AD_TEMPLATE_LOCAL_THREAD_ID;
        adThread.title = title;
        // generated title
        adThread.updateGeneratedTitle(title);
        adThread.threadId = AD_TEMPLATE_LOCAL_THREAD_ID;
        adThread.dateSortByMs = Long.MAX_VALUE - NUMBER_OF_FAKE_LOCAL_THREADS;

        return adThread;
    }

    public static GlideThread newCreateGroupThread() {

        final String title = GlideApplication.instance.getString(R.string.createGroupChatThread);
        GlideThread createGroupThread = new GlideThread();

        createGroupThread.setPendingDefaults();
        createGroupThread.title = title;
        createGroupThread.isHidden = false;

        // Generated title
        createGroupThread.updateGeneratedTitle(title);
        createGroupThread.threadId = CREATE_GROUP_THREAD_LOCAL_THREAD_ID;

        // 24 * 60 * 60 * 1000 = 86,400,000, still within int range, so this sorts just below the
        // ad template and above the new-message thread at 172,800,000 below the maximum.
        createGroupThread.dateSortByMs = Long.MAX_VALUE - (24 * 60 * 60 * 1000); // 24 hours
        return createGroupThread;
    }

    public static GlideThread newMessageThread() {

        final String title = GlideApplication.instance.getString(R.string.newMessageThread);
        GlideThread newMessageThread = new GlideThread();

        // set default values
        newMessageThread.setPendingDefaults();
        newMessageThread.title = title;

        // generated title
        newMessageThread.updateGeneratedTitle(title);
        newMessageThread.threadId = NEW_MESSAGE_THREAD_LOCAL_THREAD_ID;

        // 48 hours is 172,800,000 ms, placing this between the create-group thread and the pending
        // default of 259,200,000 below Long.MAX_VALUE.
        newMessageThread.dateSortByMs = Long.MAX_VALUE - (48 * 60 * 60 * 1000); // 48 hours

        return newMessageThread;
    }


    /**
     * Muted only when a silence time is set (non-zero) and still lies ahead; e.g. silent-until now
     * + 60,000 gives MUTED for one more minute, after which it returns PLAY again.
     */
    public GlideThreadNotificationState getNotificationState() {
        if (0 != this.dateSilentUntilMs && dateSilentUntilMs > System.currentTimeMillis()) {
            return GlideThreadNotificationState.MUTED_SOUND_AND_NO_NOTIFICATION;
        }

        return GlideThreadNotificationState.PLAY_SOUND_AND_SHOW_NOTIFICATION;
    }

    public void setSyncToken(String syncToken) {
        this.syncToken = syncToken;
    }


    /**
     * Despite the name, this returns the glide id, not a display name, of a participant other than
     * the current user; it gives "" for non-one-to-one threads, an empty id, or no other members.
     */
    public String getFirstOtherParticipantName() {

        if (this.isOneToOne()) {

            Diablo1DatabaseHelper helper = Diablo1DatabaseHelper.getInstance();
            SimpleArrayMap<String, String> usersPic;
            // An empty thread id skips the database lookup and falls through to the empty result.
            if (TextUtils.isEmpty(this.threadId)) {
                usersPic = new ArrayMap<>();
            } else {
                final HashSet<GlideUser> usersSet = helper.getThreadUsers(this.threadId);
                if (usersSet.isEmpty()) {
                    usersPic = new ArrayMap<>();
                } else {
                    usersPic = new ArrayMap<>(usersSet.size());
                    final String myGlideId = GlideApplication.getMyGlideId();
                    // Skip our own user, keep only the other participants
                    for (GlideUser glideUser : usersSet) {
                        if (myGlideId.equals(glideUser.getGlideId())) {
                            continue;
                        }
                        usersPic.put(glideUser.getGlideId(), glideUser.getPicUrlForDisplay());
                    }
                }
            }

            if (!usersPic.isEmpty()) {
                // ArrayMap keeps its keys ordered by hash code, so with several other members the
                // id returned follows hash order, not join order.
                return usersPic.keyAt(0);
            }
        }

        return "";
    }


    public void setTag(Integer tag) {
        this.tag = tag;
    }

    public Integer getStatus() {
        return status;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getSyncToken() {
        return syncToken;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getTag() {
        return this.tag;
    }

    /**
     * Null becomes "" and longer text is cut to getMaxTitleLength(); e.g. with a limit of 30, a
     * 40-character title keeps its first 30 characters. The return value is true when the stored
     * generated title was null or differs after trimming.
     */
    public boolean updateGeneratedTitle(String generatedTitle) {

        if (null == generatedTitle) {
            generatedTitle = "";
        }

        if (generatedTitle.length() > getMaxTitleLength()) {
            generatedTitle = generatedTitle.substring(0, getMaxTitleLength());
        }

        final boolean isChanged = null == this.titleGenerated || !generatedTitle.equals(this.titleGenerated);
        this.titleGenerated = generatedTitle;

        return isChanged;

    }

    public String getThreadId() {
        return threadId;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Fills topParticipants from the local database; a pending placeholder thread is skipped and
     * keeps its current list and loaded flag.
     */
    public void loadTopParticipants() {

        if (this.isPendingChatThread()) {
            return;
        }

        if (lastAvatarsUpdatedActionTimeMs < lastActionTimeMs) {
            lastAvatarsUpdatedActionTimeMs = lastActionTimeMs;
            refreshParticipantCount();
        }

        // With no participants, the list is emptied and flagged loaded, so callers do not retry
        // the lookup.
        if (0 == this.participantCount) {
            Utils.log("GlideThread", "participantCount == 0 in thread " + this.threadId, 1);
            this.topParticipants = new ArrayList<>();
            this.avatarsLoaded = true;
            return;
        }

        final HashSet<GlideUser> usersSet = Diablo1DatabaseHelper.getInstance().getThreadUsers(this.threadId);

        if (usersSet.isEmpty()) {
            Utils.log("GlideThread", "empty topParticipentsIdsAndImages in thread " + this.threadId, 1);
            this.topParticipants = new ArrayList<>();
            this.avatarsLoaded = true;
            return;
        }

        // No usable title yet, so refresh the generated one.
        if (!this.hasTitleSet()) {
            Diablo1DatabaseHelper.getInstance().refreshGeneratedTitle(this.threadId);
        }

        // Indexing by glide id lets ids from presence data or the old list be resolved to users,
        // and drops any id that is no longer a member.
        final HashMap<String, GlideUser> usersMap = new HashMap<>(usersSet.size());
        for (GlideUser glideUser : usersSet) {
            usersMap.put(glideUser.getGlideId(), glideUser);
        }

        final Set<String> participantGlideIds = usersMap.keySet();

        LinkedHashSet<String> finalTopIds = new LinkedHashSet<>();

        // Every id goes into the set for one-to-one threads, including the current user's id, and
        // the build loop below caps the result at four.
        if (this.isOneToOne()) {

            // This is a one-to-one, so all participants are top participants
            finalTopIds.addAll(participantGlideIds);

        } else {

            // Get the top ids from the real-time presence store.
            finalTopIds.addAll(PresenceManager.getInstance().getTopParticipantIds(this.threadId, participantGlideIds));

            // If we need more top-participants we get them from the previous top-list
            if (finalTopIds.size() < 4 && finalTopIds.size() < participantGlideIds.size()) {

                final Iterator<AvatarDrawableThread.GlideUserImagePair> topParticipantsIterator = this.topParticipants.iterator();
                while (topParticipantsIterator.hasNext() && finalTopIds.size() < 4 && finalTopIds.size() < participantGlideIds.size()) {

                    final AvatarDrawableThread.GlideUserImagePair glideUserImagePair = topParticipantsIterator.next();

                    // The LinkedHashSet ignores repeats and keeps first-seen order, so an id
                    // already taken from presence does not use up a slot.
                    finalTopIds.add(glideUserImagePair.glideId);
                }

                // If we still need more, we're just going to take random participants:
                if (finalTopIds.size() < 4 && finalTopIds.size() < participantGlideIds.size()) {

                    Iterator<String> iterator = participantGlideIds.iterator();
                    while (iterator.hasNext() && finalTopIds.size() < 4 && finalTopIds.size() < participantGlideIds.size()) {

                        finalTopIds.add(iterator.next());
                    }
                }
            }
        }

        final ArrayList<AvatarDrawableThread.GlideUserImagePair> finalTopParticipants = new ArrayList<>();
        if (false == finalTopIds.isEmpty()) {

            for (String finalTopId : finalTopIds) {

                // Ids taken from presence data or the previous list that are not current members
                // are skipped here, so the final list can hold fewer than four entries.
                final GlideUser glideUser = usersMap.get(finalTopId);
                if (null == glideUser) {
                    continue;
                }

                finalTopParticipants.add(new AvatarDrawableThread.GlideUserImagePair(glideUser.getGlideId(), glideUser.getPicUrlForDisplay()));

                if (finalTopParticipants.size() == 4) {
                    break;
                }
            }
        }

        // Replaces the list rather than editing it, so a copy made with the copy constructor keeps
        // the old list object.
        this.topParticipants = finalTopParticipants;
        this.avatarsLoaded = true;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * refreshParticipantCount
     * <p/>
     * This method reloads the participant count from our dbms.
     */
    public void refreshParticipantCount() {
        // Asks the database helper for the member count of this thread id; loadTopParticipants
        // relies on this count to decide whether any avatars are needed.
        long participantCount = Diablo1DatabaseHelper.getInstance().getThreadParticipantCount(this.threadId);
        this.participantCount = participantCount;
    }


    public String getTitleGenerated() {
        return titleGenerated;
    }

    /**
     * lastMessage must be non-null. The action time is capped at the current time, so a message
     * stamped 5,000 ms in the future records the present instead.
     */
    public void setLastActionMessage(GlideMessage lastMessage, GlideUser senderUser) {

        this.lastMessage = lastMessage;

        this.lastActionTimeMs = Math.min(lastMessage.getCreatedAtMs(), SystemInfo.getCurrentTimeMs());  // never later than the current time
        if (this.lastMessage.isMine()) {
            this.actionOwnerUiName = ownSenderLabel;

            // For a message of the user's own in a non-group thread with action type 5, the action
            // time is reset to -1, so the avatar loaders treat it as no newer action.
            if (!GlideThread.TYPE_GROUP.equals(this.type) && this.lastMessage.getActionType() != null &&
                    this.lastMessage.getActionType().equals(5)) {
                this.lastActionTimeMs = -1;
            }

        } else {
            // When no sender is passed, the sender is fetched from the database by the message's
            // sender id.
            GlideUser actionOwnerUser = null == senderUser ? Diablo1DatabaseHelper.getInstance().getUserByGlideId(this.lastMessage.getSenderGlideId()) : senderUser;
            this.actionOwnerUiName = actionOwnerUser.getDisplayFirstName(GlideApplication.instance);
        }
    }

    public String getType() {
        return type;
    }

    /**
     * Falls back from the custom title to the generated one and then to the empty-group resource
     * string; an empty string counts as missing at each step.
     */
    public String getDisplayTitle() {
        if (false == TextUtils.isEmpty(this.title)) {
            return this.title;
        } else if (false == TextUtils.isEmpty(this.titleGenerated)) {
            return this.titleGenerated;
        } else {
            return GlideApplication.instance.getString(R.string.emptyGroupTitle);
        }
    }

    /**
     * hasTitleSet
     *
     * @return Returns whether or not we have any kind of a valid title, either the title, or a generated one
     * that is not one of the placeholder titles.
     */
    public boolean hasTitleSet() {

        if (!TextUtils.isEmpty(this.title)) {
            return true;
        }

        if (TextUtils.isEmpty(this.titleGenerated)) {
            return false;
        }

        // A generated title equal to either placeholder constant of the database helper counts as
        // no title, which makes loadTopParticipants request a fresh generated title.
        return !( Diablo1DatabaseHelper.PLACEHOLDER_TITLE.equals(this.titleGenerated)
                || Diablo1DatabaseHelper.PLACEHOLDER_TITLE_SECONDARY.equals(this.titleGenerated)
        );
    }

    /**
     * Works like loadTopParticipants but takes members and pictures from a map of glide id to
     * picture address, and sets participantCount to the map size. A null map only marks avatars
     * loaded and leaves the list and count as they are.
     */
    public void setTopParticipantsFromMap(Map<String, String> usersImages) {

        if (null == usersImages) {
            Log.w("GlideThread", "Got a null users-pic map? Need to investigate why...");
            this.avatarsLoaded = true;
            return;
        }

        // Raises the avatar time to the latest action time but, unlike loadTopParticipants, does
        // not query the database for the count.
        if (lastAvatarsUpdatedActionTimeMs < lastActionTimeMs) {
            lastAvatarsUpdatedActionTimeMs = lastActionTimeMs;
        }

        final Set<String> participantGlideIds = usersImages.keySet();
        this.participantCount = usersImages.size();

        LinkedHashSet<String> finalTopIds = new LinkedHashSet<>();

        if (this.isOneToOne()) {

            // This is a one-to-one, so all participants are top participants
            finalTopIds.addAll(participantGlideIds);

        } else {

            // Get the top ids from the real-time presence store.
            finalTopIds.addAll(PresenceManager.getInstance().getTopParticipantIds(this.threadId, participantGlideIds));

            // If we need more top-participants we get them from the previous top-list
            if (finalTopIds.size() < 4 && finalTopIds.size() < participantCount) {

                final Iterator<AvatarDrawableThread.GlideUserImagePair> topParticipantsIterator = this.topParticipants.iterator();
                while (topParticipantsIterator.hasNext() && finalTopIds.size() < 4 && finalTopIds.size() < participantCount) {

                    final AvatarDrawableThread.GlideUserImagePair glideUserImagePair = topParticipantsIterator.next();

                    finalTopIds.add(glideUserImagePair.glideId);
                }

                // If we still need more, we're just going to take random participants:
                if (finalTopIds.size() < 4 && finalTopIds.size() < participantCount) {

                    Iterator<String> iterator = participantGlideIds.iterator();
                    while (iterator.hasNext() && finalTopIds.size() < 4 && finalTopIds.size() < participantCount) {

                        finalTopIds.add(iterator.next());
                    }
                }

            }
        }

        final ArrayList<AvatarDrawableThread.GlideUserImagePair> finalTopParticipants = new ArrayList<>();
        if (false == finalTopIds.isEmpty()) {

            for (String finalTopId : finalTopIds) {

                String picUrl = usersImages.get(finalTopId);
                // A missing or empty picture address for an id is replaced by a fixed default
                // avatar address, so every chosen id produces an entry.
                if (TextUtils.isEmpty(picUrl)) {
                    picUrl = "http://download.avatars.example/DefaultAvatar.jpg"; // default avatar
                }

                finalTopParticipants.add(new AvatarDrawableThread.GlideUserImagePair(finalTopId, picUrl));

                if (finalTopParticipants.size() == 4) {
                    break;
                }
            }
        }

        this.topParticipants = finalTopParticipants;
        this.avatarsLoaded = true;
    }

    /** A one-to-one thread with a blocked user. */
    public boolean isBlocked() {
        if (!isOneToOne() || TextUtils.isEmpty(threadId)) {
            return false;
        }
        for (String glideId : Diablo1DatabaseHelper.getInstance().getThreadParticipantIds(threadId, false)) {
            GlideUser user = Diablo1DatabaseHelper.getInstance().getUser(glideId);
            if (user != null && Boolean.TRUE.equals(user.getIsBlocked())) {
                return true;
            }
        }
        return false;
    }

    /** A one-to-one thread with a favorite. */
    public boolean isStarred() {
        if (!isOneToOne() || TextUtils.isEmpty(threadId)) {
            return false;
        }
        for (String glideId : Diablo1DatabaseHelper.getInstance().getThreadParticipantIds(threadId, false)) {
            GlideUser user = Diablo1DatabaseHelper.getInstance().getUser(glideId);
            if (user != null && user.getRelation() != null && user.getRelation() == GlideUser.RELATION_IS_FAVORITE) {
                return true;
            }
        }
        return false;
    }

    public int getUnreadCount() {
        // Threads without an id report zero unread, which also makes isRead true for them.
        return TextUtils.isEmpty(threadId) ? 0 : GlideApplication.getUnreadCount(threadId);
    }

    public boolean isRead() {
        return getUnreadCount() == 0;
    }

    /** Notifications of the thread are turned off. */
    public boolean isSilenced() {
        // Only an explicit FALSE counts as silenced; a null value does not.
        return Boolean.FALSE.equals(isNotificationsEnabled);
    }

    /** The picture of the first other member. */
    public String getImageUrl() {
        // Returns the cached first avatar when one exists. Otherwise it queries the database and
        // returns the picture of the first member who is not the current user, in HashSet order,
        // or "" when there is none.
        if (!topParticipants.isEmpty()) {
            return topParticipants.get(0).imageUrl;
        }
        String myGlideId = GlideApplication.getMyGlideId();
        for (GlideUser user : Diablo1DatabaseHelper.getInstance().getThreadUsers(threadId)) {
            if (!user.getGlideId().equals(myGlideId)) {
                return user.getPicUrlForDisplay();
            }
        }
        return "";
    }

    /** Row id of the newest message; larger for threads that had a message more recently. */
    public long getLastMessageId() {
        // Prefers the cached lastMessage and queries the database only when none is cached and the
        // id is non-empty; a missing message or id yields 0.
        GlideMessage message = lastMessage;
        if (message == null && !TextUtils.isEmpty(threadId)) {
            message = Diablo1DatabaseHelper.getInstance().getLastMessage(threadId);
        }
        return message == null || message.getId() == null ? 0L : message.getId();
    }

    public boolean isAdTemplate() {
        final String localId = this.threadId;
        return AD_TEMPLATE_LOCAL_THREAD_ID.equals(localId);
    }

    /**
     * Covers the create-group, new-message and promote ids only; the ad template and pending ids
     * do not count as local here.
     */
    public boolean isLocalThread() {
        final String localId = this.threadId;
        if (TextUtils.isEmpty(localId)) {
            return false;
        }

        return isCreateGroupThread() || isNewMessageThread() || isPromoteFacebookThread();
    }

    public boolean isCreateGroupThread() {
        final String localId = this.threadId;
        return CREATE_GROUP_THREAD_LOCAL_THREAD_ID.equals(localId);
    }

    public boolean isPromoteFacebookThread() {
        final String localId = this.threadId;
        return PROMOTE_FACEBOOK_THREAD_LOCAL_THREAD_ID.equals(localId);
    }

    public boolean isNewMessageThread() {
        final String localId = this.threadId;
        return NEW_MESSAGE_THREAD_LOCAL_THREAD_ID.equals(localId);
    }

    public boolean isOneToOne() {
        // Each pseudo type counts as one-to-one as well, so the avatar and participant logic
        // treats those threads as two-person chats.
        return GlideThread.TYPE_ONE_TO_ONE.equals(this.type) ||
                GlideThread.TYPE_PSEUDO_PHONE.equals(this.type) ||
                GlideThread.TYPE_PSEUDO_GLIDE_ID.equals(this.type) ||
                GlideThread.TYPE_PSEUDO_EMAIL.equals(this.type) ||
                GlideThread.TYPE_PSEUDO_FACEBOOK_ID.equals(this.type);

    }

    public boolean hasPendingTag() {
        return this.tag != null && ((this.tag & TAG_PENDING) == TAG_PENDING);
    }

    public boolean isPendingChatThread() {
        final String localId = this.threadId;
        return PENDING_CHAT_THREAD_LOCAL_THREAD_ID.equals(localId);
    }

    public boolean isTopParticipantsLoaded() {
        return this.avatarsLoaded;
    }

    /**
     * A visit time of 0 or 1, as set by the default initialisers, or null counts as never visited.
     */
    public boolean isNeverVisited() {
        return null == dateLastVisitMs || dateLastVisitMs <= 1;
    }

    /**
     * Merges one server change into this thread and returns true only when the change's time is
     * later than the stored update time; the stored time is overwritten either way.
     */
    public boolean applyServerChange(GsdoThreadChangeWrapper threadChange) {

        if (status == null) {
            this.setDefaultValues();
        }

        // Save updatedAt time
        final long createdAtMs = threadChange.getCreatedAtMs();
        boolean isUpdatedAtChanged = false;
        // A thread with null status gets defaults above, so dateLastUpdatedMs is 0 and any
        // positive change time counts as newer.
        if (createdAtMs > this.dateLastUpdatedMs) {
            isUpdatedAtChanged = true;
        }
        this.dateLastUpdatedMs = createdAtMs;
        // The sort date is taken from the update time only when unset (below 1), so later changes
        // do not reorder an already placed thread.
        if (dateSortByMs < 1) {
            this.dateSortByMs = this.dateLastUpdatedMs;
        }

        // Save type
        if (TextUtils.isEmpty(this.type) || this.type.equals(GlideThread.TYPE_UNKNOWN)) {

            if (threadChange.isThreadTypeOne()) {
                this.type = GlideThread.TYPE_GROUP;
            } else if (threadChange.isThreadTypeTwo()) {
                this.type = GlideThread.TYPE_ONE_TO_ONE;
            } else { // unknown
                this.type = GlideThread.TYPE_UNKNOWN;
            }
        }
        // Save invitor
        final String creatorGlideId = threadChange.getCreatorId();
        // The invitor is recorded only from an action-three change and only if none is stored, so
        // the first such creator wins.
        if (threadChange.isActionThree()
                && TextUtils.isEmpty(glideIdOfInvitor)) {
            glideIdOfInvitor = creatorGlideId;
        }
        //  Save isHidden
        String myOwnGlideId = GlideApplication.getCurrentUser().getGlideId();
        // Needs a current user; when that user created the change and it is action one, the thread
        // is hidden, and no path here unhides it.
        if (myOwnGlideId.equals(creatorGlideId)) {
            if (threadChange.isActionOne()) {
                this.isHidden = true;
            }
        }

        // Save hidden
        final long hideBeforeMs = threadChange.getHideBeforeMs();
        if ((hideBeforeMs > 0)) {
            this.dateLastClearedAllMessagesMs = hideBeforeMs;
        }

        //  Save title
        if (false == TextUtils.isEmpty(threadChange.getName())) {
            this.title = threadChange.getName();
        }

        this.updateStatus();
        return isUpdatedAtChanged;
    }

    /**
     * JSON counterpart of applyServerChange, with the same return meaning. Unlike that path, a
     * present "type" always overwrites the stored type, and the hidden and admin-invite flags are
     * always reset, to false when absent.
     */
    public boolean updateFromJson(JSONObject json) {

        if (status == null) {
            this.setDefaultValues();
        }

        // Save updatedAt time
        boolean isUpdatedAtChanged = false;
        if (json.has("updatedAtMs")) {
            if (json.optLong("updatedAtMs") > this.dateLastUpdatedMs) {
                isUpdatedAtChanged = true;
            }
            this.dateLastUpdatedMs = json.optLong("updatedAtMs");
        }
        // Falls back to the seconds-based "updatedAt" key when no usable millisecond value exists;
        // e.g. 120 becomes 120,000 ms, and a missing key leaves 0.
        if (this.dateLastUpdatedMs < 1) {
            this.dateLastUpdatedMs = json.optLong("updatedAt") * 1000;
        }
        if (dateSortByMs < 1) {
            this.dateSortByMs = this.dateLastUpdatedMs;
        }

        // Save type
        if (json.has("type")) {
            this.type = json.optString("type");
        } else if (TextUtils.isEmpty(this.type)) {
            this.type = GlideThread.TYPE_UNKNOWN;
        }

        // Save isHidden
        this.isHidden = json.optBoolean("isHidden", false);

        // Save isAdminInviteOnly
        this.isAdminInviteOnly = json.optBoolean("isAdminInviteOnly", false);

        // Save invitor
        if (TextUtils.isEmpty(this.glideIdOfInvitor) && json.has("invitor")) {
            this.glideIdOfInvitor = json.optString("invitor");
        }

        // Save hidden
        if (json.has("hiddenFromMs")) {
            this.dateLastClearedAllMessagesMs = json.optLong("hiddenFromMs");
        }
        // Same seconds fallback as the update time, applied only while the cleared-messages time
        // is still exactly 0.
        if (this.dateLastClearedAllMessagesMs == 0) {
            this.dateLastClearedAllMessagesMs = json.optLong("hiddenFrom") * 1000;
        }

        // Save title
        if (json.has("name")) {
            this.title = json.optString("name");
        }

        // Save pending tag
        final JSONArray tagsArray = json.optJSONArray("threadTags");
        if (null != tagsArray) {
            // Tests the array's JSON text for the substring "pending", so any element containing
            // that word sets the tag.
            final String tagsJson = tagsArray.toString(); // only checks whether the "pending"-tag is present
            if (tagsJson.contains("pending")) {
                // An already pending tag, possibly with other bits set, is left untouched instead
                // of being reset to TAG_PENDING.
                if (!hasPendingTag()) { // if a thread is already in a pending state, do NOT override that state again!
                    this.tag = TAG_PENDING;
                }
            } else {
                // no pending tag, so a pending state we already have is cancelled
                if (hasPendingTag()) {
                    // Clearing writes TAG_DEFAULT outright, so any other tag bits are dropped
                    // together with the pending bit.
                    this.tag = TAG_DEFAULT;
                }
            }
        } else {
            // no "threadTags" at all, cancel pending-tag if it's there. Same as before...
            if (hasPendingTag()) {
                this.tag = TAG_DEFAULT;
            }
        }

        this.updateStatus();
        return isUpdatedAtChanged;
    }

    /**
     * Returns avatar state to its initial values, so the next loadTopParticipants call again
     * refreshes the participant count and rebuilds the list.
     */
    public void resetTopParticipants() {
        lastAvatarsUpdatedActionTimeMs = Long.MIN_VALUE;
        topParticipants = new ArrayList<>(0);
        avatarsLoaded = false;
    }

    public void updateStatus() {
        // COMPLETE needs both a known non-empty type and an update time of at least 1; e.g. a
        // group thread with dateLastUpdatedMs 0 stays INCOMPLETE.
        if (false == TextUtils.isEmpty(this.type) && false == this.type.equals(GlideThread.TYPE_UNKNOWN) && this.dateLastUpdatedMs >= 1) {
            applyStatus(Diablo1DatabaseHelper.Status.COMPLETE);
        } else {
            applyStatus(Diablo1DatabaseHelper.Status.INCOMPLETE);
        }
    }

    public void setDateLastMessageMs(Long dateLastMessageMs) {
        this.dateLastMessageMs = dateLastMessageMs;
    }

    public void setLastSenderName(String lastSenderName) {
        this.lastSenderName = lastSenderName;
    }

    public void setDateLastClearedAllMessagesMs(Long dateLastClearedAllMessagesMs) {
        this.dateLastClearedAllMessagesMs = dateLastClearedAllMessagesMs;
    }

    public void setDateLastTitleChangeMs(Long dateLastTitleChangeMs) {
        this.dateLastTitleChangeMs = dateLastTitleChangeMs;
    }

    public Long getDateLastMessageMs() {
        return dateLastMessageMs;
    }

    @Override
    public boolean equals(Object o) {

        if (o == null) {
            return false;
        }

        if (o == this) {
            return true;
        }

        if (!(o instanceof GlideThread)) {
            return false;
        }

        GlideThread de = (GlideThread) o;
        // Threads compare by threadId alone, matching hashCode; two objects with the same id are
        // equal even if every other field differs.
        return threadId.equals(de.threadId);

    }

    @Override
    public int hashCode() {
        return threadId == null ? 0 : threadId.hashCode();
    }

    @Override
    public String toString() {
        return "GlideThread{" +
                "id=" + threadRowId +
                ", threadId='" + threadId + '\'' +
                ", type='" + type + '\'' +
                ", titleCustomized='" + title + '\'' +
                ", dateLastUpdatedMs=" + dateLastUpdatedMs +
                ", dateSortByMs=" + dateSortByMs +
                ", isHidden=" + isHidden +
                ", dateSilentUntilMs=" + dateSilentUntilMs +
                ", glideIdOfInvitor='" + glideIdOfInvitor + '\'' +
                ", dateLastClearedAllMessagesMs=" + dateLastClearedAllMessagesMs +
                ", didFetchAllMessagesFromServer=" + didFetchAllMessagesFromServer +
                ", status=" + status +
                ", lastUnsentText='" + lastUnsentText + '\'' +
                ", syncToken='" + syncToken + '\'' +
                ", isNotificationsEnabled=" + isNotificationsEnabled +
                ", titleGenerated='" + titleGenerated + '\'' +
                ", dateLastTitleChangMs=" + dateLastTitleChangeMs +
                ", dateLastVisitMs=" + dateLastVisitMs +
                ", tag=" + tag +
                ", dirty=" + dirty +
                ", mSayHiFeatureState=" + sayHiFeatureState +
                ", lastActionTimeMs=" + lastActionTimeMs +
                ", actionOwnerUiName='" + actionOwnerUiName + '\'' +
                ", mLastAvatarsUpdatedAtActionTimeMs=" + lastAvatarsUpdatedActionTimeMs +
                ", participantCount=" + participantCount +
                ", topParticipentsIdsAndImages=" + topParticipants +
                ", IS_FRIEND=" + isFriend +
                ", mLastUpdateToCacheChatListSectionHeaderMs=" + lastChatListHeaderUpdateMs +
                ", mCacheChatListSectionHeader='" + chatListSectionHeader + '\'' +
                ", isAdminInviteOnly=" + isAdminInviteOnly +
                ", isAdmin=" + isAdmin +
                '}';
    }

    public String getLastSenderName() {
        return lastSenderName;
    }

    public void setDateLastUpdatedMs(Long dateLastUpdatedMs) {
        this.dateLastUpdatedMs = dateLastUpdatedMs;
    }

    public Long getDateLastClearedAllMessagesMs() {
        return dateLastClearedAllMessagesMs;
    }

    public void setDateLastVisitMs(Long dateLastVisitMs) {
        this.dateLastVisitMs = dateLastVisitMs;
    }

    public Long getDateLastTitleChangeMs() {
        return dateLastTitleChangeMs;
    }

    public void setDateSilentUntilMs(Long dateSilentUntilMs) {
        this.dateSilentUntilMs = dateSilentUntilMs;
    }

    public Long getDateLastUpdatedMs() {return dateLastUpdatedMs;}


    public void setDateSortByMs(Long dateSortByMs) {
        this.dateSortByMs = dateSortByMs;
    }

    public Long getDateLastVisitMs() {
        return dateLastVisitMs;
    }

    /**
     * Resets every stored column except the row id and threadId to an empty state, with the thread
     * hidden and dirty. Status is INCOMPLETE, so no completion callback fires from here.
     */
    public void setDefaultValues() {
        this.type = TYPE_UNKNOWN;
        this.title = "";
        this.dateLastUpdatedMs = 0l;
        this.isHidden = true;
        this.dateSilentUntilMs = 0l;
        this.glideIdOfInvitor = "";
        this.dateLastClearedAllMessagesMs = 0l;
        this.didFetchAllMessagesFromServer = false;
        applyStatus(Diablo1DatabaseHelper.Status.INCOMPLETE);
        this.lastUnsentText = "";
        this.syncToken = "";
        updateGeneratedTitle("");
        this.dirty = true;
        this.dateSortByMs = 0l;
        this.dateSilentUntilMs = 0l;
        this.dateLastVisitMs = 0l;
        this.tag = TAG_DEFAULT;
        this.isNotificationsEnabled = true;

        //Initialise values for Chat list
        this.dateLastMessageMs = 0l;
        this.lastSenderName = "";
        this.dateLastReadMs = 0l;
        this.titleSource = "";
        this.lastMessageText = "";
        //Initialise values for Groups
        this.dateLastInviteMs = 0l;
        this.isAdminInviteOnly = false;
        this.isAdmin = false;
    }

    public Long getDateSilentUntilMs() {
        return dateSilentUntilMs;
    }

    public void setDidFetchAllMessagesFromServer(Boolean didFetchAllMessagesFromServer) {
        this.didFetchAllMessagesFromServer = didFetchAllMessagesFromServer;
    }

    public Long getDateSortByMs() {
        return dateSortByMs;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public Boolean getDidFetchAllMessagesFromServer() {
        return didFetchAllMessagesFromServer;
    }

    public void setDateLastReadMs(Long dateLastReadMs) {
        this.dateLastReadMs = dateLastReadMs;
    }

    public Boolean getDirty() {
        return dirty;
    }

    public void setTitleSource(String titleSource) {
        this.titleSource = titleSource;
    }

    public Long getDateLastReadMs() {
        return dateLastReadMs;
    }

    public void setGlideIdOfInvitor(String glideIdOfInvitor) {
        this.glideIdOfInvitor = glideIdOfInvitor;
    }

    public String getTitleSource() {
        return titleSource;
    }

    public void setThreadRowId(Long threadRowId) {
        this.threadRowId = threadRowId;
    }

    public String getGlideIdOfInvitor() {
        return glideIdOfInvitor;
    }

    public void setAdmin(Boolean admin) {
        isAdmin = admin;
    }

    public Long getThreadRowId() {
        return threadRowId;
    }

    public void setAdminInviteOnly(Boolean adminInviteOnly) {
        isAdminInviteOnly = adminInviteOnly;
    }

    public Boolean getAdmin() {
        return isAdmin;
    }

    public void setHidden(Boolean hidden) {
        isHidden = hidden;
    }

    public Boolean getAdminInviteOnly() {
        return isAdminInviteOnly;
    }


    public void setNotificationsEnabled(Boolean notificationsEnabled) {
        isNotificationsEnabled = notificationsEnabled;
    }

    public Boolean getHidden() {
        return isHidden;
    }

    public void setLastUnsentText(String lastUnsentText) {
        this.lastUnsentText = lastUnsentText;
    }

    public Boolean isNotifying() {
        // Wraps getNotificationState, so the same rule applies: true unless a future silence time
        // is set.
        boolean isNotifying = this.getNotificationState() == GlideThreadNotificationState.PLAY_SOUND_AND_SHOW_NOTIFICATION;
        return isNotifying;
    }

    public void setLastMessageText(String lastMessageText) {
        this.lastMessageText = lastMessageText;
    }

    public String getLastUnsentText() {
        return lastUnsentText;
    }

    public void setDateLastInviteMs(Long dateLastInviteMs) {
        this.dateLastInviteMs = dateLastInviteMs;
    }

    public String getLastMessageText() {
        return lastMessageText;
    }

    /**
     * Turns this thread into the pending one-to-one placeholder: visible, not dirty, fully
     * fetched, and sorting 259,200,000 ms (72 hours) below Long.MAX_VALUE. The factory methods
     * call it first and then override the id and title.
     */
    public void setPendingDefaults() {

        this.threadId = PENDING_CHAT_THREAD_LOCAL_THREAD_ID;
        this.type = GlideThread.TYPE_ONE_TO_ONE;
        this.title = PENDING_CHAT_THREAD_LOCAL_THREAD_ID;
        this.dateLastUpdatedMs = Long.MAX_VALUE - (72 * 60 * 60 * 1000); // 72 hours
        this.isHidden = false;
        this.dateSilentUntilMs = 0l;
        this.glideIdOfInvitor = "";
        this.dateLastClearedAllMessagesMs = 0l;
        this.didFetchAllMessagesFromServer = true;
        this.dirty = false;
        // Runs after threadId is set, so setStatus passes the pending id to the database helper's
        // completion callback.
        applyStatus(Diablo1DatabaseHelper.Status.COMPLETE);
        this.lastUnsentText = "";
        this.syncToken = "";
        updateGeneratedTitle(PENDING_CHAT_THREAD_LOCAL_THREAD_ID);
        this.dateSortByMs = Long.MAX_VALUE - (72 * 60 * 60 * 1000); // 72 hours
        this.dateSilentUntilMs = 0l;
        this.dateLastVisitMs = 0l;
        this.tag = TAG_DEFAULT;
        this.isNotificationsEnabled = true;
        //Initialise values for Groups
        this.isAdminInviteOnly = this.isAdmin = false;
    }

    public static final String PENDING_CHAT_THREAD_LOCAL_THREAD_ID = "_PENDING_CHAT_THREAD_LOCAL_THREAD_ID";

    public Long getDateLastInviteMs() {
        return dateLastInviteMs;
    }

    public void applyStatus(Diablo1DatabaseHelper.Status status) {
        setStatus(status.getValue());
    }

    /**
     * Every assignment of COMPLETE with a non-null id calls onThreadComplete, including repeats.
     * The full constructor assigns status directly and so skips this callback.
     */
    public void setStatus(Integer status) {
        this.status = status;

        if (status != null && status == Diablo1DatabaseHelper.Status.COMPLETE.getValue() && threadId != null) {
            Diablo1DatabaseHelper instance = Diablo1DatabaseHelper.getInstance();

            instance.onThreadComplete(threadId);
        }
    }

    /**
     * Sets every stored column exactly as given, with no defaults or status callback. The display
     * caches keep their field initial values: no avatars loaded and no action time.
     */
    public GlideThread(Long threadRowId, String threadId, String type, String title, Long dateLastUpdatedMs, Long dateSortByMs, Boolean isHidden, Long dateSilentUntilMs, String glideIdOfInvitor, Long dateLastClearedAllMessagesMs, Boolean didFetchAllMessagesFromServer, Integer status, String lastUnsentText, String syncToken, Boolean isNotificationsEnabled, String titleGenerated, Long dateLastTitleChangeMs, Long dateLastVisitMs, Integer tag, Boolean dirty, String titleSource, Long dateLastReadMs, String lastSenderName, Long dateLastMessageMs, String lastMessageText, Long dateLastInviteMs, Boolean isAdminInviteOnly, Boolean isAdmin) {
        this.threadRowId = threadRowId;
        this.threadId = threadId;
        this.type = type;
        this.title = title;
        this.dateLastUpdatedMs = dateLastUpdatedMs;
        this.dateSortByMs = dateSortByMs;
        this.isHidden = isHidden;
        this.dateSilentUntilMs = dateSilentUntilMs;
        this.glideIdOfInvitor = glideIdOfInvitor;
        this.dateLastClearedAllMessagesMs = dateLastClearedAllMessagesMs;
        this.didFetchAllMessagesFromServer = didFetchAllMessagesFromServer;
        this.status = status;
        this.lastUnsentText = lastUnsentText;
        this.syncToken = syncToken;
        this.isNotificationsEnabled = isNotificationsEnabled;
        this.titleGenerated = titleGenerated;
        this.dateLastTitleChangeMs = dateLastTitleChangeMs;
        this.dateLastVisitMs = dateLastVisitMs;
        this.tag = tag;
        this.dirty = dirty;
        this.titleSource = titleSource;
        this.dateLastReadMs = dateLastReadMs;
        this.lastSenderName = lastSenderName;
        this.dateLastMessageMs = dateLastMessageMs;
        this.lastMessageText = lastMessageText;
        this.dateLastInviteMs = dateLastInviteMs;
        this.isAdminInviteOnly = isAdminInviteOnly;
        this.isAdmin = isAdmin;
    }
}
