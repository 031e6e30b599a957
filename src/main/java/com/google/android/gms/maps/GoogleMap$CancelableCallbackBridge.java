/*
 * Implements the internal b$a callbacks onCancel and onFinish; each of them reads the private
 * GoogleMap$CancelableCallback field held by this bridge.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.b$a;

final class GoogleMap$CancelableCallbackBridge extends b$a {
    private GoogleMap$CancelableCallback callback;

    @Override
    public final void onCancel() {
        GoogleMap$CancelableCallback callback = this.callback;
    }

    @Override
    public final void onFinish() {
        GoogleMap$CancelableCallback callback = this.callback;
    }
}
