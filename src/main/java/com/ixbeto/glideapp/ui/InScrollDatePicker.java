/*
 * Extends DatePicker so that on each ACTION_DOWN it asks its parent not to intercept the rest of
 * the gesture and, when the grandparent is a ScrollView, smooth-scrolls that ScrollView to x equal
 * to its width and y equal to its height.
 */
package com.ixbeto.glideapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.DatePicker;
import android.widget.ScrollView;

public class InScrollDatePicker extends DatePicker {

    public InScrollDatePicker(Context c, AttributeSet a){
        super(c,a);
    }

    /**
     * Always returns false, so the picker never takes events away from its own children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        // keep the enclosing scroll view from taking over the touch gesture
        switch (event.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
                ViewParent  p = getParent();
                if(p != null){
                    p.requestDisallowInterceptTouchEvent(true);
                }

                ViewParent pp = p.getParent();
                if(pp != null && pp instanceof ScrollView){
                    ScrollView s=(ScrollView)pp;
                    s.smoothScrollTo(s.getWidth(), s.getHeight());
                }
        }
        return false;
    }
}
