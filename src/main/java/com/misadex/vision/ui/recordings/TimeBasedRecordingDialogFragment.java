/*
 * Builds a time-based recording from a channel, a date, a start and end time and a repeat mode,
 * either from defaults taken from the current time or prefilled from an existing Recording through
 * createInstance. The layout stacks several pages, and showPageById shows one at a time. The start
 * page sums up the current choices in fields whose order and visibility follow the repeat mode.
 * Every other page returns to it through its tagged done button. Channels and channel lists load
 * asynchronously in onStart, the pickers' listeners write straight into the member fields, and
 * toRecording reads those fields to assemble the result.
 */
package com.misadex.vision.ui.recordings;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.Recording;
import ch.brironex.tv.data.utils.CronUtils;
import ch.brironex.tv.data.utils.TraxisClock;
import ch.brironex.tv.traxis.model.ChannelList;

import com.android.volley.Response;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.ChannelListsRequest;
import com.misadex.vision.traxis.requests.ChannelsRequest;
import com.misadex.vision.traxis.requests.RequestUtils;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.common.QLVDatePicker;
import com.misadex.vision.ui.common.QLVDialogFragment;
import com.misadex.vision.ui.common.QLVTimePicker;
import com.misadex.vision.ui.settings.ProfilePreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * Dialog state lives in plain member fields rather than arguments, so createInstance must set them
 * before onCreate, which only fills in the ones still null.
 */
public class TimeBasedRecordingDialogFragment extends QLVDialogFragment {

    private static final String TAG = "TBRecordingDialog";
    private static final String PAGE_TAG = "page";
    private static final String PAGE_BUTTON_TAG = "page_done_button";
    /**
     * Sentinel for "no mode chosen yet". Once a mode is set, mSelectedRepeatMode holds a radio
     * button id instead, so this value is only compared against, never switched on.
     */
    private static final int REPEAT_NEVER = -1;
    /**
     * Indices into the daily interval label array, matched against CronUtils day sets in
     * createInstance and turned back into them in toRecording.
     */
    private static final int REPEAT_ALL_DAYS = 0;
    private static final int REPEAT_WEEKDAYS = 1;
    private static final int REPEAT_WEEKENDS = 2;
    /**
     * Each array lists start-page field ids in display order for one repeat mode. setFieldOrder
     * moves them to the front of mFields and hides every child past the array's length.
     */
    private static final int[] NO_REPEAT_FIELDS = {
            R.id.date_field, R.id.time_field
    };
    private static final int[] DAILY_REPEAT_FIELDS = {
            R.id.time_field, R.id.date_field, R.id.interval_field
    };
    private static final int[] WEEKLY_REPEAT_FIELDS = {
            R.id.interval_field, R.id.time_field, R.id.date_field
    };

    private LocalDate mDate;
    private LocalTime mStartTime;
    private LocalTime mEndTime;

    private ViewGroup mPages;

    private RadioGroup mRepeatModes;
    /**
     * Holds REPEAT_NEVER until the first setSelectedRepeatMode call, then one of the mode_* radio
     * ids.
     */
    private int mSelectedRepeatMode = REPEAT_NEVER;
    /**
     * Index into the label array of the current mode: 0–2 for daily (see REPEAT_* constants), 0–6
     * Monday-first for weekly.
     */
    private int mSelectedRepeatInterval;

    private ViewGroup mFields;
    private TextView mChannelField;
    private TextView mDateField;
    private TextView mTimeField;
    private TextView mIntervalField;
    private NumberPicker mChannelListPicker;
    private NumberPicker mChannelPicker;

    private QLVDatePicker mDatePicker;
    private QLVTimePicker mStartTimePicker;
    private QLVTimePicker mEndTimePicker;
    private NumberPicker mIntervalPicker;

    private ProfilePreferences mProfilePreferences;
    private List<ChannelList> mChannelLists;
    private ChannelList mChannelList;
    private Channel mChannel;

    /**
     * Mirrors the private checkbox and is copied onto the Recording in toRecording.
     */
    private boolean mMarkedAsPrivate;

    /**
     * Only switches the dialog title between the add and edit strings.
     */
    private boolean mEdit;
    /**
     * Stays false until showTimePage has pushed the stored times into the pickers, so the picker
     * callbacks fired by that setup don't overwrite mStartTime and mEndTime.
     */
    private boolean mListenerReady;


    /**
     * Copies an existing recording's channel, times, date, privacy and repeat pattern into a new
     * fragment flagged as an edit. All times are reduced to local date and time parts, to be
     * recombined in toRecording.
     */
    public static TimeBasedRecordingDialogFragment createInstance(Recording recording) {
        TimeBasedRecordingDialogFragment fragment = new TimeBasedRecordingDialogFragment();
        fragment.mEdit = true;
        fragment.mMarkedAsPrivate = recording.isPrivate;
        fragment.mChannel = recording.channel;
        fragment.mStartTime = recording.startTime.toLocalTime();
        fragment.mEndTime = recording.endTime.toLocalTime();

        // Relies on childRecordings holding at least one entry whenever the count is positive,
        // because the last element is read directly.
        if (recording.numberOfChildRecordings > 0) {
            // use the start date of the last child recording
            int index = recording.childRecordings.size() - 1;
            fragment.mDate = recording.childRecordings.get(index).startTime.toLocalDate();
        } else {
            fragment.mDate = recording.startTime.toLocalDate();
        }

        // A daily weekday set that matches none of the three known arrays leaves the interval at
        // its default 0, which is REPEAT_ALL_DAYS.
        if (recording.repeatsDaily()) {
            fragment.mSelectedRepeatMode = R.id.mode_repeat_daily;
            if (Arrays.equals(recording.weekdays, CronUtils.WEEKDAYS)) {
                fragment.mSelectedRepeatInterval = REPEAT_WEEKDAYS;
            } else if (Arrays.equals(recording.weekdays, CronUtils.ALL_DAYS)) {
                fragment.mSelectedRepeatInterval = REPEAT_ALL_DAYS;
            } else if (Arrays.equals(recording.weekdays, CronUtils.WEEKENDS)) {
                fragment.mSelectedRepeatInterval = REPEAT_WEEKENDS;
            }
        } else if (recording.repeatsWeekly()) {
            fragment.mSelectedRepeatMode = R.id.mode_repeat_weekly;
            // weekdays start on Sunday (0), the interval index starts on Monday;
            // toRecording() maps it back by incrementing with 1 and mod 7.
            int day = recording.weekdays[0];
            // Example: Monday (1) gives 0, Saturday (6) gives 5, Sunday (0) gives 6.
            fragment.mSelectedRepeatInterval = day == 0 ? 6 : day - 1;
        } else {
            fragment.mSelectedRepeatMode = R.id.mode_no_repeat;
        }

        return fragment;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The profile of the current auth context keys the preferences that supply the default
        // channel list id used in onStart.
        Profile profile = AuthManager.getInstance().getProfileContext().userInfo;
        mProfilePreferences = new ProfilePreferences(activity, profile);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Server-aligned clock time moved into the device zone, so the default date and times
        // match what toRecording rebuilds with DateTimeZone.getDefault().
        DateTime now = TraxisClock.getInstance().getDateTime().withZone(DateTimeZone.getDefault());

        // already initialized when editing existing recording:
        if (mDate == null) { mDate = now.toLocalDate(); }
        if (mStartTime == null) { mStartTime = now.toLocalTime(); }
        // Example: at 23:20 the end becomes 00:20, which toRecording then places on the following
        // day.
        if (mEndTime == null) { mEndTime = now.plusHours(1).toLocalTime(); }

        // Stays empty until both requests succeed, and that emptiness doubles as the "not loaded"
        // flag checked in onStart and by the channel field.
        mChannelLists = new ArrayList<>();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Requests cancelled in onStop() are issued again until the channel lists have loaded.
        if (!mChannelLists.isEmpty()) {
            return;
        }
        // The two requests are chained: the channel map from the first is passed to the
        // channel-lists request and also used to build the master list. Both carry TAG so onStop
        // can cancel them together.
        final AuthContext authContext = AuthManager.getInstance().getProfileContext();
        Traxis.add(new ChannelsRequest(authContext, new Response.Listener<LinkedHashMap<String, Channel>>() {
            @Override
            public void onResponse(final LinkedHashMap<String, Channel> channelMap) {
                Traxis.add(new ChannelListsRequest(channelMap, true, authContext, new Response.Listener<List<ChannelList>>() {
                    @Override
                    public void onResponse(List<ChannelList> channelLists) {
                        // A list holding every channel is put at index 0, ahead of the server's
                        // lists.
                        ChannelList masterList = ChannelList.createMasterList(getActivity(), channelMap.values());
                        channelLists.add(0, masterList);

                        mChannelLists.clear();
                        mChannelLists.addAll(channelLists);

                        // If the preferred list id isn't found (index -1), the master list is
                        // selected instead.
                        int index = ChannelList.indexOf(channelLists, mProfilePreferences.getDefaultChannelListId());
                        if (index != -1) {
                            mChannelList = channelLists.get(index);
                        } else {
                            mChannelList = masterList;
                        }
                        if (!mChannelList.isEmpty()) {
                            // An existing channel, set when editing or on a previous load, is
                            // kept. Otherwise the first channel of the selected list is used.
                            if (mChannel == null) {
                                mChannel = mChannelList.get(0);
                            }
                            // The response can arrive before onViewCreated. In that case
                            // updateFieldsFor fills the field from mChannel later.
                            if (mChannelField != null) {
                                mChannelField.setText(mChannel.name);
                            }
                        }
                    }
                }, new ErrorListener(getActivity())), TAG);
            }
        }, new ErrorListener(getActivity())), TAG);
    }

    @Override
    public void onStop() {
        // Drops pending requests tagged TAG while stopped. Because mChannelLists is still empty in
        // that case, onStart sends them again.
        Traxis.cancelAll(TAG);

        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tb_recording_dialog_fragment, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performNegativeAction();
            }
        });
        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performPositiveAction();
            }
        });

        TextView titleView = (TextView) view.findViewById(R.id.title);
        // Chooses the title from mEdit, which only createInstance sets.
        titleView.setText(mEdit ? R.string.title_time_based_recording_dialog_edit : R.string.title_time_based_recording_dialog_add);

        mPages = (ViewGroup) view.findViewById(R.id.pages);
        View startPage = mPages.findViewById(R.id.page_start);
        mPages.findViewById(R.id.page_channel);
        View datePage = mPages.findViewById(R.id.page_date);
        View timePage = mPages.findViewById(R.id.page_time);
        View intervalPage = mPages.findViewById(R.id.page_interval);

        mRepeatModes = (RadioGroup) startPage.findViewById(R.id.repeat_modes);
        mRepeatModes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Every radio change goes through setSelectedRepeatMode, which reorders fields and
                // may reset the interval.
                setSelectedRepeatMode(checkedId);
            }
        });

        mFields = (ViewGroup) startPage.findViewById(R.id.fields);

        mChannelField = (TextView) startPage.findViewById(R.id.channel_field);
        mChannelField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The channel page indexes into mChannelLists and mChannelList, so it can't open
                // before the lists have loaded.
                if (!mChannelLists.isEmpty()) {
                    showChannelPage();
                }
            }
        });

        mDateField = (TextView) startPage.findViewById(R.id.date_field);
        mDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePage();
            }
        });

        mTimeField = (TextView) startPage.findViewById(R.id.time_field);
        mTimeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePage();
            }
        });

        mIntervalField = (TextView) startPage.findViewById(R.id.interval_field);
        mIntervalField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIntervalPage();
            }
        });

        CheckBox markAsPrivateCheckbox = (CheckBox) startPage.findViewById(R.id.mark_as_private);
        markAsPrivateCheckbox.setChecked(mMarkedAsPrivate);
        markAsPrivateCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                mMarkedAsPrivate = checked;
            }
        });

        mChannelListPicker = (NumberPicker) view.findViewById(R.id.channel_list_picker);
        mChannelPicker = (NumberPicker) view.findViewById(R.id.channel_picker);
        mChannelListPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // newVal is an index into mChannelLists because showChannelPage fills this picker
                // in that same order.
                ChannelList channelList = mChannelLists.get(newVal);

                String[] channelNames = new String[channelList.size()];
                for (int i = 0, size = channelList.size(); i < size; i++) {
                    channelNames[i] = channelList.get(i).name;
                }
                if (channelNames.length > 0) {
                    // Displayed values are cleared before changing the range, since NumberPicker
                    // rejects a max value whose range exceeds the current displayed-values array.
                    mChannelPicker.setDisplayedValues(null);
                    mChannelPicker.setMinValue(0);
                    mChannelPicker.setMaxValue(channelNames.length - 1);
                    mChannelPicker.setWrapSelectorWheel(false);
                    mChannelPicker.setDisplayedValues(channelNames);
                    mChannelPicker.setValue(0);

                    mChannelPicker.setVisibility(View.VISIBLE);
                } else {
                    // An empty list hides the channel picker but still becomes the selected list
                    // below.
                    mChannelPicker.setVisibility(View.INVISIBLE);
                }
                mChannelList = channelList;
            }
        });
        mChannelPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // newVal indexes the list chosen last in the list picker, which is the list the
                // displayed names were built from.
                mChannel = mChannelList.get(newVal);
            }
        });

        mDatePicker = (QLVDatePicker) datePage.findViewById(R.id.date_picker);
        mDatePicker.setOnDateChangedListener(new QLVDatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(QLVDatePicker view, int year, int monthOfYear, int dayOfMonth) {
                mDate = new LocalDate(year, monthOfYear, dayOfMonth);
            }
        });
        mDatePicker.setHeaderVisible(false);

        mStartTimePicker = (QLVTimePicker) timePage.findViewById(R.id.start_time_picker);
        mEndTimePicker = (QLVTimePicker) timePage.findViewById(R.id.end_time_picker);
        mStartTimePicker.setIs24HourView(true);
        mEndTimePicker.setIs24HourView(true);
        // Both time listeners ignore callbacks until mListenerReady is set. A change to one picker
        // also rounds the other stored time down to ten minutes.
        mStartTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                if (mListenerReady) {
                    mStartTime = new LocalTime(hourOfDay, minute);
                    mEndTime = roundMinutes(mEndTime);
                }
            }
        });
        mEndTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                if (mListenerReady) {
                    mEndTime = new LocalTime(hourOfDay, minute);
                    mStartTime = roundMinutes(mStartTime);
                }
            }
        });

        mIntervalPicker = (NumberPicker) intervalPage.findViewById(R.id.interval_picker);
        mIntervalPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // The picker range is rebuilt per mode in showIntervalPage, so newVal is always an
                // index into the current mode's label array.
                mSelectedRepeatInterval = newVal;
            }
        });

        // Every child of mPages tagged "page" that contains a "page_done_button" view gets a
        // handler returning to the start page. Only the time page's confirm button rounds both
        // stored times first.
        for (int i = 0; i < mPages.getChildCount(); i++) {
            View child = mPages.getChildAt(i);
            if (PAGE_TAG.equals(child.getTag())) {
                View pageFinishButton = child.findViewWithTag(PAGE_BUTTON_TAG);
                if (pageFinishButton != null) {
                    pageFinishButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Ensure times fall on a 10 minute interval
                            if (v.getId() == R.id.time_picker_confirm_button) {
                                mStartTime = roundMinutes(mStartTime);
                                mEndTime = roundMinutes(mEndTime);
                            }
                            showStartPage();
                        }
                    });
                }
            }
        }

        // In edit mode createInstance already picked a radio id. A new recording starts with no
        // repeat.
        if (mSelectedRepeatMode != REPEAT_NEVER) {
            setSelectedRepeatMode(mSelectedRepeatMode);
        } else {
            setSelectedRepeatMode(R.id.mode_no_repeat);
        }
    }

    // Rounds down the minutes of a LocalTime to the nearest 10
    private LocalTime roundMinutes(LocalTime time) {
        // Example: 14:37 gives a remainder of 7 and becomes 14:30, while 14:40 stays unchanged.
        // Seconds and millis are left as they are.
        int minute = time.getMinuteOfHour() % 10;
        time = time.minusMinutes(minute);
        return time;
    }


    // Interval page
    private void showIntervalPage() {
        // Fills the interval picker with the labels of the current mode and selects the stored
        // index. There are no labels for the no-repeat mode, so it throws there.
        String[] labels;
        switch (mSelectedRepeatMode) {
            case R.id.mode_repeat_daily:
                labels = getResources().getStringArray(R.array.rec_tb_daily_repeat_intervals);
                break;
            case R.id.mode_repeat_weekly:
                labels = getResources().getStringArray(R.array.rec_tb_weekly_repeat_intervals);
                break;
            default:
                throw new IllegalStateException("Can not show interval page for repeat mode " + mSelectedRepeatMode);
        }

        Log.d(TAG, "Labels: " + Joiner.on(",").join(labels));
        Log.d(TAG, "selected index: " + String.valueOf(mSelectedRepeatInterval));

        // Cleared before resizing for the same NumberPicker range check as in the channel picker.
        mIntervalPicker.setDisplayedValues(null);
        mIntervalPicker.setMinValue(0);
        mIntervalPicker.setMaxValue(labels.length - 1);
        mIntervalPicker.setDisplayedValues(labels);
        mIntervalPicker.setWrapSelectorWheel(false);
        // mSelectedRepeatInterval must lie within 0 to labels.length - 1 here.
        // setSelectedRepeatMode resets it to 0 on every mode change for that reason.
        mIntervalPicker.setValue(mSelectedRepeatInterval);

        showPageById(R.id.page_interval);
    }

    // Time page
    private void showTimePage() {

        // The pickers are loaded before mListenerReady is set, so their change callbacks during
        // this setup don't rewrite the stored times on the first opening.
        mStartTimePicker.setCurrentHour(mStartTime.getHourOfDay());
        mStartTimePicker.setCurrentMinute(mStartTime.getMinuteOfHour());

        mEndTimePicker.setCurrentHour(mEndTime.getHourOfDay());
        mEndTimePicker.setCurrentMinute(mEndTime.getMinuteOfHour());

        mListenerReady = true;

        showPageById(R.id.page_time);
    }


    // Date page
    private void showDatePage() {
        // Limits picking to the span returned for now, extended by one day so the span's last day
        // stays selectable.
        Pair<DateTime, DateTime> interval = RequestUtils.durationForChannel(DateTime.now());
        mDatePicker.setSelectableDateInterval(new Interval(interval.first, interval.second.plusDays(1)));
        mDatePicker.setSelectedDate(mDate.toDateTimeAtStartOfDay());

        showPageById(R.id.page_date);
    }


    // Channel page
    private void showChannelPage() {
        // Names are built in mChannelLists order, which the list picker's listener relies on when
        // it maps a value back to a list.
        String[] channelListNames = new String[mChannelLists.size()];
        for (int i = 0, size = mChannelLists.size(); i < size; i++) {
            channelListNames[i] = mChannelLists.get(i).name;
        }

        mChannelListPicker.setDisplayedValues(null);
        mChannelListPicker.setMinValue(0);
        mChannelListPicker.setMaxValue(channelListNames.length - 1);
        mChannelListPicker.setDisplayedValues(channelListNames);
        mChannelListPicker.setWrapSelectorWheel(false);
        // mChannelList is one of the objects in mChannelLists, as onStart and the list picker only
        // assign elements of it, so indexOf finds it.
        mChannelListPicker.setValue(mChannelLists.indexOf(mChannelList));

        String[] channelNames = new String[mChannelList.size()];
        for (int i = 0, size = mChannelList.size(); i < size; i++) {
            channelNames[i] = mChannelList.get(i).name;
        }

        if (channelNames.length > 0) {
            mChannelPicker.setDisplayedValues(null);
            mChannelPicker.setMinValue(0);
            mChannelPicker.setMaxValue(channelNames.length - 1);
            mChannelPicker.setDisplayedValues(channelNames);
            mChannelPicker.setWrapSelectorWheel(false);
            // A channel missing from the shown list (indexOf returns -1) falls back to the first
            // entry.
            mChannelPicker.setValue(Math.max(0, mChannelList.indexOf(mChannel)));

            mChannelPicker.setVisibility(View.VISIBLE);
        } else {
            mChannelPicker.setVisibility(View.INVISIBLE);
        }

        showPageById(R.id.page_channel);
    }


    // Start page
    private void showStartPage() {
        // Refreshes the summary texts from the latest picker values before showing the start page
        // again.
        updateFieldsFor(mSelectedRepeatMode);

        showPageById(R.id.page_start);
    }

    private void showPageById(int id) {
        for (int i = 0; i < mPages.getChildCount(); i++) {
            View child = mPages.getChildAt(i);
            // Exactly the page whose id matches becomes visible. The others are set INVISIBLE, so
            // they keep their layout space.
            child.setVisibility(child.getId() == id ? View.VISIBLE : View.INVISIBLE);
        }
    }


    // UI update
    private void setSelectedRepeatMode(int mode) {
        // The field order is applied first, then the interval is reset only on a real mode change,
        // so reapplying the current mode in onViewCreated keeps an interval restored by
        // createInstance.
        switch (mode) {
            case R.id.mode_no_repeat:
                setFieldOrder(NO_REPEAT_FIELDS);
                break;
            case R.id.mode_repeat_daily:
                setFieldOrder(DAILY_REPEAT_FIELDS);
                break;
            case R.id.mode_repeat_weekly:
                setFieldOrder(WEEKLY_REPEAT_FIELDS);
                break;
            default:
                throw new IllegalStateException("Unknown repeat mode: " + mode);
        }

        if (mSelectedRepeatMode != mode) {
            // reset repeat interval
            mSelectedRepeatInterval = 0;
        }

        // The texts are updated with the new mode before it is stored. Storing it before check()
        // means the listener call that check() can trigger sees an unchanged mode and doesn't
        // reset the interval again.
        updateFieldsFor(mode);
        mSelectedRepeatMode = mode;

        mRepeatModes.check(mode);
    }

    private void setFieldOrder(int[] fieldOrder) {
        for (int i = 0; i < fieldOrder.length; i++) {
            View view = mFields.findViewById(fieldOrder[i]);
            // A field already at its target index stays put. Otherwise it is moved there, which
            // shifts only children after it, so earlier placements hold.
            if (mFields.indexOfChild(view) != i) {
                mFields.removeView(view);
                mFields.addView(view, i);
            }
        }
        for (int i = 0; i < mFields.getChildCount(); i++) {
            // Children not named in fieldOrder end up after the named ones and are hidden.
            mFields.getChildAt(i).setVisibility(i < fieldOrder.length ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void updateFieldsFor(int mode) {
        // Joda patterns: the full weekday name, then day.month.year, then 24-hour times.
        String date = mDate.toString("EEEE, dd.MM.YYYY");
        String startTime = mStartTime.toString("HH:mm");
        String endTime = mEndTime.toString("HH:mm");

        switch (mode) {
            case R.id.mode_no_repeat:
                mDateField.setText(getString(R.string.rec_tb_no_repeat_date, date));
                mTimeField.setText(getString(R.string.rec_tb_no_repeat_time, startTime, endTime));
                mIntervalField.setText("");
                break;
            case R.id.mode_repeat_daily:
                mDateField.setText(getString(R.string.rec_tb_daily_repeat_date, date));
                mTimeField.setText(getString(R.string.rec_tb_daily_repat_time, startTime, endTime));
                {
                    String[] intervals = getResources().getStringArray(R.array.rec_tb_daily_repeat_intervals);
                    // Indexed directly, so mSelectedRepeatInterval must be valid for this mode's
                    // array.
                    String interval = intervals[mSelectedRepeatInterval];
                    mIntervalField.setText(getString(R.string.rec_tb_daily_repeat_interval, interval));
                }
                break;
            case R.id.mode_repeat_weekly:
                mDateField.setText(getString(R.string.rec_tb_weekly_repeat_date, date));
                mTimeField.setText(getString(R.string.rec_tb_weekly_repeat_time, startTime, endTime));
                {
                    String[] intervals = getResources().getStringArray(R.array.rec_tb_weekly_repeat_intervals);
                    String interval = intervals[mSelectedRepeatInterval];
                    mIntervalField.setText(getString(R.string.rec_tb_weekly_repeat_interval, interval));
                }
                break;
            default:
                throw new IllegalStateException("Unknown repeat mode: " + mode);
        }
        // With no channel chosen yet, the field shows an empty string.
        mChannelField.setText(Strings.nullToEmpty(mChannel == null ? null : mChannel.name));
    }


    // Recording
    public Recording toRecording() {
        // The recording type code is 3 for a single recording and 4 for any repeating one.
        int recordingType = mSelectedRepeatMode == R.id.mode_no_repeat ? 3 : 4;
        Recording recording = new Recording(null, recordingType);
        recording.channel = mChannel;
        recording.startTime = mDate.toDateTime(mStartTime, DateTimeZone.getDefault());
        // in case the end time falls on the next day (for example for a 23:30-00:00 recording this will be true)
        if (mEndTime.isAfter(mStartTime)) {
            // Equal times also take the else branch. For example, 22:00 to 22:00 ends on the next
            // day, 24 hours later.
            recording.endTime = mDate.toDateTime(mEndTime, DateTimeZone.getDefault());
        } else {
            recording.endTime = mDate.plusDays(1).toDateTime(mEndTime, DateTimeZone.getDefault());
        }
        // The duration comes from the two full timestamps, so it already includes any roll over to
        // the next day.
        recording.duration = CronUtils.roundedDurationInSeconds(recording.startTime, recording.endTime);

        switch (mSelectedRepeatMode) {
            case R.id.mode_no_repeat:
                // A single recording carries an empty weekday array rather than null.
                recording.weekdays = new int[0];
                break;
            case R.id.mode_repeat_daily:
                switch (mSelectedRepeatInterval) {
                    case REPEAT_ALL_DAYS:
                        recording.weekdays = CronUtils.ALL_DAYS;
                        break;
                    case REPEAT_WEEKDAYS:
                        recording.weekdays = CronUtils.WEEKDAYS;
                        break;
                    case REPEAT_WEEKENDS:
                        recording.weekdays = CronUtils.WEEKENDS;
                        break;
                    default:
                        throw new IllegalStateException("Invalid repeat interval selected: " + mSelectedRepeatInterval);
                }
                recording.isPrivate = mMarkedAsPrivate;
                // Returns early after setting privacy, the same end state as the shared assignment
                // after the switch.
                return recording;
            case R.id.mode_repeat_weekly:
                // Converts the Monday-first index back to the Sunday-zero day: 0 gives 1 (Monday),
                // 6 gives 0 (Sunday).
                recording.weekdays = new int[]{(mSelectedRepeatInterval + 1) % 7};
                break;
            default:
                throw new IllegalStateException("Invalid repeat mode selected: " + mSelectedRepeatMode);
        }

        recording.isPrivate = mMarkedAsPrivate;
        return recording;
    }

}
