/*
 * Writes the clip details reply for a cancelled message to the verbose log and does nothing else
 * with it.
 */
package com.ixbeto.glideapp.managers;

import android.util.Log;

import com.ixbeto.glideapp.Utils.GlideListener;
import com.ixbeto.glideapp.Utils.Utils;

import org.json.JSONObject;

/**
 * Success side of the clip details request made when a sent message is cancelled.
 */
class VideoMsgSender4 extends GlideListener {

    @Override
    public void onResponse(JSONObject response) {
        Utils.log("VideoMsgSender", "clip details for cancelled message: " + response, Log.VERBOSE);
    }
}
