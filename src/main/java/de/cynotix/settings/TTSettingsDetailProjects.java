/*
 * Lists the user's packages in a single-choice expandable list, read from the global database when
 * the view is created. update() reloads the packages and installs a fresh adapter. Both hosting
 * activities call update() when a post-sync broadcast arrives, so it relies on onCreateView having
 * already set mListView.
 */
package de.cynotix.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMUser;

import java.util.List;

public class TTSettingsDetailProjects extends Fragment {

    /**
     * Stays null when no arguments were set and is then passed unchanged to the database query and
     * the adapter.
     */
    private TTMUser mUser;
    private List<TTMPackage> mPackages;
    private TTSettingsProjectsAdapter mAdapter;
    private ExpandableListView mListView;

    // -----------------------------------------------------------------------------------
    // Default construction

    public TTSettingsDetailProjects() {
    }

    // -----------------------------------------------------------------------------------

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_detail_projects, container, false);

        // Construction parameters
        Bundle bundle = this.getArguments();
        if (bundle!=null) {
            mUser = bundle.getParcelable("User");
        }

        ImageButton imageButton = (ImageButton) view.findViewById(R.id.previous);

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the hosting activity with a slide-right animation; in the two-pane layout
                // the host is the master screen, so that closes as well.
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            }
        });

        // read all packages
        mListView = (ExpandableListView) view.findViewById(R.id.packages);
        mPackages = TTGlobals.sTabtoolDB.getPackages(mUser);
        mAdapter = new TTSettingsProjectsAdapter(this.getActivity(), mUser, mPackages);
        mListView.setAdapter(mAdapter);

        // single selection
        mListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
        return view;
    }

    // -----------------------------------------------------------------------------------

    public void update() {
        // A new adapter is built rather than the old one refreshed, so the list is rebuilt from
        // scratch on every call.
        mPackages = TTGlobals.sTabtoolDB.getPackages(mUser);
        mAdapter = new TTSettingsProjectsAdapter(this.getActivity(), mUser, mPackages);
        mListView.setAdapter(mAdapter);
    }
}
