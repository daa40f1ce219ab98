/*
 * Shows a date and time in a read-only text field, stores it in an attribute atom as Unix seconds,
 * and lets the user change it through a date/time dialog on tap. setValue splits stored seconds
 * into year, month, day, hour and minute and formats them into the text; getValue parses the text
 * back to seconds. That text is what the dialog callback and save write to the atom. After a pick,
 * the callback saves the atom, may start a sync service, and keeps start, end and duration in step
 * through the pickers registered in TTGlobals. On a background thread it then renames the owning
 * file or project from its name pattern and refreshes its header and a list fragment.
 */
package de.cynotix.view;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatEditText;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.config.TTCAttributeGroup;
import de.cynotix.dialog.DateTimePickerDialog;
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

import org.json.JSONException;
import org.json.JSONObject;

public class TTVDateTimePicker extends AppCompatEditText implements TTVControlsInterface {

    /**
     * Date parts as shown in the text. mMonth is 1-based (January is 1), while Calendar and the
     * dialog use 0-based months. mYear stays 0 until setValue gets a value other than "-1", and
     * the click handler reads 0 as no date.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private Context mContext;
    private TTMDataEntity mEntity;
    private TTCAttributeGroup mGroup;
    private TTMAtom mAtom;
    /**
     * Both this field and mDateTimePicker point at this view, so code inside the anonymous
     * listener and thread classes can reach it, where this would mean the inner object.
     */
    private EditText mEditText;
    private TTVDateTimePicker mDateTimePicker;
    /**
     * Fragments found by position in TTGlobals.sMainScreenFragments after a rename; as fields they
     * can be reached from the Runnables posted to the UI thread.
     */
    private TTDeadlinesFragment deadlines = null;
    private TTAppointmentsFragment appointments = null;
    private TTReferenceListFragment reflist = null;
    private TTReferenceListFragmentOld reflistOld = null;
    private TTFileListFragment filelist = null;
    private TTPackageFragment packages = null;
    /**
     * Set in the constructor when the group metadata names this picker's attribute as the start or
     * end time; they decide whether the end time or the duration is recalculated after a pick.
     */
    private boolean isStarttime = false;
    private boolean isEndtime = false;
    /**
     * Hosting fragment: its activity starts the sync service and runs UI updates, and its tag
     * gives the index used to find the list fragment to refresh.
     */
    Fragment mFragment;

    /**
     * Pattern that getValue parses the shown text with, in the default locale: two-digit day and
     * month, four-digit year, 24-hour time. Text that does not match makes getValue return "0".
     */
    static final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
    /**
     * Hour and minute start at 0, so a picker whose value was "-1" opens the dialog at midnight of
     * today.
     */
    private int mHour = 0;
    private int mMinute = 0;


    /**
     * Leaves every field unset and registers no click handler.
     */
    public TTVDateTimePicker(Context context) {
        super(context);
    }

    /**
     * Binds the picker to one atom. It styles the view by device size, shows the atom's stored
     * value and blocks keyboard editing. It also registers the picker as start or end picker from
     * the group metadata and installs the tap handler that opens the dialog.
     */
    public TTVDateTimePicker(Context context, Fragment fragment, TTMDataEntity entity, TTMAtom atom, TTCAttributeGroup group) {
        super(context);

        this.mContext = context;
        this.mFragment = fragment;
        this.mEntity = entity;
        this.mGroup = group;
        this.mAtom = atom;
        this.mEditText = this;
        this.mDateTimePicker = this;

        // Tablets get the larger icon and text size.
        if (TTGlobals.isTablet(context)) {
            setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_date_range_black_36dp, 0);
            setTextAppearance(context, android.R.style.TextAppearance_Large);
        } else {
            setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_date_range_black_24dp, 0);
            setTextAppearance(context, android.R.style.TextAppearance_Medium);
        }

        // setValue uses mEditText and mContext, so it must run after they are assigned above.
        setValue(atom.getValue());
        setBackground(context.getResources().getDrawable(android.R.drawable.editbox_background_normal));
        // With no key listener and no focus, a tap opens the dialog instead of a keyboard; the
        // value changes only through the picker or setValue.
        setKeyListener(null);
        setCursorVisible(false);
        setFocusable(false);
        setCursorVisible(false);

        // The group metadata is a JSON object whose "starttime" and "endtime" hold attribute ids.
        // A picker whose attribute id matches becomes the global start or end picker, and the last
        // one built replaces any earlier one.
        final String aid = atom.getConfig().getId();
        String metadata = group.getMetadata();
        try {
            final JSONObject mobj = new JSONObject(metadata);
            // getString throws when the key is absent, so a missing "starttime" also skips the
            // endtime check; absent or malformed metadata leaves both flags false.
            final String starttime = mobj.getString("starttime");
            if (starttime.equals(aid)) {
                isStarttime = true;
                TTGlobals.mStarttime = this;
            }
            final String endtime = mobj.getString("endtime");
            if (endtime.equals(aid)) {
                isEndtime = true;
                TTGlobals.mEndtime = this;
            }
        } catch (JSONException e) {
        }

        setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // Focus is taken only on tap; until then the view stays unfocusable.
                setFocusable(true);
                setFocusableInTouchMode(true);
                requestFocus();

                // No date was set (value "-1"), so the dialog starts at today's date; hour and
                // minute keep their current values.
                if (mYear == 0) {
                    Calendar c = Calendar.getInstance();
                    mYear = c.get(Calendar.YEAR);
                    mMonth = c.get(Calendar.MONTH) + 1;
                    mDay = c.get(Calendar.DAY_OF_MONTH);
                }
                // The dialog is opened with mMonth - 1 because it takes 0-based months, the same
                // convention its callback reports in.
                DateTimePickerDialog dtp = new DateTimePickerDialog(mContext, new DateTimePickerDialog.OnDateTimeSetListener() {

                    @Override
                    public void onDateTimeSet(DatePicker view, TimePicker tpView, int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minOfTime) {
                        // Converts back to 1-based: picking March delivers monthOfYear 2, which is
                        // stored and shown as 3.
                        final int month = monthOfYear + 1;
                        mYear = year;
                        mMonth = month;
                        mDay = dayOfMonth;
                        mHour = hourOfDay;
                        mMinute = minOfTime;
                        // The text is set first because getValue on the next line parses it, so
                        // the atom receives seconds truncated to the minute; text that does not
                        // match sdf would store "0".
                        mEditText.setText(String.format(mContext.getResources().getString(R.string.format_date_time), dayOfMonth, month, year, hourOfDay, minOfTime));
                        mAtom.setValue(mDateTimePicker.getValue());
                        mAtom.setChangedAt(TTGlobals.getTimestamp());
                        mAtom.save();

                        // Only the exact string "true" triggers a sync. The service is started
                        // from a separate thread with the selected user, the entity's package and
                        // the selected project as extras, and the steps below run without waiting
                        // for it.
                        final String triggersync = mAtom.getConfig().getTriggerSync();
                        // When sync is triggered, the sync service is started in the background,
                        // and the start/end/duration recalculation and the rename and refresh
                        // thread still run.
                        if (triggersync.equals("true")) {
                            new Thread() {
                                @Override
                                public void run() {
                                    Intent iSync = new Intent(mFragment.getActivity(), TTSyncTriggerService.class);
                                    iSync.putExtra("User", TTGlobals.sSelUser);
                                    iSync.putExtra("Package", mEntity.getPackage());
                                    iSync.putExtra("Project", TTGlobals.mSelProject);
                                    mFragment.getActivity().startService(iSync);
                                }
                            }.start();
                        }
                        // Keeps end = start + duration when the start changes and duration = end -
                        // start when the end changes, all in seconds. Start 1000 and duration 3600
                        // give end 4600; moving the end to 5000 then gives duration 4000. With no
                        // duration registered, neither value is recalculated.
                        if (isStarttime || isEndtime) {
                            if (isStarttime) {
                                // For a start picker, TTGlobals.mStarttime was set to this view in
                                // the constructor unless a later picker replaced it.
                                final long starttime = Long.valueOf(TTGlobals.mStarttime.getValue());
                                if (TTGlobals.mDuration != null) {
                                    final long duration = Long.valueOf(TTGlobals.mDuration.getValue());
                                    TTGlobals.mEndtime.setValue(String.valueOf(starttime + duration));
                                    // save writes the end picker's new text back into its own
                                    // atom.
                                    TTGlobals.mEndtime.save();
                                }
                            }
                            if (isEndtime) {
                                if (TTGlobals.mDuration != null) {
                                    final long starttime = Long.valueOf(TTGlobals.mStarttime.getValue());
                                    final long endtime = Long.valueOf(TTGlobals.mEndtime.getValue());
                                    TTGlobals.mDuration.setValue(String.valueOf(endtime - starttime));
                                    TTGlobals.mDuration.save();
                                }
                            }
                        }

                        // Renaming and refreshing run off the UI thread; each view change inside
                        // is posted back with post or runOnUiThread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // A rename happens when the entity's name pattern contains this
                                // attribute's id, and always for deadline and appointment groups.
                                if (mEntity.getConfig().getPattern().contains(mAtom.getConfig().getId()) ||
                                        mGroup.getType().equals("deadline") || mGroup.getType().equals("appointment")) {
                                    if (mEntity instanceof TTMFile) {
                                        final TTMFile file = (TTMFile) mEntity;
                                        // Recomputes the file name from its pattern and persists
                                        // it with update before the header shows it.
                                        file.setName(file.evalPattern());
                                        file.update();
                                        if (mFragment instanceof TTFileFragment) {
                                            final TTVEntityHeader header = ((TTFileFragment) mFragment).getHeader();
                                            header.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    header.changeHeader(file.getStatus(), file.getName(), file.isLocked());
                                                }
                                            });
                                        }
                                        if (mFragment != null) {
                                            try {
                                                // The list fragment is taken from index tag - 2 (tag
                                                // "5" gives index 3), and each list type is tried in
                                                // turn. A failed lookup or cast is swallowed and
                                                // leaves the field as it was.
                                                filelist = (TTFileListFragment) TTGlobals.sMainScreenFragments.get(Integer.valueOf(mFragment.getTag()) - 2);
                                            } catch (Exception e) {
                                            }
                                            if (filelist != null) {
                                                if (mFragment != null && mFragment.getActivity() != null) {
                                                    mFragment.getActivity().runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            filelist.update();
                                                        }
                                                    });
                                                }
                                            }
                                            try {
                                                deadlines = (TTDeadlinesFragment) TTGlobals.sMainScreenFragments.get(Integer.valueOf(mFragment.getTag()) - 2);
                                            } catch (Exception e) {
                                            }
                                            if (deadlines != null) {
                                                if (mFragment != null && mFragment.getActivity() != null) {
                                                    mFragment.getActivity().runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            deadlines.update();
                                                        }
                                                    });
                                                }
                                            }
                                            try {
                                                appointments = (TTAppointmentsFragment) TTGlobals.sMainScreenFragments.get(Integer.valueOf(mFragment.getTag()) - 2);
                                            } catch (Exception e) {
                                            }
                                            if (appointments != null) {
                                                if (mFragment != null && mFragment.getActivity() != null) {
                                                    mFragment.getActivity().runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            appointments.update();
                                                        }
                                                    });
                                                }
                                            }
                                            try {
                                                reflist = (TTReferenceListFragment) TTGlobals.sMainScreenFragments.get(Integer.valueOf(mFragment.getTag()) - 2);
                                            } catch (Exception e) {
                                            }
                                            if (reflist != null) {
                                                if (mFragment != null && mFragment.getActivity() != null) {
                                                    mFragment.getActivity().runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            reflist.update();
                                                        }
                                                    });
                                                }
                                            }
                                            try {
                                                reflistOld = (TTReferenceListFragmentOld) TTGlobals.sMainScreenFragments.get(Integer.valueOf(mFragment.getTag()) - 2);
                                            } catch (Exception e) {
                                            }
                                            if (reflistOld != null) {
                                                if (mFragment != null && mFragment.getActivity() != null) {
                                                    mFragment.getActivity().runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            reflistOld.update();
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    }
                                    // Projects take the same rename path but persist with save and
                                    // refresh the package fragment instead of the file lists.
                                    if (mEntity instanceof TTMProject) {
                                        final TTMProject project = (TTMProject) mEntity;
                                        project.setName(project.evalPattern());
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
                                                // Same tag-minus-two lookup as for files, here
                                                // expecting the package fragment.
                                                packages = (TTPackageFragment) TTGlobals.sMainScreenFragments.get(Integer.valueOf(mFragment.getTag()) - 2);
                                            } catch (Exception e) {
                                            }
                                            if (packages != null) {
                                                if (mFragment != null && mFragment.getActivity() != null) {
                                                    mFragment.getActivity().runOnUiThread(new Runnable() {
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
                        }).start();
                    }
                }, mYear, mMonth - 1, mDay, mHour, mMinute, true);
                dtp.setTitle(R.string.datetime);
                dtp.show();
            }

        });

    }

    /**
     * Returns the shown date as Unix seconds in a string, parsed with sdf in the default time
     * zone; empty or unparsable text yields "0". Dividing by 1000 drops the milliseconds:
     * 1700000000000 ms gives "1700000000".
     */
    public String getValue() {
        final String vi = getText().toString();
        long timestamp = 0L;

        try {
            timestamp = sdf.parse(vi).getTime();
        } catch (Exception e) {
        }
        return String.valueOf((timestamp / 1000));
    }

    /**
     * Takes Unix seconds as a string, possibly with a fraction. "-1" clears the text, and "0" or
     * "" shows the current time, so a later getValue or save stores that time rather than 0.
     * "1700000000.5" is cut at the dot to 1700000000. A null value throws at the first equals.
     */
    public void setValue(final String value) {
        if (!value.equals("-1")) {
            if (value.equals("0") || value.equals("")) {
                Calendar c = Calendar.getInstance();
				mYear = c.get(Calendar.YEAR);
				mMonth = c.get(Calendar.MONTH) + 1;
				mDay = c.get(Calendar.DAY_OF_MONTH);
				mHour = c.get(Calendar.HOUR_OF_DAY);
				mMinute = c.get(Calendar.MINUTE);
            } else {
                // The dot is escaped because split takes a regular expression; a value without a
                // dot comes back whole as vs[0].
                final String[] vs = value.split("\\.");
                final long timestamp = Long.parseLong(vs[0]);
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(timestamp * 1000L);
                mYear = c.get(Calendar.YEAR);
                mMonth = c.get(Calendar.MONTH) + 1;
                mDay = c.get(Calendar.DAY_OF_MONTH);
                mHour = c.get(Calendar.HOUR_OF_DAY);
                mMinute = c.get(Calendar.MINUTE);
            }
            // The format string receives day, month, year, hour and minute in that order, as in
            // the dialog callback.
            mEditText.setText(String.format(mContext.getResources().getString(R.string.format_date_time), mDay, mMonth, mYear, mHour, mMinute));
        } else {
            mEditText.setText("");
        }
    }

    /**
     * Writes the shown value to the atom. If a file is globally selected, it renames that file
     * when its name pattern contains this attribute's identifier, resolved through the database
     * config, and refreshes a project or file host fragment. Unlike the dialog path, it runs on
     * the calling thread and triggers no sync and no start, end or duration update.
     */
    public void save() {
        mAtom.setValue(mDateTimePicker.getValue());
        mAtom.setChangedAt(TTGlobals.getTimestamp());
        mAtom.save();
        if (TTGlobals.mSelFile != null) {
            final String pattern = TTGlobals.mSelFile.getConfig().getPattern();
            final String identifier = TTGlobals.sTabtoolDB.mDBConfig.getAttribute(mEntity.getPackage().getUser(), mEntity.getPackage(), mAtom.getConfig().getId()).getId();
            if (pattern.contains(identifier)) {
                TTGlobals.mSelFile.setName(TTGlobals.mSelFile.evalPattern());
                TTGlobals.mSelFile.update();
            }
            // The fragment refresh sits inside the selected-file branch, so with no selected file
            // nothing is refreshed.
            if (mFragment instanceof TTProjectFragment) {
                ((TTProjectFragment) mFragment).update();
            }
            if (mFragment instanceof TTFileFragment) {
                ((TTFileFragment) mFragment).update();
            }
        }
    }

}
