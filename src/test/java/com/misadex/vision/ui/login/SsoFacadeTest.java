package com.misadex.vision.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.authentication.model.TokenInfo;

import com.android.volley.VolleyError;
import com.misadex.vision.SsoFacade;
import com.misadex.vision.sso.requests.SSOError;
import com.misadex.vision.testing.App;
import com.misadex.vision.ui.common.ErrorListener;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.sso.SsoServer;
import stubs.sso.SsoStandIn;

/**
 * SsoFacade as LoginActivity gets it from QLVision's DaggerLegacyComponent: each call goes through
 * its use case, UserRepository.Network and UserService to the sign-in stand-in, and its result or
 * error reaches the listener handed in.
 */
@RunWith(RobolectricTestRunner.class)
public class SsoFacadeTest {

    /** The two listeners of one call: fnR for the result, the ErrorListener for failures. */
    private final class Outcome<T> extends ErrorListener implements Function1<T, Object> {
        /**
         * Set by either callback after the payload is stored, and waited on by value() and
         * error(), so a reader never sees done without its payload.
         */
        private boolean done;
        private T value;
        private VolleyError error;

        Outcome() {
            // Outcome is an inner class, so this reads the test's activity field at construction;
            // one created before setUp has built the activity would pass null.
            super(activity);
        }

        @Override
        public Object invoke(T result) {
            value = result;
            done = true;
            // Function1 must return something; Unit.INSTANCE is Kotlin's no-value result.
            return Unit.INSTANCE;
        }

        @Override
        public void onErrorResponse(VolleyError e) {
            error = e;
            done = true;
        }

        T value() {
            App.await("the sign-in stand-in's reply", () -> done);
            // An error wins over any result, and the failure carries the VolleyError as its cause.
            if (error != null) {
                throw new AssertionError("call failed: " + error.getMessage(), error);
            }
            return value;
        }

        SSOError error() {
            App.await("the sign-in stand-in's reply", () -> done);
            assertNotNull("expected an error, got " + value, error);
            // The cast expects every failure the facade reports to be an SSOError; another
            // VolleyError subclass would end in a ClassCastException.
            return (SSOError) error;
        }
    }

    private SsoStandIn server;
    private Properties account;
    private LoginActivity activity;
    private SsoFacade facade;

    @Before
    public void setUp() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        server = SsoServer.start(application);
        SsoServer.initSso(application);
        account = SsoStandIn.load("/sso-account.properties");
        activity = Robolectric.buildActivity(LoginActivity.class).create().get();
        facade = activity.ssoFacade;
    }

    @After
    public void tearDown() {
        SsoServer.stop(server);
    }

    private String mainId() {
        return account.getProperty("main.id");
    }

    private TokenInfo subscriberToken() {
        Outcome<TokenInfo> token = new Outcome<>();
        facade.authenticate(account.getProperty("username"), account.getProperty("password"), token, token);
        return token.value();
    }

    private TokenInfo profileToken(String profileId) {
        Outcome<TokenInfo> token = new Outcome<>();
        // Each call authenticates anew, so every profile token comes from a fresh subscriber
        // token.
        facade.getProfileToken(subscriberToken().getToken(), profileId, token, token);
        return token.value();
    }

    @Test
    public void signInChoosesTheMainProfileAndReadsIt() {
        TokenInfo subscriber = subscriberToken();
        assertEquals(TokenInfo.TOKEN_SUBSCRIBER, subscriber.getTypeInt());
        assertFalse(subscriber.isExpired());

        Outcome<List<? extends Profile>> profiles = new Outcome<>();
        facade.getProfiles(subscriber.getToken(), profiles, profiles);
        // The main profile is expected first in the list.
        Profile main = profiles.value().get(0);
        assertEquals(mainId(), main.id);
        assertTrue(main.isMainProfile);

        TokenInfo profile = profileToken(main.id);
        assertEquals(TokenInfo.TOKEN_PROFILE, profile.getTypeInt());
        Outcome<Profile> read = new Outcome<>();
        facade.getProfile(profile.getToken(), read, read);
        assertEquals(account.getProperty("main.nickname"), read.value().nickname);
    }

    @Test
    public void managementTokenCreatesUpdatesAndDeletesAProfile() {
        Outcome<TokenInfo> management = new Outcome<>();
        facade.getManagementToken(profileToken(mainId()).getToken(), account.getProperty("main.pin"), "", management, management);
        assertEquals(TokenInfo.TOKEN_MANAGEMENT, management.value().getTypeInt());

        int before = server.profiles().size();
        Outcome<Profile> created = new Outcome<>();
        facade.createProfile(management.value().getToken(), "Lea", "lea@example.org", "+41790000001", "4321", true, false, created, created);
        String leaId = created.value().id;
        assertNotNull(leaId);
        assertEquals(before + 1, server.profiles().size());

        // A child profile's management token is opened with the PIN of the adult it names.
        TokenInfo lea = profileToken(leaId);
        Outcome<TokenInfo> leaManagement = new Outcome<>();
        facade.getManagementToken(lea.getToken(), account.getProperty("main.pin"), mainId(), leaManagement, leaManagement);
        Outcome<HashMap<String, String>> updated = new Outcome<>();
        // Update and delete use the child's own management token, not the main profile's.
        facade.updateProfile(leaManagement.value().getToken(), updated, updated);
        assertNotNull(updated.value());

        Outcome<HashMap<String, String>> deleted = new Outcome<>();
        facade.deleteProfile(leaManagement.value().getToken(), deleted, deleted);
        // Called only to wait for the reply and to fail on an error; the result itself is not
        // used.
        deleted.value();
        assertEquals(before, server.profiles().size());
        assertNull("the deleted profile's tokens are revoked", server.token(lea.getToken()));
    }

    @Test
    public void tokensAreRefreshedVerifiedAndLoggedOff() {
        TokenInfo subscriber = subscriberToken();
        Outcome<TokenInfo> refreshed = new Outcome<>();
        facade.refreshToken(subscriber.getRefreshToken(), refreshed, refreshed);
        String fresh = refreshed.value().getToken();
        assertNull("refreshing replaces the old token", server.token(subscriber.getToken()));

        Outcome<Object> verified = new Outcome<>();
        facade.verifyTokenInfo(fresh, verified, verified);
        assertEquals(Boolean.TRUE, verified.value());

        Outcome<HashMap<String, String>> loggedOff = new Outcome<>();
        facade.logout(fresh, loggedOff, loggedOff);
        loggedOff.value();
        Outcome<Object> refused = new Outcome<>();
        facade.verifyTokenInfo(fresh, refused, refused);
        // The message has the form "[code] description"; after logout the same token that verified
        // as TRUE is refused.
        assertEquals("[invalid_token] invalid_token", refused.error().getMessage());
    }

    @Test
    public void pinResetIsAskedFor() {
        Outcome<TokenInfo> reset = new Outcome<>();
        facade.resetPin(subscriberToken().getToken(), mainId(), "EMail", reset, reset);
        reset.value();
        // The server is started anew in setUp, so the single recorded reset is this call's.
        assertEquals(1, server.pinResets().size());
    }

    @Test
    public void wrongPasswordAndWrongPinReachTheListenerAsFailedAuthentication() {
        Outcome<TokenInfo> wrongPassword = new Outcome<>();
        facade.authenticate(account.getProperty("username"), "wrong", wrongPassword, wrongPassword);
        // A wrong password arrives at the error listener, not the result function, flagged as
        // failed authentication.
        assertTrue(wrongPassword.error().isAuthenticationFailed());

        Outcome<TokenInfo> wrongPin = new Outcome<>();
        facade.getManagementToken(profileToken(mainId()).getToken(), "0000", "", wrongPin, wrongPin);
        SSOError error = wrongPin.error();
        assertTrue(error.isAuthenticationFailed());
        assertEquals("[invalid_grant] " + SsoStandIn.WRONG_PIN, error.getMessage());
    }
}
