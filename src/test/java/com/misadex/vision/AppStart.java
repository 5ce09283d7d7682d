package com.misadex.vision;

import com.misadex.vision.testing.App;
import com.misadex.vision.testing.Screens;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (not part of the test run; see the README): the stand-in servers, then QLVision and the
 * launcher LoginActivity under Robolectric, signed in with the stand-in's account, following each
 * activity the app starts. Each screen's visible texts are printed and its screenshot is saved under
 * app/target/screens/. To walk further, add steps at the end.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() {
        if (Boolean.getBoolean("start.log")) {
            ShadowLog.stream = System.out;
        }
        System.out.println("sign-in stand-in at " + App.sso().host() + ", Traxis stand-in at " + App.traxis().host());
        LoginActivity login = App.launch();
        App.await("the login form", () -> login.findViewById(R.id.login_id) != null && login.findViewById(R.id.login_id).isShown());
        Screens.show("01-login", login);
        App.signIn(login);
        Screens.show("02-choose-profile", login);
        App.choose(login, App.ACCOUNT.getProperty("main.nickname"));
        MainActivity main = App.next(MainActivity.class);
        App.idle(3000);
        Screens.show("03-main", main);
        // the main menu's points, each opened as a user taps it in the drawer
        int step = 4;
        for (int entry : new int[] {R.id.menu_tv, R.id.menu_epg, R.id.menu_movies, R.id.menu_my_sports,
                R.id.menu_recordings, R.id.menu_settings, R.id.menu_home}) {
            main.findViewById(entry).performClick();
            App.idle(3000);
            Screens.show(String.format("%02d-%s", step++, main.getResources().getResourceEntryName(entry)), main);
        }
    }
}
