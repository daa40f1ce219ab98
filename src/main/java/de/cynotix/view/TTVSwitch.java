/*
 * Shows one boolean attribute of a data entity as a Switch, stored as the text "true" or "false".
 * The full constructor loads the atom's value and then listens for toggles. Each toggle saves the
 * new value with a timestamp. It then either starts the trigger sync service, or renames the
 * entity from its name pattern and refreshes the matching header and list fragments. In that
 * second case it also starts the dummy sync service when display conditions are counted for the
 * attribute. Colours change only through setChecked.
 */
package de.cynotix.view;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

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

/**
 * TABTOOL Switch View
 * 
 * Dies ist ein Switch
 */

public class TTVSwitch extends Switch implements TTVControlsInterface {
	private boolean isEnabled;
	private Context mContext;
	private Fragment mFragment;
	private TTMDataEntity mEntity;
	private TTMAtom mAtom;
	/**
	 * Points at this view so the anonymous listener below can call its focus methods and getValue.
	 */
	private TTVSwitch mSwitch = this;
	/**
	 * These found fragments are fields rather than locals because the Runnables below read them,
	 * and a local that is reassigned inside a try block cannot be captured; a failed lookup leaves
	 * the field with its earlier value.
	 */
	private TTDeadlinesFragment deadlines = null;
	private TTAppointmentsFragment appointments = null;
	private TTPackageFragment packages = null;

	/**
	 * Konstruktor
	 * 
	 * @param context
	 */
	public TTVSwitch(Context context) {
		// Installs no toggle listener and leaves context, fragment, entity and atom null, so
		// toggling a switch built this way saves nothing.
		super(context);
	}

	/**
	 * Konstruktor
	 * 
	 * @param context
	 * @param fragment
	 * @param entity
	 * @param atom
	 */
	public TTVSwitch(Context context, Fragment fragment, TTMDataEntity entity, TTMAtom atom) {
		super(context);
		mContext = context;
		mFragment = fragment;
		mEntity = entity;
		mAtom = atom;
		// Runs before the listener is attached, so showing the stored value neither saves it nor
		// starts a sync.
		setValue(atom.getValue());

		setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Taking focus pulls it away from any other focused control, such as a
				// TTVTimePicker, whose focus listener then saves its own value.
				mSwitch.setFocusable(true);
				mSwitch.setFocusableInTouchMode(true);
				mSwitch.requestFocus();

				// Both counts are read before the value is saved; they are checked only at the end
				// of the non-sync branch to decide whether the dummy sync service runs.
				int structureDisplayConditions = TTGlobals.sTabtoolDB.countStructureDisplayConditions(
						mEntity.getPackage(), mEntity, mAtom.getConfig().getId());
				int attributeDisplayConditions = TTGlobals.sTabtoolDB.countAttributeDisplayConditions(
						mEntity.getPackage(), mAtom.getConfig().getId());
				// Saved before any sync or rename, so the services and the pattern evaluation
				// below work with the new value.
				mAtom.setValue(mSwitch.getValue());
				mAtom.setChangedAt(TTGlobals.getTimestamp());
				mAtom.save();

				// The sync path needs the attribute's triggerSync setting to be exactly "true" and
				// TTGlobals.isReachable to report true; when it is not reachable, a sync attribute
				// falls through to the local rename and refresh below.
				boolean triggerSync = mAtom.getConfig().getTriggerSync().equals("true");
				boolean reachable = TTGlobals.isReachable(mContext);

				if (triggerSync && reachable) {
					// The dialog cannot be cancelled and is kept in TTGlobals.sProgressDialog;
					// this class never dismisses it.
					TTGlobals.sProgressDialog = ProgressDialog.show(mFragment.getActivity(),
							"Aktualisierung der Akte", mAtom.getEntity().getName());
					TTGlobals.sProgressDialog.setCancelable(false);
					TTGlobals.sProgressDialog.show();

					Thread thread = new Thread() {
						public void run() {
							// The service gets the selected user, this entity's package and the
							// globally selected project as extras.
							Intent intent = new Intent(mFragment.getActivity(), TTSyncTriggerService.class);
							intent.putExtra("User", TTGlobals.sSelUser);
							intent.putExtra("Package", mEntity.getPackage());
							intent.putExtra("Project", TTGlobals.mSelProject);
							mFragment.getActivity().startService(intent);
						}
					};
					thread.start();
				} else {
					/*
					 * TODO - Datei und Projekt sollte später zusammengefasst
					 * werden
					 */
					// Befindet sich das Attribut im Entity-Pattern?
					if (mEntity.getConfig().getPattern().contains(mAtom.getConfig().getId())) {
						if (mEntity instanceof TTMFile) {
							final TTMFile file = (TTMFile) mEntity;
							// The name is recomputed from the pattern only after the atom was
							// saved above.
							file.setName(file.evalPattern());
							file.update();

							// Change Header
							if (mFragment instanceof TTFileFragment) {
								// Status, name and lock state come from TTGlobals.mSelFile, not
								// from the renamed file object.
								final TTVEntityHeader header = ((TTFileFragment) mFragment).getHeader();
								header.changeHeader(TTGlobals.mSelFile.getStatus(), TTGlobals.mSelFile.getName(),
										TTGlobals.mSelFile.isLocked());
							}

							// update file list
							TTFileListFragment filelist = null;
							try {
								// A sibling fragment is found at the fragment's numeric tag minus
								// two, so tag "5" reads slot 3 of TTGlobals.sMainScreenFragments;
								// a non-numeric tag, a failed lookup or a fragment of another
								// class throws and is ignored, leaving the local null.
								filelist = (TTFileListFragment) TTGlobals.sMainScreenFragments.get(Integer
										.valueOf(mFragment.getTag()) - 2);
							} catch (Exception e) {
							}

							if (filelist != null) {
								filelist.update();
							}
							// Update deadlines fragment
							try {
								// Same slot as above; the cast succeeds only when that slot holds
								// a deadlines fragment.
								deadlines = (TTDeadlinesFragment) TTGlobals.sMainScreenFragments.get(Integer
										.valueOf(mFragment.getTag()) - 2);
							} catch (Exception e) {
							}

							if (deadlines != null && mFragment != null) {
								mFragment.getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										deadlines.update();
									}
								});
							}
							// Update appointments fragment
							try {
								appointments = (TTAppointmentsFragment) TTGlobals.sMainScreenFragments.get(Integer
										.valueOf(mFragment.getTag()) - 2);
							} catch (Exception e) {
							}

							if (appointments != null && mFragment != null) {
								mFragment.getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										appointments.update();
									}
								});
							}
							// ReferenceListFragment
							TTReferenceListFragment reflist = null;

							try {
								reflist = (TTReferenceListFragment) TTGlobals.sMainScreenFragments.get(Integer
										.valueOf(mFragment.getTag()) - 2);
							} catch (Exception e) {
							}

							if (reflist != null) {
								reflist.update();
							}
							TTReferenceListFragmentOld reflistOld = null;

							try {
								reflistOld = (TTReferenceListFragmentOld) TTGlobals.sMainScreenFragments.get(Integer
										.valueOf(mFragment.getTag()) - 2);
							} catch (Exception e) {
							}

							if (reflistOld != null) {
								reflistOld.update();
							}
						}
						// TTMProject
						if (mEntity instanceof TTMProject) {
							final TTMProject project = (TTMProject) mEntity;
							project.setName(project.evalPattern());
							// Projects are persisted with save(), where files above use update().
							project.save();

							// Refresh header in ProjectFragment
							if (mFragment instanceof TTProjectFragment) {
								TTVEntityHeader header = ((TTProjectFragment) mFragment).getHeader();
								// Posting to the header view runs the change on the UI thread
								// after the current event.
								header.post(new Runnable() {
									@Override
									public void run() {
										header.changeHeader(project.getStatus(), project.getName(), project.isLocked());
									}
								});
							}

							// Update package fragment
							if (mFragment != null) {
								try {
									packages = (TTPackageFragment) TTGlobals.sMainScreenFragments.get(Integer
											.valueOf(mFragment.getTag()) - 2);
								} catch (Exception e) {
								}

								// getActivity is null once the fragment is detached, so
								// runOnUiThread is skipped then.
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
					// Wenn Struktur abhängig => Aktualisieren
					if (structureDisplayConditions > 0 || attributeDisplayConditions > 0) {
						// Runs after any rename, whether or not the attribute is in the pattern,
						// whenever either count is above zero; it shows the same blocking dialog
						// but starts TTSyncDummyService.
						TTGlobals.sProgressDialog = ProgressDialog.show(mFragment.getActivity(),
								"Aktualisierung der Akte", mAtom.getEntity().getName());
						TTGlobals.sProgressDialog.setCancelable(false);
						TTGlobals.sProgressDialog.show();

						Thread thread = new Thread() {
							public void run() {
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
		});
	}

	/**
	 * Walks the view tree depth first, setting the enabled state of every descendant; vg itself is
	 * left unchanged, and an empty group does nothing.
	 */
	private void disableEnableControls(boolean enable, ViewGroup vg) {
		for (int i = 0; i < vg.getChildCount(); i++) {
			View child = vg.getChildAt(i);
			child.setEnabled(enable);
			if (child instanceof ViewGroup) {
				disableEnableControls(enable, (ViewGroup) child);
			}
		}
	}

	@Override
	public String getValue() {
		// This is the text form that setValue accepts and the atom stores.
		return isChecked() ? "true" : "false";
	}

	@Override
	public void setValue(String value) {
		// Only the exact text "true" checks the switch; any other value leaves the current state
		// as it is, and null throws.
		if (value.equals("true")) {
			setChecked(true);
		}
	}

	@Override
	public void setChecked(boolean checked) {
		// User toggles also pass through setChecked, so the tint follows every state change.
		super.setChecked(checked);
		changeColor(checked);
	}

	private void changeColor(boolean isChecked) {
		int colorThumb;
		int colorTrack;

		// Checked gives an opaque green thumb and unchecked a light grey one; the track is the
		// same grey in both states.
		if (isChecked) {
			colorThumb = Color.argb(255, 0, 255, 0);
			colorTrack = Color.argb(255, 128, 128, 128);
		} else {
			colorThumb = Color.argb(255, 236, 236, 236);
			colorTrack = Color.argb(255, 128, 128, 128);
		}

		try {
			Drawable thumb = getThumbDrawable();
			// MULTIPLY tints the existing drawable instead of replacing it; a missing thumb or
			// track drawable throws, the exception is printed, and the remaining tint is skipped.
			thumb.setColorFilter(colorThumb, PorterDuff.Mode.MULTIPLY);
			Drawable track = getTrackDrawable();
			track.setColorFilter(colorTrack, PorterDuff.Mode.MULTIPLY);
		} catch (NullPointerException exception) {
			exception.printStackTrace();
		}
	}
}
