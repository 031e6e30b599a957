package com.ixbeto.glideapp.model;

import android.graphics.Point;
import android.text.TextUtils;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.SystemInfo;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chat message: greenDAO entity of table GLIDE_MESSAGE (see GlideMessageDao), plus the
 * accessors the chat, player, notification and sync code read it through.
 * <p>
 * status: for outgoing messages a {@link Diablo1DatabaseHelper.Status} value; for incoming ones
 * -1 (new), 0 (seen) or 1 (watched). readStatus: below 0 unread, 0 seen, above 0 read.
 * flixStatus: media state (0 unknown, 1 uploading or live, 2 stored, 3 archived, -1 cancelled).
 * hiddenType: 0 shown, 1 hidden by the user, 2 media deleted. mcType: recipient type of a
 * multicast copy (0 friends, 1 pseudo, 2 incomplete) or the action of a system message.
 * mediaType: sequence number of a picture in its recording session. dirty: still to be put in
 * the app index. lastArchiveFetchMs: when the media was last made available again (restore).
 */
public class GlideMessage implements Serializable {

    private static final long serialVersionUID = 2484731090566913872L;

    public enum PhotoUrlType {
        DEFAULT, THUMBNAIL
    }

    public static final int HIDDEN_TYPE_NONE = 0;
    public static final int HIDDEN_TYPE_HIDDEN = 1;
    public static final int HIDDEN_TYPE_DELETED = 2;

    public static final int FLIX_STATUS_CANCELLED = -1;
    public static final int FLIX_STATUS_IN_PROGRESS = 1;
    public static final int FLIX_STATUS_STORED = 2;
    public static final int FLIX_STATUS_ARCHIVED = 3;

    /** Media older than this is played from storage instead of the live stream. */
    private static final long OLD_MESSAGE_MS = 24 * 60 * 60 * 1000L;

    private Long id;
    private String messageId;
    private String type;
    private String content;
    private String thumbUrl;
    private String videoUrl;
    private Long dateRecordedMs;
    private Long dateCreatedMs;
    private Long dateUpdatedMs;
    private Integer readStatus;
    private Long durationMs;
    private Integer hiddenType;
    private String glideIdOfAuthor;
    private String threadIdOfParent;
    private String parentThreadType;
    private String flixUUID;
    private Integer mcType;
    private Integer flixStatus;
    private Boolean dirty;
    private Boolean canSend;
    private Integer mediaType;
    private String favoriteId;
    private Long lastArchiveFetchMs;
    private Integer status;
    private String mcId;

    // Not stored: state of the current upload, restore and resend attempts.
    private transient int cancelFlag;
    private transient int attempts;
    private transient int uploadState;
    private transient int restoreState;
    private transient boolean forceNotify;

    public GlideMessage() {
    }

    public GlideMessage(Long id, String messageId, String type, String content, String thumbUrl, String videoUrl, Long dateRecordedMs, Long dateCreatedMs, Long dateUpdatedMs, Integer readStatus, Long durationMs, Integer hiddenType, String glideIdOfAuthor, String threadIdOfParent, String parentThreadType, String flixUUID, Integer mcType, Integer flixStatus, Boolean dirty, Boolean canSend, Integer mediaType, String favoriteId, Long lastArchiveFetchMs, Integer status, String mcId) {
        this.id = id;
        this.messageId = messageId;
        this.type = type;
        this.content = content;
        this.thumbUrl = thumbUrl;
        this.videoUrl = videoUrl;
        this.dateRecordedMs = dateRecordedMs;
        this.dateCreatedMs = dateCreatedMs;
        this.dateUpdatedMs = dateUpdatedMs;
        this.readStatus = readStatus;
        this.durationMs = durationMs;
        this.hiddenType = hiddenType;
        this.glideIdOfAuthor = glideIdOfAuthor;
        this.threadIdOfParent = threadIdOfParent;
        this.parentThreadType = parentThreadType;
        this.flixUUID = flixUUID;
        this.mcType = mcType;
        this.flixStatus = flixStatus;
        this.dirty = dirty;
        this.canSend = canSend;
        this.mediaType = mediaType;
        this.favoriteId = favoriteId;
        this.lastArchiveFetchMs = lastArchiveFetchMs;
        this.status = status;
        this.mcId = mcId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public Long getDateRecordedMs() {
        return dateRecordedMs;
    }

    public void setDateRecordedMs(Long dateRecordedMs) {
        this.dateRecordedMs = dateRecordedMs;
    }

    public Long getDateCreatedMs() {
        return dateCreatedMs;
    }

    public void setDateCreatedMs(Long dateCreatedMs) {
        this.dateCreatedMs = dateCreatedMs;
    }

    public Long getDateUpdatedMs() {
        return dateUpdatedMs;
    }

    public void setDateUpdatedMs(Long dateUpdatedMs) {
        this.dateUpdatedMs = dateUpdatedMs;
    }

    public Integer getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(Integer readStatus) {
        this.readStatus = readStatus;
    }

    public Long getDurationMs() {
        return durationMs;
    }

    public void setDurationMs(Long durationMs) {
        this.durationMs = durationMs;
    }

    public Integer getHiddenType() {
        return hiddenType;
    }

    public void setHiddenType(Integer hiddenType) {
        this.hiddenType = hiddenType;
    }

    public String getGlideIdOfAuthor() {
        return glideIdOfAuthor;
    }

    public void setGlideIdOfAuthor(String glideIdOfAuthor) {
        this.glideIdOfAuthor = glideIdOfAuthor;
    }

    public String getThreadIdOfParent() {
        return threadIdOfParent;
    }

    public void setThreadIdOfParent(String threadIdOfParent) {
        this.threadIdOfParent = threadIdOfParent;
    }

    public String getParentThreadType() {
        return parentThreadType;
    }

    public void setParentThreadType(String parentThreadType) {
        this.parentThreadType = parentThreadType;
    }

    public String getFlixUUID() {
        return flixUUID;
    }

    public void setFlixUUID(String flixUUID) {
        this.flixUUID = flixUUID;
    }

    public Integer getMcType() {
        return mcType;
    }

    public void setMcType(Integer mcType) {
        this.mcType = mcType;
    }

    public Integer getFlixStatus() {
        return flixStatus;
    }

    public void setFlixStatus(Integer flixStatus) {
        this.flixStatus = flixStatus;
    }

    public Boolean getDirty() {
        return dirty;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public Boolean getCanSend() {
        return canSend;
    }

    public void setCanSend(Boolean canSend) {
        this.canSend = canSend;
    }

    public Integer getMediaType() {
        return mediaType;
    }

    public void setMediaType(Integer mediaType) {
        this.mediaType = mediaType;
    }

    public String getFavoriteId() {
        return favoriteId;
    }

    public void setFavoriteId(String favoriteId) {
        this.favoriteId = favoriteId;
    }

    public Long getLastArchiveFetchMs() {
        return lastArchiveFetchMs;
    }

    public void setLastArchiveFetchMs(Long lastArchiveFetchMs) {
        this.lastArchiveFetchMs = lastArchiveFetchMs;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getMcId() {
        return mcId;
    }

    public void setMcId(String mcId) {
        this.mcId = mcId;
    }

    public void setStatus(Diablo1DatabaseHelper.Status status) {
        this.status = status.getValue();
    }

    public Long getRowId() {
        return id;
    }

    // ---- who and where

    public String getSenderId() {
        return glideIdOfAuthor;
    }

    public String getAuthorId() {
        return getSenderId();
    }

    public String getSenderGlideId() {
        return getSenderId();
    }

    public String getUserId() {
        return getSenderId();
    }

    public String getFrom() {
        return getSenderId();
    }

    /** The thread is the addressee of a message. */
    public String getTo() {
        return threadIdOfParent;
    }

    public String getThreadId() {
        return threadIdOfParent;
    }

    public String getThreadType() {
        return TextUtils.isEmpty(parentThreadType) ? GlideThread.TYPE_UNKNOWN : parentThreadType;
    }

    public void setThreadType(String threadType) {
        this.parentThreadType = threadType;
    }

    /** A message the server knows (not a local item of the player). */
    public boolean hasMessage() {
        return !TextUtils.isEmpty(messageId);
    }

    public boolean isMine() {
        String myGlideId = GlideApplication.getMyGlideId();
        return !TextUtils.isEmpty(glideIdOfAuthor) && glideIdOfAuthor.equals(myGlideId);
    }

    public boolean isFromMe() {
        return isMine();
    }

    public boolean isOutgoing() {
        return isMine();
    }

    public boolean isOwnMessage() {
        return isMine();
    }

    public boolean isMyMessage() {
        return isMine();
    }

    // ---- times

    public long getTimestamp() {
        return dateCreatedMs == null ? 0L : dateCreatedMs;
    }

    public long getCreatedAtMs() {
        return getTimestamp();
    }

    public long getCreatedTime() {
        return getTimestamp();
    }

    public long getCreatedAt() {
        return getTimestamp();
    }

    public long getCreateDate() {
        return getTimestamp();
    }

    public long getRecordedAt() {
        return dateRecordedMs == null || dateRecordedMs == 0 ? getTimestamp() : dateRecordedMs;
    }

    public long getRecordedTime() {
        return getRecordedAt();
    }

    public Long getRecordingStart() {
        return dateRecordedMs;
    }

    public void setRecordingStart(long recordingStart) {
        this.dateRecordedMs = recordingStart;
    }

    public long getLastUpdate() {
        return dateUpdatedMs == null ? getTimestamp() : dateUpdatedMs;
    }

    public long getDuration() {
        return durationMs == null ? 0L : durationMs;
    }

    /** True for media that left the live window, which is then played from storage. */
    public boolean isOld() {
        return SystemInfo.getCurrentTime() - getTimestamp() > OLD_MESSAGE_MS;
    }

    /** Makes the media count as available again until the given time (restore, catch-up). */
    public void setExpirationTime(long expirationTime) {
        this.lastArchiveFetchMs = expirationTime;
        if (flixStatus != null && flixStatus == FLIX_STATUS_ARCHIVED) {
            flixStatus = FLIX_STATUS_STORED;
        }
    }

    public void setTimeExpired(long timeExpired) {
        setExpirationTime(timeExpired);
    }

    /** An old incoming clip that was never made available again since it arrived. */
    public boolean isPendingCatchUp() {
        return !isOutgoing() && isVideo() && isOld() && (lastArchiveFetchMs == null || lastArchiveFetchMs == 0);
    }

    // ---- kind

    public String getMessageType() {
        return TextUtils.isEmpty(type) ? "unknown" : type;
    }

    public String getContentType() {
        return getMessageType();
    }

    public String getLoggingType() {
        return getMessageType();
    }

    public Integer getActionType() {
        return mcType;
    }

    public boolean isVideo() {
        return "video".equals(type);
    }

    public boolean isFlix() {
        return isVideo();
    }

    public boolean isAudio() {
        return "audio".equals(type);
    }

    public boolean isVoiceMessage() {
        return isAudio();
    }

    public boolean isPhoto() {
        return "picture".equals(type) || isGif();
    }

    public boolean isPicture() {
        return isPhoto();
    }

    public boolean isImage() {
        return isPhoto();
    }

    public boolean isPictureMessage() {
        return isPhoto();
    }

    public boolean isGif() {
        return "gif".equals(type);
    }

    public boolean isTextMessage() {
        return "text".equals(type);
    }

    /** Messages shown as a line of text: text, name changes and system lines. */
    public boolean isTextLike() {
        return isTextMessage() || isSystem();
    }

    public boolean isSystem() {
        return "system".equals(type) || "name".equals(type);
    }

    public boolean isMedia() {
        return isVideo() || isAudio() || isPhoto();
    }

    public boolean isMediaMessage() {
        return isMedia();
    }

    public boolean isSilent() {
        return isSystem();
    }

    public boolean isRelevant() {
        return !isDeleted() && !TextUtils.isEmpty(threadIdOfParent);
    }

    public String getText() {
        return content;
    }

    /** Text of a name change message ("name" type): who renamed the chat, and to what. */
    public String getNameChangeText(String displayName) {
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        return GlideApplication.appContext.getString(R.string.name_change_text, displayName, content);
    }

    /** The state word of a system message ("accepted", "active", "ended"). */
    public String getState() {
        return content == null ? "" : content;
    }

    // ---- media

    public String getThumbnailUrl() {
        return thumbUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbUrl = thumbnailUrl;
    }

    public String getThumbnailKey() {
        return getThumbnailUrl();
    }

    public String getVideoToken() {
        return videoUrl;
    }

    public void setVideoToken(String videoToken) {
        this.videoUrl = videoToken;
    }

    public String getFwToken() {
        return getVideoToken();
    }

    public void setFwToken(String fwToken) {
        setVideoToken(fwToken);
    }

    public String getMsgToken() {
        return getVideoToken();
    }

    public String getUploadedClipId() {
        return getVideoToken();
    }

    /** The clip the message plays: its media token (what players and VideoServerActivity take). */
    public String getVideoId() {
        return videoUrl;
    }

    /** Sequence number of a picture within its recording session. */
    public int getMessageKey() {
        return mediaType == null ? 0 : mediaType;
    }

    /** Whether a picture is still on the live server (true) or already stored. */
    public boolean getPictureSize() {
        return !isComplete();
    }

    public void setVideoUrlAndThumb(String videoData, int messageKey) {
        this.videoUrl = videoData;
        this.mediaType = messageKey;
        String thumb = renlario.client.application.Utils.parsePictureUrl(videoData, messageKey, false,
                renlario.client.application.Utils.PictureSize.QUARTER);
        if (!TextUtils.isEmpty(thumb)) {
            this.thumbUrl = thumb;
        }
    }

    public String getPhotoUrl(PhotoUrlType urlType) {
        if (TextUtils.isEmpty(videoUrl)) {
            return thumbUrl;
        }
        String url = renlario.client.application.Utils.parsePictureUrl(videoUrl, getMessageKey(), getPictureSize(),
                urlType == PhotoUrlType.THUMBNAIL ? renlario.client.application.Utils.PictureSize.QUARTER
                        : renlario.client.application.Utils.PictureSize.NONE);
        return TextUtils.isEmpty(url) ? videoUrl : url;
    }

    public String getImageUrl() {
        return isPhoto() ? getPhotoUrl(PhotoUrlType.DEFAULT) : getThumbnailUrl();
    }

    public String getMediaUrl() {
        return isPhoto() ? getPhotoUrl(PhotoUrlType.DEFAULT) : videoUrl;
    }

    /** Video size from the thumbnail URL ("w" and "h" parameters, or a "#WxH" end); 0x0 if unknown. */
    public Point getVideoSize() {
        Point size = new Point(0, 0);
        if (!TextUtils.isEmpty(thumbUrl)) {
            try {
                android.net.Uri uri = android.net.Uri.parse(thumbUrl);
                String fragment = uri.getFragment();
                String w = uri.isHierarchical() ? uri.getQueryParameter("w") : null;
                String h = uri.isHierarchical() ? uri.getQueryParameter("h") : null;
                if (w != null && h != null) {
                    size.set(Integer.parseInt(w), Integer.parseInt(h));
                } else if (fragment != null && fragment.matches("\\d+x\\d+")) {
                    String[] parts = fragment.split("x");
                    size.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
                }
            } catch (Exception e) {
                size.set(0, 0);
            }
        }
        return size;
    }

    /**
     * The video state the chat rows read: MessageViewHolder builds a video message's row at -1
     * (isVideoReady then picks the inline player or the thumbnail layout), so it is -1 for every
     * message; the media state is getFlixStatus().
     */
    public Integer getVideoStatus() {
        return -1;
    }

    /** The media state (FLIX_STATUS_...), 0 when none is known. */
    private int mediaStatus() {
        return flixStatus == null ? 0 : flixStatus;
    }

    public boolean isVideoReady() {
        return !TextUtils.isEmpty(videoUrl) && mediaStatus() != FLIX_STATUS_CANCELLED;
    }

    public boolean isInProgress() {
        return mediaStatus() == FLIX_STATUS_IN_PROGRESS;
    }

    public boolean isLive() {
        return isInProgress() && !isOld();
    }

    public boolean isComplete() {
        return !isInProgress();
    }

    public boolean isArchived() {
        return mediaStatus() == FLIX_STATUS_ARCHIVED;
    }

    public boolean isAvailable() {
        return !isArchived() && !isDeleted();
    }

    public void markFileUnavailable() {
        this.flixStatus = FLIX_STATUS_ARCHIVED;
    }

    public void setRestoreState(int restoreState) {
        this.restoreState = restoreState;
    }

    /** A restore that failed once before is tried again. */
    public boolean isRestoreRetry() {
        return restoreState == 1;
    }

    public int getUploadState() {
        return uploadState;
    }

    public void setUploadState(int uploadState) {
        this.uploadState = uploadState;
        if (uploadState == 1 && (flixStatus == null || flixStatus == 0)) {
            flixStatus = FLIX_STATUS_IN_PROGRESS;
        }
    }

    public void setCancelFlag(int cancelFlag) {
        this.cancelFlag = cancelFlag;
        if (cancelFlag != 0) {
            flixStatus = FLIX_STATUS_CANCELLED;
        }
    }

    public int getAttempts() {
        return attempts;
    }

    // ---- state

    public boolean isHidden() {
        return hiddenType != null && hiddenType != HIDDEN_TYPE_NONE;
    }

    public boolean isDeleted() {
        return hiddenType != null && hiddenType == HIDDEN_TYPE_DELETED;
    }

    public int getSeenState() {
        return readStatus == null ? -1 : readStatus;
    }

    public boolean isSeen() {
        return isOutgoing() || getSeenState() >= 0;
    }

    public boolean shouldSendReadReceipt() {
        return !isOutgoing() && !isSystem();
    }

    public boolean isSent() {
        return status != null && status == Diablo1DatabaseHelper.Status.COMPLETE.getValue();
    }

    public boolean isSynced() {
        return !TextUtils.isEmpty(messageId) && !isLocalOnly();
    }

    /** Not known to the server yet. */
    public boolean isLocalOnly() {
        return status != null && (status == Diablo1DatabaseHelper.Status.PRE_RECORD.getValue()
                || status == Diablo1DatabaseHelper.Status.LOCAL.getValue());
    }

    public boolean isPending() {
        return isOutgoing() && status != null && (status == Diablo1DatabaseHelper.Status.READY_TO_SEND.getValue()
                || status == Diablo1DatabaseHelper.Status.SENDING.getValue()
                || status == Diablo1DatabaseHelper.Status.PENDING_MC.getValue()
                || status == Diablo1DatabaseHelper.Status.LOCAL.getValue());
    }

    public boolean isFailed() {
        return isOutgoing() && (mediaStatus() == FLIX_STATUS_CANCELLED
                || (Boolean.FALSE.equals(canSend) && !isSent()));
    }

    public boolean canResend() {
        return isOutgoing() && !isSent() && !isLocalOnly();
    }

    public boolean canRetry() {
        return isFailed();
    }

    /** Deleted or archived media the server can bring back. */
    public boolean isRecoverable() {
        return isMedia() && (isArchived() || isDeleted());
    }

    public boolean isShareable() {
        return isMedia() && !isDeleted() && !TextUtils.isEmpty(videoUrl);
    }

    /** Own media is shared as a file; someone else's only as a link. */
    public boolean isLimitedShare() {
        return !isOutgoing();
    }

    public boolean shouldForceNotify() {
        return forceNotify;
    }

    public void setNeedsIndexing(boolean needsIndexing) {
        this.dirty = needsIndexing;
    }

    // ---- multicast

    public String getMulticastId() {
        return mcId;
    }

    public String getRecipientType() {
        if (mcType != null && mcType == 1) {
            return "pseudo";
        } else if (mcType != null && mcType == 2) {
            return "incomplete";
        }
        return "friends";
    }

    // ---- copies

    public void refresh() {
        Diablo1DatabaseHelper.getInstance().refreshMessage(this);
    }

    public GlideMessage copy() {
        GlideMessage copy = new GlideMessage(id, messageId, type, content, thumbUrl, videoUrl, dateRecordedMs,
                dateCreatedMs, dateUpdatedMs, readStatus, durationMs, hiddenType, glideIdOfAuthor, threadIdOfParent,
                parentThreadType, flixUUID, mcType, flixStatus, dirty, canSend, mediaType, favoriteId,
                lastArchiveFetchMs, status, mcId);
        copy.cancelFlag = cancelFlag;
        copy.attempts = attempts;
        copy.uploadState = uploadState;
        copy.restoreState = restoreState;
        return copy;
    }

    /** What the watch is told about a new message: its id, which it loads the rest by. */
    public String toWearMessage(String displayName) {
        return messageId;
    }

    /** The message in the JSON form the server sends (see updateFromJson). */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("messageId", messageId);
            json.put("threadId", threadIdOfParent);
            json.put("threadType", parentThreadType);
            json.put("senderId", glideIdOfAuthor);
            json.put("type", type);
            json.put("content", content);
            json.put("thumbnailUrl", thumbUrl);
            json.put("videoUrl", videoUrl);
            json.put("uuid", flixUUID);
            json.put("createdAt", getTimestamp());
            json.put("recordedAt", dateRecordedMs == null ? 0L : dateRecordedMs);
            json.put("updatedAt", dateUpdatedMs == null ? 0L : dateUpdatedMs);
            json.put("duration", getDuration());
            json.put("hiddenType", hiddenType == null ? 0 : hiddenType);
            json.put("readStatus", getSeenState());
            json.put("mediaStatus", mediaStatus());
            json.put("sequence", getMessageKey());
            json.put("actionType", mcType == null ? 0 : mcType);
            if (!TextUtils.isEmpty(mcId)) {
                json.put("mcId", mcId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Fills the fields the server's JSON holds; a missing key leaves the field as it is. Returns
     * true when the message is new to us or changed.
     */
    public boolean updateFromJson(JSONObject json) {
        boolean changed = false;
        String newMessageId = json.optString("messageId", messageId);
        if (!TextUtils.equals(newMessageId, messageId)) {
            messageId = newMessageId;
            changed = true;
        }
        if (json.has("threadId")) {
            threadIdOfParent = json.optString("threadId");
        }
        if (json.has("threadType")) {
            parentThreadType = json.optString("threadType");
        }
        if (json.has("senderId")) {
            glideIdOfAuthor = json.optString("senderId");
        }
        if (json.has("type")) {
            type = json.optString("type");
        }
        if (json.has("content") && !TextUtils.equals(content, json.optString("content"))) {
            content = json.optString("content");
            changed = true;
        }
        if (json.has("thumbnailUrl") && !TextUtils.equals(thumbUrl, json.optString("thumbnailUrl"))) {
            thumbUrl = json.optString("thumbnailUrl");
            changed = true;
        }
        if (json.has("videoUrl") && !TextUtils.equals(videoUrl, json.optString("videoUrl"))) {
            videoUrl = json.optString("videoUrl");
            changed = true;
        }
        if (json.has("uuid")) {
            flixUUID = json.optString("uuid");
        }
        if (json.has("createdAt")) {
            dateCreatedMs = json.optLong("createdAt");
        }
        if (dateCreatedMs == null || dateCreatedMs < 1) {
            dateCreatedMs = SystemInfo.getCurrentTime();
        }
        if (json.has("recordedAt")) {
            dateRecordedMs = json.optLong("recordedAt");
        }
        if (json.has("updatedAt")) {
            long updated = json.optLong("updatedAt");
            if (dateUpdatedMs == null || updated > dateUpdatedMs) {
                dateUpdatedMs = updated;
                changed = true;
            }
        }
        if (json.has("duration")) {
            durationMs = json.optLong("duration");
        }
        if (json.has("hiddenType") && (hiddenType == null || hiddenType != json.optInt("hiddenType"))) {
            hiddenType = json.optInt("hiddenType");
            changed = true;
        }
        if (json.has("readStatus")) {
            readStatus = Math.max(json.optInt("readStatus"), readStatus == null ? -1 : readStatus);
        }
        if (json.has("mediaStatus")) {
            flixStatus = json.optInt("mediaStatus");
        }
        if (json.has("sequence")) {
            mediaType = json.optInt("sequence");
        }
        if (json.has("actionType")) {
            mcType = json.optInt("actionType");
        }
        if (json.has("mcId")) {
            mcId = json.optString("mcId");
        }
        return changed;
    }

    @Override
    public String toString() {
        return "GlideMessage{" +
                "id=" + id +
                ", messageId='" + messageId + '\'' +
                ", type='" + type + '\'' +
                ", threadId='" + threadIdOfParent + '\'' +
                ", senderId='" + glideIdOfAuthor + '\'' +
                ", createdAtMs=" + dateCreatedMs +
                ", status=" + status +
                ", readStatus=" + readStatus +
                ", flixStatus=" + flixStatus +
                ", hiddenType=" + hiddenType +
                ", uuid='" + flixUUID + '\'' +
                ", videoUrl='" + videoUrl + '\'' +
                ", mcId='" + mcId + '\'' +
                '}';
    }
}
