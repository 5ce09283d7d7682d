package com.misadex.vision.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.widget.TextView;

import ch.brironex.tv.data.traxis.model.Channel;

import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.testing.App;
import com.misadex.vision.traxis.requests.ChannelsRequest;
import com.misadex.vision.ui.epg.EPGMainFragment;
import com.misadex.vision.ui.home.HomeFragment;
import com.misadex.vision.ui.movies.MoviesFragment;
import com.misadex.vision.ui.mysports.MySportsLandingFragment;
import com.misadex.vision.ui.recordings.RecordingsLandingFragment;
import com.misadex.vision.ui.search.SidebarSearchFragment;
import com.misadex.vision.ui.settings.SettingsFragment;
import com.misadex.vision.ui.tv.WatchTVFragment;

import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.traxis.TraxisServer.Reply;

/** The main shell as the sign-in opens it: the menu points and the deep links into them. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    private static Fragment content(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.content);
    }

    /** Taps a menu entry and waits until the content holds a fragment of the given type. */
    private static void open(MainActivity main, int entry, Class<? extends Fragment> screen) {
        main.findViewById(entry).performClick();
        App.await(screen.getSimpleName(), () -> screen.isInstance(content(main)));
    }

    @Test
    public void eachMenuPointOpensItsScreen() {
        MainActivity main = App.signInToMain();
        assertTrue(content(main) instanceof HomeFragment);
        App.await("the profile in the menu", () -> App.ACCOUNT.getProperty("main.nickname")
                .equals(((TextView) main.findViewById(R.id.menu_current_profile)).getText().toString()));

        open(main, R.id.menu_tv, WatchTVFragment.class);
        open(main, R.id.menu_epg, EPGMainFragment.class);
        open(main, R.id.menu_movies, MoviesFragment.class);
        open(main, R.id.menu_my_sports, MySportsLandingFragment.class);
        open(main, R.id.menu_recordings, RecordingsLandingFragment.class);
        open(main, R.id.menu_settings, SettingsFragment.class);
        open(main, R.id.menu_home, HomeFragment.class);

        // search opens its panel in the drawer in place of the menu; the content stays
        main.findViewById(R.id.menu_search).performClick();
        App.await("the search panel", () -> main.getFragmentManager().findFragmentById(R.id.left_drawer) instanceof SidebarSearchFragment);
        assertTrue(content(main) instanceof HomeFragment);
    }

    @Test
    public void deepLinksOpenTheirMenuPoint() {
        MainActivity main = App.signInToMain();

        main.onNewIntent(MainActivity.createIntentForMenuPoint(R.id.menu_recordings));
        App.await("the recordings", () -> content(main) instanceof RecordingsLandingFragment);

        Reply<LinkedHashMap<String, Channel>> channels = new Reply<>();
        Channel channel = channels.send(new ChannelsRequest(AuthManager.getInstance().getProfileContext(), channels, channels)).get("ch_zwei");
        main.onNewIntent(MainActivity.createIntentForTv(channel, false));
        App.await("live TV", () -> content(main) instanceof WatchTVFragment);
        assertEquals("ch_zwei", ((Channel) content(main).getArguments().get("ch.yuu.tv.CHANNEL")).id);

        // a settings link opens the main screen, which sends itself to its settings point with the
        // sub-screen id (a single-top intent, delivered to the same activity)
        shadowOf(App.application()).clearNextStartedActivities();
        MainActivity linked = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntentForSettingsLanguageAndContents()).setup().get();
        Intent settings = shadowOf(App.application()).getNextStartedActivity();
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        linked.onNewIntent(settings);
        App.await("the settings", () -> content(linked) instanceof SettingsFragment);
        // the settings screen took the sub-screen id and asks for the profile's PIN before opening it
        assertFalse(content(linked).getArguments().containsKey("ch.yuu.tv.EXTRA_ID"));
        App.await("the PIN prompt", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }
}
