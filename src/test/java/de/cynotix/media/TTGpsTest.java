/*
 * Tests the position field of a room file. Tapping it opens the map screen with code 300, the
 * map's OK result is handed back to the room page by hand, and the atom a-rgps of the selected
 * project and file is read back. Before each test a project is opened, a file is added in Räume,
 * and the location feature and the GPS provider are switched on. A position travels as
 * "latitude,longitude" text, and an empty string means none. The tests set it by a long press, by
 * dragging the marker and by a search result, and clear it with delete.
 */
package de.cynotix.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPopupMenu;

import de.cynotix.R;
import de.cynotix.TTApp;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTGpsMapActivity;
import de.cynotix.fragment.TTFileFragment;
import de.cynotix.view.TTVGpsPosition;
import tabtool.server.SyncServer;

/** The position field of a room opens the map, and OK stores what was picked there. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TTGpsTest {

    /**
     * Holds the project activity and page after openProject; the room file is added through it.
     */
    private final TTJobScreens mScreens = new TTJobScreens();
    private TTFileFragment mRoom;
    private TTVGpsPosition mField;
    private TTGpsMapActivity mMap;
    /**
     * Set by the getMapAsync callback in openMap and used right after, so that callback must have
     * run by then.
     */
    private GoogleMap mGoogleMap;

    @Before
    public void openRoom() throws Exception {
        mScreens.openProject();
        mRoom = mScreens.newFile("Räume");
        mField = TTApp.firstView(mRoom.getView(), TTVGpsPosition.class);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void stop() {
        SyncServer.stop();
    }

    /** Taps the field; returns the position it hands to the map, which is then open in mMap. */
    private String openMap() {
        mField.findViewById(R.id.gps_position).performClick();
        IntentForResult started = shadowOf(mScreens.mActivity).getNextStartedActivityForResult();
        // 300 is the code ok() passes to the room page's onActivityResult.
        assertEquals(300, started.requestCode);
        mMap = Robolectric.buildActivity(TTGpsMapActivity.class, started.intent).setup().get();
        ((SupportMapFragment) mMap.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(map -> mGoogleMap = map);
        // The field hands its current value to the map under this key; a new room hands "".
        return started.intent.getStringExtra("GPS Position");
    }

    /** OK on the map, its result handed to the room's page as Android does. */
    private void ok() {
        mMap.findViewById(R.id.ok).performClick();
        // The map screen's result code and intent are delivered to the room fragment by hand, as
        // Robolectric does not route them.
        mRoom.onActivityResult(300, shadowOf(mMap).getResultCode(), shadowOf(mMap).getResultIntent());
    }

    private String stored() {
        // Read straight from the database, so the check covers storage and not just the field's
        // text.
        return TTGlobals.sTabtoolDB.getAtom(TTGlobals.mSelProject, TTGlobals.mSelFile, "a-rgps").getValue();
    }

    @Test
    public void longPressPicksThePlaceAndOkStoresIt() throws Exception {
        assertEquals("", openMap());

        mMap.findViewById(R.id.mapmode).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Entry 3 of the map-mode popup is chosen, and the map type then checked is satellite.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(3));
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, mGoogleMap.getMapType());

        View area = mMap.findViewById(R.id.map);
        // The down event comes 100 px right of and 50 px above the centre, before the long click,
        // so the long press acts at that point.
        TTJobScreens.touch(area, MotionEvent.ACTION_DOWN, area.getWidth() / 2f + 100, area.getHeight() / 2f - 50);
        area.performLongClick();
        // the map centres on the place pressed
        LatLng place = mGoogleMap.getCameraPosition().target;
        // The tolerance is half a degree in each coordinate.
        assertEquals(17.58, place.latitude, 0.5);
        assertEquals(35.16, place.longitude, 0.5);
        // The text is built with Java's double-to-string conversion, the same form the field and
        // the stored atom must hold.
        String position = place.latitude + "," + place.longitude;
        // the marker shows the place while its address is looked up away from the UI thread
        Field field = TTGpsMapActivity.class.getDeclaredField("mMarker");
        field.setAccessible(true);
        Marker marker = (Marker) field.get(mMap);
        assertEquals(position, marker.getTitle());
        // The title starts as the raw coordinates and changes once the lookup done off the UI
        // thread is finished, so this waits for that change.
        TTApp.idleUntil(() -> !marker.getTitle().equals(position));
        assertEquals("Ortsbezeichnung", marker.getTitle());
        ok();

        assertEquals(position, mField.getValue());
        assertEquals(position, stored());
    }

    @Test
    public void aDraggedMarkerIsStoredWhereItIsLetGo() {
        openMap();
        View area = mMap.findViewById(R.id.map);
        float x = area.getWidth() / 2f, y = area.getHeight() / 2f;
        // The first press and long click place the marker in the middle of the map.
        TTJobScreens.touch(area, MotionEvent.ACTION_DOWN, x, y);
        area.performLongClick();
        // the marker now in the middle, dragged to the right and up
        TTJobScreens.touch(area, MotionEvent.ACTION_DOWN, x, y);
        // The move and the release are 100 px right and 50 px up, the same offset as the long
        // press test, so the same place is expected.
        TTJobScreens.touch(area, MotionEvent.ACTION_MOVE, x + 100, y - 50);
        TTJobScreens.touch(area, MotionEvent.ACTION_UP, x + 100, y - 50);
        ok();
        String[] position = stored().split(",");
        assertEquals(17.58, Double.parseDouble(position[0]), 0.5);
        assertEquals(35.16, Double.parseDouble(position[1]), 0.5);
    }

    @Test
    public void aFoundPlaceReplacesItAndDeleteFallsBackToTheDefault() {
        openMap();
        mMap.findViewById(R.id.search).performClick();
        IntentForResult search = shadowOf(mMap).getNextStartedActivityForResult();
        // The search screen's result is fed to the map screen with latitude and longitude extras.
        shadowOf(mMap).receiveResult(search.intent, Activity.RESULT_OK,
                new Intent().putExtra("latitude", 52.52).putExtra("longitude", 13.405));
        ok();
        // 52.52 and 13.405 joined by a comma, in Java's double-to-string form.
        assertEquals("52.52,13.405", stored());

        // Reopening hands the stored value back to the map.
        assertEquals("52.52,13.405", openMap());
        // Delete empties the position, and ok() stores "" in both the field and the database.
        mMap.findViewById(R.id.delete).performClick();
        ok();
        assertEquals("", mField.getValue());
        assertEquals("", stored());
    }
}
