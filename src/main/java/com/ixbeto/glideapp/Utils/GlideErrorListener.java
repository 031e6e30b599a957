package com.ixbeto.glideapp.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixbeto.security.Tardis;

/**
 * Error callback of a GlideRequest. Volley calls onErrorResponse; each callback below hands on to
 * the next one, so whichever of them a listener overrides is the one that runs:
 * onErrorResponse -> handleError -> onError -> onGlideErrorResponse -> onGlideErrorResponse2
 * -> onGlideError -> onLoginError.
 */
public abstract class GlideErrorListener implements Response.ErrorListener {

    private GlideRequest request;

    /**
     * A copy of the request this listener answers, set by GlideRequest.
     */
    public void setRequest(GlideRequest request) {
        this.request = request;
    }

    public GlideRequest getRequest() {
        return request;
    }

    /**
     * Lets a success callback turn a reply it cannot use into an error.
     */
    public void reportError(VolleyError error) {
        onErrorResponse(error);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (error instanceof AuthFailureError) {
            Tardis.getInstance().onAuthFailure();
        }
        handleError(error);
    }

    public void handleError(VolleyError error) {
        onError(error);
    }

    public void onError(VolleyError error) {
        onGlideErrorResponse(error);
    }

    public void onGlideErrorResponse(VolleyError error) {
        onGlideErrorResponse2(error);
    }

    public void onGlideErrorResponse2(VolleyError error) {
        onGlideError(error);
    }

    public void onGlideError(VolleyError error) {
        onLoginError(error);
    }

    public void onLoginError(VolleyError error) {
        Utils.log("GlideErrorListener", "error not handled by " + getClass().getName() + ": " + NetworkUtils.describeVolleyError(error), 3);
    }
}
