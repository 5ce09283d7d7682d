/*
 * Provides GetProfileTokenUseCase instances for Dagger injection, drawing a UserRepository from
 * its provider. Each get() passes through provideInstance, which queries the provider and invokes
 * the constructor, yielding a new use case on every call. create wraps a provider into this
 * factory, and newGetProfileTokenUseCase takes a ready repository instead of a provider.
 */
package ch.brironex.tv.domain.interactor;

import ch.brironex.tv.domain.repository.UserRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GetProfileTokenUseCase_Factory implements Factory<GetProfileTokenUseCase> {
  private final Provider<UserRepository> userRepositoryProvider;

  public GetProfileTokenUseCase_Factory(Provider<UserRepository> userRepositoryProvider) {
    this.userRepositoryProvider = userRepositoryProvider;
  }

  @Override
  public GetProfileTokenUseCase get() {
    return provideInstance(userRepositoryProvider);
  }

  public static GetProfileTokenUseCase provideInstance(
      Provider<UserRepository> userRepositoryProvider) {
    return new GetProfileTokenUseCase(userRepositoryProvider.get());
  }

  public static GetProfileTokenUseCase_Factory create(
      Provider<UserRepository> userRepositoryProvider) {
    return new GetProfileTokenUseCase_Factory(userRepositoryProvider);
  }

  public static GetProfileTokenUseCase newGetProfileTokenUseCase(UserRepository userRepository) {
    return new GetProfileTokenUseCase(userRepository);
  }
}
