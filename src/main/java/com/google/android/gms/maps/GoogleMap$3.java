package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.i$a;

/**
 * Bridges map-loaded events: the internal HJ callback reads the stored
 * GoogleMap$OnMapLoadedCallback field.
 */
class GoogleMap$3 extends i$a {
    GoogleMap$OnMapLoadedCallback callback;

    @Override
    public final void HJ() {
        GoogleMap$OnMapLoadedCallback callback = this.callback;
    }
}
