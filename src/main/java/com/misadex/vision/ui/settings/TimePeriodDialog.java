/*
 * Dialog with two 24-hour time pickers for a start and an end time on the same day; OK passes the
 * pair to the registered listener. The arguments carry the title and the starting LocalTimes.
 * onCreateDialog copies them into four int fields, which the pickers' change listeners keep
 * current. isValid reads those fields, and the OK button is enabled only when the end is strictly
 * later than the start. The button state is set when the dialog shows and again after every picker
 * change.
 */
package com.misadex.vision.ui.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import com.misadex.vision.R;
import com.misadex.vision.ui.common.AlertDialogBuilder;
import com.misadex.vision.ui.style.Enabler;

import org.joda.time.LocalTime;

public class TimePeriodDialog extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_START = "startTime";
    private static final String ARG_END = "endTime";

    private AlertDialog mDialog;
    private int mStartHourOfDay;
    private int mStartMinute;
    private int mEndHourOfDay;
    private int mEndMinute;

    /**
     * Joda LocalTime is Serializable, so both times travel in the arguments; both must be
     * non-null, because onCreateDialog reads their hour and minute.
     */
    public static TimePeriodDialog newInstance(int titleResource, LocalTime start, LocalTime end) {
        TimePeriodDialog instance = new TimePeriodDialog();

        Bundle arguments = new Bundle();
        arguments.putInt(ARG_TITLE, titleResource);
        arguments.putSerializable(ARG_START, start);
        arguments.putSerializable(ARG_END, end);

        instance.setArguments(arguments);
        return instance;
    }

    /**
     * Kept only in this field, not in the arguments; while it is null, OK just closes the dialog.
     */
    private OnTimePeriodChangeListener mListener;

    public void setOnTimePeriodChangeListener(OnTimePeriodChangeListener listener) {
        mListener = listener;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int title = getArguments().getInt(ARG_TITLE);
        LocalTime startTime = (LocalTime) getArguments().getSerializable(ARG_START);
        LocalTime endTime = (LocalTime) getArguments().getSerializable(ARG_END);

        mStartHourOfDay = startTime.getHourOfDay();
        mStartMinute = startTime.getMinuteOfHour();
        mEndHourOfDay = endTime.getHourOfDay();
        mEndMinute = endTime.getMinuteOfHour();

        View inflatedView = getActivity().getLayoutInflater().
            inflate(R.layout.time_period_dialog, null);

        final TimePicker startTimePicker = ((TimePicker)inflatedView.findViewById(R.id.start_time_picker));
        final TimePicker endTimePicker = ((TimePicker)inflatedView.findViewById(R.id.end_time_picker));

        startTimePicker.setIs24HourView(true);
        // The starting values are set before the change listeners are attached, so they do not
        // call updateButtonVisibility while mDialog is still unassigned.
        startTimePicker.setCurrentHour(mStartHourOfDay);
        startTimePicker.setCurrentMinute(mStartMinute);
        startTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mStartHourOfDay = hourOfDay;
                mStartMinute = minute;
                updateButtonVisibility();
            }
        });
        endTimePicker.setIs24HourView(true);
        endTimePicker.setCurrentHour(mEndHourOfDay);
        endTimePicker.setCurrentMinute(mEndMinute);
        endTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mEndHourOfDay = hourOfDay;
                mEndMinute = minute;
                updateButtonVisibility();
            }
        });

        mDialog = new AlertDialogBuilder<>(getActivity())
            .setTitle(title)
            .setView(inflatedView)
            .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            })
            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clearing focus commits a value still being edited in a picker, so the fields
                    // hold it before the times are built.
                    startTimePicker.clearFocus();
                    endTimePicker.clearFocus();
                    if (mListener != null) {
                        LocalTime localTimeStart = new LocalTime(mStartHourOfDay, mStartMinute);
                        LocalTime localTimeEnd = new LocalTime(mEndHourOfDay, mEndMinute);
                        mListener.onTimePeriodChanged(TimePeriodDialog.this, localTimeStart, localTimeEnd);
                    }
                    dialog.dismiss();
                }
            }).addOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    // disable final OK button if time range is not valid
                    updateButtonVisibility();
                }
            })
            .create();

        return mDialog;
    }

    /**
     * && binds tighter than ||. For example, 10:15 to 10:30 is valid, 10:30 to 10:30 is not, and
     * 22:00 to 06:00 is not, since the end hour is lower; a period cannot cross midnight.
     */
    private boolean isValid() {
        // start and end time can't be equal, time range has to have nonzero length
        return mEndHourOfDay > mStartHourOfDay || mEndHourOfDay == mStartHourOfDay && mEndMinute > mStartMinute;
    }

    private void updateButtonVisibility() {
        // The guard skips picker changes made before the dialog is shown; the show listener then
        // sets the button's first state.
        if (mDialog.isShowing()) {
            Button positiveButton = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Enabler.toggleView(positiveButton, isValid());
        }
    }

    /**
     * Receives the dialog itself, so one listener can tell apart several dialogs, along with the
     * chosen start and end.
     */
    public interface OnTimePeriodChangeListener {
        void onTimePeriodChanged(TimePeriodDialog sender, LocalTime localTimeStart, LocalTime localTimeEnd);
    }
}
