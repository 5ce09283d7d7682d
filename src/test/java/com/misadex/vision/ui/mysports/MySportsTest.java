/*
 * Drives the MySports screens through a signed-in MainActivity under Robolectric and checks what
 * they show against the Traxis and SSO servers reached through App. Each test signs in, opens the
 * landing page with openLanding, then follows one path: the games guide, the navigation, the live
 * detail, the club choice, or the settings subscription page. Screens fill from asynchronous
 * answers, so every step waits with App.await before it asserts. Counters read from
 * App.traxis().handled before an action and compared after it let a test see its own requests
 * rather than totals. Server changes such as an added profile or subscription are undone in
 * finally blocks.
 */
package com.misadex.vision.ui.mysports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ch.brironex.tv.data.traxis.model.MySportsTeam;
import ch.brironex.tv.traxis.model.MySportsEvent;

import com.android.volley.Request;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.sso.SSO;
import com.misadex.vision.testing.App;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.BlockChannelRequest;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.login.LoginActivity;
import com.misadex.vision.ui.player.LivePlayerActivity;
import com.misadex.vision.ui.settings.SettingsDetailActivity;

import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.sso.SsoStandIn;

/** The MySports screens as the app opens them, against the sign-in and Traxis stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MySportsTest {

    /**
     * The landing's requests outlive a test (its provider adds them untagged, so the screens never cancel
     * them): they are cancelled here, so none answers into the next test.
     */
    @After
    public void cancelPendingRequests() {
        // The predicate returns true for every request, so each pending request on both queues is
        // cancelled whatever its tag.
        Traxis.getDefaultQueue().cancelAll(request -> true);
        SSO.getDefaultQueue().cancelAll(request -> true);
    }

    /** MySports from the menu: the landing page once its content is shown. */
    private static View openLanding(MainActivity main) {
        // The click only starts the fragment change; the landing fragment and its view appear
        // later, hence the waits below.
        main.findViewById(R.id.menu_my_sports).performClick();
        // The fragment can be in place before its view is created, so both must be non-null before
        // the view is read.
        App.await("the MySports landing page", () -> landing(main) != null && landing(main).getView() != null);
        View view = landing(main).getView();
        // The content container shows for a profile that may see the sports channels and the
        // blocked notice for one that may not; waiting on either lets the blocked-child test use
        // the same helper.
        App.await("the landing content", () -> view.findViewById(R.id.fragment_container).getVisibility() == View.VISIBLE
                || view.findViewById(R.id.sports_channels_blocked).getVisibility() == View.VISIBLE);
        return view;
    }

    /**
     * Returns null while R.id.content still holds any other fragment, so a previous screen counts
     * as not yet loaded.
     */
    private static Fragment landing(MainActivity main) {
        Fragment fragment = main.getFragmentManager().findFragmentById(R.id.content);
        return fragment instanceof MySportsLandingFragment ? fragment : null;
    }

    /**
     * Each section keeps its list under the shared id R.id.playlist, so the lookup starts inside
     * that section's container to pick the right one.
     */
    private static ListView playlist(View landing, int container) {
        return (ListView) landing.findViewById(container).findViewById(R.id.playlist);
    }

    /**
     * Depth-first over the manager's fragments and then each one's child manager; returns the
     * first instance of type, or null when none is attached, so a fragment added through a child
     * manager is found too.
     */
    private static <T> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
            T child = find(fragment.getChildFragmentManager(), type);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    @Test
    public void landingShowsTheLiveMatchAndTheComingOnes() {
        View landing = openLanding(App.signInToMain());

        // The default profile is not blocked, so the notice stays hidden.
        assertEquals(View.GONE, landing.findViewById(R.id.sports_channels_blocked).getVisibility());
        // the live slot shows what runs now on the MySports channel
        TextView live = (TextView) landing.findViewById(R.id.live_event).findViewById(R.id.title);
        assertFalse(live.getText().toString().isEmpty());
        // the upcoming list and both editorial lists are filled
        for (int container : new int[]{R.id.playlist_upcoming, R.id.playlist_my_recommendations, R.id.playlist_recommendations}) {
            assertEquals(View.VISIBLE, landing.findViewById(container).getVisibility());
            // A count above zero shows the section's answer arrived and was adapted; visibility
            // alone would also pass with an empty list.
            assertTrue(playlist(landing, container).getAdapter().getCount() > 0);
        }
        // The landing must have asked the server for the channel with its current event at least
        // once.
        assertTrue(App.traxis().handled("get_my_sports_channel_with_current_event") > 0);
    }

    @Test
    public void childWhoseSportsChannelsAreBlockedSeesNoAccess() {
        // Adds a profile named "Lou" with PIN "5678" to the SSO server; it is removed in finally
        // so later tests see the original profile list.
        SsoStandIn.Profile child = App.sso().addProfile("Lou", true, "5678");
        try {
            LoginActivity login = App.launch();
            App.signIn(login);
            App.choose(login, "Lou");
            MainActivity main = App.next(MainActivity.class);
            // Read before sending, so the await below is met only by this block request's answer.
            int blocked = App.traxis().handled("update_blocked_channel");
            // Blocks channel "2541" in the current profile context, which after choosing Lou is
            // that profile's; the landing opened next must then show the blocked notice.
            Traxis.add(new BlockChannelRequest("2541", true, AuthManager.getInstance().getProfileContext()));
            App.await("the channel blocked", () -> App.traxis().handled("update_blocked_channel") > blocked);

            View landing = openLanding(main);

            assertEquals(View.VISIBLE, landing.findViewById(R.id.sports_channels_blocked).getVisibility());
            // With the notice shown, the sections' container must be hidden.
            assertEquals(View.GONE, landing.findViewById(R.id.fragment_container).getVisibility());
        } finally {
            App.sso().removeProfile(child.id);
        }
    }

    @Test
    public void gamesGuideListsTheComingEvents() {
        View landing = openLanding(App.signInToMain());

        // The upcoming section's "all" button starts the games guide as its own activity; App.next
        // returns it once started.
        landing.findViewById(R.id.playlist_upcoming).findViewById(R.id.button_all).performClick();
        MySportsGamesGuideActivity guide = App.next(MySportsGamesGuideActivity.class);

        // The list, then its adapter, then its rows arrive in that order, so each is checked
        // before the next is used.
        App.await("the guide's events", () -> {
            android.widget.AdapterView<?> list = guide.findViewById(R.id.list);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
        });
        // With events listed, the empty-guide text stays hidden.
        assertEquals(View.GONE, guide.findViewById(R.id.no_events_available_text).getVisibility());
    }

    @Test
    public void navigationOpensTheGuideOfALeague() {
        MainActivity main = App.signInToMain();
        openLanding(main);

        // the title in the action bar opens the MySports navigation
        main.getActionBar().getCustomView().findViewById(R.id.title).performClick();
        // Exactly two items are expected: the header at position 0 and the league at position 1,
        // which is clicked below.
        App.await("the navigation items", () -> {
            ListView list = main.findViewById(R.id.navigation_list);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 2;
        });
        ListView list = main.findViewById(R.id.navigation_list);
        // the league's header, then its page
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
        MySportsGamesGuideActivity guide = App.next(MySportsGamesGuideActivity.class);

        // The league's page is recognised by the action bar title "Table"; contentEquals compares
        // with the title's CharSequence without converting it.
        App.await("the league's title", () -> "Table".contentEquals(guide.getActionBar().getTitle()));
    }

    @Test
    public void liveEventDetailOffersWatchOnceThePassIsGranted() throws Exception {
        // the operator grants the monthly pass: the MySports channel may be watched
        App.traxis().subscribe("p_mysports_month", true);
        // The pass is withdrawn in finally, so later tests start without it.
        try {
            View landing = openLanding(App.signInToMain());
            View live = landing.findViewById(R.id.live_event);
            // The live slot's title is taken before the click; the detail title is then only
            // required to end with it.
            String title = ((TextView) live.findViewById(R.id.title)).getText().toString();
            live.performClick();
            MySportsDetailActivity detail = App.next(MySportsDetailActivity.class);

            App.await("the watch button", () -> {
                View watch = detail.findViewById(R.id.watch_btn);
                return watch != null && watch.getVisibility() == View.VISIBLE;
            });
            assertTrue(((TextView) detail.findViewById(R.id.title)).getText().toString().endsWith(title));
            detail.findViewById(R.id.watch_btn).performClick();
            // Robolectric records started intents instead of launching them; resolving the next
            // one through the package manager gives the activity it targets.
            Intent play = shadowOf(App.application()).getNextStartedActivity();
            assertEquals(LivePlayerActivity.class.getName(), App.application().getPackageManager()
                    .resolveActivity(play, 0).activityInfo.name);
        } finally {
            App.traxis().subscribe("p_mysports_month", false);
        }
    }

    @Test
    public void chosenClubIsSavedOnTheProfileAndItsPageOpens() {
        MainActivity main = App.signInToMain();
        View landing = openLanding(main);

        landing.findViewById(R.id.choose_my_team).performClick();
        // The dialog is found by searching child managers too; its list is read from its view, so
        // the view must exist as well.
        App.await("the club choice", () -> find(main.getFragmentManager(), MySportsTeamSelectionDialog.class) != null
                && find(main.getFragmentManager(), MySportsTeamSelectionDialog.class).getView() != null);
        MySportsTeamSelectionDialog dialog = find(main.getFragmentManager(), MySportsTeamSelectionDialog.class);
        ListView clubs = (ListView) dialog.getView().findViewById(R.id.list);
        // row 0 is "no club"; the clubs follow in the order their categories answered
        int row = 1;
        // The scan has no upper bound, so the test relies on "FC Nord" being among the clubs.
        while (!"FC Nord".equals(((MySportsTeam) clubs.getAdapter().getItem(row)).getName())) {
            row++;
        }
        clubs.performItemClick(clubs.getAdapter().getView(row, null, clubs), row, clubs.getAdapter().getItemId(row));
        // Read after choosing and before confirming, so only the save sent by the positive button
        // meets the await.
        int updates = App.traxis().handled("update_named_property");
        dialog.getView().findViewById(R.id.positive_button).performClick();
        App.await("favclub saved", () -> App.traxis().handled("update_named_property") > updates);

        // The landing's club name changes once the save is answered; waiting on the text covers
        // that delay.
        App.await("the club shown", () -> "FC Nord".contentEquals(((TextView) landing.findViewById(R.id.my_club_name)).getText()));
        landing.findViewById(R.id.my_club_logo).performClick();
        MySportsMyClubActivity club = App.next(MySportsMyClubActivity.class);
        // The club page fills asynchronously; the container and its name view may not exist yet,
        // so both are checked before the text.
        App.await("the club's page", () -> {
            View team = club.findViewById(R.id.my_team_container);
            TextView name = team == null ? null : team.findViewById(R.id.my_club_name);
            return name != null && "FC Nord".contentEquals(name.getText());
        });
        // the club's coming matches on the MySports channel
        ListView matches = club.findViewById(R.id.playlist);
        // Either an adapter or the no-matches notice ends the wait, but row 0 is read next, so the
        // test needs at least one match naming the club.
        App.await("the club's matches", () -> matches.getAdapter() != null
                || club.findViewById(R.id.no_upcoming_matches_info).getVisibility() == View.VISIBLE);
        assertTrue(((MySportsEvent) matches.getAdapter().getItem(0)).getTitle().contains("FC Nord"));
    }

    @Test
    public void subscriptionPageTellsWhetherAPassIsActive() throws Exception {
        MainActivity main = App.signInToMain();
        main.findViewById(R.id.menu_settings).performClick();
        // The settings menu appears after the click; its subscription entry is used as the sign
        // that it is ready.
        App.await("the settings menu", () -> main.findViewById(R.id.settings_subscription) != null);
        main.findViewById(R.id.settings_subscription).performClick();
        Activity settings = App.next(SettingsDetailActivity.class);

        // Without a pass the page shows the no-subscription label once its answer arrives.
        App.await("no active pass", () -> {
            View label = settings.findViewById(R.id.no_active_subscription_label);
            return label != null && label.getVisibility() == View.VISIBLE;
        });
        assertEquals(View.GONE, settings.findViewById(R.id.subscription_container).getVisibility());

        // the operator adds the monthly pass: the page shows it with its price, also when it comes back
        App.traxis().subscribe("p_mysports_month", true);
        try {
            // Going to the background and back makes the page show the pass added while it was
            // open, as the await below requires.
            App.toBackground(settings);
            App.toForeground(settings);
            App.await("the monthly pass", () -> settings.getString(R.string.my_sports_monthly_pass)
                    .contentEquals(((TextView) settings.findViewById(R.id.subscription_type)).getText()));
            assertEquals(View.VISIBLE, settings.findViewById(R.id.subscription_container).getVisibility());
            assertEquals(View.GONE, settings.findViewById(R.id.no_active_subscription_label).getVisibility());
            // Leaves the settings page and brings the main activity forward so its settings entry
            // can be clicked again.
            settings.onBackPressed();
            App.toForeground(main);

            // a page left before its answer comes (the queue holds its requests until then)
            Set<Request<?>> open = App.openTraxisRequests();
            // With the queue stopped, the page opened next sends its requests but gets no answer
            // before App.back closes it.
            Traxis.getDefaultQueue().stop();
            main.findViewById(R.id.settings_subscription).performClick();
            App.back(App.next(SettingsDetailActivity.class));
            // Restarting delivers the held answers to a page that is already gone; the steps below
            // require the next page to load normally after that.
            Traxis.getDefaultQueue().start();
            App.await("the page's answers", open::isEmpty);

            main.findViewById(R.id.settings_subscription).performClick();
            Activity again = App.next(SettingsDetailActivity.class);
            App.await("the monthly pass", () -> {
                TextView type = again.findViewById(R.id.subscription_type);
                return type != null && again.getString(R.string.my_sports_monthly_pass).contentEquals(type.getText());
            });
            // The price is shown as "29,90", with a comma as decimal separator.
            assertEquals("29,90", ((TextView) again.findViewById(R.id.price)).getText().toString());
            assertEquals(View.GONE, again.findViewById(R.id.no_active_subscription_label).getVisibility());
        } finally {
            App.traxis().subscribe("p_mysports_month", false);
        }
    }
}
