/*
 * Shows one movie category as a grid of posters, with items fetched over the network or taken from
 * the launching intent. The createIntent helpers pack the category id, type and optional preloaded
 * media into an intent, and onCreate reads them back to choose the sort order, the limit and the
 * data source. The first page comes from a single CategoryRequest, and categoryLoaded then builds
 * the adapter and pads the list with placeholders. The adapter calls back into onLoadMissingItem
 * to fetch later pages. mLoadedPages is shared between those page callbacks and onStop, which
 * cancels every request tagged with TAG and forgets pages still in flight.
 */
package com.misadex.vision.ui.movies;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.drawerlayout.widget.DrawerLayout;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.MediaArray;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.CategoryRequest;
import com.misadex.vision.traxis.requests.RecommendationsRequest;
import com.misadex.vision.traxis.requests.TitleFilter;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.QLVCompanionActivity;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.common.QLVActivityIndicator;
import com.misadex.vision.ui.style.ActionBarUtil;
import com.misadex.vision.ui.style.GridViewUtil;

import java.util.ArrayList;
import java.util.List;

public class MoviesCategoryActivity extends QLVCompanionActivity implements MediaArrayAdapter.OnLoadMissingListener, OnFilterChangedListener {
    private static final String TAG = "MoviesCategoryActivity";
    /**
     * Upper bound on the number of recommendations requested when the category response has type
     * 4.
     */
    private static final int RECOMMENDATIONS_LIMIT = 20;

    private String mCategoryId;
    private NetworkImageView mPoster;
    private QLVActivityIndicator mIndicator;
    private GridView mGridView;
    private DrawerLayout mDrawerLayout;
    /**
     * Per-page state keyed by page number: false while a request is in flight, true once loaded,
     * and absent when the page was never requested or its request failed or was cancelled.
     */
    private SparseArray<Boolean> mLoadedPages;
    private int mCategoryType;
    /**
     * Set only for type 4 launches, built from the name and media extras; when it is non-null,
     * onCreate shows it directly and sends no category request.
     */
    private MediaArray<Media> mPersonalRecommendation;
    /**
     * mSortCategory and mLimit are passed unchanged to both the first-page request and every later
     * page request, so all pages share one ordering.
     */
    private int mSortCategory = 1;
    /**
     * Default of -1 is sent as is; only type 1 replaces it, with 100.
     */
    private int mLimit = -1;
    private View mSpace;

    public static Intent createIntent(String categoryId) {
        Intent intent = new Intent("ch.yuu.tv.movies.category.VIEW");
        intent.putExtra("ch.yuu.tv.EXTRA_ID", categoryId);
        return intent;
    }
    public static Intent createIntent(String categoryId, int categoryType) {
        Intent intent = createIntent(categoryId);
        intent.putExtra("ch.yuu.tv.TYPE", categoryType);
        return intent;
    }
    /**
     * The media is copied into an ArrayList because putParcelableArrayListExtra only accepts that
     * type; onCreate reads it back under the same key when the type is 4.
     */
    public static Intent createIntent(String categoryId, int categoryType, String name, MediaArray<Media> media) {
        Intent intent = createIntent(categoryId, categoryType);
        ArrayList<Media> mediaArrayList = new ArrayList<>();
        mediaArrayList.addAll(media);
        intent.putParcelableArrayListExtra("ch.yuu.tv.MEDIA", mediaArrayList);
        intent.putExtra("ch.yuu.tv.NAME", name);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.movies);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
        }

        mLoadedPages = new SparseArray<>();

        mIndicator = (QLVActivityIndicator) findViewById(R.id.indicator);
        mIndicator.show();

        mCategoryId = getIntent().getStringExtra("ch.yuu.tv.EXTRA_ID");
        // A missing type extra yields 0, which takes neither special branch below.
        mCategoryType = getIntent().getIntExtra("ch.yuu.tv.TYPE", 0);
        // Type 1 switches to sort 2 with a limit of 100, and the same values then apply to every
        // page request for this screen.
        if (mCategoryType == 1) {
            mSortCategory = 2;
            mLimit = 100;
        } else if (mCategoryType == 4) {
            mPersonalRecommendation = new MediaArray<>(mCategoryId, getIntent().getStringExtra("ch.yuu.tv.NAME"), mCategoryType);
            ArrayList<Media> movies = getIntent().getParcelableArrayListExtra("ch.yuu.tv.MEDIA");
            mPersonalRecommendation.addAll(movies);
        }

        mGridView = (GridView) findViewById(R.id.grid_view);
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(GridViewUtil.createGridViewCenteringListener(mGridView));
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mPoster = (NetworkImageView) findViewById(R.id.poster_image);
        mSpace = findViewById(R.id.space);

        if (mPersonalRecommendation == null) {
            loadCategory();
        } else {
            setTitle(mPersonalRecommendation, true);
            categoryLoaded(mPersonalRecommendation);
        }

        if (AuthManager.getDevice().isNormal()) {
            prepareOptionsMenu(null);
        }
    }

    private void loadCategory() {
        // A profile context is attached only for types 7 and 4; every other type requests the
        // category with a null context.
        final AuthContext context = (mCategoryType == 7 || mCategoryType == 4) ?  AuthManager.getInstance().getProfileContext() : null;
        Traxis.add(new CategoryRequest(mCategoryId, 0, mSortCategory, mLimit, context, new Response.Listener<MediaArray<Media>>() {
            @Override
            public void onResponse(final MediaArray<Media> response) {
                // Type 1 titles leave out the movie count, matching categoryLoaded, which turns on
                // ranking only for type 1.
                setTitle(response, response.type != 1);
                // For type 4 the grid waits for the recommendations: categoryLoaded first builds
                // the adapter over response (adding any placeholders), then the recommendations
                // are appended to the same list. The adapter is then told about the change, and
                // the title is rebuilt so the count uses the larger size.
                if (response.type == 4) {
                    Traxis.add(RecommendationsRequest.movieRecommendations(RECOMMENDATIONS_LIMIT, context, new Response.Listener<List<Media>>() {
                        @Override
                        public void onResponse(List<Media> multiRecommendations) {
                            categoryLoaded(response);
                            response.addAll(multiRecommendations);
                            ((MediaArrayAdapter) mGridView.getAdapter()).notifyDataSetChanged();
                            setTitle(response, true);
                        }
                    }, new ErrorListener(MoviesCategoryActivity.this)), TAG);
                } else {
                    categoryLoaded(response);
                }
            }
        }, new ErrorListener(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mIndicator.hide();
            }
        })), TAG);
    }

    /**
     * Builds the adapter directly over the given list, so later in-place changes to that list,
     * such as placeholders, page fills and appended recommendations, show up in the grid after a
     * notify.
     */
    private void categoryLoaded(final MediaArray<Media> category) {
        MediaArrayAdapter adapter = new MediaArrayAdapter(this, R.layout.movie_item, category);
        adapter.setShowRanking(category.type == 1);
        if (category.hasPosterImage()) {
            mPoster.setDefaultImageResId(R.drawable.fallback_image_video);
            mPoster.setErrorImageResId(R.drawable.fallback_image_video);
            mPoster.setImageUrl(category.posterUrl, Traxis.getDefaultImageLoader());
        } else {
            // Without a poster, both the spacer and the poster view are removed from the layout,
            // so the grid gets their room.
            mSpace.setVisibility(View.GONE);
            mPoster.setVisibility(View.GONE);
        }
        // Fill the not yet loaded positions with placeholders that are loaded page by page.
        if (category.total > category.size()) {
            for (int i = category.size(); i < category.total; i++) {
                category.add(Media.UNLOADED);
            }
            adapter.setOnLoadMissingListener(MoviesCategoryActivity.this);
        }
        mGridView.setAdapter(adapter);
        mGridView.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same list the adapter shows, including placeholders and
                // appended recommendations.
                Intent intent = MovieDetailActivity.createIntent(category.get(position).id);
                startActivity(intent);
            }
        });
        mIndicator.hide();
    }

    /**
     * The count shown is category.size() at the time of the call, so it depends on whether
     * placeholders or recommendations have already been added.
     */
    private void setTitle(MediaArray<Media> category, boolean showCount) {
        updateCategoryDisplayNames(category);
        ActionBarUtil.setTitle(this, showCount ?
                CategoryUtil.joinTitleWithCountOfMovies(category.displayName, category.size(), category.synopsis, AuthManager.getInstance().getProfileContext()) :
                CategoryUtil.joinTitle(category.displayName, category.synopsis, AuthManager.getInstance().getProfileContext()));
    }

    private void updateCategoryDisplayNames(MediaArray<Media> category) {
        // The server name is kept unless the type is 1, 2, 8 or 9, which get fixed localized
        // titles; the result is stored on the category for the title helpers.
        String displayName = category.name;
        switch (category.type) {
            case 1:
                displayName = getString(R.string.movie_category_title_top_new);
                break;
            case 2:
                displayName = getString(R.string.movie_category_title_all);
                break;
            case 8:
                displayName = getString(R.string.movie_category_title_last_chance);
                break;
            case 9:
                displayName = getString(R.string.movie_category_title_new_in_store);
                break;
            default:
                break;
        }
        category.setDisplayName(displayName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // CLEAR_TOP together with SINGLE_TOP returns to an existing MainActivity and pops the
            // activities above it, instead of stacking a new one.
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.companion_actions, menu);
        prepareOptionsMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // This cancels the first-page, recommendation and page requests alike, since all are added
        // with TAG.
        Traxis.cancelAll(TAG);
        // A cancelled Volley request delivers neither a response nor an error, so in-flight
        // entries stay false forever. Removing them lets the pages be requested again after
        // returning. The loop runs backwards because removeAt shifts later indices.
        for (int i = mLoadedPages.size() - 1; i >= 0; i--) {
            if (!mLoadedPages.valueAt(i)) {
                mLoadedPages.removeAt(i);
            }
        }
    }

    @Override
    public void onLoadMissingItem(int position, final List<Media> collection) {
        final int page = CategoryRequest.getPageForIndex(position);
        // Page 0 arrived with the first request, so only later pages are fetched. A null entry
        // means the page was never requested, or its request failed or was cancelled; this keeps
        // repeated scroll callbacks from sending the same request twice.
        if (page > 0 && mLoadedPages.get(page) == null) {
            // Flag that the request page is loading.
            mLoadedPages.put(page, false);
            Traxis.add(new CategoryRequest(mCategoryId, page, mSortCategory, mLimit, AuthManager.getInstance().getProfileContext(), new Response.Listener<MediaArray<Media>>() {
                @Override
                public void onResponse(MediaArray<Media> response) {
                    // The page is written back into the shared list starting at page * 100; for
                    // page 2 the items replace the placeholders at 200, 201 and onward, in
                    // response order.
                    int position = page * 100;
                    for (Media movie : response) {
                        collection.set(position++, movie);
                    }
                    // Flag as loaded.
                    mLoadedPages.put(page, true);
                    // Notify updates.
                    ((MediaArrayAdapter) mGridView.getAdapter()).notifyPageLoaded(page);
                }
            }, new ErrorListener(this) {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Dropping the entry returns the page to the never-requested state, so the
                    // next scroll over it retries the request; the base listener then reports the
                    // error.
                    mLoadedPages.remove(page);
                    super.onErrorResponse(error);
                }
            }), TAG);
        }
    }

    @Override
    public void onFilterChanged(TitleFilter filter) {

    }
}
