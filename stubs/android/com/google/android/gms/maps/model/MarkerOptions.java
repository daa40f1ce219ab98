// Stand-in for Google Maps (com.google.android.gms.maps), which needs Google Play services and the
// map servers on the device. Only the members TTGpsMapActivity uses.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng  mPosition;
    String  mTitle;
    String  mSnippet;
    boolean mDraggable;

    public MarkerOptions position (LatLng latLng) {
        mPosition = latLng;
        return (this);
    }

    public MarkerOptions title (String title) {
        mTitle = title;
        return (this);
    }

    public MarkerOptions snippet (String snippet) {
        mSnippet = snippet;
        return (this);
    }

    public MarkerOptions draggable (boolean draggable) {
        mDraggable = draggable;
        return (this);
    }
}
