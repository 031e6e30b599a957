/*
 * Inflates one chat-list row, choosing the layout by message type and by whether the message is
 * the user's own. It keeps that row's child views in public fields and tags the root view with the
 * holder under TAG_LOC, so the holder can later be found from the view. Which fields are filled
 * depends on the layout chosen; the rest stay null. System and name rows return early with only a
 * few fields set. bindVideoItem and getVideoItem store a VideoItem in the play buttons' tags and
 * read it back.
 */
package com.ixbeto.glideapp.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.GlideViewAnimator;
import com.ixbeto.glideapp.ui.FillImageView;
import com.ixbeto.glideapp.ui.PlayPauseButton;
import com.ixbeto.glideapp.ui.RevealLayout;
import com.ixbeto.glideapp.ui.ShareLayout;

import app.log.StringHelper;

public class MessageViewHolder {

    /**
     * Tag key under which the root view stores this holder. Both the early-return path and the
     * main path set it.
     */
    public final static int TAG_LOC = 2131361825;
    public ImageView videoThumbnail;
    public ViewGroup parent;
    public ImageView avatar;
    public View playButton;
    public PlayPauseButton playPauseButton;
    public TextView textMessage;
    public TextView timestamp;
    public View detailArea;
    public View clickArea;
    /**
     * This listener does nothing. Setting it makes a view clickable, so taps on that view are
     * consumed there instead of reaching the row.
     */
    View.OnClickListener noOpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };
    public View videoOverlay;
    public View playOverlay;
    public RelativeLayout videoPlayer;
    public ProgressBar baseSeekbar;
    public RevealLayout revealLayout;
    public TextView durationText;
    public ImageView previewImage;
    public ImageView badgeNewMessage;
    /**
     * Created only for rows of ready videos. It stays null for every other row.
     */
    private AlphaAnimation fadeAnimation;
    public View loadingView;
    public ProgressBar loadingSpinner;
    public ShareLayout shareBtn;
    public FillImageView fillImage;

    public MessageViewHolder(Context context, GlideMessage message, ViewGroup list) {
        // "system" and "name" messages share the name-change layout. Avatar and badge stay null,
        // and the timestamp comes from that layout's own id.
        if (message.getType().equals("system") || message.getType().equals("name")) {
            LayoutInflater mInflater = LayoutInflater.from(context);
            parent = (ViewGroup) mInflater.inflate(R.layout.list_item_namechange, list, false);
            textMessage = parent.findViewById(R.id.item_name_change);
            textMessage.setOnClickListener(noOpClickListener);
            timestamp = parent.findViewById(R.id.item_name_change_timestamp);
            baseSeekbar = parent.findViewById(R.id.base_seekbar);
            // Tagged here because the return skips the shared lookups and tagging at the end.
            parent.setTag(TAG_LOC, this);
            return;
        }
        // Own messages and others' messages use separate layouts, with the same type branches on
        // each side.
        if (message.isFromMe()) {
            if (message.getType().equals("text") || message.isTextLike()) {
                LayoutInflater mInflater = LayoutInflater.from(context);
                parent = (ViewGroup) mInflater.inflate(R.layout.list_item_message_text_new, list, false);
                textMessage = parent.findViewById(R.id.message_text);
                revealLayout = parent.findViewById(R.id.reveal_layout);
                baseSeekbar = parent.findViewById(R.id.base_seekbar);
                clickArea = parent.findViewById(R.id.click_area);
                clickArea.setOnClickListener(noOpClickListener);
            } else if (message.getType().equals("video") && message.getVideoStatus().intValue() == -1) {
                if (message.isVideoReady()) {
                    createFadeAnimation();
                    LayoutInflater mInflater = LayoutInflater.from(context);
                    parent = (ViewGroup) mInflater.inflate(R.layout.list_item_message_video_new, list, false);
                    playButton = parent.findViewById(R.id.video_play_button);
                    playPauseButton = parent.findViewById(R.id.play_pause_button);
                    clickArea = parent.findViewById(R.id.click_area);
                    // detailArea and durationText exist only on own ready-video rows. They stay
                    // null on others' rows.
                    detailArea = parent.findViewById(R.id.video_message_details);
                    clickArea.setOnClickListener(noOpClickListener);
                    revealLayout = parent.findViewById(R.id.reveal_layout);
                    playOverlay = parent.findViewById(R.id.play_overlay);
                    previewImage = parent.findViewById(R.id.preview_image);
                    baseSeekbar = parent.findViewById(R.id.base_seekbar);
                    durationText = parent.findViewById(R.id.video_duration);
                    loadingView = parent.findViewById(R.id.video_loading_placeholder);
                    // The fade is attached and then cancelled right away, so the placeholder does
                    // not pulse when the row is inflated.
                    loadingView.setAnimation(fadeAnimation);
                    loadingView.getAnimation().cancel();
                    loadingSpinner = parent.findViewById(R.id.large_loading_spinner);
                    // MULTIPLY tints the spinner white on own rows. On others' rows it is tinted
                    // gray.
                    loadingSpinner.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                    shareBtn = parent.findViewById(R.id.share_btn);
                } else {
                    LayoutInflater mInflater = LayoutInflater.from(context);
                    // Own not-ready rows have no videoOverlay. Others' not-ready rows do.
                    parent = (ViewGroup) mInflater.inflate(R.layout.list_item_message_video_new_me, list, false);
                    playButton = parent.findViewById(R.id.video_play_button);
                    playPauseButton = parent.findViewById(R.id.play_pause_button);
                    videoThumbnail = parent.findViewById(R.id.video_thumbnail);
                    videoThumbnail.setOnClickListener(noOpClickListener);
                    videoPlayer = parent.findViewById(R.id.video_player);
                    shareBtn = parent.findViewById(R.id.share_btn);
                    fillImage = parent.findViewById(R.id.fill_image);
                }
            } else if (message.getType().equals("audio")) {
                LayoutInflater mInflater = LayoutInflater.from(context);
                parent = (ViewGroup) mInflater.inflate(R.layout.list_item_message_audio, list, false);
                playButton = parent.findViewById(R.id.video_play_button);
                playOverlay = parent.findViewById(R.id.play_overlay);
                playPauseButton = parent.findViewById(R.id.play_pause_button);
                baseSeekbar = parent.findViewById(R.id.base_seekbar);
                shareBtn = parent.findViewById(R.id.share_btn);
            } else if (message.getType().equals("picture")) {
                LayoutInflater mInflater = LayoutInflater.from(context);
                parent = (ViewGroup) mInflater.inflate(R.layout.list_item_message_picture_new, list, false);
                videoThumbnail = parent.findViewById(R.id.video_thumbnail);
                baseSeekbar = parent.findViewById(R.id.base_seekbar);
                shareBtn = parent.findViewById(R.id.share_btn);
                fillImage = parent.findViewById(R.id.fill_image);
            }
        } else {
            // Others' text rows use their own layout but find the same views as own text rows.
            if (message.getType().equals("text") || message.isTextLike()) {
                LayoutInflater mInflater = LayoutInflater.from(context);
                parent = (ViewGroup) mInflater.inflate(R.layout.list_item_message_text_new_other, list, false);
                textMessage = parent.findViewById(R.id.message_text);
                baseSeekbar = parent.findViewById(R.id.base_seekbar);
                revealLayout = parent.findViewById(R.id.reveal_layout);
                clickArea = parent.findViewById(R.id.click_area);
                clickArea.setOnClickListener(noOpClickListener);
            } else if (message.getType().equals("video") && message.getVideoStatus().intValue() == -1) {
                if (message.isVideoReady()) {
                    createFadeAnimation();
                    LayoutInflater mInflater = LayoutInflater.from(context);
                    parent = (ViewGroup) mInflater.inflate(R.layout.list_item_message_video_new_other, list, false);
                    playButton = parent.findViewById(R.id.video_play_button);
                    playPauseButton = parent.findViewById(R.id.play_pause_button);
                    clickArea = parent.findViewById(R.id.click_area);
                    clickArea.setOnClickListener(noOpClickListener);
                    revealLayout = parent.findViewById(R.id.reveal_layout);
                    playOverlay = parent.findViewById(R.id.play_overlay);
                    previewImage = parent.findViewById(R.id.preview_image);
                    baseSeekbar = parent.findViewById(R.id.base_seekbar);
                    loadingView = parent.findViewById(R.id.video_loading_placeholder);
                    loadingView.setAnimation(fadeAnimation);
                    loadingView.getAnimation().cancel();
                    loadingSpinner = parent.findViewById(R.id.large_loading_spinner);
                    loadingSpinner.getIndeterminateDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                    shareBtn = parent.findViewById(R.id.share_btn);
                } else {
                    LayoutInflater mInflater = LayoutInflater.from(context);
                    parent = (ViewGroup) mInflater.inflate(R.layout.list_item_message_video_new_other_not_downloaded, list, false);
                    playButton = parent.findViewById(R.id.video_play_button);
                    playPauseButton = parent.findViewById(R.id.play_pause_button);
                    videoThumbnail = parent.findViewById(R.id.video_thumbnail);
                    videoThumbnail.setOnClickListener(noOpClickListener);
                    videoPlayer = parent.findViewById(R.id.video_player);
                    shareBtn = parent.findViewById(R.id.share_btn);
                    videoOverlay = parent.findViewById(R.id.video_overlay);
                    fillImage = parent.findViewById(R.id.fill_image);
                }
            } else if (message.getType().equals("audio")) {
                LayoutInflater mInflater = LayoutInflater.from(context);
                parent = (ViewGroup) mInflater.inflate(R.layout.list_item_message_audio_other, list, false);
                playButton = parent.findViewById(R.id.video_play_button);
                playOverlay = parent.findViewById(R.id.play_overlay);
                playPauseButton = parent.findViewById(R.id.play_pause_button);
                baseSeekbar = parent.findViewById(R.id.base_seekbar);
                shareBtn = parent.findViewById(R.id.share_btn);
            } else if (message.getType().equals("picture")) {
                LayoutInflater mInflater = LayoutInflater.from(context);
                parent = (ViewGroup) mInflater.inflate(R.layout.list_item_message_picture_new_other, list, false);
                videoThumbnail = parent.findViewById(R.id.video_thumbnail);
                baseSeekbar = parent.findViewById(R.id.base_seekbar);
                shareBtn = parent.findViewById(R.id.share_btn);
                fillImage = parent.findViewById(R.id.fill_image);
            }
        }
        // These lookups run for every row that is not a system or name row. findViewById gives
        // null when the inflated layout lacks that id.
        avatar = parent.findViewById(R.id.avatar);
        timestamp = parent.findViewById(R.id.message_timestamp);
        badgeNewMessage = parent.findViewById(R.id.new_message_badge);
        parent.setTag(TAG_LOC, this);
    }

    /**
     * Fades the alpha from 1.0 to 0.4 over 900 ms, then back, without end. One full cycle 1.0 →
     * 0.4 → 1.0 lasts 1800 ms.
     */
    private void createFadeAnimation() {
        fadeAnimation = new AlphaAnimation(1.0f, 0.4f);
        fadeAnimation.setDuration(900);
        fadeAnimation.setInterpolator(GlideViewAnimator.getInterpolator(3));
        fadeAnimation.setRepeatCount(Animation.INFINITE);
        fadeAnimation.setRepeatMode(Animation.REVERSE);
    }

    /**
     * Returns what bindVideoItem stored in the play button's tag. Rows without a play button, such
     * as text and picture rows, give null.
     */
    public VideoItem getVideoItem() {
        if (playButton == null) {
            return null;
        }
        return (VideoItem) playButton.getTag();
    }

    /**
     * Needs playButton and playPauseButton, so it only works on video rows; any other row throws.
     */
    public void bindVideoItem(VideoItem videoItem) {
        // The same item goes on both buttons, so either click handler can read it. Audio rows also
        // have both buttons. The player tag gets the message under its own key, and only on
        // not-ready video layouts, which have a player.
        playButton.setTag(videoItem);
        playPauseButton.setTag(videoItem);
        if (videoPlayer != null) {
            videoPlayer.setTag(R.id.video_player_item_tag, videoItem.message);
        }
    }

    /**
     * Lists only a subset of the view fields. The overlays, loading views and fill image are left
     * out.
     */
    @Override
    public String toString() {
        return StringHelper.startBuilder("MessageViewHolder [videoThumbnail=")
                .append(this.videoThumbnail)
                .append(", parent=")
                .append(this.parent)
                .append(", avatar=")
                .append(this.avatar)
                .append(", playBtn=")
                .append(this.playButton)
                .append(", pausePlayBtn=")
                .append(this.playPauseButton)
                .append(", textMessage=")
                .append(this.textMessage)
                .append(", timestamp=")
                .append(this.timestamp)
                .append(", videoPlayer=")
                .append(this.videoPlayer)
                .append(", badgeNewMessage=")
                .append(this.badgeNewMessage)
                .append(", shareBtn=")
                .append(this.shareBtn)
                .append(", baseSeekbar=")
                .append(this.baseSeekbar)
                .append("]")
                .toString();
    }
}
