/*
 * Shows the relation type groups of one relation group as a single-choice list and opens a
 * reference list for the tapped row in the pane to the right of the hosting fragment. A click
 * either replaces the pane right next to the host, when TTGlobals.isLeftPage reports the tapped
 * row on the left page, or drops the deeper panes, appends a new container and scrolls to it. Both
 * paths share static state in TTGlobals (sMainScreenFragments, sFragmentIndex, sScreenScroll) and
 * TTFileFragment.lastListView. update rebuilds the list from the group and keeps the checked row.
 */
package de.cynotix.view;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.adapter.TTRelationTypeAdapter;
import de.cynotix.config.TTCRelationGroup;
import de.cynotix.config.TTCRelationTypeGroup;
import de.cynotix.fragment.TTFileFragment;
import de.cynotix.fragment.TTReferenceListFragment;
import de.cynotix.project.TTMDataEntity;

import java.util.List;

public class TTVRelationTypes extends LinearLayout implements AdapterView.OnItemClickListener {

    private Context mContext;
    TTMDataEntity  mEntity;

    // Basics
    private TTRelationTypeAdapter mAdapter;
    /**
     * Rows shown in the list, read from mGroup here and again in update.
     */
    private List<TTCRelationTypeGroup> mRelations;
    /**
     * Not used by this view itself; it is passed on in the bundle of every opened fragment.
     */
    private boolean isEditable;

    // GUI
    private ListView mListView;
    /**
     * Hosting fragment; its tag must be a number, because onItemClick parses it to find the
     * container to its right.
     */
    private Fragment mFragment;
    private TTCRelationGroup mGroup;

    public TTVRelationTypes(Context context) {
        super(context);
    }

    public TTVRelationTypes(Context context, Fragment f, TTMDataEntity e, TTCRelationGroup g, boolean editable) {
        super(context);

        mContext = context;
        mFragment = f;
        mEntity = e;
        mGroup = g;
        isEditable = editable;

        // Inflation must come before findViewById, otherwise the list lookup below finds nothing.
        LayoutInflater.from(context).inflate(R.layout.view_file_types, this);

        mRelations = mGroup.getRelationTypeGroups();

        mListView = (ListView)findViewById(R.id.file_types);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setSelector(R.drawable.item_selector);
        mListView.setOnItemClickListener(this);
        mAdapter = new TTRelationTypeAdapter(mContext, mEntity, mRelations);
        mListView.setAdapter(mAdapter);
        // Run after the adapter is set, because the height is worked out from the rows it
        // produces.
        TTGlobals.setListViewHeightBasedOnChildren(mListView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View arg1, int index, long r) {

        // Tags are set as String.valueOf of a container id (see the replace calls below), so a
        // host tagged "3" gives nextContainer 3 and a right-hand container id of 4.
        int nextContainer = Integer.parseInt(mFragment.getTag());
        boolean selectedLeft = TTGlobals.isLeftPage(mFragment.getActivity(), arg1);

        // Get selected file type
        TTCRelationTypeGroup selType = (TTCRelationTypeGroup) parent.getItemAtPosition(index);

        // Build Bundle for new Fragment
        Bundle b = new Bundle();
        b.putParcelable("Entity", mEntity);
        b.putParcelable("Relation Group", mGroup);
        b.putParcelable("Relation Type Group", selType);
        b.putBoolean("Editable", isEditable);

        // Remove last selection from ListView
        if (TTFileFragment.lastListView != null && TTFileFragment.lastListView != parent)
            TTFileFragment.lastListView.setItemChecked(-1, true);
        // Remembered so that a tap in another list can clear this list's check mark first.
        TTFileFragment.lastListView = (ListView) parent;

        if (selectedLeft) { // Replace right fragment

            // Create new Fragment and add data to Bundle
            FragmentTransaction transaction = mFragment.getActivity().getFragmentManager().beginTransaction();
            TTReferenceListFragment f = new TTReferenceListFragment();
            f.setArguments(b);
            // The container id and the tag are the same number, which keeps the next onItemClick
            // parse working for the new fragment.
            transaction.replace(nextContainer + 1, f, String.valueOf(nextContainer + 1));
            transaction.commit();

            // Register file fragment in global list
            TTGlobals.sMainScreenFragments.set(nextContainer, f);

            // Remove all fragments with higher index
            TTGlobals.removeHiddenFragments(mFragment, 2);

        } else // Add right fragment

        {
            // Remove all fragments with higher index
            TTGlobals.removeHiddenFragments(mFragment, 1);

            // Create new Fragment and add data to Bundle
            int offset = TTGlobals.createFragmentContainer(mFragment.getActivity());
            // offset is the width the screen must scroll to bring the new container into view.
            FragmentTransaction transaction = mFragment.getActivity().getFragmentManager().beginTransaction();
            TTReferenceListFragment f = new TTReferenceListFragment();
            f.setArguments(b);
            TTGlobals.sMainScreenFragments.add(f);
            // sFragmentIndex serves as both view id and tag, and is raised after use so the next
            // appended pane gets a fresh id.
            transaction.replace(TTGlobals.sFragmentIndex, f, String.valueOf(TTGlobals.sFragmentIndex));
            TTGlobals.sFragmentIndex++;
            transaction.commit();

            // Animate Scrollview and display new Fragment
            ObjectAnimator animator = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX",
                                          TTGlobals.sScreenScroll.getScrollX() + offset);
            // The scroll runs from the current scrollX to scrollX plus offset.
            animator.setDuration(TTGlobals.SCROLL_DURATION);
            animator.start();

        }

    }

    public void update() {
        // Read before the adapter is replaced so the same row can be checked again at the end.
        int index = mListView.getCheckedItemPosition();

        // Get initial list of file types
        mRelations = mGroup.getRelationTypeGroups();

        // Create adapter to represent the objects in the ListView
        mAdapter = new TTRelationTypeAdapter(mContext, mEntity, mRelations);
        mListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        TTGlobals.setListViewHeightBasedOnChildren(mListView);

        // With no row checked, getCheckedItemPosition gave ListView.INVALID_POSITION (-1), and
        // that value is passed back here.
        mListView.setItemChecked(index, true);
    }

}
