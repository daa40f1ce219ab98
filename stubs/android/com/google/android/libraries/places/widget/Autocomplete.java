// Stand-in for Google Places (com.google.android.libraries.places): the served releases lack the
// Autocomplete API the app calls. A place name is looked up with android.location.Geocoder.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public final class Autocomplete {

    static final String EXTRA_LATITUDE = "latitude";
    static final String EXTRA_LONGITUDE = "longitude";
    static final String EXTRA_STATUS = "status";

    /** Mode and fields are accepted as given; the search screen always returns the position. */
    public static class IntentBuilder {

        public IntentBuilder (AutocompleteActivityMode mode, List<Place.Field> fields) {
        }

        public Intent build (Context context) {
            return (new Intent (context, AutocompleteActivity.class));
        }
    }

    public static Place getPlaceFromIntent (Intent intent) {
        return (new Place (new LatLng (intent.getDoubleExtra (EXTRA_LATITUDE, 0), intent.getDoubleExtra (EXTRA_LONGITUDE, 0))));
    }

    public static Status getStatusFromIntent (Intent intent) {
        return (new Status (CommonStatusCodes.ERROR, intent.getStringExtra (EXTRA_STATUS)));
    }
}
