/*
 * Assembles the program-guide screen: an event list with a filter drawer, date and time pickers, a
 * channel-list chooser and, on large devices, a detail pane with a picture-in-picture player.
 * Layout branches on AuthManager.getDevice(): normal devices get a locked view pager driven by
 * radio tabs, other devices get a left drawer opened from a custom action bar. The first onResume
 * after view creation runs ChannelsRequest, then mChannelsResponseListener runs
 * ChannelListsRequest and calls setSelectedChannelList, which ends in refreshEvents. refreshEvents
 * reads the shared fields mSelectedDateTime, mAutoRefresh, mSelectedChannelList and
 * mSelectedFilters to request events by channel or by time. A long press enters an edit mode that
 * works on mDraftChannelList until OK saves it or back discards it; requests carry TAG or
 * TAG_EVENT so onPause can cancel them.
 */
package com.misadex.vision.ui.epg;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.ChannelEventGroup;
import ch.brironex.tv.data.traxis.model.EventGroup;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.Recording;
import ch.brironex.tv.data.traxis.model.TimeEventGroup;
import ch.brironex.tv.data.utils.TraxisClock;
import ch.brironex.tv.traxis.model.ChannelList;
import ch.brironex.tv.traxis.model.MySportsEvent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Preconditions;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.ChannelListsRequest;
import com.misadex.vision.traxis.requests.ChannelsRequest;
import com.misadex.vision.traxis.requests.DeviceRequest;
import com.misadex.vision.traxis.requests.EventRequest;
import com.misadex.vision.traxis.requests.EventsByChannelRequest;
import com.misadex.vision.traxis.requests.EventsByTimeRequest;
import com.misadex.vision.traxis.requests.RecordingsByEvent;
import com.misadex.vision.traxis.requests.RecordingsIndicationRequest;
import com.misadex.vision.traxis.requests.UpdateChannelListRequest;
import com.misadex.vision.traxis.rules.LinearRules;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.QLVActivity;
import com.misadex.vision.ui.QLVCompanionActivity;
import com.misadex.vision.ui.common.AlertDialogBuilder;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.common.LockableViewPager;
import com.misadex.vision.ui.common.QLVDatePicker;
import com.misadex.vision.ui.common.TimeUtils;
import com.misadex.vision.ui.events.EventChannelAdapter;
import com.misadex.vision.ui.events.EventTimelineAdapter;
import com.misadex.vision.ui.events.GroupedEventAdapter;
import com.misadex.vision.ui.mysports.MySportsDetailActivity;
import com.misadex.vision.ui.player.PipWrapper;
import com.misadex.vision.ui.player.TelviNexPlayer;
import com.misadex.vision.ui.settings.ProfilePreferences;
import com.misadex.vision.ui.style.ActionBarUtil;
import com.misadex.vision.ui.style.Enabler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDate;

/**
 * The fragment that combines all parts of the electronic program guide.
 */
public class EPGMainFragment extends Fragment
        implements EventListFragment.OnFilterSelectedListener, GroupedEventAdapter.OnEventClickListener, GroupedEventAdapter.OnEventGroupClickListener, GroupedEventAdapter.OnEventGroupLongClickListener {

    /**
     * Used both as the log tag and as the Traxis request tag for channel and event-list loads,
     * which onPause cancels in bulk.
     */
    private static String TAG = "EPGMainFragment";

    /**
     * Separate tag for detail-pane requests, so updateMediaDetailEvent can cancel an earlier
     * selection's requests without dropping a running event-list load.
     */
    private static String TAG_EVENT = TAG + "@event";

    /**
     * Bundle key read in onCreate; the value is the selected time as epoch milliseconds.
     */
    private static final String STATE_SELECTED_DATE_TIME = "STATE_SELECTED_DATE_TIME";

    /**
     * Bundle key read in onCreate to restore whether the guide follows the clock.
     */
    private static final String STATE_AUTO_REFRESH = "STATE_AUTO_REFRESH";

    /**
     * Page indices of the mobile view pager; getItem maps each to a fragment and any other index
     * falls back to the event list.
     */
    private static final int VIEW_PAGER_EVENTS = 0;

    private static final int VIEW_PAGER_DATE_PICKER = 1;

    private static final int VIEW_PAGER_TIME_PICKER = 2;

    /**
     * Must stay the highest index, since getCount returns it plus one, giving four pages.
     */
    private static final int VIEW_PAGER_CHANNEL_LISTS = 3;
    /**
     * Logical channel number that setFirstMySportsChannelPositionFromChannelList looks for when
     * locating the sports channel.
     */
    private static final int MY_SPORTS_FIRST_CHANNEL_LCN = 201;

    /**
     * Alpha of an action bar icon while the left drawer is closed.
     */
    private static final float ALPHA_OPAQUE = 1.0f;

    /**
     * Alpha of the tapped icon at full drawer opening; onDrawerSlide interpolates 1.0 - 0.5 *
     * offset, so offset 0.5 gives 0.75.
     */
    private static final float ALPHA_TRANSLUCENT = 0.5f;

    /**
     * Empty means channel mode (EventsByChannelRequest and mEventChannelAdapter); any entry
     * switches refreshEvents to EventsByTimeRequest and the timeline adapter.
     */
    private List<String> mSelectedFilters = new ArrayList<>();

    /**
     * When true, and prime time is not forced, refreshEvents replaces mSelectedDateTime with the
     * current TraxisClock time before loading.
     */
    private boolean mAutoRefresh;

    private ChannelList mSelectedChannelList;

    private EventTimelineAdapter mEventTimelineAdapter;

    private EventChannelAdapter mEventChannelAdapter;

    private FragmentStatePagerAdapter mViewPagerAdapter;

    /**
     * Set at the end of onViewCreated and consumed by the next onResume, so only the first resume
     * after a new view runs the full channel and channel-list load; later resumes just call
     * refreshEvents.
     */
    private boolean mLoadAll;

    /**
     * Set only by showPrimeTime; makes onViewCreated jump to the prime-time hour and stops
     * refreshEvents from overriding the time with the clock.
     */
    private boolean mForcePrimeTime;

    /**
     * One-shot request set by showMySportChannel; the channel-mode response in refreshEvents jumps
     * to the sports channel and then clears it.
     */
    private boolean mShowMySportsChannel;

    /**
     * Row index of the sports channel within the selected list; -1 means it was not found in the
     * last used list.
     */
    private int mFirstMySportChannelPosition;

    private Profile profile;

    /**
     * Only factory shown; the profile is held in a plain field, and onCreate finishes the host
     * activity if it is null.
     */
    public static EPGMainFragment createInstance(Profile profile) {
        EPGMainFragment fragment = new EPGMainFragment();
        fragment.setProfile(profile);
        return fragment;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Restores the selected time and auto-refresh flag from the bundle when one exists; otherwise,
     * if no time is held yet, starts at the current clock time with auto-refresh on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (profile == null) {
            // Returning here skips creating ProfilePreferences, which needs the profile.
            getActivity().finish();
            return;
        }
        mProfilePreferences = new ProfilePreferences(getActivity(), this.profile);
        if (savedInstanceState != null) {
            // new DateTime(long) places the restored instant in the default zone.
            mSelectedDateTime = new DateTime(savedInstanceState.getLong(STATE_SELECTED_DATE_TIME));
            mAutoRefresh = savedInstanceState.getBoolean(STATE_AUTO_REFRESH);
        } else if (mSelectedDateTime == null) {
            // Converted to the device zone so date and time labels show local wall-clock values.
            mSelectedDateTime = TraxisClock.getInstance().getDateTime().withZone(DateTimeZone.getDefault());
            mAutoRefresh = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without this the framework would not call onCreateOptionsMenu or onPrepareOptionsMenu
        // for this fragment.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.epg_fragment, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels both request groups so no response reaches a paused fragment and alters its
        // views.
        Traxis.cancelAll(TAG);
        Traxis.cancelAll(TAG_EVENT);
        ActionBarUtil.resetMainActionBar(getActivity());
        // On large devices both the filter drawer and the left drawer are closed, so the screen
        // comes back with neither open.
        if (AuthManager.getDevice().isLarge()){
            if(mEventListFragment.isDrawerOpen()){
                mEventListFragment.toggleDrawer();
            }
            if(mDrawerLayout.isDrawerOpen(Gravity.LEFT)){
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            }
        }
    }

    /**
     * Inflates the custom bar view once and reuses it; the view must be installed with
     * setCustomView before its buttons can be found through the activity, which is why listeners
     * are attached after.
     */
    private void setupTabletActionBar(ActionBar actionBar) {
        Preconditions.checkArgument(AuthManager.getDevice().isLarge(), "must be a tablet");
        if(mActionBarView == null) {
            mActionBarView = getActivity().getLayoutInflater().inflate(R.layout.epg_action_bar, null);
        }
        actionBar.setCustomView(mActionBarView);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // Each button first updates icon alphas, then hides the main menu, then flips its drawer
        // content.
        getActivity().findViewById(R.id.epg_action_bar_calendar).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switchBarIconsVisibility(v);
                hideMainMenu();
                toggleCalendarDrawer();
            }
        });

        getActivity().findViewById(R.id.epg_action_bar_channels).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switchBarIconsVisibility(v);
                hideMainMenu();
                toggleChannelsDrawer();
            }
        });
    }

    private View mActionBarView;

    private View mEditModeActionBarView;

    /**
     * Tracks the last tapped icon; when a different icon is tapped while the drawer is already
     * open, no slide event follows, so alphas are set here. Example: calendar open (calendar at
     * 0.5), tap channels: calendar returns to 1.0, channels drops to 0.5 and the drawer stays open
     * with new content.
     */
    private void switchBarIconsVisibility(View view) {
        if (mClickedActionBarView != null && mClickedActionBarView != view) {
            mClickedActionBarView.setAlpha(ALPHA_OPAQUE);
            if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                view.setAlpha(ALPHA_TRANSLUCENT);
            }
        }
        mClickedActionBarView = view;
    }

    /**
     * Swaps in the edit-mode bar view, inflated once, and hides the home icon and up arrow; the
     * back button leaves edit mode without saving.
     */
    private void setupEditModeActionBar(ActionBar actionBar) {
        final Activity activity = getActivity();
        if(mEditModeActionBarView == null) {
            mEditModeActionBarView = activity.getLayoutInflater().inflate(R.layout.epg_edit_mode_action_bar, null);
        }
        actionBar.setCustomView(mEditModeActionBarView);

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        actionBar.setIcon(android.R.color.transparent);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        // On large devices the add button is shown first and swapped for the edit label after it
        // opens the add-channel panel.
        if (AuthManager.getDevice().isLarge()){
            activity.findViewById(R.id.epg_action_bar_edit_channel_list).setVisibility(View.GONE);
            activity.findViewById(R.id.epg_action_bar_add_channel).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.epg_action_bar_add_channel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // show add channel window (edit channel list mode)
                    mAddChannelView.setChannelListName(mSelectedChannelList.name);
                    // The add-channel panel is seeded from mDraftChannelList, which
                    // onEventGroupLongClick has filled before this bar is set up.
                    showAddChannelContent();
                    activity.findViewById(R.id.epg_action_bar_add_channel).setVisibility(View.GONE);
                    activity.findViewById(R.id.epg_action_bar_edit_channel_list).setVisibility(View.VISIBLE);
                }
            });
        } else {
            activity.findViewById(R.id.epg_action_bar_edit_channel_list).setVisibility(View.VISIBLE);
        }

        activity.findViewById(R.id.epg_action_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false discards the draft and reloads the unchanged list.
                leaveEditMode(false);
            }
        });
    }

    private View mContentFrame;
    private View mDrawerFrame;
    private DrawerLayout mDrawerLayout;

    /**
     * Casts the host to MainActivity, so this fragment must be hosted by one.
     */
    private void hideMainMenu() {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.hideMainMenu();
    }

    /**
     * Record which fragment fills the open left drawer; the toggle methods keep at most one true
     * and onDrawerClosed resets both.
     */
    private boolean mCalendarDrawerIsActive = false;
    private boolean mChannelDrawerIsActive = false;
    private ProfilePreferences mProfilePreferences;
    /**
     * Builds the parts shared by both layouts (add-channel view, channel-lists fragment, event
     * list, both adapters and the edit listener), applies forced prime time, then runs the
     * device-specific setup. Data loading is left to onResume through mLoadAll.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAddChannelView = (AddChannelView) view.findViewById(R.id.add_channel);
        mAddChannelLeftOverlay = view.findViewById(R.id.add_channel_overlay_left);

        mAddChannelAdapter = new AddChannelAdapter(getActivity());
        mAddChannelView.setAdapter(mAddChannelAdapter);

        mChannelListsFragment = ChannelListsFragment.createInstance();
        mChannelListsAdapter = new ArrayAdapter<ChannelList>(getActivity(), R.layout.epg_channel_list_item);
        mChannelListsFragment.setListAdapter(mChannelListsAdapter);
        mEventListFragment = EventListFragment.createInstance();
        mEventListFragment.setOnFilterSelectedListener(this);
        // The number of events shown per channel row comes from an integer resource.
        mEventChannelAdapter = new EventChannelAdapter(getActivity(),
                R.layout.event_channel_group,
                getResources().getInteger(R.integer.epg_events_per_channel),
                true);
        mEventTimelineAdapter = new EventTimelineAdapter(getActivity(), R.layout.event_time_group, true);
        mEventChannelAdapter.setOnEventClickListener(this);
        mEventChannelAdapter.setOnEventGroupClickListener(this);
        mEventChannelAdapter.setOnEventGroupLongClickListener(this);
        mEventChannelAdapter.setPlaceholderEnabled(true);
        mEventTimelineAdapter.setOnEventClickListener(this);
        mEventTimelineAdapter.setPlaceholderEnabled(true);

        // Keeps mDraftChannelList in step with the rows the user edits: a removal re-enables the
        // channel in the add-channel list, an insertion disables it so it cannot be added twice,
        // and a swap reorders the draft. The mEditModeActive guards leave the draft, which is null
        // before the first edit, untouched outside edit mode.
        mEventChannelAdapter.setOnEditListener(new GroupedEventAdapter.OnEditListener() {
            @Override
            public void onItemRemoved(int position) {
                if (mEditModeActive) {
                    Channel channel = mDraftChannelList.get(position);
                    mDraftChannelList.remove(position);
                    mAddChannelAdapter.enable(channel);
                }
            }

            @Override
            public void onItemInserted(int position) {
                if (mEditModeActive) {
                    // The inserted channel is read back from the adapter at the reported position,
                    // so the adapter already holds the new row when this callback runs.
                    ChannelEventGroup channelEventGroup = mEventChannelAdapter.getItem(position);
                    mDraftChannelList.add(position, channelEventGroup.channel);
                    mAddChannelAdapter.disable(channelEventGroup.channel);
                }
            }

            @Override
            public void onItemSwapped(int source, int target) {
                if(mEditModeActive) {
                    Collections.swap(mDraftChannelList, source, target);
                }
            }
        });

        // Forced prime time turns auto-refresh off and keeps the date while setting hour and
        // minute from resources; for example resources 20 and 15 give 20:15:00.000 on the selected
        // day.
        if (mForcePrimeTime) {
            mAutoRefresh = false;
            int primeHour = getResources().getInteger(R.integer.epg_primetime_hour);
            int primeMinutes = getResources().getInteger(R.integer.epg_primetime_minute);

            // withZoneRetainFields keeps those wall-clock fields and only relabels the zone as the
            // device default.
            mSelectedDateTime = mSelectedDateTime.withTime(primeHour, primeMinutes, 0, 0).withZoneRetainFields(DateTimeZone.getDefault());
        }
        // tablet?
        if (AuthManager.getDevice().isNormal()) {
            onViewCreatedOnMobile(view);
        } else {
            onViewCreatedOnTablet(view);
        }

        // Fills the date and time labels before any events arrive.
        showTimeSelection(mSelectedDateTime);
        mLoadAll = true;
    }

    private ArrayAdapter<ChannelList> mChannelListsAdapter;

    /** date and time picker */
    private DateTime mSelectedDateTime;

    private DatePickerFragment mDatePickerFragment;

    private TimePickerFragment mTimePickerFragment;

    private LockableViewPager mViewPager;

    private DateTimePickerFragment mDateTimePickerFragment;

    private EventListFragment mEventListFragment;

    private MediaDetailMenuFragment mMediaDetailMenuFragment;

    private ChannelListsFragment mChannelListsFragment;

    private RadioGroup mTabs;

    /** for direct access on selected media */
    private Media mMedia;
    /**
     * The event object inside the current list whose recorded flag updateRecording changes; mMedia
     * holds the separately fetched detail copy.
     */
    private Media mMediaRef;

    /** Edit mode behaviour */
    private View mEditToolbar;

    private boolean mEditModeActive;

    // disables the OK action while the channel list is being saved
    private boolean mSyncActive;

    /**
     * A copy of the selected list made on entering edit mode; null until the first edit and
     * cleared on leaving.
     */
    private List<Channel> mDraftChannelList;

    private View mAddChannelLeftOverlay;

    private AddChannelView mAddChannelView;

    private AddChannelAdapter mAddChannelAdapter;

    private TextView mEpgActionBarDate;

    private View mClickedActionBarView;

    private PipWrapper mPlayerWrapper;

    private static final Duration AUTO_REFRESH_THRESHOLD = Duration.standardMinutes(1);

    /**
     * Group and event index of the last selected event, used to restore the highlight after a
     * refresh; reset to 0 when the channel list or filters change.
     */
    private int mSelectedChannelIndex;

    private int mSelectedEventIndex;

    /**
     * Installs the tablet action bar, wires the drawer, the date-time picker, the channel-list
     * chooser and the detail pane, then places all child fragments and hides every one the user
     * has not asked for yet.
     */
    private void onViewCreatedOnTablet(View view) {
        Preconditions.checkArgument(AuthManager.getDevice().isLarge(), "must be a tablet");
        setupTabletActionBar(getActivity().getActionBar());
        if(mSelectedDateTime == null) {
            mSelectedDateTime = new DateTime();
        }
        // View which contains the menu content
        mDrawerLayout = (DrawerLayout) view.findViewById(R.id.epg_drawer_layout);

        mContentFrame = mDrawerLayout.findViewById(R.id.epg_main_content_frame);
        mDrawerFrame = mDrawerLayout.findViewById(R.id.epg_left_drawer);

        mEpgActionBarDate = (TextView) getActivity().findViewById(R.id.epg_action_bar_date);
        mEpgActionBarDate.setText(TimeUtils.formatDateTimeNicely(mSelectedDateTime, getActivity()));
        mDateTimePickerFragment = DateTimePickerFragment.createInstance(mSelectedDateTime);

        mDateTimePickerFragment.setOnDismissListener(new DateTimePickerFragment.OnDismissListener() {
            @Override
            public void onApply(DateTime dateTime, boolean autoRefresh) {
                mAutoRefresh = autoRefresh;
                // Stored in UTC; showTimeSelection converts back to the device zone before
                // formatting, so the label still shows local time.
                mSelectedDateTime = new DateTime(dateTime, DateTimeZone.UTC);
                hideMediaDetailMenuFragment();
                // Closes the drawer before the reload so the list is visible when new events
                // arrive.
                toggleCalendarDrawer();
                showTimeSelection(dateTime);

                refreshEvents();
            }

            @Override
            public void onCancel() {
                toggleCalendarDrawer();
            }
        });
        // no dimming of the main content while the drawer is open
        mDrawerLayout.setScrimColor(Color.TRANSPARENT);
        // The drawer pushes the main content instead of covering it: the content frame moves right
        // by drawer width times slide offset, e.g. a 400 px drawer at offset 0.5 shifts content
        // 200 px.
        mDrawerLayout.setDrawerListener(new QLVActivity.OptionMenuDrawerListener((QLVActivity) getActivity()) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                mCalendarDrawerIsActive = false;
                mChannelDrawerIsActive = false;
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                if(mClickedActionBarView != null) {
                    // Dims the tapped icon as the drawer opens, e.g. offset 0.4 gives alpha 0.8.
                    mClickedActionBarView.setAlpha(ALPHA_OPAQUE - ALPHA_TRANSLUCENT * slideOffset);
                }
                // The inherited slide behaviour runs only while the drawer frame has no measured
                // width.
                if(mDrawerFrame.getWidth() == 0) {
                    super.onDrawerSlide(drawerView, slideOffset);
                }

                float contentTranslation = mDrawerFrame.getWidth() * slideOffset;
                mContentFrame.setTranslationX(contentTranslation);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if(mDrawerFrame.getWidth() == 0) {
                    super.onDrawerOpened(drawerView);
                }
                // When the calendar opens, the picker shows the clock time if auto-refresh is on,
                // otherwise the chosen time.
                if(mCalendarDrawerIsActive) {
                    mDateTimePickerFragment.setSelectedDateTime(mAutoRefresh ?
                            TraxisClock.getInstance().getDateTime().withZone(DateTimeZone.getDefault()) : mSelectedDateTime);
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        // Picking a list resets the highlight to the first event, applies the list (which
        // reloads), closes the drawer and hides the detail pane until the load shows it again.
        mChannelListsFragment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                mSelectedChannelIndex = 0;
                mSelectedEventIndex = 0;
                setSelectedChannelList(mChannelListsAdapter.getItem(i));
                toggleChannelsDrawer();
                hideMediaDetailMenuFragment();
            }
        });


        mMediaDetailMenuFragment = new MediaDetailMenuFragment();
        // After the detail pane changes a recording, the list row's flag is updated and the
        // adapter in use is redrawn: the channel adapter when no filters are set, else the
        // timeline adapter.
        mMediaDetailMenuFragment.setRecordingListener(new MediaDetailMenuFragment.RecordingListener() {

            @Override
            public void updateRecording(Media media, Recording.Group group, boolean addRecording) {
                // 1048576 marks the event as recorded
                mMediaRef.setFlag(1048576, group.hasEventRecording() || group.hasSeriesRecording());
                if (mSelectedFilters.isEmpty() && mEventChannelAdapter != null) {
                    mEventChannelAdapter.notifyDataSetChanged();
                } else if (mEventTimelineAdapter != null) {
                    mEventTimelineAdapter.notifyDataSetChanged();
                }
            }
        });

        // Each change is committed separately: list and detail pane go into their containers, the
        // detail pane is hidden, the date-time picker replaces the drawer content, the channel
        // lists are added beside it in the same container, and both drawer fragments are hidden
        // until a toggle shows one.
        FragmentManager fm = getChildFragmentManager();
        fm.beginTransaction().replace(R.id.event_list_fragment, mEventListFragment).addToBackStack(null).commit();
        fm.beginTransaction().replace(R.id.event_detail_content, mMediaDetailMenuFragment).addToBackStack(null).commit();
        fm.beginTransaction().hide(mMediaDetailMenuFragment).commit();
        fm.beginTransaction().replace(R.id.epg_left_drawer, mDateTimePickerFragment).commit();
        fm.beginTransaction().add(R.id.epg_left_drawer, mChannelListsFragment).commit();
        fm.beginTransaction().hide(mDateTimePickerFragment).commit();
        fm.beginTransaction().hide(mChannelListsFragment).commit();
    }


    /**
     * Creates the pickers at the selected time, wires tabs and pages in both directions, and feeds
     * a fixed four-page adapter.
     */
    private void onViewCreatedOnMobile(View view) {
        Preconditions.checkArgument(AuthManager.getDevice().isNormal(), "must be a mobile");
        if (mSelectedDateTime == null) {
            mSelectedDateTime = new DateTime();
        }
        // date and time picker
        mDatePickerFragment = DatePickerFragment.createInstance(mSelectedDateTime);

        mTimePickerFragment = TimePickerFragment.createInstance(
                mSelectedDateTime.getHourOfDay(), mSelectedDateTime.getMinuteOfHour());

        // view pager
        mViewPager = (LockableViewPager) view.findViewById(R.id.pager);
        // Locked from the start; pages are changed through setCurrentItem calls from the tabs and
        // picker callbacks.
        mViewPager.setLocked(true);

        // edit toolbar
        mEditToolbar = view.findViewById(R.id.edit_toolbar);
        // The add button toggles the add-channel panel open or closed.
        mEditToolbar.findViewById(R.id.action_add_channel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAddChannelView.setChannelListName(mSelectedChannelList.name);
                if (!mAddChannelView.isContentVisible()) {
                    showAddChannelContent();
                } else {
                    hideAddChannelContent();
                }
            }
        });

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Refreshes a picker with the clock time when auto-refresh is on, otherwise with the
            // chosen time, and checks the matching tab; the events page clears the check.
            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case VIEW_PAGER_TIME_PICKER:
                        DateTime dateTime = mAutoRefresh ?
                                TraxisClock.getInstance().getDateTime().withZone(DateTimeZone.getDefault()) : mSelectedDateTime;
                        mTimePickerFragment.setSelectedTime(dateTime.getHourOfDay(), dateTime.getMinuteOfHour());
                        mTabs.check(R.id.tab_time);
                        break;
                    case VIEW_PAGER_DATE_PICKER:
                        mDatePickerFragment.setSelectedDate(mAutoRefresh ?
                                TraxisClock.getInstance().getDateTime().withZone(DateTimeZone.getDefault()) : mSelectedDateTime);
                        mTabs.check(R.id.tab_date);
                        break;
                    case VIEW_PAGER_CHANNEL_LISTS:
                        mTabs.check(R.id.tab_channel_lists);
                        break;
                    default:
                        mTabs.clearCheck();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // mTabs is assigned after the page listener is registered, which works because that
        // listener only reads it when a page changes.
        mTabs = (RadioGroup) view.findViewById(R.id.tabs);
        mTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The default branch also handles clearCheck, whose checked id is -1, returning to
                // the events page.
                switch (checkedId) {
                    case R.id.tab_date:
                        mViewPager.setCurrentItem(VIEW_PAGER_DATE_PICKER);
                        break;
                    case R.id.tab_time:
                        mViewPager.setCurrentItem(VIEW_PAGER_TIME_PICKER);
                        break;
                    case R.id.tab_channel_lists:
                        mViewPager.setCurrentItem(VIEW_PAGER_CHANNEL_LISTS);
                        break;
                    default:
                        mViewPager.setCurrentItem(VIEW_PAGER_EVENTS);
                        break;
                }
            }
        });

        mDatePickerFragment.setOnDateChangedListener(new QLVDatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(QLVDatePicker view, int year, int monthOfYear, int dayOfMonth) {

                // withDate keeps the chosen hour and minute.
                mSelectedDateTime = mSelectedDateTime.withDate(year, monthOfYear, dayOfMonth);
                // Auto-refresh survives only if it was already on and the chosen date is today in
                // the device zone; the date picker can turn it off but never on.
                mAutoRefresh = mAutoRefresh && mSelectedDateTime.toLocalDate().equals(new LocalDate());

                refreshEvents();
                mViewPager.setCurrentItem(VIEW_PAGER_EVENTS);
            }
        });

        mTimePickerFragment.setOnDismissListener(new TimePickerFragment.OnDismissListener() {
            @Override
            public void onApply(int hourOfDay, int minute, boolean autoRefresh) {
                // Same rule as the date picker: the AND lets the time picker switch auto-refresh
                // off but not back on.
                mAutoRefresh = mAutoRefresh && autoRefresh;
                // Seconds and milliseconds are zeroed so the time matches the picker exactly.
                mSelectedDateTime = mSelectedDateTime.withTime(hourOfDay, minute, 0, 0);

                refreshEvents();
                mViewPager.setCurrentItem(VIEW_PAGER_EVENTS);
            }

            @Override
            public void onCancel() {
                mViewPager.setCurrentItem(VIEW_PAGER_EVENTS);
            }
        });

        mChannelListsFragment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                mSelectedChannelIndex = 0;
                mSelectedEventIndex = 0;
                setSelectedChannelList(mChannelListsAdapter.getItem(position));
                mViewPager.setCurrentItem(VIEW_PAGER_EVENTS);
            }
        });

        // Returns the fragment instances created above rather than new ones.
        mViewPagerAdapter = new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case EPGMainFragment.VIEW_PAGER_DATE_PICKER:
                        return mDatePickerFragment;
                    case EPGMainFragment.VIEW_PAGER_TIME_PICKER:
                        return mTimePickerFragment;
                    case EPGMainFragment.VIEW_PAGER_CHANNEL_LISTS:
                        return mChannelListsFragment;
                    default:
                        return mEventListFragment;
                }
            }

            @Override
            public int getCount() {
                return EPGMainFragment.VIEW_PAGER_CHANNEL_LISTS + 1;
            }
        };

        mViewPager.setAdapter(mViewPagerAdapter);
        // With four pages the limit is 3, so every page stays alive and keeps its state while the
        // user moves between tabs.
        mViewPager.setOffscreenPageLimit(mViewPagerAdapter.getCount() - 1);
    }

    /**
     * The inflated menu is also handed to the host QLVActivity.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ok_more_actions, menu);
        ((QLVActivity) getActivity()).setMenu(menu);
    }

    /**
     * Three states: in edit mode only OK shows, disabled while a save runs; on a mobile page other
     * than events the more item shows but is disabled; otherwise it is enabled. mViewPager is null
     * on tablets, so they always take the last branch outside edit mode.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem moreOptions = menu.findItem(R.id.action_more);
        MenuItem okMenu = menu.findItem(R.id.action_ok);

        if(mEditModeActive)  {
            menu.setGroupVisible(R.id.main_menu, false);
            moreOptions.setVisible(false);
            okMenu.setVisible(true);
            Enabler.toggleView(okMenu, !mSyncActive);
        } else if (mViewPager != null && mViewPager.getCurrentItem() != VIEW_PAGER_EVENTS){
            menu.setGroupVisible(R.id.main_menu, true);
            moreOptions.setVisible(true);
            okMenu.setVisible(false);
            Enabler.toggleView(moreOptions, false);
        } else {
            Log.d(TAG, "onPrepareOptionsMenu: VIEW_PAGER_EVENTS");
            menu.setGroupVisible(R.id.main_menu, true);
            moreOptions.setVisible(true);
            okMenu.setVisible(false);
            Enabler.toggleView(moreOptions, true);
        }
        super.onPrepareOptionsMenu(menu);
    }


    /**
     * More first closes the left drawer if calendar or channels fill it, then toggles the filter
     * drawer; OK saves the edited list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_more:
                if (mChannelDrawerIsActive || mCalendarDrawerIsActive) {
                    toogleDrawer();
                }
                hideMainMenu();
                mEventListFragment.toggleDrawer();
                return true;
            case R.id.action_ok:
                leaveEditMode(true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Both paths tear down edit UI and mark a sync as running so OK is disabled. Applying keeps
     * mEditModeActive true, because saveChannelList checks it and its callback ends edit mode;
     * discarding clears the draft, ends edit mode and reloads at once.
     */
    private void leaveEditMode(boolean apply) { //true means apply changes give false if decline.
        // Clearing drops the edited rows; the list stays empty until refreshEvents repopulates it.
        mEventChannelAdapter.clear();
        mEventChannelAdapter.setControlsVisible(false);
        mEventListFragment.leaveEditMode();
        hideAddChannelContent();
        mAddChannelView.setVisibility(View.GONE);
        ActionBarUtil.resetMainActionBar(getActivity());
        if (AuthManager.getDevice().isLarge()){
            setupTabletActionBar(getActivity().getActionBar());
        }
        if(mAddChannelLeftOverlay != null) {
            mAddChannelLeftOverlay.setVisibility(View.GONE);
        }
        if (AuthManager.getDevice().isNormal()) {
            mEditToolbar.setVisibility(View.GONE);
        }
        if (mTabs != null) {
            mTabs.setVisibility(View.VISIBLE);
        }
        mSyncActive = true;
        getActivity().invalidateOptionsMenu();

        if (apply){
            saveChannelList();
        } else {
            mDraftChannelList.clear();
            mEditModeActive = false;
            mSyncActive = false;
            getActivity().invalidateOptionsMenu();
            refreshEvents();
        }
        ((QLVCompanionActivity) getActivity()).setCompanionModeVisibility(true);
    }

    /**
     * Always switches the drawer content to the date-time picker, but only moves the drawer
     * outside edit mode. If the channel drawer was open, the drawer stays open and only its
     * content and flags change.
     */
    private void toggleCalendarDrawer() {
        Preconditions.checkArgument(AuthManager.getDevice().isLarge(), "Only available on Tablet!");
        getChildFragmentManager().beginTransaction().hide(mChannelListsFragment).commit();
        getChildFragmentManager().beginTransaction().show(mDateTimePickerFragment).commit();

        if (!mEditModeActive) { //if edit mode is not active
            mCalendarDrawerIsActive = !mCalendarDrawerIsActive;
            if(!mChannelDrawerIsActive) {
                toogleDrawer();
            } else  {
                mChannelDrawerIsActive = false;
            }
        }
    }

    /**
     * Unlike the calendar toggle, this does nothing at all while edit mode is active.
     */
    private void toggleChannelsDrawer() {
        Preconditions.checkArgument(AuthManager.getDevice().isLarge(), "Only available on Tablet!");
        if(!mEditModeActive) {
            getChildFragmentManager().beginTransaction().hide(mDateTimePickerFragment).commit();
            getChildFragmentManager().beginTransaction().show(mChannelListsFragment).commit();

            mChannelDrawerIsActive = !mChannelDrawerIsActive;
            if(!mCalendarDrawerIsActive) {
                toogleDrawer();
            } else  {
                mCalendarDrawerIsActive = false;
            }
        }
    }

    /**
     * Closes the filter drawer first so it and the left drawer are never open together, then flips
     * the left drawer.
     */
    private void toogleDrawer(){
        if(mEventListFragment.isDrawerOpen()) {
            mEventListFragment.toggleDrawer();
        }
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }
    }



    /**
     * The list must be non-null. In channel mode rows are cleared only when the list id changes:
     * old "a" to new "a" keeps rows until new data arrives, null to "b" or "b" to null clears. The
     * id becomes the profile's default and the events are reloaded.
     */
    public void setSelectedChannelList(ChannelList selectedChannelList) {
        if(!hasFilters()) {
            String oldId = mSelectedChannelList == null ? null : mSelectedChannelList.id;
            if (selectedChannelList.id != null && !selectedChannelList.id.equals(oldId) || selectedChannelList.id == null && oldId != null) {
                mEventChannelAdapter.clear();
            }
        }
        mProfilePreferences.setDefaultChannelListId(selectedChannelList.id);
        mSelectedChannelList = selectedChannelList;
        mSelectedChannelList.applyUnsubscribedChannelsVisibilitySetting(getActivity());
        refreshEvents();
    }

    /**
     * Stores the given list and restarts the highlight; an empty list returns to channel mode.
     */
    @Override
    public void onFilterSelected(List<String> filters) {
        mSelectedFilters = filters;
        mSelectedChannelIndex = 0;
        mSelectedEventIndex = 0;
        refreshEvents();
    }

    private boolean hasFilters() {
        return !mSelectedFilters.isEmpty();
    }

    /**
     * executePendingTransactions makes the pane visible at once, before the update calls that
     * follow.
     */
    private void showMediaDetailMenuFragment() {
        Preconditions.checkArgument(AuthManager.getDevice().isLarge(), "Only available on Tablet!");

        FragmentManager fm = getChildFragmentManager();
        fm.beginTransaction().show(mMediaDetailMenuFragment).commit();
        fm.executePendingTransactions();
    }

    /**
     * Requests the recorded event ids around the selected time and sets the flag on every event in
     * the given groups, so events no longer recorded lose the flag too; the adapter is then
     * redrawn.
     */
    private void refreshRecordingsIndication(final List<? extends EventGroup> eventGroups, final GroupedEventAdapter eventAdapter) {
        Traxis.add(RecordingsIndicationRequest.recordingsIndicationForChannels(mSelectedDateTime, new Response.Listener<Set<String>>() {


            @Override
            public void onResponse(Set<String> recordedEventIds) {
                for (EventGroup group : eventGroups) {
                    for (Media media : group.events) {
                        // 1048576 marks the event as recorded
                        media.setFlag(1048576, recordedEventIds.contains(media.id));
                    }
                }
                if (eventAdapter != null) {
                    eventAdapter.notifyDataSetChanged();
                }
            }
        }), TAG);
    }

    /**
     * The detail pane follows the list: shown with a visible list if hidden, hidden with an empty
     * one if shown.
     */
    private void setEventListVisibility(boolean visible) {

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        mEventListFragment.setEventListVisibility(visible);
        if(mMediaDetailMenuFragment != null) {
            if (visible && mMediaDetailMenuFragment.isHidden()) {
                ft.show(mMediaDetailMenuFragment);
            } else if (!visible && !mMediaDetailMenuFragment.isHidden()) {
                ft.hide(mMediaDetailMenuFragment);
            }
        }
        ft.commit();
    }
    /**
     * First step of the load chain: seeds the add-channel list with every channel, then fetches
     * the profile's channel lists and picks one. The saved default list is restored by id, else
     * the master list is used; when the sports channel is requested but missing from the saved
     * list, the master list is used instead.
     */
    private final Response.Listener<LinkedHashMap<String, Channel>> mChannelsResponseListener =
            new Response.Listener<LinkedHashMap<String, Channel>>() {
                @Override
                public void onResponse(LinkedHashMap<String, Channel> channelsMap) {
                    mAddChannelAdapter.init(channelsMap.values());
                    Traxis.add(new ChannelListsRequest(channelsMap, true, AuthManager.getInstance().getProfileContext(),
                        new Response.Listener<List<ChannelList>>() {
                            @Override
                            public void onResponse(List<ChannelList> channelLists) {
                                ChannelList masterList = ChannelList.createMasterList(getActivity(), channelsMap.values());
                                // The master list, built from all channels, goes first so index 0
                                // is checked for it below.
                                channelLists.add(0, masterList);
                                mChannelListsAdapter.clear();
                                ChannelListsUtils.removeEmptyChannelLists(channelLists);
                                mChannelListsAdapter.addAll(channelLists);

                                // -1 when no saved id matches any remaining list.
                                int lastUsedListPosition = ChannelList.indexOf(channelLists, mProfilePreferences.getDefaultChannelListId());
                                if(lastUsedListPosition != -1) {
                                    ChannelList lastUsedList = channelLists.get(lastUsedListPosition);
                                    if(mShowMySportsChannel) {
                                        // Reset first because the search leaves the field
                                        // unchanged when the channel is absent, so -1 then means
                                        // not found.
                                        mFirstMySportChannelPosition = -1;
                                        setFirstMySportsChannelPositionFromChannelList(lastUsedList);
                                    }
                                    if(mShowMySportsChannel && mFirstMySportChannelPosition < 0){
                                        // the last used list lacks the sports channel, fall back to the master list
                                        setFirstMySportsChannelPositionFromChannelList(masterList);
                                        mChannelListsFragment.setItemChecked(0);
                                        setSelectedChannelList(masterList);
                                    } else {
                                        mChannelListsFragment.setItemChecked(lastUsedListPosition);
                                        setSelectedChannelList(lastUsedList);
                                    }
                                } else {
                                    if(mShowMySportsChannel) {
                                        setFirstMySportsChannelPositionFromChannelList(masterList);
                                    }
                                    mChannelListsFragment.setItemChecked(0);
                                    setSelectedChannelList(masterList);
                                }
                            }
                        }, new ErrorListener(getActivity())), TAG);
                }
            };

    /**
     * Central reload: moves to the clock time when auto-refresh applies, updates labels, remembers
     * the scroll position, clears the list, and requests events by channel or by time. Without a
     * non-empty selected list the list is hidden and nothing is requested.
     */
    private void refreshEvents() {
        Log.d(TAG, "refreshEvents(): CALL");
        if (mAutoRefresh && !mForcePrimeTime) {
            mSelectedDateTime = TraxisClock.getInstance().getDateTime().withZone(DateTimeZone.getDefault());
        }
        final DateTime fromDateTime = mSelectedDateTime;
        showTimeSelection(mSelectedDateTime);
        showChannelListSelection(mSelectedChannelList);

        final int pos = mEventListFragment.getFirstVisiblePosition();
        // The pixel offset is kept only when channel rows are shown and channel rows will come
        // back; any other case restores just the row position.
        final int offset = hasFilters() || !(mEventListFragment.getAdapter() instanceof EventChannelAdapter) ?
                0 : mEventListFragment.getScrollTopOffset();

        mEventListFragment.clear();
        if (mSelectedChannelList != null && mSelectedChannelList.size() > 0) {
            mEventListFragment.getView().setVisibility(View.VISIBLE);
            if (!hasFilters()) {
                Traxis.add(new EventsByChannelRequest(mSelectedChannelList, mSelectedDateTime, 3,
                        new Response.Listener<List<ChannelEventGroup>>() {


                            @Override
                            public void onResponse(List<ChannelEventGroup> events) {
                                // The remembered position is applied after the new data, so a
                                // refresh keeps the user's place.
                                mEventChannelAdapter.reset(events);

                                mEventListFragment.setAdapter(mEventChannelAdapter);
                                mEventListFragment.scrollToPositionWithOffset(pos, offset);
                                if (!events.isEmpty()) {
                                    setEventListVisibility(true);
                                    if(AuthManager.getDevice().isNormal())  {
                                        mEventListFragment.setHighlighted(mSelectedChannelIndex,mSelectedEventIndex);
                                    } else {
                                        showMediaDetailMenuFragment();
                                        // Details load only when the first channel has at least
                                        // one event, using the stored highlight indices.
                                        if (events.get(0).events.size() > 0) {
                                            updateMediaDetail(mSelectedChannelIndex,mSelectedEventIndex);
                                        }
                                    }
                                } else {
                                    setEventListVisibility(false);
                                }
                                // One-shot sports jump: scrolls to the channel and highlights its
                                // first event on mobile, or simulates a click on tablets, which
                                // also loads the detail; the flag is then cleared.
                                if(mShowMySportsChannel){
                                    mEventListFragment.scrollToPosition(mFirstMySportChannelPosition);
                                    if (AuthManager.getDevice().isNormal()) {
                                        mEventListFragment.setHighlighted(mFirstMySportChannelPosition,0);
                                    } else {
                                        onEventClick(mFirstMySportChannelPosition,0);
                                    }
                                    mShowMySportsChannel = false;
                                }
                                refreshRecordingsIndication(events, mEventChannelAdapter);


                            }
                        }, new ErrorListener(getActivity())), TAG);
            } else {
                Traxis.add(new EventsByTimeRequest(mSelectedChannelList, mSelectedDateTime, mSelectedFilters,
                        new Response.Listener<List<TimeEventGroup>>() {
                            @Override
                            public void onResponse(List<TimeEventGroup> events) {
                                if (!events.isEmpty()) {
                                    setEventListVisibility(true);

                                    mEventTimelineAdapter.reset(events);
                                    mEventTimelineAdapter.setChannelLogoVisible(true);
                                    mEventListFragment.setAdapter(mEventTimelineAdapter);

                                    // Finds the group and event closest to the requested start
                                    // time so the timeline opens there.
                                    GroupedEventAdapter.PositionMetadata metadata = mEventTimelineAdapter.findClosestPosition(fromDateTime);

                                    int eventHeight = getResources().getDimensionPixelSize(R.dimen.event_height);
                                    int spacing = getResources().getDimensionPixelSize(R.dimen.epg_grid_spacing);
                                    // Integer division; example: eventPosition 3, event height 100
                                    // px, spacing 8 px gives correction 3 / 2 + 1 = 2 and offset 3
                                    // * 100 + 2 * 8 = 316 px.
                                    int positionCorrection = (metadata.eventPosition / 2 + 1);
                                    int correctedPosition = metadata.eventPosition * eventHeight + (positionCorrection * spacing);

                                    // Scrolls only when the group index is within the adapter's
                                    // count.
                                    if (metadata.groupPosition < mEventTimelineAdapter.getCount()) {
                                        mEventListFragment.scrollToPositionWithOffset(
                                                metadata.groupPosition, correctedPosition);
                                    }
                                    if (AuthManager.getDevice().isLarge() && !events.isEmpty()) {
                                        showMediaDetailMenuFragment();
                                        if (events.get(0).events.size() > 0) {
                                            // In timeline mode the tablet detail pane shows the
                                            // first event of the first group.
                                            updateMediaDetail(events.get(0).events.get(0).id,0,0);
                                        }
                                    }

                                    refreshRecordingsIndication(events, mEventTimelineAdapter);
                                } else {
                                    setEventListVisibility(false);
                                }
                            }
                        }, new ErrorListener(getActivity())), TAG);
            }
        } else {
            mEventListFragment.getView().setVisibility(View.GONE);
        }
    }

    /**
     * Resolves the event id from the adapter currently in the list, then delegates.
     */
    private void updateMediaDetail(int groupPosition, int eventPosition) {
        final String mediaId = mEventListFragment.getAdapter().getItem(groupPosition).events.get(eventPosition).id;
        updateMediaDetail(mediaId, groupPosition, eventPosition);
    }


    /**
     * Fails with IllegalStateException off tablets. Highlights the event and stores mMediaRef only
     * when both indices are in range; the detail request for mediaId is sent either way.
     */
    private void updateMediaDetail(String mediaId, int groupPosition, int eventPosition) {
        Preconditions.checkState(AuthManager.getDevice().isLarge(), "only available on tablet");
        // Shown again in case a failed load hid the pane.
        showMediaDetailMenuFragment();
        mMediaDetailMenuFragment.showActivityIndicator();
        if(mEventListFragment.getAdapter().getCount() > groupPosition) {
            EventGroup group = mEventListFragment.getAdapter().getItem(groupPosition);
            if (group != null && group.events != null) {
                if (group.events.size() > eventPosition) {
                    mEventListFragment.setHighlighted(groupPosition,eventPosition);
                    mMediaRef = group.events.get(eventPosition);
                }
            }
        }
        updateMediaDetailEvent(mediaId);
    }

    private void updateMediaDetailEvent(String mediaId) {
        // Only the latest selection's detail, recording and device requests stay pending, so fast
        // taps cannot show an older event last.
        Traxis.cancelAll(TAG_EVENT);
        Traxis.add(new EventRequest(mediaId, AuthManager.getInstance().getProfileContext(), new Response.Listener<Media>() {
            @Override
            public void onResponse(final Media media) {
                mMedia = media;
                mMediaDetailMenuFragment.update(media);
                playOnPipIfPossible(media);
                // issue a recording request to determine if we have an active recording for this media.
                Traxis.add(new RecordingsByEvent(media.id, AuthManager.getInstance().getProfileContext(), new Response.Listener<Recording.Group>() {


                    @Override
                    public void onResponse(Recording.Group group) {
                        mMediaDetailMenuFragment.updateRecording(group);
                    }
                }, new ErrorListener(getActivity())), TAG_EVENT);
            }
        }, new ErrorListener(getActivity()) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                // A failed load hides the pane; updateMediaDetail shows it again on the next
                // selection.
                hideMediaDetailMenuFragment();
            }
        }), TAG_EVENT);
    }

    /**
     * Only on large devices with a player in the detail pane. Stops any earlier playback, then for
     * an event airing now checks device registration and channel playback rules before tuning;
     * every other case shows the preview.
     */
    private void playOnPipIfPossible(final Media media) {
        final TelviNexPlayer player = mMediaDetailMenuFragment.getPipPlayer();
        if (AuthManager.getDevice().isLarge() && player != null) {
            AuthContext<Profile> profile = AuthManager.getInstance().getProfileContext();
            // always release resources first!
            mPlayerWrapper.onHide();
            player.stop();

            if (media.isNow()) {
                Traxis.add(new DeviceRequest.CheckRequest(profile, new Response.Listener<Void>() {
                    @Override
                    public void onResponse(Void response) {
                        if (LinearRules.allowPlayback(media.channel)) {
                            mPlayerWrapper.setTelviNexPlayer(player);
                            mPlayerWrapper.setChannel(media.channel);
                        } else {
                            mMediaDetailMenuFragment.showPreview();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.w(TAG, "device not registered - disable PiP player");
                        mMediaDetailMenuFragment.showPreview();
                    }
                }), TAG_EVENT);
            } else {
                mMediaDetailMenuFragment.showPreview();
            }
        }
    }


    /**
     * Writes the list name into the channel tab on mobile or the channels action bar item on
     * tablets; a null list leaves the label unchanged.
     */
    private void showChannelListSelection(ChannelList channelList) {
        if (channelList != null) {
            View tab;
            if(AuthManager.getDevice().isNormal()){
                tab = mTabs.findViewById(R.id.tab_channel_lists);
            } else {
                tab = getActivity().findViewById(R.id.epg_action_bar_channels);
            }

            if (tab != null) {
                ((TextView)tab).setText(channelList.name);
            }
        }
    }

    /**
     * Mobile splits date and time over two tabs; tablets show both in one action bar label. The
     * zone conversion matters because the drawer stores the time in UTC, and a detached fragment
     * skips the tablet update.
     */
    private void showTimeSelection(DateTime dateTime) {
        if (AuthManager.getDevice().isNormal()) {
            RadioButton date = (RadioButton) mTabs.findViewById(R.id.tab_date);
            RadioButton time = (RadioButton) mTabs.findViewById(R.id.tab_time);
            date.setText(TimeUtils.formatDateNicely(dateTime, getActivity()));
            time.setText(TimeUtils.formatTimeNicely(dateTime, getActivity()));
        } else if(getActivity() != null) {
            mEpgActionBarDate.setText(TimeUtils.formatDateTimeNicely(dateTime.withZone(DateTimeZone.getDefault()),getActivity()));
        }
    }

    /**
     * Editing needs a selected list that the current profile may edit, and channel mode, since
     * only the channel adapter carries the edit listener.
     */
    private boolean canEnterEditMode() {
        return mSelectedChannelList != null
                && mSelectedChannelList.isEditableBy(AuthManager.getInstance().getProfileContext().id)
                && !hasFilters();
    }

    private void showAddChannelContent() {
        if (AuthManager.getDevice().isNormal()) {
            showAddChannelContentOnMobile();
        } else {
            showAddChannelContentOnTablet();
        }
    }

    /**
     * Narrows the pager to the group header width so the add-channel panel fits beside the channel
     * column, and moves that panel up to the margin used when its content is open.
     */
    private void showAddChannelContentOnMobile() {
        Preconditions.checkArgument(AuthManager.getDevice().isNormal(), "only available on mobile");
        ViewGroup.LayoutParams viewPagerLp = mViewPager.getLayoutParams();
        RelativeLayout.LayoutParams addChannelLp = (RelativeLayout.LayoutParams) mAddChannelView.getLayoutParams();
        viewPagerLp.width = getResources().getDimensionPixelSize(R.dimen.event_group_header_width);
        addChannelLp.topMargin = getResources().getDimensionPixelSize(R.dimen.epg_add_channel_margin_top_w_content);
        mAddChannelView.setLayoutParams(addChannelLp);
        mViewPager.setLayoutParams(viewPagerLp);
        mAddChannelAdapter.reset(mDraftChannelList);
        mAddChannelView.showContent();

    }

    /**
     * Shrinks the event list to header width plus margin and drops its START_OF rule, freeing the
     * space beside it for the add-channel panel.
     */
    private void showAddChannelContentOnTablet() {
        Preconditions.checkArgument(AuthManager.getDevice().isLarge(), "only available on tablet");
        View v = getView().findViewById(R.id.event_list);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        lp.width = getResources().getDimensionPixelSize(R.dimen.event_group_header_width) + getResources().getDimensionPixelSize(R.dimen.epg_margin);
        lp.removeRule(RelativeLayout.START_OF);
        v.setLayoutParams(lp);
        mAddChannelAdapter.reset(mDraftChannelList);
        mAddChannelView.showContent();
    }

    private void hideAddChannelContent() {
        // tablet?
        if (AuthManager.getDevice().isNormal()) {
            hideAddChannelContentOnMobile();
        } else {
            hideAddChannelContentOnTablet();
        }
    }

    /**
     * Reverses the mobile layout: full-width pager and the top margin used when the panel is
     * closed.
     */
    private void hideAddChannelContentOnMobile() {
        Preconditions.checkArgument(AuthManager.getDevice().isNormal(), "only available on mobile");
        ViewGroup.LayoutParams viewPagerLp = mViewPager.getLayoutParams();
        RelativeLayout.LayoutParams addChannelLp = (RelativeLayout.LayoutParams) mAddChannelView.getLayoutParams();
        viewPagerLp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        addChannelLp.topMargin = getResources().getDimensionPixelSize(R.dimen.epg_add_channel_margin_top_wo_content);
        mAddChannelView.setLayoutParams(addChannelLp);
        mViewPager.setLayoutParams(viewPagerLp);
        mAddChannelView.hideContent();
    }

    /**
     * Reverses the tablet layout and re-anchors the list to the start of the detail pane.
     */
    private void hideAddChannelContentOnTablet() {
        Preconditions.checkArgument(AuthManager.getDevice().isLarge(), "only available on tablet");
        // event list (channel -> event or time -> event)
        View v = getView().findViewById(R.id.event_list);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        lp.addRule(RelativeLayout.START_OF, R.id.event_detail_content);
        v.setLayoutParams(lp);
        mAddChannelView.hideContent();
    }


    /**
     * Edit mode must still be active. On success the draft replaces the selected list's channels
     * in place, edit mode ends and events reload; on error edit mode ends and the reload shows the
     * list's previous channels.
     */
    private void saveChannelList() {
        Preconditions.checkState(mEditModeActive, "Edit mode must be active");
        new UpdateChannelListRequest(mSelectedChannelList, mDraftChannelList, AuthManager.getInstance().getProfileContext(),
            new UpdateChannelListRequest.OnCompleteListener() {
                @Override
                public void onComplete() {
                    // Changed in place, so the same ChannelList object held by the list chooser
                    // sees the new channels.
                    mSelectedChannelList.clear();
                    mSelectedChannelList.addAll(mDraftChannelList);
                    mDraftChannelList.clear();
                    mEditModeActive = false;
                    mSyncActive = false;
                    getActivity().invalidateOptionsMenu();
                    refreshEvents();
                }
        }, new ErrorListener(getActivity()) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                mEditModeActive = false;
                mSyncActive = false;
                getActivity().invalidateOptionsMenu();
                refreshEvents();
            }

        });
    }

    /**
     * Marks the row as picked and redraws, then waits for the next layout before starting the
     * drag. The listener removes itself first so later layouts do not start the drag again.
     */
    private void startDragging(final int groupPosition) {
        mEventChannelAdapter.setPickedPosition(groupPosition);
        mEventChannelAdapter.notifyDataSetChanged();
        // start the drag once the picked item has been laid out
        mEventListFragment.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                mEventListFragment.removeOnLayoutChangeListener(this);
                mEventChannelAdapter.setPickedPosition(-1);
                mEventListFragment.startDragDrop(groupPosition);
            }
        });
    }

    /**
     * Indices are stored so a refresh can restore the highlight. Tablets always load the detail
     * pane and add the subscription dialog for a channel that is not entitled; mobile opens full
     * details only for entitled channels.
     */
    @Override
    public void onEventClick(int groupPosition, int eventPosition) {
        Media media = mEventListFragment.getAdapter().getItem(groupPosition).events.get(eventPosition);
        mSelectedChannelIndex = groupPosition;
        mSelectedEventIndex = eventPosition;
        if (AuthManager.getDevice().isLarge()) {
            updateMediaDetail(media.id, groupPosition, eventPosition);
            if (!isChannelEntitled(media.channel)) {
                showChannelNotSubscribedDialog(media);
            }
        } else {
            if (isChannelEntitled(media.channel)) {
                openEventDetails(media);
            } else {
                showChannelNotSubscribedDialog(media);
            }
        }

    }

    private boolean isChannelEntitled(Channel channel) {
        // A null channel counts as not entitled; both flags must be set.
        return channel != null && channel.isEntitled && channel.isViewableOnCpe;
    }

    /**
     * Sports matches open MySportsDetailActivity with an event built from the media; any other
     * event opens MediaDetailActivity.
     */
    private void openEventDetails(Media media) {
        Intent intent;
        if (media.isSportsMatch) {
            MySportsEvent sportsEvent = MySportsEvent.createFromMedia(media);
            intent = MySportsDetailActivity.createIntent(getActivity(), sportsEvent);
        } else {
            intent = MediaDetailActivity.createIntent(media);
        }
        startActivity(intent);
    }

    /**
     * The neutral button only dismisses; on mobile a second button still opens full details, while
     * tablets already show them in the detail pane.
     */
    private void showChannelNotSubscribedDialog(final Media media) {
        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        builder.setTitle(getResources().getString(R.string.notice_pay_tv_subscription_missing_title));
        builder.setMessage(getResources().getString(R.string.notice_pay_tv_subscription_missing));
        builder.setCancelable(true);
        builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if (AuthManager.getDevice().isNormal()) {
            builder.setPositiveButton(R.string.epg_more_detail, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openEventDetails(media);
                    dialog.dismiss();
                }
            });
        }
        builder.show();
    }


    /**
     * Ignored in edit mode or before an adapter is set. The cast holds because only the channel
     * adapter registers this listener; with auto-refresh the channel page opens without a time,
     * otherwise at the selected time.
     */
    @Override
    public void onEventGroupClick(int groupPosition) {
        GroupedEventAdapter adapter =
                mEventListFragment.getAdapter();
        if (adapter == null || mEditModeActive) {
            return;
        }
        ChannelEventGroup group = (ChannelEventGroup) adapter.getItem(groupPosition);
        Channel channel = group.channel;
        Intent channelDetailIntent;
        if (mAutoRefresh) {
            channelDetailIntent = ChannelDetailActivity.createIntent(channel);
        } else {
            channelDetailIntent = ChannelDetailActivity.createIntent(channel, mSelectedDateTime);
        }

        startActivity(channelDetailIntent);

    }

    /**
     * In edit mode a long press only starts a drag. Otherwise, when editing is allowed, it copies
     * the list into a draft, swaps tabs for edit controls, switches the action bar, starts
     * dragging the pressed row and hides the companion control. Returns false when editing is not
     * allowed, leaving the press unconsumed.
     */
    @Override
    public boolean onEventGroupLongClick(int groupPosition) {
        if (mEditModeActive) {
            startDragging(groupPosition);
            return true;
        }

        if (canEnterEditMode()) {
            // A new ArrayList, so edits touch only the draft until saveChannelList copies it back.
            mDraftChannelList = new ArrayList<>(mSelectedChannelList);
            if (mTabs != null) {
                mTabs.setVisibility(View.GONE);
            }
            if (AuthManager.getDevice().isNormal()) {
                mEditToolbar.setVisibility(View.VISIBLE);
            }

            mAddChannelView.setVisibility(View.VISIBLE);
            if (mAddChannelLeftOverlay != null) {
                mAddChannelLeftOverlay.setVisibility(View.VISIBLE);
            }

            mEditModeActive = true;
            mEventListFragment.enterEditMode();
            mEventChannelAdapter.setControlsVisible(true);
            setupEditModeActionBar(getActivity().getActionBar());
            startDragging(groupPosition);
            getActivity().invalidateOptionsMenu();

            ((QLVCompanionActivity) getActivity()).setCompanionModeVisibility(false);
            return true;
        }

        return false;
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart()");
        super.onStart();
        // Only mobile gets the title; tablets use the custom action bar view.
        if (AuthManager.getDevice().isNormal()) {
            ActionBarUtil.setTitle(getActivity(), getString(R.string.menu_epg));
        }
    }

    /**
     * Refreshes the host menu, cancels picture-in-picture playback and hides a recording dialog
     * still attached under its tag.
     */
    @Override
    public void onStop() {
        Log.d(TAG, "onStop()");
        getActivity().invalidateOptionsMenu();

        super.onStop();
        if (mPlayerWrapper != null) {
            mPlayerWrapper.cancel();
        }
        // hide a recording dialog that may still be shown
        Fragment recordingDialog = getFragmentManager().findFragmentByTag("recording_dialog_fragment");
        if (recordingDialog != null) {
            getFragmentManager().beginTransaction().hide(recordingDialog).commit();
        }
    }

    /**
     * Cancels playback again in case the fragment is destroyed without a prior stop.
     */
    @Override
    public void onDestroy() {
        if (mPlayerWrapper != null) {
            mPlayerWrapper.cancel();
        }

        super.onDestroy();
    }

    /**
     * Throws IllegalArgumentException off tablets, where no detail pane exists.
     */
    private void hideMediaDetailMenuFragment() {
        Preconditions.checkArgument(AuthManager.getDevice().isLarge(), "Only available on Tablet!");

        getChildFragmentManager().beginTransaction().hide(mMediaDetailMenuFragment).commit();
    }


    /**
     * Marks the guide in the host menu and, on large devices, creates a fresh picture-in-picture
     * wrapper and reinstalls the action bar reset by onPause. The first resume after view creation
     * runs the full channel load; later resumes only reload events, picking up the current time
     * under auto-refresh.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        ((QLVActivity)getActivity()).setOptionsMenuIconSelected(false);
        ((MainActivity) getActivity()).setMenuEntryChecked(R.id.menu_epg);
        if (mActionBarView != null) {
            mActionBarView.setVisibility(View.VISIBLE);
        }
        if(AuthManager.getDevice().isLarge()) {
            mPlayerWrapper = new PipWrapper((QLVActivity) getActivity(), TAG);
            mPlayerWrapper.setBufferingListener(new TelviNexPlayer.OnBufferingListener() {
                @Override
                public void onBufferingStart(TelviNexPlayer player) {
                }

                @Override
                public void onBufferingCompletion(TelviNexPlayer player) {
                    // Buffering finished means video is showing, so the preview is hidden; a
                    // player error brings it back.
                    if (mMediaDetailMenuFragment != null) {
                        mMediaDetailMenuFragment.hidePreview();
                    }
                }
            });

            mPlayerWrapper.setErrorListener(new TelviNexPlayer.OnErrorListener() {
                @Override
                public void onError(TelviNexPlayer player, int what, int extra) {
                    if (mMediaDetailMenuFragment != null) {
                        mMediaDetailMenuFragment.showPreview();
                    }
                }
            });
            setupTabletActionBar(getActivity().getActionBar());
        }

        if (mLoadAll) {
            Log.d(TAG, "Loading all");
            mLoadAll = false;

            Traxis.add(new ChannelsRequest(AuthManager.getInstance().getProfileContext(), mChannelsResponseListener,
                    new ErrorListener(getActivity())), TAG);
        } else {
            Log.d(TAG, "Refreshing events");
            refreshEvents();
        }
    }

    /**
     * Read in onViewCreated, which moves the time to prime time, and in refreshEvents, which then
     * keeps the clock from overriding it; nothing in this class clears it.
     */
    public void showPrimeTime() {
        mForcePrimeTime = true;
    }
    /**
     * Consumed and cleared by the next channel-mode response in refreshEvents.
     */
    public void showMySportChannel() {mShowMySportsChannel = true;}

    /**
     * Linear scan for the first channel with the sports channel number; e.g. numbers [5, 201, 202]
     * store index 1. If none matches, the field keeps its previous value.
     */
    private void setFirstMySportsChannelPositionFromChannelList(ChannelList channelList) {
        for (Channel myChannel:channelList) {
            if(myChannel.lcn ==MY_SPORTS_FIRST_CHANNEL_LCN) {
                mFirstMySportChannelPosition = channelList.indexOf(myChannel);
                break;
            }
        }
    }
}
