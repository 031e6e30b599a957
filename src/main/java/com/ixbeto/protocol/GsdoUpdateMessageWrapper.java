/*
 * Wraps a parsed server data object and reads fields from its update-message payload, returning
 * null or -1 when no object was given. The message id comes from the bytes field, turned into
 * hyphenated text through the helper's hex and UUID formatting, and otherwise from the string
 * field. The video token is rendered to a string by the helper, and any exception is logged and
 * becomes null.
 */
package com.ixbeto.protocol;

import android.text.TextUtils;
import android.util.Log;

import com.google.protobuf.ByteString;

import app.log.StringHelper;

public class GsdoUpdateMessageWrapper {

    public GsdoUpdateMessageWrapper(Gsdo.GSDO gsdo) {
        this.gsdo = gsdo;
    }
    private Gsdo.GSDO gsdo = null;

    public  String getMessageId( ) {

        if(gsdo == null) {
            return  null;
        }
        String id = null;

        // we try to use the bytes message id field first ...
        ByteString bMsgId =  gsdo.getUpdateMessage().getMessageId();
        if(bMsgId != null && !bMsgId.isEmpty()) {
            byte[] bytesMsgId =  bMsgId.toByteArray();
            id = ProtobufGsdoHelper.formatUuid( ProtobufGsdoHelper.toHexString(bytesMsgId) );
        }

        // string field
        if(TextUtils.isEmpty(id) &&  gsdo.getUpdateMessage().hasStrMessageId()) {
            id =  gsdo.getUpdateMessage().getStrMessageId();
        }
        TextUtils.isEmpty(id);
        return id;
    }



    public  int getAction( ) {

        if(gsdo == null) {
            return  -1;
        }
        return  gsdo.getUpdateMessage().getAction();
    }


    public String getVideoToken( ) {

        if(gsdo == null) {
            return null;
        }

        Gsdo.GsdoMediaToken token =  gsdo.getUpdateMessage().getVideoToken();

        if(token == null) {
            return null;
        }


        // The helper also returns null without throwing when a region, file server or CDN code has
        // no matching enum constant, so callers must handle null either way.
        try {
            return ProtobufGsdoHelper.buildMediaTokenString(token);
        }
        catch (Exception e) {
            StringHelper.appendExceptionAndLog(e, StringHelper.startBuilder("getVideoToken() - we got exception "), "GsdoUpdateSessionTokenWrapper", Log.WARN);
        }
        return null;
    }




    public String toString()
    {
        if (gsdo == null)
            return "Empty Data Object";

        StringBuilder stringBuilder = StringHelper.startBuilder("GsdoUpdateMessageWrapper - ");

        stringBuilder.append("MessageId: ");
        stringBuilder.append(getMessageId());

        stringBuilder.append(" Action: ");

        // forNumber yields null for an unknown action code, so name() throws and the catch appends
        // the raw number instead.
        try
        {
            stringBuilder.append(Gsdo.UpdateMessageAction.forNumber(gsdo.getUpdateMessage().getAction()).name());
        }
        catch (Exception e)
        {
            stringBuilder.append(gsdo.getUpdateMessage().getAction());
        }

        return stringBuilder.toString();
    }

    }
