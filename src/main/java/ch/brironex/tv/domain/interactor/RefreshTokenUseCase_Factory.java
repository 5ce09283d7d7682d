/*
 * Creates RefreshTokenUseCase instances for Dagger from a Provider<UserRepository>. get() hands
 * the work to provideInstance, which asks the provider for a repository and constructs a distinct
 * use case on each call. create turns a provider into a factory, and newRefreshTokenUseCase builds
 * the use case directly from an existing repository.
 */
package ch.brironex.tv.domain.interactor;

import ch.brironex.tv.domain.repository.UserRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RefreshTokenUseCase_Factory implements Factory<RefreshTokenUseCase> {
  private final Provider<UserRepository> userRepositoryProvider;

  public RefreshTokenUseCase_Factory(Provider<UserRepository> userRepositoryProvider) {
    this.userRepositoryProvider = userRepositoryProvider;
  }

  @Override
  public RefreshTokenUseCase get() {
    return provideInstance(userRepositoryProvider);
  }

  public static RefreshTokenUseCase provideInstance(
      Provider<UserRepository> userRepositoryProvider) {
    return new RefreshTokenUseCase(userRepositoryProvider.get());
  }

  public static RefreshTokenUseCase_Factory create(
      Provider<UserRepository> userRepositoryProvider) {
    return new RefreshTokenUseCase_Factory(userRepositoryProvider);
  }

  public static RefreshTokenUseCase newRefreshTokenUseCase(UserRepository userRepository) {
    return new RefreshTokenUseCase(userRepository);
  }
}
