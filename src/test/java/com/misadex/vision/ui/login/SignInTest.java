package com.misadex.vision.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import ch.brironex.tv.data.authentication.model.TokenInfo;

import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.testing.App;
import com.misadex.vision.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher's sign-in: the subscriber's login, the stored session, leaving the profile chooser. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signInOpensMainForTheChosenProfile() {
        App.signInToMain();
        assertEquals(App.ACCOUNT.getProperty("main.id"), AuthManager.getInstance().getProfileContext().id);
        assertNotNull(App.sso().token(AuthManager.getInstance().getProfileToken().getToken()));
    }

    @Test
    public void wrongPasswordKeepsTheLoginForm() {
        LoginActivity login = App.launch();
        // The form's fields exist only once the activity has built them, so filling them earlier
        // would find no view.
        App.await("the login form", () -> login.findViewById(R.id.login_id) != null);
        ((TextView) login.findViewById(R.id.login_id)).setText(App.ACCOUNT.getProperty("login"));
        ((TextView) login.findViewById(R.id.password)).setText("wrong");
        login.findViewById(R.id.action_ok).performClick();
        App.dialog();
        assertNull(AuthManager.getInstance().getSubscriberToken());
        assertNull(shadowOf(App.application()).getNextStartedActivity());
    }

    @Test
    public void restartRestoresTheStoredSessionWithoutTheLoginForm() {
        App.signInToMain();
        // Read before App.restart() so the restored profile can be compared with the one chosen at
        // sign-in.
        String profileId = AuthManager.getInstance().getProfileContext().id;
        App.restart();
        LoginActivity login = App.launch();
        MainActivity main = App.next(MainActivity.class);
        assertNotNull(main);
        assertNull("no login form was shown", login.findViewById(R.id.login_id));
        assertEquals(profileId, AuthManager.getInstance().getProfileContext().id);
    }

    @Test
    public void logoutFromTheChooserRevokesTheSubscriberToken() {
        LoginActivity login = App.launch();
        App.signIn(login);
        TokenInfo subscriber = AuthManager.getInstance().getSubscriberToken();
        login.findViewById(R.id.action_logout).performClick();
        App.await("the login form", () -> login.findViewById(R.id.login_id) != null && login.findViewById(R.id.login_id).isShown());
        App.await("the log-off", () -> App.sso().token(subscriber.getToken()) == null);
        assertNull(AuthManager.getInstance().getSubscriberToken());
    }
}
