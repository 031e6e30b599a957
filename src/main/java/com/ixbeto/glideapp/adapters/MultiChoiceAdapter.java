/*
 * Shows messages as a grid of square thumbnails, each with an unseen badge and a time, and lets
 * the user pick several of them in a selection mode. A long press enters the mode and selects the
 * item; later taps toggle items, and removing the last selection ends the mode. The selection is
 * one set of adapter positions that binding, toggling, removal and the getters all read, and each
 * toggle reports the mode, count and position to the listener. Outside the mode, taps are
 * debounced and sent to the listener as item clicks.
 */
package com.ixbeto.glideapp.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.GlideViewAnimator;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.helpers.GlideTimeFormatter;
import com.ixbeto.glideapp.managers.SoundManager;
import com.ixbeto.glideapp.model.GlideMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MultiChoiceAdapter extends RecyclerView.Adapter {

    /**
     * Computed once when the class loads: a third of the value at index 1 of
     * Utils.getScreenSize(), used as both the width and the height of every cell.
     */
    private static final int gridItemSize = Utils.getScreenSize()[1] / 3;

    private SelectionListener selectionListener;
    /**
     * These positions are not adjusted when setMessages replaces the list.
     */
    private final HashSet<Integer> selectedPositions = new HashSet<Integer>();
    private List<GlideMessage> messages;
    /**
     * While true, taps toggle selection instead of opening items. A long press or setSelectionMode
     * sets it, and it is cleared when the last selection is removed or clearSelection runs.
     */
    private boolean selectionMode;

    public MultiChoiceAdapter(List<GlideMessage> messages) {
        this.messages = messages;
    }

    /**
     * The thumbnail's scaleX records the drawn state: 1 means unselected and anything else means
     * selected, so a call that matches the current state does nothing. Selected means a scale of
     * 0.9 with an opaque overlay, and animate chooses a 200 ms animation over setting the values
     * at once.
     */
    private void animateSelection(final GalleryViewHolder holder, boolean select, boolean animate) {
        final ImageView thumbnail = holder.thumbnail;
        final View selectionOverlay = holder.selectionOverlay;
        if (select) {
            // set thumbnail scale to 0.9f
            if (thumbnail.getScaleX() == 1) {
                if (animate) {
                    thumbnail.animate().withLayer().scaleX(0.9f).scaleY(0.9f).setInterpolator(GlideViewAnimator.getInterpolator(1)).setDuration(200).start();
                    // set selection overlay alpha to 1
                    selectionOverlay.animate().alpha(1).setDuration(200).start();
                } else {
                    thumbnail.setScaleX(0.9f);
                    thumbnail.setScaleY(0.9f);
                    // set selection overlay alpha to 1
                    selectionOverlay.setAlpha(1);
                }
            }
        } else {
            // set thumbnail scale to 1f
            if (thumbnail.getScaleX() != 1) {
                if (animate) {
                    thumbnail.animate().withLayer().scaleX(1).scaleY(1).setInterpolator(GlideViewAnimator.getInterpolator(1)).setDuration(200).start();
                    // set selection overlay alpha to 0
                    selectionOverlay.animate().alpha(0).setDuration(200).start();
                } else {
                    thumbnail.setScaleX(1);
                    thumbnail.setScaleY(1);
                    // set selection overlay alpha to 0
                    selectionOverlay.setAlpha(0);
                }
            }
        }
    }

    public List<GlideMessage> popSelectedMessages() {
        // Reads the messages before clearing the positions; selectionMode and the overlays already
        // drawn stay as they are.
        List<GlideMessage> selectedMessages = getSelectedMessages();
        selectedPositions.clear();
        return selectedMessages;
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    public List<GlideMessage> getSelectedMessages() {
        List<GlideMessage> selectedMessages = new ArrayList<GlideMessage>();
        // This loop walks a HashSet, so the returned messages do not necessarily follow grid
        // order.
        for (int index : selectedPositions) {
            selectedMessages.add(messages.get(index));
        }
        return selectedMessages;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public GalleryViewHolder inflateGalleryHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_grid_item, parent, false);
        GalleryViewHolder viewHolder = new GalleryViewHolder(view);
        return viewHolder;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setMessages(List<GlideMessage> messages) {
        this.messages = messages;
        // Rebinds every cell, which redraws the overlays from the current selectedPositions.
        notifyDataSetChanged();
    }

    @UiThread
    public void updateMessage(GlideMessage message) {
        // A message belongs in the grid only when it has a media URL and is not deleted; indexOf
        // finds it through GlideMessage's equals.
        boolean update = !TextUtils.isEmpty(message.getMediaUrl()) && !message.isDeleted();
        int index = messages.indexOf(message);

        // There are four cases. A message that is present and still shown is rebound, and one that
        // is present but no longer shown is removed. A message that is absent but shown is
        // appended at the end, and one that is absent and not shown is ignored.
        if (index >= 0) {
            if (update) {
                notifyItemChanged(index);
            } else {
                messages.remove(index);
                // Positions after the removed index move down by one, and a selection on the
                // removed index is dropped: with {1, 3, 5} selected and index 3 removed, the set
                // becomes {1, 4}. Without this step the selection would point at the wrong
                // messages.
                HashSet<Integer> shifted = new HashSet<Integer>();
                for (int pos : selectedPositions) {
                    if (pos != index) {
                        shifted.add(pos > index ? pos - 1 : pos);
                    }
                }
                selectedPositions.clear();
                selectedPositions.addAll(shifted);
                notifyItemRemoved(index);
            }
        } else if (update) {
            messages.add(message);
            notifyItemInserted(messages.size() - 1);
        }
    }

    @Override
    public int getItemCount() {
        return messages != null ? messages.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final GalleryViewHolder viewHolder = (GalleryViewHolder) holder;

        final GlideMessage msg = messages.get(position);

        // Loads the thumbnail through Glide with the application context, shows the placeholder
        // drawable until the image arrives, and center-crops it to fill the square.
        DrawableRequestBuilder request = RequestManagerRetriever.get().get(GlideApplication.appContext).load(msg.getThumbnailUrl());
        request.placeholder(R.drawable.b_msg_grey_file);
        request.centerCrop();
        request.into(viewHolder.thumbnail);

        // show/hide badge
        viewHolder.badge.setVisibility(msg.isSeen() ? View.GONE : View.VISIBLE);

        // update the time display
        viewHolder.timeText.setText(GlideTimeFormatter.formatTime(msg.getTimestamp()));

        // show/hide selection overlay
        animateSelection(viewHolder, selectedPositions.contains(position), false);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateGalleryHolder(parent);
    }

    class GalleryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private final View itemView;
        private final ImageView thumbnail;
        private final View badge;
        private final TextView timeText;
        private final View selectionOverlay;

        /**
         * Time of the last accepted tap on this cell, used to ignore another tap within 500 ms.
         */
        private long lastClickTime = 0;

        public GalleryViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            this.itemView.setOnClickListener(this);
            this.itemView.setOnLongClickListener(this);

            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            badge = itemView.findViewById(R.id.badge);
            timeText = (TextView) itemView.findViewById(R.id.gallery_time_text);
            selectionOverlay = itemView.findViewById(R.id.selection_overlay);

            // Forces the cell into a gridItemSize square, overriding the sizes set in the inflated
            // layout.
            this.itemView.getLayoutParams().height = gridItemSize;
            this.itemView.getLayoutParams().width = gridItemSize;
        }

        @Override
        public void onClick(View v) {
            if (isSelectionMode()) {
                toggleSelection(MultiChoiceAdapter.this, this);
            } else {
                long currentTime = System.currentTimeMillis();
                // Only accepted taps update lastClickTime: with taps at 1000 and 1400 ms the
                // second is dropped, and a third at 1600 ms goes through because it comes 600 ms
                // after 1000.
                if (currentTime - lastClickTime <= 500) {
                    // disable Double tap
                    return;
                }
                lastClickTime = currentTime;

                int pos = getAdapterPosition();
                dispatchItemClick(MultiChoiceAdapter.this, messages.get(pos), pos);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // When offline, a long press only shows a snackbar and does not enter selection mode
            // or change the selection.
            if (Utils.isOffline()) {
                Utils.showSnackbar();
            }
            else {
                setSelectionMode(true);
                toggleSelection(MultiChoiceAdapter.this, this);
                SoundManager.getInstance().play(10);
            }
            // Returning true consumes the long press, so no click is delivered for it.
            return true;
        }
    }

    public interface SelectionListener {
        /**
         * The item arrives as Object; dispatchItemClick passes the GlideMessage at that position.
         */
        void onItemClicked(Object item, int pos);
        /**
         * Called after every toggle with the resulting mode, the number of selected items and the
         * position that was just toggled.
         */
        void onSelectionChanged(boolean selectionMode, int count, int pos);
    }

    static void dispatchItemClick(MultiChoiceAdapter adapter, GlideMessage message, int position) {
        SelectionListener listener = adapter.selectionListener;
        if (listener != null) {
            listener.onItemClicked(message, position);
        }
    }

    static void toggleSelection(MultiChoiceAdapter adapter, GalleryViewHolder viewHolder) {
        int position = viewHolder.getAdapterPosition();
        if (adapter.selectedPositions.contains(position)) {
            // Set.remove returns true for a position that is present, so remove is false and the
            // cell animates to unselected; on the other branch add is true and the cell animates
            // to selected.
            boolean remove = !adapter.selectedPositions.remove(position);
            adapter.animateSelection(viewHolder, remove, true);
            // Removing the last selected position also ends selection mode, and the listener sees
            // this in the same callback.
            if (adapter.selectedPositions.size() == 0) {
                adapter.selectionMode = false;
            }
        } else {
            boolean add = adapter.selectedPositions.add(position);
            adapter.animateSelection(viewHolder, add, true);
        }
        boolean selectionMode = adapter.selectionMode;
        int selectedCount = adapter.selectedPositions.size();

        SelectionListener listener = adapter.selectionListener;
        if (listener != null) {
            listener.onSelectionChanged(selectionMode, selectedCount, position);
        }
    }

    public void clearSelection() {
        selectionMode = false;
        selectedPositions.clear();
        // Rebinding every cell is what clears the overlays, because onBindViewHolder redraws them
        // from the now empty set.
        notifyDataSetChanged();
    }
}
