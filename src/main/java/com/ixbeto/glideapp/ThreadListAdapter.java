/*
 * Binds each conversation to a row of the watch's list: onCreateViewHolder inflates the row
 * layout, onBindViewHolder fills title, text weight and avatar from the GlideThread at that
 * position, and getItemCount follows the list's size. The list is kept by reference, so changes to
 * it show once the owner notifies the adapter. Avatars come from ThumbnailCache. On a miss the row
 * shows the default picture and asks SendGlideMsgIntentService for the avatar, so every bind that
 * still misses asks again.
 */
package com.ixbeto.glideapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixbeto.common.GlideThread;
import com.ixbeto.glideapp.model.SendGlideMsgIntentService;
import com.ixbeto.glideapp.model.ThumbnailCache;

import java.util.List;

/**
 * The watch's conversation list: one row per thread with its avatar and name, tagged with the
 * thread id; a missing avatar is asked from the phone.
 */
public class ThreadListAdapter extends RecyclerView.Adapter<WearableListView.ViewHolder> {

    private final LayoutInflater inflater;
    private final List<GlideThread> threads;

    public ThreadListAdapter(Context context, List<GlideThread> threads) {
        this.inflater = LayoutInflater.from(context);
        this.threads = threads;
    }

    @NonNull
    @Override
    public WearableListView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        return new WearableListView.ViewHolder(inflater.inflate(R.layout.wear_thread_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull WearableListView.ViewHolder holder, int position) {
        GlideThread thread = threads.get(position);
        // The row carries the thread's glideId, so code holding only the view can tell which
        // thread it shows.
        holder.itemView.setTag(thread.glideId);

        TextView titleView = (TextView) holder.itemView.findViewById(R.id.title);
        String title = thread.name == null ? "" : thread.name;
        // A count above zero follows the name, e.g. name "Team" with 3 unread gives "Team (3)"; a
        // null name gives " (3)".
        if (thread.unreadCount > 0) {
            title = title + " (" + thread.unreadCount + ")";
        }
        titleView.setText(title);
        // Bold depends on the unread flag alone; rows are reused, so NORMAL has to be set
        // explicitly as well.
        titleView.setTypeface(null, thread.unread ? Typeface.BOLD : Typeface.NORMAL);

        ImageView avatarView = (ImageView) holder.itemView.findViewById(R.id.avatar);
        Bitmap avatar = ThumbnailCache.getInstance().getBitmap(thread.glideId, 0);
        if (avatar == null) {
            // The thread's own picture is tried first, then the avatar of its avatarUserId.
            avatar = ThumbnailCache.getInstance().getBitmap(thread.avatarUserId, 0);
        }
        if (avatar != null) {
            avatarView.setImageBitmap(avatar);
        } else {
            // Setting the default also replaces a bitmap left over from the row's previous use.
            avatarView.setImageResource(R.drawable.default_friend);
            SendGlideMsgIntentService.fetchAvatar(thread.avatarUserId);
        }
    }

    @Override
    public int getItemCount() {
        return threads.size();
    }
}
