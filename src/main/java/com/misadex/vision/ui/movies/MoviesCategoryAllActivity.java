/*
 * Shows every movie of a category, grouped by its child categories, in a grid that fills itself
 * page by page. Each call to onFilterChanged cancels requests tagged TAG, syncs the horizontal
 * chip bar with the filter's genres and language, and fetches the child categories. The response
 * builds mMedia as one flat list of optional header rows and Media.UNLOADED placeholders, and each
 * category's offset records where its items start in that list. The adapter then calls
 * onLoadMissingItem for placeholders, which maps the position back to a category and page and
 * writes the returned items over the placeholders. The right drawer holds the menu fragment that
 * supplies chip labels and is told when a chip is removed.
 */
package com.misadex.vision.ui.movies;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SectionIndexer;

import androidx.drawerlayout.widget.DrawerLayout;

import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.MediaArray;

import com.android.volley.Response;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.CategoryRequest;
import com.misadex.vision.traxis.requests.ChildCategoriesRequest;
import com.misadex.vision.traxis.requests.TitleFilter;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.QLVActivity;
import com.misadex.vision.ui.QLVCompanionActivity;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.common.FastSearchGridView;
import com.misadex.vision.ui.common.FastSearchIndexer;
import com.misadex.vision.ui.common.HashMapAdapter;
import com.misadex.vision.ui.common.QLVActivityIndicator;
import com.misadex.vision.ui.style.ActionBarUtil;
import com.misadex.vision.ui.style.GridViewUtil;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MoviesCategoryAllActivity extends QLVCompanionActivity implements
        MediaArrayAdapter.OnLoadMissingListener, OnFilterChangedListener {

    /**
     * Used both as the log tag and as the Traxis request tag, so cancelAll(TAG) drops every
     * request this screen queued.
     */
    private static final String TAG = "MoviesCategoryAllActvty";

    /**
     * Bundle key for the grid's scroll state across recreation.
     */
    private static final String GRID_STATE = "moviesGridState";

    /**
     * Genre id that never becomes a chip, because it applies no filter.
     */
    private static final String GENRE_ALL = "all";
    /**
     * Header rows are inserted only when the response's total is at least this many items; smaller
     * results show a flat grid.
     */
    private static final int MOVIES_CATEGORY_ALL_HEADERS_VISIBLE_MIN_ITEMS = 50;
    /**
     * Minimum gap between two calls to onLoadMissingItem before a page request may be issued.
     */
    private static final int MOVIES_CATEGORY_ALL_ITEM_LOAD_TIMEOUT_MS = 250;
    /**
     * Static, so the throttle is shared by every instance of this activity. It is updated on every
     * call, not only on loads, so calls arriving less than 250 ms apart keep pushing the window
     * forward and issue no request until a gap appears.
     */
    private static long missingItemLastLoadTime = 0;


    private String mCategoryId;
    private List<Media> mMedia;
    private FastSearchGridView mGridView;
    private QLVActivityIndicator mIndicator;

    /**
     * Scroll state restored from a Bundle, held until the first data load applies it and then
     * cleared.
     */
    private Parcelable mGridState;

    /**
     * Child categories from the last response; each entry's offset is its first item slot in
     * mMedia, set when the list is built.
     */
    private MediaArray<MediaArray<Media>> mCategories;
    private TitleFilter mFilter;
    private MediaArrayAdapter mAdapter;
    /**
     * Page bookkeeping keyed by section index times 100000 plus page; a page is skipped only after
     * its response has stored true. Recreated on each filter change so keys from an older filter
     * do not block new loads.
     */
    private SparseBooleanArray mPagesLoaded;

    private DrawerLayout mDrawerLayout;
    private MoviesCategoryMenuFragment mMenuFragment;
    private HListView mHorizontalFilterList;
    private HashMapAdapter<String, String> mHorizontalFilterAdapter;

    /**
     * The action string and extra key here must match the ones onCreate reads; the activity is
     * found by its intent filter, not by class.
     */
    public static Intent createIntent(String categoryId){
        Intent intent = new Intent("ch.yuu.tv.movies.category.all.VIEW");
        intent.putExtra("ch.yuu.tv.EXTRA_ID", categoryId);
        return intent;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Keeps the menu fragment for the chip handlers, which call it without a null check, so it
        // must be attached before any filter change arrives.
        if(fragment instanceof MoviesCategoryMenuFragment) {
            mMenuFragment = (MoviesCategoryMenuFragment) fragment;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.movies);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);

        mIndicator = (QLVActivityIndicator)findViewById(R.id.indicator);
        mIndicator.show();

        mCategoryId = getIntent().getStringExtra("ch.yuu.tv.EXTRA_ID");

        mGridView = (FastSearchGridView)findViewById(R.id.grid_view);
        // Scrolling aids stay hidden until data arrives; the response handler sets them again
        // based on whether headers are used.
        mGridView.setScrollVisibility(false);
        mGridView.setFastScrollAlwaysVisible(true);
        mGridView.setFastScrollEnabled(true);
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
                GridViewUtil.createGridViewCenteringListener(mGridView));

        final View drawerFrame = findViewById(R.id.right_drawer);
        final View contentFrame = findViewById(R.id.content_frame);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Transparent scrim keeps the grid visible while the drawer is open.
        mDrawerLayout.setScrimColor(Color.TRANSPARENT);
        mDrawerLayout.setDrawerListener(new QLVActivity.OptionMenuDrawerListener(this){
            // we need to overwrite onDrawerSlide to move the content
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);

                // Moves the content left by the visible part of the drawer; for example a 300 px
                // drawer at slideOffset 0.5 shifts the content by -150 px.
                float contentTransition = -(drawerFrame.getWidth() * slideOffset);
                contentFrame.setTranslationX(contentTransition);
            }
        });

        findViewById(R.id.space).setVisibility(View.GONE);
        findViewById(R.id.poster_image).setVisibility(View.GONE);

        setupHorizontalFilterList();
    }

    private void setupHorizontalFilterList() {
        mHorizontalFilterAdapter = new HashMapAdapter<>(this, R.layout.epg_horizontal_filter_item);

        final View filterBar = findViewById(R.id.filter_bar);

        mHorizontalFilterList = (HListView) findViewById(R.id.horizontal_filter_list);
        mHorizontalFilterList.setAdapter(mHorizontalFilterAdapter);
        mHorizontalFilterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Removes the chip and deselects the same key in the menu fragment so the two stay
                // in step. The call below passes the adapter's own keys, so its diff is empty.
                String key = mHorizontalFilterAdapter.getItem(position).getKey();
                mMenuFragment.unselect(key);
                mHorizontalFilterAdapter.remove(key);

                onFilterListSelectionChanged(mHorizontalFilterAdapter.getItemKeys());
            }
        });

        // hide the filter bar if there are no filters selected
        mHorizontalFilterAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Runs after each add or remove on the chip adapter, so the bar is GONE whenever
                // no chip is left.
                boolean visible = !mHorizontalFilterAdapter.isEmpty();
                filterBar.setVisibility(visible ? View.VISIBLE : View.GONE);

                super.onChanged();
            }
        });
    }

    /**
     * Makes the chip bar match genrePlusFilterIds by diffing against the current chip keys. For
     * example, chips {a, b} and input {b, c, all} give removed {a} and added {c}, since "all" is
     * dropped. Ids in neither set stay untouched.
     */
    private void onFilterListSelectionChanged(Collection<String> genrePlusFilterIds) {
        // calculate the genres we removed
        Collection<String> removed = new ArrayList<>(mHorizontalFilterAdapter.getItemKeys());
        // calculate the genres we added
        Collection<String> added = new ArrayList<>(genrePlusFilterIds);

        removed.removeAll(genrePlusFilterIds);
        added.removeAll(mHorizontalFilterAdapter.getItemKeys());

        // we do not show "all" as it does not produce a filter
        added.remove(GENRE_ALL);

        // merge filter+genre map
        Map<String, String> map = new LinkedHashMap<>(mMenuFragment.getGenreMap());
        map.putAll(mMenuFragment.getFilterMap());

        for(String addedGenreOrFilterId : added) {
            mHorizontalFilterAdapter.add(addedGenreOrFilterId, map.get(addedGenreOrFilterId));
        }

        for(String removedGenreId : removed) {
            mHorizontalFilterAdapter.remove(removedGenreId);
        }
    }

    /**
     * Adds the language chip when a language is set. When no language is set it does nothing,
     * which relies on onFilterChanged first calling onFilterListSelectionChanged with only the
     * genre ids, since that call already removed "onlyLanguage".
     */
    private void onFilterListFilterSelectionChanged(boolean filterAllSelected) {

        ArrayList<String> genrePlusFilterIds = new ArrayList<>();

        // if we have filters we need to process the filter list selection
        if (!filterAllSelected) {
            genrePlusFilterIds.add("onlyLanguage");
        }

        // only do something if we have added or removed something
        if (!genrePlusFilterIds.isEmpty()) {
            // Passes the current chips plus "onlyLanguage", so the diff adds only that key and
            // removes nothing.
            genrePlusFilterIds.addAll(mHorizontalFilterAdapter.getItemKeys());

            onFilterListSelectionChanged(genrePlusFilterIds);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.default_actions, menu);
        prepareOptionsMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        setOptionsMenuIconSelected(false);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:{
                // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity and drops the
                // screens above it, instead of stacking a new copy.
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                return true;
            }
            case R.id.action_menu:
                // Toggles the right drawer, then still falls through to the superclass handler.
                if(mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    mDrawerLayout.closeDrawer(Gravity.RIGHT);
                } else {
                    mDrawerLayout.openDrawer(Gravity.RIGHT);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels pending category and page requests so no response writes into mMedia or the grid
        // after the screen stops.
        Traxis.cancelAll(TAG);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setOptionsMenuIconSelected(false);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only stored here; the grid has no adapter yet, so it is applied once the child
        // categories arrive.
        mGridState = savedInstanceState.getParcelable(GRID_STATE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Captures the live grid state rather than any value left in mGridState.
        mGridState = mGridView.onSaveInstanceState();
        outState.putParcelable(GRID_STATE, mGridState);
    }

    @Override
    public void onFilterChanged(TitleFilter filter) {
        // Cancels first so page responses for the old filter cannot write into the list built for
        // the new one.
        Traxis.cancelAll(TAG);

        // map filter ids to ui filter
        onFilterListSelectionChanged(filter.genreIds);
        // Order matters: the genre sync drops every chip not in genreIds, including the language
        // chip, and the next call restores it when a language is set.
        onFilterListFilterSelectionChanged(Strings.isNullOrEmpty(filter.language));
        
        mPagesLoaded = new SparseBooleanArray();
        mIndicator.show();
        mFilter = filter;

        // Detaches the old adapter so the grid shows nothing stale while the new request runs.
        mGridView.setAdapter(null);
        Traxis.add(new ChildCategoriesRequest(mCategoryId, mFilter, true,
                AuthManager.getInstance().getProfileContext(),
                new Response.Listener<MediaArray<MediaArray<Media>>>() {
                    @Override
                    public void onResponse(MediaArray<MediaArray<Media>> response) {
                        String titleText = response.name;
                        if(AuthManager.getDevice().isLarge()) {
                            // On large devices the title reflects the sort mode instead of the
                            // category name from the response.
                            titleText = mFilter.sortBy.equals("AZCategory") ?
                                    getString(R.string.title_activity_movie_AZ) :
                                    getString(R.string.title_activity_movie_year);
                        }
                        ActionBarUtil.setTitle(MoviesCategoryAllActivity.this, titleText);

                        mCategories = response;
                        // Capacity covers one slot per item plus one possible header per category.
                        mMedia = new ArrayList<>(mCategories.total + mCategories.size());

                        final String[] sections = new String[response.size()];
                        // Example with headers and two categories of 3 and 5 items: header at 0,
                        // items 1 to 3 (offset 1), header at 4, items 5 to 9 (offset 5). Without
                        // headers the offsets are 0 and 3.
                        boolean useHeaders = mCategories.total >= MOVIES_CATEGORY_ALL_HEADERS_VISIBLE_MIN_ITEMS;
                        // with headers the first category starts after its header
                        int index = 0, offset = useHeaders ? 1 : 0;

                        for (MediaArray<Media> category : mCategories) {
                            category.offset = offset;
                            if (useHeaders) {
                                // Header rows use the category's id and name and take one slot
                                // before its items.
                                mMedia.add(new Media(20, category.id, category.name));
                            }

                            sections[index++] = category.name;

                            for(int i = 0; i < category.total; i++) {
                                // Each slot starts as the shared UNLOADED placeholder; the adapter
                                // asks for the real item through onLoadMissingItem.
                                mMedia.add(Media.UNLOADED);
                            }
                            offset += category.total + (useHeaders ? 1 : 0);
                        }

                        mAdapter = new MediaArrayAdapter(
                                MoviesCategoryAllActivity.this, R.layout.movie_item, mMedia);
                        ArrayList<String> sectionItems = new ArrayList<>();
                        for(Media item : mMedia) {
                            String sectionItem;
                            // For alphabetical sorting the index works on names; otherwise it uses
                            // the year, and falls back to the name for entries whose year is 0.
                            if (mFilter.sortBy.equals("AZCategory")) {
                                sectionItem = item.name;
                            } else {
                                sectionItem = item.year != 0 ? Integer.toString(item.year) : item.name;
                            }
                            sectionItems.add(sectionItem);
                        }
                        mAdapter.setIndexer(new FastSearchIndexer(sectionItems, !mFilter.sortBy.equals("AZCategory") ? 1 : 0));
                        mAdapter.setOnLoadMissingListener(MoviesCategoryAllActivity.this);

                        mGridView.setAdapter(mAdapter);
                        mGridView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                                Media item = mMedia.get(position);
                                // Clicks on header rows and on items whose flags have the bit
                                // value 4 set are ignored.
                                if(!item.isHeader() && ((item.flags & 4) != 4)) {
                                    Intent intent = MovieDetailActivity.createIntent(item.id);
                                    startActivity(intent);
                                }
                            }
                        });
                        mIndicator.hide();
                        mGridView.setVisibility(View.VISIBLE);

                        // Applies a saved scroll position only to the first load after recreation;
                        // clearing it keeps later filter changes at their own position.
                        if (mGridState != null) {
                            mGridView.onRestoreInstanceState(mGridState);
                            mGridState = null;
                        }

                        mGridView.setScrollVisibility(useHeaders);
                        mGridView.setFastScrollEnabled(false);
                        mGridView.setFastScrollAlwaysVisible(false);
                    }
                },
                new ErrorListener(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // After the error dialog is dismissed the spinner goes away and the grid
                        // is shown even though nothing was loaded.
                        mIndicator.hide();
                        mGridView.setVisibility(View.VISIBLE);
                    }
                }))
                , TAG
        );
    }

    @Override
    public void onLoadMissingItem(int position, List<Media> missing) {
        long now = System.currentTimeMillis();
        if(now - missingItemLastLoadTime > MOVIES_CATEGORY_ALL_ITEM_LOAD_TIMEOUT_MS) {

            // The adapter's section index may differ from the category index; FastSearchIndexer
            // maps it back, and -1 means no mapping, so the section index is used as is.
            final int sectionIndex = mAdapter.getSectionForPosition(position);
            final int index;

            SectionIndexer sectionIndexer = mAdapter.getIndexer();
            if(sectionIndexer instanceof FastSearchIndexer) {
                FastSearchIndexer fastSearchIndexer = (FastSearchIndexer) sectionIndexer;
                int realIndex = fastSearchIndexer.getActualSectionIndex(sectionIndex);
                index = realIndex != -1 ? realIndex : sectionIndex;
            } else {
                index = sectionIndex;
            }

            final MediaArray<Media> category = mCategories.get(index);
            // Position inside the category, for example position 7 with offset 5 gives idx 2. A
            // negative value is only logged and the request still goes out.
            final int idx = position - category.offset;
            
            if (idx < 0) {
            	Log.e(TAG, "oops, index is < 0, position="+position+", offset="+category.offset);
            }
            final int page = CategoryRequest.getPageForIndex(idx);
            // For example section 2 and page 3 give key 200003.
            final int key = sectionIndex*100000 + page;

            if (!mPagesLoaded.get(key)) {
                mPagesLoaded.put(key, false);

                Traxis.add(
                        CategoryRequest.categoryWithFilter(
                                category.id, page, mFilter, false,
                                AuthManager.getInstance().getProfileContext(),
                                new Response.Listener<MediaArray<Media>>() {
                            @Override
                            public void onResponse(MediaArray<Media> response) {
                                // Assumes each page covers 100 slots, so page 2 starts at category
                                // slot 200.
                                final int offset = page*100;

                                int i = 0;
                                for (Media media : response) {
                                    // i only increases when an item is written, so once mi reaches
                                    // the next category's bound it stays there and the rest of the
                                    // response is skipped.
                                    int mi = category.offset + offset + i;
                                    if (mi >= category.offset) {
                                        final MediaArray<Media> nextCat = index == mCategories.size() - 1 
                                                ? null : mCategories.get(index+1);

                                        // Writes stop before the next category's header when
                                        // headers are shown, else before its first slot.
                                        if (nextCat == null || mi < nextCat.offset
                                                - (mCategories.total >= MOVIES_CATEGORY_ALL_HEADERS_VISIBLE_MIN_ITEMS ? 1 : 0)) {
                                            // A slot inside the list replaces its placeholder; a
                                            // slot at the end of the list grows it.
                                            if(mMedia.size() <= mi) {
                                                mMedia.add(mi, media);
                                            } else {
                                                mMedia.set(mi, media);
                                            }
                                            i++;
                                        }
                                    }
                                }

                                // Tells the adapter the page is filled, then records it so later
                                // requests for the same key are skipped.
                                mAdapter.notifyPageLoaded(page);
                                mPagesLoaded.put(key, true);
                            }
                        }, null), TAG
                );
            }
        }
        // Set after every call, including throttled ones and ones whose page was already loaded.
        missingItemLastLoadTime = now;
    }
}
