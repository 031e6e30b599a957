/*
 * An EditText that, on each text change, measures the text's encoded size and hands the
 * framework's change callback a copy shortened by one character whenever that size exceeds 1200
 * bytes.
 */
package com.ixbeto.glideapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class CustomEditText extends EditText {
    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        String whatAmIToSetMate;
        int lengthAfterUse;
        // getBytes uses the platform default charset, so the limit counts bytes rather than
        // characters; a 1201-byte text loses its last character and a lengthAfter of 5 is passed
        // on as 4.
        if (text.toString().getBytes().length > 1200) {
            String tmp = text.toString();
            whatAmIToSetMate = tmp.substring(0, tmp.length() - 1);
            lengthAfterUse = lengthAfter - 1;
        } else {
            whatAmIToSetMate = text.toString();
            lengthAfterUse = lengthAfter;
        }
        super.onTextChanged(whatAmIToSetMate, start, lengthBefore, lengthAfterUse);
    }
}
