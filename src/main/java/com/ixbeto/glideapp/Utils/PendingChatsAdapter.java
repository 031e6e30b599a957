/*
 * Supplies list rows for pending chat threads, each with a title, an avatar, a subtitle and accept
 * and decline buttons. Clicks are forwarded to a PendingChatActions implementation. Data arrives
 * in two steps: setPendingThreads stores a new list, and refreshOnUiThread swaps it in and
 * notifies the list view on the main thread. getCount, getItem and getItemId read the threads
 * field, not ArrayAdapter's own storage. getView also adds each never-visited thread it draws to
 * the public unreadThreads set.
 */
package com.ixbeto.glideapp.Utils;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.model.GlideThread;
import com.ixbeto.glideapp.ui.AvatarDrawableThread;

import app.log.StringHelper;

import java.util.ArrayList;
import java.util.HashSet;

public class PendingChatsAdapter extends ArrayAdapter<GlideThread>
{
    /**
     * The list currently shown. It stays null until the first refresh after setPendingThreads, and
     * while it is null the adapter reports zero rows.
     */
    private ArrayList<GlideThread> threads;

    /**
     * A list waiting to replace threads. Only the notify runnable moves it over and clears it.
     */
    private ArrayList<GlideThread> pendingThreads;

    /**
     * getView fills this set with threads drawn as never visited. This class never creates the
     * set, so the owner must assign it before rows are drawn. Being a set, it holds each thread
     * once however often the thread is redrawn.
     */
    public HashSet<GlideThread> unreadThreads;

    private Resources resources;
    private LayoutInflater inflater;
    private Handler handler;
    private PendingChatActions actions;

    public PendingChatsAdapter(Activity context, PendingChatActions actions)
    {
        super(context, R.layout.row_layout_pending_chat);
        this.resources = context.getResources();
        this.inflater = LayoutInflater.from(context);

        // The main-thread handler is what lets refreshOnUiThread be called from a background
        // thread.
        this.handler = GlideApplication.getMainHandler();
        this.actions = actions;
    }

    public ArrayList<GlideThread> getThreads()
    {
        return this.threads;
    }


    @Override
    public GlideThread getItem(int position)
    {
        return threads == null ? null : threads.get(position);
    }

    public int indexOfThread(GlideThread thread)
    {
        return threads == null ? -1 : threads.indexOf(thread);
    }

    @Override
    public int getCount()
    {
        return threads == null ? 0 : threads.size();
    }

    /**
     * Because hasStableIds returns true, the list view matches rows across refreshes by this
     * value, which is taken from each thread's hashCode.
     */
    @Override
    public long getItemId(int position)
    {
        return threads.get(position).hashCode();
    }

    /**
     * Reuses a recycled row when one is given; otherwise it inflates a new row and wires its
     * listeners once. The listeners read the thread from the row's tag at click time rather than
     * capturing it. A recycled row therefore acts on whichever thread was bound to it last.
     */
    @Override
    public View getView(int position, View rowView, ViewGroup parent)
    {
        final View view;
        final PendingChatsViewHolder holder;
        if (rowView == null)
        {
            view = inflater.inflate(R.layout.row_layout_pending_chat, null);
            holder = new PendingChatsViewHolder();
            holder.titleText = (TextView) view.findViewById(R.id.titleText);
            holder.subtitleText = (TextView) view.findViewById(R.id.subtitleText);
            holder.avatar = (ImageView) view.findViewById(R.id.avatar);
            holder.acceptView = view.findViewById(R.id.button_accept);
            holder.declineView = view.findViewById(R.id.button_decline);

            // The final copy lets the anonymous listeners refer to the row. Each listener passes
            // the whole row to the action, not the clicked button.
            final View rView = view;

            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    actions.onThreadClicked((GlideThread) rView.getTag(R.id.tag_thread), rView);
                }
            });

            holder.acceptView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    actions.onAcceptClicked((GlideThread) rView.getTag(R.id.tag_thread), rView);
                }
            });

            holder.declineView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    actions.onDeclineClicked((GlideThread) rView.getTag(R.id.tag_thread), rView);
                }
            });

            // The holder and the thread are stored under separate tag keys, so both can live on
            // the same row.
            view.setTag(R.id.tag_view_holder, holder);
        } else
        {
            view = rowView;
            holder = (PendingChatsViewHolder) view.getTag(R.id.tag_view_holder);
        }

        final GlideThread thread = getItem(position);
        // Rewriting this tag on every bind is what keeps the click listeners pointing at the
        // current thread.
        view.setTag(R.id.tag_thread, thread);

        holder.titleText.setText(thread.getDisplayTitle());

        // A fresh avatar drawable is built on each bind and replaces the one from the row's
        // previous thread.
        AvatarDrawableThread drawable = new AvatarDrawableThread(holder.avatar, thread);
        holder.avatar.setImageDrawable(drawable);

        // The title weight is set in both directions because rows are recycled. Without the else
        // branch, a reused row could keep the bold text of an unread thread. The reset is skipped
        // when getTypeface returns null.
        if (thread.isNeverVisited())
        {
            holder.titleText.setTypeface(Typeface.DEFAULT_BOLD);
            unreadThreads.add(thread);
        } else if (holder.titleText.getTypeface() != null)
        {
            holder.titleText.setTypeface(Typeface.DEFAULT);
        }

        // Subtitle shows the unread count, or the pending text when there is none
        final int unreadMessageCount = GlideApplication.getUnreadCount(thread.getThreadId());
        // Example: a count of 1 uses the singular string and 3 uses the plural, both in the
        // new-thread color. A count of 0 shows the pending text in the caret color.
        if (unreadMessageCount != 0)
        {
            if (unreadMessageCount == 1)
            {
                holder.subtitleText.setText(resources.getString(R.string.glide_sms_unread_message_single, unreadMessageCount));
                holder.subtitleText.setTextColor(resources.getColor(R.color.thread_new_color));

            } else
            {
                holder.subtitleText.setText(resources.getString(R.string.glide_sms_unread_message_plural, unreadMessageCount));
                holder.subtitleText.setTextColor(resources.getColor(R.color.thread_new_color));
            }
        } else
        {
            holder.subtitleText.setText(R.string.pending_text);
            holder.subtitleText.setTextColor(resources.getColor(R.color.thread_caret_color));
        }
        return view;
    }

    // swaps in the pending list, if any, and notifies the observers
    private final Runnable notifyChangedRunnable = new Runnable()
    {

        @Override
        public void run()
        {
            // Exceptions from the swap or the notification are logged as warnings and not
            // rethrown. A posted run that fails therefore does not propagate out of the handler.
            try
            {
                if (pendingThreads != null)
                {
                    threads = pendingThreads;
                    pendingThreads = null;
                }
                notifyDataSetChanged();

            } catch (Exception e)
            {
                StringHelper.appendExceptionAndLog(e, StringHelper.startBuilder("RunnableNotifyDatasetChanged()"), "PendingChatsAdapter", Log.WARN);
            }

        }
    };

    /**
     * On the main thread the swap runs at once; from any other thread it is posted and runs later.
     * In the posted case, getThreads can still return the old list right after this call.
     */
    public void refreshOnUiThread()
    {
        if (Utils.isOnMainThread())
        {
            notifyChangedRunnable.run();
        } else
        {
            handler.post(notifyChangedRunnable);
        }
    }

    /**
     * Only stores the list; nothing changes on screen until refreshOnUiThread runs. If this is
     * called twice before a refresh, only the last list is kept.
     */
    public void setPendingThreads(ArrayList<GlideThread> threads)
    {
        this.pendingThreads = threads;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    public static class PendingChatsViewHolder
    {
        public TextView titleText;
        public TextView subtitleText;
        public ImageView avatar;
        public View acceptView;
        public View declineView;
    }

    public interface PendingChatActions
    {
        public boolean onDeclineClicked(GlideThread thread, View view);

        public boolean onAcceptClicked(GlideThread thread, View view);

        public boolean onThreadClicked(GlideThread thread, View view);
    }
}
