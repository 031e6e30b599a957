/*
 * Feeds a RecyclerView with emoji strings, one square TextView built in code per emoji, and passes
 * item clicks to the listener given at construction. The list puts the recently sent emojis first,
 * then the default set, then the extra set, and keeps each emoji once at its first position.
 * reload rebuilds the list and rebinds every item.
 */
package com.ixbeto.glideapp.adapters;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Constants;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.SharedPrefsManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class EmojiAdapter extends RecyclerView.Adapter {

    private View.OnClickListener clickListener;
    private List<String> emojis;

    public EmojiAdapter(View.OnClickListener clickListener) {
        loadEmojis();
        this.clickListener = clickListener;
    }

    private void loadEmojis() {
        // The insertion-ordered set keeps recently sent emojis first and drops later duplicates:
        // with recent [A, B], defaults [B, C] and extras [C, D], the list becomes [A, B, C, D].
        LinkedHashSet<String> uniqueEmojis = new LinkedHashSet<>(SharedPrefsManager.getInstance().getLastSentEmojiList());

        for (String emoji : Constants.DEFAULT_EMOJIS) {
            if (!uniqueEmojis.contains(emoji)) {
                uniqueEmojis.add(emoji);
            }
        }

        for (String emoji : Constants.EXTRA_EMOJIS) {
            if (!uniqueEmojis.contains(emoji)) {
                uniqueEmojis.add(emoji);
            }
        }

        // convert unique emojis to a simple ArrayList
        emojis = new ArrayList<>(uniqueEmojis);
    }

    @Override
    public int getItemCount() {
        return emojis.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        RecyclerViewHolders viewHolder = (RecyclerViewHolders) holder;
        final String emoji = emojis.get(position);
        viewHolder.emojiText.setText(emoji);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent);
    }

    public RecyclerViewHolders createHolder(ViewGroup parent) {
        TextView emojiTextView = new TextView(parent.getContext());
        RecyclerViewHolders viewHolder = new RecyclerViewHolders(emojiTextView);
        return viewHolder;
    }

    public void reload() {
        // loadEmojis assigns a fresh list, and notifyDataSetChanged makes rows that are already
        // bound show the new order.
        emojis.clear();
        loadEmojis();
        notifyDataSetChanged();
    }

    public class RecyclerViewHolders extends RecyclerView.ViewHolder
                                     implements View.OnClickListener {
        public TextView emojiText;

        public RecyclerViewHolders(View itemView) {
            super(itemView);
            // The item view is the TextView itself, so the listener receives the view whose text
            // is the clicked emoji.
            itemView.setOnClickListener(this);

            emojiText = (TextView) itemView;

            // Every cell is a 65dp square with centred 35dp text, so all cells have the same size.
            int elementWidth = Utils.dpToPxInt(65);
            emojiText.setTextColor(Color.BLACK);
            emojiText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 35);
            emojiText.setGravity(Gravity.CENTER);
            emojiText.setWidth(elementWidth);
            emojiText.setHeight(elementWidth);
            emojiText.setBackgroundResource(R.drawable.emoji_click_selector);
        }

        @Override
        public void onClick(View view) {
            // With a null listener, clicks are ignored.
            if (clickListener != null) {
                clickListener.onClick(view);
            }
        }
    }

}
