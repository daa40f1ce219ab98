// Stand-in for Google Maps (com.google.android.gms.maps), which needs Google Play services and the
// map servers on the device. Only the members TTGpsMapActivity uses.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** The camera position a move goes to. */
public final class CameraUpdate {

    final CameraPosition mPosition;

    CameraUpdate (CameraPosition position) {
        mPosition = position;
    }
}
