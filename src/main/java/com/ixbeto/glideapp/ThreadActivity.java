/*
 * Shows the messages of one thread, named by the "THREAD_ID" extra, as a list and opens pictures
 * or videos when they are tapped. It copies the thread's messages from the shared AppSettings
 * model. It asks SendGlideMsgIntentService to fetch the thread when that copy is empty or the
 * screen was opened from a notification. It rebuilds the adapter whenever the model reports a
 * thread-list change. It listens for those reports between onStart and onStop, and it tracks
 * onResume/onPause in isVisible so that videos start only while the screen is in the foreground.
 */
package com.ixbeto.glideapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbeto.glideapp.model.AppSettings;
import com.ixbeto.glideapp.model.SendGlideMsgIntentService;
import com.ixbeto.glideapp.model.ThumbnailListener;

import java.util.ArrayList;
import java.util.List;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.ixbeto.common.GlideMessage;
import com.ixbeto.common.GlideThread;

public class ThreadActivity extends WearableActivity implements ThumbnailListener {

    public static final String TAG = ThreadActivity.class.getSimpleName();
    private Context appContext;
    List<GlideMessage> messages;
    EmptyRecyclerView recyclerView;
    MessageListAdapter adapter;
    TextView emptyView;
    String threadId;
    /**
     * True only between onResume and onPause. While it is false, playVideo refuses to start.
     */
    private boolean isVisible = false;

    private void openPicture(GlideMessage msgitem) {
        // type is not null-checked here, but the click handler calls this only after checking that
        // type is non-empty.
        if (msgitem.type.equals("picture")) {
            Intent intent = new Intent(appContext, IncomingPictureScreen.class);
            intent.putExtra("thumbnailUrl", msgitem.getImageUrl());
            startActivity(intent);
        } else {
            Log.d(TAG, "message isn't picture?! ");
        }
    }

    /**
     * isAutoPlay decides how a missing network is reported: a log line only when true, a toast
     * when false. The message's thread, id, URLs, recording time, ownership and duration are
     * passed to IncomingVideoScreen as extras.
     */
    final void playVideo(GlideMessage msgitem, boolean isAutoPlay) {
        if (!msgitem.type.equals("video") || !isVisible) {
            Log.d(TAG, "message isn't video or ThreadActivity invisible?! " + isVisible);
            return;
        }
        // A network type of 0 is treated as having no connection.
        if (CommTypeResolver.getNetworkType() == 0) {
        	if (isAutoPlay) {
        		Log.w(TAG, "No network when trying to autoplay, ignore silently");
        	} else {
	            Log.d(TAG, "No network when user tried to play video, notify user");
	            Toast.makeText(getApplicationContext(), R.string.application_error_network_not_available, Toast.LENGTH_SHORT).show();
        	}
            return;
        }
        Intent intent = new Intent(appContext, IncomingVideoScreen.class);
        // The message's "to" field is passed as the thread id.
        intent.putExtra("threadId", msgitem.to);
        intent.putExtra("messageId", msgitem.messageId);
        intent.putExtra("videoUrl", msgitem.videoUrl);
        intent.putExtra("thumbnailUrl", msgitem.thumbnailUrl);
        intent.putExtra("recordedAt", msgitem.recordedAt);
        intent.putExtra("isMyMessage", msgitem.isMine);
        intent.putExtra("duration", msgitem.duration);

        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thread);
        appContext = getApplicationContext();

        recyclerView = (EmptyRecyclerView) findViewById(R.id.wearable_list);
        LinearLayoutManager layoutManager =
                new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        emptyView = (TextView) findViewById(R.id.empty_list_view);

        threadId = getIntent().getStringExtra("THREAD_ID");
        // A missing thread gives an empty list instead of a crash, and the empty-list branch below
        // then requests a fetch.
        GlideThread thread = AppSettings.getInstance().getThread(threadId);
        if (thread == null) {
            Log.w(TAG, "onCreate got thread " + threadId + " but can't find it in Model! " +
                    "we won't crash, but can't display much now...");
            messages = new ArrayList<>();
        } else {
            // Working on a copy keeps the click handler's positions tied to this snapshot instead
            // of to later changes in the model.
            messages = new ArrayList<>(thread.messages);
        }

        // An empty list triggers a fetch and shows the empty view. A launch from a notification
        // refetches even when messages are already cached. The fetched data comes back through
        // onThreadListUpdated.
        if(messages.isEmpty()) {
            SendGlideMsgIntentService.fetchThread(threadId);
            emptyView.setVisibility(View.VISIBLE);
        } else if(getIntent().getBooleanExtra("IS_FROM_NOTIFICATION", false)) {
            SendGlideMsgIntentService.fetchThread(threadId);
        }
        adapter = new MessageListAdapter(getApplicationContext(), messages);
        recyclerView.setAdapter(adapter);

        recyclerView.setEmptyView(emptyView);
        // The bottom padding is the inset that ThreadListActivity stores in AppSettings, so the
        // last item can scroll clear of the bottom of the screen.
        recyclerView.setPadding(recyclerView.getPaddingLeft(),
                recyclerView.getPaddingTop(),
                recyclerView.getPaddingRight(),
                AppSettings.getInstance().getBottomInset());

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getApplicationContext(),
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        // position indexes messages, so this list must hold the same items in the
                        // same order as the adapter's list.
                        GlideMessage msgitem = messages.get(position);

                        if (!TextUtils.isEmpty(msgitem.type)) {
                            switch (msgitem.type) {
                                case "picture":
                                    openPicture(msgitem);
                                    break;
                                case "video":
                                    playVideo(msgitem, false);
                                    break;
                            }
                        }
                    }
                }));

        // Scrolls to the last item. An empty list is skipped because position -1 is not valid.
        if (adapter.getItemCount() > 0) {
            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The listener is removed in onStop, so updates reported while the screen was stopped are
        // missed. Reloading here catches up on them.
        onThreadListUpdated();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppSettings.getInstance().addListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppSettings.getInstance().removeListener(this);
    }

    @Override
    public void onUserSignedIn() {
    }

    @Override
    public void onThreadListUpdated() {
        // The rebuild is posted to the UI thread because it replaces the RecyclerView's adapter.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GlideThread thread = AppSettings.getInstance().getThread(threadId);
                if (thread != null) {
                    // As in onCreate, this holds a copy of the model's list, and the adapter gets
                    // a copy with the same items in the same order.
                    messages = new ArrayList<>(thread.messages);
                } else {
                    messages = new ArrayList<>();
                }
                adapter = new MessageListAdapter(getApplicationContext(),
                        new ArrayList<>(messages));
                recyclerView.setAdapter(adapter);
            }
        });
    }
}
