/*
 * Reads the favorite action from the GSDO it holds, and process() writes that action into the
 * stored message through Diablo1DatabaseHelper. With no GSDO the getters return null or -1 and
 * process() does nothing.
 */
package com.ixbeto.protocol;

import android.text.TextUtils;
import android.util.Log;

import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.model.GlideMessage;

/**
 * Read-only view over the favorite-action part of a GSDO (type 23): a message was added to (1) or
 * removed from (2) the user's favorites.
 */
public class GsdoFavoriteActionWrapper {

    private Gsdo.GSDO gsdo = null;

    public GsdoFavoriteActionWrapper(Gsdo.GSDO gsdo) {
        this.gsdo = gsdo;
    }

    public Gsdo.GsdoFavoriteAction getFavoriteAction() {
        if (gsdo == null) {
            return null;
        }
        return gsdo.getFavoriteAction();
    }

    public String getKey() {
        if (gsdo == null) {
            return null;
        }
        return gsdo.getFavoriteAction().getFavoriteId();
    }

    public int getActionType() {
        if (gsdo == null) {
            // -1 stands for "no GSDO", a case process() never reaches because it returns before
            // reading the type.
            return -1;
        }
        return gsdo.getFavoriteAction().getActionType();
    }

    /**
     * Applies the action to the stored message: adding sets its favorite id, removing clears it. A
     * message that is not stored is left alone.
     */
    public void process() {
        if (gsdo == null) {
            return;
        }
        String messageId = gsdo.getFavoriteAction().getMessageId();
        // An empty message id ends processing before any database lookup.
        if (TextUtils.isEmpty(messageId)) {
            return;
        }
        GlideMessage message = Diablo1DatabaseHelper.getInstance().getMessage(messageId);
        if (message == null) {
            Utils.log("GsdoFavoriteActionWrapper", "process() - no stored message for " + messageId, Log.DEBUG);
            return;
        }
        // Only action type 1 sets the favorite id to the key; any other value, 2 or otherwise,
        // clears it to null.
        message.setFavoriteId(getActionType() == 1 ? getKey() : null);
        // The whole message, with its new favorite id, is written back through updateMessage.
        Diablo1DatabaseHelper.getInstance().updateMessage(message);
    }
}
