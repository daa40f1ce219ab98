/*
 * Builds the header bar for a file or project: a name label, a four-colour status spinner and a
 * lock button. Choosing a new status writes it into the entity and its "status" atom, then
 * refreshes every main-screen fragment. The lock button opens a popup whose unlock options delete
 * the entity's signatures, clear the lock and re-enable the fragment's attributes; "report and
 * unlock" also runs a project sync, a report request and a second sync on a background thread.
 * Other views push new name, status and lock state in through changeHeader.
 */
package de.cynotix.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.adapter.TTStatusSpinnerAdapter;
import de.cynotix.fragment.TTAppointmentsFragment;
import de.cynotix.fragment.TTDeadlinesFragment;
import de.cynotix.fragment.TTFileFragment;
import de.cynotix.fragment.TTFileListFragment;
import de.cynotix.fragment.TTProjectFragment;
import de.cynotix.fragment.TTProjectListFragment;
import de.cynotix.fragment.TTReferenceListFragment;
import de.cynotix.fragment.TTReferenceListFragmentOld;
import de.cynotix.fragment.TTRelationFragment;
import de.cynotix.fragment.TTRelationFragmentOld;
import de.cynotix.project.TTMAtom;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMSignature;
import de.cynotix.sync.TTSynchronization;
import de.cynotix.sync.service.TTSyncProjectService;

public class TTVEntityHeader extends LinearLayout implements View.OnClickListener {

	private TTMDataEntity mEntity;
	private TextView mProjectName;
	private Drawable mDrawable;
	private TextView mEntityName;
	private Spinner mEntityStatus;
	private Context mContext;
	private TTMProject mProject;
	private ImageButton mLock;
	private Fragment mFragment;

	/**
	 * Leaves all fields and child views unset; only the five-argument constructor inflates and
	 * wires the header.
	 */
	public TTVEntityHeader(Context context) {
		super(context);
	}

	public TTVEntityHeader(final Context context, final Fragment fragment, final TTMProject p_project, final TTMDataEntity p_entity, boolean p_hasStatus) {
		super(context);
		mContext = context;
		mProject = p_project;
		mEntity = p_entity;
		mFragment = fragment;

		// inflate layout
		LayoutInflater.from(context).inflate(R.layout.item_entity_header, this);

		// Without status the header is hidden and its child views are never looked up, so
		// changeHeader, handleLock and setAttributes need p_hasStatus to have been true.
		if (p_hasStatus == false) {
			setVisibility(GONE);
		} else {
			mEntityName = (TextView) findViewById(R.id.entity_name);
			mEntityName.setText(p_entity.getName());

			mEntityStatus = (Spinner) findViewById(R.id.entity_status);

			if (mEntity.isSelectable()) {
				mEntityStatus.setBackground(getResources().getDrawable(R.drawable.spinner_status_selectable));
			} else {
				mEntityStatus.setBackground(getResources().getDrawable(R.drawable.spinner_status_unselectable));
			}
			
			// Spinner position equals the entity's status number: 0 gray, 1 red, 2 yellow, 3
			// green, so changing this array order changes the stored meaning of each status.
			mEntityStatus.setAdapter(new TTStatusSpinnerAdapter(mContext, new Integer[]{
					R.drawable.status_gray,
					R.drawable.status_red,
					R.drawable.status_yellow,
					R.drawable.status_green
			}));
			mEntityStatus.setSelection(mEntity.getStatus());

			if (mEntity.isSelectable() == false) {
				mEntityStatus.setEnabled(false);
			}

			// The listener is attached in a posted runnable; a selection equal to the entity's
			// current status is not written back as a status change.
			mEntityStatus.post(new Runnable() {
                @Override
                public void run() {
                	mEntityStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                		@Override
                		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                			if (mEntity.isSelectable()) {
                				if (position == mEntity.getStatus()) {
                					return;
                				}
                				mEntity.setStatus(position);
                				
                				// changed status 
                				TTMAtom atom = TTGlobals.sTabtoolDB.getAtomByType(mProject, mEntity, "status");
                				atom.setValue(String.valueOf(mEntity.getStatus()));
                				atom.setChangedAt(TTGlobals.getTimestamp());
                				atom.setProject(TTGlobals.mSelProject);
                				atom.save();

                				// Files are updated before their status value is refreshed from
                				// the changed atom.
                				if (mEntity instanceof TTMFile) {

                					// update entity
                					((TTMFile) mEntity).update();
                					((TTMFile) mEntity).updateStatusValue();

                					// update fragments
                					update(Integer.parseInt(mFragment.getTag()) - 1);

                				}

                				// Projects are saved first and given the status again afterwards.
                				if (mEntity instanceof TTMProject) {
                					((TTMProject) mEntity).save();
                					((TTMProject) mEntity).setStatus(position);

                					// update fragments
                					update(Integer.parseInt(mFragment.getTag()) - 1);

                				}
                			} else {
                				// A non-selectable entity gets its spinner disabled again if a
                				// selection event still arrives.
                				mEntityStatus.setEnabled(false);
                			}
                		}

                		@Override
                		public void onNothingSelected(AdapterView<?> parent) {

                		}
                	});
                }
            });
			
			
			
			// locked
			mLock = (ImageButton) findViewById(R.id.entity_locked);
			// The header itself handles lock clicks through onClick.
			mLock.setOnClickListener(TTVEntityHeader.this);
			
			// entities with signatures are locked
			if (TTGlobals.sTabtoolDB.mDBAssets.countSignatures(mEntity) > 0) {
				mEntity.setLocked(true);
			}
			
			// handle locked state
			handleLock(mEntity.isLocked());

		}
	}

	/**
	 * Requires the child views from the status-enabled constructor; TTVEditText calls it through
	 * header.post so it runs on the UI thread.
	 */
	public void changeHeader(int status, String name, boolean isLocked) {
		mEntityName.setText(name);
		mEntityStatus.setSelection(status);
		handleLock(isLocked);
		invalidate();
	}

	/**
	 * Unlocking re-enables the spinner only for selectable entities, while locking always disables
	 * it.
	 */
	private void handleLock(boolean p_locked) {
		if (p_locked) {
			mLock.setVisibility(VISIBLE);
			mEntityName.setTextColor(Color.GRAY);
			mEntityStatus.setEnabled(false);
		} else {
			mLock.setVisibility(GONE);
			mEntityName.setTextColor(Color.BLACK);
			if (mEntity.isSelectable()) {
				mEntityStatus.setEnabled(true);
			}
		}
	}


	// Lock button clicked
	@Override
	public void onClick(View view) {
		// unlock menu
		PopupMenu dialog = new PopupMenu(mFragment.getActivity(), view);
		// Menu items are matched by their titles against string resources, so the menu's titles
		// must equal those strings exactly.
		dialog.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getTitle().equals(getResources().getString(R.string.report_and_unlock))) {


					final Activity activity = mFragment.getActivity();
					final TTSynchronization synchronization = new TTSynchronization(activity);
					// Sync, report request, pause, second sync, signature deletion and view
					// refresh run in that order on this thread so the main thread is not blocked.
					new Thread() {
						public void run() {


							// Trigger project sync
							Intent intent3 = new Intent(activity, TTSyncProjectService.class);
							intent3.putExtra("User", TTGlobals.sSelUser);
							intent3.putExtra("Package", TTGlobals.sSelPackage);
							intent3.putExtra("Project", TTGlobals.mSelProject);
							activity.startService(intent3);

							// Request report
							synchronization.getReport(TTGlobals.sSelUser, TTGlobals.sSelPackage, TTGlobals.mSelProject);

							try {
								// A one-second pause separates the report request from the second
								// project sync; an interruption just ends the pause early.
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								// nothing to do here
							}

							// Trigger project sync again
							Intent intent = new Intent(activity, TTSyncProjectService.class);
							intent.putExtra("User", TTGlobals.sSelUser);
							intent.putExtra("Package", TTGlobals.sSelPackage);
							intent.putExtra("Project", TTGlobals.mSelProject);
							activity.startService(intent);


							// Signatures are deleted only after both sync requests have been
							// started.
							for (TTMSignature sig : mEntity.getSignatures()) {
								sig.delete();
							}

							// refresh documents and signatures
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (mFragment instanceof TTFileFragment) {
										((TTFileFragment) mFragment).getDocuments().update();
										((TTFileFragment) mFragment).getSignatures().update();
									}
									if (mFragment instanceof TTProjectFragment) {
										((TTProjectFragment) mFragment).getDocuments().update();
										((TTProjectFragment) mFragment).getSignatures().update();
									}
								}
							});

						}
					}.start();

					// The lock is cleared and attributes re-enabled right away on the UI thread,
					// before the background work above has finished.
					mEntity.setLocked(false);
					handleLock(false);
					if (mFragment instanceof TTFileFragment) {
						((TTFileFragment) mFragment).enableAttributes();
					}
					if (mFragment instanceof TTProjectFragment) {
						((TTProjectFragment) mFragment).enableAttributes();
					}

				} else if (item.getTitle().equals(getResources().getString(R.string.unlock))) {


					// remove signatures
					for (TTMSignature sig : mEntity.getSignatures()) {
						sig.delete();
					}

					// refresh signatures
					if (mFragment instanceof TTFileFragment) {
						((TTFileFragment) mFragment).getSignatures().update();
					}
					if (mFragment instanceof TTProjectFragment) {
						((TTProjectFragment) mFragment).getSignatures().update();
					}


					mEntity.setLocked(false);
					handleLock(false);
					if (mFragment instanceof TTFileFragment) {
						((TTFileFragment) mFragment).enableAttributes();
					}
					if (mFragment instanceof TTProjectFragment) {
						((TTProjectFragment) mFragment).enableAttributes();
					}

				} else if (item.getTitle().equals(getResources().getString(R.string.abort))) {
					// nothing to do
				} else {
					// Unrecognised titles return false so the item click is not treated as
					// handled.
					return false;
				}
				return true;
			}
		});
		// The listener is set before the menu is filled and shown.
		dialog.getMenuInflater().inflate(R.menu.menu_unlock, dialog.getMenu());
		dialog.show();
	}

	/**
	 * Walks every fragment in TTGlobals.sMainScreenFragments and calls update on each one whose
	 * type matches a branch of the chain below.
	 */
	private void update(int pos) {

		for(int i = 0; i < TTGlobals.sMainScreenFragments.size(); i++){

			Fragment fragment = TTGlobals.sMainScreenFragments.get(i);

			if (fragment instanceof TTProjectListFragment) {
				((TTProjectListFragment)fragment).update();
			}else if (fragment instanceof TTProjectFragment) {
				((TTProjectFragment)fragment).update();
			}else if (fragment instanceof TTFileListFragment) {
				((TTFileListFragment)fragment).update();
			}else if (fragment instanceof TTFileFragment) {
				((TTFileFragment)fragment).update();
			}else if (fragment instanceof TTRelationFragment) {
				((TTRelationFragment)fragment).update();
			}else if (fragment instanceof TTRelationFragmentOld) {
				((TTRelationFragmentOld) fragment).update();
			}else if (fragment instanceof TTReferenceListFragment) {
				((TTReferenceListFragment)fragment).update();
			}else if (fragment instanceof TTReferenceListFragmentOld) {
				((TTReferenceListFragmentOld) fragment).update();
			}else if (fragment instanceof TTDeadlinesFragment) {
				((TTDeadlinesFragment)fragment).update();
			}else if (fragment instanceof TTAppointmentsFragment) {
				((TTAppointmentsFragment)fragment).update();
			}
		}

	}

	/**
	 * The name flag shows or hides the whole header; the status flag enables the spinner and swaps
	 * its background regardless of the entity's selectable or locked state.
	 */
	public void setAttributes(boolean p_enable_name, boolean p_enable_status) {
		if (p_enable_name == true) {
			setVisibility(VISIBLE);
		} else {
			setVisibility(GONE);
		}
		if (p_enable_status == true) {
			mEntityStatus.setEnabled(true);
			mEntityStatus.setBackground(getResources().getDrawable(R.drawable.spinner_status_selectable));
		} else {
			mEntityStatus.setEnabled(false);
			mEntityStatus.setBackground(getResources().getDrawable(R.drawable.spinner_status_unselectable));
		}
		invalidate();
	}
}
