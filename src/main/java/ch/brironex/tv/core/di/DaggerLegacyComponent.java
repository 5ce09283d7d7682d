/*
 * Wires the dependencies for the login screen: a Builder collects the two modules, initialize
 * links the providers once, and inject(LoginActivity) gives the activity a freshly built
 * SsoFacade. Context, NetworkHandler, Retrofit, UserService and UserRepository are each created at
 * most once per component through DoubleCheck, so all use cases share one repository. SsoFacade
 * and its twelve use cases are new objects on every injection. build() requires both modules, and
 * the private constructor makes sure initialize runs before any getter.
 */
package ch.brironex.tv.core.di;

import android.app.Application;
import android.content.Context;

import ch.brironex.tv.data.authentication.UserService;
import ch.brironex.tv.data.authentication.UserService_Factory;
import ch.brironex.tv.domain.NetworkHandler;
import ch.brironex.tv.domain.NetworkHandler_Factory;
import ch.brironex.tv.domain.interactor.AuthenticateUseCase;
import ch.brironex.tv.domain.interactor.CreateProfileUseCase;
import ch.brironex.tv.domain.interactor.DeleteProfileUseCase;
import ch.brironex.tv.domain.interactor.GetManagementTokenUseCase;
import ch.brironex.tv.domain.interactor.GetProfileTokenUseCase;
import ch.brironex.tv.domain.interactor.GetProfileUseCase;
import ch.brironex.tv.domain.interactor.GetProfilesUseCase;
import ch.brironex.tv.domain.interactor.LogoutUseCase;
import ch.brironex.tv.domain.interactor.RefreshTokenUseCase;
import ch.brironex.tv.domain.interactor.ResetPinUseCase;
import ch.brironex.tv.domain.interactor.UpdateProfileUseCase;
import ch.brironex.tv.domain.interactor.VerifyTokenInfoUseCase;
import ch.brironex.tv.domain.repository.UserRepository;
import ch.brironex.tv.domain.repository.UserRepository_Network_Factory;

import com.misadex.vision.SsoFacade;
import com.misadex.vision.SsoFacade_Factory;
import com.misadex.vision.SsoFacade_MembersInjector;
import com.misadex.vision.ui.login.LoginActivity;
import com.misadex.vision.ui.login.LoginActivity_MembersInjector;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class DaggerLegacyComponent implements LegacyComponent {
  private Provider<Context> provideApplicationContextProvider;

  private Provider<NetworkHandler> networkHandlerProvider;

  private Provider<Retrofit> provideRetrofitProvider;

  private Provider<UserService> userServiceProvider;

  /**
   * Not wrapped in DoubleCheck, so each get() makes a new UserRepository.Network. In the shown
   * code its only reader is the scoped user repository provider, which asks for one just once.
   */
  private UserRepository_Network_Factory networkProvider;

  private Provider<UserRepository> provideUserRepositoryProvider;

  private DaggerLegacyComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * The order of these assignments matters: each create() receives provider fields assigned on
   * earlier lines. Moving a line above its inputs would pass a field that is still null.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    // DoubleCheck makes the first get() build the value, and later calls return that same
    // instance.
    this.provideApplicationContextProvider = DoubleCheck.provider(LegacyModule_ProvideApplicationContextFactory.create(builder.legacyModule));
    this.networkHandlerProvider = DoubleCheck.provider(NetworkHandler_Factory.create(provideApplicationContextProvider));
    this.provideRetrofitProvider = DoubleCheck.provider(CoreModule_ProvideRetrofitFactory.create(builder.coreModule));
    this.userServiceProvider = DoubleCheck.provider(UserService_Factory.create(provideRetrofitProvider));
    this.networkProvider = UserRepository_Network_Factory.create(networkHandlerProvider, userServiceProvider);
    this.provideUserRepositoryProvider = DoubleCheck.provider(CoreModule_ProvideUserRepositoryFactory.create(builder.coreModule, networkProvider));
  }

  @Override
  public void inject(Application application) {
  }

  @Override
  public void inject(LoginActivity loginActivity) {
    injectLoginActivity(loginActivity);
  }

  /**
   * Creates a new SsoFacade with the application context on every call, then fills in its use
   * cases before returning it.
   */
  private SsoFacade getSsoFacade() {
    return injectSsoFacade(SsoFacade_Factory.newSsoFacade(provideApplicationContextProvider.get()));
  }

  /**
   * This getter and the ones below each build a new use case, but all read the one repository held
   * by the scoped provider.
   */
  private AuthenticateUseCase getAuthenticateUseCase() {
    return new AuthenticateUseCase(provideUserRepositoryProvider.get());
  }

  private CreateProfileUseCase getCreateProfileUseCase() {
    return new CreateProfileUseCase(provideUserRepositoryProvider.get());
  }

  private DeleteProfileUseCase getDeleteProfileUseCase() {
    return new DeleteProfileUseCase(provideUserRepositoryProvider.get());
  }

  private GetManagementTokenUseCase getGetManagementTokenUseCase() {
    return new GetManagementTokenUseCase(provideUserRepositoryProvider.get());
  }

  private GetProfileUseCase getGetProfileUseCase() {
    return new GetProfileUseCase(provideUserRepositoryProvider.get());
  }

  private GetProfileTokenUseCase getGetProfileTokenUseCase() {
    return new GetProfileTokenUseCase(provideUserRepositoryProvider.get());
  }

  private GetProfilesUseCase getGetProfilesUseCase() {
    return new GetProfilesUseCase(provideUserRepositoryProvider.get());
  }

  private LogoutUseCase getLogoutUseCase() {
    return new LogoutUseCase(provideUserRepositoryProvider.get());
  }

  private RefreshTokenUseCase getRefreshTokenUseCase() {
    return new RefreshTokenUseCase(provideUserRepositoryProvider.get());
  }

  private ResetPinUseCase getResetPinUseCase() {
    return new ResetPinUseCase(provideUserRepositoryProvider.get());
  }

  private UpdateProfileUseCase getUpdateProfileUseCase() {
    return new UpdateProfileUseCase(provideUserRepositoryProvider.get());
  }

  private VerifyTokenInfoUseCase getVerifyTokenInfoUseCase() {
    return new VerifyTokenInfoUseCase(provideUserRepositoryProvider.get());
  }

  /**
   * Sets all twelve use-case members on the given instance and returns that same object, so
   * getSsoFacade can return it directly.
   */
  private SsoFacade injectSsoFacade(SsoFacade instance) {
    SsoFacade_MembersInjector.injectAuthenticateUseCase(instance, getAuthenticateUseCase());
    SsoFacade_MembersInjector.injectCreateProfileUseCase(instance, getCreateProfileUseCase());
    SsoFacade_MembersInjector.injectDeleteProfileUseCase(instance, getDeleteProfileUseCase());
    SsoFacade_MembersInjector.injectGetManagementTokenUseCase(instance, getGetManagementTokenUseCase());
    SsoFacade_MembersInjector.injectGetProfilesUseCase(instance, getGetProfilesUseCase());
    SsoFacade_MembersInjector.injectGetProfileTokenUseCase(instance, getGetProfileTokenUseCase());
    SsoFacade_MembersInjector.injectGetProfileUseCase(instance, getGetProfileUseCase());
    SsoFacade_MembersInjector.injectLogoutUseCase(instance, getLogoutUseCase());
    SsoFacade_MembersInjector.injectRefreshTokenUseCase(instance, getRefreshTokenUseCase());
    SsoFacade_MembersInjector.injectResetPinUseCase(instance, getResetPinUseCase());
    SsoFacade_MembersInjector.injectUpdateProfileUseCase(instance, getUpdateProfileUseCase());
    SsoFacade_MembersInjector.injectVerifyTokenInfoUseCase(instance, getVerifyTokenInfoUseCase());
    return instance;
  }

  /**
   * The activity already exists; only its SsoFacade member is assigned here.
   */
  private LoginActivity injectLoginActivity(LoginActivity instance) {
    LoginActivity_MembersInjector.injectSsoFacade(instance, getSsoFacade());
    return instance;
  }

  public static final class Builder {
    private LegacyModule legacyModule;

    private CoreModule coreModule;

    private Builder() {
    }

    public Builder legacyModule(LegacyModule legacyModule) {
      // A null module throws NullPointerException right away instead of being reported later by
      // build().
      this.legacyModule = Preconditions.checkNotNull(legacyModule);
      return this;
    }

    public Builder coreModule(CoreModule coreModule) {
      this.coreModule = Preconditions.checkNotNull(coreModule);
      return this;
    }

    /**
     * The modules are checked in a fixed order, so with neither set the exception names
     * LegacyModule.
     */
    public LegacyComponent build() {
      if (legacyModule == null) {
        throw new IllegalStateException(LegacyModule.class.getCanonicalName() + " must be set");
      }
      if (coreModule == null) {
        throw new IllegalStateException(CoreModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerLegacyComponent(this);
    }
  }
}
