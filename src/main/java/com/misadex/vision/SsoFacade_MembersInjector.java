/*
 * Fills the twelve use-case fields of an SsoFacade that already exists. An instance of the
 * injector keeps one provider per field, and injectMembers fetches a current value from each
 * provider and passes it to the matching static setter. Each static setter assigns the facade
 * field directly, so those fields have to be visible to this package and must not be final.
 * SsoFacade_Factory calls the same static setters right after construction, so both paths write
 * the same fields in the same order.
 */
package com.misadex.vision;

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

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Implements Dagger's MembersInjector so injection can be applied to a facade that was constructed
 * elsewhere, for example by SsoFacade_Factory.newSsoFacade.
 */
public final class SsoFacade_MembersInjector implements MembersInjector<SsoFacade> {
  /**
   * Each provider field pairs with exactly one static setter below. There is no Context provider,
   * because the Context goes through the facade's constructor rather than a field.
   */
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
   * Stores the providers without calling any of them. Resolution is deferred to injectMembers, so
   * a null provider only fails there.
   */
  public SsoFacade_MembersInjector(Provider<AuthenticateUseCase> authenticateUseCaseProvider,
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

  /**
   * Returns the MembersInjector interface type rather than the concrete class, and otherwise only
   * forwards the twelve providers to the constructor in the same order.
   */
  public static MembersInjector<SsoFacade> create(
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
    return new SsoFacade_MembersInjector(authenticateUseCaseProvider, createProfileUseCaseProvider, deleteProfileUseCaseProvider, getManagementTokenUseCaseProvider, getProfilesUseCaseProvider, getProfileTokenUseCaseProvider, getProfileUseCaseProvider, logoutUseCaseProvider, refreshTokenUseCaseProvider, resetPinUseCaseProvider, updateProfileUseCaseProvider, verifyTokenInfoUseCaseProvider);
  }

  /**
   * Asks every provider again on each call, so injecting the same facade twice overwrites all
   * twelve fields with whatever the providers return at that moment.
   */
  @Override
  public void injectMembers(SsoFacade instance) {
    // The order matches the factory's provideInstance. If a provider throws partway through, the
    // fields set before it keep their new values and the later ones are left unchanged, so the
    // facade ends up partly injected.
    injectAuthenticateUseCase(instance, authenticateUseCaseProvider.get());
    injectCreateProfileUseCase(instance, createProfileUseCaseProvider.get());
    injectDeleteProfileUseCase(instance, deleteProfileUseCaseProvider.get());
    injectGetManagementTokenUseCase(instance, getManagementTokenUseCaseProvider.get());
    injectGetProfilesUseCase(instance, getProfilesUseCaseProvider.get());
    injectGetProfileTokenUseCase(instance, getProfileTokenUseCaseProvider.get());
    injectGetProfileUseCase(instance, getProfileUseCaseProvider.get());
    injectLogoutUseCase(instance, logoutUseCaseProvider.get());
    injectRefreshTokenUseCase(instance, refreshTokenUseCaseProvider.get());
    injectResetPinUseCase(instance, resetPinUseCaseProvider.get());
    injectUpdateProfileUseCase(instance, updateProfileUseCaseProvider.get());
    injectVerifyTokenInfoUseCase(instance, verifyTokenInfoUseCaseProvider.get());
  }

  /**
   * Each static setter is a plain field assignment with no null check, so a null value from a
   * provider is stored as is. The setters can also be called one by one to replace a single use
   * case, for example in a test.
   */
  public static void injectAuthenticateUseCase(SsoFacade instance,
      AuthenticateUseCase authenticateUseCase) {
    instance.authenticateUseCase = authenticateUseCase;
  }

  public static void injectCreateProfileUseCase(SsoFacade instance,
      CreateProfileUseCase createProfileUseCase) {
    instance.createProfileUseCase = createProfileUseCase;
  }

  public static void injectDeleteProfileUseCase(SsoFacade instance,
      DeleteProfileUseCase deleteProfileUseCase) {
    instance.deleteProfileUseCase = deleteProfileUseCase;
  }

  public static void injectGetManagementTokenUseCase(SsoFacade instance,
      GetManagementTokenUseCase getManagementTokenUseCase) {
    instance.getManagementTokenUseCase = getManagementTokenUseCase;
  }

  public static void injectGetProfilesUseCase(SsoFacade instance,
      GetProfilesUseCase getProfilesUseCase) {
    instance.getProfilesUseCase = getProfilesUseCase;
  }

  public static void injectGetProfileTokenUseCase(SsoFacade instance,
      GetProfileTokenUseCase getProfileTokenUseCase) {
    instance.getProfileTokenUseCase = getProfileTokenUseCase;
  }

  public static void injectGetProfileUseCase(SsoFacade instance,
      GetProfileUseCase getProfileUseCase) {
    instance.getProfileUseCase = getProfileUseCase;
  }

  /**
   * Same pattern as the other setters: one field, one assignment, and no return value.
   */
  public static void injectLogoutUseCase(SsoFacade instance, LogoutUseCase logoutUseCase) {
    instance.logoutUseCase = logoutUseCase;
  }

  public static void injectRefreshTokenUseCase(SsoFacade instance,
      RefreshTokenUseCase refreshTokenUseCase) {
    instance.refreshTokenUseCase = refreshTokenUseCase;
  }

  public static void injectResetPinUseCase(SsoFacade instance, ResetPinUseCase resetPinUseCase) {
    instance.resetPinUseCase = resetPinUseCase;
  }

  public static void injectUpdateProfileUseCase(SsoFacade instance,
      UpdateProfileUseCase updateProfileUseCase) {
    instance.updateProfileUseCase = updateProfileUseCase;
  }

  public static void injectVerifyTokenInfoUseCase(SsoFacade instance,
      VerifyTokenInfoUseCase verifyTokenInfoUseCase) {
    // This is the last of the twelve setters. A new injected field needs its own provider field,
    // constructor and create parameter, and setter here, plus calls in both injectMembers and the
    // factory's provideInstance, or that field stays unset on one path.
    instance.verifyTokenInfoUseCase = verifyTokenInfoUseCase;
  }
}
