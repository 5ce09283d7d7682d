/*
 * Drives a signed-in session through the app's own activities, using the App helpers for
 * launching, signing in, choosing a profile, entering a PIN and waiting for the next activity.
 * signInAs chains those steps, and the PIN step is skipped when no PIN is given. Profile ids and
 * PINs come from App.ACCOUNT, and server-side state goes through App.traxis() and App.sso(). The
 * barred test sets IsBarred on the server's customer, and unbar clears it after every test so it
 * cannot carry into the next.
 */
package com.misadex.vision.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.widget.ListView;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.authentication.model.TokenInfo;

import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.testing.App;
import com.misadex.vision.testing.Screens;
import com.misadex.vision.traxis.requests.UpdateProfileRequest;
import com.misadex.vision.ui.login.LoginActivity;
import com.misadex.vision.ui.login.LoginMessageActivity;

import java.lang.reflect.Field;
import java.util.List;

import org.joda.time.LocalTime;
import org.junit.After;
import org.robolectric.shadows.ShadowDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.traxis.TraxisServer.Reply;

/**
 * A signed-in session from the MainActivity the launcher opens: the token kept alive, the PIN asked again after
 * the app was in the background, switching profile, the service suspension and a child's viewing period.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @After
    public void unbar() throws Exception {
        // Runs after every test, not only the barred one, so the customer is never left barred.
        App.traxis().customer().put("IsBarred", false);
    }

    private static MainActivity signInAs(String nickname, String pin) {
        LoginActivity login = App.launch();
        App.signIn(login);
        App.choose(login, nickname);
        // A null PIN stands for a profile chosen without a PIN step.
        if (pin != null) {
            App.enterPin(pin);
        }
        return App.next(MainActivity.class);
    }

    @Test
    public void expiredProfileTokenIsRefreshedOnResume() throws Exception {
        MainActivity main = App.signInToMain();
        String old = AuthManager.getInstance().getProfileToken().getToken();
        App.toBackground(main);
        // the token's life (sso-account.properties: token.minutes) passes
        // the token's time runs out while the app is away (its expiry passes)
        Field expiresAt = TokenInfo.class.getDeclaredField("expiresAt");
        expiresAt.setAccessible(true);
        // Through reflection the private expiry is set one second in the past on the token object
        // AuthManager holds, so the foreground path finds it expired.
        expiresAt.setLong(AuthManager.getInstance().getProfileToken(), System.currentTimeMillis() - 1000);
        App.toForeground(main);
        // Waits for the token string to change, which shows a new token replaced the old one.
        App.await("a refreshed profile token", () -> !old.equals(AuthManager.getInstance().getProfileToken().getToken()));
        // The SSO server no longer knows the old token and does know the new one.
        assertNull("the server let the old token go", App.sso().token(old));
        assertNotNull(App.sso().token(AuthManager.getInstance().getProfileToken().getToken()));
    }

    @Test
    public void pinIsAskedAgainAfterTheAppWasInTheBackground() {
        MainActivity main = signInAs("Ben", App.ACCOUNT.getProperty("profile.ben.pin"));
        // Kept so the await can tell a new dialog from any dialog shown during sign-in.
        Dialog before = ShadowDialog.getLatestDialog();
        App.toBackground(main);
        App.toForeground(main);
        App.await("the PIN prompt", () -> App.dialog() != before);
        List<String> shown = Screens.texts(App.dialog().getWindow().getDecorView());
        // The prompt is formatted with the profile's nickname.
        assertTrue(shown.toString(), shown.contains(main.getString(R.string.prompt_pin, "Ben")));
    }

    @Test
    public void choosingAnotherProfileInTheMenuOpensMainForIt() {
        MainActivity main = App.signInToMain();
        ListView profiles = main.findViewById(R.id.profile_list);
        App.await("the menu's profiles", () -> profiles.getAdapter() != null && profiles.getAdapter().getCount() > 1);
        int ben = -1;
        for (int i = 0; i < profiles.getAdapter().getCount(); i++) {
            Object item = profiles.getAdapter().getItem(i);
            // The adapter may hold items that are not Profiles, so each item is checked before its
            // nickname is read.
            if (item instanceof Profile && "Ben".equals(((Profile) item).nickname)) {
                ben = i;
            }
        }
        // The row view comes from the adapter itself, with the position also used as the row id.
        profiles.performItemClick(profiles.getAdapter().getView(ben, null, profiles), ben, ben);
        App.next(LoginActivity.class);
        App.enterPin(App.ACCOUNT.getProperty("profile.ben.pin"));
        App.next(MainActivity.class);
        // After the PIN, the active profile context is the chosen profile's id.
        assertEquals(App.ACCOUNT.getProperty("profile.ben.id"), AuthManager.getInstance().getProfileContext().id);
    }

    @Test
    public void barredCustomerSeesTheSuspensionAndIsLoggedOut() throws Exception {
        // Set before launch, so the first customer fetch already sees the bar.
        App.traxis().customer().put("IsBarred", true);
        LoginActivity login = App.launch();
        App.signIn(login);
        App.choose(login, App.ACCOUNT.getProperty("main.nickname"));
        Intent intent;
        do {
            // Skips started intents until one targets LoginMessageActivity.
            intent = App.startedIntent();
        } while (!LoginMessageActivity.class.getName().equals(App.activityName(intent)));
        LoginMessageActivity message = App.open(LoginMessageActivity.class, intent);
        Dialog dialog = App.dialog();
        List<String> shown = Screens.texts(dialog.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains(message.getString(R.string.login_service_suspended)));
        App.click(dialog.getWindow().getDecorView(), message.getString(R.string.action_logout));
        // Logging out from the suspension dialog clears the subscriber token.
        assertNull(AuthManager.getInstance().getSubscriberToken());
        Intent login2;
        do {
            // Waits for the intent that returns to LoginActivity.
            login2 = App.startedIntent();
        } while (!LoginActivity.class.getName().equals(App.activityName(login2)));
        assertNotEquals(null, login2);
    }

    @Test
    public void childOutsideItsViewingPeriodIsAskedForAnAdultOrAnotherProfile() {
        String mia = App.ACCOUNT.getProperty("profile.mia.id");
        LoginActivity login = App.launch();
        // Mia may watch only in a window that does not hold the present time
        String window = LocalTime.now().getHourOfDay() < 12 ? "23:00-23:30" : "01:00-01:30";
        AuthContext<Profile> context = new AuthContext<>(mia, AuthManager.getInstance().getSubscriberToken(),
                new Profile(mia, "Mia", true, false));
        Reply<Void> periods = new Reply<>();
        // Su-Th and Fr,Sa together cover every day, so the same window applies whatever the day.
        periods.send(UpdateProfileRequest.updateViewingPeriods("Su-Th " + window + "; Fr,Sa " + window, context, periods, periods));
        App.signIn(login);
        App.choose(login, "Mia");
        App.enterPin(App.ACCOUNT.getProperty("profile.mia.pin"));
        MainActivity main = App.next(MainActivity.class);
        App.await("the viewing-period prompt", () -> Screens.texts(App.dialog().getWindow().getDecorView())
                .contains(main.getString(R.string.prompt_viewing_period_title, "Mia")));
        // Choosing another profile leads back to LoginActivity with the profile token cleared.
        App.click(App.dialog().getWindow().getDecorView(), main.getString(R.string.action_another_profile));
        App.next(LoginActivity.class);
        assertNull(AuthManager.getInstance().getProfileToken());
    }
}
