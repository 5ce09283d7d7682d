/*
 * Wraps a QLVDatePicker. The selected day is kept in mSelectedDate, and the picker's changes are
 * forwarded to an optional listener. The day travels as three ints (year, month 1-12, day) through
 * the arguments bundle from createInstance and through the saved state. onCreate restores it from
 * saved state first, then from the arguments, then from the clock's current date. onViewCreated
 * pushes the selectable range and the date into the picker, and onResume recomputes the range so
 * it stays relative to the current time.
 */
package com.misadex.vision.ui.epg;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.brironex.tv.data.utils.TraxisClock;

import com.misadex.vision.R;
import com.misadex.vision.ui.common.QLVDatePicker;

import org.joda.time.DateTime;
import org.joda.time.Interval;

public class DatePickerFragment extends Fragment implements QLVDatePicker.OnDateChangedListener {

    private static final String TAG = "DatePickerFragment";

    /**
     * The ARG and STATE keys hold the same strings, so setDate can read either bundle with the ARG
     * keys.
     */
    public static final String ARG_SELECTED_YEAR = "SELECTED_YEAR";
    public static final String ARG_SELECTED_MONTH = "SELECTED_MONTH";
    public static final String ARG_SELECTED_DAY = "SELECTED_DAY";

    public static final String STATE_SELECTED_YEAR = "SELECTED_YEAR";
    public static final String STATE_SELECTED_MONTH = "SELECTED_MONTH";
    public static final String STATE_SELECTED_DAY = "SELECTED_DAY";

    private QLVDatePicker mDatePicker;
    private DateTime mSelectedDate;
    private QLVDatePicker.OnDateChangedListener mListener;

    /**
     * Stores only the calendar fields; the time of day and the zone of date are not kept.
     */
    private static void putDate(Bundle arguments, DateTime date) {
        arguments.putInt(ARG_SELECTED_YEAR, date.getYear());
        arguments.putInt(ARG_SELECTED_MONTH, date.getMonthOfYear());
        arguments.putInt(ARG_SELECTED_DAY, date.getDayOfMonth());
    }

    public static DatePickerFragment createInstance(DateTime date) {
        if (date == null) {
            // A null date becomes the current system time, not TraxisClock time.
            date = new DateTime();
        }
        DatePickerFragment fragment = new DatePickerFragment();

        Bundle args = new Bundle();
        putDate(args, date);
        fragment.setArguments(args);

        return fragment;
    }

    public DatePickerFragment() {
    }

    private void setDate(Bundle args) {

        int year = args.getInt(ARG_SELECTED_YEAR);
        int month = args.getInt(ARG_SELECTED_MONTH);
        int day = args.getInt(ARG_SELECTED_DAY);

        // Starts from the current time in the default zone and replaces only year, month and day,
        // so the time of day is whatever it is now.
        mSelectedDate = new DateTime().withDate(year, month, day);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            setDate(savedInstanceState);
        } else if (getArguments() != null) {
            setDate(getArguments());
        } else {
            mSelectedDate = TraxisClock.getInstance().getDateTime().toDateTime();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.epg_date_picker_fragment, container, false);
    }

    private void setSelectableDateInterval() {
        DateTime today = TraxisClock.getInstance().getDateTime();
        // The range runs from epg_days_back days before now to epg_days_ahead plus one days after.
        // For example, with 7 back and 7 ahead it spans now minus 7 days to now plus 8 days. The
        // extra day matters because a Joda Interval excludes its end, so the last day ahead still
        // falls inside it.
        DateTime from = today.minusDays(getResources().getInteger(R.integer.epg_days_back));
        DateTime to = today.plusDays(getResources().getInteger(R.integer.epg_days_ahead) + 1);
        mDatePicker.setSelectableDateInterval(new Interval(from, to));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated");

        mDatePicker = (QLVDatePicker) view.findViewById(R.id.datepicker);
        setSelectableDateInterval();
        mDatePicker.setSelectedDate(mSelectedDate);
        mDatePicker.setOnDateChangedListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The picker exists only after onViewCreated. Recomputing the range here means that a
        // fragment resumed later gets a range measured from the new current time.
        if (mDatePicker != null) {
            setSelectableDateInterval();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written with the STATE keys, which match the ARG keys that setDate reads in onCreate.
        outState.putInt(STATE_SELECTED_YEAR, mSelectedDate.getYear());
        outState.putInt(STATE_SELECTED_MONTH, mSelectedDate.getMonthOfYear());
        outState.putInt(STATE_SELECTED_DAY, mSelectedDate.getDayOfMonth());
    }

    public void setOnDateChangedListener(QLVDatePicker.OnDateChangedListener listener) {
        mListener = listener;
    }

    @Override
    public void onDateChanged(QLVDatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The new day is stored before the listener runs, so a later onSaveInstanceState saves it.
        mSelectedDate = new DateTime().withDate(year, monthOfYear, dayOfMonth);
        if (mListener != null) {
            mListener.onDateChanged(view, year, monthOfYear, dayOfMonth);
        }
    }

    public void setSelectedDate(DateTime date) {
        // Once the view exists, the date goes straight to the picker. Before that it is written
        // into the arguments, which onCreate reads when there is no saved state.
        if (mDatePicker != null) {
            mDatePicker.setSelectedDate(date);
        } else {
            putDate(getArguments(), date);
        }
    }
}
