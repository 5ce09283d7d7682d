/*
 * Hands ResetPinUseCase objects to Dagger, built from a Provider<UserRepository>. get() runs
 * provideInstance, which fetches a repository and constructs a fresh use case each time it is
 * called. The static create wraps a provider into a factory, and newResetPinUseCase takes an
 * existing repository directly.
 */
package ch.brironex.tv.domain.interactor;

import ch.brironex.tv.domain.repository.UserRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ResetPinUseCase_Factory implements Factory<ResetPinUseCase> {
  private final Provider<UserRepository> userRepositoryProvider;

  public ResetPinUseCase_Factory(Provider<UserRepository> userRepositoryProvider) {
    this.userRepositoryProvider = userRepositoryProvider;
  }

  @Override
  public ResetPinUseCase get() {
    return provideInstance(userRepositoryProvider);
  }

  public static ResetPinUseCase provideInstance(Provider<UserRepository> userRepositoryProvider) {
    return new ResetPinUseCase(userRepositoryProvider.get());
  }

  public static ResetPinUseCase_Factory create(Provider<UserRepository> userRepositoryProvider) {
    return new ResetPinUseCase_Factory(userRepositoryProvider);
  }

  public static ResetPinUseCase newResetPinUseCase(UserRepository userRepository) {
    return new ResetPinUseCase(userRepository);
  }
}
