/*
 * Bridges map clicks: the internal a(LatLng) callback receives the clicked coordinate and reads
 * the stored click listener.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.h$a;
import com.google.android.gms.maps.model.LatLng;

class GoogleMap$6 extends h$a {
    GoogleMap$OnMapClickListener listener;

    @Override
    public final void a(LatLng latLng) {
        GoogleMap$OnMapClickListener listener = this.listener;
    }
}
