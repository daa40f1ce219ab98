/*
 * Shows a single relation group of a data entity. The group's name becomes the title, and a
 * TTVRelationTypes view built from the entity, the group and an editable flag is placed in a
 * linear layout. The arguments "Entity", "Relation Group" and "Editable" feed these values, and
 * "Editable" defaults to true. The previous button asks TTProjectActivity to step back, passing
 * whether this fragment sits on the left page.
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
import de.cynotix.config.TTCRelationGroup;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.view.TTVRelationTypes;

public class TTRelationFragment extends Fragment implements View.OnClickListener {
    // Data entity the view shall be created for.
    private TTMDataEntity mEntity;

    // Relation group, this fragment renders
    private TTCRelationGroup mGroup;
    private Boolean isEditable;

    private TextView mLabel;
    private LinearLayout mLayout;
    TTVRelationTypes relationTypes;

    @Override
    public void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle pSavedInstance) {
        super.onActivityCreated(pSavedInstance);
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer,
                             Bundle pSavedInstanceState) {
        View view = pInflater.inflate(R.layout.fragment_relation, pContainer, false);

        // The arguments must carry a relation group, since its name is read below without a check.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mEntity   = bundle.getParcelable("Entity");
            mGroup    = bundle.getParcelable("Relation Group");
            isEditable = bundle.getBoolean("Editable", true);
        }

        // Add listeners to buttons
        ImageButton imageButton = (ImageButton)view.findViewById(R.id.previous);
        imageButton.setOnClickListener(this);

        mLabel = (TextView)view.findViewById(R.id.label);
        mLabel.setText(mGroup.getName());

        mLayout = (LinearLayout)view.findViewById(R.id.relation_types);
        mLayout.removeAllViews();

        // Built fresh on every view creation, so it reflects the entity as passed in the
        // arguments.
        relationTypes = new TTVRelationTypes(getActivity(), this, mEntity, mGroup, isEditable);

        mLayout.addView(relationTypes);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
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

    /**
     * Only usable after onCreateView has created the relation types view; it simply delegates to
     * that view.
     */
    public void update() {
        relationTypes.update();
    }
}
