/*
 * Hosts the main screen as a horizontally scrolling row of fragment columns and keeps a periodic
 * background synchronization running for the signed-in user. onCreate resets the shared column
 * state in TTGlobals (the fragment list sMainScreenFragments, the next container id
 * sFragmentIndex, the screen and scroll views), adds a black spacer column and the package list
 * column, and opens the project list column directly when the user has exactly one package. The
 * static helpers previousFragment, resetFragment and the two removeFragments methods scroll the
 * row and then drop columns from the end, keeping the list, the children of sScreen, the fragment
 * manager and sFragmentIndex in step. onStart schedules the sync task in the static mFuture, which
 * TTSettingsReceiver reschedules and startLoginActivity cancels, while TTSyncReceiver turns sync
 * broadcasts into progress bar changes and fragment updates.
 */
package de.cynotix.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.TTMainActivity;
import de.cynotix.dialog.TTDNewProjectSelection;
import de.cynotix.fragment.TTAppointmentsFragment;
import de.cynotix.fragment.TTDeadlinesFragment;
import de.cynotix.fragment.TTFileFragment;
import de.cynotix.fragment.TTFileGroupFragment;
import de.cynotix.fragment.TTPackageListFragment;
import de.cynotix.fragment.TTProjectFragment;
import de.cynotix.fragment.TTProjectListFragment;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMUser;
import de.cynotix.sync.TTSynchronization;
import de.cynotix.sync.service.TTAssetService;
import de.cynotix.sync.service.TTSyncPackageService;
import de.cynotix.sync.service.TTSyncProjectService;
import de.cynotix.sync.service.TTSyncUserService;
import de.cynotix.view.TTVProjects;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Implements OnEndScrollListener so the row view can call onEndScroll when a scroll ends, which
 * snaps the row to a column boundary.
 */
public class TTProjectActivity extends Activity implements TTVProjects.OnEndScrollListener {

	/**
	 * Reference to this activity for the anonymous runnables and inner receivers, where this would
	 * name the inner object instead.
	 */
	private Activity mActivity = this;
	private String mAppCenterId;

	/**
	 * The package list fragment built in onCreate, which also sits at position 0 of
	 * sMainScreenFragments.
	 */
	TTPackageListFragment fragPackage;

	/**
	 * Created anew in each onStart; TTSettingsReceiver schedules on whichever executor the latest
	 * onStart made.
	 */
	private ScheduledExecutorService mScheduler;
	private Runnable mRunnable;
	/**
	 * Static, so a single scheduled sync is shared by every instance of this activity and by the
	 * static startLoginActivity; onStart schedules only while it is null.
	 */
	public static Future<?> mFuture = null;

	/**
	 * Kept in a field so the catch block in the sync task can resend the same intent as a
	 * foreground service.
	 */
	private Intent mServiceIntent;
	
	private TTSyncReceiver mSyncReceiver;
	private TTSettingsReceiver mSettingsReceiver;

	// user object passed by intent
	private TTMUser mUser;

	// project id passed by intent
	private String mProjectId;
	/**
	 * Notification id from the intent, passed on unchanged to the package list fragment as an
	 * argument.
	 */
	private String mNotificationId;
	
	/**
	 * Spacer column placed before all fragment containers in sScreen.
	 */
	private FrameLayout mFrameBlack;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project);
		
		// AppCenter initialisation
		try {
			// Reads the AppCenter app id from the application meta-data; if the package lookup
			// fails the id stays null and AppCenter.start is still called with it.
			mAppCenterId = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("com.microsoft.appcenter.id");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	    AppCenter.start(getApplication(), mAppCenterId, Analytics.class, Crashes.class);
	    
		// Taking user object from intent
		Intent intent = getIntent();
		// User, project id and notification id are forwarded as arguments to the first column
		// below.
		mUser = intent.getParcelableExtra("User");
		mProjectId = intent.getStringExtra("Project");
		mNotificationId = intent.getStringExtra("Notification");
	
		// reset global variables
		TTGlobals.sMainScreenFragments = new ArrayList<Fragment>();
		// Container ids start at 1 because id 0 goes to the black spacer; each time a fragment is
		// placed the index moves on, so it names the next container id to use.
		TTGlobals.sFragmentIndex = 1;
		FragmentManager fragmentManager = getFragmentManager();
		// Pops the top back-stack entry of this activity's fragment manager before the columns are
		// rebuilt.
		fragmentManager.popBackStack();
		
		TTGlobals.onePackageOnly = false;
		TTGlobals.sScreen = (LinearLayout) findViewById(R.id.screen);
		TTGlobals.sScreenScroll = (TTVProjects) findViewById(R.id.scroll);
		TTGlobals.sScreenScroll.setScrollingEnabled(false);
		// Registers onEndScroll so every finished scroll of the row is snapped to a column.
		TTGlobals.sScreenScroll.setOnEndScrollListener(this);
		
		// create fragment container with black background
		mFrameBlack = new FrameLayout(this);
		// On a tablet in landscape each column is half the display wide, so the spacer takes half;
		// otherwise it gets width zero and takes no space. Example: a 2000 px landscape tablet
		// gives a 1000 px spacer.
		if (TTGlobals.isTablet && (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(TTGlobals.sDisplayMetrics.widthPixels / 2, LinearLayout.LayoutParams.MATCH_PARENT);
			mFrameBlack.setLayoutParams(params);
		}
		else {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			mFrameBlack.setLayoutParams(params);
		}
		mFrameBlack.setBackgroundColor(ContextCompat.getColor(this, R.color.tt_black));
		// Id 0 keeps the spacer apart from the fragment containers, which are numbered from 1.
		mFrameBlack.setId(0);
		TTGlobals.sScreen.addView(mFrameBlack);
		
		// fixed container
		FrameLayout frame = new FrameLayout(this);
		Configuration config = getResources().getConfiguration();
		// The first fragment container is half the display wide on a landscape tablet and the full
		// display wide otherwise, matching the column widths used by the scroll code.
		if (TTGlobals.isTablet && (config.orientation != Configuration.ORIENTATION_PORTRAIT)) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(TTGlobals.sDisplayMetrics.widthPixels / 2, LinearLayout.LayoutParams.MATCH_PARENT);
			frame.setLayoutParams(params);
		}
		else {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(TTGlobals.sDisplayMetrics.widthPixels, LinearLayout.LayoutParams.MATCH_PARENT);
			frame.setLayoutParams(params);
		}
		// The container gets id 1, which the transaction below uses as the target for the package
		// list fragment.
		frame.setId(TTGlobals.sFragmentIndex);
		TTGlobals.sScreen.addView(frame);
		
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		fragPackage = new TTPackageListFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("User", mUser);
		bundle.putString("Project", mProjectId);
		bundle.putString("Notification", mNotificationId);
		fragPackage.setArguments(bundle);
		// Fragments are added to the list in the same order as their containers are added to
		// sScreen, so list position i is the child of sScreen just after the spacer plus i.
		TTGlobals.sMainScreenFragments.add(fragPackage);
		// The tag is the container id as text, here "1", and the index then becomes 2.
		transaction.replace(TTGlobals.sFragmentIndex, fragPackage, String.valueOf(TTGlobals.sFragmentIndex));
		TTGlobals.sFragmentIndex++;
		transaction.commit();
		
		List<TTMPackage> listPackages = TTGlobals.sTabtoolDB.getPackages(mUser);
		// With exactly one package there is nothing to choose, so its project list opens at once
		// as the second column and becomes the selected package; with zero or several packages
		// only the package list is shown.
		if (listPackages.size() == 1) {
			TTGlobals.onePackageOnly = true;
			TTGlobals.sSelPackage = listPackages.get(0);
			
			bundle = new Bundle();
			bundle.putParcelable("User", mUser);
			bundle.putParcelable("Package", TTGlobals.sSelPackage);
			// The width returned here is the distance the row is scrolled below to bring the new
			// column into view.
			int width = TTGlobals.createFragmentContainer(this);
			transaction = fragmentManager.beginTransaction();
			TTProjectListFragment frag = new TTProjectListFragment();
			TTGlobals.sMainScreenFragments.add(frag);
			transaction.replace(TTGlobals.sFragmentIndex, frag, String.valueOf(TTGlobals.sFragmentIndex));
			TTGlobals.sFragmentIndex++;
			frag.setArguments(bundle);
			transaction.commit();
			
			// A 1 ms animation moves the row right by that width, so the project list column is
			// shown right away instead of the package list.
			ObjectAnimator anim = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX", TTGlobals.sScreenScroll.getScrollX() + width);
	        anim.setDuration(1L).start();
		}

		// register broadcast receiver
		IntentFilter syncFilter = new IntentFilter();
		// These actions are all handled by TTSyncReceiver, one branch per action.
		syncFilter.addAction("BROADCAST_SYNC_CONFIG_START");
		syncFilter.addAction("BROADCAST_SYNC_CONFIG_END");
		syncFilter.addAction("BROADCAST_SYNC_PROJECT_START");
		syncFilter.addAction("BROADCAST_SYNC_PROJECT_END");
		syncFilter.addAction("SYNC_BROADCAST");
		// broadcast post project
		syncFilter.addAction("SYNC_POST_BROADCAST");
		// broadcast for complete reset
		syncFilter.addAction("RESET_BROADCAST");
		syncFilter.addCategory(Intent.CATEGORY_DEFAULT);
		mSyncReceiver = new TTSyncReceiver();
		// Both receivers go through LocalBroadcastManager, so they only get broadcasts sent
		// through it inside this app; onDestroy unregisters them.
		LocalBroadcastManager.getInstance(this).registerReceiver(mSyncReceiver, syncFilter);
		
		// register broadcast receiver
		IntentFilter settingsFilter = new IntentFilter("SETTINGS_BROADCAST");
		settingsFilter.addCategory(Intent.CATEGORY_DEFAULT);
		mSettingsReceiver = new TTSettingsReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(mSettingsReceiver, settingsFilter);
	}
	
	@Override
	public void onBackPressed() {
		// Starting at 1 and rising by one per added column, sFragmentIndex is the column count
		// plus one while adds and removals stay in step, so 2 means only the package list is open
		// and back closes the activity. Otherwise the last column, at list position sFragmentIndex
		// - 2, is scrolled away and removed; e.g. with package list and project list open the
		// index is 3 and position 1 goes.
		if (TTGlobals.sFragmentIndex == 2) {
			finish();
		}
		else {
			Configuration config = getResources().getConfiguration();
			// Passing false means a landscape tablet steps back by half the display width, one
			// column.
			previousFragment(TTGlobals.sMainScreenFragments.get(TTGlobals.sFragmentIndex - 2), config, false);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			case 200:
				// Only the first grant result is checked, and it sets both the write and the
				// record-audio flags together.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					TTGlobals.hasWriteExternalPermission = true;
					TTGlobals.hasRecordAudioPermission = true;
				} else {
					TTGlobals.hasWriteExternalPermission = false;
					TTGlobals.hasRecordAudioPermission = false;
				}
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// get notification token
		SharedPreferences pref = getSharedPreferences("TABTOOL", 0);
		// NOTIFICATION_TOKEN is preferred; the second key is read only when the first is absent,
		// and with neither present the stored token is left unchanged.
		if (pref.contains("NOTIFICATION_TOKEN")) {
			TTGlobals.sNotificationToken = pref.getString("NOTIFICATION_TOKEN", "TOKEN");
		}
		else if (pref.contains("NOTIFICATIOB_TOKEN")) {
			TTGlobals.sNotificationToken = pref.getString("NOTIFICATIOB_TOKEN", "TOKEN");
		}
		
		// init current activity
		TTGlobals.sActivity = this;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// init scheduler
		mScheduler = Executors.newSingleThreadScheduledExecutor();
		
   		// Runs on the scheduler thread, not the UI thread, which is why the dialog below is handed
   		// to runOnUiThread.
   		mRunnable = new Runnable() {
      			public void run() {
      				// synchronize list
      				TTSynchronization sync = new TTSynchronization(mActivity);
      				// A false result deactivates the user, stops syncing and opens the login
      				// screen; the rest of this run still goes on afterwards.
      				boolean success = sync.list(mUser);
      				if (success == false) {
						startLoginActivity(mActivity, mUser);
      				}

      				// first check for new projects to map
      				int countNewProjects = TTGlobals.sTabtoolDB.countNewProjects(mUser);
      				// While new projects wait to be mapped, the user sync service is not started;
      				// the selection dialog is shown instead, and only while the activity is
      				// neither destroyed nor finishing.
      				if (countNewProjects > 0) {
      					if ((mActivity != null) && (mActivity.isDestroyed() == false) && (mActivity.isFinishing() == false)) {
      						// show project selection
      						mActivity.runOnUiThread(new Runnable() {
                	  			public void run() {
      							// Position 0 holds the package list fragment set up in onCreate;
      							// it is given to the dialog together with the user.
      							TTPackageListFragment frag = (TTPackageListFragment)TTGlobals.sMainScreenFragments.get(0);
      				        	FragmentManager fragmentManager = mActivity.getFragmentManager();

      				        	// select project for fragment
      				        	FragmentTransaction transaction = fragmentManager.beginTransaction();
      				       	 	TTDNewProjectSelection dialog = TTDNewProjectSelection.newInstance(frag, mUser);
      				       	 	try {
      							// show throws IllegalStateException once the activity has saved
      							// its state; the dialog is then skipped for this run.
      							dialog.show(transaction, "NEW PROJECT SELECTION");
      				       	 	}
      				       	 	catch (IllegalStateException e) {
      							e.printStackTrace();
      				       	 	}
                	  			}
      						});
      					}
      				}
      				else {
		      			try {
		      				// The user sync service is started only when isReachable reports true.
		      				if (TTGlobals.isReachable(mActivity) == true) {
		      					mServiceIntent = new Intent(mActivity, TTSyncUserService.class);
		      					mServiceIntent.putExtra("User", mUser);
		      					mActivity.startService(mServiceIntent);
		      					Log.v("TABTOOL", "Service user sync started from schedules executor service");
		      				}
		      			}
		      			catch (IllegalStateException e) {
		    	  			// startService throws IllegalStateException for background starts on
		    	  			// Android 8 (O) and later; there the same intent is resent as a
		    	  			// foreground service flagged with Background, while below O the
		    	  			// failure is ignored.
		    	  			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		    	  				mServiceIntent.putExtra("Background", true);
		    	  				mActivity.startForegroundService(mServiceIntent);
		    	  			}
		      			}
      				}
           		}
        };
		
        // Because mFuture is static, a restart of this activity or a new instance does not add a
        // second schedule while one exists.
        if (mFuture == null) {
    		// get and start synchronization service from user preferences
	        boolean autoSync = Boolean.parseBoolean(TTGlobals.sSettings.get("Synchronization.Auto"));
	        // The interval is parsed even when auto sync is off, so a missing setting throws
	        // NullPointerException and a non-numeric one NumberFormatException.
	        int interval = Integer.parseInt(Objects.requireNonNull(TTGlobals.sSettings.get("Synchronization.Interval")));
        	if (autoSync == true) {
	      		Log.v("TABTOOL", "Start atomatic synchronization service with interval value: " + interval);
	            // The first run waits one full interval and then repeats every interval minutes;
	            // e.g. 15 gives runs at 15, 30 and 45 minutes after onStart.
	            mFuture = mScheduler.scheduleAtFixedRate(mRunnable, interval, interval, TimeUnit.MINUTES);
	        }
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Display metrics are refreshed first so the widths below use the new orientation.
		getWindowManager().getDefaultDisplay().getMetrics(TTGlobals.sDisplayMetrics);

		// Every fragment in the list must have a view with a parent container here, since getView
		// and getParent are used without null checks.
		if (TTGlobals.isTablet && (newConfig.orientation != Configuration.ORIENTATION_PORTRAIT)) {
			mFrameBlack.getLayoutParams().width = TTGlobals.sDisplayMetrics.widthPixels / 2;
			Iterator<Fragment> iterator = TTGlobals.sMainScreenFragments.iterator();
			while (iterator.hasNext()) {
				Fragment frag = iterator.next();
				View fragView = frag.getView();
				View parent = (View) fragView.getParent();
				parent.getLayoutParams().width = TTGlobals.sDisplayMetrics.widthPixels / 2;
			}
		}
		else {
			mFrameBlack.getLayoutParams().width = 0;
			Iterator<Fragment> iterator = TTGlobals.sMainScreenFragments.iterator();
			while (iterator.hasNext()) {
				Fragment frag = iterator.next();
				View fragView = frag.getView();
				View parent = (View) fragView.getParent();
				parent.getLayoutParams().width = TTGlobals.sDisplayMetrics.widthPixels;
			}
		}
		
		// The 400 ms delay gives the new widths time to be laid out before the row is scrolled to
		// the full screen width, toward the last column.
		TTGlobals.sScreenScroll.postDelayed(new Runnable() {
			@Override
			public void run() {
		        ObjectAnimator anim = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX", TTGlobals.sScreen.getWidth());
		        anim.setDuration(0L).start();
			}
        }, 400);
	}
	
	@Override
	public void onEndScroll() {
		int moveTo = 0;

		getWindowManager().getDefaultDisplay().getMetrics(TTGlobals.sDisplayMetrics);
		Configuration config = getResources().getConfiguration();
		
		ObjectAnimator anim;
		if (TTGlobals.isTablet && (config.orientation != Configuration.ORIENTATION_PORTRAIT)) {
			// The scroll position is rounded to the nearest column width. Example: a 2000 px
			// landscape tablet has 1000 px columns, so scrollX 1400 gives 1.4, rounds to 1 and
			// snaps to 1000; in portrait at 1080 px, scrollX 1700 gives 1.57, rounds to 2 and
			// snaps to 2160.
			moveTo = Math.round((float)TTGlobals.sScreenScroll.getScrollX() / (TTGlobals.sDisplayMetrics.widthPixels / 2));
	   		anim = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX", moveTo * TTGlobals.sDisplayMetrics.widthPixels / 2).setDuration(TTGlobals.SCROLL_DURATION);
		}
		else {
			moveTo = Math.round((float)TTGlobals.sScreenScroll.getScrollX() / TTGlobals.sDisplayMetrics.widthPixels);
	   		anim = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX", moveTo * TTGlobals.sDisplayMetrics.widthPixels).setDuration(TTGlobals.SCROLL_DURATION);
		}
        
        // The listener has no work; the snap needs no follow-up once the animation ends.
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {
            }
            
            @Override
            public void onAnimationRepeat(Animator arg0) {
            }
            
            @Override
            public void onAnimationEnd(Animator anim) {
            }
            
            @Override
            public void onAnimationCancel(Animator arg0) {
            }
        });
        anim.start();
	}
	
	/**
	 * Keeps the given fragment and the one after it and removes every later column, starting from
	 * the end. Example: with [A, B, C, D] and B given, removal starts at 1 + 2 = 3, so only D
	 * goes. A fragment not in the list gives -1 + 2 = 1, so every column after position 0 is
	 * removed.
	 */
	public static void removeFragmentsLeft(Fragment fragment) {
		// remove all following fragments but not the next one
		int indexFragPrev = TTGlobals.sMainScreenFragments.indexOf(fragment) + 2;
		// Walking from the end means removing an entry never shifts a position still to be
		// visited.
		for (int i = TTGlobals.sMainScreenFragments.size() - 1; i >= indexFragPrev; i--) {
			Fragment frag = TTGlobals.sMainScreenFragments.get(i);
			if (frag != null) {
				View fragView = frag.getView();
				if (fragView != null) {
					View parent = (View) fragView.getParent();
					// Only columns whose fragment view sits in a FrameLayout are removed; a
					// fragment without a view stays in the list and sFragmentIndex is not lowered
					// for it.
					if (parent != null && parent instanceof FrameLayout) {
						TTGlobals.sMainScreenFragments.remove(frag);
						TTGlobals.sScreen.removeView(parent);
						// The given fragment's activity supplies the fragment manager, so that
						// fragment must still be attached.
						FragmentManager fragmentManager = fragment.getActivity().getFragmentManager();
						FragmentTransaction transaction = fragmentManager.beginTransaction();
						transaction = transaction.remove(frag);
						transaction.commit();
						// Lowering the index with each removed container keeps it one past the
						// last container id in use.
						TTGlobals.sFragmentIndex--;
					}
				}
			}
		}
	}
	
	/**
	 * Removes every column after the given fragment and keeps the fragment itself. Example: with
	 * [A, B, C, D] and B given, removal starts at 2, so C and D go; a fragment not in the list
	 * gives 0, so every column in the list is removed.
	 */
	public static void removeFragmentsRight(Fragment fragment) {
		// remove all following fragments but not the current
		int indexFragNext = TTGlobals.sMainScreenFragments.indexOf(fragment) + 1;
		for (int i = TTGlobals.sMainScreenFragments.size() - 1; i >= indexFragNext; i--) {
			Fragment frag = TTGlobals.sMainScreenFragments.get(i);
			if (frag != null) {
				View fragView = frag.getView();
				if (fragView != null) {
					View parent = (View) fragView.getParent();
					if (parent != null && parent instanceof FrameLayout) {
						TTGlobals.sMainScreenFragments.remove(frag);
						TTGlobals.sScreen.removeView(parent);
						FragmentManager fragmentManager = fragment.getActivity().getFragmentManager();
						FragmentTransaction transaction = fragmentManager.beginTransaction();
						transaction = transaction.remove(frag);
						transaction.commit();
						TTGlobals.sFragmentIndex--;
					}
				}
			}
		}
	}
	
	/**
	 * Scrolls one column back and, once the animation ends, removes the given fragment and every
	 * column after it. On a landscape tablet a step is half the display width unless
	 * oneColumnScreen is true, otherwise the full width. Example: in portrait at 1080 px with
	 * scrollX 2160 the target is 2160 - 1080 + 1 = 1081.
	 */
	public static void previousFragment(Fragment fragment, Configuration config, boolean oneColumnScreen) {
		// scroll back to previous fragment
        ObjectAnimator anim;
		if (TTGlobals.isTablet && (config.orientation != Configuration.ORIENTATION_PORTRAIT)) {
			if (oneColumnScreen == true) {
				anim = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX", TTGlobals.sScreenScroll.getScrollX() - TTGlobals.sDisplayMetrics.widthPixels + 1).setDuration(TTGlobals.SCROLL_DURATION);
			}
			else {
		        anim = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX", TTGlobals.sScreenScroll.getScrollX() - TTGlobals.sDisplayMetrics.widthPixels / 2 + 1).setDuration(TTGlobals.SCROLL_DURATION);
			}
		}
		else {
			anim = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX", TTGlobals.sScreenScroll.getScrollX() - TTGlobals.sDisplayMetrics.widthPixels + 1).setDuration(TTGlobals.SCROLL_DURATION);
		}
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {
            }
            
            @Override
            public void onAnimationRepeat(Animator arg0) {
            }
            
            @Override
            public void onAnimationEnd(Animator anim) {
        		// remove this fragment and all following ones
        		int indexFrag = TTGlobals.sMainScreenFragments.indexOf(fragment);
        		// A fragment no longer in the list falls back to resetFragment, which scrolls to
        		// the start and keeps only the first two columns.
        		if (indexFrag == -1) {
        			resetFragment(fragment);
        		}
        		else {
        			// Removal runs from the end down to the fragment's own position, so the
        			// fragment is the last one removed.
        			for (int i = TTGlobals.sMainScreenFragments.size() - 1; i >= indexFrag; i--) {
        				Fragment frag = TTGlobals.sMainScreenFragments.get(i);
        				if (frag != null) {
        					View fragView = frag.getView();
        					if (fragView != null) {
        						View parent = (View) fragView.getParent();
        						if (parent != null && parent instanceof FrameLayout) {
        							TTGlobals.sMainScreenFragments.remove(frag);
        							TTGlobals.sScreen.removeView(parent);
        							// The manager comes from the given fragment's activity for
        							// every removal, so it must stay attached through the loop.
        							FragmentManager fragmentManager = fragment.getActivity().getFragmentManager();
        							FragmentTransaction transaction = fragmentManager.beginTransaction();
        							transaction = transaction.remove(frag);
        							transaction.commit();
        							TTGlobals.sFragmentIndex--;
        						}
        					}
        				}
        			}
        		}
            }
            
            @Override
            public void onAnimationCancel(Animator arg0) {
            }
        });
        anim.start();
	}
		
	/**
	 * Scrolls the row back to position 0 and, once there, removes every column after the first
	 * two, so the package list and the column after it stay.
	 */
	public static void resetFragment(Fragment fragment) {
		ObjectAnimator anim = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX", 0).setDuration(TTGlobals.SCROLL_DURATION);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {
            }
            
            @Override
            public void onAnimationRepeat(Animator arg0) {
            }
            
            @Override
            public void onAnimationEnd(Animator anim) {
        		// remove all fragments except the first two
        		for (int i = TTGlobals.sMainScreenFragments.size() - 1; i > 1; i--) {
        			// The loop stops above position 1, so list positions 0 and 1 are never removed
        			// here.
        			Fragment frag = TTGlobals.sMainScreenFragments.get(i);
        			if (frag != null) {
        				View fragView = frag.getView();
        				if (fragView != null) {
        					View parent = (View) fragView.getParent();
        					if (parent != null && parent instanceof FrameLayout) {
        						TTGlobals.sMainScreenFragments.remove(frag);
        						TTGlobals.sScreen.removeView(parent);
    							FragmentManager fragmentManager = fragment.getActivity().getFragmentManager();
    							FragmentTransaction transaction = fragmentManager.beginTransaction();
        						transaction = transaction.remove(frag);
        						transaction.commit();
        						TTGlobals.sFragmentIndex--;
        					}
        				}
        			}
        		}
            }
            
            @Override
            public void onAnimationCancel(Animator arg0) {
            }
        });
        anim.start();
	}
	
	/**
	 * Called from the sync task on the scheduler thread when the list sync fails. Marks the user
	 * inactive and saves it, cancels the shared schedule with interruption and clears mFuture so a
	 * later onStart can schedule again, stops the four sync and asset services, then opens the
	 * login screen.
	 */
	public static void startLoginActivity(Activity activity, TTMUser user) {
		// switch user off
		user.setActive(false);
		user.save();
		
		// stop services
		if (mFuture != null) {
  			mFuture.cancel(true);
  			mFuture = null;
  			Log.v("TABTOOL", "Stop atomatic synchronization service");
		}
		activity.stopService(new Intent(activity, TTSyncUserService.class));
		activity.stopService(new Intent(activity, TTSyncPackageService.class));
		activity.stopService(new Intent(activity, TTSyncProjectService.class));
		activity.stopService(new Intent(activity, TTAssetService.class));
		
		Intent login = new Intent(activity, TTLoginActivity.class);
		// CLEAR_TOP together with NEW_TASK lets the login screen start from a non-activity caller
		// and removes activities above an existing login instance.
		login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(login);
		activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}
	
	@Override
	public void onDestroy() {
		
		// Each receiver is nulled after unregistering so it is not unregistered a second time.
		if (mSyncReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mSyncReceiver);
			mSyncReceiver = null;
		}
		
		if (mSettingsReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mSettingsReceiver);
			mSettingsReceiver = null;
		}
		
		super.onDestroy();
	}
	
    /**
     * Synchronization broadcast receiver
     */
    private class TTSyncReceiver extends BroadcastReceiver {

	    /**
	     * Each action is tested in its own if; an intent has a single action, so at most one
	     * branch runs per broadcast.
	     */
	    @Override
	    public void onReceive(Context context, Intent intent) {
			// show progress bar when sync config service starts
			if (intent.getAction().equals("BROADCAST_SYNC_CONFIG_START")) {
				// Position 1 is cast to TTProjectListFragment, so these branches expect the
				// project list to be the second column; with a single column they do nothing.
				if (TTGlobals.sMainScreenFragments.size() > 1) {
					TTProjectListFragment frag = (TTProjectListFragment)TTGlobals.sMainScreenFragments.get(1);
					if (frag != null) {
						ProgressBar progress = frag.getProgressBar();
						// The spinner is tinted with the primary color before it is shown.
						progress.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
						progress.setVisibility(View.VISIBLE);
					}
				}
			}
			
			// hide progress bar when sync config service ends
			if (intent.getAction().equals("BROADCAST_SYNC_CONFIG_END")) {
				if (TTGlobals.sMainScreenFragments.size() > 1) {
					TTProjectListFragment frag = (TTProjectListFragment)TTGlobals.sMainScreenFragments.get(1);
					if (frag != null) {
						ProgressBar progress = frag.getProgressBar();
						progress.setVisibility(View.INVISIBLE);
					}
				}
			}
	
			// refresh list when sync project service starts
			if (intent.getAction().equals("BROADCAST_SYNC_PROJECT_START")) {
				if (TTGlobals.sMainScreenFragments.size() > 1) {
					TTProjectListFragment frag = (TTProjectListFragment)TTGlobals.sMainScreenFragments.get(1);
					if (frag != null) {
						frag.update();
					}
				}
			}
			
			// refresh list if sync project service ends
			if (intent.getAction().equals("BROADCAST_SYNC_PROJECT_END")) {
				if (TTGlobals.sMainScreenFragments.size() > 1) {
					TTProjectListFragment frag = (TTProjectListFragment)TTGlobals.sMainScreenFragments.get(1);
					if (frag != null) {
						frag.update();
					}
				}
			}

			//
			// synchronization service triggered
			//
			if (intent.getAction().equals("SYNC_BROADCAST")) {
				// Unlike the branches above, every project list column is updated, wherever it
				// sits in the list.
				for (int i = 0; i < TTGlobals.sMainScreenFragments.size(); i++) {
					if (TTGlobals.sMainScreenFragments.get(i) instanceof TTProjectListFragment) {
						TTProjectListFragment frag = (TTProjectListFragment)TTGlobals.sMainScreenFragments.get(i);
						if (frag != null) {
							frag.update();
						}
					}
				}
			}
			
			//
			// Synchronization service finished
			//
			if (intent.getAction().equals("SYNC_POST_BROADCAST")) {
				ArrayList<String> updateProjects = new ArrayList<String>();
				updateProjects = intent.getStringArrayListExtra("PROJECTS");
				// PROJECTS holds ids of synced projects; only when the selected project is among
				// them is each open column of the listed types refreshed. Otherwise the shared
				// progress dialog is dismissed if one exists.
				if (updateProjects != null && TTGlobals.mSelProject != null && updateProjects.contains(TTGlobals.mSelProject.getId()) == true) {
					for (int i = 0; i < TTGlobals.sMainScreenFragments.size(); i++) {
						if (TTGlobals.sMainScreenFragments.get(i) instanceof TTPackageListFragment) {
							TTPackageListFragment p_frag = (TTPackageListFragment)TTGlobals.sMainScreenFragments.get(i);
							if (p_frag != null) {
								p_frag.update();
							}
						}
						else
						if (TTGlobals.sMainScreenFragments.get(i) instanceof TTProjectListFragment) {
							TTProjectListFragment pl_frag = (TTProjectListFragment)TTGlobals.sMainScreenFragments.get(i);
							if (pl_frag != null) {
								pl_frag.update();
							}
						}
						else
						if (TTGlobals.sMainScreenFragments.get(i) instanceof TTProjectFragment) {
							TTProjectFragment p_frag = (TTProjectFragment)TTGlobals.sMainScreenFragments.get(i);
							if (p_frag != null) {
								p_frag.update();
							}
						}
						else
						if (TTGlobals.sMainScreenFragments.get(i) instanceof TTFileFragment) {
							TTFileFragment p_frag = (TTFileFragment)TTGlobals.sMainScreenFragments.get(i);
							if (p_frag != null) {
								p_frag.update();
							}
						}
						else
						if (TTGlobals.sMainScreenFragments.get(i) instanceof TTFileGroupFragment) {
							TTFileGroupFragment f_frag = (TTFileGroupFragment)TTGlobals.sMainScreenFragments.get(i);
							if (f_frag != null) {
								f_frag.update();
							}
						}
						else
						if (TTGlobals.sMainScreenFragments.get(i) instanceof TTAppointmentsFragment) {
							TTAppointmentsFragment f_frag = (TTAppointmentsFragment)TTGlobals.sMainScreenFragments.get(i);
							if (f_frag != null) {
								f_frag.update();
							}
						}
						else
						if (TTGlobals.sMainScreenFragments.get(i) instanceof TTDeadlinesFragment) {
							TTDeadlinesFragment f_frag = (TTDeadlinesFragment)TTGlobals.sMainScreenFragments.get(i);
							if (f_frag != null) {
								f_frag.update();
							}
						}
					}
				}
				else {
					if (TTGlobals.sProgressDialog != null) {
						TTGlobals.sProgressDialog.dismiss();
					}
				}
			}
	
			// Reset whole configuration
			if (intent.getAction().equals("RESET_BROADCAST")) {
				// A reset shows a message and restarts the main activity on top of a cleared task.
				TTGlobals.showShortMessage(mActivity, getResources().getString(R.string.reset_config));
				Intent main = new Intent(mActivity, TTMainActivity.class);
				main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(main);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			}
	    }
    }
	
    /**
     * Settings broadcast receiver
     */
    private class TTSettingsReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        // Runs for every SETTINGS_BROADCAST: any current schedule is cancelled with
	        // interruption, and when auto sync is on a new one is started with the current
	        // interval.
	        boolean autoSync = Boolean.parseBoolean(TTGlobals.sSettings.get("Synchronization.Auto"));
	        if (autoSync == false) {
        		if (mFuture != null) {
          			mFuture.cancel(true);
        		}
          		Log.v("TABTOOL", "Stop atomatic synchronization service");
	        }
	        else {
        		if (mFuture != null) {
          			mFuture.cancel(true);
        		}
	        	int interval = Integer.parseInt(Objects.requireNonNull(TTGlobals.sSettings.get("Synchronization.Interval"))); 
          		Log.v("TABTOOL", "Restart atomatic synchronization service with interval value: " + interval);
	            // mScheduler comes from the latest onStart, so this branch needs onStart to have
	            // run since the receiver was registered in onCreate.
	            mFuture = mScheduler.scheduleAtFixedRate(mRunnable, interval, interval, TimeUnit.MINUTES);
	        }
	    }
    }
}
