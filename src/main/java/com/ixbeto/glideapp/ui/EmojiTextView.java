/*
 * A TextView that shows emoji as inline images. setEmojiText turns the text into HTML image tags
 * through EmojiUtils and parses them with Html.fromHtml. The image getter then resolves each tag's
 * source to a drawable in the app's own package.
 */
package com.ixbeto.glideapp.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixbeto.glideapp.Utils.EmojiUtils;

public class EmojiTextView extends TextView {

    /**
     * Kept so that the image getter can read the package name when it looks up drawables by name.
     */
    Context context;

    public EmojiTextView(Context context) {
        super(context);
        this.context = context;
    }

    public EmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public EmojiTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    private Html.ImageGetter imageGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            Drawable d;
            int id = getResources().getIdentifier(source, "drawable", context.getPackageName());
            d = getResources().getDrawable(id);
            // Bounds are 125% of the intrinsic size, so a 32x32 drawable is drawn at 40x40.
            d.setBounds(0, 0, (int) (d.getIntrinsicWidth() * 1.25), (int) (d.getIntrinsicHeight() * 1.25));
            return d;
        }
    };

    public void setEmojiText(String text) {
        Spanned toDisplay = Html.fromHtml(EmojiUtils.toImageTags(text), imageGetter, null);
        setText(toDisplay);
    }
}
