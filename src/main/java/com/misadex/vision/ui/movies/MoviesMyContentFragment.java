/*
 * Shows the movie landing page as a vertical list of categories, each row holding a horizontal
 * list of movies. On every resume, loadContent shows a spinner and requests a soft link. It then
 * uses that link with the profile AuthContext to request the landing categories; both requests
 * carry TAG, so onStop can cancel them. The category callback filters, renames and sorts the
 * categories and builds the row adapter, and onLoaded attaches that adapter and hides the spinner.
 * Errors from either request go through one shared ErrorListener whose dialog button also hides
 * the spinner.
 */
package com.misadex.vision.ui.movies;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.MediaArray;
import ch.brironex.tv.data.traxis.model.SoftLink;

import com.android.volley.Response;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.LandingCategoryRequest;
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

public class MoviesMyContentFragment extends Fragment {
    private static final String TAG = "MoviesMyContentFragment";

    /**
     * Counts outstanding loads for onLoaded. It is only ever decremented here, so starting from
     * zero the first onLoaded call already reaches the branch that attaches the adapter.
     */
    private int mRequestsRemaining;
    private ListView mPlaylistsList;
    /**
     * Built anew in each category response and attached to mPlaylistsList only inside onLoaded.
     */
    private ArrayAdapter<MediaArray<Media>> mPlaylistsAdapter;

    public static MoviesMyContentFragment createInstance() {
        final MoviesMyContentFragment f = new MoviesMyContentFragment();
        return f;
    }

    public MoviesMyContentFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.movies_my_content_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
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
        // Cancels every request added with TAG, so a pending soft link or category callback is not
        // delivered after the fragment stops.
        Traxis.cancelAll(TAG);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loading here means each return to the fragment fetches the categories again and replaces
        // the adapter.
        loadContent();
    }

    /**
     * Casts the root view to QLVActivityIndicatorLayout, so it must run after onCreateView. The
     * category request is only started from inside the soft link success callback, so the two
     * requests run strictly one after the other.
     */
    private void loadContent() {
        ((QLVActivityIndicatorLayout) getView()).showActivityIndicator();
        final ErrorListener errorListener = new ErrorListener(getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideActivityIndicator();
            }
        });

        Traxis.add(SoftLinkRequest.moviesLanding(new Response.Listener<SoftLink>() {
            @Override
            public void onResponse(SoftLink softLink) {
                final AuthContext authContext = AuthManager.getInstance().getProfileContext();
                // This list is handed straight to the ArrayAdapter below, which uses it as its
                // backing data.
                final List<MediaArray<Media>> categories = new ArrayList<>();
                Traxis.add(LandingCategoryRequest.moviesLanding(softLink, authContext, new Response.Listener<List<MediaArray<Media>>>() {
                    @Override
                    public void onResponse(List<MediaArray<Media>> response) {
                        for (MediaArray<Media> category : response) {
                            // Only categories of type 6 or 7 are kept, in response order; every
                            // other type returned by the landing request is dropped.
                            if (category.type == 6 || category.type == 7) {
                              categories.add(category);
                            }
                        }

                        // Runs before the adapter is built, so type 6 rows already carry the
                        // localized watchlist title.
                        updateCategoryDisplayNames(categories);

                        // Sort the watchlist (type 6) by name
                        MediaArray<Media> watchlist = null;

                        // If several type 6 categories exist, the last one wins and only that one
                        // is sorted. Iterating a copy leaves the categories list itself untouched.
                        for (MediaArray<Media> category : new ArrayList<>(categories)) {
                            if (category.type == 6) {
                                watchlist = category;
                            }
                        }

                        if (watchlist != null) {
                            // Sorts the MediaArray in place by Media.name in natural String order,
                            // which is case-sensitive, so for example "Zorro" sorts before
                            // "alien".
                            Collections.sort(watchlist, new Comparator<Media>() {
                                @Override
                                public int compare(Media lhs, Media rhs) {
                                    return lhs.name.compareTo(rhs.name);
                                }
                            });
                        }

                        // Each row reuses the base ArrayAdapter view, then fills the title, the
                        // optional synopsis, the show-all button and a nested horizontal movie
                        // list for that row's category.
                        mPlaylistsAdapter = new ArrayAdapter<MediaArray<Media>>(getActivity(), R.layout.playlist_item, R.id.title, categories) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View v = super.getView(position, convertView, parent);

                                final MediaArray<Media> category = getItem(position);
                                TextView title = (TextView) v.findViewById(R.id.title);
                                TextView synopsis = (TextView) v.findViewById(R.id.synopsis);

                                // Row layouts without a synopsis view get title and synopsis
                                // merged into the title by CategoryUtil.joinTitle. Both branches
                                // swap in the watchlist string for type 6.
                                if (synopsis != null) {
                                    title.setText(CategoryUtil.replaceName(category.type == 6 ? getString(R.string.watchlist_title_movies) : category.displayName, authContext));
                                    synopsis.setText(CategoryUtil.replaceName(category.synopsis, authContext));
                                } else {
                                    title.setText(CategoryUtil.joinTitle(category.type == 6 ? getString(R.string.watchlist_title_movies) : category.displayName, category.synopsis, authContext));
                                }
                                v.findViewById(R.id.show_all_btn).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Type 6 opens the movies watchlist screen; any other kept
                                        // type opens the category screen using its id and type.
                                        if (category.type == 6) {
                                            Intent intent = WatchListItemsListActivity.createIntentForMovies();
                                            getActivity().startActivity(intent);
                                        } else {
                                            Intent intent = MoviesCategoryActivity.createIntent(category.id, category.type);
                                            getActivity().startActivity(intent);
                                        }
                                    }
                                });

                                HListView moviesList = (HListView) v.findViewById(R.id.movies);
                                // A new MediaArrayAdapter is set on every getView call, including
                                // recycled rows, so a row always shows the movies of its current
                                // category.
                                moviesList.setAdapter(new MediaArrayAdapter(getActivity(), R.layout.movie_item, category));
                                moviesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // The click position indexes directly into the category,
                                        // which is the nested adapter's data, to get the movie id.
                                        final Intent movieIntent = MovieDetailActivity.createIntent(category.get(position).id);
                                        getActivity().startActivity(movieIntent);
                                    }
                                });

                                return v;
                            }
                        };

                        onLoaded();
                    }
                }, errorListener), TAG);
            }
        }, errorListener), TAG);
    }

    /**
     * Sets displayName from the category name, except for type 6, which always gets the localized
     * movies watchlist title whatever its name.
     */
    private void updateCategoryDisplayNames(List<MediaArray<Media>> categories) {
        for (MediaArray<Media> category : categories) {
            String displayName = category.name;
            switch (category.type) {
                case 6:
                    displayName = getString(R.string.watchlist_title_movies);
                    break;
                default:
                    break;
            }
            category.setDisplayName(displayName);
        }
    }

    /**
     * Synchronized to guard the counter. Once the counter reaches zero or below, the adapter built
     * by the latest response is attached and the spinner is hidden.
     */
    private synchronized void onLoaded() {
        mRequestsRemaining--;

        if (mRequestsRemaining <= 0) {
            mPlaylistsList.setAdapter(mPlaylistsAdapter);

            hideActivityIndicator();
        }
    }

    /**
     * getView returns null once the fragment's view is gone, for example when the error dialog is
     * dismissed late, so the null check skips hiding in that case.
     */
    private void hideActivityIndicator() {
        QLVActivityIndicatorLayout view = (QLVActivityIndicatorLayout) getView();
        if (view != null) {
            view.hideActivityIndicator();
        }
    }
}
