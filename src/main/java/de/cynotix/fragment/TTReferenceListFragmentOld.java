/*
 * Lists the files linked to one data entity through one relation group, filters them by status and
 * name, and lets the user link existing files, create and link a new file, unlink or delete a
 * linked file, or open one in a neighbouring pane. onCreateView reads the entity and group from
 * the arguments, sets the relation direction in type (2 when the entity is the super side, 4 when
 * it is the sub side) and the add and new permissions, and loads mFiles from the database.
 * doSearch derives mResults from mFiles, and mResults is what the list shows. The add button, the
 * reference dialog (onDialogDone) and the long-click menu all save or delete relations, then
 * refresh the lists, the selected file's name and status, and the sibling fragments they find by
 * index in TTGlobals.sMainScreenFragments. Much of the state is shared through TTGlobals, and this
 * fragment's tag must parse as an integer slot index for navigation and sibling refreshes to work.
 */
package de.cynotix.fragment;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.TTMainActivity;
import de.cynotix.activity.TTProjectActivity;
import de.cynotix.adapter.TTFileAdapter;
import de.cynotix.config.TTCAttribute;
import de.cynotix.config.TTCAttributeGroup;
import de.cynotix.config.TTCFileType;
import de.cynotix.config.TTCRelationGroupOld;
import de.cynotix.config.TTCRelationType;
import de.cynotix.dialog.OnDialogDoneListener;
import de.cynotix.dialog.TTDFileReferences;
import de.cynotix.project.TTMAtom;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMInstance;
import de.cynotix.project.TTMRelation;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class TTReferenceListFragmentOld extends android.app.Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener, OnDialogDoneListener {

	private TextView			mLabel;
	private TextView			mFileTypeLabel;
	private ImageButton		mBack;
	private ImageButton			mRef;
	private ImageButton		mNew;
	
	/**
	 * The status filter. Its checked id (all, done, ongoing or open) picks the branch in doSearch,
	 * and every change re-filters using the current search text.
	 */
	private RadioGroup			radioGroup;
	private EditText			search;

	private ListView			mListView;
	private TTFileAdapter		mAdapter;
	/**
	 * Holds this fragment so the anonymous listeners can reach its activity and its numeric tag.
	 */
	private Fragment			mFragment	= this;
	/**
	 * Every file currently related to mEntity under searchitem in direction type. It is the source
	 * for all filtering, and the add, unlink and dialog paths change it directly.
	 */
	private List<TTMFile>		mFiles;
	/**
	 * The filtered subset of mFiles that the adapter shows. Under the "all" filter it is the same
	 * list object as mFiles, so a change to one is a change to the other.
	 */
	private List<TTMFile>		mResults;
	/**
	 * Candidate files for linking: every file of mFileType in the project minus those already in
	 * mFiles. The add and ref clicks fill it, and replacing a single-valued link moves the old
	 * file back into it.
	 */
	List<TTMFile>				mList;
	
	/**
	 * The position of the last long-clicked row. The dialog callbacks read it later as an index
	 * into mResults.
	 */
	private int					mPosition;
	
	/**
	 * The entity whose relations are listed, taken from the "Entity" argument.
	 */
	TTMDataEntity				mEntity;
	/**
	 * The relation group from the "Relation Group" argument. Its type and its optional relation
	 * type decide the direction, the names and the permissions.
	 */
	TTCRelationGroupOld			mGroup;
	/**
	 * The file type on the other side of the relation. It scopes the candidate list and configures
	 * newly created files.
	 */
	TTCFileType					mFileType;
	TTMFile tmpFile;
	/**
	 * The file selected when this fragment was created. deleteRelation removes relations between
	 * this file and the other one, while the status and name refreshes use whatever
	 * TTGlobals.mSelFile is at that moment.
	 */
	private TTMFile				mOwnerFile;
	private boolean				mAddAllowed = true;
	private boolean				mNewAllowed = true;
	/**
	 * True when the selected file is locked or signed. It then keeps the new button hidden even
	 * where other code would show it again.
	 */
	private boolean				mNewBlocked = false;
	/**
	 * Set for single-valued relations. Once one file is linked, the ref and new buttons become
	 * invisible.
	 */
	private boolean				mDisableButtons = false;
	/**
	 * The direction after normalisation: 2 means mEntity is the super side of each relation, 4
	 * means it is the sub side.
	 */
	int							type;

	/**
	 * The relation name used both for the database query and as the list label.
	 */
	String						searchitem;
	/**
	 * Filled only when the group carries a relation type; together with searchsub it is the name
	 * pair for getRelationTypeByName lookups.
	 */
	String						searchsuper;
	String						searchsub;


	
	/**
	 * Captures TTGlobals.mSelFile at creation so that later changes to the global selection do not
	 * alter which owner deleteRelation works on.
	 */
	@Override
	public void onCreate(Bundle mSaved) {
		super.onCreate(mSaved);
		mOwnerFile = TTGlobals.mSelFile;
	}

	
	@Override
	public void onActivityCreated(Bundle mSaved) {
		super.onActivityCreated(mSaved);
	}

	
	/**
	 * Wires the buttons, filter and search box, works out direction and permissions from mGroup,
	 * then loads and shows the related files. Any exception in setup sends the user back to
	 * TTMainActivity.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle mSaved) {

		View	myView;
		
		myView = inflater.inflate(R.layout.fragment_reference_list, container, false);
		
		Bundle	args;
		
		// When there are no arguments, mEntity and mGroup stay null. The setup below then throws,
		// and the catch leaves the screen.
		args = getArguments();
		
		if (args != null) {
			mEntity = args.getParcelable("Entity");
			mGroup = args.getParcelable("Relation Group");
		}
		
		mBack = (ImageButton)myView.findViewById(R.id.previous);
		mBack.setOnClickListener(this);
		mRef = (ImageButton)myView.findViewById(R.id.ref);
		mRef.setOnClickListener(this);
		mNew = (ImageButton)myView.findViewById(R.id.add);
		mNew.setOnClickListener(this);
		// A locked selected file never gets the new button.
		mNewBlocked = TTGlobals.mSelFile.isLocked();
		if (mNewBlocked)
			mNew.setVisibility(View.GONE);
		
		
		radioGroup = (RadioGroup) myView.findViewById(R.id.status);
		// Re-filters whenever the status choice changes, keeping the current search text.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				doSearch(checkedId, search.getText().toString());
			}	
		});

		search	= (EditText)myView.findViewById(R.id.search);
		// Re-filters on every keystroke, using whichever status button is checked.
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				int radioId = radioGroup.getCheckedRadioButtonId();
				doSearch(radioId, s.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		try {
			
			// A locked or signed file keeps the new button hidden, also after an unlink.
			if (TTGlobals.mSelFile.getSignatures().size() > 0)
				mNewBlocked = true;
			mNew.setVisibility(mNewBlocked ? View.GONE : View.VISIBLE);
			
			radioGroup.check(R.id.all);
			type = mGroup.getType();

			// group types 1 and 3 are handled like 2 (super) and 4 (sub)
			if (type == 1)
				type = 2;
			
			if (type == 3)
				type = 4;
			
			// Without a relation type, the group name is itself the relation name and the group
			// supplies the file type. The add and new permissions then come from a relation type
			// looked up by super or sub name.
			if (mGroup.getRelType() == null) {
				searchitem = mGroup.getName();
				mFileType = mGroup.getFileType();

				// For the super side, the permissions are taken from the super-side flags.
				if (type == 2) {
					TTCRelationType relation = TTGlobals.sTabtoolDB.mDBConfig.getRelationTypeBySuperName(mEntity.getPackage().getUser(), mEntity.getPackage(), mGroup.getName());

					if (!relation.getSuperAdd())
						mAddAllowed = false;

					if (!relation.getSuperNew())
						mNewAllowed = false;
				}

				// For the sub side, the permissions are taken from the sub-side flags.
				if (type == 4) {
					TTCRelationType relation = TTGlobals.sTabtoolDB.mDBConfig.getRelationTypeBySubName(mEntity.getPackage().getUser(), mEntity.getPackage(), mGroup.getName());

					if (!relation.getSubAdd())
						mAddAllowed = false;

					if (!relation.getSubNew())
						mNewAllowed = false;
				}
			} else {
				// With a relation type, both names are kept for later lookups by name pair. The
				// other side's file type is the relation's sub type when this entity is the super
				// side.
				if (type == 2) {
					searchitem = mGroup.getRelType().getSuperName();
					searchsuper = mGroup.getRelType().getSuperName();
					searchsub = mGroup.getRelType().getSubName();

					if (!mGroup.getRelType().getSuperAdd())
						mAddAllowed = false;

					if (!mGroup.getRelType().getSuperNew())
						mNewAllowed = false;

					// A super side that allows only one related file arms mDisableButtons.
					if (!mGroup.getRelType().isSuperMulti())
						mDisableButtons = true;

					String rt = mGroup.getRelType().getSubType();
					mFileType = TTGlobals.sTabtoolDB.mDBConfig.getFileType(mEntity.getPackage(), rt);
				}

				// This mirrors the branch above for the sub side: the sub flags apply, and the
				// other side's file type is the super type.
				if (type == 4) {
					searchitem = mGroup.getRelType().getSubName();
					searchsuper = mGroup.getRelType().getSuperName();
					searchsub = mGroup.getRelType().getSubName();

					if (!mGroup.getRelType().getSubAdd())
						mAddAllowed = false;
					
					if (!mGroup.getRelType().getSubNew())
						mNewAllowed = false;

					if (!mGroup.getRelType().isSubMulti())
						mDisableButtons = true;

					String rt = mGroup.getRelType().getSuperType();
					mFileType = TTGlobals.sTabtoolDB.mDBConfig.getFileType(mEntity.getPackage(), rt);
				}
			}
			// Publishes the resolved file type to TTGlobals for use outside this class.
			TTGlobals.mRefFileType = mFileType;
			// Permissions remove the buttons entirely with GONE, unlike the INVISIBLE used for
			// single-valued relations, which keeps their space.
			if (!mAddAllowed)
				mRef.setVisibility(View.GONE);
			
			if (!mNewAllowed)
				mNew.setVisibility(View.GONE);
			
			mLabel = (TextView)myView.findViewById(R.id.label);
			mLabel.setText(searchitem);
			
			mListView = (ListView)myView.findViewById(R.id.filelist);
			
		    // Loads the files related to mEntity under searchitem in direction type within the
		    // selected project.
		    mFiles = TTGlobals.sTabtoolDB.getRelationFiles(mEntity.getPackage().getUser(), mEntity.getPackage(), TTGlobals.mSelProject, mEntity, searchitem, type);
  
			// For example, a single-valued relation that already has one linked file hides both
			// buttons, because linking another would replace it.
			if (mDisableButtons && mFiles.size() == 1) {
				mRef.setVisibility(View.INVISIBLE);
				mNew.setVisibility(View.INVISIBLE);
			}
			
			
			mFileTypeLabel = (TextView)myView.findViewById(R.id.file_type_label);
			// Shows, for instance, "Tasks - (3)" for three related files.
			mFileTypeLabel.setText(searchitem + " - (" + mFiles.size() + ")");

		    mAdapter = new TTFileAdapter(this.getActivity(), this, mFiles, false);
			mListView.setAdapter(mAdapter);
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			mListView.setSelector(R.drawable.item_selector);

			
			mListView.setOnItemClickListener(this);
			mListView.setOnItemLongClickListener(this);
			// Called after every list change in this class so the list's height follows its rows.
			TTGlobals.setListViewHeightBasedOnChildren(mListView);
			// mResults starts as the same list object as mFiles, which matches the "all" filter
			// with empty text.
			mResults = mFiles;
		} catch (Exception e) {
			e.printStackTrace();
			Intent intent = new Intent(getActivity(), TTMainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		}
		
		return myView;
	}
	
	
	@Override
	public void onResume() {
		
		super.onResume();
	}

	
	@Override
	public void onDestroyView() {

		super.onDestroyView();
	}


	
	//-------------------------------------------------------------------------------
	// ListViewItemClick- Listener
	//-------------------------------------------------------------------------------
	
	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    	// The item comes from the adapter, so the position refers to the filtered mResults.
    	TTMFile		entity;
    	entity = (TTMFile)parent.getItemAtPosition(position); 

		Bundle		args;
		args = new Bundle();
  
		args.putParcelable("File", entity);
		
		int	frIndex;
		int leftEdge;

		// The tag is this fragment's numeric slot. The fragment manager uses it both as the
		// container id and as the tag text.
		frIndex = Integer.parseInt(this.getTag());
		// On a left page, the file opens in the next pane: with tag "3", container 3 + 1 = 4 is
		// replaced, the new fragment is tagged "4", and entry 3 of sMainScreenFragments is set to
		// it.
		if (TTGlobals.isLeftPage(getActivity(), view)) {
				
			FragmentManager	fragMan;
			FragmentTransaction	fragTrans;
			Fragment		fileFragment;
				
			fragMan = getActivity().getFragmentManager();
			fragTrans = fragMan.beginTransaction();

			fileFragment = new TTFileFragment();				
			fileFragment.setArguments(args);
			
			fragTrans.replace(frIndex + 1, fileFragment, String.valueOf(frIndex + 1));
				
			// The state-loss variant lets the commit go through even after the activity has saved
			// its state.
			fragTrans.commitAllowingStateLoss();
			TTGlobals.sMainScreenFragments.set(frIndex ,fileFragment);
			TTGlobals.removeHiddenFragments(this, 2);

		} else {
			
			// Otherwise, a new container is created and the file fragment goes into it, under the
			// id and tag of the current sFragmentIndex.
			TTGlobals.removeHiddenFragments(this, 1);
			
			leftEdge = TTGlobals.createFragmentContainer(getActivity());
				  
			FragmentManager	fragMan;
			FragmentTransaction	fragTrans;
			Fragment		fileFragment;
				
			fragMan = getActivity().getFragmentManager();
			fragTrans = fragMan.beginTransaction();	

			fileFragment = new TTFileFragment();
			TTGlobals.sMainScreenFragments.add(fileFragment);
			frIndex = TTGlobals.sFragmentIndex;
			fileFragment.setArguments(args);
			fragTrans.replace(frIndex, fileFragment, String.valueOf(TTGlobals.sFragmentIndex));
			// Advancing the counter makes the next new pane get a fresh container id.
			TTGlobals.sFragmentIndex++;
				
			fragTrans.commit();

			// Scrolls the screen by the width of the new container so the new pane slides into
			// view.
			ObjectAnimator anim = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX", TTGlobals.sScreenScroll.getScrollX() + leftEdge);
			anim.setDuration(TTGlobals.SCROLL_DURATION);
			anim.start();								
		}
	}
	
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.previous:
			TTProjectActivity.previousFragment(this, this.getResources().getConfiguration(), TTGlobals.isLeftPage(getActivity(), v));
			break;
		case R.id.add:
	    	// The candidates are all files of mFileType in the project except those already
	    	// linked; removeAll decides which ones match through their equals method.
	    	mList = TTGlobals.sTabtoolDB.getFiles(TTGlobals.mSelProject, mFileType);
	    	mList.removeAll(mFiles);

        	TTMFile newEntity;

        	// The new file belongs to the same user, package and selected project as mEntity and
        	// takes mFileType as its configuration.
        	newEntity = new TTMFile(mEntity.getPackage().getUser(), mEntity.getPackage(), TTGlobals.mSelProject);
        	newEntity.setConfig(mFileType);

        	List<TTCAttributeGroup>			list;
        	Iterator<TTCAttributeGroup>		it;

        	list = newEntity.getConfig().getAttributeGroups();

        	it = list.iterator();

        	while (it.hasNext()) {
        		TTCAttributeGroup	currentGroup;
        		
        		currentGroup = it.next();
        		
        		// Only single attribute groups get an instance and atoms now; multi groups start
        		// with no instances.
        		if (!currentGroup.isMulti()) {
        			TTMInstance			instance;

        			instance = new TTMInstance(newEntity.getProject(), newEntity, currentGroup);
        			instance.save();

        			List<TTCAttribute>			alist;
        			Iterator<TTCAttribute>		ait;

        			alist = currentGroup.getAttributes();

        			ait = alist.iterator();

        			while (ait.hasNext()) {
        				TTMAtom					newAtom;
        				TTCAttribute			attr;

        				attr = ait.next();
        				newAtom = new TTMAtom(newEntity.getProject(), newEntity);
        				// Each atom starts empty and is then given a default that depends on its
        				// attribute type.
        				newAtom.setValue("");

        				// With no configured default, a status gets "0" and makes the file
        				// selectable with gray status. Date, datetime and deadline get the current
        				// timestamp, time and duration get 0, boolean gets "false", and any other
        				// type stays "".
        				if (attr.getDefaultValue().equals("")) {
        					if (attr.getType().equals("status")) {
        						newAtom.setValue("0");
        						newEntity.setSelectable(true);
        						newEntity.setStatus(TTMFile.STATUS_GRAY);
        					}

        					if (attr.getType().equals("date"))
        						newAtom.setValue(String.valueOf(TTGlobals.getTimestamp()));
							
							if (attr.getType().equals("datetime"))
								newAtom.setValue(String.valueOf(TTGlobals.getTimestamp()));
							
							if (attr.getType().equals("time"))
								newAtom.setValue(String.valueOf(0));
							
							if (attr.getType().equals("deadline"))
								newAtom.setValue(String.valueOf(TTGlobals.getTimestamp()));
							
							if (attr.getType().equals("duration"))
								newAtom.setValue(String.valueOf(0));

							if (attr.getType().equals("boolean"))
								newAtom.setValue("false");
						} else {
      						// With a configured default, the date-like types go through
      						// defaultDateTime. Date and datetime fall back to now when that yields
      						// "0", duration goes through defaultTime, and other types copy the
      						// default text as it is.
      						if (attr.getType().equals("date")) {
      							newAtom.setValue(String.valueOf(TTGlobals.defaultDateTime(attr.getDefaultValue())));
      							if (newAtom.getValue().equals("0"))
      								newAtom.setValue(String.valueOf(TTGlobals.getTimestamp()));
      							
      						} else if (attr.getType().equals("datetime")) {
       							newAtom.setValue(String.valueOf(TTGlobals.defaultDateTime(attr.getDefaultValue())));
      							if (newAtom.getValue().equals("0"))
      								newAtom.setValue(String.valueOf(TTGlobals.getTimestamp()));

       						} else if (attr.getType().equals("time")) {
      								newAtom.setValue(String.valueOf(TTGlobals.defaultDateTime(attr.getDefaultValue())));
      								
      						} else if (attr.getType().equals("deadline")) {
      							newAtom.setValue(String.valueOf(TTGlobals.defaultDateTime(attr.getDefaultValue())));
      								
      						} else if (attr.getType().equals("duration")) {
      							newAtom.setValue(String.valueOf(TTGlobals.defaultTime(attr.getDefaultValue())));
      								
							} else
        						newAtom.setValue(attr.getDefaultValue());
        					}
        				
        				// Links the atom to the instance saved above and stamps it as changed now
        				// before saving.
        				newAtom.setInstance(instance.getId());
        				newAtom.setConfig(attr);
        				newAtom.setChangedAt(TTGlobals.getTimestamp());
        				newAtom.save();
        			}
        		}
        	}
        	
			// The name is evaluated from the file's pattern only after all its atoms have been
			// saved.
			newEntity.setName(newEntity.evalPattern());
			
        	// When a status atom exists, its value becomes the file's status; the value must parse
        	// as an integer.
        	TTMAtom atom = TTGlobals.sTabtoolDB.getAtomByType(newEntity.getProject(), newEntity, "status");
			if (atom != null) {
				newEntity.setSelectable(true);
				newEntity.setStatus(Integer.parseInt(atom.getValue()));
			}
			// The file is inserted only after its name and status have been set.
			newEntity.insert();
				
	        File	file;
	        String	path;
	        
	        // Creates the directory for the new file's path, including any missing parents.
	        path = TTGlobals.getEntityPath(newEntity);
	        file = new File(path);
	        file.mkdirs();


	        // The link direction follows type: for 2, mEntity is the super and the new file the
	        // sub. Without a relation type, the lookup uses the config ids and searchitem; with
	        // one, it uses the config ids and the name pair.
	        if (type == 2) {
	        	TTCRelationType rt;
	        	
	        	if (mGroup.getRelType() == null) 
	        		rt = TTGlobals.sTabtoolDB.mDBConfig.getRelationTypeBySuperName(mEntity.getPackage().getUser(), mEntity.getPackage(), mEntity.getConfig().getId(), newEntity.getConfig().getId(), searchitem);
        		else
        			rt = TTGlobals.sTabtoolDB.mDBConfig.getRelationTypeByName(mEntity.getPackage().getUser(), mEntity.getPackage(), mEntity.getConfig().getId(), newEntity.getConfig().getId(), searchsuper, searchsub);

	        	if (rt != null) {    	

	        		TTMRelation	relation;

	        		relation = new TTMRelation(mEntity.getPackage().getUser(), mEntity.getPackage(), rt, mEntity, newEntity);       		  	
		        	relation.save();
		        	
		        	// A multi relation simply gains the file. A single one first unlinks its
		        	// existing file: with A linked, A goes back to mList, mFiles is cleared, A's
		        	// relation is deleted, and the new file becomes the only entry.
		        	if (rt.isSuperMulti()) {
	    		      	mFiles.add(newEntity);
	    		      	mList.remove(newEntity);
						
	    		    } else {
	    		    	if (mFiles.size() == 1) {
	    		    		TTMFile	tmpFile;
	    		    		tmpFile = mFiles.get(0);
	    		    		mList.add(tmpFile);
	    		    		mFiles.clear();
	    		    		deleteRelation(tmpFile);
	    		    	}
	    		      	mFiles.add(newEntity);
					}
		        	

				}	        	
			}
	        
	        // The sub direction is the reverse: the new file is the super and mEntity the sub, so
	        // the config ids swap places in the name-pair lookup.
	        if (type == 4) {
	        	TTCRelationType rt;
	        	
	        	if (mGroup.getRelType() == null) 
	        		rt = TTGlobals.sTabtoolDB.mDBConfig.getRelationTypeBySubName(mEntity.getPackage().getUser(), mEntity.getPackage(), mEntity.getConfig().getId(), newEntity.getConfig().getId(), searchitem);
        		else
        			rt = TTGlobals.sTabtoolDB.mDBConfig.getRelationTypeByName(mEntity.getPackage().getUser(), mEntity.getPackage(), newEntity.getConfig().getId(), mEntity.getConfig().getId(), searchsuper, searchsub);

	        	if (rt != null) {    	

	        		TTMRelation	relation;

	        		relation = new TTMRelation(mEntity.getPackage().getUser(), mEntity.getPackage(), rt, newEntity, mEntity);
		        	relation.save();
		        	
					if (rt.isSubMulti()) {
						mFiles.add(newEntity);
						mList.remove(newEntity);
	    		      	
	    		    } else {
	    		    	if (mFiles.size() == 1) {
	    		    		TTMFile	tmpFile;
	    		    		tmpFile = mFiles.get(0);
	    		    		mList.add(tmpFile);
	    		    		mFiles.clear();
	    		    		deleteRelation(tmpFile);
	    		    	}
	    		      	mFiles.add(newEntity);
					}
		        	
				}	        	
			}
	        
	        // Re-evaluates the selected file's name and saves it after its relations have changed.
	        TTGlobals.mSelFile.setName(TTGlobals.mSelFile.evalPattern());
	        TTGlobals.mSelFile.update();
			
			
			// The adapter is notified so the list shows the changed mFiles.
			mAdapter.notifyDataSetChanged();
			TTGlobals.setListViewHeightBasedOnChildren(mListView);

			// Refreshes sibling panes by index: 1 as the project, 2 as the file group, tag-2 and
			// tag-3 as file fragments, and tag-2 as a relation fragment. A failed cast or a
			// missing index is swallowed, so only panes of the matching type are updated. With tag
			// "5", indices 3 and 2 are tried.
			TTProjectFragment	projFragment = null;
			TTFileGroupFragment	groupFragment = null;
			TTFileFragment		fileFragment = null;
			TTFileFragment		fileFragment2 = null;
			TTRelationFragment		fileFragment3 = null;
			
			try {
				projFragment = (TTProjectFragment) TTGlobals.sMainScreenFragments.get(1);
			} catch (Exception e) {
				
			}
			
			if (projFragment != null)
				projFragment.update();

			try {
				groupFragment = (TTFileGroupFragment) TTGlobals.sMainScreenFragments.get(2);
			} catch (Exception e) {
				
			}
			
			if (groupFragment != null)
				groupFragment.update();
			
			try {
				int i = Integer.valueOf(mFragment.getTag()) - 2;
				fileFragment = (TTFileFragment) TTGlobals.sMainScreenFragments.get(i);
			} catch (Exception e) {
				
			}
			
			if (fileFragment != null)
				fileFragment.update();
			
			try {
				int i = Integer.valueOf(mFragment.getTag()) - 3;
				fileFragment2 = (TTFileFragment) TTGlobals.sMainScreenFragments.get(i);
			} catch (Exception e) {
				
			}
			
			if (fileFragment2 != null)
				fileFragment2.update();
			
			try {
				int i = Integer.valueOf(mFragment.getTag()) - 2;
				fileFragment3 = (TTRelationFragment) TTGlobals.sMainScreenFragments.get(i);
			} catch (Exception e) {
				
			}
			
			if (fileFragment3 != null)
				fileFragment3.update();
				
			// The new file becomes the global selection, and the previous selection is kept as
			// mLastSelFile.
			TTGlobals.mLastSelFile = TTGlobals.mSelFile;
			TTGlobals.mSelFile = newEntity;

			Bundle		args;
			args = new Bundle();

			args.putParcelable("File", newEntity);
			
			int	frIndex;
			int leftEdge;

			// If a slot after this one exists, the new file replaces the next pane in place.
			// Otherwise a new container is built and added, and the screen scrolls to it.
			frIndex = Integer.parseInt(this.getTag());
			if (frIndex < TTGlobals.sMainScreenFragments.size()) {
				
				FragmentManager	fragMan;
				FragmentTransaction	fragTrans;
				Fragment		fileFragment4;

				fragMan = getActivity().getFragmentManager();
				fragTrans = fragMan.beginTransaction();

				fileFragment4 = new TTFileFragment();				
				fileFragment4.setArguments(args);
				
				fragTrans.replace(frIndex + 1, fileFragment4, String.valueOf(frIndex + 1));
				TTGlobals.sMainScreenFragments.set(frIndex, fileFragment4);
				
				fragTrans.commit();
				
			} else {
					
				FrameLayout		fl;
				Configuration	config;
					
				fl = new FrameLayout(getActivity());
					
				config = this.getResources().getConfiguration();
				// On a tablet not in portrait, a pane is half the screen: a width of 1200 gives
				// 600-pixel panes and a 600-pixel scroll. Otherwise a pane is the full width.
				if (TTGlobals.isTablet && config.orientation != Configuration.ORIENTATION_PORTRAIT) {
					fl.setLayoutParams(new LinearLayout.LayoutParams(TTGlobals.sDisplayMetrics.widthPixels / 2, LinearLayout.LayoutParams.MATCH_PARENT));
					leftEdge = TTGlobals.sDisplayMetrics.widthPixels / 2;
				} else {
					fl.setLayoutParams(new LinearLayout.LayoutParams(TTGlobals.sDisplayMetrics.widthPixels, LinearLayout.LayoutParams.MATCH_PARENT));
					leftEdge = TTGlobals.sDisplayMetrics.widthPixels;
				}
				
				frIndex = TTGlobals.sFragmentIndex;
					
				// The container's view id is the current sFragmentIndex, so the replace below can
				// target it.
				fl.setId(frIndex);
				TTGlobals.sScreen.addView(fl);
				
				FragmentManager	fragMan;
				FragmentTransaction	fragTrans;
				Fragment		fileFragment5;
					
				fragMan = getActivity().getFragmentManager();
				fragTrans = fragMan.beginTransaction();
					
				fileFragment5 = new TTFileFragment();
				fileFragment5.setArguments(args);
				TTGlobals.sMainScreenFragments.add(fileFragment5);

				fragTrans.replace(frIndex, fileFragment5, String.valueOf(TTGlobals.sFragmentIndex));
					
				TTGlobals.sFragmentIndex++;
					
				fragTrans.commit();

				ObjectAnimator anim = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX", TTGlobals.sScreenScroll.getScrollX() + leftEdge);
				anim.setDuration(TTGlobals.SCROLL_DURATION);
				anim.start();								
			}

			break;
		case R.id.ref:
	    	// The same candidate list as for creating a new file. Here it feeds the reference
	    	// dialog, and onDialogDone later updates it.
	    	mList = TTGlobals.sTabtoolDB.getFiles(TTGlobals.mSelProject, mFileType);
	    	mList.removeAll(mFiles);
	    	// m says whether the relation allows several files. It is decided from the first
	    	// candidate's configuration only and stays false when there are no candidates.
	    	boolean m = false;
	    	if (mList.size() > 0) {
	    		TTMFile e = mList.get(0);
				if (type == 2) {
					
		        	TTCRelationType rt;
		        	if (mGroup.getRelType() == null) 
		        		rt = TTGlobals.sTabtoolDB.mDBConfig.getRelationTypeBySuperName(mEntity.getPackage().getUser(), mEntity.getPackage(), mEntity.getConfig().getId(), e.getConfig().getId(), searchitem);
	        		else
	        			rt = TTGlobals.sTabtoolDB.mDBConfig.getRelationTypeByName(mEntity.getPackage().getUser(), mEntity.getPackage(), mEntity.getConfig().getId(), e.getConfig().getId(), searchsuper, searchsub);

		        	if (rt != null)    	
		        		if (rt.isSuperMulti() == true)
		        			m = true;
					}
	        	
				if (type == 4) {
					
		        	TTCRelationType rt;
		        	if (mGroup.getRelType() == null) 
		        		rt = TTGlobals.sTabtoolDB.mDBConfig.getRelationTypeBySubName(mEntity.getPackage().getUser(), mEntity.getPackage(), mEntity.getConfig().getId(), e.getConfig().getId(), searchitem);
	        		else
	        			rt = TTGlobals.sTabtoolDB.mDBConfig.getRelationTypeByName(mEntity.getPackage().getUser(), mEntity.getPackage(), e.getConfig().getId(), mEntity.getConfig().getId(), searchsuper, searchsub);

					if (rt != null) 
						if (rt.isSubMulti() == true)
			      			m = true;
		        	
				}
	    		
	    	} else 
	    		m = false;
				
	    	FragmentManager		fragmentManager;
	    	fragmentManager = getFragmentManager();
	    	FragmentTransaction	transaction = fragmentManager.beginTransaction();

			// The dialog gets the candidates and m, and returns the chosen files through
			// onDialogDone on this fragment.
			TTDFileReferences.newInstance(this, mList, m).show(transaction, "FILE REFERENCES");
					
			break;
		}
	}

	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Stored because the menu and the confirmation dialog run later and need the row.
		mPosition = position;

		PopupMenu menu = new PopupMenu(mFragment.getActivity(), view);
		PopupMenu.OnMenuItemClickListener menuListener = new PopupMenu.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				
				// Menu items are matched by their title text against string resources.
				if (item.getTitle().equals(mFragment.getActivity().getResources().getString(R.string.delete_crossreference))) {

	    			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    			builder.setMessage(getActivity().getResources().getString(R.string.msg_del_reference)).setCancelable(false)
	    				.setPositiveButton(getActivity().getResources().getString(R.string.msg_yes),
	    					new DialogInterface.OnClickListener() {
	    						public void onClick(DialogInterface dialog, int id) {
	   								TTMFile e;
									// mPosition indexes mResults, the list the adapter was showing
									// at the long click.
									e = mResults.get(mPosition);
	    								deleteRelation(e);
	    								// Unlinking frees a slot, so the ref button is shown
	    								// again; new stays hidden for a locked or signed file.
	    								mRef.setVisibility(View.VISIBLE);
	    								if (!mNewBlocked)
	    									mNew.setVisibility(View.VISIBLE);
	    						}
	    					})
	    					.setNegativeButton(getActivity().getResources().getString(R.string.msg_no),
	    						new DialogInterface.OnClickListener() {
	    							public void onClick(DialogInterface dialog, int id) {
	    								dialog.cancel();
	    							}
	    						});
	    	    		AlertDialog alert = builder.create();
	    	    		alert.show();	
	    	    		
	    	    		return true;
				}
				
				if (item.getTitle().equals(mFragment.getActivity().getResources().getString(R.string.delete_file))) {
					
	    			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    			builder.setMessage(getActivity().getResources().getString(R.string.msg_delete_file)).setCancelable(false)
	    				.setPositiveButton(getActivity().getResources().getString(R.string.msg_yes),
	    					new DialogInterface.OnClickListener() {
	    						public void onClick(DialogInterface dialog, int id) {
	   								TTMFile e;
									e = mResults.get(mPosition);
	    								deleteRelation(e);
	    								// Deleting a file removes its relation first and only then
	    								// the file itself.
	    								e.delete();
	    								mRef.setVisibility(View.VISIBLE);
	    								if (!mNewBlocked)
	    									mNew.setVisibility(View.VISIBLE);
	    						}
	    					})
	    					.setNegativeButton(getActivity().getResources().getString(R.string.msg_no),
	    						new DialogInterface.OnClickListener() {
	    							public void onClick(DialogInterface dialog, int id) {
	    								dialog.cancel();
	    							}
	    						});
	    	    		AlertDialog alert = builder.create();
	    	    		alert.show();	
	    			}
	    		
	    		// Every menu click counts as handled, including items that match neither title.
	    		return true;
			}
		};
		menu.setOnMenuItemClickListener(menuListener);
		menu.getMenuInflater().inflate(R.menu.menu_crossreference, menu.getMenu());
		menu.show();
		
		return true;
	}

	
    /**
     * Removes the relation between mOwnerFile and the given file in both argument orders,
     * recomputes the selected file's status when it is not selectable, renames it, drops the file
     * from both lists and rebuilds the adapter. It then refreshes the sibling panes. It relies on
     * type, mGroup and the search names set in onCreateView.
     */
    public void deleteRelation(TTMFile entity) {
		
    	TTCRelationType rt;
		// For the super direction, the relation type is found the same way the link was made, with
		// mEntity's config first.
		if (type == 2) {
			if (mGroup.getRelType() == null) {
				rt = TTGlobals.sTabtoolDB.mDBConfig.getRelationTypeBySuperName(mEntity.getPackage().getUser(), mEntity.getPackage(), mEntity.getConfig().getId(), entity.getConfig().getId(), searchitem);
			} else
				rt = TTGlobals.sTabtoolDB.mDBConfig.getRelationTypeByName(mEntity.getPackage().getUser(), mEntity.getPackage(), mEntity.getConfig().getId(), entity.getConfig().getId(), searchsuper, searchsub);
		
			if (rt != null) {
				TTGlobals.sTabtoolDB.deleteSuperRelation(mOwnerFile, entity, rt);	        	
				TTGlobals.sTabtoolDB.deleteSuperRelation(entity, mOwnerFile, rt);		
			}
				
				// A selected file that is not selectable takes its status from
				// calculateLevelStatus, which is saved together with its status value.
				if (!TTGlobals.mSelFile.isSelectable()) {
					TTGlobals.mSelFile.setStatus(TTGlobals.mSelFile.calculateLevelStatus());
					TTGlobals.mSelFile.update();
					TTGlobals.mSelFile.updateStatusValue();
				}
			}
    	
    	// For the sub direction, the config ids swap in the name-pair lookup, as they did when the
    	// link was created.
    	if (type == 4) {       	
    		if (mGroup.getRelType() == null) 
    			rt = TTGlobals.sTabtoolDB.mDBConfig.getRelationTypeBySubName(mEntity.getPackage().getUser(), mEntity.getPackage(), mEntity.getConfig().getId(), entity.getConfig().getId(), searchitem);
    		else
    			rt = TTGlobals.sTabtoolDB.mDBConfig.getRelationTypeByName(mEntity.getPackage().getUser(), mEntity.getPackage(), entity.getConfig().getId(), mEntity.getConfig().getId(), searchsuper, searchsub);
    	
    		if (rt != null) {
				TTGlobals.sTabtoolDB.deleteSubRelation(entity, mOwnerFile, rt);	        	
				TTGlobals.sTabtoolDB.deleteSubRelation(mOwnerFile, entity, rt);		
    		}
				
				if (!TTGlobals.mSelFile.isSelectable()) {
					TTGlobals.mSelFile.setStatus(TTGlobals.mSelFile.calculateLevelStatus());
					TTGlobals.mSelFile.update();
					TTGlobals.mSelFile.updateStatusValue();
				}
			}
    	
        TTGlobals.mSelFile.setName(TTGlobals.mSelFile.evalPattern());
        TTGlobals.mSelFile.update();
    	    	
		// After this, the list shows mResults, the files matching the currently selected filter.
		mFiles.remove(entity);
		mResults.remove(entity);
		// A new adapter is built on mResults rather than notifying the old one.
		mAdapter = new TTFileAdapter(getActivity(), this, mResults, false);
	    mListView.setAdapter(mAdapter);
    	TTGlobals.setListViewHeightBasedOnChildren(mListView);

    	// The label counts mFiles, the unfiltered list.
    	updateLabel();
		
    	TTProjectFragment	projFragment = null;
		TTFileGroupFragment	groupFragment = null;
		TTFileFragment		fileFragment = null;
		TTFileFragment		fileFragment2 = null;
		// These are the same sibling refreshes as after adding a file, except that the relation
		// pane at tag-2 is cast to TTRelationFragmentOld.
		TTRelationFragmentOld		fileFragment3 = null;
		
		try {
			projFragment = (TTProjectFragment) TTGlobals.sMainScreenFragments.get(1);
		} catch (Exception e) {
			
		}
		
		if (projFragment != null)
			projFragment.update();
			
		try {
			groupFragment = (TTFileGroupFragment) TTGlobals.sMainScreenFragments.get(2);
		} catch (Exception e) {
			
		}
		
		if (groupFragment != null)
			groupFragment.update();

		try {
			int i = Integer.valueOf(mFragment.getTag()) - 2;
			fileFragment = (TTFileFragment) TTGlobals.sMainScreenFragments.get(i);
		} catch (Exception e) {
			
		}
		
		if (fileFragment != null)
			fileFragment.update();
		
		try {
			int i = Integer.valueOf(mFragment.getTag()) - 3;
			fileFragment2 = (TTFileFragment) TTGlobals.sMainScreenFragments.get(i);
		} catch (Exception e) {
			
		}
		
		if (fileFragment2 != null)
			fileFragment2.update();
		
		try {
			int i = Integer.valueOf(mFragment.getTag()) - 2;
			fileFragment3 = (TTRelationFragmentOld) TTGlobals.sMainScreenFragments.get(i);
		} catch (Exception e) {
			
		}
		
		if (fileFragment3 != null)
			fileFragment3.update();

    }

	
	private void updateLabel() {

		// Counts all related files, ignoring the current filter.
		mFileTypeLabel.setText(searchitem + " - (" + mFiles.size() + ")");
	}
    
    /**
     * Re-applies the current status and search text so the displayed list matches mFiles again.
     */
    public void updateSearchList () {
    	
		int radioId = radioGroup.getCheckedRadioButtonId();
		doSearch(radioId, search.getText().toString());
    }

		
    /**
     * Rebuilds mResults from mFiles by status and by a case-insensitive substring of the name,
     * then gives a new adapter to the list. For example, "ab" with the done filter keeps the green
     * files whose names contain "AB" in any case.
     */
    private void doSearch(int checkedId, String s) {

		switch (checkedId) {
		case R.id.all:
			
			// "all" keeps the very same list when the search text is empty; otherwise it copies
			// only the matches.
			mResults = mFiles;	    
		    if (s.equals("")) {
		    	mResults = mFiles;
		    	
		    } else {
				mResults = new ArrayList<TTMFile>();

				for (TTMFile e : mFiles) {
					if (e.getName().toLowerCase(Locale.getDefault()).contains(s.toString().toLowerCase(Locale.getDefault())))
						mResults.add(e);
				}
			}
			mAdapter = new TTFileAdapter(getActivity(), this, mResults, false);
		    mListView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
	    	TTGlobals.setListViewHeightBasedOnChildren(mListView);
	    	break;
		// done keeps the green files, ongoing the yellow ones and open the red ones, each also
		// narrowed by the text when there is any.
		case R.id.done:
			mResults = new ArrayList<TTMFile>();
			if (s.equals("")) {
				for (TTMFile e : mFiles) {
					if (e.getStatus() == TTMFile.STATUS_GREEN) mResults.add(e);
				}

			} else {
				for (TTMFile e : mFiles) {
					if (e.getStatus() == TTMFile.STATUS_GREEN && e.getName().toLowerCase(Locale.getDefault()).contains(s.toString().toLowerCase(Locale.getDefault())))
						mResults.add(e);
				}
			}
			mAdapter = new TTFileAdapter(getActivity(), this, mResults, false);
		    mListView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
	    	TTGlobals.setListViewHeightBasedOnChildren(mListView);
			break;
		case R.id.ongoing:
			mResults = new ArrayList<TTMFile>();
			if (s.equals("")) {
				for (TTMFile e : mFiles) {
					if (e.getStatus() == TTMFile.STATUS_YELLOW) mResults.add(e);
				}

			} else {
				for (TTMFile e : mFiles) {
					if (e.getStatus() == TTMFile.STATUS_YELLOW && e.getName().toLowerCase(Locale.getDefault()).contains(s.toString().toLowerCase(Locale.getDefault())))
						mResults.add(e);
				}
			}
			mAdapter = new TTFileAdapter(getActivity(), this, mResults, false);
		    mListView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
	    	TTGlobals.setListViewHeightBasedOnChildren(mListView);
			break;
		case R.id.open:
			mResults = new ArrayList<TTMFile>();
			if (s.equals("")) {
				for (TTMFile e : mFiles) {
					if (e.getStatus() == TTMFile.STATUS_RED) mResults.add(e);
				}

			} else {
				for (TTMFile e : mFiles) {
					if (e.getStatus() == TTMFile.STATUS_RED && e.getName().toLowerCase(Locale.getDefault()).contains(s.toString().toLowerCase(Locale.getDefault())))
						mResults.add(e);
				}
			}
			mAdapter = new TTFileAdapter(getActivity(), this, mResults, false);
		    mListView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
	    	TTGlobals.setListViewHeightBasedOnChildren(mListView);
			break;
		}
		// The label counts the filtered files. An unknown checked id leaves mResults and the
		// adapter as they were.
		mFileTypeLabel.setText(searchitem + " - (" + mResults.size() + ")");
    }

    
    /**
     * Reloads the related files from the database, re-applies the current filter and restores the
     * previously checked row position.
     */
    public void update() {
    	
    	int	position;
    	position = mListView.getCheckedItemPosition();
    	
    	mFiles = TTGlobals.sTabtoolDB.getRelationFiles(mEntity.getPackage().getUser(), mEntity.getPackage(), TTGlobals.mSelProject, mEntity, searchitem, type);
    	
    	doSearch(radioGroup.getCheckedRadioButtonId(), search.getText().toString());
    	mListView.setItemChecked(position, true);
    }
    
    
    /**
     * Receives the files chosen in the reference dialog. For each one, it saves a relation in this
     * group's direction, applying single-valued replacement, and refreshes the selected file. It
     * then updates the label and the neighbouring file and relation panes.
     */
    @Override
	public void onDialogDone(String tag, boolean cancelled, Object message) {

		if (!cancelled) {
			@SuppressWarnings("unchecked")
			ArrayList<TTMFile>	list;
			// The message is expected to be the list of chosen files.
			list = (ArrayList<TTMFile>)message;
			
			for (TTMFile e : list) {
				// The super direction, with mEntity as super; the relation type is looked up the
				// same way as for a newly created file.
				if (type == 2) {
					TTCRelationType rt;
			        if (mGroup.getRelType() == null) 
			        	rt = TTGlobals.sTabtoolDB.mDBConfig.getRelationTypeBySuperName(mEntity.getPackage().getUser(), mEntity.getPackage(), mEntity.getConfig().getId(), e.getConfig().getId(), searchitem);
					else
						rt = TTGlobals.sTabtoolDB.mDBConfig.getRelationTypeByName(mEntity.getPackage().getUser(), mEntity.getPackage(), mEntity.getConfig().getId(), e.getConfig().getId(), searchsuper, searchsub);
					
					TTMRelation	relation;

					relation = new TTMRelation(mEntity.getPackage().getUser(), mEntity.getPackage(), rt, mEntity, e);       		  	
					relation.save();
	        	
					// With a single-valued relation, each chosen file replaces the one linked
					// before it, so only the last file stays in mFiles. Both buttons are then made
					// invisible.
					if (rt.isSuperMulti()) {
						mFiles.add(e);
						mList.remove(e);
	    		      	
	    		    } else {
	    		    	if (mFiles.size() == 1) {
	    		    		TTMFile	tmpFile;
	    		    		tmpFile = mFiles.get(0);
	    		    		mList.add(tmpFile);
	    		    		mFiles.clear();
	    		    		deleteRelation(tmpFile);
	    		    	}
	    		      	mFiles.add(e);
					    mRef.setVisibility(View.INVISIBLE);
					    mNew.setVisibility(View.INVISIBLE);
	    		    }
	        	
				}
		        
				// The sub direction, with e as super and mEntity as sub.
				if (type == 4) {
					TTCRelationType rt;
					
		        	if (mGroup.getRelType() == null) 
		        		rt = TTGlobals.sTabtoolDB.mDBConfig.getRelationTypeBySubName(mEntity.getPackage().getUser(), mEntity.getPackage(), mEntity.getConfig().getId(), e.getConfig().getId(), searchitem);
	        		else
	        			rt = TTGlobals.sTabtoolDB.mDBConfig.getRelationTypeByName(mEntity.getPackage().getUser(), mEntity.getPackage(), e.getConfig().getId(), mEntity.getConfig().getId(), searchsuper, searchsub);

		        	TTMRelation	relation;

		        	relation = new TTMRelation(mEntity.getPackage().getUser(), mEntity.getPackage(), rt, e, mEntity);
		        	relation.save();
		        	
					if (rt.isSubMulti()) {
						mFiles.add(e);
						mList.remove(e);
	    		      	
	    		    } else {
	    		    	if (mFiles.size() == 1) {
	    		    		TTMFile	tmpFile;
	    		    		tmpFile = mFiles.get(0);
	    		    		mList.add(tmpFile);
	    		    		mFiles.clear();
	    		    		deleteRelation(tmpFile);
	    		    	}
	    		      	mFiles.add(e);
					    mRef.setVisibility(View.INVISIBLE);
					    mNew.setVisibility(View.INVISIBLE);
					}
		        	
				}	        	
				
				
				// The name is re-evaluated both before and after the status recalculation, and
				// each step is saved.
				TTGlobals.mSelFile.setName(TTGlobals.mSelFile.evalPattern());
				TTGlobals.mSelFile.update();
				
		        if (!TTGlobals.mSelFile.isSelectable()) {
		        	TTGlobals.mSelFile.setStatus(TTGlobals.mSelFile.calculateLevelStatus());
		        	TTGlobals.mSelFile.update();
		        	TTGlobals.mSelFile.updateStatusValue();
		        }
		    	
		        TTGlobals.mSelFile.setName(TTGlobals.mSelFile.evalPattern());
		        TTGlobals.mSelFile.update();
				
				// Notifies whichever adapter is current; it may be bound to mResults rather than
				// to mFiles.
				mAdapter.notifyDataSetChanged();
		    	TTGlobals.setListViewHeightBasedOnChildren(mListView);
				
			}
			
			// Counts mResults. When the filter is "all" with empty text, mResults is the same list
			// as mFiles and so includes the files just added.
			mFileTypeLabel.setText(searchitem + " - (" + mResults.size() + ")");
			
			
			// Only the file panes at tag-2 and tag-3 and the relation pane at tag-2 are refreshed
			// here; failed casts or missing indices are ignored.
			TTRelationFragmentOld		relationFragment = null;
			TTFileFragment		fileFragment = null;
			TTFileFragment		fileFragment2 = null;

			
			try {
				int i = Integer.valueOf(mFragment.getTag()) - 2;
				fileFragment = (TTFileFragment) TTGlobals.sMainScreenFragments.get(i);
			} catch (Exception e) {
				
			}
			
			if (fileFragment != null)
				fileFragment.update();
			
			try {
				int i = Integer.valueOf(mFragment.getTag()) - 3;
				fileFragment2 = (TTFileFragment) TTGlobals.sMainScreenFragments.get(i);
			} catch (Exception e) {
				
			}
			
			if (fileFragment2 != null)
				fileFragment2.update();
			
			try {
				int i = Integer.valueOf(mFragment.getTag()) - 2;
				relationFragment = (TTRelationFragmentOld) TTGlobals.sMainScreenFragments.get(i);
			} catch (Exception e) {
				
			}
			
			if (relationFragment != null)
				relationFragment.update();
			
		}
	}
	
}
