/*
 * Bridges snapshot events through two d overloads: one takes a wrapped object and passes it to
 * c.a, the other takes a Bitmap directly, and both read the stored snapshot callback.
 */
package com.google.android.gms.maps;

import android.graphics.Bitmap;

import com.google.android.gms.dynamic.b;
import com.google.android.gms.dynamic.c;
import com.google.android.gms.maps.internal.o$a;

class GoogleMap$4 extends o$a {
    GoogleMap$SnapshotReadyCallback callback;

    @Override
    public final void d(b snapshotWrapper) {
        GoogleMap$SnapshotReadyCallback callback = this.callback;
        c.a(snapshotWrapper);
    }

    @Override
    public final void d(Bitmap bitmap) {
        GoogleMap$SnapshotReadyCallback callback = this.callback;
    }
}
