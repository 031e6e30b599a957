/*
 * Bridges info-window clicks: the internal a(d) callback reads the stored listener and wraps the
 * incoming marker delegate in a public Marker.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.f$a;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.internal.d;

class GoogleMap$10 extends f$a {
    GoogleMap$OnInfoWindowClickListener listener;

    @Override
    public final void a(d markerDelegate) {
        GoogleMap$OnInfoWindowClickListener listener = this.listener;
        new Marker(markerDelegate);
    }
}
