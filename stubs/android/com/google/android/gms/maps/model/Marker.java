// Stand-in for Google Maps (com.google.android.gms.maps), which needs Google Play services and the
// map servers on the device. Only the members TTGpsMapActivity uses.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

/** A marker on the map; remove() takes it off the map's list and the map area. */
public final class Marker {

    private LatLng              mPosition;
    private String              mTitle;
    private final boolean       mDraggable;
    private final List<Marker>  mMarkers;
    private final View          mArea;

    public Marker (MarkerOptions options, List<Marker> markers, View area) {
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mDraggable = options.mDraggable;
        mMarkers = markers;
        mArea = area;
    }

    public LatLng getPosition() {
        return (mPosition);
    }

    public void setPosition (LatLng latLng) {
        mPosition = latLng;
        mArea.invalidate();
    }

    public boolean isDraggable() {
        return (mDraggable);
    }

    public String getTitle() {
        return (mTitle);
    }

    public void setTitle (String title) {
        mTitle = title;
        mArea.invalidate();
    }

    public void remove() {
        mMarkers.remove (this);
        mArea.invalidate();
    }
}
