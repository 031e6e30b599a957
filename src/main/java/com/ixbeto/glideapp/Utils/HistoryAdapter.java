/*
 * Keeps one conversation's messages in a list sorted by creation time and turns each into a chat
 * row for a list view. Messages enter through loadOlderMessages, are re-read from the database by
 * refreshAdapter and leave through removeMessage, and each of these ends in notifyDataSetChanged
 * so the list redraws. getView builds every row, keeps one VideoItem per playable message id
 * across redraws, and records the drawn row weakly by id so getViewAt and onMessageSelected can
 * reach what was last shown. The highlighted id is shared state that every draw reads.
 */
package com.ixbeto.glideapp.Utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.chatHistory.AudioViewHolder;
import com.ixbeto.glideapp.chatHistory.PlayableViewHolder;
import com.ixbeto.glideapp.chatHistory.VideoViewHolder;
import com.ixbeto.glideapp.managers.VideoManager;
import com.ixbeto.glideapp.model.AudioItem;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.model.MessageViewHolder;
import com.ixbeto.glideapp.model.ThreadInfo;
import com.ixbeto.glideapp.model.VideoItem;

import renlario.client.protocol.responsecontainers.ResponseObject_ClipDetails;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * The messages of one conversation, oldest first, as chat rows: video and audio messages get a
 * playable row (with one VideoItem per message, kept across redraws), the others a plain row with
 * their text or picture.
 */
public class HistoryAdapter extends BaseAdapter {
    private static final String TAG = "HistoryAdapter";

    private final Context context;
    private final ThreadInfo threadInfo;
    private final ArrayList<GlideMessage> messages = new ArrayList<>();
    /**
     * One player item per video or audio message id, created on its first draw; removeMessage is
     * the only place that drops one.
     */
    private final HashMap<String, VideoItem> videoItems = new HashMap<>();
    /**
     * Weak, so keeping a drawn row here never keeps it alive; entries are keyed by message id and
     * replaced on each draw.
     */
    private final HashMap<String, WeakReference<View>> rowViews = new HashMap<>();
    private String highlightedId;

    private static final Comparator<GlideMessage> BY_CREATION = new Comparator<GlideMessage>() {
        @Override
        public int compare(GlideMessage m1, GlideMessage m2) {
            // A missing creation time counts as 0, so such messages sort before all dated ones;
            // Collections.sort is stable, so messages with equal times keep their current relative
            // order.
            long t1 = m1.getDateCreatedMs() != null ? m1.getDateCreatedMs() : 0L;
            long t2 = m2.getDateCreatedMs() != null ? m2.getDateCreatedMs() : 0L;
            return t1 < t2 ? -1 : (t1 == t2 ? 0 : 1);
        }
    };

    public HistoryAdapter(Context context, ThreadInfo threadInfo) {
        this.context = context;
        this.threadInfo = threadInfo;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public GlideMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position, not the message, so a message's id shifts when older messages are merged
        // in front of it.
        return position;
    }

    public GlideMessage getMessageAt(int position) {
        // Unlike getItem, an out-of-range position gives null instead of throwing.
        return position >= 0 && position < messages.size() ? messages.get(position) : null;
    }

    /**
     * The row of the message, or -1.
     */
    public int indexOfMessage(String messageId) {
        if (messageId == null) {
            return -1;
        }
        // A linear scan by id, so each lookup costs one pass over the shown messages.
        for (int i = 0; i < messages.size(); i++) {
            if (messageId.equals(messages.get(i).getMessageId())) {
                return i;
            }
        }
        return -1;
    }

    public int getPositionOf(String messageId) {
        return indexOfMessage(messageId);
    }

    /**
     * The row view last drawn for this position, if it is still around.
     */
    public View getViewAt(int position) {
        GlideMessage message = getMessageAt(position);
        WeakReference<View> ref = message == null ? null : rowViews.get(message.getMessageId());
        return ref == null ? null : ref.get();
    }

    /**
     * Marks one message's row (null: none).
     */
    public void setHighlightedId(String messageId) {
        highlightedId = messageId;
        notifyDataSetChanged();
    }

    /**
     * Merges the messages into the list (a message already shown is replaced by the newer copy),
     * keeps the list in creation order, and runs whenDone once the list has been redrawn.
     */
    public void loadOlderMessages(List<GlideMessage> olderMessages, final Runnable whenDone) {
        if (olderMessages != null) {
            for (GlideMessage message : olderMessages) {
                // Matching by id lets a batch that overlaps the shown messages replace them
                // instead of adding duplicates; each incoming message costs one scan of the
                // growing list.
                int index = indexOfMessage(message.getMessageId());
                if (index >= 0) {
                    messages.set(index, message);
                } else {
                    messages.add(message);
                }
            }
            // New messages were appended at the end, so sorting once after the whole batch is what
            // moves older ones to the front.
            Collections.sort(messages, BY_CREATION);
        }
        // Runs even for a null list, so the list still redraws and whenDone still runs.
        notifyDataSetChanged();
        if (whenDone != null) {
            // Posted to the main handler so it runs on a later pass of the main thread, not inside
            // this call.
            GlideApplication.getMainHandler().post(whenDone);
        }
    }

    /**
     * Reads every shown message again from the database and redraws.
     */
    public void refreshAdapter() {
        // Walking backwards means remove(i) only shifts entries already visited: with three
        // messages where the one at index 1 is gone, removing it moves index 2 down, and that
        // message was already refreshed.
        for (int i = messages.size() - 1; i >= 0; i--) {
            GlideMessage fresh = Diablo1DatabaseHelper.getInstance().getMessage(messages.get(i).getMessageId());
            if (fresh == null) {
                messages.remove(i);
            } else {
                messages.set(i, fresh);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Takes the message off the list.
     */
    public void removeMessage(GlideMessage message) {
        int index = indexOfMessage(message.getMessageId());
        if (index >= 0) {
            messages.remove(index);
        }
        // Stopping and dropping the item ends playback of a removed message and keeps a later draw
        // from rebinding a stale item.
        VideoItem item = videoItems.remove(message.getMessageId());
        if (item != null) {
            item.stopPlayback();
        }
        notifyDataSetChanged();
    }

    /**
     * Marks the message deleted in the database (state 1, as the quick actions do).
     */
    public void deleteMessage(GlideMessage message) {
        // Only the database changes; the shown list keeps the message until refreshAdapter or
        // removeMessage runs.
        Diablo1DatabaseHelper.getInstance().setMessageState(message, 1);
    }

    /**
     * A message was tapped or opened: a playable one starts playing when asked to.
     */
    public void onMessageSelected(GlideMessage message, int source, boolean play) {
        if (message == null) {
            return;
        }
        Utils.log(TAG, "onMessageSelected " + message.getMessageId() + " source " + source, 0);
        // The item exists only after the row was drawn once, so before that a play request does
        // nothing; source is only logged.
        VideoItem item = videoItems.get(message.getMessageId());
        if (play && item != null && (message.isVideo() || message.isAudio())) {
            VideoManager.getInstance().play(item);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GlideMessage message = messages.get(position);
        MessageViewHolder holder;
        if (message.isVideo() || message.isAudio()) {
            // Audio is tested first, so a message reporting both kinds is drawn as audio.
            PlayableViewHolder playableHolder = message.isAudio()
                    ? new AudioViewHolder(context, message, parent)
                    : new VideoViewHolder(context, message, parent);
            VideoItem item = videoItems.get(message.getMessageId());
            if (item == null) {
                item = message.isAudio() ? new AudioItem(message, playableHolder, null) : new VideoItem(message, playableHolder, null);
                videoItems.put(message.getMessageId(), item);
            } else {
                // The kept item is moved onto the new holder so its playback state survives the
                // redraw.
                item.bindHolder(playableHolder);
            }
            playableHolder.bindVideoItem(item);
            // A video row shows the thumbnail the live server makes from the clip its token names.
            String thumbnailUrl = message.isVideo() ? ResponseObject_ClipDetails.getThumbnailUrl(message.getVideoToken(), 2, true) : null;
            if (!TextUtils.isEmpty(thumbnailUrl) && playableHolder.placeholderView instanceof ImageView) {
                GlideVolleyServer.getInstance().getImageLoader().get(thumbnailUrl,
                        ImageLoader.getImageListener((ImageView) playableHolder.placeholderView, 0, 0));
            }
            holder = playableHolder;
        } else {
            holder = new MessageViewHolder(context, message, parent);
            if (holder.textMessage != null) {
                holder.textMessage.setText(getText(message));
            }
            if (message.isPicture() && holder.videoThumbnail != null) {
                // The default photo URL is preferred and the thumbnail URL is the fallback; with
                // neither, the image view is left as it is.
                String url = message.getPhotoUrl(GlideMessage.PhotoUrlType.DEFAULT);
                if (TextUtils.isEmpty(url)) {
                    url = message.getThumbnailUrl();
                }
                if (!TextUtils.isEmpty(url)) {
                    GlideVolleyServer.getInstance().getImageLoader().get(url,
                            ImageLoader.getImageListener(holder.videoThumbnail, 0, 0));
                }
            }
        }
        // the row's share control (send, e-mail, share); someone else's media shares through a named
        // app (a limited share reads the first share target), and no list of target apps is kept
        if (holder.shareBtn != null && !message.isLimitedShare()) {
            holder.shareBtn.setShareList(1, new ArrayList<ShareIntentGetter.ShareInfo>(), message);
        }
        if (holder.timestamp != null) {
            holder.timestamp.setText(Utils.getRelativeTimeSpan(message.getTimestamp(), 60000L, 0));
        }
        View row = holder.parent;
        // A message with a null id is never highlighted, and a null highlightedId matches no row,
        // which is how setHighlightedId(null) clears it.
        row.setActivated(message.getMessageId() != null && message.getMessageId().equals(highlightedId));
        // Replaces any earlier entry for the same id, so getViewAt sees only the latest row built
        // for it.
        rowViews.put(message.getMessageId(), new WeakReference<>(row));
        return row;
    }

    private String getText(GlideMessage message) {
        if ("name".equals(message.getType())) {
            String name = "";
            // The author's name comes from the database for others and from the signed-in user for
            // own messages; if neither is found the text is built with an empty name.
            if (!message.isMine()) {
                GlideUser user = Diablo1DatabaseHelper.getInstance().getUser(message.getUserId());
                if (user != null) {
                    name = user.getFullName(context);
                }
            } else if (GlideApplication.getSelfUser() != null) {
                name = GlideApplication.getSelfUser().getFullName(context);
            }
            return message.getNameChangeText(name);
        }
        // A message without content shows as empty text.
        return message.getContent() == null ? "" : message.getContent();
    }
}
