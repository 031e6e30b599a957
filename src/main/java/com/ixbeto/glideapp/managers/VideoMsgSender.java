/*
 * Marks a message SENDING in the local database, hands it to the Volley server, and stores it as
 * READY_TO_SEND again when the server call returns no request. The single instance holds no state
 * of its own.
 */
package com.ixbeto.glideapp.managers;

import android.util.Log;

import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.model.GlideMessage;

/**
 * Sends a recorded message to the server once its media is uploaded. A message that can't be sent
 * now is left READY_TO_SEND for BacklogService.
 */
public class VideoMsgSender {

    private static final VideoMsgSender instance = new VideoMsgSender();

    private VideoMsgSender() {
    }

    public static VideoMsgSender getInstance() {
        return instance;
    }

    /**
     * @param threadName the name of a new group thread, or null
     */
    public void sendMessage(GlideMessage message, String threadName) {
        // The SENDING status is stored before the send is tried, so the database shows it as in
        // progress during the attempt.
        message.setStatus(Diablo1DatabaseHelper.Status.SENDING);
        Diablo1DatabaseHelper.getInstance().updateMessage(message);
        // A null result is the only failure checked in this method; the status is then set back
        // and stored a second time.
        if (GlideVolleyServer.getInstance().resendMessage(message, threadName) == null) {
            Utils.log("VideoMsgSender", "sendMessage() could not send " + message.getMessageId(), Log.WARN);
            message.setStatus(Diablo1DatabaseHelper.Status.READY_TO_SEND);
            Diablo1DatabaseHelper.getInstance().updateMessage(message);
        }
    }
}
