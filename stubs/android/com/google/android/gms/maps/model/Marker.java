// Stand-in for Google Maps (com.google.android.gms.maps), which needs Google Play services and the
// map servers on the device. Only the members TTGpsMapActivity uses.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

/** A marker on the map; remove() takes it off the map's list and the map area. */
public final class Marker {

    private final LatLng        mPosition;
    private final String        mTitle;
    private final List<Marker>  mMarkers;
    private final View          mArea;

    public Marker (MarkerOptions options, List<Marker> markers, View area) {
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mMarkers = markers;
        mArea = area;
    }

    public LatLng getPosition() {
        return (mPosition);
    }

    public String getTitle() {
        return (mTitle);
    }

    public void remove() {
        mMarkers.remove (this);
        mArea.invalidate();
    }
}
