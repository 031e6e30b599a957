// Stand-in for the Facebook SDK 3.x Session (sign-in; 3.x is not served and the 4.x SDK on the class path has no Session): a session is open while the 4.x SDK holds an unexpired access token.
package com.facebook;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private final AccessToken accessToken;

    Session(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    /** The session of the 4.x SDK's current access token (closed when the SDK is not set up). */
    static Session getActiveSession() {
        AccessToken token = null;
        if (FacebookSdk.isInitialized()) {
            token = AccessToken.getCurrentAccessToken();
        }
        return new Session(token);
    }

    public boolean isOpened() {
        return accessToken != null && !accessToken.isExpired();
    }

    public boolean isClosed() {
        return !isOpened();
    }

    SessionState getState() {
        return isOpened() ? SessionState.OPENED : SessionState.CLOSED;
    }
}
