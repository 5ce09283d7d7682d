/*
 * Lets Dagger obtain CreateProfileUseCase instances backed by a UserRepository provider. Each
 * get() goes through provideInstance, which asks the provider for a repository and then calls the
 * constructor, so every call returns a new use case. create returns a factory around a provider,
 * while newCreateProfileUseCase skips the provider and takes a ready repository.
 */
package ch.brironex.tv.domain.interactor;

import ch.brironex.tv.domain.repository.UserRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CreateProfileUseCase_Factory implements Factory<CreateProfileUseCase> {
  private final Provider<UserRepository> userRepositoryProvider;

  public CreateProfileUseCase_Factory(Provider<UserRepository> userRepositoryProvider) {
    this.userRepositoryProvider = userRepositoryProvider;
  }

  @Override
  public CreateProfileUseCase get() {
    return provideInstance(userRepositoryProvider);
  }

  public static CreateProfileUseCase provideInstance(
      Provider<UserRepository> userRepositoryProvider) {
    return new CreateProfileUseCase(userRepositoryProvider.get());
  }

  public static CreateProfileUseCase_Factory create(
      Provider<UserRepository> userRepositoryProvider) {
    return new CreateProfileUseCase_Factory(userRepositoryProvider);
  }

  public static CreateProfileUseCase newCreateProfileUseCase(UserRepository userRepository) {
    return new CreateProfileUseCase(userRepository);
  }
}
