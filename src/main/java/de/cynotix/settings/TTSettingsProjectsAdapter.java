/*
 * Adapts a list of packages to an ExpandableListView of settings rows, with one group per package
 * and one child per project plus a closing footer child. Every view is inflated fresh from
 * mPackages on each call, so the rows always reflect the current package and project objects. A
 * package row's sync button runs a listing on a background thread and then either opens the
 * new-project selection dialog or starts TTSyncPackageService. A project row's check box either
 * enables the project and starts TTSyncProjectService, or disables it after a confirmation that is
 * refused while uploads are pending.
 */
package de.cynotix.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTProjectActivity;
import de.cynotix.dialog.TTDNewProjectSelection;
import de.cynotix.fragment.TTPackageListFragment;
import de.cynotix.project.TTMFileAsset;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMUser;
import de.cynotix.sync.TTSynchronization;
import de.cynotix.sync.service.TTSyncPackageService;
import de.cynotix.sync.service.TTSyncProjectService;

import java.util.ArrayList;
import java.util.List;

public class TTSettingsProjectsAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    private TTMUser mUser;
    private Activity mActivity;

    private List<TTMPackage> mPackages;

    public TTSettingsProjectsAdapter(Context context, TTMUser user, List<TTMPackage> packages) {
        mContext = context;
        // The same context is kept twice; the cast means the adapter must be built with an
        // Activity, since dialogs, runOnUiThread and startService below all go through mActivity.
        mActivity = (Activity) context;
        mUser = user;
        // The list is stored as given, not copied, so changes the caller makes to it show up the
        // next time the list view asks for rows.
        mPackages = packages;

        // Turns off every StrictMode check for the thread that builds the adapter.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // For example, 3 projects give 4 children (rows 0 to 2 are projects, row 3 is the footer);
        // 0 projects give 0 children, so no footer appears and getGroupView draws an empty frame.
        int count = mPackages.get(groupPosition).getProjects().size();
        // one extra child for the footer row
        if (count != 0) count++;

        return count;
    }

    @Override
    public TTMPackage getGroup(int groupPosition) {
        return mPackages.get(groupPosition);
    }

    @Override
    public TTMProject getChild(int groupPosition, int childPosition) {
        return mPackages.get(groupPosition).getProjects().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view;
        LayoutInflater inflater = ( LayoutInflater ) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        // A group with no children gets a bare FrameLayout in place of the package row.
        if (getChildrenCount(groupPosition) > 0) {

            final TTMPackage currentPackage = mPackages.get(groupPosition);

            // convertView is not reused; a new row is inflated on every call.
            view = inflater.inflate(R.layout.item_package_settings, null);
            final TextView packageView = (TextView) view.findViewById(R.id.pack);
            final TextView packageInfoView = (TextView) view.findViewById(R.id.packinfo);
            packageView.setText(currentPackage.getName());

            // The info line is only made visible while the package is syncing; otherwise it keeps
            // whatever visibility the layout gives it.
            if (currentPackage.isSyncing()) {
                packageInfoView.setText(R.string.configuration);
                packageInfoView.setVisibility(View.VISIBLE);
            }

            final ImageButton syncButton = (ImageButton) view.findViewById(R.id.sync);
            syncButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reachability is checked on the UI thread before any work starts; without a
                    // connection only a short message is shown.
                    if (TTGlobals.isReachable(mActivity)) {
                        // The listing and the database count run on a new thread; the dialog is
                        // posted back with runOnUiThread because fragment transactions must run on
                        // the UI thread.
                        new Thread(new Runnable() {
                        public void run() {
                        // A false result starts the login activity and ends the handler, so no
                        // new projects are counted and no sync starts.
                        boolean result = new TTSynchronization(mActivity).list(currentPackage);
                        if (!result) {
                            TTProjectActivity.startLoginActivity(mActivity, mUser);
                            return;
                        }

                        int new_count = TTGlobals.sTabtoolDB.countNewProjects(currentPackage);
                        // With new projects on the server the user is asked to pick them first,
                        // and the package service is not started in that branch.
                        if (new_count > 0) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Expects entry 0 of the global main screen fragments to be
                                    // the package list fragment; the cast fails otherwise.
                                    TTPackageListFragment packageFragment =
                                            (TTPackageListFragment) TTGlobals.sMainScreenFragments.get(0);
                                    FragmentTransaction transaction = mActivity.getFragmentManager().beginTransaction();
                                    TTDNewProjectSelection fragment =
                                            TTDNewProjectSelection.newInstance(packageFragment, mUser);
                                    fragment.show(transaction, "NEW PROJECT SELECTION");
                                }
                            });
                        } else {
                            // The "User" and "Package" extra keys are the ones
                            // TTSyncPackageService reads.
                            Intent syncPackageServiceIntent = new Intent(mActivity, TTSyncPackageService.class);
                            syncPackageServiceIntent.putExtra("User", mUser);
                            syncPackageServiceIntent.putExtra("Package", currentPackage);

                            mActivity.startService(syncPackageServiceIntent);
                            Log.v("TABTOOL", "Service package Sync started");
                        }
                        }
                        }).start();
                    } else
                        TTGlobals.showShortMessage(mContext, mActivity.getResources().getString(R.string.err_no_connection));
                }
            });

            ExpandableListView listView = (ExpandableListView) parent;
            // Every time the row is drawn the group is expanded again, so packages with projects
            // stay open; the parent must be an ExpandableListView for the cast.
            listView.expandGroup(groupPosition);
        } else {
            FrameLayout emptyLayout = new FrameLayout(mContext);
            view = emptyLayout;
        }

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view;
        final TTMPackage currentPackage = getGroup(groupPosition);

        LayoutInflater inflater = ( LayoutInflater ) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // The last child is the footer: with 3 projects, positions 0 to 2 get project rows and
        // position 3 gets the footer.
        if (childPosition < (getChildrenCount(groupPosition) - 1)) {
            // TODO view holder
            final TTMProject currentProject = this.getChild(groupPosition, childPosition);

            view = inflater.inflate(R.layout.item_project_settings, null);
            final CheckBox check = (CheckBox) view.findViewById(R.id.check);
            // The box is checked before the listener is attached, so setting the initial state
            // does not start a sync or a dialog.
            if (currentProject.getState() == TTMProject.SELECTED)
                check.setChecked(true);

            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The box set back after a refused or cancelled disable: still enabled, nothing to do.
                    if (isChecked && currentProject.getState() == TTMProject.SELECTED) return;
                    if (isChecked) {
                        // Enabling marks the project SELECTED and saves it before the service
                        // starts, so the service and the list see the new state.
                        currentProject.setState(TTMProject.SELECTED);
                        currentProject.save();

                        // Extras use the keys "User", "Package" and "Project" that
                        // TTSyncProjectService reads.
                        Intent syncProjectServiceIntent =
                                new Intent(mActivity, TTSyncProjectService.class);
                        syncProjectServiceIntent.putExtra("User", mUser);
                        syncProjectServiceIntent.putExtra("Package", currentPackage);
                        syncProjectServiceIntent.putExtra("Project", currentProject);

                        mActivity.startService(syncProjectServiceIntent);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        // The dialog cannot be cancelled, so one of the two buttons must be
                        // pressed, and both branches decide what happens to the box.
                        builder.setMessage(R.string.msg_disable_project)
                                .setCancelable(false)
                                .setPositiveButton(R.string.msg_yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // pending uploads prevent disabling the project
                                        List<TTMFileAsset> pending = TTGlobals.sTabtoolDB.mDBSyncProjects.getTransferProjectAssets(mUser, currentPackage, currentProject, TTMFileAsset.ASSET_UP);
                                        // For example, two queued upload assets give a size of 2,
                                        // so the info dialog is shown and the project stays
                                        // enabled.
                                        if (pending.size() > 0) {
                                            AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                                            alertDialog.setTitle("Info");
                                            alertDialog.setMessage(mActivity.getResources().getString(R.string.msg_disable_project_rejected));
                                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                                    (dialog1, which) -> dialog1.dismiss());
                                            alertDialog.show();
                                            // Sets the box back; the listener then leaves the
                                            // still enabled project alone.
                                            check.setChecked(true);
                                        } else {
                                            // Zeroing the server stamp makes the row show
                                            // no_synchronization on the next redraw, through the
                                            // check on getSyncServer below.
                                            currentProject.setState(TTMProject.DISABLED);
                                            currentProject.setSyncServer(0);
                                            currentProject.setSyncTablet(0);
                                            currentProject.save();
                                            TTGlobals.sTabtoolDB.disableProject(currentProject);

                                            // After the database is updated, a local
                                            // SYNC_BROADCAST lets listening screens refresh.
                                            Intent tabIntent = new Intent("SYNC_BROADCAST");
                                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(tabIntent);
                                        }
                                    }
                                })
                                .setNegativeButton(mActivity.getResources().getString(R.string.msg_no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // As in the rejected case, only the box is set back.
                                        check.setChecked(true);
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });

            final TextView projectView = (TextView) view.findViewById(R.id.project);
            projectView.setText(currentProject.getName());
            final TextView syncView = (TextView) view.findViewById(R.id.projectsync);
            // A stamp above zero is multiplied by 1000 before formatting with DF_PROJECT, so a
            // stored 1500 is formatted as 1500000; zero or less shows the no_synchronization text.
            if (currentProject.getSyncServer() > 0)
                syncView.setText(TTGlobals.DF_PROJECT.format(currentProject.getSyncServer() * 1000));
            else
                syncView.setText(R.string.no_synchronization);

            // The transfer codes 1 (download) and 2 (upload) are passed to countAssets as strings.
            int countDownload = getCountDownload(currentProject, 1);
            int countUpload = getCountUpload(currentProject, 2);
            // The counts are only shown when at least one is nonzero; otherwise the transfer block
            // keeps its layout visibility.
            if (countDownload > 0 || countUpload > 0) {
                LinearLayout transferLayout;
                transferLayout = (LinearLayout) view.findViewById(R.id.asset_transfer);
                transferLayout.setVisibility(View.VISIBLE);

                final TextView uploads = (TextView) view.findViewById(R.id.uploads);
                uploads.setText(String.valueOf(countUpload));
                final TextView downloads = (TextView) view.findViewById(R.id.downloads);
                downloads.setText(String.valueOf(countDownload));
            }

            final ProgressBar bar = (ProgressBar) view.findViewById(R.id.progressBar);
            // The progress bar is shown only while the project's syncing flag is set.
            if (currentProject.isSyncing())
                bar.setVisibility(View.VISIBLE);
        } else {
            view = inflater.inflate(R.layout.footer, null);
            final TextView projectView = (TextView) view.findViewById(R.id.footer);
            // The footer text fills the package_footer format with the project count, for example
            // 3 for a package with three projects.
            projectView.setText(
                    String.format(
                            mContext.getResources().getString(R.string.package_footer),
                            currentPackage.getProjects().size()
                    )
            );
        }

        return view;
    }

    /**
     * Both count helpers make the same call; only the transfer code passed in tells downloads from
     * uploads.
     */
    private int getCountDownload(TTMProject project, int trans) {
        return TTGlobals.sTabtoolDB.countAssets(project, String.valueOf(trans));
    }

    private int getCountUpload(TTMProject project, int trans) {
        return TTGlobals.sTabtoolDB.countAssets(project, String.valueOf(trans));
    }

    @Override
    public int getGroupCount() {
        return mPackages.size();
    }

    @Override
    public boolean hasStableIds() {
        // Ids are not stable, so the list view does not keep rows apart by id across data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
