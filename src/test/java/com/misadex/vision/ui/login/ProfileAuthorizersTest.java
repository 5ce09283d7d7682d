/*
 * Signs in through the launcher and then chooses one of the test account's profiles, each set up
 * to exercise a different authorizer. Profile ids, names and PINs come from the App.ACCOUNT
 * properties. Each test drives the dialogs that App.dialog returns and judges the result by the
 * next activity, the profile token or the texts in the dialog. The lockout tests compare the shown
 * texts with the app's own plural strings, so they hold whatever wording the resources give.
 */
package com.misadex.vision.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;

import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.testing.App;
import com.misadex.vision.testing.Screens;
import com.misadex.vision.ui.MainActivity;

import java.util.stream.IntStream;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Choosing a profile in the launcher through each authorizer (profile PIN, adult PIN, not allowed; no PIN is
 * SignInTest's), the PIN lockout and the new-PIN request, against the sign-in stand-in's profiles.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileAuthorizersTest {

    private LoginActivity chooser() {
        // Each test gets a fresh launcher, signed in as far as the profile chooser.
        LoginActivity login = App.launch();
        App.signIn(login);
        return login;
    }

    private static String id(String name) {
        // Profile ids are read from the account properties under profile.<name>.id.
        return App.ACCOUNT.getProperty("profile." + name + ".id");
    }

    @Test
    public void profilePinOpensMainForThatProfile() {
        LoginActivity login = chooser();
        App.choose(login, "Ben");
        App.enterPin(App.ACCOUNT.getProperty("profile.ben.pin"));
        App.next(MainActivity.class);
        // The profile context must now carry Ben's id.
        assertEquals(id("ben"), AuthManager.getInstance().getProfileContext().id);
    }

    @Test
    public void adultPinRequiredAsksAnAdultForTheirPin() {
        LoginActivity login = chooser();
        App.choose(login, "Leo");
        // The first dialog lists adults; the main account's nickname must be among them, and item
        // 0 is chosen.
        Dialog adults = App.dialog();
        String main = App.ACCOUNT.getProperty("main.nickname");
        assertTrue(Screens.texts(adults.getWindow().getDecorView()).contains(main));
        ((android.app.AlertDialog) adults).getListView().performItemClick(null, 0, 0);
        // A different dialog instance shows that the list has been replaced by the PIN prompt.
        App.await("the adult's PIN prompt", () -> App.dialog() != adults);
        assertTrue(Screens.texts(App.dialog().getWindow().getDecorView()).contains(login.getString(R.string.prompt_pin, main)));
        App.enterPin(App.ACCOUNT.getProperty("main.pin"));
        App.next(MainActivity.class);
        assertNotNull(AuthManager.getInstance().getProfileToken());
    }

    @Test
    public void notAllowedProfileStaysAtTheChooser() {
        LoginActivity login = chooser();
        App.choose(login, "Max");
        App.await("the chooser again", () -> login.findViewById(R.id.profile_list) != null
                && login.findViewById(R.id.profile_list).isShown());
        // The extra idle gives a late activity start time to appear before the test asserts that
        // none was requested.
        App.idle(500);
        assertNull(shadowOf(App.application()).getNextStartedActivity());
        assertNull(AuthManager.getInstance().getProfileToken());
    }

    @Test
    public void threeWrongPinsLockTheProfileUntilANewPinIsSent() {
        LoginActivity login = chooser();
        App.choose(login, "Tim");
        String lockout = login.getString(R.string.error_wrong_pin_remaining);
        // Enters three wrong PINs, waiting for a new prompt after each so every entry is handled
        // before the next.
        for (int i = 0; i < 3; i++) {
            Dialog prompt = App.dialog();
            App.enterPin("9999");
            App.await("the next prompt", () -> App.dialog() != prompt);
        }
        Dialog locked = App.dialog();
        String shown = String.join(" ", Screens.texts(locked.getWindow().getDecorView()));
        assertTrue(shown, shown.contains(lockout));
        // the lock lasts 2^(3-3) = 1 minute after the third failure (the test's clock runs on while it waits)
        assertTrue(shown, shown.contains(minutes(login, 1)) || IntStream.range(1, 60).anyMatch(n -> shown.contains(seconds(login, n))));
        // the locked prompt offers a new PIN: the sign-in stand-in sends one, and the launcher starts again
        App.click(locked.getWindow().getDecorView(), login.getString(R.string.action_request_pin));
        App.await("the new-PIN request", () -> App.sso().pinResets().contains(id("tim")));
        // Requesting the new PIN restarts LoginActivity.
        assertEquals(LoginActivity.class.getName(), App.activityName(App.startedIntent()));
    }

    @Test
    public void eachFailureBeyondTheThirdDoublesTheLock() {
        LoginActivity login = chooser();
        // Five failures are recorded for Ben at the current time without entering any PIN, so
        // choosing Ben leads straight to the locked prompt.
        AuthManager.getInstance().updateFailedPinAttemptsForProfile(id("ben"), DateTime.now(), 5);
        App.choose(login, "Ben");
        String shown = String.join(" ", Screens.texts(App.dialog().getWindow().getDecorView()));
        // 2^(5-3) = 4 minutes from the last failure: at most 3 minutes and some seconds remain
        assertTrue(shown, shown.contains(minutes(login, 3)));
    }

    private static String minutes(LoginActivity login, int n) {
        // Returns the plural form for n with n formatted into it, the text the lockout dialog is
        // compared against.
        return login.getResources().getQuantityString(R.plurals.pin_attempt_minutes, n, n);
    }

    private static String seconds(LoginActivity login, int n) {
        return login.getResources().getQuantityString(R.plurals.pin_attempt_seconds, n, n);
    }
}
