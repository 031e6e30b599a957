/*
 * Bridges marker clicks: d wraps the incoming marker delegate in a Marker, asks the listener's
 * onMarkerClick, and returns that boolean unchanged.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.k$a;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.internal.d;

class GoogleMap$8 extends k$a {
    GoogleMap$OnMarkerClickListener listener;

    @Override
    public final boolean d(d markerDelegate) {
        return this.listener.onMarkerClick(new Marker(markerDelegate));
    }
}
