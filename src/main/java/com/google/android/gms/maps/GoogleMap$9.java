/*
 * Bridges marker drags through three internal callbacks, e, f and g, each taking a marker
 * delegate. Each one reads the stored drag listener and builds a public Marker around the
 * delegate; they differ only in which internal event invokes them.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.l$a;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.internal.d;

class GoogleMap$9 extends l$a {
    GoogleMap$OnMarkerDragListener listener;

    @Override
    public final void e(d markerDelegate) {
        GoogleMap$OnMarkerDragListener listener = this.listener;
        new Marker(markerDelegate);
    }

    @Override
    public final void f(d markerDelegate) {
        GoogleMap$OnMarkerDragListener listener = this.listener;
        new Marker(markerDelegate);
    }

    @Override
    public final void g(d markerDelegate) {
        GoogleMap$OnMarkerDragListener listener = this.listener;
        new Marker(markerDelegate);
    }
}
