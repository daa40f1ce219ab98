/*
 * Shows a stored GPS position in a read-only text field and, on a tap, opens a map activity with a
 * starting position. If both location permissions are granted, the constructor registers a
 * listener on the best enabled provider, and its fixes overwrite the field loc, which starts with
 * the last known fix. The click handler first checks for location hardware and an enabled GPS
 * provider. It then stores the atom and this control in TTGlobals and starts the map activity
 * through the fragment. getValue and setValue read and write the field text.
 */
package de.cynotix.view;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTGpsMapActivity;
import de.cynotix.config.TTCAttribute;
import de.cynotix.project.TTMAtom;

public class TTVGpsPosition extends LinearLayout implements TTVControlsInterface
{
	private Context mContext;
	private Fragment mFragment;

	private TTMAtom 	mAtom;
	private TTCAttribute mConfig;

	private EditText 	mPosition;
	private ImageButton  mClear;
	private ImageButton  mMap;
	private ImageButton  mAddresses;

	private String mType;

	/**
	 * Self reference so the anonymous click listener can hand this control to TTGlobals, because
	 * inside the listener "this" is the listener.
	 */
	TTVGpsPosition mGpsPosition=this;
	/**
	 * Latest location fix, written by the listener and by the last-known lookup, and read when the
	 * map opens; it stays null without permissions or a fix.
	 */
	Location loc;

	// Define a listener that responds to location updates
	private final LocationListener locationListener = new LocationListener()
	{
		public void onLocationChanged(Location location)
		{
			// Only the most recent fix is kept; the status and provider callbacks below do
			// nothing.
			loc = location;
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {}

		public void onProviderEnabled(String provider) {}

		public void onProviderDisabled(String provider) { }
	};		

	//-------------------------------------------------------------------------------------------------------
	//- Eingabefeld für eine GPS Position, ein Klick öffnet die Kartenansicht
	//-------------------------------------------------------------------------------------------------------
	public TTVGpsPosition(Context _context, Fragment _fragment, TTMAtom _atom)
	{
		super(_context);

		mContext = _context;
		mFragment = _fragment;

		mAtom = _atom;

		LayoutInflater.from(mContext).inflate(R.layout.view_gps_position, this);

		mPosition = (EditText) findViewById(R.id.gps_position);
		// A null key listener blocks keyboard input, so the text changes only through code such as
		// setValue, while clicks still reach the listener below.
		mPosition.setKeyListener(null);
		mPosition.setText(mAtom.getValue());
		mPosition.setTextSize(16);

		// Fetched outside the permission check because the click handler also uses it to test
		// whether GPS is enabled.
		final LocationManager lm = (LocationManager) mFragment.getActivity().getSystemService(Context.LOCATION_SERVICE);

		//- Aktuelle GPS Position abrufen
		if (ContextCompat.checkSelfPermission(mContext,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && (ContextCompat.checkSelfPermission(mContext,Manifest.permission.ACCESS_COARSE_LOCATION)) == PackageManager.PERMISSION_GRANTED)
		{
			Criteria criteria = new Criteria();
	    criteria.setCostAllowed(false);
	    criteria.setAccuracy(Criteria.ACCURACY_FINE);
	    // Passing true limits the choice to enabled providers.
	    String providerName = lm.getBestProvider(criteria, true);
			// Asks for updates at most every 200 ms or 1 m of movement, then fills loc with the
			// last known fix so a tap before the first update can still use a position.
			lm.requestLocationUpdates(providerName, 200, 1, locationListener);
			loc = lm.getLastKnownLocation(providerName);
		}

		//- Für Tablet und Phone müssen die Abstände uns die Texte unterschiedlich sein
		if (TTGlobals.isTablet)
		{
			//- Nur Abstand setzen
			mPosition.setTextAppearance(mContext, android.R.style.TextAppearance_Medium);
			// Tablets get tighter padding (10/7 px) than phones (20/30 px); the text appearance is
			// the same in both branches.
			mPosition.setPadding(10, 7, 10, 7);
		}
		else
		{
			//- Nur Abstand setzen
			mPosition.setTextAppearance(mContext, android.R.style.TextAppearance_Medium);
			mPosition.setPadding(20, 30, 20, 30);
		}

		//---Bei click auf das textfeld GPS Position anzeigen im Kartenausschnitt------
		mPosition.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
	    	//- Prüfen ob Gerät über GPS verfügt
				if(!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION))
				{
					// Without location hardware only a message is shown and the map is not opened.
					TTGlobals.showLongMessage(mContext, "Kein GPS Device vorhanden"); 

					return;
				}

				//- Prüfen ob das GPS Device aktiviert ist
	    	if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
	    	{
	    		// With GPS switched off the dialog is shown instead and the map is not opened, so
	    		// the user must tap again after enabling it.
	    		buildAlertMessageNoGps();

					return;
	    	}

	    	//- Ausgewähltes Atom und Control global merken
	    	TTGlobals.mSelAtom = mAtom;
	    	// Kept globally so code outside this view can reach the tapped atom and control once
	    	// the map activity is running.
	    	TTGlobals.mSelGpsPosition = mGpsPosition;

	    	Intent map_image = new Intent(mFragment.getActivity(), TTGpsMapActivity.class);
				Bundle bundle = new Bundle();
				// An atom still at its default value has no position of its own, so the current
				// fix is sent as "lat,lon", e.g. 52.52 and 13.4 become "52.52,13.4", or an empty
				// string if there is no fix.
				if (mAtom.getValue().equals(mAtom.getConfig().getDefaultValue()))
				{
					if(loc!=null)
					{
						bundle.putString("GPS Position",""+loc.getLatitude()+","+loc.getLongitude());
					}
					else
					{
						bundle.putString("GPS Position","");
					}
				}
				else
				{
					String gpsPosition = mPosition.getText().toString();
					// Otherwise the field text is sent only if it holds nothing but digits, commas
					// and dots, like "52.52,13.4"; text with a minus sign or spaces sends an empty
					// string.
					if(gpsPosition.matches("^[0-9,.]+$"))
						bundle.putString("GPS Position",mPosition.getText().toString());
					else
						bundle.putString("GPS Position", "");
				}
				map_image.putExtras(bundle);

				// Started through the fragment, so the fragment gets the result under
				// ACTION_MAP_POSITION.
				mFragment.startActivityForResult(map_image, TTGlobals.ACTION_MAP_POSITION);

			}
		});

	}
	//-------------------------------------------------------------------------------------------------------

	//-------------------------------------------------------------------------------------------------------
	//- Fragt nach, ob die Standort-Einstellungen geöffnet werden sollen
	//-------------------------------------------------------------------------------------------------------
	private void buildAlertMessageNoGps()
	{
    final AlertDialog.Builder builder = new AlertDialog.Builder(mFragment.getActivity());
    // The dialog cannot be dismissed by back or outside taps, so the user must choose: "Ja" opens
    // the system location settings, "Nein" only closes it.
    builder.setMessage("Das GPS Device ist nicht Aktiviert. Wollen Sie es jetzt aktivieren?")
           .setCancelable(false)
           .setPositiveButton("Ja", new DialogInterface.OnClickListener()
           {
               public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id)
               {
               	mFragment.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
               }
           })
           .setNegativeButton("Nein", new DialogInterface.OnClickListener() 
           {
               public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id)
               {
                    dialog.cancel();
               }
           });
    final AlertDialog alert = builder.create();
    alert.show();
	}
	//-------------------------------------------------------------------------------------------------------

	@Override
	public String getValue()
	{
		// Returns the text as shown, which may be the atom's default value.
		return mPosition.getText().toString();
	}

	@Override
	public void setValue(String value)
	{
		mPosition.setText(value);
	}

}
