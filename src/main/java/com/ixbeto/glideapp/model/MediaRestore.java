/*
 * Carries only the message id, set once in the constructor and read directly through the public
 * final field.
 */
package com.ixbeto.glideapp.model;

/**
 * A message whose media the server made available again (restore push); shown as a notification.
 */
public class MediaRestore {

    public final String messageId;

    public MediaRestore(String messageId) {
        this.messageId = messageId;
    }
}
