// Stand-in for Firebase Authentication's user (sign-in service, not served): the profile fields of a signed-in user, changed through updateProfile.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private String email;
    private String phoneNumber;
    private Uri photoUrl;

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    /**
     * Only a non-null photo URI changes the profile here, and the task succeeds at once; Firebase
     * sends the change to its server, so that task can fail.
     */
    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        if (request.getPhotoUri() != null) {
            photoUrl = request.getPhotoUri();
        }
        return Tasks.forResult(null);
    }
}
