/*
 * Builds and shows the subtitle line of a conversation row in the thread list: who did the latest
 * thing, and what it was. refresh is the entry point. It fills subtitle (a display name) and
 * actionType from either a live presence action or the thread's last message, then calls
 * updateView. updateView picks the color and a leading drawable from the same fields and calls
 * formatSubtitle, which turns the name, actionType and lastMessage into the final localized
 * sentence. Colors are resolved once in the constructor, and lastMessage is set only on the
 * message path, so it keeps its earlier value while a presence action is shown.
 */
package com.ixbeto.glideapp.model;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.ThreadListAdapter;
import com.ixbeto.glideapp.Utils.UiUtils;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.PresenceManager;

public class ChatSubtitle {
    /**
     * refresh sets these named codes from the last message. formatSubtitle and updateView also
     * handle the unnamed even codes between them, which refresh copies straight from a presence
     * action.
     */
    public static final int ACTION_JOIN = 11;
    public static final int ACTION_LEAVE = 13;
    public static final int ACTION_SENT_VIDEO = 15;
    public static final int ACTION_SENT_TEXT = 16;
    public static final int ACTION_SENT_PHOTO = 17;
    public static final int ACTION_CHANGE_GROUP_NAME = 18;
    public static final int ACTION_SENT_AUDIO = 19;
    public static final int ACTION_CHAT_ACCEPTED = 20;
    public static final int ACTION_GENERIC = 21;
    /**
     * Shown instead of a profile name when the current user sent the last message. It is resolved
     * once when the class loads, so the application context must already be set by then.
     */
    private static String selfLabel = GlideApplication.appContext.getString(R.string.sender_you);
    /**
     * Row this subtitle writes into; refresh compares its threadId so that a holder rebound to
     * another thread is left untouched.
     */
    ThreadListAdapter.ThreadsViewHolder viewHolder;
    /**
     * Holds the actor's display name, not the finished text; formatSubtitle derives the sentence
     * from it.
     */
    public String subtitle;
    public int actionType;
    GlideThread thread;
    public GlideMessage lastMessage;
    private int normalColor;
    private int highlightColor;
    private int unreadColor;
    private final String defaultText = GlideApplication.appContext.getString(R.string.nouserproper);

    public ChatSubtitle(ThreadListAdapter.ThreadsViewHolder holder, GlideThread thread) {
        // With an empty thread id every field stays unset, and refresh then returns at once
        // because thread is null.
        if (TextUtils.isEmpty(thread.getThreadId())) return;
        viewHolder = holder;
        this.thread = thread;
        // Secondary is the normal color, primary is for presence codes 6 and 12, and light is for
        // incoming messages with status -1.
        normalColor = ContextCompat.getColor(GlideApplication.appContext, R.color.h_secondary);
        highlightColor = ContextCompat.getColor(GlideApplication.appContext, R.color.h_primary);
        unreadColor = ContextCompat.getColor(GlideApplication.appContext, R.color.h_light);
        ContextCompat.getColor(GlideApplication.appContext, 2131099757);
    }

    /**
     * Returns the sentence for subtitleIn, the actor's name. The checks run in order: an empty
     * name gives the list's shared empty subtitle; a failed last message, or a pending one while
     * offline, overrides every action; otherwise the switch on actionType picks the text.
     */
    private String formatSubtitle(String subtitleIn) {
        String subtitle;
        if (TextUtils.isEmpty(subtitleIn)) return ThreadListAdapter.emptySubtitle;
        // Kept for any code the switch does not match, such as 0 before an action has ever been
        // set.
        subtitle = defaultText;

        if (lastMessage != null) {
            if (lastMessage.isFailed()) {
                subtitle = GlideApplication.appContext.getString(R.string.chat_sent_message_failed);
                return subtitle;
            } else if (lastMessage.isPending() && Utils.isOffline()) {
                subtitle = GlideApplication.appContext.getString(R.string.chat_waiting_to_send_message);
                return subtitle;
            }
        }

        switch (actionType) {
            // action types 4 to 14 only come from presence actions
            case 4:
                // Presence codes read differently by thread kind: one-to-one threads use a fixed
                // text, while group text takes the actor's name as a format argument.
                subtitle = thread.isOneToOne() ? GlideApplication.appContext.getString(2131820857) : GlideApplication.appContext.getString(2131820586, subtitleIn);
                break;
            case 6:
                subtitle = thread.isOneToOne() ? GlideApplication.appContext.getString(2131821362) : GlideApplication.appContext.getString(2131821523, subtitleIn);
                break;
            case 8:
                subtitle = thread.isOneToOne() ? GlideApplication.appContext.getString(2131820858) : GlideApplication.appContext.getString(2131820587, subtitleIn);
                break;
            case 10:
                subtitle = thread.isOneToOne() ? GlideApplication.appContext.getString(2131820856) : GlideApplication.appContext.getString(2131820585, subtitleIn);
                break;
            case ACTION_JOIN:
                subtitle = GlideApplication.appContext.getString(R.string.joined_the_conversation, subtitleIn);
                break;
            case 12:
                subtitle = thread.isOneToOne() ? GlideApplication.appContext.getString(2131821520) : GlideApplication.appContext.getString(2131821519, subtitleIn);
                break;
            case ACTION_LEAVE:
                subtitle = GlideApplication.appContext.getString(R.string.has_left_the_chat, subtitleIn);
                break;
            case 14:
                subtitle = thread.isOneToOne() ? GlideApplication.appContext.getString(2131820851) : GlideApplication.appContext.getString(2131820583, subtitleIn);
                break;
            case ACTION_SENT_VIDEO:
                // Media the user sent, once marked sent, gets second-person text worded for
                // one-to-one or group; anything else, including incoming media, names the sender.
                if (lastMessage != null && lastMessage.isSent() && lastMessage.isOutgoing()) {
                    subtitle = thread.isOneToOne() ? GlideApplication.appContext.getString(R.string.sent_a_video_you) : GlideApplication.appContext.getString(R.string.sent_a_video_you_in_group);
                } else {
                    subtitle = GlideApplication.appContext.getString(R.string.sent_video, subtitleIn);
                }
                break;
            case ACTION_SENT_TEXT:
                // Bodies over 70 characters are cut to their first 70 plus an ellipsis character,
                // so a 100-character message shows as the name, a colon, then 70 characters and
                // the ellipsis.
                if (lastMessage.getContent().length() > 70) {
                    subtitle = subtitleIn.concat(": ").concat(lastMessage.getContent().substring(0, 70) + "\u2026");
                } else {
                    subtitle = subtitleIn.concat(": ").concat(lastMessage.getContent());
                }
                break;
            case ACTION_SENT_PHOTO:
                if (lastMessage != null && lastMessage.isSent() && lastMessage.isOutgoing()) {
                    subtitle = thread.isOneToOne() ? GlideApplication.appContext.getString(R.string.sent_a_photo_you) : GlideApplication.appContext.getString(R.string.sent_a_photo_you_in_group);
                } else {
                    subtitle = GlideApplication.appContext.getString(R.string.sent_photo, subtitleIn);
                }
                break;
            case ACTION_CHANGE_GROUP_NAME:
                // Passes the field this.subtitle rather than subtitleIn, so when updateView
                // re-formats with a shortened name, the rename text still gets the full name.
                subtitle = lastMessage.getNameChangeText(this.subtitle);
                break;
            case ACTION_SENT_AUDIO:
                if (lastMessage != null && lastMessage.isSent() && lastMessage.isOutgoing()) {
                    subtitle = thread.isOneToOne() ? GlideApplication.appContext.getString(R.string.sent_an_audio_you) : GlideApplication.appContext.getString(R.string.sent_an_audio_you_in_group);
                } else {
                    if (!lastMessage.isOutgoing() && thread.isOneToOne()) {
                        subtitle = GlideApplication.appContext.getString(R.string.sent_audio, subtitleIn);
                    } else {
                        subtitle = GlideApplication.appContext.getString(R.string.sent_audio, subtitleIn);
                    }
                }
                break;
            case ACTION_CHAT_ACCEPTED:
                subtitle = GlideApplication.appContext.getResources().getString(R.string.message_receiver_accepted);
                break;
            case ACTION_GENERIC:
                if (lastMessage != null) {
                    // System messages whose content is not one of the recognized words are shown
                    // verbatim.
                    subtitle = lastMessage.getContent();
                }
                break;
        }
        return subtitle;
    }

    /**
     * Applies the title weight, text color, subtitle text and a leading tinted drawable to the
     * row, using the fields that refresh has just set.
     */
    private void updateView() {
        int drawableId = 0;
        boolean highlight = false;
        // An incoming, undeleted message with status -1 bolds the title and, unless the action is
        // a presence code, switches the color to the light one.
        if (this.lastMessage != null && !this.lastMessage.isOutgoing() && !lastMessage.isDeleted() && lastMessage.getStatus().intValue() == -1) {
            viewHolder.titleView.setTypeface(Typeface.DEFAULT_BOLD);
            highlight = actionType != 6 && actionType != 4 && actionType != 10 && actionType != 14 && actionType != 12 && actionType != 8;
        } else {
            viewHolder.titleView.setTypeface(Typeface.DEFAULT);
        }

        int color;
        // Presence codes 6 and 12 take the primary color whatever the message state.
        if (actionType == 6 || actionType == 12) {
            color = highlightColor;
        } else if (highlight) {
            color = unreadColor;
        } else {
            color = normalColor;
        }

        String subtitleText;
        if (TextUtils.isEmpty(subtitle)) {
            subtitleText = ThreadListAdapter.emptySubtitle;
        } else {
            int width = viewHolder.subtitleView.getWidth();
            TextPaint tp = viewHolder.subtitleView.getPaint();
            subtitleText = formatSubtitle(subtitle);
            // If the formatted sentence is wider than the view, only the name is ellipsized, to a
            // fifth of the view width, and the sentence is rebuilt; a 500 px view limits the name
            // to 100 px. A width of 0, before layout, skips this step.
            if (width - Utils.measureTextWidth(subtitleText, tp) < 0 && width > 0) {
                CharSequence charSequence = TextUtils.ellipsize(subtitle, tp, (float) width / 5, TextUtils.TruncateAt.END);
                subtitleText = formatSubtitle((String) charSequence);
            }
        }
        viewHolder.subtitleView.setText(subtitleText);

        // status icon
        if (lastMessage != null && lastMessage.isOutgoing() && !lastMessage.isSystem()) {
            // Delivery icons are only for the user's own non-system messages and are skipped in
            // local and ad-template threads. Failed, pending while online, status 1 (with its own
            // audio variant) and any other status each get their own drawable.
            if (!((thread != null) && (thread.isLocalThread() || thread.isAdTemplate()))) {
                if (lastMessage.isFailed()) {
                    drawableId = 2131231601;
                } else if (lastMessage.isPending()) {
                    if (!Utils.isOffline()) {
                        drawableId = 2131231544;
                    }
                } else if (lastMessage.getStatus().intValue() == 1) {
                    if (lastMessage.isAudio()) {
                        drawableId = 2131231448;
                    } else {
                        drawableId = 2131231543;
                    }
                } else {
                    drawableId = 2131231545;
                }
            }
        }

        // When no delivery icon applies, presence codes get an icon of their own, and all other
        // codes leave drawableId at 0.
        if (drawableId == 0) {
            switch (actionType) {
                case 4:
                    drawableId = 2131231452;
                    break;
                case 6:
                    drawableId = 2131231450;
                    break;
                case 8:
                    drawableId = 2131231543;
                    break;
                case 10:
                    drawableId = 2131231449;
                    break;
                case 12:
                    drawableId = 2131231451;
                    break;
                case 14:
                    drawableId = 2131231448;
                    break;
                default:
                    break;
            }
        }

        Drawable drawable = UiUtils.getDrawable(drawableId);

        // The tint is applied only when a drawable comes back; either way the result is set as the
        // start compound drawable.
        if (drawable != null) {
            // MULTIPLY tints the icon with the same color as the text.
            drawable.setColorFilter(color, android.graphics.PorterDuff.Mode.MULTIPLY);
        }
        viewHolder.subtitleView.setTextColor(color);

        Utils.setCompoundDrawablesRelativeWithBounds(viewHolder.subtitleView, drawable, null, null, null);
    }

    /**
     * Recomputes the row from the current thread state. A presence action recorded for the thread
     * takes priority over the last message. Otherwise the actor is the self label or the sender's
     * profile name, and the message type chooses actionType.
     */
    public void refresh() {
        // Stops when thread is null or when the holder now shows a different thread id.
        if ((!(thread != null && thread.getThreadId().equals(viewHolder.threadId)))) {
            return;
        }

        PresenceManager.GlideAction glideAction = PresenceManager.getInstance().getAction(thread.getThreadId());
        if (glideAction != null) {
            subtitle = glideAction.displayName;
            actionType = glideAction.actionType;
            updateView();
            return;
        } else {
            // Starts from the thread's stored owner name, which is replaced below whenever a last
            // message exists.
            subtitle = thread.actionOwnerUiName;
            lastMessage = thread.lastMessage;
            if (lastMessage != null) {
                if(lastMessage.getSenderId().equals(GlideApplication.getCurrentUserId())) {
                    subtitle = selfLabel;
                } else {
                    // The name comes from the locally stored profile of the sender.
                    subtitle = Diablo1DatabaseHelper.getInstance().getUserProfile(lastMessage.getSenderId()).getFullName(GlideApplication.appContext);
                }
                // Photo and audio are checked through message helpers before the raw type strings.
                // A type that matches none of the branches leaves actionType at its previous
                // value.
                final String messageType = lastMessage.getType();
                // System messages map their content to accepted, join or leave, and any other
                // content falls to the generic action.
                if (messageType.equals("system")) {
                    String text = lastMessage.getContent();
                    if (text.equals("accepted")) {
                        actionType = ACTION_CHAT_ACCEPTED;
                    } else if (text.equals("active")) {
                        actionType = ACTION_JOIN;
                    } else if (text.equals("inactive")) {
                        actionType = ACTION_LEAVE;
                    } else {
                        actionType = ACTION_GENERIC;
                    }
                } else if (lastMessage.isPhoto()) {
                    actionType = ACTION_SENT_PHOTO;
                } else if (lastMessage.isAudio()) {
                    actionType = ChatSubtitle.ACTION_SENT_AUDIO;
                } else if ("video".equals(messageType)) {
                    actionType = ChatSubtitle.ACTION_SENT_VIDEO;
                } else if ("text".equals(messageType)) {
                    actionType = ChatSubtitle.ACTION_SENT_TEXT;
                } else if ("name".equals(messageType)) {
                    actionType = ChatSubtitle.ACTION_CHANGE_GROUP_NAME;
                }
            }

            updateView();
            return;
        }
    }
}
