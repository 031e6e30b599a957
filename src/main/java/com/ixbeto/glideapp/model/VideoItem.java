/*
 * Ties one chat message's video to a shared player view and moves that view between an inline
 * list-row container, taken from a PlayableViewHolder, and a full-screen container. An integer
 * currentState code decides which overlay is shown: -1 means none, and any other value is one of
 * the ERROR/INFO constants. attachOverlayViews builds the overlay lazily, onPlaybackError fills it
 * in and onRelease clears it. The holder and the full-screen container are held weakly, so each
 * use checks them for null again. stop takes down the views and ends in stopPlayback, which tells
 * stop listeners and the player manager; setPlaying also starts or ends a Firebase user action.
 */
package com.ixbeto.glideapp.model;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import com.android.volley.VolleyError;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideErrorListener;
import com.ixbeto.glideapp.Utils.GlideListener;
import com.ixbeto.glideapp.Utils.GlideViewAnimator;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.VideoServerActivity;
import com.ixbeto.glideapp.chatHistory.HistoryUtils;
import com.ixbeto.glideapp.chatHistory.PlayableViewHolder;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;
import com.ixbeto.glideapp.managers.AppIndexService;
import com.ixbeto.glideapp.managers.RenlarioSDKManager;
import com.ixbeto.glideapp.managers.GlidePlayerManager;
import com.ixbeto.glideapp.managers.VideoManager;
import com.ixbeto.glideapp.ui.PlayPauseButton;
import com.ixbeto.glideapp.ui.Snackbar;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public class VideoItem extends BasicVideoItem {

    public static final String TAG = "VideoItem";
    /**
     * Status codes passed to onPlaybackError and kept in currentState. Each one picks the overlay
     * texts, whether a retry button appears, and whether the overlay dismisses itself after a
     * delay.
     */
    public static final int ERROR_MSG_SENDER_POOR_NETWORK = 1;
    public static final int ERROR_MSG_RECIPIENT_POOR_NETWORK = 2;
    public static final int ERROR_MSG_NETWORK_ERROR = 3;
    public static final int ERROR_MSG_NO_VIDEO_FOUND = 4;
    public static final int ERROR_MSG_NO_MORE_DATA = 5;
    public static final int ERROR_MSG_NO_NETWORK = 6;
    public static final int ERROR_MSG_VIDEO_SUSPENDED = 7;
    public static final int INFO_MSG_VIDEO_EOS_C_INCOMING_CALL = 8;
    public static final int INFO_MSG_VIDEO_EOS_C_APP_BG = 9;
    public static final int ERROR_MSG_SENDER_LOST_NETWORK = 10;
    /**
     * Delay in milliseconds used for the automatic dismissal of terminal messages and for the
     * sender poor-network check that may escalate to the lost-network message.
     */
    public static final long ERROR_MESSAGE_DURATION = 3 * 1000; // 3 seconds
    public GlideMessage message = null;
    protected LinearLayout overlayLayout;
    /**
     * -1 means no status overlay is shown. Any other value is the code last shown by
     * onPlaybackError. It is set only at the end of that method, so code run inside it still sees
     * the previous value.
     */
    protected int currentState = -1;
    protected TextView statusText;
    protected TextView statusTitle;
    protected TextView retryButton;
    protected RelativeLayout playerContainer;
    protected View placeholderView;
    protected View overlayBackground;
    /**
     * Full-screen container read through getContainer. When the reference has been cleared,
     * getContainer fetches it again from the walkie-talkie fragment.
     */
    protected WeakReference<RelativeLayout> containerRef;
    /**
     * Chooses between the full-screen and inline paths in getPlayerContainer, getSeekBar,
     * showControls, attachView and isVideo. It changes only through applyFullScreen.
     */
    protected boolean fullScreen;
    protected WeakReference<PlayableViewHolder> holderRef = null;
    /**
     * Inline seek bar made by getSeekBar inside the current playerContainer. stop removes it and
     * sets it to null, so the next call builds a fresh one.
     */
    protected ProgressBar progressBar2 = null;
    /**
     * Records whether the loader should be visible, even before any spinner view exists, so
     * refreshPlayback can show it again after the player view has changed containers.
     */
    protected boolean progressShowing = false;
    protected ImageView statusIcon;
    /**
     * Created on the first addStopListener call. It holds no duplicates, and stopPlayback notifies
     * its entries in the order they were added.
     */
    protected ArrayList<onVideoStopedListener> stopListeners2 = null;

    public VideoItem(GlideMessage message, PlayableViewHolder holder, RelativeLayout container) {
        super(message.getMessageId(), container);
        this.message = message;
        containerRef = new WeakReference<>(container);
        // Marks the item hidden when the message is an outgoing one still in LOCAL status, or when
        // VideoServerActivity reports its video as already served.
        if ((this.message.getStatus() == Diablo1DatabaseHelper.Status.LOCAL.getValue() && this.message.isOutgoing())
                || VideoServerActivity.isVideoServed(this.message.getVideoId())) {
            hidden = true;
        }
        // Binding comes last so the holder's views receive the current overlay state and playable
        // flag.
        bindHolder(holder);
    }

    /**
     * Run after the player view moves between containers. It restores the loader from
     * progressShowing, then either clears the overlay or rebuilds it for currentState in the
     * container that is now active, and finally re-applies the controls.
     */
    private void refreshPlayback(){
        if(progressShowing){
            startProgressBar();
        }else{
            hideProgressBar();
        }
        if (currentState < 0) {
            onRelease();
        } else {
            onPlaybackError(currentState);
        }
        showControls();
    }

    /**
     * This is the only place that assigns fullScreen, so the player manager's mode always matches
     * the flag. Full screen passes 1; inline passes 3.
     */
    private void applyFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        VideoManager.getInstance().getPlayerManager().setPlayerMode(this.fullScreen ? 1 : 3);
    }

    /**
     * The full-screen colour is used only while fullScreen is set and a player view is attached;
     * every other case gets the second colour.
     */
    private void updateStatusBarColor() {
        Window window = VideoManager.getInstance().getBroadcastActivity().getWindow();
        if (fullScreen && view != null) {
            Utils.setStatusBarColor(window, window.getContext().getResources().getColor(2131099686));
        } else {
            Utils.setStatusBarColor(window, window.getContext().getResources().getColor(2131100327));
        }
    }

    /**
     * Makes sure the status overlay and its dimming background are children of the current player
     * container. If they already are, they are only brought to the front. If they sit under
     * another parent, they are detached and the overlay is rebuilt with the new container's
     * context, because its padding depends on the message direction. A missing container leaves
     * everything unchanged.
     */
    private void attachOverlayViews(){
        ViewGroup container = getPlayerContainer();
        if (container == null) {
            return;
        }
        if(overlayLayout != null && overlayLayout.getParent() != null) {
            if (overlayLayout.getParent() == container) {
                // already added
                overlayBackground.bringToFront();
                overlayLayout.bringToFront();
                return;
            } else {
                // The overlay and background were added as a pair, so both are removed from the
                // old parent. Setting overlayLayout to null forces a full rebuild below.
                ViewGroup parent = (ViewGroup) overlayLayout.getParent();
                parent.removeView(overlayLayout);
                parent.removeView(overlayBackground);
                overlayLayout = null;
            }
        }

        if(overlayLayout == null) {
            Context context = container.getContext();
            overlayBackground = new View(context);
            overlayBackground.setBackgroundResource(2131099691);

            overlayLayout = new LinearLayout(GlideApplication.appContext);
            overlayLayout.setGravity(Gravity.CENTER | Gravity.TOP);
            overlayLayout.setOrientation(LinearLayout.VERTICAL);
            // Outgoing messages get 10dp of padding on the right and incoming ones get it on the
            // left. With no message, both sides stay 0.
            int rightPad = 0;
            int leftPad = 0;

            if(message != null){
                if(message.isOutgoing()) {
                    rightPad += Utils.dpToPxInt(10);
                } else{
                    leftPad += Utils.dpToPxInt(10);
                }
            }
            overlayLayout.setPadding(leftPad,0,rightPad,0);
            // The spinner is inert: it is disabled, not clickable and has no touch listener, so
            // touches fall through to the views beneath it.
            progressBar = new ProgressBar(context);
            progressBar.setEnabled(false);
            progressBar.setClickable(false);
            progressBar.setOnTouchListener(null);
            int pgSize = Utils.dpToPxInt(30);
            overlayLayout.addView(progressBar, pgSize, pgSize);

            statusIcon = new ImageView(context);
            statusIcon.setImageResource(2131231490);
            statusIcon.setVisibility(View.GONE);
            // Inserted at index 1, directly below the spinner. It stays hidden until
            // onPlaybackError shows it for ERROR_MSG_NO_VIDEO_FOUND or ERROR_MSG_NO_MORE_DATA.
            overlayLayout.addView(statusIcon,1);

            // we use the same LayoutParams for all the text views since they have the same properties
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            int marginPx = Utils.dpToPxInt(5);

            statusTitle = new TextView(context);
            statusTitle.setTextColor(context.getResources().getColor(2131100371));
            statusTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            statusTitle.setPadding(0, marginPx, 0, 0);
            statusTitle.setVisibility(View.GONE);
            overlayLayout.addView(statusTitle, params);

            statusText = new TextView(context);
            statusText.setTextColor(context.getResources().getColor(2131100371));
            statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP,11);
            statusText.setPadding(0, 0, marginPx, marginPx);
            statusText.setVisibility(View.GONE);
            statusText.setGravity(Gravity.CENTER_HORIZONTAL);
            overlayLayout.addView(statusText,params);

            retryButton = new TextView(context);
            retryButton.setBackgroundResource(2131099842);
            retryButton.setTextColor(context.getResources().getColor(2131100371));
            retryButton.setText(2131821470);
            retryButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            int hPadding = Utils.dpToPxInt(20);
            retryButton.setPadding(hPadding,marginPx, hPadding,marginPx);
            retryButton.setVisibility(View.GONE);
            // Copies the wrap_content sizes and adds a top margin equal to the 20dp horizontal
            // padding, which sets the button apart from the texts.
            LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(params.width, params.height);
            retryParams.topMargin = hPadding;
            overlayLayout.addView(retryButton, retryParams);
        }

        RelativeLayout.LayoutParams backgroundOverlayParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        );
        // The background starts hidden; onPlaybackError shows it and onRelease hides it again.
        overlayBackground.setVisibility(View.GONE);
        container.addView(overlayBackground, backgroundOverlayParams);

        RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        overlayParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Centred in the container and raised to the front so it draws above the player view and
        // thumbnail already placed there.
        container.addView(overlayLayout, overlayParams);
        overlayLayout.bringToFront();
        overlayLayout.invalidate();
    }

    @Override
    public void hideProgressBar() {
        // The flag is cleared before the null check, so a later refreshPlayback will not bring
        // back a loader that was never created.
        progressShowing = false;
        if (progressBar == null) {
            return;
        }
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void showControls() {
        // In full screen the superclass handles the controls. Inline, the thumbnail is moved into
        // playerContainer, made to fill it, and raised, and then the holder's end overlay and
        // state are refreshed.
        if(fullScreen){
            super.showControls();
        } else {
            if(view != null){
                view.setAlpha(1f);
            }
            if (thumbnail != null) {
                ViewGroup parent = (ViewGroup) thumbnail.getParent();
                if (parent != null){
                    parent.removeView(thumbnail);
                }
                thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                thumbnail.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                thumbnail.setVisibility(View.VISIBLE);
                playerContainer.addView(thumbnail);
                playerContainer.bringChildToFront(thumbnail);
                updateHolderOverlay();
            }
            if (getHolder() != null) {
                getHolder().refreshState();
            }
        }
    }
    /**
     * Shows the holder's end overlay, on top, while isNearEnd holds and hides it otherwise.
     * Nothing happens when there is no holder or no end overlay.
     */
    public void updateHolderOverlay(){
        if (holderRef != null && holderRef.get() != null && holderRef.get().endOverlay != null) {
            if (isNearEnd()) {
                holderRef.get().endOverlay.setVisibility(View.VISIBLE);
                holderRef.get().endOverlay.bringToFront();
            } else {
                holderRef.get().endOverlay.setVisibility(View.GONE);
            }
        }
    }
    @NonNull
    public Action buildWatchAction(){
        Action.Builder builder =
                new Action.Builder("WatchAction");
        String url = AppIndexService.buildIndexUrl("message", getVideoKey());
        builder.setObject("video message", url);
        Action.Metadata.Builder metadataBuilder = new Action.Metadata.Builder();
        metadataBuilder.setUpload(false);
        builder.setMetadata(metadataBuilder);
        return builder.build();
    }

    /**
     * Returns width divided by height from the message's video size, or 0.75 when there is no
     * message or either dimension is 0. For example, 720x1280 gives 0.5625. The collapse/expand
     * animations and the full-screen height use this value.
     */
    public float getAspectRatio(){
        float aspect = 0.75f;
        if(message != null){
            Point size = message.getVideoSize();
            if(size.x != 0 && size.y != 0){
                aspect = (float) size.x / (float) size.y;
            }
        }
        return aspect;
    }

    public PlayableViewHolder getHolder() {
        return holderRef == null ? null : holderRef.get();
    }

    public void restoreMessage() {
        // A message that is already available only needs a local refresh; a server restore is
        // requested only otherwise.
        if(message != null && message.isAvailable()){
            message.refresh();
            return;
        }
        final GlideMessage gMessage = message;
        HistoryUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Restore state is set to 2 and saved before the request goes out, and set back to
                // 1 and saved again if the request fails.
                gMessage.setRestoreState(2);
                Diablo1DatabaseHelper.getInstance().updateMessage(gMessage);
                GlideVolleyServer.getInstance().restoreMessage(gMessage.getMessageId(), new GlideListener() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Utils.log(TAG, "message restore started for " + gMessage.getMessageId(), 2);
                        // The event value is 1 for a first restore attempt and 2 for a retry.
                        GlideLogger.getInstance().logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_153000_RESTORE_MESSAGE_REQUEST,
                                !gMessage.isRestoreRetry() ? 1 : 2,
                                new ArrayMap<String, Object>(2) {{
                                    put("threadList", gMessage.getThreadId());
                                    put("messageId", gMessage.getMessageId());
                                }});
                    }
                }, new GlideErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        final Activity activity = VideoManager.getInstance().getBroadcastActivity();
                        if(activity != null){
                            // The snackbar is posted to the main handler so it is shown on the UI
                            // thread, whichever thread delivers the error.
                            GlideApplication.getMainHandler().post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            Snackbar.make(activity, 2131821016, 2000).show();
                                        }
                                    }
                            );
                        }
                        Utils.log(TAG, "failed to restore message " + gMessage.getMessageId(), 4);
                        gMessage.setRestoreState(1);
                        Diablo1DatabaseHelper.getInstance().updateMessage(gMessage);
                    }
                });
            }
        });
    }

    public void stopPlayback() {
        // Resets the seek bar to 0 and hides the loader, then notifies stop listeners and resets
        // the holder's buttons. Player activity is then handed to the walkie-talkie fragment, or,
        // when there is none, the player manager is deactivated for this message's key.
        ProgressBar playerSeekBar = getSeekBar();
        if (playerSeekBar != null) {
            playerSeekBar.setProgress(0);
        }
        hideProgressBar();
        // notify listeners
        if (stopListeners2 != null) {
            for (VideoItem.onVideoStopedListener listener : stopListeners2) {
                listener.onStopped(this);
            }
        }
        //update play button
        if (holderRef != null && holderRef.get() != null) {
            // Text messages hide the play button and play overlay but show the play/pause button;
            // video messages get the reverse.
            holderRef.get().playButton.setVisibility(message.isTextMessage() ? View.GONE : View.VISIBLE);
            holderRef.get().playOverlay.setVisibility(message.isTextMessage() ? View.GONE : View.VISIBLE);
            holderRef.get().playPauseButton.setIsPlaying(false);
            holderRef.get().playPauseButton.setVisibility(message.isTextMessage() ? View.VISIBLE : View.GONE);
            if (holderRef.get().endOverlay != null) {
                holderRef.get().endOverlay.setVisibility(View.GONE);
            }
            // Collapses back inline if playback stops while in full screen. stop clears fullScreen
            // before calling here, so that path never collapses.
            if (fullScreen) {
                onVisibilityChanged(false);
            }
        }
        if (VideoManager.getInstance().getWalkieTalkieFragment() != null) {
            VideoManager.getInstance().getWalkieTalkieFragment().onVideoStopped(this);
        } else{
            VideoManager.getInstance().getPlayerManager().setActive(false, getVideoKey());
        }
        if (getHolder() != null) {
            getHolder().refreshState();
        }
    }

    /**
     * Despite its name, this replaces the full-screen container reference read by getContainer.
     * The inline playerContainer is set only through bindHolder.
     */
    public void setPlayerContainer(RelativeLayout playerContainer) {
        containerRef = new WeakReference<>(playerContainer);
    }

    /**
     * Only sets the flag, the player mode and the container; no views are moved here.
     */
    public void enterFullScreen(RelativeLayout container) {
        applyFullScreen(true);
        containerRef = new WeakReference<>(container);
    }

    public void bindHolder(PlayableViewHolder holder) {
        // A null holder clears every holder-derived view reference. A new holder (for example, a
        // recycled list row) gets the current overlay state replayed into its container and the
        // playable flag copied to its play/pause button.
        if (holder == null) {
            holderRef = null;
            playerContainer = null;
            placeholderView = null;
        } else {
            holderRef = new WeakReference<>(holder);
            playerContainer = holder.playerContainer;
            placeholderView = holder.placeholderView;
            if (currentState < 0) {
                onRelease();
            } else {
                onPlaybackError(currentState);
            }
            PlayPauseButton playPauseButton = holder.playPauseButton;
            if (playPauseButton != null) {
                playPauseButton.setIsPlayable(playable);
            }
        }
    }

    public void resetViews() {
        // isVideo is true only in full screen, so this reset affects inline rows only. It shows
        // the player container over the placeholder, hides the play button and overlay, and shows
        // the end overlay near the end without ever hiding it.
        if(isVideo()){
            return;
        }
        if (placeholderView != null) {
            placeholderView.setVisibility(View.INVISIBLE);
        }
        if (playerContainer != null) {
            playerContainer.setVisibility(View.VISIBLE);
        }
        if(view != null){
            view.setAlpha(1f);
        }
        if (getHolder() != null) {
            if(getHolder().playButton != null) {
                getHolder().playButton.setVisibility(View.GONE);
            }
            if (getHolder().playOverlay != null){
                getHolder().playOverlay.setVisibility(View.GONE);
            }
            if(getHolder().endOverlay != null){
                if(isNearEnd()){
                    getHolder().endOverlay.setVisibility(View.VISIBLE);
                }
            }
        }
        if (getHolder() != null) {
            getHolder().refreshState();
        }
    }

    @Override
    protected RelativeLayout getContainer() {
        // When the weak reference has been cleared, the fragment's full-screen container is
        // fetched and cached again. The result can still be null when there is no fragment.
        if(containerRef.get() == null && VideoManager.getInstance().getWalkieTalkieFragment() != null){
            RelativeLayout container = VideoManager.getInstance().getWalkieTalkieFragment().getFullScreenContainer();
            containerRef = new WeakReference<>(container);
        }
        return containerRef.get();
    }

    @Override
    public GlideMessage getMessage() {
        return message;
    }

    @Override
    public String getVideoKey() {
        return message.getMessageId();
    }

    @Override
    public RelativeLayout getPlayerContainer() {
        return fullScreen ? getContainer() : playerContainer;
    }

    @Override
    public ProgressBar getSeekBar() {
        // Inline, this creates a 3dp bar along the bottom of playerContainer with a maximum of
        // 100. It is rebuilt when the bar's parent is no longer the current container, as happens
        // after row recycling. It returns null when there is no holder or container.
        if(fullScreen){
            return super.getSeekBar();
        } else{
            if (holderRef != null && holderRef.get() != null && playerContainer != null) {
                if (progressBar2 == null || playerContainer != progressBar2.getParent()) {
                    Context context = playerContainer.getContext();
                    Resources res = context.getResources();
                    LayoutInflater inflater = LayoutInflater.from(context);
                    progressBar2 = (ProgressBar) inflater.inflate(2131493007, playerContainer, false);
                    progressBar2.setMax(100);
                    progressBar2.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });
                    RelativeLayout.LayoutParams  params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPxInt(3));
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    // -1 is RelativeLayout.TRUE, so the rule is switched on.
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                    playerContainer.addView(progressBar2, params);
                    progressBar2.setPadding(0, 0, - Utils.dpToPxInt(10), 0);
                }
                progressBar2.bringToFront();
                return progressBar2;
            }
        }
        return null;
    }

    @Override
    public String getVideoIdentifier() {
        return message.getVideoId();
    }

    @Override
    public void onRelease() {
        if (progressShowing) {
            hideProgressBar();
        }
        if (currentState < 0 || overlayLayout == null || statusText == null || statusTitle == null) {
            return;
        }
        statusText.setVisibility(View.GONE);
        statusTitle.setVisibility(View.GONE);
        // retryButton and statusIcon are built together with statusText in attachOverlayViews, so
        // the earlier null checks cover them too.
        retryButton.setVisibility(View.GONE);
        statusIcon.setVisibility(View.GONE);
        if (currentState == ERROR_MSG_NO_VIDEO_FOUND
                || currentState == ERROR_MSG_NO_MORE_DATA
                || currentState == INFO_MSG_VIDEO_EOS_C_INCOMING_CALL
                || currentState == INFO_MSG_VIDEO_EOS_C_APP_BG
                || currentState == ERROR_MSG_SENDER_LOST_NETWORK) {
            currentState = -1;
            GlidePlayerManager manager = VideoManager.getInstance().getPlayerManager();
            manager.setActive(false, null);
            if (manager.isPrepared()) {
                manager.reset();
            } else {
                manager.release();
            }
        }
        overlayBackground.setVisibility(View.GONE);
        currentState = -1;
    }

    @Override
    public boolean isVideo() {
        // In this class "video" means full-screen mode; resetViews and setPlaying rely on this.
        return fullScreen;
    }

    @Override
    public boolean hasMessage() {
        return message.hasMessage();
    }

    @Override
    public void stop() {
        onRelease();
        PlayableViewHolder holder = getHolder();
        if (holder != null) {
            holder.playingState = PlayableViewHolder.PlayingState.Stopped;
            holder.refreshState();
        }
        if (playPauseButton != null) {
            playPauseButton.setVisibility(View.GONE);
        }
        if (seekBar != null) {
            seekBar.setVisibility(View.INVISIBLE);
        }
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
            if (playerContainer != null) {
                playerContainer.removeView(view);
            }
            if (getContainer() != null) {
                getContainer().removeView(view);
                if (thumbnail != null) {
                    getContainer().removeView(thumbnail);
                }
            }
        }
        if (playerContainer != null) {
            playerContainer.removeView(progressBar2);
            progressBar2 = null;
        }
        if (seekBar != null) {
            seekBar.setVisibility(View.GONE);
        }
        view = null;
        if (getContainer() != null) {
            getContainer().setVisibility(View.GONE);
            getContainer().findViewById(R.id.exo_pause).setVisibility(View.GONE);
            if (VideoManager.getInstance().getWalkieTalkieFragment() != null) {
                VideoManager.getInstance().getWalkieTalkieFragment().refreshPlayerState();
            }
        }
        if (placeholderView != null) {
            placeholderView.setVisibility(View.VISIBLE);
            if (playerContainer != null) {
                playerContainer.setVisibility(View.INVISIBLE);
            }
            // currentState is still positive only when onRelease returned early because no overlay
            // was built; the message is then shown over the placeholder.
            if(currentState > 0) {
                onPlaybackError(currentState);
            }
            if (getHolder() != null) {
                getHolder().refreshState();
            }
        }
        applyFullScreen(false);
        stopPlayback();
        updateStatusBarColor();
    }

    @Override
    public void onVisibilityChanged(boolean isFullscreen) {
        if (fullScreen == isFullscreen || playerContainer == null) {
            return;
        }
        if (containerRef == null && isFullscreen) {
            // can't enter fullscreen mode without a container
            return;
        }
        applyFullScreen(isFullscreen);
        if (view == null) {
            Utils.log(TAG, "ANDROID-2268 VideoItem.setFullScreen() mIncomingView == null", 4);
            return;
        }
        Context context = view.getContext();
        View inputView = view;
        // Hides the soft keyboard before either transition.
        Utils.toggleSoftInput(context, inputView, false, 0);
        if (!isFullscreen) {
            // Runs when the collapse animation ends. Re-parenting is posted to the view's queue,
            // and both checks are repeated, because stop or bindHolder(null) may clear view or
            // playerContainer in the meantime.
            Runnable afterAnim = new Runnable() {
                @Override
                public void run() {
                    if (view == null) {
                        // the view may be released before the animation ends
                        return;
                    }
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            if (view == null || playerContainer == null) {
                                return;
                            }
                            ViewGroup parent1 = ((ViewGroup) view.getParent());
                            if (parent1 != null) {
                                parent1.removeView(view);
                            }
                            playerContainer.setVisibility(View.VISIBLE);
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            playerContainer.addView(view, params);
                            if (getContainer() != null) {
                                getContainer().setVisibility(View.GONE);
                            }
                            if (VideoManager.getInstance().getWalkieTalkieFragment() != null) {
                                VideoManager.getInstance().getWalkieTalkieFragment().refreshPlayerState();
                            }
                            // A height of 0 means the row has not been laid out yet, so the list
                            // adapter is told to redraw so the row measures itself with the view
                            // inside.
                            if (playerContainer.getHeight() == 0) {
                                // container not laid out yet, refresh the list
                                VideoManager manager = VideoManager.getInstance();
                                if (manager.getWalkieTalkieFragment() != null) {
                                    manager.getWalkieTalkieFragment().listHolder.adapter.notifyDataSetChanged();
                                }
                            }
                            // Rebuilds the loader and overlay inside the inline container now that
                            // the view lives there.
                            refreshPlayback();
                            view.setAlpha(1f);
                        }
                    });
                }
            };
            GlideViewAnimator.animateCollapse(message.isOutgoing(), view, playerContainer, getAspectRatio(), afterAnim);
            if (playPauseButton == null) {
                initViews();
            }
            if (playPauseButton != null) {
                playPauseButton.setVisibility(View.GONE);
            }
            if (holderRef != null && holderRef.get() != null) {
                // Copies the player's current playing state to the holder's buttons. getSeekBar
                // cannot return null here because the holder and playerContainer were both
                // checked.
                if (VideoManager.getInstance().getPlayerManager().isPlaying()) {
                    holderRef.get().playPauseButton.setVisibility(message.isTextMessage() ? View.GONE : View.VISIBLE);
                    getSeekBar().setVisibility(View.VISIBLE);
                    holderRef.get().playButton.setVisibility(View.GONE);
                    holderRef.get().playOverlay.setVisibility(View.GONE);
                    holderRef.get().playPauseButton.setIsPlaying(true);
                } else {
                    holderRef.get().playPauseButton.setIsPlaying(false);
                    holderRef.get().playPauseButton.setVisibility(message.isTextMessage() ? View.GONE : View.VISIBLE);
                    getSeekBar().setVisibility(message.isTextMessage() ? View.GONE : View.VISIBLE);
                }
            }
            updateStatusBarColor();
        } else {
            updateStatusBarColor();
            GlideViewAnimator.animateExpand(playerContainer, getContainer(), getAspectRatio(), null);
            ViewGroup parent = ((ViewGroup) view.getParent());
            if (parent != null) {
                parent.removeView(view);
            }
            // The full-screen height is screen height divided by aspect ratio, with the view
            // centred. For example, a 1920px screen and a 0.5625 ratio give 3413px.
            int height = Utils.getScreenSize()[1];
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (height / getAspectRatio()));
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            getContainer().addView(view, params);
            if (playerContainer != null) {
                playerContainer.setVisibility(View.INVISIBLE);
            }
            getContainer().setVisibility(View.VISIBLE);
            if (playPauseButton == null) {
                initViews();
            }
            // Full-screen controls are created on demand and synced with the player's playing
            // state and this item's playable flag; text messages hide them.
            playPauseButton.setIsPlaying(VideoManager.getInstance().getPlayerManager().isPlaying());
            playPauseButton.setIsPlayable(playable);
            playPauseButton.setVisibility(message.isTextMessage() ? View.GONE : View.VISIBLE);
            playPauseButton.bringToFront();
            if (seekBar != null) {
                seekBar.setVisibility(message.isTextMessage() ? View.INVISIBLE : View.VISIBLE);
                seekBar.bringToFront();
                seekBar.invalidate();
            }
            refreshPlayback();
        }
    }

    @Override
    public void attachView(View view) {
        this.view = view;
        if (this.view.getVisibility() != View.VISIBLE) {
            this.view.setVisibility(View.VISIBLE);
        }
        if(fullScreen){
            super.attachView(this.view);
            return;
        }
        if (playerContainer == null) {
            return;
        }
        this.view.setTag(R.id.view_holder, message);
        resetViews();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The view or container may have been cleared during the delay, so both are
                // checked again.
                if (VideoItem.this.view == null) {
                    return;
                }
                if (playerContainer == null) {
                    Utils.log(TAG, "ANDROID-2268 VideoItem.setIncomingView() mHandler.postDelayed mInlinePlayerContainer = null", 2);
                    return;
                }
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                if (VideoItem.this.view.getParent() == null) {
                    playerContainer.addView(VideoItem.this.view, params);
                } else if (VideoItem.this.view.getParent() != playerContainer) {
                    ((ViewGroup) VideoItem.this.view.getParent()).removeView(VideoItem.this.view);
                    playerContainer.addView(VideoItem.this.view, params);
                }
                getSeekBar();
                showControls();
            }
        }, 30);
    }

    @Override
    public void setPlayable(boolean playable) {
        this.playable = playable;
        if (playPauseButton != null) {
            playPauseButton.setIsPlayable(playable);
        }
        if (holderRef != null && holderRef.get() != null && holderRef.get().playPauseButton != null) {
            holderRef.get().playPauseButton.setIsPlayable(playable);
        }
        // catch up the offline messages
        final GlideMessage currentMessage = message;
        // A message pending catch-up gets an expiration 86,400,000 ms (24 hours) after current
        // time minus the time offset. The message is saved on the background handler and the
        // holder is refreshed right away.
        if (currentMessage != null && currentMessage.isPendingCatchUp()) {
            long LatestMessageTime = SystemInfo.getTimeOffset();
            long oneDayTimeStamp = SystemInfo.getCurrentTime() - LatestMessageTime + 86400000;
            currentMessage.setExpirationTime(oneDayTimeStamp);
            GlideApplication.getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    Diablo1DatabaseHelper.getInstance().updateMessage(currentMessage);
                }
            });
            if (getHolder() != null) {
                getHolder().refreshState();
            }
        }
    }

    @Override
    public void setPlaying(boolean playing) {
        // A start request on an unplayable item first marks it playable so that its buttons
        // reflect playback.
        if (playing && !playable) {
            Utils.log(TAG, "fix ANDROID-10809 ", 1);
            setPlayable(true);
        }
        PlayableViewHolder holder = getHolder();
        if (holder != null) {
            // nearEnd is captured only when playback starts; pausing leaves the earlier value in
            // place.
            holder.playingState = playing ? PlayableViewHolder.PlayingState.Playing : PlayableViewHolder.PlayingState.Paused;
            if (playing) {
                holder.nearEnd = isNearEnd();
            }
            holder.refreshState();
        }
        // Full screen updates this item's own play/pause button, while inline updates the
        // holder's.
        if (isVideo()) {
            if (playPauseButton != null) {
                playPauseButton.setIsPlaying(playing);
            }
        } else {
            if (holderRef != null && holderRef.get() != null) {
                holderRef.get().playPauseButton.setIsPlaying(playing);
            }
        }
        if (playing){
            FirebaseUserActions.getInstance().start(buildWatchAction());
        } else {
            FirebaseUserActions.getInstance().end(buildWatchAction());
        }
    }

    @Override
    public void addStopListener(onVideoStopedListener listener) {
        if (stopListeners2 == null) {
            stopListeners2 = new ArrayList<>();
        }
        if (!stopListeners2.contains(listener)) {
            stopListeners2.add(listener);
        }
    }

    @Override
    public boolean isLooping() {
        return (currentState == ERROR_MSG_NO_VIDEO_FOUND
                || currentState == ERROR_MSG_NO_MORE_DATA
                || currentState == ERROR_MSG_NO_NETWORK
                || currentState == ERROR_MSG_NETWORK_ERROR
                || currentState == INFO_MSG_VIDEO_EOS_C_APP_BG
                || currentState == INFO_MSG_VIDEO_EOS_C_INCOMING_CALL);
    }

    @Override
    public void onPlaybackError(int statusMsg) {
        resetViews();
        attachOverlayViews();
        if(overlayLayout == null){
            return;
        }
        Context context = overlayLayout.getContext();
        String title = "";
        String subTitle = "";
        boolean showRetry = false;
        switch (statusMsg) {
            case ERROR_MSG_SENDER_POOR_NETWORK: {
                // Repeated sender poor-network reports, or one arriving after the lost-network
                // message, are ignored so only one fallback timer is running.
                if(currentState == ERROR_MSG_SENDER_POOR_NETWORK || currentState == ERROR_MSG_SENDER_LOST_NETWORK){
                    return;
                }
                title = context.getString(2131821619);
                subTitle = context.getString(2131821713, Diablo1DatabaseHelper.getInstance().getContact(message.getSenderId()).getFullName(context));
                RenlarioSDKManager.getInstance().reportActionEvent(306008);
                // if no further update arrives, dismiss the error message or fall back to the lost network message
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GlidePlayerManager manager = VideoManager.getInstance().getPlayerManager();
                        if (manager.isPlaying() && !manager.isBuffering() && manager.getPlayer().getPlayerState() != 2) {
                            onRelease();
                        } else {
                            if (currentState == ERROR_MSG_SENDER_POOR_NETWORK) {
                                //the delayed fallback is still valid
                                onPlaybackError(ERROR_MSG_SENDER_LOST_NETWORK);
                            }
                        }
                    }
                }, ERROR_MESSAGE_DURATION);
                break;
            }
            case ERROR_MSG_RECIPIENT_POOR_NETWORK: {
                title = context.getString(2131821619);
                subTitle = context.getString(2131821675);
                RenlarioSDKManager.getInstance().reportActionEvent(306009);
                break;
            }
            case ERROR_MSG_VIDEO_SUSPENDED: {
                title = context.getString(2131821378);
                subTitle = context.getString(2131821377);
                showRetry = true;
                break;
            }
            case ERROR_MSG_NO_VIDEO_FOUND: {
                // Reports the event and then falls through, so no video found and no more data
                // share the same texts.
                RenlarioSDKManager.getInstance().reportActionEvent(306010);
            }
            case ERROR_MSG_NO_MORE_DATA: {
                title = context.getString(2131821490);
                subTitle = context.getString(2131821489);
                break;
            }
            case ERROR_MSG_SENDER_LOST_NETWORK: {
                title = context.getString(2131821419, Diablo1DatabaseHelper.getInstance().getContact(message.getSenderId()).getFullName(context));
                subTitle = context.getString(2131821418);
                break;
            }
            case ERROR_MSG_NO_NETWORK: {
                title = context.getString(2131821491);
                subTitle = context.getString(2131821471);
                showRetry = true;
                break;
            }
            case ERROR_MSG_NETWORK_ERROR: {
                showRetry = true;
                title = context.getString(2131821472);
                subTitle = context.getString(2131821471);
                break;
            }
            case INFO_MSG_VIDEO_EOS_C_INCOMING_CALL: {
                title = context.getString(2131821391);
                subTitle = context.getString(2131821390);
                break;
            }
            // These codes leave both texts empty, but the title and subtitle views are still made
            // visible.
            case INFO_MSG_VIDEO_EOS_C_APP_BG:
            default:{
            }
        }
        statusTitle.setVisibility(View.VISIBLE);
        statusTitle.setText(title);
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(subTitle);
        // Terminal messages that were not already showing are dismissed after 3 seconds, but only
        // if no other code has replaced them by then.
        if (currentState != statusMsg && (statusMsg == ERROR_MSG_NO_VIDEO_FOUND
                || statusMsg == ERROR_MSG_NO_MORE_DATA
                || statusMsg == INFO_MSG_VIDEO_EOS_C_INCOMING_CALL
                || statusMsg == INFO_MSG_VIDEO_EOS_C_APP_BG
                || statusMsg == ERROR_MSG_SENDER_LOST_NETWORK)) {
            // dismiss the message after a delay if it is still shown
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (statusMsg == currentState) {
                        onRelease();
                    }
                }
            }, ERROR_MESSAGE_DURATION);
        }
        if (statusMsg == ERROR_MSG_NETWORK_ERROR || statusMsg == ERROR_MSG_NO_NETWORK
                || statusMsg == ERROR_MSG_VIDEO_SUSPENDED) {
            showRetry = true;
            MessageViewHolder holder = ((MessageViewHolder) getHolder());
            if (holder != null && holder.playPauseButton != null) {
                holder.playPauseButton.setVisibility(View.INVISIBLE);
            }
        }
        // These two codes show the icon instead of the loader. The other codes hide the loader
        // when retry is offered and start it otherwise. startProgressBar still sees the previous
        // currentState here.
        if (statusMsg == ERROR_MSG_NO_VIDEO_FOUND || statusMsg == ERROR_MSG_NO_MORE_DATA) {
            // hide loader for no video found
            // also create icon and show for loop
            statusIcon.setVisibility(View.VISIBLE);
            hideProgressBar();
        } else {
            statusIcon.setVisibility(View.GONE);
            if(showRetry){
                hideProgressBar();
            }else {
                startProgressBar();
            }
        }
        overlayBackground.setVisibility(View.VISIBLE);
        overlayBackground.bringToFront();
        overlayLayout.bringToFront();
        retryButton.setVisibility(showRetry ? View.VISIBLE : View.GONE);
        if (showRetry) {
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry clears the overlay and asks the player to retry. After 100ms it clicks
                    // the holder's play button, if a holder is still bound.
                    onRelease();
                    VideoManager.getInstance().getPlayerManager().retry();
                    if (getHolder() != null) {
                        // post delayed 100 mls to retry click
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MessageViewHolder holder = (MessageViewHolder) getHolder();
                                if(holder == null){
                                    return;
                                }
                                holder.playButton.performClick();
                            }
                        }, 100);
                    }
                }
            });
            retryButton.bringToFront();
        }
        if (progressShowing) {
            progressBar.bringToFront();
        }
        if (getPlayerContainer() != null) {
            getPlayerContainer().invalidate();
        }
        currentState = statusMsg;
    }

    @Override
    public void startProgressBar() {
        // While an error overlay with retry or icon (network error, no network, no more data, no
        // video found) is showing, the loader is not started.
        int state = currentState;
        if (state == ERROR_MSG_NETWORK_ERROR || state == ERROR_MSG_NO_NETWORK
                || state == ERROR_MSG_NO_MORE_DATA || state == ERROR_MSG_NO_VIDEO_FOUND) {
            return; // keep showing the error message, don't start the loader
        }
        PlayableViewHolder holder = getHolder();
        if (holder != null){
            // The holder is marked as loading. A stopped holder is moved to paused so it can show
            // the loading state.
            holder.loading = true;
            if(holder.playingState == PlayableViewHolder.PlayingState.Stopped){
                holder.playingState = PlayableViewHolder.PlayingState.Paused;
            }
            holder.refreshState();
        }
        // The flag is set before the container check so that refreshPlayback can show the loader
        // once a container is available.
        progressShowing = true;
        if (getPlayerContainer() == null) {
            Utils.log(TAG, "startProgressBar() getPlayerContainer() == null", 4);
            return;
        }
        // Building or moving the overlay ensures the spinner exists in the current container.
        attachOverlayViews();
        if (progressBar == null) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        progressBar.bringToFront();
        progressBar.invalidate();
    }
}
