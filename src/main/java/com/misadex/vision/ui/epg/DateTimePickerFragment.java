/*
 * Combines a DatePickerFragment and a TimePickerFragment, shown as child fragments, into one date
 * and time held in mSelectedDateTime. Changes from the date child rewrite only the date fields.
 * Applying in the time child writes hour and minute, then reports the combined value to the
 * OnDismissListener; cancel is passed straight on. The value is carried as epoch milliseconds in
 * the arguments and the saved state. Every onCreate rebuilds the children from it, onViewCreated
 * attaches them and onResume syncs them.
 */
package com.misadex.vision.ui.epg;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.brironex.tv.data.utils.TraxisClock;

import com.misadex.vision.R;
import com.misadex.vision.ui.common.QLVDatePicker;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class DateTimePickerFragment extends Fragment {

    private static final String ARG_SELECTED_DATE_TIME = "ARG_SELECTED_DATE_TIME";
    private static final String STATE_SELECTED_DATE_TIME = "STATE_SELECTED_DATE_TIME";

    private DateTime mSelectedDateTime;
    private DatePickerFragment mDatePickerFragment;
    private TimePickerFragment mTimePickerFragment;
    private OnDismissListener mListener;

    /**
     * A null value becomes the current system time; only its millisecond instant is stored in the
     * arguments.
     */
    public static DateTimePickerFragment createInstance(DateTime millis) {
        DateTimePickerFragment fragment = new DateTimePickerFragment();

        if (millis == null) {
            millis = new DateTime();
        }

        Bundle args = new Bundle();
        args.putLong(ARG_SELECTED_DATE_TIME, millis.getMillis());
        fragment.setArguments(args);

        return fragment;
    }

    public DateTimePickerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // new DateTime(long) reads the saved instant in the default zone.
            mSelectedDateTime = new DateTime(savedInstanceState.getLong(STATE_SELECTED_DATE_TIME));
        } else {
            // TraxisClock time is used only when the arguments lack the key. getArguments must not
            // be null, so the fragment has to come from createInstance.
            mSelectedDateTime = new DateTime(getArguments().getLong(ARG_SELECTED_DATE_TIME, TraxisClock.getInstance().getMillis()));
        }

        // The children are created anew on each onCreate from the restored value, so this
        // fragment's value replaces whatever they held.
        mDatePickerFragment = DatePickerFragment.createInstance(mSelectedDateTime);
        mTimePickerFragment = TimePickerFragment.createInstance(mSelectedDateTime.getHourOfDay(), mSelectedDateTime.getMinuteOfHour());

        mDatePickerFragment.setOnDateChangedListener(new QLVDatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(QLVDatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Keeps the hour and minute already selected and swaps in the new day.
                mSelectedDateTime = mSelectedDateTime.withDate(year, monthOfYear, dayOfMonth);
            }
        });

        mTimePickerFragment.setOnDismissListener(new TimePickerFragment.OnDismissListener() {
            @Override
            public void onApply(int hour, int minute, boolean canSelectNow) {
                // Seconds and milliseconds are zeroed. withZoneRetainFields keeps the chosen
                // wall-clock fields while moving to the default zone; for example, hour 20 and
                // minute 15 give 20:15:00.000 on the selected date.
                mSelectedDateTime = mSelectedDateTime.withTime(hour, minute, 0, 0).withZoneRetainFields(DateTimeZone.getDefault());
                // Compares with the system's current local date, not TraxisClock. notTooOld is
                // true only when the time child allows now and the chosen date is today.
                boolean today = mSelectedDateTime.toLocalDate().equals(LocalDate.now());
                if (mListener != null) {
                    mListener.onApply(mSelectedDateTime, canSelectNow && today);
                }
            }

            @Override
            public void onCancel() {
                if (mListener != null) {
                    mListener.onCancel();
                }
            }
        });

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.epg_date_time_picker_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentManager fm = getChildFragmentManager();
        // Each replace puts a child into its container in its own transaction; commit runs them
        // later on the main thread, not at once.
        fm.beginTransaction().replace(R.id.date_picker, mDatePickerFragment).commit();
        fm.beginTransaction().replace(R.id.time_picker, mTimePickerFragment).commit();

    }

    @Override
    public void onResume() {
        super.onResume();
        // update from mSelectedDateTime
        mDatePickerFragment.setSelectedDate(mSelectedDateTime);
        mTimePickerFragment.setSelectedTime(mSelectedDateTime.getHourOfDay(), mSelectedDateTime.getMinuteOfHour());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(STATE_SELECTED_DATE_TIME, mSelectedDateTime.getMillis());
    }

    public void setSelectedDateTime(DateTime dateTime) {
        // withZone keeps the instant and only changes the zone, so the hour and minute read in
        // local time. When the fragment is not visible, only the field changes; onResume pushes it
        // to the children later.
        mSelectedDateTime = dateTime.withZone(DateTimeZone.getDefault());
        if (isVisible()) {
            mDatePickerFragment.setSelectedDate(mSelectedDateTime);
            mTimePickerFragment.setSelectedTime(mSelectedDateTime.getHourOfDay(), mSelectedDateTime.getMinuteOfHour());
        }
    }

    public void setOnDismissListener(OnDismissListener listener) {
        mListener = listener;
    }

    public interface OnDismissListener {
        /**
         * notTooOld is the time child's canSelectNow flag combined with whether the chosen date is
         * today.
         */
        void onApply(DateTime dateTime, boolean notTooOld);
        void onCancel();
    }
}
