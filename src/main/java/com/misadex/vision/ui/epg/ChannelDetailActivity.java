/*
 * Shows one channel's programme events around a chosen date and time, loading them with a
 * ChannelWithEventsRequest and then a RecordingsIndicationRequest and feeding the result to an
 * EventTimelineAdapter inside an EventListFragment. When AuthManager reports a normal device it
 * uses a three-page ViewPager whose date and time picker pages are switched by radio tabs. On
 * large devices it uses a left drawer holding a DateTimePickerFragment and a
 * MediaDetailMenuFragment that shows the event nearest the chosen time. The state shared by all
 * paths is mSelectedDateTime plus mAutoRefresh; while auto refresh is on, each refreshEvents call
 * replaces the time with the TraxisClock time. Requests are tagged with TAG or TAG + "@event" so
 * onStop, and each new detail load, can cancel them.
 */
package com.misadex.vision.ui.epg;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.Recording;
import ch.brironex.tv.data.traxis.model.TimeEventGroup;
import ch.brironex.tv.data.utils.TraxisClock;
import ch.brironex.tv.traxis.model.MySportsEvent;

import com.android.volley.Response;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.ChannelWithEventsRequest;
import com.misadex.vision.traxis.requests.EventRequest;
import com.misadex.vision.traxis.requests.RecordingsByEvent;
import com.misadex.vision.traxis.requests.RecordingsIndicationRequest;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.QLVActivity;
import com.misadex.vision.ui.QLVCompanionActivity;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.common.LockableViewPager;
import com.misadex.vision.ui.common.QLVDatePicker;
import com.misadex.vision.ui.common.TimeUtils;
import com.misadex.vision.ui.events.EventTimelineAdapter;
import com.misadex.vision.ui.events.GroupedEventAdapter;
import com.misadex.vision.ui.mysports.MySportsDetailActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class ChannelDetailActivity extends QLVCompanionActivity
        implements EventListFragment.OnFilterSelectedListener, GroupedEventAdapter.OnEventClickListener {
    private static final String TAG = "ChannelDetailActivity";

    /**
     * Bundle keys under which onSaveInstanceState stores the selected time and the auto refresh
     * flag; onCreate and onRestoreInstanceState read them back.
     */
    private static final String STATE_SELECTED_DATE_TIME =
            "STATE_SELECTED_DATE_TIME";
    private static final String STATE_AUTO_REFRESH = "STATE_AUTO_REFRESH";

    /**
     * Page indices for the mobile ViewPager. The events page is index 0, so it is the page shown
     * first, and getItem and onPageSelected fall back to it for any unknown index.
     */
    private static final int VIEW_PAGER_DATE_PICKER = 1;
    private static final int VIEW_PAGER_TIME_PICKER = 2;
    private static final int VIEW_PAGER_EVENTS = 0;

    private DrawerLayout mDrawerLayout;
    private RadioGroup mTabs;
    private LockableViewPager mViewPager;
    private DatePickerFragment mDatePickerFragment;
    private TimePickerFragment mTimePickerFragment;

    private DateTimePickerFragment mDateTimePickerFragment;
    private EventListFragment mEventListFragment;

    private View mDrawerFrame;
    private View mContentFrame;

    private FragmentStatePagerAdapter mViewPagerAdapter;
    /**
     * Created once with the activity and reused by every show, hide and replace transaction; on
     * tablets it is placed into the layout by showMediaDetailMenuFragment.
     */
    private final MediaDetailMenuFragment mMediaDetailMenuFragment = new MediaDetailMenuFragment();

    /**
     * Time whose events are loaded; mAutoRefresh makes each refresh follow the current time
     * instead.
     */
    private DateTime mSelectedDateTime;
    private boolean mAutoRefresh;
    private Channel mChannel;
    /**
     * Starts empty and is replaced as a whole by onFilterSelected, then passed unchanged to each
     * ChannelWithEventsRequest.
     */
    private List<String> mSelectedFilters = new ArrayList<>();
    private EventTimelineAdapter mEventTimelineAdapter;
    /**
     * mMedia holds the detailed Media returned by EventRequest, while mMediaRef is the list item
     * last opened in the detail panel, whose flag the recording listener updates.
     */
    private Media mMedia;
    private Media mMediaRef;
    private TextView mEpgChannelActionBarDate;
    private View mActionBarView;

    /**
     * Opens the channel at the current time with auto refresh on, so the list keeps following the
     * clock.
     */
    public static Intent createIntent(Channel channel) {
        return createIntent(channel, DateTime.now(), true);
    }

    /**
     * Opens the channel at a fixed time, with auto refresh off.
     */
    public static Intent createIntent(Channel channel, DateTime time) {
        return createIntent(channel, time, false);
    }

    /**
     * The extra keys must match the ones onCreate reads; the time travels as epoch milliseconds
     * and is turned back into a DateTime there.
     */
    private static Intent createIntent(Channel channel, DateTime time, boolean autoRefresh) {
        Intent intent = new Intent("ch.yuu.tv.epg.channel.detail.VIEW");
        intent.putExtra("ch.yuu.tv.CHANNEL", channel);
        intent.putExtra("ch.yuu.tv.TIME", time.getMillis());
        intent.putExtra("ch.yuu.tv.AUTO_REFRESH", autoRefresh);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.epg_channel_detail_activity);

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // After recreation, a saved auto refresh flag discards the saved time in favour of now;
        // otherwise the saved DateTime is restored.
        if (savedInstanceState != null) {
            mAutoRefresh = savedInstanceState.getBoolean(STATE_AUTO_REFRESH, false);
            if (mAutoRefresh) {
                mSelectedDateTime = DateTime.now();
            } else {
                mSelectedDateTime = new DateTime(savedInstanceState.getSerializable(STATE_SELECTED_DATE_TIME));
            }
        } else {
            // On a fresh start the intent's time is used, defaulting to now if the extra is
            // missing; auto refresh defaults to off.
            mSelectedDateTime = new DateTime(getIntent().getLongExtra("ch.yuu.tv.TIME", DateTime.now().getMillis()));
            mAutoRefresh = getIntent().getBooleanExtra("ch.yuu.tv.AUTO_REFRESH", false);
        }

        // The channel always comes from the intent, even after recreation, and is needed by both
        // layout paths and by every refresh.
        mChannel = getIntent().getExtras().getParcelable("ch.yuu.tv.CHANNEL");

        // Normal devices create the list fragment here so the pager adapter can hand it out; other
        // devices take the one already placed in the layout.
        if (AuthManager.getDevice().isNormal()) {
            mEventListFragment = EventListFragment.createInstance();
        } else {
            mEventListFragment = (EventListFragment) getFragmentManager()
                    .findFragmentById(R.id.event_list_fragment);
        }

        mEventListFragment.setOnFilterSelectedListener(this);

        // The adapter is attached before either layout path runs, because refreshEvents and
        // onEventClick read it through the list fragment and the field.
        mEventTimelineAdapter = new EventTimelineAdapter(this, R.layout.event_time_group,
                true);
        mEventTimelineAdapter.setPlaceholderEnabled(true);
        mEventListFragment.setAdapter(mEventTimelineAdapter);
        mEventTimelineAdapter.setOnEventClickListener(this);

        if (AuthManager.getDevice().isNormal()) {
            onCreateMobile();
        } else {
            onCreateTablet();
        }

        // When the detail menu changes a recording, the list item last opened gets its flag set if
        // the group has either an event or a series recording, and the list is redrawn to show it.
        if (mMediaDetailMenuFragment != null) {
            mMediaDetailMenuFragment.setRecordingListener(new MediaDetailMenuFragment.RecordingListener() {
                @Override
                public void updateRecording(Media media, Recording.Group group, boolean isEvent) {

                    // recorded flag
                    mMediaRef.setFlag(1048576,
                            group.hasEventRecording()||group.hasSeriesRecording());
                    if (mEventTimelineAdapter != null) {
                        mEventTimelineAdapter.notifyDataSetChanged();
                    }
                }
            });

        }

        // First load; onResume also calls refreshEvents, and its tagged requests are what onStop
        // cancels.
        refreshEvents();
    }

    /**
     * Tablet layout: custom action bar with the channel name and a calendar button, a left drawer
     * holding the date-time picker, and content that slides with the drawer.
     */
    private void onCreateTablet() {
        Preconditions.checkArgument(AuthManager.getDevice().isLarge(), "only available on tablet");

        mDrawerLayout = (DrawerLayout) findViewById(R.id.epg_channel_drawer_layout);
        mDrawerFrame = mDrawerLayout.findViewById(R.id.epg_left_drawer);
        mContentFrame = mDrawerLayout.findViewById(R.id.epg_channel_content_frame);

        ActionBar actionBar = getActionBar();
        // The custom action bar view is inflated only once and reused if this runs again.
        if (mActionBarView == null) {
            mActionBarView = getLayoutInflater().inflate(R.layout.channel_detail_action_bar,
                    null);
        }

        actionBar.setCustomView(mActionBarView);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP |
                ActionBar.DISPLAY_SHOW_CUSTOM);

        findViewById(R.id.epg_channel_action_bar_calendar)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleCalendarDrawer();
                    }
                });

        // The picker starts from the selected time converted to the device's default time zone.
        mDateTimePickerFragment =
                DateTimePickerFragment.createInstance(mSelectedDateTime.withZone(DateTimeZone.getDefault()));
        mDateTimePickerFragment.setOnDismissListener(new DateTimePickerFragment.OnDismissListener() {
            @Override
            public void onApply(DateTime dateTime, boolean autoRefresh) {
                mAutoRefresh = autoRefresh;
                mSelectedDateTime = dateTime;
                hideMediaDetailMenuFragment();
                toggleCalendarDrawer();
                showTimeSelection(dateTime);
                refreshEvents();
            }

            @Override
            public void onCancel() {
                toggleCalendarDrawer();
            }
        });

        mDrawerLayout.setDrawerListener(new QLVActivity.OptionMenuDrawerListener(this) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // The superclass handler runs only while the drawer frame has no width. The
                // content is shifted by the same fraction of the drawer width, for example 0.5 ×
                // 400 px = 200 px.
                if (mDrawerFrame.getWidth() == 0) {
                    super.onDrawerSlide(drawerView, slideOffset);
                }

                // move the content along with the drawer
                float translation = slideOffset * mDrawerFrame.getWidth();
                mContentFrame.setTranslationX(translation);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (mDrawerFrame.getWidth() == 0) {
                    super.onDrawerOpened(drawerView);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        });

        mEpgChannelActionBarDate =
                (TextView) mActionBarView.findViewById(R.id.channel_action_bar_date);
        if (!Strings.isNullOrEmpty(mChannel.name)) {
            TextView title = (TextView) mActionBarView.findViewById(
                    R.id.epg_channel_action_bar_title);
            title.setText(mChannel.name);
        }

        // Two separate transactions: the first puts the picker into the drawer container, the
        // second hides it; toggleCalendarDrawer shows it again before opening the drawer.
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.epg_left_drawer, mDateTimePickerFragment)
                .commit();
        fragmentManager.beginTransaction()
                .hide(mDateTimePickerFragment)
                .commit();
    }

    /**
     * Shows the picker fragment and closes the event list's own drawer if it is open, then toggles
     * the left drawer. When opening, it resets the picker to now under auto refresh, otherwise to
     * the selected time.
     */
    private void toggleCalendarDrawer() {
        Preconditions.checkArgument(AuthManager.getDevice().isLarge(), "Only available on Tablet!");

        getFragmentManager().beginTransaction()
                .show(mDateTimePickerFragment)
                .commit();

        if (mEventListFragment.isDrawerOpen()) {
            mEventListFragment.toggleDrawer();
        }

        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            mDateTimePickerFragment.setSelectedDateTime(mAutoRefresh ? DateTime.now() : mSelectedDateTime);
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    /**
     * Mobile layout: a locked pager with the event list, date picker and time picker pages, kept
     * in step with the date and time radio tabs.
     */
    private void onCreateMobile() {
        Preconditions.checkArgument(AuthManager.getDevice().isNormal(), "only available on mobile");

        if (!Strings.isNullOrEmpty(mChannel.name)) {
            setTitle(mChannel.name);
        }

        mViewPager = (LockableViewPager) findViewById(R.id.pager);
        mViewPager.setLocked(true);
        mDatePickerFragment = DatePickerFragment.createInstance(mSelectedDateTime);
        mDatePickerFragment.setOnDateChangedListener(new QLVDatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(QLVDatePicker qlvDatePicker, int year, int month, int day) {
                // Only the date changes; the time of day is kept. Auto refresh stays on only if it
                // was on and the new date is today, so picking tomorrow turns it off.
                mSelectedDateTime = mSelectedDateTime.withDate(year, month, day);
                mAutoRefresh = mAutoRefresh && mSelectedDateTime.toLocalDate().equals(new LocalDate());
                refreshEvents();
                mViewPager.setCurrentItem(VIEW_PAGER_EVENTS);
            }
        });
        mTimePickerFragment =
                TimePickerFragment.createInstance(mSelectedDateTime.getHourOfDay(),
                        mSelectedDateTime.getMinuteOfHour());
        mTimePickerFragment.setOnDismissListener(new TimePickerFragment.OnDismissListener() {
            @Override
            public void onApply(int hourOfDay, int minuteOfHour, boolean autoFocus) {
                // Auto refresh survives only if it was on and the picker's flag is true. Seconds
                // and milliseconds are zeroed, so 20:15 becomes 20:15:00.000.
                mAutoRefresh = mAutoRefresh && autoFocus;
                mSelectedDateTime = mSelectedDateTime.withTime(hourOfDay, minuteOfHour, 0, 0);
                refreshEvents();
                mViewPager.setCurrentItem(VIEW_PAGER_EVENTS);
            }

            @Override
            public void onCancel() {
                mViewPager.setCurrentItem(VIEW_PAGER_EVENTS);
            }
        });

        // Maps page indices to the three fragment fields, so the pager shows the same instances
        // the listeners above update.
        mViewPagerAdapter = new FragmentStatePagerAdapter(getFragmentManager()) {
            @Override
            public Fragment getItem(int i) {
                switch (i) {
                    case VIEW_PAGER_DATE_PICKER:
                        return mDatePickerFragment;
                    case VIEW_PAGER_TIME_PICKER:
                        return mTimePickerFragment;
                    case VIEW_PAGER_EVENTS:
                    default:
                        return mEventListFragment;
                }
            }

            @Override
            public int getCount() {
                return 3;
            }
        };
        mViewPager.setAdapter(mViewPagerAdapter);
        // With three pages a limit of 2 keeps every page alive, so the picker fragments held in
        // fields stay attached while the list is shown.
        mViewPager.setOffscreenPageLimit(mViewPagerAdapter.getCount() - 1);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Each time a picker page is selected, it is reset to now under auto refresh or to
                // the selected time, and the matching tab is checked; selecting the events page
                // clears the tabs.
                switch (position) {
                    case VIEW_PAGER_DATE_PICKER:
                        mDatePickerFragment.setSelectedDate(mAutoRefresh ? DateTime.now() : mSelectedDateTime);
                        mTabs.check(R.id.tab_date);
                        break;
                    case VIEW_PAGER_TIME_PICKER:
                        DateTime time = mAutoRefresh ? DateTime.now() : mSelectedDateTime;
                        mTimePickerFragment.setSelectedTime(time.getHourOfDay(),
                                time.getMinuteOfHour());
                        mTabs.check(R.id.tab_time);
                        break;
                    case VIEW_PAGER_EVENTS:
                    default:
                        mTabs.clearCheck();
                        break;
                }
            }
        });

        mTabs = (RadioGroup) findViewById(R.id.tabs);
        // clearCheck from the page listener arrives here with -1 and lands in the default case,
        // which returns the pager to the events page.
        mTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.tab_date:
                        mViewPager.setCurrentItem(VIEW_PAGER_DATE_PICKER);
                        break;
                    case R.id.tab_time:
                        mViewPager.setCurrentItem(VIEW_PAGER_TIME_PICKER);
                        break;
                    default:
                        mViewPager.setCurrentItem(VIEW_PAGER_EVENTS);
                        break;
                }
            }
        });
    }

    /**
     * On large devices the tapped event opens in the side detail panel; elsewhere it starts either
     * the sports detail activity, for sports matches, or the generic media detail activity.
     */
    @Override
    public void onEventClick(int groupPosition, int eventPosition) {

        Media media = mEventTimelineAdapter.getItem(groupPosition).events.get(eventPosition);
        if(AuthManager.getDevice().isLarge()){
           updateMediaDetail(media,groupPosition,eventPosition);
        }else {
            if (media.isSportsMatch) {
                startActivity(MySportsDetailActivity.createIntent(this,
                        MySportsEvent.createFromMedia(media)));

            } else {
                startActivity(MediaDetailActivity.createIntent(media));
            }
        }

    }

    private void updateMediaDetail(final Media paraMediaRef ,int groupPosition,int eventPosition) {
        mEventListFragment.setHighlighted(groupPosition, eventPosition);
        mMediaDetailMenuFragment.showActivityIndicator();
        Traxis.cancelAll(TAG + "@event");
        mMediaRef = paraMediaRef;

        Traxis.add(new EventRequest(paraMediaRef.id,
                AuthManager.getInstance().getProfileContext(),
                new Response.Listener<Media>() {
                    @Override
                    public void onResponse(Media media) {
                        mMedia = media;
                        mMediaDetailMenuFragment.update(media);
                        Traxis.add(new RecordingsByEvent(
                                        media.id,
                                        AuthManager.getInstance().getProfileContext(),
                                        new Response.Listener<Recording.Group>() {
                                            @Override
                                            public void onResponse(Recording.Group response) {
                                                mMediaDetailMenuFragment.updateRecording(response);
                                            }
                                        },
                                        new ErrorListener(ChannelDetailActivity.this)),
                                TAG + "@event");
                    }
                },
                new ErrorListener(this)),
                TAG + "@event");
    }

    /**
     * Formats the time in the default zone. Mobile shows date and time on the two tabs; on a
     * tablet the action bar label reads "date time", and it is skipped while that view is still
     * unset.
     */
    private void showTimeSelection(DateTime dateTime) {
        String dateString = TimeUtils.formatDateNicely(dateTime.withZone(DateTimeZone.getDefault()),
                this);
        String timeString = TimeUtils.formatTimeNicely(dateTime.withZone(DateTimeZone.getDefault()),
                this);
        if (AuthManager.getDevice().isNormal()) {
            ((RadioButton) mTabs.findViewById(R.id.tab_date)).setText(dateString);
            ((RadioButton) mTabs.findViewById(R.id.tab_time)).setText(timeString);
        } else if (mEpgChannelActionBarDate != null) {
            mEpgChannelActionBarDate.setText(String.format("%s %s", dateString, timeString));
        }
    }

    @Override
    public void onFilterSelected(List<String> selectedFilters) {
        mSelectedFilters = selectedFilters;
        refreshEvents();
    }

    /**
     * Clears the list, shows it, moves to the clock time under auto refresh and updates the label.
     * It then loads the channel's event groups and, inside that reply, the set of recorded media
     * ids for the channel at that time.
     */
    private void refreshEvents() {
        mEventListFragment.clear();
        setEventListVisibility(true);

        if (mAutoRefresh) {
            mSelectedDateTime = TraxisClock.getInstance().getDateTime();
        }
        showTimeSelection(mSelectedDateTime);

        // Captured so both callbacks scroll and query using the time of this request, even if
        // mSelectedDateTime changes before they answer.
        final DateTime originalDateTime = mSelectedDateTime;
        Traxis.add(new ChannelWithEventsRequest(
                        mChannel,
                        mSelectedFilters,
                        new Response.Listener<List<TimeEventGroup>>() {
                            @Override
                            public void onResponse(final List<TimeEventGroup> eventGroups) {
                                Traxis.add(RecordingsIndicationRequest
                                                .recordingsIndicationsForChannel(originalDateTime, mChannel.id,
                                                        new Response.Listener<Set<String>>() {
                                                            @Override
                                                            public void onResponse(Set<String> response) {
                                                                Set<String> mediaIds = response;

                                                                // The adapter gets the new groups before any
                                                                // scrolling, because findClosestPosition searches
                                                                // the adapter's data.
                                                                mEventTimelineAdapter.reset(eventGroups);
                                                                if (!eventGroups.isEmpty()) {
                                                                    setEventListVisibility(true);

                                                                    GroupedEventAdapter.PositionMetadata metadata =
                                                                            mEventTimelineAdapter.findClosestPosition(originalDateTime);
                                                                    int eventHeight = getResources()
                                                                            .getDimensionPixelSize(R.dimen.event_height);
                                                                    int gridSpacing = getResources()
                                                                            .getDimensionPixelSize(R.dimen.epg_grid_spacing);

                                                                    // Pixel offset of the closest event inside its
                                                                    // group. For eventPosition 3, eventHeight 100 and
                                                                    // gridSpacing 8, this gives 3×100 + (1 + 3/2)×8 =
                                                                    // 300 + 16 = 316, and the group is scrolled by -316.
                                                                    int offset =
                                                                            metadata.eventPosition * eventHeight +
                                                                                    (1 + metadata.eventPosition / 2) * gridSpacing;
                                                                    mEventListFragment.scrollToPositionWithOffset(
                                                                            metadata.groupPosition, -offset);
                                                                    // On tablets the detail fragment is attached first,
                                                                    // because updateMediaDetail at once calls into it,
                                                                    // and then the event nearest the chosen time is
                                                                    // loaded.
                                                                    if (AuthManager.getDevice().isLarge()) {
                                                                        showMediaDetailMenuFragment();

                                                                        updateMediaDetail(eventGroups.get(metadata.groupPosition).events.get(metadata.eventPosition),
                                                                                metadata.groupPosition,
                                                                                metadata.eventPosition);
                                                                    }


                                                                    // mark recorded events
                                                                    for(TimeEventGroup timeEventGroup : eventGroups) {
                                                                        // Each media's flag is set to true or false by
                                                                        // membership in the id set, so flags left from an
                                                                        // earlier load are cleared as well as set.
                                                                        for(Media media : timeEventGroup.events) {
                                                                            media.setFlag(1048576,
                                                                                    mediaIds.contains(media.id));
                                                                        }
                                                                    }

                                                                    mEventTimelineAdapter.notifyDataSetChanged();
                                                                } else {
                                                                    // No events: the list and the detail panel are both
                                                                    // hidden.
                                                                    setEventListVisibility(false);
                                                                }
                                                            }
                                                        },
                                                        new ErrorListener(ChannelDetailActivity.this)),
                                        TAG);
                            }
                        }, new ErrorListener(this)),
                TAG);
    }

    /**
     * Adds a show or hide only when the detail fragment's hidden state differs from the wanted
     * one; otherwise the committed transaction is empty.
     */
    private void setEventListVisibility(boolean isVisible) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        mEventListFragment.setEventListVisibility(isVisible);
        if (mMediaDetailMenuFragment != null) {
            if (isVisible && mMediaDetailMenuFragment.isHidden()) {
                transaction.show(mMediaDetailMenuFragment);
            } else if (!isVisible && !mMediaDetailMenuFragment.isHidden()) {
                transaction.hide(mMediaDetailMenuFragment);
            }
        }
        transaction.commit();
    }

    /**
     * Replaces the detail container with the shared fragment. executePendingTransactions makes the
     * fragment attached before the caller goes on to update it.
     */
    private void showMediaDetailMenuFragment() {
        Preconditions.checkArgument(AuthManager.getDevice().isLarge(), "only available for tablet");

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.event_detail_content, mMediaDetailMenuFragment);
        transaction.show(mMediaDetailMenuFragment);
        transaction.commit();
        fragmentManager.executePendingTransactions();
    }

    /**
     * Only hides the fragment; it stays attached, so showMediaDetailMenuFragment can show it again
     * later.
     */
    private void hideMediaDetailMenuFragment() {
        Preconditions.checkArgument(AuthManager.getDevice().isLarge(), "only available for tablet");

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.hide(mMediaDetailMenuFragment);
        transaction.commit();
    }

    @Override
    protected void onStop() {
        Traxis.cancelAll(TAG);
        Traxis.cancelAll(TAG + "@event");
        super.onStop();

        Fragment dialog = getFragmentManager().findFragmentByTag("recording_dialog_fragment");
        if (dialog != null) {
            getFragmentManager().beginTransaction().hide(dialog);
        }
    }

    @Override
    protected void onResume() {
        // Each return to the foreground reloads the events, which also picks up the current clock
        // time when auto refresh is on.
        super.onResume();
        setOptionsMenuIconSelected(false);
        refreshEvents();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(STATE_SELECTED_DATE_TIME, mSelectedDateTime);
        outState.putBoolean(STATE_AUTO_REFRESH, mAutoRefresh);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey(STATE_SELECTED_DATE_TIME)) {
            mSelectedDateTime = (DateTime) savedInstanceState.getSerializable(
                    STATE_SELECTED_DATE_TIME);
        }
        if (savedInstanceState.containsKey(STATE_AUTO_REFRESH)) {
            mAutoRefresh = savedInstanceState.getBoolean(STATE_AUTO_REFRESH);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.default_actions, menu);
        prepareOptionsMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                startActivity(MainActivity.createIntentForMenuPoint(R.id.menu_epg));
                finish();
                return true;
            case R.id.action_menu:
                mEventListFragment.toggleDrawer();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleReturningOnline() {
        refreshEvents();
    }

}
