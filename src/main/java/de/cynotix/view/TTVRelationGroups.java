/*
 * Shows a titled, single-choice list of the relation groups configured for one data entity and, on
 * a tap, opens the matching page beside the current one or in place of the page to its right on
 * the horizontally scrolling screen. A group with more than one relation-type group opens a
 * relation fragment. A group with one type group opens either the single related file or a
 * reference list. The file is opened when the relation is one-to-one and allows new entries on the
 * far side, and is created and linked first if it does not exist. Placement works through shared
 * state in TTGlobals: the fragment list, the next container index and the screen scroller.
 */
package de.cynotix.view;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.adapter.TTRelationGroupAdapter;
import de.cynotix.config.TTCAttribute;
import de.cynotix.config.TTCAttributeGroup;
import de.cynotix.config.TTCFileType;
import de.cynotix.config.TTCRelationGroup;
import de.cynotix.config.TTCRelationType;
import de.cynotix.config.TTCRelationTypeGroup;
import de.cynotix.fragment.TTFileFragment;
import de.cynotix.fragment.TTProjectFragment;
import de.cynotix.fragment.TTReferenceListFragment;
import de.cynotix.fragment.TTRelationFragment;
import de.cynotix.project.TTMAtom;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMInstance;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMRelation;

import java.util.List;

public class TTVRelationGroups extends LinearLayout implements AdapterView.OnItemClickListener {
	private Context mContext;
	private Fragment mFragment;
	private TTMProject mProject;
	/**
	 * Passed to every opened relation or reference fragment under "Editable"; the bundle for the
	 * file path carries only the file.
	 */
	private boolean isEditable;
	private TTMDataEntity mEntity;
	/**
	 * Held by reference; update() builds a new adapter over this same list, so changes made to the
	 * list object show after update().
	 */
	List<TTCRelationGroup> mRelationGroups;
	private ListView mListView;
	private TTRelationGroupAdapter mAdapter;
    /**
     * Bound to the activity's main looper in the full constructor; runOnUiThread posts to it.
     */
    Handler handler;

    /**
     * Handler.post always enqueues, even when already on the main thread, so the action runs after
     * the current callback returns.
     */
    private void runOnUiThread(Runnable action) {
        handler.post(action);
    }

	/**
	 * Leaves every field null and inflates nothing; onItemClick and update need the views,
	 * context, fragment, entity and handler that only the full constructor sets.
	 */
	public TTVRelationGroups(Context context) {
		super(context);
	}
	
	/**
	 * The fragment must be attached to an activity and carry a numeric tag, since onItemClick
	 * parses it as its page index; title must be non-null, and an empty title hides the header.
	 */
	public TTVRelationGroups(Context context, Fragment fragment, TTMDataEntity entity, List<TTCRelationGroup> relationGroups, String title, boolean editable) {
		super(context);
		
		mContext = context;
		mFragment = fragment;
		// Captured once: createFile builds new files in this project, while the relation lookups
		// in onItemClick read the global selection at click time.
		mProject = TTGlobals.mSelProject;
		mEntity = entity;
		mRelationGroups = relationGroups;
		isEditable = editable;
		
		LayoutInflater inflater = LayoutInflater.from(mContext);
		inflater.inflate(R.layout.view_relation_groups, this);
	
        TextView header =(TextView)findViewById(R.id.label);
        if (title.equals("")) {
            header.setVisibility(View.GONE);
        } else {
            header.setText(title);
        }

		mListView = (ListView)findViewById(R.id.references);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setSelector(R.drawable.item_selector);
		mListView.setOnItemClickListener(this);
		
		mAdapter = new TTRelationGroupAdapter(mContext, mEntity, mRelationGroups);
		mListView.setAdapter(mAdapter);
		
		// Runs after setAdapter because the height is derived from the adapter's rows.
		TTGlobals.setListViewHeightBasedOnChildren(mListView);
        handler =  new Handler(mFragment.getActivity().getMainLooper());
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tag is the container index, because every fragment placed here gets String.valueOf
		// of its container id as its tag. Example: a fragment in container 3 has tag "3", so a
		// page opened from it on the left goes to container 4.
		int fIndex = Integer.parseInt(mFragment.getTag());
		final boolean showLeftPage = TTGlobals.isLeftPage(mFragment.getActivity(), view);
		final TTCRelationGroup relationGroup = (TTCRelationGroup) parent.getItemAtPosition(position);
		TTCRelationType relationType;
		TTCFileType fileType;
		
		Bundle args = new Bundle();
		args.putParcelable("Entity", mEntity);
		args.putParcelable("Relation Group", relationGroup);
		args.putBoolean("Editable", isEditable);
		
		// lastListView is static and shared: a tap in a different list unchecks that list's row,
		// so only the most recently tapped list shows a selection.
		if (TTFileFragment.lastListView != null && TTFileFragment.lastListView != parent) {
			TTFileFragment.lastListView.setItemChecked(ListView.INVALID_POSITION, true);
		}
		
		TTFileFragment.lastListView = (ListView) parent;
		
		// With several relation-type groups the choice is left to a TTRelationFragment; with one,
		// the code below picks between a file and a reference list.
		if (relationGroup.getRelationTypeGroups().size() > 1) {
			// On a left page the new fragment replaces the page to its right: container fIndex + 1
			// gets it and list slot fIndex records it. On the right side a new container is
			// created, the fragment is appended, placed in container sFragmentIndex, the index
			// advanced and the screen scrolled by the amount createFragmentContainer returns.
			if (showLeftPage) {
				FragmentTransaction transaction = mFragment.getActivity().getFragmentManager().beginTransaction();
				Fragment relationFragment = new TTRelationFragment();
				relationFragment.setArguments(args);
				
				transaction.replace(fIndex + 1, relationFragment, String.valueOf(fIndex + 1));
				transaction.commit();
				
				TTGlobals.sMainScreenFragments.set(fIndex, relationFragment);
				TTGlobals.removeHiddenFragments(mFragment, 2);
			} else {
				TTGlobals.removeHiddenFragments(mFragment, 1);
				int mScrollAmount = TTGlobals.createFragmentContainer(mFragment.getActivity());
				FragmentTransaction transaction = ((Activity) mContext).getFragmentManager().beginTransaction();
				Fragment relationFragment = new TTRelationFragment();
				relationFragment.setArguments(args);
				
				TTGlobals.sMainScreenFragments.add(relationFragment);
				transaction.replace(TTGlobals.sFragmentIndex, relationFragment, String.valueOf(TTGlobals.sFragmentIndex));
				// Incremented after replace so this fragment's container id and tag match, and the
				// next page gets the next id.
				TTGlobals.sFragmentIndex++;
				transaction.commit();
				
				ObjectAnimator scrollAnim = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX", TTGlobals.sScreenScroll.getScrollX() + mScrollAmount);
		        scrollAnim.setDuration(TTGlobals.SCROLL_DURATION);
		        scrollAnim.start();
			}
		} else {
			// Reached with one type group or with none; with none, get(0) throws
			// IndexOutOfBoundsException.
			TTCRelationTypeGroup relationTypeGroup = relationGroup.getRelationTypeGroups().get(0);
			relationType = TTGlobals.sTabtoolDB.mDBConfig.getRelationType(TTGlobals.sSelPackage, relationTypeGroup.getRelationType());
		
			// toSub needs the entity on the super side, neither side multi, and new sub entries
			// allowed; toSuper is the mirror. Example: side "super", both multi flags false,
			// getSubNew() true gives toSub, so the single sub file is opened instead of a
			// reference list.
			boolean toSub  = relationTypeGroup.getSide().equals("super") && !relationType.isSubMulti() && !relationType.isSuperMulti() && relationType.getSubNew();
			boolean toSuper = relationTypeGroup.getSide().equals("sub") && !relationType.isSubMulti() && !relationType.isSuperMulti() && relationType.getSuperNew();
			
			if (toSub || toSuper) {
				TTMFile relationFile;
				
				if (relationTypeGroup.getSide().equals("super")) {
					// Looked up by the entity id and the global user, package and project;
					// fileType is the far side's type, used only if the file must be created.
					relationFile = TTGlobals.sTabtoolDB.getSubRelationFile(TTGlobals.sSelUser, TTGlobals.sSelPackage, TTGlobals.mSelProject, relationTypeGroup.getRelationType(), mEntity.getId());
					fileType = TTGlobals.sTabtoolDB.mDBConfig.getFileType(TTGlobals.sSelPackage, relationType.getSubType());
				} else {
					relationFile = TTGlobals.sTabtoolDB.getSuperRelationFile(TTGlobals.sSelUser, TTGlobals.sSelPackage, TTGlobals.mSelProject, relationTypeGroup.getRelationType(), mEntity.getId());
					fileType = TTGlobals.sTabtoolDB.mDBConfig.getFileType(TTGlobals.sSelPackage, relationType.getSuperType());
				}
				
				// If no related file exists yet, one is created and linked the way the lookup above
				// finds it: the entity is the super for "super" and the sub for "sub".
				if (relationFile == null) {
					relationFile = createFile(fileType);
					
					if (relationTypeGroup.getSide().equals("sub")) {
						new TTMRelation(mEntity.getPackage().getUser(), mEntity.getPackage(), relationType, relationFile, mEntity).save();
					}
					
					if (relationTypeGroup.getSide().equals("super")) {
						new TTMRelation(mEntity.getPackage().getUser(), mEntity.getPackage(), relationType, mEntity, relationFile).save();
					}
				}
				
				// Set after the find-or-create step, so both a found file and a new one carry the
				// selected project before being passed on.
				relationFile.setProject(TTGlobals.mSelProject);
				
				Bundle args2 = new Bundle();
				args2.putParcelable("File", relationFile); 
				
				// The dialog cannot be cancelled by the user; in this class it is dismissed only
				// when the fragment switch throws.
				TTGlobals.sProgressDialog = ProgressDialog.show(mFragment.getActivity(),
						mFragment.getActivity().getResources().getString(R.string.load_file), relationFile.getName());
				TTGlobals.sProgressDialog.setCancelable(false);
				TTGlobals.sProgressDialog.show();
				
				final int ffIndex = fIndex;
                final Bundle fileArgs = args2;

				// Posting queues the fragment switch until after this click callback returns and
				// the progress dialog has been shown.
				runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		                try {
		    	            if (showLeftPage) {
		    	            	FragmentTransaction transaction = mFragment.getActivity().getFragmentManager().beginTransaction();
		    	        		Fragment fileFragment = new TTFileFragment();
		    	        		fileFragment.setArguments(fileArgs);
		    	        		
		    	        		transaction.replace(ffIndex + 1, fileFragment, String.valueOf(ffIndex + 1));
		    	        		// commitAllowingStateLoss lets the posted commit go through even
		    	        		// if the activity saved its state before the runnable ran.
		    	        		transaction.commitAllowingStateLoss();
		    	        			    	    	        		
		    	        		TTGlobals.sMainScreenFragments.set(ffIndex, fileFragment);
		    	        		TTGlobals.removeHiddenFragments(mFragment, 2);
		    	        	} else {
		    	        		TTGlobals.removeHiddenFragments(mFragment, 1);
		    	        		int mScrollAmount = TTGlobals.createFragmentContainer(mFragment.getActivity());
		    	        		FragmentTransaction transaction = mFragment.getActivity().getFragmentManager().beginTransaction();
		    	                
		    	        		Fragment fileFragment = new TTFileFragment();
		    	        		TTGlobals.sMainScreenFragments.add(fileFragment);

		    	        		transaction.replace(TTGlobals.sFragmentIndex, fileFragment, String.valueOf(TTGlobals.sFragmentIndex));
		    	        		TTGlobals.sFragmentIndex++;
		    	        		// Arguments are set before commit, so the fragment has them once
		    	        		// the transaction executes.
		    	        		fileFragment.setArguments(fileArgs);
		    	        		transaction.commitAllowingStateLoss();

		    	        		ObjectAnimator scrollAnim = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX", TTGlobals.sScreenScroll.getScrollX() + mScrollAmount);
		    	        		scrollAnim.setDuration(TTGlobals.SCROLL_DURATION);
		    	        		scrollAnim.start();
		    	        	}
		                } catch (final Exception ex) {
		                    ex.printStackTrace();
		                    if (TTGlobals.sProgressDialog != null) {
		                        TTGlobals.sProgressDialog.dismiss();
		                    }
		                }
		            }
				});
			} else {
				// Every other single-type case, including multi relations and ones that forbid new
				// entries, shows a reference list with the same arguments.
				if (showLeftPage) {
					FragmentTransaction transaction = mFragment.getActivity().getFragmentManager().beginTransaction();
					Fragment referenceFragment = new TTReferenceListFragment();
					referenceFragment.setArguments(args);
					
					transaction.replace(fIndex + 1, referenceFragment, String.valueOf(fIndex + 1));
					transaction.commit();
					
					TTGlobals.sMainScreenFragments.set(fIndex, referenceFragment);
					TTGlobals.removeHiddenFragments(mFragment, 2);
				} else {
					TTGlobals.removeHiddenFragments(mFragment, 1);
					int mScrollAmount = TTGlobals.createFragmentContainer(mFragment.getActivity());
					FragmentTransaction transaction = mFragment.getActivity().getFragmentManager().beginTransaction();
					Fragment referenceFragment = new TTReferenceListFragment();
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
	}
	
	/**
	 * Re-finds the list, builds a fresh adapter over the stored entity and groups and re-measures
	 * the height; the groups are not fetched again.
	 */
	public void update() {
		mListView = (ListView)findViewById(R.id.references);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setSelector(R.drawable.item_selector);
		mListView.setOnItemClickListener(this);
		
		mAdapter = new TTRelationGroupAdapter(mContext, mEntity, mRelationGroups);
		mListView.setAdapter(mAdapter);
		
		TTGlobals.setListViewHeightBasedOnChildren(mListView);  	
	}
	
	/**
	 * Creates, fills and inserts a new file of the given type in mProject: one saved instance per
	 * non-multi attribute group and one saved atom per attribute of that group; multi groups get
	 * no instance. The project page in fragment slot 1 is then refreshed.
	 */
	private TTMFile createFile(TTCFileType fileType) {
		TTMFile fFile = new TTMFile(mProject.getPackage().getUser(), mProject.getPackage(), mProject);
		fFile.setConfig(fileType);
		// An empty file folder id places the file at top level of its file list.
		fFile.getConfig().setFolder("");
		
		for (TTCAttributeGroup attributeGroup : fFile.getConfig().getAttributeGroups()) {
			if (!attributeGroup.isMulti()) {
				TTMInstance instance = new TTMInstance(fFile.getProject(), fFile, attributeGroup);
				instance.save();
				
				for (TTCAttribute attribute : attributeGroup.getAttributes()) {					
					TTMAtom atom = new TTMAtom(fFile.getProject(), fFile);
					atom.setValue("");
					// With no configured default, status starts at "0" and marks the file
					// selectable and gray; date, datetime and deadline get the current timestamp;
					// time and duration get 0; boolean gets "false"; any other type keeps the
					// empty string.
					if (attribute.getDefaultValue().equals("")) {
						if (attribute.getType().equals("status")) {
							atom.setValue("0");
							fFile.setSelectable(true);
							fFile.setStatus(TTMFile.STATUS_GRAY);
						}
						
						if (attribute.getType().equals("date")) {
							atom.setValue(String.valueOf(TTGlobals.getTimestamp()));
						}
						
						if (attribute.getType().equals("datetime")) {
							atom.setValue(String.valueOf(TTGlobals.getTimestamp()));
						}
						
						if (attribute.getType().equals("time")) {
							atom.setValue(String.valueOf(0));
						}
						
						if (attribute.getType().equals("deadline")) {
							atom.setValue(String.valueOf(TTGlobals.getTimestamp()));
						}
						
						if (attribute.getType().equals("duration")) {
							atom.setValue(String.valueOf(0));
						}
						
						if (attribute.getType().equals("boolean")) {
							atom.setValue("false");
						}
					} else {
						// With a default, date and datetime are parsed by defaultDateTime and fall
						// back to now when it yields 0; time and deadline keep whatever
						// defaultDateTime returns, duration uses defaultTime, and any other type
						// stores the default text unchanged.
						if (attribute.getType().equals("date")) {
							atom.setValue(String.valueOf(TTGlobals.defaultDateTime(attribute.getDefaultValue())));
							if (atom.getValue().equals("0")) {
								atom.setValue(String.valueOf(TTGlobals.getTimestamp()));
							}
						} else if (attribute.getType().equals("datetime")) {
							atom.setValue(String.valueOf(TTGlobals.defaultDateTime(attribute.getDefaultValue())));
							if (atom.getValue().equals("0")) {
								atom.setValue(String.valueOf(TTGlobals.getTimestamp()));
							}
						} else if (attribute.getType().equals("time")) {
							atom.setValue(String.valueOf(TTGlobals.defaultDateTime(attribute.getDefaultValue())));
						} else if (attribute.getType().equals("deadline")) {
							atom.setValue(String.valueOf(TTGlobals.defaultDateTime(attribute.getDefaultValue())));
						} else if (attribute.getType().equals("duration")) {
							atom.setValue(String.valueOf(TTGlobals.defaultTime(attribute.getDefaultValue())));
						} else {
							atom.setValue(attribute.getDefaultValue());
						}
					}
					atom.setInstance(instance.getId());
					atom.setConfig(attribute);
					atom.setChangedAt(TTGlobals.getTimestamp());
					atom.save();
				}
			}
		}
			
		// The name comes from the file's pattern, evaluated after every atom has been saved.
		fFile.setName(fFile.evalPattern());
		
		// A stored status atom overrides the gray status set above; its value must parse as an
		// int, so a non-numeric status default throws NumberFormatException here.
		TTMAtom statusAtom = TTGlobals.sTabtoolDB.getAtomByType(fFile.getProject(), fFile, "status");
		if (statusAtom != null) {
			fFile.setSelectable(true);
			fFile.setStatus(Integer.parseInt(statusAtom.getValue()));
		}
		
		fFile.insert();

        // Slot 1 is refreshed only if it holds a TTProjectFragment; a shorter list or another
        // fragment type throws inside the try, the exception is swallowed and no refresh happens.
        TTProjectFragment projectFragment = null;
        try {
            projectFragment = (TTProjectFragment) TTGlobals.sMainScreenFragments.get(1);
        } catch (Exception ex) {
        }
        if (projectFragment != null) {
            projectFragment.update();
        }
		
		return fFile;
	}
}
