/*
 * Lists one user's packages in a single-choice list and, when a package is tapped, opens a project
 * list fragment beside it. That fragment either replaces the neighbouring page or goes into a
 * newly appended container that is scrolled into view. The arguments supply the user, a project id
 * and an optional notification id. onResume uses them once to open that notification's package and
 * mark the notification read. The logout and settings buttons open popup menus. Selection state is
 * shared with other screens through static fields of TTGlobals, and this fragment's tag is parsed
 * as its numeric page index.
 */
package de.cynotix.fragment;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTLoginActivity;
import de.cynotix.activity.TTProjectActivity;
import de.cynotix.adapter.TTPackageListAdapter;
import de.cynotix.dialog.OnDialogDoneListener;
import de.cynotix.dialog.TTDNewProjectSelection;
import de.cynotix.notification.TTFirebaseMessagingService;
import de.cynotix.project.TTMNotification;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMUser;
import de.cynotix.settings.TTSettingsMasterActivity;
import de.cynotix.sync.service.TTAssetService;
import de.cynotix.sync.service.TTSyncPackageService;
import de.cynotix.sync.service.TTSyncProjectService;
import de.cynotix.sync.service.TTSyncUserService;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPackageListFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, OnDialogDoneListener {

	/**
	 * Arguments read in onCreateView; only the three named keys are used.
	 */
	Bundle bundle;
	
	/**
	 * Owner of the listed packages; set to null after logout or account deletion, which makes
	 * update() and update2() do nothing.
	 */
	private TTMUser mUser;

	private TTMPackage mPackage;

	private String mProjectId;
	/**
	 * Cleared once onResume has handled it, so later resumes do not open the same notification
	 * again.
	 */
	private String mNotificationId;
	private TTMNotification mNotification;

	private ListView mListView;

	/**
	 * The same list instance is handed to the adapter, which is why update2() can refresh by
	 * mutating it in place.
	 */
	private List<TTMPackage> mPackages;

	private TTPackageListAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer,
							 Bundle pSavedInstanceState) {
		View view = pInflater.inflate(R.layout.fragment_packages, pContainer, false);

		bundle = getArguments();
		if (bundle != null) {
			mUser          = bundle.getParcelable("User");
			mProjectId     = bundle.getString("Project");
			mNotificationId = bundle.getString("Notification");
		}

		// Add listeners to buttons
		((ImageButton)view.findViewById(R.id.logout)).setOnClickListener(this);
		((ImageButton)view.findViewById(R.id.settings)).setOnClickListener(this);

		((TextView)view.findViewById(R.id.label)).setText(R.string.packages);
		mListView = (ListView)view.findViewById(R.id.packages);

		// Offer a selection of new projects, if there are any
		if (!TTGlobals.onePackageOnly &&
				TTGlobals.sTabtoolDB.countNewProjects(mUser) > 0) {
			// The dialog reports back through onDialogDone on this fragment. It is skipped once
			// update() has seen exactly one package, because onePackageOnly is only ever set to
			// true.
			FragmentManager fm = getActivity().getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			TTDNewProjectSelection.newInstance(this, mUser).show(ft, "NEW PROJECT SELECTION");
		}

		// Loaded after the dialog is shown; any projects accepted in the dialog reach the list
		// later through update().
		mPackages = TTGlobals.sTabtoolDB.getPackages(mUser);
		mAdapter  = new TTPackageListAdapter(getActivity(), mPackages);

		mListView.setOnItemClickListener(this);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);	// Set checking mode
		mListView.setAdapter(mAdapter);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Needs both a notification id and a user; otherwise resuming only restores the fragment.
		if (mNotificationId != null && mUser != null) {
			mNotification = TTGlobals.sTabtoolDB.getNotification(mUser, mNotificationId);
			if (mNotification == null) {
				// Unknown notification: the id is cleared so the next resume does not look it up
				// again.
				TTGlobals.showShortMessage(getActivity(), getResources().getString(R.string.msg_no_notification));
				mNotificationId = null;
				return;
			}

			mPackage      = mNotification.getPackage();

			Bundle args     = new Bundle();
			args.putParcelable("User", mUser);
			args.putParcelable("Package", mPackage);

			// Both keys are read before the type is checked, so a missing "file_id" throws even
			// for other action types. The exception is only printed, and the args then carry just
			// the user and package.
			try {
				JSONObject action = mNotification.getAction();
				String     type   = action.getString("type");
				String     fileId = action.getString("file_id");

				if (type.equals("show_file")) {
					args.putString("Notification", mNotificationId);
					args.putString("NotificationFile", fileId);
				}
			}
			catch (JSONException ex) {
				ex.printStackTrace();
			}

			// Set before handleNotifications, which looks the project up through sSelUser, here
			// equal to mUser.
			TTGlobals.sSelUser  = mUser;
			TTGlobals.sSelPackage = mPackage;
			TTGlobals.sActUserId = TTGlobals.sTabtoolDB.getActiveUserID(mUser, mPackage);

			// Is notification not marked as read?
			if (mNotification.getRead().equals("false")) {
				mNotification.setRead("true");
				mNotification.setChangedAt(TTGlobals.getTimestamp());
				mNotification.save();

				update();
			}

			// Passes false for pIsLeft, so a notification always takes the append-and-scroll path.
			handleNotifications(args, Integer.parseInt(getTag()), false);
			// Cleared only afterwards, because handleNotifications still copies mNotificationId
			// into the project list's arguments.
			mNotificationId = null;
		}
	}

	@Override
	public void onClick(View pView) {
		PopupMenu popupMenu;
		
		switch (pView.getId()) {
			case R.id.logout:
				popupMenu = new PopupMenu(getActivity(), pView);

				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				    public boolean onMenuItemClick(MenuItem item) {
				    	// Stop automatic synchronization and all sync services
				    	if (TTProjectActivity.mFuture != null) {
				    		TTProjectActivity.mFuture.cancel(true);
				    		TTProjectActivity.mFuture = null;
				    		Log.v("TABTOOL", "Stop atomatic synchronization service");
				    	}
					    
				    	Intent intent = new Intent(getActivity(), TTSyncUserService.class);
						getActivity().stopService(intent);
						intent = new Intent(getActivity(), TTSyncPackageService.class);
						getActivity().stopService(intent);
						intent = new Intent(getActivity(), TTSyncProjectService.class);
						getActivity().stopService(intent);
						intent = new Intent(getActivity(), TTAssetService.class);
						getActivity().stopService(intent);
					  
				    	// The logout title carries the user's e-mail address as a suffix
				    	if (item.getTitle().toString().startsWith(getResources().getString(R.string.logout))) {
				    		// Mark user as inactive
				    		mUser.setActive(false);
				    		// The user is saved as inactive before the reference is dropped.
				    		mUser.save();
				    		mUser = null;

							TTFirebaseMessagingService.clearToken();
				    	}
					    
				    	// Compared by plain text; the red span added when the menu is built does
				    	// not change the title's characters, so this still matches.
				    	String title = getResources().getString(R.string.account_delete);
				    	if (item.getTitle().toString().equals(title)) {
				    		File file;
				    		// Deletes every file directly in the app's files directory whose name
				    		// begins with the user id, then removes the user record itself.
				    		File[] dir = getActivity().getFilesDir().listFiles();
				    		
				    		for (File f : dir) {
				    			String name = f.getName();
				    			System.out.println(name);
				    			if (f.getName().startsWith(mUser.getId())) {
				    				file = f;
				    				file.delete();
				    			}
				    		}
				   
				    		mUser.delete();
				    		mUser = null;

							TTFirebaseMessagingService.clearToken();
				    	}
					  
						// CLEAR_TOP together with finish() leaves the login screen as the visible
						// activity.
						intent = new Intent(getActivity(), TTLoginActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						getActivity().startActivity(intent);
					    
						getActivity().overridePendingTransition(R.anim.slide_in_left,
								R.anim.slide_out_left);
				    	getActivity().finish();

					    return true;
				    }
				});

				popupMenu.getMenuInflater().inflate(R.menu.menu_logout, popupMenu.getMenu());

				// Relies on the menu order in menu_logout: item 0 is logout, item 1 is account
				// deletion.
				MenuItem item = popupMenu.getMenu().getItem(0);
				item.setTitle(item.getTitle().toString() + " (" + mUser.getEmail() + ")");

				item = popupMenu.getMenu().getItem(1);
				SpannableString s = new SpannableString(getResources().getString(R.string.account_delete));
				s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), 0);
				item.setTitle(s);

				popupMenu.show();
	            break;
	            
			case R.id.settings:
				popupMenu = new PopupMenu(getActivity(), pView);

	            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	                public boolean onMenuItemClick(MenuItem item) {
	                    // Any other entry of menu_main is consumed without action.
	                    if (item.getTitle().equals(getResources().getString(R.string.settings))) {
	    					Intent intent = new Intent(getActivity(), TTSettingsMasterActivity.class);
	    					intent.putExtra("User", mUser);
	    					startActivity(intent);
	    					getActivity().overridePendingTransition(R.anim.slide_in_left,
	    							R.anim.slide_out_left);
	                    }
	                    return true;
	                }
	            });

	            // Inflate the menu from XML
	            popupMenu.getMenuInflater().inflate(R.menu.menu_main, popupMenu.getMenu());

	            // Show the menu
	            popupMenu.show();
	       		break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> pParent, View pView, int pPosition, long pId) {
		// Page containers use their index as view id, and fragments carry that index as their tag.
		// The next page therefore lives in container index+1.
		int index = Integer.parseInt(getTag());

		// Check whether the sender fragment occupies the left or right page
		// of the double page view (independent of the current orientation mode)
		boolean isLeft = TTGlobals.isLeftPage(getActivity(), pView);

		// Get selected package record
		TTMPackage pkg = (TTMPackage)pParent.getItemAtPosition(pPosition);
		// Published globally before the next page is built, so other screens can read the current
		// package.
		TTGlobals.sSelPackage = pkg;

		Bundle args     = new Bundle();
		args.putParcelable("User", mUser);
		args.putParcelable("Package", pkg);

		if (isLeft) {
			FragmentManager fm = getActivity().getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			TTProjectListFragment fragment = new TTProjectListFragment();
			fragment.setArguments(args);
			// Allows state loss, so the replacement still goes through if the activity has already
			// saved its state.
			ft.replace(index+1, fragment, String.valueOf(index+1));
			ft.commitAllowingStateLoss();

			// Remember fragment
			TTGlobals.sMainScreenFragments.set(index, fragment);

			// Called with 2 here and with 1 in the other branch.
			TTGlobals.removeHiddenFragments(this, 2);
		}
		else {
			// Remove all remaining fragments that are to the right of this fragment.
			TTGlobals.removeHiddenFragments(this, 1);

			// Create a new, empty fragment container and get its width
			int containerWidth = TTGlobals.createFragmentContainer(getActivity());

			FragmentManager fm = getActivity().getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			TTProjectListFragment fragment = new TTProjectListFragment();
			TTGlobals.sMainScreenFragments.add(fragment);

			// The counter is used as container id and tag, then advanced. For example, with
			// sFragmentIndex 3 the fragment goes into container 3 with tag "3", and the counter
			// becomes 4.
			int  tag = TTGlobals.sFragmentIndex;
			fragment.setArguments(args);
			ft.replace(tag, fragment, String.valueOf(TTGlobals.sFragmentIndex));
			TTGlobals.sFragmentIndex++;
			ft.commit();

			// Scroll the new container into view
			ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX", TTGlobals.sScreenScroll.getScrollX() +
					containerWidth).setDuration(TTGlobals.SCROLL_DURATION).start();
		}
	}

	/**
	 * Full rebuild: the list state, such as the scroll position, is saved first, the packages are
	 * reloaded into a new adapter, and the saved state is restored afterwards.
	 */
	public void update() {
		// Only necessary, if there is a list!
		if (mUser != null) {
			Parcelable listViewState = mListView.onSaveInstanceState();

			mPackages = TTGlobals.sTabtoolDB.getPackages(mUser);
			// Remember whether there is only a single package
			if (mPackages.size() == 1) {
				// Never reset to false here, so the new-project dialog stays suppressed for the
				// rest of the process.
				TTGlobals.onePackageOnly = true;
			}
			mAdapter = new TTPackageListAdapter(getActivity(), mPackages);
			mListView.setAdapter(mAdapter);

			mListView.setOnItemClickListener(this);
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);    // Set checking mode
			mListView.setAdapter(mAdapter);
			mListView.onRestoreInstanceState(listViewState);
		}
	}

	/**
	 * Lighter refresh that keeps the adapter and its list and only swaps the contents.
	 */
	public void update2() {
		// Only necessary, if there is a list!
		if (mUser != null) {
			List<TTMPackage> packages = TTGlobals.sTabtoolDB.getPackages(mUser);
			mPackages.clear();
			mPackages.addAll(packages);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDialogDone(String tag, boolean cancel, Object pObject) {
		// Only a confirmed dialog reloads the list and starts a user sync for this user.
		if (!cancel) {
			update();
			Intent intent = new Intent(getActivity(), TTSyncUserService.class);
			intent.putExtra("User", mUser);
			getActivity().startService(intent);
		}
	}

	private void handleNotifications(Bundle pArgs, int pIndex, boolean pIsLeft) {
		// Finds the package through equals(); the matching row is checked so the list shows which
		// package is open.
		int position = mPackages.lastIndexOf(mPackage);
		mListView.setItemChecked(position, true);

		// The left-page path shows the notifications fragment next to this one instead of a
		// project list.
		if (pIsLeft) {
			FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
			TTNotificationsFragment fragment = new TTNotificationsFragment();
			ft.replace(pIndex+1, fragment, String.valueOf(pIndex+1));
			fragment.setArguments(pArgs);
			ft.commitAllowingStateLoss();

			// Remember fragment
			TTGlobals.sMainScreenFragments.set(pIndex, fragment);

			TTGlobals.removeHiddenFragments(this, 2);
		}
		else {
			// Remove all remaining fragments that are to the right of this fragment.
			TTGlobals.removeHiddenFragments(this, 1);

			// Create a new, empty fragment container and get its width
			int containerWidth = TTGlobals.createFragmentContainer(getActivity());

			FragmentManager fm = getActivity().getFragmentManager();

			// If the project id matches no project, the empty container is still created and
			// scrolled to, but nothing is placed in it.
			TTMProject project = TTGlobals.sTabtoolDB.getProject(TTGlobals.sSelUser, mProjectId);
			if (project != null) {
				TTMPackage pkg = project.getPackage();

				Bundle args = new Bundle();
				args.putParcelable("User", mUser);
				args.putParcelable("Package", pkg);
				args.putString("Project", mProjectId);
				args.putString("Notification", mNotificationId);

				// Add the project list fragment
				TTProjectListFragment fragment = new TTProjectListFragment();
				TTGlobals.sMainScreenFragments.add(fragment);

				int  tag = TTGlobals.sFragmentIndex;
				fragment.setArguments(args);
				fm.beginTransaction().replace(tag, fragment, String.valueOf(TTGlobals.sFragmentIndex)).
						commit();

				TTGlobals.sFragmentIndex++;
			}

			// Scroll the new container into view
			ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX", TTGlobals.sScreenScroll.getScrollX() +
					containerWidth).setDuration(TTGlobals.SCROLL_DURATION).start();
		}
	}
}
