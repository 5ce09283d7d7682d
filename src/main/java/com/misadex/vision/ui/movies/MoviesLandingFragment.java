/*
 * Builds the movies landing screen as a vertical list of category rows, each showing a horizontal
 * strip of movies. loadRootCategory chains a soft-link request and a landing-category request. It
 * drops types 6, 7 and 8, sets display names, trims type 9 rows, and pulls out the type 4, 1 and 2
 * rows to be refilled by follow-up requests. mRequestsRemaining counts those follow-ups. Each one
 * reinserts its rows and calls onLoaded, which attaches the adapter and hides the spinner once the
 * count reaches zero. Loading restarts on every onResume, and all requests tagged with TAG are
 * cancelled in onStop.
 */
package com.misadex.vision.ui.movies;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.MediaArray;
import ch.brironex.tv.data.traxis.model.SoftLink;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.CategoryRequest;
import com.misadex.vision.traxis.requests.LandingCategoryRequest;
import com.misadex.vision.traxis.requests.RecommendationsRequest;
import com.misadex.vision.traxis.requests.SoftLinkRequest;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.common.QLVActivityIndicatorLayout;
import com.misadex.vision.ui.watchlist.WatchListItemsListActivity;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MoviesLandingFragment extends Fragment
{
    private static final String TAG = "MoviesLandingFragment";

    /**
     * The "all movies" row shows ALL_MOVIES_DISPLAYED_COUNT items from the top-list response,
     * starting at this rank when enough ranks came back.
     */
    private static final int ALL_MOVIES_TOP100_START_RANK = 10;
    private static final int ALL_MOVIES_TOP100_END_RANK = 20;
    private static final int ALL_MOVIES_DISPLAYED_COUNT = 5;

    private static final int TOP100_MOVIES_DISPLAYED_COUNT = 7;

    private static final int RECOMMENDATIONS_LIMIT = 10;
    private static final int RECOMMENDED_MOVIES_DISPLAYED_COUNT = 7;

    private static final int NEW_MOVIES_DISPLAYED_COUNT = 3;

    /**
     * Number of follow-up requests still outstanding. It is set before those requests start and
     * decremented in onLoaded.
     */
    private int mRequestsRemaining;

    private ListView mPlaylistsList;
    private ArrayAdapter<MediaArray<Media>> mPlaylistsAdapter;

    public static MoviesLandingFragment createInstance() {
        return new MoviesLandingFragment();
    }

    public MoviesLandingFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.movies_landing, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPlaylistsList = (ListView) view.findViewById(R.id.playlists);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        Traxis.cancelAll(TAG);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning to the screen rebuilds all rows from new requests.
        loadRootCategory();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The companion actions menu is added only on large devices.
        if (AuthManager.getDevice().isLarge()) {
            inflater.inflate(R.menu.companion_actions, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void loadRootCategory() {
        ((QLVActivityIndicatorLayout) getView()).showActivityIndicator();

        // Shared by both chained requests; dismissing its dialog hides the spinner, and no rows
        // are shown.
        final ErrorListener errorListener = new ErrorListener(getActivity(), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                hideActivityIndicator();
            }
        });

        Traxis.add(SoftLinkRequest.moviesLanding(new Response.Listener<SoftLink>() {
            @Override
            public void onResponse(SoftLink link) {
                // The profile context is captured once and reused by each row when it fills in
                // names and synopses.
                final AuthContext rawContext = AuthManager.getInstance().getProfileContext();
                final List<MediaArray<Media>> allCategories = new ArrayList<MediaArray<Media>>();

                Traxis.add(LandingCategoryRequest.moviesLanding(link, rawContext, new Response.Listener<List<MediaArray<Media>>>() {
                    @Override
                    public void onResponse(List<MediaArray<Media>> categories) {
                        for (MediaArray<Media> category : categories) {
                            // Categories of types 6, 7 and 8 never become rows.
                            if (category.type != 8 && category.type != 7 && category.type != 6) {
                                allCategories.add(category);
                            }
                        }

                        // Display names are set before trimming and before rows are pulled out, so
                        // reinserted rows keep their names.
                        updateCategoryDisplayNames(allCategories);

                        for (MediaArray<Media> category : allCategories) {
                            // Trims type 9 rows to their first three items, only when they hold at
                            // least three.
                            if (category.type == 9 && category.size() >= NEW_MOVIES_DISPLAYED_COUNT) {
                                category.limitToRange(0, NEW_MOVIES_DISPLAYED_COUNT);
                            }
                        }

                        // Iterates over a copy because removing from allCategories while iterating
                        // over it would throw ConcurrentModificationException.
                        List<MediaArray<Media>> categoriesCopy = new ArrayList<MediaArray<Media>>(allCategories);

                        MediaArray<Media> recommendedCategory = null;
                        String top100CategoryId = null;
                        MediaArray<Media> allMoviesCategory = null;
                        MediaArray<Media> top100MoviesCategory = null;
                        MediaArray<Media> watchListMoviesCategory = null;

                        int recommendedIndex = 0;
                        int allMoviesIndex = 0;
                        int top100Index = 0;
                        for (MediaArray<Media> category : categoriesCopy) {
                            if (category.type == 4) {
                                // The position in the unmodified copy is kept so the row can be
                                // put back near where it was once its items arrive.
                                recommendedIndex = categoriesCopy.indexOf(category);
                                allCategories.remove(category);
                                recommendedCategory = category;
                            }
                            else if (category.type == 1) {
                                top100Index = categoriesCopy.indexOf(category);
                                top100CategoryId = category.id;
                                allCategories.remove(category);
                                top100MoviesCategory = category;
                            }
                            else if (category.type == 2) {
                                allMoviesIndex = categoriesCopy.indexOf(category);
                                allCategories.remove(category);
                                allMoviesCategory = category;
                            }
                            else if (category.type == 6) {
                                watchListMoviesCategory = category;
                            }
                        }

                        if (watchListMoviesCategory != null) {
                            Collections.sort(watchListMoviesCategory, new Comparator<Media>() {
                                @Override
                                public int compare(Media an, Media another) {
                                    return an.name.compareTo(another.name);
                                }
                            });
                        }

                        // The row adapter is built over allCategories, which at this point lacks
                        // the rows pulled out above; follow-up callbacks insert them through this
                        // adapter.
                        mPlaylistsAdapter = new ArrayAdapter<MediaArray<Media>>(getActivity(), R.layout.playlist_item, R.id.title, allCategories) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View view = super.getView(position, convertView, parent);

                                final MediaArray<Media> category = getItem(position);

                                TextView titleView = (TextView) view.findViewById(R.id.title);
                                TextView synopsisView = (TextView) view.findViewById(R.id.synopsis);
                                // Layouts with a synopsis view get the title and synopsis
                                // separately; otherwise both are joined into the title view.
                                if (synopsisView != null) {
                                    titleView.setText(CategoryUtil.replaceName(category.type == 6 ? getString(R.string.watchlist_title_movies) : category.displayName, rawContext));
                                    synopsisView.setText(CategoryUtil.replaceName(category.synopsis, rawContext));
                                }
                                else {
                                    titleView.setText(CategoryUtil.joinTitle(category.type == 6 ? getString(R.string.watchlist_title_movies) : category.displayName, category.synopsis, rawContext));
                                }

                                // The "show all" target depends on type. Type 2 opens the
                                // all-movies screen, type 6 the watch list, and type 4 passes the
                                // category object itself because its items were filled in locally.
                                // Any other type opens the generic category screen.
                                view.findViewById(R.id.show_all_btn).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (category.type == 2) {
                                            Intent intent = MoviesCategoryAllActivity.createIntent(category.id);
                                            getActivity().startActivity(intent);
                                        }
                                        else if (category.type == 6) {
                                            Intent intent = WatchListItemsListActivity.createIntentForMovies();
                                            getActivity().startActivity(intent);
                                        }
                                        else if (category.type == 4) {
                                            Intent intent = MoviesCategoryActivity.createIntent(category.id, category.type, category.name, category);
                                            getActivity().startActivity(intent);
                                        }
                                        else {
                                            Intent intent = MoviesCategoryActivity.createIntent(category.id, category.type);
                                            getActivity().startActivity(intent);
                                        }
                                    }
                                });

                                // Every getView call builds a new strip adapter over the row's own
                                // item list.
                                HListView movies = (HListView) view.findViewById(R.id.movies);
                                movies.setAdapter(new MediaArrayAdapter(getActivity(), R.layout.movie_item, category));
                                movies.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        Intent intent = MovieDetailActivity.createIntent(category.get(position).id);
                                        getActivity().startActivity(intent);
                                    }
                                });

                                return view;
                            }
                        };

                        // Counts the follow-ups using the same conditions that start them below,
                        // so the number of onLoaded calls matches the count.
                        mRequestsRemaining = (recommendedCategory != null ? 1 : 0) + (top100CategoryId != null && (allMoviesCategory != null || top100MoviesCategory != null) ? 1 : 0);

                        // With no follow-ups, onLoaded takes the count to -1, which still
                        // satisfies its <= 0 test and attaches the adapter at once.
                        if (mRequestsRemaining == 0) {
                            onLoaded();
                        }
                        else {
                            if (recommendedCategory != null) {
                                loadRecommendations(recommendedCategory, recommendedIndex);
                            }
                            if (top100CategoryId != null && (allMoviesCategory != null || top100MoviesCategory != null)) {
                                loadTop100(allMoviesCategory, top100MoviesCategory, allMoviesIndex, top100Index, top100CategoryId);
                            }
                        }
                    }
                }, errorListener), TAG);
            }
        }, errorListener), TAG);

    }

    /**
     * Types 1, 2, 9 and 8 take their titles from string resources, and all other types keep their
     * own name.
     */
    private void updateCategoryDisplayNames(List<MediaArray<Media>> allCategories) {
        for (MediaArray<Media> category : allCategories) {

            String categoryDisplayName = category.name;
            switch (category.type) {
                case 1: categoryDisplayName = getString(R.string.movie_category_title_top_new); break;
                case 2: categoryDisplayName = getString(R.string.movie_category_title_all); break;
                case 9: categoryDisplayName = getString(R.string.movie_category_title_new_in_store); break; //get from resources
                case 8: categoryDisplayName = getString(R.string.movie_category_title_last_chance); break; //get from resources
                default: //use category.name
            }
            category.setDisplayName(categoryDisplayName);
        }
    }

    /**
     * Requests up to RECOMMENDATIONS_LIMIT (10) recommendations and appends at most 7 to the
     * category's existing items.
     */
    private void loadRecommendations(final MediaArray<Media> category, final int insertIndex) {
        Traxis.add(RecommendationsRequest.movieRecommendations(RECOMMENDATIONS_LIMIT, AuthManager.getInstance().getProfileContext(),
                new Response.Listener<List<Media>>() {
                    @Override
                    public void onResponse(List<Media> recommendations) {
                        if (recommendations.size() > 0) {
                            category.addAll(recommendations.size() >= RECOMMENDED_MOVIES_DISPLAYED_COUNT ? recommendations.subList(0, RECOMMENDED_MOVIES_DISPLAYED_COUNT) : recommendations);
                            // The row is reinserted only if recommendations came back; otherwise
                            // it stays out of the list. The index is clamped to the current count
                            // because rows before it may still be missing.
                            mPlaylistsAdapter.insert(category, Math.min(mPlaylistsAdapter.getCount(), insertIndex));
                        }
                        // onLoaded runs on both success and error, so the outstanding count always
                        // reaches zero.
                        onLoaded();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w(TAG, "Unable to load recommendations", error);
                onLoaded();
            }
        }), TAG);
    }

    /**
     * One top-list response fills both the "all movies" row and the top row, and each row is
     * reinserted only when it exists and the response is not empty.
     */
    private void loadTop100(final MediaArray<Media> allCategory, final MediaArray<Media> top100Category, final int allCategoryIndex, final int top100CategoryIndex, String top100CategoryId) {
        AuthContext<Profile> authContext = AuthManager.getInstance().getProfileContext();
        Traxis.add(new CategoryRequest
                ( top100CategoryId
                , 0
                , 2
                , ALL_MOVIES_TOP100_END_RANK
                , authContext
                , new Response.Listener<MediaArray<Media>>() {
                    @Override
                    public void onResponse(MediaArray<Media> categoryMedia) {
                        int count = categoryMedia.size();

                        if (count > 0) {
                            if (allCategory != null) {
                                allCategory.clear();
                                // Example: 20 results meet the threshold of 15 (10 + 5), so items
                                // 9..13 are used, which are ranks 10 to 14. With 8 results the
                                // first 5 are used, and with 3 results all are used.
                                if (count >= ALL_MOVIES_TOP100_START_RANK + ALL_MOVIES_DISPLAYED_COUNT) {
                                    allCategory.addAll(categoryMedia.subList(ALL_MOVIES_TOP100_START_RANK - 1, ALL_MOVIES_TOP100_START_RANK - 1 + ALL_MOVIES_DISPLAYED_COUNT));
                                } else if (count >= ALL_MOVIES_DISPLAYED_COUNT) {
                                    allCategory.addAll(categoryMedia.subList(0, ALL_MOVIES_DISPLAYED_COUNT));
                                } else {
                                    allCategory.addAll(categoryMedia);
                                }
                                // The index is clamped because the rows that came before this one
                                // in the original order may not have been reinserted yet.
                                mPlaylistsAdapter.insert(allCategory, Math.min(mPlaylistsAdapter.getCount(), allCategoryIndex));
                            }
                            if (top100Category != null) {
                                top100Category.clear();
                                // The top row shows the first seven results, or all of them when
                                // fewer came back.
                                if (count >= TOP100_MOVIES_DISPLAYED_COUNT) {
                                    top100Category.addAll(categoryMedia.subList(0, TOP100_MOVIES_DISPLAYED_COUNT));
                                } else {
                                    top100Category.addAll(categoryMedia);
                                }
                                mPlaylistsAdapter.insert(top100Category, Math.min(mPlaylistsAdapter.getCount(), top100CategoryIndex));
                            }
                        }
                        // Called whether or not anything was inserted, so an empty result still
                        // counts as finished.
                        onLoaded();
                    }
                }, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                Log.w(TAG, "Unable to load top 100", error);
                onLoaded();
            }
        }), TAG);
    }

    /**
     * The adapter is attached only when the last follow-up finishes, so the rows show up together
     * with their final content.
     */
    private synchronized void onLoaded() {
        if (--mRequestsRemaining <= 0) {
            mPlaylistsList.setAdapter(mPlaylistsAdapter);
            hideActivityIndicator();
        }
    }

    /**
     * getView() can be null when a callback fires after the view has been destroyed, so the
     * spinner is hidden only when the view still exists.
     */
    private void hideActivityIndicator() {
        QLVActivityIndicatorLayout view = (QLVActivityIndicatorLayout) getView();
        if (view != null) {
            view.hideActivityIndicator();
        }
    }

}
