/*
 * Lets the user place a pin on a marker template image and stores it as the globally selected
 * marker. The template bitmap is loaded on every resume from the marker file's entity path, and
 * one TTVMarker pin is added on the first resume. Accept copies the pin's image position, the
 * template id, timestamps and the structure from the intent into TTGlobals.mSelMarker, inserts it
 * and adds it to the selected project's or file's marker list. After finishing, a local
 * "PIN_BROADCAST" notifies receivers that a pin was added.
 */
package de.cynotix.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.project.TTMProject;
import de.cynotix.view.TTVMarker;
import de.cynotix.view.TTVMarkerImage;

//********************************************************************************
//
// Public Class
//
//********************************************************************************

public class TTMarkerActivity extends Activity implements View.OnClickListener{

    /**
     * Taken from the "Structure" extra and stored on the marker unchanged on accept; null if the
     * extra is missing.
     */
    private String              mStructure;
    private TTVMarkerImage      mTemplate;
    private TTVMarker           mMarker;

    //********************************************************************************
    //
    // API
    //
    //********************************************************************************

    @Override
    protected void onCreate (Bundle savedInstanceState) {

        super.onCreate (savedInstanceState);

        setContentView (R.layout.activity_marker);

        TTGlobals.sActivity = this;

        final Intent    intent = getIntent();
        mStructure = intent.getStringExtra ("Structure");

        final ImageButton   abort = (ImageButton) findViewById (R.id.abort);
        abort.setOnClickListener (this);

        final ImageButton   accept = (ImageButton) findViewById (R.id.accept);
        accept.setOnClickListener (this);
    }

    @Override
    public void onResume() {

        super.onResume();

        final String        templatePath;

        // The template path is the marker file's entity directory plus the template's file name.
        templatePath = TTGlobals.getEntityPath (TTGlobals.mMarkerFile) + "/" + TTGlobals.mMarkerTemplate.getFilename();
        // Erzeuge Projektmarker
        mTemplate = (TTVMarkerImage) findViewById (R.id.template);
        // decodeFile returns null for a missing or unreadable file, which leaves the template view
        // empty.
        final Bitmap    background = BitmapFactory.decodeFile (templatePath);
        mTemplate.setImageBitmap (background);

        final FrameLayout   layout = (FrameLayout) findViewById (R.id.marker);
        // The first resume puts a TTVMarker in place; later resumes keep it, so the pin shown is the one
        // accept stores.
        if (mMarker == null) {
            mMarker = new TTVMarker (this, null);
            // The pin starts at view position 100,100; removeAllViews clears the container so it
            // holds only this pin.
            mMarker.setViewPosX (100); mMarker.setViewPosY (100);
            layout.removeAllViews();
            layout.addView (mMarker);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    //********************************************************************************
    //
    // Callbacks
    //
    //********************************************************************************

    @Override
    public void onClick (View view) {

        switch (view.getId()) {

        case R.id.abort:
            finish();
            break;

        case R.id.accept:
            // Stores the pin's position in image coordinates rather than view coordinates,
            // truncated to int.
            TTGlobals.mSelMarker.setPositionX ((int) mMarker.getImagePosX());
            TTGlobals.mSelMarker.setPositionY ((int) mMarker.getImagePosY());
            TTGlobals.mSelMarker.setTemplate (TTGlobals.mMarkerTemplate.getId());
            TTGlobals.mSelMarker.setCreatedAt (TTGlobals.getTimestamp());
            // A new marker starts with its change time equal to its creation time.
            TTGlobals.mSelMarker.setChangedAt (TTGlobals.mSelMarker.getCreatedAt());
            TTGlobals.mSelMarker.setStructure (mStructure);
            TTGlobals.mSelMarker.insert();
            // The marker joins the project's list when its entity is a project, and the selected
            // file's list otherwise.
            if (TTGlobals.mSelMarker.getEntity() instanceof TTMProject) {
                TTGlobals.mSelProject.getMarkers().add (TTGlobals.mSelMarker);
            }
            else {
                TTGlobals.mSelFile.getMarkers().add (TTGlobals.mSelMarker);
            }

            finish();

            // finish() does not end this method, so the broadcast still goes out, after the marker
            // has been inserted and added to its list.
            Intent  sendIntent = new Intent ("PIN_BROADCAST");
            LocalBroadcastManager.getInstance (this).sendBroadcast (sendIntent);

            break;
        }
        return;
    }

}
