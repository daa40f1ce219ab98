/*
 * Shows one time attribute as read-only text and edits it through a 24-hour TimePickerDialog,
 * storing the value as seconds since midnight. setValue turns stored seconds into hour, minute and
 * text, and getValue parses the text back into seconds, so the displayed text is the link between
 * them. Picking a time saves the atom and, for a duration field, recomputes a global end time. It
 * then either starts the trigger sync service or renames the entity from its pattern and refreshes
 * the matching fragments. Losing focus and the public save method also write the shown value back.
 */
package de.cynotix.view;

import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatEditText;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.config.TTCAttributeGroup;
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
import de.cynotix.sync.service.TTSyncTriggerService;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TABTOOL Timepicker View
 * 
 * Dies ist ein Zeiteingabefeld
 */

public class TTVTimePicker extends AppCompatEditText implements TTVControlsInterface {
	/**
	 * Both point at this view so the anonymous listeners can reach its getValue and setText.
	 */
	private TTVTimePicker mTimePicker;
	private EditText mEditText;
	Fragment mFragment;
	private TTMDataEntity mEntity;
	private TTMAtom mAtom;
	private Context mContext;
	/**
	 * Hour and minute of the shown time; they also seed the dialog when it opens.
	 */
	private int mHour;
	private int mMinute;
	/**
	 * Set by the constructor when the attribute group's metadata names this attribute's id under
	 * "duration".
	 */
	private boolean isDuration = false; // Ist das Attribut die Dauer
	/**
	 * Fields rather than locals so the Runnables below can read them after the reassignment inside
	 * try blocks; a failed lookup keeps the earlier value.
	 */
	private TTDeadlinesFragment deadlines = null;
	private TTAppointmentsFragment appointments = null;
	private TTReferenceListFragment reflist = null;
	private TTReferenceListFragmentOld reflistOld = null;
	private TTFileListFragment filelist = null;
	private TTPackageFragment packages = null;

	/**
	 * Konstruktor
	 * 
	 * @param context
	 */
	public TTVTimePicker(Context context) {
		// Installs no listeners and leaves mAtom, mContext and mEditText null.
		super(context);
	}

	/**
	 * Konstruktor
	 * 
	 * @param context
	 * @param fragment
	 * @param entity
	 * @param atom
	 * @param attributeGroup
	 */
	public TTVTimePicker(Context context, Fragment fragment, TTMDataEntity entity, TTMAtom atom,
			TTCAttributeGroup attributeGroup) {
		super(context);
		mContext = context;
		mFragment = fragment;
		mEntity = entity;
		mAtom = atom;
		mTimePicker = this;
		mEditText = this;

		// Tablets get the larger clock icon and text size.
		if (TTGlobals.isTablet(mContext)) {
			this.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_access_time_black_36dp, 0);
			this.setTextAppearance(mContext, android.R.style.TextAppearance_Large);
		} else {
			this.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_access_time_black_24dp, 0);
			this.setTextAppearance(mContext, android.R.style.TextAppearance_Medium);
		}
		// setValue uses mContext, mAtom and mEditText, so this call must stay after they are
		// assigned; an empty or "0" value also writes the current time back to the atom.
		setValue(atom.getValue());

		this.setBackground(mContext.getResources().getDrawable(android.R.drawable.editbox_background_normal));
		// With no key listener and no focus the field cannot be typed into; the time changes only
		// through the dialog opened on click.
		this.setKeyListener(null);
		setCursorVisible(false);
		this.setFocusable(false);
		this.setCursorVisible(false);

		String id = atom.getConfig().getId();
		String metadata = attributeGroup.getMetadata();

		// If the metadata does not parse as a JSON object or has no "duration" key, the
		// JSONException is ignored and the field stays an ordinary time.
		try {
			JSONObject jsonObject = new JSONObject(metadata);
			String duration = jsonObject.getString("duration");

			// Wenn Attribut die Dauer angibt
			if (duration.equals(id)) {
				isDuration = true;
				// Registers this picker globally so the end time sum in onTimeSet can read it; a
				// later duration picker replaces it.
				TTGlobals.mDuration = mTimePicker;
			}
		} catch (JSONException exception) {
		}
		this.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus, for example when another control requests it, saves whatever time
				// is shown.
				if (hasFocus == false) {
					mAtom.setValue(mTimePicker.getValue());
					mAtom.setChangedAt(TTGlobals.getTimestamp());
					mAtom.save();
				}
			}
		});
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Focus is enabled only on click, so from then on losing it triggers the save in
				// the focus listener.
				setFocusable(true);
				setFocusableInTouchMode(true);
				requestFocus();

				// The dialog opens at mHour and mMinute in 24-hour mode; its listener runs when
				// the user sets a time.
				TimePickerDialog timePickerDialog = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						mHour = hourOfDay;
						mMinute = minute;
						// The text is written first because getValue reads it back; with
						// format_time rendering hour:minute, 14:30 is saved as 52200.
						mEditText.setText(String.format(mContext.getResources().getString(R.string.format_time),
								hourOfDay, minute));

						mAtom.setValue(mTimePicker.getValue());
						mAtom.setChangedAt(TTGlobals.getTimestamp());
						mAtom.save();

						// Needs TTGlobals.mStarttime, mDuration and mEndtime to be set; the end
						// value is the plain sum of the two longs, so 32400 plus 5400 stores
						// 37800.
						if (isDuration) {
							// Timestamp der Endzeit berechnen
							long start = Long.valueOf(TTGlobals.mStarttime.getValue());
							long duration = Long.valueOf(TTGlobals.mDuration.getValue());
							long endtime = start + duration;
							TTGlobals.mEndtime.setValue(String.valueOf(endtime));
							TTGlobals.mEndtime.save();
						}
						// Unlike the switch, this path checks no reachability, shows no progress
						// dialog and has no display-condition step.
						if (mAtom.getConfig().getTriggerSync().equals("true")) {
							Thread thread = new Thread() {
								public void run() {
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
							 * TODO - Datei und Projekt sollte später
							 * zusammengefasst werden
							 */
							// Befindet sich das Attribut im Entity-Pattern?
							if (mEntity.getConfig().getPattern().contains(mAtom.getConfig().getId())) {
								if (mEntity instanceof TTMFile) {
									final TTMFile file = (TTMFile) mEntity;
									file.setName(file.evalPattern());
									file.update();

									// Change Header
									if (mFragment instanceof TTFileFragment) {
										final TTVEntityHeader header = ((TTFileFragment) mFragment).getHeader();
										// Here the header is filled from the renamed file itself
										// and posted to the header view.
										header.post(new Runnable() {
											@Override
											public void run() {
												header.changeHeader(file.getStatus(), file.getName(), file.isLocked());
											}
										});
									}
									if (mFragment != null) {
										try {
											// Reads the slot at the fragment's tag minus two, so
											// tag "4" reads slot 2; any exception from the parse,
											// lookup or cast is ignored and the field keeps its
											// earlier value.
											filelist = (TTFileListFragment) TTGlobals.sMainScreenFragments.get(Integer
													.valueOf(mFragment.getTag()) - 2);
										} catch (Exception e) {
										}

										if (filelist != null && mFragment != null) {
											mFragment.getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													filelist.update();
												}
											});
										}

										// Update deadlines fragment
										try {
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
											appointments = (TTAppointmentsFragment) TTGlobals.sMainScreenFragments
													.get(Integer.valueOf(mFragment.getTag()) - 2);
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

										try {
											reflist = (TTReferenceListFragment) TTGlobals.sMainScreenFragments
													.get(Integer.valueOf(mFragment.getTag()) - 2);
										} catch (Exception e) {
										}

										if (reflist != null && mFragment != null) {
											mFragment.getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													reflist.update();
												}
											});
										}
										// Old Ref List
										try {
											reflistOld = (TTReferenceListFragmentOld) TTGlobals.sMainScreenFragments
													.get(Integer.valueOf(mFragment.getTag()) - 2);
										} catch (Exception e) {
										}

										if (reflistOld != null && mFragment != null) {
											mFragment.getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													reflistOld.update();
												}
											});
										}
									}
								}
								// TTMProject
								if (mEntity instanceof TTMProject) {
									final TTMProject project = (TTMProject) mEntity;
									project.setName(project.evalPattern());
									project.save();

									// Refresh header in ProjectFragment
									if (mFragment instanceof TTProjectFragment) {
										TTVEntityHeader header = ((TTProjectFragment) mFragment).getHeader();
										header.post(new Runnable() {
											@Override
											public void run() {
												header.changeHeader(project.getStatus(), project.getName(),
														project.isLocked());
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
										// the update is skipped then.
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
						}
					}
				}, mHour, mMinute, true);
				timePickerDialog.setTitle(R.string.time);
				timePickerDialog.show();
			}
		});
	}

	/**
	 * Liefert den aktuellen Wert der Zeit zurück
	 * 
	 * @return String
	 * @see de.cynotix.view.TTVControlsInterface#getValue()
	 */
	@Override
	public String getValue() {
		// Expects the shown text to split on a colon into hour and minute; 08:30 gives 8 * 3600 +
		// 30 * 60 = 30600, while text without a colon or with non-digits throws.
		String res = getText().toString();
		String[] time = res.split(":");
		int hour = Integer.valueOf(time[0]);
		int minute = Integer.valueOf(time[1]);

		int seconds = hour * 3600 + minute * 60;

		return String.valueOf(seconds);
	}

	/**
	 * Setzt den Wert der Zeit
	 * 
	 * @param value
	 * @see de.cynotix.view.TTVControlsInterface#setValue(java.lang.String)
	 */
	@Override
	public void setValue(String value) {
		// Zero and the empty string both mean unset: the current local time is shown and saved as
		// seconds, so 09:15 stores 33300.
		if (value.equals("0") || value.equals("")) {
			Calendar c = Calendar.getInstance();
			mHour = c.get(Calendar.HOUR_OF_DAY);
			mMinute = c.get(Calendar.MINUTE);

			int seconds = mHour * 3600 + mMinute * 60;

			mAtom.setValue(String.valueOf(seconds));
			mAtom.save();
		} else {
			// Any other value is parsed as seconds since midnight, the form getValue returns, and
			// split into an hour and a minute whatever the time zone.
			int seconds = Integer.parseInt(value);

			// 45900 gives hour 12 and minute 45; the % 24 folds a day or more back, so 90000 gives
			// 01:00.
			mHour = seconds / 3600 % 24;
			mMinute = seconds % 3600 / 60;
		}
		mEditText.setText(String.format(mContext.getResources().getString(R.string.format_time), mHour, mMinute));
	}

	/**
	 * Speichert die Änderungen in der Datenbank. Wenn das Attribut im Pattern der
	 * aktuellen Datei vorkommt, wird deren Name neu berechnet
	 */
	public void save() {
		// Same write as the focus listener: the shown time as seconds with a fresh timestamp.
		mAtom.setValue(mTimePicker.getValue());
		mAtom.setChangedAt(TTGlobals.getTimestamp());
		mAtom.save();

		// The rename applies to the globally selected file, not to mEntity. It happens only when
		// that file's pattern contains the id of the attribute config returned by the database
		// config for this attribute.
		if (TTGlobals.mSelFile != null) {
			String patternAttributeId = TTGlobals.sTabtoolDB.mDBConfig.getAttribute(mEntity.getPackage().getUser(),
					mEntity.getPackage(), mAtom.getConfig().getId()).getId();
			if (TTGlobals.mSelFile.getConfig().getPattern().contains(patternAttributeId)) {
				TTGlobals.mSelFile.setName(TTGlobals.mSelFile.evalPattern());
				TTGlobals.mSelFile.update();
				// Refreshes the hosting fragment so it shows the recomputed file name.
				if (mFragment instanceof TTProjectFragment) {
					((TTProjectFragment) mFragment).update();
				}
				if (mFragment instanceof TTFileFragment) {
					((TTFileFragment) mFragment).update();
				}
			}
		}
	}

}
