/*
 * Produces DeleteProfileUseCase objects for Dagger from a Provider<UserRepository>. get() hands
 * off to provideInstance, which reads the provider once per call and constructs a new use case
 * each time. The static create wraps a provider into this factory, and newDeleteProfileUseCase
 * builds the use case straight from an existing repository.
 */
package ch.brironex.tv.domain.interactor;

import ch.brironex.tv.domain.repository.UserRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DeleteProfileUseCase_Factory implements Factory<DeleteProfileUseCase> {
  private final Provider<UserRepository> userRepositoryProvider;

  public DeleteProfileUseCase_Factory(Provider<UserRepository> userRepositoryProvider) {
    this.userRepositoryProvider = userRepositoryProvider;
  }

  @Override
  public DeleteProfileUseCase get() {
    return provideInstance(userRepositoryProvider);
  }

  public static DeleteProfileUseCase provideInstance(
      Provider<UserRepository> userRepositoryProvider) {
    return new DeleteProfileUseCase(userRepositoryProvider.get());
  }

  public static DeleteProfileUseCase_Factory create(
      Provider<UserRepository> userRepositoryProvider) {
    return new DeleteProfileUseCase_Factory(userRepositoryProvider);
  }

  public static DeleteProfileUseCase newDeleteProfileUseCase(UserRepository userRepository) {
    return new DeleteProfileUseCase(userRepository);
  }
}
