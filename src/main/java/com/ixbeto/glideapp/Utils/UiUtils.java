/*
 * Static helper that resolves drawable resource ids through AppCompatResources against
 * GlideApplication.appContext; it holds no state.
 */
package com.ixbeto.glideapp.Utils;

import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

import com.ixbeto.glideapp.GlideApplication;

public class UiUtils {

    /**
     * Only static members, so it is never instantiated.
     */
    private UiUtils() {
    }

    /**
     * Loads a drawable (vector drawables included) with the app's theme; none for the id 0.
     */
    public static Drawable getDrawable(int resId) {
        if (resId == 0) {
            return null;
        }
        return AppCompatResources.getDrawable(GlideApplication.appContext, resId);
    }
}
