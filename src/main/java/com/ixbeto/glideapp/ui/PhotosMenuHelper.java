/*
 * Starts the pick-image intent built by ImageUtils from whichever activity GlideApplication
 * reports as current, so that activity receives the result.
 */
package com.ixbeto.glideapp.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.ImageUtils;
import com.ixbeto.glideapp.Utils.Utils;

/**
 * Opens the phone's photo picker from the viewfinder, to send a picture. The picked image comes
 * back to the chat screen's onActivityResult with REQUEST_PICK_PHOTO.
 */
public class PhotosMenuHelper {

    /**
     * The activity's onActivityResult tells the picked photo apart from other results by this
     * code.
     */
    public static final int REQUEST_PICK_PHOTO = 4101;

    public static void openPhotosMenu() {
        Activity activity = GlideApplication.getCurrentActivity();
        // With no current activity, or one that is finishing, the call is only logged and no
        // picker opens.
        if (activity == null || activity.isFinishing()) {
            Utils.log("PhotosMenuHelper", "openPhotosMenu() without a visible activity", 3);
            return;
        }
        try {
            activity.startActivityForResult(ImageUtils.createPickImageIntent(), REQUEST_PICK_PHOTO);
        } catch (ActivityNotFoundException e) {
            // No app on the device handles the pick intent, so a two-second message bar is shown
            // instead.
            Snackbar.make(activity, R.string.photos_picker_missing, 2000L).show();
        }
    }
}
