/*
 * Shows a labelled grid of shortcut tiles for one project entity and turns a tap on a tile into
 * navigation or file creation. The constructor inflates the tile layout and binds the shortcut
 * list to the grid through an adapter. onItemClick then acts on the shortcut type: folder
 * shortcuts open a file-group or file-list page; cross-reference shortcuts open one related file
 * or a reference list, or create a related file; "akte" shortcuts create a file directly. Every
 * page change goes through shared state in TTGlobals: the list of main-screen fragments, the
 * container id counter sFragmentIndex and the horizontal scroller. The hosting fragment's tag must
 * parse as an integer, because it is used as that fragment's page position.
 */
package de.cynotix.view;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.adapter.TTShortcutTilesAdapter;
import de.cynotix.config.TTCAttribute;
import de.cynotix.config.TTCAttributeGroup;
import de.cynotix.config.TTCFileType;
import de.cynotix.config.TTCFolder;
import de.cynotix.config.TTCRelationGroup;
import de.cynotix.config.TTCRelationType;
import de.cynotix.config.TTCRelationTypeGroup;
import de.cynotix.config.TTCShortcut;
import de.cynotix.fragment.TTFileFragment;
import de.cynotix.fragment.TTFileGroupFragment;
import de.cynotix.fragment.TTFileListFragment;
import de.cynotix.fragment.TTProjectFragment;
import de.cynotix.fragment.TTReferenceListFragment;
import de.cynotix.project.TTMAtom;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMInstance;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMRelation;

import java.util.List;

/**
 * Listens to its own grid for tile taps. The highlight of the last tapped tile is kept in
 * TTGlobals rather than in this object, so it can be reset when the next tap lands in a different
 * instance of this view.
 */
public class TTVShortcuts extends LinearLayout implements AdapterView.OnItemClickListener {
	private Context mContext;
	private TTVWrappingGrid mGridView;
	
	private TTShortcutTilesAdapter mAdapter;
	/**
	 * Shortcuts shown as tiles. The same list object is handed to the adapter, so update() rebinds
	 * from whatever this list holds at that time.
	 */
	List<TTCShortcut> mShortcuts;
	
	/**
	 * Entity the shortcuts belong to. Its package selects folders, and it is the fixed end of
	 * every relation looked up or created for a cross-reference shortcut.
	 */
	private TTMDataEntity mEntity;
	private boolean isEditable;
	/**
	 * Project that owns newly created files and is passed to opened file-group and file-list
	 * pages.
	 */
	TTMProject mProject;
	/**
	 * Fragment hosting this view. Its tag gives the page index, and its activity supplies the
	 * fragment manager for every page change.
	 */
	private Fragment mFragment;

	/**
	 * This constructor leaves every field null and inflates no layout, so onItemClick and update
	 * cannot work on an instance built this way.
	 */
	public TTVShortcuts(Context context) {
		super(context);
	}
	
	/**
	 * Builds the complete widget. label must not be null; an empty label hides the heading instead
	 * of showing a blank line.
	 */
	public TTVShortcuts(Context context, Fragment fragment, TTMProject Project, TTMDataEntity Entity, List<TTCShortcut> mEntityShortcuts, String label, boolean editable){
		super(context);
		
		mContext = context;
		mFragment = fragment;
		mProject = Project;
		mEntity = Entity;
		mShortcuts = mEntityShortcuts;
		isEditable = editable;
		
		// Inflates into this layout itself, so the label and grid below are found as children of
		// this view.
		LayoutInflater.from(context).inflate(R.layout.view_shortcut_tiles, this);
		
		TextView textview = (TextView)this.findViewById(R.id.label);
		if (label.equals(""))
			textview.setVisibility(View.GONE);
		else
			textview.setText(label);
		
		this.mGridView = (TTVWrappingGrid) this.findViewById(R.id.shortcuts);
		this.mGridView.setOnItemClickListener(this);
		
		// Each tile uses grid_item_layout. No single-choice mode or selector is set here, unlike
		// update(), so onItemClick draws the tapped-tile highlight by hand.
		this.mAdapter = new TTShortcutTilesAdapter(this.mContext, R.layout.grid_item_layout, this.mShortcuts);
		this.mGridView.setAdapter(this.mAdapter);
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position,
			long id) {
		// The tapped shortcut drives every branch below; arg0 is this view's grid.
		final TTCShortcut Shortcut = (TTCShortcut)arg0.getItemAtPosition(position);
		
		// Highlighting is wrapped in a catch, so a colour string that Color.parseColor rejects is
		// only logged and does not stop the navigation that follows.
		try {
			// An index of -1 means no tile has been highlighted yet. Otherwise the previously
			// tapped tile gets its configured background and border back, drawn as a rounded box
			// with a 5 px stroke and 15 px corner radius.
			if (TTGlobals.sPrevShortcutIndex != -1) {
				GradientDrawable shape = new GradientDrawable();
				shape.setColor(Color.parseColor(TTGlobals.sPrevShortcut.getBackground()));
				shape.setStroke(5, Color.parseColor(TTGlobals.sPrevShortcut.getBorder()));
			 	shape.setCornerRadius(15);
			 	TTGlobals.sPrevShortcutView.setBackground(shape);
			}
		 	// The tapped tile is drawn with a grey #cccccc fill but keeps its own border colour.
		 	// It and its view are remembered globally so the next tap can restore them.
		 	TTGlobals.sPrevShortcutIndex = position;
		 	if (TTGlobals.sPrevShortcutIndex == position) {
				GradientDrawable shape = new GradientDrawable();
				shape.setColor(Color.parseColor("#cccccc"));
				shape.setStroke(5, Color.parseColor(Shortcut.getBorder()));
			 	shape.setCornerRadius(15);
			 	v.setBackground(shape);
			 	TTGlobals.sPrevShortcut = (TTCShortcut)arg0.getItemAtPosition(position);
			 	TTGlobals.sPrevShortcutView = v;
		 	}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The host's tag is its numeric page position, e.g. tag "2" gives index 2. A non-numeric
		// tag throws NumberFormatException here, before any navigation.
		int index = Integer.parseInt(mFragment.getTag());
		// Whether the tap was on the left page decides between replacing the next page in place
		// and appending a new page to the right.
		boolean leftPage = TTGlobals.isLeftPage(mFragment.getActivity(), v);
		// Folder shortcuts look up their folder by target name in the entity's package. If no
		// folder is found the tap does nothing more in this branch.
		if (Shortcut.getType().equals("folder")) {
			TTCFolder folder = TTGlobals.sTabtoolDB.mDBConfig.getFolder(mEntity.getPackage(), Shortcut.getTarget());
			if (folder != null) {
				Bundle args = new Bundle();
				args.putParcelable("Project", mProject);
				int foldertypes = folder.getFileTypes().size();
				// A folder with more than one file type opens a file-group page listing those
				// types. With exactly one type or none, a file list opens directly.
				if (foldertypes > 1) {
					args.putParcelable("Folder", folder);
					// Left page: the page to the right, in container index+1, is replaced. For
					// example, from page 1 the new fragment lands in container 2 with tag "2" and
					// is stored at list slot 1.
					if (leftPage) {
						FragmentTransaction fragmentTransaction = mFragment.getActivity().getFragmentManager().beginTransaction();
						TTFileGroupFragment newFragment = new TTFileGroupFragment();
						newFragment.setArguments(args);
						// Replace whatever is in the container view with this fragment
						fragmentTransaction.replace(index + 1, newFragment, String.valueOf(index + 1));
						// Commit the transaction
						fragmentTransaction.commit();
						TTGlobals.sMainScreenFragments.set(index, newFragment);
						TTGlobals.removeHiddenFragments(mFragment, 2);
					} else {
						// Right page: removeHiddenFragments is called with 1, a new container is
						// created and its width is returned, and the fragment goes into the
						// container whose id is the current sFragmentIndex, with that number as
						// its tag.
						TTGlobals.removeHiddenFragments(mFragment, 1);
						int width = TTGlobals.createFragmentContainer(mFragment.getActivity());
						FragmentTransaction fragmentTransaction = ((Activity)this.mContext).getFragmentManager().beginTransaction();
						TTFileGroupFragment newFragment = new TTFileGroupFragment();
						newFragment.setArguments(args);
						// Replace whatever is in the container view with this fragment
						TTGlobals.sMainScreenFragments.add(newFragment);
						fragmentTransaction.replace(TTGlobals.sFragmentIndex, newFragment, String.valueOf(TTGlobals.sFragmentIndex));
						// Commit the transaction
						TTGlobals.sFragmentIndex++;
						fragmentTransaction.commit();
				        // The scroller then animates right by the new container's width, so the
				        // new page slides into view.
				        ObjectAnimator scale = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX", TTGlobals.sScreenScroll.getScrollX() + width);
				        scale.setDuration(TTGlobals.SCROLL_DURATION);
				        scale.start();
					}
				} else {
					TTCFileType filetype;
					// With exactly one type that type is used. With none, a transient file type
					// named after the shortcut is built for the selected user and package, sorted
					// by name ascending.
					if (foldertypes == 1)
						filetype = folder.getFileTypes().get(0);
					else {
						filetype = new TTCFileType(TTGlobals.sSelUser, TTGlobals.sSelPackage, "", Shortcut.getName());
						filetype.setSort("NAME ASC");
					}
					args.putParcelable("FileType", filetype);
					args.putParcelable("Folder", folder);
					// Same left/right page handling as above, but with a file-list page that
					// receives both the file type and the folder.
					if (leftPage) {
						FragmentTransaction fragmentTransaction = mFragment.getActivity().getFragmentManager().beginTransaction();
						TTFileListFragment newFragment = new TTFileListFragment();
						newFragment.setArguments(args);
						// Replace whatever is in the container view with this fragment
						fragmentTransaction.replace(index + 1, newFragment, String.valueOf(index + 1));
						// Commit the transaction
						fragmentTransaction.commit();
						TTGlobals.sMainScreenFragments.set(index, newFragment);
						TTGlobals.removeHiddenFragments(mFragment, 2);
					} else {
						TTGlobals.removeHiddenFragments(mFragment, 1);
						int width = TTGlobals.createFragmentContainer(mFragment.getActivity());
						FragmentTransaction fragmentTransaction = ((Activity)this.mContext).getFragmentManager().beginTransaction();
						TTFileListFragment newFragment = new TTFileListFragment();
						newFragment.setArguments(args);
						// Replace whatever is in the container view with this fragment
						TTGlobals.sMainScreenFragments.add(newFragment);
						fragmentTransaction.replace(TTGlobals.sFragmentIndex, newFragment, String.valueOf(TTGlobals.sFragmentIndex));
						// Commit the transaction
						TTGlobals.sFragmentIndex++;
						fragmentTransaction.commit();
				        ObjectAnimator scale = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX", TTGlobals.sScreenScroll.getScrollX() + width);
				        scale.setDuration(TTGlobals.SCROLL_DURATION);
				        scale.start();
					}
				}
			}
		}
		// Cross-reference shortcuts name a relation type. Side "sub" fetches the entity's
		// super-relation files; any other side fetches its sub-relation files.
		if (Shortcut.getType().equals("crossreference")) {
			List<TTMFile> files;
			if (Shortcut.getSide().equals("sub"))
				files = TTGlobals.sTabtoolDB.getSuperRelationFiles(mProject.getPackage().getUser(), mProject.getPackage(), mProject, mEntity, Shortcut.getTarget());
			else
				files = TTGlobals.sTabtoolDB.getSubRelationFiles(mProject.getPackage().getUser(), mProject.getPackage(), mProject, mEntity, Shortcut.getTarget());
			// No related file yet: a new file is created, and a relation between it and the entity
			// is saved. createFile also opens the new file's page before the relation is saved.
			if (files.size() == 0) {
				// For side "super" the file takes the relation's sub type, and the relation is
				// built with the entity first and the new file second. For any other side the file
				// takes the super type and the order is swapped.
				if (Shortcut.getSide().equals("super")) {
					TTCRelationType rtype = TTGlobals.sTabtoolDB.mDBConfig.getRelationType(mProject.getPackage(), Shortcut.getTarget());
					TTCFileType ftype = TTGlobals.sTabtoolDB.mDBConfig.getFileType(mProject.getPackage(), rtype.getSubType());
					TTMFile tmpFile = this.createFile(ftype);
					
					TTMRelation relation = new TTMRelation(mEntity.getPackage().getUser(), mEntity.getPackage(), rtype, mEntity, tmpFile);
					relation.save();
				} else {
					TTCRelationType rtype = TTGlobals.sTabtoolDB.mDBConfig.getRelationType(mProject.getPackage(), Shortcut.getTarget());
					TTCFileType ftype = TTGlobals.sTabtoolDB.mDBConfig.getFileType(mProject.getPackage(), rtype.getSuperType());
					TTMFile tmpFile = this.createFile(ftype);
					
					TTMRelation relation = new TTMRelation(mEntity.getPackage().getUser(), mEntity.getPackage(), rtype, tmpFile, mEntity);
					relation.save();
				}
			} else if (files.size() == 1) {
				TTMFile file = files.get(0);
				Bundle args = new Bundle();
				args.putParcelable("File", file);
				if (leftPage) {
					FragmentTransaction fragmentTransaction = mFragment.getActivity().getFragmentManager().beginTransaction();
					TTFileFragment newFragment = new TTFileFragment();
					newFragment.setArguments(args);
					// Replace whatever is in the container view with this fragment
					fragmentTransaction.replace(index + 1, newFragment, String.valueOf(index + 1));
					// Commit the transaction
					fragmentTransaction.commitAllowingStateLoss();
					TTGlobals.sMainScreenFragments.set(index, newFragment);
					TTGlobals.removeHiddenFragments(mFragment, 2);
				} else {
					TTGlobals.removeHiddenFragments(mFragment, 1);
					int width = TTGlobals.createFragmentContainer(mFragment.getActivity());
					FragmentTransaction fragmentTransaction = mFragment.getActivity().getFragmentManager().beginTransaction();
					TTFileFragment newFragment = new TTFileFragment();
					TTGlobals.sMainScreenFragments.add(newFragment);
					// i captures the id before the counter is bumped, so the container id and the
					// tag use the same value.
					int i = TTGlobals.sFragmentIndex;
					newFragment.setArguments(args);
					// Replace whatever is in the container view with this fragment
					fragmentTransaction.replace(i, newFragment, String.valueOf(TTGlobals.sFragmentIndex));
					// Commit the transaction
					TTGlobals.sFragmentIndex++;
					fragmentTransaction.commit();
			        ObjectAnimator scale = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX", TTGlobals.sScreenScroll.getScrollX() + width);
			        scale.setDuration(TTGlobals.SCROLL_DURATION);
			        scale.start();
				}
			} else if (files.size() > 1) {
				TTMFile splitFile = files.get(0);
				TTCFileType ftypeSplit = splitFile.getConfig();
				
				TTCRelationGroup rgroupSplit = new TTCRelationGroup("0", "0", Shortcut.getName(), 1);
				TTCRelationTypeGroup rtypeSplit = new TTCRelationTypeGroup(Shortcut.getTarget(), rgroupSplit.getId(), Shortcut.getName(), Shortcut.getSide(), 0);
				Bundle extra = new Bundle();
				extra.putParcelable("Entity", mEntity);
				extra.putParcelable("Relation Group", rgroupSplit);
				extra.putParcelable("Relation Type Group", rtypeSplit);
				
				TTCRelationType relation = TTGlobals.sTabtoolDB.mDBConfig.getRelationType(TTGlobals.sSelPackage,Shortcut.getTarget());
				if (Shortcut.getSide().equals("super")) if (!relation.isSubMulti() && !relation.isSuperMulti()) relation.getSubNew().booleanValue();
				if (Shortcut.getSide().equals("sub")) if (!relation.isSubMulti() && !relation.isSuperMulti()) relation.getSuperNew().booleanValue();
				
				// Same placement as the other branches: replace the page to the right from the
				// left page, or append and scroll from the right page.
				if (leftPage) {
					FragmentTransaction fragmentTransaction = mFragment.getActivity().getFragmentManager().beginTransaction();
					TTReferenceListFragment newFragment = new TTReferenceListFragment();
					newFragment.setArguments(extra);
					// Replace whatever is in the container view with this fragment
					fragmentTransaction.replace(index + 1, newFragment, String.valueOf(index + 1));
					// Commit the transaction
					fragmentTransaction.commit();
					TTGlobals.sMainScreenFragments.set(index, newFragment);
					TTGlobals.removeHiddenFragments(mFragment, 2);
				} else {
					TTGlobals.removeHiddenFragments(mFragment, 1);
					int width = TTGlobals.createFragmentContainer(mFragment.getActivity());
					FragmentTransaction fragmentTransaction = mFragment.getActivity().getFragmentManager().beginTransaction();
					TTReferenceListFragment newFragment = new TTReferenceListFragment();
					newFragment.setArguments(extra);
					// Replace whatever is in the container view with this fragment
					TTGlobals.sMainScreenFragments.add(newFragment);
					fragmentTransaction.replace(TTGlobals.sFragmentIndex, newFragment, String.valueOf(TTGlobals.sFragmentIndex));
					// Commit the transaction
					TTGlobals.sFragmentIndex++;
					fragmentTransaction.commit();
			        ObjectAnimator scale = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX", TTGlobals.sScreenScroll.getScrollX() + width);
			        scale.setDuration(TTGlobals.SCROLL_DURATION);
			        scale.start();
				}
			}
		}
		// "akte" shortcuts create and open a new file of the target type right away. The type
		// tests above are separate ifs on distinct strings, so at most one branch matches a
		// shortcut.
		if (Shortcut.getType().equals("akte"))
			this.createFile(Shortcut);
	}	

	/**
	 * Rebinds the grid to a fresh adapter over mShortcuts. It also switches the grid to
	 * single-choice mode with the item_selector highlight, which the constructor does not set.
	 */
	public void update(){
		this.mGridView = (TTVWrappingGrid) this.findViewById(R.id.shortcuts);
		this.mGridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
		this.mGridView.setSelector(R.drawable.item_selector);
		this.mGridView.setOnItemClickListener(this);
		
		this.mAdapter = new TTShortcutTilesAdapter(this.mContext, R.layout.grid_item_layout, this.mShortcuts);
		this.mGridView.setAdapter(this.mAdapter);
	}
	
	/**
	 * Creates, stores and opens a file whose type is the shortcut's target, resolved in the
	 * project's package. The result is not returned.
	 */
	private void createFile(TTCShortcut trigger) {
		TTMFile file = new TTMFile(mProject.getPackage().getUser(), mProject.getPackage(), mProject);
		file.setConfig(TTGlobals.sTabtoolDB.mDBConfig.getFileType(mProject.getPackage(), trigger.getTarget()));
		// Only single-valued attribute groups get an instance now; multi groups start with none.
		// Each attribute of such a group gets one atom linked to that instance.
		for (TTCAttributeGroup agroup : file.getConfig().getAttributeGroups()) {
			if (!agroup.isMulti()) {
				TTMInstance instance = new TTMInstance(file.getProject(), file, agroup);
				// The instance is saved before its atoms so that its id exists for setInstance
				// below.
				instance.save();
				for (TTCAttribute attribute : agroup.getAttributes()) {
					TTMAtom atom = new TTMAtom(file.getProject(), file);
					atom.setValue("");
					// With no configured default, the value depends on type. Status starts at "0"
					// and makes the file selectable with a gray status; date, datetime and
					// deadline take the current timestamp; time and duration take 0; boolean takes
					// "false"; any other type stays empty.
					if (attribute.getDefaultValue().equals("")) {
						if (attribute.getType().equals("status")) {atom.setValue("0");file.setSelectable(true);file.setStatus(TTMFile.STATUS_GRAY);}
						if (attribute.getType().equals("date")) atom.setValue(String.valueOf(TTGlobals.getTimestamp()));
						if (attribute.getType().equals("datetime")) atom.setValue(String.valueOf(TTGlobals.getTimestamp()));
						if (attribute.getType().equals("time")) atom.setValue(String.valueOf(0));								
						if (attribute.getType().equals("deadline")) atom.setValue(String.valueOf(TTGlobals.getTimestamp()));
						if (attribute.getType().equals("duration")) atom.setValue(String.valueOf(0));
						if (attribute.getType().equals("boolean")) atom.setValue("false");
					} else {
						// With a default, date and datetime defaults go through defaultDateTime
						// and fall back to now when that yields "0". Time and deadline use
						// defaultDateTime with no fallback, duration uses defaultTime, and other
						// types copy the default text as is.
						if (attribute.getType().equals("date")) { 
							atom.setValue(String.valueOf(TTGlobals.defaultDateTime(attribute.getDefaultValue())));
							if (atom.getValue().equals("0")) atom.setValue(String.valueOf(TTGlobals.getTimestamp()));
						} else if (attribute.getType().equals("datetime")) { 
							atom.setValue(String.valueOf(TTGlobals.defaultDateTime(attribute.getDefaultValue())));
							if (atom.getValue().equals("0")) atom.setValue(String.valueOf(TTGlobals.getTimestamp()));
						} else if (attribute.getType().equals("time")) atom.setValue(String.valueOf(TTGlobals.defaultDateTime(attribute.getDefaultValue())));
						else if (attribute.getType().equals("deadline")) atom.setValue(String.valueOf(TTGlobals.defaultDateTime(attribute.getDefaultValue())));
						else if (attribute.getType().equals("duration")) atom.setValue(String.valueOf(TTGlobals.defaultTime(attribute.getDefaultValue())));
						else atom.setValue(attribute.getDefaultValue());
					}
					atom.setInstance(instance.getId());
					atom.setConfig(attribute);
					// Each atom is stamped with the creation time and stored at once, before the
					// file row itself is inserted.
					atom.setChangedAt(TTGlobals.getTimestamp());
					atom.save();
				}
			}
		}
		// The name is computed from the file's pattern only after every default atom has been
		// saved.
		file.setName(file.evalPattern());
		// If a status atom is stored, its saved value replaces the gray status set in the loop;
		// that value must parse as an integer.
		TTMAtom atomstatus = TTGlobals.sTabtoolDB.getAtomByType(file.getProject(), file, "status");
		if (atomstatus != null) {
			file.setSelectable(true);
			file.setStatus(Integer.parseInt(atomstatus.getValue()));
		}
		// The file row is inserted only after its instances and atoms are saved, and it becomes
		// the globally selected file.
		file.insert();
		TTGlobals.mSelFile = file;
		// The tiles are redrawn. The project page at slot 1 and the file-group page at slot 2
		// refresh only if those slots exist and hold those fragment types; an out-of-range slot or
		// another type is caught and skipped.
		this.mAdapter.notifyDataSetChanged();
		TTProjectFragment projectfragment = null;
		try { projectfragment = (TTProjectFragment)TTGlobals.sMainScreenFragments.get(1);} catch (java.lang.Exception e){};
		if (projectfragment != null) projectfragment.update();
		TTFileGroupFragment filegroupfragment = null;
		try { filegroupfragment = (TTFileGroupFragment)TTGlobals.sMainScreenFragments.get(2);} catch (java.lang.Exception e){};
		if (filegroupfragment != null) filegroupfragment.update();
		TTGlobals.mSelFile = file;
		Bundle args = new Bundle();
		args.putParcelable("File", file);
		// Page placement here depends on the page-list size, not on the left/right test used in
		// onItemClick.
		int index = Integer.parseInt(mFragment.getTag());
		// Inside the list, the file page replaces the page to the right. For example, index 1 with
		// three pages puts it into container 2 and list slot 1.
		if (index < TTGlobals.sMainScreenFragments.size()) {
			FragmentTransaction fragmentTransaction = mFragment.getActivity().getFragmentManager().beginTransaction();
			TTFileFragment newFragment = new TTFileFragment();
			newFragment.setArguments(args);
			// Replace whatever is in the container view with this fragment
			fragmentTransaction.replace(index + 1, newFragment, String.valueOf(index + 1));
			// Commit the transaction
			fragmentTransaction.commit();
			TTGlobals.sMainScreenFragments.set(index, newFragment);
			TTGlobals.removeHiddenFragments(mFragment, 2);
		} else {
	        // Otherwise a container is built here. It is half the display width on a tablet that
	        // is not in portrait, e.g. 1280 px of 2560, and the full width otherwise; the scroller
	        // later moves by that same width.
	        FrameLayout container = new FrameLayout(mFragment.getActivity());
	        Configuration screenSize = this.getResources().getConfiguration();
	        int extraWidth;
	        if (TTGlobals.isTablet && screenSize.orientation != Configuration.ORIENTATION_PORTRAIT) {
	        	container.setLayoutParams(new LayoutParams(TTGlobals.sDisplayMetrics.widthPixels / 2, LayoutParams.MATCH_PARENT));
	        	 extraWidth = TTGlobals.sDisplayMetrics.widthPixels / 2; 
	        } else { 
	        	container.setLayoutParams(new LayoutParams(TTGlobals.sDisplayMetrics.widthPixels, LayoutParams.MATCH_PARENT));
	        	extraWidth = TTGlobals.sDisplayMetrics.widthPixels;
	        }
	        // The container takes the current counter as its id and is added to sScreen before the
	        // transaction, so replace can find it.
	        container.setId(TTGlobals.sFragmentIndex);
	        TTGlobals.sScreen.addView(container);
			FragmentTransaction fragmentTransaction = mFragment.getActivity().getFragmentManager().beginTransaction();
			TTFileFragment newFragment = new TTFileFragment();
			newFragment.setArguments(args);
			// Replace whatever is in the container view with this fragment
			TTGlobals.sMainScreenFragments.add(newFragment);
			fragmentTransaction.replace(TTGlobals.sFragmentIndex, newFragment, String.valueOf(TTGlobals.sFragmentIndex));
			// Commit the transaction
			TTGlobals.sFragmentIndex++;
			fragmentTransaction.commit();
	        ObjectAnimator scale = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX", TTGlobals.sScreenScroll.getScrollX() + extraWidth);
	        scale.setDuration(TTGlobals.SCROLL_DURATION);
	        scale.start();
		}
	}

	/**
	 * Does the same creation and navigation as the shortcut variant, but takes the file type
	 * directly and returns the stored file, so the caller can build a relation to it.
	 */
	private TTMFile createFile(TTCFileType ftype) {
		TTMFile file = new TTMFile(mProject.getPackage().getUser(), mProject.getPackage(), mProject);
		file.setConfig(ftype);
		for (TTCAttributeGroup agroup : file.getConfig().getAttributeGroups()) {
			if (!agroup.isMulti()) {
				TTMInstance instance = new TTMInstance(file.getProject(), file, agroup);
				instance.save();
				for (TTCAttribute attribute : agroup.getAttributes()) {
					TTMAtom atom = new TTMAtom(file.getProject(), file);
					atom.setValue("");
					// Default values follow the same rules as in the shortcut variant: typed
					// fallbacks when empty, resolved defaults otherwise.
					if (attribute.getDefaultValue().equals("")) {
						if (attribute.getType().equals("status")) {atom.setValue("0");file.setSelectable(true);file.setStatus(TTMFile.STATUS_GRAY);}
						if (attribute.getType().equals("date")) atom.setValue(String.valueOf(TTGlobals.getTimestamp()));
						if (attribute.getType().equals("datetime")) atom.setValue(String.valueOf(TTGlobals.getTimestamp()));
						if (attribute.getType().equals("time")) atom.setValue(String.valueOf(0));								
						if (attribute.getType().equals("deadline")) atom.setValue(String.valueOf(TTGlobals.getTimestamp()));
						if (attribute.getType().equals("duration")) atom.setValue(String.valueOf(0));
						if (attribute.getType().equals("boolean")) atom.setValue("false");
					} else {
						if (attribute.getType().equals("date")) { 
							atom.setValue(String.valueOf(TTGlobals.defaultDateTime(attribute.getDefaultValue())));
							if (atom.getValue().equals("0")) atom.setValue(String.valueOf(TTGlobals.getTimestamp()));
						} else if (attribute.getType().equals("datetime")) { 
							atom.setValue(String.valueOf(TTGlobals.defaultDateTime(attribute.getDefaultValue())));
							if (atom.getValue().equals("0")) atom.setValue(String.valueOf(TTGlobals.getTimestamp()));
						} else if (attribute.getType().equals("time")) atom.setValue(String.valueOf(TTGlobals.defaultDateTime(attribute.getDefaultValue())));
						else if (attribute.getType().equals("deadline")) atom.setValue(String.valueOf(TTGlobals.defaultDateTime(attribute.getDefaultValue())));
						else if (attribute.getType().equals("duration")) atom.setValue(String.valueOf(TTGlobals.defaultTime(attribute.getDefaultValue())));
						else atom.setValue(attribute.getDefaultValue());
					}
					atom.setInstance(instance.getId());
					atom.setConfig(attribute);
					atom.setChangedAt(TTGlobals.getTimestamp());
					atom.save();
				}
			}
		}
		file.setName(file.evalPattern());
		// A stored status atom again decides the final status, and its value must be an integer
		// string.
		TTMAtom atomstatus = TTGlobals.sTabtoolDB.getAtomByType(file.getProject(), file, "status");
		if (atomstatus != null) {
			file.setSelectable(true);
			file.setStatus(Integer.parseInt(atomstatus.getValue()));
		}
		file.insert();
		TTGlobals.mSelFile = file;
		this.mAdapter.notifyDataSetChanged();
		TTProjectFragment projectfragment = null;
		try { projectfragment = (TTProjectFragment)TTGlobals.sMainScreenFragments.get(1);} catch (java.lang.Exception e){};
		if (projectfragment != null) projectfragment.update();
		TTFileGroupFragment filegroupfragment = null;
		try { filegroupfragment = (TTFileGroupFragment)TTGlobals.sMainScreenFragments.get(2);} catch (java.lang.Exception e){};
		if (filegroupfragment != null) filegroupfragment.update();
		TTGlobals.mSelFile = file;
		Bundle args = new Bundle();
		args.putParcelable("File", file);
		int index = Integer.parseInt(mFragment.getTag());
		// Placement follows the same size test as the shortcut variant, so this does not depend on
		// which page was tapped.
		if (index < TTGlobals.sMainScreenFragments.size()) {
			FragmentTransaction fragmentTransaction = mFragment.getActivity().getFragmentManager().beginTransaction();
			TTFileFragment newFragment = new TTFileFragment();
			newFragment.setArguments(args);
			// Replace whatever is in the container view with this fragment
			fragmentTransaction.replace(index + 1, newFragment, String.valueOf(index + 1));
			// Commit the transaction
			fragmentTransaction.commit();
			TTGlobals.sMainScreenFragments.set(index, newFragment);
			TTGlobals.removeHiddenFragments(mFragment, 2);
		} else {
	        FrameLayout container = new FrameLayout(mFragment.getActivity());
	        Configuration screenSize = this.getResources().getConfiguration();
	        int extraWidth;
	        // Same rule: half the display width on a tablet that is not in portrait, otherwise the
	        // full width.
	        if (TTGlobals.isTablet && screenSize.orientation != Configuration.ORIENTATION_PORTRAIT) {
	        	container.setLayoutParams(new LayoutParams(TTGlobals.sDisplayMetrics.widthPixels / 2, LayoutParams.MATCH_PARENT));
	        	 extraWidth = TTGlobals.sDisplayMetrics.widthPixels / 2; 
	        } else { 
	        	container.setLayoutParams(new LayoutParams(TTGlobals.sDisplayMetrics.widthPixels, LayoutParams.MATCH_PARENT));
	        	extraWidth = TTGlobals.sDisplayMetrics.widthPixels;
	        }
	        container.setId(TTGlobals.sFragmentIndex);
	        TTGlobals.sScreen.addView(container);
			FragmentTransaction fragmentTransaction = mFragment.getActivity().getFragmentManager().beginTransaction();
			TTFileFragment newFragment = new TTFileFragment();
			newFragment.setArguments(args);
			// Replace whatever is in the container view with this fragment
			TTGlobals.sMainScreenFragments.add(newFragment);
			fragmentTransaction.replace(TTGlobals.sFragmentIndex, newFragment, String.valueOf(TTGlobals.sFragmentIndex));
			// Commit the transaction
			TTGlobals.sFragmentIndex++;
			fragmentTransaction.commit();
	        ObjectAnimator scale = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX", TTGlobals.sScreenScroll.getScrollX() + extraWidth);
	        scale.setDuration(TTGlobals.SCROLL_DURATION);
	        scale.start();
		}
		// Returned after the page change has been committed; onItemClick then saves a relation
		// that points at this file.
		return file;
	}
}
