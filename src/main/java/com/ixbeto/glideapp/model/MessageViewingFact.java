/*
 * Gives a fun-fact sentence about a user and a message. If the presence action for the message has
 * type 8 it uses the typing string; otherwise it uses a viewing string, with a separate wording
 * when the user's viewer count is exactly 1.
 */
package com.ixbeto.glideapp.model;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.managers.PresenceManager;

public class MessageViewingFact extends FunFact {
    private final GlideUser user;

    public MessageViewingFact(String messageId, GlideUser user) {
        super(messageId);
        this.user = user;
    }

    @Override
    public String describe() {
        PresenceManager.GlideAction action = PresenceManager.getInstance().getAction(text);
        // A missing action counts as not type 8.
        boolean recording = action != null && action.actionType == 8;
        String firstName = user.getDisplayFirstName(GlideApplication.appContext);
        if (recording) {
            return GlideApplication.appContext.getString(R.string.sender_typing, firstName);
        } else {
            // The count is read by the user's Glide id. A count of 1 fills the first name in
            // twice; any other count, including 0, uses the general viewing string.
            int count = PresenceManager.getInstance().getViewerCount(user.getGlideId());
            if (count == 1) {
                return GlideApplication.appContext.getString(R.string.sender_viewing_only, firstName, firstName);
            }
            return GlideApplication.appContext.getString(R.string.sender_viewing, firstName);
        }
    }
}
