/*
 * Lists project files as rows with a name, a lock icon and a status spinner, and writes status
 * changes made in a spinner back to the database. getView resolves bracketed name patterns and
 * saves the result, marks files that have signatures as locked, and attaches the spinner listener
 * through a post. A status change saves the file's status atom, recomputes derived status values
 * for the file and its super relations, refreshes the other main-screen fragments through update,
 * and redraws a file fragment's header when the changed file is the selected one. The mFile field
 * is reassigned by getView and by the listener alike, so it holds whichever row was touched last.
 */
package de.cynotix.adapter;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.fragment.TTFileFragment;
import de.cynotix.fragment.TTFileListFragment;
import de.cynotix.fragment.TTProjectFragment;
import de.cynotix.fragment.TTReferenceListFragment;
import de.cynotix.fragment.TTReferenceListFragmentOld;
import de.cynotix.fragment.TTRelationFragment;
import de.cynotix.fragment.TTRelationFragmentOld;
import de.cynotix.project.TTMAtom;
import de.cynotix.project.TTMFile;

import java.util.List;

public class TTFileAdapter extends ArrayAdapter<TTMFile> {

    private TTMFile mFile;
    private List<TTMFile> mFiles;
    private ImageButton mLock;
    private TextView mName;
    private boolean isCount;
    @SuppressWarnings("unused")
    private Context mContext;
    private LayoutInflater mInflater;

    /**
     * Whether the status spinners accept input; set in the constructor and overridable through
     * setSelectable.
     */
    boolean isSelectable = false;
    Fragment mFragment;
    Activity mActivity;

    public TTFileAdapter(Context context, Fragment fragment, List<TTMFile> files, boolean count) {
        super(context, 0, files);
        mContext = context;
        mFragment = fragment;
        mActivity = (Activity) context;
        mFiles = files;
        isCount = count;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        /**
         * files are selectable if the project has a status atom
         */
        if (files.size() > 0) {

            // Only the first file is checked: if it has a "status" atom, the whole list counts as
            // selectable. An empty list leaves isSelectable false.
            TTMFile file_sample = files.get(0);
            if (TTGlobals.sTabtoolDB.getAtomByType(file_sample.getProject(), file_sample, "status") != null)
                isSelectable = true;
        }
    }

    /**
     * @param selectable if true spinner is selectable
     */
    public void setSelectable(boolean selectable) {
        isSelectable = selectable;
    }

    /**
     * Every call rebinds a possibly recycled row and gives its spinner a new adapter and a new
     * listener.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_file, parent, false);
        }

            mFile = mFiles.get(position);

            mName = (TextView) convertView.findViewById(R.id.entity_name);
            String mName_str = mFile.getName();
            // A name wrapped in square brackets is treated as a pattern: it is evaluated, stored
            // as the new name and saved, so later binds show the evaluated name directly.
            if (mName_str != null && mName_str.startsWith("[") && mName_str.endsWith("]")) {
                mName_str = mFile.evalPattern();
                mFile.setName(mName_str);
                mFile.update();
            }
            mName.setText(mFile.getName());


            mLock = (ImageButton) convertView.findViewById(R.id.entity_lock);
            // Any signature locks the file in the model. Nothing here ever unlocks it; the icon is
            // hidden for files without signatures.
            if (TTGlobals.sTabtoolDB.mDBAssets.countSignatures(mFile) > 0) {
                mFile.setLocked(true);
                mLock.setVisibility(View.VISIBLE);
            } else {
                mLock.setVisibility(View.GONE);
            }

            final Spinner spinner = (Spinner) convertView.findViewById(R.id.entity_status);

            // The posted listener finds its file through this tag rather than through getView's
            // position argument.
            spinner.setTag(position);

            if (isSelectable)
                spinner.setBackground(mActivity.getResources().getDrawable(R.drawable.spinner_status_selectable));

            // The icon index equals the status value: 0 gray, 1 red, 2 yellow, 3 green; a file
            // with status 2 shows the yellow icon.
            Integer[] icons = {
                    R.drawable.status_gray,
                    R.drawable.status_red,
                    R.drawable.status_yellow,
                    R.drawable.status_green};

            TTStatusSpinnerAdapter adapter = new TTStatusSpinnerAdapter(mContext, icons);
            spinner.setAdapter(adapter);
            // Selects the stored status while no listener is attached yet.
            spinner.setSelection(mFile.getStatus(), true);
            if (!isSelectable) spinner.setEnabled(false);

            // Attaching the listener in a posted Runnable runs it after the current layout pass,
            // so the selection made above is not handled as a user change; the status comparison
            // below also ignores a reselected value.
            spinner.post(new Runnable() {
                public void run() {
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view, int newStatus, long id) {

                            // Reads the position stored by getView, so the listener acts on the
                            // file the spinner currently shows.
                            int position = (int) parent.getTag();
                            mFile = mFiles.get(position);

                            // Nothing is written unless the file itself is selectable and the
                            // picked status differs from the stored one.
                            if (mFile.isSelectable()) {
                                if (mFile.getStatus() != newStatus) {

                                    mFile.setStatus(newStatus);

                                    // The status number is saved as text in the file's status
                                    // atom, e.g. "3" for green, together with a fresh timestamp
                                    // and the selected project.
                                    TTMAtom atom = TTGlobals.sTabtoolDB.getAtomByType(mFile.getProject(), mFile, "status");
                                    atom.setValue(String.valueOf(mFile.getStatus()));
                                    atom.setChangedAt(TTGlobals.getTimestamp());
                                    atom.setProject(TTGlobals.mSelProject);
                                    atom.save();
                                    mFile.update();
                                    mFile.updateStatusValue();

                                    // The fragment tag is parsed as a number; tag minus one is the
                                    // index that update skips, so with tag "3" every fragment
                                    // except index 2 refreshes.
                                    TTFileAdapter.this.update(Integer.parseInt(mFragment.getTag()) - 1);

                                    // For the selected file, the fragment stored at the tag's own
                                    // index gets its header redrawn with status, name and lock
                                    // state.
                                    if (TTGlobals.mSelFile != null && mFile.equals(TTGlobals.mSelFile)) {

                                        TTFileFragment fileFragment = null;
                                        try {
                                            // A missing index or a fragment of another type makes
                                            // this throw; the exception is swallowed and the
                                            // header update skipped.
                                            fileFragment = (TTFileFragment) TTGlobals.sMainScreenFragments.get(Integer.valueOf(mFragment.getTag()));
                                        } catch (Exception e) {
                                        }

                                        if (fileFragment != null) fileFragment.getHeader().changeHeader(mFile.getStatus(),
                                                mFile.getName(), mFile.isLocked());
                                    }


                                    /**
                                     * update previous entities
                                     */
                                    List<TTMFile> superRelations = mFile.getSuperRelations();
                                    // Super relations carry status values derived from this file,
                                    // so each is recomputed and saved; a null list means there are
                                    // none.
                                    if (superRelations != null) {
                                        for (TTMFile superRelation : superRelations) {
                                            superRelation.updateStatusValue();
                                            superRelation.update();

                                            if (TTGlobals.mSelFile != null && superRelation.equals(TTGlobals.mSelFile)) {

                                                TTFileFragment fileFragment = null;
                                                try {
                                                    // For a selected super relation the fragment two
                                                    // indices below the tag is used; with tag "3" that
                                                    // is index 1.
                                                    fileFragment = (TTFileFragment) TTGlobals.sMainScreenFragments.get(Integer.valueOf(mFragment.getTag()) - 2);
                                                } catch (Exception e) {
                                                }

                                                /**
                                                 * update HeaderColor
                                                 */
                                                if (fileFragment != null)
                                                    fileFragment.getHeader().changeHeader(superRelation.getStatus(), superRelation.getName(),
                                                            superRelation.isLocked());
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
            });

        return convertView;
    }

    /**
     * update all fragments except sender
     */
    private void update(int current) {
        Fragment fragment;

        // Walks sMainScreenFragments by index, skips current, and calls update on each fragment of
        // one of the listed types; fragments of any other type are left alone.
        for (int i = 0; i < TTGlobals.sMainScreenFragments.size(); i++) {
            if (i != current) {
                fragment = TTGlobals.sMainScreenFragments.get(i);
                // Each fragment class declares its own update, so the type is tested before every
                // cast.
                if (fragment instanceof TTProjectFragment) {
                    ((TTProjectFragment) fragment).update();
                } else if (fragment instanceof TTFileListFragment) {
                    ((TTFileListFragment) fragment).update();
                } else if (fragment instanceof TTFileFragment) {
                    ((TTFileFragment) fragment).update();
                } else if (fragment instanceof TTRelationFragment) {
                    ((TTRelationFragment) fragment).update();
                } else if (fragment instanceof TTRelationFragmentOld) {
                    ((TTRelationFragmentOld) fragment).update();
                } else if (fragment instanceof TTReferenceListFragment) {
                    ((TTReferenceListFragment) fragment).update();
                } else if (fragment instanceof TTReferenceListFragmentOld) {
                    ((TTReferenceListFragmentOld) fragment).update();
                }
            }
        }
    }
}
