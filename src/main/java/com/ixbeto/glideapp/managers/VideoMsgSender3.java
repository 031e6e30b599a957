/*
 * Logs, as a warning, why the clip details request for a cancelled message failed, naming the
 * message by its id and turning the Volley error into text with NetworkUtils.
 */
package com.ixbeto.glideapp.managers;

import android.util.Log;

import com.android.volley.VolleyError;
import com.ixbeto.glideapp.Utils.GlideErrorListener;
import com.ixbeto.glideapp.Utils.NetworkUtils;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.model.GlideMessage;

/**
 * Error side of the clip details request made when a sent message is cancelled.
 */
class VideoMsgSender3 extends GlideErrorListener {
    /**
     * Held only so the log line can name the message.
     */
    private final GlideMessage message;

    VideoMsgSender3(GlideMessage message) {
        this.message = message;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Utils.log("VideoMsgSender", "clip details for cancelled message " + message.getMessageId() + " failed: "
                + NetworkUtils.describeVolleyError(error), Log.WARN);
    }
}
