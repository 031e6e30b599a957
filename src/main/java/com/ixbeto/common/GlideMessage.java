package com.ixbeto.common;

import com.google.android.gms.wearable.DataMap;

/**
 * A chat message as the phone hands it to the watch.
 */
public class GlideMessage {
    public static final String KEY_MESSAGE_ID = "messageId";
    public static final String KEY_TYPE = "type";
    public static final String KEY_STATE = "state";
    public static final String KEY_CONTENT = "content";
    public static final String KEY_THUMBNAIL_URL = "thumbnailUrl";
    public static final String KEY_CREATE_DATE = "createDate";
    public static final String KEY_LAST_UPDATE = "lastUpdate";
    public static final String KEY_TO = "to";
    public static final String KEY_FROM = "from";
    public static final String KEY_SENDER_NAME = "senderName";
    public static final String KEY_IS_MINE = "isMine";
    public static final String KEY_VIDEO_URL = "videoUrl";
    public static final String KEY_RECORDED_AT = "recordedAt";
    public static final String KEY_DURATION = "duration";
    public static final String KEY_HIDDEN_TYPE = "hiddenType";

    public final String messageId;
    public final String type;
    /** The message's state word, or for name and system messages the text to show. */
    public final String state;
    /** The text of a text message, the picture's address, or the video's content. */
    public final String content;
    public final String thumbnailUrl;
    public final long createDate;
    public final long lastUpdate;
    /** The thread the message belongs to. */
    public String to;
    public final String from;
    public final String senderName;
    public final boolean isMine;
    /** The media token of a video or audio message (what the watch plays). */
    public String videoUrl;
    public long recordedAt;
    public long duration;
    public int hiddenType;

    public GlideMessage(String messageId, String type, String state, String content, String thumbnailUrl,
                        long createDate, long lastUpdate, String to, String from, String senderName, boolean isMine) {
        this.messageId = messageId;
        this.type = type;
        this.state = state;
        this.content = content;
        this.thumbnailUrl = thumbnailUrl;
        this.createDate = createDate;
        this.lastUpdate = lastUpdate;
        this.to = to;
        this.from = from;
        this.senderName = senderName;
        this.isMine = isMine;
    }

    /**
     * A message as a watch notification carries it (the phone's notification DataMap).
     */
    public GlideMessage(String messageId, String type, String content, String thumbnailUrl, String videoUrl,
                        long recordedAt, long createdAt, long duration, int hiddenType, String senderName,
                        boolean isMine) {
        this(messageId, type, "", content, thumbnailUrl, createdAt, createdAt, null, null, senderName, isMine);
        this.videoUrl = videoUrl;
        this.recordedAt = recordedAt;
        this.duration = duration;
        this.hiddenType = hiddenType;
    }

    /** The watch's side of toDataMap. */
    public static GlideMessage fromDataMap(DataMap map) {
        GlideMessage message = new GlideMessage(map.getString(KEY_MESSAGE_ID),
                map.getString(KEY_TYPE),
                map.getString(KEY_STATE),
                map.getString(KEY_CONTENT),
                map.getString(KEY_THUMBNAIL_URL),
                map.getLong(KEY_CREATE_DATE),
                map.getLong(KEY_LAST_UPDATE),
                map.getString(KEY_TO),
                map.getString(KEY_FROM),
                map.getString(KEY_SENDER_NAME),
                map.getBoolean(KEY_IS_MINE));
        message.videoUrl = map.getString(KEY_VIDEO_URL);
        message.recordedAt = map.getLong(KEY_RECORDED_AT, message.createDate);
        message.duration = map.getLong(KEY_DURATION);
        message.hiddenType = map.getInt(KEY_HIDDEN_TYPE);
        return message;
    }

    /** The picture's address for a picture message (its content), else the thumbnail. */
    public String getImageUrl() {
        return "picture".equals(type) ? content : thumbnailUrl;
    }

    public DataMap toDataMap() {
        DataMap map = new DataMap();
        map.putString(KEY_MESSAGE_ID, messageId);
        map.putString(KEY_TYPE, type);
        map.putString(KEY_STATE, state);
        map.putString(KEY_CONTENT, content);
        map.putString(KEY_THUMBNAIL_URL, thumbnailUrl);
        map.putLong(KEY_CREATE_DATE, createDate);
        map.putLong(KEY_LAST_UPDATE, lastUpdate);
        map.putString(KEY_TO, to);
        map.putString(KEY_FROM, from);
        map.putString(KEY_SENDER_NAME, senderName);
        map.putBoolean(KEY_IS_MINE, isMine);
        map.putString(KEY_VIDEO_URL, videoUrl);
        map.putLong(KEY_RECORDED_AT, recordedAt);
        map.putLong(KEY_DURATION, duration);
        map.putInt(KEY_HIDDEN_TYPE, hiddenType);
        return map;
    }
}
