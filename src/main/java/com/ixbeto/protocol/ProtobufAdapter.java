/*
 * Parses raw bytes into a server data object and hands it, based on its numeric type, to one
 * callback of the listener given at construction, after wrapping it in the matching wrapper class.
 * One type goes to the presence manager singleton instead of the listener, several types are
 * accepted and dropped, and unknown types are only logged. Callers use the boolean result to learn
 * whether the bytes could be parsed.
 */
package com.ixbeto.protocol;

import android.util.Log;

import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.PresenceManager;

import app.log.StringHelper;

public class ProtobufAdapter {

    private  GlideWebSocketListener listener = null;

    public ProtobufAdapter( GlideWebSocketListener listener) {
        this.listener = listener;
    }

    /**
     * Returns whether parsing succeeded, not whether anything was delivered: a missing listener or
     * an ignored type still yields true. The whole array is parsed, so gsdoSize is only tested for
     * zero and echoed in the failure log.
     */
    public boolean handleIncomingGsdo(byte[] gsdoDataLen, int gsdoSize, boolean offlineMode) {

        // A zero size counts as success, and nothing is parsed or dispatched.
        if(gsdoSize == 0) {
            Utils.log("ProtobufAdapter","handleIncomingGSDO - we got an empty GSDO", Log.DEBUG);
            return  true;
        }

        boolean validGsdo = false;

        Gsdo.GSDO gsdo = null;

        // parse the GSDO
        try {
            gsdo = Gsdo.GSDO.parseFrom(gsdoDataLen);
            if(gsdo != null ) {
                validGsdo = true;
            }
        }
        catch (Exception e) {
            StringHelper.appendExceptionAndLog(e, StringHelper.startBuilder("ERROR: \"GSDO parseFromData\" failed with exception "), "ProtobufAdapter", Log.WARN);
        }

        if(validGsdo) {

            // detect errors
            if(gsdo == null ) {
                Utils.log("ProtobufAdapter", "notifyIncomingGSDO - " + "glideServerDataObject is null ... ", Log.WARN);
            }
            else if(listener == null ) {
                Utils.log("ProtobufAdapter", "notifyIncomingGSDO - " + "No GlideWebSocketListener was set ... ", Log.WARN);
            }
            // process the incoming message
            else {
                // Each handled type builds a new wrapper around the same parsed object and calls
                // exactly one listener method.
                switch (gsdo.getType()) {

                    case  128:
                        listener.onGsdoLpHandshake(new GsdoLpHandshakeWrapper(gsdo));
                        break;

                    case 0:
                        break;

                     // When a generic error message is received
                    case  1:
                        GsdoErrorWrapper errorWrapper = new GsdoErrorWrapper(gsdo);
                        // Errors that the wrapper flags with shouldIgnore are dropped without
                        // notifying the listener.
                        if(!errorWrapper.shouldIgnore()) {

                           listener.onGsdoError(errorWrapper);
                        }
                        break;

                    // Confirmation has been received
                    case  2:
                        // This type carries no wrapper; only the numeric confirmation token is
                        // passed to the listener.
                        long receivedConfirmationToken = gsdo.getConfirmationToken().getConfirmationToken();
                        listener.onSyncConfirmation(receivedConfirmationToken);
                        break;


                    case  16:
                        // Only this callback receives offlineMode; all other types are dispatched
                        // the same way whether or not the connection is offline.
                        listener.onGsdoNewMessage(new GsdoNewMessageWrapper(gsdo), offlineMode);
                        break;

                    case  17:
                        listener.onGsdoUpdateMessage(new GsdoUpdateMessageWrapper(gsdo));
                        break;


                    case  18:
                        listener.onGsdoThreadChange(new GsdoThreadChangeWrapper(gsdo));
                        break;

                    // When a profile update is received ...
                    case  19:
                        listener.onGsdoProfileUpdate(new GsdoProfileUpdateWrapper(gsdo));
                        break;

                    case  20:
                        listener.onGsdoBlockListUpdate(new GsdoBlockListUpdateWrapper(gsdo));
                        break;

                    case  21:
                        listener.onGsdoUserPoll(new GsdoUserPollWrapper(gsdo));
                        break;


                    case  23:
                        listener.onGsdoFavoriteAction(new GsdoFavoriteActionWrapper(gsdo));
                        break;


                    // These types, like 0, 3 and 112, are accepted and return true without any
                    // callback.
                    case 22:
                    case 24:
                    case 25:
                        break;


                    case 3:
                    case 112:
                        break;

                    case 48:
                        listener.onGsdoPresenceUpdate(new GsdoPresenceUpdateWrapper(gsdo));
                        break;

                    case 49:
                        // This type bypasses the listener and goes straight to the presence
                        // manager singleton, so it is still handled when no listener is set.
                        PresenceManager.getInstance().handleAcquaintanceSummary(new GsdoAcquaintanceSummaryWrapper(gsdo));
                        break;

                    // We received a Premium Update from the server
                    case 50:
                        listener.onGsdoUpdatePremium(new GsdoUpdatePremiumWrapper(gsdo));
                        break;

                    default:
                        Utils.log("ProtobufAdapter","notifyIncomingGSDO - got Unsupported GSDO message - type = " + gsdo.getType(), Log.DEBUG);
                        break;
                }
            }
        }
        else
            Utils.log("ProtobufAdapter","invalidGsdo: gsdoDataLen[]: " + (gsdoDataLen == null ? "null" : gsdoDataLen.length) + " gsdoDataLen: " + gsdoSize, Log.WARN);

        return validGsdo;
    }
}
