/*
 * Builds and refreshes the screen for one project. It reads the user, package and project from its
 * arguments and fills a vertical layout with one section view per structure entry, or per entity
 * section name in the older configuration mode. Sections whose display condition fails are hidden,
 * and each section receives its edit condition. Results from the camera, pickers, recorder,
 * sketch, signature and map screens arrive in onActivityResult. There the file is copied into the
 * project's entity directory, the asset selected in TTGlobals is inserted, and the asset is added
 * to the matching section view. printHierarchy later walks the layout's children in structure
 * order, and once any signature exists the project is locked and its attribute groups are
 * disabled.
 */
package de.cynotix.fragment;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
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
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import de.cynotix.config.TTCProjectType;
import de.cynotix.config.TTCStructure;
import de.cynotix.project.TTMDocument;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMPicture;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMUser;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own click listener, and only the back button is wired to it.
 */
public class TTProjectFragment extends Fragment implements View.OnClickListener {

	private ImageButton 	mPrevious;
	private TextView		mLabel;
	private ImageButton 	mCloud;
	private TTVFolders      mFolders;
	private TTVRelationGroupsOld mRelations;
	private TTVRelationGroups      mRelationGroups;
	private TTVShortcuts     mShortcuts;
	private TTVNotes        mNotes;
	private TTVPictures     mPictures;
	private TTVDocuments	mDocuments;
	private TTVReports      mReports;
	private TTVAudios 		mAudios;
	private TTVMarkers 		mMarkers;
	private TTVRelationGroupOld mRelation;
	private TTVSignatures   mSignatures;
	private TTVAttributes   mAttributes;
	private TTVEntityHeader mEntityHeader;
	/**
	 * Anonymous dialog listeners use this reference to start activities, because inside those
	 * listeners "this" is the listener rather than the fragment.
	 */
	private Fragment 		mFragment = this;
	/**
	 * Holds one entry per "folders" structure. It is filled only in new-structure mode.
	 */
	private List<TTVFolders> mListFolders = new ArrayList<>();
	/**
	 * Holds one view per "crossreferences" structure, in the order the structures were read.
	 */
	private List<TTVRelationGroups> mRelationGroupsList = new ArrayList<>();
	/**
	 * A project can hold several picture sections. Picture results are added to every view here
	 * whose structure id equals the selected picture's, so a picture can reach more than one view.
	 */
	private List<TTVPictures> mListPictures = new ArrayList<>();

	public static Map<String, String> mAttributeValueMap;

	/**
	 * Static, so it points at the progress bar of the most recently created project view.
	 */
	public static ProgressBar sProgressBar;
	/**
	 * Static, shared with getScrollY and setScrollY. It refers to the most recently inflated
	 * scroll view.
	 */
	public static ScrollView mScroll;
	/**
	 * Separate header container outside the section list. It is assigned only when no "header"
	 * structure places the header inside the content, and printHierarchy reuses it in that case.
	 */
	LinearLayout layout;

	private TTMProject mProject;
	private TTMPackage mPackage;
	private TTMUser   mUser;

	private LinearLayout mLayout;

	/**
	 * Reloads the markers when TTMarkerActivity or TTMarkerDetailActivity sends PIN_BROADCAST, as
	 * TTFileFragment does for a file.
	 */
	private BroadcastReceiver mPinReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The marker section exists only if a pin section was built, so the broadcast is
			// ignored otherwise.
			if (mMarkers != null)
				mMarkers.updateMarker();
		}
	};

	/**
	 * Bound to the main looper in onCreateView. runOnUiThread therefore only works after the view
	 * has been created.
	 */
	Handler handler;

	private int count;

	/**
	 * Posts the action to the main looper's queue, so it runs later even when called from the main
	 * thread.
	 */
	private void runOnUiThread(Runnable action) {
		handler.post(action);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	    View view    = inflater.inflate(R.layout.fragment_project, container, false);

		// The handler must exist before onResume posts to it, which is why it is created here
		// rather than lazily.
		Looper mainLooper = this.getActivity().getMainLooper();
		handler = new Handler(mainLooper);

		Bundle bundle = this.getArguments();

		// Without arguments, the user, package and project stay null, the whole build block is
		// skipped, and the screen shows an empty layout.
		if(bundle != null) {
			mUser = bundle.getParcelable("User");
			mPackage = bundle.getParcelable("Package");
			mProject = bundle.getParcelable("Project");
		}

		mPrevious = (ImageButton) view.findViewById(R.id.previous);
		mPrevious.setOnClickListener(this);
		mCloud = (ImageButton) view.findViewById(R.id.project_menu);

		mScroll = (ScrollView) view.findViewById(R.id.file_scroll);
		mLayout = (LinearLayout) view.findViewById(R.id.project_content);
		mLabel = (TextView) view.findViewById(R.id.label);

		// Overwrites the static progress bar so other code reaches this instance.
		sProgressBar = (ProgressBar) view.findViewById(R.id.progress);

		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mPinReceiver, new IntentFilter("PIN_BROADCAST"));

		// On API 23 and above, both global permission flags are set to true right away, without
		// waiting for the user's answer. The request itself uses code 200.
		if (Build.VERSION.SDK_INT >= 23) {
			TTGlobals.hasWriteExternalPermission = true;
			TTGlobals.hasRecordAudioPermission = true;

			ActivityCompat.requestPermissions(this.getActivity(), new String[]{
					Manifest.permission.RECORD_AUDIO,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.ACCESS_COARSE_LOCATION}, 200);

		}
		
		try {
			if (mProject != null) {

				mLabel.setText(getResources().getString(R.string.project) + ": " + mProject.getName());

				// Clears any views from an earlier build before the sections are added again.
				mLayout.removeAllViews();

				TTCProjectType project_config = mProject.getConfig();

				boolean header = false;

				// The global flag picks between the structure list, with per-section conditions
				// and ids, and the older list of plain section names.
				if(TTGlobals.isNewStructure) {

					TTCStructure mStructure;

					// Conditions are evaluated with the project as both entity arguments and no
					// third context.
					TTConditional conditional = new TTConditional(mProject, mProject, null);

					Iterator<TTCStructure> iterator = mProject.getStructures().iterator();

					while (iterator.hasNext()) {

						mStructure = iterator.next();

						// A missing condition counts as true, so a section without conditions is
						// visible and editable.
						boolean hasDisplayCondition = true;

						if (mStructure.getDisplayCondition() != null) {
							hasDisplayCondition = conditional.evaluateCondition(mStructure.getDisplayCondition());
						}

						boolean hasEditCondition = true;

						if (mStructure.getEditCondition() != null) {
							hasEditCondition = conditional.evaluateCondition(mStructure.getEditCondition());
						}

						int hasVisibility = View.VISIBLE;

						// A hidden section is still added, only with GONE. This keeps every built
						// structure at its own child index, which printHierarchy relies on.
						if (hasDisplayCondition == false) {
							hasVisibility = View.GONE;
						}

						// The section string picks the view type, and an unknown section adds
						// nothing. printHierarchy only skips "module.button", so an unknown
						// section would shift its child indices.
						if(mStructure.getSection().equals("folders")) {

							mFolders = new TTVFolders(this.getActivity(), this, mProject, mStructure);

							mFolders.setVisibility(hasVisibility);
							mLayout.addView(mFolders);

							mListFolders.add(mFolders);

						} else if(mStructure.getSection().equals("header")) {

							// Marks that the header sits inside the content layout, so the
							// separate header container below is left untouched.
							header = true;

							// Whether the project can be selected follows the header's edit
							// condition: false by default, true only when the condition holds.
							mProject.setSelectable(false);

							if(hasEditCondition == true) {
								mProject.setSelectable(true);
							}

							mEntityHeader = new TTVEntityHeader(this.getActivity(), this, mProject, mProject, hasDisplayCondition);

							mLayout.addView(mEntityHeader);

						} else if(mStructure.getSection().equals("attributegroup")) {

							// The attribute group configuration is looked up by the structure id,
							// for this user and package.
							TTCAttributeGroup mAttributeGroup = TTGlobals.sTabtoolDB.mDBConfig.getAttributeGroup(mUser, mPackage, mStructure.getId());

							TTVAttributeGroup mAttributeGroupView = new TTVAttributeGroup(this.getActivity(), mFragment, mProject, mProject, mAttributeGroup, mStructure.getId(), hasEditCondition);
							mAttributeGroupView.setVisibility(hasVisibility);
							mLayout.addView(mAttributeGroupView);

						} else if(mStructure.getSection().equals("crossreferences")) {

							// Each cross-reference section receives its relation groups and
							// display name from the structure entry.
							mRelationGroups = new TTVRelationGroups(this.getActivity(), this, mProject, mStructure.getRelationGroups(), mStructure.getName(), hasEditCondition);
							mRelationGroups.setVisibility(hasVisibility);
							mLayout.addView(mRelationGroups);

							mRelationGroupsList.add(mRelationGroups);

						} else if(mStructure.getSection().equals("shortcuts")) {

							mShortcuts = new TTVShortcuts(this.getActivity(), this, mProject, mProject, mStructure.getShortcuts(), mStructure.getName(), hasEditCondition);
							mShortcuts.setVisibility(hasVisibility);
							mLayout.addView(mShortcuts);

						} else if(mStructure.getSection().equals("label")) {

							// Labels take only the structure itself and carry no edit condition.
							TTVLabel label = new TTVLabel(this.getActivity(), mStructure);
							label.setVisibility(hasVisibility);
							mLayout.addView(label);

						} else if(mStructure.getSection().equals("asset.picture")) {

							// Picture views are also recorded in the list so that picture results
							// can find them by structure id.
							mPictures = new TTVPictures(this.getActivity(), this, mProject, mProject, mStructure.getName(), mStructure.getId(), hasEditCondition);
							mPictures.setVisibility(hasVisibility);
							mLayout.addView(mPictures);

							mListPictures.add(mPictures);

						} else if(mStructure.getSection().equals("asset.document")) {

							mDocuments = new TTVDocuments(this.getActivity(), this, mProject, mProject, mStructure.getName(), mStructure.getId(), hasEditCondition);
							mDocuments.setVisibility(hasVisibility);
							mLayout.addView(mDocuments);

						} else if(mStructure.getSection().equals("asset.report")) {

							mReports = new TTVReports(this.getActivity(), this, mProject, mProject, mStructure.getName(), mStructure.getId(), hasEditCondition);
							mReports.setVisibility(hasVisibility);
							mLayout.addView(mReports);

						} else if(mStructure.getSection().equals("asset.audio")) {

							mAudios = new TTVAudios(this.getActivity(), this, mProject, mProject, mStructure.getName(), mStructure.getId(), hasEditCondition);
							mAudios.setVisibility(hasVisibility);
							mLayout.addView(mAudios);

						} else if(mStructure.getSection().equals("asset.pin")) {

							// Only the last pin section built is kept in mMarkers, which is the
							// one the broadcast receiver refreshes.
							mMarkers = new TTVMarkers(this.getActivity(), this, mProject, mProject, mStructure.getName(), mStructure.getId(), hasEditCondition);
							mMarkers.setVisibility(hasVisibility);
							mLayout.addView(mMarkers);

						} else if(mStructure.getSection().equals("asset.signature")) {

							mSignatures = new TTVSignatures(this.getActivity(), this, mProject, mProject, mStructure.getName(), mStructure.getId(), hasEditCondition);
							mSignatures.setVisibility(hasVisibility);
							mLayout.addView(mSignatures);

						} else if(mStructure.getSection().equals("asset.note")) {

							mNotes = new TTVNotes(this.getActivity(), this, mProject, mProject, mStructure.getName(), mStructure.getId(), hasEditCondition);
							mNotes.setVisibility(hasVisibility);
							mLayout.addView(mNotes);

						} else if(mStructure.getSection().equals("module.button")) {

						}
					}
				} else {

					// Older mode: each known section name adds one view with a fixed resource
					// title and structure id "structure", always editable and never hidden. Names
					// that match no branch add nothing.
					for (String section : project_config.getEntitySections()) {

						if (section.equals("attributes")) {

							mAttributes = new TTVAttributes(this.getActivity(), this, mProject, "structure");
							mLayout.addView(mAttributes);
						}

						if (section.equals("folders")) {

							mFolders = new TTVFolders(this.getActivity(), this, mProject, null);
							mLayout.addView(mFolders);
						}

						if (section.equals("crossreferences")) {

							mRelations = new TTVRelationGroupsOld(this.getActivity(), this, mProject);
							mLayout.addView(mRelations);

						}

						if (section.equals("asset.note")) {

							mNotes = new TTVNotes(this.getActivity(), this, mProject, mProject, getResources().getString(R.string.notes), "structure", true);
							mLayout.addView(mNotes);
						}

						if (section.equals("asset.picture")) {

							mPictures = new TTVPictures(this.getActivity(), this, mProject, mProject, getResources().getString(R.string.pictures), "structure", true);
							mLayout.addView(mPictures);
						}

						if (section.equals("asset.document")) {

							mDocuments = new TTVDocuments(this.getActivity(), this, mProject, mProject, getResources().getString(R.string.documents), "structure", true);
							mLayout.addView(mDocuments);
						}

						if (section.equals("asset.report")) {
							mReports = new TTVReports(this.getActivity(), this, mProject, mProject, getResources().getString(R.string.reports), "structure", true);
							mLayout.addView(mReports);
						}

						if (section.equals("asset.audio")) {
							mAudios = new TTVAudios(this.getActivity(), this, mProject, mProject, getResources().getString(R.string.audios), "structure", true);
							mLayout.addView(mAudios);
						}

						if (section.equals("asset.pin")) {
							mMarkers = new TTVMarkers(this.getActivity(), this, mProject, mProject, getResources().getString(R.string.markers), "structure", true);
							mLayout.addView(mMarkers);
						}

						if (section.equals("asset.signature")) {
							mSignatures = new TTVSignatures(this.getActivity(), this, mProject, mProject, getResources().getString(R.string.signatures), "structure", true);
							mLayout.addView(mSignatures);
						}
					}
				}

				// When no header structure was seen, the header goes into the separate container,
				// with a status computed from the project's files by getStatus.
				if(header == false) {

					layout     = (LinearLayout) view.findViewById(R.id.project_header);
					layout.removeAllViews();

					List<TTMFile> list = TTGlobals.sTabtoolDB.getFiles(mProject);

					int status = getStatus(list);

					mProject.setStatus(status);

					mEntityHeader = new TTVEntityHeader(this.getActivity(), this, mProject, mProject, true);

					layout.addView(mEntityHeader);
				}

				// A single stored signature locks the project. Its attribute groups are then
				// disabled even on first display.
				long count = TTGlobals.sTabtoolDB.mDBAssets.countSignatures(mProject);

				if(count > 0) {

					mProject.setLocked(true);

					enableAttributes(mLayout, false);
				}

			}
		}
		catch (Exception e) {
			
			// Any exception during the build shows a short message and returns to the main
			// activity. CLEAR_TOP with NEW_TASK removes the activities above it from the stack.
			e.printStackTrace();
			
			TTGlobals.showShortMessage(getActivity(), getResources().getString(R.string.reset_error));
			
			Intent intent = new Intent(getActivity(), TTMainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			
			startActivity(intent);
	        
	        getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		}
		

		// The inflated view is returned even after the redirect, so the fragment still has a view
		// while the main activity starts.
		return view;
	}
    
    @Override
	public void onResume() {

        super.onResume();

		// The signature detail screen deletes signatures; the grid reloads them on return.
		if (mSignatures != null) mSignatures.update();

		// The dismissal goes through the main-looper handler, and any exception from it is only
		// logged so that resuming goes on.
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if(TTGlobals.sProgressDialog != null)
						TTGlobals.sProgressDialog.dismiss();
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		// Unregisters before the superclass call, while getActivity still returns the host.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mPinReceiver);
		super.onDestroy();
	}

    @Override
	public void onStart() {
		
		super.onStart();

	}
	
	@Override
	public void onStop() {
		
		super.onStop();
	}
	 
	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.previous) {

			// The page side reported by TTGlobals for the clicked view tells the project activity
			// how to go back.
			TTProjectActivity.previousFragment(this, this.getResources().getConfiguration(), TTGlobals.isLeftPage(this.getActivity(), v));
		}
	}
	
	/**
	 * Each block checks its own request code, and a block that matches skips only its own code
	 * when done. Blocks using "resultCode != 0" accept anything except RESULT_CANCELED, which is
	 * 0. The multi-pick blocks require RESULT_OK, which is -1.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The camera result is only handled with write permission granted, because the captured
        // image is read from external storage.
        if (requestCode == TTGlobals.ACTION_IMAGE_CAPTURE && resultCode != 0
        		&& ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
        	
        	// The camera writes to image.jpg in the external storage root; that is the same path
        	// placed in the capture intent further down.
        	TTFile tempFile = new TTFile(Environment.getExternalStorageDirectory().getPath()+"/"+"image.jpg");
        	
        	// The target is the selected project's entity directory plus the selected picture's
        	// file name.
        	TTFile sdFile = new TTFile(TTGlobals.getEntityPath(TTGlobals.mSelProject)+"/"+TTGlobals.mSelPicture.getFilename());
        	
        	try {
        		// A failed copy, including a source inside the app's data directory, throws and
        		// returns before anything is inserted.
        		this.copyFile(tempFile, sdFile);
        		
        		sdFile.setExternalPermission();

       		    ExifInterface exif_new = new ExifInterface(TTGlobals.getEntityPath(TTGlobals.mSelProject)+"/"+TTGlobals.mSelPicture.getFilename());
       		    
       		    float[] latLong = new float[2];
       		    
       		    exif_new.getLatLong(latLong);
       		    
       		    float latitude  = latLong[0];
       		    float longitude = latLong[1];
       		            
        	} 
        	catch (IOException e) { e.printStackTrace(); return; }
        	
        	// The name is the current time formatted with the asset date format, and the change
        	// time is set equal to the creation time.
        	TTGlobals.mSelPicture.setName(TTGlobals.DF_ASSET.format(System.currentTimeMillis()));
        	TTGlobals.mSelPicture.setCreatedAt(TTGlobals.getTimestamp());
        	TTGlobals.mSelPicture.setChangedAt(TTGlobals.mSelPicture.getCreatedAt());
			
        	// The picture row is inserted before it is shown, so the views receive a stored asset.
        	TTGlobals.mSelPicture.insert();
        	
        	Iterator<TTVPictures> iterator = mListPictures.iterator();
        	
        	while(iterator.hasNext()) {
        		
        		TTVPictures mPictures = iterator.next();
        		
        		// Matches on the selected picture's structure id, so only the section that started
        		// the capture gets the new picture.
        		if(mPictures.getStructure().equals(TTGlobals.mSelPicture.getStructure())) {
        			
        			mPictures.addPicture(TTGlobals.mSelPicture);
        		}
        	}
        	
        	// Delete the temporary camera image
			tempFile.delete();
        	
        	// Offers another photo. "Yes" prepares a new picture in the same structure, makes it
        	// the selected one and relaunches the camera with the same request code. The loop goes
        	// on until the user answers "no".
        	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setMessage(getActivity().getResources().getString(R.string.msg_new_picture)).setCancelable(false).setPositiveButton(getActivity().getResources().getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					TTMPicture picture = new TTMPicture(mProject, mProject);

		        	picture.setName(TTGlobals.DF_ASSET.format(System.currentTimeMillis()));
					picture.setDescription("");
		        	// The type is fixed to "jpg" because the camera always writes a JPEG to
		        	// image.jpg.
		        	picture.setType("jpg");
		        	picture.setStructure(TTGlobals.mSelPicture.getStructure());
		        	
					TTGlobals.mSelPicture = picture;
					
					final String fileInput = Environment.getExternalStorageDirectory().getPath() + "/image.jpg";
					
					Intent outputIntent = null;

					Uri outputFileUri = Uri.fromFile(new File(fileInput));

					outputIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					outputIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
					
					// Started through mFragment so that the result comes back to this fragment's
					// onActivityResult.
					mFragment.startActivityForResult(outputIntent, TTGlobals.ACTION_IMAGE_CAPTURE);
				}
			});
			
			builder.setNegativeButton(getActivity().getResources().getString(R.string.msg_no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
        }

		// Several chosen items arrive as clip data, while a single item may arrive only as the
		// intent data; the two branches cover both.
		if (requestCode == TTGlobals.ACTION_IMAGE_PICK_MULT && resultCode == Activity.RESULT_OK) {
			
			Uri uri = null;
			
			if (data.getClipData() != null) {

				int count = data.getClipData().getItemCount();
	            int currentItem = 0;
	            
	            // Each item becomes its own picture asset in the selected picture's structure.
	            while(currentItem < count) {
	                
					uri  = data.getClipData().getItemAt(currentItem).getUri();
	                
	                TTMPicture assetFile = new TTMPicture(mProject, mProject);
		        	
		        	// The name is the project name plus a timestamp. Items handled within the same
		        	// formatted time unit can get equal names.
		        	assetFile.setName(mProject.getName()+" "+TTGlobals.DF_ASSET.format(System.currentTimeMillis()));
					assetFile.setDescription("Bild von "+TTGlobals.mSelPicture.getName()+", "+mProject.getName());
		        	// The "jpg" type is overwritten at once by the extension that getMimeType
		        	// derives from the URI, so the final type follows the picked file.
		        	assetFile.setType("jpg");
		        	assetFile.setStructure(TTGlobals.mSelPicture.getStructure());
		        	assetFile.setType(getMimeType(this.getActivity(), uri));
		        	
		        	TTFile sdFile = new TTFile(TTGlobals.getEntityPath(mProject)+"/"+assetFile.getFilename());
		        	
		        	// A failed copy skips only this item. The counter is still advanced so the
		        	// loop goes on with the next one.
		        	if (!this.copyFile(uri, sdFile)) { currentItem = currentItem + 1; continue; }
					
					sdFile.setExternalPermission();

					assetFile.setCreatedAt(TTGlobals.getTimestamp());
		        	assetFile.setChangedAt(TTGlobals.mSelPicture.getCreatedAt());
	                
					// The insert happens only after the file has been copied successfully.
					assetFile.insert();

		        	Iterator<TTVPictures> iterator = mListPictures.iterator();

		        	while(iterator.hasNext()) {

		        		TTVPictures mPictures = iterator.next();

		        		if(mPictures.getStructure().equals(TTGlobals.mSelPicture.getStructure())) {

		        			mPictures.addPicture(assetFile);
		        		}
		        	}
					
	                currentItem = currentItem + 1;
	            }
            }
            else if(data.getData() != null) {
            	
            	uri = data.getData();
            	
            	TTMPicture assetFile = new TTMPicture(mProject, mProject);
 		       
	        	assetFile.setName(mProject.getName()+" "+TTGlobals.DF_ASSET.format(System.currentTimeMillis()));
				assetFile.setDescription("Bild von "+TTGlobals.mSelPicture.getName()+", "+mProject.getName());
	        	assetFile.setType("jpg");
	        	assetFile.setStructure(TTGlobals.mSelPicture.getStructure());
	        	assetFile.setType(getMimeType(this.getActivity(), uri));
	        	
	        	TTFile sdFile = new TTFile(TTGlobals.getEntityPath(mProject)+"/"+assetFile.getFilename());
	        	
	        	// In the single-item case a failed copy ends the handling, and no row is inserted.
	        	if (!this.copyFile(uri, sdFile)) return;
				
				sdFile.setExternalPermission();
	        	
	        	assetFile.setCreatedAt(TTGlobals.getTimestamp());
	        	assetFile.setChangedAt(TTGlobals.mSelPicture.getCreatedAt());
	        	
	        	assetFile.insert();

				Iterator<TTVPictures> iterator = mListPictures.iterator();

				while (iterator.hasNext()) {

					TTVPictures mPictures = iterator.next();

					if (mPictures.getStructure().equals(TTGlobals.mSelPicture.getStructure())) {

						mPictures.addPicture(assetFile);
					}
				}
            }
        }

        if (requestCode == TTGlobals.ACTION_IMAGE_PICK && resultCode != 0) {
           
        	Uri File = data.getData();
        	
        	String sdcardPath  = File.getPath();
        	
        	String uriPath = File.getPath();
        	
        	String uriScheme = File.getScheme();
        	
        	if(uriScheme.equals("content")) {

        		Cursor cursor = getActivity()
				         	    .getContentResolver()
				         	    .query(File, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);

        		if (cursor != null) {
        			try {
    		    	
	        	    	if (cursor.moveToFirst()) {
	        	    		String displayName = cursor.getString(0);
	        	    	}
        			} 
        			catch (Exception e) {
    		    	
        				e.printStackTrace();
        			} 
        			finally {
        			
        	    		cursor.close();
        	    	}
        		}
        	}
			
        	// The extension is set on the selected picture before its file name is built for the
        	// copy target.
        	String mimeType  = getMimeType(this.getActivity(), File);
        	
        	TTGlobals.mSelPicture.setType(mimeType);
        	
        	TTFile sdFile = new TTFile(TTGlobals.getEntityPath(mProject)+"/"+TTGlobals.mSelPicture.getFilename());
        	
       	    this.copyFile(File, sdFile);
        	
       	    sdFile.setExternalPermission();
        	
        	TTGlobals.mSelPicture.setName(mProject.getName()+" "+TTGlobals.DF_ASSET.format(System.currentTimeMillis()));
        	// Built after the name is set, so the description contains the new timestamped name.
        	TTGlobals.mSelPicture.setDescription("Bild von "+TTGlobals.mSelPicture.getName()+", "+TTGlobals.mSelProject.getName());
        	TTGlobals.mSelPicture.setCreatedAt(TTGlobals.getTimestamp());
        	TTGlobals.mSelPicture.setChangedAt(TTGlobals.mSelPicture.getCreatedAt());
        	
			TTGlobals.mSelPicture.insert();

			Iterator<TTVPictures> iterator = mListPictures.iterator();

			while (iterator.hasNext()) {

				TTVPictures mPictures = iterator.next();

				if (mPictures.getStructure().equals(TTGlobals.mSelPicture.getStructure())) {

					mPictures.addPicture(TTGlobals.mSelPicture);
				}
			}
        }
        
        // Same two-way handling as the multi picture pick, but every document goes to mDocuments,
        // the last document section built.
        if (requestCode == TTGlobals.ACTION_DOCUMENT_PICK_MULT && resultCode == Activity.RESULT_OK) {
        	
        	Uri uri = null;
			
			if (data.getClipData() != null) {
	            
				int count = data.getClipData().getItemCount();
	            int currentItem = 0;
	            
	            while(currentItem < count) {
	            	
                    uri  = data.getClipData().getItemAt(currentItem).getUri();
                    
                    TTMDocument assetFile = new TTMDocument(mProject, mProject);
		        	
		        	// getAssetName gives the base name, and a timestamp is added in parentheses. A
		        	// content URI whose display name is "offer.pdf" yields "offer (…)" with the
		        	// formatted time.
		        	assetFile.setName(getAssetName(uri)+" "+"("+TTGlobals.DF_ASSET.format(System.currentTimeMillis())+")");
					assetFile.setDescription("Dokument von "+TTGlobals.mSelDocument.getName()+", "+mProject.getName());
		        	assetFile.setStructure(TTGlobals.mSelDocument.getStructure());
		        	assetFile.setType(getMimeType(this.getActivity(), uri));
		        	
		        	TTFile sdFile = new TTFile(TTGlobals.getEntityPath(mProject)+"/"+assetFile.getFilename());
		        	
		        	// A failed copy skips the item without inserting it, and the counter still
		        	// moves on.
		        	if (!this.copyFile(uri, sdFile)) { currentItem = currentItem + 1; continue; }
					
					sdFile.setExternalPermission();

					assetFile.setCreatedAt(TTGlobals.getTimestamp());
		        	// Unlike the picture picks, the change time here copies the new document's own
		        	// creation time.
		        	assetFile.setChangedAt(assetFile.getCreatedAt());
	                
					assetFile.insert();
					
					mDocuments.addDocument(assetFile);

					currentItem = currentItem + 1;
                }
            }
            else if(data.getData() != null) {
            	
            	uri = data.getData();
            	
                TTMDocument assetFile = new TTMDocument(mProject, mProject);
	        	
	        	assetFile.setName(getAssetName(uri)+" "+"("+TTGlobals.DF_ASSET.format(System.currentTimeMillis())+")");
				assetFile.setDescription("Dokument von "+TTGlobals.mSelDocument.getName()+", "+mProject.getName());
	        	assetFile.setStructure(TTGlobals.mSelDocument.getStructure());
	        	assetFile.setType(getMimeType(this.getActivity(), uri));
	        	
	        	TTFile sdFile = new TTFile(TTGlobals.getEntityPath(mProject)+"/"+assetFile.getFilename());
	        	
	        	// A failed single copy returns before the insert.
	        	if (!this.copyFile(uri, sdFile)) return;
				
				sdFile.setExternalPermission();
                
				assetFile.setCreatedAt(TTGlobals.getTimestamp());
	        	assetFile.setChangedAt(assetFile.getCreatedAt());
                
				assetFile.insert();
				
				mDocuments.addDocument(assetFile);
            }
        }

        if (requestCode == TTGlobals.ACTION_DOCUMENT_PICK && resultCode != 0) {
           
        	Uri file = data.getData();
        	
        	String sdcardPath  = file.getPath();
        	
        	String uriPath = file.getPath();
        	
        	String uriScheme = file.getScheme();
        	
        	// For content URIs the display name replaces the URI path, so the name below comes
        	// from the provider rather than an opaque id.
        	if(uriScheme.equals("content")) {

        		Cursor cursor = getActivity()
				         	    .getContentResolver()
				         	    .query(file, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);

        		if (cursor != null) {
        			try {
    		    	
	        	    	if (cursor.moveToFirst()) {
	        	    		uriPath = cursor.getString(0);
	        	    	}
        			} 
        			catch (Exception e) {
    		    	
        				e.printStackTrace();
        			} 
        			finally {
        			
        	    		cursor.close();
        	    	}
        		}
        	}
			
        	String mimeType  = getMimeType(this.getActivity(), file);
        	
        	TTGlobals.mSelDocument.setType(mimeType);
        	
        	// Takes the text between the last slash and the last dot. For example,
        	// "/docs/plan.v2.pdf" gives "plan.v2", and "/docs/readme" gives "readme".
        	if(uriPath.indexOf('.') != -1) {
        		
        		TTGlobals.mSelDocument.setName(uriPath.substring(uriPath.lastIndexOf('/')+1, uriPath.lastIndexOf('.')));
        	}
        	else {
        		
        		TTGlobals.mSelDocument.setName(uriPath.substring(uriPath.lastIndexOf('/')+1, uriPath.length()));
        	}
        	
        	// The file name is built after the type has been set from the extension.
        	TTFile sdFile = new TTFile(TTGlobals.getEntityPath(mProject)+"/"+TTGlobals.mSelDocument.getFilename());
        	
       	    this.copyFile(file, sdFile);
        	
       	    sdFile.setExternalPermission();
        	
        	TTGlobals.mSelDocument.setCreatedAt(TTGlobals.getTimestamp());
        	TTGlobals.mSelDocument.setChangedAt(TTGlobals.mSelDocument.getCreatedAt());
        	
			TTGlobals.mSelDocument.insert();
			
			mDocuments.addDocument(TTGlobals.mSelDocument);
        }
        
        // The recorder writes record.m4a in the external storage root, so the type is fixed to
        // "m4a" before the target file name is built.
        if (requestCode == TTGlobals.ACTION_AUDIO_RECORD && resultCode != 0) {
        	
        	TTGlobals.mSelAudio.setType("m4a");
        	
        	String inputFile = Environment.getExternalStorageDirectory().getPath() + "/" + "record" + ".m4a";
        	TTFile sdFile = new TTFile(inputFile);
        	
        	TTFile tcdFile = new TTFile(TTGlobals.getEntityPath(mProject)+"/"+TTGlobals.mSelAudio.getFilename());
        	
        	try {
        		// A failed copy is logged and returns, so no audio row is inserted.
        		this.copyFile(sdFile, tcdFile);
        		
        		tcdFile.setExternalPermission(); 
        	} 
        	catch (IOException e) { e.printStackTrace(); return; }
        	
        	TTGlobals.mSelAudio.setCreatedAt(TTGlobals.getTimestamp());
        	TTGlobals.mSelAudio.setChangedAt(TTGlobals.mSelAudio.getCreatedAt());
        	
			TTGlobals.mSelAudio.insert();

			mAudios.addAudio(TTGlobals.mSelAudio);
        }
        
        if (requestCode == TTGlobals.ACTION_AUDIO_PICK && resultCode != 0) {
        	
        	Uri uri = data.getData();
        	
        	String path = uri.getPath();
        	
        	// Name and extension come from the last path segment. For example, "/music/take1.m4a"
        	// gives name "take1" and type "m4a", and a segment without a dot gives type "".
        	String name = path.substring(path.lastIndexOf('/')+1);
        	
        	String extension = name.indexOf('.') != -1 ? name.substring(name.lastIndexOf('.')+1) : "";
        	
        	TTGlobals.mSelAudio.setType(extension);
        	
        	TTGlobals.mSelAudio.setName(name.indexOf('.') != -1 ? name.substring(0, name.lastIndexOf('.')) : name);
        	
        	// The URI path is used directly as a file path rather than going through the
        	// ContentResolver.
        	TTFile inputFile = new TTFile(path);
        	
        	TTFile outputFile = new TTFile(TTGlobals.getEntityPath(mProject)+"/"+TTGlobals.mSelAudio.getFilename());
        	
        	try {
        		
        		this.copyFile(inputFile, outputFile);
        		
        		outputFile.setExternalPermission(); 
        	} 
        	catch (IOException e) { e.printStackTrace(); return; }
        	
        	// The name taken from the file is replaced after the copy with the project name plus a
        	// timestamp.
        	TTGlobals.mSelAudio.setName(mProject.getName()+" "+TTGlobals.DF_ASSET.format(System.currentTimeMillis()));
    		
        	TTGlobals.mSelAudio.setCreatedAt(TTGlobals.getTimestamp());
        	TTGlobals.mSelAudio.setChangedAt(TTGlobals.mSelAudio.getCreatedAt());
        	
			TTGlobals.mSelAudio.insert();	

			mAudios.addAudio(TTGlobals.mSelAudio);
        }
        
        if (requestCode == TTGlobals.ACTION_SIGNATURE_CAPTURE && resultCode != 0) {
        	
        	// The signature screen has already written the image to the entity path; only its
        	// permission is set here.
        	TTFile sdFile = new TTFile(TTGlobals.getEntityPath(mProject)+"/"+TTGlobals.mSelSignature.getFilename());
        	
        	sdFile.setExternalPermission();
        	
        	TTGlobals.mSelSignature.setCreatedAt(TTGlobals.getTimestamp());
        	TTGlobals.mSelSignature.setChangedAt(TTGlobals.mSelSignature.getCreatedAt());

        	// The signature's name comes from the "signaturename" extra of the result.
        	String name = data.getStringExtra("signaturename");

        	TTGlobals.mSelSignature.setName(name);

			TTGlobals.mSelSignature.insert();

			mSignatures.addSignature(TTGlobals.mSelSignature);

			// The first signature locks an unlocked project. The header is redrawn with the lock
			// state and the attribute groups are disabled.
			if(mProject.isLocked() == false) {

				if(mSignatures.size() > 0) {

					mProject.setLocked(true);

					mEntityHeader.changeHeader(mProject.getStatus(), mProject.getName(), mProject.isLocked());

					enableAttributes(mLayout, false);
				}
			}
        }

		if (requestCode == TTGlobals.ACTION_SKETCH_CAPTURE && resultCode != 0) {
			
			// As with signatures, the sketch screen has already written the file, and only the
			// record is completed here.
			TTFile sdFile = new TTFile(TTGlobals.getEntityPath(mProject)+"/"+TTGlobals.mSelPicture.getFilename());
			
			sdFile.setExternalPermission();
			
			TTGlobals.mSelPicture.setName(mProject.getName()+" "+TTGlobals.DF_ASSET.format(System.currentTimeMillis()));
			TTGlobals.mSelPicture.setCreatedAt(TTGlobals.getTimestamp());
			TTGlobals.mSelPicture.setChangedAt(TTGlobals.mSelPicture.getCreatedAt());

			TTGlobals.mSelPicture.insert();

			Iterator<TTVPictures> iterator = mListPictures.iterator();

			while(iterator.hasNext()) {

				TTVPictures mPictures = iterator.next();

				if(mPictures.getStructure().equals(TTGlobals.mSelPicture.getStructure())) {

					mPictures.addPicture(TTGlobals.mSelPicture);
				}
			}

		}

		// Every picture section reloads after an edit, whatever the result code, because the
		// edited picture's section is not tracked.
		if (requestCode == TTGlobals.ACTION_IMAGE_EDIT) {

			Iterator<TTVPictures> iterator = mListPictures.iterator();

			while(iterator.hasNext()) {

				TTVPictures mPictures = iterator.next();

				mPictures.update();
			}
		}

		// The position string from the map screen is stored on the selected atom, saved with a new
		// change time, and mirrored on the selected GPS view.
		if (requestCode == TTGlobals.ACTION_MAP_POSITION && resultCode != 0) {

			if(data != null) {

				String position = data.getStringExtra("GPS Position");

				TTGlobals.mSelAtom.setValue(position);

				TTGlobals.mSelAtom.setChangedAt(TTGlobals.getTimestamp());

				TTGlobals.mSelAtom.save();

				TTGlobals.mSelGpsPosition.setValue(position);
			}
		}
    }

	private String getRealPathFromURI(Context context, Uri contentUri) {

		String[] proj = { MediaStore.Images.Media.DATA };

		Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);

		int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

		cursor.moveToFirst();

		String path = cursor.getString(columnIndex);

		cursor.close();

		return path;
	}

    /**
     * Copies in 1 KB chunks. It refuses any source inside the app's data directory. Errors reach
     * the caller.
     */
    private void copyFile(TTFile src, TTFile dst) throws IOException {
	    	
		// Canonical paths resolve symbolic links and ".." before the comparison, so indirect paths
		// into the data directory are refused too.
		if (isAppPrivateFile(src)) {

			throw new IOException("Source file is not accessible: " + src.getPath());
		}

		InputStream in = null;
		OutputStream out = null;
		
		try {
		    	
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			
			byte[] buf = new byte[1024];

			int len;

			// The stream returns -1 at its end, which ends the loop; each pass writes only the
			// bytes actually read.
			while ((len = in.read(buf)) > 0) {

				out.write(buf, 0, len);
			}
		}
		finally {
			    	
		    	if (in != null) in.close();
		    	if (out != null) out.close();
		 }
	}
	
	/**
	 * Content and file URIs both go through the ContentResolver. Errors are logged, not thrown;
	 * the result tells whether the copy was made.
	 */
	private boolean copyFile(Uri src, TTFile dst) {
    	
		InputStream in = null;
		OutputStream out = null;
		
		try {
		    	
			// Only file URIs are checked against the app's data directory. Content URIs are opened
			// directly through the ContentResolver.
			if ("file".equalsIgnoreCase(src.getScheme()) && src.getPath() != null
					&& isAppPrivateFile(new File(src.getPath()))) {

				throw new IOException("Source file is not accessible: " + src.getPath());
			}

			in  = getActivity().getContentResolver().openInputStream(src);
			out = new FileOutputStream(dst);
			
			byte[] buf = new byte[1024];
			
			int len;

			while ((len = in.read(buf)) > 0) {

				out.write(buf, 0, len);
			}
			// True is returned only after the whole stream has been copied. Both streams are still
			// closed in the finally block.
			return true;
		}
		catch (Exception e) {
			    	
		    	e.printStackTrace();
		    	// Any failure, including a refused private source, only logs and returns false,
		    	// and the callers skip or return on that.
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
	 * Compares canonical paths. The separator is added so that a sibling directory sharing the
	 * prefix does not match; for example, "/data/data/app.pkg2/x" is not inside
	 * "/data/data/app.pkg".
	 */
	private boolean isAppPrivateFile(File file) throws IOException {

		String dataDir = new File(getActivity().getApplicationInfo().dataDir).getCanonicalPath();

		String path = file.getCanonicalPath();

		return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
	}

	/**
	 * Refreshes in place through printHierarchy, and only once a project was loaded from the
	 * arguments.
	 */
	public void update() {

		if(mProject != null) {

			printHierarchy(mLayout);
		}
	}

	/**
	 * Detaching and attaching the fragment again rebuilds its view through onCreateView. On API
	 * 26+, reordering is turned off for this transaction. The global screen scroll is then
	 * animated to its current X position.
	 */
	public void updateOld() {
		
		FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
		
		if(Build.VERSION.SDK_INT >= 26) {
			
			fragmentTransaction.setReorderingAllowed(false);
		}
		
		fragmentTransaction.detach(this).attach(this).commit();
			
		ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX", TTGlobals.sScreenScroll.getScrollX()).setDuration(TTGlobals.SCROLL_DURATION).start();
	}

	/**
	 * Only the direct children that are attribute groups are changed; all other sections keep
	 * their state.
	 */
	private static void enableAttributes(ViewGroup layout, boolean enabled) {

		for(int i = 0; i < layout.getChildCount(); i++) {

			if(layout.getChildAt(i) instanceof TTVAttributeGroup) {

				enable((ViewGroup) layout.getChildAt(i), enabled);
			}
		}
	}

	/**
	 * Recurses through nested groups and sets the flag on each group and each leaf view. ListViews
	 * are skipped together with their rows.
	 */
	private static void enable(ViewGroup layout, boolean enabled) {

		layout.setEnabled(enabled);

		for(int i = 0; i < layout.getChildCount(); i++) {

			View child = layout.getChildAt(i);

			if(child instanceof ViewGroup) {

				if(child instanceof ListView) {

					continue;
				}

				enable((ViewGroup) child, enabled);
			}
			else {

				child.setEnabled(enabled);
			}
		}
 	}

	/**
	 * Returns a file extension rather than a MIME type. For content URIs the provider's type is
	 * mapped, so "application/pdf" becomes "pdf". Other URIs use the extension of their path.
	 */
	public static String getMimeType(final Context context,final Uri uri) {

		String result;

		if(uri.getScheme().equals("content")) {

			result = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
		}
		else {

			result = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
		}

		return result;
	}

	/**
	 * Reads from the static scroll view, which is the one from the last inflated project view.
	 */
	public int getScrollY() {

		return mScroll.getScrollY();
	}

	public void setScrollY(int y) {

		mScroll.scrollTo(0, y);
	}

	private void saveFile(Uri input, File output) {

		try {

			File file = new File(input.toString());

	        FileChannel inChannel    = new FileInputStream(file).getChannel();
	        FileChannel outChannel   = new FileOutputStream(output).getChannel();

	        outChannel.transferFrom(inChannel, 0, inChannel.size());

	        inChannel.close();
	        outChannel.close();
	    }
	    catch (IOException e) {

	    	e.printStackTrace();
	    }
	}

	public TTVEntityHeader getHeader() {

		return mEntityHeader;
	}

	public TTVDocuments getDocuments() {

		return mDocuments;
	}

	public TTVSignatures getSignatures() {

		return mSignatures;
	}

	/**
	 * Public counterpart that re-enables every attribute group in the content layout.
	 */
	public void enableAttributes() {

		enableAttributes(mLayout, true);
	}

	/**
	 * Reloads the project by id for this user, so conditions are evaluated against fresh data. The
	 * child index then moves with the structure list. This only lines up because onCreateView
	 * added one child per structure except "module.button", which is skipped here before the index
	 * moves.
	 */
	public void printHierarchy(ViewGroup layout) {

		mProject = TTGlobals.sTabtoolDB.getProject(mUser, mProject.getId());

		TTConditional conditional = new TTConditional(mProject, mProject, null);

		int index = 0;

		boolean headerFound = false;

		for(TTCStructure mStructure : mProject.getStructures()) {

			boolean hasDisplayCondition = true;

			if(mStructure.getDisplayCondition() != null) {

				hasDisplayCondition = conditional.evaluateCondition(mStructure.getDisplayCondition());
			}

			boolean hasEditCondition = true;

			if (mStructure.getEditCondition() != null) {

				hasEditCondition = conditional.evaluateCondition(mStructure.getEditCondition());
			}

			int hasVisibility = View.VISIBLE;

			if(hasDisplayCondition == false) {

				hasVisibility = View.GONE;
			}

			if (mStructure.getSection().equals("module.button")) {
				continue;
			}

			// Past the last child this is null, so no branch matches and only the index moves on.
			View v = layout.getChildAt(index);

			if (v instanceof TTVFolders) {

				TTVFolders mTTVFolders = (TTVFolders) v;

				mTTVFolders.setVisibility(hasVisibility);

				mTTVFolders.update();

			} else if (v instanceof TTVEntityHeader) {

				// A header in the content means the separate header container needs no rebuild at
				// the end.
				TTVEntityHeader mTTVEntityHeader = (TTVEntityHeader) v;

				headerFound = true;

			} else if (v instanceof TTVRelationGroups) {

				TTVRelationGroups mTTVRelationGroups = (TTVRelationGroups) v;

				mTTVRelationGroups.setVisibility(hasVisibility);

				mTTVRelationGroups.update();

			} else if (v instanceof TTVNotes) {

				((TTVNotes) v).update(hasVisibility, hasEditCondition);

			} else if(v instanceof TTVPictures) {

				((TTVPictures) v).update(hasVisibility, hasEditCondition);

			} else if (v instanceof TTVDocuments) {

				((TTVDocuments) v).update(hasVisibility, hasEditCondition);

			} else if (v instanceof TTVReports) {

				((TTVReports) v).update(hasVisibility, hasEditCondition);

			} else if (v instanceof TTVAudios) {

				((TTVAudios)v).update(hasVisibility, hasEditCondition);

			} else if (v instanceof TTVSignatures) {

				((TTVSignatures)v).update(hasVisibility, hasEditCondition);

			} else if(v instanceof TTVMarkers) {

				((TTVMarkers)v).update(hasVisibility, hasEditCondition);

			} else if(v instanceof TTVLabel) {

				((TTVLabel) v).setVisibility(hasVisibility);

			} else if (v instanceof TTVAttributeGroup) {

				TTVAttributeGroup mTTVAttributeGroup = (TTVAttributeGroup) v;

				ViewGroup layout2 = (ViewGroup) v;

				String id = mTTVAttributeGroup.getStructure();

				// Attribute groups are rebuilt and re-inserted at the same position
				mLayout.removeView(layout2);

				// The replacement is built from freshly loaded configuration with the current edit
				// condition. Inserting it at the same index keeps the children aligned with the
				// structures.
				TTCAttributeGroup mAttributeGroup = TTGlobals.sTabtoolDB.mDBConfig.getAttributeGroup(mUser,
						mPackage, id);

				// Without an attached activity, the group stays removed and no replacement is
				// added.
				if(getActivity() != null) {

					TTVAttributeGroup mAttributeGroupView = new TTVAttributeGroup(this.getActivity(), this.mFragment,
							mProject, mProject, mAttributeGroup, id, hasEditCondition);

					mAttributeGroupView.setVisibility(hasVisibility);

					mLayout.addView(mAttributeGroupView, index);
				}
			}

			index++;
		}

		// Without a header in the content, the separate container's header is rebuilt with a
		// status recomputed from the files.
		if(headerFound == false) {

			this.layout.removeAllViews();

			List<TTMFile> list = TTGlobals.sTabtoolDB.getFiles(mProject);

			int status = getStatus(list);

			mProject.setStatus(status);

			mEntityHeader = new TTVEntityHeader(this.getActivity(), this, mProject, mProject, true);

			this.layout.addView(mEntityHeader);
		}

		// Closes a progress dialog that the caller may have opened before the refresh.
		if(TTGlobals.sProgressDialog != null)
			TTGlobals.sProgressDialog.dismiss();

	}

	/**
	 * Starts at gray. Green and yellow overwrite the status in list order, and red ends the loop
	 * at once. For example, [yellow, green] gives green, [green, red, yellow] gives red, and an
	 * empty list gives gray.
	 */
	private int getStatus(List<TTMFile> list) {

		Iterator<TTMFile> iterator = list.iterator();

		int status = TTMFile.STATUS_GRAY;

		// Status 1 takes precedence and ends the search
		while(iterator.hasNext()) {

			TTMFile mFile = iterator.next();

			if(mFile.getStatus() == TTMFile.STATUS_GREEN) {

				status = mFile.getStatus();
			}

			if(mFile.getStatus() == TTMFile.STATUS_YELLOW) {

				status = mFile.getStatus();
			}

			if(mFile.getStatus() == TTMFile.STATUS_RED) {

				status = mFile.getStatus();

				break;
			}
		}

		return status;

	}

	/**
	 * Content URIs take the provider's display name, and other URIs use their path. The result is
	 * the last segment without its final extension.
	 */
	private String getAssetName(Uri uri) {

		String path = uri.getPath();

		String scheme = uri.getScheme();

		if(scheme.equals("content")) {

			Cursor cursor = getActivity()
					.getContentResolver()
					.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);

			if (cursor != null) {

				try {

					if (cursor.moveToFirst()) {

						path = cursor.getString(0);
					}
				}
				catch (Exception e) {

					e.printStackTrace();
				}
				finally {

					cursor.close();
				}
			}
		}

		String name = path;

		// For example, a display name "Q3 report.pdf" gives "Q3 report", and "/files/notes" gives
		// "notes".
		if(path.indexOf('.') != -1) {

			name = path.substring(path.lastIndexOf('/')+1, path.lastIndexOf('.'));
		}
		else {

			name = path.substring(path.lastIndexOf('/')+1, path.length());
		}

		return name;
	}

}
