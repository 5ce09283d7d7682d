/*
 * Shows a sports games guide: a list of events for the category path passed in the launching
 * intent. When the filtering extra names "National League" or "Swiss League", it also shows a
 * statistics page whose URL comes from MySportsDataProvider. onCreate parses the league from the
 * filter. On a matched league it hosts MySportsGamesGuideListFragment and
 * MySportsStatisticsFragment in a locked two-page pager on normal-size devices, or puts statistics
 * in a right-hand panel otherwise. On large devices, or when no league matched, it loads events
 * into its own list by fetching channels, a first chunk of 50 events, then further chunks at each
 * scroll to the end, with mReadyToLoadChunk (set in onResume) allowing one chunk request at a
 * time.
 */
package com.misadex.vision.ui.mysports;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.legacy.app.FragmentStatePagerAdapter;

import ch.brironex.tv.data.traxis.model.MySportsChannel;
import ch.brironex.tv.data.utils.TraxisClock;
import ch.brironex.tv.traxis.model.MySportsContentItem;
import ch.brironex.tv.traxis.model.MySportsEvent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.dal.provider.DataProviderFactory;
import com.misadex.vision.dal.provider.MySportsDataProvider;
import com.misadex.vision.ui.QLVActivity;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.common.LockableViewPager;
import com.misadex.vision.ui.common.QLVActivityIndicator;
import com.misadex.vision.ui.style.ActionBarUtil;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class MySportsGamesGuideActivity extends QLVActivity {

    /**
     * Extra key for the category number; MySportsGamesGuideListFragment reads the same key string
     * from its arguments, which are these intent extras, so both strings must stay equal.
     */
    private static final String EXTRA_CATEGORY = "ExtraCategory";
    /**
     * Event count asked for in the first request and the most new events one later chunk may add;
     * a chunk that added exactly this many counts as full, which decides whether the spinner shows
     * for the next request.
     */
    private static final int EVENTS_CHUNK_SIZE = 50;

    /**
     * Page indexes shared by the radio tab listener and the pager adapter's getItem, so both must
     * agree on which page holds statistics.
     */
    private static final int VIEW_PAGER_EVENTS = 0;
    private static final int VIEW_PAGER_STATISTICS = 1;

    /**
     * Set from isNormal on the device; together with mLarge it chooses between the pager, the side
     * panel and direct loading into this activity's list.
     */
    private boolean mPhone;
    private boolean mLarge;
    private LockableViewPager mViewPager;
    private MySportsGamesGuideListFragment mMySportsGamesGuideListFragment;
    private MySportsStatisticsFragment mMySportsStatisticsFragment;
    /**
     * League name taken from the third '&' part of the filtering extra with quotes stripped, or
     * the text "false" when there is no filter or that part is negated; only STRING_NLA and
     * STRING_NLB matches enable statistics.
     */
    private String league;
    /**
     * True while a next-chunk request may start: set in onResume, cleared as soon as a request is
     * fired, and set again only when a chunk adds new events.
     */
    private boolean mReadyToLoadChunk;
    /**
     * Size of the first chunk, then the number of events the latest chunk added; compared with
     * EVENTS_CHUNK_SIZE before the next request to decide whether to show the loading indicator.
     */
    private int mLastChunkSize;

    private static final String STRING_NLB = "Swiss League";
    private static final String STRING_NLA = "National League";

    public Bundle bundle;

    /**
     * Intent carrying only the category path: no title or filter extras and category 0.
     */
    public static Intent createIntent(final String basePath) {
        return createIntent(basePath, null, null, 0);
    }

    public static Intent createIntent(final String basePath, final String name, int category) {
        return createIntent(basePath, name, null, category);
    }

    /**
     * A null name or filtering leaves that extra out, and onCreate checks for it: without a name
     * the default title string is used, without filtering the league becomes "false".
     */
    public static Intent createIntent(final String basePath, final String name, final String filtering, int category) {
        final Intent intent = new Intent("ch.yuu.tv.mysports.guide.VIEW");
        intent.putExtra("ch.yuu.tv.EXTRA_ID", basePath);
        if (name != null) intent.putExtra("ch.yuu.tv.NAME", name);
        if (filtering != null) intent.putExtra("ch.yuu.tv.FILTERING", filtering);
        intent.putExtra(EXTRA_CATEGORY, category);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Large devices are held in landscape for this screen.
        if(AuthManager.getDevice().isLarge())
        {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        mPhone = AuthManager.getDevice().isNormal();
        mLarge = AuthManager.getDevice().isLarge();

        setContentView(R.layout.my_sports_games_guide_activity);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Title comes from the name extra when present, else from the default guide title
        // resource.
        ActionBarUtil.setTitle(this, getIntent().hasExtra("ch.yuu.tv.NAME") ? getIntent().getStringExtra("ch.yuu.tv.NAME") : getString(R.string.title_activity_my_sports_guide));

        // Example: filter a=1&b=2&league="National League" gives third part league="National
        // League", split on '=' into key and quoted value; stripping the quotes yields National
        // League. The filter needs at least three '&' parts and an '=' in the third.
        if(getIntent().getStringExtra("ch.yuu.tv.FILTERING") != null)
        {
            String[] filterParts = getIntent().getStringExtra("ch.yuu.tv.FILTERING").split("&");
            String [] leaguePart = filterParts[2].split("=");
            // A key such as league! (from league!="X") contains '!', so no league is selected and
            // the value is ignored.
            if (!leaguePart[0].contains("!")) // a negated attribute selects no league
            {
                league = leaguePart[1].replaceAll("\"","");
            }
            else
            {
                league = "false";
            }
        }
        else
        {
            league = "false";
        }
        // Only these two league names build the statistics views; every other value, including
        // "false", skips this block.
        if(league.equals(STRING_NLA) || league.equals(STRING_NLB))
        {
            Bundle bundle = new Bundle();
            Bundle b = this.getIntent().getExtras();
            mMySportsStatisticsFragment = MySportsStatisticsFragment.createInstance();
            // Both fragments receive the whole intent extras, so the list fragment reads the same
            // path, filter and category keys as this activity.
            mMySportsStatisticsFragment.setArguments(b);
            mMySportsGamesGuideListFragment = MySportsGamesGuideListFragment.createInstance();
            mMySportsGamesGuideListFragment.setArguments(b);

            //Load Statistics url
            final MySportsDataProvider provider = DataProviderFactory.createMySportsDataProvider();
            // The statistics request below counts this down on both success and failure; the zero
            // callback does nothing.
            final MySportsDataProvider.RequestCounter requestCounter = provider.createRequestCounter(3, new MySportsDataProvider.RequestCounterOnZeroReached() {
                @Override
                public void onZeroReached() {
                }
            });

           final com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                   requestCounter.countdown();
                }
            };

            // The two leagues send the same request except for the second argument; the returned
            // string is loaded as a URL into the statistics fragment.
            if(league.equals(STRING_NLA))
            {
                provider.getStatisticsUrl(2, 1, new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String data) {
                        mMySportsStatisticsFragment.loadUrl(data);
                        requestCounter.countdown();
                    }
                }, errorListener);
            }
            else if(league.equals(STRING_NLB))
            {
                provider.getStatisticsUrl(2, 2, new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String data) {
                        mMySportsStatisticsFragment.loadUrl(data);
                        requestCounter.countdown();
                    }
                }, errorListener);
            }

            // Normal-size devices show events and statistics as two pages of a locked pager, with
            // the radio tabs choosing the page.
            if(mPhone)
            {
                mViewPager = (LockableViewPager) findViewById(R.id.viewpager);
                mViewPager.setLocked(true);
                RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_tabs);
                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Any checked id other than the statistics tab falls back to the events
                        // page.
                        switch (checkedId) {
                            case R.id.tab_statistics:
                                mViewPager.setCurrentItem(VIEW_PAGER_STATISTICS);
                                break;

                            default:
                                mViewPager.setCurrentItem(VIEW_PAGER_EVENTS);
                                break;
                        }
                    }
                });

                // getItem hands back the two fragment instances built above instead of creating
                // new ones; restoreState is overridden empty, so the adapter's own saved state is
                // not restored into them.
                FragmentStatePagerAdapter mPagerAdapter = new FragmentStatePagerAdapter(getFragmentManager()) {
                    @Override
                    public Fragment getItem(int position) {
                        switch (position) {
                            case VIEW_PAGER_STATISTICS:
                                return mMySportsStatisticsFragment;

                            default:
                                return mMySportsGamesGuideListFragment;
                        }
                    }

                    @Override
                    public int getCount() {
                        return 2;
                    }

                    @Override
                    public void restoreState(Parcelable arg0, ClassLoader arg1) { }
                };

                mViewPager.setAdapter(mPagerAdapter);
                // Limit of 2 - 1 = 1 keeps the page that is not showing attached instead of
                // destroying it.
                mViewPager.setOffscreenPageLimit(mPagerAdapter.getCount() - 1);
            }
            else
            {
                // Other devices put statistics in the right panel and shrink the main content with
                // a right margin.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.statistics_fragment_container, mMySportsStatisticsFragment);
                transaction.commit();
                findViewById(R.id.right_panel).setVisibility(View.VISIBLE);
                final GridView listView = (GridView) findViewById(R.id.list);
                listView.setNumColumns(3);
                Resources resources = getResources();
                final float scale = resources.getDisplayMetrics().density;
                // 240 dp converted to pixels for the content's right margin, e.g. density 2.0
                // gives 480 px.
                final int rightMarginPixels = (int) (240 * scale);
                final LinearLayout container = (LinearLayout) findViewById(R.id.linear_layout_content);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) container.getLayoutParams();
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, rightMarginPixels, layoutParams.bottomMargin);
                container.setLayoutParams(layoutParams);
            }
        }
        // Direct loading runs on large devices even when statistics were set up, and on any device
        // when no league matched; a matched league on a non-large device leaves event loading to
        // the list fragment or skips it.
        if(mLarge || !(league.equals(STRING_NLA) || league.equals(STRING_NLB)))
        {
                // Both branches run the same load sequence; this one also hides the tabs and
                // pager, which only the matched-league path uses.
                if(mPhone)
                {
                    findViewById(R.id.radio_tabs).setVisibility(View.GONE);
                    findViewById(R.id.viewpager).setVisibility(View.GONE);
                    final String basePath = getIntent().getStringExtra("ch.yuu.tv.EXTRA_ID");
                    final String filtering = getIntent().getStringExtra("ch.yuu.tv.FILTERING");
                    // Without a category path nothing is requested and no list is shown.
                    if (!Strings.isNullOrEmpty(basePath))
                    {
                        final QLVActivityIndicator loading_indicator = (QLVActivityIndicator) findViewById(R.id.loading_indicator);
                        loading_indicator.show();
                        final MySportsDataProvider provider = DataProviderFactory.createMySportsDataProvider();
                        // Channels are fetched only for their count, kept as pageSize to size
                        // later chunk requests.
                        provider.getMySportsChannels(new com.android.volley.Response.Listener<List<MySportsChannel>>() {
                            @Override
                            public void onResponse(List<MySportsChannel> mySportsChannels) {
                                final int pageSize = mySportsChannels.size();
                                int extra_type = getIntent().getIntExtra(EXTRA_CATEGORY, 0);
                                //for these categories and club highlights, start chunks at current time
                                DateTime fromTime = new DateTime(0);
                                // Default start is the epoch instant, so events are listed from
                                // the earliest; the listed category numbers and the club
                                // highlights category start at the clock's current time instead.
                                if(    extra_type == 8
                                        || extra_type == 4
                                        || extra_type == 3
                                        || extra_type == 2
                                        || basePath.equals(MySportsDataProvider.getClubHighlightsCategoryId())
                                        )
                                {
                                    fromTime = TraxisClock.getInstance().getDateTime();
                                }

                                // First chunk: 50 events from fromTime with the same filter
                                // string.
                                provider.getEventsFromCategory(basePath, fromTime, EVENTS_CHUNK_SIZE, true, filtering, new com.android.volley.Response.Listener<MySportsContentItem>() {
                                    @Override
                                    public void onResponse(MySportsContentItem data) {
                                        final AbsListView listView = (AbsListView) findViewById(R.id.list);
                                        List<MySportsEvent> mySportsEvents = new ArrayList<>(data.getList());
                                        // The adapter is handed a new ArrayList copy of the
                                        // response list, which later addItem calls extend.
                                        final MySportsEventAdapter adapter = new MySportsEventAdapter(MySportsGamesGuideActivity.this, mySportsEvents, 2);
                                        listView.setAdapter(adapter);
                                        // An empty first chunk shows the no-events text but still
                                        // installs the scroll listener.
                                        if (adapter.getCount() == 0)
                                            findViewById(R.id.no_events_available_text).setVisibility(View.VISIBLE);
                                        // Readiness is not set here but in onResume; with an empty
                                        // first chunk a scroll-end clears mReadyToLoadChunk and
                                        // fires nothing, because the adapter count is 0.
                                        mLastChunkSize = mySportsEvents.size();
                                        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                            @Override
                                            public void onScrollStateChanged(AbsListView view, int scrollState) {

                                            }

                                            @Override
                                            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                                                // The id check ties this listener to the list view;
                                                // mReadyToLoadChunk keeps a second request from
                                                // starting while one is pending.
                                                if (view.getId() == R.id.list && mReadyToLoadChunk) {
                                                    final int lastItem = firstVisibleItem + visibleItemCount;
                                                    // Example: first visible 45 plus 5 visible gives 50,
                                                    // equal to 50 total, so the last row is on screen
                                                    // and the next chunk is asked for.
                                                    if (lastItem == totalItemCount) {
                                                        //block further chunks until finished loading of the current one
                                                        mReadyToLoadChunk = false;
                                                        // The spinner shows only when the previous chunk was
                                                        // full; after a short chunk the request still runs
                                                        // without it.
                                                        if (mLastChunkSize == EVENTS_CHUNK_SIZE)
                                                            loading_indicator.show();
                                                        // Next request starts at the start time of the last
                                                        // event shown and asks for pageSize + 50 events,
                                                        // e.g. 12 channels gives 62; events already in the
                                                        // adapter are skipped and at most 50 new ones are
                                                        // added.
                                                        if (adapter.getCount() > 0) {
                                                            //start next chunk where the last one ended
                                                            provider.getEventsFromCategory(basePath, adapter.getItem(adapter.getCount() - 1).getStartAt(), pageSize +
                                                                    EVENTS_CHUNK_SIZE, true, filtering, new com.android.volley.Response.Listener<MySportsContentItem>() {
                                                                @Override
                                                                public void onResponse(MySportsContentItem data2) {
                                                                    final List<MySportsEvent> events = adapter.getItems();
                                                                    int addedCount = 0;
                                                                    for (final MySportsEvent event : data2.getList()) {
                                                                        // contains checks the adapter's current items, so an
                                                                        // event already shown is judged by MySportsEvent
                                                                        // equality and not added twice.
                                                                        if (!events.contains(event)) {
                                                                            adapter.addItem(event);
                                                                            ++addedCount;
                                                                            if (addedCount == EVENTS_CHUNK_SIZE)
                                                                                break;
                                                                        }
                                                                    }
                                                                    // When nothing new arrives, or the request fails,
                                                                    // mReadyToLoadChunk stays false and scrolling asks
                                                                    // for no more chunks until onResume sets it again.
                                                                    if (addedCount > 0) {
                                                                        adapter.notifyDataSetChanged();
                                                                        mReadyToLoadChunk = true;
                                                                        mLastChunkSize = addedCount;
                                                                    }
                                                                    loading_indicator.hide();
                                                                }
                                                            }, new ErrorListener(MySportsGamesGuideActivity.this) {
                                                                @Override
                                                                public void onErrorResponse(VolleyError error) {
                                                                    loading_indicator.hide();
                                                                    showAlert(error, error.getMessage());
                                                                }
                                                            });
                                                        }
                                                    }
                                                }
                                            }
                                        });

                                        // The indicator is hidden and the list revealed only after
                                        // the adapter and scroll listener are in place.
                                        loading_indicator.hide();
                                        listView.setVisibility(View.VISIBLE);
                                    }
                                }, new ErrorListener(MySportsGamesGuideActivity.this) {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        loading_indicator.hide();
                                        showAlert(error, error.getMessage());
                                    }
                                });
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                loading_indicator.hide();
                            }
                        });
                    }
                }
                else
                {
                    final String basePath = getIntent().getStringExtra("ch.yuu.tv.EXTRA_ID");
                    final String filtering = getIntent().getStringExtra("ch.yuu.tv.FILTERING");
                    if (!Strings.isNullOrEmpty(basePath)) {
                        final QLVActivityIndicator loading_indicator = (QLVActivityIndicator) findViewById(R.id.loading_indicator);
                        loading_indicator.show();
                        final MySportsDataProvider provider = DataProviderFactory.createMySportsDataProvider();
                        provider.getMySportsChannels(new Response.Listener<List<MySportsChannel>>() {
                            @Override
                            public void onResponse(List<MySportsChannel> mySportsChannels) {
                                final int pageSize = mySportsChannels.size();
                                int extra_type = getIntent().getIntExtra(EXTRA_CATEGORY, 0);
                                //for these categories and club highlights, start chunks at current time
                                DateTime fromTime = new DateTime(0);
                                // Same start-time rule as above: listed categories and club
                                // highlights start now, others from the epoch instant.
                                if(    extra_type == 8
                                        || extra_type == 4
                                        || extra_type == 3
                                        || extra_type == 2
                                        || basePath.equals(MySportsDataProvider.getClubHighlightsCategoryId())
                                        )
                                {
                                    fromTime = TraxisClock.getInstance().getDateTime();
                                }

                                provider.getEventsFromCategory(basePath, fromTime, EVENTS_CHUNK_SIZE, true, filtering, new Response.Listener<MySportsContentItem>() {
                                    @Override
                                    public void onResponse(MySportsContentItem data) {
                                        final AbsListView listView = (AbsListView) findViewById(R.id.list);
                                        List<MySportsEvent> mySportsEvents = new ArrayList<>(data.getList());
                                        final MySportsEventAdapter adapter = new MySportsEventAdapter(MySportsGamesGuideActivity.this, mySportsEvents, 2);
                                        listView.setAdapter(adapter);
                                        if(adapter.getCount() == 0)
                                            findViewById(R.id.no_events_available_text).setVisibility(View.VISIBLE);
                                        // As above, readiness comes from onResume, not from this
                                        // first chunk's size.
                                        mLastChunkSize = mySportsEvents.size();
                                        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                            @Override
                                            public void onScrollStateChanged(AbsListView view, int scrollState) {

                                            }

                                            @Override
                                            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                                                if(view.getId() == R.id.list && mReadyToLoadChunk)
                                                {
                                                    final int lastItem = firstVisibleItem + visibleItemCount;
                                                    if(lastItem == totalItemCount)
                                                    {
                                                        //block further chunks until finished loading of the current one
                                                        mReadyToLoadChunk = false;
                                                        // Spinner only after a full previous chunk.
                                                        if(mLastChunkSize == EVENTS_CHUNK_SIZE)
                                                            loading_indicator.show();
                                                        // Next chunk starts at the last shown event's start
                                                        // time and asks for pageSize + 50 events, adding at
                                                        // most 50 not already present.
                                                        if(adapter.getCount() > 0)
                                                        {
                                                            //start next chunk where the last one ended
                                                            provider.getEventsFromCategory(basePath, adapter.getItem(adapter.getCount() - 1).getStartAt(),
                                                                    pageSize + EVENTS_CHUNK_SIZE, true, filtering,
                                                                    new Response.Listener<MySportsContentItem>() {
                                                                        @Override
                                                                        public void onResponse(MySportsContentItem data2) {
                                                                            final List<MySportsEvent> events = adapter.getItems();
                                                                            int addedCount = 0;
                                                                            for(final MySportsEvent event : data2.getList()) {
                                                                                if(!events.contains(event)) {
                                                                                    adapter.addItem(event);
                                                                                    ++addedCount;
                                                                                    if(addedCount == EVENTS_CHUNK_SIZE)
                                                                                        break;
                                                                                }
                                                                            }
                                                                            // No new events leaves chunk loading blocked.
                                                                            if(addedCount > 0) {
                                                                                adapter.notifyDataSetChanged();
                                                                                mReadyToLoadChunk = true;
                                                                                mLastChunkSize = addedCount;
                                                                            }
                                                                            loading_indicator.hide();
                                                                        }
                                                                    },
                                                                    new ErrorListener(MySportsGamesGuideActivity.this) {
                                                                        @Override
                                                                        public void onErrorResponse(VolleyError error) {
                                                                            loading_indicator.hide();
                                                                            showAlert(error, error.getMessage());
                                                                        }
                                                                    });
                                                        }
                                                    }
                                                }
                                            }
                                        });

                                        loading_indicator.hide();
                                        listView.setVisibility(View.VISIBLE);
                                    }
                                }, new ErrorListener(MySportsGamesGuideActivity.this) {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        loading_indicator.hide();
                                        showAlert(error, error.getMessage());
                                    }
                                });
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                loading_indicator.hide();
                            }
                        });
                    }
                }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets chunk loading ready on every resume, including the first start, so it also
        // re-enables paging that stopped after an empty or failed chunk.
        mReadyToLoadChunk = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar's up button just finishes this activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
