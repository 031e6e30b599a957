/*
 * Draws itself entirely in onDraw from two flags: playing picks pause bars or a play triangle, and
 * playable sets the enabled state and the opacity. Every icon size is derived from the smaller
 * padded side, so the icon stays inside the circle at any view size.
 */
package com.ixbeto.glideapp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round button that shows a play triangle or pause bars. A clip that can't be played is drawn
 * faded and takes no clicks.
 */
public class PlayPauseButton extends View {

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path playPath = new Path();
    private boolean playing;
    private boolean playable = true;

    public PlayPauseButton(Context context) {
        this(context, null);
    }

    public PlayPauseButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayPauseButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        circlePaint.setColor(Color.argb(0x99, 0, 0, 0));
        iconPaint.setColor(Color.WHITE);
        setClickable(true);
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setIsPlaying(boolean playing) {
        if (this.playing != playing) {
            this.playing = playing;
            // Screen readers hear the action a tap would take: "pause" while playing, "play"
            // otherwise.
            setContentDescription(playing ? "pause" : "play");
            // Redraws only when the state actually changes.
            invalidate();
        }
    }

    public void setIsPlayable(boolean playable) {
        this.playable = playable;
        // A disabled view takes no clicks, and an alpha of 0.4 draws it faded.
        setEnabled(playable);
        setAlpha(playable ? 1f : 0.4f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // Size inside the padding. For example, a 100 x 80 view with 10 px of padding all round
        // has w = 80 and h = 60, which gives radius 30 centred at (50, 40).
        float size = Math.min(w, h);
        // Zero or negative before layout, or when padding fills the view; then nothing is drawn.
        if (size <= 0) {
            return;
        }
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        float radius = size / 2f;
        canvas.drawCircle(cx, cy, radius, circlePaint);

        // The icon's half-extent is 45% of the radius: radius 30 gives icon 13.5.
        float icon = radius * 0.45f;
        if (playing) {
            // With icon 13.5, each bar is about 7.4 px wide and stands 4.7 px from the centre
            // line, so the bars run from cx - 12.2 to cx + 12.2.
            float barWidth = icon * 0.55f;
            float gap = icon * 0.35f;
            canvas.drawRect(cx - gap - barWidth, cy - icon, cx - gap, cy + icon, iconPaint);
            canvas.drawRect(cx + gap, cy - icon, cx + gap + barWidth, cy + icon, iconPaint);
        } else {
            // The triangle is shifted right a little so it looks centred.
            float shift = icon * 0.2f;
            // The path is reused across frames, so it is reset before each triangle is built.
            playPath.reset();
            // With icon 13.5 the shift is 2.7, so the flat left edge sits at cx - 10.8 and the tip
            // at cx + 16.2.
            playPath.moveTo(cx - icon + shift, cy - icon);
            playPath.lineTo(cx + icon + shift, cy);
            playPath.lineTo(cx - icon + shift, cy + icon);
            playPath.close();
            canvas.drawPath(playPath, iconPaint);
        }
    }
}
