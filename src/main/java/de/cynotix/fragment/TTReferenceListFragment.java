/*
 * Shows the files linked to one entity through one relation type as a filterable list, inside the
 * app's horizontally scrolling row of fragments. onCreateView reads the entity and relation group
 * from the arguments and works out which end of the relation the entity sits on. It then loads the
 * linked files from the shared database in TTGlobals and sets which buttons show from the relation
 * type's flags. Tapping a file opens a TTFileFragment to the right, the add button creates and
 * links a new file, the reference button offers unlinked files in a dialog whose choice arrives in
 * onDialogDone, and a long press unlinks or deletes a file. After each change the list is rebuilt
 * and neighbouring fragments, found by index in TTGlobals.sMainScreenFragments, are told to
 * update. mFiles holds every linked file and mResults the filtered subset the list shows, so list
 * positions index into mResults.
 */
package de.cynotix.fragment;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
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
import de.cynotix.config.TTCRelationGroup;
import de.cynotix.config.TTCRelationType;
import de.cynotix.config.TTCRelationTypeGroup;
import de.cynotix.dialog.OnDialogDoneListener;
import de.cynotix.dialog.TTDFileReferences;
import de.cynotix.project.TTMAtom;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMInstance;
import de.cynotix.project.TTMRelation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;


public class TTReferenceListFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener, OnDialogDoneListener 
{
	/**
	 * Lets the anonymous listeners and the posted Runnable reach this fragment's tag and activity.
	 */
	private Fragment mFragment = this;
	private TextView mLabel;
	private ListView mListView;
	/**
	 * Position of the last long-pressed row; the confirmation handlers read it later to pick the
	 * file from mResults.
	 */
	private int mPosition;
	private ImageButton mBack;
	private ImageButton mRef;
	private ImageButton mNew;
	/**
	 * Files of the same file type in the selected project that are not yet linked; rebuilt on each
	 * add or reference click, and onDialogDone moves files in and out of it.
	 */
	List<TTMFile> mList;
	private List<TTMFile> mFiles;
	/**
	 * What the adapter currently shows after status and text filtering; it can be the very same
	 * list object as mFiles.
	 */
	private List<TTMFile> mResults;
	private TTFileAdapter mAdapter;
	/**
	 * Set false from the relation type's add flag for this end, which hides the reference button.
	 */
	private boolean mAddAllowed = true;
	/**
	 * Set false from the relation type's new flag for this end, which hides the add button.
	 */
	private boolean mNewAllowed = true;
	/**
	 * Set when the selected file is locked or signed; it keeps the add button hidden even after a
	 * removal sets mNewAllowed back to true.
	 */
	private boolean mNewBlocked = false;
	/**
	 * Set when this end of the relation is not multi; with exactly one linked file, both buttons
	 * are then hidden.
	 */
	private boolean mDisableButtons = false;	
	/**
	 * Bound to the main looper in onCreateView; runOnUiThread posts to it.
	 */
	Handler handler;
	private RadioGroup radioGroup;
	private EditText search;
	/**
	 * The entity whose relations are listed; mGroup and mTypeGroup come from the same arguments.
	 */
	TTMDataEntity mEntity;
	TTCRelationGroup mGroup;
	/**
	 * File type of the files at the other end; new files get this type and the reference
	 * candidates are drawn from it.
	 */
	TTCFileType mFileType;
	boolean isEditable;

	private TextView mFileTypeLabel;

  /**
   * Last TTFileFragment this fragment created; the long-press handlers pass it to previousFragment
   * when the checked row is removed.
   */
  private TTFileFragment fragFile;
  

  /**
   * Handler.post queues the Runnable even on the main thread, so it runs only after the current
   * callback, here onItemClick, has returned.
   */
  private void runOnUiThread(Runnable runnable) {
    handler.post(runnable);
  }

	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
	}
	

	/**
	 * The relation type group in use and its relation type config, both resolved in onCreateView
	 * and reused by every later add, link and delete.
	 */
	TTCRelationTypeGroup relationTypeGroup = null;
	TTCRelationType relationType = null;
	TTCRelationTypeGroup mTypeGroup;
	int type;
	/**
	 * Name of the end shown in the list, used in the count label and in the by-name lookup of the
	 * reference branch.
	 */
	String searchitem;
	String searchsub;
	String searchsuper;
	TTMFile tmpFile;
	/**
	 * "sub" when the listed files are the sub end (the entity is the first end of new relations),
	 * "super" otherwise; it is always the opposite of relationTypeGroup.getSide().
	 */
	String side;

	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{	
	  // Created here because it needs the activity, which is attached by now.
	  handler = new Handler(getActivity().getMainLooper());
	  

		
		Bundle args;
		View view = inflater.inflate(R.layout.fragment_reference_list, container, false);

		// Editable defaults to true when the key is absent; with no arguments at all every field
		// stays null and the try block below fails.
		args = getArguments();
		if (args != null)
		{
			mEntity = args.getParcelable("Entity");
			mGroup = args.getParcelable("Relation Group");
			mTypeGroup = args.getParcelable("Relation Type Group");
			isEditable = args.getBoolean("Editable", true);
		}

		String name;
		// A passed type group names the list; without one mGroup must be present or this line
		// throws before the try block.
		if (mTypeGroup != null)
			name = mTypeGroup.getName();
		else
			name = mGroup.getName();

		mBack = (ImageButton) view.findViewById(R.id.previous);
		mBack.setOnClickListener(this);

		mRef = (ImageButton) view.findViewById(R.id.ref);
		mRef.setOnClickListener(this);

		mNew = (ImageButton) view.findViewById(R.id.add);
		mNew.setOnClickListener(this);

		// A locked selected file hides the add button, and mNewBlocked stops later code from
		// showing it again.
		if (TTGlobals.mSelFile != null)
		{
			if (TTGlobals.mSelFile.isLocked())
			{
				mNew.setVisibility(View.GONE);
				mNewBlocked = true;
			}
		}
		
		
		radioGroup = (RadioGroup) view.findViewById(R.id.status);		
		// Changing the status filter reruns the search with the current text.
		radioGroup.setOnCheckedChangeListener(
				new RadioGroup.OnCheckedChangeListener() 
				{
					public void onCheckedChanged(RadioGroup group, int checkedId) 
					{
						doSearch(checkedId, search.getText().toString());
	
					}
				}
		);

		search = (EditText) view.findViewById(R.id.search);

		// Every keystroke reruns the search with the currently checked status.
		search.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, 
					int count, int after){}
			public void onTextChanged(CharSequence s, int start, int before, int count){
				int checkedId = radioGroup.getCheckedRadioButtonId();
				doSearch(checkedId,s.toString());
			}
		});

		// Any failure during setup sends the user back to TTMainActivity, clearing the activities
		// above it.
		try {
			// A signed selected file blocks creating files the same way a lock does; otherwise the
			// button is shown unless the lock check already blocked it.
			if (TTGlobals.mSelFile != null && TTGlobals.mSelFile.getSignatures().size() > 0)
			{
				mNew.setVisibility(View.GONE);
				mNewBlocked = true;
			}
			else if (!mNewBlocked)
				mNew.setVisibility(View.VISIBLE);

			// INVISIBLE, unlike GONE, keeps the buttons' space in the layout; they are also
			// disabled.
			if (!isEditable)
			{
				mRef.setVisibility(View.INVISIBLE);
				mRef.setEnabled(false);
				mNew.setVisibility(View.INVISIBLE);
				mNew.setEnabled(false);
			}

			// status all on list open
			radioGroup.check(R.id.all);

			mFiles = new ArrayList<TTMFile>();
			mGroup.getRelationTypeGroups().size();
			//RelationType
			if (mTypeGroup != null)
			{

				// Without a passed type group the first type group of the relation group is used,
				// so the group must hold at least one.
				relationTypeGroup = mTypeGroup;
				relationType = TTGlobals.sTabtoolDB.mDBConfig.getRelationType(mEntity.getPackage(),relationTypeGroup.getRelationType());
			}
			else
			{
				relationTypeGroup = mGroup.getRelationTypeGroups().get(0);
				relationType = TTGlobals.sTabtoolDB.mDBConfig.getRelationType(mEntity.getPackage(),relationTypeGroup.getRelationType());
			}

			// Side "super" means the entity is the super end: its sub files are listed, new files
			// get the relation's sub type and the super-side flags govern the buttons.
			if (relationTypeGroup.getSide().equals("super"))
			{
				mFiles = TTGlobals.sTabtoolDB.getSubFiles(mEntity.getPackage().getUser(),mEntity.getPackage(), TTGlobals.mSelProject, mEntity, relationType.getId());
				mFileType = TTGlobals.sTabtoolDB.mDBConfig.getFileType(mEntity.getPackage(),relationType.getSubType());
            TTGlobals.mRefFileType = mFileType; // update for search ...

				System.out.println("SUPER");


				if (relationType != null) {
					// Each false flag hides something: no add turns off the reference button, no
					// new turns off the add button, and not multi sets mDisableButtons.
					if(relationType.getSuperAdd()==false)
						mAddAllowed = false;
					if(relationType.getSuperNew()==false)
						mNewAllowed = false;
					if(relationType.isSuperMulti()==false)
						mDisableButtons = true;

				}
				searchitem = relationType.getSuperName(); 
				// Both end names are kept for getRelationTypeByName in the reference branch.
				searchsuper = relationType.getSuperName(); 
				searchsub = relationType.getSubName();
				side = "sub";
			}

			else
			{
				// Mirror of the branch above with the entity as the sub end: super files are
				// listed, new files get the super type and the sub-side flags apply.
				mFiles = TTGlobals.sTabtoolDB.getSuperFiles(mEntity.getPackage().getUser(),mEntity.getPackage(), TTGlobals.mSelProject, mEntity, relationType.getId());
				mFileType = TTGlobals.sTabtoolDB.mDBConfig.getFileType(mEntity.getPackage(),relationType.getSuperType());
            TTGlobals.mRefFileType = mFileType; // update for search ...

				System.out.println("SUB");


				if (relationType != null) {
					if(relationType.getSubAdd()==false)
						mAddAllowed = false;
					if(relationType.getSubNew()==false)
						mNewAllowed = false;
					if(relationType.isSubMulti()==false)
						mDisableButtons = true;

				}
				searchitem = relationType.getSubName(); 
				searchsuper = relationType.getSuperName(); 
				searchsub = relationType.getSubName();
				side ="super";
			}

			
			if (mAddAllowed==false)
				mRef.setVisibility(View.GONE);

			if (mNewAllowed==false)
				mNew.setVisibility(View.GONE);


			mLabel = (TextView) view.findViewById(R.id.label);
			mLabel.setText(name);
			mListView = (ListView) view.findViewById(R.id.filelist);
			

			// A single-valued relation that is already filled hides both buttons; adding through
			// them would replace the one linked file.
			if (mDisableButtons   && mFiles.size()==1)
			{
				mRef.setVisibility(View.INVISIBLE);
				mNew.setVisibility(View.INVISIBLE);
			}


			mFileTypeLabel = (TextView) view.findViewById(R.id.file_type_label);
			// For a group named "Tasks" with three linked files this reads "Tasks - (3)"; later
			// refreshes use searchitem instead of the group name.
			mFileTypeLabel.setText(name + " - (" + mFiles.size() + ")");
			mAdapter = new TTFileAdapter(getActivity(), this, mFiles, false);
			mListView.setAdapter(mAdapter);
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			mListView.setSelector(R.drawable.item_selector);

			mListView.setOnItemClickListener(this);
			mListView.setOnItemLongClickListener(this);

			// Sizes the list to its rows; called again after every list change in this class.
			TTGlobals.setListViewHeightBasedOnChildren(mListView);
			// Until a filter runs, mResults is the same list as mFiles, so long-press positions
			// map straight to linked files.
			mResults = mFiles;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Intent newIntent = new Intent(this.getActivity(), TTMainActivity.class);
			newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(newIntent);
			getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);			
		}
		return view;
	}

	@Override
	public void onResume() 
	{
		super.onResume();
	}

	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, int position, long id) 
	{
		// Load selected file
		final TTMFile file = (TTMFile) parent.getItemAtPosition(position);

			// Stored in TTGlobals so other code can reach it; it cannot be cancelled and this
			// method dismisses it only on failure.
			TTGlobals.sProgressDialog = ProgressDialog.show(getActivity(), getActivity().getResources().getString(R.string.load_file), file.getName());
			TTGlobals.sProgressDialog.setCancelable(false);
			TTGlobals.sProgressDialog.show();
      

			runOnUiThread(new Runnable()
			{

				@Override
				public void run() {


					try {

						int width = 0;

						Bundle args2 = new Bundle();
						args2.putParcelable("File", file);

						// The tag holds this fragment's index as a decimal string; container ids
						// follow the same numbering.
						int idx2 = Integer.parseInt(mFragment.getTag());

						// On a left page the neighbour to the right is replaced in place: with tag
						// "3", container 4 gets the file fragment tagged "4" and index 3 of
						// sMainScreenFragments is set to it; fragments further right are then
						// removed.
						if (TTGlobals.isLeftPage(getActivity(), view) == true)
						{
							/* Replace fragment */ 
							FragmentTransaction trans = getActivity().getFragmentManager().beginTransaction();

							fragFile = new TTFileFragment();
								fragFile.setArguments(args2);
								trans.replace(idx2+1,fragFile,"" + (idx2+1));

							// Unlike commit, this does not throw if the activity's state has
							// already been saved.
							trans.commitAllowingStateLoss();

							
							TTGlobals.sMainScreenFragments.set(idx2, fragFile);

							// delete all right fragments
							TTGlobals.removeHiddenFragments(mFragment, 2);

						}
						else
						{
							// On a right page a new container is appended and its width is
							// returned for the scroll.
							TTGlobals.removeHiddenFragments(mFragment, 1);
							
							// make a new layout
							width = TTGlobals.createFragmentContainer(getActivity());

							FragmentTransaction trans = getActivity().getFragmentManager().beginTransaction();

							fragFile = new TTFileFragment();

							TTGlobals.sMainScreenFragments.add(fragFile);
							fragFile.setArguments(args2);
							// sFragmentIndex serves as both container id and tag, and is then
							// incremented so the next new container gets a fresh id.
							trans.replace(TTGlobals.sFragmentIndex,fragFile,"" + TTGlobals.sFragmentIndex);
							TTGlobals.sFragmentIndex++;


							trans.commitAllowingStateLoss();						

							ObjectAnimator anim;
							// Scrolls the row of pages by the new container's width so it comes
							// into view.
							anim = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX", new int[] { TTGlobals.sScreenScroll.getScrollX() + width }).setDuration(TTGlobals.SCROLL_DURATION);
							anim.start();


						}



					} catch (Exception e) {
						e.printStackTrace();
						// On failure the progress dialog is dismissed so the screen is not left
						// blocked.
						if (TTGlobals.sProgressDialog != null) {
							TTGlobals.sProgressDialog.dismiss();
						}
					}

				}});

	}

	@Override
	public void onClick(View v) 
	{
		switch(v.getId()) 
		{
		case R.id.previous:
			TTProjectActivity.previousFragment(TTReferenceListFragment.this, getResources().getConfiguration(), TTGlobals.isLeftPage(getActivity(), v)); 
			break;

		case R.id.add:
			int idx = 0, width = 0;


			// Candidates are all files of the listed type in the selected project, minus those
			// already linked; removeAll matches through TTMFile.equals.
			mList = TTGlobals.sTabtoolDB.getFiles(TTGlobals.mSelProject,mFileType);
			mList.removeAll(mFiles);


			// A new file is created in the entity's package and in the selected project, at top
			// level of its file list (an empty file folder id).
			TTMFile file = new TTMFile(mEntity.getPackage().getUser(),mEntity.getPackage(),TTGlobals.mSelProject);
			file.setConfig(mFileType);
			file.getConfig().setFolder("");


			// Only groups that are not multi get an instance now, with one atom per attribute;
			// multi groups start empty.
			for (TTCAttributeGroup group : file.getConfig().getAttributeGroups())
			{
				if (group.isMulti() == false)
				{
					TTMInstance instance = new TTMInstance(file.getProject(), file, group);
					instance.save();
					for (TTCAttribute attribute : group.getAttributes())
					{
						TTMAtom atom = new TTMAtom(file.getProject(), file);
						atom.setValue("");

						// With no default, the type decides: status becomes "0" and marks the file
						// selectable and gray, date, datetime and deadline take the current
						// timestamp, time and duration 0, boolean "false", and any other type
						// keeps "".
						if (attribute.getDefaultValue().equals(""))
						{
							if (attribute.getType().equals("status"))
							{
								atom.setValue("0");
								file.setSelectable(true);
								file.setStatus(TTMFile.STATUS_GRAY);
							}
							if (attribute.getType().equals("date"))
								atom.setValue(String.valueOf(TTGlobals.getTimestamp()));
							if (attribute.getType().equals("datetime"))
								atom.setValue(String.valueOf(TTGlobals.getTimestamp()));
							if (attribute.getType().equals("time"))
								atom.setValue(String.valueOf(0));
							if (attribute.getType().equals("deadline"))
								atom.setValue(String.valueOf(TTGlobals.getTimestamp()));
							if (attribute.getType().equals("duration")) 
								atom.setValue(String.valueOf(0));
							if (attribute.getType().equals("boolean")) 
								atom.setValue("false");
						}
						else
						{
							// With a default, date and datetime are parsed by defaultDateTime and
							// fall back to now when that yields "0"; time and deadline use
							// defaultDateTime, duration uses defaultTime, and other types take the
							// default text as is.
							if (attribute.getType().equals("date"))
							{
								atom.setValue(String.valueOf(TTGlobals.defaultDateTime(attribute.getDefaultValue())));
								if (atom.getValue().equals("0"))
									atom.setValue(String.valueOf(TTGlobals.getTimestamp()));
							}
							else if (attribute.getType().equals("datetime"))
							{
								atom.setValue(String.valueOf(TTGlobals.defaultDateTime(attribute.getDefaultValue())));
								if (atom.getValue().equals("0"))
									atom.setValue(String.valueOf(TTGlobals.getTimestamp()));
							}
							else if (attribute.getType().equals("time"))
								atom.setValue(String.valueOf(TTGlobals.defaultDateTime(attribute.getDefaultValue())));
							else if (attribute.getType().equals("deadline"))
								atom.setValue(String.valueOf(TTGlobals.defaultDateTime(attribute.getDefaultValue())));
							else if (attribute.getType().equals("duration")) 
								atom.setValue(String.valueOf(TTGlobals.defaultTime(attribute.getDefaultValue())));
							else
							{

								atom.setValue(attribute.getDefaultValue());

							}
						}

						//Atom.Instanz.Node Referenzen setzen
						atom.setInstance(instance.getId());
						atom.setConfig(attribute);

						// Each atom is saved here, before the file itself is inserted further
						// down.
						atom.setChangedAt(TTGlobals.getTimestamp());
						atom.save();
					}
				}
			}

			// do first updated to show in name
			file.setName(file.evalPattern());

			// update status before calling insert
			TTMAtom atom = TTGlobals.sTabtoolDB.getAtomByType(file.getProject(), file, "status");
			// A status atom decides the file's initial status; its value must parse as an integer,
			// for example "0" from the block above.
			if (atom != null) 
			{
				file.setSelectable(true);
				file.setStatus(Integer.parseInt(atom.getValue()));
			}
			
			
			// The file row is inserted once name and status are set, and its folder on disk is
			// then created, parent folders included.
			file.insert();

			File tmppath = new File(TTGlobals.getEntityPath(file));
			tmppath.mkdirs();

			// For side "sub" the entity is the first end of the relation and the new file the
			// second.
			if (side.equals("sub"))
			{
				TTMRelation relation1 = new TTMRelation(mEntity.getPackage().getUser(), mEntity.getPackage(), relationType, mEntity, file);
				relation1.save();
				// A multi relation just gains the file; otherwise the one existing link is
				// replaced: with A linked and B new, A goes back to mList, mFiles is emptied, A's
				// relation is deleted and mFiles becomes [B].
				if (relationType.isSuperMulti())
				{
					mFiles.add(file);
					mList.remove(file);
				}
                else {
					// check if there are any relations in the file list which have to be delted
					// before adding the new one
					if (mFiles.size() == 1)
					{
						TTMFile tmpFile = mFiles.get(0);

						mList.add(tmpFile);

						// remove from relationlist
						mFiles.clear();

						// deleteRelation also swaps in a fresh adapter over mFiles and updates the
						// label, so the notify further down acts on that adapter.
						deleteRelation(tmpFile);
					}


					mFiles.add(file);


				}

			}
			// Mirror for side "super": the new file is the first end and the entity the second,
			// governed by the sub-side multi flag.
			if ( side.equals("super"))
			{
				TTMRelation relation2 = new TTMRelation(mEntity.getPackage().getUser(), mEntity.getPackage(), relationType, file, mEntity);
				relation2.save();
				if (relationType.isSubMulti())
                {
					mFiles.add(file);
					mList.remove(file);
				}
                else {
					// check if there are any relations in the file list which have to be delted
					// before adding the new one
					if (mFiles.size() == 1)
					{
						TTMFile tmpFile = mFiles.get(0);

						mList.add(tmpFile);

						// remove from relationlist
						mFiles.clear();

						deleteRelation(tmpFile);
					}

					mFiles.add(file);

				}
			}


			// The selected file's name is re-evaluated from its pattern and saved, unless the
			// selection is the project itself (compared by id).
			if (TTGlobals.mSelFile != null && !(TTGlobals.mSelFile.getId().equals(TTGlobals.mSelProject.getId())))
			{
				TTGlobals.mSelFile.setName(TTGlobals.mSelFile.evalPattern());
				TTGlobals.mSelFile.update();
			}

			mAdapter.notifyDataSetChanged();
			TTGlobals.setListViewHeightBasedOnChildren(mListView);

			// Update if Project changes
			TTProjectFragment projectFrag = null;
			try {
				// Index 1 is expected to hold the project fragment and index 2 the file group
				// fragment; a wrong type or a short list throws, the exception is swallowed and
				// that update is skipped.
				projectFrag = (TTProjectFragment) TTGlobals.sMainScreenFragments.get(1);
			} catch (Exception e) {
			}
			if (projectFrag != null) {
				projectFrag.update();
			}

			// Update if Filetype changes
			TTFileGroupFragment fragFileGroup = null;
			try {
				fragFileGroup = (TTFileGroupFragment) TTGlobals.sMainScreenFragments.get(2);
			} catch (Exception e) {
			}

			if (fragFileGroup != null) {
				fragFileGroup.update();
			}


			// Update if Filetype 1 left changes
			TTFileFragment fragFile1right = null;
			try {
				// Indices are counted back from this fragment's tag: with tag "5", index 3 and
				// then index 2 are tried as file fragments.
				idx = Integer.valueOf(mFragment.getTag());
				idx = idx - 2;
				fragFile1right = (TTFileFragment) TTGlobals.sMainScreenFragments.get(idx);
			} catch (Exception e) {
			}

			if (fragFile1right != null) {
				fragFile1right.update();
			}

			// Update if Filetype 2 left changes
			TTFileFragment fragFile2right = null;
			try {
				idx = Integer.valueOf(mFragment.getTag());
				idx = idx - 3;
				fragFile2right = (TTFileFragment) TTGlobals.sMainScreenFragments.get(idx);
			} catch (Exception e) {
			}

			if (fragFile2right != null) {
				fragFile2right.update();
			}


			TTRelationFragment relationright = null;
			try {
				idx = Integer.valueOf(mFragment.getTag());
				idx = idx - 2;
				// Index tag-2 is tried again as a relation fragment; only the cast that matches
				// that slot's actual type succeeds.
				relationright = (TTRelationFragment) TTGlobals.sMainScreenFragments.get(idx);
			} catch (Exception e) {
			}

			if (relationright != null)
				relationright.update();
			

			/* Start File Fragment */


			TTGlobals.mLastSelFile = TTGlobals.mSelFile;

			// set selection
			TTGlobals.mSelFile = file;



			Bundle args = new Bundle();
			args.putParcelable("File", file);



			// An index below the list size means a slot to the right already exists and is reused;
			// otherwise a new container is built.
			idx = Integer.parseInt(getTag());

			// check if new fragment has to be created or should be replaced
			if (idx < TTGlobals.sMainScreenFragments.size()) {

				// modify fragment
				FragmentTransaction trans = getActivity().getFragmentManager().beginTransaction();
				fragFile = new TTFileFragment();

				fragFile.setArguments(args);
				trans.replace(idx + 1, fragFile, "" + (idx + 1));
				// A plain commit, which throws if the activity's state has already been saved,
				// unlike the click path.
				trans.commit();

				TTGlobals.sMainScreenFragments.set(idx, fragFile);
				TTGlobals.removeHiddenFragments(mFragment, 2);

			} else {

				FrameLayout fl = new FrameLayout(getActivity());
				Configuration config = getResources().getConfiguration();

				// On a tablet in landscape a page is half the screen width, for example 960 of
				// 1920 pixels; otherwise it is the full width.
				if (TTGlobals.isTablet
						&& config.orientation != Configuration.ORIENTATION_PORTRAIT) {
					fl.setLayoutParams(new LinearLayout.LayoutParams(TTGlobals.sDisplayMetrics.widthPixels / 2, LinearLayout.LayoutParams.MATCH_PARENT));
					width = TTGlobals.sDisplayMetrics.widthPixels / 2;
				} else {
					fl.setLayoutParams(new LinearLayout.LayoutParams(TTGlobals.sDisplayMetrics.widthPixels, LinearLayout.LayoutParams.MATCH_PARENT));
					width = TTGlobals.sDisplayMetrics.widthPixels;
				}

				// Id muss eindeutig sein
				fl.setId(idx = TTGlobals.sFragmentIndex);
				// The container is appended to the row of pages before the transaction places the
				// fragment in it.
				TTGlobals.sScreen.addView(fl);

				FragmentTransaction trans = getActivity().getFragmentManager().beginTransaction();

				fragFile = new TTFileFragment();

				TTGlobals.sMainScreenFragments.add(fragFile);

				idx = TTGlobals.sFragmentIndex;

				fragFile.setArguments(args);
				trans.replace(idx, fragFile, "" + TTGlobals.sFragmentIndex);
				idx++;

				// Advanced past the id just used, so the next new container gets a different id.
				TTGlobals.sFragmentIndex = idx;

				trans.commit();


				ObjectAnimator anim;

				anim = ObjectAnimator.ofInt(TTGlobals.sScreenScroll,
						"scrollX", new int[]{TTGlobals.sScreenScroll.getScrollX() + width}).setDuration(TTGlobals.SCROLL_DURATION);
				anim.start();



			}

			break;



		case R.id.ref:
			boolean multi = false;


			// Recomputed on each click so that earlier adds and removals are reflected.
			mList = TTGlobals.sTabtoolDB.getFiles(TTGlobals.mSelProject,mFileType);
			mList.removeAll(mFiles);


			// Whether the dialog allows several choices is judged from the first candidate's
			// config; with no candidates multi stays false and the dialog opens with an empty
			// list.
			if (mList.size() > 0)
			{
				TTMFile tmpFile = mList.get(0);

				if (side.equals("sub"))
				{
					TTCRelationType type = null;

					// Without a relation type the lookup uses the single name of the listed end;
					// with one it uses both end names, with the entity's config id first because
					// the entity is the super end.
					if (relationType == null)
						type = TTGlobals.sTabtoolDB.mDBConfig.getRelationTypeBySuperName(mEntity.getPackage().getUser(), mEntity.getPackage(), mEntity.getConfig().getId(), tmpFile.getConfig().getId(), searchitem);
					else
						type = TTGlobals.sTabtoolDB.mDBConfig.getRelationTypeByName(mEntity.getPackage().getUser(), mEntity.getPackage(), mEntity.getConfig().getId(), tmpFile.getConfig().getId(), searchsuper, searchsub);

					// Here the listed files are the sub end, so the super-side multi flag decides
					// how many may be chosen.
					if (type != null && type.isSuperMulti())
						multi = true;
				}

				if (side.equals("super"))
				{
					TTCRelationType type = null;

					if (relationType == null)
						type = TTGlobals.sTabtoolDB.mDBConfig.getRelationTypeBySubName(mEntity.getPackage().getUser(), mEntity.getPackage(), mEntity.getConfig().getId(), tmpFile.getConfig().getId(), searchitem);
					else
						// A super B sub
						type = TTGlobals.sTabtoolDB.mDBConfig.getRelationTypeByName(mEntity.getPackage().getUser(), mEntity.getPackage(), tmpFile.getConfig().getId(), mEntity.getConfig().getId(), searchsuper, searchsub);

					// Here the entity is the sub end, so the sub-side multi flag decides.
					if (type != null && type.isSubMulti())
						multi = true;

				}

			}



			FragmentTransaction trans = getFragmentManager().beginTransaction();
			// This fragment is the dialog's listener; the chosen files come back through
			// onDialogDone.
			TTDFileReferences.newInstance(this, mList, multi).show(trans, "FILE REFERENCES");


			break;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// Kept for the confirmation handlers, which index mResults, the same filtered list the
		// rows come from.
		mPosition  = position;
		//Instanzieren des PopupMenu

		PopupMenu popup = new PopupMenu(mFragment.getActivity(), view);

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() 
		{
			public boolean onMenuItemClick(final MenuItem item) 
			{

				// Menu items are told apart by comparing their titles with the string resources,
				// so both must stay identical.
				if (item.getTitle().equals(mFragment.getActivity().getResources().getString(R.string.delete_crossreference))) 
				{

					AlertDialog.Builder builder = new AlertDialog.Builder(TTReferenceListFragment.this.getActivity());
					builder.setMessage(TTReferenceListFragment.this.getActivity().getResources().getString(R.string.msg_del_reference))
					.setCancelable(false)
					.setPositiveButton(TTReferenceListFragment.this.getActivity().getResources().getString(R.string.msg_yes), 
							new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							// Read when the user confirms, so mPosition and mResults must not have
							// changed in between.
							final TTMFile file = mResults.get(mPosition);

							//aktive Seite wurde gelöscht
							if(mPosition == mListView.getCheckedItemPosition())
							{
								Configuration config = TTReferenceListFragment.this.getResources().getConfiguration();
								TTProjectActivity.previousFragment(fragFile, config, false);
							}

							// After unlinking, the flags for this end are switched back on from
							// the relation config; mDisableButtons is not reset here.
							deleteRelation(file);

							if(side.equals("sub"))
							{
								if(relationType !=null)
								{
									if(relationType.getSuperAdd()==true)
										mAddAllowed = true;

									if(relationType.getSuperNew()==true)
										mNewAllowed = true;
								}
							}
							else
							{
								if(relationType !=null)
								{
									if(relationType.getSubAdd()==true)
										mAddAllowed = true;

									if(relationType.getSubNew()==true)
										mNewAllowed = true;
								}
							}

							// mNewBlocked still keeps the add button hidden for a locked or signed
							// selection.
							if (mAddAllowed) 
								mRef.setVisibility(View.VISIBLE);
							if (mNewAllowed && !mNewBlocked)
								mNew.setVisibility(View.VISIBLE);
						}
					})
					.setNegativeButton(TTReferenceListFragment.this.getActivity().getResources().getString(R.string.msg_no), 
							new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							dialog.cancel();
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
				}
				else if (item.getTitle().equals(mFragment.getActivity().getResources().getString(R.string.delete_file))) 
				{

					AlertDialog.Builder builder = new AlertDialog.Builder(TTReferenceListFragment.this.getActivity());
					builder.setMessage(TTReferenceListFragment.this.getActivity().getResources().getString(R.string.msg_delete_file))
					.setCancelable(false)
					.setPositiveButton(TTReferenceListFragment.this.getActivity().getResources().getString(R.string.msg_yes), 
							new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							// Same flow as the reference removal, except that the file itself is
							// deleted after its relation.
							final TTMFile file = mResults.get(mPosition);

							//aktive Seite wurde gelöscht
							if(mPosition == mListView.getCheckedItemPosition())
							{
								Configuration config = TTReferenceListFragment.this.getResources().getConfiguration();
								TTProjectActivity.previousFragment(fragFile, config, false);
							}

							deleteRelation(file);

							// The relation is removed first, then the file record.
							file.delete();

                     
                     if(side.equals("sub"))
                     {
                        if(relationType !=null)
                        {
                           if(relationType.getSuperAdd()==true)
                              mAddAllowed = true;

                           if(relationType.getSuperNew()==true)
                              mNewAllowed = true;
                        }
                     }
                     else
                     {
                        if(relationType !=null)
                        {
                           if(relationType.getSubAdd()==true)
                              mAddAllowed = true;

                           if(relationType.getSubNew()==true)
                              mNewAllowed = true;
                        }
                     }
							if (mAddAllowed)
								mRef.setVisibility(View.VISIBLE);
							if (mNewAllowed && !mNewBlocked)
								mNew.setVisibility(View.VISIBLE);


						}
					})
					.setNegativeButton(TTReferenceListFragment.this.getActivity().getResources().getString(R.string.msg_no), 
							new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							dialog.cancel();
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
				}
				return true;
			}
		});

		// Returning true consumes the long press, so no item click follows it.
		popup.getMenuInflater().inflate(R.menu.menu_crossreference, popup.getMenu());
		popup.show();

		return true;
	}

	public void deleteRelation(TTMFile file){

		// The other end is the entity this list belongs to (from the project page, the project as
		// a file with its id), not TTGlobals.mSelFile, which follows the file opened last.
		TTMFile owner;
		// A file entity is used directly; any other entity gets a TTMFile in the selected project
		// carrying the entity's id, so the relation calls can take it.
		if (mEntity instanceof TTMFile)
			owner = (TTMFile) mEntity;
		else
		{
			owner = new TTMFile(mEntity.getPackage().getUser(), mEntity.getPackage(), TTGlobals.mSelProject);
			owner.setId(mEntity.getId());
		}

		if (side.equals("super"))
		{
			// Both argument orders are deleted, so the link goes whichever way round it was
			// stored.
			TTGlobals.sTabtoolDB.deleteSuperRelation(owner, file, relationType);
			TTGlobals.sTabtoolDB.deleteSuperRelation(file, owner, relationType);
			// A non-selectable owner has a derived status, which is recalculated from its
			// hierarchy level, saved and written to its status value; the project is skipped.
			if (!owner.isSelectable())
			{
				if (!owner.getId().equals(TTGlobals.mSelProject.getId()))
				{
					owner.setStatus(owner.calculateLevelStatus());
					owner.update();
					owner.updateStatusValue();
				}
			}
		}
		// Mirror for side "sub", with the same status recalculation for the owner.
		if (side.equals("sub"))
		{
			TTGlobals.sTabtoolDB.deleteSubRelation(file, owner, relationType);
			TTGlobals.sTabtoolDB.deleteSubRelation(owner, file, relationType);
			// calculate hierarchie level selectable status
			if (!owner.isSelectable())
			{
				if (!owner.getId().equals(TTGlobals.mSelProject.getId()))
				{
					owner.setStatus(owner.calculateLevelStatus());
					owner.update();
					owner.updateStatusValue();
				}
			}
		}

		// The owner's name is re-evaluated unless the owner is the project.
		if (!(owner.getId().equals(TTGlobals.mSelProject.getId())))
		{
			owner.setName(owner.evalPattern());
			owner.update();
		}


		//aus beiden Listen entfernen
		mFiles.remove(file);
		// Removing from both covers the case where a filter had made mResults a separate list.
		mResults.remove(file);

		// mResults is pointed back at mFiles, so the new adapter shows every linked file whatever
		// filter is still selected.
		mResults = mFiles;
		mAdapter = new TTFileAdapter(getActivity(), this, mFiles, false);
		mListView.setAdapter(mAdapter);
		TTGlobals.setListViewHeightBasedOnChildren(mListView);


		// The label now counts mFiles, the unfiltered list.
		updateLabel();



		// Update if Project changes
		TTProjectFragment projectFrag = null;
		try {
			// Same neighbour refresh as after an add: index 1 and index 2, with casts that fail
			// silently when the type does not match.
			projectFrag = (TTProjectFragment) TTGlobals.sMainScreenFragments.get(1);
		} catch (Exception e) {
		}
		if (projectFrag != null) {
			projectFrag.update();
		}

		// Update if Filetype changes
		TTFileGroupFragment fragFileGroup = null;
		try {
			fragFileGroup = (TTFileGroupFragment) TTGlobals.sMainScreenFragments.get(2);
		} catch (Exception e) {
		}

		if (fragFileGroup != null) {
			fragFileGroup.update();
		}

		int idx = 0;

		// Update if Filetype 1 left changes
		TTFileFragment fragFile1right = null;
		try {
			// With tag "5" this tries index 3 as a file fragment, then index 2, then index 3 again
			// as a relation fragment.
			idx = Integer.valueOf(mFragment.getTag());
			idx = idx - 2;
			fragFile1right = (TTFileFragment) TTGlobals.sMainScreenFragments.get(idx);
		} catch (Exception e) {
		}

		if (fragFile1right != null) {
			fragFile1right.update();
		}

		// Update if Filetype 2 left changes
		TTFileFragment fragFile2right = null;
		try {
			idx = Integer.valueOf(mFragment.getTag());
			idx = idx - 3;
			fragFile2right = (TTFileFragment) TTGlobals.sMainScreenFragments.get(idx);
		} catch (Exception e) {
		}

		if (fragFile2right != null) {
			fragFile2right.update();
		}

		TTRelationFragment relationright = null;
		try {
			idx = Integer.valueOf(mFragment.getTag());
			idx = idx - 2;
			relationright = (TTRelationFragment) TTGlobals.sMainScreenFragments.get(idx);
		} catch (Exception e) {
		}

		if (relationright != null) {
			relationright.update();
		}
	}
	private void updateLabel(){
		// Uses searchitem rather than the group name shown when the list first opened.
		mFileTypeLabel.setText(searchitem+" - ("+mFiles.size()+")");
	}

	public void updateSearchList()
	{
		// Reapplies the checked status and the current search text to mFiles.
		doSearch(radioGroup.getCheckedRadioButtonId(), search.getText().toString());
	}

	/**
	 * Filters mFiles by the checked radio id and a case-insensitive substring of the name, then
	 * rebuilds the adapter; an id matching no case leaves mResults as it was and only resets the
	 * label.
	 */
	private void doSearch(int status,String filter)
	{

		switch(status)
		{
		case R.id.all:
			// With no text, "all" makes mResults the very same list as mFiles, so later additions
			// to mFiles show up on the next notify.
			mResults = mFiles;
			//Alle
			if(filter.equals(""))
				mResults = mFiles;
			else
			{
				mResults = new ArrayList<TTMFile>();
				for(TTMFile response:mFiles){
					// Both sides are lowercased in the default locale: filter "rep" matches
					// "Monthly Report".
					if(response.getName().toLowerCase(Locale.getDefault()).contains(filter.toString().toLowerCase(Locale.getDefault())))
						mResults.add(response);
				}
			}
			mAdapter = new TTFileAdapter(getActivity(), this, mResults, false);
			mListView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
			TTGlobals.setListViewHeightBasedOnChildren(mListView);
			break;

		case R.id.done:
			mResults = new ArrayList<TTMFile>();

			if(filter.equals(""))   {
				for(TTMFile response:mFiles)
				{
					// "done" keeps only green files.
					if(response.getStatus()==TTMFile.STATUS_GREEN)
						mResults.add(response);
				}
			}
			else	{
				for(TTMFile response:mFiles)
				{
					if(response.getStatus()==TTMFile.STATUS_GREEN && response.getName().toLowerCase(Locale.getDefault()).contains(filter.toString().toLowerCase(Locale.getDefault())))
						mResults.add(response);
				}
			}
			mAdapter = new TTFileAdapter(getActivity(), this, mResults, false);
			mListView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
			TTGlobals.setListViewHeightBasedOnChildren(mListView);
			break;

		case R.id.ongoing:
			mResults = new ArrayList<TTMFile>();

			if(filter.equals(""))
			{
				for(TTMFile response:mFiles)
				{
					// "ongoing" keeps only yellow files.
					if(response.getStatus()==TTMFile.STATUS_YELLOW)
						mResults.add(response);
				}
			}
			else
			{
				for(TTMFile response:mFiles)
				{
					if(response.getStatus()==TTMFile.STATUS_YELLOW && response.getName().toLowerCase(Locale.getDefault()).contains(filter.toString().toLowerCase(Locale.getDefault())))
						mResults.add(response);
				}
			}
			mAdapter = new TTFileAdapter(getActivity(), this, mResults, false);
			mListView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
			TTGlobals.setListViewHeightBasedOnChildren(mListView);
			break;

		case R.id.open:
			mResults = new ArrayList<TTMFile>();

			if(filter.equals(""))
			{
				for(TTMFile response:mFiles)
				{
					// "open" keeps only red files.
					if(response.getStatus()==TTMFile.STATUS_RED)
						mResults.add(response);
				}
			}
			else
			{
				for(TTMFile response:mFiles)
				{
					if(response.getStatus()==TTMFile.STATUS_RED && response.getName().toLowerCase(Locale.getDefault()).contains(filter.toString().toLowerCase(Locale.getDefault())))
						mResults.add(response);
				}
			}
			mAdapter = new TTFileAdapter(getActivity(), this, mResults, false);
			mListView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
			TTGlobals.setListViewHeightBasedOnChildren(mListView);
			break;
		}

		// Shows the filtered count: with five linked files of which two are green, "done" gives
		// "(2)".
		mFileTypeLabel.setText(searchitem+" - ("+mResults.size()+")");

	}

	public void update()
	{
		// The checked row is remembered so it can be checked again after the reload.
		int position = mListView.getCheckedItemPosition();



		// update list of files
		if (relationTypeGroup.getSide().equals("super"))
		{
				mFiles = TTGlobals.sTabtoolDB.getSubFiles(mEntity.getPackage().getUser(),mEntity.getPackage(), TTGlobals.mSelProject, mEntity, relationType.getId());

		}
		else
		{
			mFiles = TTGlobals.sTabtoolDB.getSuperFiles(mEntity.getPackage().getUser(),mEntity.getPackage(), TTGlobals.mSelProject, mEntity, relationType.getId());
		}



		doSearch(radioGroup.getCheckedRadioButtonId(), search.getText().toString());


		// Rechecks the same position, which may now hold a different file if the reload changed
		// the order or the count.
		mListView.setItemChecked(position, true);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onDialogDone(String tag, boolean cancelled, Object obj) 
	{
		if (!cancelled)
		{
			// The dialog returns the chosen files as an ArrayList; the tag is not read.
			ArrayList<TTMFile> files = (ArrayList<TTMFile>) obj;

			// Each chosen file is linked in turn, and the selected file's name and status are
			// refreshed inside the loop for every file.
			for (TTMFile file : files)
			{
				if (side.equals("sub"))
				{
					TTMRelation relation2 = new TTMRelation(mEntity.getPackage().getUser(), mEntity.getPackage(), relationType, mEntity, file);
					relation2.save();

					// A multi relation gains the file; otherwise the one existing link is replaced
					// as in the add button, and both buttons are then hidden because the single
					// slot is filled.
					if (relationType.isSuperMulti())
					{
						mFiles.add(file);
						mList.remove(file);
					}
                else {
						// check if there are any relations in the file list which have to be delted
						// before adding the new one
						if (mFiles.size() == 1)
						{
							TTMFile tmpFile2 = mFiles.get(0);

							mList.add(tmpFile2);

						// remove from relationlist
						mFiles.clear();

						deleteRelation(tmpFile2);
					}

					mFiles.add(file);
					mRef.setVisibility(View.INVISIBLE);
					mNew.setVisibility(View.INVISIBLE);
				}

			}
			if ( side.equals("super"))
			{

				// For side "super" the chosen file is the first end and the entity the second.
				TTMRelation relation2 = new TTMRelation(mEntity.getPackage().getUser(), mEntity.getPackage(), relationType, file, mEntity);
				relation2.save();
				if (relationType.isSubMulti())
					{
						mFiles.add(file);
						mList.remove(file);
					} else {

					// check if there are any relations in the file list which have to be delted
					// before adding the new one
					if (mFiles.size() == 1)
					{
						TTMFile tmpFile2 = mFiles.get(0);

						mList.add(tmpFile2);

						// remove from relationlist
						mFiles.clear();

						deleteRelation(tmpFile2);
					}

					mFiles.add(file);
					mRef.setVisibility(View.INVISIBLE);
					mNew.setVisibility(View.INVISIBLE);
				}
			}


				if (TTGlobals.mSelFile != null && !(TTGlobals.mSelFile.getId().equals(TTGlobals.mSelProject.getId())))
				{
					TTGlobals.mSelFile.setName(TTGlobals.mSelFile.evalPattern());
					TTGlobals.mSelFile.update();

					// A non-selectable selected file has its status recalculated from its
					// hierarchy level after the new link.
					if (!TTGlobals.mSelFile.isSelectable())
					{

						// calculate hierarchie level selectable status
						TTGlobals.mSelFile.setStatus(TTGlobals.mSelFile.calculateLevelStatus());
						TTGlobals.mSelFile.update();
						TTGlobals.mSelFile.updateStatusValue();
					}
				}

				mAdapter.notifyDataSetChanged();
				TTGlobals.setListViewHeightBasedOnChildren(mListView);
			}
			// Counts mResults, which after linking may be the same list as mFiles or an older
			// filtered list.
			mFileTypeLabel.setText(searchitem+" - ("+mResults.size()+")");


			// Update if Filetype 1 left changes
			int idx;

			TTFileFragment fragFile1right = null;
			try {
				// Only the fragments at indices tag-2 and tag-3 are refreshed here; the project
				// and file group fragments are not.
				idx = Integer.valueOf(mFragment.getTag());
				idx = idx - 2;
				fragFile1right = (TTFileFragment) TTGlobals.sMainScreenFragments.get(idx);
			} catch (Exception e) {
			}

			if (fragFile1right != null) {
				fragFile1right.update();
			}

			// Update if Filetype 2 left changes
			TTFileFragment fragFile2right = null;
			try {
				idx = Integer.valueOf(mFragment.getTag());
				idx = idx - 3;
				fragFile2right = (TTFileFragment) TTGlobals.sMainScreenFragments.get(idx);
			} catch (Exception e) {
			}

			if (fragFile2right != null) {
				fragFile2right.update();
			}

			TTRelationFragment relationright = null;
			try {
				idx = Integer.valueOf(mFragment.getTag());
				idx = idx - 2;
				relationright = (TTRelationFragment) TTGlobals.sMainScreenFragments.get(idx);
			} catch (Exception e) {
			}

			if (relationright != null) {
				relationright.update();
			}


		}

	}

}
