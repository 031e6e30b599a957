// Stand-in for the Facebook SDK 3.x UiLifecycleHelper (sign-in and share; 3.x is not served): reports the Session stand-in's state on resume and hands share results from the 4.x SDK to the caller's FacebookDialog.Callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

    private final Session.StatusCallback callback;
    private FacebookDialog.PendingCall pendingCall;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        reportSessionState();
    }

    public void onResume() {
        reportSessionState();
    }

    public void onStop() {
    }

    /**
     * Nothing is saved here, unlike the 3.x helper, which puts the session and pending dialog call
     * in the bundle, so a pending share is lost when the activity is recreated.
     */
    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        pendingCall = null;
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
        this.pendingCall = pendingCall;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {
        FacebookDialog.PendingCall call = pendingCall;
        if (call != null && call.handleActivityResult(requestCode, resultCode, data)) {
            pendingCall = null;
            if (dialogCallback != null) {
                if (call.getError() != null) {
                    dialogCallback.onError(call, call.getError(), call.getResultData());
                } else {
                    dialogCallback.onComplete(call, call.getResultData());
                }
            }
        }
    }

    private void reportSessionState() {
        if (callback != null) {
            Session session = Session.getActiveSession();
            callback.call(session, session.getState(), null);
        }
    }
}
