package de.cynotix.view;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.adapter.TTMarkerAdapter;
import de.cynotix.dialog.TTDFolderSelection;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMMarker;
import de.cynotix.project.TTMProject;

import java.util.List;

/**
 * Grid of an entity's markers (pins on plan templates) for one structure. The add button starts
 * the template selection, which ends in TTMarkerActivity.
 */
public class TTVMarkers extends LinearLayout implements View.OnClickListener {

    private TTVGrid                  mGridView;
    private List<TTMMarker>          mMarkers;
    private Activity                 mActivity;
    private Fragment                 mFragment;
    TTMarkerAdapter                  mAdapter;
    private TTMProject               mProject;
    private TTMDataEntity            mEntity;
    private String                   mStructure;
    private boolean isEditable;

    /**
     * context is cast to Activity for the adapter, so it must be an Activity.
     */
    public TTVMarkers(Context context, Fragment f, TTMProject p, TTMDataEntity e, String header, String structure,
            boolean editable) {
        super(context);

        mActivity = (Activity) context;
        mFragment = f;
        mProject = p;
        mEntity = e;
        mStructure = structure;
        isEditable = editable;

        LayoutInflater.from(context).inflate(R.layout.view_file_assets, this);

        mGridView = (TTVGrid)findViewById(R.id.assets);

        ImageButton button = (ImageButton)findViewById(R.id.add);
        // INVISIBLE keeps the button's space; disabled, it delivers no clicks.
        if (!editable) {
            button.setVisibility(INVISIBLE);
            button.setEnabled(false);
        }
        button.setOnClickListener(this);

        TextView txt = (TextView)findViewById(R.id.label);
        txt.setText(header);

        mMarkers = mEntity.getMarkers(structure);
        mAdapter = new TTMarkerAdapter(mActivity, f, mProject, e, mMarkers, mStructure, editable);

        mGridView.setExpanded(true);
        mGridView.setAdapter(mAdapter);
    }

    /**
     * Reloads the markers after a PIN_BROADCAST (marker placed, moved, renamed or deleted).
     */
    public void updateMarker() {
        mMarkers = mEntity.getMarkers(mStructure);
        mAdapter = new TTMarkerAdapter(mActivity, mFragment, mProject, mEntity, mMarkers, mStructure, isEditable);
        mGridView.setAdapter(mAdapter);
    }

    /**
     * newEditable is stored in isEditable for updateMarker() and sets the add button's state.
     */
    public void update(int visibility, boolean newEditable) {
        setVisibility(visibility);
        isEditable = newEditable;
        findViewById(R.id.add).setVisibility(isEditable ? VISIBLE : INVISIBLE);
        findViewById(R.id.add).setEnabled(isEditable);

        mMarkers = mEntity.getMarkers(mStructure);
        mAdapter = new TTMarkerAdapter(mActivity, mFragment, mProject, mEntity, mMarkers, mStructure, newEditable);
        mGridView.setAdapter(mAdapter);
        mGridView.setExpanded(true);
    }

    @Override
    public void onClick(View view) {
        if (mEntity.isLocked()) {
            TTGlobals.showShortMessage(mActivity, mActivity.getResources().getString(R.string.msg_file_locked));
            return;
        }

        // The new marker travels through this global; TTMarkerActivity fills in template,
        // position and structure and inserts it.
        TTMMarker marker = new TTMMarker(mProject.getPackage().getUser(), mProject.getPackage(), mProject, mEntity);
        marker.setName(TTGlobals.DF_ASSET.format(System.currentTimeMillis()));
        marker.setDescription("");
        TTGlobals.mSelMarker = marker;

        // TTDTemplateSelection dismisses the dialog by this tag.
        FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
        TTDFolderSelection selection = TTDFolderSelection.newInstance(mFragment, mProject, mEntity, mStructure, "marker");
        selection.show(ft, "FOLDER SELECTION");
    }
}
