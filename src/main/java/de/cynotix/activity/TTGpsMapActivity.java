/*
 * Lets the user pick one map position and hands it back as a "latitude,longitude" string under the
 * "GPS Position" extra. The starting value comes in under the same extra and is parsed in
 * onCreate. The map arrives later through onMapReady, which places the first marker from that
 * value or, if it is empty, from the device's last known location. Long clicks, place searches,
 * marker drags and info-window clicks then update locationString and returnString, and the OK
 * button returns returnString. The current marker is kept in mMarker, so each new placement
 * removes the previous one first.
 */
package de.cynotix.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMapLongClickListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.Place.Field;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import de.cynotix.R;
import de.cynotix.TTGlobals;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

//********************************************************************************
//
// Public Class
//
//********************************************************************************

@SuppressLint("MissingPermission")
public class TTGpsMapActivity extends FragmentActivity implements OnMapReadyCallback, OnMapLongClickListener, OnCameraChangeListener {

    /**
     * Null until onMapReady runs; a search result that arrives earlier only stores its
     * coordinates.
     */
    private GoogleMap   mMap;
    /**
     * Start position parsed from the incoming extra, or taken from a search result that arrived
     * before the map; both stay 0 when the extra is empty.
     */
    private double      mLatitude;
    private double      mLongitude;
    /**
     * Current marker. After remove() the reference is kept, so OK still counts it as set and
     * returns returnString.
     */
    private Marker      mMarker;
    /**
     * Zoom for the first view of a known position; searches and long clicks keep whatever zoom the
     * camera already has.
     */
    private final int   ZOOM = 18;
    private FragmentActivity mActivity = this;
    /**
     * Position shown on the map as "lat,lon"; onMapReady tests it for emptiness to choose between
     * the given position and the device location.
     */
    private String      locationString;
    /**
     * Value handed back on OK. It follows locationString, except that delete and info-window
     * clicks set it to the selected atom's configured default value.
     */
    private String      returnString;


    //********************************************************************************
    //
    // API
    //
    //********************************************************************************

    @Override
    protected void onCreate (Bundle savedInstanceState) {

        super.onCreate (savedInstanceState);

        setContentView (R.layout.activity_gps_map);

        // Set before the search button can be pressed, because the autocomplete intent is built
        // with TTGlobals.sActivity as its context.
        TTGlobals.sActivity = this;
        // Places is initialized once per process with the maps key; later starts of this screen
        // find it ready and skip this.
        if (! Places.isInitialized()) {
            Places.initialize (getApplicationContext(), getString (R.string.google_maps_key));
        }

        final Button    findLocation = this.findViewById (R.id.search);
        findLocation.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                // Opens the Places search as an overlay; its result comes back in onActivityResult
                // under AUTOCOMPLETE_REQUEST_CODE.
                Intent  intent = new Autocomplete.IntentBuilder (AutocompleteActivityMode.OVERLAY, fields).build (TTGlobals.sActivity);
                startActivityForResult (intent, AUTOCOMPLETE_REQUEST_CODE);
            }
        });

        final ImageButton ok = this.findViewById (R.id.ok);
        ok.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View view) {

                // If no marker was ever placed, the caller gets RESULT_CANCELED and keeps its old
                // value.
                if (mMarker != null) {
                    Intent    returnIntent = new Intent();
                    returnIntent.putExtra ("GPS Position", returnString);
                    setResult (RESULT_OK, returnIntent);
                }
                else {
                    setResult (RESULT_CANCELED);
                }

                finish();
            }
        });

        final ImageButton delete = this.findViewById (R.id.delete);
        delete.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                if (mMarker != null) {
                    mMarker.remove();
                }
                // The marker's coordinates are dropped; OK then returns the configured default
                // value, while locationString still holds the old position.
                returnString = TTGlobals.mSelAtom.getConfig().getDefaultValue();
            }
        });

        final ImageButton mapMode = this.findViewById (R.id.mapmode);
        mapMode.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View view) {

                final PopupMenu popup = new PopupMenu (mActivity, view);

                popup.setOnMenuItemClickListener (new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick (MenuItem item) {

                        // Menu items are matched by title against these string resources, so the
                        // titles in menu_map must equal them exactly; a title that matches none
                        // leaves the map type unchanged.
                        if (item.getTitle().equals (getResources().getString (R.string.normal))) {
                            mMap.setMapType (GoogleMap.MAP_TYPE_NORMAL);
                        }

                        if (item.getTitle().equals (getResources().getString (R.string.hybrid))) {
                            mMap.setMapType (GoogleMap.MAP_TYPE_HYBRID);
                        }

                        if (item.getTitle().equals (getResources().getString (R.string.terrain))) {
                            mMap.setMapType (GoogleMap.MAP_TYPE_TERRAIN);
                        }

                        if (item.getTitle().equals (getResources().getString (R.string.satellite))) {
                            mMap.setMapType (GoogleMap.MAP_TYPE_SATELLITE);
                        }

                        return (true);
                    }
                });

                popup.getMenuInflater().inflate (R.menu.menu_map, popup.getMenu());
                popup.show();
            }
        });

        final ImageButton cancel = this.findViewById (R.id.cancel);
        cancel.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                setResult (RESULT_CANCELED);
                finish();
            }
        });

        // The launching intent must carry extras; a missing "GPS Position" entry yields an empty
        // string, which means no start position.
        Bundle  bundle = getIntent().getExtras();
        locationString = bundle.getString ("GPS Position", "");
        returnString = locationString;
        if (! locationString.isEmpty()) {
            // Splits for example "48.137,11.575" into latitude 48.137 and longitude 11.575; only
            // the first two parts are read.
            List<String> geoLocation = Arrays.asList (locationString.split (","));
            mLatitude = Double.parseDouble (geoLocation.get (0));
            mLongitude = Double.parseDouble (geoLocation.get (1));
        }
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById (R.id.map);
        // The map loads asynchronously, so everything that needs mMap waits for onMapReady.
        mapFragment.getMapAsync (this);
    }

    /**
     * Ties the result in onActivityResult to the search started by the search button.
     */
    int            AUTOCOMPLETE_REQUEST_CODE = 999;
    /**
     * Place fields the search returns; LAT_LNG is needed because onActivityResult reads the
     * place's coordinates.
     */
    List<Field>    fields = Arrays.asList (Field.ID, Field.NAME, Field.LAT_LNG, Field.ADDRESS);

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent intent) {

        super.onActivityResult (requestCode, resultCode, intent);

        if (requestCode == AUTOCOMPLETE_REQUEST_CODE) {

            // Only RESULT_OK and RESULT_ERROR are handled; a cancelled search changes nothing.
            if (resultCode == RESULT_OK) {

                Place   place = Autocomplete.getPlaceFromIntent (intent);

                if (mMarker != null) {
                    mMarker.remove();
                }
                LatLng latLng = place.getLatLng();
                // Coordinates are joined with the default double formatting, so 48.137 and 11.575
                // give "48.137,11.575".
                locationString = ("") + latLng.latitude + "," + latLng.longitude;
                returnString = locationString;
                // If the map is not ready yet, only the coordinates are stored; onMapReady then
                // finds locationString non-empty and places the marker at mLatitude and
                // mLongitude.
                if (mMap == null) {
                    mLatitude = latLng.latitude;
                    mLongitude = latLng.longitude;
                    return;
                }

                // Keeps the user's current zoom and only moves the camera to the place.
                float   zoom = mMap.getCameraPosition().zoom;
                MarkerOptions mo = new MarkerOptions();
                mo.position (latLng).title (locationString).draggable (true);
                mo.snippet ("Hier klicken zum Entfernen des Markers");
                mMarker = mMap.addMarker (mo);
                // The marker title starts as the coordinates and is replaced by a geocoded address
                // once showTitle finishes.
                showTitle (mMarker, latLng);
                mMap.animateCamera (CameraUpdateFactory.newLatLngZoom (latLng, zoom));
            }
            else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                TTGlobals.showLongMessage (this, "Suche fehlgeschlagen: " + Autocomplete.getStatusFromIntent (intent).getStatusMessage());
            }
        }
    }

    @Override
    public void onMapReady (GoogleMap googleMap) {

        // Either fine or coarse permission is enough to show the my-location layer and to read the
        // last known location below.
        boolean granted = ContextCompat.checkSelfPermission (this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        granted |= ContextCompat.checkSelfPermission (this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        mMap = googleMap;
        mMap.setMyLocationEnabled (granted);
        mMap.getUiSettings().setZoomControlsEnabled (true);
        mMap.getUiSettings().setCompassEnabled (true);
        mMap.getUiSettings().setMyLocationButtonEnabled (true);
        mMap.setOnMapLongClickListener (this);
        // Only the end of a drag matters: the new position becomes both locationString and
        // returnString, while the marker title keeps its earlier text.
        mMap.setOnMarkerDragListener (new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart (Marker marker) {
            }

            @Override
            public void onMarkerDrag (Marker marker) {
            }

            @Override
            public void onMarkerDragEnd (Marker marker) {
                LatLng  latLng = marker.getPosition();
                locationString = returnString = latLng.latitude + "," + latLng.longitude;
            }
        });
        mMap.setMapType (GoogleMap.MAP_TYPE_NORMAL);

        // A non-empty locationString means a position came from the intent or from a search result
        // that arrived before the map.
        if (! locationString.isEmpty()) {

            LatLng  latLng = new LatLng (mLatitude, mLongitude);
            MarkerOptions   mo = new MarkerOptions();
            mo.position (latLng).title (locationString).draggable (true);
            mo.snippet ("Hier klicken zum Entfernen des Markers");
            mMarker = mMap.addMarker (mo);
            showTitle (mMarker, latLng);
            mMap.animateCamera (CameraUpdateFactory.newLatLngZoom (latLng, ZOOM));
        }
        else {

            LocationManager locationManager = (LocationManager) getSystemService (Context.LOCATION_SERVICE);

            // Without location hardware, or with GPS switched off, the map opens with no marker;
            // when GPS is off the user is offered the settings screen instead.
            if (! getPackageManager().hasSystemFeature (PackageManager.FEATURE_LOCATION)) {
                TTGlobals.showLongMessage (this, "Kein GPS Device vorhanden");
                return;
            }
            else if (! locationManager.isProviderEnabled (LocationManager.GPS_PROVIDER)) {
                buildAlertMessageNoGps();
                return;
            }
            else {
                Criteria    criteria = new Criteria();
                criteria.setAccuracy (Criteria.ACCURACY_FINE);

                // The best provider is chosen without requiring it to be enabled; without
                // permission, or without any stored fix, location is null and no marker is placed.
                Location location = granted ? locationManager.getLastKnownLocation (locationManager.getBestProvider (criteria, false)) : null;
                if (location != null) {

                    LatLng  latLng = new LatLng (location.getLatitude(), location.getLongitude());
                    locationString = returnString = latLng.latitude + "," + latLng.longitude;

                    MarkerOptions mo = new MarkerOptions();
                    mo.position (latLng).title (locationString).draggable (true);
                    mo.snippet ("Hier klicken zum Entfernen des Markers");
                    mMarker = mMap.addMarker (mo);
                    showTitle (mMarker, latLng);
                    mMap.animateCamera (CameraUpdateFactory.newLatLngZoom (latLng, ZOOM));
                }
            }
        }
        // Clicking a marker's info window removes that marker and, like the delete button, makes
        // OK return the configured default.
        mMap.setOnInfoWindowClickListener (new GoogleMap.OnInfoWindowClickListener() { @Override
        public void onInfoWindowClick (Marker marker) {
            marker.remove();
            returnString = TTGlobals.mSelAtom.getConfig().getDefaultValue();
        }});
    }

    @Override
    public void onCameraChange (CameraPosition cameraPosition) {
        mMap.clear();
        mMap.addMarker (new MarkerOptions().position (cameraPosition.target).title (cameraPosition.toString()));
    }

    @Override
    public void onMapLongClick (LatLng latLng) {

        // A long click replaces any existing marker with one at the pressed point and keeps the
        // current zoom.
        if (mMarker != null) {
            mMarker.remove();
        }
        latLng = new LatLng (latLng.latitude, latLng.longitude);
        locationString = returnString = (latLng.latitude + "," + latLng.longitude);

        float zoom = mMap.getCameraPosition().zoom;
        MarkerOptions   mo = new MarkerOptions();
        mo.position (latLng).title (locationString).draggable (true);
        mo.snippet ("Hier klicken zum Entfernen des Markers");
        mMarker = mMap.addMarker (mo);
        showTitle (mMarker, latLng);
        mMap.animateCamera (CameraUpdateFactory.newLatLngZoom (latLng, zoom));
    }

    //********************************************************************************
    //
    // Private Methods
    //
    //********************************************************************************

    private void buildAlertMessageNoGps() {

        // Shown when GPS is off: the positive button opens the system location settings, the
        // negative one only closes the dialog, and setCancelable(false) blocks dismissing it any
        // other way.
        final AlertDialog.Builder   builder = new AlertDialog.Builder (this);
        builder.setMessage ("Das GPS Device ist nicht Aktiviert. Wollen Sie es jetzt aktivieren?")
                .setCancelable (false)
                .setPositiveButton ("Ja", new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialog, int id) {
                Intent  intent = new Intent (Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity (intent);
            }
        })
        .setNegativeButton ("Nein", new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        final AlertDialog   alert = builder.create();
        alert.show();
    }

    //********************************************************************************
    //
    // Auxillary Methods - get Title for marker
    //
    //********************************************************************************

    private void showTitle (final Marker marker, final LatLng latLng) {

        // The lookup can wait on the network, so it runs on its own thread; the marker shows its
        // coordinates until the title is there.
        new Thread() {
            @Override
            public void run() {
                final String  title = getTitle (latLng);
                // Marker objects may only be changed on the UI thread, so the title set is posted
                // back through runOnUiThread.
                runOnUiThread (new Runnable() {
                    @Override
                    public void run() {
                        marker.setTitle (title);
                    }
                });
            }
        }.start();
    }

    /**
     * Returns the first address line of the geocoder's best match for the position, or a fixed
     * fallback label when nothing is found or the lookup throws an IOException, for example with
     * no network.
     */
    private String getTitle (LatLng latLng) {

        Geocoder    geocoder = new Geocoder (this, Locale.getDefault());
        try {
            // Asks for at most one result, so only the best match is considered.
            List<Address>   listAddress = geocoder.getFromLocation (latLng.latitude, latLng.longitude, 1);
            if (listAddress != null && listAddress.size() > 0) {
                String  address = listAddress.get (0).getAddressLine (0);
                return (address);
            }
        }
        catch (IOException ignore) {
        }

        return ("Ortsbezeichnung");
    }
}
