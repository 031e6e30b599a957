/*
 * Both overlays are plain TextViews made by createLabel and found again by fixed ids in the
 * container, so each call updates or replaces the earlier view instead of stacking copies. The
 * work is posted to the container and runs later, in the order of the calls. The pill is reused
 * until a null message removes it, while the bubble is rebuilt on every call and removes itself on
 * a tap or after BUBBLE_DURATION_MS.
 */
package com.ixbeto.glideapp.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.GlideUser;

/**
 * Builds the small overlays of the chat screen: the "older message" pill at the top of the
 * history and the bubble that announces a new message. Both may be called from any thread; the
 * views are changed on the container's thread.
 */
public class WalkieTalkieUiBuilder {

    /** How long a new-message bubble stays when it isn't tapped. */
    private static final long BUBBLE_DURATION_MS = 4000;

    /**
     * Shows the pill that leads to an older unseen message, or removes it when message is null.
     */
    public static void showIndicator(final Context context, final ViewGroup container, final GlideMessage message,
                                     final View.OnClickListener listener) {
        container.post(new Runnable() {
            @Override
            public void run() {
                // Reusing the existing pill means that repeated calls only swap its listener and
                // never add a second pill.
                View old = container.findViewById(R.id.older_message_indicator);
                if (message == null) {
                    if (old != null) {
                        container.removeView(old);
                    }
                    return;
                }
                TextView pill = old instanceof TextView ? (TextView) old : null;
                if (pill == null) {
                    pill = createLabel(context, Color.rgb(0x45, 0x27, 0xA0));
                    pill.setId(R.id.older_message_indicator);
                    container.addView(pill, layoutParams(Gravity.TOP | Gravity.CENTER_HORIZONTAL, dp(context, 8)));
                }
                pill.setText(R.string.older_message_indicator);
                pill.setOnClickListener(listener);
                // Moves the pill to the end of the container's children, so it draws above views
                // added after it.
                pill.bringToFront();
            }
        });
    }

    /**
     * Shows a bubble with the sender and the message; it goes away after a few seconds, or on a
     * tap, which also runs the listener.
     *
     * @param isConversationListVisible the bubble sits over the conversation list (top) rather
     *                                  than the chat (bottom)
     * @param yOffset                   extra distance from the bottom, above the message input
     */
    public static void showBubbleNotification(final Context context, final ViewGroup container, final GlideMessage message,
                                              final GlideUser user, final View.OnClickListener listener,
                                              final boolean isConversationListVisible, final int yOffset) {
        container.post(new Runnable() {
            @Override
            public void run() {
                // At most one bubble shows at a time, because the previous one is removed before
                // the new one is built.
                View old = container.findViewById(R.id.new_message_bubble);
                if (old != null) {
                    container.removeView(old);
                }
                final TextView bubble = createLabel(context, Color.rgb(0x32, 0x32, 0x32));
                bubble.setId(R.id.new_message_bubble);
                bubble.setMaxLines(2);
                bubble.setEllipsize(TextUtils.TruncateAt.END);
                String sender = user != null ? user.getFullName(context) : null;
                // Only a "text" message with non-empty text shows its words; any other type, or an
                // empty text, shows the generic new-message string. When a sender name is known it
                // goes in front, so a name N and the text "hi" give "N: hi".
                String body = "text".equals(message.getType()) && !TextUtils.isEmpty(message.getText())
                        ? message.getText() : context.getString(R.string.bubble_new_message);
                bubble.setText(TextUtils.isEmpty(sender) ? body : sender + ": " + body);
                bubble.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap removes the bubble before it runs the caller's listener.
                        container.removeView(bubble);
                        if (listener != null) {
                            listener.onClick(v);
                        }
                    }
                });
                int gravity = (isConversationListVisible ? Gravity.TOP : Gravity.BOTTOM) | Gravity.CENTER_HORIZONTAL;
                FrameLayout.LayoutParams lp = layoutParams(gravity, dp(context, 12));
                // yOffset counts only when the bubble sits at the bottom: on a density-2 screen
                // the 12 dp margin is 24 px, and a yOffset of 100 makes the bottom margin 124.
                if (!isConversationListVisible) {
                    lp.bottomMargin += yOffset;
                }
                container.addView(bubble, lp);
                // The timed removal targets only this bubble, so it leaves alone any newer bubble
                // that replaced it.
                bubble.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        container.removeView(bubble);
                    }
                }, BUBBLE_DURATION_MS);
            }
        });
    }

    /**
     * Gives both overlays the same look: a rounded background in the given colour, white 14 sp
     * text and 16 dp by 8 dp padding.
     */
    private static TextView createLabel(Context context, int backgroundColor) {
        TextView label = new TextView(context);
        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        background.setCornerRadius(dp(context, 18));
        label.setBackground(background);
        label.setTextColor(Color.WHITE);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int padH = dp(context, 16);
        int padV = dp(context, 8);
        label.setPadding(padH, padV, padH, padV);
        return label;
    }

    /**
     * Sets the same margin on all four sides; a caller adds to the bottom margin afterwards where
     * it needs more.
     */
    private static FrameLayout.LayoutParams layoutParams(int gravity, int margin) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
        lp.setMargins(margin, margin, margin, margin);
        return lp;
    }

    private static int dp(Context context, float dp) {
        // Multiplies by the screen density and truncates to an int: 8 dp is 12 px at density 1.5,
        // while at 1.33 it is 10.64 and is kept as 10.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
