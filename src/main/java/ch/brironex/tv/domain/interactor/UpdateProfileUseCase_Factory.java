/*
 * Produces UpdateProfileUseCase objects for Dagger injection from a UserRepository provider. get()
 * delegates to provideInstance, which reads the provider and constructs a new use case on every
 * call, so no instance is cached. create builds a factory around a provider, and
 * newUpdateProfileUseCase constructs the use case straight from a supplied repository.
 */
package ch.brironex.tv.domain.interactor;

import ch.brironex.tv.domain.repository.UserRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UpdateProfileUseCase_Factory implements Factory<UpdateProfileUseCase> {
  private final Provider<UserRepository> userRepositoryProvider;

  public UpdateProfileUseCase_Factory(Provider<UserRepository> userRepositoryProvider) {
    this.userRepositoryProvider = userRepositoryProvider;
  }

  @Override
  public UpdateProfileUseCase get() {
    return provideInstance(userRepositoryProvider);
  }

  public static UpdateProfileUseCase provideInstance(
      Provider<UserRepository> userRepositoryProvider) {
    return new UpdateProfileUseCase(userRepositoryProvider.get());
  }

  public static UpdateProfileUseCase_Factory create(
      Provider<UserRepository> userRepositoryProvider) {
    return new UpdateProfileUseCase_Factory(userRepositoryProvider);
  }

  public static UpdateProfileUseCase newUpdateProfileUseCase(UserRepository userRepository) {
    return new UpdateProfileUseCase(userRepository);
  }
}
