/*
 * Runs a search screen. A tap on the fake search text swaps in a suggestion fragment, and its
 * onSearch callback calls search. search either sends a recommendations search request at once or,
 * while the fragment isn't resumed, only stores the query in mQuery so that onResume replays it.
 * Results fill an adapter of SearchItemView rows, and an empty result shows NoResultsView with up
 * to three preference recommendations. The single mFilterState is observed while resumed, handed
 * out by getFilterState, and each reported change re-runs mQuery. Normal devices show the filters
 * in a DrawerLayout, other devices slide a plain frame in and out, and every request is tagged
 * with TAG so that pauses and new searches cancel pending ones.
 */
package com.misadex.vision.ui.search;

import android.app.FragmentTransaction;
import android.content.DialogInterface;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.Recording;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.ActivityLog;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.RecommendationsRequest;
import com.misadex.vision.traxis.requests.RecordingsByEvent;
import com.misadex.vision.ui.QLVActivity;
import com.misadex.vision.ui.QLVFragment;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.common.QLVActivityIndicator;
import com.misadex.vision.ui.epg.MediaDetailActivity;
import com.misadex.vision.ui.movies.MovieDetailActivity;
import com.misadex.vision.ui.style.ActionBarUtil;

import java.util.List;
import java.util.Set;

public class SearchFragment extends QLVFragment implements SidebarSearchFragment.OnFragmentInteractionListener,
        DrawerLayout.DrawerListener, SearchFilterState.Observer, SearchFilterState.Provider {
    private static final String TAG = "SearchFragment";

    /**
     * Caps how many media one search request asks for; the title count shown in handleResults
     * stops at "20+" on its own terms.
     */
    private static final int MAX_RESULTS = 100;
    /**
     * Bundle key under which onSaveInstanceState stores mQuery and from which onCreate restores
     * it.
     */
    private static final String ARG_QUERY = "searchQuery";

    /**
     * Starts with all search sources of RecommendationsRequest and the initial field filters; this
     * one instance is both observed here and returned by getFilterState.
     */
    private SearchFilterState mFilterState = new SearchFilterState(RecommendationsRequest.SEARCH_SOURCES,
            SearchFilters.SEARCH_FIELDS_INITIAL, false);

    /**
     * Last query that was performed or deferred; it stays null until the first search, and
     * search(null) from onResume then returns without a request.
     */
    private String mQuery;

    /**
     * Only assigned on normal devices and null otherwise, so only the mobile drawer paths may use
     * it.
     */
    private DrawerLayout mDrawerLayout;
    private View mDrawerFrame;
    private View mContentFrame;
    private ViewGroup mResultFrame;
    private ViewGroup mSideSearchFrame;
    private QLVActivityIndicator mIndicator;
    private ArrayAdapter<Media> mResultAdapter;
    private SearchMenuFragment mMenuFragment;
    private ListView mResultList;
    private SidebarSearchFragment mSuggestionFragment;
    private TextView mFakeSearchTextView;
    private TextView mSearchFilterLabel;
    private NoResultsView mNoResultsView;
    /**
     * Assigned in onResume; performSearch writes to it, which works because performSearch only
     * runs while resumed.
     */
    private SearchPreferences mSearchPreferences;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    public SearchFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the query so that the onResume call to search can repeat it after recreation.
        if (savedInstanceState != null) {
            mQuery = savedInstanceState.getString(ARG_QUERY);
        }

        // Both child fragments are created once per fragment instance, so isAdded on
        // mSuggestionFragment tells whether suggestions are currently on screen.
        mMenuFragment = SearchMenuFragment.newInstance();
        mSuggestionFragment = SidebarSearchFragment.createInstance(mQuery, true);
        mSuggestionFragment.setFragmentInteractionListener(this);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On normal devices the inflated root itself is the DrawerLayout; its transparent scrim
        // leaves the content unshaded while onDrawerSlide shifts it aside.
        if (AuthManager.getDevice().isNormal()) {
            mDrawerLayout = (DrawerLayout) view;
            mDrawerLayout.setDrawerListener(this);
            mDrawerLayout.setScrimColor(Color.TRANSPARENT);
        }

        mDrawerFrame = view.findViewById(R.id.right_drawer);
        mContentFrame = view.findViewById(R.id.content_frame);
        mResultFrame = (ViewGroup) view.findViewById(R.id.result_frame);
        mSideSearchFrame = (ViewGroup) view.findViewById(R.id.side_search_frame);
        mSearchFilterLabel = (TextView) view.findViewById(R.id.search_filter_label);

        mFakeSearchTextView = (TextView) view.findViewById(R.id.fake_search);
        mFakeSearchTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSuggestionFragment();
            }
        });

        mNoResultsView = (NoResultsView) view.findViewById(R.id.no_results);
        mNoResultsView.setInteractionListener(new NoResultsView.InteractionListener() {
            @Override
            public void onActionButtonClick(String searchString) {
                mFilterState.enableAll();
            }

            @Override
            public void onRecommendationClick(Media media) {
                // Recommendations of type 1 open the media detail without a recording, and type 2
                // opens the movie detail by id; unlike the result list, no recording lookup
                // happens here.
                if (media.type == 1) {
                    ActivityLog.searchResultClicked(media, "event");
                    startActivity(MediaDetailActivity.createIntent(media));
                } else if (media.type == 2) {
                    ActivityLog.searchResultClicked(media, "title");
                    startActivity(MovieDetailActivity.createIntent(media.id));
                } else {
                    Log.e(TAG, "don't know how to handle media: " + media);
                }
            }
        });
        // getView reuses convertView when it is given, so every row must be a SearchItemView; the
        // layout id passed to the constructor goes unused because getView builds its own views.
        mResultAdapter = new ArrayAdapter<Media>(getActivity(), R.layout.menu_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                SearchItemView view = (SearchItemView) (convertView == null ? new SearchItemView(getContext()) : convertView);
                view.setMedia(getItem(position));
                return view;
            }
        };
        mIndicator = (QLVActivityIndicator) view.findViewById(R.id.result_loading_indicator);
        mResultList = (ListView) view.findViewById(R.id.result_list);
        mResultList.setAdapter(mResultAdapter);
        mResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For type 1 the recording id is chosen in this order: the time-based recording
                // id, then, when the flag is set, the media's own recording, and otherwise a
                // lookup request.
                final Media media = mResultAdapter.getItem(position);
                if (media.type == 1) {
                    ActivityLog.searchResultClicked(media, "event");
                    // mode 1 opens the detail with the given recording, mode 0 without one
                    int mode = 1;
                    String recordingId = null;
                    // A time-based id wins even when the flag is also set.
                    if (!Strings.isNullOrEmpty(media.timeBasedRecordingId)) {
                        recordingId = media.timeBasedRecordingId;
                    } else if (media.hasFlag(1048576)) {
                        if (media.recording != null && !Strings.isNullOrEmpty(media.recording.id)) {
                            recordingId = media.recording.id;
                        } else {
                            // recording id is not known yet, look it up before opening the detail
                            Traxis.add(new RecordingsByEvent(media.id, AuthManager.getInstance().getProfileContext(),
                                            new Response.Listener<Recording.Group>() {
                                                @Override
                                                public void onResponse(Recording.Group group) {
                                                    // If the group has no main recording with an id, the
                                                    // detail still opens, just without a recording.
                                                    Recording mainRecording = group.getRecording();
                                                    if (mainRecording != null && !Strings.isNullOrEmpty(mainRecording.id)) {
                                                        startActivity(MediaDetailActivity.createIntent(media, 1, mainRecording.id));
                                                    } else {
                                                        startActivity(MediaDetailActivity.createIntent(media));
                                                    }
                                                }
                                            },
                                            new ErrorListener(getActivity()) {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    // Pressing the dialog button still opens the detail
                                                    // without a recording, so a failed lookup does not
                                                    // block the user.
                                                    showAlert(error, error.getMessage(), new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    SearchFragment.this.startActivity(MediaDetailActivity.createIntent(media));
                                                                }
                                                            }
                                                    );
                                                }
                                            }
                                    ), TAG
                            );
                            // Returning here keeps the startActivity below from opening a second
                            // detail, because the callbacks open it. The request carries TAG, so a
                            // pause cancels it before any detail opens.
                            return;
                        }
                    } else {
                        // Mode 0 is paired with a null recordingId.
                        mode = 0;
                    }
                    startActivity(MediaDetailActivity.createIntent(media, mode, recordingId));
                } else if (media.type == 2) {
                    ActivityLog.searchResultClicked(media, "title");
                    startActivity(MovieDetailActivity.createIntent(media.id));
                } else {
                    Log.e(TAG, "don't know how to handle media: " + media);
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.default_actions, menu);
        // Every cast of getActivity in this class expects the host activity to be a QLVActivity.
        QLVActivity activity = (QLVActivity) getActivity();
        activity.setMenu(menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The filter menu item is hidden while suggestions are shown and on large devices.
        menu.findItem(R.id.action_menu).setVisible(
                !mSuggestionFragment.isAdded() && !AuthManager.getDevice().isLarge());
        QLVActivity activity = (QLVActivity) getActivity();
        activity.setOptionsMenuIconSelected(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The isAdded check stops each onStart from replacing the menu fragment again.
        if (!mMenuFragment.isAdded()) {
            getChildFragmentManager().beginTransaction().replace(R.id.right_drawer, mMenuFragment).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBarUtil.setTitle(getActivity(), getString(R.string.title_search_activity));
        // Registered here and removed in onPause, so filter changes only trigger searches while
        // resumed, the one state in which search calls performSearch.
        mFilterState.registerObserver(this);
        mSearchFilterLabel.setText(SearchTextUtils.getFilterStateLabel(getActivity(), mFilterState));
        // Fetched per profile on each resume and before the search call below, because
        // performSearch records the query in it.
        mSearchPreferences = SearchPreferences.getInstance(getActivity(),
                AuthManager.getInstance().getProfileContext().userInfo);
        final QLVActivity activity = (QLVActivity) getActivity();
        activity.setOptionsMenuIconSelected(true);
        // Replays a deferred or restored query; a null or empty mQuery makes search return without
        // sending a request.
        search(mQuery);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels pending search, recommendation and recording lookup requests so that their
        // callbacks do not update views after the pause.
        Traxis.cancelAll(TAG);
        // The check avoids unregistering an observer that was never registered.
        if (mFilterState.hasRegisteredObserver(this)) {
            mFilterState.unregisterObserver(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_QUERY, mQuery);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_menu:
                toggleFilterDrawer();
                return true;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSearch(String query) {
        // When the suggestion fragment has no suggestions, search enables all filters before
        // querying.
        search(query, mSuggestionFragment.hasSuggestions());
    }

    @Override
    public void onCancelAutoComplete() {
        hideSuggestionFragment();
    }

    @Override
    public void onFilterStateChanged(SearchFilterState searchFilterState) {
        Log.d(TAG, searchFilterState.toString());
        mSearchFilterLabel.setText(
                SearchTextUtils.getFilterStateLabel(getActivity(), searchFilterState));
        search(mQuery);
    }

    @Override
    public SearchFilterState getFilterState() {
        return mFilterState;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // Moves the content left by the drawer width times the offset, so it follows the drawer;
        // for example, a 300 px drawer at offset 0.5 gives -150 px.
        final float transX = -(mDrawerFrame.getWidth() * slideOffset);
        mContentFrame.setTranslationX(transX);
        final QLVActivity activity = (QLVActivity) getActivity();
        activity.setOptionsMenuIconAlphaBySlideOffset(slideOffset);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        final QLVActivity activity = (QLVActivity) getActivity();
        activity.setOptionsMenuIconSelected(true);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        final QLVActivity activity = (QLVActivity) getActivity();
        activity.setOptionsMenuIconSelected(false);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    public void search(String query) {
        search(query, true);
    }

    public void search(String query, boolean hasSuggestions) {
        // Filters are reset before the empty check, so this happens even when the query is empty.
        if (!hasSuggestions) {
            mFilterState.enableAll();
        }

        Log.d(TAG, String.format("search: (query=%s)", query));

        if (Strings.isNullOrEmpty(query)) {
            return;
        }

        // Example: a search that arrives before onResume only stores the query, and onResume later
        // calls search(mQuery), which then performs it.
        if (isResumed()) {
            performSearch(query);
        } else {
            Log.d(TAG, "search: deferred!");
            mQuery = query;
        }
    }

    private void showSuggestionFragment() {
        if (AuthManager.getDevice().isNormal()) {
            showSuggestionFragmentOnMobile();
        } else {
            showSuggestionFragmentOnTablet();
        }
    }

    private void hideSuggestionFragment() {
        if (AuthManager.getDevice().isNormal()) {
            hideSuggestionFragmentOnMobile();
        } else {
            hideSuggestionFragmentOnTablet();
        }
    }

    private void showSuggestionFragmentOnTablet() {
        // On tablets the suggestions overlay drawer_layout, so the side search frame is hidden and
        // the result frame shifted left by menu_search_width; hideSuggestionFragmentOnTablet
        // undoes these steps.
        mSideSearchFrame.setVisibility(View.GONE);
        final ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams) mResultFrame.getLayoutParams();
        layoutParams.leftMargin = -getResources().getDimensionPixelSize(R.dimen.menu_search_width);
        mResultFrame.setLayoutParams(layoutParams);
        // Passes the current query to the suggestions each time they are shown.
        mSuggestionFragment.getArguments().putString("initialQuery", mQuery);
        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        transaction.add(R.id.drawer_layout, mSuggestionFragment).commit();
    }

    private void hideSuggestionFragmentOnTablet() {
        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        transaction.remove(mSuggestionFragment).commit();
        final ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams) mResultFrame.getLayoutParams();
        layoutParams.leftMargin = 0;
        mResultFrame.setLayoutParams(layoutParams);
        mSideSearchFrame.setVisibility(View.VISIBLE);
    }

    private void showSuggestionFragmentOnMobile() {
        // On mobile the results are hidden while the suggestions take their place in
        // content_frame.
        mResultFrame.setVisibility(View.GONE);
        mSuggestionFragment.getArguments().putString("initialQuery", mQuery);
        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.content_frame, mSuggestionFragment).commit();
    }

    private void hideSuggestionFragmentOnMobile() {
        getChildFragmentManager().beginTransaction().remove(mSuggestionFragment).commit();
        mResultFrame.setVisibility(View.VISIBLE);
    }

    private void toggleFilterDrawer() {
        if (AuthManager.getDevice().isNormal()) {
            toggleFilterDrawerOnMobile();
        } else {
            toggleFilterDrawerOnTablet();
        }
    }

    private void toggleFilterDrawerOnMobile() {
        if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
            mDrawerLayout.closeDrawer(Gravity.END);
        } else {
            mDrawerLayout.openDrawer(Gravity.END);
        }
    }

    private void toggleFilterDrawerOnTablet() {
        // If the frame is visible it slides out with left_slide_in and turns GONE when the
        // animation ends. If it is hidden, it turns VISIBLE when the animation starts so the
        // slide-in can be seen. Each branch sets the options icon state as its animation starts.
        if (mDrawerFrame.getVisibility() == View.VISIBLE) {
            final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.left_slide_in);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    ((QLVActivity) getActivity()).setOptionsMenuIconSelected(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mDrawerFrame.setVisibility(View.GONE);
                }
            });
            // Clearing first cancels a slide that is still running, so rapid toggles do not stack
            // animations.
            mDrawerFrame.clearAnimation();
            mDrawerFrame.startAnimation(animation);
        } else {
            final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.right_slide_in);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mDrawerFrame.setVisibility(View.VISIBLE);
                    ((QLVActivity) getActivity()).setOptionsMenuIconSelected(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });
            mDrawerFrame.clearAnimation();
            mDrawerFrame.startAnimation(animation);
        }
    }

    private void performSearch(String query) {
        // Callers filter out empty queries beforehand, so this only guards direct misuse.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(query), "Query string may not be empty");
        // Cancels earlier requests so that stale results are not added to the adapter, which is
        // cleared just below.
        Traxis.cancelAll(TAG);

        // A new search always leaves the suggestion view and returns to the results.
        if (mSuggestionFragment.isAdded()) {
            hideSuggestionFragment();
        }

        // Recorded in the history before the request is sent; handleResults later reads hasRecent
        // from it.
        mSearchPreferences.add(query);

        mResultAdapter.clear();
        mNoResultsView.setVisibility(View.GONE);
        mResultList.setVisibility(View.VISIBLE);
        mIndicator.show();

        mFakeSearchTextView.setText(query);

        // mQuery is set only here or when a search is deferred; handleResults and filter changes
        // reuse it.
        mQuery = query;

        AuthContext<Profile> authContext = AuthManager.getInstance().getProfileContext();
        // Field filters are mapped to the request's field names while sources pass unchanged; each
        // array is sized from its own set.
        final Set<String> fieldFilters = SearchFilters.mapFieldFiltersToRecommendationsRequest(
                mFilterState.getEnabledFieldFilters());
        final String[] searchFields = fieldFilters.toArray(new String[fieldFilters.size()]);
        final String[] sources = mFilterState.getEnabledSourceFilters().toArray(
                new String[mFilterState.getEnabledSourceFiltersCount()]);
        Traxis.add(RecommendationsRequest.search(mQuery, MAX_RESULTS, authContext, sources,
                searchFields, new Response.Listener<List<Media>>() {
            @Override
            public void onResponse(List<Media> response) {
                handleResults(response);
            }
        }), TAG);
    }

    private void loadRecommendations() {
        // Asks for four recommendations, but the response handler shows at most three.
        Traxis.add(RecommendationsRequest.preferenceRecommendations(
                4, AuthManager.getInstance().getProfileContext(), new Response.Listener<List<Media>>() {
            @Override
            public void onResponse(List<Media> response) {
                // show at most three recommendations
                mNoResultsView.setRecommendations(response.size() > 3 ? response.subList(0, 3) : response);
            }
        }), TAG);
    }

    private void handleResults(List<Media> response) {
        mIndicator.hide();

        // An empty result hides the list and shows NoResultsView with the query, whether recent
        // searches exist and whether any filter is disabled.
        if (response.isEmpty()) {
            loadRecommendations();
            mResultList.setVisibility(View.GONE);
            mNoResultsView.updateState(mQuery,
                    mSearchPreferences.hasRecent(),
                    false,
                    !mFilterState.allFiltersEnabled(),
                    false);
            mNoResultsView.setVisibility(View.VISIBLE);
        } else {
            // Appends to the adapter that performSearch cleared.
            for (Media e : response) {
                mResultAdapter.add(e);
            }
            mNoResultsView.setVisibility(View.GONE);
            mResultList.setVisibility(View.VISIBLE);
        }
        // On devices that aren't normal, the filter frame is made visible after every result.
        if (!AuthManager.getDevice().isNormal()) {
            mDrawerFrame.setVisibility(View.VISIBLE);
        }

        // Example: 100 results show "20+", 7 show "7", and an empty result shows "0".
        final String numResultsString =
                response.size() > 20 ? "20+" : Integer.toString(response.size());
        ActionBarUtil.setTitle(
                getActivity(), getString(R.string.title_search_activity_with_count, numResultsString));
    }

    @Override
    public boolean onBackPressed() {
        // Back closes the suggestions first and consumes the press, so the screen stays open.
        if (mSuggestionFragment.isAdded()) {
            hideSuggestionFragment();
            return true;
        }
        return super.onBackPressed();
    }
}
