package ch.brironex.tv.domain.interactor;

import static ch.brironex.tv.domain.interactor.UseCaseRunner.left;
import static ch.brironex.tv.domain.interactor.UseCaseRunner.right;
import static ch.brironex.tv.domain.interactor.UseCaseRunner.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import ch.brironex.tv.core.di.CoreModule;
import ch.brironex.tv.core.di.CoreModule_ProvideRetrofitFactory;
import ch.brironex.tv.core.di.CoreModule_ProvideUserRepositoryFactory;
import ch.brironex.tv.data.authentication.UserService;
import ch.brironex.tv.data.authentication.UserService_Factory;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.authentication.model.TokenInfo;
import ch.brironex.tv.domain.NetworkHandler;
import ch.brironex.tv.domain.NetworkHandler_Factory;
import ch.brironex.tv.domain.exception.Failure;
import ch.brironex.tv.domain.repository.UserRepository;
import ch.brironex.tv.domain.repository.UserRepository_Network_Factory;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;

import java.util.List;
import java.util.Properties;

import javax.inject.Provider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import retrofit2.Retrofit;
import stubs.sso.SsoServer;
import stubs.sso.SsoStandIn;

/**
 * The sign-in use cases, each wired to the one UserRepository as DaggerLegacyComponent builds them,
 * through UserService to the sign-in stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignInUseCasesTest {

    private SsoStandIn server;
    private Properties account;
    private Provider<UserRepository> userRepository;

    @Before
    public void setUp() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        server = SsoServer.start(application);
        account = SsoStandIn.load("/sso-account.properties");
        CoreModule coreModule = new CoreModule(application);
        Provider<Context> context = InstanceFactory.<Context>create(application);
        Provider<NetworkHandler> networkHandler = DoubleCheck.provider(NetworkHandler_Factory.create(context));
        Provider<Retrofit> retrofit = DoubleCheck.provider(CoreModule_ProvideRetrofitFactory.create(coreModule));
        Provider<UserService> userService = DoubleCheck.provider(UserService_Factory.create(retrofit));
        userRepository = DoubleCheck.provider(CoreModule_ProvideUserRepositoryFactory.create(coreModule,
                UserRepository_Network_Factory.create(networkHandler, userService)));
    }

    @After
    public void tearDown() {
        server.close();
    }

    private TokenInfo subscriberToken() {
        return right(run(new AuthenticateUseCase(userRepository.get()),
                new AuthenticateUseCase.Params(account.getProperty("username"), account.getProperty("password"))));
    }

    private TokenInfo profileToken(String subscriberToken, String profileId) {
        return right(run(new GetProfileTokenUseCase(userRepository.get()),
                new GetProfileTokenUseCase.Params(subscriberToken, profileId)));
    }

    private TokenInfo managementToken(String profileToken) {
        return right(run(new GetManagementTokenUseCase(userRepository.get()),
                new GetManagementTokenUseCase.Params(profileToken, account.getProperty("main.pin"), "")));
    }

    @Test
    public void signInChoosesTheMainProfileAndReadsIt() {
        TokenInfo subscriber = subscriberToken();
        assertEquals(TokenInfo.TOKEN_SUBSCRIBER, subscriber.getTypeInt());
        assertFalse("subscribeToken computes the expiry", subscriber.isExpired());

        List<Profile> profiles = right(run(new GetProfilesUseCase(userRepository.get()),
                new GetProfilesUseCase.Params(subscriber.getToken())));
        assertEquals(server.profiles().size(), profiles.size());
        Profile main = profiles.get(0);
        assertEquals(account.getProperty("main.id"), main.id);
        assertTrue(main.isMainProfile);

        TokenInfo profile = profileToken(subscriber.getToken(), main.id);
        assertEquals(TokenInfo.TOKEN_PROFILE, profile.getTypeInt());
        Profile read = right(run(new GetProfileUseCase(userRepository.get()),
                new GetProfileUseCase.Params(profile.getToken())));
        assertEquals(account.getProperty("main.nickname"), read.nickname);
        assertEquals(account.getProperty("main.email"), read.email);
    }

    @Test
    public void managementTokenCreatesUpdatesAndDeletesAProfile() {
        TokenInfo subscriber = subscriberToken();
        TokenInfo management = managementToken(profileToken(subscriber.getToken(), account.getProperty("main.id")).getToken());
        assertEquals(TokenInfo.TOKEN_MANAGEMENT, management.getTypeInt());

        int before = server.profiles().size();
        Profile created = right(run(new CreateProfileUseCase(userRepository.get()),
                new CreateProfileUseCase.Params(management.getToken(), "Lea", "lea@example.org", "+41790000001", "4321", true, false)));
        assertNotNull(created.id);
        assertEquals("Lea", created.nickname);
        assertTrue(created.isChildProfile);
        assertEquals(before + 1, server.profiles().size());

        // The child's management token is opened with the PIN of the adult named by adult_identification.
        TokenInfo child = profileToken(subscriber.getToken(), created.id);
        TokenInfo childManagement = right(run(new GetManagementTokenUseCase(userRepository.get()),
                new GetManagementTokenUseCase.Params(child.getToken(), account.getProperty("main.pin"), account.getProperty("main.id"))));
        assertTrue(right(run(new UpdateProfileUseCase(userRepository.get()),
                new UpdateProfileUseCase.Params(childManagement.getToken()))) instanceof java.util.HashMap);
        right(run(new DeleteProfileUseCase(userRepository.get()),
                new DeleteProfileUseCase.Params(childManagement.getToken())));
        assertEquals(before, server.profiles().size());
        assertNull("the deleted profile's tokens are revoked", server.token(child.getToken()));
    }

    @Test
    public void refreshVerifyAndLogoutHandleTheTokens() {
        TokenInfo subscriber = subscriberToken();
        TokenInfo refreshed = right(run(new RefreshTokenUseCase(userRepository.get()),
                new RefreshTokenUseCase.Params(subscriber.getRefreshToken())));
        assertEquals(TokenInfo.TOKEN_SUBSCRIBER, refreshed.getTypeInt());
        assertNull("refreshing replaces the old token", server.token(subscriber.getToken()));

        assertEquals(Boolean.TRUE, right(run(new VerifyTokenInfoUseCase(userRepository.get()),
                new VerifyTokenInfoUseCase.Params(refreshed.getToken()))));
        right(run(new LogoutUseCase(userRepository.get()), new LogoutUseCase.Params(refreshed.getToken())));
        Failure failure = left(run(new VerifyTokenInfoUseCase(userRepository.get()),
                new VerifyTokenInfoUseCase.Params(refreshed.getToken())));
        assertEquals(401, ((Failure.ServerError) failure).getResponse().code());
    }

    @Test
    public void resetPinAsksTheServerForANotice() {
        TokenInfo subscriber = subscriberToken();
        right(run(new ResetPinUseCase(userRepository.get()),
                new ResetPinUseCase.Params(subscriber.getToken(), account.getProperty("main.id"), "EMail")));
        assertEquals(1, server.pinResets().size());
    }

    @Test
    public void refusalsKeepTheServerResponse() throws Exception {
        Failure wrongPassword = left(run(new AuthenticateUseCase(userRepository.get()),
                new AuthenticateUseCase.Params(account.getProperty("username"), "wrong")));
        JSONObject body = new JSONObject(((Failure.ServerError) wrongPassword).getResponse().errorBody().string());
        assertEquals(SsoStandIn.INVALID_CREDENTIALS, body.getString("error_description"));

        TokenInfo profile = profileToken(subscriberToken().getToken(), account.getProperty("main.id"));
        Failure wrongPin = left(run(new GetManagementTokenUseCase(userRepository.get()),
                new GetManagementTokenUseCase.Params(profile.getToken(), "0000", "")));
        body = new JSONObject(((Failure.ServerError) wrongPin).getResponse().errorBody().string());
        assertEquals(SsoStandIn.WRONG_PIN, body.getString("error_description"));
    }
}
