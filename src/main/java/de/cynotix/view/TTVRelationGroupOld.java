/*
 * Lists an entity's relation groups and, on a tap, opens the matching detail fragment in the app's
 * row of side-by-side panes. The constructor sorts the groups and binds them to a single-choice
 * ListView. onItemClick bundles the entity and group, then either replaces the pane to the right
 * of the host fragment or appends a new pane and scrolls to it. Pane bookkeeping is shared through
 * TTGlobals: sMainScreenFragments, sFragmentIndex and sScreenScroll are read and changed here.
 */
package de.cynotix.view;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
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
import de.cynotix.adapter.TTRelationGroupOldAdapter;
import de.cynotix.config.TTCRelationGroupOld;
import de.cynotix.fragment.TTReferenceListFragmentOld;
import de.cynotix.fragment.TTRelationFragmentOld;
import de.cynotix.project.TTMDataEntity;

import java.util.Collections;
import java.util.List;

public class TTVRelationGroupOld extends LinearLayout implements AdapterView.OnItemClickListener
{
    private Context mContext;
    private Fragment mFragment;
    private TTMDataEntity mEntity;
    private ListView mListView;
    private TTRelationGroupOldAdapter mAdapter;

    /**
     * Leaves the fields null; only the four-argument constructor builds the list.
     */
    public TTVRelationGroupOld(Context context)
    {
        super(context);
    }

    public TTVRelationGroupOld(Context context, Fragment fragment, TTMDataEntity entity, List<TTCRelationGroupOld> groups)
    {
        super(context);
        // Kept for the Activity cast in onItemClick, so the context passed in must be an Activity.
        mContext = context;
        mFragment = fragment;
        mEntity = entity;
        LayoutInflater.from(context).inflate(R.layout.view_relation_groups, this);
        // Sorts the caller's list in place by the groups' natural order before the adapter sees
        // it.
        Collections.sort(groups);
        mListView = findViewById(R.id.references);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setSelector(R.drawable.item_selector);
        mListView.setOnItemClickListener(this);
        mAdapter = new TTRelationGroupOldAdapter(context, entity, groups);
        mListView.setAdapter(mAdapter);
        TTGlobals.setListViewHeightBasedOnChildren(mListView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The host fragment's tag must be a decimal number, otherwise parseInt throws
        // NumberFormatException. Fragments opened here are tagged with their container number, so
        // they can act as hosts in turn.
        int index = Integer.parseInt(mFragment.getTag());
        // Decides the branch: a tap in the left pane reuses the pane to its right, and any other
        // tap adds a new pane.
        boolean left = TTGlobals.isLeftPage(mFragment.getActivity(), view);
        TTCRelationGroupOld group = (TTCRelationGroupOld)parent.getItemAtPosition(position);

        // Both fragment types receive the same two parcelables, under the keys "Entity" and
        // "Relation Group".
        Bundle bundle = new Bundle();
        bundle.putParcelable("Entity", mEntity);
        bundle.putParcelable("Relation Group", group);
        FragmentManager fragmentManager;
        FragmentTransaction fragmentTransaction;

        // group types 1 and 3 open a relation fragment, all others a reference list
        if (group.getType() == 1 || group.getType() == 3)
        {
            if (left)
            {
                fragmentManager = mFragment.getActivity().getFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                TTRelationFragmentOld f = new TTRelationFragmentOld();
                f.setArguments(bundle);
                // Container id and tag are both index + 1. For a host tagged "2", the new fragment
                // goes into container 3 with tag "3".
                fragmentTransaction.replace(index + 1, f, String.valueOf(index + 1));
                fragmentTransaction.commit();
                // The new fragment is stored at list slot index, and removeHiddenFragments is then
                // called for the host with 2.
                TTGlobals.sMainScreenFragments.set(index, f);
                TTGlobals.removeHiddenFragments(mFragment, 2);
            }
            else
            {
                // Hidden panes are cleared first; createFragmentContainer then adds a container
                // and returns its width, which becomes the scroll distance below.
                TTGlobals.removeHiddenFragments(mFragment, 1);
                int paneWidth = TTGlobals.createFragmentContainer(mFragment.getActivity());
                // Requires mContext to be an Activity, otherwise the cast throws
                // ClassCastException.
                fragmentManager = ((Activity)mContext).getFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                TTRelationFragmentOld f = new TTRelationFragmentOld();
                f.setArguments(bundle);
                TTGlobals.sMainScreenFragments.add(f);
                // sFragmentIndex is used as both container id and tag before the increment. With
                // sFragmentIndex 4, the fragment goes into container 4 tagged "4", and the next
                // new pane gets 5.
                fragmentTransaction.replace(TTGlobals.sFragmentIndex, f, String.valueOf(TTGlobals.sFragmentIndex));
                TTGlobals.sFragmentIndex++;
                fragmentTransaction.commit();
                // Animates the shared scroll view one pane width past its current position, so a
                // 600 px pane moves scrollX from 800 to 1400 and brings the new pane into view.
                ObjectAnimator scrollAnim = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX", TTGlobals.sScreenScroll.getScrollX() + paneWidth);
                scrollAnim.setDuration(TTGlobals.SCROLL_DURATION);
                scrollAnim.start();
            }
        }
        else
        {
            // Same pane handling as the branch above, but this branch opens a reference list
            // fragment for every group type other than 1 and 3.
            if (left)
            {
                fragmentManager = mFragment.getActivity().getFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                TTReferenceListFragmentOld f = new TTReferenceListFragmentOld();
                f.setArguments(bundle);
                fragmentTransaction.replace(index + 1, f, String.valueOf(index + 1));
                fragmentTransaction.commit();
                TTGlobals.sMainScreenFragments.set(index, f);
                TTGlobals.removeHiddenFragments(mFragment, 2);
            }
            else
            {
                TTGlobals.removeHiddenFragments(mFragment, 1);
                int paneWidth = TTGlobals.createFragmentContainer(mFragment.getActivity());
                fragmentManager = mFragment.getActivity().getFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                TTReferenceListFragmentOld f = new TTReferenceListFragmentOld();
                f.setArguments(bundle);
                TTGlobals.sMainScreenFragments.add(f);
                fragmentTransaction.replace(TTGlobals.sFragmentIndex, f, String.valueOf(TTGlobals.sFragmentIndex));
                TTGlobals.sFragmentIndex++;
                fragmentTransaction.commit();
                ObjectAnimator scrollAnim = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX", TTGlobals.sScreenScroll.getScrollX() + paneWidth);
                scrollAnim.setDuration(TTGlobals.SCROLL_DURATION);
                scrollAnim.start();
            }
        }
    }
}
