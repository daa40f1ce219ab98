// Stand-in for Google Places (com.google.android.libraries.places): the served releases lack the
// Autocomplete API the app calls. A place name is looked up with android.location.Geocoder.
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode { FULLSCREEN, OVERLAY }
