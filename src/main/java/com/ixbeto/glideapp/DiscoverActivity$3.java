/*
 * Upload-complete callback for the picked profile picture. It clears the activity's pendingBitmap,
 * so getDiscoverBitmap no longer falls back to it. It then stores the link as the current user's
 * picture URL and shows a success toast.
 */
package com.ixbeto.glideapp;

import com.ixbeto.glideapp.Utils.S3Uploader;
import com.ixbeto.glideapp.managers.ToastManager;

class DiscoverActivity$3 implements S3Uploader.onUploadComplete {
    final DiscoverActivity activity;

    DiscoverActivity$3(final DiscoverActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onComplete(final String link) {
        activity.pendingBitmap = null;
        GlideApplication.getCurrentUser().setPicUrl(link);
        ToastManager.getInstance().show(
                activity.getString(R.string
                        .profile_edit_success), 1);
    }
}
