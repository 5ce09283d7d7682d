/*
 * Supplies GetProfilesUseCase objects for Dagger using a UserRepository provider. get() goes
 * through provideInstance, which pulls a repository from the provider once per call and constructs
 * a new use case each time. create packages a provider inside a factory, and newGetProfilesUseCase
 * constructs the use case from a repository already in hand.
 */
package ch.brironex.tv.domain.interactor;

import ch.brironex.tv.domain.repository.UserRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GetProfilesUseCase_Factory implements Factory<GetProfilesUseCase> {
  private final Provider<UserRepository> userRepositoryProvider;

  public GetProfilesUseCase_Factory(Provider<UserRepository> userRepositoryProvider) {
    this.userRepositoryProvider = userRepositoryProvider;
  }

  @Override
  public GetProfilesUseCase get() {
    return provideInstance(userRepositoryProvider);
  }

  public static GetProfilesUseCase provideInstance(
      Provider<UserRepository> userRepositoryProvider) {
    return new GetProfilesUseCase(userRepositoryProvider.get());
  }

  public static GetProfilesUseCase_Factory create(
      Provider<UserRepository> userRepositoryProvider) {
    return new GetProfilesUseCase_Factory(userRepositoryProvider);
  }

  public static GetProfilesUseCase newGetProfilesUseCase(UserRepository userRepository) {
    return new GetProfilesUseCase(userRepository);
  }
}
