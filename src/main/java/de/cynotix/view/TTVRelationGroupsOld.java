/*
 * Lists the super and sub relation groups that the configuration gives for one data entity, merged
 * and sorted by their natural order. On a tap it opens either a relation fragment or a reference
 * list for the chosen group. The list is built from the configuration in the constructor and
 * rebuilt from a fresh query by update(). The new page is placed through the shared state in
 * TTGlobals: the fragment list, the next container index and the horizontal scroller.
 */
package de.cynotix.view;

import android.animation.ObjectAnimator;
import android.app.Activity;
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
import de.cynotix.adapter.TTRelationGroupOldAdapter;
import de.cynotix.config.TTCRelationGroupOld;
import de.cynotix.fragment.TTReferenceListFragmentOld;
import de.cynotix.fragment.TTRelationFragmentOld;
import de.cynotix.project.TTMDataEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TTVRelationGroupsOld extends LinearLayout implements AdapterView.OnItemClickListener {
	private Context mContext;
	private Fragment mFragment;
	private TTMDataEntity mEntity;
	private ListView mListView;
	private TTRelationGroupOldAdapter mAdapter;

	/**
	 * Leaves context, fragment and entity null and inflates nothing; the click and update paths
	 * need the three-argument constructor.
	 */
	public TTVRelationGroupsOld(Context context) {
		super(context);
	}
	
	public TTVRelationGroupsOld(Context context, Fragment fragment, TTMDataEntity entity) {
		super(context);
		
		mContext = context;
		mFragment = fragment;
		mEntity = entity;
		
		LayoutInflater inflater = LayoutInflater.from(mContext);
		inflater.inflate(R.layout.view_relation_groups, this);
		
		// Super groups are added before sub groups, but Collections.sort then orders them by the
		// groups' compareTo, so the adapter sees only the sorted order.
		List<TTCRelationGroupOld> relationGroups = new ArrayList<TTCRelationGroupOld>();
		relationGroups.addAll(TTGlobals.sTabtoolDB.mDBConfig.getSuperRelationGroups(mEntity));
    	relationGroups.addAll(TTGlobals.sTabtoolDB.mDBConfig.getSubRelationGroups(mEntity));
        Collections.sort(relationGroups);
				
		mListView = (ListView)findViewById(R.id.references);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setSelector(R.drawable.item_selector);
		mListView.setOnItemClickListener(this);
		
		mAdapter = new TTRelationGroupOldAdapter(mContext, mEntity, relationGroups);
		mListView.setAdapter(mAdapter);
		
		TTGlobals.setListViewHeightBasedOnChildren(mListView);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tag must be a number: it is the container index, and the new page goes to container
		// fIndex + 1 or into a newly created container.
		int fIndex = Integer.parseInt(mFragment.getTag());
		boolean showLeftPage = TTGlobals.isLeftPage(mFragment.getActivity(), view);
		TTCRelationGroupOld relationGroup = (TTCRelationGroupOld) parent.getItemAtPosition(position);
		
		Bundle args = new Bundle();
		args.putParcelable("Entity", mEntity);
		args.putParcelable("Relation Group", relationGroup);
		
		// Group types 1 and 3 open a relation fragment; every other type value opens a reference
		// list. Both receive the entity and the group under "Entity" and "Relation Group".
		if (relationGroup.getType() == 1 || relationGroup.getType() == 3) {
			// On a left page the fragment replaces container fIndex + 1 and is recorded in list
			// slot fIndex. Otherwise a new container is created, the fragment appended and placed
			// in it, and the screen scrolled by the amount createFragmentContainer returns.
			if (showLeftPage) {
				FragmentTransaction transaction = mFragment.getActivity().getFragmentManager().beginTransaction();
				Fragment relationFragment = new TTRelationFragmentOld();
				relationFragment.setArguments(args);
				
				transaction.replace(fIndex + 1, relationFragment, String.valueOf(fIndex + 1));
				transaction.commit();
				
				TTGlobals.sMainScreenFragments.set(fIndex, relationFragment);
				TTGlobals.removeHiddenFragments(mFragment, 2);
			} else {
				TTGlobals.removeHiddenFragments(mFragment, 1);
				int mScrollAmount = TTGlobals.createFragmentContainer(mFragment.getActivity());
				FragmentTransaction transaction = ((Activity) mContext).getFragmentManager().beginTransaction();
				Fragment relationFragment = new TTRelationFragmentOld();
				relationFragment.setArguments(args);
				
				TTGlobals.sMainScreenFragments.add(relationFragment);
				transaction.replace(TTGlobals.sFragmentIndex, relationFragment, String.valueOf(TTGlobals.sFragmentIndex));
				// Advanced after use so this fragment's container id and tag match and the next
				// page gets the next id.
				TTGlobals.sFragmentIndex++;
				transaction.commit();
				
				ObjectAnimator scrollAnim = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX", TTGlobals.sScreenScroll.getScrollX() + mScrollAmount);
		        scrollAnim.setDuration(TTGlobals.SCROLL_DURATION);
		        scrollAnim.start();
			}
		} else {
			if (showLeftPage) {
				FragmentTransaction transaction = mFragment.getActivity().getFragmentManager().beginTransaction();
				Fragment referenceFragment = new TTReferenceListFragmentOld();
				referenceFragment.setArguments(args);
				
				transaction.replace(fIndex + 1, referenceFragment, String.valueOf(fIndex + 1));
				transaction.commit();
				
				TTGlobals.sMainScreenFragments.set(fIndex, referenceFragment);
				TTGlobals.removeHiddenFragments(mFragment, 2);
			} else {
				TTGlobals.removeHiddenFragments(mFragment, 1);
				int mScrollAmount = TTGlobals.createFragmentContainer(mFragment.getActivity());
				FragmentTransaction transaction = mFragment.getActivity().getFragmentManager().beginTransaction();
				Fragment referenceFragment = new TTReferenceListFragmentOld();
				referenceFragment.setArguments(args);
				
				TTGlobals.sMainScreenFragments.add(referenceFragment);
				transaction.replace(TTGlobals.sFragmentIndex, referenceFragment, String.valueOf(TTGlobals.sFragmentIndex));
				TTGlobals.sFragmentIndex++;
				transaction.commit();
				
				ObjectAnimator scrollAnim = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX", TTGlobals.sScreenScroll.getScrollX() + mScrollAmount);
		        scrollAnim.setDuration(TTGlobals.SCROLL_DURATION);
		        scrollAnim.start();
			}
		}
	}
	
	/**
	 * Queries the configuration again, so groups added or removed since construction appear; the
	 * list is then rewired and its height recalculated after the new adapter is set.
	 */
	public void update() {
		List<TTCRelationGroupOld> relationGroups = new ArrayList<TTCRelationGroupOld>();
		relationGroups.addAll(TTGlobals.sTabtoolDB.mDBConfig.getSuperRelationGroups(mEntity));
    	relationGroups.addAll(TTGlobals.sTabtoolDB.mDBConfig.getSubRelationGroups(mEntity));
        Collections.sort(relationGroups);
				
		mListView = (ListView)findViewById(R.id.references);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setSelector(R.drawable.item_selector);
		mListView.setOnItemClickListener(this);
		
		mAdapter = new TTRelationGroupOldAdapter(mContext, mEntity, relationGroups);
		mListView.setAdapter(mAdapter);
		
		TTGlobals.setListViewHeightBasedOnChildren(mListView);  	
	}
}
