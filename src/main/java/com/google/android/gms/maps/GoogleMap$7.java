/*
 * Bridges long presses: the internal b(LatLng) callback receives the pressed coordinate and reads
 * the stored long-click listener field.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.j$a;
import com.google.android.gms.maps.model.LatLng;

class GoogleMap$7 extends j$a {
    GoogleMap$OnMapLongClickListener listener;

    @Override
    public final void b(LatLng latLng) {
        GoogleMap$OnMapLongClickListener listener = this.listener;
    }
}
