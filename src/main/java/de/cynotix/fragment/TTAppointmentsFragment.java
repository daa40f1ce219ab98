/*
 * Shows the appointment files of the selected projects in the package passed in the arguments,
 * plus the package's own appointment files, in one list sorted by appointment value. The list is
 * filtered by a status radio group and a name search box, and both feed doSearch. doSearch
 * rebuilds the adapter from mFiles into mResults. A tap opens the entry as a project or a file
 * page, either in the next container or in a new container scrolled into view. A long press asks
 * to confirm, deletes the entry, and then reloads everything through update.
 */
package de.cynotix.fragment;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.TTMainActivity;
import de.cynotix.activity.TTProjectActivity;
import de.cynotix.adapter.TTAppointmentAdapter;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMProject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class TTAppointmentsFragment extends Fragment implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener, View.OnClickListener{
	/**
	 * Kept so the anonymous callbacks and handleFiles/handleProjects can pass this fragment to
	 * TTGlobals.removeHiddenFragments.
	 */
	private Fragment mFragment = this;
	private TextView mFileTypeLabel;
	private ListView mListView;
	private ImageButton mBack;
	private TextView mLabel;
	private RadioGroup radioGroup;
	private EditText search;
	/**
	 * Full sorted list loaded from the database; the source that every filter pass reads from.
	 */
	private List<TTMFile> mFiles;
	/**
	 * What the list currently shows; it is either the same object as mFiles (status "all" with
	 * empty search) or a new filtered list, and long-press positions index into it.
	 */
	private List<TTMFile> mResults;
	/**
	 * Position of the last long-pressed row, saved so the dialog's positive button can find the
	 * entry after the listener has returned.
	 */
	private int mPosition;
	private TTAppointmentAdapter mAdapter;

	/**
	 * Bound to the main looper in onCreateView, so runOnUiThread works only after the view has
	 * been created.
	 */
	Handler handler;
	private TTMPackage mPackage;
	
	/**
	 * Posts to the main looper even when already on it, so the runnable runs in a later message
	 * rather than immediately.
	 */
	private void runOnUiThread(Runnable runnable)
	{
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

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
			View mView = inflater.inflate(R.layout.fragment_appointments, container, false);
			handler = new Handler( getActivity().getMainLooper() );
			Bundle extras = getArguments();
			if (extras != null){
				// Without a "Package" argument mPackage stays null and the database calls below
				// throw, which sends control to the catch block.
				mPackage = (TTMPackage) extras.getParcelable("Package");
			  }
			
			mBack        = (ImageButton) mView.findViewById(R.id.previous);
			mBack.setOnClickListener(this);
			radioGroup   = (RadioGroup) mView.findViewById(R.id.status);
			// Any status change re-filters using the current search text, so the two filters
			// always combine.
			radioGroup.setOnCheckedChangeListener (new RadioGroup.OnCheckedChangeListener() { 
		 		 public void onCheckedChanged(RadioGroup rGroup, int checkedId) {
		 			doSearch(checkedId,search.getText().toString());  
		 		 }
		  });
			search       = (EditText) mView.findViewById(R.id.search);
			// Each keystroke re-filters using the checked status; onTextChanged already has the
			// new text, so afterTextChanged has nothing to do.
			search.addTextChangedListener(new TextWatcher(){
		 	public void  onTextChanged (CharSequence s, int start, int before, int count)
		 	{
		 		int id = radioGroup.getCheckedRadioButtonId();
		 		doSearch(id,s.toString());  
		 	}
		 	public void beforeTextChanged (CharSequence s, int start, int count, int after) {}
		 	public void afterTextChanged (Editable s){}
		 });
			
		try
		{
			// Selects "all" as the starting status so the first filter pass shows every entry.
			radioGroup.check(R.id.all);
			mLabel        = (TextView)mView.findViewById(R.id.label);
			mLabel.setText(getResources().getString(R.string.appointments));
			
			mListView     = (ListView) mView.findViewById(R.id.filelist);
			mFiles = new ArrayList<TTMFile>();
			// Collects appointment files per selected project first, then the package-level ones
			// below, all into the same list.
			List<TTMProject> listProjects = TTGlobals.sTabtoolDB.getProjects(mPackage, TTMProject.SELECTED);
			for(TTMProject projekt : listProjects){
				List<TTMFile> listFiles = TTGlobals.sTabtoolDB.getAppointmentFiles(mPackage.getUser(), mPackage , projekt);
				mFiles.addAll(listFiles);		
			}
			
			List<TTMFile> listFiles = TTGlobals.sTabtoolDB.getAppointmentFiles(mPackage.getUser(), mPackage);
			mFiles.addAll(listFiles);	
			
			// Sorts ascending by getAppointment; for example values 300, 100, 200 become 100, 200,
			// 300. Collections.sort is stable, so equal values keep insertion order and project
			// files stay ahead of package files.
			Collections.sort(mFiles, new Comparator<TTMFile>() {
                
		        @Override
		        public int compare(TTMFile lhs, TTMFile rhs) {
		        	if(lhs.getAppointment() > rhs.getAppointment()){
		        		return 1;
		        	}else if(lhs.getAppointment() < rhs.getAppointment()){
		        		return -1;
		        	}else{
		        		return 0;
		        	}
		        }
			});
			// Until the first filter pass, the shown list and the full list are the same object.
			mResults = mFiles;
			
			mFileTypeLabel = (TextView)mView.findViewById(R.id.file_type_label);
			mFileTypeLabel.setText(getResources().getString(R.string.appointments) + " - (" + mFiles.size() + ")");
			// The adapter receives this fragment as well as the list.
			mAdapter      = new TTAppointmentAdapter(getActivity(), this, mFiles);
			mListView.setAdapter(mAdapter);
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			mListView.setSelector(R.drawable.item_selector);
			mListView.setOnItemClickListener(this);
			mListView.setOnItemLongClickListener(this);
			// Resizes the ListView to the height of all its rows; it is called after every adapter
			// change in this class.
			TTGlobals.setListViewHeightBasedOnChildren(mListView);
			
		}catch(Exception e){
			// Any failure while loading, for example a missing package or a database error,
			// abandons this screen and restarts TTMainActivity on top of a cleared task.
			e.printStackTrace();
			Intent intent = new Intent(getActivity(), TTMainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		}
		return mView;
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
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id)
	    {
	    	// The fragment tag must be a number; handleFiles and handleProjects use it as the
	    	// container index. A non-numeric tag throws NumberFormatException here.
	    	final int tag = Integer.parseInt(getTag());
	    	// Captured now because the deferred runnable needs to know which side of the screen
	    	// the tap was on.
	    	final boolean isLeftPage=TTGlobals.isLeftPage(getActivity(), view);
			
	    	TTMFile file = (TTMFile) parent.getItemAtPosition(position);
	    	final Bundle bundle = new Bundle();
	    	
            // Publishes the tapped entry's project globally before the next page is built.
            TTGlobals.mSelProject = file.getProject();
	    	
	    	
	    	final TTMProject  mSelProject = file.getProject();
	    	
	    	// An entry whose id equals its project's id stands for the project itself, so it gets
	    	// the project-loading title; any other entry is loaded as a file.
	    	if(file.getId().equals(file.getProject().getId())){
	    		TTGlobals.sProgressDialog = ProgressDialog.show(getActivity(), getActivity().getResources().getString(R.string.load_project), mSelProject.getName());
	            }
	            else
	            {
	            	TTGlobals.sProgressDialog = ProgressDialog.show(getActivity(), getActivity().getResources().getString(R.string.load_file), file.getName());
	            }
	            
	            // The dialog cannot be cancelled, so it stays up until the opened page or the
	            // catch blocks below dismiss it.
	            TTGlobals.sProgressDialog.setCancelable(false);
	            TTGlobals.sProgressDialog.show();
	    	
	    	// The project branch passes user, package and project to the next page, while the file
	    	// branch passes only the file.
	    	if(file.getId().equals(file.getProject().getId())){
	    	bundle.putParcelable("User", mPackage.getUser());
	        bundle.putParcelable("Package", mPackage);
	        bundle.putParcelable("Project", file.getProject());
	    	// The work is deferred through the handler, so the progress dialog is already up
	    	// before the fragment transaction runs. A failure there only logs and dismisses the
	    	// dialog.
	    	runOnUiThread(new Runnable(){
          	@Override 
            public void run()
	            {
	            	try
					{
	            	handleProjects(bundle, position, tag, isLeftPage);
					}
					catch(Exception e)
					{
						e.printStackTrace();
						if (TTGlobals.sProgressDialog != null) {
							TTGlobals.sProgressDialog.dismiss();
						}
					}
	            }
            });
	    	}
	    	else
	    	{
	    	bundle.putParcelable("File", file);
	    	runOnUiThread(new Runnable(){
            	@Override 
             public void run()
	            {
	            	try
					{
	            	handleFiles(bundle, position, tag, isLeftPage);
					}
					catch(Exception e)
					{
						e.printStackTrace();
						if (TTGlobals.sProgressDialog != null) {
							TTGlobals.sProgressDialog.dismiss();
						}
					}
	            }
               });
	    	}
	    }
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			// Back button: returns to the previous fragment, telling it which page side the button
			// was on.
			case R.id.previous: TTProjectActivity.previousFragment(this, getResources().getConfiguration(), TTGlobals.isLeftPage(getActivity(), view));
			                    break;
		}
	}
	   @Override
	    public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id)
	    {
	        // Position in the shown list, mResults, which can differ from its position in mFiles
	        // when a filter is active.
	        mPosition = position;
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setMessage("Wollen Sie diese Akte l\u00ef\u00bf\u00bdschen ?")
	                .setCancelable(false)
	                .setPositiveButton("Ja",new DialogInterface.OnClickListener() 
	                {
	        	public void onClick(DialogInterface parent, int id)
	        	{
	        		// The positive button deletes the entry itself and then removes it from the
	        		// list through deleteFile.
	        		TTMFile file = mResults.get(mPosition);
	                file.delete();
	                deleteFile(file);
	        	}
	                })
	                .setNegativeButton("Nein",new DialogInterface.OnClickListener()
	                {
	        	@Override
	        	public void onClick(DialogInterface dialog, int which)
	        	{
	        		dialog.cancel();
	        	}
	                });
	    
	
	        AlertDialog alert11 = builder.create();
	        alert11.show();
	        return true;
	    }

	/**
	 * Removes the entry and redraws at once, then calls update, which reloads from the database
	 * and reapplies the filters. The displayed list therefore ends up matching the stored data.
	 */
	public void deleteFile(TTMFile file)
	{
		mFiles.remove(file);
		mAdapter   = new TTAppointmentAdapter(getActivity(), this, mFiles);
		mListView.setAdapter(mAdapter);
        TTGlobals.setListViewHeightBasedOnChildren(mListView);
        // update replaces mFiles and rebuilds the adapter again, so the adapter set just above is
        // short-lived.
        update();
	}
	
	/**
	 * This reloads the per-project and package appointment files, re-sorts by appointment, and
	 * reapplies the current status and text filter.
	 */
	public void update()
	{
	// A fresh list, so mResults keeps referring to the old data until doSearch runs below.
	mFiles = new ArrayList<TTMFile>();
	for(TTMProject projekt : TTGlobals.sTabtoolDB.getProjects(mPackage, TTMProject.SELECTED)){
		mFiles.addAll(TTGlobals.sTabtoolDB.getAppointmentFiles(mPackage.getUser(), mPackage , projekt));
	}
	mFiles.addAll(TTGlobals.sTabtoolDB.getAppointmentFiles(mPackage.getUser(), mPackage));
	// Same ascending order by appointment value as in onCreateView.
	Collections.sort(mFiles, new Comparator<TTMFile>() {
        
        @Override
        public int compare(TTMFile lhs, TTMFile rhs) {
        	if(lhs.getAppointment() > rhs.getAppointment()){
        		return 1;
        	}else if(lhs.getAppointment() < rhs.getAppointment()){
        		return -1;
        	}else{
        		return 0;
        	}
        }
	});
	
	
	
	// Reuses the status and text the user already chose, so the reload does not reset the filter.
	int id = radioGroup.getCheckedRadioButtonId();
	String s = search.getText().toString();
	doSearch(id,s);
	}
	
	/**
	 * Re-filters the current mFiles without reloading it from the database.
	 */
	public void updateSearchList()
	{
		int id = radioGroup.getCheckedRadioButtonId();
		String s = search.getText().toString();
		doSearch(id,s);
	}
	
	/**
	 * Filters mFiles into mResults by status id and a case-insensitive name substring, then
	 * replaces the adapter. Example: with "done" checked and text "ab", only green-status entries
	 * whose lowercased name contains "ab" are kept. An id matching no case leaves mResults
	 * unchanged and only updates the count label.
	 */
	private void doSearch(int id,String text)
	{
		switch (id)
		{
			case R.id.all:    
			{
				
				// For "all" with empty text, no copy is made: mResults is the same list as mFiles.
				mResults = mFiles;
        		if(text.equals(""))
        		{
        			mResults = mFiles;
        		}
        		else
        		{
        			mResults = new ArrayList<TTMFile>();
        			for(TTMFile file : mFiles)
        			{
        				// Both sides are lowercased with the default locale, so the match ignores
        				// case. An empty search string never reaches this point.
        				if(file.getName().toLowerCase(Locale.getDefault()).contains(text.toString().toLowerCase(Locale.getDefault())))
        				{
        					mResults.add(file);
        				}
        			}
        		}
				mAdapter   = new TTAppointmentAdapter(getActivity(), this, mResults);
	    		mListView.setAdapter(mAdapter);
	    		mAdapter.notifyDataSetChanged();
	            TTGlobals.setListViewHeightBasedOnChildren(mListView);
	            
				break;
			}
			// "ongoing" keeps only entries whose status is STATUS_YELLOW, with the name test added
			// when text is present.
			case R.id.ongoing: 
			{
				mResults = new ArrayList<TTMFile>();
        		if(text.equals(""))
        		{
        			for(TTMFile file : mFiles)
        			{
        				if(file.getStatus()==TTMFile.STATUS_YELLOW)
        				{
        					mResults.add(file);
        				}
        			}
        		}
        		else
        		{
        			for(TTMFile file : mFiles)
        			{
        				if(file.getStatus()==TTMFile.STATUS_YELLOW)
        				{
        					if(file.getName().toLowerCase(Locale.getDefault()).contains(text.toString().toLowerCase(Locale.getDefault())))
            				{
            					mResults.add(file);
            				}
       					
        				}
        			}
        		}
        		mAdapter   = new TTAppointmentAdapter(getActivity(), this, mResults);
	    		mListView.setAdapter(mAdapter);
	    		mAdapter.notifyDataSetChanged();
	            TTGlobals.setListViewHeightBasedOnChildren(mListView);
				break;
			}
			// "done" keeps only entries whose status is STATUS_GREEN.
			case R.id.done:   
			{
				mResults = new ArrayList<TTMFile>();
        		if(text.equals(""))
        		{
        			for(TTMFile file : mFiles)
        			{
        				if(file.getStatus()==TTMFile.STATUS_GREEN)
        				{
        					mResults.add(file);
        				}
        			}
        		}
        		else
        		{
        			for(TTMFile file : mFiles)
        			{
        				if(file.getStatus()==TTMFile.STATUS_GREEN)
        				{
        					if(file.getName().toLowerCase(Locale.getDefault()).contains(text.toString().toLowerCase(Locale.getDefault())))
            				{
            					mResults.add(file);
            				}
       					
        				}
        			}
        		}
        		mAdapter   = new TTAppointmentAdapter(getActivity(), this, mResults);
        		mListView.setAdapter(mAdapter);
        		mAdapter.notifyDataSetChanged();
                TTGlobals.setListViewHeightBasedOnChildren(mListView);
				break;
			}
			// "open" keeps only entries whose status is STATUS_RED.
			case R.id.open:  
			{
				mResults = new ArrayList<TTMFile>();
        		if(text.equals(""))
        		{
        			for(TTMFile file : mFiles)
        			{
        				if(file.getStatus()==TTMFile.STATUS_RED)
        				{
        					mResults.add(file);
        				}
        			}
        		}
        		else
        		{
        			for(TTMFile file : mFiles)
        			{
        				if(file.getStatus()==TTMFile.STATUS_RED)
        				{
        					if(file.getName().toLowerCase(Locale.getDefault()).contains(text.toString().toLowerCase(Locale.getDefault())))
            				{
            					mResults.add(file);
            				}
       					
        				}
        			}
        		}
        		mAdapter   = new TTAppointmentAdapter(getActivity(), this, mResults);
        		mListView.setAdapter(mAdapter);
        		mAdapter.notifyDataSetChanged();
                TTGlobals.setListViewHeightBasedOnChildren(mListView);
				break;
			}
		}
		
		// The count shown is the number of filtered entries, not the total; this label text
		// replaces the resource-based one set in onCreateView.
		mFileTypeLabel.setText("Fristen - (" + mResults.size() + ")");
	}
	/**
	 * Opens a file page. On a left-page tap it replaces the fragment in the container after this
	 * one. Otherwise it creates a new container and scrolls right by its width.
	 */
	private void handleFiles(Bundle bundle, int position,int tag, boolean isLeftPage)
	{
		if (isLeftPage)
        {
        	FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        	TTFileFragment f = new TTFileFragment();
        	f.setArguments(bundle);
        	// Containers use numeric view ids and matching string tags, which is why onItemClick
        	// can parse the tag back into an int.
        	transaction.replace(tag + 1, f, String.valueOf(tag + 1));
        	transaction.commitAllowingStateLoss();
        	// Records the new page in the global page list at index tag, then clears hidden
        	// fragments through removeHiddenFragments with a count of 2.
        	TTGlobals.sMainScreenFragments.set(tag, f);
        	TTGlobals.removeHiddenFragments(mFragment, 2);
        }
       else
        {
    	    // On the right side, hidden fragments are cleared through removeHiddenFragments with a
    	    // count of 1 before the new container is created.
    	    TTGlobals.removeHiddenFragments(mFragment, 1);
        	
        	// Returns the new container's width, which becomes the scroll distance below.
        	int width    = TTGlobals.createFragmentContainer(getActivity());
        	FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        	TTFileFragment f = new TTFileFragment();
        	
        	TTGlobals.sMainScreenFragments.add(f);
        	// sFragmentIndex is both the new container's id and its tag, and it is incremented
        	// right after, so each new container gets the next number.
        	transaction.replace(TTGlobals.sFragmentIndex, f, String.valueOf(TTGlobals.sFragmentIndex));
        	TTGlobals.sFragmentIndex++;
        	f.setArguments(bundle);
        	transaction.commitAllowingStateLoss();
        	int distance = width;
	            
        	// Animates the shared scroll view from its current scrollX to scrollX plus the new
        	// width. For example, 800 plus a width of 400 animates to 1200.
        	ObjectAnimator anim = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX", distance + TTGlobals.sScreenScroll.getScrollX());
        	anim.setDuration(TTGlobals.SCROLL_DURATION);
        	anim.start();
        }
	}
	/**
	 * Works the same way as handleFiles, but opens a TTProjectFragment with the user, package and
	 * project arguments.
	 */
	private void handleProjects(Bundle bundle, int position,int tag, boolean isLeftPage)
	{
		if (isLeftPage)
        {
        	FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        	TTProjectFragment f = new TTProjectFragment();
        	f.setArguments(bundle);
        	transaction.replace(tag + 1, f, String.valueOf(tag + 1));
        	transaction.commitAllowingStateLoss();
        	TTGlobals.sMainScreenFragments.set(tag, f);
        	TTGlobals.removeHiddenFragments(mFragment, 2);
        }
       else
        {
    	    TTGlobals.removeHiddenFragments(mFragment, 1);
        	
        	int width    = TTGlobals.createFragmentContainer(getActivity());
        	FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        	TTProjectFragment f = new TTProjectFragment();
        	
        	TTGlobals.sMainScreenFragments.add(f);
        	transaction.replace(TTGlobals.sFragmentIndex, f, String.valueOf(TTGlobals.sFragmentIndex));
        	TTGlobals.sFragmentIndex++;
        	f.setArguments(bundle);
        	transaction.commitAllowingStateLoss();
        	int distance = width;
	            
        	ObjectAnimator anim = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX", distance + TTGlobals.sScreenScroll.getScrollX());
        	anim.setDuration(TTGlobals.SCROLL_DURATION);
        	anim.start();
        }
	}
}
