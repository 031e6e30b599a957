/*
 * Screen listing favorite messages loaded from Diablo1DatabaseHelper. launch passes an optional
 * message id as the "message_to_open" extra, and onCreate opens that message's thread in
 * BroadcastActivity on a fresh start only. The list is reloaded on every onResume: the query runs
 * on the shared background handler, and the adapter is refilled on the UI thread. onStart and
 * onStop report visibility to GlideApplication, so the app's foreground state counts this screen.
 */
package com.ixbeto.glideapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.chatHistory.HistoryUtils;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.GlideUser;

import java.util.List;

/**
 * The user's favorite messages (messages with a favorite id): a long tap shares or saves one; the
 * favorite that launch names opens in its chat.
 */
public class FavoritesActivity extends AppCompatActivity {

    /**
     * Created in onCreate before the ListView gets it; onResume later refills it with each new
     * query result.
     */
    private FavoritesAdapter adapter;

    /**
     * @param messageId a favorite to open in its chat right away, or null
     */
    public static void launch(LandingPageActivity activity, String messageId) {
        Intent intent = new Intent(activity, FavoritesActivity.class);
        // A null or empty id adds no extra, so onCreate reads null and opens nothing.
        if (!TextUtils.isEmpty(messageId)) {
            intent.putExtra("message_to_open", messageId);
        }
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.favorites_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ListView listView = (ListView) findViewById(R.id.favorites_list);
        listView.setEmptyView(findViewById(R.id.favorites_empty));
        adapter = new FavoritesAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long tap hands the row's message to HistoryUtils.shareMessage; returning true
                // consumes the long press.
                HistoryUtils.shareMessage(FavoritesActivity.this, adapter.getItem(position));
                return true;
            }
        });

        String messageId = getIntent().getStringExtra("message_to_open");
        // savedInstanceState is non-null after the screen is recreated, for example on rotation,
        // so the chat opens only on the first creation even though the extra stays in the intent.
        if (savedInstanceState == null && !TextUtils.isEmpty(messageId)) {
            // An id the database doesn't know yields null, and then nothing opens; the list still
            // shows.
            GlideMessage message = Diablo1DatabaseHelper.getInstance().getMessage(messageId);
            if (message != null) {
                openInChat(message);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        GlideApplication.setActivityVisible(this, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The query runs on GlideApplication's single background thread; only the adapter update
        // comes back to the UI thread, because ArrayAdapter changes notify the ListView.
        GlideApplication.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                final List<GlideMessage> favorites = Diablo1DatabaseHelper.getInstance().getFavoriteMessages();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // clear followed by addAll replaces the whole list, so a favorite removed
                        // elsewhere disappears on the next resume.
                        adapter.clear();
                        adapter.addAll(favorites);
                    }
                });
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        GlideApplication.setActivityVisible(this, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openInChat(GlideMessage message) {
        // Without a thread id there is no chat to open, so the call returns without starting
        // anything.
        if (message == null || TextUtils.isEmpty(message.getThreadId())) {
            return;
        }
        Intent intent = new Intent(this, BroadcastActivity.class);
        intent.putExtra("activity_mode", 71);
        intent.putExtra("selected_thread_id", message.getThreadId());
        // The message id is forwarded under the same "message_to_open" key that this screen itself
        // was launched with.
        intent.putExtra("message_to_open", message.getMessageId());
        startActivity(intent);
    }

    /**
     * One row per favorite: the sender and the date, then the text or the kind of media.
     */
    static class FavoritesAdapter extends ArrayAdapter<GlideMessage> {

        FavoritesAdapter(Context context) {
            super(context, R.layout.list_item_favorite);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when the ListView supplies one, so inflation happens only
            // for rows not yet created.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.list_item_favorite, parent, false);
            GlideMessage message = getItem(position);
            TextView title = (TextView) row.findViewById(R.id.favorite_title);
            TextView body = (TextView) row.findViewById(R.id.favorite_body);

            GlideUser sender = Diablo1DatabaseHelper.getInstance().getUser(message.getSenderId());
            // An unknown sender gives an empty name, and the title then shows the date alone;
            // otherwise the title is the name, a middle dot, and a relative span such as 3 hours
            // ago.
            String name = sender != null ? sender.getFullName(getContext()) : "";
            CharSequence date = DateUtils.getRelativeTimeSpanString(message.getTimestamp());
            title.setText(TextUtils.isEmpty(name) ? date : name + " \u00b7 " + date);

            // Kinds are checked in the order video, voice, photo, so a message matching several
            // gets the first label; only messages matching none show their text content.
            if (message.isVideo()) {
                body.setText(R.string.favorite_video);
            } else if (message.isVoiceMessage()) {
                body.setText(R.string.favorite_audio);
            } else if (message.isPhoto()) {
                body.setText(R.string.favorite_picture);
            } else {
                body.setText(message.getContent());
            }
            return row;
        }
    }
}
