/*
 * Bridges the internal location-source delegate interface to a LocationSource. Its a(g) method
 * reads the source field and creates a GoogleMap$1$1 that ties this bridge to the passed callback,
 * while deactivate reads the source field.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.ILocationSourceDelegate$a;
import com.google.android.gms.maps.internal.g;

class GoogleMap$1 extends ILocationSourceDelegate$a {
    LocationSource locationSource;

    @Override
    public final void a(g callback) {
        LocationSource locationSource = this.locationSource;
        new GoogleMap$1$1(this, callback);
    }

    @Override
    public final void deactivate() {
        LocationSource locationSource = this.locationSource;
    }
}
