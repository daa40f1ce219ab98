// Stand-in for Google Maps (com.google.android.gms.maps), which needs Google Play services and the
// map servers on the device. Only the members TTGpsMapActivity uses.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady (GoogleMap googleMap);
}
