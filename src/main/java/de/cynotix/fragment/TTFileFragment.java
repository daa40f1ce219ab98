/*
 * Shows one project file as a stack of section views and turns the results of picker, camera,
 * recorder, signature and map activities into stored assets or values for that file. onCreateView
 * reads the file from the "File" argument and stores it and its project in TTGlobals. It then
 * builds one view per section, either from the file's structures with their display and edit
 * conditions, or from the config's list of section names. onActivityResult copies the chosen or
 * captured content into the file's entity folder, inserts the asset record and hands it to the
 * matching section view. printHierarchy refreshes those views in place by walking the structures
 * and the layout's children in step, so both must keep the same order.
 */
package de.cynotix.fragment;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.TTMainActivity;
import de.cynotix.activity.TTProjectActivity;
import de.cynotix.config.TTCAttributeGroup;
import de.cynotix.config.TTCFileType;
import de.cynotix.config.TTCStructure;
import de.cynotix.dialog.OnDialogDoneListener;
import de.cynotix.dialog.TTDCopyFile;
import de.cynotix.project.TTMAtom;
import de.cynotix.project.TTMDocument;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMPicture;
import de.cynotix.project.TTMProject;
import de.cynotix.utils.TTConditional;
import de.cynotix.utils.TTFile;
import de.cynotix.view.TTVAttributeGroup;
import de.cynotix.view.TTVAttributes;
import de.cynotix.view.TTVAudios;
import de.cynotix.view.TTVDocuments;
import de.cynotix.view.TTVEntityHeader;
import de.cynotix.view.TTVFolders;
import de.cynotix.view.TTVLabel;
import de.cynotix.view.TTVMarkers;
import de.cynotix.view.TTVNotes;
import de.cynotix.view.TTVPictures;
import de.cynotix.view.TTVRelationGroupOld;
import de.cynotix.view.TTVRelationGroups;
import de.cynotix.view.TTVRelationGroupsOld;
import de.cynotix.view.TTVReports;
import de.cynotix.view.TTVShortcuts;
import de.cynotix.view.TTVSignatures;
import de.cynotix.view.TTVSpinnerKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles clicks on the previous button and the file menu itself, and gets the copy dialog's
 * completion through OnDialogDoneListener.
 */
public class TTFileFragment extends Fragment implements View.OnClickListener, OnDialogDoneListener {
	
	/**
	 * The file being shown; printHierarchy replaces it with a fresh copy from the database before
	 * it re-evaluates conditions.
	 */
	private TTMFile mFile;
	private TTMProject mProject;
	/**
	 * Always the same object as this; anonymous listeners and the copy dialog use it where this
	 * would mean the inner class.
	 */
	private Fragment mFragment = this;
	
	private TTVEntityHeader mEntityHeader;

	private TTVDocuments mDocuments;
	private TTVSignatures mSignatures;

	public TTVEntityHeader getHeader() {
		return mEntityHeader;
	}
	public TTVDocuments getDocuments() {
		return mDocuments;
	}
	public TTVSignatures getSignatures() {
		return mSignatures;
	}

	private TTReferenceListFragmentOld reflist = null;
	private TTFileListFragment filelist = null;
	
	private final boolean NEW_STRUCTURE = false;
	
	public static TTVSpinnerKey Area;
	public static TTMAtom AreaAtom;
	public static ListView lastListView;
	/**
	 * Static, so all instances share it; each onCreateView replaces it with an empty map.
	 */
	public static Map<String, String> mAttributeValueMap;

	final public static String AREA = "62e320d4-9781-4167-b80c-5835a0fc60de";
	final public static String KIND = "cf918486-c8e8-4794-a51f-cbbc45ad4b90";
	
	private ImageButton mPrevious;
	private ImageButton mCloud;
	private ScrollView mScroll;
	private LinearLayout mLayout;
	private TextView mLabel;
	private TTVFolders mFolders;
	/**
	 * Only the new-structure branch of onCreateView fills these lists; mListPictures lets results
	 * reach the right picture section, since a file can have several, each with its own structure
	 * id.
	 */
	private List<TTVFolders> mListFolders = new ArrayList<TTVFolders>();
	private List<TTVRelationGroups> mRelationGroupsList = new ArrayList<TTVRelationGroups>();
	private List<TTVPictures> mListPictures = new ArrayList<TTVPictures>();
	private TTVPictures mPictures;
	private TTVReports mReports;
	private TTVAudios mAudios;
	/**
	 * Static, so the markers view built last by any instance replaces the one before.
	 */
	private static TTVMarkers mMarkers;
	private TTVNotes mNotes;

	private int count;
	
	Handler handler;
	/**
	 * Posts to the main-looper handler created in onCreateView, so it may only be called after
	 * that method has run.
	 */
	private void runOnUiThread(Runnable pRunnable) {
	    handler.post(pRunnable);
	}
	
	private TTPinReceiver mPinReceiver;
	
	/**
	 * Builds the view in a fixed order: the handler, the arguments, the status atom, click
	 * listeners, the pin receiver, the permission request and then the section views.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_file, container, false);

		Looper looper = getActivity().getMainLooper();
		handler = new Handler(looper);
		
		Bundle args = this.getArguments();		
		if (args != null) {
			// The parcelled file also supplies its project, and both become the selected file and
			// project in TTGlobals.
			mFile = args.getParcelable("File");
			mProject = mFile.getProject();
			TTGlobals.mSelFile = mFile;
			TTGlobals.mSelProject = mProject;
		}
		
		mAttributeValueMap = new HashMap<String,String>();
		// A stored "status" atom makes the file selectable and sets its numeric status;
		// Integer.parseInt throws NumberFormatException if the atom value is not a whole number.
		TTMAtom statusAtom = TTGlobals.sTabtoolDB.getAtomByType(mProject, mFile, "status");
		if (statusAtom != null) {
			mFile.setSelectable(true);
			mFile.setStatus(Integer.parseInt(statusAtom.getValue()));
			mFile.update();
		}	
		
		mFragment = this;
		
		mPrevious = view.findViewById(R.id.previous);
		mPrevious.setOnClickListener(this);
		mCloud = view.findViewById(R.id.file_menu);
		mCloud.setOnClickListener(this);
		
		mScroll = view.findViewById(R.id.file_scroll);
		mLayout = view.findViewById(R.id.file_content);
		mLabel = view.findViewById(R.id.label);
		
		// Registered on the activity's LocalBroadcastManager and removed in onDestroyView using the
		// same instance.
		IntentFilter intentFilter = new IntentFilter("PIN_BROADCAST");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		mPinReceiver = new TTPinReceiver();
		LocalBroadcastManager.getInstance(mFragment.getActivity()).registerReceiver(mPinReceiver, intentFilter);
		
		if (Build.VERSION.SDK_INT >= 23) {
	    	TTGlobals.hasWriteExternalPermission = true;
	    	TTGlobals.hasRecordAudioPermission = true;
    		// Request code 200 asks for audio, storage and both location permissions in one
    		// request.
    		ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 200);
	    }
		
		try {
			if (mFile != null) {
				mLabel.setText(mFile.getConfig().getName());		
				mLayout.removeAllViews();

				boolean hasHeader = false;

				TTCFileType forSettings = mFile.getConfig();

				// New-structure files are laid out from their structures in order; a missing
				// display or edit condition counts as true, and the display condition maps to
				// VISIBLE or GONE.
				if (TTGlobals.isNewStructure) {
					TTConditional conditional = new TTConditional(mProject, mFile, forSettings);

					for (TTCStructure group : mFile.getStructures()) {
						boolean condition;
						boolean editable;

						if (group.getDisplayCondition() != null) {
							condition = conditional.evaluateCondition(group.getDisplayCondition());
						}
						else {
							condition = true;
						}

						if (group.getEditCondition() != null) {
							editable = conditional.evaluateCondition(group.getEditCondition());
						}
						else {
							editable = true;
						}

						int visibility = (condition ? View.VISIBLE : View.GONE);

						// printHierarchy expects exactly one child in mLayout for each structure
						// except module.button, so a new section type added here must add exactly
						// one view.
						if (group.getSection().equals("folders")) {
							// Every folders view is also kept in mListFolders; mFolders holds only
							// the one built last.
							mFolders = new TTVFolders(getActivity(), this, mProject, group);
							mFolders.setVisibility(visibility);
							mLayout.addView(mFolders);
							mListFolders.add(mFolders);
						} else if (group.getSection().equals("header")) {

							// The header structure's edit condition alone decides whether the file
							// is selectable, overriding what the status atom set.
							mFile.setSelectable(false);
							if (editable) mFile.setSelectable(true);

							mEntityHeader = new TTVEntityHeader(getActivity(), this, mProject, mFile, condition);
							mLayout.addView(mEntityHeader);						

							hasHeader = true;
						} 
						else if (group.getSection().equals("attributegroup")) {
							// The attribute group config is looked up by the package's user, the
							// package and the structure id.
							TTCAttributeGroup attributeGroupConfig = TTGlobals.sTabtoolDB.mDBConfig.getAttributeGroup(mProject.getPackage().getUser(), mProject.getPackage(), group.getId());

							TTVAttributeGroup view2 = new TTVAttributeGroup(getActivity(), mFragment, mProject, mFile, attributeGroupConfig, group.getId(), editable);
							view2.setVisibility(visibility);
							mLayout.addView(view2);
						} 
						else if (group.getSection().equals("crossreferences")) {
							// Relation group views are collected in mRelationGroupsList; the field
							// holds only the last one.
							mRelationGroups = new TTVRelationGroups(getActivity(), this, mFile, group.getRelationGroups(), group.getName(), editable);
							mRelationGroups.setVisibility(visibility);
							mLayout.addView(mRelationGroups);
							mRelationGroupsList.add(mRelationGroups);
						}
						else if (group.getSection().equals("shortcuts")) {
							mShortcuts = new TTVShortcuts(getActivity(), this, mProject, mFile, group.getShortcuts(), group.getName(), editable);
							mShortcuts.setVisibility(visibility);
							mLayout.addView(mShortcuts);
						} 
						else if (group.getSection().equals("label")) {							
							TTVLabel view4 = new TTVLabel(getActivity(), group);
							view4.setVisibility(visibility);
							mLayout.addView(view4);
						}
						else if (group.getSection().equals("asset.picture")) {
							// Each picture section keeps its structure id, which onActivityResult
							// compares with the selected picture's structure.
							mPictures = new TTVPictures(getActivity(), this, mProject, mFile, group.getName(), group.getId(), editable);
							mPictures.setVisibility(visibility);
							mLayout.addView(mPictures);
							mListPictures.add(mPictures);
						} 
						else if (group.getSection().equals("asset.document")) {
							// Only one documents view is kept, so when several document sections
							// exist, document results go to the one built last.
							mDocuments = new TTVDocuments(getActivity(), this, mProject, mFile, group.getName(), group.getId(), editable);
							mDocuments.setVisibility(visibility);
							mLayout.addView(mDocuments);
						} 
						else if (group.getSection().equals("asset.report")) {							
							mReports = new TTVReports(getActivity(), this, mProject, mFile, group.getName(), group.getId(), editable);
							mReports.setVisibility(visibility);
							mLayout.addView(mReports);
						} 
						else if (group.getSection().equals("asset.audio")) {
							mAudios = new TTVAudios(getActivity(), this, mProject, mFile, group.getName(), group.getId(), editable);
							mAudios.setVisibility(visibility);
							mLayout.addView(mAudios);
						} 
						else if (group.getSection().equals("asset.pin")) {
							// Assigning the static field here makes this view the one that pin
							// broadcasts update, from any instance.
							mMarkers = new TTVMarkers(getActivity(), this, mProject, mFile, group.getName(), group.getId(), editable);
							mMarkers.setVisibility(visibility);
							mLayout.addView(mMarkers);
						} 
						else if (group.getSection().equals("asset.signature")) {
							mSignatures = new TTVSignatures(getActivity(), this, mProject, mFile, group.getName(), group.getId(), editable);
							mSignatures.setVisibility(visibility);
							mLayout.addView(mSignatures);
						} 
						else if (group.getSection().equals("asset.note")) {
							mNotes = new TTVNotes(getActivity(), this, mProject, mFile, group.getName(), group.getId(), editable);
							mNotes.setVisibility(visibility);
							mLayout.addView(mNotes);
						} 
						else if (group.getSection().equals("module.button")) {
							// no view is added for module buttons
						}
					}
				}
				else {
					// Older configurations list section names instead; these views get fixed
					// resource titles and the id "structure", are always editable and have no
					// conditions.
					for (String s : forSettings.getEntitySections()) {
						if (s.equals("attributes")) {
							mAttributes = new TTVAttributes(getActivity(), this, mFile, "structure");
							mLayout.addView(mAttributes);
						}
						if (s.equals("crossreferences")) {
							mRelations = new TTVRelationGroupsOld(getActivity(), this, mFile);
							mLayout.addView(mRelations);
						}
						if (s.equals("asset.note")) {
							mNotes = new TTVNotes(getActivity(), this, mFile.getProject(), mFile, getResources().getString(R.string.notes), "structure", true);
							mLayout.addView(mNotes);
						}
						if (s.equals("asset.picture")) {
							mPictures = new TTVPictures(getActivity(), this, mFile.getProject(), mFile, getResources().getString(R.string.pictures), "structure", true);
							mLayout.addView(mPictures);
						}
						if (s.equals("asset.document")) {
							mDocuments = new TTVDocuments(getActivity(), this, mFile.getProject(), mFile, getResources().getString(R.string.documents), "structure", true);
							mLayout.addView(mDocuments);
						}
						if (s.equals("asset.report")) {
							mReports = new TTVReports(getActivity(), this, mFile.getProject(), mFile, getResources().getString(R.string.reports), "structure", true);
							mLayout.addView(mReports);
						}
						if (s.equals("asset.audio")) {
							mAudios = new TTVAudios(getActivity(), this, mFile.getProject(), mFile, getResources().getString(R.string.audios), "structure", true);
							mLayout.addView(mAudios);
						}
						if (s.equals("asset.pin")) {
							mMarkers = new TTVMarkers(getActivity(), this, mFile.getProject(), mFile, getResources().getString(R.string.markers), "structure", true);
							mLayout.addView(mMarkers);
						}
						if (s.equals("asset.signature")) {
							mSignatures = new TTVSignatures(getActivity(), this, mFile.getProject(), mFile, getResources().getString(R.string.signatures), "structure", true);
							mLayout.addView(mSignatures);
						}
					}
				}
				
				// Without a header structure a default header, passed true for its condition, goes
				// into the separate file_header container, and that container is kept in layout
				// for printHierarchy.
				if (!hasHeader) {
					layout = view.findViewById(R.id.file_header);
					layout.removeAllViews();
					mEntityHeader = new TTVEntityHeader(getActivity(), this, mFile.getProject(), mFile, true);
					layout.addView(mEntityHeader);
				}

				// disable attributes in view if signature exists
				if (TTGlobals.sTabtoolDB.mDBAssets.countSignatures(mFile) > 0) {
					// The lock is set on the model, and enableAttributes then disables every
					// attribute group's descendants.
					mFile.setLocked(true);
					enableAttributes(mLayout, false);
				}
			}					
		}
		catch (Exception e) {
			e.printStackTrace();
			
			TTGlobals.showShortMessage(getActivity(), getResources().getString(R.string.reset_error));			
			Intent intent;			
			intent = new Intent(getActivity(), TTMainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);				
		}
		
		TTGlobals.sScreenScroll.post(new Runnable() {
	        @Override
	        public void run() {
	         }
	    });
		
		return view;		
	}
		
	@Override
	public void onResume() {
		super.onResume();
		// The signature detail screen deletes signatures; the grid reloads them on return.
		if (mSignatures != null) mSignatures.update();
				
		// Dismisses the global progress dialog if one exists; it is posted through the main
		// handler, and a failure while dismissing is only logged.
		runOnUiThread(new Runnable() {
		    public void run() {
		    	try {
					if (TTGlobals.sProgressDialog != null) {
				    	TTGlobals.sProgressDialog.dismiss();
				    }
		    	}
		    	catch (Exception e) {
		    		e.printStackTrace();
		    	}
		    }
		});		
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
		
	@Override
	public void onStop() {
		super.onStop();
	}
		
	/**
	 * previous asks TTProjectActivity to go back, passing whether the clicked view lies on the
	 * left page; file_menu opens a popup menu.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.previous:				
		    	TTProjectActivity.previousFragment(this, getResources().getConfiguration(), TTGlobals.isLeftPage(getActivity(), view)); 
		    	break;
		    case R.id.file_menu:
		    	PopupMenu popup = new PopupMenu(getActivity(), view);
		    	popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {                
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// The item is matched by its title text rather than its id, and copy_file
						// is the only item acted on; the dialog gets this fragment as its
						// listener.
						if (item.getTitle().equals(getResources().getString(R.string.copy_file))) {
							FragmentManager fm = getFragmentManager();
							final FragmentTransaction ft = fm.beginTransaction();
							TTDCopyFile dialog = TTDCopyFile.newInstance(mFragment, mFile);
							dialog.show(ft, "COPY FILE");
						}
			            return true;
					}
				});
		    	popup.getMenuInflater().inflate(R.menu.menu_report_file, popup.getMenu());
		    	popup.show();
		    	break;
		}    		    	    	
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A camera result needs a nonzero result code and granted storage permission; the camera
		// wrote to image.jpg in external storage.
		if (requestCode == TTGlobals.ACTION_IMAGE_CAPTURE && resultCode != 0 && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			TTFile file, file2;
			file = new TTFile(Environment.getExternalStorageDirectory().getPath() + "/image.jpg");
			// The target is the file's entity folder joined with TTGlobals.mSelPicture's filename,
			// so that selection must be set before the camera is started.
			file2 = new TTFile(TTGlobals.getEntityPath(mFile) + "/" + TTGlobals.mSelPicture.getFilename());
			
			try {
				// A failed copy returns before the picture is inserted and before the temporary
				// image is deleted.
				copyFile(file, file2);
				file2.setExternalPermission();
				
				ExifInterface exif = new ExifInterface(TTGlobals.getEntityPath(mFile) + "/" + TTGlobals.mSelPicture.getFilename());				
				float[] latlong = new float[2];
				
				exif.getLatLong(latlong);		
				float lat = latlong[0];
				float lon = latlong[1];
			}
			catch (IOException e) {
				e.printStackTrace();
				return;
				
			}
			
			TTGlobals.mSelPicture.setName(TTGlobals.DF_ASSET.format(System.currentTimeMillis()));
			TTGlobals.mSelPicture.setCreatedAt(TTGlobals.getTimestamp());
			TTGlobals.mSelPicture.setChangedAt(TTGlobals.mSelPicture.getCreatedAt());
			TTGlobals.mSelPicture.insert();
			// Only the picture sections whose structure equals the selected picture's structure
			// receive the new picture.
			for (TTVPictures o : mListPictures) {
				if (o.getStructure().equals(TTGlobals.mSelPicture.getStructure())) {
					o.addPicture(TTGlobals.mSelPicture);
				}
			}
			
			// The temporary camera file is removed only after the picture record was inserted.
			file.delete();		
						
			// Choosing yes prepares a fresh TTMPicture with the same structure and restarts the
			// camera with the same output path and request code, so the cycle repeats until the
			// user chooses no.
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getActivity().getResources().getString(R.string.msg_new_picture))
				   .setCancelable(false)
			       .setPositiveButton(getActivity().getResources().getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
	            		public void onClick(DialogInterface dialog, int id) {
	            			TTMPicture picture = new TTMPicture(mProject, mFile);					    		
	            			picture.setName(mFile.getName() + " " + TTGlobals.DF_ASSET.format(System.currentTimeMillis()));
	            			picture.setDescription("");
	            			picture.setType("jpg");
	            			picture.setStructure(TTGlobals.mSelPicture.getStructure());
	            			TTGlobals.mSelPicture = picture;
	            			
							String path = Environment.getExternalStorageDirectory().getPath() + "/image.jpg";			
							Uri uri = Uri.fromFile(new File(path));
						
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
							mFragment.startActivityForResult(intent, TTGlobals.ACTION_IMAGE_CAPTURE);
	            		}
	            	})
	           .setNegativeButton(getActivity().getResources().getString(R.string.msg_no), new DialogInterface.OnClickListener() {
	            		public void onClick(DialogInterface dialog, int id) {
	            			dialog.cancel();
	            		}
	            	});
        
			final AlertDialog alert = builder.create();
      
			alert.show();
		}
		
		// A multiple selection arrives as ClipData with one URI per item, while a single choice
		// may come only through getData, so both paths are handled.
		if (requestCode == TTGlobals.ACTION_IMAGE_PICK_MULT && resultCode == Activity.RESULT_OK) {
			if (data.getClipData() != null) {		
				for (int i = 0; i < data.getClipData().getItemCount(); i++) {
					Uri uri = data.getClipData().getItemAt(i).getUri();
					TTMPicture picture = new TTMPicture(mProject, mFile); 
					picture.setName(mFile.getName() + " " + TTGlobals.DF_ASSET.format(System.currentTimeMillis()));
					picture.setDescription("Bild von " + TTGlobals.mSelPicture.getName() + ", " + mProject.getName());
					picture.setType("jpg");
					picture.setStructure(TTGlobals.mSelPicture.getStructure());
					// The type becomes the extension returned by getMimeType for this URI, set
					// before getFilename builds the target path.
					picture.setType(getMimeType(getActivity(), uri));
					TTFile file = new TTFile(TTGlobals.getEntityPath(mFile) + "/" + picture.getFilename());	
					// A failed copy skips only this item; the items before and after it are still
					// inserted.
					if (!copyFile(uri, file)) continue;		
					file.setExternalPermission();				
					picture.setCreatedAt(TTGlobals.getTimestamp());
					picture.setChangedAt(picture.getCreatedAt());
					picture.insert();	
					for (TTVPictures o : mListPictures) {
						if (o.getStructure().equals(TTGlobals.mSelPicture.getStructure())) {
							o.addPicture(picture);
						}
					}
				}
			}
			else if (data.getData() != null) {
				Uri uri = data.getData();
				TTMPicture picture = new TTMPicture(mProject, mFile); 
				picture.setName(mFile.getName() + " " + TTGlobals.DF_ASSET.format(System.currentTimeMillis()));
				picture.setDescription("Bild von " + TTGlobals.mSelPicture.getName() + ", " + mProject.getName());
				picture.setStructure(TTGlobals.mSelPicture.getStructure());
				picture.setType(getMimeType(getActivity(), uri));
				TTFile file = new TTFile(TTGlobals.getEntityPath(mFile) + "/" + picture.getFilename());			
				if (!copyFile(uri, file)) return;
				file.setExternalPermission();				
				picture.setCreatedAt(TTGlobals.getTimestamp());
				picture.setChangedAt(picture.getCreatedAt());
				picture.insert();			
				for (TTVPictures o : mListPictures) {
					if (o.getStructure().equals(TTGlobals.mSelPicture.getStructure())) {
						o.addPicture(picture);
					}
				}				
			}
		}

		// Unlike the multiple pick, this reuses the global selected picture rather than creating a
		// new model.
		if (requestCode == TTGlobals.ACTION_IMAGE_PICK && resultCode != 0) {
			Uri uri = data.getData();
			uri.getPath();
			String filename = uri.getPath();
			
			if (uri.getScheme().equals("content")) {
				Cursor filesCursor = getActivity().getContentResolver().query(uri, new String[] { MediaStore.Files.FileColumns.DISPLAY_NAME }, null, null, null);
				if (filesCursor != null) {
					 try {
				         if (filesCursor.moveToFirst()) {
				             String dislayName = filesCursor.getString(0);
				         }	             
				     } 
				     catch (Exception e) {
				         e.printStackTrace();
				     }
					 finally {
				         filesCursor.close();
				     }
				}
			}
			
			String type = getMimeType(getActivity(), uri);
			// The type is set from the URI before the target path is built from getFilename.
			TTGlobals.mSelPicture.setType(type);
		
			TTFile file = new TTFile(TTGlobals.getEntityPath(mFile) + "/" + TTGlobals.mSelPicture.getFilename());
			
			if (!copyFile(uri, file)) return;
			file.setExternalPermission();				
		
			// The description is set before the name is replaced, so it holds the selected
			// picture's earlier name.
			TTGlobals.mSelPicture.setDescription("Bild von " + TTGlobals.mSelPicture.getName() + ", " + mProject.getName());	    		
			TTGlobals.mSelPicture.setName(mFile.getName() + " " + TTGlobals.DF_ASSET.format(System.currentTimeMillis()));
			TTGlobals.mSelPicture.setCreatedAt(TTGlobals.getTimestamp());
			TTGlobals.mSelPicture.setChangedAt(TTGlobals.mSelPicture.getCreatedAt());
			TTGlobals.mSelPicture.insert();
			for (TTVPictures o : mListPictures) {
				if (o.getStructure().equals(TTGlobals.mSelPicture.getStructure())) {
					o.addPicture(TTGlobals.mSelPicture);
				}
			}
		}

		// Each document's name is its display name without the extension plus the formatted time
		// in parentheses, built by getAssetName.
		if (requestCode == TTGlobals.ACTION_DOCUMENT_PICK_MULT && resultCode == Activity.RESULT_OK) {
			if (data.getClipData() != null) {		
				for (int i = 0; i < data.getClipData().getItemCount(); i++) {
					Uri uri = data.getClipData().getItemAt(i).getUri();
					TTMDocument document = new TTMDocument(mProject, mFile); 
					document.setName(getAssetName(uri) + " (" + TTGlobals.DF_ASSET.format(System.currentTimeMillis()) + ")");
					document.setDescription("Dokument von " + TTGlobals.mSelDocument.getName() + ", " + mProject.getName());
					document.setStructure(TTGlobals.mSelDocument.getStructure());
					document.setType(getMimeType(getActivity(), uri));
					TTFile file = new TTFile(TTGlobals.getEntityPath(mFile) + "/" + document.getFilename());	
					if (!copyFile(uri, file)) continue;	
					file.setExternalPermission();					
					document.setCreatedAt(TTGlobals.getTimestamp());
					document.setChangedAt(document.getCreatedAt());
					document.insert();
					// Documents go to the single mDocuments view, not a list, whatever the
					// document's structure.
					mDocuments.addDocument(document);
				}
			}
			else if (data.getData() != null) {			
				Uri uri = data.getData();
				TTMDocument document = new TTMDocument(mProject, mFile); 
				document.setName(getAssetName(uri) + " (" + TTGlobals.DF_ASSET.format(System.currentTimeMillis()) + ")");
				document.setDescription("Dokument von " + TTGlobals.mSelDocument.getName() + ", " + mProject.getName());
				document.setStructure(TTGlobals.mSelDocument.getStructure());
				document.setType(getMimeType(getActivity(), uri));
				TTFile file = new TTFile(TTGlobals.getEntityPath(mFile) + "/" + document.getFilename());			
				if (!copyFile(uri, file)) return;
				file.setExternalPermission();				
				document.setCreatedAt(TTGlobals.getTimestamp());
				document.setChangedAt(document.getCreatedAt());
				document.insert();			
				mDocuments.addDocument(document);
			}
		}

		// The name comes from the display name for content URIs, otherwise from the URI path: the
		// text after the last '/' up to the last '.'.
		if (requestCode == TTGlobals.ACTION_DOCUMENT_PICK && resultCode != 0) {
			Uri uri = data.getData();
			uri.getPath();
			String filename = uri.getPath();
			
			if (uri.getScheme().equals("content")) {
				Cursor filesCursor = getActivity().getContentResolver().query(uri, new String[] { MediaStore.Files.FileColumns.DISPLAY_NAME }, null, null, null);
				if (filesCursor != null) {
					 try {
				         if (filesCursor.moveToFirst()) {
				             filename = filesCursor.getString(0);
				         }	
				     } 
				     catch (Exception e) {
				         e.printStackTrace();
				     }
					finally {
				         filesCursor.close();
				     }
				}
			}
			
			String type = getMimeType(getActivity(), uri);
			TTGlobals.mSelDocument.setType(type);
			
			// For example "/docs/plan.v2.pdf" gives "plan.v2", and "/docs/scan" gives "scan".
			if (filename.indexOf('.') != -1) {
				TTGlobals.mSelDocument.setName(filename.substring(filename.lastIndexOf("/") + 1, filename.lastIndexOf(".")));
			} 
			else {
				TTGlobals.mSelDocument.setName(filename.substring(filename.lastIndexOf("/") + 1, filename.length()));
			}
		
			TTFile file = new TTFile(TTGlobals.getEntityPath(mFile) + "/" + TTGlobals.mSelDocument.getFilename());
			
			if (!copyFile(uri, file)) return;
			file.setExternalPermission();
					
			TTGlobals.mSelDocument.setCreatedAt(TTGlobals.getTimestamp());
			TTGlobals.mSelDocument.setChangedAt(TTGlobals.mSelDocument.getCreatedAt());
			TTGlobals.mSelDocument.insert();
			mDocuments.addDocument(TTGlobals.mSelDocument);
		}

		// The recorder writes to a fixed record.m4a in external storage; the type is set to m4a
		// before the target filename is built, and a failed copy returns before insert.
		if (requestCode == TTGlobals.ACTION_AUDIO_RECORD && resultCode != 0) {
			TTGlobals.mSelAudio.setType("m4a");
			
			String path = Environment.getExternalStorageDirectory().getPath() + "/record.m4a";
			TTFile file, file2;
			file = new TTFile(path);
			file2 = new TTFile(TTGlobals.getEntityPath(mFile) + "/" + TTGlobals.mSelAudio.getFilename());
			try {
				copyFile(file, file2);
				file2.setExternalPermission();
			}
			catch (IOException e) {
				e.printStackTrace();
				return;
				
			}
		
			TTGlobals.mSelAudio.setCreatedAt(TTGlobals.getTimestamp());
			TTGlobals.mSelAudio.setChangedAt(TTGlobals.mSelAudio.getCreatedAt());
			TTGlobals.mSelAudio.insert();
			mAudios.addAudio(TTGlobals.mSelAudio);
		}
		
		// Code 104: the source is opened by the URI's path as a plain file. The type is the text
		// after the last '.' of the file name (empty without one), e.g. "/Music/take1.mp3" gives
		// "mp3". The base name "take1" is set while the target filename is built, then replaced by
		// the file name plus timestamp.
		if (requestCode == TTGlobals.ACTION_AUDIO_PICK && resultCode != 0) {
			String path = data.getData().getPath();		
			String name = path.substring(path.lastIndexOf("/") + 1);
			String type = name.indexOf('.') != -1 ? name.substring(name.lastIndexOf('.') + 1) : "";
				TTGlobals.mSelAudio.setType(type);
				TTGlobals.mSelAudio.setName(name.indexOf('.') != -1 ? name.substring(0, name.lastIndexOf('.')) : name);
				
				TTFile file, file2;
				file = new TTFile(path);
				file2 = new TTFile(TTGlobals.getEntityPath(mFile) + "/" + TTGlobals.mSelAudio.getFilename());
				try {
					copyFile(file, file2);
					file2.setExternalPermission();
				}
				catch (IOException e) {
					e.printStackTrace();
					return;
					
				}
			
				TTGlobals.mSelAudio.setName(mFile.getName() + " " + TTGlobals.DF_ASSET.format(System.currentTimeMillis()));
				TTGlobals.mSelAudio.setCreatedAt(TTGlobals.getTimestamp());
				TTGlobals.mSelAudio.setChangedAt(TTGlobals.mSelAudio.getCreatedAt());
				TTGlobals.mSelAudio.insert();
				mAudios.addAudio(TTGlobals.mSelAudio);
			}

		// Nothing is copied here; only the permission of the file at the selected signature's
		// filename is set, and the name comes from the "signaturename" extra.
		if (requestCode == TTGlobals.ACTION_SIGNATURE_CAPTURE && resultCode != 0) {
			TTFile file = new TTFile(TTGlobals.getEntityPath(mFile) + "/" + TTGlobals.mSelSignature.getFilename());
			file.setExternalPermission();				
		
			TTGlobals.mSelSignature.setCreatedAt(TTGlobals.getTimestamp());
			TTGlobals.mSelSignature.setChangedAt(TTGlobals.mSelSignature.getCreatedAt());
			String name = data.getStringExtra("signaturename");
			TTGlobals.mSelSignature.setName(name);
			TTGlobals.mSelSignature.insert();
			mSignatures.addSignature(TTGlobals.mSelSignature);
			
			// The first signature locks the file: the header is redrawn with the lock state, the
			// attribute fields are disabled and the list two places before this fragment is
			// refreshed.
			if (!mFile.isLocked() && mSignatures.size() > 0) {
				mFile.setLocked(true);
				
				mEntityHeader.changeHeader(mFile.getStatus(), mFile.getName(), mFile.isLocked());
				
				// automatically disable attribute fields
				enableAttributes(mLayout, false);
				
				TTFileListFragment f = null;
				try {
					// The tag is parsed as this fragment's position; for example tag "5" looks up
					// index 3. A bad tag, a missing index or another fragment type leaves the
					// reference null, and that refresh is skipped.
					f = (TTFileListFragment) TTGlobals.sMainScreenFragments.get(Integer.valueOf(mFragment.getTag()) - 2);
				}
				catch (Exception e) {
					
				}
				if (f != null) {
					f.update();
				}
				TTReferenceListFragmentOld fr = null;
				try {
					fr = (TTReferenceListFragmentOld) TTGlobals.sMainScreenFragments.get(Integer.valueOf(mFragment.getTag()) - 2);
				}
				catch (Exception e) {
					
				}
				if (fr != null) {
					fr.update();
				}
			}
		}

		// A sketch is handled like a picture but without a copy step; only the permission is set
		// on the file at the selected picture's filename.
		if (requestCode == TTGlobals.ACTION_SKETCH_CAPTURE && resultCode != 0) {
			TTFile file = new TTFile(TTGlobals.getEntityPath(mFile) + "/" + TTGlobals.mSelPicture.getFilename());
			file.setExternalPermission();
		
			TTGlobals.mSelPicture.setName(mFile.getName() + " " + TTGlobals.DF_ASSET.format(System.currentTimeMillis()));
			TTGlobals.mSelPicture.setCreatedAt(TTGlobals.getTimestamp());
			TTGlobals.mSelPicture.setChangedAt(TTGlobals.mSelPicture.getCreatedAt());
			TTGlobals.mSelPicture.insert();
			for (TTVPictures o : mListPictures) {
				if (o.getStructure().equals(TTGlobals.mSelPicture.getStructure())) {
					o.addPicture(TTGlobals.mSelPicture);
				}
			}
		}

		// Any return from the image editor, whatever its result code, refreshes every picture
		// section.
		if (requestCode == TTGlobals.ACTION_IMAGE_EDIT) {
			for (TTVPictures o : mListPictures) {
				o.update();
			}
		}
		
		// The chosen position string is saved into the selected atom with a new changed timestamp
		// and also set on TTGlobals.mSelGpsPosition.
		if (requestCode == TTGlobals.ACTION_MAP_POSITION && resultCode != Activity.RESULT_CANCELED && data != null) {
			String position = data.getStringExtra("GPS Position");
			
			TTGlobals.mSelAtom.setValue(position);
			TTGlobals.mSelAtom.setChangedAt(TTGlobals.getTimestamp());
			TTGlobals.mSelAtom.save();
			
			TTGlobals.mSelGpsPosition.setValue(position);
		}
	}
	
	private String getRealPathFromURI(Context context, Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
	    Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
	    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    cursor.moveToFirst();
	    String ret = cursor.getString(column_index);
	    cursor.close();
	    
	    return ret;
	}
	
	/**
	 * Streams the file through a 1 KB buffer and lets IOException reach the caller;
	 * FileOutputStream creates the target or truncates it.
	 */
	private void copyFile(TTFile sourceFile, TTFile destFile) throws IOException {
	    InputStream in = null;
	    OutputStream out = null;
	    try {	      
	        in = new FileInputStream(sourceFile);
	        out = new FileOutputStream(destFile);

	        byte[] buffer = new byte[1024];
	        int length;
	        while ((length = in.read(buffer)) > 0) {
	            out.write(buffer, 0, length);
	        }
	    }
	    finally {
	        if (in != null) in.close();
	        if (out != null) out.close();
	    }
	}
	
	/**
	 * Errors are printed and swallowed; the result tells whether the copy was made, and callers
	 * insert the asset only then.
	 */
	private boolean copyFile(Uri uri, TTFile destFile) {
	    InputStream in = null;
	    OutputStream out = null;
	    try {
	    	in = getActivity().getContentResolver().openInputStream(uri);
	        out = new FileOutputStream(destFile);

	        byte[] buffer = new byte[1024];
	        int length;
	        while ((length = in.read(buffer)) > 0) {
	            out.write(buffer, 0, length);
	        }
	        return true;
	    }
	    catch (Exception e) {
	        e.printStackTrace();
	        return false;
	    }
	    finally {
	        try {
	            if (in != null) in.close();
	        }
	        catch (IOException e) {
	            e.printStackTrace();
	        }
	        try {
	            if (out != null) out.close();
	        }
	        catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	}	
	
	/**
	 * Only direct children of the given layout that are attribute groups are changed; other
	 * sections keep their state.
	 */
	private static void enableAttributes(ViewGroup viewGroup, boolean status) {	
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			if (viewGroup.getChildAt(i) instanceof TTVAttributeGroup) {
				enable((ViewGroup) viewGroup.getChildAt(i), status);
			}
		}
	}
	
	/**
	 * Recurses through nested groups, setting the state on each group and each leaf, but does not
	 * descend into a ListView, whose rows are left as they are.
	 */
	private static void enable(ViewGroup viewGroup, boolean status) {
		viewGroup.setEnabled(status);
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);
			if (child instanceof ViewGroup) {
				if (!(child instanceof ListView)) {
					enable((ViewGroup) child, status);
				}
			}
			else {
				child.setEnabled(status);
			}
		}		
	}
	
	/**
	 * Returns a file extension rather than a MIME type: for content URIs the resolver's MIME type
	 * mapped back to an extension, for example "image/jpeg" gives "jpg"; otherwise the extension
	 * taken from the path. It is null when no extension is known.
	 */
	public static String getMimeType(Context context, Uri uri) {
	    String extension;		    
	    if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
	        final MimeTypeMap mime = MimeTypeMap.getSingleton();
	        extension = mime.getExtensionFromMimeType(context.getContentResolver().getType(uri));
	    }
	    else {
	        extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
	    }
	    return extension;
    }
	
	private TTVRelationGroups mRelationGroups;
	private TTVShortcuts mShortcuts;
	private TTVAttributes mAttributes;
	private TTVRelationGroupOld mRelation;
	private TTVRelationGroupsOld mRelations;

	/**
	 * Re-enables all attribute groups, the opposite of the lock applied once signatures exist.
	 */
	public void enableAttributes() {			
		enableAttributes(mLayout, true);
	}
	
	/**
	 * Does nothing until a file has been loaded; otherwise it refreshes the sections in place.
	 */
	public void update() {
		if (mFile != null) {
			printHierarchy(mLayout);
		}
	}
	
	@SuppressWarnings("deprecation")
	public void updateOld() {		
		// Detaching and reattaching this fragment rebuilds its view through onCreateView;
		// reordering is turned off on API 26 and later.
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		int y = this.getScrollY();
		
		if (Build.VERSION.SDK_INT >= 26) {
			fragmentTransaction.setReorderingAllowed(false);
		}
		
		fragmentTransaction.detach(this).attach(this).commit();
		this.setScrollY(y);
		
		ObjectAnimator an = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX", TTGlobals.sScreenScroll.getScrollX()).setDuration(TTGlobals.SCROLL_DURATION);
		an.start();		
	}
	
	/**
	 * Reloads the file and re-evaluates each structure's conditions with a TTConditional built
	 * without a file type, then updates the child of the layout at the running index.
	 */
	public void printHierarchy(ViewGroup vg) {
		mFile = TTGlobals.sTabtoolDB.getFile(mProject, mFile.getId());
	
		TTConditional conditional = new TTConditional(mProject, mFile, null);
		
		int excludedChildCount = 0;
		boolean hasHeader = false;

		for (TTCStructure group : mFile.getStructures()) {
			boolean condition;
			boolean editable;

			if (group.getDisplayCondition() != null) {
				condition = conditional.evaluateCondition(group.getDisplayCondition());
			}
			else {
				condition = true;
			}

			if (group.getEditCondition() != null) {
				editable = conditional.evaluateCondition(group.getEditCondition());
			}
			else {
				editable = true;
			}

			int visibility = (condition ? View.VISIBLE : View.GONE);

			// getChildAt returns null past the last child, and null matches no instanceof test, so
			// the index just advances.
			View view = vg.getChildAt(excludedChildCount);			
			
			// module.button structures have no view and are skipped before the index advances,
			// matching onCreateView.
			if (group.getSection().equals("module.button")) {
				continue;
			}
			if (view instanceof TTVFolders) {
				TTVFolders folders = ((TTVFolders) view);
				folders.setVisibility(visibility);
				folders.update();
			}
			else if (view instanceof TTVEntityHeader) {
				TTVEntityHeader header = ((TTVEntityHeader) view);
				header.setAttributes(condition, editable);
				hasHeader = true;
			}
			else if (view instanceof TTVRelationGroups) {
				TTVRelationGroups folders = ((TTVRelationGroups) view);
				folders.setVisibility(visibility);
				folders.update();
			}
			else if (view instanceof TTVNotes) {
				TTVNotes notes = ((TTVNotes) view);
				notes.update(visibility, editable);
			}
			else if (view instanceof TTVPictures) {
				TTVPictures pictures = ((TTVPictures) view);
				pictures.update(visibility, editable);
			}
			else if (view instanceof TTVDocuments) {
				TTVDocuments documents = ((TTVDocuments) view);
				documents.update(visibility, editable);
			}
			else if (view instanceof TTVReports) {
				TTVReports reports = ((TTVReports) view);
				reports.update(visibility, editable);
			}
			else if (view instanceof TTVAudios) {
				TTVAudios audios = ((TTVAudios) view);
				audios.update(visibility, editable);
			}			
			else if (view instanceof TTVSignatures) {
				TTVSignatures signatures = ((TTVSignatures) view);					
				signatures.update(visibility, editable);
			}
			else if (view instanceof TTVMarkers) {
				TTVMarkers markers = ((TTVMarkers) view);					
				markers.update(visibility, editable);
			}
			else if (view instanceof TTVLabel) {
				TTVLabel label = ((TTVLabel) view);
				label.setVisibility(visibility);
			}
			else if (view instanceof TTVAttributeGroup) {
				TTVAttributeGroup attributeGroup = ((TTVAttributeGroup) view);
				ViewGroup view2 = ((ViewGroup) view);

				String structure = attributeGroup.getStructure();

				mLayout.removeView(view2);
				
				TTCAttributeGroup attributeGroupConfig = TTGlobals.sTabtoolDB.mDBConfig.getAttributeGroup(TTGlobals.sSelUser, mFile.getPackage(), structure);

				if (getActivity() != null) {
					attributeGroup = new TTVAttributeGroup(getActivity(), this, mProject, mFile, attributeGroupConfig, structure, editable);
					attributeGroup.setVisibility(visibility);
					mLayout.addView(attributeGroup, excludedChildCount);
				}
			}

			excludedChildCount++;
		}
		
		// Without a header structure the default header in layout is replaced; layout was set in
		// onCreateView's branch for the same case.
		if (!hasHeader) {
			layout.removeAllViews();
			mEntityHeader = new TTVEntityHeader(getActivity(), this, mProject, mFile, true);
			layout.addView(mEntityHeader);
		}
		
		if (TTGlobals.sProgressDialog != null) {
    		TTGlobals.sProgressDialog.dismiss();
    	}		
	}
	/**
	 * The file_header container, set only when onCreateView built the default header.
	 */
	LinearLayout layout;

	@Override
	public void onDialogDone(String dialogTag, boolean isCanceled, Object input) {
		if (!isCanceled) {
			Log.d("TABTOOL", "Return from file copy dialog");
			int index = Integer.parseInt(mFragment.getTag()) - 1;			
			update(index);
		}
	}
	
	/**
	 * Walks sMainScreenFragments and calls update on each fragment of a known type, this one
	 * included; fragments of other types are skipped.
	 */
	private void update(int index) {
		for (int i = 0; i < TTGlobals.sMainScreenFragments.size(); i++) {
			Fragment f = TTGlobals.sMainScreenFragments.get(i);			
			
			if (f instanceof TTProjectFragment) {
				((TTProjectFragment) f).update();				
			}
			else if (f instanceof TTFileListFragment) {
				((TTFileListFragment) f).update();
			}
			else if (f instanceof TTFileFragment) {
				((TTFileFragment) f).update();
			}
			else if (f instanceof TTRelationFragment) {
				((TTRelationFragment) f).update();
			}
			else if (f instanceof TTRelationFragmentOld) {
				((TTRelationFragmentOld) f).update();
			}
			else if (f instanceof TTReferenceListFragment) {
				((TTReferenceListFragment) f).update();
			}
			else if (f instanceof TTReferenceListFragmentOld) {
				((TTReferenceListFragmentOld) f).update();
			}
		}
	}

	public int getScrollY() {
		return mScroll.getScrollY();
	}

	public void setScrollY(int y) {
		mScroll.scrollTo(0, y);
	}
	
	/**
	 * Unregisters from the same activity's LocalBroadcastManager and clears the field, so a second
	 * call does nothing.
	 */
	@Override
	public void onDestroyView() {
		if (mPinReceiver != null) {			
			LocalBroadcastManager.getInstance(mFragment.getActivity()).unregisterReceiver(mPinReceiver);
			mPinReceiver = null;
		}
		
		super.onDestroyView();
	}
	
	/**
	 * Every registered instance receives the pin broadcast, and each one updates the single static
	 * mMarkers, which stays null while no file with a marker section was shown.
	 */
	private class TTPinReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	if (mMarkers != null)
	    		mMarkers.updateMarker();
    	}   
	}
	
	/**
	 * Uses the DISPLAY_NAME column for content URIs and keeps the URI path when the query gives no
	 * cursor or no row, or fails. It returns the last path segment without its final extension,
	 * for example "plan.v2.pdf" gives "plan.v2", and a name without a dot is kept whole.
	 */
	private String getAssetName(Uri uri) {
		Cursor filesCursor;
		String path = uri.getPath();
		
		if (uri.getScheme().equals("content")) {
			filesCursor = getActivity().getContentResolver().query(uri, new String[] { MediaStore.Files.FileColumns.DISPLAY_NAME }, null, null, null);
			if (filesCursor != null) {
				 try {
			         if (filesCursor.moveToFirst()) {
			             path = filesCursor.getString(0);
			         }	
			     } 
			     catch (Exception e) {
			         e.printStackTrace();
			     }
				finally {
			         filesCursor.close();
			     }
			}
		}
		
		if (path.indexOf('.') != -1) {
			path = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
		} 
		else {
			path = path.substring(path.lastIndexOf("/") + 1, path.length());
		}
		
		return path;
	}
}
