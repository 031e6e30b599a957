/*
 * Shows conversation rows from a list of GlideThread that the adapter holds itself, leaving
 * ArrayAdapter's own storage empty. Callers stage a new list with setThreads and make it visible
 * with refreshOnUiThread. Its runnable swaps the list in and notifies the observers on the main
 * thread, and the banner loader goes through the same path when ads arrive. getView reuses rows
 * through ThreadsViewHolder and resets every part of a recycled row, the unread badge and the
 * banner included, before filling it for its new position.
 */
package com.ixbeto.glideapp.Utils;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.view.ViewGroup;

import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.managers.AvatarManager;
import com.ixbeto.glideapp.managers.FBNativeBannerAdsManager;
import com.ixbeto.glideapp.managers.PremiumManager;
import com.ixbeto.glideapp.model.ChatSubtitle;
import com.ixbeto.glideapp.model.GlideThread;
import com.ixbeto.glideapp.ui.AvatarDrawableThread;

import app.log.StringHelper;

import java.util.ArrayList;

/**
 * The conversation list: one row per thread with its avatar, title, subtitle (ChatSubtitle) and
 * unread count. The shown list is replaced only through setThreads followed by refreshOnUiThread,
 * so the swap happens on the main thread. For users without premium every AD_INTERVAL-th
 * conversation has a thread list banner below it (FBNativeBannerAdsManager.getAd(position)).
 */
public class ThreadListAdapter extends ArrayAdapter<GlideThread> {

    /** Shown as subtitle when a thread has nothing to say. */
    public static String emptySubtitle = "";

    /**
     * Banners go under rows whose position leaves the remainder AD_INTERVAL - 1, so with 5 these
     * are positions 4, 9 and 14: the fifth, tenth and fifteenth conversations.
     */
    private static final int AD_INTERVAL = 5;
    /** The banners shown at the same time (a screen of conversations holds about two). */
    private static final int AD_COUNT = 2;
    /**
     * Null when the user was premium at construction, and then getView never asks for a banner.
     */
    private FBNativeBannerAdsManager adsManager;

    /**
     * The list that getCount and getItem read; it stays null until a refresh finds a staged list,
     * so the adapter starts out empty.
     */
    private ArrayList<GlideThread> threads;
    /**
     * Staged by setThreads and taken over by the next refresh; null means the next refresh only
     * notifies.
     */
    private ArrayList<GlideThread> pendingThreads;
    private final LayoutInflater inflater;
    /**
     * Receives refreshOnUiThread's posts when it is called off the main thread.
     */
    private final Handler handler;

    public ThreadListAdapter(Context context) {
        super(context, R.layout.row_layout_thread);
        this.inflater = LayoutInflater.from(context);
        this.handler = GlideApplication.getMainHandler();
        if (!PremiumManager.getInstance().isPremium()) {
            // When banners finish loading, the list is redrawn so that rows at banner positions
            // pick them up; refreshOnUiThread copes with whichever thread the listener runs on.
            adsManager = new FBNativeBannerAdsManager(context, AD_COUNT, new FBNativeBannerAdsManager.AdLoadedListener() {
                @Override
                public void onAdsLoaded() {
                    refreshOnUiThread();
                }
            });
            adsManager.preloadAds();
        }
    }

    @Override
    public GlideThread getItem(int position) {
        return threads == null ? null : threads.get(position);
    }

    @Override
    public int getCount() {
        // Zero until the first swap, so the list shows nothing until refreshOnUiThread runs after
        // setThreads.
        return threads == null ? 0 : threads.size();
    }

    @Override
    public long getItemId(int position) {
        return threads.get(position).hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        final View view;
        final ThreadsViewHolder holder;
        // A new row inflates and looks up its child views once, keeping them in the holder under
        // its own tag key so that the thread tag at R.id.tag_thread does not replace it.
        if (rowView == null) {
            view = inflater.inflate(R.layout.row_layout_thread, parent, false);
            holder = new ThreadsViewHolder();
            holder.avatarView = (ImageView) view.findViewById(R.id.thread_avatar);
            holder.titleView = (TextView) view.findViewById(R.id.thread_title);
            holder.subtitleView = (TextView) view.findViewById(R.id.thread_subtitle);
            holder.unreadView = (TextView) view.findViewById(R.id.thread_unread_count);
            holder.adContainer = (ViewGroup) view.findViewById(R.id.thread_ad_container);
            view.setTag(R.id.tag_view_holder, holder);
        } else {
            view = rowView;
            holder = (ThreadsViewHolder) view.getTag(R.id.tag_view_holder);
        }

        final GlideThread thread = getItem(position);
        // Tagged again on every bind, because a recycled row changes thread.
        view.setTag(R.id.tag_thread, thread);
        holder.threadId = thread.getThreadId();
        holder.titleView.setText(thread.getDisplayTitle());
        // A fresh avatar drawable per bind, tied to this row's image view and thread, so a
        // recycled row does not keep the previous thread's picture.
        AvatarDrawableThread avatar = new AvatarDrawableThread(holder.avatarView, thread);
        // the members' pictures replace the default one as they load
        avatar.setDefaultAvatar(AvatarManager.getInstance().getDefaultAvatar());
        holder.avatarView.setImageDrawable(avatar);

        // ChatSubtitle paints the subtitle and the title's weight from presence or the last message
        new ChatSubtitle(holder, thread).refresh();

        // The badge shows only a positive count; otherwise it is set to GONE, which also clears a
        // badge left over from the row's previous thread.
        int unreadCount = GlideApplication.getUnreadCount(thread.getThreadId());
        if (unreadCount > 0) {
            holder.unreadView.setText(String.valueOf(unreadCount));
            holder.unreadView.setVisibility(View.VISIBLE);
        } else {
            holder.unreadView.setVisibility(View.GONE);
        }

        // A recycled row may carry a banner from its old position, so the container is emptied
        // before deciding.
        holder.adContainer.removeAllViews();
        NativeBannerAd ad = null;
        // Premium is checked again here, so a user who becomes premium after the adapter was built
        // stops seeing banners on the next redraw. For example, position 9 gives 9 % 5 == 4 and
        // asks the manager, while position 10 does not.
        if (adsManager != null && position % AD_INTERVAL == AD_INTERVAL - 1 && !PremiumManager.getInstance().isPremium()) {
            ad = adsManager.getAd(position);
        }
        // A banner that has not loaded yet leaves the container hidden; it appears once
        // onAdsLoaded redraws the list.
        if (ad != null && ad.isAdLoaded()) {
            holder.adContainer.addView(NativeBannerAdView.render(getContext(), ad, NativeBannerAdView.Type.HEIGHT_50));
            holder.adContainer.setVisibility(View.VISIBLE);
        } else {
            holder.adContainer.setVisibility(View.GONE);
        }
        return view;
    }

    // swaps in the pending list, if any, and notifies the observers
    private final Runnable notifyChangedRunnable = new Runnable() {
        @Override
        public void run() {
            // Failures while notifying are logged at warning level and swallowed, so a refresh
            // never throws to its caller.
            try {
                if (pendingThreads != null) {
                    // The swap and notifyDataSetChanged run back to back on the main thread, so
                    // the list view never sees a count different from the one it was told about.
                    threads = pendingThreads;
                    pendingThreads = null;
                }
                notifyDataSetChanged();
            } catch (Exception e) {
                StringHelper.appendExceptionAndLog(e, StringHelper.startBuilder("RunnableNotifyDatasetChanged()"), "ThreadListAdapter", Log.WARN);
            }
        }
    };

    /**
     * Runs now on the main thread, otherwise posts to the main handler.
     */
    public void refreshOnUiThread() {
        // On the main thread the refresh runs at once and the new list is visible on return; from
        // any other thread it runs later, once the post reaches the main handler.
        if (Utils.isOnMainThread()) {
            notifyChangedRunnable.run();
        } else {
            handler.post(notifyChangedRunnable);
        }
    }

    /**
     * Only staged here; the adapter keeps showing the old list until refreshOnUiThread runs.
     */
    public void setThreads(ArrayList<GlideThread> threads) {
        // A second call before the refresh replaces the staged list, and passing null leaves the
        // current list in place on the next refresh.
        this.pendingThreads = threads;
    }

    /**
     * Kept on each row so that binding skips the view lookups.
     */
    public static class ThreadsViewHolder {
        public ImageView avatarView;
        public TextView titleView;
        public TextView subtitleView;
        public TextView unreadView;
        /** The thread list banner below the conversation, if it has one. */
        public ViewGroup adContainer;
        /** The thread the row shows. */
        public String threadId;
    }
}
