/*
 * Shows one list-valued attribute as a drop-down: each entry's text comes from the attribute's
 * key-to-text map, while the atom stores the key. The constructor and update() build the entries
 * the same way, narrowing them to the keys of the first conditional list whose condition holds for
 * the entity. A change of selection saves the atom and then does one of two things. It starts a
 * trigger sync when the attribute asks for one, or it renames the entity if the attribute is part
 * of its name pattern, refreshes nearby screens, and may start a dummy sync. getValue() and
 * getKeyByValue() turn the shown text back into its key, so texts within one map must be unique.
 */
package de.cynotix.view;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.fragment.TTAppointmentsFragment;
import de.cynotix.fragment.TTDeadlinesFragment;
import de.cynotix.fragment.TTFileFragment;
import de.cynotix.fragment.TTFileListFragment;
import de.cynotix.fragment.TTPackageFragment;
import de.cynotix.fragment.TTProjectFragment;
import de.cynotix.fragment.TTReferenceListFragment;
import de.cynotix.fragment.TTReferenceListFragmentOld;
import de.cynotix.project.TTMAtom;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMProject;
import de.cynotix.sync.service.TTSyncDummyService;
import de.cynotix.sync.service.TTSyncTriggerService;
import de.cynotix.utils.TTConditional;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Spinner control for key attributes; it implements TTVControlsInterface through getValue() and
 * setValue(), which both work in keys rather than display texts.
 */
public class TTVSpinnerKey extends AppCompatSpinner implements TTVControlsInterface {

    /**
     * Incremented before each pattern-driven rename; it starts at zero, so the pre-increment test
     * passes on the first change as well.
     */
    private int initCount = 0;
    /**
     * Incremented before each check for the dummy sync; like initCount, it never blocks the first
     * change.
     */
    private int refresh = 0;
    private Context mContext;
    private Fragment mFragment;
    private TTMDataEntity mEntity;
    private TTMAtom mAtom;
    /**
     * Lets the anonymous selection listener reach this spinner's getValue().
     */
    private TTVSpinnerKey mSpinner = this;
    /**
     * Maps each stored key to its display text; the adapter holds only the texts, so this map is
     * the only way back to a key.
     */
    private LinkedHashMap<String, String> mMap;
    private ArrayAdapter<String> mAdapter;

    /**
     * These three are fields rather than locals, so they keep a fragment found by an earlier
     * selection when a later lookup's cast fails.
     */
    private TTDeadlinesFragment deadlines = null;
    private TTAppointmentsFragment appointments = null;
    private TTPackageFragment packages = null;

    /**
     * Leaves every field unset; the other methods need mMap and mAdapter, which only the
     * four-argument constructor and update() fill in.
     */
    public TTVSpinnerKey (Context context) {
        super(context);
    }

    public TTVSpinnerKey(final Context context, Fragment fragment, final TTMDataEntity entity, final TTMAtom atom) {
        super(context);
        mContext = context;
        mFragment = fragment;
        mEntity = entity;
        mSpinner = this;
        mAtom = atom;

        // Auswahl erzeugen
        ArrayList<String> arrayList = new ArrayList<String>();
        // Later lookups in keyAry and getValue() go through this map, so a key missing from it
        // adds a null entry to the list.
        mMap = atom.getConfig().getListMap();

        // use the keys of the first list whose condition holds, otherwise all entries
        TTConditional conditional = new TTConditional(TTGlobals.mSelProject, entity, entity.getConfig());
        JSONArray conditionalLists = atom.getConfig().getConditionalLists();
        if (conditionalLists != null) {
            try {
                for (int i = 0; i < conditionalLists.length(); i++) {
                    if (conditional.evaluateCondition(conditionalLists.getJSONObject(i).getJSONObject("condition"))) {
                        final String keys = conditionalLists.getJSONObject(i).getString("keys");
                        // Strips quotes, square brackets and whitespace before splitting, so a
                        // JSON-style text such as ["a", "b"] becomes the two keys a and b, which
                        // keep their listed order.
                        String[] keyAry = keys.replaceAll("[\\\"\\[\\]\\s]","").split(",");

                        for (int j = 0; j < keyAry.length; j++){
                            arrayList.add(mMap.get(keyAry[j]));
                        }
                        break;
                    }
                }
                // If no condition matched, the list is still empty and every text in the map is
                // offered. A JSONException jumps past this fallback and keeps only what was
                // collected before it.
                if (arrayList.size() == 0) {
                    arrayList = new ArrayList(mMap.values());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            arrayList = new ArrayList(mMap.values());
        }

        // getDrawable(int) is the older Resources overload without a theme argument; padding is in
        // pixels, not dp.
        this.setBackground(context.getResources().getDrawable(R.drawable.spinner));
        this.setPadding(8, 8, 8, 8);

        mAdapter =  new ArrayAdapter(context, R.layout.spinnerlayout, arrayList);
        mAdapter.setDropDownViewResource(R.layout.spinnerdroplayout);

        this.setAdapter(mAdapter);
        // Passes false to setSelection so that no animation runs; the listener still fires once
        // with this entry, and that call saves nothing because the keys are equal.
        this.setInitialValue(atom.getValue());

        this.setOnItemSelectedListener(new OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view,
                    int pos, long id) {
                String oldValue = mAtom.getValue();
                String newValue = mSpinner.getValue();
                // Both counts are taken before the equality check. They count the structure and
                // attribute display conditions in the package that depend on this attribute's id,
                // and only decide the dummy sync further down.
                int elemCount = TTGlobals.sTabtoolDB.countStructureDisplayConditions(mEntity.getPackage(), mEntity, mAtom.getConfig().getId());
                int attrCount = TTGlobals.sTabtoolDB.countAttributeDisplayConditions(mEntity.getPackage(), mAtom.getConfig().getId());
                // Both are keys, so the initial selection of the stored value saves nothing.
                if (!oldValue.equals(newValue)) {
                    mAtom.setValue(newValue);
                    mAtom.setChangedAt(TTGlobals.getTimestamp());
                    mAtom.save();
                    // store in valuemap
                    TTProjectFragment.mAttributeValueMap.put(mAtom.getConfig().getId(), newValue);

                    // A change to this one attribute id also updates the area view of
                    // TTFileFragment with its AreaAtom.
                    if (mAtom.getConfig().getId().equals("62e320d4-9781-4167-b80c-5835a0fc60de")) {
                        TTFileFragment.Area.update(mContext, TTFileFragment.AreaAtom);
                    }

                    // Compares the configured text with "true", so any other value, including
                    // different capitalisation, takes the local branch. That branch also runs when
                    // the trigger flag is set but the network is unreachable.
                    if (mAtom.getConfig().getTriggerSync().equals("true") && TTGlobals.isReachable(mContext)) {
                        // The dialog cannot be cancelled and is kept in TTGlobals.sProgressDialog;
                        // this class never closes it.
                        TTGlobals.sProgressDialog = ProgressDialog.show(mFragment.getActivity(), "Aktualisierung der Akte", mAtom.getEntity().getName());
                        TTGlobals.sProgressDialog.setCancelable(false);
                        TTGlobals.sProgressDialog.show();

                        // The service is started from a worker thread with the user, package and
                        // selected project as extras; this branch neither renames the entity nor
                        // refreshes other screens.
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(mFragment.getActivity(), TTSyncTriggerService.class);

                                intent.putExtra("User", TTGlobals.sSelUser);
                                intent.putExtra("Package", mEntity.getPackage());
                                intent.putExtra("Project", TTGlobals.mSelProject);

                                mFragment.getActivity().startService(intent);

                            }
                        };
                        thread.start();
                    } else {

                        // The name pattern is searched as plain text for this attribute's id; a
                        // match means the entity name depends on this value and must be built
                        // again.
                        if (mEntity.getConfig().getPattern().contains(mAtom.getConfig().getId())) {

                            // aktualisiere Name der Entität
                            if (mEntity instanceof TTMFile) {
                                final TTMFile file = (TTMFile) mEntity;
                                // Each pattern-dependent selection increments initCount and
                                // renames the file.
                                if (++initCount > 0) {
                                    // Builds the new name from the pattern with the value saved
                                    // above; files are written with update(), projects further
                                    // down with save().
                                    file.setName(file.evalPattern());
                                    file.update();
                                }

                                if (mFragment instanceof TTFileFragment) {
                                    ((TTFileFragment) mFragment).getHeader().changeHeader(TTGlobals.mSelFile.getStatus(), TTGlobals.mSelFile.getName(), TTGlobals.mSelFile.isLocked());
                                }

                                TTFileListFragment fileListFragment = null;

                                try {
                                    // The fragment's tag is parsed as an integer, and the screen
                                    // two positions before it in sMainScreenFragments is taken. A
                                    // failed parse, an index out of range or a cast to the wrong
                                    // type is swallowed, so at most the list types that match that
                                    // screen get updated.
                                    fileListFragment = (TTFileListFragment)(TTGlobals.sMainScreenFragments.get(Integer.valueOf(mFragment.getTag()) - 2));
                                }
                                catch (Exception ex) {

                                }

                                if (fileListFragment != null) {
                                    fileListFragment.update();
                                }

                                try {
                                    deadlines = (TTDeadlinesFragment)(TTGlobals.sMainScreenFragments.get(Integer.valueOf(mFragment.getTag()) - 2));
                                }
                                catch (Exception ex) {

                                }

                                if (deadlines != null && mFragment != null) {
                                    // Deadlines and appointments are refreshed through
                                    // runOnUiThread, while the file list and both reference lists
                                    // are refreshed directly in this call.
                                    mFragment.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            deadlines.update();

                                        }
                                    });
                                }

                                try {
                                    appointments = (TTAppointmentsFragment)(TTGlobals.sMainScreenFragments.get(Integer.valueOf(mFragment.getTag()) - 2));
                                }
                                catch (Exception ex) {

                                }

                                if (appointments != null && mFragment != null) {
                                    mFragment.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            appointments.update();
                                        }
                                    });
                                }

                                TTReferenceListFragment referenceListFragment = null;

                                try {
                                    referenceListFragment = (TTReferenceListFragment)(TTGlobals.sMainScreenFragments.get(Integer.valueOf(mFragment.getTag()) - 2));
                                }
                                catch (Exception ex) {

                                }

                                if (referenceListFragment != null) {
                                    referenceListFragment.update();
                                }

                                TTReferenceListFragmentOld referenceListFragmentOld = null;

                                try {
                                    referenceListFragmentOld = (TTReferenceListFragmentOld)(TTGlobals.sMainScreenFragments.get(Integer.valueOf(mFragment.getTag()) - 2));
                                }
                                catch (Exception ex) {

                                }

                                if (referenceListFragmentOld != null) {
                                    referenceListFragmentOld.update();
                                }
                            }
                            // This is checked separately from the TTMFile case, so an entity that
                            // is neither type gets no rename and no screen refresh.
                            if (mEntity instanceof TTMProject) {
                                final TTMProject project = (TTMProject) mEntity;
                                if (++initCount > 0) {
                                    project.setName(project.evalPattern());
                                    project.save();
                                }

                                if (mFragment instanceof TTProjectFragment) {
                                    final TTVEntityHeader header = ((TTProjectFragment) mFragment).getHeader();
                                    // The header change is posted to the header view's queue, so
                                    // it runs after the current selection event.
                                    header.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            header.changeHeader(project.getStatus(), project.getName(), project.isLocked());
                                        }
                                    });
                                }

                                // Uses the same slot lookup, tag minus two, as the file case, but
                                // here a package fragment is expected; it is refreshed only while
                                // the fragment is still attached to an activity.
                                if (mFragment != null) {
                                    try {
                                        packages = (TTPackageFragment) (TTGlobals.sMainScreenFragments.get(Integer.valueOf(mFragment.getTag()) - 2));
                                    } catch (Exception ex) {
                                    }

                                    if (packages != null && mFragment != null && mFragment.getActivity() != null) {
                                        mFragment.getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                packages.update();
                                            }
                                        });
                                    }
                                }
                            }

                        }

                        // Each changed selection starts the dummy sync only when a structure or
                        // attribute display condition depends on this attribute.
                        if (++refresh > 0 && (elemCount > 0 || attrCount > 0)) {
                            TTGlobals.sProgressDialog = ProgressDialog.show(mFragment.getActivity(), "Aktualisierung der Akte", mAtom.getEntity().getName());
                            TTGlobals.sProgressDialog.setCancelable(false);
                            TTGlobals.sProgressDialog.show();

                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    // Same extras as the trigger sync, sent to TTSyncDummyService
                                    // instead.
                                    Intent intent = new Intent(mFragment.getActivity(), TTSyncDummyService.class);
                                    intent.putExtra("User", TTGlobals.sSelUser);
                                    intent.putExtra("Package", mEntity.getPackage());
                                    intent.putExtra("Project", TTGlobals.mSelProject);
                                    mFragment.getActivity().startService(intent);

                                }
                            };
                            thread.start();
                        }

                    }
                }
            }


            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Enables or disables every descendant of vg by going depth-first through nested ViewGroups;
     * vg itself is left as it is.
     */
    private void disableEnableControls(boolean enable, ViewGroup vg){
        for (int i = 0; i < vg.getChildCount(); i++){
            View child = vg.getChildAt(i);
            child.setEnabled(enable);
            if (child instanceof ViewGroup){
                disableEnableControls(enable, (ViewGroup)child);
            }
        }
    }

    @Override
    public String getValue() {

        // Turns the selected text back into its key. getSelectedItem() is null when there are no
        // entries, and a text missing from mMap gives a null key.
        return getKeyByValue(mMap, this.getSelectedItem().toString());
    }

    /**
     * An unknown or empty key selects the first entry, so a stored value that is no longer offered
     * shows entry 0. The atom is saved only after the user picks an entry.
     */
    public void setInitialValue(String tag) {
        String value = mMap.get(tag);
        if (value == null || value.equals("")) {
            setSelection(0);
        }
        else {
            // getPosition looks in the adapter's current list; under a conditional list, a key
            // that is in mMap but filtered out gives -1.
            setSelection(mAdapter.getPosition(value), false);
        }
    }

    @Override
    public void setValue(String tag) {
        String value = mMap.get(tag);
        if (value == null || value.equals("")) {
            setSelection(0);
        }
        else {
            setSelection(mAdapter.getPosition(value));
        }

    }

    // Sucht den Schlüssel zu einem Wert. Die Maps bilden ID auf Text ab
    // Wichtig!: ID Mappings müssen eindeutig sein
    public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
        // Returns the first key whose value equals the given text, in the map's iteration order;
        // Objects.equals also matches a null value to a null entry. With duplicate texts, only the
        // first key can ever be returned.
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (Objects.equals(value, entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Rebuilds the entries from the given atom's config, but conditions are evaluated against
     * mEntity from the constructor. Only mMap and mAdapter are replaced; the listener goes on
     * saving into mAtom and mEntity.
     */
    public void update(Context context, TTMAtom atom) {

        // Auswahl erzeugen
        ArrayList<String> arrayList = new ArrayList<String>();
        mMap = atom.getConfig().getListMap();

        // use the keys of the first list whose condition holds, otherwise all entries
        TTConditional conditional = new TTConditional(TTGlobals.mSelProject, mEntity, mEntity.getConfig());
        JSONArray conditionalLists = atom.getConfig().getConditionalLists();
        if (conditionalLists != null) {
            try {
                for (int i = 0; i < conditionalLists.length(); i++) {
                    if (conditional.evaluateCondition(conditionalLists.getJSONObject(i).getJSONObject("condition"))) {
                        final String keys = conditionalLists.getJSONObject(i).getString("keys");
                        String[] keyAry = keys.replaceAll("[\\\"\\[\\]\\s]","").split(",");

                        for (int j = 0; j < keyAry.length; j++){
                            arrayList.add(mMap.get(keyAry[j]));
                        }
                        break;
                    }
                }
                if (arrayList.size() == 0) {
                    arrayList = new ArrayList(mMap.values());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            arrayList = new ArrayList(mMap.values());
        }

        mAdapter =  new ArrayAdapter(context, R.layout.spinnerlayout, arrayList);
        mAdapter.setDropDownViewResource(R.layout.spinnerdroplayout);

        this.setAdapter(mAdapter);
        // Re-selects the atom's stored key without animation; because the adapter is new, the
        // earlier position is not carried over.
        this.setInitialValue(atom.getValue());
    }

}
