/*
 * Shows one package's projects in three lists: extra actions, active projects filtered by a status
 * radio group and search text, and inactive projects. onCreateView reads the arguments and fills
 * each list from the database, update() reloads them, and doSearchProjects rebuilds the active
 * list from mActiveProjects into mResults, which taps index by position. A tap stores the
 * selection in TTGlobals and opens a detail fragment, either in the next pane or in a newly
 * appended pane that the screen scrolls to. onResume consumes a pending notification id once. The
 * load popup polls transfer assets every second on a Timer until it is dismissed.
 */
package de.cynotix.fragment;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTProjectActivity;
import de.cynotix.activity.TTWebViewActivity;
import de.cynotix.adapter.TTActionListAdapter;
import de.cynotix.adapter.TTInactiveProjectListAdapter;
import de.cynotix.adapter.TTLoadAdapter;
import de.cynotix.adapter.TTProjectListAdapter;
import de.cynotix.config.TTCAdditionalAction;
import de.cynotix.dialog.OnDialogDoneListener;
import de.cynotix.dialog.TTDNewProjectSelection;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMFileAsset;
import de.cynotix.project.TTMNotification;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMUser;
import de.cynotix.sync.TTSynchronization;
import de.cynotix.sync.service.TTSyncPackageService;
import de.cynotix.sync.service.TTSyncProjectService;
import de.cynotix.sync.service.TTSyncUserService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class TTProjectListFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, OnDialogDoneListener {

	/**
	 * Same object as this; the two notification handlers pass it to removeHiddenFragments where
	 * the other handlers pass this.
	 */
	Fragment mFragment = this;
	private Activity mActivity;

	private TTMUser mUser;
	private TTMPackage mPackage;
	private TTMProject mProject;

	private String mProjectId;
	private String mNotificationId;
	private TTMNotification mNotification;

	private EditText mSearch;
	private RadioGroup mSelection;

	/**
	 * Its adapter is rebuilt by doSearchProjects over mResults, so its rows follow the filtered
	 * list rather than mActiveProjects.
	 */
	ListView projectListView;
	private TTProjectListAdapter mActiveProjectAdapter;
	/**
	 * Filtered subset shown in projectListView; onItemClick indexes it by row position, so it must
	 * always be the list the current adapter was built from. With the "all" filter and empty
	 * search it is the same object as mActiveProjects.
	 */
	private List<TTMProject> mResults;
	private List<TTMProject> mActiveProjects;
	private List<TTMProject> mInactiveProjects;

	ListView actionListView;
	private TTActionListAdapter mActionAdapter;
	private List<TTCAdditionalAction> mActions;
	LinearLayout inactiveProjectsLayout;

	ListView inactiveListView;
	private TTInactiveProjectListAdapter mInactiveProjectAdapter;
	private List<TTMProject> mProjects;

	/**
	 * The list that received the previous tap, so that a tap in a different list can clear that
	 * list's checked row.
	 */
	ListView lastListView = null;

	ImageButton load;

	PopupWindow popupWindow;
	private ListView mListView;
	/**
	 * The one polling timer of the load popup; every radio change and every dismiss path cancels
	 * it before a new one may start.
	 */
	private Timer mTimer;

	ProgressBar mProgress;

	Handler handler;

	/**
	 * Posts to the handler built in onCreateView, so it must not be called before onCreateView
	 * runs. From the UI thread it defers the runnable to a later message instead of running it at
	 * once.
	 */
	private void runOnUiThread(Runnable r) {
		handler.post(r);
	}


	// //////////////////////////////////////////////////////////////////////
	//
	// Fragment related methods
	//
	// //////////////////////////////////////////////////////////////////////

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// ///////////////////////////////////////////////////////////////
		// Prepare views/buttons
		//
		View v = inflater.inflate(R.layout.fragment_projects, container, false);
		
		// Bound to the main looper so runOnUiThread reaches the UI thread from any caller.
		handler = new Handler(this.getActivity().getMainLooper());

		// Lifts StrictMode checks for the main thread. Click handlers here call the database
		// directly on the UI thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// Cached so the sync thread and timer tasks can reach the activity without calling
		// getActivity from another thread.
		mActivity = getActivity();

		// ///////////////////////////////////////////////////////////////
		// Get arguments
		//
		Bundle args = getArguments();
		// The arguments must supply a Package: the label below and every database query in this
		// class dereference mPackage.
		if (args != null) {
			mUser = args.getParcelable("User");
			mPackage = args.getParcelable("Package");
			mProjectId = args.getString("Project");
			// Read once by onResume, which clears it afterwards.
			mNotificationId = args.getString("Notification");
		}

		// ///////////////////////////////////////////////////////////////
		// Prepare views/buttons
		//

		// header
		ImageButton previous = (ImageButton) v.findViewById(R.id.previous);
		previous.setOnClickListener(this);
		ImageButton sync = (ImageButton) v.findViewById(R.id.sync);
		sync.setOnClickListener(this);

		TextView label = (TextView) v.findViewById(R.id.label);
		label.setText(mPackage.getName());

		mProgress = (ProgressBar) v.findViewById(R.id.progressBar);
		load = (ImageButton) v.findViewById(R.id.load);
		// The load button is optional in the layout; displayPopup anchors the popup to it.
		if (load != null) {
			load.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					displayPopup();
				}
			});
		}

		// radio button view for filters
		mSelection = (RadioGroup) v.findViewById(R.id.status);
		// A new filter choice reruns the search with the text currently in the search box.
		mSelection
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup radioGroup,
							int checkedId) {

						// do search with filter criteria
						doSearchProjects(checkedId, mSearch.getText()
								.toString());
					}
				});

		// views for search functionality
		mSearch = (EditText) v.findViewById(R.id.search);
		mSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Skips filtering until mActiveProjects is loaded, because doSearchProjects
				// iterates it.
				if (mActiveProjects != null) {

					// get selection criteria
					int selection = mSelection.getCheckedRadioButtonId();

					// do the search
					doSearchProjects(selection, s.toString());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
		});

		// ///////////////////////////////////////////////////////////////
		// ///////////////////////////////////////////////////////////////
		// List of projects
		//
		if (TTGlobals.onePackageOnly
				&& TTGlobals.sTabtoolDB.countNewProjects(mUser) > 0) {
			// With only one package in use and new projects waiting, the selection dialog opens
			// right away; this fragment is passed as its OnDialogDoneListener, so onDialogDone
			// reloads the lists when the dialog is not cancelled.
			FragmentManager fragmentManager = getActivity()
					.getFragmentManager();
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			TTDNewProjectSelection dialog = TTDNewProjectSelection.newInstance(
					this, mUser);
			dialog.show(transaction, "NEW PROJECT SELECTION");
		}

		// Additional Actions
		mActions = TTGlobals.sTabtoolDB.mDBConfig
				.getAdditionalActions(mPackage);
		actionListView = (ListView) v.findViewById(R.id.actions);
		mActionAdapter = new TTActionListAdapter(getActivity(), mActions);
		actionListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		actionListView.setAdapter(mActionAdapter);
		actionListView.setOnItemClickListener(this);
		// Called after every adapter change on each of the three lists.
		TTGlobals.setListViewHeightBasedOnChildren(actionListView);

		// active projects list
		mActiveProjects = TTGlobals.sTabtoolDB.getProjects(mPackage, TTMProject.SELECTED);
		projectListView = (ListView) v.findViewById(R.id.active_projects);
		// Holds the unfiltered list only until the doSearchProjects call at the end of this method
		// replaces the adapter.
		mActiveProjectAdapter = new TTProjectListAdapter(getActivity(),
				mActiveProjects, mProgress);
		projectListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		projectListView.setAdapter(mActiveProjectAdapter);
		projectListView.setOnItemClickListener(this);
		TTGlobals.setListViewHeightBasedOnChildren(projectListView);

		// inactive projects list
		inactiveProjectsLayout = (LinearLayout) v
				.findViewById(R.id.inactive_projects_layout);
		// DISABLED projects appear in the inactive section; a tap there promotes them to SELECTED.
		mInactiveProjects = TTGlobals.sTabtoolDB.getProjects(mPackage, TTMProject.DISABLED);
		// INVISIBLE keeps the section's space in the layout. update() shows it again when there
		// are inactive projects.
		if(mInactiveProjects.size() == 0){
			inactiveProjectsLayout.setVisibility(View.INVISIBLE);
		}
		inactiveListView = (ListView) v.findViewById(R.id.inactive_projects);
		mInactiveProjectAdapter = new TTInactiveProjectListAdapter(
				getActivity(), mInactiveProjects);
		inactiveListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		inactiveListView.setAdapter(mInactiveProjectAdapter);
		inactiveListView.setOnItemClickListener(this);
		TTGlobals.setListViewHeightBasedOnChildren(inactiveListView);

		// Applies the initial filter so that projectListView shows mResults from the start and
		// positions line up in onItemClick.
		doSearchProjects(mSelection.getCheckedRadioButtonId(), mSearch
				.getText().toString());

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// select notification, if user selected the notification button
		if ((mNotificationId != null) && (mUser != null)) {
			mNotification = TTGlobals.sTabtoolDB.getNotification(mUser,
					mNotificationId);
			if (mNotification != null) {
				// The notification's package replaces the argument's package, so the bundle, the
				// global selection and later taps all refer to it.
				mPackage = mNotification.getPackage();
				final Bundle bundle = new Bundle();
				bundle.putParcelable("User", mUser);
				bundle.putParcelable("Package", mPackage);

				try {
					JSONObject jo = mNotification.getAction();
					String type = jo.getString("type");
					// Both keys are read before the type test, so an action without file_id ends
					// in the catch; the bundle then carries no notification entries but the
					// notifications pane still opens.
					String id = jo.getString("file_id");

					
					if (type.equals("show_file")) {
						bundle.putString("Notification", mNotificationId);
						bundle.putString("NotificationFile", id);
					} 
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				TTGlobals.sSelUser = mUser;
				TTGlobals.sSelPackage = mPackage;
				TTGlobals.sActUserId = TTGlobals.sTabtoolDB.getActiveUserID(
						mUser, mPackage);
				// ///////////////////////////////////////////////////////////////////
				// Mark the notification as read
				if (mNotification.getRead().equals("false")) {
					mNotification.setRead("true");
					mNotification.setChangedAt(TTGlobals.getTimestamp());
					mNotification.save();
					update();
				}
				// The fragment tag must be a decimal integer, the pane index; the handlers below
				// register each fragment with String.valueOf of its index, which keeps this parse
				// valid. Any other tag makes parseInt throw.
				int currentIndex = Integer.parseInt(this.getTag());
				// Passing false always takes the append branch, which scrolls by twice the new
				// pane width.
				handleNotificationsDirect(bundle, currentIndex, false);
			} else {
				TTGlobals.showShortMessage(getActivity(), getResources()
						.getString(R.string.msg_no_notification));
			}
			// Cleared so that later resumes do not open the same notification again.
			mNotificationId = null;

		}
	}

	@Override
	public void onDestroyView() {
		// Dismissing the load popup stops its timer through the dismiss listener.
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
		super.onDestroyView();
	}

	public ProgressBar getProgressBar() {
		return mProgress;
	}

	// //////////////////////////////////////////////////////////////////////
	//
	// Listener methods
	//
	// //////////////////////////////////////////////////////////////////////

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.previous:
			// The last argument tells previousFragment whether the button sits on the left page.
			TTProjectActivity.previousFragment(this,
					getResources().getConfiguration(),
					TTGlobals.isLeftPage(getActivity(), v));
			break;

		case R.id.sync:
			if (TTGlobals.isReachable(getActivity())) {
				// The listing talks to the server, so it runs off the UI thread.
				new Thread(new Runnable() {
				// If list() returns true, one of two things follows: the new-project dialog, or
				// the package sync service.
				public void run() {
				// synchronization
				TTSynchronization sync = new TTSynchronization(
						mActivity);
				// A false result from list() is treated as a failed session and opens the login
				// screen; nothing further runs.
				if (!sync.list(mPackage)) {
					TTProjectActivity.startLoginActivity(mActivity,
							mUser);
					return;
				}

				// show project dialog if new projects are available
				if (TTGlobals.sTabtoolDB.countNewProjects(mPackage) > 0) {
					mActivity.runOnUiThread(new Runnable() {
						public void run() {

							// show dialog about new projects
							TTPackageListFragment listFragment = (TTPackageListFragment) TTGlobals.sMainScreenFragments
									.get(0);
							FragmentManager fragmentManager = mActivity.getFragmentManager();
							FragmentTransaction transaction = fragmentManager
									.beginTransaction();
							TTDNewProjectSelection dialog = TTDNewProjectSelection
									.newInstance(listFragment, mUser);
							dialog.show(transaction, "NEW PROJECT SELECTION");
						}
					});
				} else {
					// Start service
					Intent intent = new Intent(mActivity,
							TTSyncPackageService.class);
					intent.putExtra("User", mUser);
					intent.putExtra("Package", mPackage);
					mActivity.startService(intent);
					Log.v("TABTOOL", "Service package Sync started");
				}
				}
				}).start();
			} else {
				TTGlobals.showShortMessage(getActivity(), getResources()
						.getString(R.string.err_no_connection));
			}

			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("User", mUser);
		bundle.putParcelable("Package", mPackage);

		// The global selection is set before any handler runs, so every fragment opened below
		// starts with the same user, package and active user id.
		TTGlobals.sSelUser = mUser;
		TTGlobals.sSelPackage = mPackage;
		TTGlobals.sActUserId = TTGlobals.sTabtoolDB.getActiveUserID(mUser,
				mPackage);

		// This fragment's pane index, parsed from its tag; the handlers open the next pane
		// relative to it.
		int currentIndex = Integer.parseInt(this.getTag());
		boolean isLeftPage = TTGlobals.isLeftPage(getActivity(), view);

		// In single-choice mode, checking position -1 leaves no visible row checked in the
		// previously used list.
		if ((lastListView != null) && (lastListView != parent))
			lastListView.setItemChecked(-1, true);
		lastListView = (ListView) parent;

		switch (parent.getId()) {
		case R.id.actions:
			// Dispatch is by the action's type string; a type matching none of the five leaves the
			// tap with no effect beyond the check-state bookkeeping above.
			TTCAdditionalAction action = mActions.get(position);
			if (action.getType().equals("deadlines")) {
				handleDeadlines(bundle, currentIndex, isLeftPage);
			} else if (action.getType().equals("appointments")) {
				handleAppointments(bundle, currentIndex, isLeftPage);
			} else if (action.getType().equals("notifications")) {
				handleNotifications(bundle, currentIndex, isLeftPage);
			} else if (action.getType().equals("browser")) {
				startActivity(new Intent(
						android.content.Intent.ACTION_VIEW, Uri.parse(action
								.getUri())));
			} else if (action.getType().equals("webview")) {
				Intent webview = new Intent(getActivity(),
						TTWebViewActivity.class);
				Bundle b = new Bundle();
				// The token is appended with "&", so the action URI has to carry a query string
				// already; the session is also passed separately.
				b.putString("uri", action.getUri() + "&session_token=" + mUser.getSession());
				b.putString("session", mUser.getSession());
				webview.putExtras(b);
				startActivity(webview);
			}
			break;
		case R.id.active_projects:
			// if project disabled in web interface
			if (view.isEnabled() == false) {
				// A disabled row gets a long message and its check is cleared, and nothing opens.
				TTGlobals.showLongMessage(getActivity(), "Projekt gesperrt!");
				lastListView.setItemChecked(-1, true);
				break;
			}

			// the list shows the filtered results
			mProject = mResults.get(position);
			
			// The dialog is stored globally and cannot be cancelled by the user; in this class
			// only the catch below dismisses it.
			TTGlobals.sProgressDialog = ProgressDialog.show(getActivity(), getActivity().getResources().getString(R.string.load_project),
                    mProject.getName());
			TTGlobals.sProgressDialog.setCancelable(false);
			TTGlobals.sProgressDialog.show();
			
			// Final copies so the posted runnable can capture the arguments.
			final int pos = position;
			final Bundle b = bundle;
			final int fragNo = currentIndex;
			final boolean isLeft = isLeftPage;
			// The project pane is built in a later main-thread message; any exception there is
			// logged and dismisses the progress dialog so the screen is not left blocked.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						handleProjects(b, pos, fragNo, isLeft);
					} catch (Exception e) {
						e.printStackTrace();
						if (TTGlobals.sProgressDialog != null) {
							TTGlobals.sProgressDialog.dismiss();
						}
					}
				}
			});
			break;
		case R.id.inactive_projects:
			// Positions match mInactiveProjects because update() refills the inactive adapter from
			// the same list it reloads.
			mProject = mInactiveProjects.get(position);
			mProject.setState(TTMProject.SELECTED);
			// Once saved as SELECTED, the project is returned by the active query in the update()
			// below and drops out of the inactive section.
			mProject.save();

			// Start sync for new project
			Intent intent = new Intent(getActivity(),
					TTSyncProjectService.class);
			intent.putExtra("User", mUser);
			intent.putExtra("Package", mPackage);
			intent.putExtra("Project", mProject);
			// Starts project sync for the newly activated project with user, package and project
			// as extras.
			getActivity().startService(intent);

			update();
			break;
		}
	}

	/**
	 * Reloads the actions and both project lists from the database and refills the existing
	 * adapters in place, then reapplies the current radio and search filter.
	 */
	public void update() {
		// additional actions
		mActions = TTGlobals.sTabtoolDB.mDBConfig
				.getAdditionalActions(mPackage);
		// The action and inactive adapters are refilled in place, keeping their list views bound
		// to the same adapter objects.
		mActionAdapter.clear();
		mActionAdapter.addAll(mActions);
		mActionAdapter.notifyDataSetChanged();
		TTGlobals.setListViewHeightBasedOnChildren(actionListView);

		// active projects
		mActiveProjects = TTGlobals.sTabtoolDB.getProjects(mPackage, TTMProject.SELECTED);
		mActiveProjectAdapter.clear();
		mActiveProjectAdapter.addAll(mActiveProjects);
		mActiveProjectAdapter.notifyDataSetChanged();
		TTGlobals.setListViewHeightBasedOnChildren(projectListView);

		// inactive projects
		mInactiveProjects = TTGlobals.sTabtoolDB.getProjects(mPackage, TTMProject.DISABLED);
		// The section becomes visible again once at least one disabled project exists, and is
		// hidden when none remain.
		if(mInactiveProjects.size() == 0){
			inactiveProjectsLayout.setVisibility(View.INVISIBLE);
		} else {
			inactiveProjectsLayout.setVisibility(View.VISIBLE);
		}
		
		mInactiveProjectAdapter.clear();
		mInactiveProjectAdapter.addAll(mInactiveProjects);
		mInactiveProjectAdapter.notifyDataSetChanged();
		TTGlobals.setListViewHeightBasedOnChildren(inactiveListView);

		// Reapplies the current filter so the active list reflects the reloaded mActiveProjects.
		doSearchProjects(mSelection.getCheckedRadioButtonId(), mSearch
				.getText().toString());
	}

	// //////////////////////////////////////////////////////////////////////
	//
	// Handle methods
	//
	// //////////////////////////////////////////////////////////////////////

	// deadlines

	private void handleDeadlines(Bundle b, int position, boolean isLeftPage) {
		// Left page: the pane after this one, whose container id and tag are position + 1, is
		// replaced in place. commitAllowingStateLoss does not throw if the activity has already
		// saved its state.
		if (isLeftPage) {
			FragmentManager fragmentManager = getActivity().getFragmentManager();
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();

			Fragment fragment = new TTDeadlinesFragment();
			// Arguments must be set before commit, while the fragment is not yet attached.
			fragment.setArguments(b);
			transaction.replace(position + 1, fragment, String.valueOf(position + 1));
             transaction.commitAllowingStateLoss();
			TTGlobals.sMainScreenFragments.set(position, fragment);
			TTGlobals.removeHiddenFragments(this, 2);
		} else {
			// Right page: a new container is created first, because the replace below refers to it
			// by id. The new fragment goes into container sFragmentIndex and is appended to
			// sMainScreenFragments, and then the counter advances; for example, with
			// sFragmentIndex 3 the fragment lands in container 3 with tag "3" and the counter
			// becomes 4.
			TTGlobals.removeHiddenFragments(this, 1);
			// Calculate new width of right side
			int fragmentWidth = TTGlobals
					.createFragmentContainer(this.getActivity());
			FragmentManager fragmentManager = getActivity().getFragmentManager();
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			Fragment fragment = new TTDeadlinesFragment();
			TTGlobals.sMainScreenFragments.add(fragment);
			position = TTGlobals.sFragmentIndex;
			fragment.setArguments(b);
			transaction.replace(position, fragment, String.valueOf(position));
			TTGlobals.sFragmentIndex++;
			transaction.commit();
			// Scrolls the screen right by the width of the new container, animated over
			// SCROLL_DURATION.
			ObjectAnimator
					.ofInt(TTGlobals.sScreenScroll, "scrollX",
							TTGlobals.sScreenScroll.getScrollX() + fragmentWidth)
					.setDuration(TTGlobals.SCROLL_DURATION).start();
		}
	}

	// appointments

	private void handleAppointments(Bundle b, int position, boolean isLeftPage) {
		// Same two pane paths as handleDeadlines, opening the appointments fragment instead.
		if (isLeftPage) {
			FragmentManager fragmentManager = getActivity().getFragmentManager();
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();

			Fragment fragment = new TTAppointmentsFragment();
			transaction.replace(position + 1, fragment, String.valueOf(position + 1));
			// Setting arguments after replace is still in time because the transaction does
			// nothing until commit.
			fragment.setArguments(b);
             transaction.commitAllowingStateLoss();

			TTGlobals.sMainScreenFragments.set(position, fragment);
			TTGlobals.removeHiddenFragments(this, 2);
		} else {
			TTGlobals.removeHiddenFragments(this, 1);
			// Calculate new width of right side
			int fragmentWidth = TTGlobals
					.createFragmentContainer(this.getActivity());
			FragmentManager fragmentManager = getActivity().getFragmentManager();
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			Fragment fragment = new TTAppointmentsFragment();
			TTGlobals.sMainScreenFragments.add(fragment);
			position = TTGlobals.sFragmentIndex;
			fragment.setArguments(b);
			transaction.replace(position, fragment, String.valueOf(position));
			TTGlobals.sFragmentIndex++;
			transaction.commit();
			ObjectAnimator
					.ofInt(TTGlobals.sScreenScroll, "scrollX",
							TTGlobals.sScreenScroll.getScrollX() + fragmentWidth)
					.setDuration(TTGlobals.SCROLL_DURATION).start();
		}
	}

	// Notification

	private void handleNotifications(Bundle b, int position, boolean isLeftPage) {
		// Same two pane paths as handleDeadlines, opening the notifications fragment instead.
		if (isLeftPage) {
			FragmentManager fragmentManager = getActivity().getFragmentManager();
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();

			
			Fragment fragment = new TTNotificationsFragment();
			transaction.replace(position + 1, fragment, String.valueOf(position + 1));
			fragment.setArguments(b);
             transaction.commitAllowingStateLoss();

			TTGlobals.sMainScreenFragments.set(position, fragment);
			TTGlobals.removeHiddenFragments(this, 2);
		} else {
			TTGlobals.removeHiddenFragments(mFragment, 1);
			int fragmentWidth = TTGlobals
					.createFragmentContainer(this.getActivity());
			FragmentManager fragmentManager = getActivity().getFragmentManager();
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			Fragment fragment = new TTNotificationsFragment();
			TTGlobals.sMainScreenFragments.add(fragment);
			position = TTGlobals.sFragmentIndex;
			fragment.setArguments(b);
			transaction.replace(position, fragment, String.valueOf(position));
			TTGlobals.sFragmentIndex++;
			transaction.commit();
			ObjectAnimator
					.ofInt(TTGlobals.sScreenScroll, "scrollX",
							TTGlobals.sScreenScroll.getScrollX() + fragmentWidth)
					.setDuration(TTGlobals.SCROLL_DURATION).start();

		}
	}

	private void handleNotificationsDirect(Bundle b, int position,
			boolean isLeftPage) {
		// Row 2 of the action list is checked and, on the append path, used as a multiplier for
		// the scroll distance.
		int positionMod = 2;
		actionListView.setItemChecked(positionMod, true);
		if (isLeftPage) {
			FragmentManager fragmentManager = getActivity().getFragmentManager();
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();

			Fragment fragment = new TTNotificationsFragment();
			transaction.replace(position + 1, fragment, String.valueOf(position + 1));
			fragment.setArguments(b);
             transaction.commitAllowingStateLoss();

			TTGlobals.sMainScreenFragments.set(position, fragment);
			TTGlobals.removeHiddenFragments(this, 2);
		} else {
			TTGlobals.removeHiddenFragments(mFragment, 1);
			int fragmentWidth = TTGlobals
					.createFragmentContainer(this.getActivity());
			FragmentManager fragmentManager = getActivity().getFragmentManager();
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();

			Fragment fragment = new TTNotificationsFragment();
			TTGlobals.sMainScreenFragments.add(fragment);
			position = TTGlobals.sFragmentIndex;
			fragment.setArguments(b);
			transaction.replace(position, fragment, String.valueOf(position));
			TTGlobals.sFragmentIndex++;
			transaction.commit();
			// The scroll covers two container widths; with a width of 600 the scroll position
			// grows by 1200.
			ObjectAnimator
					.ofInt(TTGlobals.sScreenScroll, "scrollX",
							TTGlobals.sScreenScroll.getScrollX() + fragmentWidth
									* (positionMod))
					.setDuration(TTGlobals.SCROLL_DURATION).start();
		}
	}

	// project

	private void handleProjects(Bundle b, int projectPosition, int position,
			boolean isLeftPage) {
		// pass parcelable
		TTGlobals.mSelProject = mProject;
		// The project goes both into the global selection and into the bundle of the new pane.
		b.putParcelable("Project", mProject);
		// create the root file
		TTGlobals.mSelFile = new TTMFile(mUser, mPackage, mProject);
		// The root file is a TTMFile for this user, package and project that carries the project's
		// own id.
		TTGlobals.mSelFile.setId(mProject.getId());

		if (isLeftPage) {
			FragmentManager fragmentManager = getActivity().getFragmentManager();
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			Fragment fragment = new TTProjectFragment();
			fragment.setArguments(b);
			transaction.replace(position + 1, fragment, String.valueOf(position + 1));
			// Both branches use commitAllowingStateLoss because this runs from a posted message,
			// possibly after the activity has saved its state.
			transaction.commitAllowingStateLoss();
			TTGlobals.sMainScreenFragments.set(position, fragment);
			TTGlobals.removeHiddenFragments(this, 2);
		} else {
			TTGlobals.removeHiddenFragments(this, 1);
			int fragmentWidth = TTGlobals
					.createFragmentContainer(this.getActivity());
			FragmentManager fragmentManager = getActivity().getFragmentManager();
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			Fragment fragment = new TTProjectFragment();
			TTGlobals.sMainScreenFragments.add(fragment);
			position = TTGlobals.sFragmentIndex;
			fragment.setArguments(b);
			transaction.replace(position, fragment, String.valueOf(position));
			TTGlobals.sFragmentIndex++;
			transaction.commitAllowingStateLoss();
			ObjectAnimator
					.ofInt(TTGlobals.sScreenScroll, "scrollX",
							TTGlobals.sScreenScroll.getScrollX() + fragmentWidth)
					.setDuration(TTGlobals.SCROLL_DURATION).start();
		}
	}

	// //////////////////////////////////////////////////////////////////////
	//
	// Project list related methods
	//
	// //////////////////////////////////////////////////////////////////////

	private void doSearchProjects(int checked, String searchText) {

		// Status 3, 2 and 1 stand for the done, ongoing and open filters; "all" ignores status.
		// Name matching is a case-insensitive substring test in the default locale: with "rep"
		// entered, "Report 2" matches and "Plan" does not. An id matching no case, such as -1 when
		// nothing is checked, keeps the previous mResults.
		switch (checked) {

		// done
		case R.id.done:
			mResults = new ArrayList<TTMProject>();
			if (searchText.equals("")) {
				for (final TTMProject p : mActiveProjects) {
					if (p.getStatus() == 3) {
						mResults.add(p);
					}
				}
			} else {
				for (final TTMProject p : mActiveProjects) {
					if ((p.getStatus() == 3)
							&& (p.getName().toLowerCase(Locale.getDefault())
									.contains(searchText.toString().toLowerCase(
											Locale.getDefault())))) {
						mResults.add(p);
					}
				}
			}
			break;

		// ongoing
		case R.id.ongoing:
			mResults = new ArrayList<TTMProject>();
			if (searchText.equals("")) {
				for (final TTMProject p : mActiveProjects) {
					if (p.getStatus() == 2) {
						mResults.add(p);
					}
				}
			} else {
				for (final TTMProject p : mActiveProjects) {
					if ((p.getStatus() == 2)
							&& (p.getName().toLowerCase(Locale.getDefault())
									.contains(searchText.toString().toLowerCase(
											Locale.getDefault())))) {
						mResults.add(p);
					}
				}
			}
			break;

		// open
		case R.id.open:
			mResults = new ArrayList<TTMProject>();
			if (searchText.equals("")) {
				for (final TTMProject p : mActiveProjects) {
					if (p.getStatus() == 1) {
						mResults.add(p);
					}
				}
			} else {
				for (final TTMProject p : mActiveProjects) {
					if ((p.getStatus() == 1)
							&& (p.getName().toLowerCase(Locale.getDefault())
									.contains(searchText.toString().toLowerCase(
											Locale.getDefault())))) {
						mResults.add(p);
					}
				}
			}
			break;

		// all
		case R.id.all:
			if (searchText.equals("")) {
				// Aliases the active list instead of copying it, so mResults and mActiveProjects
				// are the same object until the next filter change.
				mResults = mActiveProjects;
			} else {
				mResults = new ArrayList<TTMProject>();
				for (final TTMProject p : mActiveProjects) {
					if (p.getName()
							.toLowerCase(Locale.getDefault())
							.contains(
									searchText.toString().toLowerCase(
											Locale.getDefault()))) {
						mResults.add(p);
					}
				}
			}
			break;
		}

		// update active projects list
		mActiveProjectAdapter = new TTProjectListAdapter(getActivity(),
				mResults, mProgress);
		projectListView.setAdapter(mActiveProjectAdapter);
		mActiveProjectAdapter.notifyDataSetChanged();

		TTGlobals.setListViewHeightBasedOnChildren(projectListView);
	}

	// //////////////////////////////////////////////////////////////////////
	//
	// Sync/Download project related methods
	//
	// //////////////////////////////////////////////////////////////////////

	public void displayPopup() {
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getBaseContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		
		// Popup content is inflated with no parent, because the PopupWindow becomes its container.
		View popupView = inflater.inflate(R.layout.popup_load, null, false);

		popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new ShapeDrawable());
		// The window is created focusable and then made non-focusable, so key input stays with the
		// activity.
		popupWindow.setFocusable(false);
		// Every way of closing the popup passes through here, which stops polling even when the
		// dismiss comes from onDestroyView.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (mTimer != null) {
					mTimer.cancel();
					mTimer.purge();
				}
			}
		});

		mListView = (ListView) popupView.findViewById(R.id.assets);
		ImageButton previous = (ImageButton) popupView.findViewById(R.id.back);
		previous.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The timer is stopped on back before the popup is dismissed.
				if (mTimer != null) {
					mTimer.cancel();
					mTimer.purge();
				}
				popupWindow.dismiss();
			}

		});

		RadioGroup status = (RadioGroup) popupView.findViewById(R.id.status);
		status.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// Each choice cancels any running timer and starts a fresh one that polls right
				// away and then every 1000 ms, so only one direction is polled at a time.
				if (checkedId == R.id.download) {

					if (mTimer != null) {
						mTimer.cancel();
						mTimer.purge();
					}
					mTimer = new Timer();
					mTimer.scheduleAtFixedRate(new TimerTask() {
						@Override
						public void run() {
							// The query and adapter construction run on the timer thread; only
							// setAdapter is passed to the UI thread, because views may be touched
							// only there.
							List<TTMFileAsset> assets = TTGlobals.sTabtoolDB.mDBSyncProjects
									.getTransferAssets(mUser,
											mPackage, TTMFileAsset.ASSET_DOWN);
							final TTLoadAdapter adapter = new TTLoadAdapter(
									mActivity, assets);

							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mListView.setAdapter(adapter);
								}
							});
						}
					}, 0, 1000);

				} else if (checkedId == R.id.upload) {

					if (mTimer != null) {
						mTimer.cancel();
						mTimer.purge();
					}
					mTimer = new Timer();
					mTimer.scheduleAtFixedRate(new TimerTask() {
						@Override
						public void run() {
							List<TTMFileAsset> assets = TTGlobals.sTabtoolDB.mDBSyncProjects
									.getTransferAssets(mUser,
											mPackage, TTMFileAsset.ASSET_UP);
							final TTLoadAdapter adapter = new TTLoadAdapter(
									mActivity, assets);

							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mListView.setAdapter(adapter);
								}
							});
						}
					}, 0, 1000);
				}

			}
		});

		RadioButton download = (RadioButton) popupView
				.findViewById(R.id.download);
		// Checking download here triggers the listener above, so polling of downloads starts as
		// soon as the popup opens.
		download.setChecked(true);

		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				// A touch outside the popup stops the timer and closes the popup; returning false
				// lets the event continue to its normal handling.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					if (mTimer != null) {
						mTimer.cancel();
						mTimer.purge();
					}
					popupWindow.dismiss();
				}

				return false;
			}
		});

		// Placed at the top end of the window, offset by 20 and 70 pixels, using the load button
		// only to reach the window.
		popupWindow.showAtLocation(load, Gravity.TOP | Gravity.END, 20, 70);

	}

	// //////////////////////////////////////////////////////////////////////
	//
	// Dialog related methods
	//
	// //////////////////////////////////////////////////////////////////////

	@Override
	public void onDialogDone(String tag, boolean cancelled, Object object) {
		// On confirmation the lists reload and TTSyncUserService starts for the user; a cancelled
		// dialog changes nothing.
		if (!cancelled) {
			update();
			// start user sync
			Intent intent = new Intent(getActivity(),
					TTSyncUserService.class);
			intent.putExtra("User", mUser);
			getActivity().startService(intent);
		}
	}
}
