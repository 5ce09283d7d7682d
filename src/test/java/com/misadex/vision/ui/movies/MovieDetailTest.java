package com.misadex.vision.ui.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import ch.brironex.tv.data.traxis.model.Media;

import com.misadex.vision.R;
import com.misadex.vision.testing.App;
import com.misadex.vision.ui.MainActivity;

import it.sephiroth.android.library.widget.HListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 26: a film's detail screen opened from a row of the movies landing. */
@RunWith(RobolectricTestRunner.class)
public class MovieDetailTest {

    /** Opens the movies landing and taps the film of that name in the "New in store" row. */
    @SuppressWarnings("unchecked")
    private static MovieDetailActivity openFromLanding(String name) {
        MainActivity main = App.signInToMain();
        main.onMenuEntryClick(R.id.menu_movies);
        App.await("the movies landing", () -> main.findViewById(R.id.playlists) != null
                && ((ListView) main.findViewById(R.id.playlists)).getAdapter() != null);
        ListView landing = main.findViewById(R.id.playlists);
        for (int i = 0; i < landing.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new row, so any row can be inspected
            // whether or not it is on screen.
            View row = landing.getAdapter().getView(i, null, landing);
            if ("New in store".contentEquals(((TextView) row.findViewById(R.id.title)).getText())) {
                // The row's item is its list of films, so a film's index here is also its position
                // in the row's HListView clicked below.
                List<Media> films = (List<Media>) landing.getAdapter().getItem(i);
                for (int j = 0; j < films.size(); j++) {
                    if (films.get(j).name.equals(name)) {
                        ((HListView) row.findViewById(R.id.movies)).performItemClick(null, j, j);
                        return detail(App.next(MovieDetailActivity.class));
                    }
                }
            }
        }
        // Reached only when no row titled "New in store" holds a film of that name.
        throw new AssertionError("no " + name + " in the landing's new films");
    }

    /** Waits for the detail screen to show its film. */
    private static MovieDetailActivity detail(MovieDetailActivity activity) {
        // A non-empty title is taken as the sign that the film's data has been shown.
        App.await("the film's detail", () -> ((TextView) activity.findViewById(R.id.title)).length() > 0);
        return activity;
    }

    /** The same film's detail screen opened anew (as from the landing again). */
    private static MovieDetailActivity reopen(MovieDetailActivity activity) {
        return detail(Robolectric.buildActivity(MovieDetailActivity.class, activity.getIntent()).setup().get());
    }

    private static String wishlistLabel(MovieDetailActivity activity) {
        return text(activity, R.id.wishlist_btn);
    }

    private static String text(MovieDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void entitledFilmPlaysAndGoesOnAndOffTheWatchlist() {
        MovieDetailActivity activity = openFromLanding("Night Chase");
        assertEquals("Night Chase", text(activity, R.id.title));
        // a phone's action bar offers the menu
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_menu));
        // An entitled film hides the purchase label.
        assertEquals(View.GONE, activity.findViewById(R.id.purchase_label).getVisibility());
        assertEquals("Tom Keller", ((TextView) activity.findViewById(R.id.actors_grid).findViewById(R.id.title)).getText().toString());

        Button watch = activity.findViewById(R.id.watch_btn);
        assertEquals("Watch", watch.getText().toString());
        watch.performClick();
        Intent play = shadowOf(App.application()).getNextStartedActivity();
        assertEquals("ch.yuu.tv.PLAY_VOD", play.getAction());
        // The play intent carries the film's content id; the other test expects a different id
        // when only the trailer plays.
        assertEquals("c_action", play.getStringExtra("ch.yuu.tv.EXTRA_CONTENT_ID"));

        Button wishlist = activity.findViewById(R.id.wishlist_btn);
        // Read before the click so the wait compares against this count rather than an absolute
        // number.
        int added = App.traxis().handled("create_title_on_wishlist");
        wishlist.performClick();
        assertEquals("Remove from watchlist", wishlist.getText().toString());
        App.await("the wish list request", () -> App.traxis().handled("create_title_on_wishlist") > added);
        // the server keeps it: the screen opened again says so
        MovieDetailActivity again = reopen(activity);
        assertEquals("Remove from watchlist", wishlistLabel(again));

        // removing looks the film up in the wish list first, then deletes it
        int deleted = App.traxis().handled("delete_title_on_wishlist");
        again.findViewById(R.id.wishlist_btn).performClick();
        App.await("the removal", () -> App.traxis().handled("delete_title_on_wishlist") > deleted
                && "Add to watchlist".equals(wishlistLabel(again)));
        assertEquals("Add to watchlist", wishlistLabel(reopen(activity)));
    }

    @Test
    public void filmNotEntitledShowsThePurchaseLabelAndPlaysOnlyItsTrailer() {
        MovieDetailActivity activity = openFromLanding("Space Mouse");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.purchase_label).getVisibility());
        Button watch = activity.findViewById(R.id.watch_btn);
        assertEquals("Watch trailer", watch.getText().toString());

        // Calling watch() directly starts no activity for this film; only the button's click
        // starts the trailer.
        activity.watch();
        assertNull(shadowOf(App.application()).getNextStartedActivity());
        watch.performClick();
        assertEquals("c_kids_preview", shadowOf(App.application()).getNextStartedActivity()
                .getStringExtra("ch.yuu.tv.EXTRA_CONTENT_ID"));
    }
}
