/*
 * Every callback has an empty default, so a screen implements only the events it reacts to and
 * ignores the rest.
 */
package com.ixbeto.glideapp.model;

/**
 * A watch screen that follows the watch's data (AppSettings): thumbnails and avatars as they
 * arrive from the phone, the thread list and the user's sign-in. Each screen overrides what it
 * shows.
 */
public interface ThumbnailListener {

    default void onThumbnailRequested() {
    }

    default void onThumbnailReceived() {
    }

    default void onUserSignedIn() {
    }

    default void onThreadListUpdated() {
    }
}
