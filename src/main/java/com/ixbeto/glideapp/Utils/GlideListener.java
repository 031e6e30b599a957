package com.ixbeto.glideapp.Utils;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Success callback of a GlideRequest. Volley calls onResponse; each callback below hands on to the
 * next one, so whichever of them a listener overrides is the one that runs:
 * onResponse(Object) -> onResponse(JSONObject) -> handleResponse -> onGlideResponse
 * -> onSuccess(JSONObject) -> onSuccess(Object) -> onLoginResponse.
 *
 * @param <T> the type of the server reply (a JSONObject for every GlideRequest)
 */
@SuppressWarnings("rawtypes")
public abstract class GlideListener<T> implements Response.Listener {

    private GlideRequest request;
    private ResponseInfo responseInfo;

    /**
     * When the reply arrived, on the server's clock.
     */
    public static class ResponseInfo {
        private final long timestamp;

        ResponseInfo(long timestamp) {
            this.timestamp = timestamp;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    /**
     * A copy of the request this listener answers, set by GlideRequest.
     */
    public void setRequest(GlideRequest request) {
        this.request = request;
    }

    public GlideRequest getRequest() {
        return request;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    @Override
    public void onResponse(Object response) {
        responseInfo = new ResponseInfo(SystemInfo.getCurrentTime());
        onResponse((JSONObject) response);
    }

    public void onResponse(JSONObject response) {
        handleResponse(response);
    }

    public void handleResponse(JSONObject response) {
        onGlideResponse(response);
    }

    public void onGlideResponse(JSONObject response) {
        onSuccess(response);
    }

    public void onSuccess(JSONObject response) {
        onSuccess((Object) response);
    }

    public void onSuccess(Object response) {
        onLoginResponse((JSONObject) response);
    }

    public void onLoginResponse(JSONObject response) {
        Utils.log("GlideListener", "response not handled by " + getClass().getName(), 0);
    }
}
