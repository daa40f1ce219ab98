/*
 * Drives an expandable list with one group per package. A group's children are its additional
 * actions first, then its active projects, then a footer with the project count. A package with no
 * active projects gets an empty FrameLayout as its header and zero children. A package with
 * projects has its group expanded while its header is built. The sync button in a header runs
 * TTSynchronization.list on a new thread. On failure it starts the login screen. If new projects
 * are counted it shows the new-project selection dialog on the UI thread, and otherwise it starts
 * TTSyncPackageService with the user and the package. Each view is inflated fresh on every call;
 * convertView is never reused.
 */
package de.cynotix.adapter;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTProjectActivity;
import de.cynotix.config.TTCAdditionalAction;
import de.cynotix.dialog.TTDNewProjectSelection;
import de.cynotix.fragment.TTPackageFragment;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMUser;
import de.cynotix.sync.TTSynchronization;
import de.cynotix.sync.service.TTSyncPackageService;

import java.util.List;

public class TTPackageAdapter extends BaseExpandableListAdapter {

	private Context mContext;
    private Activity mActivity;
    private List<TTMPackage> mPackages;
    private TTMPackage mPackage;
    /**
     * Handed on to the login screen, the new-project dialog and the sync service.
     */
    private TTMUser mUser;

    public TTPackageAdapter(Context context, TTMUser user, List<TTMPackage> packages) {
    	// The context must be an Activity, or this cast throws ClassCastException.
    	mActivity = (Activity)context;
		mContext = context;
        mUser = user;
		mPackages = packages;

        // Lifts every StrictMode check for the thread running the constructor. The sync button
        // handler below runs synchronization calls on a background thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }
    
    // Methoden für Gruppen
    
    @Override
    public int getGroupCount() {
    	return mPackages.size();
    }
 
    @Override
    public int getChildrenCount(int groupPosition) {
    	int children = mPackages.get(groupPosition).getActiveProjects().size();

        // With no active projects the group has no children at all, so its actions and footer are
        // hidden too.
        if (children == 0)
            return children;

        // E.g. 3 projects and 2 actions give 6 children: positions 0 and 1 are actions, 2 to 4 are
        // projects and 5 is the footer.
        return   // #Projekte + 1 Footer + #Aktionen
                 1 + children + mPackages.get(groupPosition).getAdditionalActions().size();
    }
    
    @Override
    public TTMPackage getGroup(int groupPosition) {
    	return mPackages.get(groupPosition);
    }
 
    @Override
     public TTMProject getChild(int groupPosition, int childPosition) {
        // childPosition here is an index into the active projects; getChildView subtracts the
        // action count before calling this.
        return mPackages.get(groupPosition).getActiveProjects().get(childPosition);
    }
 
    @Override
    public long getGroupId(int groupPosition) {
          return groupPosition;
    }
 
    @Override
    public long getChildId(int groupPosition, int childPosition) {
          // Every child shares id 0; with hasStableIds false the list does not rely on these ids.
          return 0;
    }
 
    @Override
    public boolean hasStableIds() {
          return false;
    }
 
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Uses the same test as getChildrenCount, so a header is drawn only for groups that have
        // children.
        if (getChildrenCount(groupPosition) > 0) {
            final TTMPackage currentPackage = mPackages.get(groupPosition);
            convertView = inflater.inflate(R.layout.item_package, null);
            TextView tv = (TextView)convertView.findViewById(R.id.pack);
            tv.setText(currentPackage.getName());
            TextView tvi = (TextView)convertView.findViewById(R.id.packinfo);

            currentPackage.isSyncing();
            ImageButton sb = (ImageButton)convertView.findViewById(R.id.sync);
            sb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // list and the count query run off the UI thread; the dialog is posted back
                    // through runOnUiThread.
                    new Thread(new Runnable() {
                    public void run() {
                    TTSynchronization sync = new TTSynchronization(mActivity);
                    // When list returns false the login screen starts and the handler stops.
                    if (!sync.list(currentPackage)) {
                        TTProjectActivity.startLoginActivity(mActivity, mUser);
                        return;
                    }
                    // Reached only after list succeeded.
                    if (TTGlobals.sTabtoolDB.countNewProjects(currentPackage) > 0){
                        mActivity.runOnUiThread(new Runnable(){
                            public void run(){
                                // The dialog is bound to the fragment at index 0 of
                                // TTGlobals.sMainScreenFragments, which this cast requires to be a
                                // TTPackageFragment.
                                TTPackageFragment fragment = (TTPackageFragment)TTGlobals.sMainScreenFragments.get(0);
                                FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
                                TTDNewProjectSelection.newInstance(fragment, mUser).show(ft, "NEW PROJECT SELECTION");

                            }
                        });
                    } else {
                        // For putExtra to accept the user and the package, they must be
                        // Serializable or Parcelable.
                        Intent service = new Intent(mActivity, TTSyncPackageService.class);
                        service.putExtra("User", mUser);
                        service.putExtra("Package", currentPackage);
                        mActivity.startService(service);
                        Log.v("TABTOOL", "Service package Sync started");
                    }
                    }
                    }).start();
                }
            });
            ((ExpandableListView) parent).expandGroup(groupPosition);
        } else {
            convertView = new FrameLayout(mContext);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
    									ViewGroup parent) {
 
    	final TTMPackage pack = getGroup(groupPosition);
        final LayoutInflater inflater = (LayoutInflater)mContext
                 .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final List<TTCAdditionalAction> actions = pack.getAdditionalActions();
        // The number of actions is also the child position of the first project.
        int beginAction = actions.size();
        if (childPosition < beginAction) {
            convertView = inflater.inflate(R.layout.item_action, null);
            TextView name = (TextView)convertView.findViewById(R.id.itemname);
            name.setText(actions.get(childPosition).getName());

            // Only the "notifications" action gets an unread badge; a count of zero leaves the
            // badge as the layout defines it.
            if (actions.get(childPosition).getType().equals("notifications")) {
                TextView tv = (TextView) convertView.findViewById(R.id.active);
                int count = TTGlobals.sTabtoolDB.countUnreadNotifications(pack);
                if (count > 0) {
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(String.valueOf(count));
                }
            }
            return convertView;
        } else if (childPosition < getChildrenCount(groupPosition)-1) {
            final TTMProject child = getChild(groupPosition, (childPosition - beginAction));

            convertView = inflater.inflate(R.layout.item_project, null);
            TextView tv = (TextView) convertView.findViewById(R.id.project);
            tv.setText(child.getName());

            ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.progressBar);
            // The bar is only ever made visible here; otherwise it keeps the layout's default.
            if (child.isSyncing()) {
                progress.setVisibility(View.VISIBLE);
            }

            // projects not yet on the server are shown greyed out
            if (child.getSyncServer() == 0) {
                // Setting a listener, even null, marks the view clickable, so the greyed row takes
                // its own taps instead of passing them to the list.
                convertView.setOnClickListener(null);
                convertView.setBackgroundColor(Color.LTGRAY);
                tv.setTextColor(Color.GRAY);
            }
        } else {
            convertView = inflater.inflate(R.layout.footer, null);

            TextView bottom = (TextView)convertView.findViewById(R.id.footer);
            // R.string.package_footer receives the number of active projects, e.g. 3.
            bottom.setText(String.format(mContext.getResources().getString(R.string.package_footer), pack.getActiveProjects().size()));
        }
        return convertView;
   }
    
    private int getCountDownload(TTMProject project, int status){
    	// Counts the project's assets with the given status, passed as its decimal string.
    	return TTGlobals.sTabtoolDB.countAssets(project, String.valueOf(status));
    }

    private int getCountUpload(TTMProject project, int status){
    	// Same query as the download count; only the status value the caller passes differs.
    	return TTGlobals.sTabtoolDB.countAssets(project, String.valueOf(status));
    }

    @Override
      public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child, including action rows and the footer, reports itself as selectable.
        return true;
    }

}
