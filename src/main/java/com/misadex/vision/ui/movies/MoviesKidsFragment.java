/*
 * Shows a grid of kids' movies grouped by the child categories of one fixed root category, with
 * items fetched lazily page by page. loadMovies requests the child categories with their item
 * counts and builds one flat list. In that list each category gets an optional header and then one
 * placeholder per item, and each category's offset into the list is recorded. The adapter calls
 * onLoadMissingItem for placeholder positions. That method maps the position back to a category
 * and page, requests the page and writes the results over the placeholders. Every request is
 * tagged with TAG and cancelled in onStop and before each new load.
 */
package com.misadex.vision.ui.movies;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SectionIndexer;

import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.MediaArray;

import com.android.volley.Response;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.CategoryRequest;
import com.misadex.vision.traxis.requests.ChildCategoriesRequest;
import com.misadex.vision.traxis.requests.TitleFilter;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.common.FastSearchGridView;
import com.misadex.vision.ui.common.FastSearchIndexer;
import com.misadex.vision.ui.common.QLVActivityIndicatorLayout;
import com.misadex.vision.ui.style.GridViewUtil;

import java.util.ArrayList;
import java.util.List;

public class MoviesKidsFragment extends Fragment implements MediaArrayAdapter.OnLoadMissingListener
{
    private static final String TAG = "MoviesKidsFragment";
    private static final String GRID_STATE = "moviesGridState";

    private static final String CATEGORY_KIDS = "children";
    private static final String GENRE_ALL = "all";

    /**
     * When the root's total item count reaches this value, each category gets a header row and
     * offsets start at 1 instead of 0.
     */
    private static final int MOVIES_CATEGORY_ALL_HEADERS_VISIBLE_MIN_ITEMS = 50;

    /**
     * Minimum gap between page loads in onLoadMissingItem; the timestamp is static, so all
     * instances share it.
     */
    private static final int MOVIES_CATEGORY_ALL_ITEM_LOAD_TIMEOUT_MS = 250;
    private static long missingItemLastLoadTime;

    /**
     * Root category whose child categories become the grid's sections.
     */
    private String mCategoryId = "crid:~~2F~~2Fschange.com~~2Fc105203e-d329-44a6-891e-e8d7305a0c5b";

    private String mSortBy = "YearsCategory";
    private TitleFilter mFilter;

    private FastSearchGridView mGridView;

    /**
     * Scroll state that is applied once, after the data has arrived and the adapter is set, and
     * then cleared.
     */
    private Parcelable mGridState;

    private List<Media> mMedia;
    private MediaArrayAdapter mAdapter;
    private MediaArray<MediaArray<Media>> mCategories;
    /**
     * Tracks requested pages under the key section * 100000 + page; it is replaced on every
     * loadMovies call.
     */
    private SparseBooleanArray mPagesLoaded;


    public static MoviesKidsFragment createInstance() {
        return new MoviesKidsFragment();
    }

    public MoviesKidsFragment() {
        super();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.movies_kids_fragment, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((QLVActivityIndicatorLayout) getView()).showActivityIndicator();
        mGridView = (FastSearchGridView) view.findViewById(R.id.grid_view);
        mGridView.setScrollVisibility(false);
        mGridView.setFastScrollAlwaysVisible(true);
        mGridView.setFastScrollEnabled(true);

        //Center the GridView
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(GridViewUtil.createGridViewCenteringListener(mGridView));


        //Hide the space and poster below heading, which is used for other screens
        view.findViewById(R.id.space).setVisibility(View.GONE);
        view.findViewById(R.id.poster_image).setVisibility(View.GONE);

        // Loads only on a fresh creation; a recreated fragment does not start a request here.
        if (savedInstanceState == null) {

            ArrayList<String> genres = new ArrayList<String>();
            // A single filter expression whose alternatives are joined with ||, passed as one
            // genre entry.
            genres.add("AllGenres.href^$urn:eventis:metadata:cs:MisadexDvbContentNibblesCS:2014:1.B||AllGenres.href^$urn:eventis:metadata:cs:MisadexDvbContentNibblesCS:2014:E.B||AllGenres.href^$urn:eventis:metadata:cs:MisadexDvbContentNibblesCS:2014:5");

            loadMovies(new TitleFilter().sortBy(mSortBy).genres(genres));
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override public void onStop() {
        super.onStop();
        Traxis.cancelAll(TAG);
    }

    @Override public void onResume() {
        super.onResume();

    }

    private void loadMovies(TitleFilter filter) {
        // Cancels any earlier category or page requests so their callbacks cannot write into the
        // lists that are reset below.
        Traxis.cancelAll(TAG);

        mPagesLoaded = new SparseBooleanArray();

        ((QLVActivityIndicatorLayout) getView()).showActivityIndicator();
        mFilter = filter;
        // Detaches the old adapter so the grid shows nothing stale while the new categories load.
        mGridView.setAdapter(null);
        Traxis.add(new ChildCategoriesRequest(mCategoryId, mFilter, true, AuthManager.getInstance().getProfileContext(),
        new Response.Listener<MediaArray<MediaArray<Media>>>() {
            @Override
            public void onResponse(MediaArray<MediaArray<Media>> categories) {
                mCategories = categories;
                // Capacity covers one slot per item plus one possible header slot per category.
                mMedia = new ArrayList<Media>(mCategories.total + mCategories.size());



                // Example: two categories with totals 30 and 40 give a root total of 70, which is
                // at least 50, so headers are on. The header goes at 0, the first offset is 1 and
                // its items fill 1..30. The second header goes at 31 and its offset is 32 (1 + 30
                // + 1). With headers off the offsets would be 0 and 30.
                int offset = (mCategories.total >= MOVIES_CATEGORY_ALL_HEADERS_VISIBLE_MIN_ITEMS ? 1 : 0);

                boolean headersVisible = offset == 1;

                String[] indexerSections = new String[categories.size()];
                int i = 0;
                for (MediaArray<Media> categoryMedia : mCategories) {
                    categoryMedia.offset = offset;

                    if (headersVisible) {
                        // 20 marks a header item
                        mMedia.add(new Media(20, categoryMedia.id, categoryMedia.name));
                    }

                    indexerSections[i++] = categoryMedia.name;
                    // Fills the category's span with the shared UNLOADED placeholder, which the
                    // adapter reports as missing.
                    for (int j = 0; j < categoryMedia.total; j++) {
                        mMedia.add(Media.UNLOADED);
                    }
                    offset += categoryMedia.total + (headersVisible ? 1 : 0);
                }

                mAdapter = new MediaArrayAdapter(getActivity(), R.layout.movie_item, mMedia);
                List<String> sections = new ArrayList<String>();
                // One section label per list entry: AZ sorting uses the name, while other sorts
                // use the year when it is nonzero and fall back to the name for headers and
                // placeholders.
                for (Media media : mMedia) {
                    sections.add(mFilter.sortBy.equals("AZCategory") ? media.name : media.year != 0 ? Integer.toString(media.year) : media.name);
                }
                mAdapter.setIndexer(new FastSearchIndexer(sections, !mFilter.sortBy.equals("AZCategory") ? 1 : 0)); //AZ=alphabetical, otherwise numerical
                mAdapter.setOnLoadMissingListener(MoviesKidsFragment.this);
                mGridView.setAdapter(mAdapter);
                mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Media media = mMedia.get(position);
                        // Ignores taps on headers and on items whose flags have bit 4 set.
                        if (!media.isHeader() && (media.flags & 4) != 4) {
                            Intent intent = MovieDetailActivity.createIntent(media.id);
                            startActivity(intent);
                        }
                    }
                });
                ((QLVActivityIndicatorLayout) getView()).hideActivityIndicator();
                mGridView.setVisibility(View.VISIBLE);
                // Restores the scroll position only now, when the adapter holds the full-length
                // list.
                if (mGridState != null) {
                    mGridView.onRestoreInstanceState(mGridState);
                    mGridState = null;
                }

                // Once data is shown, fast scroll is switched off and scroll visibility follows
                // whether headers are present.
                mGridView.setScrollVisibility(headersVisible);
                mGridView.setFastScrollEnabled(false);
                mGridView.setFastScrollAlwaysVisible(false);

            }
        }, new ErrorListener(getActivity(), new DialogInterface.OnClickListener() {
            // On an error the spinner is hidden, and the grid is left without an adapter.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((QLVActivityIndicatorLayout) getView()).hideActivityIndicator();
                mGridView.setVisibility(View.VISIBLE);
            }
        })), TAG);

    }

    @Override
    public void onLoadMissingItem(int position, List<Media> media) {
        // A call arriving within 250 ms of the previous call is skipped. The time is recorded at
        // the end on every call, so a steady stream of closely spaced calls keeps suppressing
        // loads.
        long now = System.currentTimeMillis();
        if (now - missingItemLastLoadTime > MOVIES_CATEGORY_ALL_ITEM_LOAD_TIMEOUT_MS) {
            // The adapter's section index may not match the category list, so the indexer's actual
            // index is used when it has one (anything other than -1).
            int section = mAdapter.getSectionForPosition(position);
            SectionIndexer indexer = mAdapter.getIndexer();
            int categorySection = section;
            if (indexer instanceof FastSearchIndexer) {
                int actualSection = ((FastSearchIndexer) indexer).getActualSectionIndex(section);
                if (actualSection != -1) {
                    categorySection = actualSection;
                }
            }
            final int categoryIndex = categorySection;
            MediaArray<Media> category = mCategories.get(categoryIndex);
            // Position within the category. Example: an offset of 32 and position 182 give 150.
            int relativeIndex = position - category.offset;

            if (relativeIndex < 0) {
                Log.e(TAG, "oops, index is < 0, position=" + position + ", offset=" + category.offset);
            }

            // The response is written from category.offset + page * 100. For an offset of 32 and
            // page 1, writing starts at position 132.
            final int page = CategoryRequest.getPageForIndex(relativeIndex);

            // Combines section and page into one key. Keys stay distinct while page is below
            // 100000.
            final int key = section * 100000 + page;

            if (!mPagesLoaded.get(key)) {
                mPagesLoaded.put(key, false);
                Traxis.add(CategoryRequest.categoryWithFilter(category.id, page, mFilter, false, AuthManager.getInstance().getProfileContext(),
                new Response.Listener<MediaArray<Media>>() {
                    @Override
                    public void onResponse(MediaArray<Media> results) {

                        int index = category.offset + page * 100;

                        for (Media missingMedia : results) {
                            // Writes only inside this category's span. The upper bound is the next
                            // category's offset minus its header slot, and the last category has
                            // no bound. Example: with a next offset of 32 and headers on, the
                            // bound is 31, which is the next header.
                            if (index >= category.offset && (categoryIndex == mCategories.size() - 1 || index  < mCategories.get(categoryIndex + 1).offset - (mCategories.total >= MOVIES_CATEGORY_ALL_HEADERS_VISIBLE_MIN_ITEMS ? 1 : 0))) {
                                // Appends when the write position has reached the list end, and
                                // otherwise replaces the placeholder in place.
                                if (mMedia.size() <= index) {
                                    mMedia.add(index, missingMedia);
                                }
                                else {
                                    mMedia.set(index, missingMedia);
                                }
                                ++index;
                            }
                        }

                        // Tells the adapter this page is filled so it can redraw those positions.
                        mAdapter.notifyPageLoaded(page);
                        mPagesLoaded.put(key, true);
                    }
                }, null), TAG);
            }
        }
        missingItemLastLoadTime = now;
    }
}
