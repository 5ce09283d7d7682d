/*
 * Shows a four-week calendar grid for choosing one day. The constructor inflates the layout, fills
 * a Monday-first row of short weekday names and binds an adapter whose grid starts on the Monday
 * of the week holding the first selectable day. Only days inside the selectable interval are
 * enabled. setSelectableDateInterval rebuilds the grid, clears the selection and refreshes the
 * title of month names. Clicking a day other than the last one clicked reports its year, month (1
 * to 12) and day to the registered listener.
 */
package com.misadex.vision.ui.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.misadex.vision.R;
import com.misadex.vision.ui.style.Enabler;
import com.misadex.vision.util.DrawableUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Interval;

public class QLVDatePicker extends LinearLayout {

    private static final String TAG = "QLVDatePicker";

    private static final int DAYS_IN_WEEK = 7;
    private static final int INVALID_ID = -1;

    public interface OnDateChangedListener {
        public void onDateChanged(QLVDatePicker datePicker, int year, int monthOfYear, int dayOfMonth);
    }

    private final TextView mTitleTextView;
    private final ViewGroup mDayNamesViewGroup;
    private final DayGridAdapter mDayGridAdapter;
    private final ExpandedGridView mDayGridView;

    /**
     * Holds the grid position of the last reported day, or INVALID_ID, so repeated clicks on the
     * same day skip the listener.
     */
    private int mLastSelectedPos;
    private OnDateChangedListener mOnDateChangedListener;

    public QLVDatePicker(Context context) {
        this(context, null, 0);
    }

    public QLVDatePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QLVDatePicker(Context context, AttributeSet attrs, int styleId) {
        super(context, attrs, styleId);
        mLastSelectedPos = INVALID_ID;
        mOnDateChangedListener = null;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.qlv_datepicker, this, true);

        setOrientation(VERTICAL);

        mTitleTextView = (TextView) findViewById(R.id.qlv_datepicker_title);
        mDayNamesViewGroup = (ViewGroup) findViewById(R.id.qlv_datepicker_day_names);
        // The weekday row must have a background drawable; its alpha is set to 0x7F out of 0xFF.
        mDayNamesViewGroup.getBackground().setAlpha(0x7F);

        mDayGridView = (ExpandedGridView) findViewById(R.id.qlv_datepicker_days);
        mDayGridAdapter = new DayGridAdapter(getContext());
        mDayGridView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mDayGridView.setAdapter(mDayGridAdapter);
        mDayGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click on the position already recorded is ignored, so the listener fires only
                // on a change. Resetting mLastSelectedPos to INVALID_ID lets the next click report
                // again.
                if (position != mLastSelectedPos) {
                    mLastSelectedPos = position;

                    if (mOnDateChangedListener != null) {
                        DateTime dateTime = mDayGridAdapter.getItem(position);
                        // Joda-Time months are 1-based, unlike java.util.Calendar.
                        mOnDateChangedListener.onDateChanged(QLVDatePicker.this, dateTime.getYear(), dateTime.getMonthOfYear(), dateTime.getDayOfMonth());
                    }
                }
            }
        });

        initWeekDayNames();
        updateTitleMonthNames();
    }

    /**
     * Moves a Calendar to the Monday of the current week, then writes seven short names in the
     * default locale into the first seven children of the weekday row, advancing one day each
     * time. All seven children must be TextViews.
     */
    protected void initWeekDayNames() {
        // start the week with monday
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

        for (int i = 0; i < DAYS_IN_WEEK; i++) {
            CharSequence dayName = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
            TextView dayNameTextView = (TextView) mDayNamesViewGroup.getChildAt(i);
            dayNameTextView.setText(dayName);
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    public void setSelectableDateInterval(DateTime begin, DateTime end) {
        setSelectableDateInterval(new Interval(begin, end));
    }

    /**
     * Drops the old selection, because grid positions now refer to different days.
     */
    public void setSelectableDateInterval(Interval interval) {
        mDayGridAdapter.setSelectableDateInterval(interval);
        mLastSelectedPos = INVALID_ID;
        mDayGridView.clearChoices();
        updateTitleMonthNames();
    }

    public boolean isDateTimeSelectable(DateTime dateTime) {
        // Tests the raw date-time against the midnight-aligned, half-open interval. For an
        // interval from day 3 to day 10 of a month, any moment on day 10 returns false.
        return mDayGridAdapter.getSelectableDateInterval().contains(dateTime);
    }

    /**
     * Unselectable dates give position INVALID_ID. isEnabled truncates the date to midnight in its
     * own zone, while getPosition first moves it into the grid's zone with the same field values.
     */
    public void setSelectedDate(DateTime dateTime) {
        int pos = INVALID_ID;
        if (mDayGridAdapter.isEnabled(dateTime)) {
            pos = mDayGridAdapter.getPosition(dateTime);
        }

        mLastSelectedPos = pos;
        mDayGridView.clearChoices();
        mDayGridView.setItemChecked(pos, true);
    }

    /**
     * Lists each month the grid touches, joined with " / ". The walk runs from the first day of
     * the start month while it is before the last day of the month holding the grid's final day,
     * which is end minus one because the end is exclusive. A grid from day 27 of one month to day
     * 24 of the next yields both names; a grid inside one month yields one.
     */
    public void updateTitleMonthNames() {
        Interval dateInterval = mDayGridAdapter.getDisplayedDateInterval();

        Locale locale = Locale.getDefault();
        List<String> monthNames = new ArrayList<String>();

        DateTime currentMonth = dateInterval.getStart().dayOfMonth().withMinimumValue();
        DateTime endMonth = dateInterval.getEnd().minusDays(1).dayOfMonth().withMaximumValue();

        while (currentMonth.isBefore(endMonth)) {
            monthNames.add(currentMonth.monthOfYear().getAsText(locale));
            currentMonth = currentMonth.plusMonths(1);
        }

        String title = TextUtils.join(" / ", monthNames);
        mTitleTextView.setText(title);
    }

    public void setOnDateChangedListener(OnDateChangedListener onDateChangedListener) {
        mOnDateChangedListener = onDateChangedListener;
    }

    /**
     * Looks up qlv_datepicker_header, not the view held in mTitleTextView, and does nothing if the
     * layout has no such view.
     */
    public void setHeaderVisible(boolean visible) {
        TextView titleTextView = (TextView) findViewById(R.id.qlv_datepicker_header);
        if (titleTextView != null) {
            titleTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Keeps two intervals: the selectable one, truncated to midnight at both ends, and the
     * displayed one, always 28 days from a Monday. Each grid position is a day offset from the
     * displayed start.
     */
    private static class DayGridAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;
        private Interval mSelectableDateInterval;
        private Interval mDisplayedDateInterval;

        public DayGridAdapter(Context context, Interval interval) {
            init(context, interval);
        }

        public DayGridAdapter(Context context, DateTime start, DateTime end) {
            init(context, new Interval(start, end));
        }

        /**
         * By default the selectable range starts on the Monday one week before the current week
         * and runs four weeks. The time of day from now() is dropped when the interval is
         * normalised.
         */
        public DayGridAdapter(Context context) {
            DateTime start = DateTime.now().dayOfWeek().withMinimumValue().minusWeeks(1);
            DateTime end = start.plusWeeks(4);
            init(context, new Interval(start, end));
        }

        private void init(Context context, Interval interval) {
            mContext = context;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            setSelectableDateInterval(interval);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.qlv_datepicker_day, parent, false);
            }

            DateTime itemDateTime = getItem(position);

            // The day layout's root must be a CheckedTextView; any other type is rethrown as
            // IllegalStateException.
            try {
                CheckedTextView textView = (CheckedTextView) view;
                // Days are zero-padded to two digits, so 5 is shown as "05".
                String day = String.format("%02d", itemDateTime.getDayOfMonth());
                textView.setText(day);
            } catch (ClassCastException e) {
                Log.e("DayGridAdapter", "You must supply a resource ID for a CheckedTextView");
                throw new IllegalStateException("DayGridAdapter requires the resource ID to be a CheckedTextView", e);
            }

            // Grid days are midnight values, so comparing with today's midnight gives today's cell
            // the today selector. Every other cell gets the regular day selector; both come from
            // theme attributes.
            int drawableId = itemDateTime.isEqual(DateTime.now().withTimeAtStartOfDay()) ? R.attr.qlv_datepickerTodaySelector : R.attr.qlv_datepickerDaySelector;
            Drawable drawable = DrawableUtil.getDrawableForTheme(mContext, drawableId);
            view.setBackground(drawable);

            // The enabled state is whether the day falls inside the selectable interval.
            Enabler.toggleView(view, isEnabled(position));

            return view;
        }

        public Context getContext() {
            return mContext;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // True only when the selectable interval is itself exactly the 28 days from a Monday.
            return mDisplayedDateInterval.equals(mSelectableDateInterval);
        }

        @Override
        public boolean isEnabled(int position) {
            return mSelectableDateInterval.contains(getItem(position));
        }

        public boolean isEnabled(DateTime dateTime) {
            return mSelectableDateInterval.contains(dateTime.withTimeAtStartOfDay());
        }

        @Override
        public DateTime getItem(int position) {
            return mDisplayedDateInterval.getStart().plusDays(position);
        }

        /**
         * Converts the date into the grid's zone keeping its field values, truncates it to
         * midnight and returns its day offset from the grid start, or -1 if it falls outside the
         * grid. For a grid starting on a Monday, the following Wednesday is position 2.
         */
        public int getPosition(DateTime dateTime) {
            DateTime normalDateTime = dateTime.withZoneRetainFields(mDisplayedDateInterval.getStart().getZone()).withTimeAtStartOfDay();
            return mDisplayedDateInterval.contains(normalDateTime) ? Days.daysBetween(mDisplayedDateInterval.getStart(), normalDateTime).getDays() : -1;
        }

        @Override
        public int getCount() {
            // This is 28 for the four displayed weeks.
            return Days.daysIn(mDisplayedDateInterval).getDays();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public Interval getDisplayedDateInterval() {
            return mDisplayedDateInterval;
        }

        public Interval getSelectableDateInterval() {
            return mSelectableDateInterval;
        }

        /**
         * Both ends are truncated to midnight, so the end day itself is excluded by the half-open
         * interval. The grid then starts on the ISO Monday on or before the selectable start and
         * spans four weeks, so selectable days after that are never shown.
         */
        public void setSelectableDateInterval(Interval interval) {
            Interval normalizedInterval = new Interval(
                    interval.getStart().withTimeAtStartOfDay(),
                    interval.getEnd().withTimeAtStartOfDay()
            );

            DateTime start = normalizedInterval.getStart().dayOfWeek().withMinimumValue();
            DateTime end = start.plusWeeks(4);
            mDisplayedDateInterval = new Interval(start, end);

            mSelectableDateInterval = normalizedInterval;

            notifyDataSetChanged();
        }
    }
}
