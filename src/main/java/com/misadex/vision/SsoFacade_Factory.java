/*
 * Assembles fully wired SsoFacade objects for Dagger. The constructor only stores thirteen
 * providers, one for the Context and twelve for use cases, and each get() call asks all of them
 * for values and builds a new facade. Building happens in two phases: the facade is constructed
 * with the Context alone, and then each use case is written into its fields through the static
 * setters of SsoFacade_MembersInjector. get() never caches, so whether callers share one facade
 * depends on how the providers passed in are scoped, not on this class.
 */
package com.misadex.vision;

import android.content.Context;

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

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Holds Provider objects rather than resolved values, so no dependency is created until get() is
 * called, and each call can resolve them again.
 */
public final class SsoFacade_Factory implements Factory<SsoFacade> {
  /**
   * The Context is the only dependency passed to the facade's constructor; every other provider
   * feeds a field setter after construction.
   */
  private final Provider<Context> contextProvider;

  private final Provider<AuthenticateUseCase> authenticateUseCaseProvider;

  private final Provider<CreateProfileUseCase> createProfileUseCaseProvider;

  private final Provider<DeleteProfileUseCase> deleteProfileUseCaseProvider;

  private final Provider<GetManagementTokenUseCase> getManagementTokenUseCaseProvider;

  private final Provider<GetProfilesUseCase> getProfilesUseCaseProvider;

  private final Provider<GetProfileTokenUseCase> getProfileTokenUseCaseProvider;

  private final Provider<GetProfileUseCase> getProfileUseCaseProvider;

  private final Provider<LogoutUseCase> logoutUseCaseProvider;

  private final Provider<RefreshTokenUseCase> refreshTokenUseCaseProvider;

  private final Provider<ResetPinUseCase> resetPinUseCaseProvider;

  private final Provider<UpdateProfileUseCase> updateProfileUseCaseProvider;

  private final Provider<VerifyTokenInfoUseCase> verifyTokenInfoUseCaseProvider;

  /**
   * Only assigns the providers and calls none of them, so building the factory is cheap. A null
   * provider is not noticed here and fails only when get() dereferences it.
   */
  public SsoFacade_Factory(Provider<Context> contextProvider,
      Provider<AuthenticateUseCase> authenticateUseCaseProvider,
      Provider<CreateProfileUseCase> createProfileUseCaseProvider,
      Provider<DeleteProfileUseCase> deleteProfileUseCaseProvider,
      Provider<GetManagementTokenUseCase> getManagementTokenUseCaseProvider,
      Provider<GetProfilesUseCase> getProfilesUseCaseProvider,
      Provider<GetProfileTokenUseCase> getProfileTokenUseCaseProvider,
      Provider<GetProfileUseCase> getProfileUseCaseProvider,
      Provider<LogoutUseCase> logoutUseCaseProvider,
      Provider<RefreshTokenUseCase> refreshTokenUseCaseProvider,
      Provider<ResetPinUseCase> resetPinUseCaseProvider,
      Provider<UpdateProfileUseCase> updateProfileUseCaseProvider,
      Provider<VerifyTokenInfoUseCase> verifyTokenInfoUseCaseProvider) {
    this.contextProvider = contextProvider;
    this.authenticateUseCaseProvider = authenticateUseCaseProvider;
    this.createProfileUseCaseProvider = createProfileUseCaseProvider;
    this.deleteProfileUseCaseProvider = deleteProfileUseCaseProvider;
    this.getManagementTokenUseCaseProvider = getManagementTokenUseCaseProvider;
    this.getProfilesUseCaseProvider = getProfilesUseCaseProvider;
    this.getProfileTokenUseCaseProvider = getProfileTokenUseCaseProvider;
    this.getProfileUseCaseProvider = getProfileUseCaseProvider;
    this.logoutUseCaseProvider = logoutUseCaseProvider;
    this.refreshTokenUseCaseProvider = refreshTokenUseCaseProvider;
    this.resetPinUseCaseProvider = resetPinUseCaseProvider;
    this.updateProfileUseCaseProvider = updateProfileUseCaseProvider;
    this.verifyTokenInfoUseCaseProvider = verifyTokenInfoUseCaseProvider;
  }

  @Override
  public SsoFacade get() {
    // Delegates to the static provideInstance with the stored providers, so the same wiring can
    // also be run without a factory instance.
    return provideInstance(contextProvider, authenticateUseCaseProvider, createProfileUseCaseProvider, deleteProfileUseCaseProvider, getManagementTokenUseCaseProvider, getProfilesUseCaseProvider, getProfileTokenUseCaseProvider, getProfileUseCaseProvider, logoutUseCaseProvider, refreshTokenUseCaseProvider, resetPinUseCaseProvider, updateProfileUseCaseProvider, verifyTokenInfoUseCaseProvider);
  }

  /**
   * Each provider's get() is called exactly once per call, Context first and then the twelve use
   * cases in a fixed order. If any provider throws, the half-built facade is only held in a local
   * variable, so it is dropped and never returned.
   */
  public static SsoFacade provideInstance(Provider<Context> contextProvider,
      Provider<AuthenticateUseCase> authenticateUseCaseProvider,
      Provider<CreateProfileUseCase> createProfileUseCaseProvider,
      Provider<DeleteProfileUseCase> deleteProfileUseCaseProvider,
      Provider<GetManagementTokenUseCase> getManagementTokenUseCaseProvider,
      Provider<GetProfilesUseCase> getProfilesUseCaseProvider,
      Provider<GetProfileTokenUseCase> getProfileTokenUseCaseProvider,
      Provider<GetProfileUseCase> getProfileUseCaseProvider,
      Provider<LogoutUseCase> logoutUseCaseProvider,
      Provider<RefreshTokenUseCase> refreshTokenUseCaseProvider,
      Provider<ResetPinUseCase> resetPinUseCaseProvider,
      Provider<UpdateProfileUseCase> updateProfileUseCaseProvider,
      Provider<VerifyTokenInfoUseCase> verifyTokenInfoUseCaseProvider) {
    // Right after this constructor the twelve use-case fields still hold their defaults. The
    // facade only becomes complete after the injection lines below have run.
    SsoFacade instance = new SsoFacade(contextProvider.get());
    // Setters are called on the concrete instance instead of through an injector object, so no
    // SsoFacade_MembersInjector has to be allocated for each build.
    SsoFacade_MembersInjector.injectAuthenticateUseCase(instance, authenticateUseCaseProvider.get());
    SsoFacade_MembersInjector.injectCreateProfileUseCase(instance, createProfileUseCaseProvider.get());
    SsoFacade_MembersInjector.injectDeleteProfileUseCase(instance, deleteProfileUseCaseProvider.get());
    SsoFacade_MembersInjector.injectGetManagementTokenUseCase(instance, getManagementTokenUseCaseProvider.get());
    SsoFacade_MembersInjector.injectGetProfilesUseCase(instance, getProfilesUseCaseProvider.get());
    SsoFacade_MembersInjector.injectGetProfileTokenUseCase(instance, getProfileTokenUseCaseProvider.get());
    SsoFacade_MembersInjector.injectGetProfileUseCase(instance, getProfileUseCaseProvider.get());
    SsoFacade_MembersInjector.injectLogoutUseCase(instance, logoutUseCaseProvider.get());
    SsoFacade_MembersInjector.injectRefreshTokenUseCase(instance, refreshTokenUseCaseProvider.get());
    SsoFacade_MembersInjector.injectResetPinUseCase(instance, resetPinUseCaseProvider.get());
    SsoFacade_MembersInjector.injectUpdateProfileUseCase(instance, updateProfileUseCaseProvider.get());
    SsoFacade_MembersInjector.injectVerifyTokenInfoUseCase(instance, verifyTokenInfoUseCaseProvider.get());
    // Reached only after all twelve fields have been assigned, so callers of get() never see a
    // partly injected facade.
    return instance;
  }

  /**
   * Static alternative to the constructor that takes the same thirteen providers in the same order
   * and returns a new factory without resolving any of them.
   */
  public static SsoFacade_Factory create(Provider<Context> contextProvider,
      Provider<AuthenticateUseCase> authenticateUseCaseProvider,
      Provider<CreateProfileUseCase> createProfileUseCaseProvider,
      Provider<DeleteProfileUseCase> deleteProfileUseCaseProvider,
      Provider<GetManagementTokenUseCase> getManagementTokenUseCaseProvider,
      Provider<GetProfilesUseCase> getProfilesUseCaseProvider,
      Provider<GetProfileTokenUseCase> getProfileTokenUseCaseProvider,
      Provider<GetProfileUseCase> getProfileUseCaseProvider,
      Provider<LogoutUseCase> logoutUseCaseProvider,
      Provider<RefreshTokenUseCase> refreshTokenUseCaseProvider,
      Provider<ResetPinUseCase> resetPinUseCaseProvider,
      Provider<UpdateProfileUseCase> updateProfileUseCaseProvider,
      Provider<VerifyTokenInfoUseCase> verifyTokenInfoUseCaseProvider) {
    return new SsoFacade_Factory(contextProvider, authenticateUseCaseProvider, createProfileUseCaseProvider, deleteProfileUseCaseProvider, getManagementTokenUseCaseProvider, getProfilesUseCaseProvider, getProfileTokenUseCaseProvider, getProfileUseCaseProvider, logoutUseCaseProvider, refreshTokenUseCaseProvider, resetPinUseCaseProvider, updateProfileUseCaseProvider, verifyTokenInfoUseCaseProvider);
  }

  /**
   * Returns a facade built from the Context only, with none of the twelve use-case fields set. A
   * caller must inject them, for example through SsoFacade_MembersInjector.injectMembers, before
   * the facade is used.
   */
  public static SsoFacade newSsoFacade(Context context) {
    return new SsoFacade(context);
  }
}
