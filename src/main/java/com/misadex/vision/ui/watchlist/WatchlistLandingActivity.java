/*
 * Shows two horizontal rows of watchlist items, movies and TV content, filled by two parallel
 * wish-list requests each time the screen resumes. onCreate wires each row header to open the full
 * list and each item to a detail screen, and hides both rows. loadData cancels pending requests
 * tagged with TAG, shows a spinner, sets a counter to two and issues both requests. Each success,
 * and each click on the shared error dialog, calls onDataLoaded, which decrements the counter.
 * When the counter reaches zero, the rows whose adapters hold items are shown, or the empty
 * message if neither row has any.
 */
package com.misadex.vision.ui.watchlist;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Media;

import com.android.volley.Response;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.GetWishListRequest;
import com.misadex.vision.ui.QLVActivity;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.common.QLVActivityIndicatorLayout;
import com.misadex.vision.ui.epg.MediaDetailActivity;
import com.misadex.vision.ui.movies.MediaArrayAdapter;
import com.misadex.vision.ui.movies.MovieDetailActivity;
import com.misadex.vision.ui.style.ActionBarUtil;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.List;

public class WatchlistLandingActivity extends QLVActivity {

  /**
   * Used as the request tag, so cancelAll in loadData and onStop drops only this screen's
   * requests.
   */
  private static final String TAG = "WatchlistLandingActivity";

  /**
   * Item limits passed to the landing requests; the header click opens WatchListItemsListActivity
   * for the full list.
   */
  private static final int TV_EVENTS_LIMIT = 20;
  private static final int MOVIES_LIMIT = 20;

  private QLVActivityIndicatorLayout mView;
  private TextView mEmptyMessage;

  private View mMoviesView;
  private HListView mMoviesListView;

  private View mTvContentView;
  private HListView mTvContentListView;

  /**
   * Count of wish-list requests not yet finished. loadData sets it to 2 and onDataLoaded
   * decrements it, updating the layout only when it reaches zero.
   */
  private int mRequestsRemaining;

  /**
   * Implicit intent built from an action string, so it resolves only to an activity whose intent
   * filter declares this action.
   */
  public static Intent createIntent() {
    return new Intent("ch.yuu.tv.watchlist.landing.VIEW");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.watchlist_landing);

    ActionBarUtil.setTitle(this, getString(R.string.watchlist_title));

    mView = (QLVActivityIndicatorLayout) findViewById(R.id.content);
    mEmptyMessage = (TextView) findViewById(R.id.empty_message);

    mMoviesView = findViewById(R.id.movies_list);
    // Clicking the row header opens the full movie list; prepareListView also hides the row until
    // onDataLoaded finds items for it.
    prepareListView(mMoviesView, R.string.watchlist_my_movies, new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = WatchListItemsListActivity.createIntentForMovies();
        startActivity(intent);
      }
    });
    mMoviesListView = (HListView) mMoviesView.findViewById(R.id.movies);
    // Movies open MovieDetailActivity by titleId, while the TV row below opens MediaDetailActivity
    // by id. A null adapter or item makes the click do nothing.
    mMoviesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MediaArrayAdapter adapter = (MediaArrayAdapter) parent.getAdapter();
        if (adapter != null) {
          Media movie = adapter.getItem(position);
          if (movie != null) {
            Intent intent = MovieDetailActivity.createIntent(movie.titleId);
            startActivity(intent);
          }
        }
      }
    });

    mTvContentView = findViewById(R.id.tv_events_list);
    prepareListView(mTvContentView, R.string.watchlist_my_tv_content, new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = WatchListItemsListActivity.createIntentForTvEvents();
        startActivity(intent);
      }
    });
    mTvContentListView = (HListView) mTvContentView.findViewById(R.id.items_list);
    mTvContentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MediaArrayAdapter adapter = (MediaArrayAdapter) parent.getAdapter();
        if (adapter != null) {
          Media item = adapter.getItem(position);
          if (item != null) {
            Intent intent = MediaDetailActivity.createIntent(item.id);
            startActivity(intent);
          }
        }
      }
    });
  }

  /**
   * The home/up button simply finishes this activity; other items go to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home: {
        finish();
        return true;
      }
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reloading on every resume makes the rows show the current watchlist whenever the screen
    // returns to the foreground.
    loadData();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Cancels this screen's pending requests so no callbacks run while stopped; onResume starts a
    // fresh load.
    Traxis.cancelAll(TAG);
  }

  /**
   * Sets the header title and click handler, then hides the row until onDataLoaded decides whether
   * it has items. A null view is skipped.
   */
  private void prepareListView(View item, int title, View.OnClickListener clickListener) {
    if (item != null) {
      TextView titleView = (TextView) item.findViewById(R.id.title);
      if (titleView != null)
        titleView.setText(title);

      item.setOnClickListener(clickListener);
      item.setVisibility(View.GONE);
    }
  }

  private void loadData() {
    // Cancelling before the counter is reset keeps a late response from the previous load from
    // decrementing the new counter.
    Traxis.cancelAll(TAG);
    mView.showActivityIndicator();
    mEmptyMessage.setVisibility(View.GONE);
    mMoviesView.setVisibility(View.GONE);
    mTvContentView.setVisibility(View.GONE);

    AuthContext<Profile> context = AuthManager.getInstance().getProfileContext();
    // One listener serves both requests. Clicking its dialog counts the failed request as
    // finished, so the counter still reaches zero. The failed row keeps whatever adapter it
    // already had, which is none on the first load.
    ErrorListener errorListener = new ErrorListener(this, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        onDataLoaded();
      }
    });

    // Must match the number of Traxis.add calls below; a third request would need this raised to
    // 3, or the layout would update too early.
    mRequestsRemaining = 2;

    Traxis.add(GetWishListRequest.moviesLanding(MOVIES_LIMIT, context, new Response.Listener<List<Media>>() {
      @Override
      public void onResponse(List<Media> response) {
        MediaArrayAdapter adapter = new MediaArrayAdapter(WatchlistLandingActivity.this, R.layout.movie_item, response);
        mMoviesListView.setAdapter(adapter);
        onDataLoaded();
      }
    }, errorListener), TAG);

    Traxis.add(GetWishListRequest.tvContentLanding(TV_EVENTS_LIMIT, context, new Response.Listener<List<Media>>() {
      @Override
      public void onResponse(List<Media> response) {
        mTvContentListView.setAdapter(new MediaArrayAdapter(WatchlistLandingActivity.this, R.layout.event_item, response));
        onDataLoaded();
      }
    }, errorListener), TAG);
  }

  /**
   * Example: the first callback takes the counter from 2 to 1 and changes nothing; the second
   * takes it to 0. If both adapters are empty, only the empty message is shown.
   */
  private void onDataLoaded() {
    mRequestsRemaining--;
    if (mRequestsRemaining == 0) {
      boolean hasMovies = mMoviesListView.getAdapter() != null && !mMoviesListView.getAdapter().isEmpty();
      boolean hasTvContent = mTvContentListView.getAdapter() != null && !mTvContentListView.getAdapter().isEmpty();

      mView.hideActivityIndicator();
      mMoviesView.setVisibility(hasMovies ? View.VISIBLE : View.GONE);
      mTvContentView.setVisibility(hasTvContent ? View.VISIBLE : View.GONE);
      mEmptyMessage.setVisibility(hasMovies || hasTvContent ? View.GONE : View.VISIBLE);
    }
  }
}
