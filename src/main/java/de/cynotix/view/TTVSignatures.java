/*
 * Shows an entity's signatures for one structure key in an expanding grid, with a button that
 * starts capturing a new one. A tap builds a TTMSignature named after the current time, stores it
 * in the static TTGlobals.mSelSignature and opens TTSignatureActivity with the target file path,
 * as a request for a result. The list given to the adapter is edited in place by deletePicture and
 * addSignature, while the update methods reload it from the entity and replace the adapter.
 */
package de.cynotix.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTSignatureActivity;
import de.cynotix.adapter.TTSignatureAdapter;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMSignature;

import java.util.List;

public class TTVSignatures extends LinearLayout implements View.OnClickListener {

    private TTVGrid                  mGridView;
    private List<TTMSignature>       mSignatures;
    private Fragment                 mFragment;
    TTSignatureAdapter               mAdapter;
    private TTMProject               mProject;
    private TTMDataEntity            mEntity;
    /**
     * Key that selects which signatures are loaded, also written onto each new signature.
     */
    private String                   mStructure;
    private Context                  mContext;
    private boolean isEditable;
    /**
     * Kept so that getNewButton can hand the add button to callers.
     */
    ImageButton                      butNew;

    public TTVSignatures(Context context) {
        super(context);
    }

    public TTVSignatures(Context context, Fragment f, TTMProject p, TTMDataEntity e, String header, String structure,
            boolean editable) {
        super(context);

        mContext = context;
        mFragment = f;
        mProject = p;
        mEntity = e;
        mStructure = structure;
        isEditable = editable;

        LayoutInflater.from(mContext).inflate(R.layout.view_file_assets, this);

        mGridView = (TTVGrid)findViewById(R.id.assets);

        ImageButton button = (ImageButton)findViewById(R.id.add);
        button.setOnClickListener(this);
        butNew = button;

        TextView txt = (TextView)findViewById(R.id.label);
        txt.setText(header);

        mSignatures = mEntity.getSignatures(structure);
        // The cast needs the constructor's context to be an Activity; update takes the activity
        // from the fragment instead.
        mAdapter = new TTSignatureAdapter((Activity)mContext, f, mProject, e, mSignatures, mStructure, editable);

        mGridView.setExpanded(true);
        mGridView.setAdapter(mAdapter);
    }

    /**
     * Removes by index, so position must lie between 0 and size minus 1.
     */
    public void deletePicture(int position) {
        mSignatures.remove(position);
        mAdapter.notifyDataSetChanged();
    }

    public void addSignature(TTMSignature a) {
        mSignatures.add(a);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Only tells the adapter to redraw, for changes made to signature objects already in the list.
     */
    public void updateSignature() {
        mAdapter.notifyDataSetChanged();
    }

    public int size() {
        return mSignatures.size();
    }

    public ImageButton getNewButton() {
        return butNew;
    }

    public void update() {
        // Reloaded from the entity, so edits to the previous list that the entity does not hold
        // are dropped.
        mSignatures = mEntity.getSignatures(mStructure);
        mAdapter = new TTSignatureAdapter(mFragment.getActivity(), mFragment, mProject, mEntity, mSignatures,
                mStructure, isEditable);
        mGridView.setAdapter(mAdapter);
        mGridView.setExpanded(true);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * newEditable is stored in isEditable, so update() rebuilds with that value.
     */
    public void update(int visibility, boolean newEditable) {
        setVisibility(visibility);
        // Stored so a later update() keeps the same edit mode.
        isEditable = newEditable;

        mSignatures = mEntity.getSignatures(mStructure);
        mAdapter = new TTSignatureAdapter(mFragment.getActivity(), mFragment, mProject, mEntity, mSignatures,
                mStructure, newEditable);
        mGridView.setAdapter(mAdapter);
        mGridView.setExpanded(true);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {

        TTMSignature s = new TTMSignature(mProject.getPackage().getUser(), mProject.getPackage(), mProject, mEntity);
        // The name is the current time formatted by DF_ASSET, so two taps that fall in the same
        // formatted time value give equal names.
        s.setName(TTGlobals.DF_ASSET.format(System.currentTimeMillis()));
        s.setDescription("");
        s.setType("jpg");
        s.setStructure(mStructure);

        // A single static slot; each tap replaces the signature held there.
        TTGlobals.mSelSignature = s;

        Intent intent = new Intent(mFragment.getActivity(), TTSignatureActivity.class);
        Bundle bundle = new Bundle();
        // The target file lies in the entity's folder under the name that getFilename returns for
        // this signature.
        bundle.putString("path", TTGlobals.getEntityPath(mEntity) + "/" + s.getFilename());
        intent.putExtras(bundle);
        // The result comes back to the hosting fragment with request code
        // ACTION_SIGNATURE_CAPTURE.
        mFragment.startActivityForResult(intent, TTGlobals.ACTION_SIGNATURE_CAPTURE, bundle);
    }
}
