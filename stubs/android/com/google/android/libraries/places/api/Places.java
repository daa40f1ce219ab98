// Stand-in for Google Places (com.google.android.libraries.places): the served releases lack the
// Autocomplete API the app calls. A place name is looked up with android.location.Geocoder.
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {

    private static boolean  sInitialized;

    public static boolean isInitialized() {
        return (sInitialized);
    }

    /** The key is not needed: the lookup goes to the device's Geocoder. */
    public static void initialize (Context context, String apiKey) {
        sInitialized = true;
    }
}
