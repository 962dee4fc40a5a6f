/*
 * Shows a date picker, optionally bounded by minimum and maximum dates in epoch milliseconds, and
 * reports the choice through the DatePickerCallback given to newInstance. Without the time flag,
 * onDateSet reports the date at once with time 00:00. With the flag, onDateSet stores the date and
 * opens CustomTimePickerDialog, whose listener later joins the stored date with the picked hour
 * and minute. CustomTimePickerDialog keeps the minute on 30-minute steps, and onDateSet uses the
 * same getRoundedMinute to compute the starting time.
 */
package com.nordabex.velvetor.ui.ad;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener, android.app.TimePickerDialog.OnTimeSetListener{

    public static final String TAG = "DatePickerFragment";

    /**
     * Argument keys of the bounds and of the time picker flag passed to newInstance.
     */
    private static final String MIN_DATE_KEY = "__min_date";
    private static final String MAX_DATE_KEY = "__max_date";
    private static final String WITH_TIME_PICKER_KEY = "__with_time_picker";
    /**
     * Set by newInstance. It cannot go into the arguments, so a picker the system re-creates has
     * none and closes itself.
     */
    private DatePickerCallback mCallback;
    /**
     * Date from onDateSet, held until the time dialog answers; month is zero-based, as the
     * DatePicker gives it.
     */
    private int dayOfMonth;
    private int month;
    private int year;

    /**
     * This listener is the one handed to the time dialog, not the fragment's own empty onTimeSet.
     */
    private android.app.TimePickerDialog.OnTimeSetListener timeSetListener =
            new android.app.TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int hour, int minute) {
                    mCallback.setDate(dayOfMonth, month, year, hour, minute);
                }
            };

    /**
     * A minDate or maxDate of 0 leaves that side of the range open.
     */
    public static DatePickerFragment newInstance(final boolean withTimePicker, final long minDate, final long maxDate, final DatePickerCallback callback){
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(MIN_DATE_KEY, minDate);
        bundle.putLong(MAX_DATE_KEY, maxDate);
        bundle.putBoolean(WITH_TIME_PICKER_KEY, withTimePicker);
        datePickerFragment.mCallback = callback;
        datePickerFragment.setArguments(bundle);
        return datePickerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mCallback == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);

        // requireArguments throws if no arguments were set; newInstance sets them.
        long minDate = requireArguments().getLong(MIN_DATE_KEY);
        long maxDate = requireArguments().getLong(MAX_DATE_KEY);
        if(minDate != 0){
            dialog.getDatePicker().setMinDate(minDate);
        }

        if(maxDate != 0){
            dialog.getDatePicker().setMaxDate(maxDate);
        }

        return dialog;
    }

    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Without a time picker the date is passed on with time 00:00
        if (!requireArguments().getBoolean(WITH_TIME_PICKER_KEY)) {
            mCallback.setDate(day, month, year, 0, 0);
        } else {
            // The time dialog opens at the current time pushed 30 minutes ahead, with the minute
            // snapped. For example, at 14:10 the minute becomes 40, which snaps to 30, so the
            // dialog shows 14:30.
            final Calendar start = Calendar.getInstance();
            start.add(Calendar.MINUTE, CustomTimePickerDialog.TIME_PICKER_INTERVAL);
            int rawMinute = start.get(Calendar.MINUTE);
            int roundedMinute = CustomTimePickerDialog.getRoundedMinute(rawMinute);
            start.set(Calendar.MINUTE, roundedMinute);
            // The snap wraps 60 to 0 without carrying the hour, so the hour is added here. For
            // example, at 14:01 the minute becomes 31, which snaps to 0, giving 14:00, and this
            // step moves it to 15:00.
            if (roundedMinute == 0 && rawMinute > CustomTimePickerDialog.TIME_PICKER_INTERVAL) {
                start.add(Calendar.HOUR_OF_DAY, 1);
            }
            // false selects the 12-hour layout.
            CustomTimePickerDialog timePickerDialog = new CustomTimePickerDialog(getContext(), timeSetListener,
                    start.get(Calendar.HOUR_OF_DAY),
                    start.get(Calendar.MINUTE),
                    false);
            timePickerDialog.setTitle("2. Select Time");
            timePickerDialog.show();
            // Storing the date after show still works, because the listener runs only once the
            // user confirms a time.
            this.dayOfMonth = day;
            this.month = month;
            this.year = year;
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

    }

    /**
     * Time picker whose minute snaps to a multiple of TIME_PICKER_INTERVAL whenever the user
     * changes it.
     */
    public static class CustomTimePickerDialog extends TimePickerDialog {

        public static final int TIME_PICKER_INTERVAL = 30;
        /**
         * Set around setCurrentMinute, which calls onTimeChanged again; without this guard the
         * snap would run again on its own result.
         */
        private boolean mIgnoreEvent = false;

        public CustomTimePickerDialog(Context context, OnTimeSetListener theListener, int hourOfDay, int minute, boolean is24HourView) {
            super(context, theListener, hourOfDay, minute, is24HourView);
        }

        @Override
        public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
            super.onTimeChanged(timePicker, hourOfDay, minute);
            setTitle("2. Select Time");
            if (!mIgnoreEvent) {
                minute = getRoundedMinute(minute);
                mIgnoreEvent = true;
                timePicker.setCurrentMinute(minute);
                mIgnoreEvent = false;
            }
        }

        /**
         * A minute one above a multiple of the interval moves up to the next multiple, any other
         * off-step minute drops to the multiple below, and 60 wraps to 0 with no hour carried. For
         * example, 1 gives 30, 29 gives 0, 31 gives 0 and 59 gives 30. So a spinner stepped up
         * from 30 jumps to 0, and one stepped down from 30 lands on 0.
         */
        public static int getRoundedMinute(int minute) {
            if ((minute % TIME_PICKER_INTERVAL) != 0) {
                int minuteFloor = minute - (minute % TIME_PICKER_INTERVAL);
                minute = minuteFloor + (minute == minuteFloor + 1 ? TIME_PICKER_INTERVAL : 0);
                if (minute == 60) minute = 0;
            }

            return minute;
        }
    }
}
