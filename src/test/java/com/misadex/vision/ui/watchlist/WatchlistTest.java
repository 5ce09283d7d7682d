/*
 * Covers two saved-content flows: reminders for TV programmes and movies on the wishlist. Each
 * test first sets server state or reads it through request objects sent via Reply, whose send
 * hands back the request's result directly. It then drives the watchlist activities and polls the
 * server until the UI's remove-all action has taken effect. signIn runs before each test and keeps
 * the profile context that every request is built with. ids and onWishlist both reduce items to
 * the identifiers the tests compare.
 */
package com.misadex.vision.ui.watchlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.Reminder;
import ch.brironex.tv.data.traxis.model.TimeEventGroup;
import ch.brironex.tv.data.utils.TraxisClock;

import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.testing.App;
import com.misadex.vision.traxis.requests.ChannelWithEventsRequest;
import com.misadex.vision.traxis.requests.ChannelsRequest;
import com.misadex.vision.traxis.requests.EventReminderRequest;
import com.misadex.vision.traxis.requests.GetEventRemindersRequest;
import com.misadex.vision.traxis.requests.GetWishListRequest;
import com.misadex.vision.ui.movies.MovieDetailActivity;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.traxis.TraxisServer.Reply;

/**
 * The reminders of TV programmes and the watchlist of movies (jobs 23 and 24), kept by the Traxis
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchlistTest {

    /**
     * Set anew before each test by signIn; every request in this class carries it.
     */
    private AuthContext<Profile> profile;

    @Before
    public void signIn() {
        App.signInToMain();
        profile = AuthManager.getInstance().getProfileContext();
    }

    /**
     * Lists the grid's items in adapter order. An item of type 2 that has a titleId is listed by
     * that titleId, and every other item by id. The list is empty while the grid has no adapter
     * yet, so callers polling with App.await keep waiting.
     */
    private static List<String> ids(WatchListItemsListActivity list) {
        List<String> ids = new ArrayList<>();
        ListAdapter adapter = ((GridView) list.findViewById(R.id.grid_view)).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Media item = (Media) adapter.getItem(i);
            ids.add(item.type == 2 && item.titleId != null ? item.titleId : item.id);
        }
        return ids;
    }

    /** "Remove all" in the list's sidebar, confirmed. */
    private static void removeAll(WatchListItemsListActivity list) {
        list.findViewById(R.id.remove_all_button).performClick();
        // The confirmation is the latest dialog right after the click. Its positive button is
        // pressed only once a click listener is attached, because performClick on a button without
        // one does nothing.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        App.await("the dialog's buttons", () -> shadowOf((View) dialog.findViewById(R.id.positive_button)).getOnClickListener() != null);
        dialog.findViewById(R.id.positive_button).performClick();
    }

    @Test
    public void remindedProgrammesAreListedAndRemoved() {
        Reply<java.util.LinkedHashMap<String, Channel>> channels = new Reply<>();
        // Loads all available channels and keeps the one keyed ch_zwei, whose programmes supply
        // the event to remind.
        Channel zwei = channels.send(ChannelsRequest.allAvailableChannels(profile, channels, channels)).get("ch_zwei");
        Reply<List<TimeEventGroup>> events = new Reply<>();
        Media next = null;
        for (TimeEventGroup group : events.send(new ChannelWithEventsRequest(zwei, events, events))) {
            for (Media event : group.events) {
                // Picks the first event, in group then event order, that starts more than two
                // hours after the Traxis clock's current time, so the reminder is for a programme
                // still ahead.
                if (next == null && event.startsAt.isAfter(TraxisClock.getInstance().getDateTime().plusHours(2))) {
                    next = event;
                }
            }
        }
        Reply<Boolean> added = new Reply<>();
        // The server must confirm the new reminder with true before the UI is checked.
        assertTrue(added.send(EventReminderRequest.createReminder(next.id, profile, added, added)));

        // the watchlist landing lists it in its TV content row, which opens the whole list
        WatchlistLandingActivity landing = Robolectric.buildActivity(WatchlistLandingActivity.class,
                WatchlistLandingActivity.createIntent()).setup().get();
        View tvRow = landing.findViewById(R.id.tv_events_list);
        // The TV row becomes visible once the landing has loaded reminders; its first item must be
        // the reminded event.
        App.await("the landing's TV content", () -> tvRow.getVisibility() == View.VISIBLE);
        // A separate final copy is needed because next is reassigned in the loop, and lambdas can
        // only capture effectively final locals.
        String id = next.id;
        assertEquals(id, ((Media) ((HListView) tvRow.findViewById(R.id.items_list)).getAdapter().getItem(0)).id);
        tvRow.performClick();
        WatchListItemsListActivity list = App.next(WatchListItemsListActivity.class);
        App.await("the reminded programme", () -> ids(list).contains(id));

        removeAll(list);
        // Asks the server for the profile's reminders on each poll until the list comes back
        // empty.
        App.await("no reminders on the server", () -> {
            Reply<List<Reminder>> reminders = new Reply<>();
            return reminders.send(new GetEventRemindersRequest(profile, reminders, reminders)).isEmpty();
        });
    }

    @Test
    public void movieToggledOnTheWatchlistIsListedAndRemoved() {
        MovieDetailActivity detail = Robolectric.buildActivity(MovieDetailActivity.class, MovieDetailActivity.createIntent("m_action")).setup().get();
        // The button is looked up on every poll because it may not exist until the detail view is
        // built, and it counts only once visible.
        App.await("the wishlist button", () -> detail.findViewById(R.id.wishlist_btn) != null
                && detail.findViewById(R.id.wishlist_btn).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.wishlist_btn).performClick();
        // Requires both that the server handled the wishlist call and that m_action now appears in
        // the server's wishlist.
        App.await("the movie on the wishlist", () -> App.traxis().handled("create_title_on_wishlist") > 0 && onWishlist().contains("m_action"));

        // as the home quicklink and the movies pages open it
        detail.startActivity(WatchListItemsListActivity.createIntentForMovies());
        WatchListItemsListActivity list = App.next(WatchListItemsListActivity.class);
        App.await("the movie in the list", () -> ids(list).contains("m_action"));
        removeAll(list);
        App.await("an empty wishlist", () -> onWishlist().isEmpty());
        // After the wait, the wishlist must be exactly empty, not merely missing m_action.
        assertEquals(new ArrayList<String>(), onWishlist());
    }

    /**
     * Fetches all wishlist movies for the profile and names each by its titleId when present, else
     * by id, so m_action matches however the server stores it.
     */
    private List<String> onWishlist() {
        Reply<List<Media>> reply = new Reply<>();
        List<String> ids = new ArrayList<>();
        for (Media movie : reply.send(GetWishListRequest.allMovies(profile, reply, reply))) {
            ids.add(movie.titleId != null ? movie.titleId : movie.id);
        }
        return ids;
    }
}
