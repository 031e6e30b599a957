/*
 * Bridges camera changes: the internal a(CameraPosition) callback receives the new position and
 * reads the stored camera-change listener field.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.e$a;
import com.google.android.gms.maps.model.CameraPosition;

class GoogleMap$5 extends e$a {
    GoogleMap$OnCameraChangeListener listener;

    @Override
    public final void a(CameraPosition cameraPosition) {
        GoogleMap$OnCameraChangeListener listener = this.listener;
    }
}
