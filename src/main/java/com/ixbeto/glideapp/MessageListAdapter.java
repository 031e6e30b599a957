/*
 * Binds each GlideMessage in the given list to a row: a sender line, a text line, and a thumbnail
 * with an optional play mark. The list is held as passed, not copied, so whoever changes it must
 * notify the RecyclerView, and getItemCount reads its size each time. Thumbnails come from
 * ThumbnailCache. On a miss, the row shows the placeholder and asks SendGlideMsgIntentService for
 * the picture. This adapter sets the real bitmap only in onBindViewHolder, so a row changes once
 * it is bound again.
 */
package com.ixbeto.glideapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixbeto.common.GlideMessage;
import com.ixbeto.glideapp.model.SendGlideMsgIntentService;
import com.ixbeto.glideapp.model.ThumbnailCache;

import java.util.List;

/**
 * The messages of one thread on the watch, oldest first: the sender, the text, and for videos
 * and pictures the thumbnail (asked from the phone when the watch lacks it).
 */
public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageHolder> {

    private final Context context;
    private final LayoutInflater inflater;
    private final List<GlideMessage> messages;

    public MessageListAdapter(Context context, List<GlideMessage> messages) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.messages = messages;
    }

    /**
     * Finds the four views once per inflated row, so each bind reuses them without searching
     * again.
     */
    static class MessageHolder extends RecyclerView.ViewHolder {
        final TextView senderView;
        final TextView textView;
        final ImageView thumbnailView;
        final ImageView playView;

        MessageHolder(View itemView) {
            super(itemView);
            senderView = (TextView) itemView.findViewById(R.id.message_sender);
            textView = (TextView) itemView.findViewById(R.id.message_text);
            thumbnailView = (ImageView) itemView.findViewById(R.id.message_thumbnail);
            playView = (ImageView) itemView.findViewById(R.id.message_play_icon);
        }
    }

    @NonNull
    @Override
    public MessageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false lets the row's layout params apply while
        // RecyclerView adds the row itself.
        return new MessageHolder(inflater.inflate(R.layout.wear_message_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MessageHolder holder, int position) {
        GlideMessage message = messages.get(position);

        // Own messages use the localized string instead of senderName. A null or empty name hides
        // the line with GONE, so it leaves no blank space.
        String sender = message.isMine ? context.getString(R.string.you) : message.senderName;
        holder.senderView.setText(sender);
        holder.senderView.setVisibility(TextUtils.isEmpty(sender) ? View.GONE : View.VISIBLE);

        // The type constant comes first, so a null type does not throw; a null or unknown type
        // falls to the state branch below.
        boolean isVideo = "video".equals(message.type);
        boolean isMedia = isVideo || "picture".equals(message.type);
        String text;
        if ("text".equals(message.type)) {
            text = message.content;
        } else if (isMedia) {
            text = null;
        } else {
            // name changes and system messages come with their text as the state
            text = message.state;
        }
        // Rows are recycled, so every bind sets the text, visibility and image of every view;
        // leaving one out would show a previous message's value.
        holder.textView.setText(text);
        holder.textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);

        holder.playView.setVisibility(isVideo ? View.VISIBLE : View.GONE);
        if (isMedia) {
            holder.thumbnailView.setVisibility(View.VISIBLE);
            // A null result means the cache has no bitmap for this thumbnailUrl yet.
            Bitmap thumbnail = ThumbnailCache.getInstance().getBitmap(message.thumbnailUrl, 1);
            if (thumbnail != null) {
                holder.thumbnailView.setImageBitmap(thumbnail);
            } else {
                holder.thumbnailView.setImageResource(R.drawable.wear_thumbnail_placeholder);
                // Every bind of a row without a cached thumbnail asks again, so scrolling past the
                // same row twice sends two requests.
                SendGlideMsgIntentService.fetchThumbnail(message.thumbnailUrl);
            }
        } else {
            holder.thumbnailView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }
}
