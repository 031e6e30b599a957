/*
 * Bridges my-location changes: the internal c(b) callback receives a wrapped object, reads the
 * stored listener and passes the wrapper to c.a.
 */
package com.google.android.gms.maps;

import com.google.android.gms.dynamic.b;
import com.google.android.gms.dynamic.c;
import com.google.android.gms.maps.internal.n$a;

class GoogleMap$12 extends n$a {
    GoogleMap$OnMyLocationChangeListener listener;

    @Override
    public final void c(b locationWrapper) {
        GoogleMap$OnMyLocationChangeListener listener = this.listener;
        c.a(locationWrapper);
    }
}
