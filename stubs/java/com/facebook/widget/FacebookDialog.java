// Stand-in for the Facebook SDK 3.x FacebookDialog (share; 3.x is not served): a link share is handed on to the 4.x SDK's ShareDialog, whose result comes back through the PendingCall.
package com.facebook.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

public class FacebookDialog {

    public interface Callback {
        void onError(PendingCall pendingCall, Exception error, Bundle data);

        void onComplete(PendingCall pendingCall, Bundle data);
    }

    private final Activity activity;
    private final String link;

    private FacebookDialog(Activity activity, String link) {
        this.activity = activity;
        this.link = link;
    }

    /**
     * Opens the share dialog. Throws when the 4.x SDK cannot show it (for example when it is not
     * set up).
     */
    public PendingCall present() {
        final PendingCall call = new PendingCall();
        ShareDialog dialog = new ShareDialog(activity);
        dialog.registerCallback(call.callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                call.resultData.putString("postId", result.getPostId());
            }

            @Override
            public void onCancel() {
                call.resultData.putBoolean("cancelled", true);
            }

            @Override
            public void onError(FacebookException error) {
                call.error = error;
            }
        });
        // Only a link can be shared here, through the 4.x ShareDialog; the 3.x builder's other
        // fields, such as name, caption and picture, have no counterpart in this stub.
        dialog.show(new ShareLinkContent.Builder().setContentUrl(Uri.parse(link)).build());
        return call;
    }

    public static class PendingCall {
        final CallbackManager callbackManager = CallbackManager.Factory.create();
        final Bundle resultData = new Bundle();
        Exception error;

        public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
            return callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        public Exception getError() {
            return error;
        }

        public Bundle getResultData() {
            return resultData;
        }
    }

    public static class ShareDialogBuilder {
        private final Activity activity;
        private String link;

        public ShareDialogBuilder(Activity activity) {
            this.activity = activity;
        }

        public ShareDialogBuilder setLink(String link) {
            this.link = link;
            return this;
        }

        public FacebookDialog build() {
            if (link == null) {
                throw new FacebookException("a link is required");
            }
            return new FacebookDialog(activity, link);
        }
    }
}
