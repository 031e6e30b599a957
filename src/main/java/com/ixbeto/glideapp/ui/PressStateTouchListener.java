/*
 * Gives clickable, enabled views a press animation: a touch down scales the view to 1.4 with a
 * strong overshoot over 500 ms, and release or cancel springs it back to 1.0 over 1000 ms.
 */
package com.ixbeto.glideapp.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.ixbeto.glideapp.Utils.GlideViewAnimator;

public class PressStateTouchListener implements View.OnTouchListener {


    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
       switch (event.getAction()){
           case MotionEvent.ACTION_DOWN:
               if(v.isClickable() && v.isEnabled()) {
                   GlideViewAnimator.onViewPressed(v);
                   v.animate().withLayer().scaleX(1.4f).scaleY(1.4f).setInterpolator(new OvershootInterpolator(4.0f)).setDuration(500).start();
               }
               break;
           case MotionEvent.ACTION_UP:
           case MotionEvent.ACTION_CANCEL:
               if(v.isClickable() && v.isEnabled()) {
                   // Stops the grow animation first, so the shrink starts from whatever scale was
                   // reached.
                   v.animate().cancel();
                   v.animate().withLayer().scaleX(1.0f).scaleY(1.0f).setInterpolator(new OvershootInterpolator(1.0f)).setDuration(1000).start();
               }
               break;
       }
        // Returning false leaves the event to the view's own handling, so clicks still fire.
        return false;
    }
}
