// Stand-in for Google Maps (com.google.android.gms.maps), which needs Google Play services and the
// map servers on the device. Only the members TTGpsMapActivity uses.
package com.google.android.gms.maps;

/** Keeps the switches; the plain map area draws no controls. */
public final class UiSettings {

    boolean mZoomControlsEnabled;
    boolean mCompassEnabled;
    boolean mMyLocationButtonEnabled;

    public void setZoomControlsEnabled (boolean enabled) {
        mZoomControlsEnabled = enabled;
    }

    public void setCompassEnabled (boolean enabled) {
        mCompassEnabled = enabled;
    }

    public void setMyLocationButtonEnabled (boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }
}
