/*
 * Loads and shows the event list for the category named in its arguments, which
 * MySportsGamesGuideActivity sets to its own intent extras. onViewCreated fetches the channel
 * list, whose size sizes later requests, then a first chunk of 50 events that fills an adapter,
 * then installs a scroll listener that asks for further chunks when the last row is visible.
 * mReadyToLoadChunk and mLastChunkSize are shared by the first response, the scroll listener and
 * each chunk response, so only one chunk request runs at a time and paging stops once a chunk adds
 * nothing.
 */
package com.misadex.vision.ui.mysports;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.annotation.Nullable;

import ch.brironex.tv.data.traxis.model.MySportsChannel;
import ch.brironex.tv.data.utils.TraxisClock;
import ch.brironex.tv.traxis.model.MySportsContentItem;
import ch.brironex.tv.traxis.model.MySportsEvent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.dal.provider.DataProviderFactory;
import com.misadex.vision.dal.provider.MySportsDataProvider;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.common.QLVActivityIndicator;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class MySportsGamesGuideListFragment extends Fragment {

    private static final String TAG = "MySportsGamesGuideListFragment";
    /**
     * Must equal the activity's key string, since the arguments are the activity's intent extras.
     */
    private static final String EXTRA_CATEGORY = "ExtraCategory";
    /**
     * Size of the first request and the most new events one later chunk may add.
     */
    private static final int EVENTS_CHUNK_SIZE = 50;

    /**
     * Gates next-chunk requests. In this class it is set to true when the first chunk holds
     * events and when a later chunk adds new events.
     */
    private boolean mReadyToLoadChunk;
    /**
     * Size of the first chunk, then of the latest chunk that added events; equal to
     * EVENTS_CHUNK_SIZE shows the spinner for the next request.
     */
    private int mLastChunkSize;

    public static MySportsGamesGuideListFragment createInstance() {
        return new MySportsGamesGuideListFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.my_sports_games_guide_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view != null) {
            // createInstance sets no arguments, so setArguments must be called before this view is
            // created, as the activity does.
            final Bundle arguments = getArguments();
            final String basePath = arguments.getString("ch.yuu.tv.EXTRA_ID");
            final String filtering = arguments.getString("ch.yuu.tv.FILTERING");
            // Without a category path nothing is requested and the list stays hidden.
            if (!Strings.isNullOrEmpty(basePath)) {
                final QLVActivityIndicator loading_indicator = (QLVActivityIndicator) view.findViewById(R.id.loading_indicator);
                loading_indicator.show();
                final MySportsDataProvider provider = DataProviderFactory.createMySportsDataProvider();
                provider.getMySportsChannels(new Response.Listener<List<MySportsChannel>>() {
                    @Override
                    public void onResponse(List<MySportsChannel> mySportsChannels) {
                        final int pageSize = mySportsChannels.size();
                        // A missing category number reads as 0, which keeps the epoch start below
                        // unless the path is the club highlights category.
                        int extra_type = arguments.getInt(EXTRA_CATEGORY, 0);
                        //for these categories and club highlights, start chunks at current time
                        DateTime fromTime = new DateTime(0);
                        // Start at the clock's current time for the listed category numbers and
                        // club highlights; otherwise from the epoch instant.
                        if (    extra_type == 8
                             || extra_type == 4
                             || extra_type == 3
                             || extra_type == 2
                             || basePath.equals(MySportsDataProvider.getClubHighlightsCategoryId())
                           )
                            fromTime = TraxisClock.getInstance().getDateTime();

                        // First chunk: 50 events from fromTime with the arguments' filter string.
                        provider.getEventsFromCategory(basePath, fromTime, EVENTS_CHUNK_SIZE, true, filtering, new Response.Listener<MySportsContentItem>() {
                            @Override
                            public void onResponse(MySportsContentItem data) {
                                final AbsListView listView;
                                listView = (AbsListView) view.findViewById(R.id.games_guide_list);
                                List<MySportsEvent> mySportsEvents = new ArrayList<>(data.getList());
                                // The adapter is handed a new ArrayList copy of the response,
                                // which later addItem calls extend.
                                final MySportsEventAdapter adapter = new MySportsEventAdapter(getActivity(), mySportsEvents, 2);
                                listView.setAdapter(adapter);
                                if (adapter.getCount() == 0)
                                    view.findViewById(R.id.no_events_available_text).setVisibility(View.VISIBLE);
                                mLastChunkSize = mySportsEvents.size();
                                // An empty first chunk leaves paging off, so scrolling an empty
                                // list never fires a request.
                                mReadyToLoadChunk = mLastChunkSize > 0;
                                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(final AbsListView view, final int scrollState) {

                                    }

                                    @Override
                                    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                                        // The id check ties this to the games list;
                                        // mReadyToLoadChunk keeps a second request from starting
                                        // while one is pending.
                                        if (view.getId() == R.id.games_guide_list && mReadyToLoadChunk) {
                                            final int lastItem = firstVisibleItem + visibleItemCount;
                                            // Example: first visible 40 plus 10 visible gives 50,
                                            // equal to 50 total, so the next chunk is requested.
                                            if (lastItem == totalItemCount) {
                                                //block further chunks until finished loading of the current one
                                                mReadyToLoadChunk = false;
                                                // The spinner shows only when the last chunk was
                                                // full; a short chunk still triggers the request
                                                // without it.
                                                if (mLastChunkSize == EVENTS_CHUNK_SIZE)
                                                    loading_indicator.show();
                                                // Next request starts at the last shown event's
                                                // start time and asks for pageSize + 50, e.g. 8
                                                // channels gives 58; already shown events are
                                                // skipped and at most 50 new ones added.
                                                if (adapter.getCount() > 0) {
                                                    //start next chunk where the last one ended
                                                    provider.getEventsFromCategory(basePath, adapter.getItem(adapter.getCount() - 1).getStartAt(),
                                                            pageSize + EVENTS_CHUNK_SIZE, true, filtering,
                                                            new Response.Listener<MySportsContentItem>() {
                                                                @Override
                                                                public void onResponse(final MySportsContentItem data) {
                                                                    final List<MySportsEvent> events = adapter.getItems();
                                                                    int addedCount = 0;
                                                                    for (final MySportsEvent event : data.getList()) {
                                                                        // Duplicates are judged by contains on the adapter's
                                                                        // items, that is by MySportsEvent equality.
                                                                        if (!events.contains(event)) {
                                                                            adapter.addItem(event);
                                                                            ++addedCount;
                                                                            if (addedCount == EVENTS_CHUNK_SIZE)
                                                                                break;
                                                                        }
                                                                    }
                                                                    // With nothing new, or on error, mReadyToLoadChunk
                                                                    // stays false and this fragment never re-enables it,
                                                                    // so paging ends.
                                                                    if (addedCount > 0) {
                                                                        adapter.notifyDataSetChanged();
                                                                        mReadyToLoadChunk = true;
                                                                        mLastChunkSize = addedCount;
                                                                    }
                                                                    loading_indicator.hide();
                                                                }
                                                            },
                                                            new ErrorListener(getActivity()) {
                                                                @Override
                                                                public void onErrorResponse(final VolleyError error) {
                                                                    loading_indicator.hide();
                                                                    showAlert(error, error.getMessage());
                                                                }
                                                            });
                                                }
                                            }
                                        }
                                    }
                                });

                                // The list is revealed only after its adapter and scroll listener
                                // are set.
                                loading_indicator.hide();
                                listView.setVisibility(View.VISIBLE);
                            }
                        }, new ErrorListener(getActivity()) {
                            @Override
                            public void onErrorResponse(final VolleyError error) {
                                loading_indicator.hide();
                                showAlert(error, error.getMessage());
                            }
                        });
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed channel request only hides the indicator; no alert is shown and
                        // no events are requested.
                        loading_indicator.hide();
                    }
                });
            }
        }
    }
}
