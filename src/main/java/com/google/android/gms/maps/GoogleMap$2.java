package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.m$a;

/**
 * Forwards the internal HI callback to onMyLocationButtonClick and returns that boolean unchanged.
 */
class GoogleMap$2 extends m$a {
    GoogleMap$OnMyLocationButtonClickListener listener;

    @Override
    public final boolean HI() {
        // A null listener field makes this call throw NullPointerException.
        return this.listener.onMyLocationButtonClick();
    }
}
