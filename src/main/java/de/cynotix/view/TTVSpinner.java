package de.cynotix.view;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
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

import java.util.ArrayList;

/**
 * Dropdown of the old configuration structure (TTVSpinnerKey is the new one). It shows all labels
 * of the attribute's list and stores the selected position ("0" is the first entry, as new files
 * are seeded). A change renames the entity when the attribute is in its name pattern, refreshes the
 * views showing it, and starts a sync like TTVSpinnerKey.
 */
public class TTVSpinner extends AppCompatSpinner implements TTVControlsInterface {

    private Context mContext;
    private Fragment mFragment;
    private TTMDataEntity mEntity;
    private TTMAtom mAtom;

    public TTVSpinner(final Context context, Fragment fragment, final TTMDataEntity entity, final TTMAtom atom) {
        super(context);
        mContext = context;
        mFragment = fragment;
        mEntity = entity;
        mAtom = atom;

        ArrayList<String> arrayList = new ArrayList<String>(atom.getConfig().getListMap().values());

        this.setBackground(context.getResources().getDrawable(R.drawable.spinner));
        this.setPadding(8, 8, 8, 8);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinnerlayout, arrayList);
        adapter.setDropDownViewResource(R.layout.spinnerdroplayout);
        this.setAdapter(adapter);
        this.setValue(atom.getValue());

        this.setOnItemSelectedListener(new OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String newValue = getValue();
                // The first callback after layout delivers the stored position; nothing changed.
                if (newValue.equals(mAtom.getValue())) {
                    return;
                }
                int elemCount = TTGlobals.sTabtoolDB.countStructureDisplayConditions(mEntity.getPackage(), mEntity, mAtom.getConfig().getId());
                int attrCount = TTGlobals.sTabtoolDB.countAttributeDisplayConditions(mEntity.getPackage(), mAtom.getConfig().getId());
                mAtom.setValue(newValue);
                mAtom.setChangedAt(TTGlobals.getTimestamp());
                mAtom.save();

                if (mAtom.getConfig().getTriggerSync().equals("true") && TTGlobals.isReachable(mContext)) {
                    startSync(TTSyncTriggerService.class);
                    return;
                }

                // aktualisiere Name der Entität
                if (mEntity.getConfig().getPattern().contains(mAtom.getConfig().getId())) {
                    if (mEntity instanceof TTMFile) {
                        TTMFile file = (TTMFile) mEntity;
                        file.setName(file.evalPattern());
                        file.update();
                        if (mFragment instanceof TTFileFragment) {
                            ((TTFileFragment) mFragment).getHeader().changeHeader(file.getStatus(), file.getName(), file.isLocked());
                        }
                    }
                    if (mEntity instanceof TTMProject) {
                        TTMProject project = (TTMProject) mEntity;
                        project.setName(project.evalPattern());
                        project.save();
                        if (mFragment instanceof TTProjectFragment) {
                            ((TTProjectFragment) mFragment).getHeader().changeHeader(project.getStatus(), project.getName(), project.isLocked());
                        }
                    }

                    // The list showing the entity stands two places before this fragment's
                    // numeric tag; a missing or other fragment is skipped.
                    Fragment list = null;
                    try {
                        list = TTGlobals.sMainScreenFragments.get(Integer.valueOf(mFragment.getTag()) - 2);
                    } catch (Exception ex) {
                    }
                    if (list instanceof TTFileListFragment) ((TTFileListFragment) list).update();
                    else if (list instanceof TTDeadlinesFragment) ((TTDeadlinesFragment) list).update();
                    else if (list instanceof TTAppointmentsFragment) ((TTAppointmentsFragment) list).update();
                    else if (list instanceof TTReferenceListFragment) ((TTReferenceListFragment) list).update();
                    else if (list instanceof TTReferenceListFragmentOld) ((TTReferenceListFragmentOld) list).update();
                    else if (list instanceof TTPackageFragment) ((TTPackageFragment) list).update();
                }

                // A display condition depends on this attribute: rebuild the views.
                if (elemCount > 0 || attrCount > 0) {
                    startSync(TTSyncDummyService.class);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Shows the non-cancelable progress dialog (closed through TTGlobals.sProgressDialog) and
     * starts the given sync service for the selected project.
     */
    private void startSync(final Class<?> service) {
        TTGlobals.sProgressDialog = ProgressDialog.show(mFragment.getActivity(), "Aktualisierung der Akte", mAtom.getEntity().getName());
        TTGlobals.sProgressDialog.setCancelable(false);
        TTGlobals.sProgressDialog.show();

        Thread thread = new Thread() {
            @Override
            public void run() {
                Intent intent = new Intent(mFragment.getActivity(), service);
                intent.putExtra("User", TTGlobals.sSelUser);
                intent.putExtra("Package", mEntity.getPackage());
                intent.putExtra("Project", TTGlobals.mSelProject);
                mFragment.getActivity().startService(intent);
            }
        };
        thread.start();
    }

    @Override
    public String getValue() {
        return String.valueOf(getSelectedItemPosition());
    }

    /**
     * A value that is no position of the list selects the first entry.
     */
    @Override
    public void setValue(String value) {
        int position = 0;
        try {
            position = Integer.parseInt(value);
        } catch (NumberFormatException e) {
        }
        if (position < 0 || position >= getAdapter().getCount()) {
            position = 0;
        }
        setSelection(position, false);
    }
}
