// Stand-in for FirebaseUI Auth (sign-in screens, not served): signing out clears the FirebaseAuth stand-in's user.
package com.firebase.ui.auth;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

public class AuthUI {

    private static AuthUI instance;

    private AuthUI() {
    }

    public static synchronized AuthUI getInstance() {
        if (instance == null) {
            instance = new AuthUI();
        }
        return instance;
    }

    public Task<Void> signOut(Context context) {
        // Only FirebaseAuth is signed out; the real AuthUI also signs out of its providers.
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }
}
