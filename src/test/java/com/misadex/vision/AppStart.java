package com.misadex.vision;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.utils.TraxisClock;

import com.android.volley.Request;
import com.misadex.vision.testing.App;
import com.misadex.vision.testing.Screens;
import com.misadex.vision.traxis.rules.RecordRules;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.common.ContinueWatchingActivity;
import com.misadex.vision.ui.common.EventView;
import com.misadex.vision.ui.common.PeopleGridView;
import com.misadex.vision.ui.common.QLVActivityIndicator;
import com.misadex.vision.ui.epg.ChannelDetailActivity;
import com.misadex.vision.ui.epg.MediaDetailActivity;
import com.misadex.vision.ui.epg.TimePickerFragment;
import com.misadex.vision.ui.events.EventChannelAdapter;
import com.misadex.vision.ui.login.LoginActivity;
import com.misadex.vision.ui.movies.MovieDetailActivity;
import com.misadex.vision.ui.movies.MoviesMyContentFragment;
import com.misadex.vision.ui.mysports.MySportsDetailActivity;
import com.misadex.vision.ui.mysports.MySportsGamesGuideActivity;
import com.misadex.vision.ui.mysports.MySportsMyClubActivity;
import com.misadex.vision.ui.mysports.MySportsTeamSelectionDialog;
import com.misadex.vision.ui.player.PvrPlayerActivity;
import com.misadex.vision.ui.player.TelviNexPlayer;
import com.misadex.vision.ui.player.VodPlayerActivity;
import com.misadex.vision.ui.player.VodPlayerActivityTest;
import com.misadex.vision.ui.recordings.RecordingsActivity;
import com.misadex.vision.ui.recordings.RecordingsListFragment;
import com.misadex.vision.ui.recordings.SingleRecordingDialogFragment;
import com.misadex.vision.ui.search.FilterOnWorkerThread;
import com.misadex.vision.ui.search.PredictionsAdapter;
import com.misadex.vision.ui.search.SearchActivity;
import com.misadex.vision.ui.settings.EditChannelListActivity;
import com.misadex.vision.ui.settings.SettingsDetailActivity;
import com.misadex.vision.ui.watchlist.WatchListItemsListActivity;
import com.misadex.vision.ui.watchlist.WatchlistLandingActivity;
import com.misadex.vision.ui.wizard.ProfileWizardActivity;
import com.misadex.vision.ui.wizard.WizardLazyFragmentPagerAdapter;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (not part of the test run; see the README): the stand-in servers, then QLVision and the
 * launcher LoginActivity under Robolectric, signed in with the stand-in's account, following each
 * activity the app starts. It walks every menu point and the screens each leads to, once; each screen's
 * visible texts are printed and its screenshot is saved under app/target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FilterOnWorkerThread.class)
public class AppStart {

    private int step;

    /** Prints the screen's texts and saves its screenshot, numbered in the order of the walk. */
    private void show(String name, Activity activity) {
        show(name, activity.getWindow().getDecorView());
    }

    private void show(String name, View root) {
        Screens.show(String.format("%02d-%s", ++step, name), root);
    }

    /** Shows the dialog on top, once it is laid out. */
    private void show(String name, Dialog dialog) {
        App.idle(200);
        show(name, dialog.getWindow().getDecorView());
    }

    /** Taps a view as a user does; what the app started before is forgotten, so App.next gets what this tap starts. */
    private static void tap(View view) {
        shadowOf(App.application()).clearNextStartedActivities();
        view.performClick();
    }

    /** Taps a row of a list as a user does. */
    private static void tapRow(AdapterView<?> list, int row) {
        shadowOf(App.application()).clearNextStartedActivities();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
    }

    /** The first view of the type in the tree, or null. */
    private static <T extends View> T first(View view, Class<T> type) {
        List<T> views = all(view, type);
        return views.isEmpty() ? null : views.get(0);
    }

    /** The views of the type in the tree, in drawing order. */
    private static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> views = new ArrayList<>();
        if (type.isInstance(view)) {
            views.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views.addAll(all(((ViewGroup) view).getChildAt(i), type));
        }
        return views;
    }

    /** Waits for the player's stream (the device makes its surface once the view is laid out). */
    private static void play(TelviNexPlayer player) {
        VodPlayerActivityTest.makeSurface(player);
        App.await("playback", player::isPlaying);
    }

    private static Fragment content(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content);
    }

    /** The TV guide's list, once it shows programmes by channel. */
    private static ListView guide(MainActivity main) {
        ListView list = main.findViewById(R.id.event_list);
        return list != null && list.getAdapter() instanceof EventChannelAdapter ? list : null;
    }

    /** The row and the place in it of the first programme in the guide that has ended and may still be recorded, or null. */
    private static int[] recordable(ListView guide) {
        for (int i = 0; i < guide.getAdapter().getCount(); i++) {
            List<Media> events = ((EventChannelAdapter) guide.getAdapter()).getItem(i).events;
            for (int j = 0; j < events.size(); j++) {
                if (RecordRules.allowEventRecording(events.get(j)) && TraxisClock.getInstance().isBeforeNow(events.get(j).endsAt)) {
                    return new int[] {i, j};
                }
            }
        }
        return null;
    }

    /** The shown fragment of the type in the activity (or in one of its fragments), or null. */
    private static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        List<Fragment> fragments = new ArrayList<>(activity.getFragmentManager().getFragments());
        for (int i = 0; i < fragments.size(); i++) {
            if (type.isInstance(fragments.get(i)) && fragments.get(i).getView() != null) {
                return type.cast(fragments.get(i));
            }
            fragments.addAll(fragments.get(i).getChildFragmentManager().getFragments());
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(App.activityName(intent));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void start() throws Exception {
        for (File old : Screens.DIR.exists() ? Screens.DIR.listFiles() : new File[0]) {
            old.delete();
        }
        System.out.println("sign-in stand-in at " + App.sso().host() + ", Traxis stand-in at " + App.traxis().host());
        LoginActivity login = App.launch();
        App.await("the login form", () -> login.findViewById(R.id.login_id) != null && login.findViewById(R.id.login_id).isShown());
        show("login", login);
        App.signIn(login);
        show("choose-profile", login);
        App.choose(login, App.ACCOUNT.getProperty("main.nickname"));
        MainActivity main = App.next(MainActivity.class);
        App.idle(3000);
        show("home", main);

        // live TV first asks to register this device (get_cpe, then create_cpe), then the first channel plays
        main.onMenuEntryClick(R.id.menu_tv);
        show("tv-register", App.dialog());
        App.dialog().findViewById(R.id.positive_button).performClick();
        App.await("the channel's stream", () -> main.findViewById(R.id.player) != null);
        play(main.findViewById(R.id.player));
        App.idle(1000);
        show("tv-playing", main);
        // the player's zoom button: the live player full screen, and its back button out of it
        tap(main.findViewById(R.id.maximize_btn));
        App.idle(1000);
        show("tv-full-screen", main);
        tap(main.findViewById(R.id.back_btn));
        App.idle(1000);

        // the TV guide, a channel's programmes from its logo, an event's detail and its watch button
        main.findViewById(R.id.menu_epg).performClick();
        App.await("the programmes by channel", () -> guide(main) != null && guide(main).getChildCount() > 1);
        show("epg", main);
        tap(guide(main).getChildAt(1).findViewById(R.id.event_group_logo));
        ChannelDetailActivity channel = App.next(ChannelDetailActivity.class);
        App.idle(2000);
        show("channel-detail", channel);
        App.back(channel);
        App.await("the programmes again", () -> guide(main) != null && first(guide(main).getChildAt(0), EventView.class) != null);
        tap(first(guide(main).getChildAt(0), EventView.class));
        MediaDetailActivity event = App.next(MediaDetailActivity.class);
        App.await("the watch button", () -> event.findViewById(R.id.watch_btn).isShown());
        show("event-detail", event);
        tap(event.findViewById(R.id.watch_btn));
        App.backTo(main, App.startedIntent());
        App.await("the event's channel", () -> main.findViewById(R.id.player) != null);
        play(main.findViewById(R.id.player));
        App.idle(1000);
        show("event-watch-live", main);

        // a programme that ended within the replay window, found with the guide's time picker, recorded from its detail
        main.findViewById(R.id.menu_epg).performClick();
        App.await("the programmes by channel", () -> guide(main) != null && guide(main).getChildCount() > 1);
        int[] ended = null;
        for (int hours = 1; ended == null && hours <= 2; hours++) {
            main.findViewById(R.id.tab_time).performClick();
            View picker = fragment(main, TimePickerFragment.class).getView();
            TimePicker time = picker.findViewById(R.id.timepicker);
            time.setHour(Math.max(0, TraxisClock.getInstance().getDateTime().withZone(DateTimeZone.getDefault()).getHourOfDay() - hours));
            time.setMinute(0);
            picker.findViewById(R.id.action_ok).performClick();
            App.idle(2000);
            App.await("the earlier programmes", () -> guide(main) != null && guide(main).getChildCount() > 1);
            ended = recordable(guide(main));
        }
        show("epg-earlier", main);
        View channelRow = guide(main).getAdapter().getView(ended[0], null, guide(main));
        tap(all(channelRow, EventView.class).get(ended[1]));
        MediaDetailActivity past = App.next(MediaDetailActivity.class);
        // the detail's actions are in its menu drawer
        App.await("the record button", () -> past.findViewById(R.id.btn_record).getVisibility() == View.VISIBLE);
        shadowOf(past).clickMenuItem(R.id.action_menu);
        App.idle(1000);
        show("event-detail-actions", past);
        tap(past.findViewById(R.id.btn_record));
        App.await("the recording dialog", () -> fragment(past, SingleRecordingDialogFragment.class) != null);
        show("record-dialog", fragment(past, SingleRecordingDialogFragment.class).getDialog());
        tap(fragment(past, SingleRecordingDialogFragment.class).getView().findViewById(R.id.ok));
        App.idle(2000);
        show("event-recorded", past);
        App.back(past);

        // movies: the landing, a film's detail, the watchlist toggle, the VOD player; my content and the watchlist
        main.findViewById(R.id.menu_movies).performClick();
        App.await("the movies landing", () -> main.findViewById(R.id.playlists) != null
                && ((ListView) main.findViewById(R.id.playlists)).getAdapter() != null);
        show("movies", main);
        ListView landing = main.findViewById(R.id.playlists);
        View row = landing.getChildAt(0);
        shadowOf(App.application()).clearNextStartedActivities();
        ((HListView) row.findViewById(R.id.movies)).performItemClick(null, 0, 0);
        MovieDetailActivity movie = App.next(MovieDetailActivity.class);
        App.await("the film's detail", () -> ((TextView) movie.findViewById(R.id.title)).length() > 0);
        show("movie-detail", movie);
        tap(movie.findViewById(R.id.wishlist_btn));
        App.idle(1000);
        show("movie-on-watchlist", movie);
        Set<Request<?>> requests = App.openTraxisRequests();
        tap(movie.findViewById(R.id.watch_btn));
        VodPlayerActivity vod = App.next(VodPlayerActivity.class);
        // the device check answers while the film opens; the player then opens its stream anew
        App.await("the player's requests", requests::isEmpty);
        play(vod.findViewById(R.id.player));
        App.idle(1000);
        show("vod-player", vod);
        // the film watched to its end (the seek bar dragged close to it): what to watch next
        TelviNexPlayer film = vod.findViewById(R.id.player);
        film.seekTo(film.getDuration() - 2000);
        ContinueWatchingActivity next = App.next(ContinueWatchingActivity.class);
        App.idle(2000);
        show("continue-watching", next);
        App.back(next);
        // a person of the film's cast searched for
        PeopleGridView cast = movie.findViewById(R.id.actors_grid);
        shadowOf(App.application()).clearNextStartedActivities();
        cast.performItemClick(cast.getChildAt(0), 0, 0);
        SearchActivity person = App.next(SearchActivity.class);
        App.await("the search results", () -> ((ListView) person.findViewById(R.id.result_list)).getCount() > 0);
        show("search-cast", person);
        App.back(person);
        App.back(movie);
        // each row's "show all": its category, or all movies by letter and genre
        for (int i = 0; i < landing.getAdapter().getCount(); i++) {
            View category = landing.getAdapter().getView(i, null, landing);
            tap(category.findViewById(R.id.show_all_btn));
            Intent all = App.startedIntent();
            Activity grid = App.open(activityClass(all), all);
            App.idle(2000);
            show("movies-show-all-" + ((TextView) category.findViewById(R.id.title)).getText().toString().replace(' ', '-'), grid);
            App.back(grid);
        }
        // my content: the watchlist row and its list; the watchlist landing, opened through its intent action
        main.findViewById(R.id.tab_my_content).performClick();
        App.await("my content", () -> fragment(main, MoviesMyContentFragment.class) != null
                && ((ListView) fragment(main, MoviesMyContentFragment.class).getView().findViewById(R.id.playlists)).getCount() > 0);
        show("movies-my-content", main);
        ListView mine = fragment(main, MoviesMyContentFragment.class).getView().findViewById(R.id.playlists);
        tap(mine.getAdapter().getView(0, null, mine).findViewById(R.id.show_all_btn));
        WatchListItemsListActivity watchlist = App.next(WatchListItemsListActivity.class);
        App.idle(2000);
        show("watchlist", watchlist);
        App.back(watchlist);
        main.startActivity(WatchlistLandingActivity.createIntent());
        WatchlistLandingActivity watchlistLanding = App.next(WatchlistLandingActivity.class);
        App.idle(2000);
        show("watchlist-landing", watchlistLanding);
        App.back(watchlistLanding);

        // search: a query typed in the menu's search field, a suggestion, the results and one of them
        main.onMenuEntryClick(R.id.menu_search);
        App.await("the search field", () -> main.getLeftDrawer().findViewById(R.id.search_input) != null);
        ((EditText) main.getLeftDrawer().findViewById(R.id.search_input)).setText("lena");
        ListView suggestions = (ListView) ((ViewGroup) main.getFragmentManager().findFragmentByTag("SidebarSearch").getView()).getChildAt(1);
        App.await("suggestions", () -> !((PredictionsAdapter) suggestions.getAdapter()).isLoading()
                && !((PredictionsAdapter) suggestions.getAdapter()).areResultsFromHistory() && suggestions.getCount() > 0);
        show("search-suggestions", main);
        DrawerLayout menu = main.findViewById(R.id.drawer_layout);
        App.await("the menu open", () -> menu.isDrawerOpen(Gravity.START)); // as the user sees it, before a tap
        tapRow(suggestions, 0);
        App.await("the search results", () -> main.findViewById(R.id.result_list) != null
                && ((ListView) main.findViewById(R.id.result_list)).getCount() > 0);
        App.idle(1000);
        show("search-results", main);
        tapRow(main.findViewById(R.id.result_list), 0);
        Intent result = App.startedIntent();
        Activity found = App.open(activityClass(result), result);
        App.idle(2000);
        show("search-result-detail", found);
        App.back(found);

        // recordings: the library, the recorded list, the recording's detail and its playback
        main.findViewById(R.id.menu_recordings).performClick();
        App.await("the recordings landing page", () -> main.findViewById(R.id.recorded) != null);
        App.idle(1000);
        show("recordings", main);
        tap(main.findViewById(R.id.recorded));
        RecordingsActivity recorded = App.next(RecordingsActivity.class);
        RecordingsListFragment list = (RecordingsListFragment) recorded.getFragmentManager().findFragmentById(R.id.recordings_list_container);
        App.await("the recorded list", () -> list.getListAdapter() != null && list.getListAdapter().getCount() > 0);
        show("recordings-recorded", recorded);
        tapRow(list.getListView(), 0);
        MediaDetailActivity recording = App.next(MediaDetailActivity.class);
        App.await("the watch button", () -> recording.findViewById(R.id.watch_btn).isShown());
        show("recording-detail", recording);
        tap(recording.findViewById(R.id.watch_btn));
        PvrPlayerActivity pvr = App.next(PvrPlayerActivity.class);
        play(pvr.findViewById(R.id.player));
        App.idle(1000);
        show("pvr-player", pvr);
        App.back(pvr);
        App.back(recording);
        App.back(recorded);

        // MySports as the stand-in's customer sees it, without the pass (the tests grant it): the landing, the
        // games guide, the live match's detail (no watch, the hint about the missing subscription), my club
        main.findViewById(R.id.menu_my_sports).performClick();
        App.await("the MySports landing", () -> main.findViewById(R.id.live_event) != null
                && main.findViewById(R.id.live_event).isShown());
        show("mysports", main);
        tap(main.findViewById(R.id.playlist_upcoming).findViewById(R.id.button_all));
        MySportsGamesGuideActivity games = App.next(MySportsGamesGuideActivity.class);
        App.await("the guide's events", () -> games.findViewById(R.id.list) != null
                && ((android.widget.AdapterView<?>) games.findViewById(R.id.list)).getAdapter() != null
                && ((android.widget.AdapterView<?>) games.findViewById(R.id.list)).getAdapter().getCount() > 0);
        show("mysports-games-guide", games);
        App.back(games);
        tap(main.findViewById(R.id.live_event));
        MySportsDetailActivity match = App.next(MySportsDetailActivity.class);
        App.await("the subscription hint", () -> match.findViewById(R.id.entitlements_info) != null
                && match.findViewById(R.id.entitlements_info).isShown());
        show("mysports-detail", match);
        Set<Request<?>> reload = App.openTraxisRequests();
        App.back(match);
        // the landing loads anew (its club part is made anew with it) before the user chooses a club
        App.await("the landing again", () -> reload.isEmpty() && main.findViewById(R.id.choose_my_team).isShown());
        tap(main.findViewById(R.id.choose_my_team));
        App.await("the club choice", () -> fragment(main, MySportsTeamSelectionDialog.class) != null);
        MySportsTeamSelectionDialog clubs = fragment(main, MySportsTeamSelectionDialog.class);
        show("mysports-choose-club", clubs.getDialog());
        tapRow(clubs.getView().findViewById(R.id.list), 1);
        tap(clubs.getView().findViewById(R.id.positive_button));
        App.await("the club shown", () -> ((TextView) main.findViewById(R.id.my_club_name)).length() > 0);
        tap(main.findViewById(R.id.my_club_logo));
        MySportsMyClubActivity club = App.next(MySportsMyClubActivity.class);
        App.idle(2000);
        show("mysports-my-club", club);
        App.back(club);

        // settings: the hub and each of its entries (those behind the management PIN ask for it once)
        main.findViewById(R.id.menu_settings).performClick();
        App.await("the settings menu", () -> main.findViewById(R.id.settings_account_info) != null);
        show("settings", main);
        for (int entry : new int[] {R.id.settings_account_info, R.id.settings_subscription, R.id.settings_time_shifted_tv,
                R.id.settings_profile_information, R.id.settings_color_scheme, R.id.settings_my_club,
                R.id.settings_personal_recommendation, R.id.settings_parental_control, R.id.settings_channel_lists,
                R.id.settings_language_and_contents}) {
            Dialog before = ShadowDialog.getLatestDialog();
            tap(main.findViewById(entry));
            App.await("the page or the PIN prompt", () -> shadowOf(App.application()).peekNextStartedActivity() != null
                    || ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
            if (shadowOf(App.application()).peekNextStartedActivity() == null) {
                show("settings-pin", App.dialog());
                App.enterPin(App.ACCOUNT.getProperty("main.pin"));
            }
            SettingsDetailActivity page = App.next(SettingsDetailActivity.class);
            App.await("the page", () -> content(page) != null && content(page).getView() != null);
            App.idle(1000);
            App.await("the page's content", () -> first(page.getWindow().getDecorView(), QLVActivityIndicator.class) == null
                    || !first(page.getWindow().getDecorView(), QLVActivityIndicator.class).isShown());
            show("settings-" + main.getResources().getResourceEntryName(entry).substring("settings_".length()), page);
            App.back(page);
        }

        // a new channel list, named and filled in its editor
        tap(main.findViewById(R.id.settings_channel_lists));
        SettingsDetailActivity lists = App.next(SettingsDetailActivity.class);
        App.await("the channel lists", () -> lists.findViewById(R.id.btn_create_channel_list).isEnabled());
        Dialog previous = ShadowDialog.getLatestDialog();
        tap(lists.findViewById(R.id.btn_create_channel_list));
        App.await("the name dialog", () -> ShadowDialog.getLatestDialog() != previous && App.dialog().findViewById(R.id.input) != null);
        ((EditText) App.dialog().findViewById(R.id.input)).setText("Favourites");
        App.dialog().findViewById(R.id.positive_button).performClick();
        EditChannelListActivity edit = App.next(EditChannelListActivity.class);
        ListView channels = edit.findViewById(android.R.id.list);
        App.await("the channels to add", () -> channels.getCount() > 1);
        channels.performItemClick(channels.getChildAt(0), 0, 0);
        show("channel-list-editor", edit);
        shadowOf(edit).clickMenuItem(R.id.action_ok);
        App.idle(1000);
        App.back(edit);
        App.back(lists);

        // the create-profile wizard from the menu's last profile row, page by page; its end signs in to the new profile
        ListView profiles = main.findViewById(R.id.profile_list);
        App.await("the menu's profiles", () -> profiles.getAdapter() != null && profiles.getAdapter().getCount() > 1);
        tapRow(profiles, profiles.getAdapter().getCount() - 1);
        ProfileWizardActivity wizard = App.next(ProfileWizardActivity.class);
        show("wizard-pin", App.dialog());
        App.enterPin(App.ACCOUNT.getProperty("main.pin"));
        ViewPager pager = wizard.findViewById(R.id.pager);
        App.await("the first page", () -> pager.isShown() && wizard.findViewById(R.id.profile_name) != null);
        WizardLazyFragmentPagerAdapter pages = (WizardLazyFragmentPagerAdapter) pager.getAdapter();
        while (pager.getCurrentItem() < WizardLazyFragmentPagerAdapter.WIZARD_PAGE_FINISH) {
            int page = pager.getCurrentItem();
            View view = pages.getItem(page).getView();
            if (page == WizardLazyFragmentPagerAdapter.WIZARD_PAGE_NAME) {
                ((TextView) view.findViewById(R.id.profile_name)).setText("Lea");
            } else if (page == WizardLazyFragmentPagerAdapter.WIZARD_PAGE_PIN) {
                ViewGroup pin = view.findViewById(R.id.pin);
                ((EditText) pin.getChildAt(pin.getChildCount() - 1)).setText("5678");
            } else if (page == WizardLazyFragmentPagerAdapter.WIZARD_PAGE_CONTACT) {
                Dialog before = ShadowDialog.getLatestDialog();
                tap(view.findViewById(R.id.email));
                App.await("the e-mail dialog", () -> ShadowDialog.getLatestDialog() != before && App.dialog().findViewById(R.id.input) != null);
                ((EditText) App.dialog().findViewById(R.id.input)).setText("lea@example.org");
                App.dialog().findViewById(R.id.positive_button).performClick();
            }
            show("wizard-page-" + page, wizard);
            view.findViewById(R.id.action_ok).performClick();
            App.await("the page after " + page, () -> pager.getCurrentItem() > page);
            App.idle(1000); // the pager's scroll to it settles
        }
        View finish = pages.getItem(WizardLazyFragmentPagerAdapter.WIZARD_PAGE_FINISH).getView();
        App.await("the new profile", () -> finish.findViewById(R.id.action_ok).hasOnClickListeners());
        show("wizard-finish", wizard);
        tap(finish.findViewById(R.id.action_ok));
        App.next(LoginActivity.class);
        App.await("the new profile's PIN prompt or main screen", () -> shadowOf(App.application()).peekNextStartedActivity() != null
                || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        if (shadowOf(App.application()).peekNextStartedActivity() == null) {
            show("login-lea-pin", App.dialog());
            App.enterPin("5678");
        }
        MainActivity lea = App.next(MainActivity.class);
        App.idle(3000);
        show("home-lea", lea);

        // switching profile: another profile chosen in the menu, its PIN, and its main screen
        ListView leasProfiles = lea.findViewById(R.id.profile_list);
        App.await("the menu's profiles", () -> leasProfiles.getAdapter() != null && leasProfiles.getAdapter().getCount() > 1);
        for (int i = 0; i < leasProfiles.getAdapter().getCount(); i++) {
            Object item = leasProfiles.getAdapter().getItem(i);
            if (item instanceof Profile && "Ben".equals(((Profile) item).nickname)) {
                tapRow(leasProfiles, i);
            }
        }
        App.next(LoginActivity.class);
        show("switch-profile-pin", App.dialog());
        App.enterPin(App.ACCOUNT.getProperty("profile.ben.pin"));
        MainActivity ben = App.next(MainActivity.class);
        App.idle(3000);
        show("home-ben", ben);
    }
}
