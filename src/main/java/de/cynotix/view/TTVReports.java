/*
 * Shows an entity's reports for one structure key in an expanding grid under a header, with an add
 * button that asks for a new report. A tap is refused while the entity is locked. Otherwise a
 * worker thread starts the project sync service, fetches the report, waits one second, starts the
 * sync again and then posts update back to the UI thread. deleteReport and addReport change the
 * current list in place, while both update methods reload it from the entity and build a new
 * adapter.
 */
package de.cynotix.view;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.adapter.TTReportAdapter;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMReport;
import de.cynotix.sync.TTSynchronization;
import de.cynotix.sync.service.TTSyncProjectService;

import java.util.List;

public class TTVReports extends LinearLayout implements View.OnClickListener {

    private TTVGrid                    mGridView;
    private List<TTMReport>            mReports;
    private Fragment                   mFragment;
    private TTMProject                 mProject;
    private TTMDataEntity              mEntity;
    /**
     * Key for the reports to list; every reload queries the entity with it.
     */
    private String                     mStructure;
    TTReportAdapter                    mAdapter;
    /**
     * Passed to each adapter built here; update(int, boolean) replaces it.
     */
    private boolean                    isEditable;
    private ImageButton                mNewReport;

    public TTVReports(Context context) {
        super(context);
    }

    public TTVReports(Context context, Fragment f, TTMProject p, TTMDataEntity e, String header, String structure,
            boolean editable) {
        super(context);

        mProject = p;
        mEntity = e;
        mStructure = structure;
        mFragment = f;
        isEditable = editable;

        LayoutInflater.from(context).inflate(R.layout.view_file_assets, this);

        mGridView = (TTVGrid)findViewById(R.id.assets);

        TextView txt = (TextView)findViewById(R.id.label);
        txt.setText(header);

        mNewReport = (ImageButton)findViewById(R.id.add);
        mNewReport.setOnClickListener(this);

        // deleteReport and addReport edit this list object, which was handed to the adapter, and
        // then notify it; update swaps in a new list.
        mReports = mEntity.getReports(structure);
        mAdapter = new TTReportAdapter(f.getActivity(), f, e, mReports, editable);
        mGridView.setAdapter(mAdapter);
        mGridView.setExpanded(true);
    }

    /**
     * Removes by index, so position must lie between 0 and size minus 1.
     */
    public void deleteReport(int position) {
        mReports.remove(position);
        mAdapter.notifyDataSetChanged();
    }

    public void addReport(TTMReport a) {
        mReports.add(a);
        mAdapter.notifyDataSetChanged();
    }

    public void update() {
        // Reloads from the entity instead of reusing mReports, so in-place edits that the entity
        // does not hold are dropped.
        mReports = mEntity.getReports(mStructure);
        mAdapter = new TTReportAdapter(mFragment.getActivity(), mFragment, mEntity, mReports, isEditable);
        mGridView.setAdapter(mAdapter);
        mGridView.setExpanded(true);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * newEditable is stored in isEditable, so a later update() uses it too.
     */
    public void update(int visibility, boolean newEditable) {
        // Visibility and edit mode change together; the grid is rebuilt so its rows use the new
        // mode.
        setVisibility(visibility);
        isEditable = newEditable;

        mReports = mEntity.getReports(mStructure);
        mAdapter = new TTReportAdapter(mFragment.getActivity(), mFragment, mEntity, mReports, newEditable);
        mGridView.setAdapter(mAdapter);
        mGridView.setExpanded(true);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {

        // Check if file is locked
        if (mEntity.isLocked()) {
            TTGlobals.showShortMessage(mFragment.getActivity(), mFragment.getActivity().getResources()
                    .getString(R.string.msg_file_locked));
            return;
        }

        // Show request message
        TTGlobals.showLongMessage(mFragment.getActivity(), mFragment.getActivity().getResources()
                .getString(R.string.msg_report_request));

        // Request report for entity
        final TTSynchronization sync = new TTSynchronization(mFragment.getActivity());
        // Taken on the UI thread before the worker starts; the second service start uses it rather
        // than the fragment's activity.
        final Context appContext = mFragment.getActivity().getApplicationContext();
        new Thread() {
            public void run() {

                // Synchronize before report
                Intent syncIntent = new Intent(mFragment.getActivity(), TTSyncProjectService.class);
                syncIntent.putExtra("User", mProject.getPackage().getUser());
                syncIntent.putExtra("Package", mProject.getPackage());
                syncIntent.putExtra("Project", mProject);
                // The first sync is only started here, so it can still be running when the report
                // request below begins.
                mFragment.getActivity().startService(syncIntent);

                // Request report and assign to entity
                sync.getReport(mProject.getPackage().getUser(), mProject.getPackage(), mEntity);

                // Wait before synchronizing again
                try {
                    // A one-second pause before the second sync; an interrupt only ends the wait
                    // early and the steps below still run.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {}

                // Synchronize after report
                syncIntent = new Intent(appContext, TTSyncProjectService.class);
                syncIntent.putExtra("User", mProject.getPackage().getUser());
                syncIntent.putExtra("Package", mProject.getPackage());
                syncIntent.putExtra("Project", mProject);
                appContext.startService(syncIntent);

                // Update UI
                TTVReports.this.post(new Runnable() {
                    public void run() {
                        update();
                    }
                });
            }
        }.start();
    }
}
