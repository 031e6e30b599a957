/*
 * Adapts a GoogleMap$InfoWindowAdapter to the internal d$a interface. Both b and c wrap the marker
 * delegate in a new Marker, hand it to the adapter's a or b method, and return the adapter's
 * result wrapped by c.ar.
 */
package com.google.android.gms.maps;

import com.google.android.gms.dynamic.b;
import com.google.android.gms.dynamic.c;
import com.google.android.gms.maps.internal.d$a;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.internal.d;

class GoogleMap$11 extends d$a {
    GoogleMap$InfoWindowAdapter adapter;

    @Override
    public final b b(d markerDelegate) {
        return c.ar(this.adapter.a(new Marker(markerDelegate)));
    }

    @Override
    public final b c(d markerDelegate) {
        return c.ar(this.adapter.b(new Marker(markerDelegate)));
    }
}
