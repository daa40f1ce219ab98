/*
 * Shows the files of one file type in a project as a list that can be filtered by status and
 * searched, with an optional list of sub-folders above it. From here the user opens folders and
 * files, creates files and folders, and deletes files. onCreateView reads project, type, folder
 * and file folder from the arguments and loads mFiles and mFileFolders from TTGlobals.sTabtoolDB.
 * Every refresh (status change, search text, update, deleteFile) then runs through doSearch, which
 * rebuilds mResults from mFiles and sets new adapters. Opening a folder or file either replaces
 * the next page or appends a new page and scrolls to it, keeping TTGlobals.sMainScreenFragments
 * and sFragmentIndex in step with the fragment transactions.
 */
package de.cynotix.fragment;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTProjectActivity;
import de.cynotix.adapter.TTFileAdapter;
import de.cynotix.adapter.TTFileFolderAdapter;
import de.cynotix.config.TTCAttribute;
import de.cynotix.config.TTCAttributeGroup;
import de.cynotix.config.TTCFileType;
import de.cynotix.config.TTCFolder;
import de.cynotix.project.TTMAtom;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMFileFolder;
import de.cynotix.project.TTMInstance;
import de.cynotix.project.TTMProject;
import de.cynotix.utils.TTConditional;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TTFileListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * Its checked id picks one of the four branches in doSearch (all, done, ongoing, open). It is
     * only assigned when a file type is present.
     */
    private RadioGroup mStatusSelection;
    private EditText mSearch;

    /**
     * Alias for this, used inside anonymous listeners and runnables, where this would refer to the
     * inner object.
     */
    private Fragment mFragment = this;
    /**
     * Starts true and only changes in onCreateView when the file type carries an edit condition;
     * false hides and disables both add buttons.
     */
    private boolean isEditable = true;
    private TTMProject mProject;
    private TTCFileType mFileType;
    private TTCFolder mFolder;

    /**
     * Every file loaded for the current type and folder; doSearch derives mResults from it and
     * never changes it.
     */
    private List<TTMFile> mFiles;
    /**
     * Folders shown in mFolderView; at the top level a pseudo "all" entry is inserted at index 0
     * whenever at least one folder exists.
     */
    List<TTMFileFolder> mFileFolders;
    /**
     * Folder this page is scoped to; null means the top level of the file type.
     */
    private TTMFileFolder mFileFolder;
    /**
     * Filtered list behind mAdapter. List positions in mListView index into it, which
     * onItemLongClick relies on.
     */
    private List<TTMFile> mResults;

    private TextView mFileTypeLabel;
    private ListView mFolderView;
    private ListView mListView;

    private TTFileAdapter mAdapter;
    private TTFileFolderAdapter mFolderAdapter;
    /**
     * True when this page was opened through the pseudo "all" entry; then every file of the type
     * is loaded and no folder list is built.
     */
    boolean allFiles;
    /**
     * Bound to the activity's main looper in onCreateView; it must exist before any tap, because
     * runOnUiThread posts to it.
     */
    Handler handler;

    /**
     * Posting defers the runnable until the current event handling has returned, even when called
     * from the main thread.
     */
    private void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_file_list, container, false);

        // getActivity must be non-null here, which holds while the view is being created.
        handler = new Handler(mFragment.getActivity().getMainLooper());

        // if TTMProject object in bundle - get instance
        Bundle bundle = getArguments();
        // Without arguments every field stays null and allFiles stays false, so the early return
        // below is taken and needs mFolder.
        if (bundle != null) {
            mProject = bundle.getParcelable("Project");
            mFileType = bundle.getParcelable("FileType");
            mFolder = bundle.getParcelable("Folder");
            mFileFolder = bundle.getParcelable("FileFolder");
            allFiles = bundle.getBoolean("AllFiles", false);
        }

        // The edit condition is checked against the globally selected project, not against
        // mProject.
        TTConditional conditional = new TTConditional(TTGlobals.mSelProject, (TTCFileType) null);
        // With no file type or no edit condition the page stays editable.
        if (mFileType != null && mFileType.getEditCondition() != null) { isEditable = conditional.evaluateCondition(mFileType.getEditCondition()); }

        final ImageButton mPrev = (ImageButton) rootView.findViewById(R.id.previous);
        mPrev.setOnClickListener(this);

        ImageButton mAdd = (ImageButton) rootView.findViewById(R.id.add_file);
        if (!isEditable) {
            mAdd.setVisibility(View.INVISIBLE);
            mAdd.setEnabled(false);
        }
        ImageButton mAddFolder = (ImageButton) rootView.findViewById(R.id.add_folder);
        if (!isEditable) {
            mAddFolder.setVisibility(View.INVISIBLE);
            mAddFolder.setEnabled(false);
        }
        // Listeners are attached even when the buttons are hidden; the disabled buttons do not
        // deliver clicks.
        mAdd.setOnClickListener(this);
        mAddFolder.setOnClickListener(this);

        final TextView mLabel = (TextView) rootView.findViewById(R.id.label);

        // With no file type only the label is set, and the lists, search field and status group
        // are never set up; update checks for this case.
        if (mFileType == null) {
            // configFileType or file not available
            ScrollView mContent = (ScrollView) rootView.findViewById(R.id.content);
            mContent.setVisibility(View.GONE);
            mAdd.setVisibility(View.GONE);
            // On this path mFolder must be non-null, or the name lookup throws.
            mLabel.setText(mFolder.getName());
            return rootView;
        } else { mLabel.setText(mFileType.getName()); }

        mStatusSelection = (RadioGroup) rootView.findViewById(R.id.status);
        // Switching the status filter re-runs the search with the current search text.
        mStatusSelection.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                doSearch(checkedId, mSearch.getText().toString(), false);
            }
        });
        mSearch = (EditText) rootView.findViewById(R.id.search);
        mSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The text listener is attached before mFiles is loaded; this guard ignores text
                // changes until then.
                if (mFiles != null) {
                    int checkedId = mStatusSelection.getCheckedRadioButtonId();
                    // check string search
                    doSearch(checkedId, s.toString(), false);
                }
            }
        });

        // get all files matching project and file type
        if (allFiles) {
            mFiles = TTGlobals.sTabtoolDB.getAllFiles(mProject, mFileType);
        } else {
            // Folders and files come either from the top level of the type or from mFileFolder's
            // children, with files looked up by the folder's id.
            if (mFileFolder == null) { mFileFolders = TTGlobals.sTabtoolDB.getFileFolders(mProject, mFileType); }
            else { mFileFolders = TTGlobals.sTabtoolDB.getFileFolders(mProject, mFileType, mFileFolder); }
            if (mFileFolder == null) { mFiles = TTGlobals.sTabtoolDB.getFiles(mProject, mFileType); }
            else { mFiles = TTGlobals.sTabtoolDB.getFolderFiles(mProject, mFileType, mFileFolder.getId()); }
            // Example: at the top level with folders A and B the list becomes [all, A, B], and
            // tapping position 0 opens a page with AllFiles set. The pseudo folder is only built
            // in memory here, not saved.
            if (mFileFolders.size() > 0 && mFileFolder == null) {
                TTMFileFolder newFolder = new TTMFileFolder("Alle " + mFileType.getName());
                mFileFolders.add(0, newFolder);
            }
        }
        // The label set from this count is overwritten by doSearch a few lines below with the
        // filtered count.
        int count = mFiles.size();

        mFileTypeLabel = (TextView) rootView.findViewById(R.id.file_type_label);
        mFileTypeLabel.setText(mFileType.getName() + " - (" + count + ")");

        mFolderView = (ListView) rootView.findViewById(R.id.folderlist);
        mFolderView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mFolderView.setSelector(R.drawable.item_selector);
        mFolderView.setOnItemClickListener(this);
        mFolderView.setOnItemLongClickListener(this);

        // This runs while the folder list has no adapter yet; doSearch repeats it once an adapter
        // is set.
        TTGlobals.setListViewHeightBasedOnChildren(mFolderView);

        mListView = (ListView) rootView.findViewById(R.id.filelist);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setSelector(R.drawable.item_selector);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        TTGlobals.setListViewHeightBasedOnChildren(mListView);
        // First fill: the default checked button and the empty search text go through doSearch,
        // which builds both adapters.
        int checkedId = mStatusSelection.getCheckedRadioButtonId();
        doSearch(checkedId, mSearch.getText().toString(), false);
        return rootView;
    }

    /**
     * The file is removed from both lists before the delete, so the shown list shrinks at once.
     * When mResults is the same list as mFiles, the second remove finds nothing.
     */
    private void deleteFile(TTMFile file, View itemView) {
        mFiles.remove(file);
        mResults.remove(file);

        file.delete();

        // The label shows the filtered count, matching what doSearch writes.
        int count = mResults.size();

        mFileTypeLabel.setText(mFileType.getName() + " - (" + count + ")");
        mAdapter = new TTFileAdapter(getActivity(), this, mResults, false);
        mListView.setAdapter (mAdapter);
        mAdapter.notifyDataSetChanged();
        TTGlobals.setListViewHeightBasedOnChildren(mListView);
        
        // update reloads from the database and builds new adapters, replacing the one set just
        // above; updateAll then refreshes the other pages.
        update();
        updateAll();
    }

    /**
     * Every registered page of the four known types gets update called; other fragment types are
     * skipped. This page is in the list too, so it may be reloaded a second time.
     */
    private void updateAll() {

        // update other fragments
        for (int index = 0; index < TTGlobals.sMainScreenFragments.size(); index++) {
            Fragment fragment = TTGlobals.sMainScreenFragments.get(index);
            if (fragment instanceof TTProjectFragment) {
                TTProjectFragment projectFragment = (TTProjectFragment) fragment;
                projectFragment.update();
            } else if (fragment instanceof TTFileListFragment) {
                TTFileListFragment fileListFragment = (TTFileListFragment) fragment;
                fileListFragment.update();
            } else if (fragment instanceof TTRelationFragment) {
                TTRelationFragment relationFragment = (TTRelationFragment) fragment;
                relationFragment.update();
            } else if (fragment instanceof TTReferenceListFragment) {
                TTReferenceListFragment referenceListFragment = (TTReferenceListFragment) fragment;
                referenceListFragment.update();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches the three header buttons: previous closes this page, taking the screen side
        // into account; add_file creates and opens a new file; add_folder asks for a folder name.
        switch (v.getId()) {

            case R.id.previous:
                Configuration config = getResources().getConfiguration();
                boolean leftSide = TTGlobals.isLeftPage(getActivity(), v);
                TTProjectActivity.previousFragment(this, config, leftSide);
                break;
            case R.id.add_file:
                // create file
                createFile();
                break;
                
            case R.id.add_folder:
                AlertDialog.Builder alert = new AlertDialog.Builder(mFragment.getActivity());
                
                LayoutInflater inflater = mFragment.getActivity().getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.dialog_new_folder, null);
                final EditText folder = (EditText) dialogView.findViewById(R.id.foldername);
                alert.setView(dialogView);
                alert.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        
                        // The name is taken as typed; an empty name is not rejected here.
                        String myVal = folder.getText().toString();
                        TTMFileFolder newFolder = new TTMFileFolder(myVal);
                        newFolder.setType(mFileType.getId());
                        // The new folder becomes a child of the current folder, or gets an empty
                        // parent id at the top level.
                        if (mFileFolder != null) {
                            newFolder.setParent(mFileFolder.getId());
                        } else {
                            newFolder.setParent("");
                        }
                        newFolder.save(mProject);
                        // Only this page is reloaded after saving the folder; other pages are not
                        // told.
                        update();
                    }
                });
                
                alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });
                alert.create().show();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list that received the last tap, so that a tap in the other list can reset its checked
     * row.
     */
    ListView lastListView = null;
    /**
     * The file page most recently opened from this list; onItemLongClick hands it to
     * previousFragment when the checked file is deleted.
     */
    private TTFileFragment fragFile;
    
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                       
        // When the tap moves from one list to the other, the previous list's check is set to
        // position -1 before the new list is remembered.
        if (lastListView != null && lastListView != parent) {
            lastListView.setItemChecked(-1, true);
        }
        lastListView = (ListView)parent;
        
        // Rows whose view tag is the string FILEFOLDER are treated as folders; any other tag,
        // including null, takes the file branch and casts the item to TTMFile.
        String isFolder = (String) view.getTag();
        
        if (isFolder != null && isFolder.equals("FILEFOLDER")) {
            
            TTMFileFolder targetFileFolder = (TTMFileFolder) parent.getItemAtPosition(position);
                    
            final Bundle args = new Bundle();
            args.putParcelable("User", mProject.getPackage().getUser());
            args.putParcelable("Package", mProject.getPackage());
            args.putParcelable("Project", mProject);
            args.putParcelable("Folder", mFolder);
            args.putParcelable("FileFolder", targetFileFolder);
            args.putParcelable("FileType", mFileType);
            // Position 0 at the top level is the pseudo entry added when loading, so the new page
            // loads every file of the type.
            if (position == 0 && mFileFolder == null) { args.putBoolean("AllFiles", true); }
            // The fragment's tag must be a number: it is this page's index, and tag + 1 is the
            // container id of the page to its right.
            final int tag = Integer.parseInt(getTag());
            final boolean leftSide = TTGlobals.isLeftPage(getActivity(), view);
                    
            // The transaction runs later on the main thread; any exception in it is only printed.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Left side: the page to the right is replaced in place, and the slot at
                        // index tag is overwritten. Example: a page tagged 3 puts the new list
                        // into container 4 and stores it at index 3.
                        if (leftSide) {
                            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                            TTFileListFragment fileListFragment = new TTFileListFragment();
                            fileListFragment.setArguments(args);
                            ft.replace(tag + 1, fileListFragment, String.valueOf(tag + 1));
                            ft.commit();
                            
                            TTGlobals.sMainScreenFragments.set(tag, fileListFragment);
                            TTGlobals.removeHiddenFragments(mFragment, 2);
                            
                        } else {
                            
                            // Right side: a new container is created and the fragment is appended
                            // to the list. It is placed in the view with id sFragmentIndex, and
                            // the screen then scrolls right by one page width.
                            TTGlobals.removeHiddenFragments(mFragment, 1);
                            int pageWidth = TTGlobals.createFragmentContainer(mFragment.getActivity());
                            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
    
                            TTFileListFragment fileListFragment = new TTFileListFragment();
                            fileListFragment.setArguments(args);
                            
                            TTGlobals.sMainScreenFragments.add(fileListFragment);
                            
                            ft.replace(TTGlobals.sFragmentIndex, fileListFragment, String.valueOf(TTGlobals.sFragmentIndex));
                            // The counter is raised only after replace has used its current value,
                            // so the next appended page gets the next id.
                            TTGlobals.sFragmentIndex++;
                            ft.commit();
                            ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX", TTGlobals.sScreenScroll.getScrollX() + pageWidth).setDuration(TTGlobals.SCROLL_DURATION).start();
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        } else {
                
            TTMFile file = (TTMFile) parent.getItemAtPosition(position);
            
            final Bundle args = new Bundle();
            args.putParcelable("File", file);
            final int tag = Integer.parseInt(getTag());
            final boolean leftSide = TTGlobals.isLeftPage(getActivity(), view);
    
            // The dialog is stored globally and cannot be cancelled by the user; this method
            // dismisses it only when the posted transaction throws.
            TTGlobals.sProgressDialog = ProgressDialog.show(mFragment.getActivity(), mFragment.getActivity().getResources().getString(R.string.load_file), file.getName());
            TTGlobals.sProgressDialog.setCancelable(false);
            TTGlobals.sProgressDialog.show();
                    
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (leftSide) {
                            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                            fragFile = new TTFileFragment();
                            fragFile.setArguments(args);
                            ft.replace(tag + 1, fragFile, String.valueOf(tag + 1));
                            // Unlike the folder branch, this commit does not throw if the
                            // activity's state has already been saved.
                            ft.commitAllowingStateLoss();
                            
                            TTGlobals.sMainScreenFragments.set(tag, fragFile);
                            TTGlobals.removeHiddenFragments(mFragment, 2);
                        } else {
                        
                            TTGlobals.removeHiddenFragments(mFragment, 1);
                            int pageWidth = TTGlobals.createFragmentContainer(getActivity());
                            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        
                            fragFile = new TTFileFragment();
                            TTGlobals.sMainScreenFragments.add(fragFile);
                            
                            // The index is read before the increment, so the container id and the
                            // tag string both use the same value.
                            int newFragmentIndex = TTGlobals.sFragmentIndex;
                            
                            fragFile.setArguments(args);
                            ft.replace(newFragmentIndex, fragFile, String.valueOf(TTGlobals.sFragmentIndex));
                            TTGlobals.sFragmentIndex++;
                            ft.commitAllowingStateLoss();
                            
                            ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX", TTGlobals.sScreenScroll.getScrollX() + pageWidth).setDuration(TTGlobals.SCROLL_DURATION).start();
                        }
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                        if (TTGlobals.sProgressDialog != null) {
                            TTGlobals.sProgressDialog.dismiss();
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Only file rows can be deleted; returning false for the folder list leaves the long press
     * unconsumed.
     */
    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {

        // only files can be deleted here
        if (parent != mListView) {
            return false;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getActivity().getResources().getString(R.string.msg_delete_file)).setCancelable(false)
                .setPositiveButton(getActivity().getResources().getString(R.string.msg_yes), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int i) {

                        // get clicked file
                        TTMFile clickedFile = mResults.get(position);

                        // The position indexes mResults, which backs the file adapter. If the
                        // deleted row is the checked one, the file page opened from it is closed
                        // first.
                        if (position == mListView.getCheckedItemPosition()) {
                            // find any previous fragment and close fragment
                            Configuration config = getResources().getConfiguration();
                            TTProjectActivity.previousFragment(fragFile, config, false);
                        }

                        // delete file
                        deleteFile(clickedFile, view);
                        clickedFile.delete();
                     }
                })
                .setNegativeButton(getActivity().getResources().getString(R.string.msg_no), new DialogInterface.OnClickListener() {

                    // Choosing no only closes the dialog; nothing is removed.
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.cancel();
                     }
                });

        AlertDialog alert = builder.create();
        alert.show();
        // Returning true consumes the long press, so the list does not also deliver a normal click
        // that would open the file.
        return true;
    }

    /**
     * Filters mFiles by the selected status and a case-insensitive substring of the name, using
     * the default locale. Example: search text "Plan" under done keeps a green file named
     * "Bauplan", because "bauplan" contains "plan". A checkedId that matches no case, such as -1
     * when no button is checked, leaves mResults at its previous value.
     */
    private void doSearch(int checkedId, String text, boolean doChangeDetection) {

        switch (checkedId) {
            case R.id.all:
                // With empty text mResults is the same list object as mFiles, so later adds and
                // removes on mFiles appear in the results too.
                mResults = mFiles;
                if (!text.equals("")) {

                    mResults = new ArrayList<TTMFile>();
                    for (TTMFile file : mFiles) {
                        if (file.getName().toLowerCase(Locale.getDefault()).contains(text.toString().toLowerCase(Locale.getDefault())))
                        {
                            mResults.add(file);
                        }
                    }
                }
                break;
            case R.id.done:
                // done keeps STATUS_GREEN, ongoing keeps STATUS_YELLOW and open keeps STATUS_RED;
                // a new file with STATUS_GRAY is listed only under all.
                mResults = new ArrayList<TTMFile>();

                // status 3: done
                if (text.equals("")) {
                    for (TTMFile file : mFiles) {
                        if (file.getStatus() == TTMFile.STATUS_GREEN) {
                            mResults.add(file);
                        }
                    }
                }
                else {
                    for (TTMFile file : mFiles) {
                        if (file.getStatus() == TTMFile.STATUS_GREEN &&
                            file.getName().toLowerCase(Locale.getDefault()).contains(
                                text.toString().toLowerCase(Locale.getDefault())))
                        {
                            mResults.add(file);
                        }
                    }
                }
                break;
            case R.id.ongoing:
                mResults = new ArrayList<TTMFile>();

                // status 2: ongoing
                if (text.equals("")) {
                    for (TTMFile file : mFiles) {
                        if (file.getStatus() == TTMFile.STATUS_YELLOW) {
                            mResults.add(file);
                        }
                    }
                }
                else {
                    for (TTMFile file : mFiles) {
                        if (file.getStatus() == TTMFile.STATUS_YELLOW &&
                            file.getName().toLowerCase(Locale.getDefault()).contains(
                                text.toString().toLowerCase(Locale.getDefault())))
                        {
                            mResults.add(file);
                        }
                    }
                }
                break;
            case R.id.open:
                mResults = new ArrayList<TTMFile>();
                // status 1: open
                if (text.equals("")) {
                    for (TTMFile file : mFiles) {
                        if (file.getStatus() == TTMFile.STATUS_RED) {
                            mResults.add(file);
                        }
                    }
                }
                else {
                    for (TTMFile file : mFiles) {
                        if (file.getStatus() == TTMFile.STATUS_RED &&
                            file.getName().toLowerCase(Locale.getDefault()).contains(
                                text.toString().toLowerCase(Locale.getDefault())))
                        {
                            mResults.add(file);
                        }
                    }
                }
                break;
        }
        // The "all files" view shows no folder list; the adapter's last argument is true only at
        // the top level.
        if (!allFiles) {
            mFolderAdapter = new TTFileFolderAdapter(getActivity(), mProject, mFileFolders, mFileType, mFileFolder == null ? true : false);
            mFolderView.setAdapter(mFolderAdapter);
            mFolderAdapter.notifyDataSetChanged();
            TTGlobals.setListViewHeightBasedOnChildren(mFolderView);
        }
        // Adapters are rebuilt on every search rather than refreshed. Example: 12 files of which 3
        // are green, with done checked, gives the label "<type> - (3)".
        mAdapter = new TTFileAdapter(getActivity(), this, mResults, false);
        mListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        TTGlobals.setListViewHeightBasedOnChildren(mListView);
        mFileTypeLabel.setText(mFileType.getName() + " - (" + mResults.size() + ")");
    }

    /**
     * Reloads from the database with the same rules as onCreateView, then re-applies the current
     * status and search text.
     */
    public void update() {

        // a page without file type has no lists to reload
        if (mFileType == null) { return; }

        // reload files and folders
        if (allFiles) {
            mFiles = TTGlobals.sTabtoolDB.getAllFiles(mProject, mFileType);
        } else {
            if (mFileFolder == null) { mFileFolders = TTGlobals.sTabtoolDB.getFileFolders(mProject, mFileType); }
            else { mFileFolders = TTGlobals.sTabtoolDB.getFileFolders(mProject, mFileType, mFileFolder); } 
            
            if (mFileFolder == null) { mFiles = TTGlobals.sTabtoolDB.getFiles(mProject, mFileType); }
            else { mFiles = TTGlobals.sTabtoolDB.getFolderFiles(mProject, mFileType, mFileFolder.getId()); }
            
            // The pseudo entry is added again because the reload returns a new folder list.
            if (mFileFolders.size() > 0 && mFileFolder == null) {
                TTMFileFolder newFolder = new TTMFileFolder("Alle " + mFileType.getName());
                mFileFolders.add(0, newFolder);
            }
        }
        int checkedId = mStatusSelection.getCheckedRadioButtonId();
        // check string search if available
        doSearch(checkedId, mSearch.getText().toString(), false);
    }

    /**
     * Like update, but with no check for a missing file type and no pseudo "all" entry, and it
     * passes true to doSearch. It needs the views that onCreateView sets up only when a type is
     * present.
     */
    public void update(boolean doChangeDetection) {

        // reload files and folders
        if (allFiles) {
            mFiles = TTGlobals.sTabtoolDB.getAllFiles(mProject, mFileType);
        } else {
            if (mFileFolder == null) { mFileFolders = TTGlobals.sTabtoolDB.getFileFolders(mProject, mFileType); }
            else { mFileFolders = TTGlobals.sTabtoolDB.getFileFolders(mProject, mFileType, mFileFolder); } 
            
            if (mFileFolder == null) { mFiles = TTGlobals.sTabtoolDB.getFiles(mProject, mFileType); }
            else { mFiles = TTGlobals.sTabtoolDB.getFolderFiles(mProject, mFileType, mFileFolder.getId()); }
        }
        int checkedId = mStatusSelection.getCheckedRadioButtonId();
        // check string search if available
        doSearch(checkedId, mSearch.getText().toString(), true);
    }

    /**
     * Builds a new file for mProject with the current type, saves an instance and default atoms
     * for each single attribute group, and derives the name. It then inserts the file, refreshes
     * every page and opens the new file next to this page.
     */
    private void createFile() {

        // create a new file for current project using the current file type
        TTMFile file = new TTMFile(mProject.getPackage().getUser(), mProject.getPackage(), mProject);

        // update config in file with current filetype instance from config
        file.setConfig(mFileType);
        
        // An empty folder id places the file at top level, also from the "all" view, whose
        // folder is only the pseudo entry.
        String folder = (mFileFolder == null || allFiles) ? "" : mFileFolder.getId();
        file.getConfig().setFolder(folder);

        // add instances from configuration and default values to empty, single
        // attribute groups automaticly
        TTCAttribute cAttribute;
        TTMAtom atom;
        TTMInstance instance;
        
        for (TTCAttributeGroup aGroup : file.getConfig().getAttributeGroups()) {

            // Multi groups get no instance here; only single groups are pre-filled.
            if (!aGroup.isMulti()) {
                // add new instance for attribute group of tpye single
                instance = new TTMInstance(file.getProject(), file, aGroup);
                // The instance is saved before its atoms, so its id is ready for setInstance
                // below.
                instance.save();
                
                for(int index = 0; index < aGroup.getAttributes().size(); index++) {
                    
                    cAttribute = aGroup.getAttributes().get(index);
                    
                    // add fixed value to value of atom
                    atom = new TTMAtom(file.getProject(), file);
                    // Starts empty; any type not handled below with an empty default keeps the
                    // empty value.
                    atom.setValue("");
                    
                    // With no default: status gets 0 and the file is marked gray and selectable;
                    // date, datetime and deadline get the current timestamp; time, duration and
                    // dropdown get 0; boolean gets false.
                    if (cAttribute.getDefaultValue().equals("")) {

                        if (cAttribute.getType().equals("status")) {
                            atom.setValue("0");
                            file.setSelectable(true);
                            file.setStatus(TTMFile.STATUS_GRAY);
                        }
                        if (cAttribute.getType().equals("date")) {
                            atom.setValue(String.valueOf(TTGlobals.getTimestamp()));
                        }
                        if (cAttribute.getType().equals("datetime")) {
                            atom.setValue(String.valueOf(TTGlobals.getTimestamp()));
                        }
                        if (cAttribute.getType().equals("time")) {
                            atom.setValue(String.valueOf(0));
                        }
                        if (cAttribute.getType().equals("deadline")) {
                            atom.setValue(String.valueOf(TTGlobals.getTimestamp()));
                            // TODO check if this makes sense! Or set status as selection criteria
                        }
                        if (cAttribute.getType().equals("duration")) {
                            atom.setValue(String.valueOf(0));
                        }
                        if (cAttribute.getType().equals("dropdown")) {
                            atom.setValue(String.valueOf(0));
                        }
                        if (cAttribute.getType().equals("boolean")) {
                            atom.setValue("false");
                        }
                    } else {
                        // With a default, date-like types parse it through defaultDateTime, and
                        // for date and datetime a result of "0" falls back to now. Duration goes
                        // through defaultTime, and every other type copies the default as written.
                        if (cAttribute.getType().equals("date")) {
                            atom.setValue(String.valueOf(TTGlobals.defaultDateTime(cAttribute.getDefaultValue())));
                            if (atom.getValue().equals("0")) { atom.setValue(String.valueOf(TTGlobals.getTimestamp())); } // if date string 
                        } else if (cAttribute.getType().equals("datetime")) {
                            atom.setValue(String.valueOf(TTGlobals.defaultDateTime(cAttribute.getDefaultValue())));
                            if (atom.getValue().equals("0")) { atom.setValue(String.valueOf(TTGlobals.getTimestamp())); } // if date string 
                        } else if (cAttribute.getType().equals("time")) {
                            atom.setValue(String.valueOf(TTGlobals.defaultDateTime(cAttribute.getDefaultValue())));
                        } else if (cAttribute.getType().equals("deadline")) {
                            atom.setValue(String.valueOf(TTGlobals.defaultDateTime(cAttribute.getDefaultValue())));
                            // TODO check if this makes sense! Or set status as selection criteria
                        } else if (cAttribute.getType().equals("duration")) {
                            atom.setValue(String.valueOf(TTGlobals.defaultTime(cAttribute.getDefaultValue())));
                        } else {
                            atom.setValue(cAttribute.getDefaultValue());
                        }
                    }
                    atom.setInstance(instance.getId());
                    atom.setConfig(cAttribute);
                    atom.setChangedAt(TTGlobals.getTimestamp());
                    atom.save();
                }
            }
        }
        
        // The name is evaluated only after every atom of the single groups has been saved.
        file.setName(file.evalPattern());
        // check if file has selectable filenames or filestatus information
        
        TTMAtom a = TTGlobals.sTabtoolDB.getAtomByType(file.getProject(), file, "status");
        // The status is read back from the stored status atom and parsed as an int; a value that
        // is not a number throws here. Example: the "0" written above gives status 0 and marks the
        // adapter as selectable.
        int status = 0;
        if (a != null) {
            file.setSelectable(true);
            status = Integer.parseInt(a.getValue());
            file.setStatus(status);
            // mAdapter must already exist, which holds once doSearch has run in onCreateView.
            mAdapter.setSelectable(true);
        }
        
        // The file record is inserted after its instances and atoms have been saved.
        file.insert();
        TTGlobals.mSelFile = file;
        // The add shows the file at once; update below then reloads mFiles from the database.
        mFiles.add(file);
        mAdapter.notifyDataSetChanged();
        TTGlobals.setListViewHeightBasedOnChildren(mListView);

        // refresh lists and open the new file
        update();
        updateAll();
        
        TTGlobals.mSelFile = file;
        
        final Bundle args = new Bundle();
        args.putParcelable("File", file);
        
        // The page index comes from the tag. If a page slot exists to the right, the next
        // container is reused as on the left side in onItemClick; otherwise a new frame is
        // appended.
        int currentTag = Integer.parseInt(mFragment.getTag());
        
        if (currentTag < TTGlobals.sMainScreenFragments.size()) {
            
            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
            TTFileFragment fileFragment = new TTFileFragment();
            fileFragment.setArguments(args);
            ft.replace(currentTag + 1, fileFragment, String.valueOf(currentTag + 1));
            ft.commit();

            TTGlobals.sMainScreenFragments.set(currentTag, fileFragment);
            TTGlobals.removeHiddenFragments(mFragment, 2);
        } else {
            
            FrameLayout frame = new FrameLayout(getActivity());
    
            int pageWidth;
            Configuration config = getResources().getConfiguration();
            // Tablets in any orientation other than portrait use half-width pages. Example: a
            // 1920-pixel display gives a 960-pixel frame and a 960-pixel scroll.
            if (TTGlobals.isTablet && config.orientation != Configuration.ORIENTATION_PORTRAIT) {
                frame.setLayoutParams(new LinearLayout.LayoutParams(TTGlobals.sDisplayMetrics.widthPixels/2, LinearLayout.LayoutParams.MATCH_PARENT));
                pageWidth = TTGlobals.sDisplayMetrics.widthPixels/2;
            } else {
                frame.setLayoutParams(new LinearLayout.LayoutParams(TTGlobals.sDisplayMetrics.widthPixels, LinearLayout.LayoutParams.MATCH_PARENT));
                pageWidth = TTGlobals.sDisplayMetrics.widthPixels;
            }
            // The frame's id is the current sFragmentIndex so that replace can target it; the
            // counter is raised only after replace has used it.
            int fragmentIndex = TTGlobals.sFragmentIndex;
            frame.setId(fragmentIndex);
            TTGlobals.sScreen.addView(frame);
            
            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
    
            TTFileFragment fileFragment = new TTFileFragment();
            TTGlobals.sMainScreenFragments.add(fileFragment);
            fileFragment.setArguments(args);
            ft.replace(fragmentIndex, fileFragment, String.valueOf(TTGlobals.sFragmentIndex));
            TTGlobals.sFragmentIndex++;
            ft.commit();
    
            ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX", TTGlobals.sScreenScroll.getScrollX() + pageWidth).setDuration(TTGlobals.SCROLL_DURATION).start();
        }
    }

}
