/*
 * Feeds GetManagementTokenUseCase instances into Dagger using a Provider<UserRepository>. get()
 * relies on provideInstance, which asks the provider for a repository each time and passes it to
 * the constructor, so no instance is reused between calls. create wraps a provider in a new
 * factory, and newGetManagementTokenUseCase constructs the use case from a repository passed in
 * directly.
 */
package ch.brironex.tv.domain.interactor;

import ch.brironex.tv.domain.repository.UserRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GetManagementTokenUseCase_Factory
    implements Factory<GetManagementTokenUseCase> {
  private final Provider<UserRepository> userRepositoryProvider;

  public GetManagementTokenUseCase_Factory(Provider<UserRepository> userRepositoryProvider) {
    this.userRepositoryProvider = userRepositoryProvider;
  }

  @Override
  public GetManagementTokenUseCase get() {
    return provideInstance(userRepositoryProvider);
  }

  public static GetManagementTokenUseCase provideInstance(
      Provider<UserRepository> userRepositoryProvider) {
    return new GetManagementTokenUseCase(userRepositoryProvider.get());
  }

  public static GetManagementTokenUseCase_Factory create(
      Provider<UserRepository> userRepositoryProvider) {
    return new GetManagementTokenUseCase_Factory(userRepositoryProvider);
  }

  public static GetManagementTokenUseCase newGetManagementTokenUseCase(
      UserRepository userRepository) {
    return new GetManagementTokenUseCase(userRepository);
  }
}
