/*
 * Callback for marker clicks; GoogleMap$8 returns its boolean result straight to the internal
 * caller.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;

public interface GoogleMap$OnMarkerClickListener {
    boolean onMarkerClick(Marker marker);
}
