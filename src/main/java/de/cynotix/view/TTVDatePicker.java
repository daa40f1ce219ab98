/*
 * A read-only text field that shows a date, opens a DatePickerDialog on tap, and stores the picked
 * day in a data atom as a string of Unix seconds. setValue turns a stored seconds string into the
 * shown text and the year, month and day fields, and getValue parses the shown text back into
 * seconds with the dd.MM.yyyy pattern. After a pick, the atom is saved. Then either a sync service
 * is started, or, if this atom is part of the entity's name pattern, the entity name is evaluated
 * again and the header and a list fragment are refreshed on the UI thread.
 */
package de.cynotix.view;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import de.cynotix.R;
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
import de.cynotix.sync.service.TTSyncTriggerService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TTVDatePicker extends EditText implements TTVControlsInterface {

	/**
	 * getValue returns a nonzero result only when the shown text parses under this pattern; any
	 * text that fails, such as "" or "0", becomes "0".
	 */
	final static SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

	/**
	 * These hold the list fragments looked up after a name-pattern change; they are fields so the
	 * anonymous Runnables can read them.
	 */
	private TTDeadlinesFragment deadlines = null;
	private TTAppointmentsFragment appointments = null;
	private TTReferenceListFragment reflist = null;
	private TTReferenceListFragmentOld reflistOld = null;
	private TTFileListFragment filelist = null;
	private TTPackageFragment packages = null;

	private Context mContext;
	Fragment mFragment;
	private TTMDataEntity mEntity;
	private TTMAtom mAtom;

	private EditText mEditText;
	private TTVDatePicker mDatePicker;
	/**
	 * mMonth is 1-based (1–12), unlike Calendar.MONTH, and a zero mYear means no date has been set
	 * yet.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;

	/**
	 * Bare constructor: no atom, fragment or click handler is attached.
	 */
	public TTVDatePicker(Context context) {
		super(context);
	}

	public TTVDatePicker(final Context context, final Fragment f, final TTMDataEntity dataEntity, final TTMAtom dataAtom) {
		super(context);
		mContext = context;
		mFragment = f;
		mEntity = dataEntity;
		mAtom = dataAtom;
		// These point to this view so the nested listener classes can reach it; they must be set
		// before setValue below, which writes through mEditText.
		mEditText = this;
		mDatePicker = this;

		if (TTGlobals.isTablet(context)) { // Tablet optimizations
			this.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_date_range_black_36dp, 0);
			this.setTextAppearance(context, android.R.style.TextAppearance_Large);
		} else { // Smartphone optimizations
			this.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_date_range_black_24dp, 0);
			this.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		}

		// This runs after mContext and mEditText are assigned, because the timestamp branch of
		// setValue reads the format string from mContext and writes through mEditText.
		this.setValue(dataAtom.getValue());

		setBackground(context.getResources().getDrawable(android.R.drawable.editbox_background_normal));
		// With no key listener and no focus, the keyboard cannot edit the text, so the dialog is
		// the only way to change the value.
		setKeyListener(null);
		setCursorVisible(false);
		setFocusable(false);

		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setFocusable(true);
				setFocusableInTouchMode(true);
				requestFocus();

				// setValue("-1") leaves mYear at 0, so a tap in that case opens the dialog on
				// today's date.
				if (mYear == 0) {
					final Calendar cal = Calendar.getInstance();
					mYear = cal.get(Calendar.YEAR);
					mMonth = cal.get(Calendar.MONTH) + 1;
					mDay = cal.get(Calendar.DAY_OF_MONTH);
				}

				DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// The dialog reports months from 0, so a March pick arrives as 2 and is
						// stored as 3.
						final int month = monthOfYear + 1;
						mYear = year;
						mMonth = month;
						mDay = dayOfMonth;
						mEditText.setText(String.format(mContext.getResources().getString(R.string.format_date), dayOfMonth, month, year));
						// The value is taken back from the freshly set text through getValue, so
						// the atom gets the seconds of local midnight of the chosen day.
						mAtom.setValue(mDatePicker.getValue());
						mAtom.setChangedAt(TTGlobals.getTimestamp());
						mAtom.save();

						Thread thread;

						// When sync triggering is on, only the sync service is started and the
						// name pattern is not evaluated.
						if (mAtom.getConfig().getTriggerSync().equals("true")) {
							thread = new Thread() {
								@Override
								public void run() {
									Intent i = new Intent(mFragment.getActivity(), TTSyncTriggerService.class);
									i.putExtra("User", TTGlobals.sSelUser);
									i.putExtra("Package", mEntity.getPackage());
									i.putExtra("Project", TTGlobals.mSelProject);
									mFragment.getActivity().startService(i);
								}
							};
							thread.start();
						} else {
							//evalPattern
							thread = new Thread(new Runnable() {
								public void run() {
									// This is a substring check of the entity's pattern against
									// the atom's config id; the name is rebuilt only when it
									// matches.
									if (mEntity.getConfig().getPattern().contains(mAtom.getConfig().getId())) {
										// Pattern changed
										if (mEntity instanceof TTMFile) {
											final TTMFile file = (TTMFile) mEntity;
											file.setName(file.evalPattern());
											file.update();

											if (mFragment instanceof TTFileFragment) {
												final TTVEntityHeader header = ((TTFileFragment) mFragment).getHeader();
												// This code runs on a background thread, so the
												// header change is posted to the view's own UI
												// thread.
												header.post(new Runnable() {
													@Override
													public void run() {
														header.changeHeader(file.getStatus(), file.getName(), file.isLocked());
													}
												});
											}

											if (mFragment != null) {
												try {
													// The list fragment is the entry at the current
													// fragment's tag minus 2, so tag "5" gives index 3.
													// Any exception from parsing the tag, the lookup or
													// the cast falls into the empty catch and leaves the
													// field as it was. The same entry is cast to each
													// list type in turn, and only a matching type
													// succeeds.
													filelist = (TTFileListFragment) TTGlobals.sMainScreenFragments.get(Integer.valueOf(mFragment.getTag()) - 2);
												} catch (Exception e) {
												}
												if (filelist != null && mFragment != null && mFragment.getActivity() != null) {
													// update changes views, so it is sent to the UI
													// thread.
													mFragment.getActivity().runOnUiThread(new Runnable() {
														@Override
														public void run() {
															filelist.update();
														}
													});
												}
												try {
													deadlines = (TTDeadlinesFragment) TTGlobals.sMainScreenFragments.get(Integer.valueOf(mFragment.getTag()) - 2);
												} catch (Exception e) {
												}
												if (deadlines != null && mFragment != null && mFragment.getActivity() != null) {
													mFragment.getActivity().runOnUiThread(new Runnable() {
														@Override
														public void run() {
															deadlines.update();
														}
													});
												}
												try {
													appointments = (TTAppointmentsFragment) TTGlobals.sMainScreenFragments.get(Integer.valueOf(mFragment.getTag()) - 2);
												} catch (Exception e) {
												}
												if (appointments != null && mFragment != null && mFragment.getActivity() != null) {
													mFragment.getActivity().runOnUiThread(new Runnable() {
														@Override
														public void run() {
															appointments.update();
														}
													});
												}
												try {
													reflist = (TTReferenceListFragment) TTGlobals.sMainScreenFragments.get(Integer.valueOf(mFragment.getTag()) - 2);
												} catch (Exception e) {
												}
												if (reflist != null && mFragment != null && mFragment.getActivity() != null) {
													mFragment.getActivity().runOnUiThread(new Runnable() {
														@Override
														public void run() {
															reflist.update();
														}
													});
												}
												try {
													reflistOld = (TTReferenceListFragmentOld) TTGlobals.sMainScreenFragments.get(Integer.valueOf(mFragment.getTag()) - 2);
												} catch (Exception e) {
												}
												if (reflistOld != null && mFragment != null && mFragment.getActivity() != null) {
													mFragment.getActivity().runOnUiThread(new Runnable() {
														@Override
														public void run() {
															reflistOld.update();
														}
													});
												}
											}
										}
										if (mEntity instanceof TTMProject) {
											final TTMProject project = (TTMProject) mEntity;
											project.setName(project.evalPattern());
											// Projects are saved here, while files above use
											// update.
											project.save();

											if (mFragment instanceof TTProjectFragment) {
												final TTVEntityHeader header = ((TTProjectFragment) mFragment).getHeader();
												header.post(new Runnable() {
													@Override
													public void run() {
														header.changeHeader(project.getStatus(), project.getName(), project.isLocked());
													}
												});
											}

											if (mFragment != null) {
												try {
													// This is the same tag-minus-2 lookup as for files,
													// here for the package list of a project.
													packages = (TTPackageFragment) TTGlobals.sMainScreenFragments.get(Integer.valueOf(mFragment.getTag()) - 2);
												} catch (Exception e) {
												}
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
							});
							thread.start();
						}
					}
				}, mYear, mMonth - 1, mDay);
				dialog.setTitle(R.string.date);
				dialog.show();
			}
		});
	}

	@Override
	public String getValue() {
		// The text is parsed in the default time zone, and milliseconds are divided down to whole
		// seconds.
		String date = this.getText().toString();
		Long dateAsLong;
		try {
			dateAsLong = sdf.parse(date).getTime();
		} catch (Exception e) {
			dateAsLong = 0L;
		}
		return String.valueOf(dateAsLong / 1000);
	}

	@Override
	public void setValue(String value) {
		// "-1" clears the text. "0" or "" shows that raw string, which getValue reads back as "0",
		// and sets the fields to today for the dialog.
		if (!value.equals("-1")) {
			if (value.equals("0") || value.equals("")) {
				final Calendar cal = Calendar.getInstance();
				mYear = cal.get(Calendar.YEAR);
				mMonth = cal.get(Calendar.MONTH) + 1;
				mDay = cal.get(Calendar.DAY_OF_MONTH);
				this.setText(value);
			} else {
				// Values beyond the long range throw NumberFormatException here.
				final long timestamp = Long.parseLong(value);
				Calendar calendar = Calendar.getInstance();
				// Stored seconds are scaled to milliseconds, so "86400" becomes 86,400,000 ms,
				// which is 2 January 1970 in UTC; the local zone may move the shown day.
				calendar.setTimeInMillis(timestamp * 1000L);
				mYear = calendar.get(Calendar.YEAR);
				mMonth = calendar.get(Calendar.MONTH) + 1;
				mDay = calendar.get(Calendar.DAY_OF_MONTH);
				// The day, month and year are passed to R.string.format_date in that order.
				mEditText.setText(String.format(mContext.getResources().getString(R.string.format_date), mDay, mMonth, mYear));
			}
		} else {
			mEditText.setText("");
		}
	}
}
