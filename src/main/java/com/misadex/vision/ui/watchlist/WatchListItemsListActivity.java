/*
 * Shows the current profile's watch list as a grid, either movies or TV items depending on an
 * intent extra, and lets the user remove entries. onResume calls loadData, which shows the
 * indicator, drops the adapter and sends the list request. onDataLoaded then sorts TV items, fills
 * mMedia and the adapter, and refreshes the menu. The drawer buttons and the multiple-removal mode
 * collect ids with addMediaIdToCollection and pass them to removeFromWishList, whose success
 * callbacks call loadData again. A null mAdapter marks a load in progress, and mRemoveMultipleMode
 * decides the visible menu action and what the home button does.
 */
package com.misadex.vision.ui.watchlist;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Media;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.GetWishListRequest;
import com.misadex.vision.traxis.requests.MultipleEventReminderRequest;
import com.misadex.vision.traxis.requests.MultipleWishListRequest;
import com.misadex.vision.ui.QLVActivity;
import com.misadex.vision.ui.common.AlertDialogBuilder;
import com.misadex.vision.ui.common.Button;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.common.QLVActivityIndicatorLayout;
import com.misadex.vision.ui.epg.MediaDetailActivity;
import com.misadex.vision.ui.movies.CategoryUtil;
import com.misadex.vision.ui.movies.MediaArrayAdapter;
import com.misadex.vision.ui.movies.MovieDetailActivity;
import com.misadex.vision.ui.recordings.RecordingsTextUtils;
import com.misadex.vision.ui.style.ActionBarUtil;
import com.misadex.vision.ui.style.GridViewUtil;
import com.misadex.vision.util.TextUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WatchListItemsListActivity extends QLVActivity {
    private static final String TAG = WatchListItemsListActivity.class.getSimpleName();
    /**
     * Most branches test only for TYPE_MOVIES, so other values take the TV path, except that
     * sorting runs only for TYPE_TV_EVENTS.
     */
    private static final int TYPE_MOVIES = 0;
    private static final int TYPE_TV_EVENTS = 1;
    /**
     * The drawer is opened, closed and queried only through this gravity.
     */
    private static final int DRAWER_GRAVITY = Gravity.RIGHT;

    private QLVActivityIndicatorLayout mView;
    private TextView mEmptyMessage;
    private GridView mGridView;
    private MediaArrayAdapter mAdapter;
    private int mType;
    private DrawerLayout mDrawerLayout;
    private View mDrawerFrame;
    private View mContentFrame;
    /**
     * True while the grid is in multiple-choice mode for picking items to remove.
     */
    private boolean mRemoveMultipleMode;
    /**
     * Copy of the last loaded list that backs the adapter. It is cleared at the start of each
     * load, and the removal actions do nothing while it is null or empty.
     */
    private List<Media> mMedia;

    /**
     * Both factory intents use the same implicit action and differ only in the type extra.
     */
    public static Intent createIntentForMovies() {
        Intent intent = new Intent("ch.yuu.tv.watchlist.items.VIEW");
        intent.putExtra("ch.yuu.tv.TYPE", TYPE_MOVIES);
        return intent;
    }

    public static Intent createIntentForTvEvents() {
        Intent intent = new Intent("ch.yuu.tv.watchlist.items.VIEW");
        intent.putExtra("ch.yuu.tv.TYPE", TYPE_TV_EVENTS);
        return intent;
    }

    /**
     * Header rows are skipped. A type 2 item adds its titleId when that is set, and otherwise its
     * id; an item with neither adds nothing. For example, a type 2 item with titleId "T" and id
     * "E" adds "T", while a type 1 item adds "E".
     */
    private static void addMediaIdToCollection(Collection<String> col, Media event) {
        if (!event.isHeader()) {
            if (event.type == 2 && !Strings.isNullOrEmpty(event.titleId)) {
                col.add(event.titleId);
            } else if (!Strings.isNullOrEmpty(event.id)) {
                col.add(event.id);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra falls back to the movies layout and title.
        mType = getIntent().getIntExtra("ch.yuu.tv.TYPE", TYPE_MOVIES);
        if (mType == TYPE_MOVIES) {
            setContentView(R.layout.watchlist_movies);
            ActionBarUtil.setTitle(this, getString(R.string.watchlist_title_movies));
        } else {
            setContentView(R.layout.watchlist_events);
            ActionBarUtil.setTitle(this, getString(R.string.watchlist_my_tv_content));
        }

        mView = (QLVActivityIndicatorLayout) findViewById(R.id.content);

        mContentFrame = findViewById(R.id.content_frame);
        mDrawerFrame = findViewById(R.id.right_drawer);
        final Button recordAll = (Button)findViewById(R.id.remove_all_watched_button);
        recordAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRemoveWatched();
            }
        });
        final Button recordMultiple = (Button)findViewById(R.id.remove_multiple_button);
        recordMultiple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRemoveMultiple();
            }
        });
        final Button cancelAll = (Button)findViewById(R.id.remove_all_button);
        cancelAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRemoveAll();
            }
        });

        // Only the labels change with the type; the same three handlers serve both lists.
        if (mType == TYPE_MOVIES) {
            recordAll.setText(R.string.action_remove_all_watched_movies);
            recordMultiple.setText(R.string.action_remove_multiple_movies);
            cancelAll.setText(R.string.action_remove_all_movies);
        } else {
            recordAll.setText(R.string.action_remove_all_watched_items);
            recordMultiple.setText(R.string.action_remove_multiple_items);
            cancelAll.setText(R.string.action_remove_all_items);
        }

        mEmptyMessage = (TextView)findViewById(R.id.empty_message);

        mGridView = (GridView) findViewById(R.id.grid_view);
        // Centres the grid once, after the first layout, when the column width is known.
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(GridViewUtil.createGridViewCenteringListener(mGridView));
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In multiple-choice mode a tap toggles the item's check mark, so no detail screen
                // opens.
                if (mAdapter == null || mGridView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
                    // if mAdapter == null loading in progress
                    return;
                }
                Media ev = mAdapter.getItem(position);
                if (ev != null && !ev.isHeader()) {
                    Intent intent = null;
                    // Type 1 opens the media detail by id. Type 2 opens the movie detail by
                    // titleId, falling back to id when titleId is empty. Other types and header
                    // rows do nothing.
                    if (ev.type == 1) {
                        intent = MediaDetailActivity.createIntent(ev.id);
                        startActivity(intent);
                    } else if (ev.type == 2) {
                        if (!Strings.isNullOrEmpty(ev.titleId)) {
                            intent = MovieDetailActivity.createIntent(ev.titleId);
                        } else {
                            intent = MovieDetailActivity.createIntent(ev.id);
                        }
                        startActivity(intent);
                    }
                }
            }
        });

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // On devices where isNormal() holds, the scrim is transparent, so the content is not
        // dimmed behind the open drawer.
        if (AuthManager.getDevice().isNormal()) {
            mDrawerLayout.setScrimColor(getResources().getColor(android.R.color.transparent));
        }
        mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Moves the content left by the visible part of the drawer so the two slide
                // together; for example, a 300 px drawer at offset 0.5 shifts the content 150 px.
                float moveFactor = (mDrawerFrame.getWidth() * slideOffset);
                mContentFrame.setTranslationX(-moveFactor);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made on the detail screens this list opens.
        loadData();
    }

    @Override
    protected void onStop() {
        // Closes the drawer so it is not still open when the activity comes back.
        hideDrawer();
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.ok_more_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The more action shows only when items exist and the mode is off, and the ok action only
        // when items exist and the mode is on. While loading, or for an empty list, the adapter is
        // null and neither is shown.
        boolean hasAny = mAdapter != null && !mAdapter.isEmpty();
        boolean canMultipleRecord = hasAny && !mRemoveMultipleMode;
        boolean canRecordSelected = hasAny && mRemoveMultipleMode;
        menu.findItem(R.id.action_more).setVisible(canMultipleRecord);
        menu.findItem(R.id.action_ok).setVisible(canRecordSelected);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_more:
                toggleDrawer();
                return true;
            case R.id.action_ok:
                removeSelected();
                return true;
            case android.R.id.home:
                // While items are being selected, home leaves the selection mode instead of
                // closing the screen.
                if (mRemoveMultipleMode) {
                    exitDeleteMultiple();
                } else {
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onRemoveWatched() {
        // Only items with the watched flag set are collected. The drawer closes even when nothing
        // is watched, and then no request is sent.
        if (mMedia != null && !mMedia.isEmpty()) {
            ArrayList<String> watchedIds = new ArrayList<>();
            for (Media watched : mMedia) {
                if (watched.watched) {
                    addMediaIdToCollection(watchedIds, watched);
                }
            }
            removeFromWishList(watchedIds);
        }
        hideDrawer();
    }

    public void onRemoveMultiple() {
        // The drawer is closed and locked so it cannot open while selecting. Only
        // hideActivityIndicator unlocks it, after the next load finishes.
        mRemoveMultipleMode = true;
        mDrawerLayout.closeDrawer(DRAWER_GRAVITY);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // Earlier checks are cleared before switching to multiple choice, so no old selection
        // carries over.
        GridViewUtil.clearChecked(mGridView);
        mGridView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Makes onPrepareOptionsMenu swap the more action for the ok action.
        invalidateOptionsMenu();
    }

    private void exitDeleteMultiple() {
        mRemoveMultipleMode = false;
        mDrawerLayout.closeDrawer(DRAWER_GRAVITY);
        GridViewUtil.clearChecked(mGridView);
        mGridView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        invalidateOptionsMenu();
    }

    private void removeSelected() {
        if (mRemoveMultipleMode && mMedia != null && !mMedia.isEmpty()) {
            // The array can hold positions that were checked and then unchecked again, with false
            // values, so each value is tested before its key is used as an adapter position.
            SparseBooleanArray checked = mGridView.getCheckedItemPositions();
            int length = checked.size();
            ArrayList<String> toDelete = new ArrayList<String>(length);
            for (int i = 0; i < length; i++) {
                if (checked.valueAt(i)) {
                    Media event = mAdapter.getItem(checked.keyAt(i));
                    addMediaIdToCollection(toDelete, event);
                }
            }
            // The ids are collected before the mode is left, because leaving it clears the grid's
            // checks.
            exitDeleteMultiple();
            removeFromWishList(toDelete);
        }
    }

    public void onRemoveAll() {
        // With nothing to remove, no dialog appears and the drawer is left as it is.
        if (mMedia == null || mMedia.isEmpty()) {
            return;
        }
        hideDrawer();
        // Title and message depend on the list type; nothing is removed unless the positive button
        // is pressed.
        new AlertDialogBuilder<>(this).setTitle(mType == TYPE_MOVIES
                ? R.string.watchlist_remove_all_movies_alert_title
                : R.string.watchlist_remove_all_tv_contents_alert_title)
                .setMessage(mType == TYPE_MOVIES
                        ? R.string.watchlist_remove_all_movies_alert_message
                        : R.string.watchlist_remove_all_tv_content_alert_message)
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ArrayList<String> toDelete = new ArrayList<>();
                        // Every non-header item in the current list is collected, whatever its
                        // watched state.
                        for (Media event : mMedia) {
                            addMediaIdToCollection(toDelete, event);
                        }
                        removeFromWishList(toDelete);
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();
    }

    private void removeFromWishList(List<String> mediaIds) {
        // An empty or null id list sends no request, so the list is not reloaded either.
        if (mediaIds != null && !mediaIds.isEmpty()) {
            // Movies are deleted from the wish list, while TV items are removed by deleting their
            // event reminders.
            if (mType == TYPE_MOVIES) {
                removeMoviesFromWishList(mediaIds);
            } else {
                removeEventsFromReminders(mediaIds);
            }
        }
    }

    private void removeMoviesFromWishList(List<String> ids) {
        if (!ids.isEmpty()) {
            final AuthContext<Profile> authContext = AuthManager.getInstance().getProfileContext();
            Log.d(TAG, "Deleting movies from wish list: " + ids);
            // Only a success callback is given; on success the whole list is reloaded rather than
            // rows being removed locally.
            Traxis.add(MultipleWishListRequest.delete(ids, authContext, new Response.Listener<Void>() {
                @Override
                public void onResponse(Void v) {
                    loadData();
                }
            }));
        }
    }

    private void removeEventsFromReminders(List<String> ids) {
        if (!ids.isEmpty()) {
            final AuthContext<Profile> authContext = AuthManager.getInstance().getProfileContext();
            Log.d(TAG, "Deleting reminders for events: " + ids);
            Traxis.add(MultipleEventReminderRequest.delete(ids, authContext, new Response.Listener<Void>() {
                @Override
                public void onResponse(Void v) {
                    loadData();
                }
            }));
        }
    }

    private void loadData() {
        // Requests added under TAG are cancelled before the new load is added under the same tag.
        Traxis.cancelAll(TAG);
        showActivityIndicator();
        // A null adapter marks the load as in progress for the click listener and
        // onPrepareOptionsMenu; mMedia is emptied in place.
        mGridView.setAdapter(null);
        mAdapter = null;
        if (mMedia != null) {
            mMedia.clear();
        }

        final AuthContext<Profile> authContext = AuthManager.getInstance().getProfileContext();
        // If the request fails, dismissing the error dialog hides the indicator and unlocks the
        // drawer, leaving the grid with no adapter.
        final ErrorListener errorListener = new ErrorListener(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideActivityIndicator();
            }
        });
        final Request<?> request;
        if (mType == TYPE_MOVIES) {
            request = GetWishListRequest.allMovies(authContext, new Response.Listener<List<Media>>() {
                @Override
                public void onResponse(List<Media> response) {
                    onDataLoaded(response);
                    // The title shows the number of entries in the response; the TV branch uses
                    // the same count helper with its own title.
                    ActionBarUtil.setTitle(WatchListItemsListActivity.this, CategoryUtil.joinTitleWithCountOfMovies(
                            getString(R.string.watchlist_title_movies), response.size(), null, authContext));
                }
            }, errorListener);
        } else {
            request = GetWishListRequest.allTvContent(authContext, new Response.Listener<List<Media>>() {
                @Override
                public void onResponse(List<Media> response) {
                    onDataLoaded(response);
                    ActionBarUtil.setTitle(WatchListItemsListActivity.this, CategoryUtil.joinTitleWithCountOfMovies(
                            getString(R.string.watchlist_my_tv_content), response.size(), null, authContext));
                }
            }, errorListener);
        }
        Traxis.add(request, TAG);
    }

    private void onDataLoaded(List<Media> response) {
        // An empty response shows the empty message instead of the grid, and mAdapter stays null,
        // so the menu actions stay hidden.
        if (!response.isEmpty()) {
            mEmptyMessage.setVisibility(View.GONE);
            mGridView.setVisibility(View.VISIBLE);
            // TV items are sorted by collator order of a sort key built by RecordingsTextUtils;
            // movies keep the order of the response.
            if (mType == TYPE_TV_EVENTS) {
                final Collator coll = TextUtils.getDefaultCollator();
                Collections.sort(response, new Comparator<Media>() {
                    @Override
                    public int compare(Media lhs, Media rhs) {
                        return coll.compare(RecordingsTextUtils.formatEventForSorting(lhs),
                                RecordingsTextUtils.formatEventForSorting(rhs));
                    }
                });
            }
            // Because of this copy, the clear in loadData empties only this activity's list and
            // not the response list.
            mMedia = new ArrayList<>(response);
            mAdapter = new MediaArrayAdapter(this, mType == TYPE_MOVIES ? R.layout.movie_item : R.layout.event_item, mMedia);
            mGridView.setAdapter(mAdapter);
        } else {
            mGridView.setVisibility(View.GONE);
            mEmptyMessage.setVisibility(View.VISIBLE);
        }
        // Lets onPrepareOptionsMenu show or hide the more action for the new contents.
        invalidateOptionsMenu();
        hideActivityIndicator();
    }

    private void toggleDrawer() {
        if (mDrawerLayout.isDrawerOpen(DRAWER_GRAVITY)) {
            mDrawerLayout.closeDrawer(DRAWER_GRAVITY);
        } else {
            mDrawerLayout.openDrawer(DRAWER_GRAVITY);
        }
    }

    private void hideDrawer() {
        mDrawerLayout.closeDrawer(DRAWER_GRAVITY);
    }

    /**
     * While loading, the drawer is closed and locked and the content frame hidden;
     * hideActivityIndicator reverses all three.
     */
    private void showActivityIndicator() {
        hideDrawer();
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mContentFrame.setVisibility(View.GONE);
        mView.showActivityIndicator();
    }

    private void hideActivityIndicator() {
        mView.hideActivityIndicator();
        mContentFrame.setVisibility(View.VISIBLE);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }
}
