/*
 * Shows a user's packages as an expandable list and opens detail views from it. Each group is a
 * package, and its children are the package's additional actions followed by its active projects.
 * onCreateView reads the user and an optional notification id from the arguments. It then either
 * shows a new-project selection dialog, or fills the list and starts user sync; onDialogDone does
 * that second part later if the dialog is confirmed. A child tap records the selection in
 * TTGlobals and calls a handle method that either replaces the next screen container or appends
 * one and scrolls to it. onResume opens a pending notification once, and the header buttons lead
 * to logout, account deletion and settings.
 */
package de.cynotix.fragment;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTLoginActivity;
import de.cynotix.activity.TTProjectActivity;
import de.cynotix.activity.TTWebViewActivity;
import de.cynotix.adapter.TTPackageAdapter;
import de.cynotix.config.TTCAdditionalAction;
import de.cynotix.dialog.OnDialogDoneListener;
import de.cynotix.dialog.TTDNewProjectSelection;
import de.cynotix.notification.TTFirebaseMessagingService;
import de.cynotix.project.TTMFile;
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

public class TTPackageFragment extends Fragment implements View.OnClickListener, OnDialogDoneListener,
		ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener

{

	/**
	 * User taken from the arguments; set to null on logout or account deletion, after which update
	 * and update2 do nothing.
	 */
	private TTMUser	mUser;
	/**
	 * Backing list of the adapter; group positions in onChildClick index directly into it, so its
	 * order must match the adapter's groups.
	 */
	private List<TTMPackage> mPackages;
	private TTPackageAdapter mPackageAdapter;
	private ExpandableListView mListView;

	/**
	 * Package and project of the last selection, kept so the handle methods can read them after
	 * onChildClick or onResume set them.
	 */
	private TTMPackage mPackage;
	private TTMProject mProject;
	/**
	 * Pending notification id from the arguments; onResume clears it after one use, so only the
	 * first resume opens it.
	 */
	private String mNotificationId;
	private TTMNotification	mNotification;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.fragment_package, container, false);

		Bundle bundle = getArguments();
		if (bundle != null) {
			mUser = bundle.getParcelable("User");
			mNotificationId = bundle.getString("Notification");
		}

		TTGlobals.sTabtoolDB.resetProjectSync(mUser);

		ImageButton button = v.findViewById(R.id.logout);
		button.setOnClickListener(this);

		button = v.findViewById(R.id.settings);
		button.setOnClickListener(this);

		mListView = v.findViewById(R.id.packages);

		// With new projects pending, the list gets no adapter and user sync is not started here;
		// onDialogDone does both once the dialog ends without cancel.
		if (TTGlobals.sTabtoolDB.countNewProjects(mUser) > 0) {
			FragmentManager fm = getActivity().getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			TTDNewProjectSelection dialog = TTDNewProjectSelection.newInstance(this, mUser);
			dialog.show(ft, "NEW PROJECT SELECTION");
		}
		else {
			mPackages = TTGlobals.sTabtoolDB.getPackages(mUser);
			mPackageAdapter = new TTPackageAdapter(getActivity(), mUser, mPackages);
			mListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
			mListView.setAdapter(mPackageAdapter);
			mListView.setOnGroupClickListener(this);
			mListView.setOnChildClickListener(this);

			// User sync is started with the user as extra only on the path where the list was
			// filled.
			Intent userSyncService = new Intent(getActivity(), TTSyncUserService.class);
			userSyncService.putExtra("User", mUser);
			getActivity().startService(userSyncService);
		}

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Without a pending notification or a user there is nothing to open, so a normal resume
		// ends here.
		if (mNotificationId == null || mUser == null)
			return;

		mNotification = TTGlobals.sTabtoolDB.getNotification(mUser, mNotificationId);

		if (mNotification != null) {
			mPackage = mNotification.getPackage();

			Bundle bundle = new Bundle();
			bundle.putParcelable("User", mUser);
			bundle.putParcelable("Package", mPackage);

			// Both "type" and "file_id" are read with getString, so if either is missing a
			// JSONException is printed and the bundle keeps only user and package, opening the
			// general notifications view.
			try {
				JSONObject action = mNotification.getAction();
				String type = action.getString("type");
				String fileId = action.getString("file_id");

				// Only a show_file action passes the notification and file ids on, so the
				// notifications fragment can go to that file.
				if (type.equals("show_file")) {
					bundle.putString("Notification", mNotificationId);
					bundle.putString("NotificationFile", fileId);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The same globals as in onChildClick are set, so the opened view sees this package as
			// the current selection.
			TTGlobals.sSelUser = mUser;
			TTGlobals.sSelPackage = mPackage;
			TTGlobals.sActUserId = TTGlobals.sTabtoolDB.getActiveUserID(mUser, mPackage);

			// The read flag is a string; marking it "true" with a new change time and saving it,
			// then calling update, reloads the packages from the database so the list reflects the
			// read state.
			if (mNotification.getRead().equals("false")) {
				mNotification.setRead("true");
				mNotification.setChangedAt(TTGlobals.getTimestamp());
				mNotification.save();

				update();
			}

			// The fragment's tag holds its numeric container index; left is false, so the
			// notifications view is always appended in a new container.
			handleNotifications(bundle, Integer.parseInt(getTag()), false);
		}
		else
			TTGlobals.showShortMessage(getActivity(), getResources().getString(R.string.msg_no_notification));

		mNotificationId = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.logout:
				PopupMenu popup = new PopupMenu(getActivity(), v);

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {

						// The scheduled automatic sync is cancelled and the four sync and asset
						// services are stopped for every item chosen, before the item is checked.
						if (TTProjectActivity.mFuture != null) {
							TTProjectActivity.mFuture.cancel(true);
							TTProjectActivity.mFuture = null;

							Log.v("TABTOOL", "Stop atomatic synchronization service");
						}

						Intent userSyncService = new Intent(getActivity(), TTSyncUserService.class);
						getActivity().stopService(userSyncService);

						Intent packageSyncService = new Intent(getActivity(), TTSyncPackageService.class);
						getActivity().stopService(packageSyncService);

						Intent projectSyncService = new Intent(getActivity(), TTSyncProjectService.class);
						getActivity().stopService(projectSyncService);

						Intent assetService = new Intent(getActivity(), TTAssetService.class);
						getActivity().stopService(assetService);

						// The logout item is recognised by the same label-plus-email title built
						// below, so both places must build it the same way. The user is marked
						// inactive and saved, and the messaging token is cleared.
						if (item.getTitle().toString().equals(getResources().getString(R.string.logout) + " (" + mUser.getEmail() + ")")) {
							mUser.setActive(false);
							mUser.save();
							mUser = null;

							TTFirebaseMessagingService.clearToken();
						}

						String accountDeleteLabel = getResources().getString(R.string.account_delete);

						// The delete item's title was set as a SpannableString with this text, so
						// toString still matches the plain label. Files in the app files directory
						// whose names start with the user id are removed before the user record.
						if (item.getTitle().toString().equals(accountDeleteLabel)) {
							for (File file : getActivity().getFilesDir().listFiles()) {
								System.out.println(file.getName());

								if (file.getName().startsWith(mUser.getId())) {
									file.delete();
								}
							}

							mUser.delete();
							mUser = null;

							TTFirebaseMessagingService.clearToken();
						}

						// Every item ends at the login activity with CLEAR_TOP and NEW_TASK, and
						// the current activity is finished.
						Intent loginIntent = new Intent(getActivity(), TTLoginActivity.class);
						loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						getActivity().startActivity(loginIntent);
						getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
						getActivity().finish();

						return true;
					}
				});

				popup.getMenuInflater().inflate(R.menu.menu_logout, popup.getMenu());

				// Item 0 is taken as the logout entry and item 1 as the delete entry, so the order
				// in menu_logout matters.
				MenuItem item = popup.getMenu().getItem(0);
				String logoutLabel = item.getTitle().toString();
				item.setTitle(logoutLabel + " (" + mUser.getEmail() + ")");

				item = popup.getMenu().getItem(1);
				String accountDeleteLabel = getResources().getString(R.string.account_delete);

				SpannableString s = new SpannableString(accountDeleteLabel);
				// 0xFFFF0000 is opaque red in ARGB, applied across the whole label.
				s.setSpan(new ForegroundColorSpan(0xFFFF0000), 0, s.length(), 0);

				item.setTitle(s);
				popup.show();
				break;

			case R.id.settings:
				popup = new PopupMenu(getActivity(), v);

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        // Only the item titled with the settings string opens the settings
                        // activity; the listener returns true for every item.
                        if (item.getTitle().equals(getResources().getString(R.string.settings))) {
                            Intent i2 = new Intent(getActivity(), TTSettingsMasterActivity.class);
                            i2.putExtra("User", mUser);
                            startActivity(i2);

                            getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                        }

                        return true;
                    }
                });

				popup.getMenuInflater().inflate(R.menu.menu_main, popup.getMenu());
				popup.show();
				break;
		}
	}

	public void update() {
		if (mUser != null) {
			// The list state is saved before setAdapter and restored after it, so expanded groups
			// and scroll position survive the adapter being replaced.
			Parcelable state = mListView.onSaveInstanceState();

			mPackages = TTGlobals.sTabtoolDB.getPackages(mUser);
			mPackageAdapter = new TTPackageAdapter(getActivity(), mUser, mPackages);
			mListView.setAdapter(mPackageAdapter);
			mListView.onRestoreInstanceState(state);

			// Choice mode and listeners are set again together with the new adapter, as in
			// onCreateView.
			mListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
			mListView.setOnGroupClickListener(this);
			mListView.setOnChildClickListener(this);

			mPackageAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Refreshes in place by refilling the existing list and notifying the adapter. It assumes the
	 * list and adapter were already created by onCreateView or update.
	 */
	public void update2() {

		if (mUser != null) {
			List<TTMPackage> packages = TTGlobals.sTabtoolDB.getPackages(mUser);
			mPackages.clear();
			mPackages.addAll(packages);
			mPackageAdapter.notifyDataSetChanged();
		}
	}


	@Override
	public void onDialogDone(String tag, boolean cancelled, Object obj) {

		// A cancelled dialog leaves the list empty and sync not started.
		if (!cancelled) {
			update();

			Intent userSyncService = new Intent(getActivity(), TTSyncUserService.class);
			userSyncService.putExtra("User", mUser);
			getActivity().startService(userSyncService);
		}
	}

	@Override
	public boolean onGroupClick(ExpandableListView expandableListView, View v, int groupPosition, long l) {
		// Returning true consumes the tap, so a group is only ever expanded here and never
		// collapsed by tapping it.
		mListView.expandGroup(groupPosition);
		TTGlobals.showLongMessage(getActivity(), "Popup Fenster ist noch nicht implementiert");

		return true;
	}


	@Override
	public boolean onChildClick(ExpandableListView expandableListView, View v,
								int groupPosition, int childPosition, long l) {

		Bundle bundle;

		mPackage = mPackages.get(groupPosition);

		bundle = new Bundle();
		bundle.putParcelable("User", mUser);
		bundle.putParcelable("Package", mPackage);

		TTGlobals.sSelUser = mUser;
		TTGlobals.sSelPackage = mPackage;
		TTGlobals.sActUserId = TTGlobals.sTabtoolDB.getActiveUserID(mUser, mPackage);

		// This fragment's tag is its container index, and the new view goes into container index +
		// 1 or a new container.
		int index = Integer.parseInt(getTag());

		// The packed group and child position is turned into a flat position, so the tapped child
		// shows as the single checked item.
		expandableListView.setItemChecked(expandableListView.getFlatListPosition(
				ExpandableListView.getPackedPositionForChild(groupPosition, childPosition)), true);

		// left decides between replacing the next container and appending a new one with a scroll.
		boolean left = TTGlobals.isLeftPage(getActivity(), v);

		List<TTCAdditionalAction> actions = mPackage.getAdditionalActions();
		int actionCount = actions.size();

		// Children list the actions first. With 2 actions, children 0 and 1 are actions and child
		// 3 is project 3 - 2 = 1.
		if (childPosition < actionCount) {
			// additional actions come before the projects
			TTCAdditionalAction action = actions.get(childPosition);

			if (action.getType().equals("deadlines")) {
				handleDeadlines(bundle, index, left);
			}

			else if (action.getType().equals("appointments")) {
				handleAppointments(bundle, index, left);
			}

			else if (action.getType().equals("notifications")) {
				handleNotifications(bundle, index, left);
			}

			else if  (action.getType().equals("browser")) {
				// A browser action hands its URI to whichever app handles ACTION_VIEW.
				Intent i2 = new Intent(Intent.ACTION_VIEW, Uri.parse(action.getUri()));
				startActivity(i2);
			}

			else if  (action.getType().equals("webview")) {
				Intent intent = new Intent(getActivity(), TTWebViewActivity.class);

				Bundle bundle3 = new Bundle();
				// The session token is joined with "&", which fits a URI that already has a query
				// string. Action types that match no branch do nothing.
				bundle3.putString("uri", action.getUri() + "&session_token=" + mUser.getSession());
				intent.putExtras(bundle3);

				startActivity(intent);
			}
		}
		else {
			// projects
			handleProjects(bundle, childPosition, actionCount, index, left);
		}

		return true;
	}

	private void handleDeadlines(Bundle bundle, int index, boolean left) {
		// create new screen to handle sub page display
		FragmentManager fm;
		FragmentTransaction ft;

		// On the left page, the container whose id is index + 1 gets the new fragment, tagged with
		// the same number.
		if (left) {
			fm = getActivity().getFragmentManager();
			ft = fm.beginTransaction();

			TTDeadlinesFragment deadlinesFragment;
			deadlinesFragment = new TTDeadlinesFragment();

			// Arguments are set before commit, so they are in place before the fragment is
			// attached.
			ft.replace(index + 1, deadlinesFragment, String.valueOf(index + 1));
			deadlinesFragment.setArguments(bundle);
			ft.commitAllowingStateLoss();

			// substitute old fragment by new fragment
			TTGlobals.sMainScreenFragments.set(index, deadlinesFragment);
			TTGlobals.removeHiddenFragments(this, 2);

		}
		else {
			// remove any fragment on the right side of the current fragment (hidden fragments)
			TTGlobals.removeHiddenFragments(this, 1);

			// create a new component to show a fragment and scroll the screen by one fragment to the left
			int containerWidth = TTGlobals.createFragmentContainer(getActivity());

			fm = getActivity().getFragmentManager();
			ft = fm.beginTransaction();

			// The new fragment is listed and placed in the container just created, whose id is
			// sFragmentIndex. The index is then raised, so the next container gets the next id.
			TTDeadlinesFragment deadlinesFragment = new TTDeadlinesFragment();
			TTGlobals.sMainScreenFragments.add(deadlinesFragment);
			ft.replace(TTGlobals.sFragmentIndex, deadlinesFragment, String.valueOf(TTGlobals.sFragmentIndex));
			deadlinesFragment.setArguments(bundle);

			TTGlobals.sFragmentIndex++;
			ft.commit();

			// scrollX is animated by the width of the new container to bring it into view; e.g.
			// scrollX 800 with width 400 ends at 1200.
			ObjectAnimator oa = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX",
			                                         TTGlobals.sScreenScroll.getScrollX() +
					                                         containerWidth);
			oa.setDuration(TTGlobals.SCROLL_DURATION);
			oa.start();
		}

	}

	/**
	 * Follows the same two paths as handleDeadlines, with an appointments fragment.
	 */
	private void handleAppointments(Bundle bundle, int index, boolean left) {

		FragmentManager fm;
		FragmentTransaction ft;

		if (left) {

			fm = getActivity().getFragmentManager();
			ft = fm.beginTransaction();

			TTAppointmentsFragment appointmentsFragment;
			appointmentsFragment = new TTAppointmentsFragment();

			// The container index + 1 and the tag use the same number, as in the other handle
			// methods.
			ft.replace(index + 1, appointmentsFragment, String.valueOf(index + 1));
			appointmentsFragment.setArguments(bundle);
			ft.commitAllowingStateLoss();

			// substitute old fragment by new fragment
			TTGlobals.sMainScreenFragments.set(index, appointmentsFragment);
			TTGlobals.removeHiddenFragments(this, 2);

		} else {
			// remove any fragment on the right side of the current fragment (hidden fragments)
			TTGlobals.removeHiddenFragments(this, 1);

			// create a new component to show a fragment and scroll the screen by one fragment to the left
			int containerWidth = TTGlobals.createFragmentContainer(getActivity());

			fm = getActivity().getFragmentManager();
			ft = fm.beginTransaction();

			TTAppointmentsFragment appointmentsFragment = new TTAppointmentsFragment();
			TTGlobals.sMainScreenFragments.add(appointmentsFragment);
			ft.replace(TTGlobals.sFragmentIndex, appointmentsFragment, String.valueOf(TTGlobals.sFragmentIndex));
			appointmentsFragment.setArguments(bundle);

			TTGlobals.sFragmentIndex++;
			ft.commit();

			ObjectAnimator oa = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX",
					TTGlobals.sScreenScroll.getScrollX() +
							containerWidth);
			oa.setDuration(TTGlobals.SCROLL_DURATION);
			oa.start();
		}
	}

	/**
	 * Follows the same two paths as handleDeadlines, with a notifications fragment. Here it is
	 * also used from onResume with left false.
	 */
	private void handleNotifications(Bundle bundle, int index, boolean left) {

		FragmentManager fm;
		FragmentTransaction ft;

		if (left) {

			fm = getActivity().getFragmentManager();
			ft = fm.beginTransaction();

			TTNotificationsFragment notificationsFragment;
			notificationsFragment = new TTNotificationsFragment();

			ft.replace(index + 1, notificationsFragment, String.valueOf(index + 1));
			notificationsFragment.setArguments(bundle);
			ft.commitAllowingStateLoss();

			// substitute old fragment by new fragment
			TTGlobals.sMainScreenFragments.set(index, notificationsFragment);
			TTGlobals.removeHiddenFragments(this, 2);

		} else {
			// remove any fragment on the right side of the current fragment (hidden fragments)
			TTGlobals.removeHiddenFragments(this, 1);

			// create a new component to show a fragment and scroll the screen by one fragment to the left
			int containerWidth = TTGlobals.createFragmentContainer(getActivity());

			fm = getActivity().getFragmentManager();
			ft = fm.beginTransaction();

			// Listing the fragment, placing it in container sFragmentIndex and raising the index
			// must stay together, so ids stay in line with the created containers.
			TTNotificationsFragment notificationsFragment = new TTNotificationsFragment();
			TTGlobals.sMainScreenFragments.add(notificationsFragment);
			ft.replace(TTGlobals.sFragmentIndex, notificationsFragment, String.valueOf(TTGlobals.sFragmentIndex));
			notificationsFragment.setArguments(bundle);

			TTGlobals.sFragmentIndex++;
			ft.commit();

			ObjectAnimator oa = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX",
					TTGlobals.sScreenScroll.getScrollX() +
							containerWidth);
			oa.setDuration(TTGlobals.SCROLL_DURATION);
			oa.start();

		}
	}

	/**
	 * Extends the shared bundle with the chosen project before picking a path, so both paths pass
	 * the project on.
	 */
	private void handleProjects(Bundle bundle, int childPosition, int actionCount, int index, boolean left) {

		FragmentManager fm;
		FragmentTransaction ft;

		// childPosition - actionCount maps the child to an active project: with 3 actions, child 4
		// is project 1.
		mProject = mPackage.getActiveProjects().get(childPosition - actionCount);
		bundle.putParcelable("Project", mProject);

		TTGlobals.mSelProject = mProject;
		// The selected file is built for this user, package and project and given the project's
		// id.
		TTGlobals.mSelFile = new TTMFile(mUser, mPackage, mProject);
		TTGlobals.mSelFile.setId(mProject.getId());

		if (left) {
			// create new screen to handle sub page display
			fm = getActivity().getFragmentManager();
			ft = fm.beginTransaction();

			TTProjectFragment projectFragment;
			projectFragment = new TTProjectFragment();
			// Arguments are set here before replace, so the fragment has them before it is added.
			projectFragment.setArguments(bundle);

			ft.replace(index + 1, projectFragment, String.valueOf(index + 1));
			ft.commitAllowingStateLoss();

			// substitute old fragment by new fragment
			TTGlobals.sMainScreenFragments.set(index, projectFragment);
			TTGlobals.removeHiddenFragments(this, 2);
		}
		else {
			// remove any fragment on the right side of the current fragment (hidden fragments)
			TTGlobals.removeHiddenFragments(this, 1);

			// create a new component to show a fragment and scroll the screen by one fragment to the left
			int containerWidth = TTGlobals.createFragmentContainer(getActivity());

			fm = getActivity().getFragmentManager();
			ft = fm.beginTransaction();

			TTProjectFragment projectFragment = new TTProjectFragment();
			TTGlobals.sMainScreenFragments.add(projectFragment);
			// The new fragment and its tag use the current sFragmentIndex, which is then raised
			// for the next container.
			ft.replace(TTGlobals.sFragmentIndex, projectFragment, String.valueOf(TTGlobals.sFragmentIndex));
			projectFragment.setArguments(bundle);

			TTGlobals.sFragmentIndex++;
			ft.commit();

			// The scroll moves by exactly the width returned when the container was created, so
			// the new project view is brought into view.
			ObjectAnimator oa = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX",
					TTGlobals.sScreenScroll.getScrollX() +
							containerWidth);
			oa.setDuration(TTGlobals.SCROLL_DURATION);
			oa.start();
		}
	}
}
