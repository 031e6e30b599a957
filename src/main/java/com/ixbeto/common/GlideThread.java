package com.ixbeto.common;

import com.google.android.gms.wearable.DataMap;

import java.util.ArrayList;

/**
 * A conversation as the phone hands it to the watch, with its latest messages (oldest first).
 */
public class GlideThread {
    public static final String KEY_THREAD_PREFIX = "thread_";
    public static final String KEY_GLIDE_ID = "glideId";
    public static final String KEY_NAME = "name";
    public static final String KEY_UNREAD = "unread";
    public static final String KEY_UPDATED_DATE = "updatedDate";
    public static final String KEY_IMAGE_URL = "imageUrl";
    public static final String KEY_UNREAD_COUNT = "unreadCount";
    public static final String KEY_MESSAGES = "messages";

    public final String glideId;
    public final String name;
    public final boolean unread;
    public final long updatedDate;
    public final String imageUrl;
    public final int unreadCount;
    public ArrayList<GlideMessage> messages;
    /**
     * The key of the thread's avatar on the watch: the picture of the other member (imageUrl),
     * which the phone sends in reply to fetchAvatar/.
     */
    public String avatarUserId;

    public GlideThread(String glideId, String name, boolean unread, long updatedDate, String imageUrl, int unreadCount) {
        this.glideId = glideId;
        this.name = name;
        this.unread = unread;
        this.updatedDate = updatedDate;
        this.imageUrl = imageUrl;
        this.unreadCount = unreadCount;
    }

    /**
     * The watch's side of toDataMap: the thread stored under "thread_" + index, or null when the
     * map holds none there.
     */
    public static GlideThread fromDataMap(DataMap map, int index) {
        DataMap thread = map.getDataMap(KEY_THREAD_PREFIX + index);
        if (thread == null) {
            return null;
        }
        GlideThread glideThread = new GlideThread(thread.getString(KEY_GLIDE_ID),
                thread.getString(KEY_NAME),
                thread.getBoolean(KEY_UNREAD),
                thread.getLong(KEY_UPDATED_DATE),
                thread.getString(KEY_IMAGE_URL),
                thread.getInt(KEY_UNREAD_COUNT));
        glideThread.avatarUserId = glideThread.imageUrl;
        glideThread.messages = new ArrayList<>();
        ArrayList<DataMap> messageMaps = thread.getDataMapArrayList(KEY_MESSAGES);
        if (messageMaps != null) {
            for (DataMap messageMap : messageMaps) {
                glideThread.messages.add(GlideMessage.fromDataMap(messageMap));
            }
        }
        return glideThread;
    }

    /**
     * One entry, "thread_" + index, holding this thread (and its messages under "messages"), so
     * the threads of a list can share one DataMap.
     */
    public DataMap toDataMap(int index) {
        DataMap thread = new DataMap();
        thread.putString(KEY_GLIDE_ID, glideId);
        thread.putString(KEY_NAME, name);
        thread.putBoolean(KEY_UNREAD, unread);
        thread.putLong(KEY_UPDATED_DATE, updatedDate);
        thread.putString(KEY_IMAGE_URL, imageUrl);
        thread.putInt(KEY_UNREAD_COUNT, unreadCount);
        ArrayList<DataMap> messageMaps = new ArrayList<>();
        if (messages != null) {
            for (GlideMessage message : messages) {
                messageMaps.add(message.toDataMap());
            }
        }
        thread.putDataMapArrayList(KEY_MESSAGES, messageMaps);
        DataMap entry = new DataMap();
        entry.putDataMap(KEY_THREAD_PREFIX + index, thread);
        return entry;
    }
}
