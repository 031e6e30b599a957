/*
 * A text view that sets its typeface from an asset font path and styles ranges of its text with
 * spans taken from custom XML attributes: fonts, relative sizes, line heights and colors, plus a
 * start-side compound drawable. Each span attribute is a comma-separated list of "start|end|value"
 * specs, where start and end are integers, the literal "null", or names of integer resources.
 * Resolved bounds are kept in the shared start and end fields, so a "null" bound reuses whatever
 * an earlier spec set, even one of a different kind. Each applied span rebuilds a SpannableString
 * from the current text and calls setText, so spans pile up in the order fonts, sizes, line
 * spacing, colors.
 */
package com.ixbeto.glideapp.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineHeightSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;

import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.Utils;

import java.util.WeakHashMap;

public class TypefaceTextView extends AppCompatTextView {

    public static String DEFAULT_FONT_PATH = "fonts/Roboto-Medium.ttf";

    /**
     * The last resolved resource name and its id, kept so a repeated name skips the getIdentifier
     * lookup; the end pair below works the same way.
     */
    private String startResName;
    private int startResId;
    private String endResName;
    private int endResId;

    /**
     * Shared by every instance and keyed by asset path; the constructor creates it and
     * loadTypeface expects it to exist. Weak keys let entries drop out, in which case the font is
     * simply created again.
     */
    private static WeakHashMap<String, Typeface> typefaceCache;
    /**
     * Bounds for the span being built, null until some spec sets them and never reset to null, so
     * they carry over between specs and calls.
     */
    private Integer start = null;
    private Integer end = null;

    public TypefaceTextView(Context context) {

        this(context, null);
    }

    /**
     * The pipe is escaped because split takes a regex. For example "0|5|#FF0000" gives three
     * parts, while "0|5|" gives only two because split drops trailing empty strings, so it throws.
     */
    private static String[] parseSpanSpec(String s){
        String delimeter = "\\|";
        String[] ss = s.split(delimeter);
        String msg = "Exception in TypefaceTextView You must input an array with a delimiter | and length must == 3 ";
        if( ss == null || ss.length != 3 ){
            throw new RuntimeException( msg );
        }
        return ss;
    }

    /**
     * Input with no comma comes back as a one-element array holding the whole string.
     */
    private static String[] splitSpecs(String spec){
        String[] specs;
        String delimiter = ",";
        specs = spec.split(delimiter);
        if (specs == null){
            specs = new String[1];
            specs[0] = spec;
        }
        return specs;
    }

    /**
     * Returns null instead of throwing on non-numeric text, which lets callers fall back to a
     * resource-name lookup.
     */
    private Integer parseIntOrNull(String index){
        Integer intIndex = null;
        try {
            intIndex = Integer.parseInt(index);
        }catch (NumberFormatException ex){

        }
        return intIndex;
    }

    /**
     * "null" leaves start as it was. Text that is not an integer is looked up as an integer
     * resource in the app package; getIdentifier returns 0 for an unknown name and getInteger then
     * throws Resources.NotFoundException.
     */
    private void resolveStart(String index){
        if (index.equals("null")){
            return;
        }
        Integer intIndex = parseIntOrNull(index);
        if (intIndex != null){
            start = intIndex;
        }else {
            Resources res = getResources();
            if (index.equals(startResName)){
                //same id
                start = res.getInteger(startResId);
            }else {
                startResName = index;
                int id = res.getIdentifier(index, "integer", getContext().getPackageName());
                startResId = id;
                start = res.getInteger(id);
            }
        }
    }

    /**
     * Same rules as resolveStart, writing to end and its own name and id cache.
     */
    private void resolveEnd(String index){
        if (index.equals("null")){
            return;
        }
        Integer intIndex = parseIntOrNull(index);
        if (intIndex != null){
            end = intIndex;
        }else {
            Resources res = getResources();
            if (index.equals(endResName)){
                //same id
                end = res.getInteger(endResId);
            }else {
                endResName = index;
                int id = res.getIdentifier(index, "integer", getContext().getPackageName());
                endResId = id;
                end = res.getInteger(id);
            }
        }
    }

    /**
     * Cache hit returns the stored Typeface; otherwise the font is created from the assets folder
     * and stored under its path.
     */
    public Typeface loadTypeface(String font, Context context){
        Typeface typeface = typefaceCache.get(font);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), font);
            typefaceCache.put(font, typeface);
        }
        return typeface;
    }

    /**
     * The color goes through Color.parseColor, which accepts forms like "#RRGGBB" and throws on
     * text it cannot read. With text "Hello world" (length 11), "6|11|#FF0000" colors "world",
     * while "6|12|#FF0000" logs a warning and returns, skipping the remaining specs.
     */
    public void setSubStringColor(String spanSpecs){
        String[] specs = splitSpecs(spanSpecs);
        for (int idxSpan = 0; idxSpan < specs.length; ++idxSpan){
            String spanSpec = specs[idxSpan];
            String[] factors = parseSpanSpec(spanSpec);
            String colorSpecString = null;
            for (int idx = 0; idx < factors.length; ++idx){
                switch (idx){
                    case 0:
                        resolveStart(factors[idx]);
                        break;
                    case 1:
                        resolveEnd(factors[idx]);
                        break;
                    case 2:
                        colorSpecString = factors[idx];
                        break;
                }
            }
            // A spec is skipped if no spec so far has set start or end.
            if (colorSpecString != null && start != null && end != null){
                int textLength = getText().length();
                if (textLength >= end){
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor(colorSpecString));

                    SpannableString spannableString = new SpannableString(getText());
                    spannableString.setSpan(colorSpan, start, end, 0);

                    setText(spannableString);
                }else {
                    String msg = "CANT SET SPAN mToPos > textLength mToPos = " + end + "   textLength = " + textLength;
                    Utils.log("TypefaceTextView", msg, Log.WARN);
                    return;
                }
            }
        }
    }

    /**
     * Unlike the other span kinds, missing bounds default to the whole text here, and since those
     * defaults are stored in the fields they also apply to later specs. The value must be an
     * integer line height in pixels before density scaling; anything else skips the spec.
     */
    public void setSubStringLineSpacing(String spanSpecs){
        String[] specs = splitSpecs(spanSpecs);
        for (int idxSpan = 0; idxSpan < specs.length; ++idxSpan){
            String spanSpec = specs[idxSpan];
            String[] factors = parseSpanSpec(spanSpec);
            Integer lineSpaceSizeString = null;
            for (int idx = 0; idx < factors.length; ++idx){
                switch (idx){
                    case 0:
                        resolveStart(factors[idx]);
                        break;
                    case 1:
                        resolveEnd(factors[idx]);
                        break;
                    case 2:
                        lineSpaceSizeString = parseIntOrNull(factors[idx]);
                        break;
                }
            }
            if (lineSpaceSizeString != null){
                if(start == null){
                    start = 0;
                }
                if (end == null){
                    end = getText().length();
                }

                int textLength = getText().length();
                if (textLength >= end){
                    CustomLineHeightSpan lineHeightSpan = new CustomLineHeightSpan(lineSpaceSizeString);

                    SpannableString spannableString = new SpannableString(getText());
                    spannableString.setSpan(lineHeightSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    setText(spannableString);
                }else {
                    String msg = "CANT SET SPAN mToPos > textLength mToPos = " + end + "   textLength = " + textLength;
                    Utils.log("TypefaceTextView", msg, Log.WARN);
                    return;
                }
            }
        }
    }

    /**
     * Loads the asset font at the given path through the shared cache and applies it to the whole
     * view.
     */
    public void setTypeface(String font) {
        Typeface typeface = loadTypeface(font, getContext());
        setTypeface(typeface);
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * In the layout editor it returns before any custom attribute is read. The attributes are read
     * by position: 0 base font, 1 drawable, 2 colors, 3 line spacing, 4 sizes, 5 font spans.
     */
    public TypefaceTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (isInEditMode()) {
            return;
        }
        if (typefaceCache == null){
            typefaceCache = new WeakHashMap<>(5);
        }

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TypefaceTextView);

        if (typedArray != null) {

            String regularFont = typedArray.getString(0);
            String textColors = typedArray.getString(2);
            String textSizes = typedArray.getString(4);
            String lineSpacings = typedArray.getString(3);
            String fontSpans = typedArray.getString(5);

            if (regularFont != null) {
                Typeface typeface = loadTypeface(regularFont, context);
                setTypeface(typeface);
            }

            // Font spans use SPAN_INCLUSIVE_INCLUSIVE. An out-of-range end only breaks this loop,
            // so the constructor still goes on to the other attributes.
            if (fontSpans != null){
                String[] specs = splitSpecs(fontSpans);
                for (int idxSpan = 0; idxSpan < specs.length; ++idxSpan){
                    String spanSpec = specs[idxSpan];
                    String[] factors = parseSpanSpec(spanSpec);
                    String fontPath = null;
                    for (int idx = 0; idx < factors.length; ++idx){
                        switch (idx){
                            case 0:
                                resolveStart(factors[idx]);
                                break;
                            case 1:
                                resolveEnd(factors[idx]);
                                break;
                            case 2:
                                fontPath = factors[idx];
                                break;
                        }
                    }
                    if (fontPath != null && start != null && end != null){
                        int textLength = getText().length();
                        if (textLength >= end){
                            Typeface typeface = loadTypeface(fontPath, context);
                            CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan("", typeface);

                            SpannableString spannableString = new SpannableString(getText());
                            spannableString.setSpan(typefaceSpan, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                            setText(spannableString);
                        }else {
                            String msg = "CANT SET SPAN mToPos > textLength mToPos = " + end + "   textLength = " + textLength;
                            Utils.log("TypefaceTextView", msg, Log.WARN);
                            break;
                        }
                    }
                }
            }

            // The value is a size multiplier, so "0|5|1.5" draws the first five characters at one
            // and a half times the text size. A value that is not a float skips the spec.
            if (textSizes != null){
                String[] specs = splitSpecs(textSizes);
                for (int idxSpan = 0; idxSpan < specs.length; ++idxSpan){
                    String spanSpec = specs[idxSpan];
                    String[] factors = parseSpanSpec(spanSpec);
                    Float sizeString = null;
                    for (int idx = 0; idx < factors.length; ++idx){
                        switch (idx){
                            case 0:
                                resolveStart(factors[idx]);
                                break;
                            case 1:
                                resolveEnd(factors[idx]);
                                break;
                            case 2:
                                try {
                                    sizeString = Float.parseFloat(factors[idx]);
                                }catch (NumberFormatException e){
                                    sizeString = null;
                                }
                                break;
                        }
                    }
                    if (sizeString != null && start != null && end != null){
                        int textLength = getText().length();
                        if (textLength >= end){
                            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(sizeString);

                            SpannableString spannableString = new SpannableString(getText());
                            spannableString.setSpan(sizeSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            setText(spannableString);
                        }else {
                            String msg = "CANT SET SPAN mToPos > textLength mToPos = " + end + "   textLength = " + textLength;
                            Utils.log("TypefaceTextView", msg, Log.WARN);
                            break;
                        }
                    }
                }
            }

            // Applied after fonts and sizes through the public methods, which share the same start
            // and end fields.
            if (lineSpacings != null){
                setSubStringLineSpacing(lineSpacings);
            }
            if (textColors != null){
                setSubStringColor(textColors);
            }



            // Before Lollipop the id is read and resolved through AppCompatResources instead of
            // calling TypedArray.getDrawable directly.
            Drawable drawableLeft;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawableLeft = typedArray.getDrawable(1);
            }else {
                int drawableLeftResourceId = typedArray.getResourceId(1, -1);
                if (drawableLeftResourceId != -1) {
                    drawableLeft = AppCompatResources.getDrawable(context, drawableLeftResourceId);
                }else {
                    drawableLeft = null;
                }
            }

            // From API 17 the drawable goes at the start side, so it shows on the right in
            // right-to-left layouts; older versions always put it on the left.
            if (Build.VERSION.SDK_INT >= 17) {
                this.setCompoundDrawablesRelativeWithIntrinsicBounds(drawableLeft, null, null, null);
            } else {
                this.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
            }
            // Recycled only after every attribute has been read.
            typedArray.recycle();

        }
    }

    /**
     * Forces each line it covers to a fixed height by editing the font metrics for that line.
     */
    private class CustomLineHeightSpan implements LineHeightSpan.WithDensity{
        private int lineHeight;
        private float ascentRatio = 0;

        public CustomLineHeightSpan(int lineHeight){
            this.lineHeight = lineHeight;
        }

        @Override
        public void chooseHeight(CharSequence charSequence, int i, int i1, int i2, int i3, Paint.FontMetricsInt fontMetricsInt) {
            // With no paint, the target height gets no density scaling.
            chooseHeight(charSequence, i, i1, i2, i3, fontMetricsInt, null);
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm, TextPaint paint) {
            int targetHeight = this.lineHeight;

            if (paint != null) {
                // The compound assignment truncates to int, so 20 at density 2.75 becomes 55.
                targetHeight *= paint.density;
            }

            // When the natural height is too small, the extra space goes above the text. For
            // example top -30, bottom 8 and target 50 give a height of 38, so ascent drops by 12
            // and top becomes -42.
            int bottom = fm.bottom;
            if (bottom - fm.top < targetHeight) {
                fm.ascent -= targetHeight - (bottom - fm.top);
                fm.top = bottom - targetHeight;
            } else {
                // Ratio of the capital letters' height to the font ascent, measured once.
                if (this.ascentRatio == 0) {
                    // The ratio is measured once per span with a default Paint at size 100, not
                    // with the span's typeface; 0 marks it as not yet measured. bounds.top and
                    // ascent are both negative, so the ratio is positive.
                    Paint p = new Paint();
                    p.setTextSize(100);
                    Rect bounds = new Rect();
                    String letters = "ABCDEFG";
                    p.getTextBounds(letters, 0, letters.length(), bounds);
                    this.ascentRatio = bounds.top / p.ascent();

                }

                // Estimates the space capital letters need above the baseline, then picks one of
                // three ways to shrink the line. For example top -40 with ratio 0.7 gives 28; with
                // descent 10 and target 36, 36 - 10 is below 28 but 36 is at least 28, so top and
                // ascent become -28 and bottom and descent become 8.
                int topPadding = (int) Math.ceil(-fm.top * this.ascentRatio);
                int descent = fm.descent;
                // Room for the capitals plus the descent: the bottom is kept and only the top is
                // trimmed.
                if (targetHeight - descent >= topPadding) {
                    fm.top = fm.bottom - targetHeight;
                    fm.ascent = descent - targetHeight;
                } else if (targetHeight >= topPadding) {
                    fm.top = fm.ascent = -topPadding;
                    fm.bottom = fm.descent = fm.top + targetHeight;
                } else {
                    // Even the capitals do not fit, so the line keeps only the target height above
                    // the baseline and loses its descent.
                    fm.top = fm.ascent = -targetHeight;
                    fm.bottom = fm.descent = 0;
                }
            }
        }
    }

    /**
     * The family string passed to super goes unused, because both state callbacks apply the stored
     * Typeface directly.
     */
    private class CustomTypefaceSpan extends TypefaceSpan {
        private final Typeface typeface;
        public CustomTypefaceSpan(String family, Typeface type) {
            super(family);
            typeface = type;
        }

        private void applyTypeface(Paint paint, Typeface tf) {
            Typeface oldTf = paint.getTypeface();
            final int oldStyle;
            if (oldTf == null) {
                oldStyle = 0;
            } else {
                oldStyle = oldTf.getStyle();
            }
            // Works out which styles the paint already had that the new font lacks. If the paint
            // was bold and tf is plain, fake is BOLD, so bold is synthesized; italic is imitated
            // with a -0.25 skew. These settings are turned on here and never cleared.
            final int fake = oldStyle & ~tf.getStyle();
            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }
            if ((fake & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }
            paint.setTypeface(tf);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            applyTypeface(ds, typeface);
        }


        /**
         * Applied for measurement as well as drawing, so layout widths match the glyphs that are
         * drawn.
         */
        @Override
        public void updateMeasureState(TextPaint paint) {
            applyTypeface(paint, typeface);
        }

    }
}
