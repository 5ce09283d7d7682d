/*
 * Sends the SSO Volley requests through SSO's queue to a server that SsoServer starts for each
 * test, then checks both the replies and the state the server stores. Tokens build on one another:
 * a subscriber token comes from the account's username and password, a profile token from a
 * subscriber token, and a management token from a profile token plus the main profile's PIN. The
 * helpers therefore chain those requests. Account details come from /sso-account.properties, and
 * each test takes a value or an error from a Reply.
 */
package com.misadex.vision.sso.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import ch.brironex.tv.data.authentication.model.AuthType;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.authentication.model.TokenInfo;

import com.android.volley.VolleyError;
import com.misadex.vision.R;
import com.misadex.vision.sso.SSO;
import com.misadex.vision.testing.App;

import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.sso.SsoServer;
import stubs.sso.SsoStandIn;
import stubs.traxis.TraxisServer.Reply;

/** The Volley sign-in requests, sent through SSO's queue to the host of pref_key_sso_host (the stand-in). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SsoRequestsTest {

    private Application application;
    /**
     * A new server is started for each test in setUp and stopped in tearDown.
     */
    private SsoStandIn server;
    private Properties account;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        server = SsoServer.start(application);
        SsoServer.initSso(application);
        // The account file supplies the credentials, the main profile's details, the PIN attempt
        // limit and the profile limit that the tests read.
        account = SsoStandIn.load("/sso-account.properties");
    }

    @After
    public void tearDown() {
        SsoServer.stop(server);
    }

    private String mainId() {
        return account.getProperty("main.id");
    }

    private TokenInfo subscriberToken() {
        Reply<TokenInfo> token = new Reply<>();
        // Each call asks for a new subscriber token; no helper caches one.
        SSO.add(TokenRequest.subscriberToken(account.getProperty("username"), account.getProperty("password"), token, token));
        return token.value();
    }

    private Reply<TokenInfo> profileToken(String profileId, String pin) {
        Reply<TokenInfo> token = new Reply<>();
        // A null PIN serves profiles without one, such as the main profile; the Reply itself is
        // returned so callers can read a wrong PIN as its error.
        SSO.add(TokenRequest.profileToken(subscriberToken(), profileId, pin, token, token));
        return token;
    }

    private TokenInfo managementToken(String profileId) {
        Reply<TokenInfo> token = new Reply<>();
        // The management token always takes the main profile's PIN and id, even when it is for
        // another profile, as with Lea's id later.
        SSO.add(TokenRequest.managementToken(profileToken(profileId, null).value(), account.getProperty("main.pin"), mainId(), token, token));
        return token.value();
    }

    @Test
    public void tokensOfEachGrantAreIssued() {
        TokenInfo subscriber = subscriberToken();
        assertEquals(TokenInfo.TOKEN_SUBSCRIBER, subscriber.getTypeInt());
        assertFalse(subscriber.isExpired());
        assertTrue(subscriber.isRefreshable());
        TokenInfo profile = profileToken(mainId(), null).value();
        assertEquals(TokenInfo.TOKEN_PROFILE, profile.getTypeInt());
        // The server maps the issued profile token back to the profile it was issued for.
        assertEquals(mainId(), server.token(profile.getToken()).profileId);
        assertEquals(TokenInfo.TOKEN_MANAGEMENT, managementToken(mainId()).getTypeInt());
    }

    @Test
    public void wrongPinsCountAsFailedAuthenticationUntilTheProfileIsLocked() {
        // A null id leaves it to the server to assign one, which the created reply then carries.
        Profile protectedProfile = new Profile(null, "Tim", false, false);
        protectedProfile.pin = "2468";
        protectedProfile.profileAuthType = AuthType.ProfilePinRequired;
        Reply<Profile> created = new Reply<>();
        SSO.add(new CreateProfileRequest(protectedProfile, managementToken(mainId()), created, created));
        String id = created.value().id;

        int attempts = Integer.parseInt(account.getProperty("pin.attempts"));
        // With pin.attempts at 3, for example, the first two wrong PINs report WRONG_PIN and the
        // third reports LOCKED, and each of them counts as failed authentication.
        for (int i = 1; i <= attempts; i++) {
            SSOError error = (SSOError) profileToken(id, "0000").error();
            assertTrue(error.isAuthenticationFailed());
            assertTrue(error.getMessage().endsWith(i < attempts ? SsoStandIn.WRONG_PIN : SsoStandIn.LOCKED));
        }
        SSOError locked = (SSOError) profileToken(id, "2468").error();
        assertTrue("the right PIN is refused while locked", locked.getMessage().endsWith(SsoStandIn.LOCKED));
    }

    @Test
    public void profilesAreListedAndRead() {
        Reply<List<Profile>> list = new Reply<>();
        SSO.add(new GetProfilesRequest(subscriberToken(), list, list));
        // The main profile is expected to be first in the list.
        Profile main = list.value().get(0);
        assertEquals(mainId(), main.id);
        assertEquals(AuthType.NoPinRequired, main.profileAuthType);
        assertEquals(AuthType.ProfilePinRequired, main.managementAuthType);
        // Listing the profiles also leaves the main profile's nickname in ProfileNameCache, which
        // nothing else in this test sets.
        assertEquals(account.getProperty("main.nickname"), ProfileNameCache.getInstance().getMainProfileName());

        Reply<Profile> read = new Reply<>();
        SSO.add(new GetProfileRequest(profileToken(mainId(), null).value(), read, read));
        assertEquals(account.getProperty("main.mobile"), read.value().mobile);
    }

    @Test
    public void aProfileIsCreatedUpdatedAndDeleted() {
        Profile lea = new Profile(null, "Lea", true, false);
        lea.pin = "4321";
        lea.profileAuthType = AuthType.NoPinRequired;
        // The count before the create locates the new profile at index before, where the server
        // appends it.
        int before = server.profiles().size();
        Reply<Profile> created = new Reply<>();
        SSO.add(new CreateProfileRequest(lea, managementToken(mainId()), created, created));
        assertNotNull(created.value().id);
        SsoStandIn.Profile stored = server.profiles().get(before);
        // lea.id equals the stored id, so the create request writes the assigned id back into the
        // Profile it was given.
        assertEquals(lea.id, stored.id);
        assertTrue(stored.isChild);
        assertEquals("4321", stored.pin);
        // NoPinRequired is stored as pinProtected false.
        assertFalse(stored.pinProtected);

        TokenInfo leaManagement = managementToken(lea.id);
        // The facade sends Lea's updates on SSO's own queue, and each update answers with the
        // updated profile.
        UpdateProfileFacade updates = new UpdateProfileFacade(lea, SSO.getDefaultQueue());
        Reply<Profile> renamed = new Reply<>();
        updates.updateName("Leonie", leaManagement, renamed, renamed);
        assertEquals("Leonie", renamed.value().nickname);
        Reply<Profile> protectedByPin = new Reply<>();
        updates.updateProfilePinRequired(true, leaManagement, protectedByPin, protectedByPin);
        assertEquals(AuthType.ProfilePinRequired, protectedByPin.value().profileAuthType);
        // The server's stored profile holds both the new name and the PIN protection.
        assertEquals("Leonie", server.profiles().get(before).nickname);
        assertTrue(server.profiles().get(before).pinProtected);

        Reply<Void> deleted = new Reply<>();
        // The request names no profile; the management token decides which one is deleted, and the
        // count returns to before.
        SSO.add(new DeleteProfileRequest(leaManagement, deleted, deleted));
        // The value is read only so that an error reply fails the test.
        deleted.value();
        assertEquals(before, server.profiles().size());
    }

    @Test
    public void tokensAreVerifiedRefreshedAndLoggedOff() {
        TokenInfo subscriber = subscriberToken();
        Reply<Void> verified = new Reply<>();
        SSO.add(new VerifyTokenRequest(subscriber.getToken(), verified, verified));
        verified.value();

        Reply<TokenInfo> refreshed = new Reply<>();
        SSO.add(new RefreshTokenRequest(subscriber.getRefreshToken(), refreshed, refreshed));
        TokenInfo fresh = refreshed.value();
        assertEquals(TokenInfo.TOKEN_SUBSCRIBER, fresh.getTypeInt());
        assertFalse(fresh.isExpired());
        assertTrue(fresh.isRefreshable());

        // invalidate takes no listener, so the test polls the server until the token is gone
        // before verifying it again.
        LogoutRequest.invalidate(fresh, SSO.getDefaultQueue(), "test");
        App.await("the token revoked", () -> server.token(fresh.getToken()) == null);
        Reply<Void> refused = new Reply<>();
        SSO.add(new VerifyTokenRequest(fresh.getToken(), refused, refused));
        // A revoked token is refused with HTTP 401.
        assertEquals(401, refused.error().networkResponse.statusCode);
    }

    @Test
    public void pinResetIsRequestedForTheProfile() {
        Profile main = new Profile(mainId(), "", false, true);
        main.email = account.getProperty("main.email");
        Reply<String> reset = new Reply<>();
        // The reset URL is built from the SSO endpoint; the reply echoes the channel as "sms" and
        // the server records the profile id.
        SSO.add(new ResetPinRequest(SSO.getSSOEndpoint() + "/UserProfile/ResetPin", mainId(), subscriberToken(),
                ResetPinRequest.PinNotificationType.SMS, main, reset, reset));
        assertEquals("sms", reset.value());
        assertEquals(mainId(), server.pinResets().get(0));
    }

    @Test
    public void tooManyProfilesIsAnSsoErrorOfItsOwnType() {
        TokenInfo management = managementToken(mainId());
        int max = Integer.parseInt(account.getProperty("profiles.max"));
        VolleyError error = null;
        // At each pass the server holds i profiles, so creations below max succeed and the one at
        // max is refused: with 1 existing profile and max 5, passes 1 to 4 succeed and pass 5
        // fails.
        for (int i = server.profiles().size(); i <= max; i++) {
            Profile profile = new Profile(null, "Guest " + i, false, false);
            profile.pin = "1111";
            Reply<Profile> reply = new Reply<>();
            SSO.add(new CreateProfileRequest(profile, management, reply, reply));
            if (i < max) {
                reply.value();
            } else {
                error = reply.error();
            }
        }
        SSOError ssoError = (SSOError) error;
        assertEquals(SSOError.SSO_ERROR_TYPE_MAX_PROFILES, ssoError.errorType);
        // Too many profiles is not a failed authentication, and getSsoMessage gives the wizard's
        // string resource for it.
        assertFalse(ssoError.isAuthenticationFailed());
        assertEquals(application.getString(R.string.wizard_too_many_profiles), ssoError.getSsoMessage(application));
    }
}
