// Stand-in for Google Places (com.google.android.libraries.places): the served releases lack the
// Autocomplete API the app calls. A place name is looked up with android.location.Geocoder.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * A small search screen built in code: a place name is typed and looked up with the Geocoder. The
 * first match returns RESULT_OK with its position; no match or a failed lookup returns
 * RESULT_ERROR with a status message.
 */
public class AutocompleteActivity extends Activity {

    public static final int RESULT_ERROR = 2;

    private EditText    mName;

    @Override
    protected void onCreate (Bundle savedInstanceState) {

        super.onCreate (savedInstanceState);

        setTitle ("Ort suchen");
        LinearLayout    layout = new LinearLayout (this);
        layout.setOrientation (LinearLayout.VERTICAL);
        mName = new EditText (this);
        mName.setHint ("Ortsname");
        mName.setSingleLine();
        Button  search = new Button (this);
        search.setText ("Suchen");
        search.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                search();
            }
        });
        layout.addView (mName);
        layout.addView (search);
        setContentView (layout);
    }

    private void search() {

        Geocoder    geocoder = new Geocoder (this, Locale.getDefault());
        String      name = mName.getText().toString();
        // From Android 13 the lookup answers on another thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            geocoder.getFromLocationName (name, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode (List<Address> addresses) {
                    runOnUiThread (() -> done (addresses, "Kein Ort gefunden"));
                }

                @Override
                public void onError (String message) {
                    runOnUiThread (() -> done (null, message));
                }
            });
            return;
        }
        try {
            done (geocoder.getFromLocationName (name, 1), "Kein Ort gefunden");
        }
        catch (IOException e) {
            done (null, e.getMessage());
        }
    }

    private void done (List<Address> addresses, String message) {

        Intent  result = new Intent();
        if (addresses != null && addresses.size() > 0) {
            result.putExtra (Autocomplete.EXTRA_LATITUDE, addresses.get (0).getLatitude());
            result.putExtra (Autocomplete.EXTRA_LONGITUDE, addresses.get (0).getLongitude());
            setResult (RESULT_OK, result);
        }
        else {
            result.putExtra (Autocomplete.EXTRA_STATUS, message);
            setResult (RESULT_ERROR, result);
        }
        finish();
    }
}
