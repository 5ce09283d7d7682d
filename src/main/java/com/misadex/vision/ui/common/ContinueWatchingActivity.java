/*
 * Shows titles similar to a given media item in two horizontal lists, one for movies and one for
 * everything else. createIntent packs the media and a recommendation type. onCreate unpacks them
 * and, when media is present, queues one recommendations request for that title, either VOD- or
 * event-based, tagged with TAG. Each response goes to addRecommendations, which appends items to
 * the two instance lists by type and calls refresh. refresh rebuilds both adapters, wires
 * click-through to the matching detail screen and hides a list while it is empty. Nothing clears
 * the lists, so every response adds to what is already shown.
 */
package com.misadex.vision.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Media;

import com.android.volley.Response;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.RecommendationsRequest;
import com.misadex.vision.ui.QLVActivity;
import com.misadex.vision.ui.epg.MediaDetailActivity;
import com.misadex.vision.ui.movies.MediaArrayAdapter;
import com.misadex.vision.ui.movies.MovieDetailActivity;
import com.misadex.vision.ui.style.ActionBarUtil;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;

public class ContinueWatchingActivity extends QLVActivity {
    /**
     * These two values select the request built in onCreate; any other value sends no request.
     */
    public static final int VOD_RECOMMENDATION = 0;
    public static final int EVENT_RECOMMENDATION = 1;
    private static final String RECOMMENDATION_TYPE = "RECOMMENDATION_TYPE";

    private Media mMedia;
    private List<Media> mMovieRecommendations;
    private List<Media> mSeriesRecommendations;

    private static final String TAG = "ContinueWatching";

    private static int RECOMMENDATIONS_NUMBER = 5;

    private int mRecommendationType;

    /**
     * onCreate reads the media back with getParcelableExtra under the same key, so the extra keys
     * here must match those reads.
     */
    public static Intent createIntent(final Media media, final int recommendationType) {
        Intent i = new Intent("ch.yuu.tv.continue.watching.VIEW");
        i.putExtra("ch.yuu.tv.MEDIA", media);
        i.putExtra(RECOMMENDATION_TYPE, recommendationType);
        return i;
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.continue_watching);
        ActionBarUtil.setTitle(this, getString(R.string.title_activity_continue_watching));

        mMedia = getIntent().getParcelableExtra("ch.yuu.tv.MEDIA");
        // A missing type extra defaults to VOD_RECOMMENDATION.
        mRecommendationType= getIntent().getIntExtra(RECOMMENDATION_TYPE,VOD_RECOMMENDATION);

        mMovieRecommendations = new ArrayList<>();
        mSeriesRecommendations = new ArrayList<>();

        // Without media no request is sent, so refresh never runs and both lists keep their state
        // from the layout.
        if (mMedia != null) {
            // The profile auth context is fetched once and handed to whichever request is built.
            AuthContext<Profile> authCtx = AuthManager.getInstance().getProfileContext();
            switch(mRecommendationType) {
                case VOD_RECOMMENDATION:
                    // RECOMMENDATIONS_NUMBER is passed as the count argument. Only a success
                    // listener is given, so addRecommendations runs only on a successful response.
                    Traxis.add(
                            RecommendationsRequest.similarToVODTitle(mMedia.titleId, RECOMMENDATIONS_NUMBER, authCtx,
                                    new Response.Listener<List<Media>>() {
                                        @Override
                                        public void onResponse(List<Media> movieRecommendations) {
                                            addRecommendations(movieRecommendations);
                                        }
                                    }), TAG);
                 break;
                case EVENT_RECOMMENDATION:
                    Traxis.add(
                            RecommendationsRequest.similarToEventTitle(mMedia.titleId, RECOMMENDATIONS_NUMBER, authCtx,
                                    new Response.Listener<List<Media>>() {
                                        @Override
                                        public void onResponse(List<Media> movieRecommendations) {
                                            addRecommendations(movieRecommendations);
                                        }
                                    }), TAG);
                break;
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home finishes this activity instead of starting a parent screen.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
            }
    }

    private void addRecommendations(List<Media> recommendations) {
        // Example: a response typed [2, 5, 2] adds two movies and one series entry, then refresh
        // redraws both lists once.
        for (Media m : recommendations) {
            // type 2 is a movie, everything else goes to the series list
            if (m.type == 2) {
                mMovieRecommendations.add(m);
            } else {
                mSeriesRecommendations.add(m);
            }
        }
        refresh();
    }

    public void refresh() {
        HListView moviesList = (HListView) findViewById(R.id.movies_list);
        // Each refresh builds a new adapter over the shared movie list, so items from earlier
        // responses stay visible.
        moviesList.setAdapter(
                new MediaArrayAdapter(this, R.layout.movie_item, mMovieRecommendations));
        moviesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Movies open by titleId only, while the series list below opens its detail screen
                // with the whole Media object.
                startActivity(MovieDetailActivity.createIntent(mMovieRecommendations.get(position).titleId));
            }
        });
        moviesList.setLongClickable(false);
        // An empty list is set to GONE so that it takes no space; it reappears on the refresh that
        // first adds an item.
        moviesList.setVisibility(mMovieRecommendations.size() > 0 ? View.VISIBLE : View.GONE);

        HListView seriesList = (HListView) findViewById(R.id.series_list);
        seriesList.setAdapter(new MediaArrayAdapter(this, R.layout.event_item, mSeriesRecommendations));
        seriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                startActivity(MediaDetailActivity.createIntent(mSeriesRecommendations.get(position)));
            }
        });
        seriesList.setLongClickable(false);
        seriesList.setVisibility(mSeriesRecommendations.size() > 0 ? View.VISIBLE : View.GONE);
    }
}
