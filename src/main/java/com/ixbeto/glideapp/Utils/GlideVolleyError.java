/*
 * Carries an app-level error code next to Volley's error data. The code is filled either by
 * parseErrorMessage, from the server's error text, or directly through setErrorCode. The static
 * helpers sort any VolleyError by that code or by its HTTP status.
 */
package com.ixbeto.glideapp.Utils;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

public class GlideVolleyError extends VolleyError {

    private static final long serialVersionUID = 8969177869947210043L;

    /**
     * parseErrorMessage never sets these three; they arrive only through setErrorCode, for
     * failures that happen on the client before a server error can be read.
     */
    public static final int GLIDE_ERROR_ENCODING_FAIL              = 103;
    public static final int GLIDE_ERROR_JSON_PARSE_FAIL            = 105;
    public static final int GLIDE_ERROR_OUT_OF_MEMORY              = 107;

    public static final int GLIDE_ERROR_INVALID_AUTH               = 203;
    public static final int GLIDE_ERROR_LOGIN_REQUIRED             = 205;
    public static final int GLIDE_ERROR_UPDATE_REQUIRED            = 207;
    public static final int GLIDE_ERROR_INVALID_PARAMS             = 211;
    public static final int GLIDE_ERROR_INVALID_SYNC_TOKEN         = 213;
    public static final int GLIDE_ERROR_SERVER_ERROR               = 215;

    /**
     * -1 means no code was parsed or set; isOkResponseError treats any other value as a
     * server-level error.
     */
    private int errorCode = -1;
    /**
     * Stays 0 unless a pending_retry_s message was parsed.
     */
    private int retryDelaySeconds = 0;

    public GlideVolleyError() {
        super();
        //Default constructor
    }

    public GlideVolleyError(NetworkResponse response) {
        super(response);
    }

    public GlideVolleyError(Throwable cause) {
        super(cause);
    }

    public GlideVolleyError(String exceptionMessage) {
        super(exceptionMessage);
    }

    /**
     * True only for a GlideVolleyError whose code is 211; a plain VolleyError or null gives false.
     */
    public static boolean isInvalidParamsError(VolleyError e){
        return e != null
                && e instanceof GlideVolleyError
                && ((GlideVolleyError) e).errorCode != -1
                && ((GlideVolleyError) e).errorCode == GLIDE_ERROR_INVALID_PARAMS;
    }

    /**
     * True when the server answered 400 Bad Request.
     */
    public static boolean isBadRequest(VolleyError e) {
        return e != null && e.networkResponse != null && e.networkResponse.statusCode == 400;
    }

    /**
     * True when the server answered but the body held an error: either a code was set, or there is
     * no code and the HTTP status was 200. Null and non-Glide errors give false.
     */
    public static boolean isOkResponseError(VolleyError e){
        if (e != null) {
            if (e instanceof GlideVolleyError) {
                if (((GlideVolleyError) e).errorCode != -1) {
                    return true;
                } else {
                    if (((e.networkResponse != null) && e.networkResponse.statusCode == 200)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            } else {
                if (GlideVolleyServer.debugEnabled) {
                }
                return false;
            }
        } else {
            return false;
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getRetryDelaySeconds() {
        return retryDelaySeconds;
    }

    public boolean isInvalidParams() {
        return (errorCode == GLIDE_ERROR_INVALID_PARAMS);
    }

    public boolean isInvalidSyncToken() {
        return (errorCode == GLIDE_ERROR_INVALID_SYNC_TOKEN);
    }

    //Try to parse the err msg
    //Return true if an error was parsed, otherwise false.
    public boolean parseErrorMessage(String errMsg) {
        // An empty or null message leaves errorCode as it was.
        if (TextUtils.isEmpty(errMsg)) {
            return false;
        }

        // Checks run in this order with contains, so the first phrase found wins: "invalid_auth,
        // login required" gives 203.
        if (errMsg.contains("invalid_auth")) {
            errorCode = GlideVolleyError.GLIDE_ERROR_INVALID_AUTH;
            return true;
        } else if (errMsg.contains("login required")) {
            errorCode = GlideVolleyError.GLIDE_ERROR_LOGIN_REQUIRED;
            return true;
        } else if (errMsg.contains("update required")) {
            errorCode = GlideVolleyError.GLIDE_ERROR_UPDATE_REQUIRED;
            return true;
        } else if (errMsg.contains("invalid params")) {
            errorCode = GlideVolleyError.GLIDE_ERROR_INVALID_PARAMS;
            return true;
        } else if (errMsg.contains("invalid_sync_token")) {
            errorCode = GlideVolleyError.GLIDE_ERROR_INVALID_SYNC_TOKEN;
            return true;
        } else if (errMsg.contains("pending_retry_s")) {
            errorCode = GlideVolleyError.GLIDE_ERROR_SERVER_ERROR;
            String[] colonArgs = errMsg.split(":");
            retryDelaySeconds = Integer.valueOf(colonArgs[1]);
            return true;
        } else {
            return false;
        }
    }


    public void setErrorCode(int errCode) {
        this.errorCode = errCode;
    }
}
