/*
 * Lists the relation groups found in the configuration database for one entity and relation group,
 * and on a tap opens a reference list fragment to the right of the hosting fragment. The
 * constructor and update load the same sorted list, using super relation groups for group type 1
 * and sub relation groups for type 3. A click either replaces the pane next to the host or removes
 * deeper panes, appends a container and animates the screen scroll to it. The click handler
 * updates the shared TTGlobals fragment list, container counter and scroll view in that order.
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
import de.cynotix.adapter.TTRelationTypeAdapterOld;
import de.cynotix.config.TTCRelationGroupOld;
import de.cynotix.fragment.TTReferenceListFragmentOld;
import de.cynotix.project.TTMDataEntity;

import java.util.Collections;
import java.util.List;

public class TTVRelationTypesOld extends LinearLayout implements AdapterView.OnItemClickListener {

    private Context                  mContext;
    private TTRelationTypeAdapterOld mAdapter;
    private List<TTCRelationGroupOld> mRelations;
    private ListView                 mListView;
    private Fragment                 mFragment;
    TTMDataEntity                    mEntity;
    /**
     * Decides through its type which database query fills the list.
     */
    private TTCRelationGroupOld      mGroup;

    public TTVRelationTypesOld(Context context) {
        super(context);
    }

    public TTVRelationTypesOld(Context context, Fragment f, TTMDataEntity e, TTCRelationGroupOld g) {
        super(context);

        mContext = context;
        mFragment = f;
        mEntity = e;
        mGroup = g;

        LayoutInflater.from(context).inflate(R.layout.view_file_types, this);

		// Get initial list of relation groups
        if (mGroup.getType() == 1)
            mRelations = TTGlobals.sTabtoolDB.mDBConfig.getSuperRelationGroups(mEntity, mGroup);
        if (mGroup.getType() == 3)
            mRelations = TTGlobals.sTabtoolDB.mDBConfig.getSubRelationGroups(mEntity, mGroup);
        // Sorted by the groups' natural order, so rows always appear in that order and update
        // produces the same order again.
        Collections.sort(mRelations);

        // The layout is inflated above, so the list view can be found now.
        mListView = (ListView)findViewById(R.id.file_types);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setSelector(R.drawable.item_selector);
        mListView.setOnItemClickListener(this);
        mAdapter = new TTRelationTypeAdapterOld(mContext, mEntity, mRelations);
        mListView.setAdapter(mAdapter);
        // Called once the adapter is set, because it measures the adapter's rows to size the list.
        TTGlobals.setListViewHeightBasedOnChildren(mListView);
    }

    @Override
	public void onItemClick(AdapterView<?> parent, View arg1, int index, long r) {

        // The host's tag is its numeric container id; a tag "2" targets container 3 on the replace
        // path.
        int nextContainer = Integer.parseInt(mFragment.getTag());
        boolean selectedLeft = TTGlobals.isLeftPage(mFragment.getActivity(), arg1);

		// Get selected relation group
        TTCRelationGroupOld selType = (TTCRelationGroupOld)parent.getItemAtPosition(index);

		// Build Bundle for new Fragment
        Bundle b = new Bundle();
        b.putParcelable("Entity", mEntity);
        // Only the entity and the tapped group travel to the new fragment.
        b.putParcelable("Relation Group", selType);

        if (selectedLeft) // Replace right fragment
        {
            // Create new Fragment and add data to Bundle
            FragmentTransaction transaction = mFragment.getActivity().getFragmentManager().beginTransaction();
            TTReferenceListFragmentOld f = new TTReferenceListFragmentOld();
            f.setArguments(b);
            // Reusing the container id as tag keeps later Integer.parseInt calls on the new
            // fragment's tag valid.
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
            FragmentTransaction transaction = mFragment.getActivity().getFragmentManager().beginTransaction();
            TTReferenceListFragmentOld f = new TTReferenceListFragmentOld();
            f.setArguments(b);
            TTGlobals.sMainScreenFragments.add(f);
            // sFragmentIndex is the id of the container just created and is raised afterwards, so
            // each appended pane gets its own id and tag.
            transaction.replace(TTGlobals.sFragmentIndex, f, String.valueOf(TTGlobals.sFragmentIndex));
            TTGlobals.sFragmentIndex++;
            transaction.commit();

            // Animate Scrollview and display new Fragment
            ObjectAnimator animator = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX",
                    TTGlobals.sScreenScroll.getScrollX() + offset);
			// The scroll moves from the current scrollX forward by offset, the width returned for
			// the new container.
			animator.setDuration(TTGlobals.SCROLL_DURATION);
            animator.start();

        }

    }

    public void update() {
        // Kept because a fresh adapter is set below; the saved row is checked again at the end.
        int index = mListView.getCheckedItemPosition();

        if (mGroup.getType() == 1)
            mRelations = TTGlobals.sTabtoolDB.mDBConfig.getSuperRelationGroups(mEntity, mGroup);
        if (mGroup.getType() == 3)
            mRelations = TTGlobals.sTabtoolDB.mDBConfig.getSubRelationGroups(mEntity, mGroup);
        // Same query and sort as the constructor, so rows keep their order across reloads.
        Collections.sort(mRelations);

        // Create adapter to represent the objects in the ListView
        mAdapter = new TTRelationTypeAdapterOld(mContext, mEntity, mRelations);
        mListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        TTGlobals.setListViewHeightBasedOnChildren(mListView);

        // If no row was checked, the index is ListView.INVALID_POSITION (-1).
        mListView.setItemChecked(index, true);
    }
}
