/*
 * Shows a 24-hour time picker alongside a radio group of "now" and "primetime" shortcuts, and
 * reports the chosen time to an OnDismissListener when OK or cancel is pressed. The starting time
 * comes from the fragment arguments, which createInstance fills and setSelectedTime can overwrite
 * before the view exists, unless a saved instance state holds a time, which takes precedence.
 * Checking a shortcut moves the picker. Every picker change re-runs updateQuickSelectionButtons,
 * which checks whichever shortcut matches the displayed time or clears the group.
 * mPreviousQuickSelectionId lets the radio listener tell a real change of shortcut from a repeated
 * one.
 */
package com.misadex.vision.ui.epg;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import ch.brironex.tv.data.utils.TraxisClock;

import com.misadex.vision.R;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Time picker with extended functionality to allow fast navigation to 'now' and 'primetime'.
 * <p>
 * The time picker is based on the standard {@link android.widget.TimePicker} and defaults to 24
 * hour mode.
 */
public class TimePickerFragment extends Fragment implements TimePicker.OnTimeChangedListener {

    /**
     * Bundle keys for the time saved in onSaveInstanceState and read back in onViewCreated.
     */
    private static final String STATE_CURRENT_HOUR = "STATE_CURRENT_HOUR";
    private static final String STATE_CURRENT_MINUTE = "STATE_CURRENT_MINUTE";

    /**
     * Argument keys for the initial time, used when no saved state is available.
     */
    private static final String ARG_CURRENT_HOUR = "ARG_CURRENT_HOUR";
    private static final String ARG_CURRENT_MINUTE = "ARG_CURRENT_MINUTE";

    // views
    private TimePicker mTimePicker;
    /**
     * Its checked id is kept in step with the picker by updateQuickSelectionButtons and is read on
     * OK to derive isNow.
     */
    private RadioGroup mQuickSelectionRadioGroup;

    // init
    private OnDismissListener mListener;

    // caches
    private int mPreviousQuickSelectionId = -1;

    // construction

    public static TimePickerFragment createInstance(int currentHour, int currentMinute) {
        // The time goes into arguments rather than fields so the framework keeps it when it
        // recreates the fragment; onViewCreated reads it only when there is no saved state.
        TimePickerFragment timePickerFragment = new TimePickerFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_CURRENT_HOUR, currentHour);
        arguments.putInt(ARG_CURRENT_MINUTE, currentMinute);
        timePickerFragment.setArguments(arguments);
        return timePickerFragment;
    }

    // view controller

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.epg_time_picker_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mQuickSelectionRadioGroup = (RadioGroup) view.findViewById(R.id.quick_selection);
        mQuickSelectionRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The picker only jumps when the checked id differs from the last one seen, so
                // checking the same shortcut again leaves the picker alone.
                if (mPreviousQuickSelectionId != checkedId) {
                    switch (checkedId) {
                        case R.id.action_now:
                            jumpToNow();
                            break;
                        case R.id.action_primetime:
                            jumpToPrimetime();
                            break;
                    }
                }
                // Recorded even when no jump happens, including the -1 that clearing the group
                // reports, so a later check of a shortcut counts as a change again.
                mPreviousQuickSelectionId = checkedId;
            }
        });

        View okButton = view.findViewById(R.id.action_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // isNow is true only while the now shortcut is checked, which also happens
                    // when the user scrolls to the current time rounded down to ten minutes.
                    boolean isNow = mQuickSelectionRadioGroup.getCheckedRadioButtonId() == R.id.action_now;
                    mListener.onApply(mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute(), isNow);
                }
            }
        });

        View cancelButton = view.findViewById(R.id.action_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onCancel();
                }
            }
        });

        // The radio group must already be assigned here, because setting the hour and minute below
        // may call back into onTimeChanged, which reads both views.
        mTimePicker = (TimePicker) view.findViewById(R.id.timepicker);
        mTimePicker.setOnTimeChangedListener(this);
        mTimePicker.setIs24HourView(true);
        mTimePicker.setSaveFromParentEnabled(false); // disable automatic caching of child properties
        mTimePicker.setSaveEnabled(true); // always cache values on rotation and application switches

        if (savedInstanceState != null) {
            // restore from interim state (prio 1)
            mTimePicker.setCurrentHour(savedInstanceState.getInt(STATE_CURRENT_HOUR));
            mTimePicker.setCurrentMinute(savedInstanceState.getInt(STATE_CURRENT_MINUTE));
        } else {
            // init from arguments (prio 2)
            mTimePicker.setCurrentHour(getArguments().getInt(ARG_CURRENT_HOUR));
            mTimePicker.setCurrentMinute(getArguments().getInt(ARG_CURRENT_MINUTE));
        }

        // initialize quick selection buttons
        updateQuickSelectionButtons();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The "now" match depends on the current clock, which keeps moving while the fragment is
        // paused, so the shortcut state is worked out again on resume.
        if (mTimePicker != null && mQuickSelectionRadioGroup != null) {
            updateQuickSelectionButtons();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The time is only saved once the view exists.
        if (mTimePicker != null) {
            outState.putInt(STATE_CURRENT_HOUR, mTimePicker.getCurrentHour());
            outState.putInt(STATE_CURRENT_MINUTE, mTimePicker.getCurrentMinute());
        }
    }

    // TimePicker.OnTimeChangedListener implementation

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // manually update quick selection buttons on hour or minute change
        updateQuickSelectionButtons();
    }

    // public interface

    public void setOnDismissListener(OnDismissListener listener) {
        this.mListener = listener;
    }

    /**
     * Before the view is created this writes into the arguments, so it needs the fragment to have
     * arguments, as createInstance provides.
     */
    public void setSelectedTime(int hourOfDay, int minute) {
        if (mTimePicker != null) {
            // update view directly
            mTimePicker.setCurrentHour(hourOfDay);
            mTimePicker.setCurrentMinute(minute);
        } else {
            // postpone update until the view gets created
            getArguments().putInt(ARG_CURRENT_HOUR, hourOfDay);
            getArguments().putInt(ARG_CURRENT_MINUTE, minute);
        }
    }

    // control

    public void jumpToNow() {
        // The minute is rounded down to a multiple of ten, for example 14:37 becomes 14:30. This
        // is the same rounding updateQuickSelectionButtons uses, so the now shortcut stays checked
        // after the jump.
        final DateTime now = TraxisClock.getInstance().getDateTime().withZone(DateTimeZone.getDefault());
        mTimePicker.setCurrentHour(now.getHourOfDay());
        mTimePicker.setCurrentMinute(now.getMinuteOfHour() - now.getMinuteOfHour() % 10);
    }

    public void jumpToPrimetime() {
        // Primetime is read from integer resources, so it can differ between resource
        // configurations.
        mTimePicker.setCurrentHour(getResources().getInteger(R.integer.epg_primetime_hour));
        mTimePicker.setCurrentMinute(getResources().getInteger(R.integer.epg_primetime_minute));
    }

    // helpers

    private void updateQuickSelectionButtons() {
        // Seconds and milliseconds are zeroed so that only the hour and the minute rounded down to
        // ten are compared, for example 09:05:42 becomes 09:00.
        final DateTime now = TraxisClock.getInstance().getDateTime().withZone(DateTimeZone.getDefault())
                .withSecondOfMinute(0).withMillisOfSecond(0);
        final DateTime rounded = now.minusMinutes(now.getMinuteOfHour() % 10);
        final int hour = rounded.getHourOfDay();
        final int minute = rounded.getMinuteOfHour();
        final int currentHour = mTimePicker.getCurrentHour();
        final int currentMinute = mTimePicker.getCurrentMinute();
        // check whether the displayed time is now
        if (hour == currentHour && minute == currentMinute) {
            mQuickSelectionRadioGroup.check(R.id.action_now);
            return;
        }
        // check whether the displayed time is primetime
        final int primetimeHour = getResources().getInteger(R.integer.epg_primetime_hour);
        final int primetimeMinute = getResources().getInteger(R.integer.epg_primetime_minute);
        // Checked only when the displayed time matches the primetime resources exactly.
        if (primetimeHour == currentHour && primetimeMinute == currentMinute) {
            mQuickSelectionRadioGroup.check(R.id.action_primetime);
            return;
        }
        // remove selection
        mQuickSelectionRadioGroup.clearCheck();
    }

    // interaction listener

    public interface OnDismissListener {
        /**
         * Called with the picker's hour and minute and whether the now shortcut was checked at
         * that moment.
         */
        public void onApply(int hourOfDay, int minute, boolean isNow);

        /**
         * Called only when the cancel button is pressed, and only if a listener is set.
         */
        public void onCancel();
    }
}
