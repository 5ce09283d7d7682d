/*
 * Drives the sports landing screen: current events (one live view plus small tiles), three
 * playlists, promo banners and, on phones, a child team fragment. Data arrives through loadEvents,
 * loadPlaylist, loadMyClub and the banner methods, and is kept in fields so onResume can draw it
 * once the view exists. While the fragment is resumed, mRefresher re-runs on a handler every five
 * seconds and swaps each ended current event for its channel's current event. mPlaylistSlotIds is
 * refilled before every showPlaylists pass, which removes each slot as it fills or hides it.
 */
package com.misadex.vision.ui.mysports;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.MySportsSubscription;
import ch.brironex.tv.data.traxis.model.MySportsTeam;
import ch.brironex.tv.data.utils.TraxisClock;
import ch.brironex.tv.traxis.model.MySportsContentItem;
import ch.brironex.tv.traxis.model.MySportsEvent;

import com.android.volley.Response;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.dal.provider.MySportsDataProvider;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.ChannelWithCurrentEventRequest;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.QLVActivity;
import com.misadex.vision.ui.common.AlertDialogBuilder;
import com.misadex.vision.ui.common.HorizontalRecyclerView;
import com.misadex.vision.ui.common.ListUtils;
import com.misadex.vision.ui.common.QLVNetworkImageView;
import com.misadex.vision.ui.player.PipWrapper;

import java.util.ArrayList;
import java.util.List;

public class MySportsEventsFragment extends Fragment {
    private static final String TAG = MySportsEventsFragment.class.getSimpleName();

    /**
     * loadPlaylist collects this many playlists into a batch before it draws them.
     */
    private static final int PLAYLIST_COUNT = 3;
    /**
     * Serves both as the divisor for the playlist item width and as the footer threshold of the
     * horizontal adapter.
     */
    private static final int PLAYLIST_FULLY_VISIBLE_COLUMNS_COUNT = 3;
    /**
     * Phones list at most this many events per playlist, and the "All" button of the sports
     * recommendations playlist appears only when it has more events than this.
     */
    private static final int PLAYLIST_ITEM_SPORTS_RECOMMENDATIONS_EVENT_COUNT_PHONE = 3;
    /**
     * Tablet threshold for the sports recommendations "All" button.
     */
    private static final int PLAYLIST_ITEM_SPORTS_RECOMMENDATIONS_EVENT_COUNT_TABLET = 20;

    private static final int PLAYLIST_VIEW_ID_UPCOMING = R.id.playlist_upcoming;
    private static final int PLAYLIST_VIEW_ID_MYSPORTS_RECOMMENDATIONS = R.id.playlist_my_recommendations;
    private static final int PLAYLIST_VIEW_ID_SPORTS_RECOMMENDATIONS = R.id.playlist_recommendations;

    private static final long EVENTS_VIEW_REFRESH_INTERVAL_MS = 5000;

    /**
     * Slot ids not yet handled in the current pass; showPlaylists stops looping once this is
     * empty.
     */
    private final ArrayList<Integer> mPlaylistSlotIds = new ArrayList<>(PLAYLIST_COUNT);
    /**
     * Zero means the recycler view has not been measured yet, so adapters built before then get
     * width 0 until a layout-triggered redraw.
     */
    private int mPlaylistItemWidth = 0;

    /**
     * All callbacks on this handler are removed in onPause and onDestroy, which ends the refresh
     * chain.
     */
    private Handler mRefreshHandler = new Handler();
    final Runnable mRefresher = new Runnable() {
        @Override
        public void run() {
            // A posted run can fire after the fragment is detached, and then it must not touch
            // views or start requests.
            if (!isAdded()) {
                return;
            }
            if (mCurrentEvents != null) {
                // The copy keeps positions stable for indexOf while responses write into the live
                // list.
                final ArrayList<MySportsEvent> events = new ArrayList<>(mCurrentEvents.getList());
                // Responses compare against this reference and are dropped if loadEvents has
                // replaced the events in the meantime.
                final MySportsContentItem currentEvents = mCurrentEvents;
                for (final MySportsEvent event : events) {
                    // Every event whose end time has passed triggers one channel request per tick,
                    // with no error listener.
                    if (TraxisClock.getInstance().isBeforeNow(event.getEndsAt())) {
                        Traxis.add(new ChannelWithCurrentEventRequest(AuthManager.getInstance().getProfileContext(), event.getChannel(), new Response.Listener<Media>() {
                            @Override
                            public void onResponse(Media eventMedia) {
                                if (isAdded() && currentEvents == mCurrentEvents) {
                                    // set() keeps the list size, so the index found in the
                                    // snapshot still points at the same slot in mCurrentEvents.
                                    mCurrentEvents.getList().set(events.indexOf(event), MySportsEvent.createFromMedia(eventMedia));
                                    showEvents();
                                }
                            }
                        }, null));
                    }
                }
            }
            // The next tick is scheduled only while the fragment is visible; onResume starts the
            // chain again.
            if (isVisible()) {
                mRefreshHandler.postDelayed(this, EVENTS_VIEW_REFRESH_INTERVAL_MS);
            }
        }
    };

    private PipWrapper mPlayerWrapper;
    private List<MySportsContentItem> mPlaylistItems;
    private MySportsContentItem mCurrentEvents;
    private MySportsTeam mMyTeam;
    private View mView;

    private boolean mPhone;

    public static MySportsEventsFragment createInstance() {
        MySportsEventsFragment instance = new MySportsEventsFragment();
        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Devices reported as normal are handled as phones; all others get a picture-in-picture
        // player wrapper for the live event.
        mPhone = AuthManager.getDevice().isNormal();
        if (!mPhone) {
            mPlayerWrapper = new PipWrapper((QLVActivity) getActivity(), TAG);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.my_sports_events_fragment, container, false /* attachToRoot */);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mView = view;

        View toEpgButton = mView.findViewById(R.id.to_tv_guide_button);
        toEpgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).showEPGMySports();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The slots are refilled first because a previous showPlaylists pass may have emptied
        // them.
        preparePlaylistLayouts();
        showEvents();
        showPlaylists();

        // Clearing before posting keeps a single refresh chain when onResume runs again.
        mRefreshHandler.removeCallbacksAndMessages(null);
        mRefreshHandler.postDelayed(mRefresher, EVENTS_VIEW_REFRESH_INTERVAL_MS);

        // The team fragment is rebuilt on every resume on phones, replacing any earlier instance
        // in the container.
        if (mPhone) {
            prepareAndDisplayMyClub();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPlayerWrapper != null) {
            mPlayerWrapper.cancel();
        }
        mRefreshHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        if (mPlayerWrapper != null) {
            mPlayerWrapper.cancel();
        }
        mRefreshHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void preparePlaylistLayouts() {
        mPlaylistSlotIds.clear();
        mPlaylistSlotIds.add(PLAYLIST_VIEW_ID_UPCOMING);
        mPlaylistSlotIds.add(PLAYLIST_VIEW_ID_MYSPORTS_RECOMMENDATIONS);
        mPlaylistSlotIds.add(PLAYLIST_VIEW_ID_SPORTS_RECOMMENDATIONS);
    }

    private void prepareAndDisplayMyClub() {
        MySportsMyTeamFragment myClubFragment = MySportsMyTeamFragment.createInstance();

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.my_team_fragment_container, myClubFragment);
        fragmentTransaction.commitAllowingStateLoss();
        // immediately execute transaction (it's done asynchronously!)
        fragmentManager.executePendingTransactions();

        // Club data is pushed only after the replace has executed; with no team loaded yet, the
        // fragment stays empty until loadMyClub.
        if (mMyTeam != null) {
            myClubFragment.setMyClub(mMyTeam);
        }
    }

    /**
     * Events are stored even when the fragment is detached, and onResume draws them later.
     */
    public void loadEvents(MySportsContentItem events) {
        mCurrentEvents = events;
        if (isAdded()) {
            showEvents();
        }
    }

    /**
     * Playlists come in batches of PLAYLIST_COUNT. Calls 1 to 3 fill the batch and draw it, call 4
     * clears the list and starts a new batch, and that batch is drawn only after calls 5 and 6.
     * onResume draws whatever is collected, even a partial batch.
     */
    public void loadPlaylist(MySportsContentItem playlist) {
        if (mPlaylistItems == null) {
            mPlaylistItems = new ArrayList<>();
        }
        else if (mPlaylistItems.size() == PLAYLIST_COUNT) {
            mPlaylistItems.clear();
        }
        mPlaylistItems.add(playlist);
        if (isAdded() && mPlaylistItems.size() == PLAYLIST_COUNT) {
            preparePlaylistLayouts();
            showPlaylists();
        }
    }

    /**
     * Uses isVisible rather than isAdded; if the fragment is not visible, the stored team is
     * applied by the next phone onResume.
     */
    public void loadMyClub(MySportsTeam myClub) {
        mMyTeam = myClub;
        if (isVisible()) {
            prepareAndDisplayMyClub();
        }
    }

    private void showEvents() {
        // getView() is null before onCreateView and after the view is destroyed, so the data waits
        // for onResume.
        if (mCurrentEvents == null || getView() == null) {
            return;
        }

        TextView currentEventsTitle = (TextView)getView().findViewById(R.id.current_events_title);
        currentEventsTitle.setText(getActivity().getResources().getString(R.string.my_sports_current_events_title));

        List<MySportsEvent> events = mCurrentEvents.getList();
        MySportsLiveEventView liveEventView = (MySportsLiveEventView)getView().findViewById(R.id.live_event);
        // With no events, the live view is not updated and keeps whatever it last showed.
        if (events.size() > 0) {
            if (mPlayerWrapper != null) {
                liveEventView.setPlayerWrapper(mPlayerWrapper);
            }
            liveEventView.setEvent(events.get(0));
        }
        MySportsCurrentItemView smallItem1 = (MySportsCurrentItemView)getView().findViewById(R.id.current_event_1);
        if (events.size() > 1) {
            smallItem1.setEvent(events.get(1));
            smallItem1.setVisibility(View.VISIBLE);
        }
        else {
            // Phones collapse an empty tile with GONE, while tablets keep its space with INVISIBLE
            // so the grid does not shift.
            smallItem1.setVisibility(mPhone ? View.GONE : View.INVISIBLE);
        }
        MySportsCurrentItemView smallItem2 = (MySportsCurrentItemView)getView().findViewById(R.id.current_event_2);
        if (events.size() > 2) {
            smallItem2.setEvent(events.get(2));
            smallItem2.setVisibility(View.VISIBLE);
        }
        else {
            smallItem2.setVisibility(mPhone ? View.GONE : View.INVISIBLE);
        }

        // Only on tablets is a fourth event shown in a third small tile.
        if (!mPhone) {
            MySportsCurrentItemView smallItem3 = (MySportsCurrentItemView)getView().findViewById(R.id.current_event_3);
            if (events.size() > 3) {
                smallItem3.setEvent(events.get(3));
                smallItem3.setVisibility(View.VISIBLE);
            }
            else {
                smallItem3.setVisibility(mPhone ? View.GONE : View.INVISIBLE);
            }
        }
    }

    /**
     * Subtypes 2, 3 and 4 of a playlist map to the upcoming, my-sports recommendations and sports
     * recommendations titles; any other type or subtype gives an empty string.
     */
    private String getPlaylistTitleByType(MySportsContentItem playlist) {
        int titleResource = 0;
        if (playlist.getType() == MySportsContentItem.TYPE_PLAYLIST) {
            switch (playlist.getSubtype())
            {
                case 2:
                    titleResource = R.string.my_sports_upcoming_events_title;
                    break;
                case 3:
                    titleResource = R.string.my_sports_mysports_recommendations_title;
                    break;
                case 4:
                    titleResource = R.string.my_sports_sports_recommendations_title;
                    break;
            }
        }

        if (titleResource == 0) return "";
        else return getActivity().getResources().getString(titleResource);
    }

    private void showPlaylists() {
        if (getView() == null || mPlaylistItems == null) {
            return;
        }

        // Each playlist goes to the slot matching its subtype. A playlist with an unknown subtype
        // is skipped and leaves no slot consumed.
        for (MySportsContentItem playlist : mPlaylistItems) {
            if (mPlaylistSlotIds.isEmpty())
                break;

            int viewId = 0;
            if (playlist.getType() == MySportsContentItem.TYPE_PLAYLIST) {
                switch (playlist.getSubtype())
                {
                    case 2:
                        viewId = PLAYLIST_VIEW_ID_UPCOMING;
                        break;
                    case 3:
                        viewId = PLAYLIST_VIEW_ID_MYSPORTS_RECOMMENDATIONS;
                        break;
                    case 4:
                        viewId = PLAYLIST_VIEW_ID_SPORTS_RECOMMENDATIONS;
                        break;
                }
            }
            // Views are looked up through mView, which is set in onViewCreated, while the guard
            // above checks getView().
            View playlistContainer = (viewId != 0) ? mView.findViewById(viewId) : null;
            if (playlistContainer != null) {
                TextView playlistTitle = (TextView) playlistContainer.findViewById(R.id.title);
                playlistTitle.setText(getPlaylistTitleByType(playlist));

                List<MySportsEvent> playlistEvents = playlist.getList();
                // An empty playlist hides its whole container but still consumes its slot.
                if (playlistEvents.size() > 0) {
                    showOrHideAllButton(playlistContainer, playlist);

                    View playlistView = playlistContainer.findViewById(R.id.playlist);
                    if (mPhone) {
                        playlistContainer.findViewById(R.id.playlist_header).setVisibility(View.VISIBLE);
                        // Phones show only the first events, for example 10 events become the
                        // sublist 0..3. The sublist is a view backed by the playlist's list.
                        List<MySportsEvent> subList = playlistEvents.subList(0, Math.min(PLAYLIST_ITEM_SPORTS_RECOMMENDATIONS_EVENT_COUNT_PHONE, playlistEvents.size()));

                        getView().setEnabled(false);
                        ListView playlistListView = (ListView)playlistView;
                        playlistListView.setFocusable(false);
                        playlistListView.setAdapter(new MySportsEventAdapter(getActivity(), subList));
                        // The ListView height is set from its rows after the adapter is attached.
                        ListUtils.setListViewHeightBasedOnChildren(playlistListView);
                        getView().setEnabled(true);
                    }
                    else {
                        final HorizontalRecyclerView playlistRecyclerView = (HorizontalRecyclerView)playlistView;
                        if (mPlaylistItemWidth == 0) {
                            if (playlistRecyclerView.getMeasuredWidth() > 0) {
                                // Example: measured width 1000, outer margin 40 and spacing 20
                                // leave 940, and 940 / 3 gives 313 pixels per item by integer
                                // division.
                                int playlistWidth = playlistRecyclerView.getMeasuredWidth() - getResources().getDimensionPixelSize(R.dimen.my_sports_landing_outer_margin_width)
                                        - getResources().getDimensionPixelSize(R.dimen.my_sports_playlist_vertical_spacing);
                                mPlaylistItemWidth = playlistWidth / PLAYLIST_FULLY_VISIBLE_COLUMNS_COUNT;
                            }
                            else {
                                // Until the view is measured, the adapter below is still set with
                                // width 0. The listener waits for the first layout with a positive
                                // width, removes itself and posts a full redraw. The width check
                                // inside the post skips the redraw if another pass has already
                                // measured.
                                playlistRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                                    @Override
                                    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                        if (right > left) {
                                            v.removeOnLayoutChangeListener(this);
                                            v.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (isAdded() && getView() != null && mPlaylistItemWidth == 0) {
                                                        preparePlaylistLayouts();
                                                        showPlaylists();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }

                        // The adapter gets the full event list, so a playlist with more than three
                        // events ends in a footer whose click scrolls back to the first item.
                        playlistRecyclerView.setAdapter(new MySportsEventRecyclerViewAdapter(getActivity(), playlistEvents,
                                PLAYLIST_FULLY_VISIBLE_COLUMNS_COUNT, mPlaylistItemWidth, PLAYLIST_FULLY_VISIBLE_COLUMNS_COUNT, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                playlistRecyclerView.smoothScrollToPosition(0);
                            }
                        }));
                    }

                    // Boxing the id makes remove() delete that value rather than treat viewId as
                    // an index.
                    mPlaylistSlotIds.remove(new Integer(viewId));

                    playlistContainer.setVisibility(View.VISIBLE);
                }
                else {
                    mPlaylistSlotIds.remove(new Integer(viewId));
                    playlistContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Nothing happens if the container's layout has no button_all view.
     */
    private void showOrHideAllButton(View playlistContainer, final MySportsContentItem playlist) {
        TextView buttonAll = (TextView)playlistContainer.findViewById(R.id.button_all);
        if (buttonAll != null) {
            View.OnClickListener buttonAllClickListener = createAllButtonOnClickListener(playlist);
            if (buttonAllClickListener != null) {
                buttonAll.setOnClickListener(buttonAllClickListener);
                buttonAll.setVisibility(View.VISIBLE);
            }
            else {
                buttonAll.setVisibility(View.GONE);
            }
        }
    }

    @Nullable
    private View.OnClickListener createAllButtonOnClickListener(final MySportsContentItem playlist) {
        View.OnClickListener buttonClickedListener = null;
        // The sports recommendations playlist gets a button only when it exceeds the limit, for
        // example 4 events on a phone but 21 on a tablet, and that button opens the guide for the
        // playlist's own id and title. Every other playlist always gets a button that opens the
        // current-and-upcoming category with no title.
        if (playlist.getType() == 2 && playlist.getSubtype() == 4) {
            int playlistMaxEventCount = mPhone ? PLAYLIST_ITEM_SPORTS_RECOMMENDATIONS_EVENT_COUNT_PHONE : PLAYLIST_ITEM_SPORTS_RECOMMENDATIONS_EVENT_COUNT_TABLET;
            if (playlist.getList().size() > playlistMaxEventCount) {
                buttonClickedListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(MySportsGamesGuideActivity.createIntent(playlist.getId(),
                                getPlaylistTitleByType(playlist), playlist.getSubtype()));
                    }
                };
            }
        }
        else {
            buttonClickedListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(MySportsGamesGuideActivity.createIntent(MySportsDataProvider.getCurrentAndUpcomingEventsCategoryId(),
                            null, playlist.getSubtype()));
                }
            };
        }

        return buttonClickedListener;
    }

    public void showHighlight(String highlightImageUrl) {
        showPromobanner(highlightImageUrl, R.id.highlight, null);
    }

    public void showPromotional(String promotionalImageUrl, MySportsSubscription mySportsSubscription) {
        // A click handler is attached only for a subscription of type 0 and a profile that is not
        // a child profile; otherwise the banner gets a null listener. The profile's userInfo is
        // cast to Profile.
        showPromobanner(promotionalImageUrl, R.id.promotional,
                (mySportsSubscription != null && mySportsSubscription.getType() == 0 && !((Profile)AuthManager.getInstance().getProfileContext().userInfo).isChildProfile) ?
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialogBuilder<?> alertDialogBuilder = new AlertDialogBuilder<>(getActivity())
                                .setTitle(R.string.my_sports_promotional_banner_popup_title)
                                .setMessage(R.string.my_sports_promotional_banner_popup_message)
                                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialogBuilder.show();
                    }
                }
                : null);
    }

    /**
     * Calls made before onViewCreated are dropped and not replayed.
     */
    public void showPromobanner(String promobannerImageUrl, int viewId, View.OnClickListener onClickListener) {
        if (mView == null)
            return;

        QLVNetworkImageView promobannerImageView = (QLVNetworkImageView)mView.findViewById(viewId);
        if (promobannerImageView != null) {
            // The banner stays hidden until its image loads, and with an empty URL it stays hidden
            // and keeps any earlier click listener.
            promobannerImageView.setVisibility(View.GONE);
            if (!Strings.isNullOrEmpty(promobannerImageUrl)) {
                promobannerImageView.setOnLoadListener(new QLVNetworkImageView.OnLoadListener() {
                    @Override
                    public void onLoad(QLVNetworkImageView networkImageView) {
                        networkImageView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onNotLoadedYet(QLVNetworkImageView networkImageView) {
                        networkImageView.setVisibility(View.GONE);
                    }
                });
                // The image is fetched through the shared Traxis image loader, and the listener
                // above shows or hides the banner as loading succeeds or is pending.
                promobannerImageView.setImageUrl(promobannerImageUrl, Traxis.getDefaultImageLoader());
                promobannerImageView.setOnClickListener(onClickListener);
            }
        }
    }
}
