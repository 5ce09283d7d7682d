/*
 * Supplies AuthenticateUseCase objects for Dagger injection from a Provider<UserRepository>. get()
 * delegates to provideInstance, which fetches a repository from the provider and constructs a
 * fresh use case on each call. create wraps a provider in a factory, and newAuthenticateUseCase
 * builds one directly from a repository already at hand.
 */
package ch.brironex.tv.domain.interactor;

import ch.brironex.tv.domain.repository.UserRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AuthenticateUseCase_Factory implements Factory<AuthenticateUseCase> {
  private final Provider<UserRepository> userRepositoryProvider;

  public AuthenticateUseCase_Factory(Provider<UserRepository> userRepositoryProvider) {
    this.userRepositoryProvider = userRepositoryProvider;
  }

  @Override
  public AuthenticateUseCase get() {
    return provideInstance(userRepositoryProvider);
  }

  public static AuthenticateUseCase provideInstance(Provider<UserRepository> userRepositoryProvider) {
    return new AuthenticateUseCase(userRepositoryProvider.get());
  }

  public static AuthenticateUseCase_Factory create(Provider<UserRepository> userRepositoryProvider) {
    return new AuthenticateUseCase_Factory(userRepositoryProvider);
  }

  public static AuthenticateUseCase newAuthenticateUseCase(UserRepository userRepository) {
    return new AuthenticateUseCase(userRepository);
  }
}
