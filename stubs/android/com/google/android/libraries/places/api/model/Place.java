// Stand-in for Google Places (com.google.android.libraries.places): the served releases lack the
// Autocomplete API the app calls. A place name is looked up with android.location.Geocoder.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public final class Place {

    public enum Field { ID, NAME, LAT_LNG, ADDRESS }

    private final LatLng    mLatLng;

    public Place (LatLng latLng) {
        mLatLng = latLng;
    }

    public LatLng getLatLng() {
        return (mLatLng);
    }
}
