/*
 * Checks the home screen's rows and tiles against data from the Traxis server and the screens they
 * open. The phone test reads row headings from the HomeAdapter, clicks rows and quicklinks, and
 * uses opened() to read which activity each click asked to start. After watchFilm writes a
 * ten-minute bookmark for m_action and the last channel is stored, the phone test leaves home and
 * re-enters it so the new rows appear. The large-screen test accepts device registration in live
 * TV, returns home and finds tiles by their visible texts in the staggered grid; tearDown deletes
 * the bookmark after either test.
 */
package com.misadex.vision.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.Media;

import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.testing.App;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.BookmarkRequest;
import com.misadex.vision.traxis.requests.ChannelsRequest;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.epg.MediaDetailActivity;
import com.misadex.vision.ui.epg.MediaDetailTabletActivity;
import com.misadex.vision.ui.movies.MoviesCategoryActivity;
import com.misadex.vision.ui.movies.MovieDetailActivity;
import com.misadex.vision.ui.mysports.MySportsLandingFragment;
import com.misadex.vision.ui.settings.ProfilePreferences;
import com.misadex.vision.ui.watchlist.WatchListItemsListActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.traxis.TraxisServer.Reply;

/** The home screen as the sign-in opens it, on phones (a list) and on large screens (a staggered grid). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @After
    public void tearDown() {
        // the stand-in outlives the test: the bookmark a test made is taken back
        BookmarkRequest.delete(Traxis.getDefaultQueue(), "m_action");
        // Idles so the queued delete can be handled before the next test.
        App.idle(200);
    }

    /** The class of the next activity the app asked to start (the oldest not yet looked at). */
    private static String opened() {
        // Takes the intent off the shadow's queue, so each call consumes one start;
        // resolveActivity maps it to the activity class name.
        Intent intent = shadowOf(App.application()).getNextStartedActivity();
        return App.application().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }

    /** What the player leaves after ten minutes of a film. */
    private static void watchFilm() {
        // 600_000 ms is ten minutes, the position stored for m_action.
        BookmarkRequest.update(Traxis.getDefaultQueue(), "m_action", 600_000);
    }

    /** Leaves home for live TV and comes back through the menu, so home loads again. */
    private static void backHome(MainActivity main) {
        // Switching to live TV replaces home as the content; the idle lets that switch settle
        // before home is chosen again.
        main.findViewById(R.id.menu_tv).performClick();
        App.idle(500);
        main.findViewById(R.id.menu_home).performClick();
    }

    /** Home's list (phones) or grid (large screens), once home is the content and has loaded. */
    private static View home(MainActivity main) {
        // Returns null until home's fragment is the content, has a view and shows its list, so
        // awaits can poll it while home reloads; the list is looked up under the current
        // fragment's view, so a list from an earlier view is not returned.
        android.app.Fragment content = main.getFragmentManager().findFragmentById(R.id.content);
        View list = content instanceof HomeFragment && content.getView() != null ? content.getView().findViewById(R.id.list) : null;
        return list != null && list.isShown() ? list : null;
    }

    private static HomeAdapter rows(MainActivity main) {
        // The ListView cast fits only the phone layout; on large screens the list is a
        // StaggeredGridView.
        return (HomeAdapter) ((ListView) home(main)).getAdapter();
    }

    private static List<String> headings(HomeAdapter rows) {
        List<String> headings = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            // One heading per adapter item, in adapter order.
            headings.add(rows.getItem(i).heading);
        }
        return headings;
    }

    @Test
    public void phoneRowsComeFromTheStandInAndOpenTheirScreens() {
        MainActivity main = App.signInToMain();
        ListView list = (ListView) main.findViewById(R.id.list);
        App.await("the home rows", list::isShown);
        HomeAdapter rows = (HomeAdapter) list.getAdapter();
        List<String> headings = headings(rows);
        assertTrue(headings.toString(), headings.contains("Most watched yesterday"));
        assertTrue(headings.contains("Most watched last week"));
        assertTrue(headings.contains("Trailer: Night Chase (Trailer)"));
        // the personal page's promotion and tip
        assertTrue(headings.contains("Night Chase"));
        assertTrue(headings.contains("Silent Valley. "));

        int yesterday = headings.indexOf("Most watched yesterday");
        assertEquals("FC Nord - SC Süd", rows.getItem(yesterday).name);
        // The row is clicked with a null view, passing only its position and id.
        list.performItemClick(null, yesterday, rows.getItemId(yesterday));
        assertEquals(MediaDetailActivity.class.getName(), opened());
        int tip = headings.indexOf("Silent Valley. ");
        list.performItemClick(null, tip, rows.getItemId(tip));
        assertEquals(MovieDetailActivity.class.getName(), opened());

        watchFilm();
        // and what the live player leaves after a channel (it stores it, as LivePlayerActivity does)
        Reply<LinkedHashMap<String, Channel>> channels = new Reply<>();
        // Fetches the channel map from the server and picks ch_zwei, whose name Zwei the
        // quicklinks must show later.
        Channel zwei = channels.send(new ChannelsRequest(AuthManager.getInstance().getProfileContext(), channels, channels)).get("ch_zwei");
        ProfilePreferences.writeLastChannel(App.application(), zwei);
        backHome(main);
        // home builds its view and rows anew
        App.await("the film to continue", () -> home(main) != null && headings(rows(main)).contains("Continue watching: Night Chase"));
        assertTrue(headings(rows(main)).stream().anyMatch(h -> h.startsWith("Because you watched Night Chase: ")));
        // The list reference is refreshed to the rebuilt view.
        list = (ListView) home(main);

        // the quicklinks: top 100, TV guide, watchlist, MySports and the last channel
        main.findViewById(R.id.tab_quicklinks).performClick();
        ListView quicklinks = list;
        // The quicklinks tab shows a single row holding a grid, which the count of 1 below
        // confirms.
        App.await("the quicklinks", () -> quicklinks.getChildCount() > 0 && quicklinks.getChildAt(0).findViewById(R.id.grid_view) != null);
        GridView links = (GridView) list.getChildAt(0).findViewById(R.id.grid_view);
        assertEquals(1, list.getCount());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < links.getAdapter().getCount(); i++) {
            Media link = (Media) links.getAdapter().getItem(i);
            // Items of type 1 are named after their channel, which is how the last channel shows
            // up as Zwei; other items use their own name.
            names.add(link.type == 1 ? link.channel.name : link.name);
        }
        assertTrue(names.toString(), names.containsAll(List.of("Top Movies", "TV guide", "Watchlist", "MySports", "Zwei")));
        // Each click's started activity is read at once so opened() pairs it with that click.
        // MySports replaces the content fragment instead of starting an activity, hence the await.
        click(links, names.indexOf("Top Movies"));
        assertEquals(MoviesCategoryActivity.class.getName(), opened());
        click(links, names.indexOf("Watchlist"));
        assertEquals(WatchListItemsListActivity.class.getName(), opened());
        click(links, names.indexOf("MySports"));
        App.await("MySports", () -> main.getFragmentManager().findFragmentById(R.id.content) instanceof MySportsLandingFragment);
    }

    private static void click(AdapterView<?> links, int position) {
        // Passes a null view, so listeners get only the position and the adapter's id.
        links.performItemClick(null, position, links.getAdapter().getItemId(position));
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenGridShowsTheLastChannelInItsPlayer() {
        MainActivity main = App.signInToMain();
        assertTrue(AuthManager.getDevice().isLarge());
        View grid = main.findViewById(R.id.list);
        assertTrue(grid instanceof StaggeredGridView);
        App.await("the home grid", grid::isShown);

        watchFilm();
        // live TV offers to register this device, which the player in home's tile needs, and then
        // plays the first channel
        main.findViewById(R.id.menu_tv).performClick();
        App.await("the device registration", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.positive_button).performClick();
        // Waits until a last channel is stored for the signed-in profile before returning home.
        App.await("the channel to play", () -> new ProfilePreferences(App.application(),
                AuthManager.getInstance().getProfileContext().userInfo).getLastChannel() != null);
        main.findViewById(R.id.menu_home).performClick();
        // Home is ready once its grid shows a text starting with "Now on Eins HD: ".
        App.await("the last channel's player", () -> home(main) != null
                && texts(home(main)).stream().anyMatch(t -> t.startsWith("Now on Eins HD: ")));
        // The grid is fetched again because home rebuilt its view.
        grid = home(main);
        List<String> texts = texts(grid);
        assertTrue(texts.toString(), texts.containsAll(List.of("Most watched yesterday", "Most watched last week",
                "Trailer: Night Chase (Trailer)", "Continue watching: Night Chase", "Top Movies", "Watchlist", "MySports")));

        // a tile opens its screen, the large one
        tile(grid, "Most watched yesterday").performClick();
        assertEquals(MediaDetailTabletActivity.class.getName(), opened());
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Depth-first collection of the texts of shown TextViews. Hidden ones are skipped, and a
        // TextView's own children are never visited because TextView is checked before ViewGroup.
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The grid cell (a direct child of a column) holding a text. */
    private static View tile(View grid, String text) {
        // Only the grid's first child is searched, as a row whose children are columns. A tile is
        // the column child whose subtree texts contain the text exactly, and an AssertionError
        // reports when none does.
        ViewGroup row = (ViewGroup) ((ViewGroup) grid).getChildAt(0);
        for (int c = 0; c < row.getChildCount(); c++) {
            ViewGroup column = (ViewGroup) row.getChildAt(c);
            for (int i = 0; i < column.getChildCount(); i++) {
                if (texts(column.getChildAt(i)).contains(text)) {
                    return column.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no tile " + text);
    }
}
