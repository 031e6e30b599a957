/*
 * Builds the view's text from an ordered list of pieces: addPiece only queues a piece, and nothing
 * shows until display() turns the whole list into one spanned string. The list survives display(),
 * so calling display() again shows the same pieces with no re-adding, while starting over needs
 * reset() first. Each piece is made through Piece.Builder, and an unset colour or size adds no
 * span, so that piece keeps the view's own look.
 */
package com.ixbeto.glideapp.ui;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;

/**
 * A TextView whose text is built from pieces, each with its own colour and size: add the pieces,
 * then display().
 */
public class SpannableTextView extends AppCompatTextView {

    /**
     * Kept between display() calls and cleared only by reset().
     */
    private final ArrayList<Piece> pieces = new ArrayList<>();

    public SpannableTextView(Context context) {
        super(context);
    }

    public SpannableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpannableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addPiece(Piece piece) {
        pieces.add(piece);
    }

    /**
     * Drops the pieces and the text.
     */
    public void reset() {
        pieces.clear();
        setText("");
    }

    /**
     * Shows the pieces added so far, in order.
     */
    public void display() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (Piece piece : pieces) {
            // Each piece's spans cover exactly its own characters: with pieces "Hi " and then
            // "there", the first spans 0 to 3 and the second spans 3 to 8.
            int start = builder.length();
            builder.append(piece.text);
            int end = builder.length();
            if (piece.textColor != null) {
                builder.setSpan(new ForegroundColorSpan(piece.textColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // A Builder that never had textSize called leaves 0, which this check treats as unset,
            // as it does any negative size.
            if (piece.textSize > 0) {
                builder.setSpan(new AbsoluteSizeSpan(piece.textSize), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        setText(builder);
    }

    /**
     * A run of text with its colour and size (in px); unset values keep the view's own.
     */
    public static class Piece {
        final String text;
        /**
         * An Integer so that "no colour" can be told apart from every int colour, 0 included.
         */
        final Integer textColor;
        final int textSize;

        public Piece(Builder builder) {
            this.text = builder.text;
            this.textColor = builder.textColor;
            this.textSize = builder.textSize;
        }

        public static class Builder {
            private final String text;
            private Integer textColor;
            private int textSize;

            public Builder(String text) {
                // Null text becomes empty, so display() can append every piece without a check.
                this.text = text == null ? "" : text;
            }

            public Builder textColor(int color) {
                this.textColor = color;
                return this;
            }

            public Builder textSize(int sizePx) {
                this.textSize = sizePx;
                return this;
            }
        }
    }
}
