/*
 * Shows a TV guide in two views: a list of every channel with its current events, and a timeline
 * of one selected channel's events. setChannelList stores the channels, fills the horizontal
 * channel strip and calls loadEPGForChannelList. That method fetches events per channel, then
 * recording ids, and fills the channel adapter. It also schedules its own reload for when the
 * first current event ends. Selecting a channel enters channel mode: loadEPGForChannel fills the
 * timeline adapter and scrolls it to the selected event or to the present time. Taps that would
 * start playback go to OnChannelChangeListener, and the highlight changes only after the host
 * answers through ChangeListener.
 */
package com.misadex.vision.ui.tv;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.ChannelEventGroup;
import ch.brironex.tv.data.traxis.model.EventGroup;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.TimeEventGroup;
import ch.brironex.tv.data.utils.TraxisClock;
import ch.brironex.tv.traxis.model.ChannelList;
import ch.brironex.tv.traxis.model.MySportsEvent;

import com.android.volley.Response.Listener;
import com.android.volley.toolbox.NetworkImageView;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.ChannelWithEventsRequest;
import com.misadex.vision.traxis.requests.EventsByChannelRequest;
import com.misadex.vision.traxis.requests.RecordingsIndicationRequest;
import com.misadex.vision.traxis.rules.LinearRules;
import com.misadex.vision.ui.QLVFragment;
import com.misadex.vision.ui.common.AlertDialogBuilder;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.common.LockableViewPager;
import com.misadex.vision.ui.common.ThemeService;
import com.misadex.vision.ui.epg.MediaDetailActivity;
import com.misadex.vision.ui.events.EventChannelAdapter;
import com.misadex.vision.ui.events.EventTimelineAdapter;
import com.misadex.vision.ui.events.GroupedEventAdapter.OnEventClickListener;
import com.misadex.vision.ui.events.GroupedEventAdapter.OnEventGroupClickListener;
import com.misadex.vision.ui.events.GroupedEventAdapter.PositionMetadata;
import com.misadex.vision.ui.mysports.MySportsDetailActivity;

import it.sephiroth.android.library.widget.HListView;

import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

public class ChannelsFragment extends QLVFragment {
    private static final String TAG = ChannelsFragment.class.getSimpleName();

    /**
     * Page indices for the pager adapter below: page 0 holds the single-channel timeline frame and
     * page 1 holds the channel list frame.
     */
    private static final int VIEW_PAGER_CHANNEL = 0;
    private static final int VIEW_PAGER_CHANNEL_LIST = 1;

    /**
     * Longest wait, 300 seconds, before the channel list is reloaded; a shorter wait is used when
     * a current event ends sooner.
     */
    private static final int EVENT_REFRESH_INTERVAL_SEC = 5 * 60;

    /**
     * Repaint period for both adapters; multiplied by 1000 because postDelayed takes milliseconds,
     * giving 10000 ms.
     */
    private static final int METADATA_REFRESH_INTERVAL_SEC = 10;

    private ListView mEventsByChannelList;
    private EventChannelAdapter mEventChannelAdapter;
    /**
     * Last list passed to setChannelList; it is kept even when no view exists yet, so
     * onViewCreated can apply it later.
     */
    private ChannelList mChannelList;
    /**
     * Channel whose timeline is shown, or null while only the channel list is shown;
     * enterChannelMode compares it by reference, not equals.
     */
    private Channel mSelectedChannel;
    /**
     * Event that is highlighted in both adapters; setEvent compares it by reference to skip
     * redundant highlight updates.
     */
    private Media mSelectedEvent;
    /**
     * Channel list position and pixel offset saved by storeScrollState and restored after each
     * list reload; reset to 0 whenever a new channel list arrives.
     */
    private int mScrollPosition;
    private int mScrollTopOffset;

    private ListView mEventsByTimeList;
    private EventTimelineAdapter mEventTimelineAdapter;

    private LockableViewPager mViewPager;
    private View mEventsByTimeFrame;
    private View mEventsByChannelFrame;

    private HListView mChannels;
    private ArrayAdapter<Channel> mChannelsAdapter;

    /**
     * Set when a timeline tap is confirmed for an event that allowPlayback(media, channel)
     * rejects; the next setEvent call without keepFuture is then ignored once and clears this
     * flag.
     */
    private boolean mIsFuture;

    /**
     * True after enterChannelMode and false after the back button or exitChannelMode;
     * onBackPressed leaves it unchanged.
     */
    private boolean mChannelMode;

    /**
     * Set once the timeline frame has been moved into the channel frame on devices not reporting
     * isNormal, so that move is done only once for this fragment instance.
     */
    boolean tabletTimeTableInitFlag = false;

    private OnChannelChangeListener mChannelChangeListener;

    private OnChannelListLoadedListener mChannelListLoadedListener;

    /**
     * Holds the pending channel list reload; loadEPGForChannelList and onPause clear it so that a
     * new load or a pause drops the old timer.
     */
    private Handler mRefreshHandler = new Handler();

    private Handler mMetadataRefreshHandler = new Handler();
    /**
     * Rebinds the rows of both adapters without fetching data and then reposts itself; onResume
     * starts the chain and onPause removes it.
     */
    private Runnable mMetadataRefreshRunner = new Runnable() {
        @Override
        public void run() {
            if (mEventChannelAdapter != null) {
                mEventChannelAdapter.notifyDataSetChanged();
            }

            if (mEventTimelineAdapter != null) {
                mEventTimelineAdapter.notifyDataSetChanged();
            }

            mMetadataRefreshHandler.postDelayed(mMetadataRefreshRunner,
                    METADATA_REFRESH_INTERVAL_SEC * 1000);
        }
    };

    /**
     * Group position at which to enter channel mode after the next channel list response; -1 means
     * nothing is pending.
     */
    private int mSwitchChannelIndex = -1;

    /**
     * Host hook for switching playback; the host answers through the given ChangeListener, with
     * onChanged or onChangeCanceled, before the highlight changes.
     */
    public interface OnChannelChangeListener {
        public void onEventChanged(Channel channel, Media media,
                                   ChangeListener listener);
    }

    /**
     * Called after every channel list response, including timed reloads, with the first event of
     * the first group that has events.
     */
    public interface OnChannelListLoadedListener {
        public void onLoadPlayFirst(Media media);
    }

    /**
     * Starts with the channel list scrolled to its top.
     */
    public ChannelsFragment() {
        clearScrollState();
    }

    public static ChannelsFragment createInstance() {
        ChannelsFragment fragment = new ChannelsFragment();
        return fragment;
    }

    public void setOnChannelChangeListener(OnChannelChangeListener listener) {
        mChannelChangeListener = listener;
    }

    public void setChannelListLoadedListener(OnChannelListLoadedListener listener) {
        mChannelListLoadedListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated layout contains the pager, and inside the pager both frames that later
        // become its pages.
        return inflater.inflate(R.layout.channels_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated");
        // The pager is locked here for all devices and is locked again after setup on large ones.
        mViewPager = (LockableViewPager) view.findViewById(R.id.pager);
        mViewPager.setLocked(true);
        // The frames are found as children of the inflated pager and then detached, so the pager
        // adapter can add them back as its own pages.
        mEventsByChannelFrame = mViewPager.findViewById(R.id.events_by_channel_frame);
        mEventsByTimeFrame = mViewPager.findViewById(R.id.events_by_time_frame);
        mViewPager.removeAllViews();
        mIsFuture = false;

        mEventsByChannelList = (ListView) mEventsByChannelFrame.findViewById(R.id.events_by_channel_list);
        mEventsByTimeList = (ListView) mEventsByTimeFrame.findViewById(R.id.events_by_time_list);
        mEventsByChannelList.setEmptyView(mEventsByChannelFrame.findViewById(R.id.activity_indicator_1));
        mEventsByTimeList.setEmptyView(mEventsByTimeFrame.findViewById(R.id.activity_indicator_2));

        mEventChannelAdapter = new EventChannelAdapter(getActivity(), R.layout.event_channel_group, 1, false);
        mEventTimelineAdapter = new EventTimelineAdapter(getActivity(), R.layout.event_time_group, false);
        mEventTimelineAdapter.setHeaderVisibility(View.GONE);
        mEventTimelineAdapter.setPlaceholderEnabled(true);
        mEventChannelAdapter.setPlaceholderEnabled(true);

        // Tapping a channel's group header opens that channel's timeline.
        mEventChannelAdapter
                .setOnEventGroupClickListener(new OnEventGroupClickListener() {
                    @Override
                    public void onEventGroupClick(int position) {
                        enterChannelMode(position);
                    }
                });

        // A channel list event is offered to the host only if its channel allows playback and it
        // is not an unplayable past placeholder. The highlight moves only after the host confirms,
        // and a cancel reapplies the current one. A refused event on a channel that is not
        // entitled or not viewable on the CPE shows the subscription popup; other refusals do
        // nothing.
        mEventChannelAdapter.setOnEventClickListener(new OnEventClickListener() {

            @Override
            public void onEventClick(int groupPosition, int position) {
                if (mChannelChangeListener != null) {
                    ChannelEventGroup group = mEventChannelAdapter
                            .getItem(groupPosition);
                    final Media selectedEvent = group.events.get(position);
                    if ((selectedEvent != null) && (LinearRules.allowPlayback(selectedEvent.channel)) && (!LinearRules.isUnplayablePastEventIsPlaceholder(selectedEvent, selectedEvent.channel))) {
                        mChannelChangeListener.onEventChanged(group.channel,
                                selectedEvent, new ChangeListener() {
                                    @Override
                                    public void onChanged() {
                                        mSelectedEvent = selectedEvent;
                                        updateEventSelection();
                                    }

                                    @Override
                                    public void onChangeCanceled() {
                                        updateEventSelection();
                                    }
                                });
                    } else if ((selectedEvent != null) && (!selectedEvent.channel.isEntitled || !selectedEvent.channel.isViewableOnCpe)) {
                        showChannelNotSubscribedPopup();
                    }
                }
            }
        });

        // Timeline taps need a selected channel and use isUnplayablePastEvent rather than the
        // placeholder check. After confirmation, an event that is playable now is selected
        // normally. Any other event sets mIsFuture and is selected with keepFuture, so the host's
        // next plain setEvent call does not replace it.
        mEventTimelineAdapter.setOnEventClickListener(new OnEventClickListener() {

            @Override
            public void onEventClick(int groupPosition, int position) {
                if ((mChannelChangeListener != null) && (mSelectedChannel != null)) {
                    TimeEventGroup group = mEventTimelineAdapter
                            .getItem(groupPosition);
                    final Media media = group.events.get(position);
                    if ((media != null) && LinearRules.allowPlayback(media.channel) && !LinearRules.isUnplayablePastEvent(media, media.channel)) {
                        mChannelChangeListener.onEventChanged(media.channel,
                                media, new ChangeListener() {

                                    @Override
                                    public void onChanged() {

                                        if (LinearRules.allowPlayback(media, media.channel)) {
                                            setEvent(media);
                                        } else {
                                            mIsFuture = true;
                                            setEvent(media, true);
                                        }
                                    }

                                    @Override
                                    public void onChangeCanceled() {
                                        updateEventSelection();
                                    }
                                });
                    } else if(!media.channel.isEntitled || !media.channel.isViewableOnCpe){
                        showChannelNotSubscribedPopup();
                    }
                }
            }
        });

        // ArrayAdapter.getPosition returns -1 when the channel is not in the strip, which leaves
        // no pending channel switch.
        mEventTimelineAdapter.setOnEventInfoClickListener(new OnEventClickListener() {

            @Override
            public void onEventClick(int groupPosition, int position) {
                TimeEventGroup group = mEventTimelineAdapter
                        .getItem(groupPosition);
                final Media media = group.events.get(position);

                // Remember the selected channel so channel mode is re-entered
                // once the channel list has been reloaded
                mSwitchChannelIndex = mChannelsAdapter.getPosition(mSelectedChannel);
                startDetailsActivity(media);
            }
        });

        // Saving the scroll position lets the channel list come back at the same row when it
        // reloads after the detail screen.
        mEventChannelAdapter.setOnEventInfoClickListener(new OnEventClickListener() {

            @Override
            public void onEventClick(int groupPosition, int position) {
                ChannelEventGroup group = mEventChannelAdapter
                        .getItem(groupPosition);
                final Media media = group.events.get(position);
                storeScrollState();
                startDetailsActivity(media);
            }
        });

        mEventsByChannelList.setAdapter(mEventChannelAdapter);
        mEventsByTimeList.setAdapter(mEventTimelineAdapter);

        mChannels = (HListView) mEventsByTimeFrame.findViewById(R.id.channels);
        mChannels.setChoiceMode(HListView.CHOICE_MODE_SINGLE);
        // Each strip cell shows the channel logo if it has a poster and the channel name
        // otherwise. The checked cell gets the theme's primary colour. Both are decided on every
        // getView, so a change of checked state shows only when the cell is rebound.
        mChannelsAdapter = new ArrayAdapter<Channel>(getActivity(), R.layout.channel_item, R.id.title) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                NetworkImageView logo = (NetworkImageView) view.findViewById(R.id.logo);
                TextView title = (TextView) view.findViewById(R.id.title);

                Channel channel = getItem(position);
                logo.setVisibility(View.GONE);
                title.setVisibility(View.GONE);

                if (channel.hasPoster()) {
                    logo.setImageUrl(channel.posterUrl, Traxis.getDefaultImageLoader());
                    logo.setVisibility(View.VISIBLE);
                } else {
                    title.setText(channel.name);
                    title.setVisibility(View.VISIBLE);
                }

                if (mChannels.isItemChecked(position)) {
                    view.setBackgroundColor(ThemeService.getInstance().getTheme().primaryColor);
                } else {
                    view.setBackgroundColor(Color.TRANSPARENT);
                }

                return view;
            }
        };

        // Switches the timeline to another channel and stays in channel mode; clearing the adapter
        // first shows the empty view until the new events arrive.
        mChannels.setOnItemClickListener(new it.sephiroth.android.library.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(it.sephiroth.android.library.widget.AdapterView<?> parent, View view, int position, long id) {
                mSelectedChannel = mChannelsAdapter.getItem(position);
                mEventTimelineAdapter.clear();
                loadEPGForChannel();
            }
        });
        mChannels.setAdapter(mChannelsAdapter);

        // Back button on the timeline: the selected channel is cleared before reloading so the
        // list view is not treated as channel mode, and the pager returns to the channel list
        // page.
        mEventsByTimeFrame.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedChannel = null;
                mViewPager.setCurrentItem(VIEW_PAGER_CHANNEL_LIST);
                loadEPGForChannelList();
                mChannelMode = false;
            }
        });

        // Two fixed pages that reuse the same two frame views; destroyItem detaches a frame so it
        // can be added again later.
        mViewPager.setAdapter(new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view,
                                            Object object) {
                return view == object;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view;
                if (position == VIEW_PAGER_CHANNEL_LIST) {
                    Log.d(TAG, "INSTANTIATE VIEW_PAGER_CHANNEL_LIST");
                    view = mEventsByChannelFrame;
                } else {
                    Log.d(TAG, "INSTANTIATE VIEW_PAGER_CHANNEL");
                    view = mEventsByTimeFrame;
                }

                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });

        // Every view starts on the channel list page.
        mViewPager.setCurrentItem(VIEW_PAGER_CHANNEL_LIST);
        if (AuthManager.getDevice().isLarge()) {
            mViewPager.setLocked(true);
        }

        // Applies a channel list that arrived before the view existed.
        if (mChannelList != null) {
            setChannelList(mChannelList);
        }

        Log.d(TAG, "onViewCreated");
    }

    /**
     * Sports matches open the sports detail screen with an event built from the media; all other
     * media open the general detail screen.
     */
    private void startDetailsActivity(Media media) {
        Intent intent;
        if (media.isSportsMatch) {
            MySportsEvent event = MySportsEvent.createFromMedia(media);
            intent = MySportsDetailActivity.createIntent(getActivity(), event);
        } else {
            intent = MediaDetailActivity.createIntent(media);
        }
        startActivity(intent);
    }

    /**
     * Notice with a single OK button that only dismisses it; it is also cancelable.
     */
    private void showChannelNotSubscribedPopup() {
        AlertDialogBuilder<?> builder = new AlertDialogBuilder<>(
                getActivity());
        builder.setTitle(getResources().getString(R.string.notice_pay_tv_subscription_missing_title)).setMessage(
                getResources().getString(R.string.notice_pay_tv_subscription_missing))
                .setCancelable(true)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Looks up the channel's index in mChannelList and uses it as the channel adapter's group
     * position; it does nothing when there is no list or the channel is not in it.
     */
    public void enterChannelMode(Channel channel) {
        if (mChannelList != null && mChannelList.contains(channel)) {
            int position = mChannelList.indexOf(channel);
            enterChannelMode(position);
        }
    }

    /**
     * On large devices, choosing the channel that is already selected while its timeline is
     * visible shows the full list again. Otherwise the list collapses to headers and the timeline
     * is shown next to it. On other devices the pager moves to the timeline page. The scroll state
     * is saved before the selection changes. Without adapters, only the position is stored as
     * pending. Channel mode is flagged in both cases.
     */
    public void enterChannelMode(int groupPosition) {
        if (mEventChannelAdapter != null) {
            ChannelEventGroup group = mEventChannelAdapter
                    .getItem(groupPosition);
            Channel selectedChannel = group.channel;
            mEventTimelineAdapter.clear();

            if (AuthManager.getDevice().isLarge()) {
                if (mSelectedChannel == selectedChannel) {
                    if (mEventsByTimeFrame.getVisibility() == View.VISIBLE) {
                        showChannelList();
                    } else {
                        hideChannelList(groupPosition);
                    }
                } else {
                    hideChannelList(groupPosition);
                }
            } else if (mViewPager
                    .getCurrentItem() != VIEW_PAGER_CHANNEL) {
                mViewPager
                        .setCurrentItem(VIEW_PAGER_CHANNEL);
            }

            storeScrollState();
            mSelectedChannel = selectedChannel;
            loadEPGForChannel();
        } else {
            // Adapters not ready yet; channel mode is entered once the list has loaded
            mSwitchChannelIndex = groupPosition;
        }
        mChannelMode = true;
    }

    public boolean isChannelMode() {
        return mChannelMode;
    }

    public void exitChannelMode() {
        mChannelMode = false;
    }

    /**
     * Replaces the channel list and clears the selected channel. Only once the view exists does it
     * clear both adapters, return to the list (posted to the pager's queue on small devices),
     * refill the strip, reset the scroll position and reload. Before that, onViewCreated replays
     * the call.
     */
    public void setChannelList(ChannelList channelList) {
        Log.d(TAG, "setChannelList (1)");
        mChannelList = channelList;
        mSelectedChannel = null;
        mChannelList.applyUnsubscribedChannelsVisibilitySetting(getActivity());

        if (mChannelsAdapter != null) {
            Log.d(TAG, "setChannelList (2)");
            mEventChannelAdapter.clear();
            mEventTimelineAdapter.clear();

            if (AuthManager.getDevice()
                    .isLarge()) {
                showChannelList();
            } else {
                mViewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        mViewPager.setCurrentItem(VIEW_PAGER_CHANNEL_LIST);
                    }
                });
            }

            mChannelsAdapter.clear();
            mChannelsAdapter.addAll(mChannelList);
            clearScrollState();
            loadEPGForChannelList();
        }
    }

    public void setEvent(Media event) {
        setEvent(event, false);
    }

    /**
     * The first branch runs when keepFuture is true or no future selection is pending. For
     * example, after a future event is selected, setEvent(current) only clears mIsFuture, and the
     * call after that selects normally.
     */
    public void setEvent(Media event, boolean keepFuture) {
        if ((keepFuture) || (!mIsFuture)) {
            if (mSelectedEvent != event) {
                mSelectedEvent = event;
                updateEventSelection();
            }
        } else {
            mIsFuture = false;
        }
    }

    /**
     * Any pending reload is cancelled first, so only the timer from this load's response stays
     * active. With an empty or missing list both frames are hidden and no request is made.
     */
    private void loadEPGForChannelList() {
        mRefreshHandler.removeCallbacksAndMessages(null);

        Log.d(TAG, "loadEPGForChannelList");
        if ((mChannelList != null) && (mChannelList.size() > 0)) {
            mEventsByChannelFrame.setVisibility(View.VISIBLE);
            mEventsByTimeList.setVisibility(View.VISIBLE);
            final EventsByChannelRequest eventRequest = new EventsByChannelRequest(
                    mChannelList, TraxisClock.getInstance().getDateTime(),
                    1,
                    new Listener<List<ChannelEventGroup>>() {
                        @Override
                        public void onResponse(final List<ChannelEventGroup> response) {
                            Traxis.add(RecordingsIndicationRequest.recordingsIndicationForChannels(
                                    TraxisClock.getInstance().getDateTime(), new Listener<Set<String>>() {
                                        @Override
                                        public void onResponse(Set<String> recordingIds) {
                                            // The adapter is reset before the saved scroll
                                            // position is applied, so the position refers to the
                                            // new rows.
                                            mEventChannelAdapter.reset(response);
                                            mEventsByChannelList.setSelectionFromTop(mScrollPosition,
                                                    mScrollTopOffset);
                                            updateEventSelection();

                                            // Finds the earliest end time among each group's first
                                            // event, using -1 as "none found"; events with no end
                                            // time are skipped.
                                            long earliestEnd = -1;
                                            for (ChannelEventGroup group : response) {
                                                if (!group.events.isEmpty()) {
                                                    Media currentEvent = group.events.get(0);
                                                    if ((currentEvent.endsAt != null)
                                                            && ((earliestEnd == -1)
                                                            || (currentEvent.endsAt
                                                            .getMillis() < earliestEnd))) {
                                                        earliestEnd = currentEvent.endsAt
                                                                .getMillis();
                                                    }
                                                }
                                            }

                                            // Refresh when the first current event ends, at most after the refresh interval
                                            DateTime now = TraxisClock.getInstance()
                                                    .getDateTime();
                                            // Keeps the delay between zero and the refresh
                                            // interval. With now at 12:00:00 and an earliest end
                                            // at 12:03:00, the delay is 180000 ms. An end at
                                            // 12:10:00, or one already past, or none at all gives
                                            // 300000 ms. An end exactly at now gives 0.
                                            if ((earliestEnd < 0)
                                                    || (earliestEnd < now.getMillis())
                                                    || (earliestEnd > now.plusSeconds(
                                                    EVENT_REFRESH_INTERVAL_SEC)
                                                    .getMillis())) {
                                                earliestEnd = now.plusSeconds(
                                                        EVENT_REFRESH_INTERVAL_SEC).getMillis();
                                            }

                                            final long delaymMillis = earliestEnd - now.getMillis();
                                            Log.d(TAG,
                                                    String.format(
                                                            "Next refresh in %d milliseconds",
                                                            delaymMillis));
                                            // Play the first available program
                                            for (ChannelEventGroup group : response) {
                                                if (!group.events.isEmpty()) {
                                                    Media media = group.events.get(0);
                                                    mChannelListLoadedListener.onLoadPlayFirst(media);
                                                    break;
                                                }
                                            }

                                            // The posted reload calls this method again, which
                                            // first removes this callback, so the reloads chain
                                            // one after another.
                                            mRefreshHandler.postDelayed(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            loadEPGForChannelList();
                                                        }
                                                    }, delaymMillis);

                                            // Recording indications
                                            for (ChannelEventGroup group : response) {
                                                for (Media event : group.events) {
                                                    event.setFlag(
                                                            1048576,
                                                            recordingIds.contains(event.id)
                                                    );
                                                }
                                            }
                                            if (mEventTimelineAdapter != null) {
                                                mEventTimelineAdapter.notifyDataSetChanged();
                                            }
                                            // Re-enter a pending channel mode
                                            if (mSwitchChannelIndex != -1) {
                                                enterChannelMode(mSwitchChannelIndex);
                                                mSwitchChannelIndex = -1;
                                            }
                                        }
                                    }), TAG);
                        }
                    }, new ErrorListener(getActivity()));

            Traxis.add(eventRequest, TAG);
        } else {
            mEventsByChannelFrame.setVisibility(View.GONE);
            mEventsByTimeList.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing without a selected channel. Devices reporting isNormal check the channel in the
     * strip and scroll to it. Other devices, on the first call only, move the timeline frame from
     * the pager into the channel frame, left-padded by toScaledValue(130).
     */
    private void loadEPGForChannel() {
        if (mSelectedChannel == null) {
            return;
        }

        if (AuthManager.getDevice().isNormal()) {
            int adapterPosition = mChannelsAdapter.getPosition(mSelectedChannel);
            mChannels.setItemChecked(adapterPosition, true);
            mChannels.setSelection(adapterPosition);
        } else if (!tabletTimeTableInitFlag) {
            mViewPager.removeView(mEventsByTimeFrame);
            mEventTimelineAdapter.setHeaderVisibility(View.GONE);
            mEventsByTimeFrame.setVisibility(View.VISIBLE);
            mEventsByTimeFrame
                    .setPadding(
                            AuthManager
                                    .getDevice()
                                    .toScaledValue(130.0F),
                            0, 0, 0);
            ((FrameLayout) mEventsByChannelFrame)
                    .addView(mEventsByTimeFrame);
            tabletTimeTableInitFlag = true;
        }

        ChannelWithEventsRequest eventRequest = new ChannelWithEventsRequest(
                mSelectedChannel,
                new Listener<List<TimeEventGroup>>() {

                    @Override
                    public void onResponse(final List<TimeEventGroup> response) {

                        // The scroll target is the selected event if this channel's timeline
                        // contains it, otherwise the event closest to the present time.
                        mEventTimelineAdapter.reset(response);
                        PositionMetadata position = new PositionMetadata();
                        if (mSelectedEvent != null) {
                            position = mEventTimelineAdapter
                                    .getPositionForEventId(mSelectedEvent.id);
                        }
                        if (!position.isValid()) {
                            position = mEventTimelineAdapter
                                    .findClosestPosition(TraxisClock
                                            .getInstance().getDateTime());
                        }

                        int bodyHeightPixel = getResources()
                                .getDimensionPixelSize(R.dimen.event_height);
                        int dividerHeightPixel = getResources()
                                .getDimensionPixelSize(
                                        R.dimen.epg_grid_spacing);
                        // Negative pixel offset from the group's top to the target event row,
                        // counting one divider per two events plus one. For example, eventPosition
                        // 3, rows of 100 px and dividers of 8 px give 3*100 + (3/2+1)*8 = 316, so
                        // the offset is -316.
                        int scrollY = -(position.eventPosition
                                * bodyHeightPixel + (position.eventPosition / 2 + 1)
                                * dividerHeightPixel);
                        mEventsByTimeList.setSelectionFromTop(
                                position.groupPosition, scrollY);
                        updateEventSelection();

                        // Recording flags are fetched after the timeline is shown; the timeline is
                        // then rebound so the flags appear.
                        Traxis.add(RecordingsIndicationRequest.recordingsIndicationForChannels(
                                        TraxisClock.getInstance().getDateTime(), new Listener<Set<String>>() {
                                    @Override
                                    public void onResponse(Set<String> recordingIds) {
                                        for (EventGroup group : response) {
                                            for (Media event : group.events) {
                                                event.setFlag(
                                                        1048576,
                                                        recordingIds.contains(event.id)
                                                );
                                            }
                                        }
                                        if (mEventTimelineAdapter != null) {
                                            mEventTimelineAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }),
                                TAG
                        );
                    }
                }, new ErrorListener(getActivity()));

        Traxis.add(eventRequest, TAG);
    }

    /**
     * Recomputes both highlights from mSelectedEvent. For the channel list, every group with a
     * matching channel is checked and the last match wins, with indexOf giving -1 when the event
     * is not in that group. The timeline position is looked up by event id. With no selected event
     * or no channel on it, fresh PositionMetadata defaults are passed to both adapters.
     */
    private void updateEventSelection() {
        if ((mEventChannelAdapter != null)
                && (mEventTimelineAdapter != null)) {

            PositionMetadata selectionPosition = new PositionMetadata();
            PositionMetadata eventPosition = new PositionMetadata();

            if ((mSelectedEvent != null) && (mSelectedEvent.channel != null)) {
                int channelGroupCount = mEventChannelAdapter.getCount();
                for (int groupCount = 0; groupCount < channelGroupCount; groupCount++) {
                    ChannelEventGroup group = mEventChannelAdapter.getItem(groupCount);
                    if (mSelectedEvent.channel.equals(group.channel)) {
                        selectionPosition.groupPosition = groupCount;
                        selectionPosition.eventPosition = group.events
                                .indexOf(mSelectedEvent);
                    }
                }

                eventPosition = mEventTimelineAdapter
                        .getPositionForEventId(mSelectedEvent.id);
            }
            mEventChannelAdapter.setHighlightedPosition(selectionPosition);
            mEventTimelineAdapter.setHighlightedPosition(eventPosition);
        }
    }

    /**
     * Highlights the given channel's group with the selected event's index in it. It does not
     * change the selected channel, the timeline or the timeline highlight, and does nothing before
     * the adapter exists.
     */
    public void setChannel(Channel channel) {
        if (mEventChannelAdapter != null) {
            PositionMetadata selectionPosition = new PositionMetadata();
            int channelGroupCount = mEventChannelAdapter.getCount();
            for (int groupCount = 0; groupCount < channelGroupCount; groupCount++) {
                ChannelEventGroup group = mEventChannelAdapter.getItem(groupCount);
                if (channel.equals(group.channel)) {
                    selectionPosition.groupPosition = groupCount;
                    selectionPosition.eventPosition = group.events
                            .indexOf(mSelectedEvent);
                }
            }
            mEventChannelAdapter.setHighlightedPosition(selectionPosition);
        }
    }

    /**
     * Collapses the channel list to its group headers and marks the chosen header. It narrows the
     * list frame to a dimension resource, hides the strip and shows the timeline at 337 scaled
     * units wide. Only the large-device branch of enterChannelMode calls it.
     */
    private void hideChannelList(int groupPosition) {
        mEventChannelAdapter.setListItemsVisibility(View.GONE);
        mEventChannelAdapter.setGroupHeaderSelected(groupPosition);
        mEventChannelAdapter.notifyDataSetInvalidated();
        mEventsByChannelFrame.getLayoutParams().width =
                getResources().getDimensionPixelSize(R.dimen.media_detail_tablet_header_container_margin_left);
        mChannels.setVisibility(View.GONE);
        mEventsByTimeList.getLayoutParams().width =
                AuthManager.getDevice().toScaledValue(337.0F);
        mEventsByTimeFrame.setVisibility(View.VISIBLE);
        mViewPager.invalidate();
    }

    /**
     * Undoes hideChannelList: the list frame gets the pager's full measured width and the timeline
     * is hidden. The strip is shown and the timeline is set to 500 scaled units. The selected
     * channel is cleared, so enterChannelMode treats the next tap as a new channel.
     */
    private void showChannelList() {
        mEventChannelAdapter.setListItemsVisibility(View.VISIBLE);
        mEventChannelAdapter.setGroupHeaderSelected(-1);
        mEventChannelAdapter.notifyDataSetInvalidated();
        mEventsByChannelFrame.getLayoutParams().width = mViewPager
                .getMeasuredWidth();
        mViewPager.removeView(mEventsByTimeFrame);
        mEventsByTimeFrame.setVisibility(View.GONE);
        mChannels.setVisibility(View.VISIBLE);
        mEventsByTimeList.getLayoutParams().width = AuthManager.getDevice().toScaledValue(500.0F);
        mEventTimelineAdapter.setHeaderVisibility(View.GONE);
        mSelectedChannel = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the periodic repaint on every resume; onPause removes it again, so there is no
        // second chain running.
        mMetadataRefreshHandler.postDelayed(mMetadataRefreshRunner,
                METADATA_REFRESH_INTERVAL_SEC * 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Stops both the channel list reload timer and the repaint loop while the fragment is not
        // in front.
        mRefreshHandler.removeCallbacksAndMessages(null);
        mMetadataRefreshHandler.removeCallbacks(mMetadataRefreshRunner);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the requests added under this fragment's tag, matching every Traxis.add call
        // here.
        Traxis.cancelAll(TAG);
    }

    @Override
    public boolean onBackPressed() {
        // Back is used up only while resumed and either on the timeline page or with a channel
        // selected. It returns to the channel list and empties the timeline, and any other case
        // passes back to the caller.
        if (isResumed()
                && ((mViewPager.getCurrentItem() == VIEW_PAGER_CHANNEL) || (mSelectedChannel != null))) {
            if (AuthManager.getDevice().isLarge()) {
                showChannelList();
            } else {
                mViewPager.setCurrentItem(VIEW_PAGER_CHANNEL_LIST);
            }
            mEventTimelineAdapter.clear();
            return true;
        } else {
            return false;
        }
    }

    private void storeScrollState() {
        // Saves nothing for an empty list. If the first visible row has no child view, the
        // previous top offset is kept.
        if (mEventsByChannelList.getCount() > 0) {
            mScrollPosition = mEventsByChannelList.getFirstVisiblePosition();
            View listView = mEventsByChannelList.getChildAt(0);
            if (listView != null) {
                mScrollTopOffset = listView.getTop();
            }
        }
    }

    private void clearScrollState() {
        mScrollPosition = 0;
        mScrollTopOffset = 0;
    }

}
