/*
 * A TimePicker whose minute spinner offers only ten-minute steps. It finds the platform's internal
 * minute NumberPicker by reflection, limits it to six indexes displayed as "00" to "50", and
 * converts between index and minutes in getCurrentMinute, setCurrentMinute and the wrapped change
 * listener. If the lookup fails, mMinuteSpinner stays null and these methods behave like a plain
 * TimePicker.
 */
package com.misadex.vision.ui.common;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.lang.reflect.Field;

public class QLVTimePicker extends TimePicker {

    private static final String[] DISPLAYED_MINS = {"00", "10", "20", "30", "40", "50"};

    /**
     * Null when the lookup failed; every conversion checks this first.
     */
    private NumberPicker mMinuteSpinner;

    public QLVTimePicker(Context context) {
        this(context, null);
    }

    public QLVTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        getAccessToTimePicker();
    }

    public QLVTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getAccessToTimePicker();
    }

    /**
     * Searches depth-first and returns the first EditText found, or null if there is none.
     */
    private EditText findEditTextComponent(ViewGroup viewGroup) {
        for (int i = 0, count = viewGroup.getChildCount(); i < count; i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                EditText nested = findEditTextComponent((ViewGroup) child);
                if (nested != null) {
                    return nested;
                }
            } else if (child instanceof EditText) {
                return (EditText) child;
            }
        }
        return null;
    }

    private void getAccessToTimePicker() {
        try {
            // the minute spinner is looked up through the internal resource id
            Class<?> timeClazz = Class.forName("com.android.internal.R$id");
            Field picker = timeClazz.getField("minute");
            // Looks up the internal id value through reflection. On a layout without that view,
            // findViewById returns null and the spinner is left as it is.
            mMinuteSpinner = (NumberPicker) findViewById(picker.getInt(null));
            if (mMinuteSpinner != null) {
                // The current minute is read before the range is narrowed, because the narrower
                // range would clamp it. It then becomes an index, e.g. 37 becomes 3, shown as
                // "30".
                int minute = mMinuteSpinner.getValue();
                mMinuteSpinner.setMinValue(0);
                mMinuteSpinner.setMaxValue(DISPLAYED_MINS.length - 1);
                mMinuteSpinner.setValue(minute / 10);
                mMinuteSpinner.setDisplayedValues(DISPLAYED_MINS);
                EditText t = findEditTextComponent(mMinuteSpinner);
                // Sets a numeric keyboard for typing directly into the spinner.
                t.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If reflection or the cast fails, the stock spinner is kept and the null value
            // switches every method to the fallback path.
            mMinuteSpinner = null;
        }
    }

    @Override
    public void setOnTimeChangedListener(final OnTimeChangedListener onTimeChangedListener) {
        super.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // The minute passed in is the spinner index; it is replaced with getCurrentMinute,
                // which turns index 4 into 40.
                minute = view.getCurrentMinute();
                if (onTimeChangedListener != null) {
                    onTimeChangedListener.onTimeChanged(view, hourOfDay, minute);
                }
            }
        });
    }

    @Override
    public Integer getCurrentMinute() {
        if (mMinuteSpinner != null) {
            // Index × 10, so the result is always a multiple of ten from 0 to 50.
            return mMinuteSpinner.getValue() * 10;
        } else {
            return super.getCurrentMinute();
        }
    }

    @Override
    public void setCurrentMinute(Integer currentMinute) {
        // Integer division truncates, so 37 selects index 3 ("30"). The division applies only when
        // the spinner lookup succeeded.
        if (mMinuteSpinner != null) {
            super.setCurrentMinute(currentMinute / 10);
        } else {
            super.setCurrentMinute(currentMinute);
        }
    }
}
