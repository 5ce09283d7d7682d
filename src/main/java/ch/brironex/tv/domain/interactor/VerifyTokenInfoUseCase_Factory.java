/*
 * Delivers VerifyTokenInfoUseCase instances to Dagger from a Provider<UserRepository>. get()
 * passes through provideInstance, which obtains a repository from the provider and constructs a
 * separate use case on each call. create wraps a provider in a new factory, and
 * newVerifyTokenInfoUseCase skips the provider and builds the use case from a repository already
 * available.
 */
package ch.brironex.tv.domain.interactor;

import ch.brironex.tv.domain.repository.UserRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VerifyTokenInfoUseCase_Factory implements Factory<VerifyTokenInfoUseCase> {
  private final Provider<UserRepository> userRepositoryProvider;

  public VerifyTokenInfoUseCase_Factory(Provider<UserRepository> userRepositoryProvider) {
    this.userRepositoryProvider = userRepositoryProvider;
  }

  @Override
  public VerifyTokenInfoUseCase get() {
    return provideInstance(userRepositoryProvider);
  }

  public static VerifyTokenInfoUseCase provideInstance(
      Provider<UserRepository> userRepositoryProvider) {
    return new VerifyTokenInfoUseCase(userRepositoryProvider.get());
  }

  public static VerifyTokenInfoUseCase_Factory create(
      Provider<UserRepository> userRepositoryProvider) {
    return new VerifyTokenInfoUseCase_Factory(userRepositoryProvider);
  }

  public static VerifyTokenInfoUseCase newVerifyTokenInfoUseCase(UserRepository userRepository) {
    return new VerifyTokenInfoUseCase(userRepository);
  }
}
