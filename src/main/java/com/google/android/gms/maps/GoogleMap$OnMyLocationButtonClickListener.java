/*
 * Callback for my-location button clicks; GoogleMap$2 passes its boolean answer back unchanged.
 */
package com.google.android.gms.maps;

public interface GoogleMap$OnMyLocationButtonClickListener {
    boolean onMyLocationButtonClick();
}
