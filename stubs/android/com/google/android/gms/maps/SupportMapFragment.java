// Stand-in for Google Maps (com.google.android.gms.maps), which needs Google Play services and the
// map servers on the device. Only the members TTGpsMapActivity uses.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/** Shows a plain map area and hands its GoogleMap to the callback once the view exists. */
public class SupportMapFragment extends Fragment {

    private GoogleMap           mMap;
    private OnMapReadyCallback  mCallback;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMap = new GoogleMap (inflater.getContext());
        return (mMap.mArea);
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        if (mCallback != null) {
            mCallback.onMapReady (mMap);
            mCallback = null;
        }
    }

    public void getMapAsync (OnMapReadyCallback callback) {
        if (getView() != null) {
            callback.onMapReady (mMap);
        }
        else {
            mCallback = callback;
        }
    }
}
