/*
 * Makes GetProfileUseCase objects available to Dagger from a Provider<UserRepository>. get()
 * defers to provideInstance, which fetches a repository and constructs a fresh use case on every
 * call. The static create wraps a provider in a factory, while newGetProfileUseCase builds
 * directly from a repository the caller already holds.
 */
package ch.brironex.tv.domain.interactor;

import ch.brironex.tv.domain.repository.UserRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GetProfileUseCase_Factory implements Factory<GetProfileUseCase> {
  private final Provider<UserRepository> userRepositoryProvider;

  public GetProfileUseCase_Factory(Provider<UserRepository> userRepositoryProvider) {
    this.userRepositoryProvider = userRepositoryProvider;
  }

  @Override
  public GetProfileUseCase get() {
    return provideInstance(userRepositoryProvider);
  }

  public static GetProfileUseCase provideInstance(Provider<UserRepository> userRepositoryProvider) {
    return new GetProfileUseCase(userRepositoryProvider.get());
  }

  public static GetProfileUseCase_Factory create(Provider<UserRepository> userRepositoryProvider) {
    return new GetProfileUseCase_Factory(userRepositoryProvider);
  }

  public static GetProfileUseCase newGetProfileUseCase(UserRepository userRepository) {
    return new GetProfileUseCase(userRepository);
  }
}
