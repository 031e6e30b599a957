package com.ixbeto.glideapp.Utils;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.ixbeto.glideapp.model.GlideRequestMetaData;

/**
 * Hands an image request's result on to the listener, and logs failures with what the image was
 * for.
 */
public class GlideImageListener implements ImageLoader.ImageListener {

    private final GlideRequestMetaData metaData;
    private final ImageLoader.ImageListener listener;

    public GlideImageListener(GlideRequestMetaData metaData, ImageLoader.ImageListener listener) {
        this.metaData = metaData;
        this.listener = listener;
    }

    @Override
    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
        listener.onResponse(response, isImmediate);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Utils.log("GlideImageListener", "image request failed for " + metaData + ": " + NetworkUtils.describeVolleyError(error), 3);
        listener.onErrorResponse(error);
    }
}
