package de.cynotix.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

/**
 * Dialog with a date picker and a time picker side by side, modelled on DatePickerDialog. The
 * positive button hands both values to the listener; months count from 0 as in DatePicker.
 */
public class DateTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    /**
     * Receives the chosen date and time.
     */
    public interface OnDateTimeSetListener {
        void onDateTimeSet(DatePicker view, TimePicker tpView, int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute);
    }

    private final OnDateTimeSetListener mListener;
    private final DatePicker mDatePicker;
    private final TimePicker mTimePicker;

    public DateTimePickerDialog(Context context, OnDateTimeSetListener listener, int year, int monthOfYear, int dayOfMonth,
            int hourOfDay, int minute, boolean is24HourView) {
        super(context);
        mListener = listener;

        // Built in code, so the dialog needs no layout resource.
        mDatePicker = new DatePicker(context);
        mDatePicker.updateDate(year, monthOfYear, dayOfMonth);
        mTimePicker = new TimePicker(context);
        mTimePicker.setIs24HourView(is24HourView);
        mTimePicker.setCurrentHour(hourOfDay);
        mTimePicker.setCurrentMinute(minute);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(mDatePicker);
        layout.addView(mTimePicker);
        setView(layout);

        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE && mListener != null) {
            // Focus is cleared so a value typed into a picker field is committed first.
            mDatePicker.clearFocus();
            mTimePicker.clearFocus();
            mListener.onDateTimeSet(mDatePicker, mTimePicker, mDatePicker.getYear(), mDatePicker.getMonth(),
                    mDatePicker.getDayOfMonth(), mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
        }
    }
}
