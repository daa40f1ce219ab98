/*
 * Builds the fragment's view from its arguments: onCreateView reads the entity and the relation
 * group, titles the page with the group's name and fills the relation_types container with a
 * single TTVRelationTypesOld built for both. The previous button hands navigation to
 * TTProjectActivity.previousFragment. update() forwards to that same view, so it may only run
 * after onCreateView.
 */
package de.cynotix.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTProjectActivity;
import de.cynotix.config.TTCRelationGroupOld;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.view.TTVRelationTypesOld;

/**
 * Shows one relation group of the old configuration structure for a data entity. Twin of
 * TTRelationFragment; rendering is delegated to TTVRelationTypesOld.
 */
public class TTRelationFragmentOld extends Fragment implements View.OnClickListener {
    // Data entity the view shall be created for.
    private TTMDataEntity mEntity;

    // Relation group, this fragment renders
    private TTCRelationGroupOld mGroup;

    private TextView mLabel;
    private LinearLayout mLayout;
    /**
     * Set in onCreateView and kept so update() can refresh the same view later.
     */
    TTVRelationTypesOld relationTypes;

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer,
                             Bundle pSavedInstanceState) {
        View view = pInflater.inflate(R.layout.fragment_relation, pContainer, false);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // The keys "Entity" and "Relation Group" must match those the creator puts in the
            // arguments; the group is needed right below for the label.
            mEntity   = bundle.getParcelable("Entity");
            mGroup    = bundle.getParcelable("Relation Group");
        }

        // Add listeners to buttons
        ImageButton imageButton = (ImageButton)view.findViewById(R.id.previous);
        imageButton.setOnClickListener(this);

        mLabel = (TextView)view.findViewById(R.id.label);
        mLabel.setText(mGroup.getName());

        mLayout = (LinearLayout)view.findViewById(R.id.relation_types);
        // Emptied first so the container holds only the view added below.
        mLayout.removeAllViews();

        relationTypes = new TTVRelationTypesOld(getActivity(), this, mEntity, mGroup);

        mLayout.addView(relationTypes);

        return view;
    }

    @Override
    public void onClick(View pView) {
        switch (pView.getId()) {
            case R.id.previous:
                TTProjectActivity.previousFragment(this, getResources().getConfiguration(),
                        TTGlobals.isLeftPage(getActivity(), pView));
                break;
        }
    }

    public void update() {
        relationTypes.update();
    }
}
