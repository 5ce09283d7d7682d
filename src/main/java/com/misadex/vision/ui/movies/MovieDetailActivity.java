/*
 * Shows the detail screen for one media item whose id arrives as an intent extra. onCreate sets up
 * the layout, and on large devices it forces landscape and adds a detail fragment. It then
 * requests the title, and the response hands the media to updateMedia. On large devices
 * updateMedia builds a header plus a horizontal scroll view that snaps between two pages; on other
 * devices it builds a detail fragment with a right-hand drawer menu. The public actions watch,
 * watchTrailer, toggleWishlist and rateMedia work on the loaded mMedia and do nothing while it is
 * null. Requests carry a per-instance tag and are cancelled in onStop, and a load error shows a
 * dialog that closes the activity.
 */
package com.misadex.vision.ui.movies;

import android.animation.ObjectAnimator;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Media;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.GetWishListRequest;
import com.misadex.vision.traxis.requests.RatingRequest;
import com.misadex.vision.traxis.requests.TitleRequest;
import com.misadex.vision.traxis.requests.WishlistRequest;
import com.misadex.vision.ui.QLVActivity;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.common.MediaLabelsView;
import com.misadex.vision.ui.events.TitleRecommendationsFragment;
import com.misadex.vision.ui.player.VodPlayerActivity;
import com.misadex.vision.ui.style.ActionBarUtil;

import java.util.List;

public class MovieDetailActivity extends QLVActivity implements TitleRecommendationsFragment.OnRecommendationLoadedListener, Response.ErrorListener {

    private static final String TAG = "MovieDetailActivity";

    /**
     * Builds the implicit intent this activity handles; onCreate reads the id extra back.
     */
    public static Intent createIntent(String id) {
        Intent intent = new Intent("ch.yuu.tv.movies.detail.VIEW");
        intent.putExtra("ch.yuu.tv.EXTRA_ID", id);
        return intent;
    }

    private DrawerLayout mDrawerLayout;
    private MovieDetailMenuFragment mMenuFragment;
    private MovieDetailFragment mDetailFragment;
    /**
     * Checked by watch() alongside content.entitled.
     */
    private boolean mPurchased = false;
    /**
     * Null until the title request succeeds; each action method checks it first.
     */
    private Media mMedia;

    private TitleRecommendationsFragment mTitleRecommendationsFragment;
    private HorizontalScrollView mFragmentScroll;
    private LinearLayout mTitleContainer;
    /**
     * The header container's layout params, changed in place on every scroll event.
     */
    private ViewGroup.MarginLayoutParams mlp;
    /**
     * 0 for the first scroll page and 1 for the second; the arrow handler reads it to pick the
     * other page.
     */
    private int mCurrentPosition;

    private static final int DRAWER_GRAVITY = Gravity.END;
    private static final String CONTINUE_WATCHING = "CONTINUE_WATCHING";
    private static final String CONTINUE_WATCHING_RECORDING_MODE = "CONTINUE_WATCHING_RECORDING_MODE";
    private static final int SCROLL_DURATION = 400;
    /**
     * Per-instance tag (TAG + "@" + id), so onStop can cancel this screen's requests without
     * touching other instances.
     */
    private String mTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBarUtil.setTitle(this, getString(R.string.title_activity_movie_detail));

        // Orientation and the fragment added below both depend on device size; updateMedia
        // branches on the same check.
        if (AuthManager.getDevice().isLarge()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        setContentView(R.layout.movie_detail);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // On large devices the detail fragment is created here, so it already exists when the
        // title response calls mDetailFragment.updateMedia.
        if (AuthManager.getDevice().isLarge()) {
            mDetailFragment = new MovieDetailFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.details_fragment_container, mDetailFragment).commit();
        }

        // Fetch title
        Intent intent = getIntent();
        String id = intent.getStringExtra("ch.yuu.tv.EXTRA_ID");
        mTag = TAG + "@" + id;
        // The listener runs after onCreate returns; errors go to this activity's onErrorResponse.
        Traxis.add(new TitleRequest(id, AuthManager.getInstance().getProfileContext(), new Response.Listener<Media>() {
            @Override
            public void onResponse(Media response) {
                mMedia = response;

                // Update media
                updateMedia(mMedia);

                // On other devices mDetailFragment is only assigned in onCreateNormal via
                // updateMedia, so this call must come after updateMedia.
                mDetailFragment.updateMedia(mMedia);
            }
        }, this), mTag);
    }

    //onCreateNormal store in mDetailFragment, mMenuFragment and mDrawerLayout 2 Fragments and a DrawerLayout
    private void onCreateNormal() {
        mDetailFragment = (MovieDetailFragment) getFragmentManager().findFragmentById(R.id.movie_detail_fragment);
        mMenuFragment = (MovieDetailMenuFragment) getFragmentManager().findFragmentById(R.id.right_drawer);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // A transparent scrim leaves the content behind the open drawer unshaded.
        mDrawerLayout.setScrimColor(Color.TRANSPARENT);
        // While the drawer slides, the detail view shifts left by the menu width times the offset;
        // for example, a 300 px menu at offset 0.5 moves it by -150 px.
        mDrawerLayout.setDrawerListener(new OptionMenuDrawerListener(this) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                float translation = -mMenuFragment.getView().getWidth() * slideOffset;

                // Translate clipped content
                mDetailFragment.getView().setTranslationX(translation);
            }
        });
        // Locked closed, the drawer cannot be opened by a swipe.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming on a large device jumps back to the first page and resets the page index to
        // match.
        if (mFragmentScroll != null && AuthManager.getDevice().isLarge()) {
            mFragmentScroll.scrollTo(mFragmentScroll.getLeft(), 0);
            setCurrentPosition(0);
        }

    }

    /**
     * Runs only after the title has loaded, because both layout builders depend on mMedia or the
     * detail fragment.
     */
    private void updateMedia(Media media) {
        // Large layout: fills the header title, tech icons and an information line joined by ", "
        // from category, genre, "country year" and duration. Year and duration appear only when
        // positive, and the country/year part is dropped entirely when both are missing.
        if (AuthManager.getDevice().isLarge()) {
            onCreateLarge();
            ((TextView) findViewById(R.id.title)).setText(media.name);
            MediaLabelsView icons = (MediaLabelsView) findViewById(R.id.media_labels);
            icons.setMediaTechIcons(media);
            icons.setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.information)).setText(
                    Joiner.on(", ").skipNulls().join(
                            media.category,
                            media.genre,
                            Strings.emptyToNull(Joiner.on(" ").skipNulls().join(media.country, media.year > 0 ? media.year : null)),
                            media.duration > 0 ? getString(R.string.movie_duration, media.getDurationInMinutes()) : null));

        } else {
            onCreateNormal();
            // The menu fragment found in onCreateNormal receives the loaded media.
            mMenuFragment.updateMedia(media);
        }
    }

    //onCreateLarge store in mTitleRecommendationsFragment, mFragmentScroll, mTitleContainer the fragments for the
    // large device and start Animationlistener for ArrowClick and for TouchEvent animation.
    private void onCreateLarge() {

        // createInstance reads mMedia, so this relies on the response having been stored first.
        mTitleRecommendationsFragment = TitleRecommendationsFragment.createInstance(mMedia);
        mTitleRecommendationsFragment.setOnRecommendationLoadListener(this);
        //Store the Fragment within a HorizontalScrollView
        mFragmentScroll = (HorizontalScrollView) findViewById(R.id.fragment_scroll);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Goes into the same container as the detail fragment added in onCreate.
        transaction.add(R.id.details_fragment_container, mTitleRecommendationsFragment).commit();

        //Header container and the menu fragment of the detail fragment
        mTitleContainer = (LinearLayout) findViewById(R.id.header);
        // On large devices the menu fragment comes from the detail fragment, which lets
        // toggleWishlist update it too.
        mMenuFragment = mDetailFragment.getmMenuFragment();
        mlp = (ViewGroup.MarginLayoutParams) mTitleContainer.getLayoutParams();

        //Adjust left margin of the header while scrolling
        mFragmentScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scroll = mFragmentScroll.getScrollX();
                // Scroll events can arrive before the recommendations view exists; the margin is
                // left alone then.
                if (mTitleRecommendationsFragment == null || mTitleRecommendationsFragment.getView() == null) {
                    return;
                }
                int marginLeft;
                // Within the menu container width, the header margin shrinks one pixel per pixel
                // scrolled, so a 100 px margin at scroll 30 becomes 70; past that width it falls
                // back to default_space.
                if (scroll <= getResources().getDimensionPixelSize(R.dimen.media_detail_tablet_menu_container_width)) {
                    marginLeft = getResources().getDimensionPixelSize(R.dimen.media_detail_tablet_header_container_margin_left) - scroll;
                    mlp.setMargins(marginLeft, 0, 0, 0);

                } else {
                    marginLeft = getResources().getDimensionPixelSize(R.dimen.default_space);
                    mlp.setMargins(marginLeft, 0, 0, 0);
                }
                mTitleContainer.setLayoutParams(mlp);
            }
        });

        // Animate ScrollView by dragging
        mFragmentScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Snapping happens only on release or cancel; returning false for other events
                // leaves dragging to the scroll view.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    final int currentPosition = mFragmentScroll.getScrollX();
                    int target;
                    if (mTitleRecommendationsFragment.getView() != null) {

                        // For example, a 1000 px view with a 40 px end margin gives sideLength 960
                        // and halfWidth 480. Releasing at scrollX 300 snaps to getLeft(), and at
                        // 600 it snaps to 960 (halfWidth * 2, one pixel short when sideLength is
                        // odd).
                        int sideLength = mTitleRecommendationsFragment.getView().getMeasuredWidth() - getResources().getDimensionPixelSize(R.dimen.media_detail_tablet_fragment_margin_end);
                        final int halfWidth = sideLength / 2;

                        if (currentPosition < halfWidth) {
                            target = mFragmentScroll.getLeft();
                            setCurrentPosition(0);
                        } else {
                            target = halfWidth * 2;
                            setCurrentPosition(1);
                        }

                    } else {
                        // Without the recommendations view, the release is consumed with no snap.
                        return true;
                    }

                    // Animating scrollX makes the snap smooth; the setCurrentPosition call above
                    // keeps the arrow handler in step.
                    ObjectAnimator posAnimation = ObjectAnimator.ofInt(mFragmentScroll, "scrollX", target);
                    posAnimation.setDuration(SCROLL_DURATION);
                    posAnimation.start();

                    return true;
                }
                return false;
            }
        });

        //Animate to the other page of the scroll view on arrow click
        mTitleRecommendationsFragment.setOnArrowClickListener(new TitleRecommendationsFragment.OnArrowClickListener() {

            @Override
            public void onArrowClick() {
                int posI;

                // Toggles to the other page: from page 0 it scrolls to the recommendations width
                // minus the end margin, otherwise back to getLeft().
                if (mCurrentPosition == 0) {
                    posI = mTitleRecommendationsFragment.getView().getMeasuredWidth() - getResources().getDimensionPixelSize(R.dimen.media_detail_tablet_fragment_margin_end);
                    setCurrentPosition(1);

                } else {
                    posI = mFragmentScroll.getLeft();
                    setCurrentPosition(0);
                }
                ObjectAnimator posAnimation = ObjectAnimator.ofInt(mFragmentScroll, "scrollX", posI);
                posAnimation.setDuration(SCROLL_DURATION);
                posAnimation.start();
            }
        });

    }


    @Override
    protected void onStop() {
        // Cancel all general requests
        Traxis.cancelAll(TAG);

        // Cancel all requests of this instance
        Traxis.cancelAll(mTag);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Action items are inflated only on normal-size devices.
        if (AuthManager.getDevice().isNormal()) {
            getMenuInflater().inflate(R.menu.default_actions, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        setOptionsMenuIconSelected(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_menu:
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }


    @Override
    public void onRecommedationLoaded() {
        // Recommendations load asynchronously; re-laying out updates the measured width that
        // snapping and the arrow use.
        mTitleRecommendationsFragment.getView().requestLayout();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Any request error shows the shared error dialog, and its click handler closes the
        // screen.
        ErrorListener listener = new ErrorListener(this);
        listener.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        listener.onErrorResponse(error);
    }

    public void watch() {
        // Playback needs loaded content plus either an entitlement or mPurchased; otherwise the
        // call is ignored.
        if (mMedia != null && mMedia.content != null && (mMedia.content.entitled || mPurchased)) {
            Intent intent = VodPlayerActivity.createIntent(mMedia, mMedia.content.id);
            startActivity(intent);
        }
    }

    public void watchTrailer() {
        // Ignored until media with a trailer has loaded.
        if (mMedia != null && mMedia.trailer != null) {
            Intent intent = VodPlayerActivity.createIntent(mMedia, mMedia.trailer.id);
            startActivity(intent);
        }
    }

    public void toggleWishlist() {
        if (mMedia != null) {
            final AuthContext<Profile> authContext = AuthManager.getInstance().getProfileContext();

            // Flag 2097152 marks the media as being on the wishlist
            if (mMedia.hasFlag(2097152)) {
                // Removal first fetches the wishlist, so only entries actually present are
                // deleted: the media itself and, if it has one, its feature.
                Traxis.add(GetWishListRequest.allMovies(authContext, new Response.Listener<List<Media>>() {
                    @Override
                    public void onResponse(List<Media> response) {
                        if (response.contains(mMedia)) {
                            Traxis.add(WishlistRequest.delete(mMedia.id, authContext), mTag);
                        }

                        if (mMedia.feature != null && response.contains(mMedia.feature)) {
                            Traxis.add(WishlistRequest.delete(mMedia.feature.id, authContext), mTag);
                        }

                        // The local flag and fragments change only inside this response, after the
                        // delete requests are queued.
                        mMedia.setFlag(2097152, false);
                        mDetailFragment.updateMedia(mMedia);

                        //Update with big screen menuFragment
                        if (mMenuFragment != null) {
                            mMenuFragment.updateMedia(mMedia);
                        }

                    }
                }, null));
            } else {
                // Adding uses the feature id when there is one; the flag and fragments are updated
                // right away, without waiting for the request.
                Traxis.add(WishlistRequest.add(mMedia.feature != null ? mMedia.feature.id : mMedia.id, authContext), mTag);
                mMedia.setFlag(2097152, true);
                mDetailFragment.updateMedia(mMedia);
                //Update with big screen menuFragment
                if (mMenuFragment != null) {
                    mMenuFragment.updateMedia(mMedia);
                }

            }
        }
    }

    public void rateMedia(int rating) {
        if (mMedia != null) {
            // The rating is stored locally at once, whatever the request's outcome.
            mMedia.rating = rating;

            RatingRequest ratingRequest = RatingRequest.createForRating(mMedia.id, rating, AuthManager.getInstance().getProfileContext());
            Traxis.add(ratingRequest, mTag);
        }
    }

    /**
     * Set to 0 or 1 by the snap, arrow and resume handlers.
     */
    public void setCurrentPosition(int newPosition) {
        mCurrentPosition = newPosition;
    }

}
