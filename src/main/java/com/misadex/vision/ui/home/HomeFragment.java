/*
 * Builds the personalised home screen. On each resume it clears the view, fires server lookups for
 * recommendations, editorial picks, a top-100 category, an unwatched recording, the last watched
 * title, the last channel and the user's sports club, and turns each response into a titled item
 * placed in a numbered HomeAdapter slot. On large devices the items collect in mItems and are
 * sorted into a StaggeredGridView. On other devices they go straight into a HomeAdapter behind an
 * AbsListView, which a two-tab RadioGroup can filter when the layout has one. Completion is
 * tracked by two synchronized counters: static requests drain mStaticContentRequestCount, and its
 * reaching zero closes one of three request groups, whose end reveals the content and hides the
 * progress indicator.
 */
package com.misadex.vision.ui.home;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.RadioGroup;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.MediaArray;
import ch.brironex.tv.data.traxis.model.MySportsTeam;
import ch.brironex.tv.data.traxis.model.Recording;
import ch.brironex.tv.data.traxis.model.SoftLink;
import ch.brironex.tv.data.utils.TraxisClock;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.dal.provider.DataProviderFactory;
import com.misadex.vision.dal.provider.MySportsDataProvider;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.CategoryRequest;
import com.misadex.vision.traxis.requests.ChannelWithCurrentEventRequest;
import com.misadex.vision.traxis.requests.DeviceRequest;
import com.misadex.vision.traxis.requests.LandingRecordingRequest;
import com.misadex.vision.traxis.requests.PersonalPageCategoriesRequest;
import com.misadex.vision.traxis.requests.RecommendationsRequest;
import com.misadex.vision.traxis.requests.RecordingsByEvent;
import com.misadex.vision.traxis.requests.SoftLinkRequest;
import com.misadex.vision.traxis.requests.TitleRequest;
import com.misadex.vision.traxis.rules.LinearRules;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.QLVActivity;
import com.misadex.vision.ui.common.QLVActivityIndicator;
import com.misadex.vision.ui.epg.MediaDetailActivity;
import com.misadex.vision.ui.movies.MovieDetailActivity;
import com.misadex.vision.ui.movies.MoviesCategoryActivity;
import com.misadex.vision.ui.mysports.MySportsMyClubActivity;
import com.misadex.vision.ui.player.LivePlayerActivity;
import com.misadex.vision.ui.player.PipWrapper;
import com.misadex.vision.ui.player.PvrPlayerActivity;
import com.misadex.vision.ui.player.TelviNexPlayer;
import com.misadex.vision.ui.player.VodPlayerActivity;
import com.misadex.vision.ui.settings.ProfilePreferences;
import com.misadex.vision.ui.style.ActionBarUtil;
import com.misadex.vision.ui.watchlist.WatchListItemsListActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Home Screen UI
 */
public class HomeFragment extends Fragment {
    /**
     * Serves as the log tag and as the tag for every request added to Traxis here, so
     * Traxis.cancelAll(TAG) in onPause reaches all of them; the PiP wrapper is built with it too.
     */
    private static final String TAG = "HomeFragment";

    /**
     * List index that sortItems moves the first editorial promotion to, when the sorted list holds
     * more than 2 items.
     */
    private static final int FIXED_SLOT_INDEX_1 = 2;
    /**
     * Index for the second editorial promotion: 9 when the device reports large and 8 otherwise,
     * evaluated once when the class loads. sortItems runs only on large devices, so the 9 is the
     * value used there.
     */
    private static final int FIXED_SLOT_INDEX_2 = AuthManager.getDevice().isLarge() ? 9 : 8;

    /**
     * A preference event is shown only if it starts after now and strictly before now plus this
     * many days, measured on the Traxis clock.
     */
    private static final int PREFERENCE_FUTURE_EVENT_TIME_LIMIT_DAYS = 7;
    /**
     * A preference VoD counts as a last-chance pick only if its last availability is strictly
     * before now plus 14 days; for example, 10 days left qualifies and exactly 14 does not.
     */
    private static final int PREFERENCE_SHORT_AVAILABILITY_VOD_TIME_LIMIT_DAYS = 14;
    /**
     * Number of items asked from the preference recommendation request; at most one event and one
     * VoD from the answer are placed.
     */
    private static final int PREFERENCE_RECOMMENDATIONS_LIMIT = 4;
    /**
     * Number of items asked from the related recommendation request; at most the first of them is
     * shown.
     */
    private static final int RELATED_RECOMMENDATIONS_LIMIT = 4;

    private QLVActivityIndicator mIndicator;
    private AbsListView mItemsView;
    /**
     * Set only on large devices, while mItemsView is set only on the others; the one not in use
     * stays null.
     */
    private StaggeredGridView mGridView;
    private HomeAdapter mAdapter;
    /**
     * Quicklink adapters keyed by slot. Smaller devices use key 20 for their single quicklinks
     * row, while large devices use keys such as SLOT_QUICKLINK01, SLOT_QUICKLINK02,
     * SLOT_QUICKLINK_MY_SPORTS and SLOT_LAST_CHANNEL.
     */
    private SparseArray<QuicklinksAdapter> mQuicklinks;
    private PipWrapper mPlayerWrapper;
    private RadioGroup mTabs;
    /**
     * Tablet items gathered from responses. The list is created only on large devices, then sorted
     * and pushed into the grid once every group has finished.
     */
    private List<HomeItemTablet> mItems;

    /**
     * Club from the latest sports response, handed to the club screen on click; it stays null
     * until a response sets it.
     */
    private MySportsTeam mMyClub;
    /**
     * Static requests still pending. Each addStaticContentRequest increments it, each success or
     * error callback decrements it once, and reaching zero closes the static group.
     */
    private int mStaticContentRequestCount;
    /**
     * Request groups still loading. onResume sets it to 3 (static content, last channel, last
     * watched), and reaching zero shows the content.
     */
    private int mRequestGroupCount;
    /**
     * Captured by the sports callbacks, which return early when it has changed since they were
     * issued.
     */
    private int mLoadGeneration;
    /**
     * Set once the top-100 quicklink has been added; loadTop100 returns at once while it is true.
     */
    private boolean mLoadedTop100 = false;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu to be called, where large devices add the companion
        // actions.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Adapters and the PiP wrapper are created on every attach because onDetach nulls them.
        // The activity must be a QLVActivity, or the cast fails.
        mLoadedTop100 = false;
        mAdapter = new HomeAdapter(activity, AuthManager.getDevice().isLarge());
        mQuicklinks = QuicklinksAdapter.createAdapters(activity, AuthManager.getDevice().isLarge());
        mPlayerWrapper = new PipWrapper((QLVActivity) activity, TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Click handler shared by all quicklink rows, dispatching on the Media type. Types 52, 53
        // and 54 match the watchlist, My Sports and club links built below, and 51 is the type
        // given to the top-100 category link; any other type does nothing.
        mOnItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Quicklink adapters hold Media objects, so the item cast relies on that.
                Media item = (Media) adapterView.getAdapter().getItem(position);
                switch (item.type) {

                    case 1:
                        openLiveTv(item);
                        break;
                    case 51:
                        openMovieCategory(item);
                        break;
                    case 52:
                        openWatchList();
                        break;
                    case 53:
                        openMySports();
                        break;
                    case 54:
                        openMyClub();
                        break;

                    case 50:
                        openTvGuide();
                        break;

                }
            }
        };

        // Large devices use a staggered grid whose cells carry their HomeItemTablet and handle
        // their own clicks; other devices use an AbsListView backed by mAdapter and the typed
        // dispatch below.
        if (AuthManager.getDevice().isLarge()) {
            mGridView = (StaggeredGridView) view.findViewById(R.id.list);
            mGridView.setClickable(false);
            mGridView.setOnScrollListener(scrollListener);
            mGridView.setItemOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each grid cell stores its item under R.id.home_item_media, so the click is
                    // handed to that item's own handler.
                    HomeItemTablet castItem = (HomeItemTablet) v.getTag(R.id.home_item_media);

                    castItem.OnClickEvent();
                }
            });

            // Wrapped in a synchronized list so that each add from a response callback, and the
            // later sort and moves, go through the list's lock.
            mItems = Collections.synchronizedList(new ArrayList<HomeItemTablet>());
        } else {
            // Quicklink rows inside the list forward clicks to the shared handler, and the inline
            // player the list creates is handed to the PiP wrapper.
            mAdapter.setOnQuicklinkItemClickListener(mOnItemClickListener);
            mAdapter.setOnPlayerListener(new HomeAdapter.OnPlayerListener() {
                @Override
                public void onPlayer(TelviNexPlayer player) {
                    mPlayerWrapper.setTelviNexPlayer(player);
                }
            });

            mItemsView = (AbsListView) view.findViewById(R.id.list);
            mItemsView.setAdapter(mAdapter);
            mItemsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    HomeItem item = mAdapter.getItem(position);

                    // Skips items without media unless they are type 4 with a recording, because
                    // every other branch reads item.media.
                    if (item.media == null && (item.type != 4 || item.recording == null)) {
                        // error case!
                        return;
                    }

                    // Type 1 episodes play directly as kids SVoD, other type 1 items and type 0
                    // items open details, 5 plays a trailer, 2 tunes live TV and 4 plays the
                    // recording.
                    switch (item.type) {
                        case 1:
                            if (item.media.isEpisode()) {
                                openKidsSVoD(item.media);
                            } else {
                                openMediaDetail(item.media);
                            }
                            break;
                        case 0:
                            openMediaDetail(item.media);
                            break;
                        case 5:
                            openMediaTrailer(item.media);
                            break;
                        case 2:
                            openLiveTv(item.media);
                            break;
                        case 4:
                            watchRecording(item.recording);
                            break;
                    }
                }
            });
        }
        // Shown at the start of every resume and hidden once the last request group finishes.
        mIndicator = (QLVActivityIndicator) view.findViewById(R.id.indicator);

        // The tabs exist only in some layouts, so mTabs may be null. When present, the list starts
        // on the recommendations filter and each checked radio button switches the adapter filter.
        mTabs = (RadioGroup) view.findViewById(R.id.tabs);
        if (mTabs != null) {
            mAdapter.setFilter(HomeAdapter.FILTER_RECOMMENDATIONS);
            mTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.tab_recommendations:
                            mAdapter.setFilter(HomeAdapter.FILTER_RECOMMENDATIONS);
                            break;
                        case R.id.tab_quicklinks:
                            mAdapter.setFilter(HomeAdapter.FILTER_QUICKLINKS);
                            break;
                    }
                }
            });
        }

    }

    private StaggeredGridView.OnScrollListener scrollListener = new StaggeredGridView.OnScrollListener() {
        @Override
        public void onScroll() {

        }

        @Override
        public void onBottom() {

        }

        @Override
        public void onTop() {

        }
    };
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Companion actions are inflated only on large devices; the menu is then handed to the
        // host QLVActivity in every case.
        if (AuthManager.getDevice().isLarge()) {
            inflater.inflate(R.menu.companion_actions, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
        ((QLVActivity) getActivity()).setMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The host must be MainActivity; Home is marked as the selected navigation entry.
        final MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setMenuEntryChecked(R.id.menu_home);

        // The title carries the nickname only when the profile has user info; otherwise the action
        // bar title is left as it was.
        if (AuthManager.getInstance().getProfileContext().userInfo != null) {
            ActionBarUtil.setTitle(getActivity(), getString(R.string.menu_home_long, AuthManager.getInstance().getProfileContext().userInfo.nickname));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets counters and hides the content behind the progress indicator before a fresh load;
        // onRequestGroupFinished makes the content visible again.
        mLoadedTop100 = false;
        mStaticContentRequestCount = 0;
        mIndicator.show();
        if (AuthManager.getDevice().isLarge()) {
            mItems.clear();
            mGridView.clear();
            mGridView.setVisibility(View.INVISIBLE);
        } else {
            mAdapter.clear();
            mItemsView.setVisibility(View.INVISIBLE);
        }
        mLoadedTop100 = false;
        // The static group closes through the static counter, while loadLastChannel and
        // loadLastWatched each close their own group directly.
        mRequestGroupCount = 3;

        // Empties the quicklinks adapter that loadMySportsContent fills, before this load fills it
        // again.
        final QuicklinksAdapter q = mQuicklinks.get(AuthManager.getDevice().isLarge() ? HomeAdapter.SLOT_QUICKLINK_MY_SPORTS : 20);
        if (q != null) {
            q.clear();
        }
        // loadStaticContent queues first, and loadLastWatched and loadMySportsContent then add to
        // the same static counter. addWatchListQuicklink runs synchronously and touches neither
        // counter.
        loadStaticContent();
        loadLastChannel();
        loadLastWatched();
        loadMySportsContent();
        addWatchListQuicklink();

        // RadioGroup does not fire its listener when check() is called with the id already
        // checked, so switching to recommendations and back makes the quicklinks filter apply
        // again.
        if (mTabs != null && mTabs.getCheckedRadioButtonId() == R.id.tab_quicklinks) {
            mTabs.check(R.id.tab_recommendations);

            // force reloading quicklinks...
            mAdapter.clear();

            mTabs.check(R.id.tab_quicklinks);

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels every pending request that was queued under TAG.
        Traxis.cancelAll(TAG);
        // Callbacks of requests that Traxis does not cancel compare against this and are dropped.
        mLoadGeneration++;
        // PiP playback is hidden while the fragment is paused; the null check covers a wrapper
        // already dropped.
        if (mPlayerWrapper != null)
            mPlayerWrapper.onHide();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // When the fragment is shown again the list is laid out anew; when it is hidden, the PiP
        // player is hidden the same way as in onPause.
        if (!hidden) {
            if (mItemsView != null)
                mItemsView.requestLayout();
        } else if (mPlayerWrapper != null)
            mPlayerWrapper.onHide();
    }


    @Override
    public void onDestroy() {
        // Cancels the PiP wrapper here; onDetach cancels it again before dropping the reference.
        if (mPlayerWrapper != null)
            mPlayerWrapper.cancel();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // After cancelling the player, the adapters and wrapper are dropped and onAttach creates
        // new ones. For this reason some late callbacks check mAdapter for null or call isAdded()
        // first.
        mPlayerWrapper.cancel();

        mQuicklinks = null;
        mAdapter = null;
        mPlayerWrapper = null;

        super.onDetach();
    }

    /*
    Home Content Helper
     */

    private void loadStaticContent() {
        // Clears the list adapter before the static requests are queued; on large devices the
        // tablet list was already cleared in onResume.
        mAdapter.clear();

        // Each of these four loaders counts its requests through addStaticContentRequest when it
        // queues them, so the counter rises before any response can lower it.
        loadRecommendations();
        loadEditorialContent();
        loadTop100();
        loadRecommendationRecording();
    }

    /**
     * Fetches the landing recording and places it in the unwatched recording slot; both the
     * success and the error callback decrement the static counter once.
     */
    private void loadRecommendationRecording() {
        final AuthContext<Profile> authContext = AuthManager.getInstance().getProfileContext();
        addStaticContentRequest(new LandingRecordingRequest(authContext,
                new Response.Listener<Recording>() {
                    @Override
                    public void onResponse(Recording recording) {
                        // The recording is shown only when the response, its id and its content id
                        // are all non-null; otherwise the response just releases its count.
                        if (recording != null && recording.id != null && recording.contentId != null) {
                            if (AuthManager.getDevice().isLarge())
                                mItems.add(HomeItemTablet.createFromRecording(
                                        getActivity().getString(R.string.home_unwatched_recording),
                                        recording, getActivity(), HomeAdapter.SLOT_UNWATCHED_RECORDING));
                            else
                                mAdapter.add(HomeItem.createFromRecording(
                                        getActivity().getString(R.string.home_unwatched_recording),
                                        recording, HomeAdapter.SLOT_UNWATCHED_RECORDING));
                        }
                        onStaticContentResponseReceived();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onStaticContentResponseReceived();
            }
        }));
    }

    /**
     * Queues three static requests: preference picks (one upcoming event and one expiring VoD),
     * most watched yesterday and most watched last week. Each of them decrements the counter once,
     * on success or on error.
     */
    private void loadRecommendations() {
        final AuthContext<Profile> authProfileContext = AuthManager.getInstance().getProfileContext();
        Request<?> extraRequest1 = RecommendationsRequest.preferenceRecommendations(
                PREFERENCE_RECOMMENDATIONS_LIMIT, authProfileContext,
                new Response.Listener<List<Media>>() {
                    @Override
                    public void onResponse(List<Media> response) {
                        // Each media type has a slot array and a remaining counter. After the
                        // counter is decremented, index length-1-remaining walks the array in
                        // order; with one slot, remaining goes from 1 to 0 and index 0 is used,
                        // and later matches of that type are ignored.
                        int[] indexTypes = new int[]{
                                HomeAdapter.SLOT_PREFERENCE_EVENT};
                        int remainingTypes1 = indexTypes.length;

                        int[] indexTypesVoD = new int[]{
                                HomeAdapter.SLOT_PREFERENCE_VOD};
                        int remainingTypes2 = indexTypesVoD.length;

                        // Both limits are counted from the Traxis clock, not the device clock.
                        final DateTime availabilityLimitVoD = TraxisClock.getInstance().getDateTime().plusDays(PREFERENCE_SHORT_AVAILABILITY_VOD_TIME_LIMIT_DAYS);
                        final DateTime futureLimitEvents = TraxisClock.getInstance().getDateTime().plusDays(PREFERENCE_FUTURE_EVENT_TIME_LIMIT_DAYS);

                        for (Media m : response) {
                            if (m.type == 1 && remainingTypes1 > 0) {
                                // Skips events that have already started or that start at or after
                                // the 7-day limit; for example, an event 3 days ahead is used and
                                // one exactly 7 days ahead is not.
                                if (!TraxisClock.getInstance().isAfterNow(m.startsAt) || m.startsAt.compareTo(futureLimitEvents) >= 0)
                                    continue;

                                // The counter is decremented before indexing, so the first
                                // accepted event takes indexTypes[0].
                                remainingTypes1--;
                                if (AuthManager.getDevice().isLarge())
                                    mItems.add(HomeItemTablet.createFromMedia(
                                            getActivity().getString(R.string.home_event_on, m.startsAt.toString("d. MMM"), m.startsAt.toString("HH:mm")),
                                            m, getActivity(), indexTypes[indexTypes.length - 1 - remainingTypes1]));
                                else
                                    mAdapter.add(HomeItem.createFromMedia(
                                            getActivity().getString(R.string.home_event_on, m.startsAt.toString("d. MMM"), m.startsAt.toString("HH:mm")),
                                            m, indexTypes[indexTypes.length - 1 - remainingTypes1]));

                            }

                            if (m.type == 2 && remainingTypes2 > 0) {
                                // Skips a VoD that has no last availability, or that stays
                                // available until the 14-day limit or later, since it is not a
                                // last-chance pick.
                                if (m.getLastAvailability() == null || m.getLastAvailability().compareTo(availabilityLimitVoD) >= 0) {
                                    continue;
                                }

                                remainingTypes2--;
                                if (AuthManager.getDevice().isLarge())
                                    mItems.add(HomeItemTablet.createFromMedia(
                                            getActivity().getString(R.string.home_movie_last_chance, m.name),
                                            m, getActivity(), indexTypesVoD[indexTypesVoD.length - 1 - remainingTypes2]));
                                else
                                    mAdapter.add(HomeItem.createFromMedia(getActivity().getString(R.string.home_movie_last_chance, m.name),
                                            m, indexTypesVoD[indexTypesVoD.length - 1 - remainingTypes2]));
                            }

                        }
                        onStaticContentResponseReceived();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onStaticContentResponseReceived();
            }
        }
        );

        // Only the first entry of each most-watched list is shown; an empty or null list adds
        // nothing but still releases its count.
        addStaticContentRequest(RecommendationsRequest.mostWatchedYesterday(authProfileContext,
                new Response.Listener<List<Media>>() {
                    @Override
                    public void onResponse(List<Media> response) {
                        if (response != null && response.size() > 0) {
                            if (AuthManager.getDevice().isLarge())
                                mItems.add(HomeItemTablet.createFromMedia(
                                        getActivity().getString(R.string.home_most_watched_yesterday),
                                        response.get(0), getActivity(), HomeAdapter.SLOT_TOP_LIST_YESTERDAY));
                            else
                                mAdapter.add(HomeItem.createFromMedia(
                                        getActivity().getString(R.string.home_most_watched_yesterday),
                                        response.get(0), HomeAdapter.SLOT_TOP_LIST_YESTERDAY));
                        }
                        onStaticContentResponseReceived();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onStaticContentResponseReceived();
            }
        }));
        addStaticContentRequest(RecommendationsRequest.mostWatchedLastWeek(authProfileContext,
                new Response.Listener<List<Media>>() {
                    @Override
                    public void onResponse(List<Media> response) {
                        if (response != null && response.size() > 0) {
                            if (AuthManager.getDevice().isLarge())
                                mItems.add(HomeItemTablet.createFromMedia(
                                        getActivity().getString(R.string.home_most_watched_last_week),
                                        response.get(0), getActivity(), HomeAdapter.SLOT_TOP_LIST_LAST_WEEK));
                            else
                                mAdapter.add(HomeItem.createFromMedia(
                                        getActivity().getString(R.string.home_most_watched_last_week),
                                        response.get(0), HomeAdapter.SLOT_TOP_LIST_LAST_WEEK));

                        }
                        onStaticContentResponseReceived();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onStaticContentResponseReceived();
            }
        }));

        addStaticContentRequest(extraRequest1);
    }

    /**
     * Loads in two steps: the personal-page soft link first, then the editorial categories it
     * points to. Items are assigned to slots by Media type.
     */
    private void loadEditorialContent() {
        final AuthContext authContext = AuthManager.getInstance().getProfileContext();

        addStaticContentRequest(SoftLinkRequest.personalPage((new Response.Listener<SoftLink>() {
            @Override
            public void onResponse(SoftLink category) {
                Request<?> request = new PersonalPageCategoriesRequest(category, authContext,
                        new Response.Listener<List<Media>>() {
                            @Override
                            public void onResponse(List<Media> response) {
                                // Slots by type: 31 is the trailer, 30 the promotions (two slots),
                                // 2 the VoD and 1 the future event. With three type 30 items, the
                                // first takes index 2-1-1=0 (PROMO01), the second 2-1-0=1
                                // (PROMO02), and the third is ignored.
                                int[] indexTypes = new int[]{
                                        HomeAdapter.SLOT_EDITORIAL_TRAILER};
                                int remainingTypes1 = indexTypes.length;

                                int[] indexTypesFutureEvent = new int[]{
                                        HomeAdapter.SLOT_EDITORIAL_FUTURE};
                                int remainingTypes3 = indexTypesFutureEvent.length;

                                int[] indexTypesPromotion = new int[]{
                                        HomeAdapter.SLOT_EDITORIAL_PROMO01,
                                        HomeAdapter.SLOT_EDITORIAL_PROMO02};
                                int remainingTypes4 = indexTypesPromotion.length;

                                int[] indexTypesVoD = new int[]{
                                        HomeAdapter.SLOT_EDITORIAL_VOD};

                                int remainingTypes2 = indexTypesVoD.length;
                                for (Media m : response) {
                                    int itemSlot = -1;
                                    if (m.type == 31 && remainingTypes1 > 0) {
                                        itemSlot = indexTypes[indexTypes.length - 1 - --remainingTypes1];
                                    } else if (m.type == 30 && remainingTypes4 > 0) {
                                        itemSlot = indexTypesPromotion[indexTypesPromotion.length - 1 - --remainingTypes4];
                                    } else if (m.type == 2 && remainingTypes2 > 0) {
                                        itemSlot = indexTypesVoD[indexTypesVoD.length - 1 - --remainingTypes2];
                                    } else if (m.type == 1 && remainingTypes3 > 0) {
                                        itemSlot = indexTypesFutureEvent[indexTypesFutureEvent.length - 1 - --remainingTypes3];
                                    }

                                    // itemSlot stays -1 when the type is none of the four or its
                                    // slots are already used, and the item is then dropped.
                                    if (itemSlot != -1) {

                                        // Promotions keep an empty subtitle, future events and VoD
                                        // use their synopsis, and trailers use a formatted text
                                        // with the media name.
                                        String subtitle = new String();
                                        if (itemSlot == HomeAdapter.SLOT_EDITORIAL_FUTURE
                                                || itemSlot == HomeAdapter.SLOT_EDITORIAL_VOD) {
                                            subtitle = m.synopsis;
                                        } else if (itemSlot == HomeAdapter.SLOT_EDITORIAL_TRAILER) {
                                            subtitle = getString(R.string.home_trailer_text, m.name);
                                        }

                                        // promotions are only shown if supported by the build
                                        if (!getResources().getBoolean(R.bool.support_promotions) && m.type == 30)
                                            continue;

                                        // Reached only when promotions are supported or the item
                                        // is not type 30. A promotion skipped above has already
                                        // used up its slot counter, so the next promotion does not
                                        // take its slot.
                                        if (AuthManager.getDevice().isLarge())
                                            mItems.add(HomeItemTablet.createFromEditorial(m, subtitle, getActivity(), itemSlot));
                                        else
                                            mAdapter.add(HomeItem.createFromEditorial(m, subtitle, itemSlot));

                                    }
                                }

                                onStaticContentResponseReceived();

                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onStaticContentResponseReceived();
                    }
                });

                // The inner request is counted before the outer one is released, so the static
                // counter cannot reach zero between the two steps.
                addStaticContentRequest(request);
                onStaticContentResponseReceived();
            }
        }), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onStaticContentResponseReceived();
            }
        }));
    }

    /**
     * Closes the last-channel group once on every path: missing user info, no stored channel, a
     * request error, or after the quicklink or PiP step.
     */
    private void loadLastChannel() {
        final AuthContext<Profile> authContext = AuthManager.getInstance().getProfileContext();
        if (authContext.userInfo == null) {
            onRequestGroupFinished();
            return;
        }

        // The last channel is read from the profile's preferences, and the request then fetches
        // what is airing on it now.
        ProfilePreferences preferences = new ProfilePreferences(getActivity(), authContext.userInfo);
        final Channel last = preferences.getLastChannel();

        if (last == null) {
            onRequestGroupFinished();
            return;
        }

        Traxis.add(new ChannelWithCurrentEventRequest(AuthManager.getInstance().getProfileContext(), last,
                new Response.Listener<Media>() {
                    @Override
                    public void onResponse(final Media airingMedia) {
                        // Normal devices get a last-channel quicklink. Other devices try a PiP
                        // player, and addLastChannelPipIfRegistered closes the group itself, which
                        // is why this branch returns early.
                        if (AuthManager.getDevice().isNormal())
                            addLastChannelQuicklink(airingMedia);
                        else {
                            addLastChannelPipIfRegistered(airingMedia);
                            return;
                        }

                        onRequestGroupFinished();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onRequestGroupFinished();
            }
        }), TAG);
    }

    /**
     * Shows live PiP only if the device check succeeds; on error it falls back to the last-channel
     * quicklink. Media without a channel is ignored, and every path calls onRequestGroupFinished
     * once.
     */
    private void addLastChannelPipIfRegistered(final Media media) {
        if (media == null || media.channel == null) {
            Log.w(TAG, "no last media to watch stored... ignoring!");
            onRequestGroupFinished();
            return;
        }
        final AuthContext<Profile> profileContext = AuthManager.getInstance().getProfileContext();

        Traxis.add(new DeviceRequest.CheckRequest(profileContext, new Response.Listener<Void>() {
                    @Override
                    public void onResponse(Void response) {
                        startPip(media);
                        onRequestGroupFinished();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.w(TAG, "device not registered - disable PiP player");
                        addLastChannelQuicklink(media);
                        onRequestGroupFinished();
                    }
                }
                ), TAG);
    }

    private void addLastChannelQuicklink(Media airingMedia) {
        // On normal devices both keys are 20, the shared quicklinks row, and a row item is added.
        // Otherwise the channel is only stored in the SLOT_LAST_CHANNEL adapter and no item is
        // added here.
        int slotIndex = AuthManager.getDevice().isNormal() ? 20 : HomeAdapter.SLOT_LAST_CHANNEL;
        int slotIndex2 = AuthManager.getDevice().isNormal() ? 20 : HomeAdapter.SLOT_QUICKLINK01;

        QuicklinksAdapter q = mQuicklinks.get(slotIndex);
        // mAdapter is null after onDetach, so a response that arrives late changes nothing.
        if (q != null && mAdapter != null) {
            q.putLastChannel(airingMedia);
            if (AuthManager.getDevice().isNormal())
                mAdapter.add(HomeItem.createQuicklinks(getActivity().getString(R.string.title_home_quicklinks), q, slotIndex2));
        }
    }


    /**
     * Fetches the last viewed title, then its recordings; the item uses the recording when one
     * exists and the media otherwise. It belongs both to the static counter and to its own group,
     * and each final callback releases one count of each.
     */
    private void loadLastWatched() {
        final AuthContext<Profile> authContext = AuthManager.getInstance().getProfileContext();
        // keeps the static group open until the related recommendations are queued or skipped
        addStaticContentRequest(null);
        Traxis.add(TitleRequest.lastViewed(authContext,
                new Response.Listener<Media>() {
                    @Override
                    public void onResponse(final Media media) {
                        int titleRes;
                        // Uses the not-entitled text when the media or its channel is not
                        // entitled; the name shown is the series name if non-empty, and the media
                        // name otherwise.
                        if (!media.isEntitled() || (media.channel != null && !media.channel.isEntitled))
                            titleRes = R.string.home_continue_watching_not_entitled;
                        else
                            titleRes = R.string.home_continue_watching;

                        final String shownTitle = getString(titleRes,
                                Strings.isNullOrEmpty(media.seriesName) ? media.name : media.seriesName);

                        Traxis.add(new RecordingsByEvent(media.id, authContext,
                                new Response.Listener<ch.brironex.tv.data.traxis.model.Recording.Group>() {
                                    @Override
                                    public void onResponse(Recording.Group group) {
                                        // Adds to the collection that matches the device's layout,
                                        // and only if it still exists; mAdapter is null after
                                        // onDetach.
                                        if (AuthManager.getDevice().isLarge() && mItems != null) {
                                            if (group == null || group.getRecording() == null) {
                                                mItems.add(HomeItemTablet.createFromMedia(shownTitle,
                                                        media, getActivity(), HomeAdapter.SLOT_CONTINUE_WATCHING));
                                            } else {
                                                mItems.add(HomeItemTablet.createFromRecording(shownTitle,
                                                        group.getRecording(), getActivity(), HomeAdapter.SLOT_CONTINUE_WATCHING));
                                            }
                                        } else if (!AuthManager.getDevice().isLarge() && mAdapter != null) {
                                            if (group == null || group.getRecording() == null) {
                                                mAdapter.add(HomeItem.createFromMedia(shownTitle,
                                                        media, HomeAdapter.SLOT_CONTINUE_WATCHING));
                                            } else {
                                                mAdapter.add(HomeItem.createFromRecording(shownTitle,
                                                        group.getRecording(), HomeAdapter.SLOT_CONTINUE_WATCHING));
                                            }

                                        }

                                        // Related recommendations are queued before the
                                        // placeholder count is released, so the static counter
                                        // cannot reach zero while they are still pending.
                                        loadRelatedRecommendations(media);
                                        onStaticContentResponseReceived();

                                        // Closes the last-watched group; if the static counter
                                        // reached zero on the line above, two groups close in this
                                        // callback.
                                        onRequestGroupFinished();
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                onStaticContentResponseReceived();
                                onRequestGroupFinished();
                            }
                        }

                        ), TAG);


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onStaticContentResponseReceived();
                onRequestGroupFinished();
            }
        }

        ), TAG);
    }

    /**
     * Adds to the static counter only when there is a media to relate to.
     */
    private void loadRelatedRecommendations(final Media media) {
        if (media != null) {

            addStaticContentRequest(
                    RecommendationsRequest.relatedRecommendations(media, RELATED_RECOMMENDATIONS_LIMIT,
                            AuthManager.getInstance().getProfileContext(),
                            new Response.Listener<List<Media>>() {
                                @Override
                                public void onResponse(List<Media> response) {
                                    String shownTitle = Strings.isNullOrEmpty(media.seriesName) ? media.name : media.seriesName;
                                    int[] indexTypes = new int[]{HomeAdapter.SLOT_RELATED_VOD};
                                    int remainingTypes = indexTypes.length;

                                    for (Media m : response) {

                                        // The test is on the type of the last-watched media, not
                                        // on each result. Only when that title is VoD (type 2) is
                                        // the first result shown; otherwise nothing is added, but
                                        // the count is still released.
                                        if (media.type == 2 && remainingTypes > 0) {
                                            remainingTypes--;
                                            if (AuthManager.getDevice().isLarge())
                                                mItems.add(HomeItemTablet.createFromMedia(
                                                        getActivity().getString(R.string.home_related_media, shownTitle, m.name),
                                                        m, getActivity(), indexTypes[indexTypes.length - 1 - remainingTypes]));
                                            else
                                                mAdapter.add(HomeItem.createFromMedia(
                                                        getActivity().getString(R.string.home_related_media, shownTitle, m.name),
                                                        m, indexTypes[indexTypes.length - 1 - remainingTypes]));
                                        }
                                    }
                                    onStaticContentResponseReceived();
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            onStaticContentResponseReceived();
                        }
                    }));
        }
    }

    /**
     * Looks up the user's club through the sports data provider and fills the My Sports
     * quicklinks; the row is added whether the lookup succeeds or fails.
     */
    private void loadMySportsContent() {
        int position = AuthManager.getDevice().isLarge() ? HomeAdapter.SLOT_QUICKLINK_MY_SPORTS : 20;
        final QuicklinksAdapter q = mQuicklinks.get(position);

        MySportsDataProvider mySportsDataProvider = DataProviderFactory.createMySportsDataProvider();

        // counts the pending my club request, which is not sent through Traxis
        addStaticContentRequest(null);
        // Compared in both callbacks: a mismatch means onPause ran in the meantime, and the
        // callback returns without touching the adapters or the counter.
        final int generation = mLoadGeneration;
        mySportsDataProvider.getMyClub(new Response.Listener<MySportsTeam>() {
            @Override
            public void onResponse(final MySportsTeam response) {
                if (generation != mLoadGeneration) return;
                mMyClub = response;

                // A club link of type 54 is added only when the club has a non-empty name, and the
                // club logo is used as its poster.
                if (response != null && !Strings.isNullOrEmpty(response.getName())) {
                    final Media myClub = new Media(54, "", response.getName());
                    myClub.posterUrl = response.getLogoUrl();

                    q.putMyClub(myClub);
                }

                // Runs whether or not a club was found, so the My Sports row still appears.
                addMySportLinkItem(q);

                onStaticContentResponseReceived();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (generation != mLoadGeneration) return;
                addMySportLinkItem(q);
                onStaticContentResponseReceived();
            }
        });
    }

    /**
     * isAdded() guards the getString and getActivity calls for callbacks that arrive after detach.
     * The My Sports link (type 53) is then stored, and the row item is added under
     * SLOT_QUICKLINK_MY_SPORTS on large devices or slot 20 otherwise.
     */
    private void addMySportLinkItem(QuicklinksAdapter q) {
        if (isAdded()) {
            Media mySport = new Media(53, "", getString(R.string.menu_my_sports));
            q.putMySports(mySport);
            if (AuthManager.getDevice().isLarge()) {
                HomeItemTablet m = HomeItemTablet.createQuicklinks(getActivity().getString(R.string.title_home_quicklinks), q, getActivity(), HomeAdapter.SLOT_QUICKLINK_MY_SPORTS);
                m.setOnQuicklinkItemClickListener(mOnItemClickListener);
                mItems.add(m);
            } else
                mAdapter.add(HomeItem.createQuicklinks(getActivity().getString(R.string.title_home_quicklinks), q, 20));
        }
    }

    /**
     * Two-step load like the editorial content: a soft link to the top-100 category, then the
     * category itself, which becomes a type 51 quicklink next to a TV guide link.
     */
    private void loadTop100() {
        if (mLoadedTop100) return;
        final AuthContext<Profile> authContext = AuthManager.getInstance().getProfileContext();

        addStaticContentRequest(SoftLinkRequest.top100((new Response.Listener<SoftLink>() {
            @Override
            public void onResponse(SoftLink category) {
                Request<?> request = CategoryRequest.categoryBySoftLink(category, authContext,
                        new Response.Listener<MediaArray<Media>>() {
                            @Override
                            public void onResponse(MediaArray<Media> response) {

                                // The response array is turned into a type 51 link, which the
                                // shared click handler opens as a movie category.
                                final Media top100Quicklink = QuicklinksAdapter.createCategoryLink(51, response);

                                // Large devices put these links into the SLOT_QUICKLINK01 row;
                                // other devices use the shared row 20.
                                QuicklinksAdapter q = mQuicklinks.get(AuthManager.getDevice().isLarge() ? HomeAdapter.SLOT_QUICKLINK01 : 20);

                                q.putTop100(top100Quicklink);
                                q.putTvGuide(QuicklinksAdapter.createTvGuideLink(getActivity()));

                                if (AuthManager.getDevice().isLarge()) {
                                    HomeItemTablet m = HomeItemTablet.createQuicklinks(getActivity().getString(R.string.title_home_quicklinks), q, getActivity(), HomeAdapter.SLOT_QUICKLINK01);
                                    m.setOnQuicklinkItemClickListener(mOnItemClickListener);
                                    mItems.add(m);
                                } else
                                    mAdapter.add(HomeItem.createQuicklinks(getActivity().getString(R.string.title_home_quicklinks), q, 20));
                                // Marks the top-100 link as loaded; onResume resets the flag
                                // before each new load.
                                mLoadedTop100 = true;
                                onStaticContentResponseReceived();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onStaticContentResponseReceived();
                    }
                });

                addStaticContentRequest(
                        request);
                onStaticContentResponseReceived();
            }
        }), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onStaticContentResponseReceived();
            }
        }

        )

        );
    }

    /**
     * Added synchronously, with no request and no change to either counter. Large devices put the
     * watchlist link (type 52) into the SLOT_QUICKLINK02 row with the shared click handler; other
     * devices use row 20.
     */
    private void addWatchListQuicklink() {
        if (AuthManager.getDevice().isLarge()) {
            QuicklinksAdapter q = mQuicklinks.get(HomeAdapter.SLOT_QUICKLINK02);

            q.putWatchlist(new Media(52,
                    "wishlist", getActivity().getString(R.string.watchlist_title)));
            HomeItemTablet m = HomeItemTablet.createQuicklinks(getActivity().getString(R.string.title_home_quicklinks), q, getActivity(), HomeAdapter.SLOT_QUICKLINK02);
            m.setOnQuicklinkItemClickListener(mOnItemClickListener);
            mItems.add(m);
        } else {
            QuicklinksAdapter q = mQuicklinks.get(20);

            q.putWatchlist(new Media(52,
                    "wishlist", getActivity().getString(R.string.watchlist_title)));
            mAdapter.add(HomeItem.createQuicklinks(getActivity().getString(R.string.title_home_quicklinks), q, 20));
        }
    }

    /**
     * Plays a preview only when the media has content and that content is entitled; otherwise the
     * click is logged and ignored.
     */
    private void openMediaTrailer(final Media m) {
        if (m.content != null && m.content.entitled)
            startActivity(VodPlayerActivity.createPreviewIntent(m));
        else {
            Log.w(TAG, "invalid or not-entitled content for trailer, discarding: " + m.id);
        }
    }

    /**
     * Plays entitled media as kids SVoD using its content id; otherwise the click is logged.
     */
    private void openKidsSVoD(final Media m) {
        if (m.isEntitled())
            startActivity(VodPlayerActivity.createIntentForKidsSVod(m, m.content.id));
        else {
            Log.e(TAG, "Invalid or not entitled content for kids SVoD, discarding:" + m.id);
        }
    }

    /**
     * Type 1 media open the event detail screen; any other type opens the movie detail screen by
     * id.
     */
    private void openMediaDetail(final Media media) {
        if (media != null)
            if (media.type == 1)
                startActivity(MediaDetailActivity.createIntent(media));
            else
                startActivity(MovieDetailActivity.createIntent(media.id));
    }

    private void openMovieCategory(final Media m) {
        startActivity(MoviesCategoryActivity.createIntent(m.id, 1));
    }

    private void openWatchList() {
        final Intent intent = WatchListItemsListActivity.createIntentForMovies();
        getActivity().startActivity(intent);

    }

    /**
     * The host must be MainActivity, which shows its prime-time guide.
     */
    private void openTvGuide() {
        ((MainActivity) getActivity()).showEPGPrimeTime();
    }

    /**
     * Plays only when the event and its channel pass the LinearRules playback check.
     */
    private void openLiveTv(final Media event) {
        if (event != null && LinearRules.allowPlayback(event.channel))
            startActivity(LivePlayerActivity.createIntent(event.channel, true));
    }

    /**
     * Routed through the main activity's menu handling, as if My Sports had been picked from the
     * menu.
     */
    private void openMySports() {
        ((MainActivity) getActivity()).onMenuEntryClick(R.id.menu_my_sports);
    }

    /**
     * Passes the club from the latest sports response, which is null if none has been loaded.
     */
    private void openMyClub() {
        getActivity().startActivity(MySportsMyClubActivity.createIntent(mMyClub));
    }

    private void watchRecording(final ch.brironex.tv.data.traxis.model.Recording recording) {
        startActivity(PvrPlayerActivity.createIntent(recording));
    }

    /**
     * Synchronized together with the decrement below, so the count and its zero check stay
     * consistent. A null request only reserves a count for work that is not queued here.
     */
    private synchronized void addStaticContentRequest(Request<?> request) {
        mStaticContentRequestCount++;
        if (request != null) Traxis.add(request, TAG);
    }

    /**
     * Sorts by the items' natural order, then moves the two editorial promotions to fixed indexes;
     * for example, with 12 items promo02 goes to index 9 and promo01 to index 2. A list too short
     * for an index puts that promotion at the end, and with at most two items promo01 is placed
     * before promo02.
     */
    private void sortItems() {
        Collections.sort(mItems);

        HomeItemTablet promo01 = null;
        HomeItemTablet promo02 = null;
        for (int i = 0; i < mItems.size(); i++) {
            int slot = mItems.get(i).getSlot();
            if (slot == HomeAdapter.SLOT_EDITORIAL_PROMO01)
                promo01 = mItems.get(i);
            else if (slot == HomeAdapter.SLOT_EDITORIAL_PROMO02)
                promo02 = mItems.get(i);
        }

        if (promo02 != null) {
            // The size is checked before the removal, so with exactly 10 items promo02 is removed
            // and reinserted at index 9, which is then the last position.
            if (mItems.size() > FIXED_SLOT_INDEX_2) {
                mItems.remove(promo02);
                mItems.add(FIXED_SLOT_INDEX_2, promo02);
            } else {
                mItems.remove(promo02);
                mItems.add(promo02);
            }
        }
        if (promo01 != null) {
            if (mItems.size() > FIXED_SLOT_INDEX_1) {
                mItems.remove(promo01);
                mItems.add(FIXED_SLOT_INDEX_1, promo01);
            } else {
                mItems.remove(promo01);
                mItems.add(mItems.size() - (promo02 != null ? 1 : 0), promo01);
            }
        }
    }

    /**
     * Adds the TV guide link to the SLOT_QUICKLINK01 row and builds the PiP item in the
     * SLOT_LAST_CHANNEL slot, titled with the channel, show and short metadata. The wrapper is
     * tuned to the channel.
     */
    private void startPip(final Media media) {
        int slot = HomeAdapter.SLOT_QUICKLINK01;
        QuicklinksAdapter q = mQuicklinks.get(slot);
        q.putTvGuide(QuicklinksAdapter.createTvGuideLink(getActivity()));

        HomeItemTablet item = HomeItemTablet.createPip(getActivity().getString(R.string.home_currently_on, media.channel.name, media.name, media.getShortMeta()),
                media, getActivity(), HomeAdapter.SLOT_LAST_CHANNEL);

        // Hands each player the item reports to the wrapper, unless onDetach has already dropped
        // the wrapper.
        item.setOnPlayerListener(new HomeAdapter.OnPlayerListener() {
            @Override
            public void onPlayer(TelviNexPlayer player) {
                if (mPlayerWrapper != null) {
                    mPlayerWrapper.setTelviNexPlayer(player);
                }
            }
        });
        mItems.add(item);
        mPlayerWrapper.setChannel(media.channel);
    }
    /*
    Event Management
     */

    private synchronized void onStaticContentResponseReceived() {
        // Each decrement matches one addStaticContentRequest call; when the count reaches zero,
        // the static group is closed.
        mStaticContentRequestCount--;

        if (mStaticContentRequestCount == 0)
            onRequestGroupFinished();
    }

    private synchronized void onRequestGroupFinished() {
        mRequestGroupCount--;

        // Only the last group to finish reveals the content. On large devices the grid is rebuilt
        // from the sorted mItems in one pass; on other devices the adapter already holds the
        // items, so the list is just made visible.
        if (mRequestGroupCount == 0) {
            // all request groups finished loading
            if (AuthManager.getDevice().isLarge()) {
                mGridView.clear();
                sortItems();
                for (int i = 0; i < mItems.size(); i++)
                    mGridView.addItem(mItems.get(i));

                mGridView.setVisibility(View.VISIBLE);

            } else
                mItemsView.setVisibility(View.VISIBLE);
            mIndicator.hide();
        }
    }

    /*
    Listener
    */
    private AdapterView.OnItemClickListener mOnItemClickListener;
}
