// Stand-in for Firebase Authentication's profile change request (sign-in service, not served): the new photo URI for FirebaseUser.updateProfile.
package com.google.firebase.auth;

import android.net.Uri;

public class UserProfileChangeRequest {

    private final Uri photoUri;

    private UserProfileChangeRequest(Uri photoUri) {
        this.photoUri = photoUri;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    /**
     * Only the photo can be set in this stub; Firebase's builder also sets a display name.
     */
    public static class Builder {
        private Uri photoUri;

        public Builder setPhotoUri(Uri uri) {
            this.photoUri = uri;
            return this;
        }

        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest(photoUri);
        }
    }
}
