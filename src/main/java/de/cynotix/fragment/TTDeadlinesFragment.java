/*
 * Shows a package's deadline files in a list sorted by ascending deadline, narrowed by a status
 * radio group and a case-insensitive name search. onCreateView loads the files once from
 * TTGlobals.sTabtoolDB into mFiles. Every filter change, update() and updateSearchList() then go
 * through doSearch, which rebuilds mResults, binds a fresh adapter and rewrites the count label. A
 * tap opens the entry as a project or file pane, either in place of the next pane or in a new pane
 * to the right. A long press asks for confirmation and deletes the entry.
 */
package de.cynotix.fragment;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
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
import de.cynotix.adapter.TTDeadlineAdapter;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMProject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class TTDeadlinesFragment extends Fragment implements AdapterView.OnItemClickListener, 
															 AdapterView.OnItemLongClickListener, 
															 View.OnClickListener {
	
	/**
	 * Kept so the back-button handler can pass this fragment to
	 * TTProjectActivity.previousFragment.
	 */
	private Fragment				mFragment = this;
	 
	private EditText     			search;
	private RadioGroup				radioGroup;
	private ListView     			mListView;
	private TextView				mLabel;
	private TextView				mFileTypeLabel;
	private ImageButton 			mBack;
	
	/**
	 * Full deadline list in deadline order; update() replaces it with a new list, and deleteFile
	 * removes entries from it.
	 */
	private List<TTMFile>       			mFiles;
	/**
	 * Subset currently bound to the list; long-press positions index into it. With the "all"
	 * filter and no search text it is the same list object as mFiles.
	 */
	private List<TTMFile>       			mResults;
	private TTDeadlineAdapter    			mAdapter;
	private TTMPackage						mPackage;
	/**
	 * Row position from the last long press, read later when the delete confirmation is accepted.
	 */
	private int                 			mPosition;
	
	/**
	 * Bound to the activity's main looper in onCreateView; it is null before that, so
	 * runOnUiThread must not be used earlier.
	 */
	Handler handler;
	
    /**
     * Queues r on the main looper rather than running it at once; when called from a UI callback
     * such as onItemClick, r runs only after that callback has returned.
     */
    private void runOnUiThread(Runnable r) {
        handler.post(r);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, 
			                                  ViewGroup container, 
			                                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_deadlines, container, false);
        
        // Created before any list click can reach runOnUiThread.
        handler = new Handler(getActivity().getMainLooper());
        
        Bundle args = getArguments();
		if (args != null) {
			// mPackage is dereferenced further down inside the try block; without a "Package"
			// argument that throws, and the catch block sends the user back to TTMainActivity.
			mPackage = args.getParcelable("Package");
		}	
		
		mBack = (ImageButton)view.findViewById(R.id.previous);
		mBack.setOnClickListener(this);		
		
		radioGroup = (RadioGroup)view.findViewById(R.id.status);
		// Changing the status filter re-runs doSearch with whatever text is currently in the
		// search field.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
			    doSearch(checkedId, search.getText().toString());
			}
		});
		
		search = (EditText)view.findViewById(R.id.search);
		// Each text change re-filters with the currently checked status; only onTextChanged does
		// any work.
		search.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged (CharSequence s, int start, int before, int count) {
				int checkedId = radioGroup.getCheckedRadioButtonId();
				doSearch(checkedId, s.toString());
			}
			
			@Override
			public void beforeTextChanged (CharSequence s, int start, int count, int after) {				
			}
			
			@Override
			public void afterTextChanged (Editable s) {				
			}
		});
		
		try {
		    radioGroup.check(R.id.all);
		
    		// get Fragment label and set
    		mLabel = (TextView)view.findViewById(R.id.label);
    		mLabel.setText(getResources().getString(R.string.deadlines));    		
    		
    		mListView    = (ListView)view.findViewById(R.id.filelist);     		
    		
    		// Collects the deadline files of every SELECTED project of the package, then appends
    		// the package-level deadline files; update() repeats the same query sequence.
    		mFiles = new ArrayList<TTMFile>();
    		List<TTMProject> projects = TTGlobals.sTabtoolDB.getProjects(mPackage, TTMProject.SELECTED);
    		for (TTMProject project : projects) {
    			List<TTMFile> files = TTGlobals.sTabtoolDB.getDeadlineFiles(mPackage.getUser(), mPackage, project);
    	        mFiles.addAll(files);
    		}
    		List<TTMFile> files = TTGlobals.sTabtoolDB.getDeadlineFiles(mPackage.getUser(), mPackage);
    		mFiles.addAll(files);
    		
    		// Sorts by getDeadline ascending, so the earliest deadline is listed first; e.g.
    		// deadlines 300, 100, 200 become 100, 200, 300. Comparing with > and < instead of
    		// subtracting keeps the sign correct for widely separated values, and equal deadlines
    		// keep their relative order because Collections.sort is stable.
    		Collections.sort(mFiles, new Comparator<TTMFile>() {
				@Override
				public int compare(TTMFile file1, TTMFile file2) {
				     if (file1.getDeadline() > file2.getDeadline())
				          return +1;
				     if (file1.getDeadline() < file2.getDeadline())
				          return -1;
				     return 0;
				}
			});
    		
    		// With no filter applied, the shown list and the full list are one object, so the
    		// first long press indexes into mFiles.
    		mResults = mFiles;
    		
    		mFileTypeLabel = (TextView)view.findViewById(R.id.file_type_label);    
    		// Shows the unfiltered total; doSearch overwrites this label with the filtered count.
    		mFileTypeLabel.setText(getResources().getString(R.string.deadlines) + " - (" + mFiles.size() + ")");
    		
    		mAdapter = new TTDeadlineAdapter(getActivity(), this, mFiles);
    		mListView.setAdapter(mAdapter);
    		
    		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mListView.setSelector(R.drawable.item_selector);
            mListView.setOnItemClickListener(this);     
    		mListView.setOnItemLongClickListener(this);
    		
    		// Repeated after every adapter replacement in deleteFile and doSearch.
    		TTGlobals.setListViewHeightBasedOnChildren(mListView);
    		
		} catch (Exception e) {
		    // Any failure while loading, including a missing package argument, abandons this
		    // screen: CLEAR_TOP removes activities above an existing TTMainActivity instance, and
		    // the slide animation plays for the switch.
		    e.printStackTrace();
		    // go back to the main activity
            Intent intent = new Intent(getActivity(), TTMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_left, 
                                                    R.anim.slide_out_left);		
		}
        return view;		
	}
	
	@Override
	public void onResume(){	 
	    super.onResume();
	}
	
	@Override 
	public void onDestroyView() {
	    super.onDestroyView();
	}	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {		
		// get Fragment tag - we need it to handle proper fragment
		final int index = (Integer.parseInt(getTag()));
		final boolean isLeftPage = TTGlobals.isLeftPage(getActivity(), view);
		final TTMFile file = (TTMFile)parent.getItemAtPosition(position);
		final Bundle bundle = new Bundle();
		
		TTGlobals.mSelProject = file.getProject();
		
		final TTMProject project = file.getProject();
		// An entry whose id equals its project's id stands for the project itself and opens a
		// project pane; any other entry opens a file pane. The same test below chooses the bundle
		// contents and the target fragment.
		if (file.getId().equals(file.getProject().getId())) {
			TTGlobals.sProgressDialog = ProgressDialog.show(getActivity(), getActivity().getResources().getString(R.string.load_project), project.getName());
		} else {
			TTGlobals.sProgressDialog = ProgressDialog.show(getActivity(), getActivity().getResources().getString(R.string.load_file), file.getName());			
		}
		// The dialog blocks input until dismissed, and this class dismisses it only when opening
		// the pane throws.
		TTGlobals.sProgressDialog.setCancelable(false);
		TTGlobals.sProgressDialog.show();		
		if (file.getId().equals(file.getProject().getId())) {
			bundle.putParcelable("User", mPackage.getUser());
			bundle.putParcelable("Package", mPackage);
		    bundle.putParcelable("Project", file.getProject());
			
			// launch TTProjectFragment
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
				    try{ 
				        handleProjects(bundle, position, index, isLeftPage);
				    } catch (Exception e) {
				        e.printStackTrace();
				        if (TTGlobals.sProgressDialog != null) {
				            TTGlobals.sProgressDialog.dismiss();
				        }
			        }
				}
			});     	                				  
		} else {
			bundle.putParcelable("File", file);				  
			
			// launch TTFileFragment
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
				    try {
                        handleFiles(bundle, position, index, isLeftPage);
				    } catch (Exception e) {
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
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.previous: {
                // just go back				
                TTProjectActivity.previousFragment(mFragment, getResources().getConfiguration(), TTGlobals.isLeftPage(getActivity(), v));
                break;
            }
        }
    }
    
	/**
	 * Returning true consumes the long press, so no ordinary item click follows it.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View v, int position,
			long id) {	
		// Stored in a field because the dialog's positive button runs after this method has
		// returned.
		mPosition = position;
		
        // ask for delete
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Wollen Sie diese Akte löschen ?")
               .setCancelable(false)
               .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	// The position is resolved against mResults, the filtered list that was on
                    	// screen when the press happened.
                    	TTMFile aFile = mResults.get(mPosition);
                    	// The entry deletes itself first, then deleteFile drops the same object
                    	// from the in-memory list and refreshes the view.
                    	aFile.delete();
                        deleteFile(aFile);
                    }
               })
               .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                         dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
		
		return true;
	}

	/**
	 * Removes the first element of mFiles equal to aFile and binds the unfiltered list; update()
	 * then reloads from the database and reapplies the current status and search filter.
	 */
	public void deleteFile(TTMFile aFile) {
        mFiles.remove(aFile);  
        
        mAdapter = new TTDeadlineAdapter(getActivity(), this, mFiles);                               
        mListView.setAdapter(mAdapter);
        
		TTGlobals.setListViewHeightBasedOnChildren(mListView);	
		update();
	}	
	
	public void update() {
		// Reloads the deadline files of every project returned for this package, then appends
		// the package-level list from getDeadlineFiles(user, package).
		List<TTMFile> files = new ArrayList<TTMFile>();
		List<TTMProject> projects = TTGlobals.sTabtoolDB.getProjects(mPackage, TTMProject.SELECTED);
		for (TTMProject project : projects) {
			files.addAll(TTGlobals.sTabtoolDB.getDeadlineFiles(mPackage.getUser(), mPackage, project));
		}
		files.addAll(TTGlobals.sTabtoolDB.getDeadlineFiles(mPackage.getUser(), mPackage));
		// Same ascending-deadline order as in onCreateView, so list positions stay in deadline
		// order after a reload.
		Collections.sort(files, new Comparator<TTMFile>() {
            @Override
            public int compare(TTMFile file1, TTMFile file2) {
                 if (file1.getDeadline() > file2.getDeadline())
                      return +1;
                 if (file1.getDeadline() < file2.getDeadline())
                      return -1;
                 return 0;
            }
        });		
        // mFiles is replaced rather than refilled, so an mResults built earlier still holds the
        // old entries until doSearch below reassigns it.
        mFiles = files;
        
        int checkedId = radioGroup.getCheckedRadioButtonId();
        doSearch(checkedId, search.getText().toString());
	}	
	
	/**
	 * Reapplies the current status and search text to the existing mFiles without querying the
	 * database, unlike update().
	 */
	public void updateSearchList() {		
		int checkedId = radioGroup.getCheckedRadioButtonId();
		doSearch(checkedId, search.getText().toString());		
	}	
	
    /**
     * Each status case builds mResults from mFiles, binds a new adapter and readjusts the list
     * height. The search text matches as a case-insensitive substring of the file name under the
     * default locale, e.g. "ab" matches a file named "Tabs".
     */
    private void doSearch(int checkedId, String search) {
        // find an item in the lists
        switch (checkedId) {
            case R.id.all: {
                // With empty search text, "all" reuses mFiles itself instead of copying it.
                mResults = mFiles;
                if (!search.equals("")) {
                    mResults = new ArrayList<TTMFile>();
                    for (TTMFile file : mFiles) {
                        if (file.getName().toLowerCase(Locale.getDefault()).contains(search.toString().toLowerCase(Locale.getDefault()))) {
                            mResults.add(file);
                        }
                    }                           
                }
                mAdapter = new TTDeadlineAdapter(getActivity(), this, mResults);
                mListView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
                
                TTGlobals.setListViewHeightBasedOnChildren(mListView);
                break;
            }
            // "open" keeps STATUS_RED files, "ongoing" STATUS_YELLOW and "done" STATUS_GREEN. An
            // id that matches no case, such as -1 when no button is checked, leaves mResults and
            // the adapter unchanged.
            case R.id.open: {
                mResults = new ArrayList<TTMFile>();
                if (search.equals("")) {
                    for (TTMFile file : mFiles) {
                        if (file.getStatus() == TTMFile.STATUS_RED)
                            mResults.add(file);
                    }                           
                } else {
                    for (TTMFile file : mFiles) {
                        if ((file.getStatus() == TTMFile.STATUS_RED) && (file.getName().toLowerCase(Locale.getDefault()).contains(search.toString().toLowerCase(Locale.getDefault())))) {
                            mResults.add(file);
                        }
                    }                           
                }
                mAdapter = new TTDeadlineAdapter(getActivity(), this, mResults);
                mListView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
                
                TTGlobals.setListViewHeightBasedOnChildren(mListView);
                break;
            }
            case R.id.ongoing: {
                mResults = new ArrayList<TTMFile>();
                if (search.equals("")) {
                    for (TTMFile file : mFiles) {
                        if (file.getStatus() == TTMFile.STATUS_YELLOW)
                            mResults.add(file);
                    }                           
                } else {
                    for (TTMFile file : mFiles) {
                        if ((file.getStatus() == TTMFile.STATUS_YELLOW) && (file.getName().toLowerCase(Locale.getDefault()).contains(search.toString().toLowerCase(Locale.getDefault())))) {
                            mResults.add(file);
                        }
                    }                           
                }
                mAdapter = new TTDeadlineAdapter(getActivity(), this, mResults);
                mListView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
                
                TTGlobals.setListViewHeightBasedOnChildren(mListView);
                break;
            }   
            case R.id.done: {
                mResults = new ArrayList<TTMFile>();
                if (search.equals("")) {
                    for (TTMFile file : mFiles) {
                        if (file.getStatus() == TTMFile.STATUS_GREEN)
                            mResults.add(file);
                    }                           
                } else {
                    for (TTMFile file : mFiles) {
                        if ((file.getStatus() == TTMFile.STATUS_GREEN) && (file.getName().toLowerCase(Locale.getDefault()).contains(search.toString().toLowerCase(Locale.getDefault())))) {
                            mResults.add(file);
                        }
                    }                           
                }
                mAdapter = new TTDeadlineAdapter(getActivity(), this, mResults);
                mListView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
                
                TTGlobals.setListViewHeightBasedOnChildren(mListView);
                break;
            }               
        }
        // Runs for every checkedId, so the label shows the size of whatever mResults now holds.
        mFileTypeLabel.setText("Fristen" + " - (" + mResults.size() + ")");
    }   
    
    /**
     * On the left page, the pane whose container id and tag are index+1 is replaced in place, and
     * slot index of sMainScreenFragments takes the new fragment. Otherwise a new container is
     * created, the fragment is appended and tagged with sFragmentIndex, and the screen is scrolled
     * right by the new container's width.
     */
    private void handleFiles(Bundle bundle, int position, int index, boolean isLeftPage) {
        
        if (isLeftPage) {
            FragmentManager fragmentManager = getActivity().getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();    
    
            Fragment newFragment = new TTFileFragment();                                      
            newFragment.setArguments(bundle);  
            // Container id and tag are both index+1, the numeric tag form that onItemClick parses
            // back with getTag.
            fragmentTransaction.replace((index+1), newFragment, String.valueOf(index+1) );
            fragmentTransaction.commitAllowingStateLoss();
            
            TTGlobals.sMainScreenFragments.set(index, newFragment);
            
            TTGlobals.removeHiddenFragments(this, 2);        
        } else {            
            TTGlobals.removeHiddenFragments(this, 1);
            int container_width = TTGlobals.createFragmentContainer(getActivity());
            FragmentManager fragmentManager = getActivity().getFragmentManager();                    
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();   
            Fragment newFragment = new TTFileFragment();     
            TTGlobals.sMainScreenFragments.add(newFragment);                                               
            newFragment.setArguments(bundle);
            fragmentTransaction.replace(TTGlobals.sFragmentIndex, newFragment, String.valueOf(TTGlobals.sFragmentIndex));
            
            // Advanced after use so the next appended pane gets a fresh container id and tag.
            TTGlobals.sFragmentIndex++;
            fragmentTransaction.commitAllowingStateLoss();
            
            // Animates scrollX from its current value to that value plus container_width, e.g.
            // from 800 to 1280 for a 480-pixel container.
            ObjectAnimator ani = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX", TTGlobals.sScreenScroll.getScrollX()+ container_width);
            ani.setDuration(TTGlobals.SCROLL_DURATION).start();   
        }          
    }   
    
    /**
     * Same pane placement as handleFiles, but it opens a TTProjectFragment with the user, package
     * and project bundle built in onItemClick.
     */
    private void handleProjects(Bundle bundle, int position, int index, boolean isLeftPage) {
        
        if (isLeftPage) {
            FragmentManager fragmentManager = getActivity().getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();    
    
            Fragment newFragment = new TTProjectFragment();                                      
            newFragment.setArguments(bundle);  
            fragmentTransaction.replace((index+1), newFragment, String.valueOf(index+1) );
            fragmentTransaction.commitAllowingStateLoss();
            
            TTGlobals.sMainScreenFragments.set(index, newFragment);
            
            TTGlobals.removeHiddenFragments(this, 2);        
        } else {            
            TTGlobals.removeHiddenFragments(this, 1);
            int container_width = TTGlobals.createFragmentContainer(getActivity());
            FragmentManager fragmentManager = getActivity().getFragmentManager();                    
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();   
            Fragment newFragment = new TTProjectFragment();     
            TTGlobals.sMainScreenFragments.add(newFragment);                                               
            newFragment.setArguments(bundle);
            fragmentTransaction.replace(TTGlobals.sFragmentIndex, newFragment, String.valueOf(TTGlobals.sFragmentIndex));
            
            TTGlobals.sFragmentIndex++;
            fragmentTransaction.commitAllowingStateLoss();
            
            ObjectAnimator ani = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX", TTGlobals.sScreenScroll.getScrollX()+ container_width);
            ani.setDuration(TTGlobals.SCROLL_DURATION).start();   
        }          
    }
}
