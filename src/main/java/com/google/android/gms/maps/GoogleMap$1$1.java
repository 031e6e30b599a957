/*
 * Pairs a location-source bridge with the internal callback handed to it; the constructor only
 * stores both references in final fields.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.g;

class GoogleMap$1$1 implements LocationSource$OnLocationChangedListener {
    final GoogleMap$1 bridge;
    final g callback;

    GoogleMap$1$1(GoogleMap$1 bridge, g callback) {
        this.bridge = bridge;
        this.callback = callback;
    }
}
