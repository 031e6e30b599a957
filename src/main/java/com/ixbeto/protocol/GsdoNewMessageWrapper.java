/*
 * Holds one GSDO and copies its new message into a new JSONObject on each getMessage call, so
 * every call returns its own object. toString names only the message and thread ids.
 */
package com.ixbeto.protocol;

import android.util.Log;

import org.json.JSONObject;

import app.log.StringHelper;

/**
 * Read-only view over the new-message part of a GSDO (type 16). getMessage hands the message on
 * in the JSON shape of a pushed message.
 */
public class GsdoNewMessageWrapper {

    private Gsdo.GSDO gsdo = null;

    public GsdoNewMessageWrapper(Gsdo.GSDO gsdo) {
        this.gsdo = gsdo;
    }

    /**
     * Keys: messageId, threadId, senderId, type, content, thumbnailUrl, videoUrl (the media token
     * string), recordedAt, createdAt, duration (ms). Null when there is no GSDO.
     */
    public JSONObject getMessage() {
        if (gsdo == null) {
            return null;
        }

        Gsdo.GsdoNewMessage message = gsdo.getNewMessage();
        JSONObject json = new JSONObject();
        // A failure while filling is logged, and the object is still returned with the keys put so
        // far, so a non-null result may lack keys.
        try {
            json.put("messageId", message.getMessageId());
            json.put("threadId", message.getThreadId());
            json.put("senderId", message.getSenderId());
            json.put("type", message.getType());
            json.put("content", message.getContent());
            json.put("thumbnailUrl", message.getThumbnailUrl());
            // Without a video token the key is left out instead of being set empty, so readers
            // should check for videoUrl before using it.
            if (message.hasVideoToken()) {
                json.put("videoUrl", ProtobufGsdoHelper.buildMediaTokenString(message.getVideoToken()));
            }
            json.put("recordedAt", message.getRecordedAtMs());
            json.put("createdAt", message.getCreatedAtMs());
            json.put("duration", message.getDurationMs());
        }
        catch (Exception e) {
            StringHelper.appendExceptionAndLog(e, StringHelper.startBuilder("getMessage() - we got exception "), "GsdoNewMessageWrapper", Log.WARN);
        }
        return json;
    }

    public String toString() {
        if (gsdo == null)
            return "Empty Data Object";

        // Reads both ids straight from the GSDO, without building the JSON.
        return "GsdoNewMessageWrapper - MessageId: " + gsdo.getNewMessage().getMessageId() + " ThreadId: " + gsdo.getNewMessage().getThreadId();
    }
}
