/*
 * Loads one stored message by the id in the intent and finishes at once if it is missing or not a
 * video. Otherwise it fills the title from the sender, the relative time, and a thumbnail fetched
 * through Volley's ImageLoader. Between onStart and onStop the message's video id sits in a static
 * set that every instance shares, and isVideoServed reads that set from elsewhere. Share goes
 * through HistoryUtils; open-in-chat starts BroadcastActivity and closes this screen.
 * getResponseName turns SDK codes into names for logging.
 */
package com.ixbeto.glideapp;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.chatHistory.HistoryUtils;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.GlideUser;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Serves one video message on its own screen (extra message_id): its thumbnail, sender and time,
 * with share and open-in-chat. While the screen shows a video, the chat list keeps that video's
 * item hidden (isVideoServed). Also names the video SDK's response codes for the logs.
 */
public class VideoServerActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "VideoServerActivity";

    /**
     * Video ids of the screens that are currently between onStart and onStop; synchronized so that
     * isVideoServed can be called from any thread.
     */
    private static final Set<String> servedVideoIds = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Filled once in the static block, keyed by response code and read only by getResponseName.
     */
    private static final SparseArray<String> responseNames = new SparseArray<>();

    static {
        responseNames.put(0, "RESPONSE_OK");
        responseNames.put(107, "CLIP_DETAILS_UPLOAD_FAILED");
        responseNames.put(108, "CLIP_DETAILS_CONNECTED");
        responseNames.put(109, "CLIP_DETAILS_DISCONNECTED");
        responseNames.put(112, "CLIP_INFO_UPLOAD_STATUS");
        responseNames.put(114, "CLIP_DETAILS_SESSION_DETAILS");
        responseNames.put(118, "CLIP_DETAILS_EMPTY_CLIP");
        responseNames.put(127, "CLIP_INFO_DELETE_CLIP_FAILED");
    }

    private GlideMessage message = null;
    private String servedVideoId = null;

    /**
     * The name of a video SDK response code, or RESPONSE_&lt;code&gt; for codes without one.
     */
    public static String getResponseName(int responseCode) {
        // For example, 108 gives "CLIP_DETAILS_CONNECTED", while 200, which has no entry, gives
        // "RESPONSE_200".
        String name = responseNames.get(responseCode);
        return name != null ? name : "RESPONSE_" + responseCode;
    }

    public static boolean isVideoServed(String videoId) {
        // A null or empty id always answers false.
        return !TextUtils.isEmpty(videoId) && servedVideoIds.contains(videoId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_server);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        String messageId = getIntent().getStringExtra("message_id");
        // With no id, no stored message or a message that is not a video, the screen closes before
        // any view is filled; in the first two cases message stays null, which onStart checks.
        message = TextUtils.isEmpty(messageId) ? null : Diablo1DatabaseHelper.getInstance().getMessage(messageId);
        if (message == null || !message.isVideo()) {
            Utils.log(TAG, "no video message " + messageId, 3);
            finish();
            return;
        }

        GlideUser sender = Diablo1DatabaseHelper.getInstance().getUser(message.getSenderId());
        // An unknown sender falls back to the generic title string.
        setTitle(sender != null ? sender.getFullName(this) : getString(R.string.video_server_title));
        ((TextView) findViewById(R.id.video_server_time)).setText(
                DateUtils.getRelativeTimeSpanString(message.getTimestamp()));
        findViewById(R.id.video_server_share).setOnClickListener(this);
        findViewById(R.id.video_server_open_chat).setOnClickListener(this);

        final ImageView thumbnail = (ImageView) findViewById(R.id.video_server_thumbnail);
        String thumbnailUrl = message.getThumbnailUrl();
        if (!TextUtils.isEmpty(thumbnailUrl)) {
            // Loaded only when the message has a thumbnail url; otherwise the image view keeps
            // whatever the layout gives it.
            GlideVolleyServer.getInstance().getImageLoader().get(thumbnailUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Volley's ImageLoader may answer once right away with a null bitmap when
                    // nothing is cached, and again with the image later. The null check skips the
                    // first answer, and isFinishing skips a screen that is already closing.
                    if (response.getBitmap() != null && !isFinishing()) {
                        thumbnail.setImageBitmap(response.getBitmap());
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    Utils.log(TAG, "thumbnail failed: " + error, 3);
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports visibility to GlideApplication, paired with the same call in onStop.
        GlideApplication.setActivityVisible(this, true);
        if (message != null && !TextUtils.isEmpty(message.getVideoId())) {
            // Remembered so that onStop removes the same id; a message without a video id adds
            // nothing.
            servedVideoId = message.getVideoId();
            servedVideoIds.add(servedVideoId);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        GlideApplication.setActivityVisible(this, false);
        if (servedVideoId != null) {
            // Removed on every stop and added back on the next start, so the chat list hides the
            // item only while this screen is visible.
            servedVideoIds.remove(servedVideoId);
            servedVideoId = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up in the toolbar closes the screen instead of going to a parent activity.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.video_server_share) {
            HistoryUtils.shareMessage(this, message);
        } else if (v.getId() == R.id.video_server_open_chat) {
            // Opens the chat at this message; finishing here means that going back from the chat
            // does not return to this screen.
            Intent intent = new Intent(this, BroadcastActivity.class);
            intent.putExtra("activity_mode", 71);
            intent.putExtra("selected_thread_id", message.getThreadId());
            intent.putExtra("message_to_open", message.getMessageId());
            startActivity(intent);
            finish();
        }
    }
}
